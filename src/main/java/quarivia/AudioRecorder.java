package quarivia;

/** The capture path of a call: the capture line is read, preprocessed, encoded and sent as RTP. */
public class AudioRecorder
{
    PhoneEngine engine;
    AudioPlayer.DeviceInfo deviceInfo;

    void log(int level, String text)
    {
        if (engine != null) engine.log(level, text);
    }

    void ARecord_PreprocessInner(byte[] data, int len)
    {
        PhoneEngine.missing("AudioRecorder.ARecord_PreprocessInner");
    }

    void ARecord_EncodeIntern(byte[] data, int len)
    {
        PhoneEngine.missing("AudioRecorder.ARecord_EncodeIntern");
    }

    void ARecord_SendIntern(byte[] data, int len)
    {
        PhoneEngine.missing("AudioRecorder.ARecord_SendIntern");
    }

    void CloseLineInner(boolean ringOn)
    {
    }
}
