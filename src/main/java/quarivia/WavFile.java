package quarivia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a PCM WAV file whose frame count is known when it is created. */
public final class WavFile
{
    private OutputStream out;
    private int channels;
    private int bytesPerSample;

    private WavFile() {}

    /** The header is written at once; the last argument true writes unbuffered (false buffers the frames). */
    public static WavFile newWavFile(PhoneEngine core, File file, int channels, long frames, int bits, long sampleRate, boolean unbuffered) throws IOException, WaveFileException
    {
        if (channels < 1 || bits < 8 || bits > 16 || frames < 0) throw new WaveFileException(core, "invalid format");
        WavFile w = new WavFile();
        w.channels = channels;
        w.bytesPerSample = bits / 8;
        OutputStream os = new FileOutputStream(file);
        try
        {
            w.out = unbuffered ? os : new java.io.BufferedOutputStream(os);
            long data = frames * channels * w.bytesPerSample;
            w.out.write("RIFF".getBytes());
            w.writeLE(36 + data, 4);
            w.out.write("WAVEfmt ".getBytes());
            w.writeLE(16, 4);
            w.writeLE(1, 2);
            w.writeLE(channels, 2);
            w.writeLE(sampleRate, 4);
            w.writeLE(sampleRate * channels * w.bytesPerSample, 4);
            w.writeLE(channels * w.bytesPerSample, 2);
            w.writeLE(bits, 2);
            w.out.write("data".getBytes());
            w.writeLE(data, 4);
        }
        catch (IOException | RuntimeException e)
        {
            try { os.close(); } catch (IOException c) { e.addSuppressed(c); }
            throw e;
        }
        return w;
    }

    private void writeLE(long v, int n) throws IOException
    {
        for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i)));
    }

    /** Writes frames of channels samples each from buf. */
    public void writeFrames(int[] buf, int frames) throws IOException
    {
        for (int i = 0; i < frames * channels; i++)
            writeLE(bytesPerSample == 1 ? buf[i] + 128 : buf[i], bytesPerSample);
    }

    public void close() throws IOException
    {
        out.close();
    }
}
