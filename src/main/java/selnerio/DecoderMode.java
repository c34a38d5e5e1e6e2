package selnerio;

import io.github.jaredmdobson.concentus.OpusMode;

/** Opus decoder modes: ALTERNATE is the CELT decoder (CallHandler.mode of the last packet). */
public final class DecoderMode
{
    public static final OpusMode ALTERNATE = OpusMode.MODE_CELT_ONLY;
}
