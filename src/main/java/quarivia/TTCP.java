package quarivia;

/** TCP SIP transport. */
public class TTCP
{

    PhoneEngine engine;

    java.net.Socket socket;

    int localport = 0;

    String remoteHost = "";

    int remotePort = 0;

    private java.io.OutputStream out;

    private volatile boolean terminated = false;

    public TTCP(PhoneEngine engine)
    {
        this.engine = engine;
    }

    /** Connects to the server and starts the reader. Returns the local port, or -1. */
    public synchronized int Init(String host, int port)
    {
        try
        {
            Terminate();
            terminated = false;
            java.net.Socket s = new java.net.Socket();
            s.connect(new java.net.InetSocketAddress(host, port), 5000);
            s.setTcpNoDelay(true);
            socket = s;
            out = s.getOutputStream();
            remoteHost = s.getInetAddress().getHostAddress();
            remotePort = port;
            localport = s.getLocalPort();
            Thread t = new Thread("TTCP" + localport)
            {
                @Override
                public void run()
                {
                    readLoop(s);
                }
            };
            t.setDaemon(true);
            t.start();
            engine.log(4, "EVENT,tcp connected to " + host + ":" + port + " from " + localport);
            return localport;
        }
        catch (Throwable e)
        {
            engine.log(2, "ERROR,tcp cannot connect to " + host + ":" + port + ": " + e.getMessage());
            socket = null;
            return -1;
        }
    }

    public boolean IsConnected()
    {
        return socket != null && socket.isConnected() && !socket.isClosed() && !terminated;
    }

    public synchronized boolean Send(String data)
    {
        try
        {
            if (!IsConnected()) return false;
            out.write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.flush();
            return true;
        }
        catch (Throwable e)
        {
            engine.log(3, "WARNING,tcp send failed: " + e.getMessage());
            Terminate();
            return false;
        }
    }

    /** Reads the stream and hands each complete SIP message (framed by Content-Length) to the SIP thread. */
    private void readLoop(java.net.Socket s)
    {
        byte[] acc = new byte[0];
        byte[] buf = new byte[16384];
        try
        {
            java.io.InputStream in = s.getInputStream();
            int n;
            while (!terminated && (n = in.read(buf)) > 0)
            {
                byte[] grown = java.util.Arrays.copyOf(acc, acc.length + n);
                System.arraycopy(buf, 0, grown, acc.length, n);
                acc = grown;
                int used;
                while ((used = frameLength(acc)) > 0)
                {
                    byte[] msg = java.util.Arrays.copyOf(acc, used);
                    acc = java.util.Arrays.copyOfRange(acc, used, acc.length);
                    String text = new String(msg, java.nio.charset.StandardCharsets.UTF_8);
                    if (text.trim().length() == 0) continue;
                    MainThread mt = engine.mainThread;
                    if (mt != null) mt.Receive(remoteHost, remotePort, msg, msg.length, localport, 1, null, this, null, null);
                }
            }
        }
        catch (Throwable e)
        {
            if (!terminated) engine.log(3, "WARNING,tcp read: " + e.getMessage());
        }
        if (!terminated) engine.log(3, "EVENT,tcp connection closed by " + remoteHost + ":" + remotePort);
        synchronized (this) { if (socket == s) Terminate(); }
    }

    /**
     * Length of the first complete message in the buffer (leading CRLF keep-alives count as a
     * message of their own), 0 while it is incomplete.
     */
    static int frameLength(byte[] b)
    {
        int i = 0;
        while (i < b.length && (b[i] == '\r' || b[i] == '\n')) i++;
        if (i > 0) return i;
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n");
        if (end < 0) return 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?im)^(?:Content-Length|l)\\s*:\\s*(\\d+)").matcher(s.substring(0, end));
        int len = m.find() ? Integer.parseInt(m.group(1)) : 0;
        int total = end + 4 + len;
        return b.length >= total ? total : 0;
    }

    public void Terminate()
    {
        terminated = true;
        try
        {
            if (socket != null) socket.close();
        }
        catch (Throwable e)
        {
        }
        socket = null;
    }
}
