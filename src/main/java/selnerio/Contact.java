package selnerio;

import io.github.jaredmdobson.concentus.OpusApplication;

/** Opus encoder constants. */
public final class Contact
{
    public static final OpusApplication ENCODER_APPLICATION = OpusApplication.OPUS_APPLICATION_VOIP;
}
