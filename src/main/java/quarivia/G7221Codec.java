package quarivia;

/**
 * One G.722.1 encoder or decoder stream over the natives that G7221 declares. Its native library
 * (g7221x64, g7221) is not to be had here: init then fails, encode and decode give 0, and the
 * codec is not offered.
 */
public class G7221Codec
{
    PhoneEngine core;
    private int id = -1;

    public G7221Codec(PhoneEngine core)
    {
        this.core = core;
    }

    /** direction 1 encodes, 0 decodes; frames are 20 ms at sampleRate 16000 or 32000. */
    public boolean init(int direction, int bitrate, int sampleRate)
    {
        try
        {
            if (!new G7221(core).init()) return false;
            id = G7221.G7221Init(sampleRate / 50, sampleRate, bitrate, direction);
            if (id < 0) core.log(2, "ERROR,G7221 stream init failed " + PhoneEngine.intToStr(id));
        }
        catch (Throwable e)
        {
            id = -1;
            core.logException(3, "G7221Codec.init", e);
        }
        return id >= 0;
    }

    public int encode(byte[] pcm, int len, byte[] out)
    {
        return id < 0 ? 0 : G7221.G7221Encode(id, pcm, len, out);
    }

    public int decode(byte[] in, int len, byte[] pcm)
    {
        return id < 0 ? 0 : G7221.G7221Decode(id, in, len, pcm);
    }

    public void destroy()
    {
        if (id >= 0) G7221.G7221Destroy(id);
        id = -1;
    }
}
