package quarivia;

/** A TCP or TLS client link of the tunnel, with its SockSender queue. */
public class TClientSock
{
    PhoneEngine owner;

    public boolean SendInner(String host, int port, byte[] data, int off, int len, int type)
    {
        PhoneEngine.missing("TClientSock.SendInner");
        return false;
    }

    public String getRemoteHost()
    {
        return "";
    }

    public int getRemotePort()
    {
        return 0;
    }
}
