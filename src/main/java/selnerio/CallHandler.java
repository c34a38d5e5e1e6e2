package selnerio;

import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusMode;

/**
 * Opus decoder over the pure-Java Opus of io.github.jaredmdobson:concentus. After each decode
 * its fields describe the last packet: duration in samples, bandwidth (a Bandwidth value), mode
 * (the packet's coding mode) and the pitch, which concentus gives for the decoder that ran.
 */
public class CallHandler
{
    public static class SubDecoder
    {
        public int pitch;
    }

    public int sampleRate, channels, duration, bandwidth = Bandwidth.UNKNOWN;
    public OpusMode mode = OpusMode.MODE_UNKNOWN;
    public SubDecoder mainDecoder = new SubDecoder(), altDecoder = new SubDecoder();
    private final OpusDecoder codec;

    public CallHandler(int sampleRate, int channels) throws Exception
    {
        codec = new OpusDecoder(sampleRate, channels);
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /** Decodes one packet into 16-bit LE PCM at out[outOffset]; returns the samples written. */
    public int decode(byte[] in, int inLen, byte[] out, int outOffset, int maxSamples, boolean fec) throws Exception
    {
        int room = (out.length - outOffset) / (2 * channels);
        int samples = codec.decode(in, 0, inLen, out, outOffset, Math.min(maxSamples, room), fec);
        duration = codec.getLastPacketDuration();
        OpusBandwidth bw = codec.getBandwidth();
        bandwidth = bw == OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND ? Bandwidth.NARROW
            : bw == OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND ? Bandwidth.MEDIUM
            : bw == OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND ? Bandwidth.WIDE
            : bw == OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND ? Bandwidth.SUPER
            : bw == OpusBandwidth.OPUS_BANDWIDTH_FULLBAND ? Bandwidth.FULL : Bandwidth.UNKNOWN;
        if (in != null && inLen > 0)
        {
            // the TOC byte: configurations 0-11 are SILK, 12-15 hybrid, 16-31 CELT
            int config = (in[0] & 0xFF) >> 3;
            mode = config >= 16 ? OpusMode.MODE_CELT_ONLY : config >= 12 ? OpusMode.MODE_HYBRID : OpusMode.MODE_SILK_ONLY;
        }
        mainDecoder.pitch = altDecoder.pitch = codec.getPitch();
        return samples * channels;
    }
}
