package codec.frame;

import java.io.StreamCorruptedException;

import org.xiph.speex.Bits;
import org.xiph.speex.Decoder;
import org.xiph.speex.NbDecoder;
import org.xiph.speex.SbDecoder;

/**
 * Speex decoder: mode 0, 1, 2 at 8, 16 and 32 kHz, by JSpeex (Debian's libjspeex-java). write
 * decodes every frame of one RTP payload (RFC 5574: frames packed back to back); read hands back
 * their 16-bit LE PCM.
 */
public class RateConverter
{
    private Decoder decoder;
    private final Bits bits = new Bits();
    private float[] frame;
    private byte[] pcm = new byte[0];
    private int pcmLen;

    public boolean init(int mode, int sampleRate)
    {
        if (mode == 0)
        {
            NbDecoder nb = new NbDecoder();
            nb.nbinit();
            decoder = nb;
        }
        else if (mode == 1 || mode == 2)
        {
            SbDecoder sb = new SbDecoder();
            if (mode == 1) sb.wbinit(); else sb.uwbinit();
            decoder = sb;
        }
        else
        {
            return false;
        }
        decoder.setPerceptualEnhancement(true);
        frame = new float[decoder.getFrameSize()];
        bits.init();
        return true;
    }

    public void write(byte[] payload, int len)
    {
        pcmLen = 0;
        if (decoder == null || len <= 0) return;
        len = Math.min(len, Bits.DEFAULT_BUFFER_SIZE);
        bits.read_from(payload, 0, len);
        // getBufferSize is the count of bytes read so far; a last partly used byte is padding
        try
        {
            while (bits.getBufferSize() < len && decoder.decode(bits, frame) == 0)
            {
                if (pcm.length < pcmLen + frame.length * 2) pcm = java.util.Arrays.copyOf(pcm, pcmLen + frame.length * 8);
                for (float f : frame)
                {
                    int s = Math.round(f);
                    s = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
                    pcm[pcmLen++] = (byte) s;
                    pcm[pcmLen++] = (byte) (s >> 8);
                }
            }
        }
        catch (StreamCorruptedException e)
        {
            // a corrupt frame ends the payload; the frames before it are kept
        }
    }

    public int read(byte[] out)
    {
        int n = Math.min(pcmLen, out.length);
        System.arraycopy(pcm, 0, out, 0, n);
        pcmLen = 0;
        return n;
    }
}
