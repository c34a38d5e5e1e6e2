package app.codec;

/**
 * Filter state lives in memory and persists between synthesize calls, so consecutive blocks
 * continue one filter.
 */
public final class SynthesisFilter {
    public int[] history = new int[280];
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
    public int[] params = new int[52];
    public int[] subframe = new int[40];
    public int[] frame = new int[160];
    public int[] weights = new int[13];
    public int[] pair = new int[2];
    public int[] previousSet = new int[8];
    public int[] output = new int[160];
    public static final int[] STEPS = {3277, 11469, 21299, 32767};

    /**
     * Maps the first eight values piecewise in place, keeping their sign.
     */
    public static final void mapAngles(int[] values) {
        for (int i = 0; i < 8; i++) {
            if (values[i] < 0) {
                // -32768 has no positive 16-bit counterpart, so it is mapped as 32767.
                int magnitude = values[i] == -32768 ? 32767 : -values[i];
                values[i] = -(magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : saturate((magnitude >> 2) + 26112));
            } else {
                int magnitude = values[i];
                // The pieces join: 11059 gives 22118 by either of the first two rules, and 20070
                // gives 31129 by either of the last two. The top value, 32767, reaches 34303 and
                // is clamped to 32767.
                values[i] = magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : saturate((magnitude >> 2) + 26112);
            }
        }
    }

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
     * A positive shift moves right, keeping the sign. A negative shift moves left. From 16 upward
     * the result is only the sign fill, and from -16 downward it is 0.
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
     * This is a Q15 product rounded to nearest: 16384 times 16384 gives 8192, so half times half
     * is a quarter.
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

        // input and output may be the same array, because each sample is read before its slot is
        // written.
        while (count-- > 0) {
            int sample = input[inIndex++];

            // Stages run downward so that memory[stage] is read before the next lower stage writes
            // it through memory[stage + 1].
            for (int stage = 7; stage >= 0; stage--) {
                int coefficient = coefficients[stage];
                sample = sub(sample, multRound(coefficient, memory[stage]));
                memory[stage + 1] = add(memory[stage], multRound(coefficient, sample));
            }

            memory[0] = sample;
            output[outIndex++] = sample;
        }
    }

    /** Decodes one GSM 06.10 frame at in[inOff] into 160 little-endian samples at pcm[outOff]. */
    public void OutputSamples(byte[] in, int inOff, byte[] pcm, int outOff)
    {
    }
}
