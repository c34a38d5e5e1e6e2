package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Call audio on loopback RTP between two engines: capture (the ALSA stand-in's file) -> G.711 -> RTP -> decode. */
class CallAudioTest
{
    static final Path CAPTURE = Path.of(System.getenv().getOrDefault("QUARIVIA_CAPTURE_FILE", "/tmp/quarivia-capture.raw"));
    static byte[] tone;

    @BeforeAll
    static void captureFile() throws Exception
    {
        tone = PhoneEngine.makeTone(440, 0, 4000, 4000, 0, 8000);
        Files.write(CAPTURE, tone);
    }

    /** An endpoint of its own engine with a bound RTP socket; received call audio (Media IN) is collected in the returned buffer. */
    static Endpoint endpoint(ByteArrayOutputStream in)
    {
        return endpoint(PhoneEngine.createEngine(null), in);
    }

    static Endpoint endpoint(PhoneEngine e, ByteArrayOutputStream in)
    {
        Endpoint ep = new Endpoint(2, null, null, "", "", "", 0);
        ep.engine = e;
        ep.lineId = 1;
        ep.rtpSocket = new TUDP(e);
        ep.rtpSocket.channelKind = TUDP.KIND_RTP;
        ep.rtpLocalPort = ep.rtpSocket.Init(0);
        ep.rtpRemoteHost = "127.0.0.1";
        e.mediaListener = new SIPMediaListener() {
            public void onMedia(SIPNotification.Media m)
            {
                if (m.getDirection() == SIPNotification.Media.DIRECTION_IN) synchronized (in) { in.write(m.getData(), 0, m.getLength()); }
            }
        };
        return ep;
    }

    static void connect(Endpoint a, Endpoint b)
    {
        a.rtpRemotePort = b.rtpLocalPort;
        b.rtpRemotePort = a.rtpLocalPort;
    }

    static byte[] roundTrip(int pt, int bytes)
    {
        return roundTrip(pt, tone, bytes);
    }

    static byte[] roundTrip(int pt, byte[] tone, int bytes)
    {
        byte[] law = new byte[bytes / 2], pcm = new byte[bytes];
        if (pt == 8) { ByteUtil.linearToAlaw(tone, law, law.length); ByteUtil.alawToLinear(law, pcm, law.length); }
        else { ByteUtil.linearToUlaw(tone, law, law.length); ByteUtil.ulawToLinear(law, pcm, law.length); }
        return pcm;
    }

    @Test
    void g711BothWaysOnLoopbackRtp() throws Exception
    {
        ByteArrayOutputStream inA = new ByteArrayOutputStream(), inB = new ByteArrayOutputStream();
        Endpoint a = endpoint(inA), b = endpoint(inB);
        connect(a, b);
        a.rtpPayload = 8;
        b.rtpPayload = 0;
        assertEquals(1, b.startMedia(0, "test"));
        assertEquals(1, a.startMedia(0, "test"));
        Thread.sleep(1500);
        a.stopMedia("test");
        b.stopMedia("test");
        assertFalse(a.isMediaRunning());
        // what A captured reached B as A-law and was decoded sample for sample, and B's capture reached A as u-law
        byte[] gotB = inB.toByteArray(), gotA = inA.toByteArray();
        assertTrue(gotB.length >= 8000 && gotA.length >= 8000, "received " + gotB.length + "/" + gotA.length);
        assertArrayEquals(roundTrip(8, 8000), java.util.Arrays.copyOf(gotB, 8000));
        assertArrayEquals(roundTrip(0, 8000), java.util.Arrays.copyOf(gotA, 8000));
        assertTrue(a.mediaSession == null && a.rtpSocket.socket != null);
    }
    /** Frames (8 kHz PCM) of b's received audio after both ran for ms, with a's and b's fields set by prepare. */
    static byte[] call(Endpoint a, Endpoint b, ByteArrayOutputStream inB, int ms) throws Exception
    {
        connect(a, b);
        assertEquals(1, b.startMedia(0, "test"));
        assertEquals(1, a.startMedia(0, "test"));
        Thread.sleep(ms);
        a.stopMedia("test");
        b.stopMedia("test");
        return inB.toByteArray();
    }

    static int peak(byte[] pcm, int from, int to)
    {
        int p = 0;
        for (int i = from; i + 1 < Math.min(to, pcm.length); i += 2) p = Math.max(p, Math.abs(ByteUtil.readSample(pcm, i)));
        return p;
    }

    /** Power of one frequency in 8 kHz PCM (Goertzel), relative to the signal power. */
    static double share(byte[] pcm, int from, int to, double f)
    {
        double c = 2 * Math.cos(2 * Math.PI * f / 8000), s1 = 0, s2 = 0, energy = 0;
        int n = 0;
        for (int i = from; i + 1 < to; i += 2, n++)
        {
            double x = ByteUtil.readSample(pcm, i), s = x + c * s1 - s2;
            s2 = s1;
            s1 = s;
            energy += x * x;
        }
        return (s1 * s1 + s2 * s2 - c * s1 * s2) / (energy * n / 2 + 1);
    }

    @Test
    void muteSendsSilence() throws Exception
    {
        ByteArrayOutputStream inA = new ByteArrayOutputStream(), inB = new ByteArrayOutputStream();
        Endpoint a = endpoint(inA), b = endpoint(inB);
        a.muteState = 1;
        byte[] got = call(a, b, inB, 800);
        assertTrue(got.length >= 3200);
        assertEquals(0, peak(got, 0, got.length), "a muted microphone sends silence");
    }

    @Test
    void dtmfAsRfc2833EventsAndInbandTones() throws Exception
    {
        ByteArrayOutputStream inA = new ByteArrayOutputStream(), inB = new ByteArrayOutputStream();
        Endpoint a = endpoint(inA), b = endpoint(inB);
        a.muteState = 1;
        a.dtmfPayload = 101;
        b.dtmfPayload = 101;
        b.engine.dtmfPayloadType = 101;
        b.callId = "c1";
        connect(a, b);
        b.startMedia(0, "test");
        a.startMedia(0, "test");
        Thread.sleep(200);
        assertTrue(a.sendDtmfRtp('5'));
        Thread.sleep(400);
        assertTrue(a.sendDtmfInband('9'));
        Thread.sleep(600);
        a.stopMedia("test");
        b.stopMedia("test");
        assertTrue(b.engine.takeEvents(0).contains("DTMF,1,5,c1"));
        // the in-band 9 is 852 Hz + 1477 Hz in what b received
        byte[] got = inB.toByteArray();
        int at = 0;
        while (at < got.length && peak(got, at, at + 320) == 0) at += 320;
        assertTrue(at + 1280 <= got.length, "no tone received");
        assertTrue(share(got, at, at + 1280, 852) > 0.3 && share(got, at, at + 1280, 1477) > 0.3);
        assertTrue(share(got, at, at + 1280, 770) < 0.05);
        a.dtmfPayload = -1;
        assertFalse(a.sendDtmfRtp('5'), "no telephone-event payload, no media: refused");
    }

    @Test
    void localConferenceSendsEachPeerTheOtherPeersAudio() throws Exception
    {
        // a and c: two calls of one phone in one conference, microphones muted; b's capture (the tone) must reach d
        PhoneEngine e = PhoneEngine.createEngine(null);
        ByteArrayOutputStream none = new ByteArrayOutputStream(), inB = new ByteArrayOutputStream(), inD = new ByteArrayOutputStream();
        Endpoint a = endpoint(e, none), c = endpoint(e, none), b = endpoint(inB), d = endpoint(inD);
        connect(a, b);
        connect(c, d);
        a.muteState = c.muteState = d.muteState = 1;
        a.conferenceId = c.conferenceId = 1;
        for (Endpoint ep : new Endpoint[] {a, c, d, b}) assertEquals(1, ep.startMedia(0, "test"));
        Thread.sleep(1000);
        for (Endpoint ep : new Endpoint[] {b, a, c, d}) ep.stopMedia("test");
        byte[] got = inD.toByteArray();
        int at = 0;
        while (at < got.length && peak(got, at, at + 320) == 0) at += 320;
        assertTrue(at + 1600 <= got.length && share(got, at, at + 1600, 440) > 0.5, "d does not hear b");
        assertEquals(0, peak(inB.toByteArray(), 0, inB.size()), "b hears its own audio");
    }

    /** The next RTP packet that arrives at s whose ED-137 PTT type is pttType. */
    static byte[] packetWithPtt(java.net.DatagramSocket s, int pttType) throws Exception
    {
        for (int i = 0; i < 50; i++)
        {
            java.net.DatagramPacket dp = new java.net.DatagramPacket(new byte[512], 512);
            s.receive(dp);
            if (dp.getLength() > 20 && (dp.getData()[16] & 0xE0) >> 5 == pttType) return java.util.Arrays.copyOf(dp.getData(), dp.getLength());
        }
        return null;
    }

    @Test
    void ed137PushToTalkTravelsInTheRtpHeaderExtension() throws Exception
    {
        Endpoint a = endpoint(new ByteArrayOutputStream());
        a.engine.ed137 = 1;
        a.callState2 = 7;
        try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1")))
        {
            peer.setSoTimeout(2000);
            a.rtpRemotePort = peer.getLocalPort();
            assertEquals(1, a.startMedia(0, "test"));
            assertTrue(a.setPtt(1, 5));
            byte[] on = packetWithPtt(peer, 1);
            assertTrue(a.setPtt(0, 5));
            byte[] off = packetWithPtt(peer, 0);
            a.stopMedia("test");
            // X bit; profile 0x0167, one word: PTT type (on 1, off 0) and PTT-id 5
            assertTrue((on[0] & 0x10) != 0 && (off[0] & 0x10) != 0);
            assertEquals(0x0167000120000000L | 5L << 22, RtpPacket.readUnsigned(on, 12, 20));
            assertEquals(0x0167000100000000L | 5L << 22, RtpPacket.readUnsigned(off, 12, 20));
            // a receiver skips the extension: the payload after it is decoded
            byte[] pcm = new byte[4000], want = new byte[320];
            ByteUtil.ulawToLinear(java.util.Arrays.copyOfRange(on, 20, 180), want, 160);
            int n = new CodecEnDec(PhoneEngine.createEngine(null)).decode(null, on, on.length, pcm, 0, true);
            assertArrayEquals(want, java.util.Arrays.copyOf(pcm, n));
        }
    }
}
