package app.codec;

public final class GainUpdater {
    int[] slots = new int[9];

    /**
     * Updates one slot of the history array: the scaled value is capped at bias
     * and then lowered by index, never going below zero.
     */
    static void update(int gainVal, int tableVal, int bias, int index, short[] history, int gainSlot) {
        // 256 is half of 1 << 9, the shift applied next.
        int raw = FixedPoint.sum(
                FixedPoint.sum(
                        FixedPoint.product((short) gainVal, (short) history[gainSlot]),
                        (short) tableVal),
                (short) 256);

        int transformed = FixedPoint.shiftDown(raw, 9);

        // With bias 100 and index 10, 150 gives 90, 50 gives 40 and 5 gives 0.
        history[gainSlot] = (short) (
            transformed > bias ? bias - index
          : transformed < index ? 0
          : transformed - index);
    }
}
