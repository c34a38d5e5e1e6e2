package codec.g729;

import quarivia.PhoneEngine;

/**
 * The pure-Java G.729 path that g9main tries before the native g9_jni library. There is no
 * pure-Java G.729 coder here, so init fails and g9main goes on to g9_jni (Debian's libbcg729
 * behind the JNI shim in stubs/jni), or switches G.729 off when that cannot be loaded either.
 */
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
