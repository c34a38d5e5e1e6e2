package app.codec;

/**
 * GSM 06.10 full-rate encoder: 160 samples to a 33-byte frame. The stages and their constants
 * follow the ETSI GSM 06.10 spec, section 4.2; the section number of each stage is in its comment.
 * FilterState holds the encoder memory: history = dp0, delayLine = u, coefficientSets = LARpp,
 * counter = j, level = z1 and mode = mp. The 32-bit offset memory L_z2 is kept here.
 */
public class GsmEncoder
{
    // LAR quantisation and decoding (4.2.7, 4.2.8), per coefficient
    static final short[] A = {20480, 20480, 20480, 20480, 13964, 15360, 8534, 9036};
    static final short[] B = {0, 0, 2048, -2560, 94, -1792, -341, -1144};
    static final short[] MIC = {-32, -32, -16, -16, -8, -8, -4, -4};
    static final short[] MAC = {31, 31, 15, 15, 7, 7, 3, 3};
    static final short[] INVA = {13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708};
    /** Bits of each coded LAR in the frame. */
    static final int[] LAR_BITS = {6, 6, 5, 5, 4, 4, 3, 3};
    /** Impulse response of the RPE weighting filter (4.2.13). */
    private static final short[] H = {-134, -374, 0, 2054, 5741, 8192, 5741, 2054, 0, -374, -134};

    private final FilterState state = new FilterState();
    private int offsetMemory;

    private final short[] s = new short[160];
    private final int[] acf = new int[9];
    private final short[] lar = new short[8];
    private final short[] larp = new short[8];
    private final short[] d = new short[40];
    private final short[] dpp = new short[40];
    private final short[] e = new short[40];
    private final short[] x = new short[40];
    private final short[] xM = new short[13];
    private final short[] xMc = new short[52];
    private final short[] xMp = new short[13];
    private final int[] nc = new int[4];
    private final int[] bc = new int[4];
    private final int[] mc = new int[4];
    private final int[] xmaxc = new int[4];
    private final int[] expMant = new int[2];

    public void encodeFrame(short[] pcm, byte[] out)
    {
        preprocess(pcm);
        lpcAnalysis();
        shortTermAnalysis();
        short[] dp = state.history;
        for (int sub = 0; sub < 4; sub++)
        {
            int base = 120 + sub * 40;
            System.arraycopy(s, sub * 40, d, 0, 40);
            longTermPredictor(dp, base, sub);
            rpeEncoding(sub);
            for (int k = 0; k < 40; k++)
            {
                dp[base + k] = FixedPoint.sum(e[k], dpp[k]);
            }
        }
        System.arraycopy(dp, 160, dp, 0, 120);
        pack(out);
    }

    /** 4.2.1 to 4.2.3: downscaling, offset compensation and pre-emphasis into s. */
    private void preprocess(short[] pcm)
    {
        short z1 = state.level;
        int lz2 = offsetMemory;
        short mp = state.mode;
        for (int k = 0; k < 160; k++)
        {
            short so = (short) ((pcm[k] >> 3) << 2);
            short s1 = (short) (so - z1);
            z1 = so;
            int ls2 = s1 << 15;
            short msp = (short) (lz2 >> 15);
            short lsp = (short) (lz2 - (msp << 15));
            ls2 += FixedPoint.roundedProduct(lsp, (short) 32735);
            lz2 = FixedPoint.longSum(msp * 32735, ls2);
            int temp = FixedPoint.longSum(lz2, 16384);
            short emphasis = FixedPoint.roundedProduct(mp, (short) -28180);
            mp = (short) (temp >> 15);
            s[k] = FixedPoint.sum(mp, emphasis);
        }
        state.level = z1;
        offsetMemory = lz2;
        state.mode = mp;
    }

    /** 4.2.4 to 4.2.7: autocorrelation, Schur recursion, LARs and their quantisation into lar. */
    private void lpcAnalysis()
    {
        short smax = 0;
        for (int k = 0; k < 160; k++)
        {
            short m = FixedPoint.magnitude(s[k]);
            if (m > smax) smax = m;
        }
        int scalauto = smax == 0 ? 0 : 4 - FixedPoint.norm(smax << 16);
        if (scalauto > 0)
        {
            short factor = (short) (16384 >> (scalauto - 1));
            for (int k = 0; k < 160; k++) s[k] = FixedPoint.roundedProduct(s[k], factor);
        }
        for (int k = 0; k <= 8; k++)
        {
            int sum = 0;
            for (int i = k; i < 160; i++) sum += ShortMultiplier.multiply(i, s, s, i - k);
            acf[k] = sum << 1;
        }
        if (scalauto > 0)
        {
            for (int k = 0; k < 160; k++) s[k] = (short) (s[k] << scalauto);
        }

        short[] r = lar;
        if (acf[0] == 0)
        {
            for (int i = 0; i < 8; i++) r[i] = 0;
        }
        else
        {
            int temp = FixedPoint.norm(acf[0]);
            short[] p = new short[9];
            short[] kk = new short[9];
            for (int i = 0; i <= 8; i++) p[i] = (short) ((acf[i] << temp) >> 16);
            for (int i = 1; i <= 7; i++) kk[9 - i] = p[i];
            for (int n = 1; n <= 8; n++)
            {
                if (p[0] < FixedPoint.magnitude(p[1]))
                {
                    for (int i = n; i <= 8; i++) r[i - 1] = 0;
                    break;
                }
                short rn = FixedPoint.divide(FixedPoint.magnitude(p[1]), p[0]);
                if (p[1] > 0) rn = (short) -rn;
                r[n - 1] = rn;
                if (n == 8) break;
                p[0] = FixedPoint.sum(p[0], FixedPoint.roundedProduct(p[1], rn));
                for (int m = 1; m <= 8 - n; m++)
                {
                    p[m] = FixedPoint.sum(p[m + 1], FixedPoint.roundedProduct(kk[9 - m], rn));
                    kk[9 - m] = FixedPoint.sum(kk[9 - m], FixedPoint.roundedProduct(p[m + 1], rn));
                }
            }
        }

        for (int i = 0; i < 8; i++)
        {
            short temp = FixedPoint.magnitude(r[i]);
            if (temp < 22118) temp = (short) (temp >> 1);
            else if (temp < 31130) temp = (short) (temp - 11059);
            else temp = (short) ((temp - 26112) << 2);
            r[i] = r[i] < 0 ? (short) -temp : temp;
        }
        for (int i = 0; i < 8; i++) GainUpdater.update(A[i], B[i], MAC[i], MIC[i], lar, i);
    }

    /** 4.2.8 to 4.2.10: decoded LARs, interpolated per segment, filter s into the residual. */
    private void shortTermAnalysis()
    {
        short[] current = state.coefficientSets[state.counter];
        state.counter ^= 1;
        short[] previous = state.coefficientSets[state.counter];
        for (int i = 0; i < 8; i++) LatticeOps.applyStage(lar, current, i, B[i], MIC[i], INVA[i]);
        int[] starts = {0, 13, 27, 40, 160};
        for (int seg = 0; seg < 4; seg++)
        {
            interpolate(seg, previous, current, larp);
            LatticeOps.mapAngles(larp);
            LatticeOps.filterBlock(state, larp, starts[seg + 1] - starts[seg], s, starts[seg]);
        }
    }

    /** 4.2.9.1: LARs of segment seg (k 0..12, 13..26, 27..39, 40..159) from the old and new set. */
    static void interpolate(int seg, short[] previous, short[] current, short[] out)
    {
        for (int i = 0; i < 8; i++)
        {
            short old = previous[i];
            short now = current[i];
            if (seg == 0)
            {
                out[i] = FixedPoint.sum(FixedPoint.sum((short) (old >> 2), (short) (now >> 2)), (short) (old >> 1));
            }
            else if (seg == 1)
            {
                out[i] = FixedPoint.sum((short) (old >> 1), (short) (now >> 1));
            }
            else if (seg == 2)
            {
                out[i] = FixedPoint.sum(FixedPoint.sum((short) (old >> 2), (short) (now >> 2)), (short) (now >> 1));
            }
            else
            {
                out[i] = now;
            }
        }
    }

    /** 4.2.11 and 4.2.12: lag and gain of subframe sub, then the prediction dpp and residual e. */
    private void longTermPredictor(short[] dp, int base, int sub)
    {
        short dmax = 0;
        for (int k = 0; k < 40; k++)
        {
            short m = FixedPoint.magnitude(d[k]);
            if (m > dmax) dmax = m;
        }
        int temp = dmax == 0 ? 0 : FixedPoint.norm(dmax << 16);
        int scal = temp > 6 ? 0 : 6 - temp;
        short[] wt = new short[40];
        for (int k = 0; k < 40; k++) wt[k] = (short) (d[k] >> scal);

        int lmax = 0;
        int lag = 40;
        for (int lambda = 40; lambda <= 120; lambda++)
        {
            int sum = 0;
            for (int k = 0; k < 40; k++) sum += ShortMultiplier.multiply(k, wt, dp, base + k - lambda);
            if (sum > lmax)
            {
                lag = lambda;
                lmax = sum;
            }
        }
        nc[sub] = lag;
        lmax <<= 1;
        lmax >>= 6 - scal;

        int lpower = 0;
        for (int k = 0; k < 40; k++)
        {
            int w = dp[base + k - lag] >> 3;
            lpower += w * w;
        }
        lpower <<= 1;

        int gain;
        if (lmax <= 0)
        {
            gain = 0;
        }
        else if (lmax >= lpower)
        {
            gain = 3;
        }
        else
        {
            int shift = FixedPoint.norm(lpower);
            short rr = (short) ((lmax << shift) >> 16);
            short ss = (short) ((lpower << shift) >> 16);
            for (gain = 0; gain <= 2; gain++)
            {
                if (rr <= FixedPoint.product(ss, CodecTables.gammaTable[gain])) break;
            }
        }
        bc[sub] = gain;

        short bp = (short) SynthesisFilter.STEPS[gain];
        for (int k = 0; k < 40; k++)
        {
            dpp[k] = FixedPoint.roundedProduct(bp, dp[base + k - lag]);
            e[k] = FixedPoint.difference(d[k], dpp[k]);
        }
    }

    /** 4.2.13 to 4.2.17: weighting, grid selection, APCM quantisation and the rebuilt ep in e. */
    private void rpeEncoding(int sub)
    {
        for (int k = 0; k < 40; k++)
        {
            int sum = 4096;
            for (int i = 0; i <= 10; i++)
            {
                int idx = k + i - 5;
                if (idx >= 0 && idx < 40) sum += e[idx] * H[i];
            }
            sum >>= 13;
            x[k] = (short) (sum < Short.MIN_VALUE ? Short.MIN_VALUE : sum > Short.MAX_VALUE ? Short.MAX_VALUE : sum);
        }

        int em = 0;
        int grid = 0;
        for (int m = 0; m < 4; m++)
        {
            int sum = 0;
            for (int i = 0; i < 13; i++)
            {
                int t = x[m + 3 * i] >> 2;
                sum += t * t;
            }
            sum <<= 1;
            if (sum > em)
            {
                grid = m;
                em = sum;
            }
        }
        mc[sub] = grid;
        for (int i = 0; i < 13; i++) xM[i] = x[grid + 3 * i];

        short xmax = 0;
        for (int i = 0; i < 13; i++)
        {
            short m = FixedPoint.magnitude(xM[i]);
            if (m > xmax) xmax = m;
        }
        int exp = 0;
        int temp = xmax >> 9;
        boolean itest = false;
        for (int i = 0; i <= 5; i++)
        {
            itest |= temp <= 0;
            temp >>= 1;
            if (!itest) exp++;
        }
        int code = FixedPoint.sum((short) (xmax >> (exp + 5)), (short) (exp << 3));
        xmaxc[sub] = code;

        toExpMant(code, expMant);
        int e1 = expMant[0];
        int mant = expMant[1];
        int shift = 6 - e1;
        short factor = CodecTables.decayTable[mant];
        for (int i = 0; i < 13; i++)
        {
            short t = (short) (xM[i] << shift);
            t = FixedPoint.product(t, factor);
            xMc[sub * 13 + i] = (short) ((t >> 12) + 4);
        }

        inverseApcm(xMc, sub * 13, e1, mant, xMp);
        for (int k = 0; k < 40; k++) e[k] = 0;
        for (int i = 0; i < 13; i++) e[grid + 3 * i] = xMp[i];
    }

    /** 4.2.15: exponent and mantissa (0..7) of a coded block maximum, into out[0] and out[1]. */
    static void toExpMant(int code, int[] out)
    {
        int exp = code > 15 ? (code >> 3) - 1 : 0;
        int mant = code - (exp << 3);
        if (mant == 0)
        {
            exp = -4;
            mant = 7;
        }
        else
        {
            while (mant <= 7)
            {
                mant = mant << 1 | 1;
                exp--;
            }
            mant -= 8;
        }
        out[0] = exp;
        out[1] = mant;
    }

    /** 4.2.16: the 13 coded pulses at codes[off] back to their values. */
    static void inverseApcm(short[] codes, int off, int exp, int mant, short[] out)
    {
        short fac = CodecTables.rampTable[mant];
        int shift = 6 - exp;
        short round = (short) (shift > 0 ? 1 << (shift - 1) : 0);
        for (int i = 0; i < 13; i++)
        {
            short t = (short) (((codes[off + i] << 1) - 7) << 12);
            t = FixedPoint.roundedProduct(fac, t);
            t = FixedPoint.sum(t, round);
            out[i] = (short) (t >> shift);
        }
    }

    /** Packs the parameters MSB first after the 0xD signature nibble. */
    private void pack(byte[] out)
    {
        java.util.Arrays.fill(out, 0, 33, (byte) 0);
        int bit = 0;
        bit = put(out, bit, 0xD, 4);
        for (int i = 0; i < 8; i++) bit = put(out, bit, lar[i], LAR_BITS[i]);
        for (int sub = 0; sub < 4; sub++)
        {
            bit = put(out, bit, nc[sub], 7);
            bit = put(out, bit, bc[sub], 2);
            bit = put(out, bit, mc[sub], 2);
            bit = put(out, bit, xmaxc[sub], 6);
            for (int i = 0; i < 13; i++) bit = put(out, bit, xMc[sub * 13 + i], 3);
        }
    }

    private static int put(byte[] out, int bit, int value, int bits)
    {
        for (int b = bits - 1; b >= 0; b--, bit++)
        {
            if (((value >> b) & 1) != 0) out[bit >> 3] |= (byte) (0x80 >> (bit & 7));
        }
        return bit;
    }
}
