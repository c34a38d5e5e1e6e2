/*
 * Mutable pair of a count and a timestamp, both zero until set.
 */
package quarivia;

public final class TimedValue {
    
    public int count = 0;
    public long timestamp = 0L;

    public TimedValue() {
    }

}
