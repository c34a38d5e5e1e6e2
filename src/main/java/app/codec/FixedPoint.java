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

    /** Saturating 32-bit add (L_add). */
    public static int longSum(int a, int b)
    {
        long v = (long) a + b;
        return (int) (v > Integer.MAX_VALUE ? Integer.MAX_VALUE : v < Integer.MIN_VALUE ? Integer.MIN_VALUE : v);
    }

    /** |a|, with -32768 giving 32767. */
    public static short magnitude(short a)
    {
        return a == Short.MIN_VALUE ? Short.MAX_VALUE : (short) (a < 0 ? -a : a);
    }

    /** Left shifts that normalise a non-zero 32-bit value (norm): bit 30 set for a positive one. */
    public static int norm(int a)
    {
        if (a < 0)
        {
            if (a <= -1073741824) return 0;
            a = ~a;
        }
        return Integer.numberOfLeadingZeros(a) - 1;
    }

    /** num / denom in Q15 for 0 <= num <= denom (div); equal values give 32767. */
    public static short divide(short num, short denom)
    {
        if (num == 0) return 0;
        int rem = num;
        int result = 0;
        for (int k = 0; k < 15; k++)
        {
            result <<= 1;
            rem <<= 1;
            if (rem >= denom)
            {
                rem -= denom;
                result++;
            }
        }
        return (short) result;
    }
}
