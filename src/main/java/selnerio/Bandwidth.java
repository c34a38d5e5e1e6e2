package selnerio;

/** Opus audio bandwidths, with the values of the Opus API. */
public final class Bandwidth
{
    public static final int AUTO = -1000, UNKNOWN = 0, NARROW = 1101, MEDIUM = 1102, WIDE = 1103, SUPER = 1104, FULL = 1105;
}
