package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

/** GSM 06.10 bit for bit: the frames and the decoded samples of a fixed signal match the reference coder's (libgsm 1.0.22). */
class GsmCodecTest
{
    static long crc(byte[] b, int len)
    {
        CRC32 c = new CRC32();
        c.update(b, 0, len);
        return c.getValue();
    }

    @Test
    void framesAndSamplesMatchTheReferenceCoder()
    {
        // 10 frames of sawtooth plus pseudo-random noise, loud enough in the second half to clip
        byte[] pcm = new byte[3200];
        int seed = 1;
        for (int n = 0; n < 1600; n++)
        {
            seed = seed * 1103515245 + 12345;
            int noise = ((seed >>> 16) & 0x7FF) - 1024;
            int v = Math.max(-32768, Math.min(32767, ((n * 37) % 2000 - 1000) * 12 + noise * (n < 800 ? 2 : 12)));
            pcm[2 * n] = (byte) v;
            pcm[2 * n + 1] = (byte) (v >> 8);
        }
        GsmCodec codec = new GsmCodec(PhoneEngine.createEngine(null));
        byte[] gsm = new byte[330], out = new byte[3200];
        assertEquals(330, codec.encode(pcm, 3200, gsm));
        assertEquals(0x57ac1205L, crc(gsm, 330));
        assertEquals(3200, codec.decode(gsm, 330, out));
        assertEquals(0x04dd4127L, crc(out, 3200));
    }
}
