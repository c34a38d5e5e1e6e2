package quarivia;

import java.util.*;

/** One registration, call or dialog. */
public class Endpoint
{
    SipMessage a_9;
    int accountKind = 0;
    String accountName = "";
    String accountUser = "";
    String aiExtra = "";
    String altAddress = "";
    boolean anonymous = false;
    int answerMode = 0;
    int attemptCount = 0;
    String authError = "";
    String authPassword = "";
    String calledDomain = "";
    String calledPort = "";
    String calleeUri = "";
    String callId = "";
    String callId5 = "";
    int callState = 0;
    int callState2 = 0;
    String contactUri = "";
    int defaultPort = 0;
    int direction = 0;
    String displayName = "";
    MainThread endpoint;
    int endpointType = 0;
    PhoneEngine engine;
    int errorCount = 0;
    String fromTag2 = "";
    long lastCallInfoTick = 0;
    int lineId = 0;
    String localAddress = "";
    MainThread mainThread;
    String password = "";
    int peerLine = 0;
    int port = 0;
    long registerInterval = 0;
    String remoteAddress = "";
    String remoteHost = "";
    int retryCount2 = 0;
    long rtpSeq = 0;
    boolean secondary = false;
    String serverAddress = "";
    String serverHost = "";
    int serverPort2 = 0;
    String sessionId = "";
    SipMessage sessionValue;
    long ssrc = 0;
    long timestamp = 0;
    int transportType = 0;
    TUDP udpTransport;
    String username = "";
    String videoKeyParams = "";
    int videoMode = 0;
    Process videoProcess;
    TUDP videoRtpSocket;
    String videoSrtpSuite = "";

    public String getContactHost() {
        PhoneEngine.missing("Endpoint.getContactHost");
        return "";
    }

    public int getContactPort() {
        PhoneEngine.missing("Endpoint.getContactPort");
        return -1;
    }

    public String getHost() {
        PhoneEngine.missing("Endpoint.getHost");
        return "";
    }

    public String getLocalPartyDisplayName(boolean p0) {
        PhoneEngine.missing("Endpoint.getLocalPartyDisplayName");
        return "";
    }

    public String getLocalUri() {
        PhoneEngine.missing("Endpoint.getLocalUri");
        return "";
    }

    public VideoInterface getOrCreateVideoSession(int p0) {
        PhoneEngine.missing("Endpoint.getOrCreateVideoSession");
        return null;
    }

    public String getOtherPartyFullDisplay() {
        PhoneEngine.missing("Endpoint.getOtherPartyFullDisplay");
        return "";
    }

    public String getOtherPartyUsername(boolean p0) {
        PhoneEngine.missing("Endpoint.getOtherPartyUsername");
        return "";
    }

    public long getPayload(boolean p0) {
        PhoneEngine.missing("Endpoint.getPayload");
        return -1;
    }

    public int getRecordingRate(boolean p0) {
        PhoneEngine.missing("Endpoint.getRecordingRate");
        return -1;
    }

    public String getRemoteName() {
        PhoneEngine.missing("Endpoint.getRemoteName");
        return "";
    }

    public String getRemoteRtpAddress() {
        PhoneEngine.missing("Endpoint.getRemoteRtpAddress");
        return "";
    }

    public String getRemoteUriString() {
        PhoneEngine.missing("Endpoint.getRemoteUriString");
        return "";
    }

    public String getRtpAddress() {
        PhoneEngine.missing("Endpoint.getRtpAddress");
        return "";
    }

    public int getTransportType() {
        PhoneEngine.missing("Endpoint.getTransportType");
        return -1;
    }

    public String getUsername(boolean p0) {
        PhoneEngine.missing("Endpoint.getUsername");
        return "";
    }

    public int getVideoState(boolean p0) {
        PhoneEngine.missing("Endpoint.getVideoState");
        return -1;
    }

    public boolean isInCall() {
        PhoneEngine.missing("Endpoint.isInCall");
        return false;
    }

    public void log(int p0, String p1) {
        PhoneEngine.missing("Endpoint.log");
    }

    public void logMessage(int p0, String p1) {
        PhoneEngine.missing("Endpoint.logMessage");
    }

    public boolean receivePacket(String p0, int p1, byte[] p2, int p3, int p4, Object p5, boolean p6) {
        PhoneEngine.missing("Endpoint.receivePacket");
        return false;
    }

    public boolean register(String p0) {
        PhoneEngine.missing("Endpoint.register");
        return false;
    }

    public void reRegister(String p0) {
        PhoneEngine.missing("Endpoint.reRegister");
    }

    public void sendVideoRtpFirst() {
        PhoneEngine.missing("Endpoint.sendVideoRtpFirst");
    }

    public void setServerAddress(String p0) {
        PhoneEngine.missing("Endpoint.setServerAddress");
    }

    public int startMedia(int p0, String p1) {
        PhoneEngine.missing("Endpoint.startMedia");
        return -1;
    }

    public Endpoint(int p0, quariviaMain p1, MainThread p2, String p3, String p4, String p5, int p6) {
        PhoneEngine.missing("Endpoint");
    }
}
