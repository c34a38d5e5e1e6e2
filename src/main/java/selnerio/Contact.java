package selnerio;

/** Opus encoder constants. */
public final class Contact
{
    public static final int ENCODER_APPLICATION = 2048;
}
