package quarivia;

import java.util.*;

/** One registration, call or dialog. */
public class Endpoint
{
    SipMessage remoteSdp;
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

    // ---- call identity getters

    public String getLocalPartyDisplayName(boolean withUser)
    {
        String d = displayName != null && displayName.length() > 0 ? displayName : getUsername(true);
        return withUser && !d.equals(getUsername(true)) ? d + " <" + getLocalUri() + ">" : d;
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

    /** The peer as "Display" <sip:uri>. */
    public String getOtherPartyFullDisplay()
    {
        return (remoteDisplay.length() > 0 ? "\"" + remoteDisplay + "\" " : "") + "<" + remoteUriStr + ">";
    }

    /** The peer's user (number); with fallback its display name or host when it has no user part. */
    public String getOtherPartyUsername(boolean fallback)
    {
        String u = SipMessage.userOf(remoteUriStr);
        if (u.length() == 0 && fallback) u = remoteDisplay.length() > 0 ? remoteDisplay : SipMessage.hostOf(remoteUriStr);
        return u;
    }

    /** RTP payload bytes sent (true) or received (false) so far. */
    public long getPayload(boolean sent)
    {
        ClientSession s = mediaSession;
        return s == null ? 0 : sent ? s.bytesOut : s.bytesIn;
    }

    /** The sample rate of the call's audio. */
    public int getRecordingRate(boolean local)
    {
        return rtpClockRate > 0 ? rtpClockRate : 8000;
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

    public String getRemoteUriString()
    {
        return remoteUriStr;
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
        SipMessage m = remoteSdp != null ? remoteSdp : lastInviteReceived;
        return m != null && videoPort(m) > 0 ? 2 : 0;
    }

    /**
     * True while the call is held (its one caller, HoldToggleListener, resumes such a call and holds
     * any other call in progress).
     */
    public boolean isInCall()
    {
        return callState2 >= 12 && callState2 < 15;
    }

    public void log(int level, String text)
    {
        if (engine != null && engine.logLevel >= level) engine.log(level, text);
    }

    public void logMessage(int level, String text)
    {
        log(level, text);
    }

    /** RTP of the call that arrived over the TLS connection (tunnelled media): decoded and played like RTP from the socket. */
    public boolean receivePacket(String host, int port, byte[] data, int len, int kind, Object from, boolean rtcp) {
        AudioPlayer player = mediaPlayer;
        if (player == null || !player.running || data == null || len < 12 || rtcp) return false;
        return player.receiveRtp(host, port, data, Math.min(len, data.length));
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
        if (siprec != null && siprec.peerEndpoint != this) return siprec.start();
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
            // the wideband coders of CodecEnDec (speex 16/32 kHz, G.722.1, the Opus voice types) run only at a codec mode above 0
            engine.codecMode = rtpClockRate >= 32000 ? 2 : rtpClockRate >= 16000 ? 1 : 0;
            AudioPlayer player = new AudioPlayer(engine, this);
            AudioRecorder recorder = new AudioRecorder(engine, this);
            mediaPlayer = player;
            mediaRecorder = recorder;
            engine.activeSessions++;
            if (!player.start() || !recorder.start()) {
                stopMedia("start failed");
                return 0;
            }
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

    /** The rate of the PCM the negotiated codec's coder takes and gives: its clock rate, but 8000 for Opus (its coder runs at 8 kHz under the 48 kHz clock). */
    int codecRate()
    {
        return rtpCodecName.equalsIgnoreCase("opus") || rtpClockRate <= 0 ? 8000 : rtpClockRate;
    }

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

    /** A SIPREC recording session (SiprecSession) kept out of the lines and calls: the client's, and the recorder's with siprec_srs_hide. */
    static final int TYPE_SIPREC = 7;

    /** A call, or a recording session that goes as one. */
    boolean isCall()
    {
        return endpointType == TYPE_CALL || endpointType == TYPE_SIPREC;
    }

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
        // 7 (transport=proxy) is TLS through the HTTP proxy
        if (t == 7) t = 2;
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
            // task 7: the SRV look-up (its result is cached by the engine)
            MAsyncTask t = new MAsyncTask(engine, MAsyncTask.MATASK_DNSLOOKUP_SRV, srvName(host), "");
            try
            {
                t.join(5000);
            }
            catch (InterruptedException e)
            {
            }
            String srv = srvName(host).equals(engine.lastSrvHost) ? engine.lastSrvResult : "";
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
            // a canceled proxy login fails as a 407: no retry until the next registration
            if (lp == -2) fail(407, "Proxy login canceled");
            else fail(0, "Server address unreachable");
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
        for (Tx tx : txs) if (tx.branch.equals(br) && tx.req.method.equals(resp.getCSeqMethod())) return true;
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
                // task 45: a server given by name is looked up again; a new address restarts the stack
                if (!isIp(serverHost) && !secondary) new MAsyncTask(engine, MAsyncTask.MATASK_DNSLOOKUP_G, serverHost, "");
                sendRegister(regExpires > 0 ? regExpires : registerInterval, "refresh");
            }
            if (retryAt > 0 && now >= retryAt && attemptCount == 2)
            {
                retryAt = 0;
                reRegister("retry");
            }
        }
        if (isCall()) onCallTimer(now);
        if ((endpointType == TYPE_REQUEST || endpointType == TYPE_SUBSCRIBE) && txs.isEmpty() && attemptCount >= 1 && endpointType == TYPE_REQUEST) deletable = true;
    }

    void onTimeout(Tx tx)
    {
        String m = tx.req.method;
        log(3, "WARNING,sip no answer to " + m + " from " + destHost + ":" + destPort);
        if (m.equals("REGISTER")) fail(408, "No response from server");
        else if (endpointType == TYPE_REQUEST || endpointType == TYPE_SUBSCRIBE) reportAnswer(408, "Request Timeout", null);
        else if (isCall()) onCallTimeout(tx);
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
        // a registration at the push gateway (accountKind set by Account.toEndpoint) carries the client id (RFC 8599)
        m.add("Contact", "<" + contactUri() + (accountKind > 0 ? ";pn-provider=fcm;pn-prid=" + PhoneEngine.fcmClientId : "") + ">;expires=" + expires);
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
            if (!secondary) engine.accountReady = true;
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
            if (isCall()) onCallFailed(code, reason);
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
        String method = r.getCSeqMethod();
        Tx tx = null;
        for (Tx t : txs)
        {
            // a CANCEL shares the branch of its INVITE: the CSeq method tells them apart
            if (t.branch.equals(br) && t.req.method.equals(method))
            {
                tx = t;
                break;
            }
        }
        lastReceived = r;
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
            if (authenticate(tx.req, r))
            {
                if (method.equals("INVITE"))
                {
                    sendAck(r, tx);
                    if (tx == inviteTx) inviteTx = txs.get(txs.size() - 1);
                }
                return;
            }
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
        if (ch.length() == 0 || (authTries >= 1 && !stale) || authTries >= 3 || (password.length() == 0 && authPassword.length() == 0 && engine.md5.length() == 0)) return false;
        authTries++;
        String realm = SipMessage.authParam(ch, "realm");
        String nonce = SipMessage.authParam(ch, "nonce");
        String opaque = SipMessage.authParam(ch, "opaque");
        String qop = SipMessage.authParam(ch, "qop");
        String algorithm = SipMessage.authParam(ch, "algorithm");
        String pwd = password.length() > 0 ? password : authPassword;
        String user = authName();
        String uri = req.requestUri;
        String cnonce = randomToken(12);
        String nc = "00000001";
        boolean useQop = qop.length() > 0 && java.util.Arrays.asList(qop.split(",")).stream().anyMatch(q -> q.trim().equals("auth"));
        // without a password: the ready HA1 of the setting md5 (API_SetCredentialsMD5)
        String resp = pwd.length() > 0 ? digestResponse(user, realm, pwd, req.method, uri, nonce, useQop ? nc : "", cnonce) : digestResponse(engine.md5, req.method, uri, nonce, useQop ? nc : "", cnonce);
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
        if (endpointType == TYPE_SUBSCRIBE && code >= 200 && code < 300 && r != null && remoteTag.length() == 0)
        {
            // the subscription's dialog: its refresh and its end (expires 0) go inside it
            remoteTag = SipMessage.tagOf(r.get("To"));
            if (r.get("Contact").length() > 0) remoteTarget = SipMessage.uriOf(r.getAll("Contact").get(0));
            routeSet.clear();
            List<String> rr = r.getAll("Record-Route");
            for (int i = rr.size() - 1; i >= 0; i--) routeSet.add(rr.get(i));
        }
        if (answerHandler != null && answerHandler.onAnswer(this, code, reason, r)) return;
        if (attemptCount >= 1) return;
        attemptCount = 1;
        String what = requestPurpose.length() > 0 ? requestPurpose : "request";
        String detail = r == null ? "" : r.get("Allow").replace(",", " ").replace("  ", " ").trim();
        log(3, "EVENT," + what + " answer " + code + " " + reason);
        event("EVENT,EVENT," + what + " answer " + code + " " + reason.replace(",", " ") + (detail.length() > 0 ? " " + detail : ""));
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
        if (!ev.startsWith("message-summary"))
        {
            mt.core.messaging().onNotify(msg);
            return;
        }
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
        if (isCall())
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
        if (endpointType == TYPE_SIPREC) return;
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
        return "STATUS," + line + "," + text + "," + peer + "," + getUsername(true) + "," + dir + "," + remoteDisplay.replace(",", " ") + "," + (endpointType == TYPE_CALL ? callId : "") + ",1," + reg + "," + incall + "," + mute + "," + hold + ",0,0,,-1,-1,-1,-1," + (videoMode > 0 && videoDirection > 0 ? videoDirection + 1 : 0) + ",-1,-1";
    }

    void event(String line)
    {
        if (engine != null) engine.sendEvent(line, lineId, 0);
    }

    void onCallTimer(long now)
    {
        if (pendingOk != null)
        {
            if (now >= okDeadline)
            {
                pendingOk = null;
                log(2, "WARNING,no ACK for the answer on line " + lineId);
                hangup("no ACK");
            }
            else if (now >= okNext)
            {
                mainThread.sendResponse(pendingOk, inviteReq, sigTransport, inviteHost, invitePort, null, this);
                okInterval = Math.min(okInterval * 2, 4000);
                okNext = now + okInterval;
            }
        }
        if (callState2 >= 16 && deleteAt > 0 && now >= deleteAt) deletable = true;
    }

    void onCallTimeout(Tx tx)
    {
        String m = tx.req.method;
        if (m.equals("INVITE") && callState2 < 7)
        {
            ring(false, true);
            onCallFailed(408, "No answer");
        }
        else if (m.equals("BYE") || m.equals("CANCEL"))
        {
            finished(discReason.length() > 0 ? discReason : "hangup", 408);
        }
    }

    void onCallFailed(int code, String reason)
    {
        if (callState2 >= 16) return;
        if (referredFrom != null)
        {
            referredFrom.notifyRefer("SIP/2.0 " + code + " " + reason);
            referredFrom = null;
        }
        if (discCode == 0) discCode = code;
        if (discReason.length() == 0) discReason = reason;
        if (discParty == 0) discParty = code == 408 ? 3 : 2;
        log(2, "EVENT,call on line " + lineId + " failed: " + code + " " + reason);
        finished(reason, code);
    }

    void onInviteResponse(SipMessage r, Tx tx)
    {
        int code = r.statusCode;
        boolean reInvite = connectTime > 0;
        if (code < 200)
        {
            if (code > 100 && remoteTag.length() == 0) remoteTag = SipMessage.tagOf(r.get("To"));
            if (cancelPending && tx != null)
            {
                sendCancel(tx);
                return;
            }
            if (!reInvite && code >= 180 && callState2 < 4)
            {
                callState2 = 4;
                callState = 4;
                status("Ringing");
                if (r.body.indexOf("m=audio") >= 0 && takeRemoteSdp(r, false)) startMedia(0, "early media");
                else ring(true, true);
            }
            else if (!reInvite && code == 100 && callState2 < 3)
            {
                callState2 = 3;
                callState = 3;
            }
            return;
        }
        if (code >= 300)
        {
            sendAck(r, tx);
            if (reInvite)
            {
                log(3, "WARNING,re-INVITE refused: " + code + " " + r.reason);
                return;
            }
            if (code < 400 && redirects < 3 && r.get("Contact").length() > 0 && PhoneEngine.allowCallRedirect >= 0)
            {
                redirects++;
                remoteTarget = SipMessage.uriOf(r.getAll("Contact").get(0));
                remoteUriStr = remoteTarget;
                remoteTag = "";
                log(2, "EVENT,call redirected to " + remoteTarget);
                sendInvite();
                return;
            }
            ring(false, true);
            onCallFailed(code, r.reason);
            return;
        }
        // 2xx: the dialog is set up (or the re-INVITE taken)
        boolean retransmission = tx == null;
        if (remoteTag.length() == 0 || !reInvite) remoteTag = SipMessage.tagOf(r.get("To"));
        if (r.get("Contact").length() > 0) remoteTarget = SipMessage.uriOf(r.getAll("Contact").get(0));
        if (!reInvite && !retransmission)
        {
            routeSet.clear();
            java.util.List<String> rr = r.getAll("Record-Route");
            for (int i = rr.size() - 1; i >= 0; i--) routeSet.add(rr.get(i));
        }
        sendAck(r, null);
        if (retransmission) return;
        inviteTx = null;
        remoteDisplay = SipMessage.displayOf(r.get("To"));
        if (cancelPending || callState2 == 15)
        {
            cancelPending = false;
            callState2 = 7;
            hangup("cancelled");
            return;
        }
        ring(false, true);
        if (!takeRemoteSdp(r, false))
        {
            log(2, "ERROR,call: no common codec in the answer");
            hangup("no codec");
            return;
        }
        connected(reInvite ? "re-INVITE answered" : "answered");
    }

    void onOtherResponse(SipMessage r, String method)
    {
        int code = r.statusCode;
        if (code < 200) return;
        if (method.equals("BYE"))
        {
            finished(discReason.length() > 0 ? discReason : "hangup", code);
        }
        else if (method.equals("REFER"))
        {
            if (code >= 300)
            {
                log(2, "WARNING,transfer refused: " + code + " " + r.reason);
                event("EVENT,WARNING,transfer to " + transferTarget + " failed " + code);
                transferTarget = "";
            }
        }
        else if (method.equals("INFO") || method.equals("MESSAGE"))
        {
            boolean ussd = r.getCSeqMethod().equals("INFO") && lastUssd;
            if (ussd) event("USSD," + lineId + "," + (code < 300 ? 1 : 0) + "," + code + " " + r.reason);
            else event("INFO," + (code < 300 ? "OK" : "ERROR") + "," + lineId + "," + SipMessage.userOf(remoteUriStr) + "," + code + " " + r.reason);
        }
    }

    // ---- calls: requests from the peer

    void onCallRequest(SipMessage req, int transport, String host, int port, Object conn)
    {
        String m = req.method;
        if (m.equals("ACK"))
        {
            pendingOk = null;
            if (callState2 == 6)
            {
                callState2 = mediaRunning() ? 8 : 7;
                callState = callState2;
            }
            if (req.body.indexOf("m=audio") >= 0 && takeRemoteSdp(req, false)) connected("ack");
            return;
        }
        if (m.equals("CANCEL"))
        {
            mainThread.reply(req, 200, "OK", transport, host, port, conn, null);
            if (callState2 == 5)
            {
                respond(487, "Request Terminated", null);
                ring(false, false);
                discParty = 2;
                finished("cancelled", 487);
            }
            return;
        }
        if (m.equals("INVITE") && inviteReq != null && req.getCSeq() == inviteReq.getCSeq() && callState2 <= 6)
        {
            // a retransmission of the INVITE: answer again
            if (pendingOk != null) mainThread.sendResponse(pendingOk, req, transport, host, port, conn instanceof TUDP ? null : conn, this);
            else respond(180, "Ringing", null);
            return;
        }
        int cs = req.getCSeq();
        if (remoteCseq >= 0 && cs <= remoteCseq && !m.equals("ACK"))
        {
            if (cs < remoteCseq) mainThread.reply(req, 500, "Server Internal Error", transport, host, port, conn, null);
            return;
        }
        remoteCseq = cs;
        lastReceived = req;
        SipMessage ok = responseTo(req, 200, "OK", localTag);
        switch (m)
        {
            case "BYE":
                mainThread.sendResponse(ok, req, transport, host, port, conn instanceof TUDP ? null : conn, this);
                discParty = 2;
                String why = SipMessage.paramOf(req.get("Reason"), "text");
                log(2, "EVENT,peer hung up line " + lineId);
                finished(why.length() > 0 ? why : "remote hangup", 200);
                return;
            case "INVITE":
                onReInvite(req, transport, host, port, conn);
                return;
            case "INFO":
                mainThread.sendResponse(ok, req, transport, host, port, conn instanceof TUDP ? null : conn, this);
                onInfo(req);
                return;
            case "REFER":
                onRefer(req, transport, host, port, conn);
                return;
            case "NOTIFY":
                mainThread.sendResponse(ok, req, transport, host, port, conn instanceof TUDP ? null : conn, this);
                onTransferNotify(req);
                return;
            case "MESSAGE":
            case "OPTIONS":
            case "UPDATE":
                mainThread.sendResponse(ok, req, transport, host, port, conn instanceof TUDP ? null : conn, this);
                if (m.equals("MESSAGE")) engine.messaging().onMessage(req, lineId);
                return;
            default:
                mainThread.reply(req, 405, "Method Not Allowed", transport, host, port, conn, "Allow: " + ALLOW);
        }
    }

    // ---- calls: incoming

    /** An INVITE that starts a new dialog: a call endpoint on a free line, 180 Ringing, ring tone and popup. */
    static Endpoint incoming(MainThread mt, SipMessage req, int transport, String host, int port, Object conn)
    {
        PhoneEngine engine = mt.core;
        int wanted = engine.mainWindow != null && engine.mainWindow.activeLine > 0 && mt.GetEPWithCall(engine.mainWindow.activeLine, false) == null ? engine.mainWindow.activeLine : -1;
        int line = mt.freeLine(wanted);
        if (line < 0) return null;
        Endpoint reg = mt.GetEpRegister();
        Endpoint ep = new Endpoint(TYPE_CALL, null, mt, reg != null ? reg.serverAddress : "", reg != null ? reg.accountUser : "", reg != null ? reg.password : "", 1);
        if (reg != null) ep.copyAccount(reg);
        ep.lineId = line;
        ep.direction = 2;
        ep.callId = req.get("Call-ID");
        ep.remoteTag = SipMessage.tagOf(req.get("From"));
        ep.remoteUriStr = SipMessage.uriOf(req.get("From"));
        ep.remoteDisplay = SipMessage.displayOf(req.get("From"));
        ep.localUriStr = SipMessage.uriOf(req.get("To"));
        ep.remoteTarget = req.get("Contact").length() > 0 ? SipMessage.uriOf(req.getAll("Contact").get(0)) : ep.remoteUriStr;
        for (String rr : req.getAll("Record-Route")) ep.routeSet.add(rr);
        ep.cseq = (int) (System.nanoTime() & 0xfff) + 1;
        ep.remoteCseq = req.getCSeq();
        ep.sigTransport = transport;
        ep.destConn = conn instanceof TUDP ? null : conn;
        ep.destHost = host;
        ep.destPort = port;
        ep.localIp = transport == 4 ? ep.wsHost() : mt.localAddressFor(host);
        ep.localPort = conn instanceof TTCP ? ((TTCP) conn).localport : conn instanceof TTLS ? ((TTLS) conn).localport : conn instanceof TCPServerClient ? engine.listenPort : mt.udp != null ? mt.udp.localport : 0;
        ep.inviteReq = req;
        ep.inviteConn = conn;
        ep.inviteHost = host;
        ep.invitePort = port;
        ep.lastInviteReceived = req;
        ep.lastReceived = req;
        ep.setupTime = System.currentTimeMillis();
        ep.record = new CallRecord();
        ep.record.peer = ep;
        ep.record.uri = ep.remoteUriStr;
        ep.record.displayName = ep.remoteDisplay;
        mt.AddToEpList(ep);
        if (req.body.indexOf("m=audio") >= 0 && !ep.takeRemoteSdp(req, true))
        {
            ep.respond(488, "Not Acceptable Here", null);
            ep.deletable = true;
            return ep;
        }
        if (req.body.indexOf("m=video") >= 0 && ep.videoMode <= 0) ep.videoMode = -1;
        if (SiprecSession.take(ep, req)) return ep;
        ep.respond(180, "Ringing", null);
        ep.callState2 = 5;
        ep.callState = 5;
        mt.core.log(2, "EVENT,incoming call on line " + line + " from " + ep.remoteUriStr);
        ep.status("Ringing");
        ep.event("LINE," + line);
        if (engine.autoAnswer)
        {
            ep.accept(-1);
            return ep;
        }
        if (mt.GetEpInCall(false) != null) engine.playEventTone(engine.playToneCallWait, 21, line);
        ep.ring(true, false);
        ep.showPopup();
        return ep;
    }

    /** Answers the incoming call (mediaMode 1: with video): 200 OK with the SDP answer, then the media. */
    void accept(int mediaMode)
    {
        if (callState2 != 5 || inviteReq == null) return;
        ring(false, false);
        hidePopup();
        if (mediaMode > 0 && videoMode < 0) videoMode = 1;
        if (videoMode < 0) videoMode = 0;
        if (!openRtp())
        {
            reject(500, "No RTP port");
            return;
        }
        String sdp;
        if (inviteReq.body.indexOf("m=audio") >= 0)
        {
            java.util.ArrayList<String[]> one = new java.util.ArrayList<String[]>();
            for (String[] c : offerCodecs())
            {
                if (c[3].split("/")[0].equalsIgnoreCase(rtpCodecName) && SipMessage.num(c[2], 8000) == rtpClockRate) one.add(c);
            }
            if (one.isEmpty()) one.add(codecByName(rtpCodecName));
            sdp = buildSdp(one, dtmfPayload, directionName(mediaDirection));
        }
        else sdp = offerSdp("sendrecv") + videoOffer();
        if (inviteReq.body.indexOf("m=audio") >= 0) sdp += videoAnswer(inviteReq);
        if (siprec != null) sdp = siprec.sdp("recvonly");
        respond(200, "OK", sdp);
        callState2 = 6;
        callState = 6;
        log(2, "EVENT,call accepted on line " + lineId);
        connected("accepted");
    }

    /** Declines the incoming call with code (486 Busy Here unless given). */
    void reject(int code, String reason)
    {
        if (callState2 != 5) return;
        ring(false, false);
        hidePopup();
        respond(code, code == 486 ? "Busy Here" : code == 603 ? "Decline" : reason, null);
        discParty = 1;
        discCode = code;
        discReason = reason;
        finished(reason, code);
    }

    /** Stops ringing and the popup; the call is left unanswered until the caller gives up. */
    void ignore()
    {
        if (callState2 != 5) return;
        ignored = true;
        ring(false, false);
        hidePopup();
        log(3, "EVENT,incoming call on line " + lineId + " ignored");
        event("EVENT,EVENT,call ignored on line " + lineId);
    }

    /** Hangs up: CANCEL before an answer, a refusal of a ringing incoming call, BYE in a call. */
    void hangup(String reason)
    {
        if (callState2 >= 15 || callState2 == 0) return;
        discParty = discParty == 0 ? 1 : discParty;
        discReason = reason;
        if (direction == 2 && callState2 == 5)
        {
            reject(SipMessage.num(reason, 0) >= 400 ? SipMessage.num(reason, 486) : 486, reason);
            return;
        }
        if (direction == 1 && callState2 < 7)
        {
            ring(false, true);
            Tx tx = inviteTx;
            status("Finishing");
            if (tx != null && tx.provisional)
            {
                callState2 = 15;
                callState = 15;
                sendCancel(tx);
            }
            else if (tx != null && !tx.done) cancelPending = true;
            else finished(reason, 0);
            return;
        }
        stopMedia("hangup");
        stopVideoIfAny("hangup");
        callState2 = 15;
        callState = 15;
        status("Finishing");
        SipMessage bye = newRequest("BYE", remoteTarget);
        if (reason != null && reason.length() > 0) bye.add("Reason", "SIP;cause=200;text=\"" + reason.replace("\"", "") + "\"");
        log(2, "EVENT,hangup line " + lineId + " (" + reason + ")");
        sendRequest(bye);
    }

    /** DTMF digits as the dtmfmode setting says (RFC 2833 through the media, SIP INFO, or in-band). */
    void sendDtmf(String digits)
    {
        if (callState2 < 7 || callState2 >= 15) return;
        for (char d : digits.toCharArray())
        {
            if ("0123456789*#ABCDabcd".indexOf(d) < 0) continue;
            int mode = dtmfMode();
            boolean done = false;
            if (mode == 2 || mode == 4 || (mode == 0 && dtmfPayload >= 0)) done = sendDtmfRtp(d);
            if (mode == 3) done = sendDtmfInband(d);
            if (mode == 1 || mode == 4 || !done)
            {
                SipMessage info = newRequest("INFO", remoteTarget);
                info.add("Content-Type", "application/dtmf-relay");
                info.body = "Signal=" + d + "\r\nDuration=" + (engine.dtmfDuration > 0 ? engine.dtmfDuration : 160) + "\r\n";
                lastUssd = false;
                sendRequest(info);
            }
            log(3, "EVENT,sent DTMF " + d + " on line " + lineId);
            engine.playEventTone(engine.playToneDtmf, "0123456789*#ABCD".indexOf(Character.toUpperCase(d)), lineId);
        }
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

    /** The video codecs this phone sends and plays (ffmpeg encoders): rtpmap name to the codec's payload setting, -1 when the settings do not allow it. */
    private int supportedVideoPayload(String name) {
        for (String n : videoCodecs()) if (engine.resolveCodecId(n) == engine.resolveCodecId(name)) return engine.resolvePayloadType(n);
        return -1;
    }

    /**
     * The video codecs the settings allow, in their order: the preferred one (prefvcodec), the
     * codec setting (vcodec, default H264,VP8), then those whose switch (use_h264, use_vp8,
     * use_vp9, use_h263) is 1; a switch at 0 leaves its codec out.
     */
    java.util.List<String> videoCodecs() {
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        String list = PhoneEngine.videoCodecSetting == null || PhoneEngine.videoCodecSetting.trim().length() == 0 ? "H264,VP8" : PhoneEngine.videoCodecSetting;
        String pref = PhoneEngine.prefVideoCodecSetting == null ? "" : PhoneEngine.prefVideoCodecSetting.trim();
        list = pref + "," + list + (engine.useH264 == 1 ? ",H264" : "") + (engine.useVp8 == 1 ? ",VP8" : "") + (engine.useVp9 == 1 ? ",VP9" : "") + (engine.useH263 == 1 ? ",H263" : "");
        for (String n : list.toUpperCase().split("[,; ]+")) {
            int id = engine.resolveCodecId(n);
            int on = id == -1020 ? engine.useH264 : id == -1025 ? engine.useVp8 : id == -1028 ? engine.useVp9 : id == -1022 ? engine.useH263 : 0;
            if (on != 0 && !out.contains(n)) out.add(n);
        }
        return out;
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
            // the payloads and rtpmap names of our m=video line
            java.util.ArrayList<Integer> pts = new java.util.ArrayList<Integer>();
            java.util.ArrayList<String> names = new java.util.ArrayList<String>();
            String fmtp = "";
            if (remoteOffer != null) {
                String[] m = remoteOffer.sdpMedia("video");
                if (m == null) return "";
                if (videoMode <= 0 && engine.videoAutoAccept > 0) videoMode = 1;
                // our first codec the offer has
                for (String n : videoCodecs()) {
                    for (int i = 3; i < m.length && pts.isEmpty(); i++) {
                        int p = SipMessage.num(m[i], -1);
                        String r = videoRtpmap(remoteOffer, p);
                        if (r.length() > 0 && engine.resolveCodecId(r) == engine.resolveCodecId(n)) { pts.add(p); names.add(r); }
                    }
                }
                if (videoMode <= 0 || pts.isEmpty() || SipMessage.num(m[1], 0) <= 0) {
                    videoOffered = true;
                    return "m=video 0 " + (m.length > 2 ? m[2] : "RTP/AVP") + " " + (m.length > 3 ? m[3] : "96") + "\r\n";
                }
                fmtp = videoLine(remoteOffer, "a=fmtp:" + pts.get(0) + " ");
                videoFmtp = fmtp;
            } else {
                if (videoPayload >= 0) { pts.add(videoPayload); names.add(videoCodecName); }
                else for (String n : videoCodecs()) { pts.add(engine.resolvePayloadType(n)); names.add(n); }
                if (videoMode <= 0 || pts.isEmpty()) return videoOffered ? "m=video 0 RTP/AVP " + (pts.isEmpty() ? "96" : PhoneEngine.formatInt(pts.get(0))) + "\r\n" : "";
            }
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
            StringBuilder sb = new StringBuilder("m=video " + PhoneEngine.formatInt(videoLocalPort) + " RTP/AVP");
            for (int pt : pts) sb.append(' ').append(PhoneEngine.formatInt(pt));
            sb.append("\r\n");
            for (int i = 0; i < pts.size(); i++) {
                String pt = PhoneEngine.formatInt(pts.get(i)), f = fmtp;
                if (names.get(i).equalsIgnoreCase("H264") && f.length() <= 0) f = (engine.videoProfileLevelId.length() > 0 ? "profile-level-id=" + engine.videoProfileLevelId : "profile-level-id=42e01f") + ";packetization-mode=1";
                sb.append("a=rtpmap:" + pt + " " + names.get(i) + "/90000\r\n" + (f.length() > 0 ? "a=fmtp:" + pt + " " + f + "\r\n" : ""));
            }
            return sb + "a=" + dir + "\r\n";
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
            this.remoteSdp = remoteSdp;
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
            // the stream preview shows what the call's ffmpeg sends
            if (rec > 0 && rec < 6 && engine.previewStreamState > 0 && engine.previewStreamState < 6) s.stopPlayback(lineId, 6);
            if (rec > 0 && rec < 6 || s.playbackState > 0 && s.playbackState < 6) engine.log(2, "EVENT,video stopped (" + reason + ")");
        }
        if (callState2 < 7 || callState2 >= 15) {
            if (s != null) s.close();
            TUDP v = videoRtpSocket;
            videoRtpSocket = null;
            if (v != null) v.Terminate();
        }
    }

    // ---- calls: state
    /** When the call was set up, connected and ended (ms), for the call record. */
    long setupTime = 0;

    long connectTime = 0;

    long endTime = 0;

    /** 1 we hung up, 2 the peer did, 3 time-out (the CDR's disconnecting party). */
    int discParty = 0;

    int discCode = 0;

    String discReason = "";

    /** The outgoing INVITE in flight (for CANCEL) and a hang-up wanted before any answer came. */
    Tx inviteTx;

    boolean cancelPending = false;

    int redirects = 0;

    /** The last 2xx we sent to an INVITE: retransmitted over UDP until the ACK comes. */
    SipMessage pendingOk;

    long okNext = 0;

    long okInterval = 500;

    long okDeadline = 0;

    /** Where the incoming INVITE came from and its request (to answer it). */
    SipMessage inviteReq;

    Object inviteConn;

    String inviteHost = "";

    int invitePort = 0;

    /** Hold: 0 none, 1 we hold, 2 the peer holds, 3 both. */
    int holdState = 0;

    /** Transfer in progress (REFER sent) and the conference this call belongs to (0: none). */
    String transferTarget = "";

    int conferenceId = 0;

    /** ED-137 push-to-talk state of this call and its PTT id (the media puts them in the RTP header extension). */
    int pttState = 0;

    int pttIdValue = 0;

    /** SIP headers and SDP lines added to this call's INVITE (API_SetSIPHeader / API_SetSDPField). */
    String extraHeaders = "";

    String extraSdp = "";

    /** The SDP version of o= (raised with each new offer or answer). */
    int sdpVersion = 1;

    long sdpSession = 0;

    /** The call record written when the call ends. */
    CallRecord record;

    boolean ignored = false;

    IncomingCallFrame popup;

    static final String[][] CODECS = {
        {"PCMU", "0", "8000", "PCMU/8000"}, {"PCMA", "8", "8000", "PCMA/8000"}, {"GSM", "3", "8000", "GSM/8000"},
        {"G729", "18", "8000", "G729/8000"}, {"iLBC", "97", "8000", "iLBC/8000"}, {"speex", "104", "8000", "speex/8000"},
        {"speexwb", "105", "16000", "speex/16000"}, {"speexuwb", "106", "32000", "speex/32000"}, {"opus", "110", "48000", "opus/48000/2"},
        {"G7221", "114", "16000", "G7221/16000"}, {"G7221-32", "115", "32000", "G7221/32000"}};

    /** The payload number this phone uses for a codec of the table (the engine's configured one for the dynamic ones). */
    int payloadOf(String[] c)
    {
        int pt = SipMessage.num(c[1], -1);
        int conf = 0;
        switch (c[0])
        {
            case "iLBC": conf = engine.extraCodecPayloadType; break;
            case "speex": conf = engine.frameCodec8kPayloadType; break;
            case "opus": conf = engine.opusMainPayloadType; break;
            case "G7221": conf = engine.wb16kPayloadType; break;
            default: break;
        }
        return conf > 0 ? conf : pt;
    }

    static String[] codecByName(String name)
    {
        String n = name.trim().toLowerCase();
        if (n.equals("g711u") || n.equals("ulaw") || n.equals("pcmu") || n.equals("g711")) n = "pcmu";
        if (n.equals("g711a") || n.equals("alaw")) n = "pcma";
        if (n.equals("g.729") || n.equals("g729a")) n = "g729";
        for (String[] c : CODECS)
        {
            if (c[0].equalsIgnoreCase(n) || c[1].equals(n)) return c;
        }
        return null;
    }

    /**
     * The codecs this phone offers, in order: the codec setting (names or payload numbers,
     * default PCMU,PCMA) with the preferred codec first, then those whose switch is 1; codecs
     * whose switch is 0 or whose coder cannot be loaded here are left out.
     */
    java.util.List<String[]> offerCodecs()
    {
        java.util.ArrayList<String[]> out = new java.util.ArrayList<String[]>();
        String list = PhoneEngine.codecSetting == null || PhoneEngine.codecSetting.trim().length() == 0 ? "PCMU,PCMA" : PhoneEngine.codecSetting;
        String pref = PhoneEngine.prefCodecSetting == null ? "" : PhoneEngine.prefCodecSetting.trim();
        if (pref.length() > 0) list = pref + "," + list;
        for (String[] c : CODECS) if (codecSwitch(c[0]) == 1) list += "," + c[0];
        for (String n : list.split("[,; ]+"))
        {
            String[] c = n.length() == 0 ? null : codecByName(n);
            if (c == null || out.contains(c) || codecSwitch(c[0]) == 0) continue;
            String[] enc = c[3].split("/");
            if (!c[0].startsWith("PCM") && !engine.isCodecLoadable(enc[0], SipMessage.num(enc[1], 8000))) continue;
            out.add(c);
        }
        if (out.isEmpty()) out.add(CODECS[0]);
        return out;
    }

    /** The switch of a codec of the table (use_pcmu, use_gsm, ...; any of the use_opus* for Opus): 0 off, 1 on, -1 not set. */
    int codecSwitch(String name)
    {
        switch (name)
        {
            case "PCMU": return engine.usePcmu;
            case "PCMA": return engine.usePcma;
            case "GSM": return engine.useGsm;
            case "G729": return engine.useG729;
            case "iLBC": return engine.useIlbc;
            case "speex": return engine.useSpeex;
            case "speexwb": return engine.useSpeexWb;
            case "speexuwb": return engine.useSpeexUwb;
            case "opus": return Math.max(Math.max(engine.useOpus, engine.useOpusNb), Math.max(engine.useOpusSwb, engine.useOpusUwb));
            case "G7221": return engine.useG7221;
            case "G7221-32": return engine.useG7221Uwb;
            default: return -1;
        }
    }

    /** DTMF mode: 0 auto (RFC 2833 when the peer takes it, else INFO), 1 SIP INFO, 2 RFC 2833, 3 in-band, 4 INFO and RFC 2833. */
    int dtmfMode()
    {
        return engine.dtmfMode;
    }

    /** The address this phone's media is reached at (WebSocket's made-up host does not carry RTP). */
    String sdpIp()
    {
        return sigTransport == 4 || localIp.length() == 0 || localIp.endsWith(".invalid") ? mainThread.localAddressFor(destHost.length() > 0 ? destHost : "127.0.0.1") : localIp;
    }

    /** Opens the call's RTP socket (rtpport setting, else any even-numbered port) before the SDP is built. */
    boolean openRtp()
    {
        if (rtpSocket != null && rtpSocket.socket != null) return true;
        TUDP s = new TUDP(engine);
        s.channelKind = TUDP.KIND_RTP;
        s.endpoint = this;
        int want = engine.rtpPort > 0 ? engine.rtpPort + 2 * Math.max(lineId - 1, 0) : 0;
        if (s.Init(want) < 0 && s.Init(0) < 0) return false;
        rtpSocket = s;
        rtpLocalPort = s.localport;
        return true;
    }

    /** An SDP offer (codecs null) or answer (the chosen codec) for the audio stream with the given direction. */
    String buildSdp(java.util.List<String[]> codecs, int dtmfPt, String direction)
    {
        if (sdpSession == 0) sdpSession = System.currentTimeMillis() / 1000;
        String ip = sdpIp();
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=quarivia ").append(sdpSession).append(' ').append(sdpVersion++).append(" IN IP4 ").append(ip).append("\r\n");
        sb.append("s=").append(engine.sdpSessionName != null && engine.sdpSessionName.length() > 0 ? engine.sdpSessionName : "quarivia").append("\r\n");
        sb.append("c=IN IP4 ").append(ip).append("\r\n");
        sb.append("t=0 0\r\n");
        sb.append("m=audio ").append(rtpLocalPort).append(" RTP/AVP");
        for (String[] c : codecs) sb.append(' ').append(payloadOf(c));
        if (dtmfPt >= 0) sb.append(' ').append(dtmfPt);
        sb.append("\r\n");
        for (String[] c : codecs)
        {
            sb.append("a=rtpmap:").append(payloadOf(c)).append(' ').append(c[3]).append("\r\n");
            if (c[0].equals("iLBC")) sb.append("a=fmtp:").append(payloadOf(c)).append(" mode=20\r\n");
        }
        if (dtmfPt >= 0) sb.append("a=rtpmap:").append(dtmfPt).append(" telephone-event/8000\r\na=fmtp:").append(dtmfPt).append(" 0-15\r\n");
        sb.append("a=ptime:").append(rtpPtime > 0 ? rtpPtime : 20).append("\r\n");
        if (engine.ed137 > 0) sb.append("a=type:radio-txrx\r\na=txrxmode:TxRx\r\n");
        sb.append("a=").append(direction).append("\r\n");
        String extra = (engine.customSdpField == null ? "" : engine.customSdpField) + extraSdp;
        for (String l : extra.split("\r?\n|\\|"))
        {
            if (l.trim().length() > 2 && l.charAt(1) == '=') sb.append(l.trim()).append("\r\n");
        }
        return sb.toString();
    }

    String offerSdp(String direction)
    {
        int dtmfPt = dtmfMode() == 1 || dtmfMode() == 3 ? -1 : (engine.dtmfPayloadType > 0 ? engine.dtmfPayloadType : 101);
        return buildSdp(offerCodecs(), dtmfPt, direction);
    }

    /**
     * Takes the peer's SDP: picks the codec (for an answer, the first of ours the answer names;
     * for an offer, our first one the offer has), the telephone-event payload, the peer's RTP
     * address and the direction. False when no codec fits.
     */
    boolean takeRemoteSdp(SipMessage m, boolean isOffer)
    {
        java.util.List<Integer> pts = m.getSdpPayloads();
        if (pts.isEmpty() || m.getSdpPort() < 0) return false;
        String[] chosen = null;
        int chosenPt = -1;
        java.util.List<String[]> ours = offerCodecs();
        if (isOffer)
        {
            outer:
            for (String[] c : ours)
            {
                for (int pt : pts)
                {
                    if (matches(m, pt, c))
                    {
                        chosen = c;
                        chosenPt = pt;
                        break outer;
                    }
                }
            }
        }
        else
        {
            outer2:
            for (int pt : pts)
            {
                for (String[] c : ours)
                {
                    if (matches(m, pt, c))
                    {
                        chosen = c;
                        chosenPt = pt;
                        break outer2;
                    }
                }
            }
        }
        if (chosen == null) return false;
        int te = -1;
        for (int pt : pts)
        {
            if (m.describePayload(pt).toLowerCase().startsWith("telephone-event")) te = pt;
        }
        rtpPayload = chosenPt;
        rtpCodecName = chosen[3].split("/")[0];
        rtpClockRate = SipMessage.num(chosen[2], 8000);
        dtmfPayload = dtmfMode() == 1 || dtmfMode() == 3 ? -1 : te;
        String ptime = m.getSdpAttribute("ptime");
        if (ptime != null && SipMessage.num(ptime, 0) > 0) rtpPtime = SipMessage.num(ptime, 20);
        rtpRemoteHost = m.getSdpAddress();
        rtpRemotePort = m.getSdpPort();
        remoteSdp = m;
        sessionValue = m;
        enableCodec(chosen[0]);
        String d = m.getSdpDirection();
        // the peer's direction seen from here: its sendonly means we only receive
        int dir = d.equals("sendonly") ? 2 : d.equals("recvonly") ? 1 : d.equals("inactive") ? 3 : 0;
        if (isOffer)
        {
            boolean peerHolds = dir == 2 || dir == 3;
            holdState = (holdState & 1) | (peerHolds ? 2 : 0);
        }
        mediaDirection = combineDirection(dir);
        return true;
    }

    /** Our hold and the peer's direction together. */
    int combineDirection(int peerDir)
    {
        boolean canSend = peerDir == 0 || peerDir == 1;
        boolean canRecv = peerDir == 0 || peerDir == 2;
        if ((holdState & 1) != 0)
        {
            if (engine.holdType == 1) canSend = false;
            canRecv = false;
        }
        return canSend && canRecv ? 0 : canSend ? 1 : canRecv ? 2 : 3;
    }

    static String directionName(int d)
    {
        return d == 1 ? "sendonly" : d == 2 ? "recvonly" : d == 3 ? "inactive" : "sendrecv";
    }

    boolean matches(SipMessage m, int pt, String[] c)
    {
        String map = m.describePayload(pt);
        if (map.length() == 0) return pt == SipMessage.num(c[1], -2) && pt < 96;
        String[] a = map.split("/");
        String[] b = c[3].split("/");
        return a[0].equalsIgnoreCase(b[0]) && (a.length < 2 || a[1].equals(b[1]));
    }

    /** CodecEnDec encodes a payload only when the engine has that coder switched on: switch on the negotiated one. */
    void enableCodec(String name)
    {
        switch (name)
        {
            case "GSM": engine.gsmEnabled = Math.max(engine.gsmEnabled, 1); break;
            case "G729": engine.g729Enabled = Math.max(engine.g729Enabled, 1); break;
            case "iLBC": engine.extraCodecEnabled = Math.max(engine.extraCodecEnabled, 1); break;
            case "speex": engine.frameCodec8kEnabled = Math.max(engine.frameCodec8kEnabled, 1); break;
            case "speexwb": engine.frameCodec16kEnabled = Math.max(engine.frameCodec16kEnabled, 1); break;
            case "speexuwb": engine.frameCodec32kEnabled = Math.max(engine.frameCodec32kEnabled, 1); break;
            case "opus": engine.opusMainEnabled = Math.max(engine.opusMainEnabled, 1); break;
            case "G7221": engine.wb16kEnabled = Math.max(engine.wb16kEnabled, 1); break;
            case "G7221-32": engine.wb32kEnabled = Math.max(engine.wb32kEnabled, 1); break;
            default: break;
        }
    }

    // ---- calls: outgoing

    /** The SIP URI of a dialled number or address (user, user@host, sip:...). */
    String targetUri(String number)
    {
        String n = number.trim();
        if (n.toLowerCase().startsWith("sip:") || n.toLowerCase().startsWith("sips:")) return n;
        if (n.toLowerCase().startsWith("tel:")) n = n.substring(4);
        if (n.indexOf('@') > 0) return "sip:" + n;
        return "sip:" + n + "@" + domain() + (serverPort2 > 0 ? ":" + serverPort2 : "");
    }

    /**
     * Places a call to number on line with the identity of the account endpoint (the main
     * registration; without one, the global account). Returns the call endpoint, null when it
     * cannot start.
     */
    static Endpoint call(MainThread mt, Endpoint account, String number, int line, int videoMode, String headers, String sdpLines)
    {
        Endpoint ep = new Endpoint(TYPE_CALL, null, mt, account.serverAddress, account.accountUser, account.password, 1);
        ep.copyAccount(account);
        ep.lineId = line;
        ep.direction = 1;
        // the Call-ID set for the next call (setting nextcallid, API_NextCallID), used once
        if (ep.engine.nextCallId.length() > 0)
        {
            ep.callId = ep.engine.nextCallId;
            ep.engine.nextCallId = "";
        }
        ep.videoMode = Math.max(videoMode, 0);
        ep.extraHeaders = headers == null ? "" : headers;
        ep.extraSdp = sdpLines == null ? "" : sdpLines;
        ep.remoteUriStr = ep.targetUri(number);
        ep.remoteTarget = ep.remoteUriStr;
        ep.setupTime = System.currentTimeMillis();
        ep.callState2 = 1;
        ep.callState = 1;
        ep.record = new CallRecord();
        ep.record.peer = ep;
        ep.record.uri = ep.remoteUriStr;
        mt.AddToEpList(ep);
        mt.post(new Runnable()
        {
            public void run()
            {
                ep.sendInvite();
            }
        });
        return ep;
    }

    void sendInvite()
    {
        if (!prepareRoute())
        {
            return;
        }
        if (!openRtp())
        {
            onCallFailed(500, "No RTP port");
            return;
        }
        SipMessage m = newRequest("INVITE", remoteTarget);
        m.add("Contact", "<" + contactUri() + ">");
        m.add("Allow", ALLOW);
        m.add("Supported", "replaces");
        m.add("Content-Type", "application/sdp");
        addExtraHeaders(m);
        m.body = offerSdp((holdState & 1) != 0 ? (engine.holdType == 1 ? "inactive" : "sendonly") : "sendrecv") + videoOffer();
        if (siprec != null) siprec.offer(m);
        callState2 = 2;
        callState = 2;
        status("Calling...");
        log(2, "EVENT,call to " + remoteUriStr + " on line " + lineId);
        sendRequest(m);
        inviteTx = txs.get(txs.size() - 1);
    }

    void addExtraHeaders(SipMessage m)
    {
        String all = (engine.customSipHeader == null ? "" : engine.customSipHeader) + "\r\n" + extraHeaders;
        for (String l : all.split("\r?\n|\\|"))
        {
            int c = l.indexOf(':');
            if (c > 0) m.add(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
    }

    /** The call is connected (or its media changed): media on or off, state and events. */
    void connected(String why)
    {
        boolean first = callState2 < 7, wasHeld = isInCall();
        if (first) connectTime = System.currentTimeMillis();
        // calls through the tunnel are counted in "currtunneledcall" (applySettings2 reads it)
        if (first && engine.tunnel != null && engine.tunnel.isConnected()) engine.setIntSetting("currtunneledcall", ++engine.currTunneledCall);
        if (holdState != 0)
        {
            stopMedia("hold");
            stopVideoIfAny("hold");
            callState2 = holdState == 1 ? 12 : holdState == 2 ? 13 : 14;
            callState = callState2;
            status("Hold");
        }
        else
        {
            int r = startMedia(0, why);
            startVideoIfAny(remoteSdp, why);
            callState2 = r > 0 ? 8 : 7;
            callState = callState2;
            status("Speaking");
        }
        if (first) log(2, "EVENT,call connected on line " + lineId + " with " + remoteUriStr + " (" + rtpCodecName + ")");
        if (first && siprec == null && engine.siprecSrc > 1 && engine.siprecSrsUri.length() > 0) SiprecSession.record(this);
        if (first && endpointType != TYPE_SIPREC) engine.playEventTone(engine.playToneConnect, 24, lineId);
        if (holdState != 0 && !wasHeld) holdTone(true);
        else if (holdState == 0 && wasHeld) holdTone(false);
        if (first && referredFrom != null)
        {
            referredFrom.notifyRefer("SIP/2.0 200 OK");
            referredFrom = null;
        }
    }

    /** The hold tone when the call goes on hold (playtone_hold; repeated while held when the window runs), the resume tone when it comes back. */
    void holdTone(boolean held)
    {
        quariviaMain w = engine.mainWindow;
        if (held && w != null && engine.toneOn(engine.playToneHold)) w.playRingToneExt(true, 21, false);
        else if (held) engine.playEventTone(engine.playToneHold, 21, lineId);
        else
        {
            if (w != null) w.playRingToneExt(false, 21, false);
            engine.playEventTone(engine.playToneResume, 24, lineId);
        }
    }

    /**
     * The tone of the call's end (playtone_busy, _error, _hangup, _disconnect): when the far side or
     * the network ended it, busy or error by the code lists (the _onreject ones for a call that was
     * not answered; an unanswered call refused with another code is an error unless an error list is
     * set), hangup when the peer hung up or the code is in the hangup list; else the disconnect tone.
     */
    void endTone(boolean wasHeld)
    {
        if (wasHeld && engine.mainWindow != null) engine.mainWindow.playRingToneExt(false, 21, false);
        boolean up = connectTime > 0, far = discParty != 1;
        String c = "," + discCode + ",", errors = up ? engine.errorCodes : engine.errorCodesOnReject, hangups = up ? engine.hangupCodes : engine.hangupCodesOnReject;
        boolean busy = far && (up ? engine.busyCodes : engine.busyCodesOnReject).contains(c);
        boolean error = far && !busy && (errors.contains(c) || (errors.length() <= 0 && !up && discCode >= 400 && discCode != 487 && !hangups.contains(c)));
        boolean hangup = far && !busy && !error && ((discParty == 2 && (up || discCode == 487)) || hangups.contains(c));
        if (!(busy && engine.playEventTone(engine.playToneBusy, 22, lineId)) && !(error && engine.playEventTone(engine.playToneError, 23, lineId))
                && !(hangup && engine.playEventTone(engine.playToneHangup, 22, lineId))) engine.playEventTone(engine.playToneDisconnect, 22, lineId);
    }

    /** ACK for a final answer to INVITE: a non-2xx one in its own transaction (same branch), a 2xx one in the dialog. */
    void sendAck(SipMessage r, Tx tx)
    {
        SipMessage ack;
        if (r.statusCode >= 300 && tx != null)
        {
            ack = new SipMessage();
            ack.request = true;
            ack.method = "ACK";
            ack.requestUri = tx.req.requestUri;
            ack.add("Via", tx.req.get("Via"));
            ack.add("Max-Forwards", "70");
            ack.add("From", tx.req.get("From"));
            ack.add("To", r.get("To"));
            ack.add("Call-ID", callId);
            ack.add("CSeq", tx.req.getCSeq() + " ACK");
            for (String rt : tx.req.getAll("Route")) ack.add("Route", rt);
        }
        else
        {
            ack = newRequest("ACK", remoteTarget);
            ack.replace("CSeq", r.getCSeq() + " ACK");
        }
        sendRaw(ack);
    }

    void sendCancel(Tx tx)
    {
        cancelPending = false;
        SipMessage c = new SipMessage();
        c.request = true;
        c.method = "CANCEL";
        c.requestUri = tx.req.requestUri;
        c.add("Via", tx.req.get("Via"));
        c.add("Max-Forwards", "70");
        c.add("From", tx.req.get("From"));
        c.add("To", tx.req.get("To"));
        c.add("Call-ID", callId);
        c.add("CSeq", tx.req.getCSeq() + " CANCEL");
        for (String rt : tx.req.getAll("Route")) c.add("Route", rt);
        log(3, "EVENT,call cancelled on line " + lineId);
        sendRequest(c);
    }

    boolean lastUssd = false;

    /** A response to the incoming INVITE (with our tag; sdp: a body to carry). */
    void respond(int code, String reason, String sdp)
    {
        if (inviteReq == null) return;
        SipMessage r = responseTo(inviteReq, code, reason, localTag);
        if (code > 100 && code < 300) r.add("Contact", "<" + contactUri() + ">");
        for (String rr : inviteReq.getAll("Record-Route")) r.add("Record-Route", rr);
        if (code >= 200 && code < 300) r.add("Allow", ALLOW);
        if (sdp != null)
        {
            r.add("Content-Type", "application/sdp");
            r.body = sdp;
        }
        if (code >= 200 && code < 300 && (inviteConn == null || inviteConn instanceof TUDP))
        {
            pendingOk = r;
            okInterval = 500;
            okNext = System.currentTimeMillis() + okInterval;
            okDeadline = System.currentTimeMillis() + 32000;
        }
        lastSent = r;
        mainThread.sendResponse(r, inviteReq, sigTransport, inviteHost, invitePort, inviteConn instanceof TUDP ? null : inviteConn, this);
    }

    /** Sends a 302 to another target for an incoming call (forward). */
    void forward(String target)
    {
        if (callState2 != 5 || inviteReq == null) return;
        ring(false, false);
        hidePopup();
        SipMessage r = responseTo(inviteReq, 302, "Moved Temporarily", localTag);
        r.add("Contact", "<" + targetUri(target) + ">");
        mainThread.sendResponse(r, inviteReq, sigTransport, inviteHost, invitePort, inviteConn instanceof TUDP ? null : inviteConn, this);
        discParty = 1;
        discReason = "forwarded to " + target;
        finished(discReason, 302);
    }

    /**
     * The call has ended: media stopped, the CDR event and the call record written, the line
     * state reported, and a held call becomes current (task 59).
     */
    void finished(String reason, int code)
    {
        if (callState2 >= 16) return;
        boolean wasHeld = isInCall();
        ring(false, direction == 1);
        hidePopup();
        stopMedia("end");
        AiSession ai = aiSession;
        aiSession = null;
        if (ai != null) ai.disconnect();
        if (rtpSocket != null)
        {
            rtpSocket.Terminate();
            rtpSocket = null;
        }
        pendingOk = null;
        endTime = System.currentTimeMillis();
        callState2 = 16;
        callState = 16;
        stopVideoIfAny("end");
        SiprecSession rec = siprec;
        if (rec != null) rec.end(this);
        if (discCode == 0) discCode = code;
        if (discReason.length() == 0) discReason = reason;
        status("Finished");
        writeCallRecord();
        if (endpointType != TYPE_SIPREC) endTone(wasHeld);
        deleteAt = System.currentTimeMillis() + 2000;
        if (engine.mainWindow != null) new MAsyncTask(engine, MAsyncTask.MATASK_SWITCHLINEONDISC);
    }

    long deleteAt = 0;

    /** The CDR event and one line of the call history (CallRecord2) in the user folder. */
    void writeCallRecord()
    {
        if (endpointType == TYPE_SIPREC) return;
        long dur = connectTime > 0 ? endTime - connectTime : 0;
        String peer = SipMessage.userOf(remoteUriStr);
        String me = getUsername(true);
        String caller = direction == 2 ? peer : me;
        String called = direction == 2 ? me : peer;
        event("CDR," + lineId + "," + peer + "," + caller + "," + called + "," + SipMessage.hostOf(remoteUriStr) + "," + connectTime + "," + dur + "," + discParty + "," + discReason.replace(",", " ") + "," + callId + "," + direction + "," + discCode + "," + remoteDisplay.replace(",", " "));
        try
        {
            CallRecord2 cr = new CallRecord2(engine);
            cr.timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(setupTime));
            cr.type = videoMode > 0 ? "video" : "audio";
            cr.number = peer;
            cr.name = remoteDisplay;
            cr.duration = Long.toString(dur / 1000);
            cr.status = connectTime > 0 ? "answered" : direction == 2 ? "missed" : "failed";
            cr.direction = direction == 2 ? "in" : "out";
            cr.account = getLocalUri();
            cr.uri = remoteUriStr;
            String dirName = engine.userDirectory != null && engine.userDirectory.length() > 0 ? engine.userDirectory : System.getProperty("user.home", ".");
            java.io.File f = new java.io.File(dirName, "callhistory.txt");
            java.nio.file.Files.write(f.toPath(), (cr.toLine() + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            cr.syncState();
            if (record != null)
            {
                record.status = cr.status;
                record.reason = discReason;
                record.active = false;
            }
        }
        catch (Throwable e)
        {
            log(3, "WARNING,call record not written: " + e);
        }
    }

    boolean mediaRunning()
    {
        return mediaRecorder != null || mediaPlayer != null;
    }

    /** A re-INVITE from the peer: hold or resume (its direction), answered with our SDP. */
    void onReInvite(SipMessage req, int transport, String host, int port, Object conn)
    {
        lastInviteReceived = req;
        inviteReq = req;
        inviteConn = conn instanceof TUDP ? null : conn;
        inviteHost = host;
        invitePort = port;
        if (req.get("Contact").length() > 0) remoteTarget = SipMessage.uriOf(req.getAll("Contact").get(0));
        String sdp;
        if (req.body.indexOf("m=audio") >= 0)
        {
            if (!takeRemoteSdp(req, true))
            {
                respond(488, "Not Acceptable Here", null);
                return;
            }
            java.util.ArrayList<String[]> one = new java.util.ArrayList<String[]>();
            String[] c = codecByName(rtpCodecName);
            for (String[] o : offerCodecs()) if (o[3].split("/")[0].equalsIgnoreCase(rtpCodecName)) c = o;
            one.add(c);
            sdp = buildSdp(one, dtmfPayload, directionName(mediaDirection));
        }
        else sdp = offerSdp("sendrecv") + videoOffer();
        if (req.body.indexOf("m=audio") >= 0) sdp += videoAnswer(req);
        respond(200, "OK", sdp);
        log(2, "EVENT,re-INVITE on line " + lineId + ": " + (holdState != 0 ? "hold" : "resume"));
        connected("re-INVITE");
    }

    /** INFO/MESSAGE from the peer: DTMF (dtmf-relay), USSD, or a plain message. */
    void onInfo(SipMessage req)
    {
        String type = req.get("Content-Type").toLowerCase();
        String body = req.body;
        if (type.contains("dtmf"))
        {
            String digit = "";
            for (String l : body.split("\r?\n"))
            {
                if (l.toLowerCase().startsWith("signal")) digit = l.substring(l.indexOf('=') + 1).trim();
            }
            if (type.contains("application/dtmf") && digit.length() == 0) digit = body.trim();
            if (digit.length() > 0)
            {
                log(2, "EVENT,received DTMF (INFO): " + digit);
                event("DTMF," + lineId + "," + digit + "," + callId);
            }
            return;
        }
        String text = body.replace("\r", " ").replace("\n", " ").replace(",", " ").trim();
        if (type.contains("ussd"))
        {
            String s = body;
            int a = s.indexOf("<ussd-string>");
            int b = s.indexOf("</ussd-string>");
            if (a >= 0 && b > a) s = s.substring(a + 13, b);
            event("USSD," + lineId + ",2," + s.trim().replace(",", " "));
            return;
        }
        event("INFO,REC," + lineId + "," + SipMessage.userOf(remoteUriStr) + "," + text);
    }

    // ---- calls: control

    /** Puts the call on hold (or resumes it) with a re-INVITE (sendonly, or inactive with holdType 1). */
    boolean hold(boolean on)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        boolean held = (holdState & 1) != 0;
        if (held == on) return true;
        holdState = on ? holdState | 1 : holdState & ~1;
        return reInvite(on ? "hold" : "resume");
    }

    /** Holds or resumes one medium (see quariviaMain.API_Hold): the video alone changes its direction, the audio goes on. */
    boolean hold(int direction, int media)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        int usual = engine.holdType == 1 ? 3 : 1;
        boolean video = media != 0 && videoMode > 0;
        if (video) videoDirection = direction < 0 ? (videoDirection == 0 ? usual : 0) : direction == 0 ? 0 : direction >= 2 && direction <= 4 ? direction - 1 : usual;
        boolean on = direction < 0 ? (holdState & 1) == 0 : direction > 0;
        if (media == 1 || (video && ((holdState & 1) != 0) == on)) return reInvite("video " + directionName(videoDirection));
        return hold(on);
    }

    /** A re-INVITE with our current SDP (hold state and video as they are now). */
    public boolean reInvite(String reason)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        int dir = (holdState & 1) != 0 ? (engine.holdType == 1 ? 3 : 1) : 0;
        if ((holdState & 2) != 0 && dir == 0) dir = 2;
        SipMessage m = newRequest("INVITE", remoteTarget);
        m.add("Contact", "<" + contactUri() + ">");
        m.add("Allow", ALLOW);
        m.add("Content-Type", "application/sdp");
        m.body = offerSdp(directionName(dir)) + videoOffer();
        log(2, "EVENT,re-INVITE on line " + lineId + " (" + reason + ")");
        return sendRequest(m);
    }

    /** Transfers the call (REFER) to target; the call ends once the peer reports success. */
    boolean transfer(String target)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        transferTarget = target;
        SipMessage m = newRequest("REFER", remoteTarget);
        m.add("Contact", "<" + contactUri() + ">");
        m.add("Refer-To", "<" + targetUri(target) + ">");
        m.add("Referred-By", "<" + getLocalUri() + ">");
        log(2, "EVENT,transfer line " + lineId + " to " + target);
        return sendRequest(m);
    }

    /** NOTIFY of a transfer (message/sipfrag): a final 2xx ends our call. */
    void onTransferNotify(SipMessage req)
    {
        if (transferTarget.length() == 0 || !req.get("Event").toLowerCase().startsWith("refer")) return;
        String frag = req.body.trim();
        int code = frag.startsWith("SIP/2.0 ") ? SipMessage.num(frag.substring(8, Math.min(frag.length(), 11)), 0) : 0;
        if (code >= 200)
        {
            event("EVENT,EVENT,transfer to " + transferTarget + " " + (code < 300 ? "succeeded" : "failed") + " " + code);
            if (code < 300) hangup("transferred");
            transferTarget = "";
        }
    }

    /** A REFER from the peer: accepted, a new call to Refer-To is placed, the peer told how it went. */
    void onRefer(SipMessage req, int transport, String host, int port, Object conn)
    {
        String to = SipMessage.uriOf(req.get("Refer-To"));
        if (to.length() == 0 || engine.disableTransferRequests > 0)
        {
            mainThread.reply(req, 603, "Declined", transport, host, port, conn, null);
            return;
        }
        mainThread.reply(req, 202, "Accepted", transport, host, port, conn, null);
        notifyRefer("SIP/2.0 100 Trying");
        Endpoint reg = mainThread.GetEpRegister();
        Endpoint nc = call(mainThread, reg != null ? reg : this, to, mainThread.freeLine(-1), 0, "Referred-By: " + req.get("Referred-By"), "");
        nc.referredFrom = this;
        log(2, "EVENT,transferred by the peer of line " + lineId + " to " + to);
    }

    /** The call that asked this one (by REFER) to be placed: told the outcome by NOTIFY. */
    Endpoint referredFrom;

    void notifyRefer(String frag)
    {
        if (callState2 >= 15) return;
        SipMessage n = newRequest("NOTIFY", remoteTarget);
        n.add("Contact", "<" + contactUri() + ">");
        n.add("Event", "refer");
        n.add("Subscription-State", frag.startsWith("SIP/2.0 1") ? "active;expires=60" : "terminated;reason=noresource");
        n.add("Content-Type", "message/sipfrag;version=2.0");
        n.body = frag + "\r\n";
        sendRequest(n);
    }

    /** An INFO (or USSD) message in the call. */
    boolean sendInfo(String text, boolean ussd)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        SipMessage info = newRequest("INFO", remoteTarget);
        if (ussd)
        {
            info.add("Content-Type", "application/vnd.3gpp.ussd+xml");
            info.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + text + "</ussd-string></ussd-data>\r\n";
        }
        else
        {
            info.add("Content-Type", "text/plain");
            info.body = text;
        }
        lastUssd = ussd;
        return sendRequest(info);
    }

    /** ED-137 push-to-talk on or off: kept on the call for the RTP header extension, and reported. */
    boolean setPtt(int on, int id)
    {
        if (callState2 < 7 || callState2 >= 15) return false;
        pttState = on > 0 ? 1 : 0;
        if (id > 0) pttIdValue = id;
        else if (pttIdValue <= 0) pttIdValue = engine.pttId > 0 ? engine.pttId : 1;
        log(2, "EVENT,ED-137 PTT " + (pttState > 0 ? "on" : "off") + " line " + lineId + " id " + pttIdValue);
        event("EVENT,EVENT,ptt " + (pttState > 0 ? "on" : "off") + " line " + lineId);
        return true;
    }

    /** Mutes (or unmutes) the call's audio: direction 0 both, 1 microphone, 2 speaker, 4 microphone (listener code). */
    void mute(boolean on, int dir)
    {
        int bits = dir == 2 ? 2 : dir == 1 || dir == 4 ? 1 : 3;
        muteState = on ? muteState | bits : muteState & ~bits;
        status(on ? "Muted" : "Speaking");
    }

    // ---- ring tone and popup

    /** Task 18: the ring tone (incoming) or the ringback (outgoing) on or off. */
    void ring(boolean on, boolean outgoing)
    {
        if (engine == null || engine.mainWindow == null || endpointType == TYPE_SIPREC) return;
        if (on) engine.ringing = lineId;
        else if (engine.ringing == lineId) engine.ringing = 0;
        MAsyncTask t = new MAsyncTask(engine);
        t.taskId = MAsyncTask.MATASK_PLAYRINGTONE;
        t.ringOn = on;
        t.intParam1 = lineId;
        t.stringParam2 = outgoing ? "outgoingcall" : "";
        t.start();
    }

    void showPopup()
    {
        if (engine.mainWindow == null || engine.incomingCallPopup <= 0 || !PhoneEngine.hasGui || PhoneEngine.isHeadless || java.awt.GraphicsEnvironment.isHeadless()) return;
        final Endpoint self = this;
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (self.callState2 != 5) return;
                    engine.ringSuppressed = false;
                    engine.endCode = 0;
                    IncomingCallFrame f = new IncomingCallFrame(engine);
                    f.session = self;
                    String who = self.remoteDisplay.length() > 0 ? self.remoteDisplay + " (" + SipMessage.userOf(self.remoteUriStr) + ")" : SipMessage.userOf(self.remoteUriStr);
                    f.statusLabel.setText("Incoming call from " + who + " on line " + self.lineId);
                    f.setTitle("Incoming call");
                    f.setSize(300, 110);
                    f.setLocationRelativeTo(engine.mainWindow);
                    f.setVisible(true);
                    self.popup = f;
                }
                catch (Throwable e)
                {
                    log(2, "ERROR,incoming call popup: " + e);
                }
            }
        });
    }

    void hidePopup()
    {
        final IncomingCallFrame f = popup;
        popup = null;
        if (f != null) javax.swing.SwingUtilities.invokeLater(() -> f.setVisible(false));
    }

    // ---- video (the m=video section and the video processes are the video side's)

    String videoOffer()
    {
        return videoSdp(null);
    }

    String videoAnswer(SipMessage offer)
    {
        return videoSdp(offer);
    }

    void startVideoIfAny(SipMessage peerSdp, String reason)
    {
        if (peerSdp != null) startVideo(peerSdp, reason);
    }

    void stopVideoIfAny(String reason)
    {
        stopVideo(reason);
    }

    /** Gets the final answers of this endpoint's MESSAGE, PUBLISH and SUBSCRIBE requests (Messaging). */
    volatile Messaging.AnswerHandler answerHandler;

    /** The AI session of the call (window API_AI), null when none: it gets the peer's audio and plays its answers into the call. */
    volatile AiSession aiSession;

    /** SIPREC: the session of a recording session's endpoint, or of the recorded call (then its peerEndpoint is this call); null when none. */
    volatile SiprecSession siprec;

    /** The digest response (RFC 2617, MD5; with nc, cnonce and qop=auth when nc is given). */
    static String digestResponse(String user, String realm, String pwd, String method, String uri, String nonce, String nc, String cnonce)
    {
        return digestResponse(md5(user + ":" + realm + ":" + pwd), method, uri, nonce, nc, cnonce);
    }

    /** The same from HA1, MD5 of user:realm:password (the ready one of the setting md5 when there is no password). */
    static String digestResponse(String ha1, String method, String uri, String nonce, String nc, String cnonce)
    {
        String ha2 = md5(method + ":" + uri);
        if (nc.length() > 0) return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
        return md5(ha1 + ":" + nonce + ":" + ha2);
    }

    public boolean isMediaRunning() {
        return mediaRecorder != null && mediaRecorder.running;
    }
}
