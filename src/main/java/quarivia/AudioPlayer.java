package quarivia;

/** The playback path of a call: RTP payloads are decoded and written to the playback line. */
public class AudioPlayer
{
    /** What is known of the audio device a player or recorder opened. */
    static class DeviceInfo
    {
        int apiLevel;
        DeviceSettings settings;
    }

    static class DeviceSettings
    {
        boolean useLowLatency;
    }

    /** Level statistics of the played audio. */
    static class Stats
    {
        int levelSum, levelCount, levelMax;
        boolean levelFlag;
    }

    PhoneEngine engine;
    DeviceInfo deviceInfo;
    Stats stats = new Stats();

    void log(int level, String text)
    {
        if (engine != null) engine.log(level, text);
    }

    boolean PlayInnerInner(byte[] data, int len, boolean dropped, boolean rtp, String address, int port, boolean ignored, boolean silent)
    {
        PhoneEngine.missing("AudioPlayer.PlayInnerInner");
        return false;
    }

    void SendToAudioEx(byte[] data, int len, int port)
    {
        PhoneEngine.missing("AudioPlayer.SendToAudioEx");
    }

    void CloseLineInner(boolean ringOn)
    {
    }
}
