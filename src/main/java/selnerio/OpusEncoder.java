package selnerio;

/** Opus encoder. */
public class OpusEncoder
{
    public static class Settings
    {
        public int maxInternalSampleRate, complexity, packetLossPercent;
    }

    public static class SubEncoder
    {
        public int packetLossPercent;

        public void setComplexity(int complexity) {}
    }

    public int m_bandwidth, m_bitrate, m_encoder_channels, m_signal;
    public Settings m_settings = new Settings();
    public SubEncoder m_subEncoder = new SubEncoder();

    public OpusEncoder(int sampleRate, int channels, int application)
    {
        m_encoder_channels = channels;
    }

    public void encSetInbandFec(boolean on) {}

    public void setDTX(boolean on) {}

    public void setVBR(boolean on) {}

    public int encode(short[] pcm, int samples, byte[] out)
    {
        return -1;
    }
}
