package codec.frame;

/** Speex encoder: mode 0, 1, 2 is narrow, wide and ultra-wide band. */
public class FrameCodec
{
    /** Encoder settings. */
    public static class Settings
    {
        public void configure(int setting) {}
    }

    public Settings encoder = new Settings();

    public boolean init(int mode, int quality)
    {
        return false;
    }

    public void write(byte[] pcm, int off, int len) {}

    public int read(byte[] out)
    {
        return 0;
    }
}
