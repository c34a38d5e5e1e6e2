package quarivia;

/** A parsed SIP message with its SDP body. */
public class SipMessage
{
    public int getSdpPort()
    {
        return -1;
    }

    String fmtp = "";
    String remoteId = "";

    public String describePayload(int payloadType)
    {
        return "";
    }
}
