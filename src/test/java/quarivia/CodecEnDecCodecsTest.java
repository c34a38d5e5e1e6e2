package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each codec that can be had, both ways through CodecEnDec: a 440 Hz sine is encoded into RTP by
 * one engine's CodecEnDec and decoded by another's (one engine would drop it as looped back);
 * what comes out must follow the sine within the codec's loss (correlation at the best delay).
 */
class CodecEnDecCodecsTest
{
    @AfterEach
    void reset()
    {
        PhoneEngine.useOpusNew = false;
    }

    /** Sends 1.5 s of sine at rate in frames of frameBytes as payload pt, and checks what comes back. */
    static void roundTrip(int pt, int rate, int frameBytes, Consumer<PhoneEngine> enable) throws Exception
    {
        PhoneEngine[] engines = {PhoneEngine.createEngine(null), PhoneEngine.createEngine(null)};
        for (PhoneEngine e : engines) { e.codecMode = 1; enable.accept(e); }
        CodecEnDec enc = new CodecEnDec(engines[0]), dec = new CodecEnDec(engines[1]);
        int frames = 75;
        byte[] pcm = new byte[frames * frameBytes];
        for (int i = 0; i < pcm.length / 2; i++)
        {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] out = new byte[pcm.length + 30000], rtp = new byte[2000];
        int outLen = 0;
        long until = System.currentTimeMillis() + 10000;
        for (int f = 0; f < frames; f++)
        {
            byte[] frame = java.util.Arrays.copyOfRange(pcm, f * frameBytes, (f + 1) * frameBytes);
            int len = enc.encode(frame, frameBytes, rtp, pt);
            // a coder that loads in the background (Opus over JNI) gives bare headers until ready
            while (len <= 12 && f == 0 && System.currentTimeMillis() < until) { Thread.sleep(20); len = enc.encode(frame, frameBytes, rtp, pt); }
            int got = dec.decode(null, rtp, len, out, outLen, false);
            while (got == outLen && f == 0 && System.currentTimeMillis() < until) { Thread.sleep(20); got = dec.decode(null, rtp, len, out, outLen, false); }
            assertTrue(len > 12 && got > outLen, "frame " + f + " of payload " + pt + " encoded to " + len + " bytes, decoded to " + (got - outLen));
            outLen = got;
        }
        assertEquals(rate, dec.sampleRate);
        double c = correlation(pcm, out, outLen, rate);
        assertTrue(c > 0.97, "payload " + pt + " decoded with correlation " + c);
    }

    /** Largest normalised correlation of the decoded samples with the sent ones, after 100 ms. */
    static double correlation(byte[] sent, byte[] got, int gotLen, int rate)
    {
        int skip = rate / 10, n = Math.min(sent.length, gotLen) / 2 - skip - rate / 20;
        double best = 0;
        for (int lag = 0; lag < rate / 20; lag++)
        {
            double xy = 0, xx = 0, yy = 0;
            for (int i = skip; i < skip + n; i++)
            {
                double x = (short) ((sent[2 * i] & 255) | (sent[2 * i + 1] << 8));
                double y = (short) ((got[2 * (i + lag)] & 255) | (got[2 * (i + lag) + 1] << 8));
                xy += x * y; xx += x * x; yy += y * y;
            }
            if (yy > 0) best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        return best;
    }

    @Test
    void gsm() throws Exception
    {
        roundTrip(3, 8000, 320, e -> e.gsmEnabled = 1);
    }

    @Test
    void g729() throws Exception
    {
        roundTrip(18, 8000, 320, e -> e.g729Enabled = 1);
    }

    @Test
    void ilbc() throws Exception
    {
        roundTrip(97, 8000, 320, e -> e.extraCodecEnabled = 1);
    }

    @Test
    void speexNarrowWideAndUltraWide() throws Exception
    {
        roundTrip(104, 8000, 320, e -> e.frameCodec8kEnabled = 1);
        roundTrip(105, 16000, 640, e -> e.frameCodec16kEnabled = 1);
        roundTrip(106, 32000, 1280, e -> e.frameCodec32kEnabled = 1);
    }

    @Test
    void speexWideInTenMillisecondFramesIsSentInOrder() throws Exception
    {
        PhoneEngine[] engines = {PhoneEngine.createEngine(null), PhoneEngine.createEngine(null)};
        for (PhoneEngine e : engines) { e.codecMode = 1; e.frameCodec16kEnabled = 1; }
        CodecEnDec enc = new CodecEnDec(engines[0]), dec = new CodecEnDec(engines[1]);
        byte[] pcm = new byte[150 * 320], out = new byte[pcm.length + 30000], rtp = new byte[2000];
        for (int i = 0; i < pcm.length / 2; i++)
        {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        int outLen = 0;
        for (int f = 0; f < 150; f++)
        {
            // each 10 ms frame in an array of its own size; every second one completes a 20 ms packet
            int len = enc.encode(java.util.Arrays.copyOfRange(pcm, f * 320, (f + 1) * 320), 320, rtp, 105);
            if (f % 2 == 0) { assertEquals(0, len, "frame " + f + " is held"); continue; }
            int got = dec.decode(null, rtp, len, out, outLen, false);
            assertTrue(len > 12 && got > outLen, "frames " + (f - 1) + "-" + f + " encoded to " + len + " bytes, decoded to " + (got - outLen));
            outLen = got;
        }
        double c = correlation(pcm, out, outLen, 16000);
        assertTrue(c > 0.97, "decoded with correlation " + c);
    }

    /** The RTP timestamp of one 20 ms packet to the next advances by the codec's clock: 16 kHz for speex wideband, 48 kHz for opus. */
    @Test
    void theTimestampStepFollowsTheCodecClock() throws Exception
    {
        assertEquals(320, timestampStep(105, 640, e -> e.frameCodec16kEnabled = 1));
        assertEquals(960, timestampStep(110, 320, e -> e.opusMainEnabled = 1));
    }

    static long timestampStep(int pt, int frameBytes, Consumer<PhoneEngine> enable) throws Exception
    {
        PhoneEngine e = PhoneEngine.createEngine(null);
        e.codecMode = 1;
        enable.accept(e);
        CodecEnDec enc = new CodecEnDec(e);
        byte[] frame = new byte[frameBytes], rtp = new byte[2000];
        long until = System.currentTimeMillis() + 10000;
        while (enc.encode(frame, frameBytes, rtp, pt) <= 12 && System.currentTimeMillis() < until) Thread.sleep(20);
        long first = java.nio.ByteBuffer.wrap(rtp).getInt(4) & 0xFFFFFFFFL;
        assertTrue(enc.encode(frame, frameBytes, rtp, pt) > 12);
        return (java.nio.ByteBuffer.wrap(rtp).getInt(4) & 0xFFFFFFFFL) - first;
    }

    @Test
    void opusOverJni() throws Exception
    {
        roundTrip(110, 8000, 320, e -> e.opusMainEnabled = 1);
    }

    @Test
    void opusInJava() throws Exception
    {
        PhoneEngine.useOpusNew = true;
        roundTrip(110, 8000, 320, e -> e.opusMainEnabled = 1);
    }

    @Test
    void codecWhoseCoderCannotLoadIsNotOffered()
    {
        String saved = PhoneEngine.codecSetting;
        try
        {
            PhoneEngine.codecSetting = "G7221,GSM,G729,iLBC,speexwb,opus,G7221-32,PCMU";
            Endpoint ep = new Endpoint(2, null, null, "", "", "", 0);
            ep.engine = PhoneEngine.createEngine(null);
            StringBuilder offered = new StringBuilder();
            for (String[] c : ep.offerCodecs()) offered.append(c[0]).append(' ');
            // G.722.1 has no native library here: its loader fails cleanly and the offer goes on without it
            assertEquals("GSM G729 iLBC speexwb opus PCMU", offered.toString().trim());
        }
        finally
        {
            PhoneEngine.codecSetting = saved;
        }
    }
}
