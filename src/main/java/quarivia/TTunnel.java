package quarivia;

/** The VoIP tunnel to a relay server, over one or more TClientSock links. */
public class TTunnel
{
    boolean delayExpected;
    int activeLinks, connectionCount, quality, tunnelMode;

    int encode(byte[] data, int len, int off)
    {
        return -1;
    }

    boolean ReallySendOnTunnel(TClientSock sock, int type, byte[] data, int len)
    {
        PhoneEngine.missing("TTunnel.ReallySendOnTunnel");
        return false;
    }

    boolean CanSend()
    {
        return false;
    }

    int getThroughput()
    {
        return 0;
    }
}
