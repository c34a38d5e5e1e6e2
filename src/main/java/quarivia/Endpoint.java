package quarivia;

import java.util.*;

/** One registration, call or dialog. */
public class Endpoint
{
    SipMessage a_9;
    int accountKind = 0;
    String accountName = "";
    String accountUser = "";
    String aiExtra = "";
    String altAddress = "";
    boolean anonymous = false;
    int answerMode = 0;
    int attemptCount = 0;
    String authError = "";
    String authPassword = "";
    String calledDomain = "";
    String calledPort = "";
    String calleeUri = "";
    String callId = "";
    String callId5 = "";
    int callState = 0;
    int callState2 = 0;
    String contactUri = "";
    int defaultPort = 0;
    int direction = 0;
    String displayName = "";
    MainThread endpoint;
    int endpointType = 0;
    PhoneEngine engine;
    int errorCount = 0;
    String fromTag2 = "";
    long lastCallInfoTick = 0;
    int lineId = 0;
    String localAddress = "";
    MainThread mainThread;
    String password = "";
    int peerLine = 0;
    int port = 0;
    long registerInterval = 0;
    String remoteAddress = "";
    String remoteHost = "";
    int retryCount2 = 0;
    long rtpSeq = 0;
    boolean secondary = false;
    String serverAddress = "";
    String serverHost = "";
    int serverPort2 = 0;
    String sessionId = "";
    SipMessage sessionValue;
    long ssrc = 0;
    long timestamp = 0;
    int transportType = 0;
    TUDP udpTransport;
    String username = "";
    String videoKeyParams = "";
    int videoMode = 0;
    Process videoProcess;
    TUDP videoRtpSocket;
    String videoSrtpSuite = "";

    /** The host of the outbound proxy when set, else of the server. */
    public String getContactHost()
    {
        return remoteAddress != null && remoteAddress.length() > 0 ? remoteAddress : serverHost;
    }

    public int getContactPort()
    {
        return remoteAddress != null && remoteAddress.length() > 0 ? port : serverPort2;
    }

    /** The registrar/domain host, without port. */
    public String getHost()
    {
        return serverHost;
    }

    public String getLocalPartyDisplayName(boolean p0) {
        PhoneEngine.missing("Endpoint.getLocalPartyDisplayName");
        return "";
    }

    /** The address of record: sip:user@domain. */
    public String getLocalUri()
    {
        if (localUriStr.length() > 0) return localUriStr;
        return "sip:" + getUsername(true) + "@" + domain();
    }

    public VideoInterface getOrCreateVideoSession(int caller) {
        synchronized (this) {
            if (videoSession == null) videoSession = new VideoInterface(engine, this);
            return videoSession;
        }
    }

    public String getOtherPartyFullDisplay() {
        PhoneEngine.missing("Endpoint.getOtherPartyFullDisplay");
        return "";
    }

    public String getOtherPartyUsername(boolean p0) {
        PhoneEngine.missing("Endpoint.getOtherPartyUsername");
        return "";
    }

    public long getPayload(boolean p0) {
        PhoneEngine.missing("Endpoint.getPayload");
        return -1;
    }

    public int getRecordingRate(boolean p0) {
        PhoneEngine.missing("Endpoint.getRecordingRate");
        return -1;
    }

    public String getRemoteName()
    {
        return SipMessage.hostOf(remoteUriStr);
    }

    /** The call's own video address as host:port (where the peer's video arrives). */
    public String getRemoteRtpAddress() {
        String ip = engine.localSdpIp.length() > 0 ? engine.localSdpIp : engine.localIp.length() > 0 ? engine.localIp : engine.defaultIp;
        return videoLocalPort > 0 ? ip + ":" + PhoneEngine.formatInt(videoLocalPort) : "";
    }

    public String getRemoteUriString() {
        PhoneEngine.missing("Endpoint.getRemoteUriString");
        return "";
    }

    /** The peer's video address as host:port (where the call's video is sent). */
    public String getRtpAddress() {
        return videoRemotePort > 0 ? videoRemoteHost + ":" + PhoneEngine.formatInt(videoRemotePort) : "";
    }

    public int getTransportType()
    {
        return sigTransport;
    }

    /** The user of this endpoint (the registration/From user); with fallback the auth name when empty. */
    public String getUsername(boolean fallback)
    {
        if (username.length() > 0) return username;
        if (accountName.length() > 0) return accountName;
        return fallback ? accountUser : "";
    }

    /** 3 while the call's video runs, 2 when the peer's SDP has video (offered or agreed), 0 none; running: only 3 or 0. */
    public int getVideoState(boolean running) {
        VideoInterface s = videoSession;
        if (s != null && s.isActive()) return 3;
        if (running) return 0;
        SipMessage m = a_9 != null ? a_9 : lastInviteReceived;
        return m != null && videoPort(m) > 0 ? 2 : 0;
    }

    public boolean isInCall() {
        PhoneEngine.missing("Endpoint.isInCall");
        return false;
    }

    public void log(int level, String text)
    {
        if (engine != null && engine.logLevel >= level) engine.log(level, text);
    }

    public void logMessage(int level, String text)
    {
        log(level, text);
    }

    public boolean receivePacket(String p0, int p1, byte[] p2, int p3, int p4, Object p5, boolean p6) {
        PhoneEngine.missing("Endpoint.receivePacket");
        return false;
    }

    // ---- registration

    /**
     * Starts the registration. mode "acc secondary" marks a secondary account. Returns false when
     * the server cannot be reached.
     */
    public boolean register(String mode)
    {
        if (mode != null && mode.contains("secondary")) secondary = true;
        if (mainThread == null) return false;
        mainThread.AddToEpList(this);
        final long exp = registerInterval >= 10 ? registerInterval : 3600;
        mainThread.post(new Runnable()
        {
            public void run()
            {
                sendRegister(exp, mode);
            }
        });
        return true;
    }

    /** Registers again (account change, restart, retry), with a fresh route. */
    public void reRegister(String reason)
    {
        if (mainThread == null) return;
        mainThread.AddToEpList(this);
        mainThread.post(new Runnable()
        {
            public void run()
            {
                destConn = null;
                sendRegister(registerInterval >= 10 ? registerInterval : 3600, reason);
            }
        });
    }

    /** Sends one empty RTP packet from the call's video socket to the peer (opens NAT bindings before the port is handed over). */
    public void sendVideoRtpFirst() {
        TUDP s = videoRtpSocket;
        if (s == null || videoRemotePort <= 0 || videoRemoteHost.length() <= 0) return;
        byte[] p = new byte[12];
        p[0] = (byte) 0x80;
        p[1] = (byte) (videoPayload >= 0 ? videoPayload & 0x7f : 96);
        s.Send(videoRemoteHost, videoRemotePort, p, p.length);
    }

    /** Takes the server as host[:port], with or without sip: and ;transport= parameters. */
    public void setServerAddress(String server)
    {
        String s = server.trim();
        if (s.toLowerCase().startsWith("sip:")) s = s.substring(4);
        if (s.toLowerCase().startsWith("sips:")) s = s.substring(5);
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        String tp = "";
        int semi = s.indexOf(';');
        if (semi >= 0)
        {
            tp = SipMessage.uriParam("sip:x@" + s, "transport").toLowerCase();
            s = s.substring(0, semi);
        }
        if (tp.equals("tcp")) transportType = 1;
        else if (tp.equals("tls")) transportType = 2;
        else if (tp.equals("ws") || tp.equals("wss")) transportType = 4;
        else if (tp.equals("udp")) transportType = 0;
        serverAddress = s;
        int c = s.lastIndexOf(':');
        if (c > 0 && s.indexOf(']') < c)
        {
            serverHost = s.substring(0, c);
            serverPort2 = SipMessage.num(s.substring(c + 1), 0);
        }
        else
        {
            serverHost = s;
            serverPort2 = 0;
        }
        calledDomain = serverHost;
    }

    /**
     * Starts the call's audio with the negotiated fields (rtpRemoteHost/Port, rtpPayload, rtpPtime,
     * dtmfPayload, mediaDirection): a player that decodes the RTP received on rtpSocket and plays it on
     * the chosen playback device, and a recorder that captures the chosen capture device and sends it
     * as RTP. A running media is stopped first. Returns 1 when running, 0 on failure.
     */
    public int startMedia(int mode, String reason) {
        try {
            stopMedia("restart");
            if (rtpSocket == null || rtpSocket.socket == null) {
                TUDP socket = new TUDP(engine);
                socket.channelKind = TUDP.KIND_RTP;
                socket.endpoint = this;
                if (socket.Init(rtpLocalPort > 0 ? rtpLocalPort : 0) < 0) {
                    engine.log(2, "ERROR,media start failed: no rtp port " + PhoneEngine.formatInt(rtpLocalPort));
                    return 0;
                }
                rtpSocket = socket;
                rtpLocalPort = socket.localport;
            }
            ClientSession session = new ClientSession(engine);
            session.rtpSocket = rtpSocket;
            session.remoteAddress = rtpRemoteHost;
            session.remotePort = rtpRemotePort;
            session.dialog = this;
            session.startTime = PhoneEngine.nowMillis();
            mediaSession = session;
            AudioPlayer player = new AudioPlayer(engine, this);
            AudioRecorder recorder = new AudioRecorder(engine, this);
            mediaPlayer = player;
            mediaRecorder = recorder;
            if (!player.start() || !recorder.start()) {
                stopMedia("start failed");
                return 0;
            }
            engine.activeSessions++;
            engine.mediaEndpoints.add(this);
            engine.log(2, "EVENT,media started (" + reason + ") local " + PhoneEngine.formatInt(rtpLocalPort) + " remote " + rtpRemoteHost + ":" + PhoneEngine.formatInt(rtpRemotePort) + " pt " + PhoneEngine.formatInt(rtpPayload) + " " + rtpCodecName + " ptime " + PhoneEngine.formatInt(rtpPtime) + " dir " + PhoneEngine.formatInt(mediaDirection));
            if (engine.voiceRecording > 0 || recordFile.length() > 0) engine.startVoiceRecord(this, recordFile);
            return 1;
        } catch (Throwable e) {
            engine.logError(2, "startMedia", e);
            return 0;
        }
    }

    /**
     * A new endpoint. type 4 is a registration (Account.toEndpoint), 1 a call, 5 a subscription,
     * 6 a single request. server is the registrar or target host, authUser and password the
     * credentials, regKind 1 for the main registration and 2 for a secondary one.
     */
    public Endpoint(int type, quariviaMain window, MainThread mt, String server, String authUser, String password, int regKind)
    {
        this.endpointType = type;
        this.mainThread = mt;
        this.endpoint = mt;
        this.engine = mt != null ? mt.core : window != null ? window.engine : PhoneEngine.getInstance();
        this.regKind = regKind;
        this.secondary = regKind == 2;
        this.accountUser = authUser == null ? "" : authUser;
        this.password = password == null ? "" : password;
        this.authPassword = this.password;
        this.direction = 1;
        this.attemptCount = -1;
        this.callId = randomToken(20) + "@quarivia";
        this.localTag = randomToken(10);
        this.transportType = -1;
        this.registerInterval = engine != null && engine.registerInterval >= 10 ? engine.registerInterval : 3600;
        setServerAddress(server == null ? "" : server);
    }

    /** Negotiated media of the call, set by the SIP side before it calls startMedia. */
    String rtpRemoteHost = "";

    int rtpRemotePort = 0;

    int rtpLocalPort = 0;

    TUDP rtpSocket;

    int rtpPayload = 0;

    String rtpCodecName = "PCMU";

    int rtpClockRate = 8000;

    int dtmfPayload = -1;

    int rtpPtime = 20;

    /** 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive. */
    int mediaDirection = 0;

    /** 0 none, 1 mic, 2 speaker, 3 both. */
    int muteState = 0;

    /** The running media of the call (null when stopped). */
    AudioPlayer mediaPlayer;

    AudioRecorder mediaRecorder;

    /** Counters and addresses of the running RTP session (null when stopped). */
    ClientSession mediaSession;

    /** Stops the call's audio (hangup, hold): writes a running recording and closes the lines; the RTP socket stays open. */
    public void stopMedia(String reason) {
        AudioPlayer player = mediaPlayer;
        AudioRecorder recorder = mediaRecorder;
        mediaPlayer = null;
        mediaRecorder = null;
        engine.mediaEndpoints.remove(this);
        if (player == null && recorder == null) return;
        try {
            if (recorder != null) recorder.stop();
            if (player != null) player.stop();
            if (mediaSession != null) engine.log(2, "EVENT,media stopped (" + reason + ") sent " + PhoneEngine.formatInt(mediaSession.sentPackets) + " received " + PhoneEngine.formatInt(mediaSession.receivedPackets));
            mediaSession = null;
            if (engine.activeSessions > 0) engine.activeSessions--;
        } catch (Throwable e) {
            engine.logError(2, "stopMedia", e);
        }
    }

    public boolean isMediaRunning() {
        return mediaRecorder != null && mediaRecorder.running;
    }

    /** Sends the digit as RFC 2833 events on dtmfPayload; false when the call has none or no media runs. */
    public boolean sendDtmfRtp(char digit) {
        AudioRecorder recorder = mediaRecorder;
        return recorder != null && recorder.sendDtmfRtp(digit);
    }

    /** Sends the digit as an in-band tone in the call's audio; false when no media runs. */
    public boolean sendDtmfInband(char digit) {
        AudioRecorder recorder = mediaRecorder;
        return recorder != null && recorder.sendDtmfInband(digit);
    }

    /** The recording file asked for before the media ran ("" none): started with the media. */
    String recordFile = "";

    /** endpointType values. */
    static final int TYPE_CALL = 1;

    static final int TYPE_REGISTER = 4;

    static final int TYPE_SUBSCRIBE = 5;

    static final int TYPE_REQUEST = 6;

    static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, SUBSCRIBE, UPDATE";

    // ---- routing: where requests go and where this phone is reached
    /** The transport in use: 0 UDP, 1 TCP, 2 TLS, 4 WebSocket (TLS). */
    int sigTransport = 0;

    String destHost = "";

    int destPort = 0;

    /** The connection an incoming dialog arrived on (null: use the transport's own). */
    Object destConn;

    String localIp = "";

    int localPort = 0;

    /** 1 main registration, 2 secondary (constructor's last argument). */
    int regKind = 1;

    // ---- dialog
    String localTag = "";

    String remoteTag = "";

    String localUriStr = "";

    String remoteUriStr = "";

    String remoteDisplay = "";

    String remoteTarget = "";

    java.util.ArrayList<String> routeSet = new java.util.ArrayList<String>();

    int cseq = 0;

    int remoteCseq = -1;

    /** Last messages of the dialog, for inspection (API_GetSIPMessage and friends). */
    SipMessage lastReceived;

    SipMessage lastSent;

    SipMessage lastInviteReceived;

    SipMessage lastInviteSent;

    // ---- client transactions
    /** One request in flight: retransmitted over UDP until answered, given up after 32 s. */
    static final class Tx
    {
        SipMessage req;
        String branch = "";
        String text = "";
        long nextSend;
        long interval = 500;
        long deadline;
        boolean provisional;
        boolean done;
    }

    java.util.ArrayList<Tx> txs = new java.util.ArrayList<Tx>();

    int authTries = 0;

    // ---- registration
    long regExpires = 0;

    long refreshAt = 0;

    boolean unregistering = false;

    String regFailReason = "";

    int regCode = 0;

    /** When a failed registration is tried again (0: not). */
    long retryAt = 0;

    boolean deletable = false;

    /** What a plain request endpoint (OPTIONS, SUBSCRIBE) reports its answer as. */
    String requestPurpose = "";

    static String randomToken(int n)
    {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(r.nextInt(abc.length())));
        return sb.toString();
    }

    String authName()
    {
        return accountUser.length() > 0 ? accountUser : getUsername(true);
    }

    /** The transport this endpoint uses: its own, else the engine's transport setting. */
    int chooseTransport()
    {
        int t = transportType >= 0 ? transportType : engine.transport;
        if (t == 3 || t < 0 || t > 4) t = 0;
        return t;
    }

    /**
     * Works out the next hop (outbound proxy, else the server; SRV and A look-ups through the
     * engine's resolver) and opens the transport. False when it cannot be reached.
     */
    boolean prepareRoute()
    {
        if (destConn != null) return true;
        sigTransport = chooseTransport();
        String host = serverHost;
        int p = serverPort2;
        if (remoteAddress != null && remoteAddress.length() > 0)
        {
            host = remoteAddress;
            p = port;
        }
        if (host.length() == 0)
        {
            fail(0, "No server address");
            return false;
        }
        if (p <= 0 && !isIp(host))
        {
            String srv = engine.srvLookup(srvName(host), false, 0);
            if (srv != null && srv.length() > 2 && !srv.equals("-"))
            {
                int c = srv.lastIndexOf(':');
                host = c > 0 ? srv.substring(0, c) : srv;
                p = c > 0 ? SipMessage.num(srv.substring(c + 1), 0) : 0;
            }
        }
        if (p <= 0) p = sigTransport == 2 ? 5061 : sigTransport == 4 ? 443 : 5060;
        if (!isIp(host))
        {
            String ip = engine.resolveHost(host, 0, false);
            if (ip == null || ip.length() == 0)
            {
                DNSThread t = new DNSThread(engine, host);
                t.start();
                try
                {
                    t.join(6000);
                }
                catch (InterruptedException e)
                {
                }
                ip = engine.resolveHost(host, 0, false);
            }
            if (ip == null || ip.length() == 0)
            {
                fail(0, "Server address unreachable");
                return false;
            }
            host = ip;
        }
        destHost = host;
        destPort = p;
        int lp = mainThread.connect(sigTransport, destHost, destPort);
        if (lp < 0)
        {
            fail(0, "Server address unreachable");
            return false;
        }
        localPort = lp;
        localIp = sigTransport == 4 ? wsHost() : mainThread.localAddressFor(destHost);
        return true;
    }

    private String wsHostName = "";

    /** The made-up host a WebSocket client puts in Via and Contact (RFC 7118). */
    String wsHost()
    {
        if (wsHostName.length() == 0) wsHostName = randomToken(12) + ".invalid";
        return wsHostName;
    }

    String srvName(String host)
    {
        switch (sigTransport)
        {
            case 1: return "_sip._tcp." + host;
            case 2: return "_sips._tcp." + host;
            case 4: return "_sips._tcp." + host;
            default: return "_sip._udp." + host;
        }
    }

    static boolean isIp(String h)
    {
        return h.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || h.indexOf(':') >= 0;
    }

    static String transportToken(int t)
    {
        switch (t)
        {
            case 1: return "TCP";
            case 2: return "TLS";
            case 4: return "WSS";
            default: return "UDP";
        }
    }

    /** The Contact URI of this phone on the transport in use. */
    String contactUri()
    {
        String u = "sip:" + (getUsername(true).length() > 0 ? getUsername(true) + "@" : "") + localIp;
        if (sigTransport != 4) u += ":" + localPort;
        if (sigTransport == 1) u += ";transport=tcp";
        else if (sigTransport == 2) u += ";transport=tls";
        else if (sigTransport == 4) u += ";transport=ws";
        return u;
    }

    String domain()
    {
        return serverHost.length() > 0 ? serverHost : localIp;
    }

    String fromValue()
    {
        String d = displayName != null && displayName.length() > 0 ? "\"" + displayName + "\" " : "";
        return d + "<" + getLocalUri() + ">;tag=" + localTag;
    }

    /** A new request of this dialog (or of this registration). */
    SipMessage newRequest(String method, String ruri)
    {
        SipMessage m = new SipMessage();
        m.request = true;
        m.method = method;
        m.requestUri = ruri;
        m.add("Via", "SIP/2.0/" + transportToken(sigTransport) + " " + localIp + (sigTransport == 4 ? "" : ":" + localPort) + ";rport;branch=z9hG4bK" + randomToken(16));
        m.add("Max-Forwards", "70");
        m.add("From", fromValue());
        String to = remoteUriStr.length() > 0 ? "<" + remoteUriStr + ">" : "<" + getLocalUri() + ">";
        if (remoteTag.length() > 0) to += ";tag=" + remoteTag;
        m.add("To", to);
        m.add("Call-ID", callId);
        if (!method.equals("ACK") && !method.equals("CANCEL")) cseq++;
        m.add("CSeq", cseq + " " + method);
        for (String r : routeSet) m.add("Route", r);
        m.add("User-Agent", "quarivia");
        return m;
    }

    /** Sends a request as a new client transaction. */
    boolean sendRequest(SipMessage req)
    {
        Tx tx = new Tx();
        tx.req = req;
        tx.branch = SipMessage.paramOf(req.get("Via"), "branch");
        tx.text = req.toString();
        long now = System.currentTimeMillis();
        tx.nextSend = now + tx.interval;
        tx.deadline = now + 32000;
        txs.add(tx);
        lastSent = req;
        if (req.method.equals("INVITE")) lastInviteSent = req;
        boolean ok = mainThread.send(sigTransport, destHost, destPort, tx.text, destConn, this);
        if (!ok) tx.deadline = now;
        return ok;
    }

    /** Sends a message that is no transaction of its own (ACK, responses). */
    boolean sendRaw(SipMessage m)
    {
        lastSent = m;
        return mainThread.send(sigTransport, destHost, destPort, m.toString(), destConn, this);
    }

    /** True when the response belongs to one of this endpoint's open transactions. */
    boolean ownsResponse(SipMessage resp)
    {
        String br = SipMessage.paramOf(resp.get("Via"), "branch");
        for (Tx tx : txs) if (tx.branch.equals(br)) return true;
        return false;
    }

    /** Timers: retransmission and time-out of requests, registration refresh and retry. */
    void onTimer(long now)
    {
        for (Tx tx : txs.toArray(new Tx[0]))
        {
            if (tx.done) continue;
            if (now >= tx.deadline)
            {
                tx.done = true;
                txs.remove(tx);
                onTimeout(tx);
                continue;
            }
            if (sigTransport == 0 && destConn == null && now >= tx.nextSend && (!tx.provisional || !tx.req.method.equals("INVITE")) && !(tx.provisional && !tx.req.method.equals("INVITE") && tx.interval >= 4000))
            {
                mainThread.send(0, destHost, destPort, tx.text, null, this);
                tx.interval = tx.req.method.equals("INVITE") ? tx.interval * 2 : Math.min(tx.interval * 2, 4000);
                tx.nextSend = now + tx.interval;
            }
        }
        if (endpointType == TYPE_REGISTER)
        {
            if (refreshAt > 0 && now >= refreshAt && attemptCount == 1)
            {
                refreshAt = 0;
                sendRegister(regExpires > 0 ? regExpires : registerInterval, "refresh");
            }
            if (retryAt > 0 && now >= retryAt && attemptCount == 2)
            {
                retryAt = 0;
                reRegister("retry");
            }
        }
        if (endpointType == TYPE_CALL) onCallTimer(now);
        if ((endpointType == TYPE_REQUEST || endpointType == TYPE_SUBSCRIBE) && txs.isEmpty() && attemptCount >= 1 && endpointType == TYPE_REQUEST) deletable = true;
    }

    void onTimeout(Tx tx)
    {
        String m = tx.req.method;
        log(3, "WARNING,sip no answer to " + m + " from " + destHost + ":" + destPort);
        if (m.equals("REGISTER")) fail(408, "No response from server");
        else if (endpointType == TYPE_REQUEST || endpointType == TYPE_SUBSCRIBE) reportAnswer(408, "Request Timeout", null);
        else if (endpointType == TYPE_CALL) onCallTimeout(tx);
    }

    boolean isDeletable()
    {
        return deletable;
    }

    void destroy(String reason)
    {
        deletable = true;
        txs.clear();
    }

    /** Sends REGISTER with expiry 0. */
    public void unregister()
    {
        if (mainThread == null) return;
        mainThread.post(new Runnable()
        {
            public void run()
            {
                if (attemptCount == 1 || attemptCount == 0) sendRegister(0, "unregister");
                else
                {
                    attemptCount = 3;
                    refreshAt = 0;
                    retryAt = 0;
                }
            }
        });
    }

    void sendRegister(long expires, String reason)
    {
        unregistering = expires == 0;
        boolean refresh = "refresh".equals(reason) && attemptCount == 1;
        if (!unregistering && !refresh)
        {
            attemptCount = 0;
            authTries = 0;
            engine.registering = true;
        }
        if (!prepareRoute()) return;
        for (Tx tx : txs) tx.done = true;
        txs.clear();
        SipMessage m = newRequest("REGISTER", "sip:" + domain() + (serverPort2 > 0 && !domain().equals(serverHost) ? "" : serverPort2 > 0 ? ":" + serverPort2 : ""));
        m.set("To", "<" + getLocalUri() + ">");
        m.add("Contact", "<" + contactUri() + ">;expires=" + expires);
        m.add("Expires", String.valueOf(expires));
        m.add("Allow", ALLOW);
        if (refresh)
        {
            log(4, "EVENT,register refresh " + getLocalUri());
        }
        else if (!unregistering)
        {
            log(3, "EVENT,register " + getLocalUri() + " at " + destHost + ":" + destPort + " (" + reason + ")");
            status("Registering...");
            event("REGISTER," + lineId + ",0,Registering...," + !secondary + ",0," + getUsername(true) + ",,");
        }
        else
        {
            log(3, "EVENT,unregister " + getLocalUri() + " (" + reason + ")");
            status("Unregistering...");
        }
        sendRequest(m);
    }

    void onRegisterResponse(SipMessage r)
    {
        int code = r.statusCode;
        if (code < 200) return;
        if (code >= 200 && code < 300)
        {
            authTries = 0;
            regCode = code;
            if (unregistering)
            {
                attemptCount = 3;
                refreshAt = 0;
                engine.isRegistered = mainThread.GetEpRegisterState() == 1;
                engine.registering = false;
                log(3, "EVENT,unregistered " + getLocalUri());
                status("Unregistered.");
                event("REGISTER," + lineId + ",3,Unregistered," + !secondary + ",0," + getUsername(true) + ",," + code);
                return;
            }
            long exp = -1;
            String mine = contactUri();
            for (String c : r.getAll("Contact"))
            {
                String cu = SipMessage.uriOf(c);
                if (cu.equalsIgnoreCase(mine) || SipMessage.hostOf(cu).equals(SipMessage.hostOf(mine)) && SipMessage.userOf(cu).equals(SipMessage.userOf(mine)))
                {
                    exp = SipMessage.num(SipMessage.paramOf(c, "expires"), -1);
                    break;
                }
            }
            if (exp < 0) exp = SipMessage.num(r.get("Expires"), -1);
            if (exp <= 0) exp = registerInterval >= 10 ? registerInterval : 3600;
            regExpires = exp;
            long wait = exp > 30 ? (exp * 1000L * 85) / 100 : Math.max(exp * 1000L - 2000, 1000);
            refreshAt = System.currentTimeMillis() + wait;
            boolean first = attemptCount != 1;
            attemptCount = 1;
            authError = "";
            regFailReason = "";
            engine.isRegistered = true;
            engine.registering = false;
            engine.lastRegisterTime = System.currentTimeMillis();
            if (first)
            {
                log(2, "EVENT,registered " + getLocalUri() + " (expires " + exp + ")");
                status("Registered.");
                event("REGISTER," + lineId + ",1,Registered," + !secondary + ",0," + getUsername(true) + ",," + code);
            }
            return;
        }
        fail(code, code + " " + r.reason);
    }

    /** The registration failed: state, reason and the events; a later retry unless credentials are wrong. */
    void fail(int code, String reason)
    {
        if (endpointType != TYPE_REGISTER)
        {
            if (endpointType == TYPE_CALL) onCallFailed(code, reason);
            else reportAnswer(code, reason, null);
            return;
        }
        regCode = code;
        regFailReason = reason;
        authError = reason;
        refreshAt = 0;
        engine.registering = false;
        if (unregistering)
        {
            attemptCount = 3;
            status("Unregistered.");
            event("REGISTER," + lineId + ",3,Unregistered," + !secondary + ",0," + getUsername(true) + "," + reason + "," + code);
            return;
        }
        attemptCount = 2;
        engine.isRegistered = mainThread.GetEpRegisterState() == 1;
        boolean credentials = code == 401 || code == 407 || code == 403;
        retryAt = credentials ? 0 : System.currentTimeMillis() + 30000;
        log(2, "ERROR,register failed for " + getLocalUri() + ": " + reason);
        status("Register Failed");
        event("REGISTER," + lineId + ",2,Register Failed," + !secondary + ",0," + getUsername(true) + "," + reason + "," + code);
    }

    // ---- responses

    void onResponse(SipMessage r)
    {
        String br = SipMessage.paramOf(r.get("Via"), "branch");
        Tx tx = null;
        for (Tx t : txs)
        {
            if (t.branch.equals(br))
            {
                tx = t;
                break;
            }
        }
        lastReceived = r;
        String method = r.getCSeqMethod();
        if (tx == null)
        {
            // a 2xx retransmission of an INVITE: ACK it again
            if (method.equals("INVITE") && r.statusCode >= 200 && r.statusCode < 300) onInviteResponse(r, null);
            return;
        }
        if (r.statusCode < 200)
        {
            tx.provisional = true;
            if (!method.equals("INVITE")) tx.interval = 4000;
        }
        else
        {
            tx.done = true;
            txs.remove(tx);
        }
        if ((r.statusCode == 401 || r.statusCode == 407) && !method.equals("CANCEL") && !method.equals("ACK"))
        {
            if (authenticate(tx.req, r)) return;
            if (method.equals("REGISTER"))
            {
                fail(r.statusCode, r.statusCode + " " + r.reason + " (wrong user name or password)");
                return;
            }
        }
        if (method.equals("REGISTER")) onRegisterResponse(r);
        else if (method.equals("INVITE")) onInviteResponse(r, tx);
        else if (endpointType == TYPE_REQUEST || endpointType == TYPE_SUBSCRIBE)
        {
            if (r.statusCode >= 200) reportAnswer(r.statusCode, r.reason, r);
        }
        else onOtherResponse(r, method);
    }

    /**
     * Answers a digest challenge: the request goes again with a new CSeq and branch and the
     * (Proxy-)Authorization header. False when the credentials were already refused.
     */
    boolean authenticate(SipMessage req, SipMessage r)
    {
        boolean proxy = r.statusCode == 407;
        String ch = r.get(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        boolean stale = SipMessage.authParam(ch, "stale").equalsIgnoreCase("true");
        if (ch.length() == 0 || (authTries >= 1 && !stale) || authTries >= 3 || (password.length() == 0 && authPassword.length() == 0)) return false;
        authTries++;
        String realm = SipMessage.authParam(ch, "realm");
        String nonce = SipMessage.authParam(ch, "nonce");
        String opaque = SipMessage.authParam(ch, "opaque");
        String qop = SipMessage.authParam(ch, "qop");
        String algorithm = SipMessage.authParam(ch, "algorithm");
        String pwd = password.length() > 0 ? password : authPassword;
        String user = authName();
        String uri = req.requestUri;
        String ha1 = md5(user + ":" + realm + ":" + pwd);
        String ha2 = md5(req.method + ":" + uri);
        String cnonce = randomToken(12);
        String nc = "00000001";
        String resp;
        boolean useQop = qop.length() > 0 && java.util.Arrays.asList(qop.split(",")).stream().anyMatch(q -> q.trim().equals("auth"));
        if (useQop) resp = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
        else resp = md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder h = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + resp + "\", algorithm=" + (algorithm.length() > 0 ? algorithm : "MD5"));
        if (useQop) h.append(", cnonce=\"" + cnonce + "\", qop=auth, nc=" + nc);
        if (opaque.length() > 0) h.append(", opaque=\"" + opaque + "\"");
        SipMessage again = SipMessage.parse(req.toString());
        again.remove("Authorization");
        again.remove("Proxy-Authorization");
        again.replace("Via", "SIP/2.0/" + transportToken(sigTransport) + " " + localIp + (sigTransport == 4 ? "" : ":" + localPort) + ";rport;branch=z9hG4bK" + randomToken(16));
        if (!req.method.equals("ACK") && !req.method.equals("CANCEL")) cseq++;
        again.replace("CSeq", cseq + " " + req.method);
        again.add(proxy ? "Proxy-Authorization" : "Authorization", h.toString());
        log(4, "EVENT,sip " + req.method + " authenticates as " + user + " in realm " + realm);
        return sendRequest(again);
    }

    static String md5(String s)
    {
        try
        {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    // ---- single requests: OPTIONS, voicemail SUBSCRIBE

    /**
     * Sends a request outside a dialog to target (a SIP URI; empty: the server) with this
     * endpoint's credentials. purpose names it in the answer event.
     */
    static Endpoint sendOutOfDialog(MainThread mt, Endpoint account, String method, String target, String purpose, String extraHeaders, String body)
    {
        Endpoint ep = new Endpoint(method.equals("SUBSCRIBE") ? TYPE_SUBSCRIBE : TYPE_REQUEST, null, mt, account.serverAddress, account.accountUser, account.password, 2);
        ep.copyAccount(account);
        ep.requestPurpose = purpose;
        ep.attemptCount = 0;
        mt.AddToEpList(ep);
        mt.post(new Runnable()
        {
            public void run()
            {
                if (!ep.prepareRoute()) return;
                String ruri = target.length() > 0 ? target : "sip:" + ep.domain() + (ep.serverPort2 > 0 ? ":" + ep.serverPort2 : "");
                ep.remoteUriStr = ruri;
                SipMessage m = ep.newRequest(method, ruri);
                m.add("Contact", "<" + ep.contactUri() + ">");
                if (extraHeaders != null)
                {
                    for (String l : extraHeaders.split("\r\n"))
                    {
                        int c = l.indexOf(':');
                        if (c > 0) m.add(l.substring(0, c).trim(), l.substring(c + 1).trim());
                    }
                }
                if (body != null && body.length() > 0) m.body = body;
                ep.sendRequest(m);
            }
        });
        return ep;
    }

    /** Takes over the identity, credentials and route settings of a registration endpoint. */
    void copyAccount(Endpoint a)
    {
        username = a.username;
        accountName = a.accountName;
        accountUser = a.accountUser;
        displayName = a.displayName;
        password = a.password;
        authPassword = a.authPassword;
        remoteAddress = a.remoteAddress;
        port = a.port;
        transportType = a.transportType;
        callId5 = a.callId5;
        setServerAddress(a.serverAddress);
    }

    /** Reports the final answer of a single request as an event. */
    void reportAnswer(int code, String reason, SipMessage r)
    {
        if (attemptCount >= 1) return;
        attemptCount = 1;
        String what = requestPurpose.length() > 0 ? requestPurpose : "request";
        String detail = r == null ? "" : " " + r.get("Allow").replace(",", " ");
        log(3, "EVENT," + what + " answer " + code + " " + reason);
        event("EVENT,EVENT," + what + " answer " + code + " " + reason.replace(",", " ") + detail.trim().replace("  ", " "));
        if (endpointType == TYPE_SUBSCRIBE && code >= 200 && code < 300)
        {
            String exp = r == null ? "" : r.get("Expires");
            if (exp.equals("0")) deletable = true;
        }
        else deletable = true;
    }

    /** A NOTIFY for message-summary (voicemail) becomes the MWI event. */
    static void reportNotify(MainThread mt, SipMessage msg)
    {
        String ev = msg.get("Event").toLowerCase();
        if (!ev.startsWith("message-summary")) return;
        String body = msg.body;
        boolean has = false;
        int count = 0;
        String account = "";
        for (String l : body.split("\r?\n"))
        {
            String t = l.trim();
            String lower = t.toLowerCase();
            if (lower.startsWith("messages-waiting:")) has = lower.contains("yes");
            else if (lower.startsWith("message-account:")) account = t.substring(t.indexOf(':') + 1).trim();
            else if (lower.startsWith("voice-message:"))
            {
                String v = t.substring(t.indexOf(':') + 1).trim();
                int sl = v.indexOf('/');
                count = SipMessage.num(sl > 0 ? v.substring(0, sl) : v.split(" ")[0], 0);
            }
        }
        String to = SipMessage.uriOf(msg.get("To"));
        mt.core.log(3, "EVENT,voicemail " + (has ? "has" : "no") + " messages (" + count + ") for " + to);
        mt.core.sendEvent("MWI," + has + "," + account.replace(",", " ") + "," + to + "," + count + "," + body.replace("\r", " ").replace("\n", " ").replace(",", " ").trim(), 0, 0);
    }

    // ---- requests from the peer

    void onRequest(SipMessage req, int transport, String host, int port, Object conn)
    {
        lastReceived = req;
        String m = req.method;
        if (endpointType == TYPE_CALL)
        {
            onCallRequest(req, transport, host, port, conn);
            return;
        }
        if (m.equals("NOTIFY"))
        {
            mainThread.reply(req, 200, "OK", transport, host, port, conn, null);
            reportNotify(mainThread, req);
            String state = req.get("Subscription-State").toLowerCase();
            if (state.startsWith("terminated")) deletable = true;
            return;
        }
        if (m.equals("ACK")) return;
        mainThread.reply(req, m.equals("OPTIONS") ? 200 : 481, m.equals("OPTIONS") ? "OK" : "Call/Transaction Does Not Exist", transport, host, port, conn, null);
    }

    /** A response to req with the dialog headers copied and, for a dialog, this side's tag. */
    static SipMessage responseTo(SipMessage req, int code, String reason, String toTag)
    {
        SipMessage r = new SipMessage();
        r.request = false;
        r.statusCode = code;
        r.reason = reason;
        for (String v : req.getAll("Via")) r.add("Via", v);
        r.add("From", req.get("From"));
        String to = req.get("To");
        if (SipMessage.tagOf(to).length() == 0 && code > 100) to += ";tag=" + (toTag != null && toTag.length() > 0 ? toTag : randomToken(10));
        r.add("To", to);
        r.add("Call-ID", req.get("Call-ID"));
        r.add("CSeq", req.get("CSeq"));
        r.add("User-Agent", "quarivia");
        return r;
    }

    // ---- events and logging

    void status(String text)
    {
        if (mainThread != null) mainThread.statusText = text;
        event(statusLine(text));
        if (engine != null && engine.mainWindow != null) engine.mainWindow.updateDisplay();
    }

    /** A STATUS notification line for this endpoint (the registration ones report line -1). */
    String statusLine(String text)
    {
        int line = endpointType == TYPE_CALL ? lineId : -1;
        int reg = attemptCount == 1 ? 2 : attemptCount == 2 ? 7 : attemptCount == 3 ? 6 : attemptCount == 0 ? 4 : 0;
        int incall = endpointType != TYPE_CALL ? 0 : callState2 >= 7 && callState2 < 15 ? 2 : callState2 > 0 && callState2 < 7 ? 1 : 0;
        int mute = muteState == 1 ? 3 : muteState == 2 ? 2 : muteState == 3 ? 4 : 0;
        int hold = endpointType == TYPE_CALL && callState2 >= 12 && callState2 < 15 ? (mediaDirection == 3 ? 4 : 2) : 0;
        String peer = endpointType == TYPE_CALL ? SipMessage.userOf(remoteUriStr) : "";
        int dir = endpointType == TYPE_CALL ? direction : 0;
        return "STATUS," + line + "," + text + "," + peer + "," + getUsername(true) + "," + dir + "," + remoteDisplay.replace(",", " ") + "," + (endpointType == TYPE_CALL ? callId : "") + ",1," + reg + "," + incall + "," + mute + "," + hold + ",0,0,,-1,-1,-1,-1,0,-1,-1";
    }

    void event(String line)
    {
        if (engine != null) engine.sendEvent(line, lineId, 0);
    }

    void onCallTimer(long now)
    {
    }

    void onCallTimeout(Tx tx)
    {
    }

    void onCallFailed(int code, String reason)
    {
    }

    void onInviteResponse(SipMessage r, Tx tx)
    {
    }

    void onOtherResponse(SipMessage r, String method)
    {
    }

    void onCallRequest(SipMessage req, int transport, String host, int port, Object conn)
    {
        mainThread.reply(req, 481, "Call/Transaction Does Not Exist", transport, host, port, conn, null);
    }

    static Endpoint incoming(MainThread mt, SipMessage req, int transport, String host, int port, Object conn)
    {
        return null;
    }

    void accept(int mediaMode)
    {
    }

    void reject(int code, String reason)
    {
    }

    void ignore()
    {
    }

    void hangup(String reason)
    {
    }

    void sendDtmf(String digits)
    {
    }

    /** The call's negotiated video (see videoSdp/startVideo): our port, the peer's address and port (0 none), payload (-1 none), codec, the peer's fmtp, direction (0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive). */
    int videoLocalPort = 0;

    String videoRemoteHost = "";

    int videoRemotePort = 0;

    int videoPayload = -1;

    String videoCodecName = "H264";

    String videoFmtp = "";

    int videoDirection = 0;

    /** True once an m=video line went out in this dialog (later offers keep it, with port 0 when video is off). */
    boolean videoOffered = false;

    /** The video session of the call (ffmpeg, ffplay and their relay), null until video is used. */
    VideoInterface videoSession;

    /** The port of the m=video line in the message's SDP, -1 without one. */
    static int videoPort(SipMessage m) {
        String[] v = m == null ? null : m.sdpMedia("video");
        return v == null || v.length < 2 ? -1 : SipMessage.num(v[1], -1);
    }

    /** The video codecs this phone sends and plays (ffmpeg encoders): rtpmap name to the codec's payload setting. */
    private int supportedVideoPayload(String name) {
        String n = name.toUpperCase();
        if (n.equals("H264")) return engine.h264Payload > 0 ? engine.h264Payload : 96;
        if (n.equals("VP8")) return engine.vp8Payload > 0 ? engine.vp8Payload : 97;
        return -1;
    }

    /** The rtpmap name ("H264") of a payload in the message's video section, "" none. */
    private static String videoRtpmap(SipMessage m, int pt) {
        boolean in = false;
        for (String l : m.sdpLines()) {
            if (l.startsWith("m=")) in = l.startsWith("m=video ");
            if (in && l.startsWith("a=rtpmap:" + pt + " ")) {
                String r = l.substring(l.indexOf(' ') + 1).trim();
                return r.indexOf('/') >= 0 ? r.substring(0, r.indexOf('/')) : r;
            }
        }
        return "";
    }

    /** An attribute of the message's video section (fmtp of pt, or a direction), "" none. */
    private static String videoLine(SipMessage m, String prefix) {
        boolean in = false;
        for (String l : m.sdpLines()) {
            if (l.startsWith("m=")) in = l.startsWith("m=video ");
            if (in && l.startsWith(prefix)) return l.substring(prefix.length()).trim();
        }
        return "";
    }

    /** True when the message's video section has that line. */
    private static boolean videoHas(SipMessage m, String line) {
        boolean in = false;
        for (String l : m.sdpLines()) {
            if (l.startsWith("m=")) in = l.startsWith("m=video ");
            if (in && l.equals(line)) return true;
        }
        return false;
    }

    /** The peer's address for video: the c= of its video section, else the session c=. */
    private static String videoHost(SipMessage m) {
        String session = "", media = "";
        boolean in = false, seenMedia = false;
        for (String l : m.sdpLines()) {
            if (l.startsWith("m=")) { in = l.startsWith("m=video "); seenMedia = true; }
            if (l.startsWith("c=")) {
                String[] c = l.substring(2).trim().split(" ");
                String a = c.length >= 3 ? c[2] : "";
                if (!seenMedia) session = a;
                else if (in) media = a;
            }
        }
        return media.length() > 0 ? media : session;
    }

    /**
     * The m=video section of our SDP (lines ending in CRLF, no c=). remoteOffer null: our offer, ""
     * when the call has no video (port 0 when video was offered before). remoteOffer given: our
     * answer to it, "" when it has no video, port 0 when we refuse (no video wanted or no codec we
     * have). The SIP side appends it after its m=audio section.
     */
    public String videoSdp(SipMessage remoteOffer) {
        try {
            int pt = -1;
            String name = "H264", fmtp = "";
            if (remoteOffer != null) {
                String[] m = remoteOffer.sdpMedia("video");
                if (m == null) return "";
                for (int i = 3; i < m.length && pt < 0; i++) {
                    int p = SipMessage.num(m[i], -1);
                    String n = videoRtpmap(remoteOffer, p);
                    if (n.length() > 0 && supportedVideoPayload(n) > 0) { pt = p; name = n; }
                }
                if (videoMode <= 0 || pt < 0 || SipMessage.num(m[1], 0) <= 0) {
                    videoOffered = true;
                    return "m=video 0 " + (m.length > 2 ? m[2] : "RTP/AVP") + " " + (m.length > 3 ? m[3] : "96") + "\r\n";
                }
                fmtp = videoLine(remoteOffer, "a=fmtp:" + pt + " ");
                videoFmtp = fmtp;
            } else {
                if (videoMode <= 0) return videoOffered ? "m=video 0 RTP/AVP " + PhoneEngine.formatInt(supportedVideoPayload("H264")) + "\r\n" : "";
                pt = videoPayload >= 0 ? videoPayload : supportedVideoPayload(videoCodecName);
                if (pt < 0) pt = supportedVideoPayload(name); else name = videoCodecName;
            }
            if (name.equalsIgnoreCase("H264") && (remoteOffer == null || fmtp.length() <= 0)) fmtp = (engine.videoProfileLevelId.length() > 0 ? "profile-level-id=" + engine.videoProfileLevelId : "profile-level-id=42e01f") + ";packetization-mode=1";
            if (videoRtpSocket == null || videoRtpSocket.socket == null) {
                TUDP socket = new TUDP(engine);
                socket.channelKind = TUDP.KIND_RTP;
                socket.endpoint = this;
                int want = engine.videoPort > 0 ? engine.videoPort : rtpLocalPort > 0 ? rtpLocalPort + 2 : 0;
                if (socket.Init(want) < 0 && (want == 0 || socket.Init(0) < 0)) {
                    engine.log(2, "ERROR,video: no rtp port");
                    return "";
                }
                videoRtpSocket = socket;
            }
            videoLocalPort = videoRtpSocket.localport;
            videoOffered = true;
            String dir = videoDirection == 1 ? "sendonly" : videoDirection == 2 ? "recvonly" : videoDirection == 3 ? "inactive" : "sendrecv";
            return "m=video " + PhoneEngine.formatInt(videoLocalPort) + " RTP/AVP " + PhoneEngine.formatInt(pt) + "\r\n"
                    + "a=rtpmap:" + PhoneEngine.formatInt(pt) + " " + name + "/90000\r\n"
                    + (fmtp.length() > 0 ? "a=fmtp:" + PhoneEngine.formatInt(pt) + " " + fmtp + "\r\n" : "")
                    + "a=" + dir + "\r\n";
        } catch (Throwable e) {
            engine.logError(2, "videoSdp", e);
            return "";
        }
    }

    /**
     * Starts the call's video from the peer's SDP (its answer to our offer, or its offer we
     * answered): when both sides have video, ffmpeg sends the camera (or the screen, videoMode 2)
     * and ffplay shows the peer, through MAsyncTask. Without video on either side it stops it.
     */
    public void startVideo(SipMessage remoteSdp, String reason) {
        try {
            String[] m = remoteSdp == null ? null : remoteSdp.sdpMedia("video");
            int port = m == null || m.length < 4 ? 0 : SipMessage.num(m[1], 0);
            if (videoMode <= 0 || port <= 0 || videoLocalPort <= 0) {
                videoRemotePort = 0;
                stopVideo(reason);
                return;
            }
            a_9 = remoteSdp;
            int pt = SipMessage.num(m[3], -1);
            String name = videoRtpmap(remoteSdp, pt);
            if (name.length() <= 0 || supportedVideoPayload(name) < 0) {
                engine.log(2, "WARNING,video: no common codec in " + remoteSdp.sdpLines());
                stopVideo(reason);
                return;
            }
            videoPayload = pt;
            videoCodecName = name.toUpperCase();
            String fmtp = videoLine(remoteSdp, "a=fmtp:" + pt + " ");
            if (fmtp.length() > 0) videoFmtp = fmtp;
            videoRemoteHost = videoHost(remoteSdp);
            videoRemotePort = port;
            int dir = 0;
            if (videoHas(remoteSdp, "a=sendonly")) dir = 2;
            if (videoHas(remoteSdp, "a=recvonly")) dir = 1;
            if (videoHas(remoteSdp, "a=inactive")) dir = 3;
            if (videoDirection != 0 && dir == 0) dir = videoDirection;
            VideoInterface s = getOrCreateVideoSession(140);
            s.recordType = videoMode == 2 ? 4 : 3;
            s.recordCodec = PhoneEngine.formatInt(pt) + " " + videoCodecName + "/90000";
            s.playbackCodec = s.recordCodec;
            s.launchTag = callId;
            s.getLocalPort();
            s.prepareSdp(this, 2, "", "play_call");
            engine.log(2, "EVENT,video started (" + reason + ") local " + PhoneEngine.formatInt(videoLocalPort) + " remote " + videoRemoteHost + ":" + PhoneEngine.formatInt(port) + " pt " + PhoneEngine.formatInt(pt) + " " + videoCodecName + " dir " + PhoneEngine.formatInt(dir) + " type " + s.modeName(s.recordType));
            if (dir == 0 || dir == 1) {
                if (s.getVideoState().state != 2) new MAsyncTask(engine, MAsyncTask.MATASK_START_FFMPEG, lineId, 0, this);
            } else if (s.getVideoState().state == 2) {
                new MAsyncTask(engine, MAsyncTask.MATASK_STOP_FFMPEG, lineId, 0, this);
            }
            if (dir == 0 || dir == 2) {
                if (s.playbackState != 2) new MAsyncTask(engine, MAsyncTask.MATASK_START_FFPLAY, lineId, 2, this);
            } else if (s.playbackState == 2) {
                s.stopPlayback(lineId, 2);
            }
        } catch (Throwable e) {
            engine.logError(2, "startVideo", e);
        }
    }

    /** Stops the call's ffmpeg and ffplay (hangup, hold, video removed); after the call also closes its video socket. */
    public void stopVideo(String reason) {
        VideoInterface s = videoSession;
        if (s != null) {
            int rec = s.getVideoState().state;
            if (rec > 0 && rec < 6) new MAsyncTask(engine, MAsyncTask.MATASK_STOP_FFMPEG, lineId, 0, this);
            if (s.playbackState > 0 && s.playbackState < 6) s.stopPlayback(lineId, 2);
            if (rec > 0 && rec < 6 || s.playbackState > 0 && s.playbackState < 6) engine.log(2, "EVENT,video stopped (" + reason + ")");
        }
        if (callState2 < 7 || callState2 >= 15) {
            if (s != null) s.close();
            TUDP v = videoRtpSocket;
            videoRtpSocket = null;
            if (v != null) v.Terminate();
        }
    }
}
