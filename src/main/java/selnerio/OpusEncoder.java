package selnerio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Opus encoder over the pure-Java Opus of io.github.jaredmdobson:concentus. OpusNew sets its
 * fields; they are handed to the encoder before each encode.
 */
public class OpusEncoder
{
    public static class Settings
    {
        public int maxInternalSampleRate, complexity, packetLossPercent;
    }

    public class SubEncoder
    {
        public int packetLossPercent;

        public void setComplexity(int complexity)
        {
            m_settings.complexity = complexity;
        }
    }

    public int m_bandwidth = Bandwidth.AUTO, m_bitrate = -1000 /* auto */, m_encoder_channels, m_signal;
    public Settings m_settings = new Settings();
    public SubEncoder m_subEncoder = new SubEncoder();
    private final io.github.jaredmdobson.concentus.OpusEncoder codec;

    public OpusEncoder(int sampleRate, int channels, OpusApplication application) throws Exception
    {
        codec = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, application);
        m_encoder_channels = channels;
    }

    public void encSetInbandFec(boolean on)
    {
        codec.setUseInbandFEC(on);
    }

    public void setDTX(boolean on)
    {
        codec.setUseDTX(on);
    }

    public void setVBR(boolean on)
    {
        codec.setUseVBR(on);
    }

    /** Encodes samples per channel of pcm into out; returns the packet length. */
    public int encode(short[] pcm, int samples, byte[] out) throws Exception
    {
        codec.setBandwidth(toOpus(m_bandwidth));
        codec.setMaxBandwidth(m_settings.maxInternalSampleRate == 8000 ? OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND
            : m_settings.maxInternalSampleRate == 12000 ? OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND : OpusBandwidth.OPUS_BANDWIDTH_FULLBAND);
        codec.setBitrate(m_bitrate);
        codec.setComplexity(m_settings.complexity);
        codec.setPacketLossPercent(Math.max(m_settings.packetLossPercent, m_subEncoder.packetLossPercent));
        // m_signal counts as the encoder does: 1 auto, 2 voice, 3 music
        if (m_signal > 0 && m_signal < OpusSignal.values().length) codec.setSignalType(OpusSignal.values()[m_signal]);
        return codec.encode(pcm, 0, samples, out, 0, out.length);
    }

    static OpusBandwidth toOpus(int bandwidth)
    {
        return bandwidth == Bandwidth.NARROW ? OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND
            : bandwidth == Bandwidth.MEDIUM ? OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND
            : bandwidth == Bandwidth.WIDE ? OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND
            : bandwidth == Bandwidth.SUPER ? OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND
            : bandwidth == Bandwidth.FULL ? OpusBandwidth.OPUS_BANDWIDTH_FULLBAND : OpusBandwidth.OPUS_BANDWIDTH_AUTO;
    }
}
