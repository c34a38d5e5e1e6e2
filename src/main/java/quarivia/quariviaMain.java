package quarivia;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.net.*;
import java.util.*;
import javax.swing.*;

/** The main window of the phone and its scriptable API_* surface. */
public class quariviaMain extends JFrame
{
    JButton aboutButton;
    Endpoint account;
    JLabel accountLabel;
    JButton actionButton;
    int activeLine = 0;
    String address = "";
    JSlider altMicSlider;
    JSlider altSpeakerSlider;
    JButton answerButton;
    JButton answerButton2;
    JButton answerButton3;
    JButton applyButton;
    LogFrame appState;
    JButton audioButton;
    String audioCodec2 = "";
    boolean audioDeviceInitialised = false;
    String authRealm = "";
    boolean autoAnswer = false;
    JCheckBox autoAnswerBox;
    String autoCallPending = "";
    boolean autoCallEnabled = false;
    boolean autoRegister = false;
    javax.swing.Timer blinkTimer;
    String body = "";
    JButton browseButton;
    JButton browseButton2;
    int[] buttonBlinkCounts;
    long bytesSent = 0;
    long bytesSent2 = 0;
    JButton callButton;
    JButton callButton2;
    JButton callButton3;
    JButton callButton4;
    JLabel callerLabel;
    EncryptTestDialog callManager2;
    String callUri = "";
    JButton cancelButton;
    JLabel codecLabel;
    JComboBox comboBox;
    static String commandLine = "";
    boolean compactMode = false;
    JButton conferenceButton;
    JButton conferenceButton2;
    JButton conferenceButton3;
    boolean connected = false;
    JLabel copyright;
    JLabel copyrightLabel;
    boolean credentialsRequired = false;
    int defaultLine = 0;
    JLabel destinationLabel;
    JButton dialButton;
    JButton dialButton2;
    JButton disconnectButton;
    JButton dismiss_button;
    String displayName = "";
    JTextField displayNameField;
    JLabel displayNameLabel;
    JLabel domainLabel;
    String domainName = "";
    JButton dtmfButton;
    JButton editButton;
    PhoneEngine engine;
    int errorCount = 0;
    static int exitState = 0;
    int expiry = 0;
    int failCount = 0;
    /** The natkeepalive setting: the main loop's keep-alive period sends a NAT keep-alive. */
    boolean natKeepAlive = false;
    JLabel gainLabel;
    int generatedHKeys = 0;
    String greeting = "";
    JButton hangupButton;
    JButton hangupButton2;
    int heldLine = 0;
    JButton hiddenButton1;
    JButton holdButton;
    JButton holdButton2;
    String iconPath = "";
    JTextField inputField;
    long lastActivity = 0;
    String lastMessage = "";
    String lastResult = "";
    JButton line1Button;
    JButton line2Button;
    JButton line3Button;
    JButton line4Button;
    int listenPort = 0;
    Locale locale;
    JTextArea logArea;
    LogFrame logFrame;
    JScrollPane logScroll;
    MainThread mainThread;
    int maxRetries = 0;
    String mediaUrl = "";
    JSlider micSlider;
    int moduleStatus = 0;
    JButton muteButton;
    JButton nextButton;
    JPasswordField passwordField;
    boolean paused = false;
    boolean pollPending = false;
    String recipient = "";
    JButton redialButton;
    String registrar = "";
    int retryCount = 0;
    String routeInfo = "";
    String routeLink = "";
    int routeReady = 0;
    JButton secondaryButton;
    String serverAddress = "";
    JComboBox serverCombo;
    String serverIp = "";
    int serverPort = 0;
    JSlider speakerSlider;
    Color statusColor;
    JLabel statusLabel;
    JLabel statusLabel2;
    String subject = "";
    String targetUrl = "";
    JLabel timeLabel;
    String transport = "";
    JTextField userField;
    ApiListener wpApi;

    public void addLog(int level, String text) {
        log(level, text);
    }

    public void afterStart() {
        log(3, "EVENT,phone started (loglevel " + engine.logLevel + ")");
        updateDisplay();
    }

    /** Answers the incoming call on line (-1: the ringing one); calltype 1 with video. */
    public boolean API_Accept(int line, int calltype, int strict, int audiodirection, int videodirection) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint ep = line > 0 ? mt.GetLineEp(line, true) : mt.GetEpWithIncomingCall();
        if (ep == null || ep.callState2 != 5) return false;
        mt.AsyncAction(2, ep, ep.lineId, "", "", calltype);
        activeLine = ep.lineId;
        return true;
    }

    public boolean API_Accept(int line, int calltype) {
        return API_Accept(line, calltype, 0, -2, -2);
    }

    public boolean API_Accept(int line) {
        return API_Accept(line, -1, 0, -2, -2);
    }

    public boolean API_AddAccount(String server, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) {
        return API_SetAccount(server, proxy, username, sipusername, displayname, password, transport, registerinterval, ismain);
    }

    public boolean API_AddAccount(String details) {
        if (engine == null || details == null || details.length() == 0) return false;
        Account acc = new Account(engine);
        if (!acc.loadFromString(details)) return false;
        return addAccount(acc, acc.isMain);
    }

    // contacts: one line "name,sip,phone,speeddial" each, kept in the setting "contacts"

    public boolean API_AddContact(String params) {
        return engine != null && engine.messaging().setContact("", params);
    }

    public boolean API_AddLog(int level, String text) {
        if (text == null || engine == null) return false;
        log(level, text);
        return true;
    }

    public boolean API_AddToBlacklist(String str) {
        return engine != null && API_SetBlacklist(Messaging.addTo(engine.blacklist, str));
    }

    public boolean API_AddToWhitelist(String str) {
        return engine != null && API_SetWhitelist(Messaging.addTo(engine.whitelist, str));
    }

    /** Adds video (calltype 1 camera, 2 screen) to the call on the line with a re-INVITE. */
    public boolean API_AddVideo(int line, int calltype, int direction) {
        Endpoint ep = videoEndpoint(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15) return false;
        ep.videoMode = calltype == 2 ? 2 : 1;
        ep.videoDirection = videoDirectionOf(direction);
        engine.log(2, "EVENT,add video on line " + PhoneEngine.formatInt(ep.lineId) + " type " + PhoneEngine.formatInt(ep.videoMode));
        return ep.reInvite(ep.videoMode == 2 ? "screen share" : "add video");
    }

    public boolean API_AddVideo() {
        return API_AddVideo(-1, 1, 2);
    }

    /**
     * Starts (start > 0) or ends (start 0) the AI session of the call on line (-1: the current call).
     * params: ai_* settings (ai_url=... ai_api_key=..., space or line separated) that win over the
     * stored ones. The session connects to the AI service (ai_url), gets the peer's audio and plays its
     * answers into the call; the AI event reports each step. A session that runs already stays.
     */
    public boolean API_AI(int line, int start, String params) {
        Endpoint ep = callOn(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15) {
            log(3, "WARNING,AI: no call on line " + PhoneEngine.formatInt(line));
            return false;
        }
        AiSession s = ep.aiSession;
        if (start <= 0) {
            if (s == null) return false;
            ep.aiSession = null;
            s.disconnect();
            return true;
        }
        if (s != null && s.state < AiSession.AISTATE_DISCONNECTED) return true;
        // AiSession reports and transfers on the call's line as peerLine
        ep.peerLine = ep.lineId;
        s = new AiSession(ep);
        if (!s.configure(params == null ? "" : params) || !s.connect()) {
            s.disconnect();
            return false;
        }
        ep.aiSession = s;
        return true;
    }

    /** The AI toggle: starts or ends the AI session of the current call. */
    public void API_AI(boolean start) {
        API_AI(-1, start ? 1 : 0, "");
    }

    /**
     * Sends to the AI session of the call on line: msg as text (the answer comes as a CHAT event, or
     * spoken as ai_media_type_out says), or with isaudio a WAV file (path or URL) or else the Base64 of
     * 16-bit PCM at 8000 Hz, followed by a request for the answer.
     * false when the call has no AI session or the audio cannot be read.
     */
    public boolean API_AISend(int line, String msg, boolean isaudio) {
        Endpoint ep = callOn(line);
        AiSession s = ep == null ? null : ep.aiSession;
        if (s == null || msg == null || msg.length() == 0) return false;
        if (!isaudio) return s.sendText(msg, 0);
        byte[] pcm = engine.resolveFile(msg.trim()).isFile() || msg.contains("://") ? engine.readPcm8k(msg.trim()) : Base64.decodeToBytes(msg.trim());
        if (pcm == null || pcm.length < 2) return false;
        // in parts of 200 ms: AiSession resamples each part into a buffer of its own size
        for (int off = 0; off + 1 < pcm.length; off += 3200)
            if (!s.sendAudio(Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 3200)), Math.min(pcm.length - off, 3200), 8000)) return false;
        s.requestResponse();
        return true;
    }

    /** true when a capture or playback device can be opened (the sound card or its stand-in). */
    public boolean API_AudioDevice() {
        return engine.audioDeviceNames(0).length() > 0 || engine.audioDeviceNames(1).length() > 0;
    }

    public boolean API_Call(int line, String number) {
        return API_Call(line, number, 0, 2, 2, "");
    }

    /**
     * Calls number on line (-1: the current line when free, else a free one). calltype 1 video,
     * 2 screen share. callparameters: extra SIP headers, one per line (or separated by |).
     * An empty number does nothing.
     */
    public boolean API_Call(int line, String number, int calltype, int audiodirection, int videodirection, String callparameters) {
        if (number == null || number.trim().length() == 0) return false;
        MainThread mt = sipStack();
        if (mt == null) return false;
        Endpoint account = callAccount(mt);
        if (account == null) {
            log(2, "ERROR,call: no server or user name set");
            return false;
        }
        int l = mt.freeLine(line > 0 ? line : (activeLine > 0 ? activeLine : defaultLine));
        if (l < 0) {
            log(2, "WARNING,call: no free line");
            return false;
        }
        String headers = nextCallHeaders + (callparameters == null ? "" : "\r\n" + callparameters);
        Endpoint ep = Endpoint.call(mt, account, number.trim(), l, calltype < 0 ? 0 : calltype, headers, nextCallSdp);
        nextCallHeaders = "";
        nextCallSdp = "";
        engine.dialNumber = number.trim();
        engine.savedNumber = number.trim();
        if (activeLine <= 0 || mt.GetEPWithCall(activeLine, false) == null || activeLine == l) activeLine = l;
        return ep != null;
    }

    public boolean API_Call(int line, String number, int calltype) {
        return API_Call(line, number, calltype, 2, 2, "");
    }

    public boolean API_CallEx(int line, String number, int calltype, String callparameters) {
        return API_Call(line, number, calltype, 2, 2, callparameters);
    }

    public boolean API_CanShowLicKeyUserInput() {
        return false;
    }

    public boolean API_CanShowLicKeyUserInputEx() {
        return false;
    }

    /** Sends OPTIONS to the server (or to user@server); the answer comes back as an EVENT. */
    public boolean API_CapabilityRequest(String server, String username) {
        if (engine == null) return false;
        MainThread mt = sipStack();
        if (mt == null) return false;
        Endpoint reg = mt.GetEpRegister();
        if (reg == null) {
            Account g = Accounts.getGlobalAccount();
            if (g == null && (server == null || server.length() == 0)) return false;
            reg = new Endpoint(Endpoint.TYPE_REQUEST, this, mt, server != null && server.length() > 0 ? server : g.getServer(), g == null ? "" : g.getUser(), g == null ? "" : g.outboundRoute, 2);
            if (g != null) reg.username = g.getUser();
        }
        String host = server != null && server.length() > 0 ? engine.normalizeAddress(server) : reg.serverAddress;
        String target = "sip:" + (username != null && username.length() > 0 ? username + "@" : "") + host;
        Endpoint.sendOutOfDialog(mt, reg, "OPTIONS", target, "capability", "Accept: application/sdp", "");
        return true;
    }

    public boolean API_CapabilityRequest() {
        return API_CapabilityRequest("", "");
    }

    /** Opens the chat window with peer (empty: the dialled text). */
    public boolean API_Chat(String peer) {
        if (engine == null || java.awt.GraphicsEnvironment.isHeadless()) return false;
        engine.messaging().showChat(peer == null || peer.trim().length() == 0 ? getDefaultDestination() : peer.trim(), "", null);
        return true;
    }

    /** Subscribes to the dialog state (busy lamp) of the users; BLF events follow. */
    public boolean API_CheckBLF(String userlist) {
        if (engine == null || userlist == null || userlist.trim().length() == 0) return false;
        return engine.messaging().subscribe(userlist, "dialog");
    }

    /** Checks in the background whether the internet (the SIP server) is reachable. */
    public void API_CheckConnection() {
        if (engine == null) return;
        new Thread("checkconnection") {
            public void run() {
                engine.checkInternet(true);
            }
        }.start();
    }

    /** Subscribes to the presence of the users (comma separated); PRESENCE events follow. */
    public boolean API_CheckPresence(String userlist) {
        if (engine == null || userlist == null || userlist.trim().length() == 0) return false;
        engine.presenceUsers = userlist.trim();
        return engine.messaging().subscribe(userlist, "presence");
    }

    /**
     * Subscribes to message-summary (voicemail) with the registration of the line's account; the
     * answer and the NOTIFY come back as EVENT and MWI. Voicemail needs licence level 30.
     */
    public boolean API_CheckVoicemail(int line) {
        if (engine == null) return false;
        if (PhoneEngine.licenseLevel < 30) {
            log(2, "WARNING,voicemail needs a licence");
            return false;
        }
        MainThread mt = sipStack();
        Endpoint reg = mt == null ? null : mt.GetEpRegister();
        if (reg == null) {
            log(2, "ERROR,voicemail: not registered");
            return false;
        }
        String vm = PhoneEngine.voicemailNum == null ? "" : PhoneEngine.voicemailNum.trim();
        String target = vm.length() > 0 ? (vm.startsWith("sip:") ? vm : "sip:" + vm + "@" + reg.getHost()) : reg.getLocalUri();
        Endpoint.sendOutOfDialog(mt, reg, "SUBSCRIBE", target, "voicemail subscribe", "Event: message-summary\r\nAccept: application/simple-message-summary\r\nExpires: 3600", "");
        return true;
    }

    public boolean API_CheckVoicemail() {
        return API_CheckVoicemail(-1);
    }

    /** Forgets the stored user name and password. */
    public boolean API_ClearCredentials() {
        if (engine == null) return false;
        String[] keys = { "username", "password", "sipusername", "authusername", "displayname", "md5" };
        for (int i = 0; i < keys.length; i++) {
            engine.apiValues.remove(keys[i]);
            engine.settingsMap.remove(keys[i]);
        }
        engine.storedPassword = "";
        engine.md5 = "";
        engine.saveSettings();
        clearFields();
        log(3, "EVENT,credentials cleared");
        return true;
    }

    /** Adds peer to a local conference with the current call (a new call on another line). */
    public boolean API_Conf(String peer) {
        return API_ConfEx(-1, peer, true, -1);
    }

    /**
     * Conference: add (a new call to peer, or the call on confline) to the conference of the
     * call on line, or takes it out again. The media mixes the calls of one conference.
     */
    public boolean API_ConfEx(int line, String peer, boolean add, int confline) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint base = callOn(line);
        if (base == null || base.callState2 < 7 || base.callState2 >= 15) return false;
        if (!add) {
            Endpoint other = confline > 0 ? mt.GetLineEp(confline, true) : base;
            if (other == null) return false;
            other.conferenceId = 0;
            return true;
        }
        if (base.conferenceId == 0) base.conferenceId = base.lineId;
        if (confline > 0) {
            Endpoint other = mt.GetLineEp(confline, true);
            if (other == null) return false;
            other.conferenceId = base.conferenceId;
            if (other.holdState != 0) mt.post(() -> other.hold(false));
            return true;
        }
        if (peer == null || peer.trim().length() == 0) return false;
        Endpoint account = callAccount(mt);
        int l = mt.freeLine(-1);
        if (account == null || l < 0) return false;
        Endpoint ep = Endpoint.call(mt, account, peer.trim(), l, 0, "", "");
        if (ep == null) return false;
        ep.conferenceId = base.conferenceId;
        log(2, "EVENT,conference: " + peer + " added on line " + l + " to line " + base.lineId);
        return true;
    }

    /** Deletes an account (its registration is removed from the server first when unregister is set). */
    public boolean API_DelAccount(String uri, boolean unregister) {
        if (engine == null || uri == null || uri.length() == 0) return false;
        Account acc = new Account(engine);
        if (!acc.loadFromString(uri)) return false;
        Accounts list = accountList();
        Account found = list.find(acc, true);
        if (found == null) return false;
        Endpoint ep = found.findRegisteredEp(0);
        boolean wasMain = found.isMain > 0;
        if (!list.removeByString(uri)) return false;
        // the global settings of a deleted main account are cleared: so are the login fields they are read from
        if (wasMain) clearFields();
        if (ep != null) {
            if (unregister) ep.unregister();
            else ep.destroy("account deleted");
        }
        return true;
    }

    public boolean API_DelAccount(String uri) {
        return API_DelAccount(uri, true);
    }

    public boolean API_DelContact(String name) {
        return engine != null && engine.messaging().delContact(name);
    }

    /** Deletes the stored settings. */
    public boolean API_DelSettings(int level) {
        if (engine == null) return false;
        engine.resetSettings(level, 21);
        engine.pendingReload = 0;
        log(3, "EVENT,settings deleted (" + level + ")");
        return true;
    }

    /** Ends the busy-lamp subscriptions of the users (all when empty). */
    public boolean API_DisableBLF(String userlist) {
        return engine != null && engine.messaging().unsubscribe(userlist, "dialog");
    }

    /** Sends DTMF digits on the call, as the dtmfmode setting says. */
    public boolean API_Dtmf(int line, String dtmf) {
        Endpoint ep = callOn(line);
        if (ep == null || dtmf == null || dtmf.length() == 0 || ep.callState2 < 7 || ep.callState2 >= 15) return false;
        engine.mainThread.post(() -> ep.sendDtmf(dtmf));
        return true;
    }

    /** ED-137 push-to-talk on (ptt 1) or off (0) on the call, with the PTT id (-1: the setting's). */
    public boolean API_ED137PTT(int line, int ptt, int pttid) {
        Endpoint ep = callOn(line);
        if (ep == null) return false;
        Boolean ok = engine.mainThread.invoke(() -> ep.setPtt(ptt, pttid));
        return ok != null && ok;
    }

    public boolean API_ED137PTT(int line, int ptt) {
        return API_ED137PTT(line, ptt, -1);
    }

    /** No key is accepted: the phone stays unlicensed. */
    public boolean API_EnterLicKey(String key) {
        log(3, "WARNING,licence key refused");
        return false;
    }

    /** Stops the phone and ends the process. */
    public void API_Exit() {
        API_Stop(1);
        new Thread("exit") {
            public void run() {
                for (int i = 0; i < 50 && moduleStatus < 10; i++) PhoneEngine.sleepQuietly(100);
                System.exit(0);
            }
        }.start();
    }

    public void API_ExitEx() {
        API_Exit();
    }

    /** Forwards the ringing incoming call (302) or, in a call, transfers it (REFER). */
    public boolean API_Forward(int line, String peer) {
        if (peer == null || peer.trim().length() == 0) return false;
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint ring = line > 0 ? mt.GetLineEp(line, true) : mt.GetEpWithIncomingCall();
        if (ring != null && ring.callState2 == 5) {
            mt.post(() -> ring.forward(peer.trim()));
            return true;
        }
        return API_Transfer(line, peer);
    }

    /** The stored account matching uri (strict: exact), in the account-list form; "" when none. */
    public String API_GetAccount(String uri, boolean strict) {
        if (engine == null || uri == null || uri.length() == 0) return "";
        Account acc = new Account(engine);
        if (!acc.loadFromString(uri)) return "";
        Account found = accountList().find(acc, !strict);
        if (found == null) {
            Account g = Accounts.getGlobalAccount();
            if (g != null && (strict ? g.sameAs(acc) : g.sameDomain(acc) || g.sameAs(acc))) found = g;
        }
        return found == null ? "" : found.formatForMode(1);
    }

    public String API_GetAccount(String uri) {
        return API_GetAccount(uri, false);
    }

    /** The account the call on a line uses (the main one when no call). */
    public String API_GetAccountForLine(int line, boolean strict, int format) {
        if (engine == null) return "";
        Endpoint ep = engine.mainThread == null ? null : engine.mainThread.GetLineEp(line, false);
        Account acc = ep != null && engine.accounts != null ? engine.accounts.findForEndpoint(ep) : null;
        if (acc == null && !strict) acc = engine.accounts != null ? engine.accounts.getMain(1) : Accounts.getGlobalAccount();
        return acc == null ? "" : acc.formatForMode(format);
    }

    /** True when the account is registered. */
    public boolean API_GetAccountRegState(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        Account acc = accountOf(uri, proxy, username, sipusername);
        Endpoint ep = acc == null ? null : acc.findRegisteredEp(pushnotify ? 1 : 0);
        return ep != null && ep.attemptCount == 1;
    }

    /** The registration state of the account as text (the words the account list uses). */
    public String API_GetAccountRegStateString(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        Account acc = accountOf(uri, proxy, username, sipusername);
        if (acc == null) return "Invalid";
        Endpoint ep = acc.findRegisteredEp(pushnotify ? 1 : 0);
        if (ep == null) return engine.mainThread == null ? "Not started" : "Not registered";
        switch (ep.attemptCount) {
            case 0: return "Connecting...";
            case 1: return "Connected";
            case 2: return ep.authError.length() > 0 ? "Failed (" + ep.authError + ")" : "Failed";
            case 3: return "Unregistered";
            default: return "Not initialized";
        }
    }

    public String API_GetAccountRegStateString(String uri) {
        return API_GetAccountRegStateString(uri, "", "", "", false, false);
    }

    public String API_GetAltWorkdir() {
        return engine == null ? "" : engine.altDirectory;
    }

    /** The chosen device for capture (0), playback (1) or ring (2), else the default one; "" when there is none. */
    public String API_GetAudioDevice(int dev) {
        if (dev < 0 || dev > 2) return "";
        String name = dev == 0 ? engine.audioDeviceIn : dev == 1 ? engine.audioDeviceOut : engine.audioDeviceRing;
        if (name.length() > 0) return name;
        String list = engine.audioDeviceNames(dev);
        return list.indexOf(',') >= 0 ? list.substring(0, list.indexOf(',')) : list;
    }

    /** The devices for capture (0), playback (1) or ring (2), comma separated; any other number lists both kinds. */
    public String API_GetAudioDeviceList(int dev) {
        if (dev >= 0 && dev <= 2) return engine.audioDeviceNames(dev);
        String rec = engine.audioDeviceNames(0), play = engine.audioDeviceNames(1);
        return "Record: " + rec + "\r\nPlayback: " + play;
    }

    public String API_GetBindir() {
        return engine == null ? "" : engine.appDir;
    }

    public String API_GetBlacklist() {
        return engine == null ? "" : engine.blacklist;
    }

    public boolean API_GetBuildNumber() {
        return false;
    }

    /** The caller of the (incoming) call on line: its display name, else its number. */
    public String API_GetCallerID(int line) {
        Endpoint ep = line > 0 ? callOn(line) : (engine.mainThread == null ? null : engine.mainThread.GetEpWithIncomingCall());
        if (ep == null) ep = callOn(line);
        if (ep == null) return "";
        return ep.remoteDisplay.length() > 0 ? ep.remoteDisplay : ep.getOtherPartyUsername(true);
    }

    /** A hash over the stored settings; it changes when any of them does. */
    public String API_GetConfigHash() {
        if (engine == null) return "";
        return engine.hashString(new TreeMap<String, String>(engine.settingsMap).toString());
    }

    public String API_GetContact(String name) {
        String[] c = engine == null ? null : engine.messaging().contact(name);
        return c == null ? "" : String.join(",", c);
    }

    public String API_GetContactName(String name) {
        return contactField(name, 0);
    }

    public String API_GetContactPhone(String name) {
        return contactField(name, 2);
    }

    /** The presence of a contact (or user) as a SIPNotification.Presence code. */
    public String API_GetContactPresence(String name) {
        String[] p = engine == null ? null : engine.messaging().presenceOf(name);
        return String.valueOf(p == null ? SIPNotification.Presence.PRESENCE_UNKNOWN : SIPNotification.Presence.StringToPresence(p[0], p[1]));
    }

    /** The presence of a contact (or user) as text: its note (away, dnd ...), else open/closed. */
    public String API_GetContactPresenceStr(String name) {
        String[] p = engine == null ? null : engine.messaging().presenceOf(name);
        return p == null ? "unknown" : p[1].length() > 0 ? p[1] : p[0];
    }

    public String API_GetContacts() {
        if (engine == null) return "";
        engine.messaging();
        return engine.contactListText;
    }

    public String API_GetContactSIP(String name) {
        return contactField(name, 1);
    }

    public String API_GetContactSpeedDial(String name) {
        return contactField(name, 3);
    }

    public int API_GetCurrentConnectedCallCount() {
        int n = 0;
        if (engine != null && engine.mainThread != null) {
            for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0]))
                if (ep.endpointType == Endpoint.TYPE_CALL && ep.callState2 >= 7 && ep.callState2 < 15) n++;
        }
        return n;
    }

    /** rdeviceid when it is set, else an id made once and kept in the settings. */
    public String API_GetDeviceID() {
        if (engine == null) return "";
        if (engine.rDeviceId.length() > 0) return engine.rDeviceId;
        String id = engine.getSetting("deviceid", "", true);
        if (id.length() <= 0) {
            id = UUID.randomUUID().toString();
            engine.setSetting("deviceid", id);
        }
        return id;
    }

    /** The disconnect reason of the call on line (a number; "" or -1: the current line), kept after the call by its CDR. */
    public String API_GetDiscReasonText(String line) {
        if (engine == null) return "";
        int l = SipMessage.num(line, -1);
        Endpoint ep = engine.mainThread == null ? null : engine.mainThread.GetLineEp(l, false);
        if (ep != null && ep.discReason.length() > 0) return ep.discReason;
        String cdr = engine.lineStatus.get(l > 0 ? "CDR," + l : "CDR");
        return cdr == null ? "" : cdr.split(",", -1)[9];
    }

    /** The line's call: line, call id, peer, the peer's address (as the CDR names them), call state, direction. */
    public String API_GetEndpointDetailsStr(int line) {
        if (engine == null || engine.mainThread == null) return "";
        Endpoint ep = engine.mainThread.GetLineEp(line, false);
        if (ep == null) return "";
        return PhoneEngine.intToString(ep.lineId) + "," + ep.callId + "," + SipMessage.userOf(ep.remoteUriStr) + "," + SipMessage.hostOf(ep.remoteUriStr) + "," + PhoneEngine.intToString(ep.callState) + "," + PhoneEngine.intToString(ep.direction);
    }

    public boolean API_GetExeVersion() {
        return false;
    }

    public String API_GetGlobalStatus() {
        return API_GetGlobalStatus(false);
    }

    /** Online, registered and call state, the text API's channels and the memory in use. */
    public String API_GetGlobalStatus(boolean multiline) {
        if (engine == null) return "";
        String sep = multiline ? "\r\n" : ", ";
        Runtime rt = Runtime.getRuntime();
        String s = "online: " + (engine.isOnline(false) ? "yes" : "no") + sep;
        s += "status: " + API_GetStatus(-1, 0) + sep;
        s += "in call: " + (engine.hasActiveCall() ? "yes" : "no") + sep;
        s += "api: tcp " + PhoneEngine.intToString(engine.listenPort) + " tls " + PhoneEngine.intToString(engine.tlsListenPort) + " udp " + PhoneEngine.intToString(engine.udpListenPort) + (engine.apiServer != null ? " on" : " off") + sep;
        s += "memory: " + Long.toString((rt.totalMemory() - rt.freeMemory()) / 1048576L) + " MB" + sep;
        s += "threads: " + PhoneEngine.intToString(Thread.activeCount());
        return s;
    }

    public String API_GetIncomingDisplay(int line) {
        Endpoint ep = engine.mainThread == null ? null : (line > 0 ? engine.mainThread.GetLineEp(line, true) : engine.mainThread.GetEpWithIncomingCall());
        return ep == null || ep.direction != 2 ? "" : ep.getOtherPartyFullDisplay();
    }

    /** True when the ringing incoming call (on that line, -1 any) offers video. */
    public boolean API_GetIncomingVideoEndpoint(int line) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint ep = line > 0 ? mt.GetLineEp(line, true) : mt.GetEpWithIncomingCall();
        return ep != null && ep.direction == 2 && ep.callState2 < 7 && Endpoint.videoPort(ep.lastInviteReceived) > 0;
    }

    /** The CDR of the last call that ended, in the form of the CDR event (SIPNotification.CDR); "" before any. */
    public String API_GetLastCallDetails() {
        String cdr = engine == null ? null : engine.lineStatus.get("CDR");
        return cdr == null ? "" : cdr;
    }

    /** The last INVITE received (on any line). */
    public String API_GetLastRecInvite() {
        SipMessage last = null;
        if (engine != null && engine.mainThread != null) {
            for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0]))
                if (ep.lastInviteReceived != null) last = ep.lastInviteReceived;
        }
        return last == null ? "" : last.toString();
    }

    public String API_GetLastRecSIPMessage(String line) {
        return API_GetSIPMessage(SipMessage.num(line, -1), 0, 0);
    }

    public String API_GetLastSentInvite() {
        SipMessage last = null;
        if (engine != null && engine.mainThread != null) {
            for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0]))
                if (ep.lastInviteSent != null) last = ep.lastInviteSent;
        }
        return last == null ? "" : last.toString();
    }

    public int API_GetLine() {
        return activeLine > 0 ? activeLine : defaultLine;
    }

    /** The whole last STATUS event of the line. */
    public String API_GetLineDetails(int line) {
        return lastStatus(line, 1);
    }

    /** The line's own value of a parameter, else the value for all lines. */
    public String API_GetLineParameter(int line, String param) {
        if (engine == null || param == null || param.trim().length() <= 0) return "";
        return engine.getSetting(lineParamKey(line, param), engine.getSetting(lineParamKey(-1, param), "", true), true);
    }

    /** True when the line has a call in progress. */
    public boolean API_GetLineStatus(int line) {
        MainThread mt = engine == null ? null : engine.mainThread;
        return mt != null && mt.GetEPWithCall(line > 0 ? line : API_GetLine(), false) != null;
    }

    public String API_GetLineStatusText(int line) {
        Endpoint ep = callOn(line);
        if (ep == null) return "Idle";
        return ep.mainThread.statusText.length() > 0 && ep.callState2 < 16 ? lineStateText(ep) : "Idle";
    }

    public String API_GetLogPath() {
        if (engine == null) return "";
        return engine.logFileName.length() > 0 ? engine.logFileName : engine.userDirectory + "wplog.txt";
    }

    /** The hardware address of the first interface that is up and not loopback. */
    public String API_GetMAC() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length <= 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                return sb.toString();
            }
        } catch (Throwable t) {
        }
        return "";
    }

    /** The main account (strict: only a flagged one or the global settings). */
    public String API_GetMainAccount(boolean strict, int format) {
        if (engine == null) return "";
        Account main = engine.accounts != null ? engine.accounts.getMain(strict ? 1 : 2) : Accounts.getGlobalAccount();
        return main == null ? "" : main.formatForMode(format);
    }

    public String API_GetMainAccount() {
        return API_GetMainAccount(true, 2);
    }

    /**
     * The next frame of call audio (waits up to timeout ms): the Media notification line followed by
     * the PCM in Base64, or "" when none came. Frames are collected from the first call on.
     */
    public String API_GetMedia(int timeout) {
        engine.mediaWantedUntil = PhoneEngine.nowMillis() + Math.max(timeout, 0) + 10000;
        try {
            SIPNotification.Media m = engine.mediaQueue.pollFirst(Math.max(timeout, 0), java.util.concurrent.TimeUnit.MILLISECONDS);
            return m == null ? "" : m.toString() + "," + Base64.encodeToString(m.data, m.len);
        } catch (InterruptedException e) {
            return "";
        }
    }

    /** The SIP URI of the main registration (all: of every registration, comma-separated). */
    public String API_GetMySIPURI(boolean all) {
        if (engine == null) return "";
        StringBuilder sb = new StringBuilder();
        if (engine.mainThread != null) {
            Endpoint main = engine.mainThread.GetEpRegister();
            if (main != null) sb.append(main.getLocalUri());
            if (all) {
                for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0])) {
                    if (ep == main || ep.endpointType != Endpoint.TYPE_REGISTER || ep.isDeletable()) continue;
                    if (sb.length() > 0) sb.append(',');
                    sb.append(ep.getLocalUri());
                }
            }
        }
        if (sb.length() == 0) {
            Account g = Accounts.getGlobalAccount();
            if (g != null) sb.append("sip:").append(g.getUser()).append('@').append(engine.getDomain(g.getServer(), 0));
        }
        return sb.toString();
    }

    /** Gives back the value of a setting, "" when it is not set. */
    public String API_GetParameter(String name) {
        if (name == null || name.trim().length() <= 0 || engine == null) return "";
        String key = name.trim().toLowerCase(Locale.ENGLISH);
        if (key.equals("loglevel")) return Integer.toString(engine.logLevel);
        return engine.getSetting(key, "", true);
    }

    /** The peer of the call on line (its user/number). */
    public String API_GetPeer(int line) {
        Endpoint ep = callOn(line);
        return ep == null ? "" : ep.getOtherPartyUsername(true);
    }

    public String API_GetPresenceStatus() {
        return engine == null ? "" : engine.lastPresence;
    }

    /** The status text of the profile (setting profilestatustext): there is one, whatever username names. */
    public String API_GetProfileStatusText(String username) {
        return engine == null ? "" : engine.profileStatusText;
    }

    /** Why the main registration failed ("" when it did not); extended adds the SIP code. */
    public String API_GetRegFailReason(boolean extended) {
        Endpoint ep = mainRegistration();
        if (ep == null || ep.attemptCount != 2) return "";
        return extended ? ep.regFailReason + " (" + ep.regCode + ")" : ep.regFailReason;
    }

    /** A field of the peer's SDP: a letter ("c", "m"...) gives that line's value, else an a= attribute. */
    public String API_GetSDPField(int line, String field) {
        Endpoint ep = callOn(line);
        if (ep == null || ep.remoteSdp == null || field == null || field.length() == 0) return "";
        String f = field.endsWith("=") ? field.substring(0, field.length() - 1) : field;
        if (f.length() == 1) {
            for (String l : ep.remoteSdp.sdpLines()) if (l.startsWith(f + "=")) return l.substring(2);
            return "";
        }
        String a = ep.remoteSdp.getSdpAttribute(f.startsWith("a=") ? f.substring(2) : f);
        return a == null ? "" : a;
    }

    /** A header of the last SIP message received on the line (the incoming INVITE for a ringing call). */
    public String API_GetSIPHeader(int line, String hdr) {
        Endpoint ep = callOn(line);
        if (ep == null || hdr == null) return "";
        SipMessage m = ep.lastReceived != null ? ep.lastReceived : ep.lastInviteReceived;
        if (m == null) return "";
        if (hdr.endsWith(":")) hdr = hdr.substring(0, hdr.length() - 1);
        return m.get(hdr.trim());
    }

    public String API_GetSIPHeaderInternal(int line, String hdr) {
        return API_GetSIPHeader(line, hdr);
    }

    /** The last SIP message of the line: dir 0 received, 1 sent; type 1 the last INVITE. */
    public String API_GetSIPMessage(int line, int dir, int type) {
        Endpoint ep = callOn(line);
        if (ep == null) return "";
        SipMessage m = type == 1 ? (dir == 1 ? ep.lastInviteSent : ep.lastInviteReceived) : (dir == 1 ? ep.lastSent : ep.lastReceived);
        return m == null ? "" : m.toString();
    }

    /** The status code of the line (SIPNotification.Status.STATUS_*). */
    public int API_GetState(int line, int strict) {
        String text = API_GetStatus(line, strict);
        return text.length() <= 0 ? SIPNotification.Status.STATUS_UNKNOWN : SIPNotification.Status.ParseStatus(text);
    }

    public String API_GetStateStr(int line, int strict) {
        return API_GetStatus(line, strict);
    }

    /** The status text of the line's last STATUS event (Registered, Speaking, ...). */
    public String API_GetStatus(int line, int strict) {
        String[] values = lastStatus(line, strict).split(",", -1);
        return values.length > 2 ? values[2] : "";
    }

    public String API_GetVersion() {
        return Integer.toString(PhoneEngine.version);
    }

    /** The camera in use: video_device, else the first listed device ("" none). */
    public String API_GetVideoDevice() {
        if (engine == null) return "";
        if (engine.videoDevice.length() > 0) return engine.videoDevice;
        return engine.firstToken(engine.listDevices(1, false), "\r\n", true);
    }

    /** The video devices, CRLF separated ("NoWebcamFound" when none). async 1 answers from the last list and refreshes it in the background; strict lists only the devices found (not the configured one). */
    public String API_GetVideoDeviceList(int async, boolean strict) {
        if (engine == null) return "";
        String list;
        if (async > 0 && engine.webcamNames != null) {
            list = engine.listDevices(1, false);
            if (engine.videoDevices == null) {
                engine.videoDevices = "probing";
                new MAsyncTask(engine, MAsyncTask.MATASK_GETVIDEODEVICES);
            }
        } else {
            list = engine.listDevices(1, true);
        }
        if (strict) {
            StringBuilder sb = new StringBuilder();
            for (String n : engine.webcamNames) sb.append(n).append("\r\n");
            list = sb.toString();
        }
        list = list.trim();
        return list.length() > 0 ? list : "NoWebcamFound";
    }

    public String API_GetVideoDeviceList() {
        return API_GetVideoDeviceList(0, false);
    }

    /** True when the call on the line has video (agreed or running). */
    public boolean API_GetVideoEndpoint(int line) {
        Endpoint ep = videoEndpoint(line);
        return ep != null && ep.getVideoState(false) >= 2;
    }

    /** The RTSP address a player opens for the call's video (starts the RTSP server), "" when it cannot listen. */
    public String API_GetVideoRTPAddrForPlayback() {
        if (engine == null) return "";
        int port = engine.startRtspServer();
        if (port <= 0) return "";
        return "rtsp://" + engine.getLocalAddress() + ":" + PhoneEngine.formatInt(port) + "/video";
    }

    /** The volume of capture (0), playback (1) or ring (2), or -1. */
    public int API_GetVolume(int dev, int line) {
        return dev == 0 ? engine.inputVolume : dev == 1 ? engine.outputVolume : dev == 2 ? engine.ringVolume : -1;
    }

    public int API_GetVolume(int dev) {
        return API_GetVolume(dev, -2);
    }

    public String API_GetWhitelist() {
        return engine == null ? "" : engine.whitelist;
    }

    public String API_GetWorkdir() {
        return engine == null ? "" : engine.userDirectory;
    }

    public String API_GuiStarted() {
        return isShowing() ? "true" : "false";
    }

    /** Ends the call on line (-1: the current one): BYE, CANCEL, or a refusal of a ringing call. */
    public boolean API_Hangup(int line, String reasontext) {
        Endpoint ep = callOn(line);
        if (ep == null) return false;
        engine.mainThread.AsyncAction(4, ep, ep.lineId, "", reasontext == null || reasontext.length() == 0 ? "User Hung Up" : reasontext);
        return true;
    }

    public boolean API_Hangup(int line) {
        return API_Hangup(line, "");
    }

    public boolean API_HasLicenseLimit() {
        return true;
    }

    /**
     * Hold of one medium, as the text API and the video menu pass it: direction in the numbers of the
     * hold states (0 sendrecv resumes, 2 sendonly, 3 recvonly, 4 inactive; 1 or above 4 holds as
     * holdtype says, below 0 toggles), media 0 audio, 1 video, else both.
     */
    public boolean API_Hold(int line, int direction, int media) {
        Endpoint ep = callOn(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15 || (media == 1 && ep.videoMode <= 0)) return false;
        engine.mainThread.post(() -> ep.hold(direction, media));
        return true;
    }

    public boolean API_Hold(int line, boolean hold) {
        Endpoint ep = callOn(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15) return false;
        engine.mainThread.post(() -> ep.hold(hold));
        return true;
    }

    /** Toggles hold on the line. */
    public boolean API_HoldChange(int line) {
        Endpoint ep = callOn(line);
        return ep != null && API_Hold(line, (ep.holdState & 1) == 0);
    }

    /** The answer of a GET to url. */
    public String API_HTTPGet(String url) {
        return engine == null ? "" : engine.httpRequest(url, "");
    }

    /** A browser client keeps its session. */
    public boolean API_HTTPKeepAlive() {
        if (engine == null) return false;
        engine.lastActivityMillis = PhoneEngine.nowMillis();
        return true;
    }

    /** POSTs data to url; true when an answer came. */
    public boolean API_HTTPPost(String url, String data) {
        return engine != null && engine.httpRequest(url, data).length() > 0;
    }

    /** The answer of a request to url (a POST when data is given). */
    public String API_HTTPReq(String url, String data) {
        return engine == null ? "" : engine.httpRequest(url, data);
    }

    /** Sends the request in the background (task 4); the answer arrives as an ANSWER event. */
    public boolean API_HTTPReqAsync(String url, String data) {
        if (engine == null || url == null || url.trim().length() <= 0) return false;
        new MAsyncTask(engine, MAsyncTask.MATASK_HTTPREQ, url, data == null ? "" : data);
        return true;
    }

    /** Sends the request in the background (task 55); the answer is only logged. */
    public boolean API_HTTPReqAsyncFavafone(String url, String data) {
        if (engine == null || url == null || url.trim().length() <= 0) return false;
        new MAsyncTask(engine, MAsyncTask.MATASK_HTTPREQ_SCURL, url, data == null ? "" : data);
        return true;
    }

    /** Silences the incoming call on line (no answer is sent; the caller gives up). */
    public boolean API_Ignore(int line) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint ep = line > 0 ? mt.GetLineEp(line, true) : mt.GetEpWithIncomingCall();
        if (ep == null || ep.callState2 != 5) return false;
        mt.AsyncAction(25, ep, ep.lineId, "", "");
        return true;
    }

    /** Sends a SIP INFO with the text in the call. */
    public boolean API_Info(int line, String msg) {
        Endpoint ep = callOn(line);
        if (ep == null || msg == null) return false;
        Boolean ok = engine.mainThread.invoke(() -> ep.sendInfo(msg, false));
        return ok != null && ok;
    }

    /** True when the signalling of the current call (else of the main registration) goes over TLS or secure WebSocket. */
    public boolean API_IsEncrypted() {
        Endpoint ep = callOn(-1);
        if (ep == null && engine != null && engine.mainThread != null) ep = engine.mainThread.GetEpRegister();
        return ep != null && (ep.sigTransport == 2 || ep.sigTransport == 4);
    }

    public boolean API_IsInCall() {
        return engine != null && engine.mainThread != null && engine.mainThread.GetEpInCall(false) != null;
    }

    public boolean API_IsIncomingVideo() {
        return API_GetIncomingVideoEndpoint(-1);
    }

    public boolean API_IsMuted(int line) {
        Endpoint ep = callOn(line);
        return ep != null ? ep.muteState != 0 : muted;
    }

    /** A browser client starts over: the next events are its own. */
    public void API_IsNewBrowserConnection() {
        if (engine == null) return;
        engine.sessionStartMillis = PhoneEngine.nowMillis();
        engine.lastSessionMillis = engine.sessionStartMillis;
        engine.sessionActive = false;
        engine.sessionCounter = 0;
        lastResult = "";
        pollPending = true;
    }

    public boolean API_IsOnHold(int line) {
        Endpoint ep = callOn(line);
        return ep != null && ep.holdState != 0 && ep.callState2 < 15;
    }

    public boolean API_IsOnline() {
        return engine != null && engine.isOnline(false);
    }

    public boolean API_IsRegistered() {
        Endpoint ep = mainRegistration();
        return ep != null && ep.attemptCount == 1;
    }

    /** True when every enabled registration is registered (and there is one). */
    public boolean API_IsRegisteredEx() {
        if (engine == null || engine.mainThread == null) return false;
        boolean any = false;
        for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0])) {
            if (ep.endpointType != Endpoint.TYPE_REGISTER || ep.isDeletable() || ep.attemptCount == 3) continue;
            if (ep.attemptCount != 1) return false;
            any = true;
        }
        return any;
    }

    public boolean API_IsSpeaking() {
        return engine != null && engine.mainThread != null && engine.mainThread.HasCallInSpeaking();
    }

    /** Sends count LOG events, to test the delivery to the API client. */
    public boolean API_JSSendTest(int count) {
        if (engine == null) return false;
        for (int i = 1; i <= count; i++) engine.sendEvent("LOG,jssendtest " + PhoneEngine.intToString(i), 0, 247);
        return true;
    }

    public String API_LcExpired() {
        return "true";
    }

    /** The accounts, main first (format 1..5 as Account.formatForMode; markmain prefixes the main one). */
    public String API_ListAccounts(int format, String markmain, boolean withstatus, String separator) {
        if (engine == null) return "";
        Accounts list = engine.accounts;
        if (list == null || list.accounts == null || list.accounts.isEmpty()) {
            Account g = Accounts.getGlobalAccount();
            if (g == null) return "";
            return (markmain == null ? "" : markmain) + g.formatForMode(format) + (withstatus ? " [" + API_GetAccountRegStateString("") + "]" : "");
        }
        return list.getAccountsString(format, markmain == null ? "" : markmain, withstatus, separator == null ? ";" : separator);
    }

    /** The content of a .wpd file of the data folder, once a pending write of it is done. */
    public String API_LoadFile(String filename) {
        String path = dataFile(filename);
        if (path.length() <= 0) return "";
        for (int i = 0; i < 100 && engine.taskLog.contains("," + path + ","); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return engine.readFileText(path, false);
    }

    /** Loads in the background; the content arrives as an ANSWER event. */
    public boolean API_LoadFileRemote(final String filename) {
        final String path = dataFile(filename);
        if (path.length() <= 0) return false;
        new Thread("loadfile") {
            public void run() {
                engine.sendApiReply("ANSWER,RESULT:" + API_LoadFile(filename) + ", REQUEST:" + filename + ",EOFANSWER", 246);
            }
        }.start();
        return true;
    }

    public String API_LoadFileRemoteSync(String filename) {
        return API_LoadFile(filename);
    }

    /** A stop or exit is under way. */
    public boolean API_MightStop() {
        return exitState > 0 || moduleStatus >= 8;
    }

    /** Mutes the call's audio: direction 0 both, 1 or 4 the microphone, 2 the speaker (-1: both). */
    public boolean API_Mute(int line, boolean mute, int direction) {
        Endpoint ep = callOn(line);
        if (ep == null) {
            muted = mute;
            return false;
        }
        engine.mainThread.post(() -> ep.mute(mute, direction));
        muted = mute;
        return true;
    }

    public boolean API_MuteEx(int line, boolean mute, int direction) {
        return API_Mute(line, mute, direction);
    }

    /** One NAT keep-alive (CRLF CRLF, RFC 5626) from the SIP socket to server (host[:port], 5060 when none); "": to the main registration's next hop. */
    public boolean API_NATKeepAlive(String server) {
        MainThread mt = engine == null ? null : engine.mainThread;
        String s = server == null ? "" : server.trim();
        if (mt == null || mt.udp == null) return false;
        if (s.length() > 0) return mt.send(0, engine.stripPort(s, 0), engine.extractPort(s, 5060, 0), "\r\n\r\n", mt.udp, null);
        Endpoint reg = mt.GetEpRegister();
        return reg != null && reg.destHost.length() > 0 && mt.send(reg.sigTransport, reg.destHost, reg.destPort, "\r\n\r\n", reg.destConn, reg);
    }

    /** No call rating is asked for: there is no rating service. */
    public boolean API_NeedRatingRequest() {
        return false;
    }

    /** Adds user to the contacts unless there, and reports it with the NEWUSER event. */
    public boolean API_NewUser(String user) {
        if (engine == null || user == null || user.trim().length() == 0) return false;
        Messaging m = engine.messaging();
        String u = user.trim();
        if (m.contact(u) == null && !m.setContact("", Messaging.userPart(u) + "," + u + ",,")) return false;
        engine.sendEvent("NEWUSER," + Messaging.userPart(u) + "," + m.contactNameOf(u), -1, 0);
        return true;
    }

    /** Sets the Call-ID of the next outgoing call (as the setting nextcallid; "": keeps the one set, else makes one) and gives it back. */
    public String API_NextCallID(String callid) {
        if (engine == null) return "";
        String id = callid == null ? "" : callid.trim();
        if (id.length() > 0 || engine.nextCallId.length() <= 0) engine.nextCallId = id.length() > 0 ? id : Endpoint.randomToken(20) + "@quarivia";
        return engine.nextCallId;
    }

    /** The phone does not unregister when it stops or exits. */
    public boolean API_NoUnregister() {
        PhoneEngine.unregisterOnExit = false;
        return true;
    }

    /** True when the last answer of the contact API named at least one existing number. */
    public boolean API_NumExists() {
        return engine != null && engine.contactsSeen.replace(",", "").length() > 0;
    }

    /** Plays 16-bit PCM (at rate Hz) to the local user, mixed into the running call; start false drops what waits. */
    public void API_PlayBuff(boolean start, byte[] buff, int len, boolean last, Object option, int rate, int flags) {
        Endpoint ep = engine.mediaEndpoint(-1);
        if (!start) {
            if (ep != null && ep.mediaPlayer != null) ep.mediaPlayer.localFifo.clear();
            return;
        }
        if (buff == null || len <= 0) return;
        byte[] pcm = PhoneEngine.resample8k(buff, Math.min(len, buff.length), rate > 0 ? rate : 8000);
        engine.playLocalPcm(ep, pcm, pcm.length, engine.audioDeviceOut);
    }

    public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        return engine.playSound(start, file, looping, async, islocal, toremotepeer, line, audiodevice, isring);
    }

    /** The queued events (WPNOTIFICATION,...,NEOL lines), cleared by this call. */
    public String API_Poll() {
        return engine == null ? "" : engine.takeEvents(0L);
    }

    /** As API_Poll, but waits up to 5 seconds for the first event. */
    public String API_PollSync() {
        return engine == null ? "" : engine.takeEvents(5000L);
    }

    /** Asks the provider's contact API (serverapiurl) which of the users exist; the SERVERCONTACTS event answers. */
    public boolean API_PushContactlist(String userlist) {
        return engine != null && engine.messaging().pushContactList(userlist);
    }

    /** Forgets the recorded files and the uploads waiting for them, without deleting them. */
    public boolean API_RecFiles_Clear() {
        engine.recordedFiles.clear();
        engine.pendingUploads = "";
        return true;
    }

    /** Deletes the files recorded in this run and those waiting for upload. */
    public boolean API_RecFiles_Del() {
        java.util.List<String> files = new java.util.ArrayList<String>(engine.recordedFiles);
        String[] pending = engine.pendingUploads.split(",");
        for (int i = 1; i < pending.length; i += 2) files.add(pending[i]);
        for (String f : files) {
            if (f.length() > 0 && new java.io.File(f).delete()) log(2, "EVENT,recording deleted " + f);
        }
        return API_RecFiles_Clear();
    }

    /** Uploads again every recorded file whose upload failed (the pending lists). */
    public boolean API_RecFiles_Upload() {
        try {
            return engine.retryUploads() > 0;
        } catch (Throwable t) {
            engine.logError(2, "API_RecFiles_Upload", t);
            return false;
        }
    }

    /**
     * Uploads the files of filelist (separated by , or ;) to ftp, an ftp: or http(s): URL with the
     * file name tokens; an empty ftp uses the configured recording upload targets.
     */
    public boolean API_RecFiles_UploadEx(String filelist, String ftp) {
        boolean started = false;
        try {
            ftp = ftp == null ? "" : ftp.trim();
            for (String path : (filelist == null ? "" : filelist).split("[,;]")) {
                path = path.trim();
                if (path.length() <= 0 || !new java.io.File(path).isFile()) {
                    if (path.length() > 0) engine.log(3, "WARNING, API_RecFiles_UploadEx no such file " + path);
                    continue;
                }
                if (ftp.length() <= 0) started |= engine.uploadRecording(path, "", "", "", "");
                else {
                    if (ftp.toLowerCase(Locale.ENGLISH).startsWith("http")) new HTTPFileUpload(ftp, path, "", engine).start();
                    else new FTPUpload(ftp, path, "", engine, true).start();
                    started = true;
                }
            }
        } catch (Throwable t) {
            engine.logError(2, "API_RecFiles_UploadEx", t);
        }
        return started;
    }

    public boolean API_Record(int record) {
        return API_VoiceRecord(record, 0, "", -2);
    }

    /**
     * Sets the global account (server, user, password, auth name, display name; empty ones keep
     * their value) in the settings and the login fields, then registers it.
     */
    public boolean API_Register(String server, String username, String password, String authname, String displayname) {
        if (!API_SetCredentials(server, username, password, authname, displayname)) return false;
        MainThread mt = sipStack();
        if (mt == null) return false;
        Account acc = Accounts.getGlobalAccount();
        if (acc == null) {
            log(2, "ERROR,register: no valid server or user name");
            return false;
        }
        engine.registerMode = Math.max(engine.registerMode, 1);
        mt.post(new Runnable() {
            public void run() {
                mt.registerAccount(acc, "api");
            }
        });
        return true;
    }

    /** Registers the global account and the enabled extra accounts with the current settings. */
    public boolean API_Register() {
        MainThread mt = sipStack();
        if (mt == null) return false;
        if (Accounts.getGlobalAccount() == null && (engine.accounts == null || engine.accounts.accounts == null || engine.accounts.accounts.isEmpty())) {
            log(2, "ERROR,register: no server or user name set");
            return false;
        }
        engine.registerMode = Math.max(engine.registerMode, 1);
        mt.AsyncAction(5, null, -1, "", "api");
        return true;
    }

    /** Registers the accounts of an account list (the extra-accounts string form). */
    public boolean API_RegisterEx(String accounts) {
        if (accounts != null && accounts.length() > 0) {
            if (PhoneEngine.licenseLevel <= 30) {
                log(2, "WARNING,extra accounts need a licence");
                return false;
            }
            if (!Accounts.applyAccountString(accounts)) return false;
        }
        return API_Register();
    }

    public boolean API_RegisterNoParam() {
        return API_Register();
    }

    public boolean API_Reject(int line) {
        return API_RejectEx(line, "");
    }

    /** Declines the incoming call on line (486, or the SIP code given as reasontext). */
    public boolean API_RejectEx(int line, String reasontext) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        Endpoint ep = line > 0 ? mt.GetLineEp(line, true) : mt.GetEpWithIncomingCall();
        if (ep == null || ep.callState2 != 5) return false;
        String reason = reasontext == null ? "" : reasontext;
        mt.post(() -> ep.reject(SipMessage.num(reason, 0) >= 400 ? SipMessage.num(reason, 486) : 486, reason.length() > 0 ? reason : "rejected"));
        return true;
    }

    public void API_RequestStatus() {
        TriggetSTATUS();
    }

    /** Restarts the SIP stack: transports reopened, registrations sent again. */
    public boolean API_ReStart() {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null || !mt.isRunning()) return API_Register();
        mt.ReInit(true, 1);
        return true;
    }

    /** The RTP header extension of the sent audio (the settings rtpextraheader_profile and rtpextraheader: data as hex; "" ends it), for every call whatever line names. */
    public boolean API_RTPHeaderExtension(int line, int profile, String extension) {
        String hex = PhoneEngine.parseRtpExtraHeader(extension);
        if (engine == null || hex.length() <= 0 && extension != null && extension.trim().length() > 0) return false;
        engine.rtpExtraHeaderProfile = profile;
        engine.rtpExtraHeader = hex;
        return true;
    }

    /** Saves content as a .wpd file of the data folder (task 29 writes it). */
    public boolean API_SaveFile(String filename, String content) {
        String path = dataFile(filename);
        if (path.length() <= 0) return false;
        synchronized (engine) {
            engine.taskLog = engine.taskLog + "," + path + ",";
        }
        new MAsyncTask(engine, MAsyncTask.MATASK_WRITETEXTFILE, content == null ? "" : content, path);
        return true;
    }

    /** Saves at once, for a remote API client. */
    public boolean API_SaveFileRemote(String filename, String content) {
        String path = dataFile(filename);
        if (path.length() <= 0) return false;
        engine.saveFileData(content == null ? "" : content, path);
        return true;
    }

    /** Shares the screen with the peer: into its call when one runs, else in a new call. */
    public boolean API_ScreenShare(String peer) {
        Endpoint ep = videoEndpoint(peer);
        if (ep != null && ep.callState2 >= 7 && ep.callState2 < 15) return API_AddVideo(ep.lineId, 2, 2);
        if (peer == null || peer.trim().length() <= 0) return false;
        return API_Call(-1, peer.trim(), 2);
    }

    /** Takes the screen the peer shares: its video is received, none is sent back. */
    public boolean API_ScreenShareAccept(String peer) {
        Endpoint ep = videoEndpoint(peer);
        return ep != null && acceptVideo(ep, true, 2, 1);
    }

    public boolean API_ScreenShareReject(String peer) {
        Endpoint ep = videoEndpoint(peer);
        return ep != null && acceptVideo(ep, false, 0, 0);
    }

    /** Sends a chat message (SIP MESSAGE) to peer, or to the peer of the call on line when peer is empty; CHATREPORT events follow. */
    public boolean API_SendChat(int line, String peer, String group, String message, int msgid) {
        if (engine == null || message == null || message.length() == 0) return false;
        return engine.messaging().sendChat(line, peer, group, message, msgid, false);
    }

    public boolean API_SendChat(int line, String peer, String message) {
        return API_SendChat(line, peer, "", message, 0);
    }

    /** Tells peer that a message is being typed (is-composing MESSAGE). */
    public boolean API_SendChatIsComposing(int line, String peer) {
        return engine != null && engine.messaging().sendComposing(line, peer);
    }

    /** Sends a raw SIP message as given (CRLF line ends are made) to the server. */
    public boolean API_SendSIP(String msg) {
        MainThread mt = sipStack();
        Endpoint reg = mt == null ? null : mt.GetEpRegister();
        if (reg == null || msg == null || msg.trim().length() == 0) return false;
        String text = msg.replace("\r\n", "\n").replace("\n", "\r\n");
        if (!text.contains("\r\n\r\n")) text = text.endsWith("\r\n") ? text + "\r\n" : text + "\r\n\r\n";
        final String t = text;
        Boolean ok = mt.invoke(() -> mt.send(reg.sigTransport, reg.destHost, reg.destPort, t, reg.destConn, reg));
        return ok != null && ok;
    }

    /**
     * Sends a SIP request: msg is the method (an in-dialog one on line's call, e.g. INFO), or a
     * whole message; body its body; target the request URI for a request outside a call.
     */
    public boolean API_SendSIPMessage(int line, String msg, String body, String account, String target) {
        if (msg == null || msg.trim().length() == 0) return false;
        MainThread mt = sipStack();
        if (mt == null) return false;
        String m = msg.trim();
        if (m.indexOf(' ') > 0 || m.indexOf('\n') > 0) return API_SendSIP(m);
        Endpoint ep = callOn(line);
        String method = m.toUpperCase();
        if (ep != null && ep.callState2 >= 7 && ep.callState2 < 15 && (target == null || target.length() == 0)) {
            Boolean ok = mt.invoke(() -> {
                SipMessage r = ep.newRequest(method, ep.remoteTarget);
                if (body != null && body.length() > 0) {
                    r.add("Content-Type", "text/plain");
                    r.body = body;
                }
                return ep.sendRequest(r);
            });
            return ok != null && ok;
        }
        Endpoint reg = mt.GetEpRegister();
        if (reg == null) return false;
        String t = target == null || target.length() == 0 ? "sip:" + reg.getHost() : reg.targetUri(target);
        Endpoint.sendOutOfDialog(mt, reg, method, t, method.toLowerCase(), body != null && body.length() > 0 ? "Content-Type: text/plain" : null, body);
        return true;
    }

    /** Sends an SMS: a text MESSAGE to the number through the SIP server; CHATREPORT events follow. */
    public boolean API_SendSMS(int line, String peer, String message, int msgid) {
        if (engine == null || message == null || message.length() == 0) return false;
        return engine.messaging().sendChat(line, peer, "", message, msgid, true);
    }

    public boolean API_SendSMS(int line, String peer, String message) {
        return API_SendSMS(line, peer, message, 0);
    }

    /** Sends a USSD string in the call (method INFO) or to the server (MESSAGE). */
    public boolean API_SendUSSD(int line, String method, String ussd) {
        if (ussd == null || ussd.length() == 0) return false;
        MainThread mt = sipStack();
        Endpoint ep = callOn(line);
        if (ep != null && !"MESSAGE".equalsIgnoreCase(method)) {
            Boolean ok = mt.invoke(() -> ep.sendInfo(ussd, true));
            return ok != null && ok;
        }
        Endpoint reg = mt == null ? null : mt.GetEpRegister();
        if (reg == null) return false;
        Endpoint.sendOutOfDialog(mt, reg, "MESSAGE", "sip:" + reg.getHost(), "ussd", "Content-Type: application/vnd.3gpp.ussd+xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + ussd + "</ussd-string></ussd-data>\r\n");
        return true;
    }

    /** Sets the SIP server (serveraddress) and, when registration is on and a user is set, registers to it. */
    public boolean API_ServerInit(String address) {
        if (address == null || address.trim().length() <= 0 || !API_SetCredentials(address, "", "", "", "")) return false;
        return engine.registerMode <= 0 || Accounts.getGlobalAccount() == null || API_Register();
    }

    /** Adds or changes an account and registers it as Accounts says (a new main one through the global settings). */
    public boolean API_SetAccount(String server, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) {
        if (engine == null) return false;
        Account acc = new Account(engine);
        if (server != null && server.indexOf('@') > 0 && (username == null || username.length() == 0)) {
            if (!acc.loadFromString(server)) return false;
        } else {
            acc.server = server == null ? "" : server;
            acc.userName = username == null ? "" : username;
        }
        if (proxy != null && proxy.length() > 0) acc.proxy = proxy;
        if (sipusername != null && sipusername.length() > 0) acc.userAlias = sipusername;
        if (displayname != null && displayname.length() > 0) acc.displayName = displayname;
        if (password != null && password.length() > 0) acc.outboundRoute = password;
        if (transport >= 0) acc.transport = transport;
        if (registerinterval > 0) acc.registrationExpiry = registerinterval;
        return addAccount(acc, ismain);
    }

    public void API_SetAChange() {
        log(3, "EVENT,call-control mode A");
    }

    /**
     * Chooses the device for capture (0), playback (1) or ring (2) by its name (or its number in the
     * list); "" or "Default" goes back to the system default. The choice is stored and used by the
     * next call; immediate > 0 moves running calls to it now. An unknown number or name is refused.
     */
    public boolean API_SetAudioDevice(int dev, String name, int immediate) {
        if (dev < 0 || dev > 2) return false;
        String chosen = engine.chooseAudioDevice(dev, name);
        if (chosen == null) {
            log(3, "WARNING,unknown audio device " + PhoneEngine.formatInt(dev) + ": " + name);
            return false;
        }
        if (dev == 0) engine.audioDeviceIn = chosen;
        else if (dev == 1) engine.audioDeviceOut = chosen;
        else engine.audioDeviceRing = chosen;
        engine.setSetting(dev == 0 ? "audiodevicein" : dev == 1 ? "audiodeviceout" : "audiodevicering", chosen);
        log(2, "EVENT,audio device " + PhoneEngine.formatInt(dev) + " set to " + (chosen.length() > 0 ? chosen : "default"));
        if (immediate > 0 || engine.changeAudioDevImmediate) {
            for (Endpoint ep : engine.mediaEndpoints) if (dev < 2) ep.startMedia(0, "audio device change");
        }
        return true;
    }

    public boolean API_SetAudioDevice(int dev, String name) {
        return API_SetAudioDevice(dev, name, 0);
    }

    public void API_SetBChange() {
        log(3, "EVENT,call-control mode B");
    }

    // block and allow lists (settings blacklist / whitelist): entries user, user@host or sip:user@host

    public boolean API_SetBlacklist(String str) {
        if (engine == null) return false;
        engine.blacklist = str == null ? "" : str.trim();
        engine.saveSetting("blacklist", engine.blacklist);
        return true;
    }

    public boolean API_SetContact(String name, String params) {
        return engine != null && engine.messaging().setContact(name, params);
    }

    public boolean API_SetContactName(String name, String value) {
        return engine != null && engine.messaging().contact(name) != null && engine.messaging().setContactField(engine.messaging().contact(name)[0], 0, value);
    }

    public boolean API_SetContactPhone(String name, String value) {
        return engine != null && engine.messaging().setContactField(name, 2, value);
    }

    public boolean API_SetContacts(String contacts) {
        return engine != null && engine.messaging().setContacts(contacts);
    }

    public boolean API_SetContactSIP(String name, String value) {
        return engine != null && engine.messaging().setContactField(name, 1, value);
    }

    public boolean API_SetContactSpeedDial(String name, String value) {
        return engine != null && engine.messaging().setContactField(name, 3, value);
    }

    /** Writes the global account into the settings and the login fields (empty values are kept). */
    public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        if (engine == null) return false;
        if (server != null && server.trim().length() > 0) {
            engine.setOption("serveraddress", server.trim(), true, 888, true);
            PhoneEngine.serverAddress = server.trim();
            if (serverCombo != null) serverCombo.setSelectedItem(server.trim());
        }
        if (username != null && username.length() > 0) {
            engine.setOption("username", username, true, 888, true);
            if (userField != null) userField.setText(username);
        }
        if (password != null && password.length() > 0) {
            engine.setOption("password", password, true, 888, true);
            engine.storedPassword = password;
            if (passwordField != null) passwordField.setText(password);
        }
        if (authname != null && authname.length() > 0) {
            engine.setOption("sipusername", authname, true, 888, true);
            if (sipUsernameField != null) sipUsernameField.setText(authname);
        }
        if (displayname != null && displayname.length() > 0) {
            engine.setOption("displayname", displayname, true, 888, true);
            if (displayNameField != null) displayNameField.setText(displayname);
        }
        engine.saveSettings();
        return true;
    }

    /** As API_SetCredentials with the digest HA1 (MD5 of user:realm:password; the setting md5) in place of the password, which is cleared. */
    public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        if (md5 == null || md5.trim().length() <= 0 || !API_SetCredentials(server, username, "", "", "")) return false;
        engine.md5 = md5.trim().toLowerCase(Locale.ENGLISH);
        engine.setOption("md5", engine.md5, true, 888, true);
        engine.setOption("password", "", true, 888, true);
        engine.storedPassword = "";
        if (passwordField != null) passwordField.setText("");
        if (realm != null && realm.trim().length() > 0) {
            engine.realm = realm.trim();
            engine.setOption("realm", engine.realm, true, 888, true);
        }
        engine.saveSettings();
        return true;
    }

    public boolean API_SetDIDChange(String did1, String did2, String fromcode) {
        log(3, "EVENT,call-control DID change " + did1 + " " + did2 + " " + fromcode);
        return false;
    }

    public boolean API_SetLine(int line) {
        if (line < 0 || (engine.maxLines > 0 && line > engine.maxLines)) return false;
        if (activeLine > 0 && activeLine != line) {
            Endpoint old = callOn(activeLine);
            if (old != null && old.callState2 >= 7 && old.callState2 < 12) heldLine = activeLine;
        }
        activeLine = line;
        defaultLine = line;
        engine.lastLineSwitch = (int) (PhoneEngine.nowMillis() & 0x7fffffff);
        engine.sendEvent("LINE," + line, line, 0);
        return true;
    }

    public boolean API_SetLineEx(String line) {
        return API_SetLine(SipMessage.num(line, -1));
    }

    /** Sets a parameter for one line (line below 1: for all), kept in the settings when permanent > 0. */
    public boolean API_SetLineParameter(int line, String param, String value, int permanent) {
        if (engine == null || param == null || param.trim().length() <= 0) return false;
        String key = lineParamKey(line, param);
        engine.apiValues.put(key, value == null ? "" : value);
        if (permanent > 0) engine.setSetting(key, value);
        return true;
    }

    /** Makes a stored (or new) account the main one; it is then registered as the global account. */
    public boolean API_SetMainAccount(String uri) {
        if (engine == null || uri == null || uri.length() == 0) return false;
        Account acc = new Account(engine);
        if (!acc.loadFromString(uri)) return false;
        Accounts list = accountList();
        Account found = list.find(acc, true);
        Account main = found != null ? found : acc;
        API_SetCredentials(main.server, main.userName, main.outboundRoute, main.userAlias, main.displayName);
        if (!list.setMainAccount(main)) return false;
        MainThread mt = engine.mainThread;
        if (mt != null && mt.isRunning()) mt.AsyncAction(5, null, -1, "", "main account");
        return true;
    }

    // ---- the window API functions of the start, the settings, the version and the licence

    /** Stores a setting for this run and in the user directory; an empty name is refused. */
    public boolean API_SetParameter(String name, String value) {
        if (name == null || name.trim().length() <= 0 || engine == null) return false;
        String key = name.trim().toLowerCase(Locale.ENGLISH);
        if (value == null) value = "";
        engine.apiValues.put(key, value);
        engine.setSetting(key, value);
        if (key.equals("loglevel")) {
            engine.logLevel = PhoneEngine.parseInt(value, engine.logLevel);
            engine.applyLogLevel();
        }
        log(3, "EVENT,parameter set: " + key);
        return true;
    }

    /** Sets several parameters given as key=value lines (or separated by ';' or '&'). */
    public boolean API_SetParameters(String parameters) {
        if (parameters == null) return false;
        String[] lines = parameters.split("\r\n|\n|;|&");
        boolean ok = false;
        for (int i = 0; i < lines.length; i++) {
            int pos = lines[i].indexOf('=');
            if (pos > 0 && API_SetParameter(lines[i].substring(0, pos), lines[i].substring(pos + 1).trim())) ok = true;
        }
        return ok;
    }

    /** Publishes our presence status (Online, Away, DND, Busy, Offline ... or any text). */
    public boolean API_SetPresenceStatus(String status) {
        return engine != null && engine.messaging().setPresence(status);
    }

    /** An SDP line ("a=..." etc.) for the call on line's next offer, or for the next call. */
    public boolean API_SetSDPField(int line, String field, int type) {
        if (field == null || field.length() < 3 || field.charAt(1) != '=') return false;
        Endpoint ep = line > 0 ? callOn(line) : null;
        if (ep != null && ep.callState2 < 15) ep.extraSdp += "\r\n" + field.trim();
        else nextCallSdp += "\r\n" + field.trim();
        return true;
    }

    /** A SIP header for the call on line, or (line -1 without a call in setup) for the next call. "Name: value". */
    public boolean API_SetSIPHeader(int line, String hdr) {
        if (hdr == null || hdr.indexOf(':') <= 0) return false;
        Endpoint ep = line > 0 ? callOn(line) : null;
        if (ep != null && ep.callState2 < 15) ep.extraHeaders += "\r\n" + hdr.trim();
        else nextCallHeaders += "\r\n" + hdr.trim();
        return true;
    }

    /** Keeps the SSID value (the setting ssidval); no code of the program reads it. */
    public boolean API_SetSSID(String ssidval) {
        if (engine == null || ssidval == null) return false;
        PhoneEngine.ssidVal = ssidval.trim();
        engine.setOption("ssidval", PhoneEngine.ssidVal, true, 888, true);
        return true;
    }

    /** A User-to-User header (RFC 7433) in the INVITE of the call on line, or of the next call (as API_SetSIPHeader); fortarget has no use in the program's code. */
    public boolean API_SetUUI(int line, String value, int fortarget) {
        return value != null && value.trim().length() > 0 && API_SetSIPHeader(line, "User-to-User: " + value.trim());
    }

    /** Chooses the camera (stored as video_device); "" goes back to the platform's default camera. */
    public boolean API_SetVideoDevice(String name) {
        if (engine == null || name == null) return false;
        engine.videoDevice = PhoneEngine.normalizeDeviceName(name.trim());
        engine.saveSetting("video_device", engine.videoDevice);
        engine.log(3, "EVENT,video device set to " + engine.videoDevice);
        return true;
    }

    /** Volume 0..100 (50 leaves the samples unchanged) of capture (0), playback (1) or ring (2). */
    public boolean API_SetVolume(int dev, int volume, int line) {
        if (dev < 0 || dev > 2 || volume < 0 || volume > 100) return false;
        setEpVolume(dev, volume, line);
        return true;
    }

    public boolean API_SetVolume(int dev, int volume) {
        return API_SetVolume(dev, volume, -2);
    }

    public boolean API_SetWhitelist(String str) {
        if (engine == null) return false;
        engine.whitelist = str == null ? "" : str.trim();
        engine.saveSetting("whitelist", engine.whitelist);
        return true;
    }

    public void API_SetXChange(int code) {
        log(3, "EVENT,call-control mode " + code);
    }

    /** The phone needs a restart to work: its SIP thread is missing. */
    public boolean API_ShouldReset() {
        return engine == null || engine.mainThread == null;
    }

    public boolean API_ShouldResetBeforeCall() {
        return API_ShouldReset();
    }

    public boolean API_ShowLog() {
        if (engine == null || PhoneEngine.isHeadless) return false;
        showLogs();
        return true;
    }

    public boolean API_SoftphoneScreenshare(String peer) {
        return API_Call(-1, peer, 2);
    }

    public boolean API_SoftphoneVideoCall(String peer) {
        return API_Call(-1, peer, 1);
    }

    /** Starts the phone again after a stop; while it runs, starts the SIP stack. */
    public boolean API_Start() {
        if (engine == null) return false;
        if (moduleStatus < 7 && connected) return API_StartStack();
        stopped = false;
        connected = false;
        PhoneEngine.shuttingDown = false;
        moduleStatus = 0;
        startPhone();
        return true;
    }

    public boolean API_Start2() {
        return API_Start();
    }

    /** The SIP stack comes with the SIP thread (MainThread): starts it, made first when there is none. */
    public boolean API_StartStack() {
        if (engine == null) return false;
        if (mainThread == null) mainThread = engine.mainThread != null ? engine.mainThread : new MainThread(engine);
        engine.mainThread = mainThread;
        mainThread.Start();
        // registerMode comes from the register setting (auto: when a user and password are set)
        if (engine.registerMode > 0) mainThread.AsyncAction(5, null, -1, "", "start");
        return true;
    }

    /** Ends the main loop; doStop then stops the phone and the program ends. */
    public void API_Stop(int fast) {
        if (exitState <= 0) exitState = 1;
        log(3, "EVENT,stop requested (" + fast + ")");
        if (moduleStatus < 8) setModuleStatus(8, 41);
        if (!connected) doStop(0);
    }

    public void API_Stop() {
        API_Stop(-1);
    }

    /** Stops the call's video (direction 2 both: the video is removed with a re-INVITE; 0 only sending, 1 only receiving). */
    public boolean API_StopVideo(int line, int direction) {
        Endpoint ep = videoEndpoint(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15 || ep.videoMode <= 0) return false;
        if (direction == 0 || direction == 1) {
            ep.videoDirection = direction == 0 ? 2 : 1;
        } else {
            ep.videoMode = 0;
            ep.stopVideo("stop video");
        }
        engine.log(2, "EVENT,stop video on line " + PhoneEngine.formatInt(ep.lineId) + " direction " + PhoneEngine.formatInt(direction));
        return ep.reInvite("stop video");
    }

    public boolean API_StopVideo() {
        return API_StopVideo(-1, 2);
    }

    public boolean API_StreamSoundBuff(int start, int line, byte[] buff, int len) {
        Endpoint ep = engine.mediaEndpoint(line);
        if (ep == null || ep.mediaRecorder == null) return false;
        API_StreamSoundBuff(start, line, buff, len, 8000, true);
        return true;
    }

    /** Sends 16-bit PCM (at rate Hz) into the call on that line, mixed into the microphone audio; start 0 drops what waits. */
    public void API_StreamSoundBuff(int start, int line, byte[] buff, int len, int rate, boolean last) {
        Endpoint ep = engine.mediaEndpoint(line);
        if (ep == null || ep.mediaRecorder == null) return;
        if (start <= 0) {
            ep.mediaRecorder.remoteFifo.clear();
            return;
        }
        if (buff == null || len <= 0) return;
        byte[] pcm = PhoneEngine.resample8k(buff, Math.min(len, buff.length), rate > 0 ? rate : 8000);
        ep.mediaRecorder.remoteFifo.add(pcm, pcm.length);
    }

    /** The API is up: the engine exists. */
    public boolean API_Test() {
        return engine != null;
    }

    public String API_TestEcho(String echo) {
        return echo == null ? "" : echo;
    }

    /** Non-ASCII text, to check that answers keep their encoding. */
    public String API_TestEncoded() {
        return "OK: cr\u00e8me br\u00fbl\u00e9e, gar\u00e7on, \u00e5 \u00f1 \u00f6 \u00df: 4,20 \u20ac";
    }

    /** The SIP thread exists as well. */
    public boolean API_TestEx() {
        return engine != null && engine.mainThread != null;
    }

    /** Writes the global status to the log. */
    public void API_TestPrint() {
        if (engine != null) engine.log(1, "EVENT,test print: " + API_GetGlobalStatus(false));
    }

    public String API_TestService() {
        return PhoneEngine.isService ? "OK: service" : "OK: not a service";
    }

    /** Transfers the call on line to peer (REFER); the call ends when the peer reports success. */
    public boolean API_Transfer(int line, String peer, int calltype, String callparameters) {
        if (peer == null || peer.trim().length() == 0) return false;
        Endpoint ep = callOn(line);
        if (ep == null || ep.callState2 < 7 || ep.callState2 >= 15) return false;
        engine.mainThread.post(() -> ep.transfer(peer.trim()));
        return true;
    }

    public boolean API_Transfer(int line, String peer) {
        return API_Transfer(line, peer, -2, "");
    }

    /** Asks for the transfer target and transfers the current call. */
    public boolean API_TransferDialog() {
        String t = javax.swing.JOptionPane.showInputDialog(this, "Transfer to", lastMessage);
        if (t == null || t.trim().length() == 0) return false;
        lastMessage = t.trim();
        return API_Transfer(-1, t.trim());
    }

    /**
     * Unregisters the account given (its URI or details; empty: all). stopallsessions > 0 also
     * hangs up the calls, delaccount > 0 deletes the account afterwards.
     */
    public boolean API_Unregister(String account, String unused, int waitfor, int stopallsessions, int delaccount) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return false;
        java.util.ArrayList<Endpoint> eps = new java.util.ArrayList<Endpoint>();
        Account acc = null;
        if (account != null && account.length() > 0) {
            acc = new Account(engine);
            if (!acc.loadFromString(account)) return false;
            Endpoint ep = acc.findRegisteredEp(0);
            if (ep != null) eps.add(ep);
        } else {
            for (Endpoint ep : mt.eplist.toArray(new Endpoint[0])) {
                if (ep.endpointType == Endpoint.TYPE_REGISTER && !ep.isDeletable()) eps.add(ep);
            }
        }
        if (stopallsessions > 0) hangupCalls(mt, "unregister");
        for (Endpoint ep : eps) ep.unregister();
        if (delaccount > 0 && acc != null && engine.accounts != null) engine.accounts.removeByString(account);
        if (waitfor > 0) {
            for (int i = 0; i < 30; i++) {
                boolean pending = false;
                for (Endpoint ep : eps) pending |= ep.attemptCount == 1 || ep.attemptCount == 0;
                if (!pending) break;
                PhoneEngine.sleepQuiet(100);
            }
        }
        return !eps.isEmpty() || (account != null && account.length() > 0 && delaccount > 0);
    }

    /** Unregisters; waitfor > 0 waits (up to 3 s) for the server's answer. */
    public boolean API_Unregister(int waitfor) {
        return API_Unregister("", "", waitfor, -1, -1);
    }

    /** Unregisters every registration (REGISTER with expiry 0). */
    public boolean API_Unregister() {
        return API_Unregister("", "", 0, -1, -1);
    }

    /** Ends the presence subscriptions. */
    public boolean API_Unsubscribe() {
        return engine != null && engine.messaging().unsubscribe("", "presence");
    }

    /** The talk state of the call on the line, as the VAD notification carries it. */
    public String API_VAD(int line) {
        return engine.vadText(engine.mediaEndpoint(line));
    }

    /**
     * Takes (accept > 0) or refuses the peer's video: a ringing call is answered with (or without)
     * video, a call in progress gets a re-INVITE with the video added or removed. remember stores
     * the choice as video_autoaccept for the next offers.
     */
    public boolean API_VideoAccept(int accept, int direction, boolean remember) {
        if (remember && engine != null) {
            engine.videoAutoAccept = accept > 0 ? 1 : 0;
            engine.setIntSetting("video_autoaccept", engine.videoAutoAccept);
        }
        MainThread mt = engine == null ? null : engine.mainThread;
        Endpoint ep = mt == null ? null : mt.GetEpWithIncomingCall();
        if (ep == null) ep = videoEndpoint(-1);
        return ep != null && acceptVideo(ep, accept > 0, videoDirectionOf(direction), 1);
    }

    /** Starts the local video preview: type 5 the camera directly, 6 the stream ffmpeg sends (default: 6 while the recorder runs, else 5). A preview that runs already is stopped. */
    public boolean API_VideoPreview(int line, int type) {
        if (engine == null) return false;
        Endpoint ep = videoEndpoint(line);
        if (ep != null && (ep.callState2 < 7 || ep.callState2 >= 15)) ep = null;
        VideoInterface s = ep != null ? ep.getOrCreateVideoSession(150) : engine.getLineVideoSession(150);
        if (type != 5 && type != 6) type = s.getVideoState().state == 2 ? 6 : 5;
        int state = type == 5 ? engine.previewDirectState : engine.previewStreamState;
        if (state > 0 && state < 3) {
            s.stopPlayback(line, type);
            return true;
        }
        new MAsyncTask(engine, MAsyncTask.MATASK_START_FFPLAY, line, type, ep);
        return true;
    }

    public boolean API_VideoPreview() {
        return API_VideoPreview(-1, -2);
    }

    /**
     * Records the call on the line (both directions, one WAV named as the settings say, or filename):
     * startstop 1 starts, 0 stops, 3 toggles. Starting is refused unless the recording licence allows it.
     */
    public boolean API_VoiceRecord(int startstop, int now, String filename, int line) {
        Endpoint ep = engine.mediaEndpoint(line);
        boolean recording = ep != null && (ep.recordFile.length() > 0 || (ep.mediaRecorder != null && ep.mediaRecorder.isRecording()));
        if (startstop == 3) startstop = recording ? 0 : 1;
        if (startstop == 0) return engine.stopVoiceRecord(ep);
        return engine.startVoiceRecord(ep, filename);
    }

    public boolean API_VoiceRecord(int startstop) {
        return API_VoiceRecord(startstop, 0, "", -2);
    }

    public void applyValue(String value) {
        userField.setText(value);
    }

    public int applyVideoMode(int mode) {
        return mode;
    }

    /** Places a call from the window: type 1 a video call, 2 a screen share, below 1 audio (VideoListener, ScreenShareListener); an empty number is the dial text. */
    public boolean call(int type, String number) {
        String n = number != null && number.trim().length() > 0 ? number.trim() : getDialText().trim();
        return type > 0 ? API_Call(-1, n, type) : API_Call(-1, n);
    }

    /** The line of the call with this Call-ID, -1 when none. */
    public int callIdToLine(String callId) {
        if (engine == null || engine.mainThread == null || callId == null) return -1;
        for (Endpoint ep : engine.mainThread.eplist.toArray(new Endpoint[0]))
            if (ep.endpointType == Endpoint.TYPE_CALL && ep.callId.equals(callId)) return ep.lineId;
        return -1;
    }

    /** Calls the number in the input field, or ends the call that runs. */
    public void callOrHangup() {
        if (mainThread != null && mainThread.HasEpInCall()) hangup("User Hung Up");
        else if (!call(-1, getDialText().trim())) reportFailure();
    }

    public String callTarget() {
        return callUri;
    }

    public void checkConcurrentInstances() {
        instanceHolder = new InstanceHolder();
        if (PhoneEngine.singleInstance) engine.checkSingleInstance();
    }

    public void connect() {
        if (!API_Register()) reportFailure();
    }

    /** The dial text as it is: the keypad listeners append their digit to it (the same as getDialText). */
    public String dialPrefix() {
        return getDialText();
    }

    public void displayStatus(String text) {
        statusLabel.setText(text);
    }

    /** Stops the phone once: timers, SIP thread, settings, log; mode 1 comes from the shutdown hook. */
    public void doStop(int mode) {
        synchronized (this) {
            if (stopped) {
                for (int i = 0; i < 30 && moduleStatus < 10; i++) PhoneEngine.sleepQuietly(100);
                return;
            }
            stopped = true;
        }
        if (moduleStatus < 8) setModuleStatus(8, 50);
        log(3, "EVENT,phone stopping (" + mode + ")");
        try {
            if (blinkTimer != null) blinkTimer.stop();
            if (engine != null) {
                stopSip();
                engine.endVideoProcesses(4000);
                if (engine.apiServer != null) engine.apiServer.terminate();
                engine.stopTunnel();
                engine.stopVideoServices();
                engine.saveSettings();
            }
            if (instanceHolder != null) instanceHolder.release();
            if (logFrame != null) logFrame.dispose();
            if (mode == 0) SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    java.awt.Window[] windows = java.awt.Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        if (windows[i] instanceof LogFrame) ((LogFrame)windows[i]).refreshTimer.stop();
                        windows[i].dispose();
                    }
                }
            });
            if (mode == 0 && shutdownHook != null) Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Throwable e) {
            if (engine != null) engine.logError(3, "doStop", e);
        }
        log(3, "EVENT,phone stopped");
        PhoneEngine.shuttingDown = true;
        if (engine != null) engine.closeLog();
        if (moduleStatus < 10) setModuleStatus(10, 51);
    }

    /**
     * Ends what the phone holds on the server, then stops the SIP thread: the calls (their video with
     * them, as on hang-up), the subscriptions and, unless API_NoUnregister was called, the
     * registrations; waits up to 3 s for the answers.
     */
    void stopSip() {
        MainThread mt = engine.mainThread;
        if (mt == null || !mt.isRunning()) return;
        hangupCalls(mt, "phone stopped");
        if (engine.messagingPart != null) engine.messagingPart.unsubscribeAll();
        if (PhoneEngine.unregisterOnExit) API_Unregister();
        for (long end = PhoneEngine.nowMillis() + 3000; PhoneEngine.nowMillis() < end && !Boolean.FALSE.equals(mt.invoke(mt::hasPending)); ) PhoneEngine.sleepQuiet(100);
        mt.Stop();
        // a later Start makes the SIP thread of its new engine
        mainThread = null;
    }

    /** Hangs up every call of the SIP thread that is placed, ringing or connected, with reason. */
    static void hangupCalls(MainThread mt, String reason) {
        for (Endpoint ep : mt.eplist.toArray(new Endpoint[0]))
            if (ep.endpointType == Endpoint.TYPE_CALL && ep.callState2 > 0 && ep.callState2 < 15) mt.AsyncAction(4, ep, ep.lineId, "", reason);
    }

    public void flush() {
        try {
            if (engine != null && engine.logWriter != null) engine.logWriter.flush();
        } catch (Throwable e) {
        }
    }

    public String getDefaultDestination() {
        return getDialText().trim();
    }

    /** The text of the number field (comboBox), as typed or set. */
    public String getDialText() {
        return String.valueOf(comboBox.getEditor().getItem());
    }

    public String getEnteredUsername() {
        return userField.getText().trim();
    }

    public int getIntParam(String name, int def) {
        return engine.getIntSetting(name, def);
    }

    public String getNumber() {
        return getDialText();
    }

    public static URL getPageUrl() {
        return null;
    }

    public String getParam(String name, String def) {
        return engine.getSetting(name, def, true);
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getStoredPassword() {
        String val = engine.settingsMap.get("password");
        return val == null ? "" : val;
    }

    public String getStoredUsername() {
        String val = engine.settingsMap.get("username");
        return val == null ? "" : val;
    }

    public String getTarget() {
        return getServerAddress();
    }

    /** Host of the tunnel server (tunnelserveraddress); with none, applySettings2 turns usetunneling=1 off. */
    public String getTunnelHost() {
        return engine == null ? "" : engine.stripPort(PhoneEngine.tunnelServerAddress, 0);
    }

    public String getTunnelUrl() {
        return "";
    }

    public void handleMousePressed(MouseEvent event) {
        lastActivity = PhoneEngine.nowMillis();
    }

    public void handleMouseReleased(MouseEvent event) {
        lastActivity = PhoneEngine.nowMillis();
    }

    public void hangup(String reason) {
        if (!API_Hangup(-1, reason)) reportFailure();
    }

    public void initLogView() {
        logScroll.setVisible(PhoneEngine.logView > 0);
    }

    public void layoutFields() {
        validate();
        repaint();
    }

    public String lineToCallId(int line) {
        Endpoint ep = callOn(line);
        return ep == null ? "" : ep.callId;
    }

    /** Sets the icons of the volume buttons from the images in the jar. */
    public void loadImages() {
        URL logo = getClass().getClassLoader().getResource("quarivia/logo.jpg");
        if (logo != null) copyrightLabel.setIcon(new ImageIcon(logo));
    }

    public void loadJsInterface() {
    }

    // ---- the fields and the small actions the settings and listeners use

    public void loadSettings() {
        if (engine != null) engine.loadStoredSettings();
    }

    public void loadVolumeSettings(boolean input) {
        JSlider slider = input ? micSlider : speakerSlider;
        slider.setValue(engine.getIntSetting(input ? "volumein" : "volumeout", slider.getValue()));
    }

    // ---- log and messages

    public void log(int level, String text) {
        if (engine != null) engine.log(level, text);
    }

    public void logDestination(String destination, boolean ok) {
        log(3, "EVENT,destination " + destination + (ok ? "" : " failed"));
    }

    public void logEvent(int level, String text) {
        log(level, text);
    }

    public void logMessage(int level, String text) {
        log(level, text);
    }

    public void logStatus(String text) {
        log(5, "EVENT," + text);
    }

    public void notifyStatus(int code, String text) {
        displayStatus(text);
        log(5, "EVENT,status " + code + " " + text);
    }

    /** One tick of the main loop: the clock and the status line; true asks for the next tick soon. */
    public boolean onTimer() {
        long now = PhoneEngine.nowMillis();
        if (now - lastTick < 1000) return false;
        lastTick = now;
        // the call setting (else autocall) is placed once the phone is ready: registered, or started with register=0
        if (autoCallPending.length() > 0 && mainThread != null && mainThread.isRunning() && (engine.isRegistered() || engine.registerMode <= 0)) {
            String number = autoCallPending.trim();
            autoCallPending = "";
            if (number.length() > 0) call(-1, number);
        }
        updateDisplay();
        return false;
    }

    /** Opens an address in the desktop's browser; false when that is not possible. */
    public boolean openUrl(String url) {
        try {
            if (url == null || url.length() <= 0 || !java.awt.Desktop.isDesktopSupported()) return false;
            java.awt.Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Throwable e) {
            log(3, "WARNING,cannot open " + url);
            return false;
        }
    }

    /** Takes name=value pairs of a page address as config values. */
    public void parseDocParams(String query) {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int pos = pairs[i].indexOf('=');
            if (pos > 0) engine.valueCache.put(pairs[i].substring(0, pos).toLowerCase(Locale.ENGLISH), pairs[i].substring(pos + 1));
        }
    }

    /** Starts or stops the loop of a call tone (21 hold tone, 20 ringback, 22 busy) on the local device; 18 is the ring tone. */
    public void playRingToneExt(boolean play, int tone, boolean incoming) {
        Thread old = toneLoop;
        toneLoop = null;
        if (old != null) old.interrupt();
        if (tone == 18) {
            engine.setRinging(play, -1, !incoming);
            return;
        }
        if (!play) return;
        final int t = tone;
        Thread loop = new Thread("ToneLoop") {
            public void run() {
                while (toneLoop == this) {
                    new MAsyncTask(engine, MAsyncTask.MATASK_PLAYTONE, t, -1);
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        loop.setDaemon(true);
        toneLoop = loop;
        loop.start();
    }

    public void raiseCodecLevels(String codecs) {
        log(5, "EVENT,codec levels " + codecs);
    }

    public void refreshStatus() {
        updateDisplay();
    }

    public void reportFailure() {
        showMessage(false, "Failed");
    }

    public void selectAudioCodecs(String codecs) {
        log(5, "EVENT,audio codecs " + codecs);
    }

    /** Sets the dial text (the same as setDialText): callers pass the whole text, e.g. dialPrefix() + digit or the redial number. */
    public void sendInput(String text, boolean show) {
        setDialText(text, show);
    }

    public void setAuthUser(String name) {
        authUser = name;
    }

    public void setCallTarget(String target, boolean show) {
        callUri = target;
    }

    public void setDialText(String text, boolean show) {
        comboBox.getEditor().setItem(text);
    }

    public void setDisplayName(String name) {
        displayNameField.setText(name);
    }

    /** Sets the volume of the capture (0), playback (1) or ring (2) path, 0..100 with 50 unchanged; running calls use it at once. */
    public void setEpVolume(int direction, int volume, int line) {
        int v = PhoneEngine.toVolume(volume);
        if (direction == 0) engine.inputVolume = v;
        else if (direction == 1) engine.outputVolume = v;
        else if (direction == 2) engine.ringVolume = v;
        else return;
        log(5, "EVENT,volume " + PhoneEngine.formatInt(direction) + " set to " + PhoneEngine.formatInt(v) + " " + PhoneEngine.describeVolume(v));
    }

    public void setModuleStatus(int status, int reason) {
        if (engine != null && engine.logLevel >= 6) log(6, "EVENT,module status " + moduleStatus + " -> " + status + " (" + reason + ")");
        moduleStatus = status;
    }

    public void setNumber(String number, boolean show) {
        setDialText(number, show);
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public void setPrefCodec(String codec) {
        log(5, "EVENT,preferred codec " + codec);
    }

    /** Task 18: the ring tone of an incoming call, or the ringback of an outgoing one, starts or stops. */
    public void setRinging(boolean ringing, int line, boolean outgoing) {
        if (callerLabel != null) callerLabel.setText(ringing ? "Ringing (line " + line + ")" : " ");
        engine.setRinging(ringing, line, outgoing);
    }

    public void setServer(String address, boolean show, int reason) {
        serverAddress = address == null ? "" : address;
        serverCombo.setSelectedItem(serverAddress);
    }

    public void setServerAddress(String address, boolean show, int reason) {
        setServer(address, show, reason);
    }

    public void setTarget(String target, boolean show, int reason) {
        setServer(target, show, reason);
    }

    public void setUserName(String name) {
        userField.setText(name);
    }

    public void setVideoCodec(String codec) {
        log(5, "EVENT,video codec " + codec);
    }

    /** Opens the log window; it shows the recent log lines and then the new ones. */
    public void showLogs() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (logFrame == null) {
                    logFrame = new LogFrame(engine);
                    logFrame.setSize(640, 480);
                    logFrame.setLocation(getX() + getWidth(), getY());
                }
                PhoneEngine.logWindowState = 1;
                logFrame.setVisible(true);
            }
        });
    }

    /** Shows the result of an action: in the status line, the log and a dialog that does not block. */
    public void showMessage(boolean ok, final String text) {
        log(ok ? 3 : 2, (ok ? "EVENT," : "WARNING,") + text);
        if (!isShowing()) return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel2.setText(text);
                JDialog dialog = new JOptionPane(text).createDialog(quariviaMain.this, "Quarivia");
                dialog.setModal(false);
                dialog.setVisible(true);
            }
        });
    }

    /** Shows or hides the main window ("main"). */
    public void ShowWindow(String name, int mode) {
        setVisible(mode > 0);
    }

    public void spellModuleTaskAction(int action, int reason) {
        log(5, "EVENT,module task " + action + " (" + reason + ")");
    }

    public void startChat(String peer) {
        if (!API_Chat(peer)) reportFailure();
    }

    public void startComponents(int status) {
        log(5, "EVENT,start components " + status);
        keepAlive = new daemonthread();
        keepAlive.setDaemon(true);
        keepAlive.start();
        // services: the tunnel before the SIP stack, so its signalling can use it
        engine.startTunnel();
        engine.startInetcheck();
        if (PhoneEngine.useStun > 0) engine.startNatcheck();
        API_StartStack();
        engine.startApiServer();
        if (PhoneEngine.hasGui && !PhoneEngine.hiddenGui && !PhoneEngine.isHeadless) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(true);
                }
            });
        }
    }

    public void startMaintenance() {
        ThreadTemplate worker = new ThreadTemplate(engine);
        worker.setDaemon(true);
        worker.start();
    }

    public void startTransfer() {
        if (!API_TransferDialog()) reportFailure();
    }

    public void toggleMute() {
        if (!API_Mute(-1, !muted, 0)) reportFailure();
    }

    public void TriggetSTATUS() {
        updateDisplay();
    }

    public void updateDisplay() {
        final String status = mainThread != null ? mainThread.statusText : (moduleStatus >= 8 ? "Stopped" : "Ready");
        final String time = startedAt > 0 ? Long.toString((PhoneEngine.nowMillis() - startedAt) / 1000) + " s" : " ";
        // with hasredial the Redial button adds a conference peer while the line has a call (RedialListener)
        final String redial = engine != null && engine.hasRedial && mainThread != null && mainThread.GetEPWithCall(defaultLine, true) != null ? "Add peer" : "Redial";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (status != null) statusLabel.setText(status);
                timeLabel.setText(time);
                redialButton.setText(redial);
            }
        });
    }

    JTextField authNameField = new JTextField();
    JTextField sipUsernameField = new JTextField();
    JButton mainButton = new JButton();

    public String getServer() {
        return getServerAddress();
    }

    public void clearFields() {
        userField.setText("");
        passwordField.setText("");
        displayNameField.setText("");
        authUser = "";
    }

    /** Shows a chat text that came in on a call, in the status line and the log. */
    public boolean IncomingChat(Endpoint call, final String text) {
        if (text == null || text.length() <= 0) return false;
        log(3, "EVENT,chat in: " + text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel2.setText(text);
            }
        });
        return true;
    }

    /** Registered with the runtime at the start; it stops the phone when the process ends. */
    ShutdownHook shutdownHook;

    /** Keeps the process alive while the phone runs, also without a visible window. */
    daemonthread keepAlive;

    /** Marks this window as the running instance. */
    InstanceHolder instanceHolder;

    /** The user name given to the server for authentication. */
    String authUser = "";

    boolean muted = false;

    boolean stopped = false;

    long startedAt = 0;

    long lastTick = 0;

    /** Builds the window and every widget the code touches, and wires the listeners to them. */
    public quariviaMain() {
        super("Quarivia");
        serverCombo = new JComboBox();
        serverCombo.setEditable(true);
        comboBox = new JComboBox();
        comboBox.setEditable(true);
        userField = new JTextField(12);
        passwordField = new JPasswordField(12);
        displayNameField = new JTextField(12);
        inputField = new JTextField(16);
        accountLabel = new JLabel("Server");
        domainLabel = new JLabel("Display name");
        displayNameLabel = new JLabel("SIP user");
        destinationLabel = new JLabel("Number");
        callerLabel = new JLabel(" ");
        codecLabel = new JLabel(" ");
        gainLabel = new JLabel("Volume");
        statusLabel = new JLabel("Not started");
        statusLabel2 = new JLabel(" ");
        timeLabel = new JLabel(" ");
        copyright = new JLabel(" ");
        copyrightLabel = new JLabel(" ");
        autoAnswerBox = new JCheckBox("Auto answer");
        micSlider = new JSlider(0, 100, 50);
        speakerSlider = new JSlider(0, 100, 50);
        altMicSlider = new JSlider(0, 100, 50);
        altSpeakerSlider = new JSlider(0, 100, 50);
        logArea = new JTextArea(6, 40);
        logArea.setEditable(false);
        logScroll = new JScrollPane(logArea);
        callButton = new JButton("Call");
        callButton2 = new JButton("Call line");
        callButton3 = new JButton("Video call");
        callButton4 = new JButton("Connect");
        redialButton = new JButton("Redial");
        answerButton = new JButton("Answer");
        answerButton2 = new JButton("Accept");
        answerButton3 = new JButton("Accept video");
        hangupButton = new JButton("Hang up");
        hangupButton2 = new JButton("End call");
        holdButton = new JButton("Hold");
        holdButton2 = new JButton("Hold line");
        muteButton = new JButton("Mute");
        conferenceButton = new JButton("Conference");
        conferenceButton2 = new JButton("Transfer");
        conferenceButton3 = new JButton("Forward");
        line1Button = new JButton("Line 1");
        line2Button = new JButton("Line 2");
        line3Button = new JButton("Line 3");
        line4Button = new JButton("Line 4");
        dialButton = new JButton("Dial");
        dialButton2 = new JButton("#");
        dtmfButton = new JButton("DTMF");
        disconnectButton = new JButton("Unregister");
        applyButton = new JButton("Register");
        cancelButton = new JButton("Reject");
        actionButton = new JButton("Chat");
        secondaryButton = new JButton("Share screen");
        audioButton = new JButton("Audio");
        aboutButton = new JButton("About");
        editButton = new JButton("Log");
        browseButton = new JButton("Help");
        browseButton2 = new JButton("Chat to");
        nextButton = new JButton("Next");
        hiddenButton1 = new JButton("Audio ready");
        dismiss_button = new JButton("Dismiss");
        buildWindow();
    }

    /** Lays the widgets out plainly and attaches each listener class to the widget, key, mouse event or menu item it serves. */
    void buildWindow() {
        callButton.addActionListener(new CommandListener(this));
        callButton2.addActionListener(new CallListener(this));
        callButton3.addActionListener(new VideoCallListener(this));
        callButton4.addActionListener(new ResetActionListener(this));
        redialButton.addActionListener(new RedialListener(this));
        answerButton.addActionListener(new AcceptListener(this));
        answerButton2.addActionListener(new AcceptCallListener(this));
        answerButton3.addActionListener(new AcceptVideoListener(this));
        hangupButton.addActionListener(new HangupListener(this));
        hangupButton2.addActionListener(new HangupCallListener(this));
        holdButton.addActionListener(new HoldToggleListener(this));
        holdButton2.addActionListener(new HoldListener(this));
        muteButton.addActionListener(new StatusListener(this));
        conferenceButton.addActionListener(new AddPeerListener(this));
        conferenceButton2.addActionListener(new CallTransferListener(this));
        conferenceButton3.addActionListener(new CallForwardListener(this));
        line1Button.addActionListener(new SelectMode1Listener(this));
        line2Button.addActionListener(new SelectMode2Listener(this));
        line3Button.addActionListener(new SelectMode3Listener(this));
        line4Button.addActionListener(new SelectMode4Listener(this));
        dialButton.addActionListener(new WindowActionListener(this));
        dialButton2.addActionListener(new PoundKeyListener(this));
        dtmfButton.addActionListener(new DtmfListener(this));
        disconnectButton.addActionListener(new UnregisterListener(this));
        applyButton.addActionListener(new RegisterListener(this));
        cancelButton.addActionListener(new RejectCallListener(this));
        actionButton.addActionListener(new ChatLaunchListener(this));
        browseButton2.addActionListener(new ChatLaunchListener2(this));
        secondaryButton.addActionListener(new ScreenShareListener(this));
        audioButton.addActionListener(new AudioEnableListener(this));
        aboutButton.addActionListener(new VersionInfoListener(this));
        editButton.addActionListener(new RestartListener(this));
        browseButton.addActionListener(new DocumentationListener(this));
        hiddenButton1.addActionListener(new FlagSetListener(this));
        nextButton.addActionListener(new NoOpListener());
        dismiss_button.addActionListener(new NoOpListener());
        micSlider.addChangeListener(new InputVolumeListener(this));
        speakerSlider.addChangeListener(new OutputVolumeListener(this));
        altSpeakerSlider.addChangeListener(new InputGainListener(this));
        altMicSlider.addChangeListener(new VolumeChangeListener(this));
        comboBox.getEditor().getEditorComponent().addKeyListener(new DtmfKeyListener(this));
        inputField.addActionListener(new NoOpListener());
        inputField.addInputMethodListener(new InputMethodIgnoreListener());
        userField.addInputMethodListener(new InputMethodStubListener());
        userField.addActionListener(new IdleListener());
        displayNameField.addActionListener(new NoOpActionListener());
        addPropertyChangeListener("title", new PropertyChangeStubListener());
        copyrightLabel.addMouseListener(new MouseHandler(this));
        copyrightLabel.addKeyListener(new ReloadOnKeyAdapter(this));
        statusLabel.addMouseListener(new MouseForwarder(this));

        JPanel account = new JPanel(new java.awt.GridLayout(0, 2));
        account.add(accountLabel);
        account.add(serverCombo);
        account.add(new JLabel("User"));
        account.add(userField);
        account.add(new JLabel("Password"));
        account.add(passwordField);
        account.add(displayNameLabel);
        account.add(inputField);
        account.add(domainLabel);
        account.add(displayNameField);
        account.add(destinationLabel);
        account.add(comboBox);
        JPanel keys = new JPanel(new java.awt.GridLayout(0, 6));
        JButton[] buttons = { callButton, hangupButton, answerButton, cancelButton, redialButton, holdButton, muteButton,
            conferenceButton, callButton2, callButton3, callButton4, answerButton2, answerButton3, hangupButton2, holdButton2,
            conferenceButton2, conferenceButton3, line1Button, line2Button, line3Button, line4Button, dialButton, dtmfButton,
            applyButton, disconnectButton, actionButton, browseButton2, secondaryButton, audioButton, editButton, aboutButton,
            browseButton, nextButton, hiddenButton1, dismiss_button };
        for (int i = 0; i < buttons.length; i++) keys.add(buttons[i]);
        java.awt.event.ActionListener[] digits = { new Dtmf1Listener(this), new Dtmf2Listener(this), new Dtmf3Listener(this),
            new Dtmf4Listener(this), new Dtmf5Listener(this), new Dtmf6Listener(this), new Dtmf7Listener(this),
            new Dtmf8Listener(this), new Dtmf9Listener(this) };
        for (int i = 0; i < digits.length; i++) {
            JButton digit = new JButton(Integer.toString(i + 1));
            digit.addActionListener(digits[i]);
            keys.add(digit);
        }
        keys.add(dialButton2);
        JPanel volume = new JPanel(new java.awt.GridLayout(0, 2));
        volume.add(gainLabel);
        volume.add(autoAnswerBox);
        volume.add(micSlider);
        volume.add(speakerSlider);
        volume.add(altMicSlider);
        volume.add(altSpeakerSlider);
        JPanel status = new JPanel(new java.awt.GridLayout(0, 3));
        status.add(statusLabel);
        status.add(statusLabel2);
        status.add(timeLabel);
        status.add(callerLabel);
        status.add(codecLabel);
        status.add(copyrightLabel);
        status.add(copyright);
        JPanel top = new JPanel(new java.awt.BorderLayout());
        top.add(account, java.awt.BorderLayout.NORTH);
        top.add(keys, java.awt.BorderLayout.CENTER);
        top.add(volume, java.awt.BorderLayout.SOUTH);
        JPanel bottom = new JPanel(new java.awt.BorderLayout());
        bottom.add(status, java.awt.BorderLayout.NORTH);
        bottom.add(logScroll, java.awt.BorderLayout.CENTER);
        getContentPane().setLayout(new java.awt.BorderLayout());
        getContentPane().add(top, java.awt.BorderLayout.CENTER);
        getContentPane().add(bottom, java.awt.BorderLayout.SOUTH);

        JMenuBar bar = new JMenuBar();
        JMenu phone = new JMenu("Phone");
        addItem(phone, "Start", new StartListener(this));
        addItem(phone, "Stop", new StopListener(this));
        addItem(phone, "Restart", new RestartListener2(this));
        addItem(phone, "Resume", new ResumeListener(this));
        addItem(phone, "Set parameter", new SetParameterListener(this));
        addItem(phone, "Get parameter", new GetParameterListener(this));
        addItem(phone, "Clear settings", new ClearSettingsListener(this));
        addItem(phone, "Show log", new ShowLogListener(this));
        addItem(phone, "Version info", new VersionInfoListener(this));
        addItem(phone, "Documentation", new DocumentationListener(this));
        addItem(phone, "Exit", new ExitListener(this));
        bar.add(phone);
        JMenu call = new JMenu("Call");
        addItem(call, "Register", new RegisterListener(this));
        addItem(call, "Unregister", new UnregisterListener(this));
        addItem(call, "Call", new CallListener(this));
        addItem(call, "Video call", new VideoCallListener(this));
        addItem(call, "Accept", new AcceptCallListener(this));
        addItem(call, "Reject", new RejectCallListener(this));
        addItem(call, "Hang up", new HangupCallListener(this));
        addItem(call, "Hold", new HoldListener(this));
        addItem(call, "Resume hold", new ReloadListener(this));
        addItem(call, "Mute", new MuteListener(this));
        addItem(call, "Unmute", new UnmuteListener(this));
        addItem(call, "Transfer", new CallTransferListener(this));
        addItem(call, "Forward", new CallForwardListener(this));
        addItem(call, "Conference", new AddPeerListener(this));
        addItem(call, "DTMF", new DtmfListener(this));
        addItem(call, "Set line", new SetLineListener(this));
        addItem(call, "Info", new InfoListener(this));
        addItem(call, "PTT on", new PttOnListener(this));
        addItem(call, "PTT off", new PttOffListener(this));
        addItem(call, "Start recording", new StartRecordingListener(this));
        addItem(call, "Stop recording", new StopRecordingListener(this));
        addItem(call, "Toggle AI", new ToggleAiListener(this));
        bar.add(call);
        JMenu media = new JMenu("Media");
        addItem(media, "Audio devices", new ShowAudioDevicesListener(this));
        addItem(media, "Audio device list", new AudioDeviceListListener(this));
        addItem(media, "Set audio device", new SetAudioDeviceListener(this));
        addItem(media, "Set volume", new SetVolumeListener(this));
        addItem(media, "Show volume", new ShowVolumeListener(this));
        addItem(media, "Video device", new ShowVideoDeviceListener(this));
        addItem(media, "Video device list", new VideoDeviceListListener(this));
        addItem(media, "Set video device", new SetVideoDeviceListener(this));
        addItem(media, "Video preview", new VideoPreviewListener(this));
        addItem(media, "Add video", new AddVideoListener(this));
        addItem(media, "Hold video", new HoldVideoListener(this));
        addItem(media, "Reload video", new ReloadVideoListener(this));
        addItem(media, "Stop video", new StopVideoListener(this));
        addItem(media, "Video", new VideoListener(this));
        addItem(media, "Encryption test", new EncryptTestListener(this));
        addItem(media, "Hide encryption test", new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (callManager2 != null) new HideWindowListener(callManager2).actionPerformed(e);
            }
        });
        bar.add(media);
        JMenu services = new JMenu("Services");
        addItem(services, "Send chat", new ImSendListener(this));
        addItem(services, "Send SMS", new SmsListener(this));
        addItem(services, "Send USSD", new UssdListener(this));
        addItem(services, "Presence", new PresenceListener(this));
        addItem(services, "BLF", new BlfSubscribeListener(this));
        addItem(services, "Voicemail", new VoicemailListener(this));
        addItem(services, "Capabilities", new CapabilityListener(this));
        addItem(services, "Check connection", new CheckConnectionListener(this));
        addItem(services, "Global status", new GlobalStatusListener(this));
        addItem(services, "Refresh status", new RefreshStatusListener(this));
        bar.add(services);
        JMenu accounts = new JMenu("Accounts");
        addItem(accounts, "Add account", new AddAccountListener(this));
        addItem(accounts, "Delete account", new DeleteAccountListener(this));
        addItem(accounts, "Get account", new GetAccountListener(this));
        addItem(accounts, "Get main account", new GetMainAccountListener(this));
        addItem(accounts, "Set main account", new MainAccountListener(this));
        addItem(accounts, "List accounts", new ListAccountsListener(this));
        addItem(accounts, "List all accounts", new ListAllAccountsListener(this));
        bar.add(accounts);
        setJMenuBar(bar);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                API_Exit();
            }
        });
        pack();
    }

    void addItem(JMenu menu, String text, java.awt.event.ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        menu.add(item);
    }

    /**
     * The program's start: key=value arguments become the command line that SettingsLoader reads,
     * then the window, its engine, the settings and the main thread.
     */
    public static void main(String[] args) {
        main(args, null, null);
    }

    /**
     * Starts the phone for a Java program that embeds it: listener gets every event as its typed
     * SIPNotification, mediaListener the call audio (either may be null). Returns the window.
     */
    public static quariviaMain main(String[] args, SIPNotificationListener listener, SIPMediaListener mediaListener) {
        StringBuilder line = new StringBuilder("\r\n");
        for (int i = 0; i < args.length; i++) line.append(args[i]).append("\r\n");
        commandLine = line.toString();
        final quariviaMain[] window = new quariviaMain[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    window[0] = new quariviaMain();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        window[0].startPhone(listener, mediaListener);
        return window[0];
    }

    /** Creates the engine, reads the settings and starts webphonethread. */
    public void startPhone() {
        startPhone(engine == null ? null : engine.notificationListener, engine == null ? null : engine.mediaListener);
    }

    /** The same, with the listeners the new engine hands the events and the call audio to. */
    public void startPhone(SIPNotificationListener listener, SIPMediaListener mediaListener) {
        startedAt = PhoneEngine.nowMillis();
        PhoneEngine.createEngine(this);
        engine.notificationListener = listener;
        engine.mediaListener = mediaListener;
        UncaughtExceptionLogger.install();
        shutdownHook = new ShutdownHook(this);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        new SettingsLoader(this, engine).init();
        new webphonethread(this).start();
    }

    ProxyAuthDialog proxyAuthDialog;

    /**
     * TTLS sets maxRetries to 1 when the HTTP proxy wants credentials it does not have: then the
     * proxy login dialog is shown (maxRetries 2 while it is open; its OK sets 3, Cancel 4).
     */
    public boolean checkProxyAuthRequest() {
        if (maxRetries != 1) return false;
        try {
            maxRetries = 2;
            proxyAuthDialog = new ProxyAuthDialog(engine, this);
            proxyAuthDialog.pack();
            proxyAuthDialog.setLocationRelativeTo(this);
            proxyAuthDialog.setVisible(true);
            return true;
        } catch (Throwable t) {
            engine.logError(2, "proxy auth dialog", t);
            maxRetries = 0;
            return false;
        }
    }

    /** The STATUS event last sent for a line (-1: the last of any line); strict gives "" instead. */
    private String lastStatus(int line, int strict) {
        if (engine == null) return "";
        String ev = engine.lineStatus.get(Integer.toString(line));
        if (ev == null && (line < 0 || strict <= 0)) ev = engine.lineStatus.get("-1");
        return ev == null ? "" : ev;
    }

    private static String lineParamKey(int line, String param) {
        String key = param.trim().toLowerCase(Locale.ROOT);
        return line > 0 ? key + "_line" + Integer.toString(line) : key;
    }

    /** name as a .wpd file inside the data folder (saveDirectory, else the working folder); "" outside. */
    private String dataFile(String name) {
        if (engine == null || name == null || name.trim().length() <= 0) return "";
        name = name.trim();
        if (!name.contains(".wpd")) name = name + ".wpd";
        try {
            java.io.File base = new java.io.File(engine.saveDirectory).getCanonicalFile();
            java.io.File f = new java.io.File(name).isAbsolute() ? new java.io.File(name) : new java.io.File(base, name);
            String path = f.getCanonicalPath();
            if (path.startsWith(base.getPath() + java.io.File.separator)) return path;
            if (engine.altDirectory.length() > 0 && path.startsWith(new java.io.File(engine.altDirectory).getCanonicalPath() + java.io.File.separator)) return path;
        } catch (java.io.IOException e) {
        }
        engine.log(3, "WARNING,invalid file name: " + name);
        return "";
    }

    /** The repeating call tone of playRingToneExt (null when none). */
    Thread toneLoop;

    /** The SIP thread; started here when the start-up did not (yet). */
    MainThread sipStack() {
        if (mainThread == null && engine != null) mainThread = engine.mainThread;
        if (mainThread == null || !mainThread.isRunning()) API_StartStack();
        return mainThread;
    }

    /** The main registration endpoint, or null. */
    Endpoint mainRegistration() {
        return engine == null || engine.mainThread == null ? null : engine.mainThread.GetEpRegister();
    }

    /** The account of the given fields (uri/domain, proxy, user, SIP user), or the main one when all are empty. */
    Account accountOf(String uri, String proxy, String username, String sipusername) {
        if ((uri == null || uri.length() == 0) && (username == null || username.length() == 0) && (sipusername == null || sipusername.length() == 0)) {
            Account main = engine.accounts != null ? engine.accounts.getMain(1) : null;
            return main != null ? main : Accounts.getGlobalAccount();
        }
        Account acc = new Account(engine);
        if (uri != null && uri.length() > 0 && !acc.loadFromString(uri)) return null;
        if (proxy != null && proxy.length() > 0) acc.proxy = proxy;
        if (username != null && username.length() > 0) acc.userName = username;
        if (sipusername != null && sipusername.length() > 0) acc.userAlias = sipusername;
        if (engine.accounts != null) {
            Account found = engine.accounts.find(acc, true);
            if (found != null) return found;
        }
        return acc;
    }

    /** The accounts list, created with the global account as its first entry. */
    Accounts accountList() {
        if (engine.accounts == null) new Accounts(engine);
        return engine.accounts;
    }

    boolean addAccount(Account acc, int ismain) {
        if (!acc.hasRequiredFields()) return false;
        Accounts list = accountList();
        boolean main = ismain > 0 || (ismain < 0 && acc.isMain > 0);
        Account existing = list.find(acc, true);
        boolean becomesExtra = !main && (existing == null || existing.isMain <= 0) && (existing != null || list.accounts == null || !list.accounts.isEmpty() || Accounts.getGlobalAccount() != null);
        // extra (secondary) accounts need the same licence level as the extraregisteraccounts setting
        if (becomesExtra && PhoneEngine.licenseLevel <= 30) {
            log(2, "WARNING,extra accounts need a licence");
            return false;
        }
        // the login fields are what the global account is read from: they show the new main one
        if (main) API_SetCredentials(acc.server, acc.userName, acc.outboundRoute, acc.userAlias, acc.displayName);
        Account stored = list.addOrMerge(acc, ismain, false);
        if (stored == null) return false;
        MainThread mt = engine.mainThread;
        if (mt != null && mt.isRunning() && stored.enabled && stored.findRegisteredEp(0) == null) {
            mt.post(new Runnable() {
                public void run() {
                    mt.registerAccount(stored.isMain > 0 ? Accounts.getGlobalAccount() : stored, "add account");
                }
            });
        }
        return true;
    }

    /** The call on a line for video (-1: the current line, else any call in progress or ringing), null when none. */
    private Endpoint videoEndpoint(int line) {
        MainThread mt = engine == null ? null : engine.mainThread;
        return mt == null ? null : mt.GetLineEpEx(line, true);
    }

    /** The call with that peer (user, uri or number; "" = the current call), null when none. */
    private Endpoint videoEndpoint(String peer) {
        if (peer == null || peer.trim().length() <= 0) return videoEndpoint(-1);
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return null;
        String p = peer.trim().toLowerCase(Locale.ROOT);
        for (int line = 1; line <= Math.max(engine.maxLines, 1) + 1; line++) {
            Endpoint ep = mt.GetLineEp(line, true);
            if (ep == null) continue;
            String remote = (ep.remoteUriStr + " " + ep.remoteTarget + " " + ep.calleeUri).toLowerCase(Locale.ROOT);
            if (remote.indexOf(p) >= 0) return ep;
        }
        return null;
    }

    /** The call on a line (-1: the current line, else any call in progress), or null. */
    Endpoint callOn(int line) {
        MainThread mt = engine == null ? null : engine.mainThread;
        if (mt == null) return null;
        Endpoint ep = line > 0 ? mt.GetLineEp(line, true) : mt.GetLineEpEx(-1, true);
        return ep;
    }

    /** The identity calls are placed with: the main registration, else the global account. */
    Endpoint callAccount(MainThread mt) {
        Endpoint reg = mt.GetEpRegister();
        if (reg != null) return reg;
        Account g = Accounts.getGlobalAccount();
        if (g == null) return null;
        Endpoint ep = g.toEndpoint(null, 0);
        if (ep != null) mt.eplist.remove(ep);
        return ep;
    }

    /** SIP headers and SDP lines set for the next call (API_SetSIPHeader / API_SetSDPField with line -1). */
    String nextCallHeaders = "";

    String nextCallSdp = "";

    static String lineStateText(Endpoint ep) {
        switch (ep.callState2) {
            case 1: case 2: case 3: return "Calling...";
            case 4: return "Ringing";
            case 5: return "Incoming...";
            case 6: case 7: case 8: case 9: case 10: case 11: return ep.muteState != 0 ? "Muted" : "Speaking";
            case 12: case 13: case 14: return "Hold";
            case 15: return "Finishing";
            default: return "Idle";
        }
    }

    /** API direction (0 send, 1 receive, 2 both) as the call's video direction (1 sendonly, 2 recvonly, 0 sendrecv). */
    private static int videoDirectionOf(int direction) {
        return direction == 0 ? 1 : direction == 1 ? 2 : 0;
    }

    private boolean acceptVideo(Endpoint ep, boolean accept, int direction, int type) {
        ep.videoDirection = direction;
        if (ep.callState2 == 5 && ep.direction == 2) {
            ep.videoMode = accept ? type : 0;
            return API_Accept(ep.lineId, accept ? 1 : 0);
        }
        if (ep.callState2 < 7 || ep.callState2 >= 15) return false;
        if (!accept) return ep.videoMode <= 0 || API_StopVideo(ep.lineId, 2);
        ep.videoMode = type;
        return ep.reInvite("accept video");
    }

    String contactField(String name, int field) {
        String[] c = engine == null ? null : engine.messaging().contact(name);
        return c == null ? "" : c[field];
    }
}
