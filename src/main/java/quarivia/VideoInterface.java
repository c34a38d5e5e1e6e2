package quarivia;

import java.io.BufferedReader;

/** The video session of a call: ffmpeg sends the camera as RTP and ffplay plays what comes in, each from an SDP file. */
public class VideoInterface
{
    Endpoint endpointInfo;
    String cachedPrimaryPath = "", cachedSecondaryPath = "", launchTag = "", playbackCodec = "", recordCodec = "", remoteAddress = "";
    String h264Profile = "", pixelFormat = "", levelString = "", extraOptions = "";
    int playbackState, playbackType, recordType;
    Process process;
    BufferedReader outputReader, errorReader;
    private final ExternalProcessState videoState = new ExternalProcessState();

    static String stateName(int state)
    {
        return PhoneEngine.formatInt(state);
    }

    String modeName(int mode)
    {
        return PhoneEngine.formatInt(mode);
    }

    ExternalProcessState getVideoState()
    {
        return videoState;
    }

    void log(int level, String text)
    {
        PhoneEngine e = PhoneEngine.current();
        if (e != null) e.log(level, text);
    }

    void finishStop() {}

    void stopPlayback(int line, int reason) {}

    void prepareSdp(Object sdp, int mode, String address, String tag)
    {
        PhoneEngine.missing("VideoInterface.prepareSdp");
    }

    String getSdpPath(boolean record) { return ""; }

    String getRecordSdpPath() { return ""; }

    String getPlaySdpPath() { return ""; }

    String getPreviewSdpPath() { return ""; }

    int getRecordPort() { return -1; }

    int getPlaybackPort() { return -1; }

    int getBitrate(Endpoint ep, int payloadType) { return -1; }

    int getFramerate(Endpoint ep, int payloadType) { return -1; }

    int getQualityLevel(Endpoint ep) { return -1; }

    String getPacketizationMode(Endpoint ep, int payloadType) { return ""; }

    String getParameterSets(Endpoint ep, int payloadType) { return ""; }

    String getProfileLevelId(Endpoint ep, int payloadType, boolean forAnswer) { return ""; }

    boolean parseProfileLevelId(String profileLevelId) { return false; }

    boolean hasPrimaryCache() { return false; }

    boolean hasSecondaryCache() { return false; }

    int remotePort = -1;
    String content = "";

    int getLocalPort() { return -1; }
}
