package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Extends Thread so that run can own the blocking receive loop; start is only reached through
 * startThread, which uses the threadRunning flag so that a running loop is not started a second
 * time.
 */
public class TTLS extends Thread
{
    /**
     * Local port of the connected socket, or 8888 when getLocalPort gives 0 or less. IsConnected,
     * Send and Destory read a positive value as "a socket was set up". The failure paths in Init
     * that use host name checking set it to -1, and Destory resets it to 0.
     */
    public int localport = 0;
    private SSLSocket sslSocket = null;
    private SSLSocketFactory sslSocketFactory = null;
    /**
     * Route classification from context.routeIdFor. It is filled after a connect or a first write;
     * resolveRouteId returns it unchanged only when it is 1 or 2 and otherwise computes a route
     * from the known hosts.
     */
    int routeId = 0;
    /**
     * ownerEndpoint is the endpoint last passed to setOwner. lastEndpoint is the one that receives
     * media packets in ParseReceivedInnerSecond and ParseReceivedInnerOld; while it is null those
     * packets are not delivered.
     */
    private Endpoint ownerEndpoint = null;
    private Endpoint lastEndpoint = null;
    private MainThread mainThread = null;
    private quariviaMain callState = null;
    /**
     * Becomes true only after Init has fully connected and obtained both streams. run treats false
     * as a reason to reconnect, and Send queues packets instead of writing while it is false.
     */
    private boolean socketReady = false;
    /**
     * Volatile because Terminate may run on another thread while run, sleepMs, the Init pass loop
     * and the proxy waits poll this flag to stop early. Once set it is never cleared, so a
     * terminated instance cannot connect again.
     */
    private volatile boolean terminating = false;
    /**
     * True for instances built from an endpoint or from the engine alone; a threaded Init copies
     * it into initFlag, which threadedInit later passes to Send as the raw flag.
     */
    private boolean fromEndpoint = false;

    private PhoneEngine context = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * xorKey masks outgoing bytes and detectedXorKey unmasks incoming bytes in transport modes 6
     * and 7. Values of 0 or below mean "not set yet", so a key byte that reads as negative is
     * never used for masking. Init clears both for every new connection.
     */
    private byte xorKey = 0;
    private byte detectedXorKey = 0;
    /**
     * True until Send has written the key header that must come before the first masked packet of
     * a connection. Init sets it again, so every reconnect sends a fresh header.
     */
    private boolean firstSend = true;
    /**
     * Set on every write and on every received chunk. While it is still false, failures mark the
     * current host as failed, and Init may swap the target for an alternate IP offered by the
     * engine.
     */
    private boolean wroteData = false;
    String currentHost = "";
    int currentPort = 1;
    /**
     * lastHost and lastPort hold the first real target ever used: Init fills them only while
     * lastPort is still below 9 (it starts at 1). They are the last fallback target and the place
     * a backup-server pass returns to.
     */
    String lastHost = "";
    int lastPort = 1;
    /**
     * Chunk size of one read and the largest packet the parsers accept. It is also the default
     * cache size; Send refuses anything longer than four times this value (64000 bytes with the
     * default of 16000).
     */
    private int bufferSize = 16000;
    long lastReadTime = 0L;
    long lastWriteTime = 0L;
    /**
     * Destination asked for by a Send to another host, by a Send before the socket is ready, or
     * after a send failure. run reconnects when pendingPort is set and differs from the current
     * target, and Init resets pendingPort to 0 once it starts connecting.
     */
    private String pendingHost = "";
    private int pendingPort = 0;

    /**
     * Route tried by the current pass in Init: 0 is initSocket with Proxy.NO_PROXY, 1 is with a
     * null proxy, and 2 is with the explicit host and port. It is copied into routeType only when
     * the pass succeeds, and stays -1 for passes that use a configured proxy or a backup server.
     */
    private int pendingRoute = -1;

    /**
     * -1 until some pass succeeds with a route. From then on every Init uses that route on each
     * pass, except backup-server passes, instead of walking the retry schedule.
     */
    private int routeType = -1;
    public static final int typeSignaling = 0;
    public static final int typeAIStream = 1;
    /**
     * typeSignaling (0) or typeAIStream (1). An AI stream hands received data straight to
     * listener.onData, uses transport 2 unless an override of 2 or more is set, counts as
     * https-like for socket options, and is excluded from the engine's signaling bookkeeping.
     */
    int streamType = 0;

    // connection state
    public static final int STATE_INIT = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_SOCKET_CONNECTED = 2;
    public static final int STATE_FULL_CONNECTED = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_UNKNOWN = 5;
    /**
     * Volatile because run, Send and callers on other threads read it. Only setState writes it,
     * and stateChangeTime, recorded at each switch, starts the 12 s windows in CanSend and run
     * after which states 1 and 2 count as failed.
     */
    private volatile int state = 0;
    private long stateChangeTime = 0L;

    private TtlsListener listener = null;
    /**
     * -1 until the first Init or InitAsWebsocket, which stores 1 for a threaded start and 0 for a
     * blocking one; later calls keep that value. TerminateOrSheduleReinit schedules a reconnect
     * instead of terminating only while it is positive.
     */
    private int reconnectAllowed = -1;
    /**
     * tlsProtocol is the SSLContext protocol name of the current attempt. forcedTlsProtocol is set
     * after a successful connect; it then wins over every other choice in initSocket and stops the
     * per-pass alternation in Init.
     */
    private String tlsProtocol = "";
    private String forcedTlsProtocol = "";
    /**
     * Overrides transportType when 2 or more. InitAsWebsocket sets 4 (websocket), Init sets 6 when
     * it leaves HTTP proxy mode, and ParseReceivedInnerOld sets 5. A value of 3 is reported as 4,
     * and -1 (or anything below 2) means no override.
     */
    private int transportOverride = -1;

    private WebSocketChannel wsChannel;
    private String wsUrl = "";
    private String wsHostHeader = "";
    /**
     * Server name handed to createSocket when it differs from the address being used, so that it
     * becomes the peer host of the TLS layer. It is filled from the call data, from a domain-name
     * host, from a websocket URL or from an explicit serverName; apart from the explicit name, and
     * the temporary swap during a backup pass, it is only filled while still empty.
     */
    String sniHost = "";

    /**
     * Set by Init when a connect sequence starts and cleared by Destory. CanSend requires it, and
     * Destory uses it to decide whether there is anything to close.
     */
    private boolean initialized = false;
    /**
     * True when Init started while a reconnect was pending. When Connected is then reached,
     * setState may ask the main thread to register again.
     */
    private boolean restartAfterFailover = false;
    /**
     * Shared by all instances: false until any connection first reaches Connected. setState reads
     * it before setting it, so the very first connection never triggers the re-register action.
     */
    private static boolean anyConnected = false;
    /**
     * Time of the last "need connect" warning in Send. It limits that warning, and the
     * redirectCount increment, to once every 5 s.
     */
    private long lastConnectAttempt = 0L;
    /**
     * Number of counted switches to another destination requested by Send; at 5, Send stops
     * queueing packets for new destinations and writes them on the current connection.
     */
    private int redirectCount = 0;

    // parameters for the connect done by the thread
    private String initHost = "";
    /**
     * Connect parameters stored by InitStartAndSend or by a threaded Init, used by threadedInit on
     * the receive thread. initExtra becomes the serverName argument of Init.
     */
    private String initExtra = "";
    private int initPort = 0;
    /**
     * Copy of the first packet made by InitStartAndSend, with 256 spare bytes; threadedInit sends
     * initLength bytes of it once connected.
     */
    private byte[] initBuffer = null;
    private int initLength = 0;
    private Endpoint initSender = null;
    private boolean initFlag = false;
    private int initFlags = 0;

    // packets queued while the connection is not ready yet
    private byte[] sendCache = null;
    /**
     * Capacity of the send cache. A value of -1 marks a flush in progress: canUseSendCache then
     * refuses, so the Send that flushes cannot queue the same bytes again. clearSendCache resets
     * it to 0.
     */
    private int sendCacheCap = 0;
    private int sendCacheLen = 0;
    /**
     * Kind of packets in the cache: -1 none yet, 0 normal, 1 raw. A packet of the other kind
     * clears the cache instead of mixing. setState passes it to Send as the raw flag when
     * flushing, and clearSendCache leaves it unchanged.
     */
    private int sendCacheDir = -1;
    /**
     * Creation time of the current cache. Age is counted from the oldest queued packet: over 4 s
     * new packets are refused and the cache cleared, and over 4.5 s at flush time the packets are
     * dropped instead of sent.
     */
    private long sendCacheTime = 0L;
    /**
     * True once anything was sent or signaling was received. run starts its https traffic trace
     * only after this, and only on a registered https-like connection.
     */
    private boolean sentAny = false;
    /**
     * Non-zero reason code that asks run to reconnect. The codes are 1 end of stream, 2 read
     * timeouts, 3 read error, 5 send error, 6 no socket, 7 websocket error and 8 connect timeout;
     * TerminateOrSheduleReinit stores its own reasons. Init and setState(3) clear it.
     */
    private int pendingReconnect = -1;
    /**
     * Consecutive SocketTimeoutExceptions in run; a successful read resets it. With the 60 s
     * socket timeout set by initSocket, six in a row (about six minutes without data) force a
     * reconnect.
     */
    private int readTimeouts = 0;
    private boolean threadRunning = false;
    /**
     * Reconnect attempts made by run. Each attempt waits retryCount × 100 ms, with retryCount held
     * at 50 (5 s). It is reset after data is parsed in Connected state, or when the engine raises
     * resetRetries for signaling.
     */
    private int retryCount = 0;
    /**
     * Reassembly buffer shared by ParseReceived and ParseReceivedOld; its first recvLen bytes are
     * data not yet delivered. It is allocated with 350 spare bytes beyond bufferSize, so the scans
     * may look a few bytes past recvLen and a terminating 0 fits.
     */
    private byte[] recvBuffer = null;
    private int recvLen = 0;
    /**
     * Holds the one packet that ParseReceivedInnerOld has taken out of recvBuffer, before it is
     * decoded and delivered.
     */
    private byte[] oldRecvBuffer = null;
    private int oldRecvLen = 0;
    /**
     * Copy target for one separator-delimited packet in ParseReceived. It is allocated at 3200
     * bytes, and that loop only copies spans shorter than 3000 bytes.
     */
    private byte[] innerBuffer = null;
    /**
     * Time of the last received chunk. A gap of more than 8 s discards any partial packet still in
     * recvBuffer.
     */
    private long lastRecvTime = 0L;
    /**
     * Decode scratch for context.appendDecoded. It is sized like the read buffer (16350 bytes with
     * the default bufferSize), because field initializers run in order and bufferSize is already
     * set here.
     */
    private byte[] innerScratch = new byte[bufferSize + 350];

    /**
     * Readable name of a connection state (5 means the current one)
     */
    private String stateName(int s)
    {
        // Argument 5 (STATE_UNKNOWN) asks for the name of the current state; if the current state
        // is itself 5, the switch below still yields "Unknown".
        if (s == 5) s = this.state;
        switch (s) {
            case 0:  return "Init";
            case 1:  return "Connecting";
            case 2:  return "SockConnected";
            case 3:  return "Connected";
            case 4:  return "Closed";
            case 5:  return "Unknown";
            // Values outside 0..5 still get a readable name carrying their code, so unexpected
            // state values show up in the log.
            default: return "Invalid" + PhoneEngine.codeToStr(s);
        }
    }

    /**
     * Switch state and notify the listener
     */
    private void setState(int newState, int reason)
    {
        // Returning on an unchanged state keeps the listener from seeing repeated onConnected or
        // onDisconnected calls, and keeps stateChangeTime at the first switch, which the 12 s
        // checks in CanSend and run measure from.
        if (newState == this.state) return;

        if (this.context.eventLogLevel >= 9)
        {
            this.context.log(9, "EVENT, (TLS) switch state from " +
                    stateName(this.state) + " to " + stateName(newState) +
                    " by " + PhoneEngine.codeToStr(reason), false);
        }
        this.state = newState;
        // Timestamp of this switch; CanSend and run compare it with the clock to give up on states
        // 1 and 2 after 12 s.
        this.stateChangeTime = PhoneEngine.nowMs();

        if (newState == 3)
        {
            // Reaching Connected ends any reconnect request recorded before, so run does not tear
            // down the new connection.
            this.pendingReconnect = 0;

            // flush what was queued while connecting
            synchronized (this)
            {
            // Locks this instance because cacheSend and clearSendCache are synchronized on it, and
            // another thread may still be queueing while the flush runs.
            if (this.sendCacheLen > 0 && this.sendCache != null)
            {
                // Packets queued more than 4.5 s ago are dropped, not sent late. Example: the
                // cache was created at t=1000 ms and Connected is reached at t=6000 ms; 5000 >
                // 4500, so the cache is cleared unsent.
                if (PhoneEngine.nowMs() - sendCacheTime > 4500L)
                {
                    clearSendCache(14);
                }
                else
                {
                    if (this.context.logLevel >= 5)
                    {
                        this.context.log(5, "EVENT,tls sendcache send " +
                                PhoneEngine.numToStr(sendCacheLen) + " " + PhoneEngine.numToStr(sendCacheCap), false);
                    }
                    // With the capacity at -1 canUseSendCache refuses, so the Send below writes
                    // the bytes instead of queueing them again; clearSendCache afterwards sets the
                    // capacity back to 0, which enables caching again.
                    this.sendCacheCap = -1;
                    // All queued packets go out as one write, with an empty host and port 0 so
                    // Send sees no redirect. A sendCacheDir of 1 means they were queued as raw
                    // packets.
                    Send("", 0, sendCache, sendCacheLen, null, sendCacheDir > 0);
                    clearSendCache(16);
                }
            }
            }

            // Re-registration is queued only for a signaling connection that came back through a
            // reconnect, when some connection had been up before, more than 6 s after the last
            // register, with no active call, fewer than 40 earlier re-registers, and registrations
            // pending or active.
            if (restartAfterFailover && mainThread != null
                    && streamType == typeSignaling
                    && anyConnected
                    && context.reRegisterOnReconnect
                    && (PhoneEngine.nowMs() - context.lastRegisterTime) > 6000L
                    && context.activeCalls <= 0 && context.reRegisterCount < 40
                    && (context.pendingRegistrations != 0 || context.activeRegistrations != 0))
            {
                context.reRegisterCount++;
                this.mainThread.AsyncAction(46);
            }

            // Set after the check above, so the first connection in the process never counts as a
            // comeback.
            anyConnected = true;
        }

        // Listener callbacks run on the thread that changed the state (run, Init's caller or
        // Destory's caller). An exception from them is only logged; the state has already
        // switched.
        if (this.listener != null)
        {
            try
            {
                // Closed maps to onDisconnected and Connected to onConnected; Connecting and
                // Socket-connected are not reported to the listener.
                if (newState == 4)
                {
                    this.listener.onDisconnected();
                    return;
                }
                if (newState == 3)
                {
                    this.listener.onConnected();
                }
                return;
            }
            catch (Throwable t)
            {
                context.log(3, "tls listener a", t);
                return;
            }
        }
    }

    /**
     * The listener is read without locking by setState and the receive path, so it should be set
     * before Init or InitStartAndSend.
     */
    public void SetListener(TtlsListener l)
    {
        this.listener = l;
    }

    /**
     * Connection owned by an endpoint: the main thread, engine and call data come from it, and the
     * endpoint becomes the first owner and media target.
     */
    public TTLS(Endpoint endpoint)
    {
        setName("TTLSep");
        localport = 0;
        setOwner(endpoint);
        mainThread = endpoint.mainThread;
        socketReady = false;
        terminating = false;
        fromEndpoint = true;
        context = endpoint.engine;
        callState = context.mainWindow;
        PreInit();
    }

    /**
     * Connection made by the main thread: there is no endpoint, so media packets have no target
     * until a Send passes an owner.
     */
    public TTLS(MainThread mainAppContext)
    {
        setName("TTLSmain");
        localport = 0;
        mainThread = mainAppContext;
        socketReady = false;
        terminating = false;
        fromEndpoint = false;
        context = mainAppContext.core;
        callState = context.mainWindow;
        PreInit();
    }

    /**
     * Engine-only connection: mainThread and callState stay null, so PreInit leaves sniHost empty
     * and the parse methods, which deliver signaling packets only through mainThread, hand them to
     * no one. An AI stream still reaches its listener.
     */
    public TTLS(PhoneEngine context)
    {
        setName("TTLComm");
        localport = 0;
        socketReady = false;
        terminating = false;
        fromEndpoint = true;
        this.context = context;
        PreInit();
    }

    /**
     * Pick the TLS server name from the current call data
     */
    public void PreInit()
    {
        try
        {
            // Only an empty sniHost is filled, so a name already chosen is kept.
            if (sniHost.length() <= 0)
            {
                // The name is taken only when callState exists and its domainName, audioCodec2 and
                // authRealm fields are all filled. Equal audioCodec2 and authRealm texts still
                // pass when listenPort differs from expiry.
                boolean same = callState != null
                        && callState.domainName.length() > 0
                        && callState.audioCodec2.length() > 0
                        && callState.authRealm.length() > 0
                        && (!callState.audioCodec2.equalsIgnoreCase(callState.authRealm)
                        || callState.listenPort != callState.expiry);
                if (same)
                {
                    String service = context.tlsServerName(callState.domainName, callState.domainName);
                    // Only a result that context.isDomainName accepts is stored; otherwise sniHost
                    // stays empty, and Init can later fill it from a domain-name host.
                    if (context.isDomainName(service) == true)
                    {
                        sniHost = service;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            context.log(3, "tls Init0", e);
        }
    }

    /**
     * Threaded connections (reconnectAllowed 1) stay alive: the reason goes into pendingReconnect,
     * and run's loop reconnects. Blocking connections, or one already terminating, are closed for
     * good.
     */
    public void TerminateOrSheduleReinit(int reason)
    {
        // retryCount is checked here but run holds it at 50, so for threaded connections this
        // condition comes down to reconnectAllowed and terminating.
        if (reconnectAllowed > 0 && retryCount < 100 && terminating == false)
        {
            if (this.context.eventLogLevel >= 11)
            {
                this.context.log(11, "EVENT, (TCP) schedule reconnect from " +
                        PhoneEngine.numToStr(reason), false);
            }
            this.pendingReconnect = reason;
            return;
        }
        if (this.context.eventLogLevel >= 11)
        {
            this.context.log(11, "EVENT, (TCP) terminate from " +
                    PhoneEngine.numToStr(reason), false);
        }
        this.Terminate();
    }

    /**
     * terminating is set before closing so the run loop, the pass loop in Init and sleepMs all
     * stop instead of reconnecting; Terminate is final for this instance.
     */
    public void Terminate()
    {
        terminating = true;
        Destory();
    }

    /**
     * Used both as the final close and, from Init, to clear an earlier connection before a new
     * one; it does not set terminating.
     */
    public void Destory()
    {
        try
        {
            // Only acts when something was opened: a local port, a connect sequence in progress,
            // or state 2 or 3. After one run of it, localport is 0, initialized is false and state
            // is 4, so a second call does nothing.
            if (localport > 0 || initialized || (state > 1 && state < 4))
            {
                if (context.eventLogLevel >= 9)
                {
                    context.log(9, "EVENT, (TLS) destroy");
                }

                // Switching to Closed first makes the listener see onDisconnected once per opened
                // connection.
                setState(STATE_CLOSED, 1);
                initialized = false;
                localport = 0;

                // websocket: send a close opcode before dropping the channel
                if (wsChannel != null)
                {
                    try
                    {
                        // The close frame is sent only while the channel is connecting or open
                        // (states 1 and 2), and the channel is marked closing (3) so that
                        // IsConnected and CanSend report false from then on.
                        if ((wsChannel.state == 1 || wsChannel.state == 2) && outputStream != null)
                        {
                            if (wsChannel.state < 3)
                            {
                                wsChannel.state = 3;
                            }
                            byte[] closeOp = new byte[6];
                            closeOp[0] = (byte) 0x88; // FIN | opcode=0x8 (close)
                            closeOp[1] = (byte) 0x80; // masked, as a client frame must be, no payload
                            outputStream.write(closeOp, 0, 6);
                        }
                        wsChannel.closeSocket();
                    }
                    catch (Throwable ex) {}
                    // Without a channel, IsWebSocket falls back to transportType, so a connection
                    // still in mode 4 keeps reconnecting through InitAsWebsocket.
                    wsChannel = null;
                }

                // Streams close only after the close frame was written. The cache is cleared
                // because its packets belong to the connection being dropped.
                closeStreams();
                clearSendCache(1);
                // threadRunning false lets a later startThread try to start the thread again;
                // socketReady false makes run reconnect if its loop is still going.
                threadRunning = false;
                socketReady = false;
            }
        }
        catch (Throwable e)
        {
            context.log(3, "tls destroy", e);
        }
    }

    /**
     * Close the streams and the socket, ignoring errors
     */
    private void closeStreams()
    {
        // Each close has its own try, so a failing stream close still lets the socket close. The
        // fields are set to null so that isSocketOpen reports false afterwards.
        try
        {
            if (inputStream != null)   try { inputStream.close(); } catch (Throwable t) {}
            if (outputStream != null)  try { outputStream.close(); } catch (Throwable t) {}
            if (sslSocket != null)     try { sslSocket.close(); } catch (Throwable t) {}
            inputStream = null;
            outputStream = null;
            sslSocket = null;
        }
        catch (Throwable e) {}
    }

    /**
     * Send a plain request over TLS and collect the answer
     * @param destHost remote host
     * @param destPort remote port
     * @param data request text
     * @return received text
     */
    private String tlsRequest(String destHost, int destPort, String data)
    {
        // Connects on demand if no socket is open, writes the request once, then collects the
        // answer until end of stream, a quiet socket, one chunk after "Connection: close", 100
        // reads or 7 s. Errors are logged and the text gathered so far is returned.
        String result = "";
        boolean bclose = false;

        try
        {
            byte[] sendData = PhoneEngine.stringToRawBytes(data);

            try
            {
                if (context.logLevel > 3)
                {
                    context.log(4, "EVENT, tls tls req "
                            + PhoneEngine.toStr(data.length()) + " bytes");
                }

                byte[] readBuffer = new byte[9000];

                if (isSocketOpen() == false)
                {
                    // Ports below 7 count as unset: 443 in websocket mode (transport 4), 5061
                    // otherwise. This local value is only used if initSocket leaves the socket
                    // unconnected.
                    if (destPort < 7)
                    {
                        if (transportType() == 4)
                        {
                            destPort = 443;
                        }
                        else
                        {
                            destPort = 5061;
                        }
                    }

                    // initSocket gets no host, so it builds the socket for currentHost and
                    // currentPort. destHost is only used below when that left the socket
                    // unconnected; if initSocket failed, sslSocket is null and the outer catch
                    // logs the failure.
                    initSocket(Proxy.NO_PROXY, "", 0, 0);

                    // A 7 s read timeout bounds each read in the loop below; a timeout surfaces as
                    // an exception, which is logged, and the partial answer is returned.
                    try { sslSocket.setSoTimeout(7000); } catch (Throwable t) {}

                    if (context.logLevel >= 5)
                    {
                        context.log(5, "EVENT,tls connecting to "
                                + context.hostPort(destHost, destPort)
                                + " " + sniHost
                                + " (allowmultiple: " + PhoneEngine.toStr(context.allowMultiple) + ")");
                    }

                    if (sslSocket.isConnected() == false)
                    {
                        InetSocketAddress sockAddr = new InetSocketAddress(destHost, destPort);
                        sslSocket.connect(sockAddr, 7000);
                    }

                    inputStream = sslSocket.getInputStream();
                    outputStream = sslSocket.getOutputStream();

                    if (context.logLevel >= 5)
                    {
                        context.log(5, "EVENT,tls connected");
                    }

                    // Modes 5 and above use the https-style options (true), signaling uses false,
                    // and AI streams use true. With limitKeepAlive set, the options are skipped
                    // whenever the random draw is 15 or less.
                    if (transportType() >= 5)
                    {
                        if (context.limitKeepAlive == false ||
                                context.randomInt(0, 100) > 15)
                        {
                            context.applySocketOptions(sslSocket, true);
                        }
                    }
                    else if (streamType == typeSignaling)
                    {
                        context.applySocketOptions(sslSocket, false);
                    }
                    else if (this.isHttpsTransport())
                    {
                        context.applySocketOptions(sslSocket, true);
                    }

                    // A tcpNoDelay of 0 leaves Nagle's algorithm on; any other value disables it
                    // for this socket.
                    if (context.tcpNoDelay != 0)
                    {
                        sslSocket.setTcpNoDelay(true);
                    }

                    // Buffer profile 3 for https-like connections, 1 otherwise. Buffer sizes are
                    // only set when context.socketBufferSize gives a positive size for that
                    // profile.
                    int route2 = 1;
                    if (this.isHttpsTransport())
                    {
                        route2 = 3;
                    }
                    if (context.socketBufferSize(false, 1, route2) > 0)
                    {
                        sslSocket.setReceiveBufferSize(context.socketBufferSize(false, 1, route2));
                        sslSocket.setSendBufferSize(context.socketBufferSize(true, 1, route2));
                    }
                }

                // Missing streams mean the connect did not complete. A signaling stream reports a
                // connect failure, and an empty answer is returned with the socket closed.
                if (inputStream == null || outputStream == null)
                {
                    context.log(4, "WARNING, tls tls no input/output");
                    if (streamType == typeSignaling)
                    {
                        context.reportConnectFailure();
                    }
                    closeStreams();
                    return "";
                }

                // The request goes out in one write; wroteData and routeId are updated as for any
                // normal send.
                outputStream.write(sendData, 0, sendData.length);
                wroteData = true;
                if (routeId == 0)
                {
                    routeId = context.routeIdFor(destHost, routeId);
                }
                lastWriteTime = PhoneEngine.nowMs();

                // Writes on a signaling stream to a host that context.isSecondaryHost does not
                // flag update lastSignalingSend; other writes leave it alone.
                if (context.isSecondaryHost(destHost) == false && streamType == typeSignaling)
                {
                    context.lastSignalingSend = PhoneEngine.nowMs();
                }

                long startTime = PhoneEngine.nowMs();

                // At most 100 reads; each may block for up to the 7 s socket timeout, and the
                // clock check at the end also stops the loop after 7 s in total.
                for (int i = 0; i < 100 && terminating == false; i++)
                {
                    // Reading at most 8997 bytes leaves room in the 9000-byte buffer for the
                    // terminating 0 written after the data.
                    int bytesRead = inputStream.read(readBuffer, 0, 8997);

                    if (bytesRead == -1)
                    {
                        context.log(4, "EVENT, tls read eof j");
                        break;
                    }
                    else if (bytesRead <= 0)
                    {
                        if (result.length() <= 0)
                        {
                            context.log(4, "EVENT, tls tls read eof");
                        }
                        break;
                    }

                    // The 0 after the data ends the chunk for any code that reads the buffer as a
                    // zero-terminated text.
                    readBuffer[bytesRead] = 0;
                    lastReadTime = PhoneEngine.nowMs();
                    context.lastSignalingReceive = lastReadTime;
                    context.networkUnreachable = 0;

                    result = result + PhoneEngine.bytesToString(readBuffer, bytesRead);

                    // bclose was set on the previous pass; one more chunk is read after
                    // "Connection: close" appears, and then the loop stops.
                    if (bclose == true)
                    {
                        context.log(4, "EVENT, tls tls close request2");
                        break;
                    }

                    if (result.indexOf("Connection: close") > 0)
                    {
                        bclose = true;
                    }

                    // Waiting 100 ms before checking available() lets the rest of a response
                    // arrive; a socket that is still empty after the pause ends the exchange.
                    PhoneEngine.sleepQuiet(100L);
                    if (inputStream.available() <= 0)
                    {
                        context.log(4, "EVENT, tls tls close request1");
                        break;
                    }

                    // Total time check: reads that keep trickling in stop 7 s after the request
                    // was written.
                    if ((PhoneEngine.nowMs() - startTime) > 7000L)
                    {
                        if (result.length() <= 0)
                        {
                            context.log(4, "EVENT, tls tls read timeout");
                        }
                        break;
                    }
                }
            }
            catch (Throwable e)
            {
                context.logException(4, "TTLSTLSRequest1", e);
            }

            // An empty answer on a signaling stream counts as a connect failure for the engine,
            // whatever the cause was.
            if (result.length() <= 0 && streamType == typeSignaling)
            {
                context.reportConnectFailure();
            }

            // After "Connection: close" the peer ends the connection, so the streams are dropped,
            // and the next request through tlsRequest reconnects.
            if (bclose)
            {
                closeStreams();
            }

            // The answer is logged only when logLevel is above 3; the returned text is the same
            // either way.
            if (context.logLevel > 3)
            {
                if (result.length() <= 0)
                {
                    context.log(4, "EVENT, tls tls nothing received");
                    return result;
                }
                context.log(4, "EVENT, tls tls rec "
                        + PhoneEngine.toStr(result.length()) + " bytes\r\n" + result);
            }
            return result;
        }
        catch (Throwable e)
        {
            context.logException(3, "TLSTLSRequest2", e);
            return result;
        }
    }

    /**
     * Open a tunnel through the HTTP proxy with CONNECT, authenticating if asked
     */
    private boolean proxyConnect()
    {
        // proxyTunnel sets proxyTunnelled when the CONNECT succeeded on the plain socket before
        // the TLS layer was added; no second CONNECT is then sent over the TLS stream.
        if (proxyTunnelled) return true;
        try
        {
            // The CONNECT target is the current host at context.proxyTargetPort, and the proxy
            // address is looked up for that target.
            String urlWithPort = context.hostPort(currentHost, context.proxyTargetPort);

            String proxyHost = context.proxyHost("", urlWithPort);
            int port = context.proxyPort(0, urlWithPort);

            // A proxy host shorter than 2 characters, or a port of 0 or less, counts as no proxy
            // configured.
            if (port <= 0 || proxyHost.length() < 2)
            {
                context.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }

            String header = "";
            header = header + "CONNECT " + urlWithPort + " HTTP/1.0" + "\r\n";

            // A proxyAuthHeader kept from an earlier success is sent on the first request, so a
            // proxy that accepts it answers 200 at once.
            if (context.proxyAuthHeader.length() > 0)
            {
                header = header + context.proxyAuthHeader + "\r\n";
            }

            header = header + "User-agent: httpswebphone" + "\r\n";
            header = header + "\r\n";

            boolean okok = false;
            String st;
            int pos;

            // When called from Init, the TLS socket is already open, so tlsRequest writes the
            // CONNECT on it without reconnecting.
            st = tlsRequest(proxyHost, port, header);

            // A reply counts as success only if one of these status lines starts within the first
            // 6 characters. Example: "HTTP/1.1 200 OK" gives position 0 and passes, while a "200"
            // quoted later in a body does not.
            pos = st.indexOf("HTTP/1.0 200");
            if (pos < 0 || pos > 5)
            {
                pos = st.indexOf("HTTP/1.1 200");
            }
            if (pos < 0 || pos > 5)
            {
                pos = st.indexOf("HTTP/1.0 202");
            }
            if (pos < 0 || pos > 5)
            {
                pos = st.indexOf("HTTP/1.1 202");
            }
            if (pos < 0 || pos > 5)
            {
                pos = st.indexOf("HTTP/1.0 200");
            }
            if (pos >= 0 && pos <= 5)
            {
                okok = true;

                // connectPhase is only lowered here, never raised: 10 after a successful CONNECT
                // and 18 while waiting for credentials.
                if (context.connectPhase > 10)
                {
                    context.connectPhase = 10;
                }
                context.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }

            boolean hadAuthStart = false;
            if (okok == false)
            {
                // Up to three authentication rounds, each answering the latest proxy reply;
                // termination ends them early.
                for (int ai = 0; ai < 3 && this.terminating == false; ai++)
                {
                    // Searching for "\n" plus the header name requires the header to start a line.
                    // A position of 0 is treated as not found, and the WWW-Authenticate header is
                    // accepted as a second choice.
                    int authPos = st.toLowerCase(PhoneEngine.locale).indexOf("\nproxy-authenticate:");
                    if (authPos <= 0)
                    {
                        authPos = st.toLowerCase(PhoneEngine.locale).indexOf("\nwww-authenticate:");
                    }

                    if (authPos <= 0)
                    {
                        context.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }

                    context.log(3, "WARNING,tls proxyconnect auth try");

                    // The user is asked only when no user or password is stored, or after a round
                    // with the stored ones failed, and only if the engine allows asking.
                    if (hadAuthStart || (context.proxyPassword.length() <= 0 || context.proxyUser.length() <= 0))
                    {
                        if (context.canAskProxyCredentials())
                        {
                            if (context.connectPhase > 18)
                            {
                                context.connectPhase = 18;
                            }

                            if (this.callState != null)
                            {
                                // ask the UI for credentials and wait for its answer
                                this.callState.maxRetries = 1;

                                // callState.maxRetries is the exchange with the UI: this code sets
                                // 1, and the UI answers 0 (error), 3 (done) or 4 (canceled). It is
                                // polled every 100 ms for at most 2800 polls, about 280 s.
                                for (int qi = 0; qi < 2800; qi++)
                                {
                                    PhoneEngine.sleepQuiet(100L);

                                    if (this.callState.maxRetries == 0)
                                    {
                                        this.context.log(3, "WARNING,tls proxyconnect auth ui err");
                                        break;
                                    }
                                    if (this.callState.maxRetries == 3)
                                    {
                                        this.context.log(3, "WARNING,tls proxyconnect auth done");
                                        break;
                                    }
                                    if (this.callState.maxRetries == 4)
                                    {
                                        this.context.log(3, "WARNING,tls proxyconnect auth canceled");
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Even after the dialog, the rounds stop if the user or password is still
                    // empty.
                    if (context.proxyPassword.length() <= 0 || context.proxyUser.length() <= 0)
                    {
                        context.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }

                    // The challenge runs from the header name to the next carriage return; the
                    // search starts 10 characters in, past the start of the header name.
                    String auth = st.substring(authPos + 1, st.indexOf(13, authPos + 10)).trim();

                    String aResultX;
                    // A challenge mentioning digest gets a digest answer for method CONNECT; any
                    // other scheme gets a basic answer.
                    if (auth.toLowerCase(PhoneEngine.locale).indexOf("digest") >= 0)
                    {
                        aResultX = context.digestAuth(auth, "", "CONNECT",
                                context.proxyUser, context.proxyPassword);
                    }
                    else
                    {
                        aResultX = context.basicAuth(auth,
                                context.proxyUser, context.proxyPassword);
                    }

                    if (aResultX.length() <= 0)
                    {
                        context.log(3, "WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }

                    header = "";
                    header = header + "CONNECT " + urlWithPort + " HTTP/1.0" + "\r\n";
                    header = header + aResultX + "\r\n";
                    header = header + "User-agent: httpswebphone" + "\r\n";
                    header = header + "\r\n";

                    // The old connection is closed first, so tlsRequest reconnects before sending
                    // the authenticated CONNECT.
                    closeStreams();

                    st = tlsRequest(proxyHost, port, header);

                    pos = st.indexOf("HTTP/1.0 200");
                    if (pos < 0 || pos > 5)
                    {
                        pos = st.indexOf("HTTP/1.1 200");
                    }
                    if (pos < 0 || pos > 5)
                    {
                        pos = st.indexOf("HTTP/1.0 202");
                    }
                    if (pos < 0 || pos > 5)
                    {
                        pos = st.indexOf("HTTP/1.1 202");
                    }
                    if (pos < 0 || pos > 5)
                    {
                        pos = st.indexOf("HTTP/1.0 200");
                    }
                    if (pos >= 0 && pos <= 5)
                    {
                        // The answer that worked is stored in the engine, and later CONNECT
                        // requests send it up front.
                        context.proxyAuthHeader = aResultX;
                        if (context.connectPhase > 10)
                        {
                            context.connectPhase = 10;
                        }
                        context.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                        okok = true;
                        break;
                    }

                    context.log(3, "WARNING,tls proxyconnect auth failed " + PhoneEngine.toStr(ai));
                    // After one failed round, the next round asks the UI again, even when stored
                    // credentials exist.
                    hadAuthStart = true;
                }
            }

            // Every failure closes the streams, so Init's pass starts over with a new socket.
            if (okok == false)
            {
                closeStreams();
                context.log(3, "WARNING,tls proxyconnect connect not connected");
                return false;
            }

            context.log(3, "EVENT,tls proxyconnect connect succeed");
            return true;
        }
        catch (Throwable e)
        {
            context.logException(3, "TCPProxyConnectDetect", e);
            closeStreams();
            return false;
        }
    }

    /**
     * Direct connect to currentHost and currentPort with a null proxy.
     */
    private boolean connectNoProxy(int attempt)
    {
        return initSocket(null, "", 0, attempt);
    }

    /**
     * Connect through the given proxy; initSocket treats Proxy.NO_PROXY the same as no proxy.
     */
    private boolean connectWithProxy(Proxy proxy, int attempt)
    {
        return initSocket(proxy, "", 0, attempt);
    }

    /**
     * Direct connect to an explicit host and port; an empty host or a port of 0 or less still
     * falls back to the current target inside initSocket.
     */
    private boolean connectToHost(String destHost, int destPort, int attempt)
    {
        return initSocket(null, destHost, destPort, attempt);
    }

    /**
     * Create the TLS socket, connect it and start the handshake
     * @param proxy proxy to use (null or NO_PROXY for direct)
     * @param destHost host to connect ("" uses the current one)
     * @param destPort port to connect
     * @param attempt connect attempt number
     * @return true on success
     */
    private boolean initSocket(Proxy proxy, String destHost, int destPort, int attempt)
    {
        // stepCode records the last step reached and is only used in log messages to locate a
        // failure.
        int stepCode = 0;

        try
        {
            stepCode = 1;
            // The previous socket is closed and the factory rebuilt on every call, so each attempt
            // starts from fresh TLS settings.
            if (sslSocket != null)
            {
                try { sslSocket.close(); } catch (Throwable ex) {}
            }
            sslSocket = null;
            sslSocketFactory = null;

            stepCode = 2;
            String tempHost = destHost;
            int tempPort = destPort;
            if (tempHost == null) tempHost = "";
            // Brackets around an IPv6 literal are removed before the host is used in an address.
            if (tempHost.length() > 1 && tempHost.charAt(0) == '[')
            {
                tempHost = context.between(tempHost, "[", "]");
            }

            // An empty host or a port of 0 or less uses currentHost and currentPort.
            if (tempHost.length() <= 0 || tempPort <= 0)
            {
                stepCode = 3;
                tempHost = currentHost;
                tempPort = currentPort;
            }

            if (context.logLevel >= 5)
            {
                context.log(5, "EVENT, TLS connect to "
                        + context.hostPort(tempHost, tempPort)
                        + " " + sniHost);
            }

            // client certificate
            stepCode = 5;
            KeyManager[] keyManagers = null;
            // A client certificate is loaded only when a path is set. Any failure is logged and
            // the attempt goes on without keyManagers, because getKeyManagers is the last step
            // that can assign them.
            if (context.clientCertPath.length() > 0)
            {
                stepCode = 410;
                try
                {
                    stepCode = 411;
                    // An empty clientCertType is filled with the platform's default keystore type,
                    // or "pkcs12" if that is empty, and stays in the engine for later calls.
                    if (context.clientCertType.length() <= 0)
                    {
                        stepCode = 4111;
                        context.clientCertType = KeyStore.getDefaultType();
                        if (context.clientCertType.length() <= 0)
                        {
                            context.clientCertType = "pkcs12";
                        }
                    }

                    stepCode = 4112;
                    KeyStore keyStore = KeyStore.getInstance(context.clientCertType);
                    stepCode = 412;
                    FileInputStream certIn = new FileInputStream(context.clientCertPath);
                    // The file is closed in finally, so a wrong password or format does not leave
                    // it open.
                    try
                    {
                        keyStore.load(certIn, context.clientCertPassword.toCharArray());
                    }
                    finally
                    {
                        certIn.close();
                    }

                    stepCode = 413;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    stepCode = 414;
                    kmf.init(keyStore, context.clientCertPassword.toCharArray());
                    stepCode = 415;
                    keyManagers = kmf.getKeyManagers();
                }
                catch (Throwable e)
                {
                    context.logException(5, "Cannot load specified TLS client certificate ("
                            + PhoneEngine.toStr(stepCode) + ")", e);
                    this.sslSocketFactory = null;
                }
            }

            // installed trusted certificates
            stepCode = 416;
            // An SSLContext prepared by the engine is used when present; below trust level 2,
            // installTrustedCerts runs first. Failure leaves the factory null for the branches
            // below.
            if (context.trustedSslContext != null)
            {
                try
                {
                    if (context.tlsTrustLevel < 2)
                    {
                        context.installTrustedCerts();
                    }

                    stepCode = 417;
                    this.sslSocketFactory = context.trustedSslContext.getSocketFactory();
                }
                catch (Throwable e)
                {
                    context.logException(5, "SSLInstallTrustedCert0", e);
                    this.sslSocketFactory = null;
                }
            }

            // low trust levels accept any server certificate
            stepCode = 418;
            // Only when there is no factory yet and tlsTrustLevel is below 3. anLimitedTrust holds
            // one X509TrustManager whose check methods are empty and which lists no accepted
            // issuers; it is used for every SSLContext built in this branch.
            if (this.sslSocketFactory == null && context.tlsTrustLevel < 3)
            {
                stepCode = 419;
                TrustManager[] anLimitedTrust = null;
                try
                {
                    context.installTrustedCerts();

                    try
                    {
                        anLimitedTrust = new TrustManager[] { new X509TrustManager()
                        {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                            @Override
                            public X509Certificate[] getAcceptedIssuers()
                            {
                                return new X509Certificate[0];
                            }
                        }};
                    }
                    catch (Throwable e)
                    {
                        context.logException(5, "GettrustAllCerts", e);
                    }

                    stepCode = 420;
                    try
                    {
                        // The protocol name is chosen in this order: forcedTlsProtocol (the last
                        // success on this connection), context.tlsVersion, the stored
                        // "succtlsversion" setting if it is longer than one character, then the
                        // current tlsProtocol, or "TLS" if that is empty. Example: nothing forced,
                        // empty tlsVersion and a stored "TLSv1.2" create the context for
                        // "TLSv1.2".
                        if (context.lastTlsVersion.length() <= 0)
                        {
                            context.lastTlsVersion = context.readSetting("succtlsversion", "-", true);
                        }
                        if (forcedTlsProtocol.length() > 0)
                        {
                            tlsProtocol = forcedTlsProtocol;
                        }
                        else if (context.tlsVersion.length() > 0)
                        {
                            tlsProtocol = context.tlsVersion;
                        }
                        else if (context.lastTlsVersion.length() > 1)
                        {
                            tlsProtocol = context.lastTlsVersion;
                        }
                        else if (tlsProtocol.length() <= 0)
                        {
                            tlsProtocol = "TLS";
                        }
                        SSLContext sslContext2 = SSLContext.getInstance(tlsProtocol);
                        sslContext2.init(keyManagers, anLimitedTrust, new SecureRandom());
                        this.sslSocketFactory = sslContext2.getSocketFactory();
                    }
                    catch (Throwable e)
                    {
                        context.logException(5, "SSLInstallTrustedCert1", e);
                        this.sslSocketFactory = null;
                    }

                    // retry with the other protocol name
                    if (this.sslSocketFactory == null && (context.tlsTrustLevel < 3 ||
                            context.tlsVersion.length() <= 0))
                    {
                        // If that name was rejected, the other of "TLS" and "TLSv1.2" is tried
                        // once, this time with the default random source.
                        try
                        {
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2"))
                            {
                                tlsProtocol = "TLS";
                            }
                            else
                            {
                                tlsProtocol = "TLSv1.2";
                            }
                            SSLContext retryCtx = SSLContext.getInstance(tlsProtocol);
                            retryCtx.init(keyManagers, anLimitedTrust, null);
                            this.sslSocketFactory = retryCtx.getSocketFactory();
                        }
                        catch (Throwable e)
                        {
                            context.logException(5, "SSLInstallTrustedCert1b", e);
                            this.sslSocketFactory = null;
                        }
                    }
                }
                catch (Throwable e)
                {
                    context.logException(5, "SSLInstallTrustedCert2", e);
                }
            }
            stepCode = 10;
            // Still no factory: only when tlsVersion is set and trust level is below 3, contexts
            // with the default trust managers are tried, first with the chosen name, then with the
            // alternate name, and then without the client certificate.
            if (this.sslSocketFactory == null)
            {
                if (context.tlsVersion.length() > 0 && context.tlsTrustLevel < 3)
                {
                    try
                    {
                        if (context.lastTlsVersion.length() <= 0)
                        {
                            context.lastTlsVersion = context.readSetting("succtlsversion", "-", true);
                        }
                        if (forcedTlsProtocol.length() > 0)
                        {
                            tlsProtocol = forcedTlsProtocol;
                        }
                        else if (context.tlsVersion.length() > 0)
                        {
                            tlsProtocol = context.tlsVersion;
                        }
                        else if (context.lastTlsVersion.length() > 1)
                        {
                            tlsProtocol = context.lastTlsVersion;
                        }
                        else if (tlsProtocol.length() <= 0)
                        {
                            tlsProtocol = "TLS";
                        }
                        SSLContext sslContext2 = SSLContext.getInstance(tlsProtocol);
                        sslContext2.init(keyManagers, null, new SecureRandom());
                        this.sslSocketFactory = sslContext2.getSocketFactory();
                    }
                    catch (Throwable e)
                    {
                        this.sslSocketFactory = null;
                        context.logException(5, "SSLInstallTrustedCert2x1", e);
                    }
                    if (this.sslSocketFactory == null)
                    {
                        try
                        {
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2"))
                            {
                                tlsProtocol = "TLS";
                            }
                            else
                            {
                                tlsProtocol = "TLSv1.2";
                            }
                            SSLContext retryCtx = SSLContext.getInstance(tlsProtocol);
                            retryCtx.init(keyManagers, null, null);
                            this.sslSocketFactory = retryCtx.getSocketFactory();
                        }
                        catch (Throwable e)
                        {
                            this.sslSocketFactory = null;
                            context.logException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }
                    // without the client certificate
                    if (this.sslSocketFactory == null && keyManagers != null && context.tlsTrustLevel < 3)
                    {
                        // This last attempt passes no keyManagers, so no client certificate is
                        // offered; it runs only when one had been loaded and the earlier attempts
                        // failed.
                        try
                        {
                            SSLContext sslContext3 = SSLContext.getInstance("TLS");
                            sslContext3.init(null, null, null);
                            this.sslSocketFactory = sslContext3.getSocketFactory();
                        }
                        catch (Throwable e)
                        {
                            this.sslSocketFactory = null;
                            context.logException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }

                // The platform default factory is the final fallback whenever every built context
                // failed or was skipped.
                if (this.sslSocketFactory == null)
                {
                    this.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }
            }

            int routeCode = 11;
            stepCode = 1112;
            // verifyHost and verifyPort name the peer for the TLS layer, which is used for the
            // server name and the host name check. They start as the connect target and may be
            // replaced below.
            String verifyHost = tempHost;
            int verifyPort = tempPort;
            Socket socket;

            // With a real proxy, the plain socket goes through it, and the proxy's own address
            // becomes verifyHost unless that yields no host or port.
            if (proxy != null && proxy != Proxy.NO_PROXY)
            {
                context.log(5, "EVENT, TLS using proxy for "
                        + context.hostPort(tempHost, tempPort));
                stepCode = 1113;
                socket = new Socket(proxy);
                stepCode = 1114;

                InetSocketAddress remoteAddr = (InetSocketAddress) proxy.address();
                stepCode = 1115;
                if (remoteAddr != null)
                {
                    stepCode = 1116;
                    verifyHost = context.addressToHost(remoteAddr);
                    verifyPort = remoteAddr.getPort();

                    if (verifyPort <= 0 || verifyHost.length() <= 0)
                    {
                        verifyHost = tempHost;
                        verifyPort = tempPort;
                    }
                }
            }
            else if (context.tlsTrustLevel >= 4)
            {
                // From trust level 4, host name checking is enabled further down; this branch only
                // prepares verifyHost, and the socket connects directly.
                context.log(5, "EVENT, TLS using domain validation for "
                        + context.hostPort(tempHost, tempPort)
                        + " (" + sniHost + ")");

                socket = new Socket();

                // an IP address cannot be validated, use a host name instead
                if (context.isIpAddress(verifyHost) == true)
                {
                    // Replacement order: sniHost first; if that is still an IP address that
                    // isKnownHost does not know, on a signaling stream, then
                    // context.defaultTlsHost(443, true); if that is an IP address too, the
                    // original address is kept.
                    String sSSLRealname2 = verifyHost;
                    if (sniHost.length() > 0)
                    {
                        verifyHost = sniHost;
                    }

                    if (context.isIpAddress(verifyHost) == true
                            && context.isKnownHost(verifyHost) == false && streamType == typeSignaling)
                    {
                        verifyHost = context.defaultTlsHost(443, true);
                        if (context.isIpAddress(verifyHost) == true)
                        {
                            verifyHost = sSSLRealname2;
                        }
                    }
                }
            }
            else
            {
                socket = new Socket();
            }

            // connect timeout (msec)
            int timeout = 9000;
            // A configured connectTimeout of 100 ms or more wins. Otherwise signaling picks a
            // value by networkState (2 gives 12 s, below 0 gives 8 s, 0 or 1 gives 6 s, other
            // values keep 9 s) and may shorten it below. Non-signaling streams keep 9 s.
            if (context.connectTimeout >= 100)
            {
                timeout = context.connectTimeout;
            }
            else if (streamType == typeSignaling)
            {
                if (context.networkState == 2)
                {
                    timeout = 12000;
                }
                else if (context.networkState < 0)
                {
                    timeout = 8000;
                }
                else if (context.networkState >= 0 && context.networkState <= 2 &&
                        context.networkState != 2)
                {
                    timeout = 6000;
                }

                // Because && binds tighter than ||, division by 3 applies either to a retry
                // (attempt above 1) on the main thread while waitforconnectoop is set, or to any
                // call on the init thread. Example: networkState 1 and attempt 2 on the init
                // thread give 6000 / 3 = 2000 ms.
                if (attempt > 1 && this.mainThread != null
                        && this.mainThread.waitforconnectoop > 0
                        && PhoneEngine.mainThreadId == Thread.currentThread().getId()
                        && PhoneEngine.mainThreadId != 0L
                        || context.initThreadId == Thread.currentThread().getId()
                        && context.initThreadId != 0L)
                {
                    timeout = timeout / 3;
                }
                else if (attempt > 0)
                {
                    // Any other retry halves the timeout, as does a first attempt on the main
                    // thread, or one to a non-primary host when short timeouts are preferred.
                    // Example: networkState 2, attempt 1 on another thread gives 12000 / 2 = 6000
                    // ms.
                    timeout = timeout / 2;
                }
                else if ((PhoneEngine.mainThreadId == Thread.currentThread().getId() && PhoneEngine.mainThreadId != 0L)
                        || (context.initThreadId == Thread.currentThread().getId() && context.initThreadId != 0L))
                {
                    timeout = timeout / 2;
                }
                else if (context.preferShortTimeouts() && context.isPrimaryHost(tempHost) == false)
                {
                    timeout = timeout / 2;
                }
            }

            stepCode = 2801;
            // Transport 7 connects to the HTTP proxy and asks for a tunnel in proxyTunnel, which
            // may return a different socket; a null result ends the attempt with false. Every
            // other mode connects the plain socket straight to the target.
            if (transportType() != 7) socket.connect(new InetSocketAddress(tempHost, tempPort), timeout);
            else if ((socket = proxyTunnel(socket, tempHost, tempPort, timeout)) == null) return false;

            stepCode = 2802;

            // the TLS layer uses the server name when one is known
            if (this.sniHost.length() > 0 && this.sniHost.equalsIgnoreCase(verifyHost) == false)
            {
                // With a separate server name, the TLS layer is created with sniHost as its peer
                // host, which is the name JSSE uses for server name indication and for the
                // certificate check. If that fails, or no distinct name exists, verifyHost is used
                // below.
                try
                {
                    // autoClose true makes closing sslSocket close the plain socket underneath as
                    // well.
                    sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, this.sniHost, verifyPort, true);
                }
                catch (Throwable e)
                {
                    context.logException(3, "tlssocketconnect A (" + PhoneEngine.toStr(2802) + ")", e);
                }
            }
            stepCode = 2803;

            // Reached with sslSocket null either because no distinct server name exists or because
            // the attempt above threw.
            if (sslSocket == null)
            {
                sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, verifyHost, verifyPort, true);
            }

            stepCode = 2805;
            // host name verification through SSLParameters, looked up by reflection
            if (context.tlsTrustLevel >= 4)
            {
                // Setting the HTTPS endpoint identification algorithm makes the handshake check
                // the certificate against the peer host given to createSocket. The classes and
                // methods are looked up at run time, and any failure closes both sockets and fails
                // the attempt rather than continuing without the check.
                try
                {
                    context.log(5, "EVENT, domain validation init");

                    stepCode = 3410;
                    Class<?> sslParamsClass = Class.forName("javax.net.ssl.SSLParameters");

                    stepCode = 3411;
                    Object sslParamsInstance = sslParamsClass.newInstance();

                    stepCode = 3412;
                    final Class<?>[] param1Types = {new String().getClass()};

                    stepCode = 3413;
                    Method setIdAlgoMethod = sslParamsClass.getDeclaredMethod(
                            "setEndpointIdentificationAlgorithm",
                            param1Types
                    );

                    stepCode = 3414;
                    final Object[] param1Values = {"HTTPS"};

                    stepCode = 3415;
                    setIdAlgoMethod.invoke(sslParamsInstance, param1Values);

                    stepCode = 3416;
                    Class<?> sslSocketClass = Class.forName("javax.net.ssl.SSLSocket");

                    stepCode = 3417;
                    final Class<?>[] param2Types = {sslParamsClass};

                    stepCode = 3418;
                    Method setSslParamsMethod = sslSocketClass.getDeclaredMethod(
                            "setSSLParameters",
                            param2Types
                    );

                    stepCode = 3419;
                    final Object[] param2Values = {sslParamsInstance};

                    stepCode = 3420;
                    setSslParamsMethod.invoke(this.sslSocket, param2Values);

                    stepCode = 3421;
                    context.log(5, "EVENT, domain validation successfully set");
                }
                catch (Throwable ex)
                {
                    stepCode = 3427;
                    context.logException(3, "tlssetdomainverify (" + PhoneEngine.toStr(3427) + ")", ex);
                    stepCode = 3428;
                    try { this.sslSocket.close(); } catch (Throwable t) {}
                    try { socket.close(); } catch (Throwable t) {}
                    return false;
                }
            }

            // Failures while setting options are only logged; the socket is still used with
            // whatever options did apply.
            try
            {
                stepCode = 51141;
                // Client mode must be set before the handshake starts; client authentication is
                // neither required nor requested, and new sessions may be created.
                this.sslSocket.setUseClientMode(true);
                stepCode = 51142;
                this.sslSocket.setNeedClientAuth(false);
                stepCode = 51143;
                this.sslSocket.setWantClientAuth(false);
                stepCode = 51144;
                this.sslSocket.setEnableSessionCreation(true);
                stepCode = 51145;

                if (transportType() >= 5)
                {
                    if (context.limitKeepAlive == false || context.randomInt(0, 100) > 15)
                    {
                        context.applySocketOptions(sslSocket, true);
                    }
                }
                else if (streamType == typeSignaling)
                {
                    context.applySocketOptions(sslSocket, false);
                }
                else if (isHttpsTransport())
                {
                    context.applySocketOptions(sslSocket, true);
                }

                stepCode = 51148;
                if (context.tcpNoDelay != 0)
                {
                    stepCode = 51149;
                    sslSocket.setTcpNoDelay(true);
                }
                stepCode = 51150;
                // A 60 s read timeout makes run's blocking read throw SocketTimeoutException
                // regularly; six in a row trigger a reconnect.
                sslSocket.setSoTimeout(60000);

                stepCode = 51151;
                int bufferType = 1;
                if (isHttpsTransport())
                {
                    bufferType = 3;
                }
                // Same buffer profile rule as in tlsRequest: 3 for https-like connections, 1
                // otherwise, and only a positive size from the engine is applied.
                if (context.socketBufferSize(false, 1, bufferType) > 0)
                {
                    sslSocket.setReceiveBufferSize(
                            context.socketBufferSize(false, 1, bufferType));
                    sslSocket.setSendBufferSize(
                            context.socketBufferSize(true, 1, bufferType));
                }
                stepCode = 51153;
            }
            catch (Throwable e)
            {
                context.logException(3, "tlssetparams (" + PhoneEngine.toStr(stepCode) + ")", e);
            }

            stepCode = 51190;
            // The handshake starts here, so certificate, protocol and host name errors are raised
            // inside this try and fail the attempt with its stepCode logged.
            if (this.sslSocket.isConnected() == true)
            {
                stepCode = 51191;
                this.sslSocket.startHandshake();
                stepCode = 51192;
            }

            stepCode = 12;
            // The route classification follows the host actually connected to.
            this.routeId = context.routeIdFor(tempHost, this.routeId);

            return true;
        }
        catch (Throwable e)
        {
            context.logException(3,
                    "InitTLSSocket (" + PhoneEngine.toStr(stepCode) + ")", e);
            return false;
        }
    }

    /**
     * Transport mode used by this connection
     */
    final int transportType()
    {
        // Overrides of 2 or more win, with 3 read as 4. AI streams then use 2. Otherwise
        // context.transportMode maps 0 to 4, 1 and 3 to 2, negative values to 2, and keeps every
        // other value. Example: mode 6 with no override on a signaling stream gives 6.
        if (transportOverride >= 2)
        {
            if (transportOverride == 3) return 4;
            return transportOverride;
        }
        if (streamType != typeSignaling) return 2;

        switch (context.transportMode)
        {
            case 0: return 4;
            case 1: return 2;
            case 2: return context.transportMode;
            case 3: return 2;
            case 4: return context.transportMode;
            default:
                if (context.transportMode < 0) return 2;
                return context.transportMode;
        }
    }

    private boolean isHttpsTransport()
    {
        // AI streams and modes 5, 6 and 7 count as https-like for socket options and buffer
        // profile 3; mode 5 also appears in Send's redirect rule.
        return streamType == typeAIStream || (transportType() >= 5 && transportType() < 8);
    }

    /**
     * @return 1 = websocket, 0 = plain TLS, -1 = websocket not ready
     */
    public int IsWebSocket()
    {
        // Without a channel yet, websocket mode (4) reports -1, so reconnect paths in run and
        // threadedInit still go through InitAsWebsocket.
        if (wsChannel == null)
        {
            return (transportType() == 4) ? -1 : 0;
        }
        // 1 only while the channel reports data ready; a channel that exists but is not ready also
        // gives -1.
        if (wsChannel.isDataReady()) return 1;
        return -1;
    }

    /**
     * The shorter forms fill in defaults: threaded true for the URL-only form, no Host header, one
     * retry, and waiting for the upgrade when not threaded.
     */
    public int InitAsWebsocket(String url)
    {
        return InitAsWebsocket(true, url, "", 1, true);
    }

    public int InitAsWebsocket(boolean threaded, String url)
    {
        return InitAsWebsocket(threaded, url, "", 1, true);
    }

    public int InitAsWebsocket(boolean threaded, String url, String hostHeader)
    {
        return InitAsWebsocket(threaded, url, hostHeader, 1, true);
    }

    public int InitAsWebsocket(boolean threaded, String url, String hostHeader, int retry)
    {
        return InitAsWebsocket(threaded, url, hostHeader, retry, true);
    }

    /**
     * Connect as a websocket client; falls back to the last or default URL
     */
    public int InitAsWebsocket(boolean threaded, String url, String hostHeader, int retry, boolean bBlockUntilConnect)
    {
        try
        {
            // URL order: the argument, then the last used wsUrl, then PhoneEngine.defaultWsUrl;
            // the assignments inside the condition replace url with the first non-empty one. If
            // none is found, -1 is returned.
            if (url != null && url.length() > 0
                    || (url = wsUrl) != null && url.length() > 0
                    || (url = PhoneEngine.defaultWsUrl) != null && url.length() > 0)
            {
                // Same first-call rule as Init: a threaded start allows reconnects and a blocking
                // start does not.
                if (reconnectAllowed < 0)
                {
                    if (threaded == true)
                    {
                        reconnectAllowed = 1;
                    }
                    else
                    {
                        reconnectAllowed = 0;
                    }
                }

                setState(STATE_CONNECTING, 2);
                this.wsUrl = url;

                // An empty Host header keeps the one from an earlier call.
                if (hostHeader != null && hostHeader.length() > 0)
                {
                    wsHostHeader = hostHeader;
                }

                if (context.logLevel >= 3)
                {
                    context.log(3, "EVENT,websocket wss connect to " + url);
                }

                // Host and optional port come from the URL; ports outside 6..70000 fall back to
                // 443.
                String aHost = context.hostFromUrl(url, false, false);
                int aPort = 443;
                if (context.hasPort(aHost, 3, 1) == true)
                {
                    aPort = context.portFromUrl(aHost, 443, 0);
                    if (aPort < 6 || aPort > 70000) aPort = 443;
                    aHost = context.hostWithoutPort(aHost, 0);
                }

                // A domain-name host becomes the TLS server name, replacing any earlier one.
                if (aHost.length() > 0
                        && context.isDomainName(aHost) == true)
                {
                    this.sniHost = aHost;
                }

                // An invalid host returns 0, not -1, so threadedInit counts it as neither failure
                // nor success.
                if (!PhoneEngine.isValidHost(aHost))
                {
                    return 0;
                }

                // Mode 4 makes Init send the upgrade request after the TLS connect and makes
                // transportType report websocket; it is undone when Init fails.
                transportOverride = 4;
                // Init is given flags 0 and the retry value; it returns the local port, 0 for a
                // threaded start, or -1.
                int result = Init(threaded, aHost, aPort, 0, retry);

                if (result < 0)
                {
                    transportOverride = -1;
                    return result;
                }

                // A threaded start returns Init's 0 at once; the receive thread connects and
                // handles the upgrade answer.
                if (threaded)
                {
                    return result;
                }

                // In blocking mode, a state from 1 to 3 with a channel in state 1 or 2 means the
                // TLS part worked and the upgrade is in flight or done.
                if (state > 0 && state < 4 && wsChannel != null && wsChannel.state < 3 && wsChannel.state > 0)
                {
                    // Without the blocking wait, or with wsConnectWaitMs at 0, success is returned
                    // while the upgrade may still be pending.
                    if (bBlockUntilConnect && PhoneEngine.wsConnectWaitMs != 0)
                    {
                        // wait until the websocket handshake is done
                        long bWaitStart = PhoneEngine.nowMs();
                        // The wait runs in 60 ms steps up to wsConnectWaitMs, and the step count
                        // also bounds the loop. Example: 3000 ms gives at most 50 steps.
                        int bWaitSteps = PhoneEngine.wsConnectWaitMs / 60;

                        for (int bi = 0; bi < bWaitSteps && terminating == false
                                && (PhoneEngine.nowMs() - bWaitStart) < PhoneEngine.wsConnectWaitMs; bi++)
                        {
                            PhoneEngine.sleepQuiet(60L);

                            // Stops early once the upgrade finished (channel state 2 or more), the
                            // channel is gone, or the connection left states 1 to 3.
                            if (state <= 0 || state >= 4 || wsChannel == null || wsChannel.state >= 2)
                            {
                                break;
                            }
                        }

                        // Still in states 1 to 3 with the channel in state 1 or 2: success is
                        // returned whether the upgrade finished or is still pending; only the log
                        // line differs.
                        if (state > 0 && state < 4 && wsChannel != null && wsChannel.state < 3 && wsChannel.state > 0)
                        {
                            if (this.context.logLevel >= 3)
                            {
                                if (wsChannel.state == 2)
                                {
                                    this.context.log(3, "EVENT,tls websocket fully connected "
                                            + wsChannel.stateName(wsChannel.state));
                                    return result;
                                }
                                this.context.log(3, "EVENT,(warn) tls websocket still connecting "
                                        + wsChannel.stateName(wsChannel.state));
                            }
                            return result;
                        }

                        if (this.context.logLevel >= 3)
                        {
                            if (wsChannel != null)
                            {
                                this.context.log(3, "WARNING,tls websocket failed on connect "
                                        + stateName(this.state) + " " + wsChannel.stateName(wsChannel.state));
                            }
                            else
                            {
                                this.context.log(3, "WARNING,tls websocket missing on connect "
                                        + stateName(this.state));
                            }
                        }
                        // Otherwise the channel is dropped and the connection rescheduled or
                        // closed. Reason 22 marks a failure during the wait, and reason 21 one
                        // seen right after Init.
                        wsChannel = null;
                        TerminateOrSheduleReinit(22);
                        return -1;
                    }
                    return result;
                }

                if (this.context.logLevel >= 3)
                {
                    if (wsChannel != null)
                    {
                        this.context.log(3, "WARNING,tls websocket failed at connect "
                                + stateName(this.state) + " " + wsChannel.stateName(wsChannel.state));
                    }
                    else
                    {
                        this.context.log(3, "WARNING,tls websocket missing at connect "
                                + stateName(this.state));
                    }
                }
                wsChannel = null;
                TerminateOrSheduleReinit(21);
                return -1;
            }
            return -1;
        }
        catch (Throwable e)
        {
            // Any exception clears websocket mode and terminates the connection for good, because
            // terminating stays true.
            context.logException(3, "InitAsWebsocket", e);
            this.wsChannel = null;
            this.transportOverride = -1;
            this.Terminate();
            return -1;
        }
    }

    public int Init(boolean threaded, String destHost, int destPort, int flags)
    {
        // sniHost is taken from a domain-name host only while it is still empty, so a name set
        // earlier survives.
        if (this.sniHost.length() <= 0 && context.isDomainName(destHost) == true)
        {
            this.sniHost = destHost;
        }
        return this.Init(threaded, destHost, destPort, flags, 0);
    }

    public int Init(boolean threaded, String destHost, int destPort, int flags, String serverName)
    {
        // A non-empty serverName always replaces sniHost; an empty one behaves like the overload
        // above.
        if (serverName.length() > 0)
        {
            this.sniHost = serverName;
        }
        else if (this.sniHost.length() <= 0 && context.isDomainName(destHost))
        {
            this.sniHost = destHost;
        }
        return this.Init(threaded, destHost, destPort, flags, 0);
    }

    /**
     * Connect (or let the thread connect) to the given host
     * @return local port on success, 0 when started threaded, -1 on failure
     */
    public int Init(boolean threaded, String host, int port, int flags, int retry)
    {
        try
        {
            // The first call decides reconnect behavior for the life of the instance: 1 for a
            // threaded start, 0 for a blocking one.
            if (reconnectAllowed < 0)
            {
                if (threaded == true)
                {
                    reconnectAllowed = 1;
                }
                else
                {
                    reconnectAllowed = 0;
                }
            }

            // Destory closes any earlier connection first. It does not clear terminating, so a
            // terminated instance still returns -1 from the pass loop below.
            Destory();

            setState(STATE_CONNECTING, 3);

            // A threaded start only stores the parameters; run calls threadedInit, which comes
            // back here with threaded false. The 0 returned means "started", not "connected".
            if (threaded == true)
            {
                this.initHost = host;
                this.initPort = port;
                this.initFlag = this.fromEndpoint;
                this.initFlags = flags;
                startThread();
                return 0;
            }

            // In modes 6 and 7, the port is replaced by context.proxyTargetPort whenever that is
            // set.
            if (context.proxyTargetPort > 0 && (transportType() == 6 || transportType() == 7))
            {
                port = context.proxyTargetPort;
            }
            // The engine's first connect time is set only once, by the first signaling Init, and
            // is set to 1 on the first received signaling packet.
            if (context.firstConnectTime == 0L && streamType == typeSignaling)
            {
                context.firstConnectTime = PhoneEngine.nowMs();
            }
            // The flags argument is cleared here and not used further in this method.
            flags = 0;

            if (host == null) host = "";

            if (this.sniHost.length() <= 0
                    && context.isDomainName(host) == true)
            {
                this.sniHost = host;
            }

            // Brackets around an IPv6 literal are removed, the same as in initSocket and Send.
            if (host != null && host.length() > 1 && host.charAt(0) == '[')
            {
                host = context.between(host, "[", "]");
            }

            // Missing parts fall back first to the current target, then to the first target ever
            // used (lastHost and lastPort).
            if (port <= 0)
            {
                port = currentPort;
            }
            if (host.length() <= 0)
            {
                host = currentHost;
            }
            if (port <= 0)
            {
                port = lastPort;
            }
            if (host.length() <= 0)
            {
                host = lastHost;
            }

            String aSName;
            // A non-empty result from context.resolveHost replaces the host, and the passes below
            // connect to that result.
            if ((aSName = context.resolveHost(host, 8177, true)).length() > 0)
            {
                host = aSName;
            }
            // On a reconnect of a signaling connection that never exchanged data, an alternate IP
            // offered by the engine is used instead.
            if (!wroteData && socketReady && streamType == typeSignaling
                    && (aSName = context.alternateIp(host)).length() > 0)
            {
                context.log(3, "EVENT,change connect ip from " + host + " to " + aSName);
                host = aSName;
            }
            currentHost = host;
            currentPort = port;

            // lastPort starts at 1, so only the first Init with a real port records lastHost and
            // lastPort; later calls keep the original target for the return from a backup pass.
            if (lastPort < 9)
            {
                lastHost = host;
                lastPort = port;
            }

            // Clearing pendingPort stops run from seeing the same request again once this connect
            // succeeds.
            pendingPort = 0;
            int aCount = 0;
            // Each new connection restarts masking: both keys are cleared and the next Send writes
            // a fresh key header.
            xorKey = 0;
            detectedXorKey = 0;
            firstSend = true;
            initialized = true;

            // Remembers whether this connect came from a reconnect request, so that setState can
            // decide about re-registering.
            if (pendingReconnect > 0)
            {
                restartAfterFailover = true;
            }
            else
            {
                restartAfterFailover = false;
            }
            pendingReconnect = 0;

            String aHost = currentHost;
            int aPort = currentPort;

            // HTTP proxy mode: connect to the proxy
            if (transportType() == 7)
            {
                // In HTTP proxy mode the pass target is the proxy found for the current host; if
                // none is found, the server itself is used.
                aHost = context.proxyHost(context.proxyAddress, currentHost);
                aPort = context.proxyPort(context.proxyDefaultPort, currentHost);

                if (aPort <= 0 || aHost.length() <= 0)
                {
                    aHost = currentHost;
                    aPort = currentPort;
                }
            }

            int stepCode = 103;
            int proxyCode = 0;
            boolean bSwitchCore = false;
            // The server name is saved so it can be put back when a backup pass is undone on the
            // following pass.
            String juIPnormal = sniHost;

            // 30 passes (qi steps by 2 up to 58). aCount numbers them from 1 and drives every
            // per-pass rule below.
            for (int qi = 0; qi < 60; qi = qi + 2)
            {
                // Start of this pass; the back-off after a failure subtracts the time the pass
                // already took.
                long qStartMsec = PhoneEngine.nowMs();

                try
                {
                    stepCode = 104;
                    // aCount is at least 1 from here on, which the schedule and timeout rules
                    // below rely on.
                    aCount++;

                    if (terminating)
                    {
                        break;
                    }

                    // On even passes after the first, a signaling connection that has not
                    // exchanged data switches to an alternate IP when the engine offers one.
                    if (wroteData == false
                            && aCount > 1
                            && (aCount % 2) == 0
                            && streamType == typeSignaling
                            && (aSName = context.alternateIp(aHost)).length() > 0)
                    {
                        aHost = aSName;
                    }

                    // alternate the TLS protocol name on some retries
                    if (forcedTlsProtocol.length() <= 0
                            && aCount > 1
                            && (aCount % 3) == 0
                            && (context.tlsTrustLevel < 3 ||
                            context.tlsVersion.length() <= 0))
                    {
                        // Every third pass flips between "TLSv1.2" and "TLS" unless a protocol
                        // already worked on this connection. In initSocket this name is the last
                        // choice, used when no forced, configured or stored version applies, and
                        // in the alternate-name retries.
                        if (tlsProtocol.equalsIgnoreCase("TLSv1.2"))
                        {
                            tlsProtocol = "TLS";
                        }
                        else
                        {
                            tlsProtocol = "TLSv1.2";
                        }
                    }

                    // On the third pass HTTP proxy mode gives up: the engine's mode and this
                    // connection's override become 6, and the server itself becomes the target.
                    if (transportType() == 7 && aCount == 3)
                    {
                        stepCode = 105;
                        context.log(3, "EVENT,tls proxy switch to direct tls");
                        context.transportMode = 6;
                        transportOverride = 6;
                        aHost = currentHost;
                        aPort = currentPort;
                    }

                    stepCode = 106;
                    // Each pass starts with closed streams and no socket, so a failed pass leaves
                    // nothing open for the next one.
                    closeStreams();

                    // Ports below 7 count as unset: 443 in websocket mode, 5061 otherwise.
                    if (aPort < 7)
                    {
                        if (context.logLevel >= 5)
                        {
                            context.log(5, "EVENT,auto set tls port to def");
                        }

                        if (transportType() == 4)
                        {
                            aPort = 443;
                        }
                        else
                        {
                            aPort = 5061;
                        }
                    }

                    if (context.logLevel >= 5)
                    {
                        context.log(3, "EVENT,tls connecting to "
                                + context.hostPort(aHost, aPort)
                                + " " + this.sniHost
                                + " from " + PhoneEngine.toStr(0)
                                + " (retry: " + PhoneEngine.toStr(aCount)
                                + ", allowmultiple: " + PhoneEngine.toStr(context.allowMultiple) + ")");
                    }

                    stepCode = 107;
                    // Reset for each pass, so routeType only takes the route of the pass that
                    // succeeded.
                    pendingRoute = -1;

                    boolean connected = false;

                    // back from the backup server to the original one
                    if (bSwitchCore)
                    {
                        // A backup pass lasts one pass: the original target and server name are
                        // restored before this pass chooses its route.
                        bSwitchCore = false;
                        currentHost = lastHost;
                        currentPort = lastPort;
                        aHost = lastHost;
                        aPort = lastPort;
                        this.sniHost = juIPnormal;
                    }

                    // on some retries try the backup server
                    if (PhoneEngine.backupServer.length() > 2
                            && (PhoneEngine.backupMode == 2 || PhoneEngine.backupMode < 0)
                            && streamType == typeSignaling
                            && (aCount == 3 || aCount == 9 || aCount == 18 || aCount == 29)
                            && this.context.canUseBackup(false) == true
                            && PhoneEngine.backupDisabled == false
                            && this.context.limitKeepAlive == false
                            && this.context.forcedServer == null
                            && this.context.isHostUsable(PhoneEngine.backupServer, 2, false) == true
                            && PhoneEngine.backupServer.equalsIgnoreCase(aHost) == false
                            && this.context.sameServer(PhoneEngine.backupServer, this.context.hostPort(aHost, aPort)) == false
                            && this.context.sameServer(PhoneEngine.backupServer, this.context.hostPort(currentHost, currentPort)) == false
                            && this.context.sameServer(PhoneEngine.backupServerDomain, this.context.hostPort(aHost, aPort)) == false
                            && this.context.sameServer(PhoneEngine.backupServerDomain, this.context.hostPort(currentHost, currentPort)) == false
                            && this.mainThread.HasCallInprogress() == false
                            && (PhoneEngine.nowMs() - this.context.lastRegisterTime) < 600000L)
                    {
                        // A backup pass is tried on passes 3, 9, 18 and 29 of a signaling
                        // connection, only when a backup server is configured and allowed, no
                        // server is forced, the backup differs from both the pass target and the
                        // current target, no call is in progress, and a registration happened
                        // within the last 10 minutes.
                        bSwitchCore = true;
                        // The backup server is addressed under its own domain name as server name,
                        // and currentHost/currentPort follow it so that initSocket connects there.
                        this.sniHost = this.context.tlsServerName(PhoneEngine.backupServerDomain, PhoneEngine.backupServerDomain);

                        String backupHost;
                        // The address comes from resolving the backup domain, or from
                        // tlsServerName of the backup server when resolving gives nothing.
                        if ((backupHost = this.context.resolveHost(PhoneEngine.backupServerDomain, 71454, true)).length() > 0)
                        {
                            aHost = backupHost;
                        }
                        else
                        {
                            aHost = this.context.tlsServerName(PhoneEngine.backupServer,
                                    PhoneEngine.backupServer);
                        }
                        aPort = this.context.portFor(PhoneEngine.backupServer, aPort);
                        this.currentHost = aHost;
                        this.currentPort = aPort;
                    }

                    // Route order: a backup pass connects directly, and a route that worked before
                    // (routeType 0 to 2) is reused on every pass. In HTTP proxy mode, even passes
                    // try Proxy.NO_PROXY; otherwise the schedules below depend on whether any
                    // proxy is configured.
                    if (bSwitchCore == true)
                    {
                        proxyCode = 59;
                        connected = connectNoProxy(aCount);
                    }
                    else if (routeType == 0)
                    {
                        proxyCode = 51;
                        connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                    }
                    else if (routeType == 1)
                    {
                        proxyCode = 52;
                        connected = connectNoProxy(aCount);
                    }
                    else if (routeType == 2)
                    {
                        proxyCode = 53;
                        connected = connectToHost(aHost, aPort, aCount);
                    }
                    else if (transportType() == 7 && (aCount % 2) == 0)
                    {
                        // In HTTP proxy mode on even passes, initSocket still runs the CONNECT
                        // tunnel through proxyTunnel, because mode 7 decides that there, not the
                        // proxy argument.
                        proxyCode = 1;
                        connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                        pendingRoute = 0;
                    }
                    else if (!context.useProxy && context.proxyList.length() <= 0 && context.proxy == null)
                    {
                        // no proxy configured
                        if (context.proxyPreferred == false && aCount < 2)
                        {
                            // Schedule without any proxy: pass 1 uses NO_PROXY unless a proxy is
                            // preferred, pass 3 uses NO_PROXY, passes 5 to 10 and from 13 on
                            // follow the rules below, and the remaining passes (2, 4, 11, 12, or 1
                            // when a proxy is preferred) use the null proxy.
                            proxyCode = 14;
                            connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                            pendingRoute = 0;
                        }
                        else if (aCount == 3)
                        {
                            proxyCode = 15;
                            connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                            pendingRoute = 0;
                        }
                        else if ((aCount >= 5 && aCount <= 10) || aCount >= 13)
                        {
                            // Example: pass 21 is neither in 15..16 nor above 30, 21 % 5 is 1, and
                            // 21 % 3 is 0, so it gets proxyCode 20 with the null proxy; pass 22
                            // falls through to proxyCode 18 and the explicit host.
                            if (aCount > 14 && aCount < 17)
                            {
                                proxyCode = 17;
                                connected = connectToHost(aHost, aPort, aCount);
                                pendingRoute = 2;
                            }
                            else if (aCount > 30 && (aCount % 7) == 0)
                            {
                                proxyCode = 41;
                                connected = connectToHost(aHost, aPort, aCount);
                                pendingRoute = 2;
                            }
                            else if (aCount > 20 && (aCount % 5) == 0)
                            {
                                proxyCode = 21;
                                connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                                pendingRoute = 0;
                            }
                            else if (aCount > 20 && (aCount % 3) == 0)
                            {
                                proxyCode = 20;
                                connected = connectNoProxy(aCount);
                                pendingRoute = 1;
                            }
                            else
                            {
                                proxyCode = 18;
                                connected = connectToHost(aHost, aPort, aCount);
                                pendingRoute = 2;
                            }
                        }
                        else
                        {
                            proxyCode = 16;
                            connected = connectNoProxy(aCount);
                            pendingRoute = 1;
                        }
                    }
                    else if (aCount < 2)
                    {
                        // Schedule with a proxy: on pass 1, context.proxy is used if set,
                        // otherwise the null proxy when a proxy list exists. With proxyCode 9
                        // nothing is connected, sslSocket stays null after closeStreams, and the
                        // pass ends without a wait.
                        if (context.proxy != null)
                        {
                            proxyCode = 7;
                            connected = connectWithProxy(context.proxy, aCount);
                        }
                        else if (context.proxyList.length() > 0)
                        {
                            proxyCode = 8;
                            connected = connectNoProxy(aCount);
                            pendingRoute = 1;
                        }
                        else
                        {
                            proxyCode = 9;
                        }
                    }
                    else if (aCount == 3)
                    {
                        proxyCode = 10;
                        connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                        pendingRoute = 0;
                    }
                    else if ((aCount >= 5 && aCount <= 10) || aCount >= 13)
                    {
                        // Example: pass 25 is not above 25 but is above 20 and divisible by 5, so
                        // it gets proxyCode 23 with NO_PROXY; pass 30 is above 25 and divisible by
                        // 5, so it gets proxyCode 30 with the explicit host.
                        if (aCount > 13 && aCount < 16)
                        {
                            proxyCode = 12;
                            connected = connectToHost(aHost, aPort, aCount);
                            pendingRoute = 2;
                        }
                        else if (aCount > 25 && (aCount % 5) == 0)
                        {
                            proxyCode = 30;
                            connected = connectToHost(aHost, aPort, aCount);
                            pendingRoute = 2;
                        }
                        else if (aCount > 20 && (aCount % 5) == 0)
                        {
                            proxyCode = 23;
                            connected = connectWithProxy(Proxy.NO_PROXY, aCount);
                            pendingRoute = 0;
                        }
                        else if (aCount > 20 && (aCount % 4) == 0)
                        {
                            proxyCode = 24;
                            connected = connectNoProxy(aCount);
                            pendingRoute = 1;
                        }
                        else
                        {
                            proxyCode = 13;
                            connected = connectToHost(aHost, aPort, aCount);
                            pendingRoute = 2;
                        }
                    }
                    else
                    {
                        proxyCode = 11;
                        connected = connectNoProxy(aCount);
                        pendingRoute = 1;
                    }

                    stepCode = 108;
                    // A null sslSocket means initSocket failed before the TLS layer existed; the
                    // pass then ends without the back-off wait.
                    if (sslSocket != null)
                    {
                        // With host name checking (trust level 4 and up), a failed initSocket is
                        // final: the host is marked failed and the connection terminates instead
                        // of trying more passes.
                        if (connected == false && context.tlsTrustLevel >= 4)
                        {
                            context.log(1, "ERROR,tls failed to init with domain validation to "
                                    + this.context.hostPort(aHost, aPort)
                                    + " (" + PhoneEngine.toStr(routeType) + " " + PhoneEngine.toStr(proxyCode) + ")");
                            localport = -1;
                            if (terminating == false && streamType == typeSignaling)
                            {
                                context.markHostFailed(aHost);
                            }
                            Terminate();
                            return -1;
                        }

                        // A socket that is connected even though initSocket returned false is used
                        // anyway; the mismatch is only logged.
                        if (this.sslSocket.isConnected())
                        {
                            if (!connected)
                            {
                                context.log(4, "EVENT,tls socket connected with noinit to "
                                        + this.context.hostPort(aHost, aPort)
                                        + " (" + PhoneEngine.toStr(routeType) + ")");
                            }
                        }
                        else
                        {
                            // An unconnected socket at trust level 4 and up also ends the
                            // connection, since the host name check was configured for a different
                            // state.
                            if (this.context.tlsTrustLevel >= 4)
                            {
                                context.log(1, "ERROR,tls failed to connect with domain validation to "
                                        + this.context.hostPort(aHost, aPort)
                                        + " (" + PhoneEngine.toStr(routeType) + " " + PhoneEngine.toStr(proxyCode) + ")");
                                localport = -1;
                                if (terminating == false && streamType == typeSignaling)
                                {
                                    context.markHostFailed(aHost);
                                }
                                Terminate();
                                return -1;
                            }

                            stepCode = 109;
                            // bPort2 holds a connect timeout in ms, worked out like initSocket's.
                            // Because aCount is at least 1 here, a signaling timeout is always
                            // halved; for example, networkState 2 gives 12000 / 2 = 6000 ms.
                            int bPort2 = 9000;
                            if (context.connectTimeout >= 100)
                            {
                                bPort2 = context.connectTimeout;
                            }
                            else if (streamType == typeSignaling)
                            {
                                if (context.networkState == 2)
                                {
                                    bPort2 = 12000;
                                }
                                else if (context.networkState < 0)
                                {
                                    bPort2 = 8000;
                                }
                                else if (context.networkState >= 0 && context.networkState <= 2
                                        && context.networkState != 2)
                                {
                                    bPort2 = 6000;
                                }

                                if (aCount > 0)
                                {
                                    bPort2 = bPort2 / 2;
                                }
                                else if ((PhoneEngine.mainThreadId == Thread.currentThread().getId() && PhoneEngine.mainThreadId != 0L)
                                        || (context.initThreadId == Thread.currentThread().getId() && context.initThreadId != 0L))
                                {
                                    bPort2 = bPort2 / 2;
                                }
                                else if (context.preferShortTimeouts() && context.isPrimaryHost(aHost) == false)
                                {
                                    bPort2 = bPort2 / 2;
                                }
                            }

                            context.log(4, "EVENT,tls socket connecting to "
                                    + context.hostPort(aHost, aPort)
                                    + " " + PhoneEngine.boolToStr(connected)
                                    + " " + PhoneEngine.toStr(bPort2) + "...");

                            // The TLS socket itself is connected with that timeout; an exception
                            // goes to the catch below, which marks the host and waits before the
                            // next pass.
                            this.sslSocket.connect(new InetSocketAddress(aHost, aPort), bPort2);

                            stepCode = 110;
                            if (this.sslSocket.isConnected() == false)
                            {
                                context.log(5, "WARNING,tls failed to connect to "
                                        + context.hostPort(aHost, aPort)
                                        + " (" + PhoneEngine.toStr(routeType) + " " + PhoneEngine.toStr(proxyCode) + ")");
                                if (streamType == typeSignaling)
                                {
                                    context.reportConnectFailure();
                                }
                                // continue goes straight to the next pass, with no back-off wait.
                                continue;
                            }
                        }

                        stepCode = 104520;
                        context.log(4, "EVENT,tls socket connected to "
                                + this.context.hostPort(aHost, aPort)
                                + " (proxy: " + PhoneEngine.toStr(proxyCode) + " " + PhoneEngine.toStr(routeType)
                                + " " + PhoneEngine.toStr(pendingRoute)
                                + " " + PhoneEngine.toStr(transportType()) + ")");

                        // Above trust level 1, getSession runs the handshake if it has not
                        // happened and returns an invalid session when the handshake failed; that
                        // ends the connection with the host marked failed.
                        if (context.tlsTrustLevel > 1)
                        {
                            stepCode = 104521;
                            SSLSession session = this.sslSocket.getSession();

                            stepCode = 104522;
                            if (session.isValid())
                            {
                                context.log(4, "EVENT,tls session is secured");
                            }
                            else
                            {
                                if (this.context.tlsTrustLevel >= 2)
                                {
                                    context.log(2, "ERROR,TLS session securing failed");
                                    stepCode = 104523;
                                    localport = -1;
                                    if (terminating == false && streamType == typeSignaling)
                                    {
                                        context.markHostFailed(aHost);
                                    }
                                    Terminate();
                                    return -1;
                                }
                                context.log(4, "WARNING,TLS session securing failed");
                            }
                        }

                        int qs = 115581;
                        stepCode = 111;
                        // Both streams must be obtained here; the use of the connection below
                        // depends on them being non-null.
                        inputStream = this.sslSocket.getInputStream();

                        stepCode = 1111;
                        outputStream = this.sslSocket.getOutputStream();

                        stepCode = 112;

                        // In HTTP proxy mode, proxyConnect sends a CONNECT over the open stream
                        // unless proxyTunnel already tunnelled; on failure the next pass starts
                        // without a wait.
                        if (transportType() == 7)
                        {
                            stepCode = 113;
                            if (proxyConnect() == false || this.sslSocket == null)
                            {
                                if (streamType == typeSignaling)
                                {
                                    context.markHostFailed(aHost);
                                }
                                continue;
                            }
                        }

                        if (inputStream != null && outputStream != null)
                        {
                            stepCode = 114;

                            // The local port doubles as the success value this method returns.
                            localport = this.sslSocket.getLocalPort();

                            // Signaling connections register with the main thread before the state
                            // switch below, so they are known when the listener fires and queued
                            // packets are flushed.
                            if (mainThread != null && streamType == typeSignaling)
                            {
                                mainThread.addTransport(null, null, this, null);
                            }

                            // A port of 0 or less is replaced so that callers testing for a
                            // positive port see the connection as set up.
                            if (localport <= 0)
                            {
                                localport = 8888;
                            }

                            routeId = context.routeIdFor(host, routeId);

                            // The keys are cleared again after the connect, so masking always
                            // starts with a new header on this connection.
                            xorKey = 0;
                            detectedXorKey = 0;

                            // remember the protocol that worked
                            if (tlsProtocol.length() > 0)
                            {
                                // The protocol that connected is pinned for this connection and
                                // stored as "succtlsversion", making it initSocket's first choice
                                // next time.
                                forcedTlsProtocol = tlsProtocol;
                                context.lastTlsVersion = this.forcedTlsProtocol;
                                context.setSetting("succtlsversion",
                                        this.forcedTlsProtocol);
                            }

                            // socketReady only becomes true once the connection is usable; run and
                            // Send check it before reading or writing.
                            firstSend = true;
                            socketReady = true;
                            pendingPort = 0;

                            stepCode = 11435;
                            if (context.logLevel >= 5)
                            {
                                context.log(5, "EVENT,tls connected and initialized ok");
                            }

                            // Only routes 0 to 2 are kept; backup and proxy passes leave routeType
                            // unchanged.
                            if (pendingRoute >= 0)
                            {
                                routeType = pendingRoute;
                            }

                            stepCode = 11436;
                            // The receive thread starts (once) before the upgrade request is sent,
                            // so that run reads the upgrade answer.
                            startThread();

                            stepCode = 12001;

                            // websocket: send the upgrade request
                            if (transportOverride == 4)
                            {
                                // In websocket mode, state 2 lets Send pass only the GET upgrade
                                // request and queue everything else; run moves to Connected once
                                // the channel reports state 2, and setState then flushes the
                                // queued packets.
                                stepCode = 12002;
                                setState(STATE_SOCKET_CONNECTED, 4);
                                wsChannel = new WebSocketChannel(context);
                                if (streamType == typeAIStream)
                                {
                                    // AI streams get a 64000-byte channel buffer, which run also
                                    // uses to enlarge its read buffer for large frames.
                                    wsChannel.maxBufferSize = 64000;
                                }
                                wsChannel.startClientHandshake();

                                if (wsHostHeader.length() > 0)
                                {
                                    wsChannel.extraHeaders = wsHostHeader;
                                }

                                stepCode = 12003;
                                String qAppid = "";
                                // Signaling passes "sip" to the handshake request builder; other
                                // streams pass an empty string.
                                if (streamType == typeSignaling)
                                {
                                    qAppid = "sip";
                                }
                                // The upgrade goes through Send with raw false. A failed send, or
                                // a channel already closing, cancels websocket mode and ends or
                                // reschedules the connection with reason 12.
                                if (Send(aHost, aPort, wsChannel.buildHandshakeRequest(wsUrl, qAppid), null, false) == false
                                        || wsChannel.state >= 3)
                                {
                                    wsChannel = null;
                                    if (terminating == false && streamType == typeSignaling)
                                    {
                                        context.markHostFailed(aHost);
                                    }
                                    transportOverride = -1;
                                    TerminateOrSheduleReinit(12);
                                    return -1;
                                }
                            }
                            else
                            {
                                // Non-websocket connections are complete here; the switch to
                                // Connected flushes any packets queued meanwhile.
                                setState(STATE_FULL_CONNECTED, 15);
                            }

                            stepCode = 12004;

                            // connected to the backup server: switch the settings over to it
                            if (bSwitchCore == true)
                            {
                                // After a backup connect, the call data is repointed to the backup
                                // domain and address, cached resolution results are cleared, and a
                                // non-negative transport mode is set to 2, before the engine is
                                // told about the change with the original host.
                                this.context.log(2, "EVENT,TLS failover to backup server");
                                if (PhoneEngine.backupServerDomain.length() <= 0)
                                {
                                    PhoneEngine.backupServerDomain = PhoneEngine.backupServer;
                                }
                                callState.serverAddress = PhoneEngine.backupServerDomain;
                                callState.serverIp = aHost;
                                callState.serverPort = aPort;
                                callState.targetUrl = "";
                                callState.routeInfo = "";
                                callState.routeLink = "";
                                callState.routeReady = 0;
                                callState.domainName = PhoneEngine.backupServerDomain;
                                callState.audioCodec2 = aHost;
                                callState.listenPort = aPort;
                                callState.displayName = "";
                                callState.authRealm = "";
                                callState.expiry = 0;
                                callState.setServer(PhoneEngine.backupServerDomain, false, 5244);
                                PhoneEngine.resolvedDomain = "";
                                PhoneEngine.resolvedAddress = "";
                                PhoneEngine.resolvedAddressAlt = "";
                                PhoneEngine.httpsModeOverride = -1;

                                if (context.transportMode >= 0 &&
                                        context.transportMode != 2)
                                {
                                    context.transportMode = 2;
                                }
                                context.onServerChanged(lastHost);
                            }
                            // Marks that some connection has reached this point, a precondition
                            // for re-registering after later reconnects.
                            anyConnected = true;

                            stepCode = 115;

                            // Success returns localport, which is positive here because values of
                            // 0 or less were replaced.
                            return this.localport;
                        }

                        // A connected socket without streams marks the host failed; the loop goes
                        // on to the next pass.
                        if (streamType == typeSignaling)
                        {
                            context.markHostFailed(aHost);
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any exception in a pass is logged with route, transport, step and pass
                    // number, and the host is marked failed for signaling before waiting.
                    context.logException(3, "tls init "
                            + "(proxy: " + PhoneEngine.toStr(proxyCode)
                            + " " + PhoneEngine.toStr(routeType)
                            + " " + PhoneEngine.toStr(pendingRoute)
                            + " " + PhoneEngine.toStr(transportType())
                            + " oop: " + PhoneEngine.toStr(stepCode)
                            + " rtry: " + PhoneEngine.toStr(aCount) + ")", e);

                    if (streamType == typeSignaling)
                    {
                        context.markHostFailed(aHost);
                    }

                    try
                    {
                        stepCode = 116;
                        if (terminating)
                        {
                            break;
                        }
                        // Signaling reports a connect failure on pass 1 and on every fifth pass,
                        // not on every failed pass.
                        if ((aCount < 2 || (aCount % 5) == 0) && streamType == typeSignaling)
                        {
                            context.reportConnectFailure();
                        }

                        // wait longer between the later retries
                        long eachT = 0L;
                        // Back-off after a failed pass: none up to pass 15, aCount × 100 ms for
                        // passes 16 to 30, and 12 s above 30, minus the time the pass already
                        // took. Example: pass 20 failing after 500 ms waits 2000 − 500 = 1500 ms.
                        if (aCount > 30)
                        {
                            eachT = 12000L;
                        }
                        else if (aCount > 15)
                        {
                            eachT = aCount * 100;
                        }

                        eachT = eachT - (PhoneEngine.nowMs() - qStartMsec);
                        if (eachT <= 0L)
                        {
                            // With nothing left to wait, passes after the seventh still yield
                            // briefly before the next pass.
                            if (aCount > 7)
                            {
                                sleep(0L, 1);
                            }
                        }
                        else
                        {
                            sleepMs((int) eachT);
                        }
                    }
                    catch (Throwable e1)
                    {
                        context.logException(3, "tls init sleep (" + PhoneEngine.toStr(stepCode) + ")", e1);
                    }
                }
            }

            // The final failure is logged only when the passes ran out, not when termination
            // stopped them.
            if (terminating == false)
            {
                if (streamType == typeSignaling)
                {
                    this.context.markHostFailed(aHost);
                }

                this.context.log(1, "ERROR,TLS cannot connect to "
                        + this.context.hostPort(host, port));
                this.context.log(5, "ERROR,TLS cannot connect to "
                        + this.context.hostPort(host, port)
                        + " from " + PhoneEngine.toStr(0));
            }

            pendingPort = 0;

            // Reason 14: a threaded connection schedules another reconnect, and others terminate.
            TerminateOrSheduleReinit(14);
            return -1;
        }
        catch (Throwable e)
        {
            // An exception outside the pass loop returns -1 without scheduling a reconnect.
            if (this.context != null)
            {
                this.context.log(3, "tls init ext " + PhoneEngine.boolToStr(threaded) + " "
                        + host + " " + PhoneEngine.toStr(port) + " "
                        + PhoneEngine.toStr(flags) + " " + PhoneEngine.toStr(retry), e);
            }
            return -1;
        }
    }

    public boolean Send(String destHost, int destPort, String data, Endpoint owner, boolean raw)
    {
        try
        {
            // In modes 6 and 7, context.proxyTargetPort replaces the port whenever it is set.
            if (this.context.proxyTargetPort > 0 &&
                    (this.transportType() == 6
                            || this.transportType() == 7))
            {
                destPort = this.context.proxyTargetPort;
            }

            byte[] sendBytes;
            // The raw flag picks the string-to-bytes conversion here and is passed on, so the
            // cache can keep raw and normal packets apart.
            if (raw == true)
            {
                sendBytes = PhoneEngine.stringToRawBytes(data);
            }
            else
            {
                sendBytes = PhoneEngine.stringToBytes(data);
            }

            boolean result = Send(destHost, destPort, sendBytes, sendBytes.length, owner, raw);

            if (result == false && context.logLevel > 4)
            {
                this.context.log(5, "WARNING,tls send failed");
            }

            // sentAny enables run's https traffic trace. A failure on signaling moves
            // context.sendState from 1 to 2; other sendState values are left alone.
            if (result == true)
            {
                this.sentAny = true;
            }
            else if (context.sendState == 1
                    && this.streamType == typeSignaling)
            {
                context.sendState = 2;
            }

            return result;
        }
        catch (Throwable e)
        {
            if (context.sendState == 1 && this.streamType == typeSignaling)
            {
                context.sendState = 2;
            }
            this.context.log(3, "tls send string", e);
            return false;
        }
    }

    private void setOwner(Endpoint owner)
    {
        // A null owner changes nothing, so sends without an owner keep the current media target.
        if (owner == null)
        {
            return;
        }

        if (this.ownerEndpoint != owner)
        {
            this.ownerEndpoint = owner;
        }

        // lastEndpoint, the target for media packets, is set by the first owner and later only
        // switched to an owner whose callState2 is between 7 and 14.
        if (this.lastEndpoint == null || (this.lastEndpoint != owner && owner.callState2 >= 7 && owner.callState2 < 15))
        {
            this.lastEndpoint = owner;
        }
    }

    /**
     * Store the connect parameters and the first packet, then let the thread connect and send
     */
    public boolean InitStartAndSend(String host, int port, byte[] data, int length, Endpoint sender, boolean flag, int flags, String extra)
    {
        try
        {
            // The Connecting state makes Send queue packets until the receive thread has
            // connected.
            setState(STATE_CONNECTING, 5);
            // Brackets around an IPv6 literal are removed before the host is stored.
            if (host != null && host.length() > 1 && host.charAt(0) == '[')
            {
                host = context.between(host, "[", "]");
            }
            this.initHost = host;
            this.initPort = port;
            this.initExtra = extra;
            // Only a positive length copies the data; the copy is taken now because the caller may
            // reuse its array before the thread sends.
            if (length > 0)
            {
                initBuffer = new byte[length + 256];
                System.arraycopy(data, 0, initBuffer, 0, length);
                this.initLength = length;
            }
            this.initSender = sender;
            this.initFlag = flag;
            this.initFlags = flags;
            // The thread connects and sends the stored packet; true here only means the thread was
            // started, not that anything was sent.
            startThread();
            return true;
        }
        catch (Throwable e)
        {
            context.log(2, "tls InitStartAndSend", e);
            return false;
        }
    }

    /**
     * Connect from the thread with the stored parameters and send the stored packet
     */
    private boolean threadedInit()
    {
        try
        {
            // A connection terminated before its thread got to run does not connect.
            if (terminating)
            {
                return false;
            }
            if (context.logLevel > 5)
            {
                context.log(5, "EVENT, tls init from thread");
            }
            // Without a stored host and port, the thread does not connect here; the loop in run
            // waits until a reconnect is requested.
            if (initPort <= 0 && initHost.length() <= 0)
            {
                return false;
            }
            int result;
            // Websocket mode (IsWebSocket non-zero) reconnects by URL without blocking; every
            // other mode uses the stored host, with initExtra as the server name.
            if (IsWebSocket() != 0)
            {
                result = InitAsWebsocket(false, "", "", 1, false);
            }
            else
            {
                result = Init(false, initHost, initPort, initFlags, initExtra);
            }
            // context.tlsFailureCount goes up by 1 for each failed connect or send, down by 1 for
            // a connect with nothing to send, and down by 3 when the stored packet went out. A
            // result of 0 changes nothing.
            if (result <= 0)
            {
                if (result != 0)
                {
                    context.tlsFailureCount++;
                }
                return false;
            }
            if (terminating)
            {
                return false;
            }
            if (initLength <= 0)
            {
                context.tlsFailureCount--;
                return true;
            }
            // The first packet goes to the stored host and port, with initFlag as the raw flag. It
            // is written at once in state 3, and queued in websocket state 2 until the upgrade
            // completes.
            if (!Send(initHost, initPort, initBuffer, initLength, initSender, initFlag))
            {
                context.tlsFailureCount++;
                return false;
            }
            context.tlsFailureCount -= 3;
            return true;
        }
        catch (Throwable e)
        {
            context.log(2, "tls CheckThreadedInit", e);
            return false;
        }
    }

    private boolean isSocketOpen()
    {
        // All three objects must exist, the connection must not be terminating, and the socket
        // must be connected and not closed.
        if (sslSocket != null && inputStream != null && outputStream != null && !terminating)
        {
            if (sslSocket.isConnected() && !sslSocket.isClosed())
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean IsConnected()
    {
        // Connected requires a positive port, a completed Init, state 3 and open streams; a
        // websocket channel that is closing (state 3 or more) reports false.
        if (localport > 0 && socketReady && state == 3 && isSocketOpen())
        {
            if (wsChannel != null && wsChannel.state >= 3)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean CanSend()
    {
        // True when a packet handed to Send would be written or queued. States 1 and 2 count only
        // within 12 s of the switch; after that, a live connection returns true, and otherwise the
        // cache decides. Example: 13 s after Init entered Connecting, CanSend returns false.
        if (initialized && !terminating && state > 0 && state < 4)
        {
            if (wsChannel != null && wsChannel.state >= 3)
            {
                return false;
            }
            if (state != 1 && state != 2 || PhoneEngine.nowMs() - stateChangeTime <= 12000L)
            {
                if (IsConnected())
                {
                    return true;
                }
                return canUseSendCache();
            }
            return false;
        }
        return false;
    }

    private synchronized boolean canUseSendCache()
    {
        // The cache is refused while terminating, during engine shutdown, during a flush (capacity
        // -1), and when sendCacheLimit is 0.
        if (!terminating && !context.shuttingDown)
        {
            if (sendCacheCap != -1 && context.sendCacheLimit != 0)
            {
                // Content older than 4 s is cleared, and the caller is told it cannot cache, so
                // stale packets are not sent late.
                if (sendCacheTime != 0L && sendCacheLen > 0 && PhoneEngine.nowMs() - sendCacheTime > 4000L)
                {
                    clearSendCache(15);
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Queue a packet until the connection is ready
     */
    private synchronized boolean cacheSend(byte[] data, int length, boolean raw)
    {
        if (!canUseSendCache())
        {
            return false;
        }
        if (length > 0 && data != null)
        {
            // A limit below 2 is replaced by bufferSize (16000 by default) and kept in the engine.
            if (context.sendCacheLimit < 2)
            {
                context.sendCacheLimit = this.bufferSize;
            }
            // A packet at or above the limit cannot be cached, and it also drops what was queued,
            // since the order could not be kept.
            if (length >= context.sendCacheLimit)
            {
                clearSendCache(2);
                return false;
            }
            // raw and normal packets are not mixed in the cache
            if (raw && sendCacheDir == 0 || !raw && sendCacheDir == 1)
            {
                clearSendCache(18);
                return false;
            }
            // The first cached packet decides the kind of the whole cache; clearSendCache does not
            // reset it.
            if (raw)
            {
                sendCacheDir = 1;
            }
            else
            {
                sendCacheDir = 0;
            }
            // An existing cache older than 4 s is dropped instead of extended.
            if (sendCache != null && sendCacheCap >= 0)
            {
                if (PhoneEngine.nowMs() - sendCacheTime > 4000L)
                {
                    clearSendCache(3);
                    return false;
                }
                if (sendCacheLen + length >= sendCacheCap)
                {
                    int newCap;
                    // Growth: the capacity triples, capped at the limit; if even that is not
                    // enough, the cache is dropped. Example: capacity 16000, limit 40000, 15000
                    // queued plus 2000 new: 48000 is capped to 40000, 17000 fits, and the buffer
                    // grows.
                    if ((newCap = sendCacheCap * 3) > context.sendCacheLimit)
                    {
                        newCap = context.sendCacheLimit;
                    }
                    if (sendCacheLen + length >= newCap)
                    {
                        clearSendCache(4);
                        return false;
                    }
                    // Copies through a temporary array; sendCacheTime stays at the first entry, so
                    // age is counted from the oldest packet.
                    byte[] oldCache = new byte[sendCacheLen];
                    System.arraycopy(sendCache, 0, oldCache, 0, sendCacheLen);
                    sendCache = new byte[newCap];
                    sendCacheCap = newCap;
                    System.arraycopy(oldCache, 0, sendCache, 0, sendCacheLen);
                }
            }
            else
            {
                // A first packet opens a cache of at least bufferSize bytes, or exactly its own
                // length if larger, and starts the age clock.
                int cap;
                if ((cap = this.bufferSize) < length)
                {
                    cap = length;
                }
                sendCache = new byte[cap];
                sendCacheCap = cap;
                sendCacheLen = 0;
                sendCacheTime = PhoneEngine.nowMs();
            }
            // Packets are appended back to back, with no separators, so the flush sends them as
            // one byte stream.
            System.arraycopy(data, 0, sendCache, sendCacheLen, length);
            sendCacheLen += length;
            if (context.logLevel >= 5)
            {
                context.log(5, "EVENT,tls sendcache cache " + PhoneEngine.numToStr(length) + " "
                        + PhoneEngine.numToStr(sendCacheLen), false);
            }
            return true;
        }
        return false;
    }

    private synchronized void clearSendCache(int reason)
    {
        if (sendCacheLen > 0 && context.logLevel >= 5)
        {
            context.log(5, "EVENT,tls sendcache clear " + PhoneEngine.numToStr(reason) + " "
                    + PhoneEngine.numToStr(sendCacheLen) + " " + PhoneEngine.numToStr(sendCacheCap), false);
        }
        // sendCacheDir and sendCacheTime are left as they are; a capacity of -1 from a flush
        // becomes 0 here, which enables caching again.
        sendCacheLen = 0;
        sendCacheCap = 0;
        sendCache = null;
    }

    public boolean Send(String data)
    {
        // Uses the current connection target (empty host, port 0), so no redirect to another host
        // is requested.
        byte[] bytes = PhoneEngine.stringToBytes(data);
        return Send("", 0, bytes, bytes.length, null, false);
    }

    public boolean Send(byte[] aData, int aLength)
    {
        return Send("", 0, aData, aLength, null, false);
    }

    /**
     * The main send path: it checks the packet, queues it while not connected, may redirect to
     * another host, then masks or frames the bytes and writes them. The caller's array may be
     * changed in place.
     */
    public boolean Send(String bHost, int bPort, byte[] aData, int aLength, Endpoint owner, boolean raw)
    {
        int qs = 0;

        try
        {
            qs = 1;

            if (this.context.proxyTargetPort > 0
                    && (this.transportType() == 6
                    || this.transportType() == 7))
            {
                bPort = this.context.proxyTargetPort;
            }

            // Lengths of 0 or less, or above four times bufferSize (64000 by default), are
            // refused; a packet larger than bufferSize also drops the cache.
            if (aLength <= 0
                    || aData == null
                    || aLength > (this.bufferSize << 2))
            {
                context.log(3, "WARNING,invalid tls packet on send "
                        + PhoneEngine.numToStr(aLength));

                if (aLength > this.bufferSize)
                {
                    clearSendCache(5);
                }
                return false;
            }

            // blockNetwork 2 or more drops the packet and any queued ones but returns true, as if
            // the send had worked.
            if (context.blockNetwork >= 2)
            {
                if (context.logLevel >= 5)
                {
                    context.log(5, "EVENT,dropp outgoing packet because blocknetwork");
                }
                clearSendCache(6);
                return true;
            }

            // before the connection is complete only the websocket upgrade (GET) goes out
            if (this.state == STATE_CONNECTING
                    || (this.state == STATE_SOCKET_CONNECTED
                    && (aLength < 10 || aData[0] != 'G' || aData[1] != 'E'
                    || aData[2] != 'T' || aData[3] != ' ')))
            {
                if (context.eventLogLevel >= 5)
                {
                    this.context.log(5, "EVENT,(warn) ignore send before full connected "
                            + PhoneEngine.numToStr(aLength) + " "
                            + stateName(this.state));
                }
                // The upgrade request is recognized by its first four bytes and a length of at
                // least 10; everything else waits in the cache until setState reaches Connected
                // and sends it.
                return cacheSend(aData, aLength, raw);
            }

            if (bHost == null)
            {
                bHost = "";
            }
            // Brackets around an IPv6 literal are removed before host comparisons below.
            if (bHost.length() > 1 && bHost.charAt(0) == '[')
            {
                bHost = context.between(bHost, "[", "]");
            }

            // With no usable socket yet, the packet is queued and its destination stored in
            // pendingHost/pendingPort, which run uses for the next connect. Without a host and
            // port, nothing is queued and the cache is cleared.
            if (localport <= 0 || !socketReady || sslSocket == null)
            {
                qs = 2888;
                if (this.context.shuttingDown)
                {
                    clearSendCache(7);
                    return false;
                }
                if (this.lastConnectAttempt == 0L
                        || (PhoneEngine.nowMs() - this.lastConnectAttempt) > 5000L)
                {
                    this.lastConnectAttempt = PhoneEngine.nowMs();
                    context.log(3, "WARNING,tls need first connect from "
                            + this.context.hostPort(currentHost, currentPort)
                            + " to " + this.context.hostPort(bHost, bPort)
                            + " because " + PhoneEngine.numToStr(localport)
                            + " " + PhoneEngine.flagToStr(socketReady));
                }
                // Default ports (443 in websocket mode, 5061 otherwise) apply only to non-raw
                // packets.
                if (bPort < 7 && !raw)
                {
                    if (transportType() == 4)
                    {
                        bPort = 443;
                    }
                    else
                    {
                        bPort = 5061;
                    }
                }
                boolean cached = false;
                if (bPort > 0 && bHost != null && bHost.length() > 0)
                {
                    cached = cacheSend(aData, aLength, raw);
                    pendingHost = bHost;
                    pendingPort = bPort;
                }
                if (!cached)
                {
                    clearSendCache(8);
                }
                return cached;
            }

            if (bPort > 0 && bHost != null && bHost.length() > 0)
            {
                // another destination: queue and reconnect there
                if (redirectCount < 5 && context.isRegistered == false
                        && (bPort != currentPort || bHost.equals(currentHost) == false)
                        && (transportType() != 5 || raw || bHost.equals(currentHost) == false)
                        && transportType() != 7 && this.IsWebSocket() == 0)
                {
                    // Redirects happen only before registration, at most 5 times, never in HTTP
                    // proxy mode or over a websocket, and in mode 5 only for raw packets or
                    // another host; the packet waits for the reconnect that run makes to
                    // pendingHost.
                    qs = 2;

                    if (this.context.shuttingDown == true)
                    {
                        clearSendCache(17);
                        return false;
                    }

                    // redirectCount only counts requests more than 5 s apart, the same window that
                    // limits the warning.
                    if (this.lastConnectAttempt == 0L
                            || (PhoneEngine.nowMs() - this.lastConnectAttempt) > 5000L)
                    {
                        this.redirectCount++;
                        this.lastConnectAttempt = PhoneEngine.nowMs();
                        context.log(3, "WARNING,tls need to connect from "
                                + this.context.hostPort(currentHost, currentPort)
                                + " to " + this.context.hostPort(bHost, bPort)
                                + "(old addr: " + bHost + ", old port: "
                                + PhoneEngine.toStr(bPort));
                    }

                    // The queued packet is sent once run has reconnected to the new target and
                    // setState reaches Connected.
                    boolean cached = cacheSend(aData, aLength, raw);
                    pendingHost = bHost;
                    pendingPort = bPort;

                    if (cached == false)
                    {
                        clearSendCache(9);
                    }
                    return cached;
                }
                // At high log levels, destinations that differ but did not qualify for a redirect
                // are only logged, and the packet goes out on the current connection.
                if (context.logLevel >= 10
                        && transportType() != 5 && transportType() != 7 && this.IsWebSocket() == 0 && raw == false
                        && (bPort != currentPort || bHost.equals(currentHost) == false))
                {
                    context.log(10, "EVENT,(warn) tls should connect from "
                            + this.context.hostPort(currentHost, currentPort)
                            + " to " + this.context.hostPort(bHost, bPort)
                            + " old addr: " + bHost + ", old port: "
                            + PhoneEngine.toStr(bPort)
                            + " " + PhoneEngine.toStr(redirectCount)
                            + " " + PhoneEngine.boolToStr(context.isRegistered));
                }
            }

            qs = 3;
            // The owner may become the media target for packets received later.
            this.setOwner(owner);

            // obfuscated transport: key header on the first packet, then xor the payload
            if ((this.transportType() == 6 || this.transportType() == 7) && PhoneEngine.xorEnabled > 0)
            {
                // xorKey is taken from context.sendKey on first use and kept for the connection;
                // values of 0 or less count as unset.
                if (this.xorKey <= 0)
                {
                    this.xorKey = this.context.sendKey;
                    this.context.log(5, "EVENT,sendk0 "
                            + PhoneEngine.toStr(this.xorKey));
                }
                // The key header goes out once per connection, before the first masked packet, and
                // is flushed on its own.
                if (this.firstSend)
                {
                    this.firstSend = false;

                    byte[] qData2 = new byte[1024];
                    int actualLen = this.context.writeKeyHeader(qData2,
                            this.context.sendKey, false);

                    this.context.log(5, "EVENT,tls send first packet "
                            + PhoneEngine.toStr(actualLen));

                    this.outputStream.write(qData2, 0, actualLen);
                    wroteData = true;
                    this.outputStream.flush();
                    this.lastWriteTime = PhoneEngine.nowMs();

                    if (this.context.isSecondaryHost(bHost) == false
                            && this.streamType == typeSignaling)
                    {
                        this.context.lastSignalingSend = PhoneEngine.nowMs();
                    }

                    // A short pause separates the header from the first masked packet on the wire.
                    PhoneEngine.sleepQuiet(0L);
                    PhoneEngine.sleepQuiet(1L);
                }

                // The caller's array is masked in place, so it holds masked bytes after this call;
                // a flushed cache is masked the same way.
                for (int i2 = 0; i2 < aLength; i2++)
                {
                    aData[i2] ^= this.xorKey;
                }
            }

            // websocket: wrap the payload in a frame
            if (this.wsChannel != null)
            {
                // Websocket framing applies after masking, so a masked payload is framed as it is.
                qs = 9;
                if (context.eventLogLevel >= 11)
                {
                    this.context.log(11, "EVENT, tls send on websocket a "
                            + PhoneEngine.toStr(aLength));
                }
                // pendingBytes is reused and only grown, with 256 spare bytes; processSend frames
                // the payload in place and returns the frame length.
                if (this.wsChannel.pendingBytes == null
                        || this.wsChannel.pendingBytes.length < (aLength + 256))
                {
                    this.wsChannel.pendingBytes = new byte[aLength + 256];
                }

                qs = 10;
                System.arraycopy(aData, 0, this.wsChannel.pendingBytes, 0, aLength);

                qs = 11;
                int tlength = this.wsChannel.processSend(
                        this.wsChannel.pendingBytes, aLength);

                qs = 12;
                // A length of 0 or less means framing failed: the cache is dropped and false
                // returned.
                if (tlength > 0)
                {
                    qs = 13;
                    if (context.eventLogLevel >= 11)
                    {
                        this.context.log(11, "EVENT, tls send on websocket b "
                                + PhoneEngine.toStr(aLength) + " "
                                + PhoneEngine.toStr(tlength));
                    }
                    qs = 208;
                    // Websocket writes return here and do not update wroteData, lastWriteTime or
                    // routeId.
                    this.outputStream.write(this.wsChannel.pendingBytes, 0, tlength);
                    return true;
                }
                if (context.eventLogLevel >= 5)
                {
                    this.context.log(5, "WARNING, (websocket) tls sent size ret "
                            + PhoneEngine.toStr(tlength));
                }
                clearSendCache(11);
                return false;
            }

            qs = 14;
            // A failing write throws into the catch below, which schedules a reconnect to the
            // current target.
            this.outputStream.write(aData, 0, aLength);

            qs = 15;
            wroteData = true;

            if (this.routeId == 0)
            {
                routeId = this.context.routeIdFor(bHost, this.routeId);
            }

            // Write time and, for signaling to a non-secondary host, lastSignalingSend mark the
            // connection as active for the engine's traffic checks.
            this.lastWriteTime = PhoneEngine.nowMs();

            if (this.context.isSecondaryHost(bHost) == false
                    && this.streamType == typeSignaling)
            {
                this.context.lastSignalingSend = PhoneEngine.nowMs();
            }

            if (this.context.logLevel > 7)
            {
                this.context.log(8, "EVENT,tls write " + PhoneEngine.toStr(aLength));
            }
            return true;
        }
        catch (Throwable e)
        {
            // The log line carries qs, the last step reached, to place the failure.
            context.log(2, "tls send buff " + "("
                            + PhoneEngine.toStr(aLength) + ") to "
                            + this.context.hostPort(bHost, bPort)
                            + "  " + PhoneEngine.toStr(qs),
                    e);

            // Reason 5 makes run reconnect; pendingHost and pendingPort are pointed at the current
            // target further down.
            pendingReconnect = 5;

            // Queued packets are dropped together with the failed write, since the connection they
            // were meant for is being replaced.
            clearSendCache(12);

            if (this.streamType == typeSignaling)
            {
                context.lastNetworkError = PhoneEngine.nowMs();
                // A host that never exchanged data is marked failed only when the failing send was
                // addressed to it.
                if (this.wroteData == false
                        && bHost.equalsIgnoreCase(this.currentHost))
                {
                    this.context.markHostFailed(this.currentHost);
                }

                if (context.sendState == 1)
                {
                    context.sendState = 2;
                }

                // A null exception message is treated as empty, so the text checks below cannot
                // throw.
                String message = "";
                if (e.getMessage() != null)
                {
                    message = e.getMessage();
                }

                // An unreachable-network message sets networkUnreachable. Otherwise, at API level
                // 26 and up, a not-permitted message outside network type 2 and with no alternate
                // network sets the shared networkNotPermitted flag once.
                if (message.contains("etwork is unreachable") == false
                        && message.contains("ENETUNREACH") == false)
                {
                    if (PhoneEngine.networkNotPermitted == false
                            && PhoneEngine.apiLevel >= 26
                            && (message.contains("peration not permitte") == true
                            || message.contains("EPERM") == true)
                            && context.networkType() != 2
                            && context.hasAlternateNetwork() == false)
                    {
                        PhoneEngine.networkNotPermitted = true;
                    }
                }
                else if (context.networkUnreachable <= 0)
                {
                    context.networkUnreachable = 1;
                }
            }

            try
            {
                // During engine shutdown no reconnect target is stored, so run has no target to
                // redirect to.
                if (this.context.shuttingDown == false)
                {
                    this.context.log(4, "WARNING, tls need reconnect because cannot send");

                    if (this.streamType == typeSignaling)
                    {
                        context.reportConnectFailure();
                    }

                    pendingHost = currentHost;
                    pendingPort = currentPort;
                }
            }
            catch (Throwable t)
            {
                context.log(2, "tls reconnect", t);
            }
            return false;
        }
    }

    /**
     * Called both by Init after a connect and by threaded starts; the flag keeps a running thread
     * from being started again.
     */
    final void startThread()
    {
        if (threadRunning == true)
        {
            return;
        }

        try
        {
            // Set before start so that a second call arriving before run begins also returns
            // early.
            threadRunning = true;
            if (this.context.eventLogLevel >= 4)
            {
                this.context.log(4, "EVENT, tls start");
            }
            start();
        }
        catch (Throwable e)
        {
            this.context.logException(3, "tls Start", e);
        }
    }

    /**
     * Sleep in small steps so that termination is noticed early
     */
    private boolean sleepMs(int sleepTime)
    {
        try
        {
            // Returns false when terminating, either before or during the wait. Waits under 32 ms
            // sleep in one go; longer ones sleep in 16 ms steps. Example: 100 ms gives up to 6
            // steps, about 96 ms, and returns early once the clock shows 100 ms.
            if (terminating == true)
            {
                return false;
            }

            long lStartTime = PhoneEngine.nowMs();

            if (sleepTime < 32)
            {
                sleep(sleepTime);
                return true;
            }

            int dCheck = sleepTime / 16;

            for (int di = 0; di < dCheck; di++)
            {
                sleep(16L);
                if (terminating == true)
                {
                    return false;
                }
                if ((PhoneEngine.nowMs() - lStartTime) >= sleepTime)
                {
                    return true;
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Receive loop; reconnects when needed
     */
    @Override
    public void run()
    {
        try
        {
            // An instance terminated before its thread ran ends at once, without connecting.
            if (terminating == true)
            {
                return;
            }
            threadRunning = true;

            if (streamType == typeAIStream)
            {
                context.setThreadName("TTLS_AI");
            }
            else
            {
                context.setThreadName("TTLS");
            }

            // Local read buffer with 350 spare bytes; for AI streams it may be replaced by a
            // larger one below.
            byte[] readBuffer = new byte[bufferSize + 350];
            // aHttpTest tracks the https traffic trace: 3 once traceThreadHttps has run for a
            // registered https-like connection that has sent data.
            int aHttpTest = 0;
            context.traceThread("tcp333");

            // The first connect, and the first packet, happen on this thread; a failure there
            // leaves reconnecting to the loop below.
            threadedInit();

            while (terminating == false)
            {
                try
                {
                    // While the state is Connecting and no reconnect is asked for, the loop only
                    // polls every 40 ms and does not read.
                    if (this.state == 1 && pendingReconnect <= 0)
                    {
                        sleepMs(40);
                        continue;
                    }

                    // Reconnect triggers: no ready socket, a recorded reason, a different
                    // requested target, or a closed socket.
                    if (this.socketReady == false
                            || pendingReconnect > 0
                            || (this.pendingPort > 0
                            && (this.pendingPort != this.currentPort
                            || this.pendingHost.equals(this.currentHost) == false))
                            || isSocketOpen() == false)
                    {
                        String istate;
                        if (this.socketReady == false)
                        {
                            istate = "not initialized";
                        }
                        else if (pendingReconnect > 0)
                        {
                            istate = "reconnect required " + PhoneEngine.numToStr(pendingReconnect);
                        }
                        else if (this.pendingPort > 0
                                && (this.pendingPort != this.currentPort
                                || this.pendingHost.equals(this.currentHost) == false))
                        {
                            istate = "reconnect requested";
                        }
                        else if (isSocketOpen() == false)
                        {
                            istate = "no socket";
                            // A closed socket is recorded as reason 6, so it is also visible in
                            // the reconnect state.
                            pendingReconnect = 6;
                        }
                        else
                        {
                            istate = "unknown reason";
                        }

                        context.log(4, "WARNING, tls need (re)reconnect to "
                                + this.context.hostPort(this.pendingHost, this.pendingPort)
                                + " from " + this.context.hostPort(this.currentHost, this.currentPort)
                                + " (" + PhoneEngine.toStr(retryCount)
                                + ") because " + istate);

                        // The engine can reset the delay for signaling, for example after a
                        // network change it has noticed.
                        if (context.resetRetries == true && streamType == typeSignaling)
                        {
                            context.resetRetries = false;
                            retryCount = 0;
                        }

                        // The delay before a reconnect grows by 100 ms per attempt: none for the
                        // first, and at most 5 s. Example: the third attempt waits 300 ms.
                        retryCount++;
                        if (retryCount > 1)
                        {
                            if (retryCount > 50)
                            {
                                retryCount = 50;
                            }
                            sleepMs(retryCount * 100);
                        }

                        if (terminating == false
                                && this.context.shuttingDown == false)
                        {
                            int iR;
                            // Websocket mode reconnects to the stored URL with 10 as retry and
                            // without the blocking wait; other modes use pendingHost and
                            // pendingPort.
                            if (IsWebSocket() != 0)
                            {
                                iR = InitAsWebsocket(false, "", "", 10, false);
                            }
                            else
                            {
                                // pendingHost and pendingPort may be empty and 0; Init then falls
                                // back to the current target and then to the first target.
                                iR = Init(false, pendingHost, pendingPort, 0, 10);
                            }
                            // After a failed reconnect the loop waits 100 ms and re-checks the
                            // triggers above; a successful Init clears pendingReconnect.
                            if (iR <= 0)
                            {
                                sleepMs(100);
                            }
                            continue;
                        }
                        // During termination or engine shutdown the loop is left, and Terminate
                        // below closes the connection.
                        break;
                    }

                    // checkTraffic runs on every pass unless aHttpTest is 1.
                    if (aHttpTest != 1)
                    {
                        context.checkTraffic();
                    }
                    if (aHttpTest != 3
                            && this.context.httpsTestEnabled()
                            && this.sentAny
                            && context.isRegistered == true && isHttpsTransport() == true)
                    {
                        aHttpTest = 3;
                        context.traceThreadHttps("tcp2");
                    }
                    else if (aHttpTest == 1 && this.sentAny)
                    {
                        context.checkTraffic();
                        aHttpTest = 2;
                        context.traceThread("tcp3");
                    }

                    // Blocks for up to the 60 s socket timeout; at most bufferSize bytes are read,
                    // leaving the spare bytes free.
                    int bytesRead = inputStream.read(readBuffer, 0, bufferSize);

                    // End of stream asks for a reconnect (reason 1); the next pass of the loop
                    // performs it.
                    if (bytesRead == -1)
                    {
                        pendingReconnect = 1;
                        context.log(4, "EVENT, tls read eof c");
                        continue;
                    }
                    // A read of 0 bytes only yields briefly and reads again.
                    if (bytesRead <= 0)
                    {
                        if (context.eventLogLevel >= 7)
                        {
                            context.log(7, "EVENT, (warn) tls read nothing "
                                    + PhoneEngine.numToStr(bytesRead));
                        }
                        sleep(0L, 1);
                        continue;
                    }

                    if (context.eventLogLevel >= 12)
                    {
                        context.log(12, "EVENT, tls read "
                                + PhoneEngine.numToStr(bytesRead)
                                + ": " + PhoneEngine.bytesToString(readBuffer, bytesRead));
                    }

                    // A received chunk also counts as exchanged data, so later failures no longer
                    // mark the host failed.
                    wroteData = true;
                    this.lastReadTime = PhoneEngine.nowMs();

                    context.lastSignalingReceive = this.lastReadTime;
                    context.networkUnreachable = 0;

                    // The read never asks for more than bufferSize bytes, so chunks larger than
                    // that are skipped.
                    if (bytesRead > this.bufferSize)
                    {
                        if (context.eventLogLevel >= 7)
                        {
                            context.log(7, "EVENT, (warn) tls read too much "
                                    + PhoneEngine.numToStr(bytesRead) + " "
                                    + PhoneEngine.numToStr(bufferSize));
                        }
                        sleep(0L, 1);
                        continue;
                    }

                    // Any successful read ends a run of read timeouts.
                    this.readTimeouts = 0;

                    if (IsWebSocket() != 0)
                    {
                        // bigger buffer for large AI stream frames
                        if (wsChannel.cacheLength + bytesRead > readBuffer.length
                                && readBuffer.length < wsChannel.maxBufferSize && streamType == typeAIStream)
                        {
                            // For AI streams, the read buffer is enlarged once to maxBufferSize +
                            // 350 when channel-cached data plus this read would not fit; the bytes
                            // just read are carried over.
                            byte[] copy = new byte[bytesRead];
                            System.arraycopy(readBuffer, 0, copy, 0, bytesRead);
                            readBuffer = new byte[wsChannel.maxBufferSize + 350];
                            System.arraycopy(copy, 0, readBuffer, 0, bytesRead);
                        }

                        // one read may hold several websocket frames
                        for (int fi = 0; fi <= 1000 && (fi <= 0 || wsChannel.isDataReady()); fi++)
                        {
                            // The first call feeds the new bytes. Later calls pass 0 bytes, to
                            // take out frames the channel already holds, for as long as it reports
                            // data ready, up to 1001 calls.
                            if (fi == 1)
                            {
                                bytesRead = 0;
                            }
                            if (fi == 1000 && context.eventLogLevel >= 5)
                            {
                                wsChannel.log(5, "WARNING, too many websocket packets");
                            }
                            // The channel returns the payload length and leaves the payload at the
                            // start of readBuffer, where ProcessReceivedFirst reads it.
                            int payloadLength = wsChannel.processReceived(readBuffer, bytesRead);
                            // Answers produced by the channel itself are written straight to the
                            // stream as raw bytes, without going through Send.
                            if (wsChannel.hasPendingOutput)
                            {
                                String answer = wsChannel.takePendingOutput();
                                wsChannel.clearPendingOutput();
                                byte[] answerBytes = PhoneEngine.stringToRawBytes(answer);
                                if (context.eventLogLevel >= 5)
                                {
                                    if (context.eventLogLevel >= 7)
                                    {
                                        wsChannel.log(7, "EVENT, websocket send quick answer ("
                                                + PhoneEngine.toStr(answer.length()) + "): " + answer);
                                    }
                                    else
                                    {
                                        wsChannel.log(5, "EVENT, websocket send quick answer "
                                                + PhoneEngine.toStr(answer.length()));
                                    }
                                }
                                outputStream.write(answerBytes, 0, answerBytes.length);
                            }
                            // The upgrade finishing (channel state 2) while socket-connected
                            // switches to Connected, which flushes queued packets.
                            if (this.state == 2 && wsChannel.state == 2 && payloadLength >= 0)
                            {
                                setState(STATE_FULL_CONNECTED, 6);
                            }
                            if (payloadLength == 0)
                            {
                                if (context.eventLogLevel >= 7)
                                {
                                    wsChannel.log(7, "EVENT, websocket no more or waiting for more data "
                                            + PhoneEngine.toStr(bytesRead) + " " + PhoneEngine.toStr(payloadLength));
                                }
                            }
                            else
                            {
                                // -1 stops this batch of frames; -2 or less also asks for a
                                // reconnect (reason 7).
                                if (payloadLength < 0)
                                {
                                    if (context.eventLogLevel >= 5)
                                    {
                                        wsChannel.log(5, "EVENT, websocket err " + PhoneEngine.toStr(bytesRead)
                                                + " " + PhoneEngine.toStr(payloadLength));
                                    }
                                    if (payloadLength <= -2)
                                    {
                                        if (context.eventLogLevel >= 5)
                                        {
                                            wsChannel.log(5, "WARNING, websocket need reconnect "
                                                    + PhoneEngine.toStr(bytesRead) + " " + PhoneEngine.toStr(payloadLength));
                                        }
                                        pendingReconnect = 7;
                                    }
                                    break;
                                }
                                // A completed payload is handled like plain TLS data; a connected
                                // state then resets the reconnect delay.
                                ProcessReceivedFirst(readBuffer, payloadLength);
                                if (retryCount > 0 && this.state == 3)
                                {
                                    retryCount = 0;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Plain TLS data goes to the parsers as read, and after a successful pass
                        // in Connected state the reconnect delay is reset.
                        ProcessReceivedFirst(readBuffer, bytesRead);
                        if (retryCount > 0 && this.state == 3)
                        {
                            retryCount = 0;
                        }
                    }

                    // Data arriving more than 12 s after entering states 1 or 2 asks for a
                    // reconnect (reason 8).
                    if ((this.state == 1 || this.state == 2) && PhoneEngine.nowMs() - stateChangeTime > 12000L)
                    {
                        if (context.eventLogLevel >= 5)
                        {
                            wsChannel.log(5, "WARNING, websocket connect timeout " + PhoneEngine.toStr(bytesRead));
                        }
                        pendingReconnect = 8;
                    }
                }
                catch (SocketTimeoutException ste)
                {
                    // Each read timeout is counted; the sixth, or any timeout while stuck in state
                    // 1 or 2 for more than 12 s, asks for a reconnect (reason 2).
                    this.readTimeouts++;
                    if (this.readTimeouts > 5
                            || (this.state == 1 || this.state == 2) && PhoneEngine.nowMs() - stateChangeTime > 12000L)
                    {
                        context.log(5, "WARNING, tls read timeout");
                        pendingReconnect = 2;
                        this.readTimeouts = 0;
                        if (streamType == typeSignaling)
                        {
                            context.lastNetworkError = PhoneEngine.nowMs();
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Any other read error asks for a reconnect (reason 3); the exception is
                    // logged unless the engine suppresses errors.
                    pendingReconnect = 3;
                    if (this.context.suppressErrors == false)
                    {
                        this.context.logExceptionQuiet(5, "tls rec ", e);
                    }

                    if (this.streamType == typeSignaling)
                    {
                        this.context.lastNetworkError = PhoneEngine.nowMs();

                        // An unreachable-network message sets networkUnreachable; otherwise a host
                        // that never exchanged data is marked failed.
                        if (e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0)
                        {
                            if (context.networkUnreachable <= 0)
                            {
                                context.networkUnreachable = 1;
                            }
                        }
                        else if (this.wroteData == false)
                        {
                            // Only the host of a connection that never exchanged data is blamed;
                            // errors after traffic are treated as network events.
                            this.context.markHostFailed(this.currentHost);
                        }
                    }
                }

                try
                {
                    // A brief yield between passes keeps the loop from spinning when reads return
                    // at once.
                    if (terminating == false)
                    {
                        sleep(0L, 1);
                    }
                }
                catch (Throwable t)
                {
                    this.context.log(2, "tls sleep", t);
                }
            }
            // Leaving the loop always ends in Terminate, so the instance cannot be reused
            // afterwards.
            this.Terminate();
        }
        catch (Throwable fatalEx)
        {
            // Any unexpected error in the loop setup or the termination step is only recorded in
            // the fatal log.
            PhoneEngine.fatalLog("FATALCATCH: jredffdsd");
        }

        try
        {
            // Cleared on every exit path, so startThread sees the thread as stopped.
            this.threadRunning = false;
            if (this.context != null)
            {
                this.context.log(3, "EVENT, tls terminated");
            }
        }
        catch (Throwable threadEnd) {}
    }

    /**
     * First processing of received data: key exchange, keepalives, then parsing
     */
    public void ProcessReceivedFirst(byte[] dataBuff, int aLength) throws Throwable
    {
        // AI streams skip all parsing: data goes to the listener as received, and is dropped when
        // there is no listener.
        if (streamType == typeAIStream)
        {
            if (listener != null)
            {
                listener.onData(dataBuff, aLength);
                return;
            }
        }
        else
        {
            // Allocated on first use, with 350 spare bytes for the parsers' look-ahead and
            // terminating 0.
            if (recvBuffer == null)
            {
                recvBuffer = new byte[bufferSize + 350];
            }

            // key header from the server: answer with ours
            if (aLength > 6 && detectedXorKey <= 0 && this.context.detectKeyHeader(dataBuff, aLength) > 0)
            {
                // A key header from the server, arriving before any receive key is known, is
                // answered with this side's own header and not parsed further; in modes 6 and 7
                // its first byte sets the receive key.
                if (transportType() == 6 || transportType() == 7)
                {
                    // For header type 3 the receive key is the first byte plus xorKeyOffset, or
                    // plus 7 when the offset is 1 or less; the byte sum wraps. Example: first byte
                    // 10 and offset 0 give key 17.
                    if (this.context.detectKeyHeader(dataBuff, aLength) == 3)
                    {
                        if (PhoneEngine.xorKeyOffset <= 1)
                        {
                            detectedXorKey = (byte) (dataBuff[0] + 7);
                        }
                        else
                        {
                            detectedXorKey = (byte) (dataBuff[0] + PhoneEngine.xorKeyOffset);
                        }
                    }
                    else
                    {
                        // Other header types use the first byte itself as the receive key.
                        detectedXorKey = dataBuff[0];
                    }
                    this.context.log(5, "EVENT,reckk = "
                            + PhoneEngine.toStr(detectedXorKey), false);
                }

                // The send key is taken from the engine if not already set, so both directions are
                // masked from now on.
                if (this.xorKey <= 0)
                {
                    this.xorKey = this.context.sendKey;
                    this.context.log(5, "EVENT,sendk2 "
                            + PhoneEngine.toStr(this.xorKey), false);
                }

                // The reply header is written into dataBuff itself, overwriting the received
                // bytes, which are not needed after this.
                int headerLen = this.context.writeKeyHeader(dataBuff, this.context.sendKey, false);
                this.outputStream.write(dataBuff, 0, headerLen);
                this.lastWriteTime = PhoneEngine.nowMs();
                // Counts as signaling activity unless the current host is a secondary one.
                if (this.context.isSecondaryHost(this.currentHost) == false)
                {
                    this.context.lastSignalingSend = PhoneEngine.nowMs();
                }
                return;
            }

            // Data is unmasked in place only after a receive key was seen, and only in modes 6 and
            // 7.
            if (detectedXorKey > 0 && (transportType() == 6 || transportType() == 7))
            {
                for (int i2 = 0; i2 < aLength; i2++)
                {
                    dataBuff[i2] ^= detectedXorKey;
                }
            }

            // Data whose first three bytes are all 0 is ignored entirely.
            if (dataBuff[0] != 0 || dataBuff[1] != 0 || dataBuff[2] != 0)
            {
                if (aLength > 6 && detectedXorKey <= 0 && this.context.detectKeyHeader(dataBuff, aLength) > 0)
                {
                    if (transportType() == 6 || transportType() == 7)
                    {
                        if (this.context.detectKeyHeader(dataBuff, aLength) == 3)
                        {
                            if (PhoneEngine.xorKeyOffset <= 1)
                            {
                                detectedXorKey = (byte) (dataBuff[0] + 7);
                            }
                            else
                            {
                                detectedXorKey = (byte) (dataBuff[0] + PhoneEngine.xorKeyOffset);
                            }
                        }
                        else
                        {
                            detectedXorKey = dataBuff[0];
                        }
                        this.context.log(5, "EVENT,reckk2 = "
                                + PhoneEngine.toStr(detectedXorKey), false);
                    }

                    if (this.xorKey <= 0)
                    {
                        this.xorKey = this.context.sendKey;
                        this.context.log(5, "EVENT,sendk3 "
                                + PhoneEngine.toStr(this.xorKey), false);
                    }

                    int headerLen = this.context.writeKeyHeader(dataBuff, this.context.sendKey, false);
                    this.outputStream.write(dataBuff, 0, headerLen);
                    this.lastWriteTime = PhoneEngine.nowMs();
                    if (this.context.isSecondaryHost(this.currentHost) == false)
                    {
                        this.context.lastSignalingSend = PhoneEngine.nowMs();
                    }
                    return;
                }

                // keepalive requests get a short answer
                if (aLength == 11 && dataBuff[4] == 32
                        && dataBuff[5] == 13 && dataBuff[6] == 10
                        && dataBuff[0] == 68 && dataBuff[1] == 97
                        && dataBuff[2] == 54 && dataBuff[3] == 65
                        && dataBuff[7] == 68 && dataBuff[8] == 97
                        && dataBuff[9] == 54 && dataBuff[10] == 65)
                {
                    // A fixed 11-byte keepalive gets a short fixed reply in every transport mode
                    // and is not passed on.
                    byte[] qData2 = PhoneEngine.stringToRawBytes("  \r\n");
                    outputStream.write(qData2, 0, qData2.length);
                    lastWriteTime = PhoneEngine.nowMs();
                    if (this.context.isSecondaryHost(this.currentHost) == false)
                    {
                        this.context.lastSignalingSend = PhoneEngine.nowMs();
                    }
                    return;
                }
                // In modes 6 and 7, two other fixed short pings, of 3 and 4 bytes, get their own
                // short replies and are not parsed.
                if (aLength == 3
                        && (transportType() == 6 || transportType() == 7)
                        && dataBuff[0] == 32
                        && dataBuff[1] == 13 && dataBuff[2] == 10)
                {
                    byte[] qData2 = PhoneEngine.stringToRawBytes("  \r\n");
                    outputStream.write(qData2, 0, qData2.length);
                    lastWriteTime = PhoneEngine.nowMs();
                    if (this.context.isSecondaryHost(this.currentHost) == false)
                    {
                        this.context.lastSignalingSend = PhoneEngine.nowMs();
                    }
                    return;
                }
                if (aLength == 4
                        && (transportType() == 6 || transportType() == 7)
                        && dataBuff[0] == 13 && dataBuff[1] == 10
                        && dataBuff[2] == 13 && dataBuff[3] == 10)
                {
                    byte[] qData2 = PhoneEngine.stringToRawBytes("\r\n");
                    outputStream.write(qData2, 0, qData2.length);
                    lastWriteTime = PhoneEngine.nowMs();
                    if (this.context.isSecondaryHost(this.currentHost) == false)
                    {
                        this.context.lastSignalingSend = PhoneEngine.nowMs();
                    }
                    return;
                }

                // Plain TLS (modes below 5) and tunnelled connections use Content-Length framing
                // in ParseReceivedOld; modes 5 and up use separator framing in ParseReceived.
                if (aLength > 0)
                {
                    // the CONNECT tunnel to a SIP server carries plain SIP, read as plain TLS
                    if (transportType() < 5 || proxyTunnelled)
                    {
                        ParseReceivedOld(dataBuff, aLength);
                        return;
                    }
                    ParseReceived(dataBuff, aLength);
                }
            }
        }
    }

    /**
     * Split the received stream on the packet separators and pass each packet on
     */
    public boolean ParseReceived(byte[] dataBuff, int inlen)
    {
        // aPort only records the last step reached, for the error log.
        int aPort = 0;
        try
        {
            aPort = 1;

            // A one-byte chunk of value 84 is accepted without parsing.
            if (inlen == 1 && dataBuff[0] == 84)
            {
                return true;
            }

            // Above log level 5 the whole chunk is logged as text, together with the bytes already
            // buffered.
            if (context.logLevel > 5)
            {
                String aHost = PhoneEngine.bytesToText(dataBuff, 0, inlen);
                context.log(6, "EVENT, tls rec "
                        + PhoneEngine.toStr(inlen)
                        + " (" + PhoneEngine.toStr(recvLen) + ") bytes\r\n" + aHost);
            }

            // Chunks of bufferSize or more are refused, because they could not fit the reassembly
            // buffer.
            if (inlen <= 0 || inlen >= bufferSize)
            {
                context.log(4, "WARNING, tls dropping 10 "
                        + PhoneEngine.toStr(inlen));
                return false;
            }

            // drop a stale partial packet
            if (PhoneEngine.nowMs() - lastRecvTime > 8000L
                    && lastRecvTime != 0L)
            {
                // A partial packet older than 8 s is discarded before new data is added.
                recvLen = 0;
            }

            lastRecvTime = PhoneEngine.nowMs();

            // If the new chunk would overflow, the buffered partial packet is dropped rather than
            // the new data.
            if (inlen + recvLen >= bufferSize)
            {
                context.log(4, "WARNING, tls dropping 110 "
                        + PhoneEngine.toStr(inlen) + " " + PhoneEngine.toStr(recvLen));
                recvLen = 0;
            }

            // appendDecoded decodes the chunk onto the end of recvBuffer, and its result becomes
            // the new recvLen; 0 or less means nothing usable.
            recvLen = context.appendDecoded(recvBuffer, recvLen, dataBuff, inlen);
            if (recvLen <= 0)
            {
                return false;
            }

            // val marks where the current packet starts, just after the previous separator.
            int val = 0;

            // Allocated at 3200 bytes when missing or shorter than recvLen; the span check in the
            // loop keeps copies below 3000 bytes.
            if (innerBuffer == null || innerBuffer.length < recvLen)
            {
                innerBuffer = new byte[3200];
            }

            // Every position is tested for a separator; the buffer's spare bytes keep the
            // look-ahead of up to 5 bytes past recvLen inside the array.
            for (int aPort2 = 0; aPort2 <= recvLen; aPort2++)
            {
                if ((recvBuffer[aPort2] == 68
                        && recvBuffer[aPort2 + 1] == 97
                        && recvBuffer[aPort2 + 2] == 54
                        && recvBuffer[aPort2 + 3] == 65)
                        || ((recvBuffer[aPort2] == 46
                        || recvBuffer[aPort2] == context.markerByte)
                        && recvBuffer[aPort2 + 2] == (recvBuffer[aPort2 + 1] ^ context.maskFirst)
                        && recvBuffer[aPort2 + 3] == (recvBuffer[aPort2 + 1] ^ context.maskSecond)
                        && recvBuffer[aPort2 + 4] == (recvBuffer[aPort2 + 1] ^ context.maskThird)
                        && recvBuffer[aPort2 + 5] == (recvBuffer[aPort2 + 1] ^ context.maskFourth)))
                {
                    // separator found: 4 bytes "Da6A" or the 6 byte masked form
                    boolean b64Mode = recvBuffer[aPort2] == 68 ? false : true;

                    // Spans of 2 to 2999 bytes are delivered, and a leading 'g' marks a media
                    // packet and is stripped. Example: a separator at 120 after one ending at 20
                    // gives a 100-byte packet, or 99 bytes after a 'g'.
                    if ((aPort2 - val) < 3000 && (aPort2 - val) > 1)
                    {
                        if (recvBuffer[val] == 'g')
                        {
                            System.arraycopy(recvBuffer, val + 1, innerBuffer, 0, aPort2 - val - 1);
                            ParseReceivedInnerSecond(innerBuffer, aPort2 - val - 1, true);
                        }
                        else
                        {
                            System.arraycopy(recvBuffer, val, innerBuffer, 0, aPort2 - val);
                            ParseReceivedInnerSecond(innerBuffer, aPort2 - val, false);
                        }
                    }

                    // The index jumps to the last separator byte, and the loop's increment then
                    // moves past it; val points at the first byte after the separator.
                    if (b64Mode)
                    {
                        val = aPort2 + 6;
                        aPort2 += 5;
                    }
                    else
                    {
                        val = aPort2 + 4;
                        aPort2 += 3;
                    }
                }
            }

            // keep the unfinished rest
            if (val > 0 && recvLen >= val)
            {
                // The unfinished rest after the last separator moves to the front for the next
                // chunk; with no separator found, the buffer is emptied.
                System.arraycopy(recvBuffer, val, recvBuffer, 0, recvLen - val);
                recvLen -= val;
            }
            else
            {
                recvLen = 0;
            }

            return true;
        }
        catch (Throwable e)
        {
            context.log(2, "tls parse received "
                    + PhoneEngine.toStr(aPort), e);
            return false;
        }
    }

    /**
     * Decode one packet and deliver it
     *
     * @param dataBuffer packet data
     * @param inlen packet length
     * @param binitver true for media packets, false for signaling
     * @return 1 dropped, 2 not processed, 3 processed, 0 on error
     */
    public int ParseReceivedInnerSecond(byte[] dataBuffer, int inlen, boolean binitver)
    {
        int aPort = 0;
        try
        {
            aPort = 13;
            boolean aReceiveResult2 = false;

            // While blockNetwork is above 0 and not 2, incoming packets are dropped (1) before
            // decoding.
            if (context.blockNetwork > 0 && context.blockNetwork != 2)
            {
                if (context.logLevel >= 5)
                {
                    context.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) "
                            + PhoneEngine.numToStr(inlen));
                }
                return 1;
            }

            // The packet is decoded into innerScratch and copied back, so dataBuffer holds the
            // decoded packet from here on.
            int newlen = context.appendDecoded(innerScratch, 0, dataBuffer, inlen);
            System.arraycopy(innerScratch, 0, dataBuffer, 0, newlen);

            // Nothing decodable gives 2 (not processed).
            if (newlen <= 0)
            {
                return 2;
            }

            // Media packets need a target endpoint; without one they are logged and dropped.
            if (binitver == true)
            {
                aPort = 14;
                if (this.lastEndpoint != null)
                {
                    // Media packets starting with "CC:" are consumed without delivery.
                    if (dataBuffer[0] == 'C' && dataBuffer[1] == 'C'
                            && dataBuffer[2] == ':')
                    {
                        return 3;
                    }
                    // "JU" packets carry their payload after the first comma; it is decoded again
                    // and delivered alone. Without a comma the packet is consumed without
                    // delivery.
                    if (dataBuffer[0] == 'J' && dataBuffer[1] == 'U')
                    {
                        // payload follows the first comma
                        for (int i2 = 2; i2 < newlen; i2++)
                        {
                            if (dataBuffer[i2] == ',')
                            {
                                if (context.logLevel > 5)
                                {
                                    context.log(6, "EVENT, tls rtp rec8 "
                                            + PhoneEngine.toStr(newlen) + " bytes");
                                }
                                // The payload after the comma is copied to innerScratch and
                                // decoded back into dataBuffer, the reverse of the first decode's
                                // direction.
                                int remainLen = (newlen - i2 - 1);
                                System.arraycopy(dataBuffer, i2 + 1, innerScratch, 0, remainLen);
                                int payloadLen = context.appendDecoded(dataBuffer, 0, innerScratch, remainLen);
                                if (dataBuffer[0] == 67 && dataBuffer[1] == 67
                                        && dataBuffer[2] == 58)
                                {
                                    return 3;
                                }
                                // The decoded payload, not the whole packet, goes to the endpoint
                                // with the current connection's host and port as its source.
                                if (!lastEndpoint.receivePacket(currentHost, currentPort, dataBuffer, payloadLen,
                                        -1, null, false))
                                {
                                    return 2;
                                }
                                return 3;
                            }
                        }
                        return 3;
                    }

                    aPort = 15;
                    if (context.logLevel > 5)
                    {
                        context.log(6, "EVENT, tls rtp rec3 "
                                + PhoneEngine.toStr(newlen) + " bytes");
                    }
                    // Any other media packet goes to the endpoint as decoded.
                    aReceiveResult2 = lastEndpoint.receivePacket(currentHost,
                            currentPort, dataBuffer, newlen, -1,
                            null, false);
                }
                else
                {
                    aPort = 16;
                    if (context.logLevel >= 4)
                    {
                        context.log(4, "ERROR, no lastrtpep found5");
                    }
                }
            }
            else if (mainThread != null)
            {
                // Signaling packets go to the main thread, which learns this connection as their
                // transport.
                aPort = 17;
                // A value of 1 records that signaling was received; Init then no longer sets its
                // own first-connect time.
                context.firstConnectTime = 1L;
                aReceiveResult2 = mainThread.Receive(currentHost, currentPort,
                        dataBuffer, newlen, this.localport, this.transportType(),
                        null, null, this, null);

                aPort = 18;
                // The listener sees the packet after the main thread, and whatever the main thread
                // returned.
                if (listener != null)
                {
                    listener.onData(dataBuffer, newlen);
                }
                // Receiving signaling counts like a send for run's traffic trace.
                this.sentAny = true;
            }

            if (!aReceiveResult2)
            {
                return 2;
            }
            return 3;
        }
        catch (Throwable e)
        {
            this.context.log(2, "tls parse received innerseconf "
                    + PhoneEngine.toStr(aPort), e);
        }

        return 0;
    }

    /**
     * Collect received data and parse the complete HTTP style packets in it
     */
    public boolean ParseReceivedOld(byte[] aBuff, int length)
    {
        int aPort2 = 0;
        try
        {
            aPort2 = 1;
            // Chunks of bufferSize or more are ignored; only smaller ones are added to the buffer.
            if (length > 0 && length < bufferSize)
            {
                // A partial packet older than 8 s is discarded first.
                if (PhoneEngine.nowMs() - lastRecvTime > 8000L)
                {
                    recvLen = 0;
                }

                lastRecvTime = PhoneEngine.nowMs();

                // An overflow drops the buffered partial packet, not the new chunk.
                if (length + recvLen >= bufferSize)
                {
                    recvLen = 0;
                }

                System.arraycopy(aBuff, 0, recvBuffer, recvLen, length);
                recvLen += length;
                // A terminating 0 follows the data; the buffer's spare bytes leave room for it.
                recvBuffer[recvLen] = 0;

                // Fewer than 20 bytes cannot hold a full header, so the data waits for more.
                if (recvLen < 20)
                {
                    return true;
                }

                long lStartTime = 0L;
                if (context.logLevel > 4)
                {
                    lStartTime = PhoneEngine.nowMs();
                }

                int bRet = 2;
                int count = 0;

                aPort2 = 6;
                // Packets are taken out one by one while each call returns 2 or 3; 0 empties the
                // buffer and 1 waits for more. di limits this to 60 calls.
                for (int di = 0; di < 60 && ++count <= 80; di++)
                {
                    bRet = ParseReceivedInnerOld();

                    if (bRet == 0)
                    {
                        recvLen = 0;
                    }

                    if (bRet < 2)
                    {
                        break;
                    }
                }

                // More than 50 packets in one chunk also discards whatever is left in the buffer.
                if (count > 50)
                {
                    context.log(4, "WARNING, (tls) recv too many loops");
                    recvLen = 0;
                }

                // Parsing that takes more than 180 ms is logged with its loop count and last
                // result.
                if (context.logLevel > 4
                        && (PhoneEngine.nowMs() - lStartTime) > 180L)
                {
                    context.log(4, "WARNING, (tls) parsing time was "
                            + PhoneEngine.longToStr(PhoneEngine.nowMs() - lStartTime)
                            + " msec for "
                            + PhoneEngine.numToStr(length) + " bytes in "
                            + PhoneEngine.numToStr(count) + " loops, ret: "
                            + PhoneEngine.numToStr(bRet));
                }
                return false;
            }
            return false;
        }
        catch (Throwable e)
        {
            context.log(2, "tls parse received"
                    + PhoneEngine.toStr(aPort2), e);
        }

        return false;
    }

    /**
     * Take one packet (found by its Content-Length) from the receive buffer and deliver it
     *
     * @return 0 invalid data, 1 wait for more data, 2 not processed, 3 processed
     */
    public int ParseReceivedInnerOld()
    {
        int aPort = 0;
        try
        {
            // Cleared first, so that "no packet found" can be read from oldRecvLen below.
            oldRecvLen = 0;

            aPort = 1;

            if (oldRecvBuffer == null)
            {
                oldRecvBuffer = new byte[bufferSize + 350];
            }

            // Modes 6 and untunnelled 7, and mode 0 when the engine prefers http, switch to mode 5
            // on the first parsed data, both here and in the engine's transport mode.
            if ((transportType() == 0 && context.preferHttp())
                    || transportType() == 6
                    || (transportType() == 7 && !proxyTunnelled))
            {
                context.log(3, "EVENT,tls transport set to http from "
                        + PhoneEngine.numToStr(transportType()));
                context.transportMode = 5;
                this.transportOverride = 5;
            }

            // While blockNetwork is above 0 and not 2, nothing is extracted, and 1 tells the
            // caller to stop for now.
            if (context.blockNetwork > 0 && context.blockNetwork != 2)
            {
                if (context.logLevel >= 5)
                {
                    context.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
                }
                return 1;
            }

            aPort = 3;
            // -1 means no valid length was found; -1 for aHeaderEnd means the header line was not
            // found.
            int aContentLength = -1;
            int aHeaderEnd = -1;

            // find "l:" or "Content-Length:"
            for (int apos = 1; apos < recvLen - 4; apos++)
            {
                // The length header is either "l" at the start of a line or "Content-Length" in
                // any letter case, followed by ':'; only the first match is used.
                if ((recvBuffer[apos] == 'l'
                        && recvBuffer[apos - 1] == 10
                        && recvBuffer[apos + 1] == ':')
                        || (apos < recvLen - 17
                        && (recvBuffer[apos] == 'c' || recvBuffer[apos] == 'C')
                        && (recvBuffer[apos + 1] == 'o' || recvBuffer[apos + 1] == 'O')
                        && (recvBuffer[apos + 2] == 'n' || recvBuffer[apos + 2] == 'N')
                        && (recvBuffer[apos + 3] == 't' || recvBuffer[apos + 3] == 'T')
                        && (recvBuffer[apos + 4] == 'e' || recvBuffer[apos + 4] == 'E')
                        && (recvBuffer[apos + 5] == 'n' || recvBuffer[apos + 5] == 'N')
                        && (recvBuffer[apos + 6] == 't' || recvBuffer[apos + 6] == 'T')
                        && recvBuffer[apos + 7] == '-'
                        && (recvBuffer[apos + 8] == 'l' || recvBuffer[apos + 8] == 'L')
                        && (recvBuffer[apos + 9] == 'e' || recvBuffer[apos + 9] == 'E')
                        && (recvBuffer[apos + 10] == 'n' || recvBuffer[apos + 10] == 'N')
                        && (recvBuffer[apos + 11] == 'g' || recvBuffer[apos + 11] == 'G')
                        && (recvBuffer[apos + 12] == 't' || recvBuffer[apos + 12] == 'T')
                        && (recvBuffer[apos + 13] == 'h' || recvBuffer[apos + 13] == 'H')
                        && recvBuffer[apos + 14] == ':'))
                {
                    aPort = 4;
                    int aDigits = 0;
                    int aNameLength = 15;

                    // The short form's name part is two bytes ("l:"); the long form's is 15 bytes
                    // including the colon.
                    if (recvBuffer[apos] == 'l')
                    {
                        aNameLength = 2;
                    }

                    int i2 = apos + aNameLength;
                    // The value ends at CR or LF, or after 6 characters. Example: "Content-Length:
                    // 350" yields " 350", trimmed to 350.
                    while (i2 < recvLen)
                    {
                        aDigits++;

                        if (recvBuffer[i2] != 13
                                && recvBuffer[i2] != 10 && aDigits <= 6)
                        {
                            i2++;
                            continue;
                        }

                        aPort = 5;
                        String aString1 = PhoneEngine.bytesToText(recvBuffer, apos + aNameLength,
                                i2 - (apos + aNameLength)).trim();

                        if (aString1.length() > 0)
                        {
                            aContentLength = PhoneEngine.strToInt(aString1, -1);
                        }

                        // A value that is not a number, is negative, or is bufferSize or more
                        // empties the buffer and counts as no length.
                        if (aContentLength < 0 || aContentLength >= bufferSize)
                        {
                            recvLen = 0;
                            aContentLength = -1;
                        }

                        // The header search below starts at the end of the length line.
                        aHeaderEnd = i2;
                        break;
                    }
                    // Only the first length header is used, even if it had no value.
                    break;
                }
            }

            // A body length of 0 is accepted only for plain TLS or a tunnel; in the http modes a
            // zero length means no packet.
            if (aContentLength > 0 || (aContentLength == 0 && (transportType() < 5 || proxyTunnelled)))
            {
                aPort = 6;
                if (aHeaderEnd < 0)
                {
                    aHeaderEnd = 0;
                }
                int aScanned = 0;
                // Searches for the blank line ending the header, starting at the length line; the
                // search gives up after bufferSize/2 positions.
                for (int i2 = aHeaderEnd; i2 < recvLen - 3; i2++)
                {
                    aScanned++;
                    if (aScanned > (bufferSize / 2))
                    {
                        break;
                    }
                    if (recvBuffer[i2] == 13 && recvBuffer[i2 + 1] == 10
                            && recvBuffer[i2 + 2] == 13 && recvBuffer[i2 + 3] == 10)
                    {
                        aPort = 7;
                        int aPos1 = i2 + 4;

                        // complete packet: take it out of the buffer
                        if ((recvLen - aPos1) >= aContentLength)
                        {
                            // Mode 5 delivers only the body; other modes deliver header and body
                            // together. Example: header ends at 200 (aPos1 204), length 100 and
                            // recvLen 350 take 304 bytes and leave 46.
                            if (transportType() == 5)
                            {
                                System.arraycopy(recvBuffer, aPos1,
                                        oldRecvBuffer, 0, aContentLength);
                                oldRecvLen = aContentLength;
                            }
                            else
                            {
                                System.arraycopy(recvBuffer, 0, oldRecvBuffer, 0,
                                        aContentLength + aPos1);
                                oldRecvLen = aContentLength + aPos1;
                            }

                            // The rest after this packet moves to the front of the buffer for the
                            // next call.
                            int aReceivelen = recvLen - (aPos1 + aContentLength);
                            if (aReceivelen < 0)
                            {
                                context.log(3, "ERROR, tls minus remainings ("
                                        + PhoneEngine.toStr(aReceivelen) + ")");
                                aReceivelen = 0;
                            }

                            if (aReceivelen > 0)
                            {
                                System.arraycopy(recvBuffer, aPos1 + aContentLength, recvBuffer, 0, aReceivelen);
                            }

                            recvLen = aReceivelen;
                        }
                        // Only the first blank line counts; an incomplete body leaves everything
                        // in the buffer.
                        break;
                    }
                }
            }

            // No complete packet: short or text-like data waits for more (1); anything else is
            // logged and dropped (0).
            if (oldRecvLen <= 0)
            {
                if (recvLen <= (bufferSize / 2)
                        && (recvLen <= 1000 || PhoneEngine.looksLikeText(PhoneEngine.bytesToString(recvBuffer, recvLen), false)))
                {
                    if (context.logLevel >= 9)
                    {
                        context.log(9, "EVENT,tls wait for more data ("
                                + PhoneEngine.toStr(recvLen) + " " + PhoneEngine.toStr(oldRecvLen)
                                + " " + PhoneEngine.toStr(aContentLength) + " " + PhoneEngine.toStr(transportType())
                                + ")");
                    }
                    return 1;
                }
                if (context.logLevel >= 11)
                {
                    context.log(11, "ERROR, tls no valid packet found ("
                            + PhoneEngine.toStr(recvLen) + " " + PhoneEngine.toStr(oldRecvLen)
                            + " " + PhoneEngine.toStr(aContentLength) + " " + PhoneEngine.toStr(transportType())
                            + ") " + PhoneEngine.bytesToString(recvBuffer, recvLen));
                }
                else if (context.logLevel >= 3)
                {
                    context.log(3, "ERROR, tls no valid packet found ("
                            + PhoneEngine.toStr(recvLen) + " " + PhoneEngine.toStr(oldRecvLen)
                            + " " + PhoneEngine.toStr(aContentLength) + " " + PhoneEngine.toStr(transportType())
                            + ")");
                }
                recvLen = 0;
                return 0;
            }

            // In mode 5 the body is decoded through innerScratch before delivery; nothing
            // decodable gives 2.
            if (transportType() == 5)
            {
                aPort = 9;
                oldRecvLen = context.appendDecoded(innerScratch, 0, oldRecvBuffer, oldRecvLen);
                System.arraycopy(innerScratch, 0, oldRecvBuffer, 0, oldRecvLen);
                if (oldRecvLen <= 0)
                {
                    return 2;
                }
            }

            aPort = 11;
            if (oldRecvLen <= 0)
            {
                recvLen = 0;
                context.log(3, "ERROR, tls no currbufflen");
                return 0;
            }

            // a leading 'g' marks a media packet
            boolean bret2 = false;
            // In mode 5, a leading 'g' marks a media packet; it is stripped and the packet goes to
            // the endpoint.
            if (transportType() == 5 && oldRecvBuffer[0] == 'g')
            {
                aPort = 12;
                bret2 = true;
                System.arraycopy(oldRecvBuffer, 1, oldRecvBuffer, 0, oldRecvLen - 1);
                oldRecvLen--;
            }

            aPort = 13;
            boolean bret = false;

            if (bret2)
            {
                if (lastEndpoint != null)
                {
                    bret = lastEndpoint.receivePacket(
                            currentHost, currentPort,
                            oldRecvBuffer, oldRecvLen, -1, null, false);
                }
            }
            else if (mainThread != null)
            {
                // Signaling is passed to the main thread and then to the listener, as in
                // ParseReceivedInnerSecond.
                context.firstConnectTime = 1L;
                aPort = 17;

                bret = this.mainThread.Receive(currentHost, currentPort,
                        oldRecvBuffer, oldRecvLen, this.localport, this.transportType(),
                        null, null, this, null);

                aPort = 18;
                if (listener != null)
                {
                    listener.onData(oldRecvBuffer, oldRecvLen);
                }

                this.sentAny = true;
            }

            // 3 when the receiver accepted the packet, 2 otherwise; either way ParseReceivedOld
            // keeps extracting.
            if (bret)
            {
                return 3;
            }

            return 2;
        }
        catch (Throwable e)
        {
            context.log(2, "tls parse received inner"
                    + PhoneEngine.toStr(aPort), e);
        }

        return 0;
    }

    final int resolveRouteId(boolean localOnly)
    {
        // 1 and 2 are returned as stored. Otherwise the route is worked out from the pending host,
        // the current host, then, unless localOnly, the first host and the engine's server host; 0
        // when all are empty.
        if ((this.routeId == 1) || (this.routeId == 2))
        {
            return this.routeId;
        }
        if (this.pendingHost.length() > 0)
        {
            return context.routeIdFor(this.pendingHost, 0);
        }
        if (this.currentHost.length() > 0)
        {
            return context.routeIdFor(this.currentHost, 0);
        }
        if (!localOnly && this.lastHost.length() > 0)
        {
            return context.routeIdFor(this.lastHost, 0);
        }
        if (!localOnly && context.serverHost.length() > 0)
        {
            return context.routeIdFor(context.serverHost, 0);
        }
        return 0;
    }

    /**
     * Callbacks with empty defaults; subclass it and override what is needed. onConnected and
     * onDisconnected come from setState; onData receives AI stream data directly, and signaling
     * packets after mainThread.Receive.
     */
    public static class TtlsListener
    {
        public void onConnected() {}
        public void onData(byte[] data, int length) {}
        public void onDisconnected() {}
    }

    /** The user canceled the proxy login dialog. */
    boolean proxyCanceled = false;

    /** True once the plain socket to the HTTP proxy carries a CONNECT tunnel (transport 7). */
    private boolean proxyTunnelled = false;

    /**
     * Transport 7: connects socket to the HTTP proxy and asks it with CONNECT for a tunnel to
     * host:port, sending the stored credentials, or asking the user for them when the proxy
     * answers 407. Returns the socket (a new one after a retry) to wrap in TLS, or null.
     */
    private Socket proxyTunnel(Socket socket, String host, int port, int timeout)
    {
        // Reset first, so ProcessReceivedFirst and proxyConnect only see a tunnel made by this
        // attempt.
        proxyTunnelled = false;
        // The proxy address comes from PhoneEngine.proxyAddress and the engine's default proxy
        // port, looked up for the target host.
        String proxyHost = context.proxyHost(PhoneEngine.proxyAddress, host);
        int proxyPort = context.proxyPort(context.proxyDefaultPort, host);
        if (proxyHost.length() <= 0 || proxyPort <= 0)
        {
            context.log(3, "WARNING,tls proxy no proxy address found");
            return null;
        }
        // The CONNECT target is the server's host and port as given, not the proxy.
        String target = context.hostPort(host, port);
        try
        {
            // Up to four rounds: each connects a socket (the given one first, then fresh ones),
            // sends CONNECT with any stored authentication header, and reads the reply header.
            for (int ai = 0; ai < 4 && !terminating; ai++)
            {
                if (socket == null) socket = new Socket();
                socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                // A 10 s read timeout applies to the proxy reply only; initSocket later sets 60 s
                // on the TLS socket.
                socket.setSoTimeout(10000);
                String req = "CONNECT " + target + " HTTP/1.0\r\nHost: " + target + "\r\n";
                if (context.proxyAuthHeader.length() > 0) req += context.proxyAuthHeader + "\r\n";
                req += "User-agent: httpswebphone\r\n\r\n";
                // The request is sent as ISO-8859-1 bytes and flushed before the reply is read.
                socket.getOutputStream().write(req.getBytes("ISO-8859-1"));
                socket.getOutputStream().flush();
                // byte by byte, so nothing after the header (the TLS handshake) is read here
                StringBuilder ans = new StringBuilder();
                java.io.InputStream in = socket.getInputStream();
                int c;
                while (ans.indexOf("\r\n\r\n") < 0 && ans.length() < 8000 && (c = in.read()) >= 0) ans.append((char) c);
                // The reply stops at the blank line, at 8000 characters or at end of stream; each
                // byte is taken as one character.
                String st = ans.toString();
                context.log(4, "EVENT,tls proxy " + context.hostPort(proxyHost, proxyPort) + " answers: " + (st.indexOf('\r') > 0 ? st.substring(0, st.indexOf('\r')) : st));
                // The status is checked at the fixed positions 9 to 11 of "HTTP/1.x NNN". Example:
                // "HTTP/1.1 200 Connection established" has "200" there and opens the tunnel.
                if (st.startsWith("HTTP/1.") && st.length() > 12 && (st.substring(9, 12).equals("200") || st.substring(9, 12).equals("202")))
                {
                    proxyTunnelled = true;
                    context.log(3, "EVENT,tls proxy connect to " + target + " succeed");
                    return socket;
                }
                // Any other reply closes the socket, so the next round needs a new connection to
                // the proxy.
                try { socket.close(); } catch (Throwable t) {}
                socket = null;
                int authPos = st.toLowerCase(PhoneEngine.locale).indexOf("\nproxy-authenticate:");
                // Without a Proxy-Authenticate header, credentials cannot help, and the tunnel
                // fails.
                if (authPos < 0) break;
                // The user is asked when no credentials are stored, or from the second round on,
                // after the stored ones were refused.
                if (ai > 0 || context.proxyPassword.length() <= 0 || context.proxyUsername.length() <= 0)
                {
                    if (!askProxyCredentials()) break;
                }
                int end = st.indexOf('\r', authPos + 1);
                // The challenge runs to the next CR, or to the end of the reply if there is none.
                String auth = st.substring(authPos + 1, end > 0 ? end : st.length()).trim();
                String header = auth.toLowerCase(PhoneEngine.locale).indexOf("digest") >= 0
                        ? context.digestAuth(auth, target, "CONNECT", context.proxyUsername, context.proxyPassword)
                        : context.basicAuth(auth, context.proxyUsername, context.proxyPassword);
                // An empty answer from digestAuth or basicAuth ends the rounds.
                if (header.length() <= 0) break;
                // Stored in the engine before the next round, which sends it with the CONNECT, as
                // do later tunnels.
                context.proxyAuthHeader = header;
            }
        }
        catch (Throwable e)
        {
            context.logException(3, "TLSProxyTunnel", e);
        }
        // Every failure path closes the socket still held and returns null, which makes initSocket
        // return false.
        try { if (socket != null) socket.close(); } catch (Throwable t) {}
        context.log(3, "WARNING,tls proxy connect to " + target + " failed");
        return null;
    }

    /** Asks the window for proxy credentials and waits for the answer; true on OK. */
    private boolean askProxyCredentials()
    {
        // The call window is preferred; the engine's main window is used when there is no call
        // data.
        quariviaMain w = this.callState != null ? this.callState : context.mainWindow;
        if (w == null || !context.canAskProxyCredentials()) return false;
        // Setting 1 starts the request. The poll ends on 0, on 3 or more, on termination, or after
        // 2800 × 100 ms (about 280 s).
        w.maxRetries = 1;
        for (int qi = 0; qi < 2800 && !terminating; qi++)
        {
            PhoneEngine.sleepQuiet(100L);
            if (w.maxRetries == 0 || w.maxRetries >= 3) break;
        }
        context.log(3, "EVENT,tls proxy credentials " + (w.maxRetries == 3 ? "given" : "not given"));
        // Cancel (4) gives this connection up: no second request and no direct connection
        if (w.maxRetries == 4) terminating = proxyCanceled = true;
        // OK counts only together with a non-empty username.
        return w.maxRetries == 3 && context.proxyUsername.length() > 0;
    }
}
