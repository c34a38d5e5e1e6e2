/*
 * Fixed-point helpers on 16-bit values built from the FixedPoint sum, difference and
 * rounded-product calls. filterBlock runs samples through an eight-stage lattice whose delay
 * values live in a FilterState, so successive calls continue one filter. applyStage derives one
 * stage gain from table values. mapAngles applies a sign-preserving piecewise-linear map in place.
 */
package app.codec;

public final class LatticeOps {

    /**
     * Runs numSamples samples of filterCoeffs, starting at gainIdx, through the
     * 8-stage lattice in place, using the state's delay line.
     */
    static void filterBlock(FilterState state, short[] excitation, int numSamples,
                            short[] filterCoeffs, int gainIdx) {
        int count = numSamples;
        int offset = gainIdx;
        short[] delayLine = state.delayLine;

        // Each pass takes one sample, feeds it through stages 0 to 7, and writes the result back
        // over the same slot, so the array is both input and output.
        while (count != 0) {
            count--;
            short sample = filterCoeffs[offset];
            short forward = sample;

            for (int stage = 0; stage < 8; stage++) {
                short delayed = delayLine[stage];
                short coefficient = excitation[stage];

                // The value entering this stage is saved before it is updated, so the next sample
                // sees it as this stage's delayed value.
                delayLine[stage] = forward;

                forward = FixedPoint.sum(delayed, FixedPoint.roundedProduct(coefficient, sample));
                sample = FixedPoint.sum(sample, FixedPoint.roundedProduct(coefficient, delayed));
            }

            filterCoeffs[offset++] = sample;
        }

        state.delayLine = delayLine;
    }

    public static void applyStage(short[] toStages, short[] stageGains,
                                  int currentStage, short nextStage,
                                  short stageGain, short ltp) {
        short val = FixedPoint.roundedProduct(ltp, FixedPoint.difference((short) (FixedPoint.sum(toStages[currentStage], stageGain) << 10), (short) (nextStage << 1)));
        stageGains[currentStage] = FixedPoint.sum(val, val);
    }

    /**
     * Maps the first eight values piecewise in place, keeping their sign.
     */
    public static void mapAngles(short[] angles) {
        // The three pieces meet at the breakpoints: 11059 gives 22118 by either of the first two
        // rules, and 20070 gives 31129 by either of the last two. For example, 5000 becomes 10000,
        // 15000 becomes 26059 and 24000 becomes 32112.
        for (int i = 0; i < 8; i++) {
            if (angles[i] < 0) {
                // -32768 has no positive 16-bit counterpart, so its magnitude is taken as 32767.
                short magnitude = (short) (angles[i] == -32768 ? 32767 : -angles[i]);
                angles[i] = (short) -(magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : (int) FixedPoint.sum((short) (magnitude >> 2), (short) 26112));
            } else {
                short magnitude = angles[i];
                angles[i] = (short) (magnitude < 11059 ? magnitude << 1 : magnitude < 20070 ? magnitude + 11059 : (int) FixedPoint.sum((short) (magnitude >> 2), (short) 26112));
            }
        }
    }
}
