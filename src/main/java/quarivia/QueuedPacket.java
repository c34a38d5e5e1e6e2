package quarivia;

/** One packet waiting in a SockSender or TunnelSender queue. */
public final class QueuedPacket
{
    byte[] data;
    int length;
    int kind;
    TClientSock sock;
    long timestamp;
}
