/*
 * Holds three public constant arrays of 16-bit values; rampTable holds the same eight values as
 * SynthesisFilter.RAMP.
 */
package app.codec;

public abstract class CodecTables {
    public static final short[] gammaTable = {6554, 16384, 26214, 32767};
    public static final short[] decayTable = {29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384};
    public static final short[] rampTable = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};
}
