package selnerio;

/** Opus decoder. */
public class CallHandler
{
    public static class SubDecoder
    {
        public int pitch;
    }

    public int sampleRate, channels, duration, bandwidth, mode;
    public SubDecoder mainDecoder = new SubDecoder(), altDecoder = new SubDecoder();

    public CallHandler(int sampleRate, int channels)
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int decode(byte[] in, int inLen, byte[] out, int outOffset, int maxSamples, boolean fec)
    {
        return -1;
    }
}
