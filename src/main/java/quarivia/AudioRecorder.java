package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayDeque;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * The capture path of a call: the capture line (a Java Sound TargetDataLine on the chosen device)
 * is read one ptime frame at a time, preprocessed (gain, mute, in-band DTMF, streamed buffers, VAD,
 * recording) on aqRecPreprocess, brought to the codec's rate and encoded through CodecEnDec on
 * aqRecEncode (RFC 2833 events take the place of audio frames while a digit is sent) and sent as
 * RTP on aqRecSend.
 */
public class AudioRecorder
{
    /** PCM (16-bit little-endian) waiting to be mixed into a stream; sends PLAYREADY once it has been used up (not without an engine). */
    static final class PcmFifo
    {
        private final PhoneEngine engine;
        private final Endpoint endpoint;
        private final boolean local;
        private final ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
        private int offset = 0;
        private int size = 0;

        PcmFifo(PhoneEngine engine, Endpoint endpoint, boolean local)
        {
            this.engine = engine;
            this.endpoint = endpoint;
            this.local = local;
        }

        synchronized void add(byte[] data, int len)
        {
            if (data == null || len <= 0) return;
            chunks.add(java.util.Arrays.copyOf(data, len & ~1));
            size += len & ~1;
        }

        synchronized int available()
        {
            return size;
        }

        synchronized void clear()
        {
            chunks.clear();
            size = 0;
            offset = 0;
        }

        /** Adds (clamped) up to len bytes of waiting PCM into dst. */
        void mixInto(byte[] dst, int len)
        {
            boolean drained = false;
            synchronized (this)
            {
                if (size <= 0) return;
                int pos = 0;
                while (pos + 1 < len && !chunks.isEmpty())
                {
                    byte[] c = chunks.peek();
                    int s = ByteUtil.readSample(dst, pos) + ByteUtil.readSample(c, offset);
                    ByteUtil.writeSample((short) (s > 32767 ? 32767 : s < -32768 ? -32768 : s), dst, pos);
                    pos += 2;
                    offset += 2;
                    size -= 2;
                    if (offset >= c.length)
                    {
                        chunks.poll();
                        offset = 0;
                    }
                }
                drained = size <= 0;
            }
            if (drained && engine != null)
            {
                int line = endpoint != null ? endpoint.lineId : -1;
                String callId = endpoint != null ? endpoint.callId : "";
                engine.log(5, "EVENT,sound buffer played " + (local ? "local" : "to peer"));
                engine.sendEvent("PLAYREADY," + PhoneEngine.formatInt(line) + "," + callId + "," + (local ? "true" : "false"), 0, 801);
            }
        }
    }

    PhoneEngine engine;
    AudioPlayer.DeviceInfo deviceInfo;
    Endpoint endpoint;
    CodecEnDec codec;
    AudioQueue preprocessQueue;
    AudioQueue encodeQueue;
    AudioQueue sendQueue;
    TargetDataLine line;
    /** The capture device name; "" is the system default. */
    String deviceName = "";
    VadDetector vad;
    /** The talk state last reported in the VAD notification (bit 1 local, bit 2 remote). */
    int vadState = -1;
    /** PCM mixed into what is sent to the peer: API_StreamSoundBuff, API_PlaySound to the peer. */
    final PcmFifo remoteFifo;
    volatile boolean running = false;
    int packetsSent = 0;
    private Thread capture;
    private final byte[] rtpBuffer = new byte[4096];
    private final byte[] encodeBuffer = new byte[4096];
    private int sequence = 0;

    // DTMF: digits waiting, the in-band tone being mixed, the RFC 2833 event being sent
    private final ArrayDeque<Character> inbandDigits = new ArrayDeque<Character>();
    private final ArrayDeque<Character> rtpDigits = new ArrayDeque<Character>();
    private DtmfTone inbandTone;
    private int inbandLeft = 0;
    private int eventCode = -1;
    private long eventTimestamp = 0;
    private int eventElapsed = 0;

    // call recording: what was sent and what was received, mixed into one WAV at the end
    private ByteArrayOutputStream recLocal;
    private ByteArrayOutputStream recRemote;
    String recordPath = "";
    /** The type and source the VREC events give the recording: 1 (file) and USER; 5 and SIPREC for what a SIPREC recorder writes. */
    int recordType = 1;
    String recordSource = "USER";

    public AudioRecorder(PhoneEngine engine, Endpoint endpoint)
    {
        this.engine = engine;
        this.endpoint = endpoint;
        this.deviceName = engine.audioDeviceIn;
        this.remoteFifo = new PcmFifo(engine, endpoint, false);
        deviceInfo = new AudioPlayer.DeviceInfo();
        deviceInfo.apiLevel = 15;
        deviceInfo.settings = new AudioPlayer.DeviceSettings();
    }

    void log(int level, String text)
    {
        if (engine != null) engine.log(level, text);
    }

    private int ptime()
    {
        return endpoint.rtpPtime > 0 ? endpoint.rtpPtime : 20;
    }

    /** Starts the queues and the capture thread. */
    boolean start()
    {
        try
        {
            running = true;
            codec = new CodecEnDec(endpoint);
            vad = new VadDetector(true, engine, engine.vad > 0 ? engine.vad : 2, "local");
            preprocessQueue = new AudioQueue(null, this, AudioQueue.aqRecPreprocess);
            encodeQueue = new AudioQueue(null, this, AudioQueue.aqRecEncode);
            sendQueue = new AudioQueue(null, this, AudioQueue.aqRecSend);
            for (AudioQueue q : new AudioQueue[] { preprocessQueue, encodeQueue, sendQueue })
            {
                q.setDaemon(true);
                q.start();
            }
            capture = new Thread(this::captureLoop, "AudioCapture");
            capture.setDaemon(true);
            capture.start();
            return true;
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioRecorder.start", e);
            return false;
        }
    }

    /** Stops capture and the queues, writes a running recording, and closes the line off this thread (task 16). */
    void stop()
    {
        running = false;
        try
        {
            if (capture != null && capture != Thread.currentThread()) capture.join(500);
        }
        catch (Throwable e)
        {
        }
        if (preprocessQueue != null) preprocessQueue.Terminate();
        if (encodeQueue != null) encodeQueue.Terminate();
        if (sendQueue != null) sendQueue.Terminate();
        stopRecording();
        if (codec != null) codec.destroy();
        new MAsyncTask(engine, MAsyncTask.MATASK_AUDICLOSE_RECORDER, this);
    }

    /** Reads one frame per ptime from the capture line (silence when there is none), paced to real time. */
    private void captureLoop()
    {
        engine.setThreadName("AudioCapture");
        int frame = 16 * ptime();
        line = openCapture(engine, deviceName, 8000, frame * 4);
        long start = PhoneEngine.nowMillis();
        long frames = 0;
        while (running)
        {
            try
            {
                byte[] data = new byte[frame];
                int n = frame;
                if (line != null)
                {
                    n = 0;
                    while (n < frame && running)
                    {
                        int r = line.read(data, n, frame - n);
                        if (r <= 0) break;
                        n += r;
                    }
                    if (n < frame) java.util.Arrays.fill(data, n, frame, (byte) 0);
                }
                frames++;
                // a device without a clock (or none at all) is held to ptime per frame
                long due = start + frames * ptime() - PhoneEngine.nowMillis();
                if (due > 0) Thread.sleep(due);
                else if (due < -1000)
                {
                    start = PhoneEngine.nowMillis();
                    frames = 0;
                }
                if (!running) break;
                enqueue(preprocessQueue, data, frame, false);
            }
            catch (Throwable e)
            {
                if (running) engine.logError(3, "AudioRecorder.capture", e);
            }
        }
        // the close task may have run before the line was opened
        CloseLineInner(false);
    }

    /** Gain and mute of the microphone, then in-band DTMF and streamed buffers, VAD, recording and the Media event. */
    void ARecord_PreprocessInner(byte[] data, int len)
    {
        try
        {
            if ((endpoint.muteState & 1) != 0) java.util.Arrays.fill(data, 0, len, (byte) 0);
            else AudioPlayer.applyGain(data, 0, len, engine.inputVolume);
            mixInband(data, len);
            remoteFifo.mixInto(data, len);
            conferenceFifo.mixInto(data, len);
            vad.process(data, len);
            engine.checkVad(endpoint);
            record(data, len, true);
            engine.offerMedia(endpoint, SIPNotification.Media.DIRECTION_OUT, data, len, 8000, vad, sequence++);
            enqueue(encodeQueue, data, len, false);
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioRecorder.Preprocess", e);
        }
    }

    /** Hands a frame (rtp false) or an RTP packet (rtp true) of this call to the next queue. */
    private void enqueue(AudioQueue queue, byte[] data, int len, boolean rtp)
    {
        AudioPacket p = new AudioPacket();
        p.data = data;
        p.length = len;
        p.rtp = rtp;
        p.packet = endpoint;
        queue.AddData(p);
    }

    /** Encodes one frame into an RTP packet, or sends the RFC 2833 event packet that replaces it. */
    void ARecord_EncodeIntern(byte[] data, int len)
    {
        try
        {
            int n;
            if (eventCode < 0)
            {
                Character d;
                synchronized (rtpDigits)
                {
                    d = rtpDigits.poll();
                }
                if (d != null) startEvent(d.charValue());
            }
            if (eventCode >= 0)
            {
                sendEventPackets(len / 2);
                return;
            }
            // the frame is captured at 8000 Hz; the coder takes its own rate
            n = PhoneEngine.resample(data, 0, len, encodeBuffer, 0, 8000, endpoint.codecRate());
            n = codec.encode(encodeBuffer, n, rtpBuffer, endpoint.rtpPayload);
            if (n <= 0) return;
            enqueue(sendQueue, java.util.Arrays.copyOf(rtpBuffer, n), n, true);
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioRecorder.Encode", e);
        }
    }

    /** Sends an RTP packet to the far end unless the direction (recvonly, inactive) forbids it. */
    void ARecord_SendIntern(byte[] data, int len)
    {
        try
        {
            if (endpoint.mediaDirection == 2 || endpoint.mediaDirection == 3) return;
            // ED-137: every sent packet carries the push-to-talk state of the call
            if (engine.ed137 > 0 && len >= 12)
            {
                data = withEd137(data, len);
                len = data.length;
            }
            // else the header extension of the settings rtpextraheader(_profile) / API_RTPHeaderExtension
            else if (engine.rtpExtraHeader.length() > 0 && len >= 12)
            {
                data = withExtension(data, len, engine.rtpExtraHeaderProfile, java.util.HexFormat.of().parseHex(engine.rtpExtraHeader));
                len = data.length;
            }
            TUDP socket = endpoint.rtpSocket;
            if (socket == null || endpoint.rtpRemoteHost == null || endpoint.rtpRemoteHost.length() <= 0 || endpoint.rtpRemotePort <= 0) return;
            TTunnel tunnel = engine.tunnel;
            boolean sent = tunnel != null && tunnel.isConnected()
                    ? tunnel.send(socket.localport, endpoint.rtpRemoteHost, endpoint.rtpRemotePort, data, len, TTunnel.TYPE_MEDIA)
                    : socket.Send(endpoint.rtpRemoteHost, endpoint.rtpRemotePort, data, len);
            SiprecSession rec = endpoint.siprec;
            if (rec != null) rec.forward(0, data, len);
            if (sent)
            {
                packetsSent++;
                ClientSession session = endpoint.mediaSession;
                if (session != null)
                {
                    session.sentPackets++;
                    session.bytesOut += len;
                    session.lastSent = PhoneEngine.nowMillis();
                }
            }
        }
        catch (Throwable e)
        {
            engine.logError(3, "AudioRecorder.Send", e);
        }
    }

    void CloseLineInner(boolean ringOn)
    {
        TargetDataLine l = line;
        line = null;
        if (l == null) return;
        try
        {
            l.stop();
            l.close();
            if (engine.logLevel >= 5) log(5, "EVENT,capture line closed");
        }
        catch (Throwable e)
        {
            engine.logError(4, "AudioRecorder.CloseLine", e);
        }
    }

    // ---- DTMF ----------------------------------------------------------------------------------

    private int dtmfMs()
    {
        return engine.dtmfDuration > 0 ? engine.dtmfDuration : 160;
    }

    /** Queues an RFC 2833 event for the digit; false when the call has no telephone-event payload. */
    boolean sendDtmfRtp(char digit)
    {
        if (endpoint.dtmfPayload < 0 || dtmfEventCode(digit) < 0 || !running) return false;
        synchronized (rtpDigits)
        {
            rtpDigits.add(Character.valueOf(digit));
        }
        return true;
    }

    /** Queues an in-band tone for the digit (mixed into the sent audio). */
    boolean sendDtmfInband(char digit)
    {
        if (dtmfEventCode(digit) < 0 || !running) return false;
        synchronized (inbandDigits)
        {
            inbandDigits.add(Character.valueOf(digit));
        }
        return true;
    }

    static int dtmfEventCode(char digit)
    {
        if (digit >= '0' && digit <= '9') return digit - '0';
        if (digit == '*') return 10;
        if (digit == '#') return 11;
        if (digit >= 'A' && digit <= 'D') return 12 + digit - 'A';
        if (digit >= 'a' && digit <= 'd') return 12 + digit - 'a';
        return -1;
    }

    private void mixInband(byte[] data, int len)
    {
        if (inbandTone == null)
        {
            Character d;
            synchronized (inbandDigits)
            {
                d = inbandDigits.poll();
            }
            if (d == null) return;
            inbandTone = new DtmfTone(engine, String.valueOf(Character.toUpperCase(d.charValue())));
            // the tone, then 50 ms of silence before the next digit
            inbandLeft = 8 * (dtmfMs() + 50);
        }
        for (int i = 0; i + 1 < len && inbandLeft > 0; i += 2, inbandLeft--)
        {
            short s = inbandLeft > 400 ? (short) (inbandTone.nextSample(8000d) / 4) : 0;
            ByteUtil.writeSample(s, data, i);
        }
        if (inbandLeft <= 0) inbandTone = null;
    }

    private void startEvent(char digit)
    {
        eventCode = dtmfEventCode(digit);
        int spf = 8 * ptime();
        eventTimestamp = endpoint.timestamp + spf;
        eventElapsed = 0;
        engine.log(5, "EVENT,send dtmf rtp rfc2833: " + digit);
    }

    /** One event packet per frame; the last frame of the digit sends the end packet three times. */
    private void sendEventPackets(int samples)
    {
        if (engine.random == null) engine.random = new java.util.Random();
        eventElapsed += samples;
        boolean end = eventElapsed >= 8 * dtmfMs();
        for (int i = 0; i < (end ? 3 : 1); i++)
        {
            byte[] b = new byte[16];
            RtpPacket p = new RtpPacket(b, 12);
            p.setPayloadType(endpoint.dtmfPayload);
            if (eventElapsed == samples && i == 0) p.setMarker();
            endpoint.rtpSeq = (endpoint.rtpSeq + 1) & 0xFFFF;
            p.setSequenceNumber((int) endpoint.rtpSeq);
            p.setTimestamp(eventTimestamp);
            p.setSsrc(endpoint.ssrc);
            p.setPayloadLength(4);
            b[12] = (byte) eventCode;
            b[13] = (byte) ((end ? 0x80 : 0) | 10);
            RtpPacket.writeUnsigned(Math.min(eventElapsed, 0xFFFF), b, 14, 16);
            AudioPacket a = new AudioPacket();
            a.data = b;
            a.length = p.getLength();
            a.rtp = true;
            a.packet = endpoint;
            sendQueue.AddData(a);
        }
        // the audio timestamp keeps running under the event
        endpoint.timestamp += samples;
        if (end) eventCode = -1;
    }

    // ---- recording -----------------------------------------------------------------------------

    synchronized void startRecording(String path)
    {
        recordPath = path;
        recLocal = new ByteArrayOutputStream();
        recRemote = new ByteArrayOutputStream();
        engine.log(2, "EVENT,voice recording started to " + path);
    }

    synchronized boolean isRecording()
    {
        return recLocal != null;
    }

    /** Keeps the PCM of one direction while a recording runs. */
    synchronized void record(byte[] data, int len, boolean local)
    {
        if (recLocal == null) return;
        (local ? recLocal : recRemote).write(data, 0, len);
    }

    /** Mixes both directions into one 8 kHz mono 16-bit WAV at recordPath; null when nothing was recording. */
    String stopRecording()
    {
        byte[] a, b;
        String path;
        synchronized (this)
        {
            if (recLocal == null) return null;
            a = recLocal.toByteArray();
            b = recRemote.toByteArray();
            recLocal = null;
            recRemote = null;
            path = recordPath;
        }
        int frames = Math.max(a.length, b.length) / 2;
        int[] mix = new int[frames];
        for (int i = 0; i < frames; i++)
        {
            int s = (2 * i + 1 < a.length ? ByteUtil.readSample(a, 2 * i) : 0) + (2 * i + 1 < b.length ? ByteUtil.readSample(b, 2 * i) : 0);
            mix[i] = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
        }
        String callId = endpoint.callId;
        try
        {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            WavFile w = WavFile.newWavFile(engine, f, 1, frames, 16, 8000, false);
            try
            {
                w.writeFrames(mix, frames);
            }
            finally
            {
                w.close();
            }
            engine.log(2, "EVENT,voice recording saved to " + path + " (" + PhoneEngine.formatInt(frames / 8) + " ms)");
            engine.recordedFiles.add(path);
            engine.sendEvent("VREC," + PhoneEngine.formatInt(endpoint.lineId) + ",3," + recordType + "," + path + ",," + recordSource + "," + callId, 0, 806);
            engine.uploadRecording(path, callId, endpoint.username, endpoint.getLocalUri(), endpoint.getRemoteUriString());
            return path;
        }
        catch (Throwable e)
        {
            engine.logError(3, "voice recording " + path, e);
            engine.sendEvent("VREC," + PhoneEngine.formatInt(endpoint.lineId) + ",4," + recordType + "," + path + "," + e.getMessage() + "," + recordSource + "," + callId, 0, 807);
            return null;
        }
    }

    /** Opens and starts a capture line on the named mixer ("" or unknown: the system default), or null. */
    static TargetDataLine openCapture(PhoneEngine engine, String device, int rate, int bufferBytes)
    {
        try
        {
            AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            Mixer mixer = device == null || device.length() <= 0 ? null : engine.findMixer(device);
            TargetDataLine l = (TargetDataLine) (mixer != null && mixer.isLineSupported(info) ? mixer.getLine(info) : AudioSystem.getLine(info));
            l.open(format, bufferBytes);
            l.start();
            if (engine.logLevel >= 5) engine.log(5, "EVENT,capture line opened on " + (mixer != null ? mixer.getMixerInfo().getName() : "default"));
            return l;
        }
        catch (Throwable e)
        {
            engine.log(3, "WARNING,no capture device (" + device + "), sending silence: " + e);
            return null;
        }
    }

    /** The decoded audio of the other calls of the same local conference (Endpoint.conferenceId), mixed into what is sent; it reports no PLAYREADY. */
    final PcmFifo conferenceFifo = new PcmFifo(null, null, false);

    /**
     * ED-137B (radio) RTP header extension of a sent packet (12-byte header, no CSRC): profile 0x0167, length
     * one word: PTT type (3 bits, 0 off, 1 on: Endpoint.pttState) and PTT-id (6 bits: Endpoint.pttIdValue),
     * the other bits (SQU, PM, PTTS, SCT, VF, additional features) 0.
     */
    byte[] withEd137(byte[] data, int len)
    {
        byte[] b = new byte[len + 8];
        System.arraycopy(data, 0, b, 0, 12);
        b[0] |= 0x10;
        RtpPacket.writeUnsigned(0x01670001L, b, 12, 16);
        RtpPacket.writeUnsigned(((long) (endpoint.pttState > 0 ? 1 : 0) << 29) | ((long) (endpoint.pttIdValue & 0x3F) << 22), b, 16, 20);
        System.arraycopy(data, 12, b, 20, len - 12);
        return b;
    }

    /** A sent packet (12-byte header, no CSRC) with a header extension (RFC 3550 5.3.1): X bit, 16-bit profile, length in words, ext padded to a whole word. */
    static byte[] withExtension(byte[] data, int len, int profile, byte[] ext)
    {
        int words = (ext.length + 3) / 4;
        byte[] b = new byte[len + 4 + words * 4];
        System.arraycopy(data, 0, b, 0, 12);
        b[0] |= 0x10;
        RtpPacket.writeUnsigned(((long) (profile & 0xFFFF) << 16) | words, b, 12, 16);
        System.arraycopy(ext, 0, b, 16, ext.length);
        System.arraycopy(data, 12, b, 16 + words * 4, len - 12);
        return b;
    }
}
