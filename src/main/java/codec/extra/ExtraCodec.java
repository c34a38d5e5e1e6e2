package codec.extra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import quarivia.PhoneEngine;

/**
 * The 8 kHz iLBC coder (RFC 3951). The coding is done by the pure-Java iLBC of the Maven artifact
 * org.jitsi:libjitsi, whose classes the build unpacks (pom.xml); they are package-private, so they
 * are reached by reflection.
 * The encoder sends 20 ms frames (320 PCM bytes to 38 bytes, SDP "mode=20"); the decoder takes
 * 20 ms or 30 ms frames (38 or 50 bytes), as the payload length shows.
 */
public class ExtraCodec
{
    private static final String PACKAGE = "org.jitsi.impl.neomedia.codec.audio.ilbc.";

    private final PhoneEngine core;
    private boolean encoder;
    private Object coder;
    private Method run;
    private int mode;

    public ExtraCodec(PhoneEngine core)
    {
        this.core = core;
    }

    public boolean init(boolean encoder)
    {
        this.encoder = encoder;
        return open(20);
    }

    /** Creates the coder for 20 or 30 ms frames. */
    private boolean open(int frameMs)
    {
        try
        {
            Class<?> type = Class.forName(PACKAGE + (encoder ? "ilbc_encoder" : "ilbc_decoder"));
            Constructor<?> make = encoder ? type.getDeclaredConstructor(int.class) : type.getDeclaredConstructor(int.class, int.class);
            make.setAccessible(true);
            coder = encoder ? make.newInstance(frameMs) : make.newInstance(frameMs, 1);
            run = encoder ? type.getMethod("encode", byte[].class, int.class, byte[].class, int.class)
                : type.getMethod("decode", byte[].class, int.class, byte[].class, int.class, short.class);
            run.setAccessible(true);
            mode = frameMs;
            return true;
        }
        catch (Throwable e)
        {
            coder = null;
            core.log(2, "ERROR,ilbc coder cannot be loaded: " + e);
            return false;
        }
    }

    /** Encodes whole 20 ms frames of pcm; returns the encoded length. */
    public int encode(byte[] pcm, int len, byte[] out)
    {
        if (coder == null || !encoder) return 0;
        int written = 0;
        try
        {
            for (int off = 0; off + 320 <= len && written + 38 <= out.length; off += 320)
            {
                written += (Integer) run.invoke(coder, out, written, pcm, off);
            }
        }
        catch (Throwable e)
        {
            core.logException(3, "ilbcencode", e);
        }
        return written;
    }

    /** Decodes 38-byte (20 ms) or 50-byte (30 ms) frames; returns the PCM length in bytes. */
    public int decode(byte[] in, int len, byte[] pcm)
    {
        if (coder == null || encoder) return 0;
        int frameMs = len % 50 == 0 ? 30 : len % 38 == 0 ? 20 : 0;
        if (frameMs == 0) return 0;
        if (frameMs != mode && !open(frameMs)) return 0;
        int frameBytes = frameMs == 20 ? 38 : 50;
        int written = 0;
        try
        {
            for (int off = 0; off + frameBytes <= len && written + frameMs * 16 <= pcm.length; off += frameBytes)
            {
                written += 2 * (Short) run.invoke(coder, pcm, written, in, off, (short) 1);
            }
        }
        catch (Throwable e)
        {
            core.logException(3, "ilbcdecode", e);
        }
        return written;
    }
}
