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
    ApiListener apiListener;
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
    boolean fullscreen = false;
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

    public void addLog(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.addLog");
    }

    public void afterStart() {
        PhoneEngine.missing("quariviaMain.afterStart");
    }

    public boolean API_Accept(int p0, int p1, int p2, int p3, int p4) {
        PhoneEngine.missing("quariviaMain.API_Accept");
        return false;
    }

    public boolean API_Accept(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_Accept");
        return false;
    }

    public boolean API_Accept(int p0) {
        PhoneEngine.missing("quariviaMain.API_Accept");
        return false;
    }

    public boolean API_AddAccount(String p0, String p1, String p2, String p3, String p4, String p5, int p6, int p7, int p8) {
        PhoneEngine.missing("quariviaMain.API_AddAccount");
        return false;
    }

    public boolean API_AddAccount(String p0) {
        PhoneEngine.missing("quariviaMain.API_AddAccount");
        return false;
    }

    public boolean API_AddContact(String p0) {
        PhoneEngine.missing("quariviaMain.API_AddContact");
        return false;
    }

    public boolean API_AddLog(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_AddLog");
        return false;
    }

    public boolean API_AddToBlacklist(String p0) {
        PhoneEngine.missing("quariviaMain.API_AddToBlacklist");
        return false;
    }

    public boolean API_AddToWhitelist(String p0) {
        PhoneEngine.missing("quariviaMain.API_AddToWhitelist");
        return false;
    }

    public boolean API_AddVideo(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_AddVideo");
        return false;
    }

    public boolean API_AddVideo() {
        PhoneEngine.missing("quariviaMain.API_AddVideo");
        return false;
    }

    public boolean API_AI(int p0, int p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_AI");
        return false;
    }

    public void API_AI(boolean p0) {
        PhoneEngine.missing("quariviaMain.API_AI");
    }

    public boolean API_AISend(int p0, String p1, boolean p2) {
        PhoneEngine.missing("quariviaMain.API_AISend");
        return false;
    }

    public boolean API_AudioDevice() {
        PhoneEngine.missing("quariviaMain.API_AudioDevice");
        return false;
    }

    public boolean API_Call(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Call");
        return false;
    }

    public boolean API_Call(int p0, String p1, int p2, int p3, int p4, String p5) {
        PhoneEngine.missing("quariviaMain.API_Call");
        return false;
    }

    public boolean API_Call(int p0, String p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_Call");
        return false;
    }

    public boolean API_CallEx(int p0, String p1, int p2, String p3) {
        PhoneEngine.missing("quariviaMain.API_CallEx");
        return false;
    }

    public boolean API_CanShowLicKeyUserInput() {
        PhoneEngine.missing("quariviaMain.API_CanShowLicKeyUserInput");
        return false;
    }

    public boolean API_CanShowLicKeyUserInputEx() {
        PhoneEngine.missing("quariviaMain.API_CanShowLicKeyUserInputEx");
        return false;
    }

    public boolean API_CapabilityRequest(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_CapabilityRequest");
        return false;
    }

    public boolean API_CapabilityRequest() {
        PhoneEngine.missing("quariviaMain.API_CapabilityRequest");
        return false;
    }

    public boolean API_Chat(String p0) {
        PhoneEngine.missing("quariviaMain.API_Chat");
        return false;
    }

    public boolean API_CheckBLF(String p0) {
        PhoneEngine.missing("quariviaMain.API_CheckBLF");
        return false;
    }

    public void API_CheckConnection() {
        PhoneEngine.missing("quariviaMain.API_CheckConnection");
    }

    public boolean API_CheckPresence(String p0) {
        PhoneEngine.missing("quariviaMain.API_CheckPresence");
        return false;
    }

    public boolean API_CheckVoicemail(int p0) {
        PhoneEngine.missing("quariviaMain.API_CheckVoicemail");
        return false;
    }

    public boolean API_CheckVoicemail() {
        PhoneEngine.missing("quariviaMain.API_CheckVoicemail");
        return false;
    }

    public boolean API_ClearCredentials() {
        PhoneEngine.missing("quariviaMain.API_ClearCredentials");
        return false;
    }

    public boolean API_Conf(String p0) {
        PhoneEngine.missing("quariviaMain.API_Conf");
        return false;
    }

    public boolean API_ConfEx(int p0, String p1, boolean p2, int p3) {
        PhoneEngine.missing("quariviaMain.API_ConfEx");
        return false;
    }

    public boolean API_DelAccount(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.API_DelAccount");
        return false;
    }

    public boolean API_DelAccount(String p0) {
        PhoneEngine.missing("quariviaMain.API_DelAccount");
        return false;
    }

    public boolean API_DelContact(String p0) {
        PhoneEngine.missing("quariviaMain.API_DelContact");
        return false;
    }

    public boolean API_DelSettings(int p0) {
        PhoneEngine.missing("quariviaMain.API_DelSettings");
        return false;
    }

    public boolean API_DisableBLF(String p0) {
        PhoneEngine.missing("quariviaMain.API_DisableBLF");
        return false;
    }

    public boolean API_Dtmf(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Dtmf");
        return false;
    }

    public boolean API_ED137PTT(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_ED137PTT");
        return false;
    }

    public boolean API_ED137PTT(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_ED137PTT");
        return false;
    }

    public boolean API_EnterLicKey(String p0) {
        PhoneEngine.missing("quariviaMain.API_EnterLicKey");
        return false;
    }

    public void API_Exit() {
        PhoneEngine.missing("quariviaMain.API_Exit");
    }

    public void API_ExitEx() {
        PhoneEngine.missing("quariviaMain.API_ExitEx");
    }

    public boolean API_Forward(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Forward");
        return false;
    }

    public String API_GetAccount(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.API_GetAccount");
        return "";
    }

    public String API_GetAccount(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetAccount");
        return "";
    }

    public String API_GetAccountForLine(int p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_GetAccountForLine");
        return "";
    }

    public boolean API_GetAccountRegState(String p0, String p1, String p2, String p3, boolean p4, boolean p5) {
        PhoneEngine.missing("quariviaMain.API_GetAccountRegState");
        return false;
    }

    public String API_GetAccountRegStateString(String p0, String p1, String p2, String p3, boolean p4, boolean p5) {
        PhoneEngine.missing("quariviaMain.API_GetAccountRegStateString");
        return "";
    }

    public String API_GetAccountRegStateString(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetAccountRegStateString");
        return "";
    }

    public String API_GetAltWorkdir() {
        PhoneEngine.missing("quariviaMain.API_GetAltWorkdir");
        return "";
    }

    public String API_GetAudioDevice(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetAudioDevice");
        return "";
    }

    public String API_GetAudioDeviceList(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetAudioDeviceList");
        return "";
    }

    public String API_GetBindir() {
        PhoneEngine.missing("quariviaMain.API_GetBindir");
        return "";
    }

    public String API_GetBlacklist() {
        PhoneEngine.missing("quariviaMain.API_GetBlacklist");
        return "";
    }

    public boolean API_GetBuildNumber() {
        PhoneEngine.missing("quariviaMain.API_GetBuildNumber");
        return false;
    }

    public String API_GetCallerID(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetCallerID");
        return "";
    }

    public String API_GetConfigHash() {
        PhoneEngine.missing("quariviaMain.API_GetConfigHash");
        return "";
    }

    public String API_GetContact(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContact");
        return "";
    }

    public String API_GetContactName(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactName");
        return "";
    }

    public String API_GetContactPhone(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactPhone");
        return "";
    }

    public String API_GetContactPresence(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactPresence");
        return "";
    }

    public String API_GetContactPresenceStr(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactPresenceStr");
        return "";
    }

    public String API_GetContacts() {
        PhoneEngine.missing("quariviaMain.API_GetContacts");
        return "";
    }

    public String API_GetContactSIP(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactSIP");
        return "";
    }

    public String API_GetContactSpeedDial(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetContactSpeedDial");
        return "";
    }

    public boolean API_GetCurrentConnectedCallCount() {
        PhoneEngine.missing("quariviaMain.API_GetCurrentConnectedCallCount");
        return false;
    }

    public String API_GetDeviceID() {
        PhoneEngine.missing("quariviaMain.API_GetDeviceID");
        return "";
    }

    public String API_GetDiscReasonText(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetDiscReasonText");
        return "";
    }

    public String API_GetEndpointDetailsStr(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetEndpointDetailsStr");
        return "";
    }

    public boolean API_GetExeVersion() {
        PhoneEngine.missing("quariviaMain.API_GetExeVersion");
        return false;
    }

    public String API_GetGlobalStatus() {
        PhoneEngine.missing("quariviaMain.API_GetGlobalStatus");
        return "";
    }

    public String API_GetGlobalStatus(boolean p0) {
        PhoneEngine.missing("quariviaMain.API_GetGlobalStatus");
        return "";
    }

    public String API_GetIncomingDisplay(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetIncomingDisplay");
        return "";
    }

    public boolean API_GetIncomingVideoEndpoint(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetIncomingVideoEndpoint");
        return false;
    }

    public String API_GetLastCallDetails() {
        PhoneEngine.missing("quariviaMain.API_GetLastCallDetails");
        return "";
    }

    public String API_GetLastRecInvite() {
        PhoneEngine.missing("quariviaMain.API_GetLastRecInvite");
        return "";
    }

    public String API_GetLastRecSIPMessage(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetLastRecSIPMessage");
        return "";
    }

    public String API_GetLastSentInvite() {
        PhoneEngine.missing("quariviaMain.API_GetLastSentInvite");
        return "";
    }

    public boolean API_GetLine() {
        PhoneEngine.missing("quariviaMain.API_GetLine");
        return false;
    }

    public String API_GetLineDetails(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetLineDetails");
        return "";
    }

    public String API_GetLineParameter(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_GetLineParameter");
        return "";
    }

    public boolean API_GetLineStatus(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetLineStatus");
        return false;
    }

    public String API_GetLineStatusText(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetLineStatusText");
        return "";
    }

    public String API_GetLogPath() {
        PhoneEngine.missing("quariviaMain.API_GetLogPath");
        return "";
    }

    public String API_GetMAC() {
        PhoneEngine.missing("quariviaMain.API_GetMAC");
        return "";
    }

    public String API_GetMainAccount(boolean p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_GetMainAccount");
        return "";
    }

    public String API_GetMainAccount() {
        PhoneEngine.missing("quariviaMain.API_GetMainAccount");
        return "";
    }

    public String API_GetMedia(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetMedia");
        return "";
    }

    public String API_GetMySIPURI(boolean p0) {
        PhoneEngine.missing("quariviaMain.API_GetMySIPURI");
        return "";
    }

    public String API_GetParameter(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetParameter");
        return "";
    }

    public String API_GetPeer(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetPeer");
        return "";
    }

    public String API_GetPresenceStatus() {
        PhoneEngine.missing("quariviaMain.API_GetPresenceStatus");
        return "";
    }

    public String API_GetProfileStatusText(String p0) {
        PhoneEngine.missing("quariviaMain.API_GetProfileStatusText");
        return "";
    }

    public String API_GetRegFailReason(boolean p0) {
        PhoneEngine.missing("quariviaMain.API_GetRegFailReason");
        return "";
    }

    public String API_GetSDPField(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_GetSDPField");
        return "";
    }

    public String API_GetSIPHeader(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_GetSIPHeader");
        return "";
    }

    public String API_GetSIPHeaderInternal(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_GetSIPHeaderInternal");
        return "";
    }

    public String API_GetSIPMessage(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_GetSIPMessage");
        return "";
    }

    public boolean API_GetState(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_GetState");
        return false;
    }

    public String API_GetStateStr(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_GetStateStr");
        return "";
    }

    public String API_GetStatus(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_GetStatus");
        return "";
    }

    public String API_GetVersion() {
        PhoneEngine.missing("quariviaMain.API_GetVersion");
        return "";
    }

    public String API_GetVideoDevice() {
        PhoneEngine.missing("quariviaMain.API_GetVideoDevice");
        return "";
    }

    public String API_GetVideoDeviceList(int p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.API_GetVideoDeviceList");
        return "";
    }

    public String API_GetVideoDeviceList() {
        PhoneEngine.missing("quariviaMain.API_GetVideoDeviceList");
        return "";
    }

    public boolean API_GetVideoEndpoint(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetVideoEndpoint");
        return false;
    }

    public String API_GetVideoRTPAddrForPlayback() {
        PhoneEngine.missing("quariviaMain.API_GetVideoRTPAddrForPlayback");
        return "";
    }

    public boolean API_GetVolume(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_GetVolume");
        return false;
    }

    public int API_GetVolume(int p0) {
        PhoneEngine.missing("quariviaMain.API_GetVolume");
        return -1;
    }

    public String API_GetWhitelist() {
        PhoneEngine.missing("quariviaMain.API_GetWhitelist");
        return "";
    }

    public String API_GetWorkdir() {
        PhoneEngine.missing("quariviaMain.API_GetWorkdir");
        return "";
    }

    public String API_GuiStarted() {
        PhoneEngine.missing("quariviaMain.API_GuiStarted");
        return "";
    }

    public boolean API_Hangup(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Hangup");
        return false;
    }

    public boolean API_Hangup(int p0) {
        PhoneEngine.missing("quariviaMain.API_Hangup");
        return false;
    }

    public boolean API_HasLicenseLimit() {
        PhoneEngine.missing("quariviaMain.API_HasLicenseLimit");
        return false;
    }

    public boolean API_Hold(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_Hold");
        return false;
    }

    public boolean API_Hold(int p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.API_Hold");
        return false;
    }

    public boolean API_HoldChange(int p0) {
        PhoneEngine.missing("quariviaMain.API_HoldChange");
        return false;
    }

    public String API_HTTPGet(String p0) {
        PhoneEngine.missing("quariviaMain.API_HTTPGet");
        return "";
    }

    public boolean API_HTTPKeepAlive() {
        PhoneEngine.missing("quariviaMain.API_HTTPKeepAlive");
        return false;
    }

    public boolean API_HTTPPost(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_HTTPPost");
        return false;
    }

    public String API_HTTPReq(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_HTTPReq");
        return "";
    }

    public boolean API_HTTPReqAsync(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_HTTPReqAsync");
        return false;
    }

    public boolean API_HTTPReqAsyncFavafone(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_HTTPReqAsyncFavafone");
        return false;
    }

    public boolean API_Ignore(int p0) {
        PhoneEngine.missing("quariviaMain.API_Ignore");
        return false;
    }

    public boolean API_Info(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Info");
        return false;
    }

    public boolean API_IsEncrypted() {
        PhoneEngine.missing("quariviaMain.API_IsEncrypted");
        return false;
    }

    public boolean API_IsInCall() {
        PhoneEngine.missing("quariviaMain.API_IsInCall");
        return false;
    }

    public boolean API_IsIncomingVideo() {
        PhoneEngine.missing("quariviaMain.API_IsIncomingVideo");
        return false;
    }

    public boolean API_IsMuted(int p0) {
        PhoneEngine.missing("quariviaMain.API_IsMuted");
        return false;
    }

    public void API_IsNewBrowserConnection() {
        PhoneEngine.missing("quariviaMain.API_IsNewBrowserConnection");
    }

    public boolean API_IsOnHold(int p0) {
        PhoneEngine.missing("quariviaMain.API_IsOnHold");
        return false;
    }

    public boolean API_IsOnline() {
        PhoneEngine.missing("quariviaMain.API_IsOnline");
        return false;
    }

    public boolean API_IsRegistered() {
        PhoneEngine.missing("quariviaMain.API_IsRegistered");
        return false;
    }

    public boolean API_IsRegisteredEx() {
        PhoneEngine.missing("quariviaMain.API_IsRegisteredEx");
        return false;
    }

    public boolean API_IsSpeaking() {
        PhoneEngine.missing("quariviaMain.API_IsSpeaking");
        return false;
    }

    public boolean API_JSSendTest(int p0) {
        PhoneEngine.missing("quariviaMain.API_JSSendTest");
        return false;
    }

    public String API_LcExpired() {
        PhoneEngine.missing("quariviaMain.API_LcExpired");
        return "";
    }

    public String API_ListAccounts(int p0, String p1, boolean p2, String p3) {
        PhoneEngine.missing("quariviaMain.API_ListAccounts");
        return "";
    }

    public String API_LoadFile(String p0) {
        PhoneEngine.missing("quariviaMain.API_LoadFile");
        return "";
    }

    public boolean API_LoadFileRemote(String p0) {
        PhoneEngine.missing("quariviaMain.API_LoadFileRemote");
        return false;
    }

    public String API_LoadFileRemoteSync(String p0) {
        PhoneEngine.missing("quariviaMain.API_LoadFileRemoteSync");
        return "";
    }

    public boolean API_MightStop() {
        PhoneEngine.missing("quariviaMain.API_MightStop");
        return false;
    }

    public boolean API_Mute(int p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_Mute");
        return false;
    }

    public boolean API_MuteEx(int p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_MuteEx");
        return false;
    }

    public boolean API_NATKeepAlive(String p0) {
        PhoneEngine.missing("quariviaMain.API_NATKeepAlive");
        return false;
    }

    public boolean API_NeedRatingRequest() {
        PhoneEngine.missing("quariviaMain.API_NeedRatingRequest");
        return false;
    }

    public boolean API_NewUser(String p0) {
        PhoneEngine.missing("quariviaMain.API_NewUser");
        return false;
    }

    public String API_NextCallID(String p0) {
        PhoneEngine.missing("quariviaMain.API_NextCallID");
        return "";
    }

    public boolean API_NoUnregister() {
        PhoneEngine.missing("quariviaMain.API_NoUnregister");
        return false;
    }

    public boolean API_NumExists() {
        PhoneEngine.missing("quariviaMain.API_NumExists");
        return false;
    }

    public void API_PlayBuff(boolean p0, byte[] p1, int p2, boolean p3, Object p4, int p5, int p6) {
        PhoneEngine.missing("quariviaMain.API_PlayBuff");
    }

    public boolean API_PlaySound(int p0, String p1, int p2, boolean p3, boolean p4, boolean p5, int p6, String p7, boolean p8) {
        PhoneEngine.missing("quariviaMain.API_PlaySound");
        return false;
    }

    public String API_Poll() {
        PhoneEngine.missing("quariviaMain.API_Poll");
        return "";
    }

    public String API_PollSync() {
        PhoneEngine.missing("quariviaMain.API_PollSync");
        return "";
    }

    public boolean API_PushContactlist(String p0) {
        PhoneEngine.missing("quariviaMain.API_PushContactlist");
        return false;
    }

    public boolean API_RecFiles_Clear() {
        PhoneEngine.missing("quariviaMain.API_RecFiles_Clear");
        return false;
    }

    public boolean API_RecFiles_Del() {
        PhoneEngine.missing("quariviaMain.API_RecFiles_Del");
        return false;
    }

    public boolean API_RecFiles_Upload() {
        PhoneEngine.missing("quariviaMain.API_RecFiles_Upload");
        return false;
    }

    public boolean API_RecFiles_UploadEx(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_RecFiles_UploadEx");
        return false;
    }

    public boolean API_Record(int p0) {
        PhoneEngine.missing("quariviaMain.API_Record");
        return false;
    }

    public boolean API_Register(String p0, String p1, String p2, String p3, String p4) {
        PhoneEngine.missing("quariviaMain.API_Register");
        return false;
    }

    public boolean API_Register() {
        PhoneEngine.missing("quariviaMain.API_Register");
        return false;
    }

    public boolean API_RegisterEx(String p0) {
        PhoneEngine.missing("quariviaMain.API_RegisterEx");
        return false;
    }

    public boolean API_RegisterNoParam() {
        PhoneEngine.missing("quariviaMain.API_RegisterNoParam");
        return false;
    }

    public boolean API_Reject(int p0) {
        PhoneEngine.missing("quariviaMain.API_Reject");
        return false;
    }

    public boolean API_RejectEx(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_RejectEx");
        return false;
    }

    public void API_RequestStatus() {
        PhoneEngine.missing("quariviaMain.API_RequestStatus");
    }

    public boolean API_ReStart() {
        PhoneEngine.missing("quariviaMain.API_ReStart");
        return false;
    }

    public boolean API_RTPHeaderExtension(int p0, int p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_RTPHeaderExtension");
        return false;
    }

    public boolean API_SaveFile(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SaveFile");
        return false;
    }

    public boolean API_SaveFileRemote(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SaveFileRemote");
        return false;
    }

    public boolean API_ScreenShare(String p0) {
        PhoneEngine.missing("quariviaMain.API_ScreenShare");
        return false;
    }

    public boolean API_ScreenShareAccept(String p0) {
        PhoneEngine.missing("quariviaMain.API_ScreenShareAccept");
        return false;
    }

    public boolean API_ScreenShareReject(String p0) {
        PhoneEngine.missing("quariviaMain.API_ScreenShareReject");
        return false;
    }

    public boolean API_SendChat(int p0, String p1, String p2, String p3, int p4) {
        PhoneEngine.missing("quariviaMain.API_SendChat");
        return false;
    }

    public boolean API_SendChat(int p0, String p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_SendChat");
        return false;
    }

    public boolean API_SendChatIsComposing(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SendChatIsComposing");
        return false;
    }

    public boolean API_SendSIP(String p0) {
        PhoneEngine.missing("quariviaMain.API_SendSIP");
        return false;
    }

    public boolean API_SendSIPMessage(int p0, String p1, String p2, String p3, String p4) {
        PhoneEngine.missing("quariviaMain.API_SendSIPMessage");
        return false;
    }

    public boolean API_SendSMS(int p0, String p1, String p2, int p3) {
        PhoneEngine.missing("quariviaMain.API_SendSMS");
        return false;
    }

    public boolean API_SendSMS(int p0, String p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_SendSMS");
        return false;
    }

    public boolean API_SendUSSD(int p0, String p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_SendUSSD");
        return false;
    }

    public boolean API_ServerInit(String p0) {
        PhoneEngine.missing("quariviaMain.API_ServerInit");
        return false;
    }

    public boolean API_SetAccount(String p0, String p1, String p2, String p3, String p4, String p5, int p6, int p7, int p8) {
        PhoneEngine.missing("quariviaMain.API_SetAccount");
        return false;
    }

    public void API_SetAChange() {
        PhoneEngine.missing("quariviaMain.API_SetAChange");
    }

    public boolean API_SetAudioDevice(int p0, String p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_SetAudioDevice");
        return false;
    }

    public boolean API_SetAudioDevice(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetAudioDevice");
        return false;
    }

    public void API_SetBChange() {
        PhoneEngine.missing("quariviaMain.API_SetBChange");
    }

    public boolean API_SetBlacklist(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetBlacklist");
        return false;
    }

    public boolean API_SetContact(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetContact");
        return false;
    }

    public boolean API_SetContactName(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetContactName");
        return false;
    }

    public boolean API_SetContactPhone(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetContactPhone");
        return false;
    }

    public boolean API_SetContacts(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetContacts");
        return false;
    }

    public boolean API_SetContactSIP(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetContactSIP");
        return false;
    }

    public boolean API_SetContactSpeedDial(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetContactSpeedDial");
        return false;
    }

    public boolean API_SetCredentials(String p0, String p1, String p2, String p3, String p4) {
        PhoneEngine.missing("quariviaMain.API_SetCredentials");
        return false;
    }

    public boolean API_SetCredentialsMD5(String p0, String p1, String p2, String p3) {
        PhoneEngine.missing("quariviaMain.API_SetCredentialsMD5");
        return false;
    }

    public boolean API_SetDIDChange(String p0, String p1, String p2) {
        PhoneEngine.missing("quariviaMain.API_SetDIDChange");
        return false;
    }

    public boolean API_SetLine(int p0) {
        PhoneEngine.missing("quariviaMain.API_SetLine");
        return false;
    }

    public boolean API_SetLineEx(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetLineEx");
        return false;
    }

    public boolean API_SetLineParameter(int p0, String p1, String p2, int p3) {
        PhoneEngine.missing("quariviaMain.API_SetLineParameter");
        return false;
    }

    public boolean API_SetMainAccount(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetMainAccount");
        return false;
    }

    public boolean API_SetParameter(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetParameter");
        return false;
    }

    public boolean API_SetParameters(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetParameters");
        return false;
    }

    public boolean API_SetPresenceStatus(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetPresenceStatus");
        return false;
    }

    public boolean API_SetSDPField(int p0, String p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_SetSDPField");
        return false;
    }

    public boolean API_SetSIPHeader(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_SetSIPHeader");
        return false;
    }

    public boolean API_SetSSID(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetSSID");
        return false;
    }

    public boolean API_SetUUI(int p0, String p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_SetUUI");
        return false;
    }

    public boolean API_SetVideoDevice(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetVideoDevice");
        return false;
    }

    public boolean API_SetVolume(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.API_SetVolume");
        return false;
    }

    public boolean API_SetVolume(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_SetVolume");
        return false;
    }

    public boolean API_SetWhitelist(String p0) {
        PhoneEngine.missing("quariviaMain.API_SetWhitelist");
        return false;
    }

    public void API_SetXChange(int p0) {
        PhoneEngine.missing("quariviaMain.API_SetXChange");
    }

    public boolean API_ShouldReset() {
        PhoneEngine.missing("quariviaMain.API_ShouldReset");
        return false;
    }

    public boolean API_ShouldResetBeforeCall() {
        PhoneEngine.missing("quariviaMain.API_ShouldResetBeforeCall");
        return false;
    }

    public boolean API_ShowLog() {
        PhoneEngine.missing("quariviaMain.API_ShowLog");
        return false;
    }

    public boolean API_SoftphoneScreenshare(String p0) {
        PhoneEngine.missing("quariviaMain.API_SoftphoneScreenshare");
        return false;
    }

    public boolean API_SoftphoneVideoCall(String p0) {
        PhoneEngine.missing("quariviaMain.API_SoftphoneVideoCall");
        return false;
    }

    public boolean API_Start() {
        PhoneEngine.missing("quariviaMain.API_Start");
        return false;
    }

    public boolean API_Start2() {
        PhoneEngine.missing("quariviaMain.API_Start2");
        return false;
    }

    public boolean API_StartStack() {
        PhoneEngine.missing("quariviaMain.API_StartStack");
        return false;
    }

    public void API_Stop(int p0) {
        PhoneEngine.missing("quariviaMain.API_Stop");
    }

    public void API_Stop() {
        PhoneEngine.missing("quariviaMain.API_Stop");
    }

    public boolean API_StopVideo(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_StopVideo");
        return false;
    }

    public boolean API_StopVideo() {
        PhoneEngine.missing("quariviaMain.API_StopVideo");
        return false;
    }

    public boolean API_StreamSoundBuff(int p0, int p1, byte[] p2, int p3) {
        PhoneEngine.missing("quariviaMain.API_StreamSoundBuff");
        return false;
    }

    public void API_StreamSoundBuff(int p0, int p1, byte[] p2, int p3, int p4, boolean p5) {
        PhoneEngine.missing("quariviaMain.API_StreamSoundBuff");
    }

    public boolean API_Test() {
        PhoneEngine.missing("quariviaMain.API_Test");
        return false;
    }

    public String API_TestEcho(String p0) {
        PhoneEngine.missing("quariviaMain.API_TestEcho");
        return "";
    }

    public String API_TestEncoded() {
        PhoneEngine.missing("quariviaMain.API_TestEncoded");
        return "";
    }

    public boolean API_TestEx() {
        PhoneEngine.missing("quariviaMain.API_TestEx");
        return false;
    }

    public void API_TestPrint() {
        PhoneEngine.missing("quariviaMain.API_TestPrint");
    }

    public String API_TestService() {
        PhoneEngine.missing("quariviaMain.API_TestService");
        return "";
    }

    public boolean API_Transfer(int p0, String p1, int p2, String p3) {
        PhoneEngine.missing("quariviaMain.API_Transfer");
        return false;
    }

    public boolean API_Transfer(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.API_Transfer");
        return false;
    }

    public boolean API_TransferDialog() {
        PhoneEngine.missing("quariviaMain.API_TransferDialog");
        return false;
    }

    public boolean API_Unregister(String p0, String p1, int p2, int p3, int p4) {
        PhoneEngine.missing("quariviaMain.API_Unregister");
        return false;
    }

    public boolean API_Unregister(int p0) {
        PhoneEngine.missing("quariviaMain.API_Unregister");
        return false;
    }

    public boolean API_Unregister() {
        PhoneEngine.missing("quariviaMain.API_Unregister");
        return false;
    }

    public boolean API_Unsubscribe() {
        PhoneEngine.missing("quariviaMain.API_Unsubscribe");
        return false;
    }

    public String API_VAD(int p0) {
        PhoneEngine.missing("quariviaMain.API_VAD");
        return "";
    }

    public boolean API_VideoAccept(int p0, int p1, boolean p2) {
        PhoneEngine.missing("quariviaMain.API_VideoAccept");
        return false;
    }

    public boolean API_VideoPreview(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.API_VideoPreview");
        return false;
    }

    public boolean API_VideoPreview() {
        PhoneEngine.missing("quariviaMain.API_VideoPreview");
        return false;
    }

    public boolean API_VoiceRecord(int p0, int p1, String p2, int p3) {
        PhoneEngine.missing("quariviaMain.API_VoiceRecord");
        return false;
    }

    public boolean API_VoiceRecord(int p0) {
        PhoneEngine.missing("quariviaMain.API_VoiceRecord");
        return false;
    }

    public void applyValue(String p0) {
        PhoneEngine.missing("quariviaMain.applyValue");
    }

    public int applyVideoMode(int p0) {
        PhoneEngine.missing("quariviaMain.applyVideoMode");
        return -1;
    }

    public boolean call(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.call");
        return false;
    }

    public boolean callIdToLine(String p0) {
        PhoneEngine.missing("quariviaMain.callIdToLine");
        return false;
    }

    public void callOrHangup() {
        PhoneEngine.missing("quariviaMain.callOrHangup");
    }

    public String callTarget() {
        PhoneEngine.missing("quariviaMain.callTarget");
        return "";
    }

    public void checkConcurrentInstances() {
        PhoneEngine.missing("quariviaMain.checkConcurrentInstances");
    }

    public void connect() {
        PhoneEngine.missing("quariviaMain.connect");
    }

    public String dialPrefix() {
        PhoneEngine.missing("quariviaMain.dialPrefix");
        return "";
    }

    public void displayStatus(String p0) {
        PhoneEngine.missing("quariviaMain.displayStatus");
    }

    public void doStop(int p0) {
        PhoneEngine.missing("quariviaMain.doStop");
    }

    public void flush() {
        PhoneEngine.missing("quariviaMain.flush");
    }

    public Color getBackground() {
        PhoneEngine.missing("quariviaMain.getBackground");
        return null;
    }

    public String getDefaultDestination() {
        PhoneEngine.missing("quariviaMain.getDefaultDestination");
        return "";
    }

    public String getDialText() {
        PhoneEngine.missing("quariviaMain.getDialText");
        return "";
    }

    public String getEnteredUsername() {
        PhoneEngine.missing("quariviaMain.getEnteredUsername");
        return "";
    }

    public Color getForeground() {
        PhoneEngine.missing("quariviaMain.getForeground");
        return null;
    }

    public int getIntParam(String p0, int p1) {
        PhoneEngine.missing("quariviaMain.getIntParam");
        return -1;
    }

    public String getNumber() {
        PhoneEngine.missing("quariviaMain.getNumber");
        return "";
    }

    public static URL getPageUrl() {
        PhoneEngine.missing("quariviaMain.getPageUrl");
        return null;
    }

    public String getParam(String p0, String p1) {
        PhoneEngine.missing("quariviaMain.getParam");
        return "";
    }

    public String getServerAddress() {
        PhoneEngine.missing("quariviaMain.getServerAddress");
        return "";
    }

    public String getStoredPassword() {
        PhoneEngine.missing("quariviaMain.getStoredPassword");
        return "";
    }

    public String getStoredUsername() {
        PhoneEngine.missing("quariviaMain.getStoredUsername");
        return "";
    }

    public String getTarget() {
        PhoneEngine.missing("quariviaMain.getTarget");
        return "";
    }

    public String getTunnelHost() {
        PhoneEngine.missing("quariviaMain.getTunnelHost");
        return "";
    }

    public String getTunnelUrl() {
        PhoneEngine.missing("quariviaMain.getTunnelUrl");
        return "";
    }

    public void handleMousePressed(MouseEvent p0) {
        PhoneEngine.missing("quariviaMain.handleMousePressed");
    }

    public void handleMouseReleased(MouseEvent p0) {
        PhoneEngine.missing("quariviaMain.handleMouseReleased");
    }

    public void hangup(String p0) {
        PhoneEngine.missing("quariviaMain.hangup");
    }

    public void initLogView() {
        PhoneEngine.missing("quariviaMain.initLogView");
    }

    public void layoutFields() {
        PhoneEngine.missing("quariviaMain.layoutFields");
    }

    public String lineToCallId(int p0) {
        PhoneEngine.missing("quariviaMain.lineToCallId");
        return "";
    }

    public void loadImages() {
        PhoneEngine.missing("quariviaMain.loadImages");
    }

    public void loadJsInterface() {
        PhoneEngine.missing("quariviaMain.loadJsInterface");
    }

    public void loadSettings() {
        PhoneEngine.missing("quariviaMain.loadSettings");
    }

    public void loadVolumeSettings(boolean p0) {
        PhoneEngine.missing("quariviaMain.loadVolumeSettings");
    }

    public void log(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.log");
    }

    public void logDestination(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.logDestination");
    }

    public void logEvent(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.logEvent");
    }

    public void logMessage(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.logMessage");
    }

    public void logStatus(String p0) {
        PhoneEngine.missing("quariviaMain.logStatus");
    }

    public void notifyStatus(int p0, String p1) {
        PhoneEngine.missing("quariviaMain.notifyStatus");
    }

    public boolean onTimer() {
        PhoneEngine.missing("quariviaMain.onTimer");
        return false;
    }

    public boolean openUrl(String p0) {
        PhoneEngine.missing("quariviaMain.openUrl");
        return false;
    }

    public void parseDocParams(String p0) {
        PhoneEngine.missing("quariviaMain.parseDocParams");
    }

    public void playRingToneExt(boolean p0, int p1, boolean p2) {
        PhoneEngine.missing("quariviaMain.playRingToneExt");
    }

    public void raiseCodecLevels(String p0) {
        PhoneEngine.missing("quariviaMain.raiseCodecLevels");
    }

    public void refreshStatus() {
        PhoneEngine.missing("quariviaMain.refreshStatus");
    }

    public void reportFailure() {
        PhoneEngine.missing("quariviaMain.reportFailure");
    }

    public void selectAudioCodecs(String p0) {
        PhoneEngine.missing("quariviaMain.selectAudioCodecs");
    }

    public void sendInput(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.sendInput");
    }

    public void setAuthUser(String p0) {
        PhoneEngine.missing("quariviaMain.setAuthUser");
    }

    public void setBackground(Color p0) {
        PhoneEngine.missing("quariviaMain.setBackground");
    }

    public void setCallTarget(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.setCallTarget");
    }

    public void setDialText(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.setDialText");
    }

    public void setDisplayName(String p0) {
        PhoneEngine.missing("quariviaMain.setDisplayName");
    }

    public void setEpVolume(int p0, int p1, int p2) {
        PhoneEngine.missing("quariviaMain.setEpVolume");
    }

    public void setForeground(Color p0) {
        PhoneEngine.missing("quariviaMain.setForeground");
    }

    public void setModuleStatus(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.setModuleStatus");
    }

    public void setNumber(String p0, boolean p1) {
        PhoneEngine.missing("quariviaMain.setNumber");
    }

    public void setPassword(String p0) {
        PhoneEngine.missing("quariviaMain.setPassword");
    }

    public void setPrefCodec(String p0) {
        PhoneEngine.missing("quariviaMain.setPrefCodec");
    }

    public void setRinging(boolean p0, int p1, boolean p2) {
        PhoneEngine.missing("quariviaMain.setRinging");
    }

    public void setServer(String p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.setServer");
    }

    public void setServerAddress(String p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.setServerAddress");
    }

    public void setTarget(String p0, boolean p1, int p2) {
        PhoneEngine.missing("quariviaMain.setTarget");
    }

    public void setUserName(String p0) {
        PhoneEngine.missing("quariviaMain.setUserName");
    }

    public void setVideoCodec(String p0) {
        PhoneEngine.missing("quariviaMain.setVideoCodec");
    }

    public void showLogs() {
        PhoneEngine.missing("quariviaMain.showLogs");
    }

    public void showMessage(boolean p0, String p1) {
        PhoneEngine.missing("quariviaMain.showMessage");
    }

    public void ShowWindow(String p0, int p1) {
        PhoneEngine.missing("quariviaMain.ShowWindow");
    }

    public void spellModuleTaskAction(int p0, int p1) {
        PhoneEngine.missing("quariviaMain.spellModuleTaskAction");
    }

    public void startChat(String p0) {
        PhoneEngine.missing("quariviaMain.startChat");
    }

    public void startComponents(int p0) {
        PhoneEngine.missing("quariviaMain.startComponents");
    }

    public void startMaintenance() {
        PhoneEngine.missing("quariviaMain.startMaintenance");
    }

    public void startTransfer() {
        PhoneEngine.missing("quariviaMain.startTransfer");
    }

    public void toggleMute() {
        PhoneEngine.missing("quariviaMain.toggleMute");
    }

    public void TriggetSTATUS() {
        PhoneEngine.missing("quariviaMain.TriggetSTATUS");
    }

    public void updateDisplay() {
        PhoneEngine.missing("quariviaMain.updateDisplay");
    }

    JTextField authNameField = new JTextField();
    JTextField sipUsernameField = new JTextField();
    JButton mainButton = new JButton();

    public String getServer() {
        PhoneEngine.missing("quariviaMain.getServer");
        return "";
    }

    public void clearFields() {
        PhoneEngine.missing("quariviaMain.clearFields");
    }

    public boolean IncomingChat(Endpoint p0, String p1) {
        PhoneEngine.missing("quariviaMain.IncomingChat");
        return false;
    }
}
