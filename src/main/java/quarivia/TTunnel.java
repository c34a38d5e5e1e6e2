package quarivia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VoIP tunnel to a relay server (setting "tunnelserveraddress", [tls:]host:port), over one
 * TClientSock link.
 *
 * The protocol is the project's own. A packet to send is a record
 * [channel:2][port:2][hostlength:1][host][payload] (channel = the local port it stands for, host
 * and port = where the relay sends it) in which each byte 2 is doubled. TunnelSender packs records
 * of one type, separated by the two bytes 2,30, into one buffer, encodes it in place (encode) and
 * hands it to ReallySendOnTunnel; the link's SockSender writes it as a frame
 * [0x51][type][length:2][body]. Type 15 frames are filler and are dropped by the relay. The relay
 * sends what comes back to a channel as one frame holding one encoded, unstuffed record.
 */
public class TTunnel
{
    /** A receiver of what the relay sends back to one channel (local port). */
    public interface Receiver
    {
        void tunnelReceived(int channel, String host, int port, byte[] data, int len, int type);
    }

    boolean delayExpected;
    int activeLinks, connectionCount, quality, tunnelMode;

    private final PhoneEngine engine;
    private TClientSock link = null;
    private byte[] key = "quarivia-tunnel".getBytes();
    private final Map<Integer, Receiver> receivers = new ConcurrentHashMap<Integer, Receiver>();
    private long startTime = 0L;
    private long bytesSent = 0L;
    /** Record type of the signalling (SIP) and of the media (RTP, as TunnelSender calls it). */
    public static final int TYPE_SIGNALING = 1, TYPE_MEDIA = 5, TYPE_FILLER = 15;

    public TTunnel(PhoneEngine engine)
    {
        this.engine = engine;
        // below 100: TunnelSender sends filler but never repeats media buffers
        quality = 80;
    }

    /** Opens the link to the relay; the key comes from the setting "tunnelkey". */
    public boolean connect(String address)
    {
        try
        {
            String k = engine.getSetting("tunnelkey", "", true);
            if (k.length() > 0) key = k.getBytes("UTF-8");
            boolean tls = address.toLowerCase().startsWith("tls:");
            if (tls) address = address.substring(4);
            String host = engine.stripPort(address, 0);
            int port = engine.extractPort(address, 5080, 0);
            TClientSock s = new TClientSock(engine, this, host, port, tls);
            if (!s.connect()) return false;
            link = s;
            activeLinks = 1;
            connectionCount++;
            startTime = PhoneEngine.nowMillis();
            return true;
        }
        catch (Throwable t)
        {
            engine.logError(2, "tunnel connect", t);
            return false;
        }
    }

    public boolean isConnected()
    {
        return link != null && link.isConnected();
    }

    public void close()
    {
        activeLinks = 0;
        if (link != null) link.close();
        link = null;
    }

    /** Receives what the relay sends back for channel (a local port); null removes it. */
    public void setReceiver(int channel, Receiver r)
    {
        if (r == null) receivers.remove(channel);
        else receivers.put(channel, r);
    }

    /** Queues one packet for host:port, sent from channel (the local port it stands for). */
    public boolean send(int channel, String host, int port, byte[] data, int len, int type)
    {
        if (!isConnected() || engine.tunnelSender == null || host == null) return false;
        byte[] h = host.getBytes();
        byte[] rec = new byte[(5 + h.length + len) * 2];
        int n = 0;
        byte[] head = {(byte) (channel >> 8), (byte) channel, (byte) (port >> 8), (byte) port, (byte) h.length};
        for (int i = 0; i < head.length + h.length + len; i++)
        {
            byte b = i < 5 ? head[i] : i < 5 + h.length ? h[i - 5] : data[i - 5 - h.length];
            rec[n++] = b;
            if (b == 2) rec[n++] = 2;
        }
        QueuedPacket qp = new QueuedPacket();
        qp.data = rec;
        qp.length = n;
        qp.kind = type;
        qp.sock = link;
        qp.timestamp = PhoneEngine.nowMillis();
        return engine.tunnelSender.AddData(qp);
    }

    /** Encodes (and decodes: the same XOR with the key) len bytes of data from off, in place. */
    int encode(byte[] data, int len, int off)
    {
        if (data == null || len <= 0) return -1;
        for (int i = 0; i < len; i++) data[off + i] ^= key[i % key.length];
        return len;
    }

    /** Copies the packed, encoded buffer into the link's send queue. */
    boolean ReallySendOnTunnel(TClientSock sock, int type, byte[] data, int len)
    {
        if (sock == null) sock = link;
        if (sock == null || !sock.isConnected()) return false;
        QueuedPacket qp = new QueuedPacket();
        qp.data = new byte[len];
        System.arraycopy(data, 0, qp.data, 0, len);
        qp.length = len;
        qp.kind = type;
        qp.sock = sock;
        qp.timestamp = PhoneEngine.nowMillis();
        bytesSent += len;
        return sock.queue(qp);
    }

    boolean CanSend()
    {
        return isConnected() && link.pending() < 50;
    }

    /** Bytes per second sent since the link opened. */
    int getThroughput()
    {
        long ms = PhoneEngine.nowMillis() - startTime;
        return ms <= 0 ? 0 : (int) (bytesSent * 1000L / ms);
    }

    /** A frame from the relay: one encoded record. */
    void received(int type, byte[] body, int len)
    {
        if (type == TYPE_FILLER || len < 5) return;
        encode(body, len, 0);
        int channel = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
        int port = ((body[2] & 0xff) << 8) | (body[3] & 0xff);
        int hl = body[4] & 0xff;
        if (5 + hl > len) return;
        String host = new String(body, 5, hl);
        byte[] data = new byte[len - 5 - hl];
        System.arraycopy(body, 5 + hl, data, 0, data.length);
        Receiver r = receivers.get(channel);
        if (r == null)
        {
            engine.log(4, "WARNING,tunnel data for unknown channel " + channel + " from " + host + ":" + port);
            return;
        }
        r.tunnelReceived(channel, host, port, data, data.length, type);
    }
}
