package selnerio;

/** Opus decoder modes: the main (SILK) or the alternate (CELT) decoder. */
public final class DecoderMode
{
    public static final int MAIN = 1000, ALTERNATE = 1002;
}
