/*
 * Converts little-endian 16-bit PCM samples into one A-law byte per sample. The sign of each
 * sample picks an XOR mask, a scan of SEGMENT_END_VALUES picks the segment, and four magnitude
 * bits, shifted by an amount that depends on the segment, fill the low nibble.
 */
package quarivia;

public final class ALawCodec {
    /**
     * Inclusive upper bound of each segment; the index of the first bound not below the magnitude
     * becomes the segment number.
     */
    private static final short[] SEGMENT_END_VALUES = new short[]{255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

    // Encodes little-endian 16-bit PCM samples from pcm into A-law bytes written to out starting at outOffset.
    public static void encode(byte[] pcm, byte[] out, int outOffset, int sampleCount) {
        int inPos = 0;

        for(; sampleCount > 0; sampleCount--) {
            int outPos = outOffset++;
            // The low byte comes first; masking it with 255 stops sign extension from overwriting
            // the high byte.
            short sample = (short)(pcm[inPos + 1] << 8 | pcm[inPos] & 255);
            byte segment = 8;
            int mask;
            if(sample >= 0) {
                mask = -43;
            } else {
                mask = 85;
                // Negative samples are mirrored and reduced by 8, so -100 becomes 92 and then
                // falls in segment 0.
                sample = (short)(-sample - 8);
            }

            for(int i = 0; i < 8; i++) {
                if(sample <= SEGMENT_END_VALUES[i]) {
                    segment = (byte)i;
                    break;
                }
            }

            byte encoded;
            if(segment >= 8) {
                encoded = (byte)(127 ^ mask);
            } else {
                byte segmentBits = (byte)(segment << 4);
                byte value;
                // Segments 0 and 1 both shift by 4 (100 gives 6). From segment 2 up the shift is
                // segment+3, so 1000 gives 1000>>5 = 31, whose low nibble 15 joins 32 to make 47.
                if(segment < 2) {
                    value = (byte)(segmentBits | sample >> 4 & 15);
                } else {
                    value = (byte)(segmentBits | sample >> segment + 3 & 15);
                }

                encoded = (byte)(value ^ mask);
            }

            out[outPos] = encoded;
            inPos++;
            inPos++;
        }
    }

}
