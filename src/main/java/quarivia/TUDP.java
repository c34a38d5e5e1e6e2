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

    /**
     * Binds the socket (port 0 takes any free port) and, for SIP, starts the receive thread that
     * hands every datagram to the SIP thread. Returns the local port, or -1.
     */
    public int Init(int port)
    {
        try
        {
            Terminate();
            terminated = false;
            socket = new java.net.DatagramSocket(null);
            socket.setReuseAddress(false);
            socket.bind(new java.net.InetSocketAddress(port));
            localport = socket.getLocalPort();
            if (channelKind == KIND_SIP)
            {
                final java.net.DatagramSocket s = socket;
                receiver = new Thread("TUDP" + localport)
                {
                    @Override
                    public void run()
                    {
                        receiveLoop(s);
                    }
                };
                receiver.setDaemon(true);
                receiver.start();
            }
            return localport;
        }
        catch (Throwable e)
        {
            engine.log(2, "ERROR,udp bind failed on port " + port + ": " + e.getMessage());
            localport = 0;
            return -1;
        }
    }

    public boolean Send(String host, int port, String data)
    {
        byte[] b = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return Send(host, port, b, b.length);
    }

    /** Closes the socket; the port is free again only once the receive thread has left its receive, so that is waited for. */
    public void Terminate()
    {
        terminated = true;
        Thread r = receiver;
        try
        {
            if (socket != null) socket.close();
            if (r != null && r != Thread.currentThread()) r.join(2000);
        }
        catch (Throwable e)
        {
        }
        socket = null;
        receiver = null;
    }

    /** Channel kinds: 0 SIP signalling (has a receive thread), 2 RTP, 3 RTCP, 14 port knock. */
    public static final int KIND_SIP = 0;

    public static final int KIND_RTP = 2;

    /** The bound socket; the media side reads RTP from it itself. */
    public java.net.DatagramSocket socket;

    private Thread receiver;

    private volatile boolean terminated = false;

    private void receiveLoop(java.net.DatagramSocket s)
    {
        byte[] buf = new byte[65536];
        while (!terminated && !s.isClosed())
        {
            try
            {
                java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                s.receive(p);
                if (p.getLength() <= 4) continue; // keep-alive CRLF
                MainThread mt = engine.mainThread;
                if (mt != null)
                {
                    byte[] copy = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    mt.Receive(p.getAddress().getHostAddress(), p.getPort(), copy, copy.length, localport, 0, this, null, null, null);
                }
            }
            catch (Throwable e)
            {
                if (!terminated && !s.isClosed()) engine.log(3, "WARNING,udp receive: " + e.getMessage());
            }
        }
    }

    public boolean Send(String host, int port, byte[] data, int length)
    {
        try
        {
            if (socket == null && Init(0) < 0) return false;
            TTunnel tunnel = engine.tunnel;
            if (channelKind == KIND_SIP && tunnel != null && tunnel.isConnected())
            {
                // SIP through the tunnel (usetunneling); what the relay sends back to this port comes in as if received here
                tunnel.setReceiver(localport, (ch, h, p, d, n, type) -> { MainThread mt = engine.mainThread; if (mt != null) mt.Receive(h, p, d, n, localport, 0, this, null, null, null); });
                return tunnel.send(localport, host, port, data, length, TTunnel.TYPE_SIGNALING);
            }
            socket.send(new java.net.DatagramPacket(data, length, java.net.InetAddress.getByName(host), port));
            return true;
        }
        catch (Throwable e)
        {
            engine.log(3, "WARNING,udp send to " + host + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }
}
