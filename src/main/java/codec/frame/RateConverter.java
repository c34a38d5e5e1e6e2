package codec.frame;

/** Speex decoder: mode 0, 1, 2 at 8, 16 and 32 kHz. */
public class RateConverter
{
    public boolean init(int mode, int sampleRate)
    {
        return false;
    }

    public void write(byte[] payload, int len) {}

    public int read(byte[] pcm)
    {
        return 0;
    }
}
