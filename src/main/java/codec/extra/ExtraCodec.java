package codec.extra;

import quarivia.PhoneEngine;

/** The 8 kHz iLBC coder. */
public class ExtraCodec
{
    public ExtraCodec(PhoneEngine core) {}

    public boolean init(boolean encoder)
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
}
