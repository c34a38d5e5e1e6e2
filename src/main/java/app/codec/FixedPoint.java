package app.codec;

/** GSM 06.10 basic arithmetic on 16-bit values, saturating as the standard defines it. */
public final class FixedPoint
{
    private static short saturate(int v)
    {
        return (short) (v > Short.MAX_VALUE ? Short.MAX_VALUE : v < Short.MIN_VALUE ? Short.MIN_VALUE : v);
    }

    public static short sum(short a, short b)
    {
        return saturate(a + b);
    }

    public static short difference(short a, short b)
    {
        return saturate(a - b);
    }

    /** (a * b) >> 15, with -32768 * -32768 giving 32767. */
    public static short product(short a, short b)
    {
        return a == Short.MIN_VALUE && b == Short.MIN_VALUE ? Short.MAX_VALUE : (short) ((a * b) >> 15);
    }

    /** (a * b + 16384) >> 15, saturating. */
    public static short roundedProduct(short a, short b)
    {
        return a == Short.MIN_VALUE && b == Short.MIN_VALUE ? Short.MAX_VALUE : saturate((a * b + 16384) >> 15);
    }

    /** Arithmetic shift right, to the left for a negative n. */
    public static int shiftDown(int value, int n)
    {
        return n >= 0 ? (n >= 32 ? (value < 0 ? -1 : 0) : value >> n) : value << -n;
    }
}
