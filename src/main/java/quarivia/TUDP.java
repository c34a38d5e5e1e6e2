package quarivia;

/** UDP socket of the phone (SIP, RTP, RTCP, port knocking) with its receive thread. */
public class TUDP
{
    PhoneEngine engine;
    int channelKind = 0;
    int localport = 0;
    Endpoint endpoint;

    public TUDP(PhoneEngine engine)
    {
        this.engine = engine;
    }

    public int Init(int port)
    {
        PhoneEngine.missing("TUDP.Init");
        return -1;
    }

    public boolean Send(String host, int port, String data)
    {
        PhoneEngine.missing("TUDP.Send");
        return false;
    }

    public void Terminate()
    {
    }
}
