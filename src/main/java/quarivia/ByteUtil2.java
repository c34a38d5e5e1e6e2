package quarivia;

/** Big-endian (network order) conversion between ints, longs and bytes, as in the RTP header. */
public final class ByteUtil2
{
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
