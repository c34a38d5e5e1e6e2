/*
 * Plain record of a label plus byte and packet counts in each direction, all starting at zero.
 */
package quarivia;

public final class StatsSnapshot {
    public String label = "";
    public long bytesIn = 0L;
    public long bytesOut = 0L;
    public long packetsIn = 0L;
    public long packetsOut = 0L;
}
