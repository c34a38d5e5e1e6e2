package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The video session of a call (or of the engine when no call has one): ffmpeg sends the camera or
 * the screen as RTP and ffplay plays what comes in, each from an SDP file. The session relays the
 * RTP between those local processes and the peer: ffmpeg sends to the record port, from where the
 * packets go to the peer through the call's video socket; what the peer sends to that socket goes
 * to ffplay's playback port and to an RTSP client that asked for it (see RtspHandler).
 * The recorder's state is getVideoState() (ExternalProcessState), the player's playbackState:
 * 0 none, 1 starting, 2 running, 3 stopping, 4 quit keys sent, 5 start pending, 6 stopped, 7 failed.
 */
public class VideoInterface
{
    Endpoint endpointInfo;
    PhoneEngine engine;
    String cachedPrimaryPath = "", cachedSecondaryPath = "", launchTag = "", playbackCodec = "", recordCodec = "", remoteAddress = "";
    String h264Profile = "", pixelFormat = "", levelString = "", extraOptions = "";
    int playbackState, playbackType, recordType;
    Process process;
    BufferedReader outputReader, errorReader;
    private final ExternalProcessState videoState = new ExternalProcessState();

    /** The RTSP client's RTP port (SETUP client_port), -1 none: the stream goes to clientHost:remotePort. */
    int remotePort = -1;
    String clientHost = "";
    /** The SDP of the stream (prepareSdp). */
    String content = "";

    /** Packets relayed: from the peer (or a source) in, to the peer out, to the RTSP client. */
    volatile long packetsIn, packetsOut, packetsToClient;

    private volatile DatagramSocket localSocket, recordSocket;
    private boolean ownLocalSocket;
    private int playPort = -1;
    private String sdpDir = "";
    private final int sessionId;
    private static int sessions = 0;

    /** Every session made (their processes are in use, not left over: PhoneEngine.needsKill). */
    static final java.util.List<VideoInterface> all = new java.util.concurrent.CopyOnWriteArrayList<VideoInterface>();

    private static final String[] STATES = { "none", "starting", "running", "stopping", "quitting", "pending", "stopped", "failed" };

    public VideoInterface(PhoneEngine engine, Endpoint ep)
    {
        this.engine = engine;
        this.endpointInfo = ep;
        synchronized (VideoInterface.class)
        {
            sessionId = ++sessions;
        }
        String codec = engine != null ? engine.defaultVideoCodec() : "96 H264/90000";
        playbackCodec = codec;
        recordCodec = codec;
        recordType = 3;
        playbackType = 2;
        all.add(this);
    }

    static String stateName(int state)
    {
        return state >= 0 && state < STATES.length ? STATES[state] : PhoneEngine.formatInt(state);
    }

    /** 2 remote playback, 3 camera, 4 screen, 5 direct preview, 6 stream preview. */
    String modeName(int mode)
    {
        switch (mode)
        {
            case 2: return "remote";
            case 3: return "camera";
            case 4: return "screen";
            case 5: return "direct";
            case 6: return "stream";
            default: return PhoneEngine.formatInt(mode);
        }
    }

    ExternalProcessState getVideoState()
    {
        return videoState;
    }

    void log(int level, String text)
    {
        PhoneEngine e = engine != null ? engine : PhoneEngine.current();
        if (e != null && e.logLevel >= level) e.log(level, text);
    }

    /** A stop task ended: when neither ffmpeg nor ffplay runs any more, the notification says so. */
    void finishStop()
    {
        if (isActive()) return;
        log(5, "EVENT,video session " + PhoneEngine.formatInt(sessionId) + " stopped (rec " + stateName(videoState.state) + ", play " + stateName(playbackState) + ")");
    }

    /** True while ffmpeg or ffplay of this session is starting or running. */
    boolean isActive()
    {
        return (videoState.state > 0 && videoState.state < 6) || (playbackState > 0 && playbackState < 6);
    }

    /** Stops a player of this session: type 2 the remote playback, 5 the direct preview, 6 the stream preview. */
    void stopPlayback(int line, int type)
    {
        if (engine == null) return;
        new MAsyncTask(engine, MAsyncTask.MATASK_STOP_FFPLAY, line, type, endpointInfo);
    }

    /**
     * Writes the SDP of a stream. mode 2 is what this session plays: the codec the peer sends (the
     * call's negotiated payload and fmtp), at address (default the engine's defaultIp) on the
     * playback port, written to getPlaySdpPath(). The tag "play_rtsp" makes the RTSP description
     * instead (no port, a control attribute), kept in content only.
     */
    void prepareSdp(Object sdp, int mode, String address, String tag)
    {
        try
        {
            Endpoint ep = sdp instanceof Endpoint ? (Endpoint) sdp : endpointInfo;
            if (ep == null && engine != null && "play_rtsp".equals(tag))
            {
                Endpoint active = engine.findActiveEndpoint();
                if (active != null && active.videoPayload >= 0) ep = active;
            }
            String codec = ep != null && ep.videoPayload >= 0 ? PhoneEngine.formatInt(ep.videoPayload) + " " + ep.videoCodecName + "/90000" : playbackCodec;
            if (codec.length() <= 0) codec = engine.defaultVideoCodec();
            int pt = PhoneEngine.parseInt(engine.firstToken(codec, " ", true), 96);
            String fmtp = ep != null && ep.videoPayload >= 0 ? ep.videoFmtp : "";
            if (fmtp.length() <= 0 && codec.toUpperCase().indexOf("H264") >= 0) fmtp = "packetization-mode=1";
            boolean rtsp = "play_rtsp".equals(tag);
            String addr = address != null && address.length() > 0 ? address : rtsp ? "0.0.0.0" : engine.defaultIp;
            StringBuilder sb = new StringBuilder();
            sb.append("v=0\r\n");
            sb.append("o=- ").append(PhoneEngine.formatInt(sessionId)).append(" 1 IN IP4 ").append(addr).append("\r\n");
            sb.append("s=").append(engine.getAppLabel()).append(" video\r\n");
            sb.append("c=IN IP4 ").append(addr).append("\r\n");
            sb.append("t=0 0\r\n");
            sb.append("m=video ").append(PhoneEngine.formatInt(rtsp ? 0 : getPlaybackPort())).append(" RTP/AVP ").append(PhoneEngine.formatInt(pt)).append("\r\n");
            sb.append("a=rtpmap:").append(codec).append("\r\n");
            if (fmtp.length() > 0) sb.append("a=fmtp:").append(PhoneEngine.formatInt(pt)).append(" ").append(fmtp).append("\r\n");
            if (rtsp) sb.append("a=control:streamid=0\r\n");
            sb.append("a=recvonly\r\n");
            if (mode == 2) playbackCodec = codec;
            if (ep != null && ep.videoRemoteHost.length() > 0) remoteAddress = ep.videoRemoteHost;
            content = sb.toString();
            if (!rtsp) engine.writeSdpFile(content, getPlaySdpPath(), false);
            log(5, "EVENT,video sdp prepared (" + tag + ") " + codec + " " + fmtp);
        }
        catch (Throwable e)
        {
            if (engine != null) engine.logError(3, "video prepareSdp", e);
        }
    }

    /** The program that runs the video: ffmpeg (primary) or ffplay, looked up once and cached. */
    String getSdpPath(boolean primary)
    {
        if (primary)
        {
            if (cachedPrimaryPath.length() <= 0) cachedPrimaryPath = engine.findVideoProgram(true);
            return cachedPrimaryPath;
        }
        if (cachedSecondaryPath.length() <= 0) cachedSecondaryPath = engine.findVideoProgram(false);
        return cachedSecondaryPath;
    }

    private String sdpFile(String name)
    {
        if (sdpDir.length() <= 0)
        {
            String dir = engine.videoSdpFilePath;
            if (dir.length() <= 0) dir = engine.userDirectory;
            if (dir.length() <= 0) dir = System.getProperty("java.io.tmpdir");
            sdpDir = engine.normalizeDir(dir);
        }
        return sdpDir + name + (sessionId > 1 ? "_" + PhoneEngine.formatInt(sessionId) : "") + ".sdp";
    }

    /** The SDP file ffmpeg writes (-sdp_file) for the stream it sends. */
    String getRecordSdpPath() { return sdpFile("mvideo_rec"); }

    /** The SDP file ffplay reads for the remote video. */
    String getPlaySdpPath() { return sdpFile("mvideo_play"); }

    /** The SDP file of the stream preview (the recorder's SDP moved to the preview port). */
    String getPreviewSdpPath() { return sdpFile("mvideo_preview"); }

    /** The local port ffmpeg sends to (on defaultIp); the relay forwards it to the peer. */
    synchronized int getRecordPort()
    {
        try
        {
            if (recordSocket == null)
            {
                int want = engine.videoRecordPort > 0 && !engine.videoRecordPortUsed ? engine.videoRecordPort : 0;
                DatagramSocket s = new DatagramSocket(want, InetAddress.getByName(engine.defaultIp));
                if (want > 0) engine.videoRecordPortUsed = true;
                recordSocket = s;
                startRelay(s, false);
            }
            return recordSocket.getLocalPort();
        }
        catch (Throwable e)
        {
            if (engine != null) engine.logError(3, "video record port", e);
            return -1;
        }
    }

    /** The local port ffplay listens on (on defaultIp): video_playback_port, else a free even port. */
    synchronized int getPlaybackPort()
    {
        if (playPort > 0) return playPort;
        if (engine.videoPlaybackPort > 0 && !engine.videoPlaybackPortUsed)
        {
            engine.videoPlaybackPortUsed = true;
            playPort = engine.videoPlaybackPort;
        }
        else
        {
            playPort = PhoneEngine.freeUdpPortPair();
        }
        return playPort;
    }

    /** The port the session's video arrives on: the call's video port, or the session's own socket. */
    synchronized int getLocalPort()
    {
        try
        {
            if (localSocket == null)
            {
                if (endpointInfo != null && endpointInfo.videoRtpSocket != null && endpointInfo.videoRtpSocket.socket != null)
                {
                    localSocket = endpointInfo.videoRtpSocket.socket;
                    ownLocalSocket = false;
                }
                else
                {
                    localSocket = new DatagramSocket(PhoneEngine.freeUdpPortPair());
                    ownLocalSocket = true;
                }
                startRelay(localSocket, true);
            }
            return localSocket.getLocalPort();
        }
        catch (Throwable e)
        {
            if (engine != null) engine.logError(3, "video local port", e);
            return -1;
        }
    }

    private void startRelay(final DatagramSocket s, final boolean incoming)
    {
        Thread t = new Thread("VideoRelay" + (incoming ? "In" : "Out") + sessionId)
        {
            public void run()
            {
                relay(s, incoming);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Incoming: packets from the peer (or any source other than the RTSP client) go to the player's
     * port and to the RTSP client. Outgoing: ffmpeg's packets go to the peer from the call's socket.
     */
    private void relay(DatagramSocket s, boolean incoming)
    {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!s.isClosed())
        {
            try
            {
                p.setLength(buf.length);
                s.receive(p);
                int len = p.getLength();
                if (len < 12) continue;
                if (incoming)
                {
                    String from = p.getAddress().getHostAddress();
                    if (remotePort > 0 && (p.getPort() == remotePort || p.getPort() == remotePort + 1) && (clientHost.length() <= 0 || engine.sameHost(clientHost, from))) continue;
                    packetsIn++;
                    if (playPort > 0 && playbackState > 0 && playbackState < 6) send(s, engine.defaultIp, playPort, buf, len);
                    forwardToClient(buf, len);
                    VideoInterface channel = engine.rtspChannel;
                    if (channel != null && channel != this) channel.forwardToClient(buf, len);
                }
                else
                {
                    int preview = engine.previewPort;
                    if (preview > 0 && engine.previewStreamState > 0 && engine.previewStreamState < 6) send(s, engine.defaultIp, preview, buf, len);
                    Endpoint ep = endpointInfo;
                    if (ep == null || ep.videoRemotePort <= 0 || ep.videoDirection == 2 || ep.videoDirection == 3) continue;
                    getLocalPort();
                    DatagramSocket out = localSocket;
                    if (out != null && send(out, ep.videoRemoteHost, ep.videoRemotePort, buf, len)) packetsOut++;
                }
            }
            catch (Throwable e)
            {
                if (!s.isClosed()) log(5, "EVENT,video relay " + e);
            }
        }
    }

    /** Sends a packet of the session's stream to the RTSP client that set it up (PLAY). */
    void forwardToClient(byte[] data, int len)
    {
        if (remotePort <= 0) return;
        getLocalPort();
        DatagramSocket s = localSocket;
        if (s != null && send(s, clientHost.length() > 0 ? clientHost : engine.defaultIp, remotePort, data, len)) packetsToClient++;
    }

    private boolean send(DatagramSocket s, String host, int port, byte[] data, int len)
    {
        try
        {
            if (host == null || host.length() <= 0 || port <= 0) return false;
            s.send(new DatagramPacket(data, len, InetAddress.getByName(host), port));
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /** Closes the relay sockets (the call's own video socket stays with the call). */
    synchronized void close()
    {
        DatagramSocket r = recordSocket;
        recordSocket = null;
        if (r != null) r.close();
        DatagramSocket l = localSocket;
        localSocket = null;
        if (l != null && ownLocalSocket) l.close();
        remotePort = -1;
    }

    /** The bitrate limit in kbit/s: video_bitrate, else the peer's b=AS of the video stream, -1 none. */
    int getBitrate(Endpoint ep, int payloadType)
    {
        if (engine.videoBitrate > 0) return engine.videoBitrate;
        String b = videoAttribute(ep, "b=AS:");
        return b.length() > 0 ? PhoneEngine.parseInt(b, -1) : -1;
    }

    /** The frame rate limit: video_fps, else the peer's a=framerate, -1 none. */
    int getFramerate(Endpoint ep, int payloadType)
    {
        if (engine.videoFps > 0) return engine.videoFps;
        String f = videoAttribute(ep, "a=framerate:");
        if (f.length() <= 0) return -1;
        try
        {
            return (int) Double.parseDouble(f);
        }
        catch (Throwable e)
        {
            return -1;
        }
    }

    /** The quality preset (video_quality, 0 = default). */
    int getQualityLevel(Endpoint ep)
    {
        return engine.videoQuality;
    }

    String getPacketizationMode(Endpoint ep, int payloadType)
    {
        String v = fmtpValue(ep, "packetization-mode");
        return v.length() > 0 ? v : engine.videoPacketizationMode;
    }

    String getParameterSets(Endpoint ep, int payloadType)
    {
        String v = fmtpValue(ep, "sprop-parameter-sets");
        if (v.length() > 0) return "sprop-parameter-sets=" + v;
        return fmtpValue(ep, "in-band-parameter-sets").equals("1") ? "in-band-parameter-sets=1" : "";
    }

    String getProfileLevelId(Endpoint ep, int payloadType, boolean forAnswer)
    {
        String v = fmtpValue(ep, "profile-level-id");
        return v.length() > 0 ? v : engine.videoProfileLevelId;
    }

    /**
     * Reads an H.264 profile-level-id (6 hex digits: profile_idc, constraint flags, level_idc) into
     * h264Profile, pixelFormat, levelString and extraOptions. 42e01f gives baseline, level 3.1.
     */
    boolean parseProfileLevelId(String profileLevelId)
    {
        try
        {
            if (profileLevelId == null || profileLevelId.trim().length() != 6) return false;
            int v = Integer.parseInt(profileLevelId.trim(), 16);
            int profile = (v >> 16) & 0xff, level = v & 0xff;
            switch (profile)
            {
                case 0x42: h264Profile = "baseline"; break;
                case 0x4d: h264Profile = "main"; break;
                case 0x58: h264Profile = "extended"; break;
                case 0x64: h264Profile = "high"; break;
                case 0x6e: h264Profile = "high10"; break;
                case 0x7a: h264Profile = "high422"; break;
                case 0xf4: h264Profile = "high444"; break;
                default: return false;
            }
            pixelFormat = profile == 0x7a ? "yuv422p" : profile == 0xf4 ? "yuv444p" : "yuv420p";
            levelString = level == 9 ? "1b" : PhoneEngine.formatInt(level / 10) + "." + PhoneEngine.formatInt(level % 10);
            extraOptions = "";
            return level > 0;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /** After ffmpeg ended: keeps the cached ffmpeg path only while the file is still there. */
    boolean hasPrimaryCache()
    {
        if (cachedPrimaryPath.length() > 0 && cachedPrimaryPath.indexOf(File.separatorChar) >= 0 && !new File(cachedPrimaryPath).isFile()) cachedPrimaryPath = "";
        return cachedPrimaryPath.length() > 0;
    }

    /** After ffplay ended: the same for the ffplay path. */
    boolean hasSecondaryCache()
    {
        if (cachedSecondaryPath.length() > 0 && cachedSecondaryPath.indexOf(File.separatorChar) >= 0 && !new File(cachedSecondaryPath).isFile()) cachedSecondaryPath = "";
        return cachedSecondaryPath.length() > 0;
    }

    /** A parameter of the fmtp the peer gave for the call's video payload, "" when none. */
    private String fmtpValue(Endpoint ep, String name)
    {
        if (ep == null || ep.videoFmtp == null) return "";
        for (String part : ep.videoFmtp.split(";"))
        {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) return part.substring(eq + 1).trim();
        }
        return "";
    }

    /** A line of the peer's video section (after prefix), "" when none. */
    private String videoAttribute(Endpoint ep, String prefix)
    {
        if (ep == null || ep.remoteSdp == null) return "";
        boolean inVideo = false;
        for (String l : ep.remoteSdp.sdpLines())
        {
            if (l.startsWith("m=")) inVideo = l.startsWith("m=video ");
            if (inVideo && l.startsWith(prefix)) return l.substring(prefix.length()).trim();
        }
        return "";
    }
}
