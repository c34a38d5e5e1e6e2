package quarivia;

/**
 * 16-bit little-endian PCM sample access, G.711 A-law / u-law conversion, and big-endian (network
 * order) conversion between ints, longs and bytes, as in the RTP header.
 */
public final class ByteUtil
{
    public static short readSample(byte[] b, int off)
    {
        return (short) ((b[off + 1] << 8) | (b[off] & 255));
    }

    public static void writeSample(short s, byte[] b, int off)
    {
        b[off] = (byte) s;
        b[off + 1] = (byte) (s >> 8);
    }

    /** Swaps the byte order of nSamples 16-bit samples in place (little-endian to network order and back). */
    public static void convertSamples(byte[] b, int nSamples)
    {
        for (int i = 0; i < nSamples * 2; i += 2)
        {
            byte t = b[i];
            b[i] = b[i + 1];
            b[i + 1] = t;
        }
    }

    public static void linearToAlaw(byte[] pcm, byte[] out, int nSamples)
    {
        ALawCodec.encode(pcm, out, 0, nSamples);
    }

    public static void linearToUlaw(byte[] pcm, byte[] out, int nSamples)
    {
        for (int i = 0; i < nSamples; i++)
        {
            int s = readSample(pcm, i * 2);
            int sign = (s >> 8) & 0x80;
            if (sign != 0) s = -s;
            if (s > 32635) s = 32635;
            s += 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
            int mantissa = (s >> (exponent + 3)) & 0x0F;
            out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
    }

    public static void ulawToLinear(byte[] in, byte[] pcm, int nBytes)
    {
        for (int i = 0; i < nBytes; i++)
        {
            int u = ~in[i] & 0xFF;
            int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
            writeSample((short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84), pcm, i * 2);
        }
    }

    public static void alawToLinear(byte[] in, byte[] pcm, int nBytes)
    {
        for (int i = 0; i < nBytes; i++)
        {
            int a = (in[i] ^ 0x55) & 0xFF;
            int seg = (a & 0x70) >> 4;
            int t = (a & 0x0F) << 4;
            t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
            writeSample((short) ((a & 0x80) != 0 ? t : -t), pcm, i * 2);
        }
    }

    public static byte[] intToBytes(int v)
    {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    public static int bytesToInt(byte[] b)
    {
        return (int) bytesToLong(b);
    }

    public static long bytesToLong(byte[] b)
    {
        long v = 0;
        for (byte x : b) v = (v << 8) | (x & 255);
        return v;
    }
}
