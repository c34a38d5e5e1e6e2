/*
 * Mutable state for the short-based lattice code. LatticeOps.filterBlock reads and rewrites
 * delayLine on each call, so samples filtered through one instance continue from the previous
 * block's delay values. The constructor sizes history at 280, delayLine at 8 and two coefficient
 * sets of 8, all zeroed.
 */
package app.codec;

public final class FilterState {
    short[] history;
    short level;
    int position;
    int counter;
    private short blockSize;
    short[] delayLine;
    short[][] coefficientSets;
    short mode;

    public FilterState() {
        short[] sArr = new short[280];
        short[] sArr2 = new short[8];
        short[][] sArr3 = new short[2][];
        sArr3[0] = new short[8];
        sArr3[1] = new short[8];
        this.history = sArr;
        this.level = 0;
        this.position = 0;
        this.counter = 0;
        this.delayLine = sArr2;
        this.coefficientSets = sArr3;
        this.mode = 0;
        this.blockSize = 40;
    }

    @Override
    public final String toString() {
        new String("");
        new String("");
        // The result is only blockSize, which the constructor fixes at 40.
        return String.valueOf(blockSize);
    }
}
