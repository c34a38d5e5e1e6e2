/*
 * Multiplies one element of each array and returns the full int product.
 */
package app.codec;

public final class ShortMultiplier {
    static int multiply(int index, short[] first, short[] second, int otherIndex) {
        // Two short factors always fit in an int; the largest case, -32768 times -32768, is 2^30.
        return first[index] * second[otherIndex];
    }
}
