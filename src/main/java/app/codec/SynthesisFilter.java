/*
 * Turns each packed frame into 160 signed 16-bit little-endian PCM samples. OutputSamples first
 * calls unpack, which reads bit fields through take into currentSet, lags, gains, signs, positions
 * and params. Each of the four subframes is then rebuilt and passed through long-term synthesis in
 * history. The two coefficient sets are interpolated, mapped by mapAngles and run through
 * synthesize in four segments. Finally the samples are filtered through level and packed as bytes.
 * history, coefficientSets with counter, memory, position and level carry over from frame to
 * frame, so frames must be decoded one after another in stream order.
 */
package app.codec;

public final class SynthesisFilter {
    /**
     * Only slots 0 to 159 are touched: each subframe writes 120 to 159 and then shifts the array
     * left by 40.
     */
    public int[] history = new int[280];
    /**
     * counter picks which of the two sets receives the current frame's values; the other still
     * holds the previous frame's.
     */
    public int[][] coefficientSets = new int[2][8];
    public int counter;
    public byte[] data;
    // lattice state, one slot more than the filter order
    private int[] memory = new int[9];
    public int position;
    public int level;
    public static final int[] RAMP = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};
    public int[] currentSet = new int[8];
    public int[] lags = new int[4];
    public int[] gains = new int[4];
    public int[] signs = new int[4];
    public int[] positions = new int[4];
    /**
     * Four subframes of 13 three-bit values each.
     */
    public int[] params = new int[52];
    public int[] subframe = new int[40];
    /**
     * Four 40-sample subframes, filled by long-term synthesis and read by synthesize.
     */
    public int[] frame = new int[160];
    public int[] weights = new int[13];
    public int[] pair = new int[2];
    public int[] previousSet = new int[8];
    public int[] output = new int[160];
    /**
     * Indexed by the two-bit gains value, so indices 0 to 3 cover every case.
     */
    public static final int[] STEPS = {3277, 11469, 21299, 32767};

    /**
     * Maps the first eight values piecewise in place, keeping their sign.
     */
    public static final void mapAngles(int[] values) {
        // Same map as LatticeOps.mapAngles on ints. The last piece can exceed 16 bits: 32767 gives
        // 8191 + 26112 = 34303, which saturate clamps to 32767.
        for (int i = 0; i < 8; i++) {
            if (values[i] < 0) {
                int magnitude = values[i] == -32768 ? 32767 : -values[i];
                values[i] = -(magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : saturate((magnitude >> 2) + 26112));
            } else {
                int magnitude = values[i];
                values[i] = magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : saturate((magnitude >> 2) + 26112);
            }
        }
    }

    /**
     * Clamps to the signed 16-bit range, so int arithmetic behaves like saturating 16-bit
     * arithmetic; for example, 40000 becomes 32767.
     */
    public static final int saturate(int value) {
        if (value < -32768) {
            value = -32768;
        } else if (value > 32767) {
            value = 32767;
        }

        return value;
    }

    public static final int sub(int value, int other) {
        return saturate(value - other);
    }

    public static final int add(int value, int other) {
        return saturate(value + other);
    }

    /**
     * A positive shift is an arithmetic right shift. Shifts of 16 or more leave only the sign (-1
     * or 0), a negative shift shifts left by its magnitude, and -16 or below gives 0.
     */
    public static final int shiftWithSat(int value, int shift) {
        if (shift >= 16) {
            return value < 0 ? -1 : 0;
        } else if (shift <= -16) {
            return 0;
        } else {
            return shift < 0 ? value << -shift : value >> shift;
        }
    }

    /**
     * Rounded Q15 product: (a*b + 16384) >> 15, then clamped. For example, 16384 times 16384 gives
     * 8192.
     */
    public static final int multRound(int first, int second) {
        if (second == -32768 && first == -32768) {
            return 32767;
        } else {
            return saturate(first * second + 16384 >> 15);
        }
    }

    /**
     * Runs count samples from input through the 8-stage lattice filter into output,
     * both starting at offset.
     */
    public final void synthesize(int[] coefficients, int count, int[] input, int[] output, int offset) {
        int inIndex = offset;
        int outIndex = offset;

        while (count-- > 0) {
            int sample = input[inIndex++];

            // Stages run from 7 down to 0 because each iteration writes memory[stage + 1], which
            // the previous iteration already read; an upward loop would overwrite values before
            // they were used.
            for (int stage = 7; stage >= 0; stage--) {
                int coefficient = coefficients[stage];
                sample = sub(sample, multRound(coefficient, memory[stage]));
                memory[stage + 1] = add(memory[stage], multRound(coefficient, sample));
            }

            // memory persists across calls, so each segment continues from where the previous one,
            // or the previous frame, left off.
            memory[0] = sample;
            output[outIndex++] = sample;
        }
    }

    /**
     * Decodes one GSM 06.10 frame at in[inOff] into 160 little-endian samples at pcm[outOff]
     * (ETSI GSM 06.10 section 4.3). history = drp, coefficientSets = LARpp, counter = j,
     * memory = v, position = nrp, level = msr.
     */
    public void OutputSamples(byte[] in, int inOff, byte[] pcm, int outOff)
    {
        unpack(in, inOff);
        // position starts at 0. Raising it to at least 40 keeps the fallback lag in range, so
        // history reads stay below slot 120.
        if (position < 40) position = 40;
        for (int sub = 0; sub < 4; sub++)
        {
            // 4.3.1 RPE decoding: inverse APCM and grid positioning into subframe (erp)
            int xmaxc = positions[sub];
            int[] expMant = new int[2];
            GsmEncoder.toExpMant(xmaxc, expMant);
            int exp = expMant[0];
            int mant = expMant[1];
            // Example: with exp 2, shift is 4 and round is 8, so shiftWithSat rounds to the
            // nearest value. When shift is 0 or less there is no rounding term and the shift goes
            // left.
            int shift = 6 - exp;
            int round = shift > 0 ? 1 << (shift - 1) : 0;
            for (int i = 0; i < 13; i++)
            {
                // A three-bit value v becomes (2v - 7) << 12, which is -28672 for 0 and 28672 for
                // 7, symmetric about zero, and is then scaled by RAMP[mant].
                int t = multRound(RAMP[mant], (short) (((params[sub * 13 + i] << 1) - 7) << 12));
                weights[i] = shiftWithSat(add(t, round), shift);
            }
            for (int k = 0; k < 40; k++) subframe[k] = 0;
            // Slots are cleared first because only every third one is set. signs is two bits, so
            // the last index is at most 3 + 36 = 39.
            for (int i = 0; i < 13; i++) subframe[signs[sub] + 3 * i] = weights[i];

            // 4.3.2 long term synthesis on drp = history[120..159], then the history moves on
            int nr = lags[sub] < 40 || lags[sub] > 120 ? position : lags[sub];
            position = nr;
            int brp = STEPS[gains[sub]];
            for (int k = 0; k < 40; k++)
            {
                history[120 + k] = add(subframe[k], multRound(brp, history[120 + k - nr]));
                frame[sub * 40 + k] = history[120 + k];
            }
            // Moving slots 40 to 159 down to 0 to 119 frees 120 to 159 for the next subframe.
            System.arraycopy(history, 40, history, 0, 120);
        }

        // 4.3.3 and 4.3.4: decoded and interpolated LARs, short term synthesis into output
        int[] current = coefficientSets[counter];
        // Flipping counter alternates the roles. With counter 0, set 0 becomes current and set 1
        // previous; the next frame swaps them.
        counter ^= 1;
        int[] previous = coefficientSets[counter];
        for (int i = 0; i < 8; i++)
        {
            // Each decoded value is computed as (value + MIC) shifted left by 10, minus B shifted
            // left by 1, scaled by INVA in Q15, then doubled with saturation.
            int t = sub(add(currentSet[i], GsmEncoder.MIC[i]) << 10, GsmEncoder.B[i] << 1);
            t = multRound(GsmEncoder.INVA[i], t);
            current[i] = add(t, t);
        }
        // The segment lengths are 13, 14, 13 and 120 samples.
        int[] starts = {0, 13, 27, 40, 160};
        for (int seg = 0; seg < 4; seg++)
        {
            for (int i = 0; i < 8; i++)
            {
                int old = previous[i];
                int now = current[i];
                // The weights go from three-quarters old plus one-quarter new, to half and half,
                // to one-quarter old plus three-quarters new, and then new alone.
                previousSet[i] = seg == 0 ? add(add(old >> 2, now >> 2), old >> 1)
                    : seg == 1 ? add(old >> 1, now >> 1)
                    : seg == 2 ? add(add(old >> 2, now >> 2), now >> 1)
                    : now;
            }
            // previousSet serves as scratch: it holds this segment's interpolated values and is
            // mapped in place before filtering.
            mapAngles(previousSet);
            synthesize(previousSet, starts[seg + 1] - starts[seg], frame, output, starts[seg]);
        }

        // 4.3.5 de-emphasis, upscaling and truncation to 13 bits
        for (int k = 0; k < 160; k++)
        {
            // level carries across frames: each output sample is added to level scaled by 28180 in
            // Q15.
            level = add(output[k], multRound(level, 28180));
            // Doubling saturates, and the mask clears the low three bits. For example, output -1
            // gives -2, then 0xFFF8, which is written as bytes F8 FF, or -8 as a 16-bit value.
            int sample = add(level, level) & 0xFFF8;
            // The low byte comes first.
            pcm[outOff + 2 * k] = (byte) sample;
            pcm[outOff + 2 * k + 1] = (byte) (sample >> 8);
        }
    }

    /** Reads the parameters of a frame, packed MSB first after the signature nibble. */
    private void unpack(byte[] in, int inOff)
    {
        data = in;
        pair[0] = inOff;
        // Bit positions count from the first byte at inOff; starting at 4 skips its upper four
        // bits.
        pair[1] = 4;
        for (int i = 0; i < 8; i++) currentSet[i] = take(GsmEncoder.LAR_BITS[i]);
        for (int sub = 0; sub < 4; sub++)
        {
            lags[sub] = take(7);
            gains[sub] = take(2);
            signs[sub] = take(2);
            positions[sub] = take(6);
            for (int i = 0; i < 13; i++) params[sub * 13 + i] = take(3);
        }
    }

    /** Next bits of data; pair holds the frame offset and the bit position. */
    private int take(int bits)
    {
        int value = 0;
        for (int b = 0; b < bits; b++, pair[1]++)
        {
            // Bit position p is read from byte p >> 3 at bit 7 - (p & 7), most significant bit
            // first. For example, p = 4 reads the first byte shifted right by 3. The & 1 drops any
            // sign extension from negative bytes.
            value = value << 1 | (data[pair[0] + (pair[1] >> 3)] >> (7 - (pair[1] & 7))) & 1;
        }
        return value;
    }
}
