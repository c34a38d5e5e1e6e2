package quarivia;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * A TCP or TLS client link of the tunnel, with its SockSender queue and a reader thread. It writes
 * and reads frames [0x51][type][length:2][body] (see TTunnel).
 */
public class TClientSock
{
    PhoneEngine owner;
    private final TTunnel tunnel;
    private final String host;
    private final int port;
    private final boolean tls;
    private Socket socket = null;
    private OutputStream out = null;
    private SockSender sender = null;
    private volatile boolean closed = false;

    public TClientSock(PhoneEngine owner, TTunnel tunnel, String host, int port, boolean tls)
    {
        this.owner = owner;
        this.tunnel = tunnel;
        this.host = host;
        this.port = port;
        this.tls = tls;
    }

    public boolean connect()
    {
        try
        {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 10000);
            s.setTcpNoDelay(true);
            if (tls)
            {
                // the platform's trust store checks the relay's certificate
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {new PlatformTrustManager()}, null);
                SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, true);
                SSLParameters params = ss.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ss.setSSLParameters(params);
                s = ss;
            }
            socket = s;
            out = s.getOutputStream();
            sender = new SockSender(this);
            sender.setDaemon(true);
            sender.start();
            Thread reader = new Thread(this::readLoop, "tunnelreader");
            reader.setDaemon(true);
            reader.start();
            return true;
        }
        catch (Throwable t)
        {
            owner.logError(2, "tunnel link connect " + host + ":" + port, t);
            close();
            return false;
        }
    }

    public boolean isConnected()
    {
        return !closed && socket != null;
    }

    public void close()
    {
        closed = true;
        if (sender != null) sender.Terminate();
        try
        {
            if (socket != null) socket.close();
        }
        catch (Throwable t)
        {
        }
    }

    boolean queue(QueuedPacket qp)
    {
        return sender != null && sender.AddData(qp);
    }

    /** Packets waiting in the link's send queue. */
    int pending()
    {
        return sender == null ? 0 : sender.list.size();
    }

    /** Writes one frame; host and port are the link's own (the relay). */
    public boolean SendInner(String host, int port, byte[] data, int off, int len, int type)
    {
        if (closed || out == null || len > 0xffff) return false;
        try
        {
            byte[] f = new byte[len + 4];
            f[0] = 0x51;
            f[1] = (byte) type;
            f[2] = (byte) (len >> 8);
            f[3] = (byte) len;
            System.arraycopy(data, off, f, 4, len);
            synchronized (this)
            {
                out.write(f);
                out.flush();
            }
            return true;
        }
        catch (Throwable t)
        {
            owner.logError(3, "tunnel link send", t);
            close();
            return false;
        }
    }

    private void readLoop()
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed)
            {
                if (in.readUnsignedByte() != 0x51)
                {
                    owner.log(2, "ERROR,tunnel bad frame from " + host + ":" + port);
                    break;
                }
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                tunnel.received(type, body, body.length);
            }
        }
        catch (Throwable t)
        {
            if (!closed) owner.log(3, "WARNING,tunnel link closed by " + host + ":" + port);
        }
        close();
    }

    public String getRemoteHost()
    {
        return host;
    }

    public int getRemotePort()
    {
        return port;
    }
}
