package quarivia;

/** One G.722.1 encoder or decoder stream over the natives that G7221 declares. */
public class G7221Codec
{
    PhoneEngine core;

    public G7221Codec(PhoneEngine core)
    {
        this.core = core;
    }

    public boolean init(int direction, int bitrate, int sampleRate)
    {
        return false;
    }

    public int encode(byte[] pcm, int len, byte[] out)
    {
        return 0;
    }

    public int decode(byte[] in, int len, byte[] pcm)
    {
        return 0;
    }

    public void destroy()
    {
    }
}
