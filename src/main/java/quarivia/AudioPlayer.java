package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The playback path of a call: RTP payloads are read from the call's RTP socket, decoded through
 * CodecEnDec on the aqPlayDecode queue, and written to the playback line (a Java Sound
 * SourceDataLine on the chosen device) on the aqPlayIO queue. Without an endpoint it only plays
 * PCM handed to it (tones, buffers).
 */
public class AudioPlayer
{
    /** What is known of the audio device a player or recorder opened. */
    static class DeviceInfo
    {
        int apiLevel;
        DeviceSettings settings;
    }

    static class DeviceSettings
    {
        boolean useLowLatency;
    }

    /** Level statistics of the played audio. */
    static class Stats
    {
        int levelSum, levelCount, levelMax;
        boolean levelFlag;
    }

    PhoneEngine engine;
    DeviceInfo deviceInfo;
    Stats stats = new Stats();
    Endpoint endpoint;
    CodecEnDec codec;
    AudioQueue decodeQueue;
    AudioQueue ioQueue;
    SourceDataLine line;
    int lineRate = 0;
    /** The playback device name; "" is the system default. */
    String deviceName = "";
    VadDetector vad;
    /** PCM (at 8000 Hz) mixed into what is played: API_PlayBuff, tones. */
    final AudioRecorder.PcmFifo localFifo;
    volatile boolean running = false;
    int packetsReceived = 0;
    long bytesPlayed = 0;
    private Thread receiver;
    private final byte[] pcm = new byte[30000];
    private int sequence = 0;

    public AudioPlayer(PhoneEngine engine, Endpoint endpoint)
    {
        this.engine = engine;
        this.endpoint = endpoint;
        this.deviceName = engine.audioDeviceOut;
        this.localFifo = new AudioRecorder.PcmFifo(engine, endpoint, true);
        deviceInfo = new DeviceInfo();
        deviceInfo.apiLevel = 15;
        deviceInfo.settings = new DeviceSettings();
    }

    void log(int level, String text)
    {
        if (engine != null) engine.log(level, text);
    }

    /** Starts the queues and, for a call, the RTP receive thread. */
    boolean start()
    {
        try
        {
            running = true;
            decodeQueue = new AudioQueue(this, null, AudioQueue.aqPlayDecode);
            ioQueue = new AudioQueue(this, null, AudioQueue.aqPlayIO);
            decodeQueue.setDaemon(true);
            ioQueue.setDaemon(true);
            decodeQueue.start();
            ioQueue.start();
            if (endpoint != null)
            {
                codec = new CodecEnDec(endpoint);
                vad = new VadDetector(false, engine, engine.vad > 0 ? engine.vad : 2, "remote");
                vad.player = this;
                // with a connected tunnel the RTP of the call comes back through it (see the send in AudioRecorder)
                if (engine.tunnel != null && endpoint.rtpSocket != null)
                    engine.tunnel.setReceiver(endpoint.rtpSocket.localport, (channel, host, port, d, n, type) -> { if (running) receiveRtp(host, port, d, n); });
                if (endpoint.rtpSocket != null && endpoint.rtpSocket.socket != null)
                {
                    receiver = new Thread(this::receiveLoop, "RtpReceive");
                    receiver.setDaemon(true);
                    receiver.start();
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioPlayer.start", e);
            return false;
        }
    }

    /** Stops the receive thread and the queues, then closes the line off this thread (task 15). */
    void stop()
    {
        running = false;
        if (engine.tunnel != null && endpoint != null && endpoint.rtpSocket != null) engine.tunnel.setReceiver(endpoint.rtpSocket.localport, null);
        if (decodeQueue != null) decodeQueue.Terminate();
        if (ioQueue != null) ioQueue.Terminate();
        try
        {
            if (receiver != null && receiver != Thread.currentThread()) receiver.join(500);
        }
        catch (Throwable e)
        {
        }
        if (codec != null) codec.destroy();
        new MAsyncTask(engine, MAsyncTask.MATASK_AUDICLOSE_PLAYER, this);
    }

    private int frameBytes()
    {
        int ptime = endpoint != null && endpoint.rtpPtime > 0 ? endpoint.rtpPtime : 20;
        return 16 * ptime;
    }

    /** Reads the call's RTP socket and queues each datagram for decoding. */
    private void receiveLoop()
    {
        engine.setThreadName("RtpReceive");
        byte[] buf = new byte[2048];
        DatagramSocket socket = endpoint.rtpSocket.socket;
        int ptime = endpoint.rtpPtime > 0 ? endpoint.rtpPtime : 20;
        try
        {
            socket.setSoTimeout(ptime);
        }
        catch (Throwable e)
        {
        }
        long lastPacket = PhoneEngine.nowMillis();
        while (running && !socket.isClosed())
        {
            try
            {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                if (!running) break;
                lastPacket = PhoneEngine.nowMillis();
                receiveRtp(dp.getAddress().getHostAddress(), dp.getPort(), dp.getData(), dp.getLength());
            }
            catch (SocketTimeoutException e)
            {
                // no RTP (hold, far end silent): local sounds still have to be heard
                if (localFifo.available() > 0 && PhoneEngine.nowMillis() - lastPacket >= ptime) queuePcm(new byte[frameBytes()], frameBytes(), 8000);
            }
            catch (Throwable e)
            {
                if (running && !socket.isClosed()) engine.logError(4, "AudioPlayer.receive", e);
                if (socket.isClosed()) break;
            }
        }
    }

    /** Counts an RTP packet of the call (from the RTP socket, or tunnelled over TLS) and queues a copy for decoding. */
    boolean receiveRtp(String host, int port, byte[] data, int len)
    {
        packetsReceived++;
        ClientSession session = endpoint.mediaSession;
        if (session != null)
        {
            session.receivedPackets++;
            session.bytesIn += len;
            session.lastReceived = PhoneEngine.nowMillis();
            session.lastActivity = session.lastReceived;
        }
        SiprecSession rec = endpoint.siprec;
        if (rec != null) rec.forward(1, data, len);
        AudioPacket p = new AudioPacket();
        p.data = java.util.Arrays.copyOf(data, len);
        p.length = len;
        p.rtp = true;
        p.address = host;
        p.port = port;
        p.packet = endpoint;
        return decodeQueue.AddData(p);
    }

    /** Queues PCM for the playback line. */
    void queuePcm(byte[] data, int len, int rate)
    {
        if (ioQueue == null) return;
        AudioPacket p = new AudioPacket();
        p.data = data;
        p.length = len;
        p.rtp = false;
        // for the IO queue the port field carries the sample rate
        p.port = rate;
        ioQueue.AddData(p);
    }

    /** Decodes one RTP packet (or takes PCM as it is), applies the call's audio rules and queues it for playback. */
    boolean PlayInnerInner(byte[] data, int len, boolean dropped, boolean rtp, String address, int port, boolean ignored, boolean silent)
    {
        try
        {
            if (dropped || ignored || data == null || len <= 0) return false;
            if (!rtp)
            {
                queuePcm(data, len, port > 0 ? port : 8000);
                return true;
            }
            if (codec == null) return false;
            int n = codec.decode(endpoint, data, len, pcm, 0, true);
            if (n <= 0) return false;
            int rate = codec.sampleRate;
            byte[] out = java.util.Arrays.copyOf(pcm, n);
            if (vad != null)
            {
                vad.process(out, n);
                engine.checkVad(endpoint);
            }
            if (endpoint.mediaRecorder != null) endpoint.mediaRecorder.record(out, n, false);
            if (endpoint.conferenceId > 0) toConference(out, n, rate);
            engine.offerMedia(endpoint, SIPNotification.Media.DIRECTION_IN, out, n, rate, vad, sequence++);
            AiSession ai = endpoint.aiSession;
            if (ai != null) ai.sendAudio(out, n, rate);
            // sendonly, inactive and a muted speaker play silence
            if (silent || endpoint.mediaDirection == 1 || endpoint.mediaDirection == 3 || (endpoint.muteState & 2) != 0)
                java.util.Arrays.fill(out, (byte) 0);
            else
                applyGain(out, 0, n, engine.outputVolume);
            queuePcm(out, n, rate);
            return true;
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioPlayer.PlayInnerInner", e);
            return false;
        }
    }

    /** Writes PCM to the playback line, opening the line on the chosen device first; port is the sample rate. */
    void SendToAudioEx(byte[] data, int len, int port)
    {
        try
        {
            int rate = port > 0 ? port : 8000;
            if (rate == 8000) localFifo.mixInto(data, len);
            if (line == null || lineRate != rate)
            {
                CloseLineInner(false);
                line = openPlayback(engine, deviceName, rate, 16 * 60 * rate / 8000);
                lineRate = rate;
                if (line == null) return;
                // the close task may have run while the line was opening
                if (!running) { CloseLineInner(false); return; }
            }
            line.write(data, 0, len);
            bytesPlayed += len;
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioPlayer.SendToAudioEx", e);
        }
    }

    void CloseLineInner(boolean ringOn)
    {
        SourceDataLine l = line;
        line = null;
        if (l == null) return;
        try
        {
            l.stop();
            l.flush();
            l.close();
            if (engine.logLevel >= 5) log(5, "EVENT,playback line closed");
        }
        catch (Throwable e)
        {
            engine.logError(4, "AudioPlayer.CloseLine", e);
        }
    }

    /** Scales 16-bit little-endian samples by volume/50 (50 is unity, 100 doubles, 0 silences). */
    static void applyGain(byte[] b, int off, int len, int volume)
    {
        if (volume == 50) return;
        for (int i = off; i + 1 < off + len; i += 2)
        {
            int s = ByteUtil.readSample(b, i) * volume / 50;
            if (s > 32767) s = 32767;
            else if (s < -32768) s = -32768;
            ByteUtil.writeSample((short) s, b, i);
        }
    }

    /** Opens and starts a playback line on the named mixer ("" or unknown: the system default), or null. */
    static SourceDataLine openPlayback(PhoneEngine engine, String device, int rate, int bufferBytes)
    {
        try
        {
            AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            Mixer mixer = device == null || device.length() <= 0 ? null : engine.findMixer(device);
            SourceDataLine l = (SourceDataLine) (mixer != null && mixer.isLineSupported(info) ? mixer.getLine(info) : AudioSystem.getLine(info));
            l.open(format, bufferBytes);
            l.start();
            if (engine.logLevel >= 5) engine.log(5, "EVENT,playback line opened on " + (mixer != null ? mixer.getMixerInfo().getName() : "default") + " at " + PhoneEngine.formatInt(rate));
            return l;
        }
        catch (Throwable e)
        {
            engine.log(3, "WARNING,no playback device (" + device + "): " + e);
            return null;
        }
    }

    /** Local conference: the peer's decoded audio also goes to the peers of the other running calls with this call's Endpoint.conferenceId. */
    private void toConference(byte[] out, int n, int rate)
    {
        byte[] pcm = null;
        for (Endpoint ep : engine.mediaEndpoints)
        {
            AudioRecorder r = ep.mediaRecorder;
            if (ep == endpoint || ep.conferenceId != endpoint.conferenceId || r == null || !r.running) continue;
            if (pcm == null) pcm = PhoneEngine.resample8k(out, n, rate);
            r.conferenceFifo.add(pcm, pcm.length);
        }
    }
}
