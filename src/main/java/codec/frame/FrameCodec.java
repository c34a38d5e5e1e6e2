package codec.frame;

import org.xiph.speex.SpeexEncoder;

/**
 * Speex encoder: mode 0, 1, 2 is narrow, wide and ultra-wide band (8, 16 and 32 kHz). The coding
 * is done by JSpeex (Debian's libjspeex-java). write takes 16-bit LE PCM, whole 20 ms frames at a
 * time; read hands back the frames written since the last read as one RTP payload (RFC 5574).
 */
public class FrameCodec
{
    /** Encoder settings. */
    public static class Settings
    {
        SpeexEncoder speex;

        /** A setting of 1 to 10 is the encoder complexity; other values keep JSpeex's default. */
        public void configure(int setting)
        {
            if (speex != null && setting >= 1 && setting <= 10) speex.getEncoder().setComplexity(setting);
        }
    }

    public Settings encoder = new Settings();
    private int frameBytes;

    public boolean init(int mode, int quality)
    {
        SpeexEncoder speex = new SpeexEncoder();
        if (!speex.init(mode, quality, 8000 << mode, 1)) return false;
        encoder.speex = speex;
        frameBytes = speex.getFrameSize() * 2;
        return true;
    }

    public void write(byte[] pcm, int off, int len)
    {
        if (encoder.speex == null) return;
        for (int i = off; i + frameBytes <= off + len; i += frameBytes)
        {
            encoder.speex.processData(pcm, i, frameBytes);
        }
    }

    public int read(byte[] out)
    {
        if (encoder.speex == null || encoder.speex.getProcessedDataByteSize() > out.length) return 0;
        return encoder.speex.getProcessedData(out, 0);
    }
}
