package app.codec;

/** GSM 06.10 full-rate encoder: 160 samples to a 33-byte frame. */
public class GsmEncoder
{
    public void encodeFrame(short[] pcm, byte[] out) {}
}
