package codec.g729;

import quarivia.PhoneEngine;

/** Pure-Java G.729 coder, tried before the native g9_jni library. */
public class G729Coder
{
    public G729Coder(PhoneEngine core) {}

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
