/*
 * Serves the engine's text command API over a UDP socket, a plain TCP listener, a TLS listener and
 * an optional outgoing TCP connection, and pushes notifications back to whoever is connected.
 * startTasks opens the channels through startApi and starts a task for each open channel. Received
 * bytes flow from handleClient or runUdp into processReceived, which buffers them per connection
 * until processCommandExtern finds a complete raw, HTTP, WebSocket or BOFCOMMAND request, parses
 * its parameters and hands it to processCommand for dispatch to the main window. Answers and
 * notifications leave through send and sendToClients, and text that cannot be delivered is cached
 * on the engine and replayed later by resendCached. The four channel counters and the volatile
 * running flag are shared by all threads; they decide both whether sending is possible and whether
 * closeConnections and closeClients close one channel or everything.
 */
package quarivia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds the state of one API service instance: the socket of each channel, a counter per channel,
 * the shared request accumulator and the parameters of the request being processed. Its methods
 * run on several threads at once (accept loops, per-client readers, the UDP loop and callers of
 * send). Only sendToClients is synchronized, so most fields are read and written without a lock.
 */
public final class ApiListener 
{
    /**
     * Reference time for the startup quiet period: while no channel is open and less than 5000 has
     * passed since this value, sendToClients logs that it is not sending on startup. startTasks
     * sets it to 0 when it finishes, which ends that period for good.
     */
    long startTime = 0L;
    // default port, replaced by the engine's port in the constructor
    int connectPort = 19421;
    /**
     * The engine this listener works for; it supplies the settings, logging, the notification
     * cache replayed by resendCached and the main window that runs every command.
     */
    private PhoneEngine api = null;

    private ServerSocket tcpServerSocket = null;  // wpapi - tcp listenport
    private ServerSocket tlsServerSocket = null; // wpapi - tls listenport
    /**
     * Socket of the outgoing connection opened by runClient. closeClients closes it when the
     * outgoing channel is closed, and removeClient clears the field when it closes the client that
     * owns this socket.
     */
    private Socket clientSocket = null;
    DatagramSocket datagramSocket = null; // wpapi - udp listenport
    /**
     * Output stream of the client that connected or sent data most recently, because handleClient
     * sets it in both places. sendToClients falls back to it when the intended client was not
     * reached, and a full close or removal of its client clears it.
     */
    private OutputStream outputStream = null;
    /**
     * WebSocket channel paired with outputStream: sendToClients passes it to sendRaw when writing
     * on outputStream, so fallback writes are framed too. handleClient sets it when it sees an
     * upgrade request and again on every WebSocket read.
     */
    private WebSocketChannel connection = null;

    /**
     * Set to true by terminate(). While true, every send is refused and any close widens to a full
     * close.
     * Despite its name, a true value is the stop signal: every loop exits and every send returns
     * false while it is set. It is volatile because the accept, read and client threads all poll it.
     * Volatile so a stop request from another thread is seen inside the UDP bind loop.
     */
    private volatile boolean running = false;
    /**
     * 1: outgoing connect, 2: tcp or tls listener, 3: udp listener
     * checkMode 3 disables the minimum-length wait in processReceived.
     */
    int checkMode = 0;
    /**
     * Each counter belongs to one channel: retryCount to tcpServerSocket and sendTask, errorCount to
     * tlsServerSocket and receiveTask, connecting to clientSocket and heartbeatTask, lastStatus to
     * datagramSocket and udpTask. Sending needs at least one counter above 0. A counter of 2 or
     * more keeps a close of another channel partial.
     */
    private int retryCount = 0;
    private int errorCount = 0;
    private int connecting = 0;
    int lastStatus = 0;
    /**
     * HTTP mode of the latest request that was not UDP: -1 unknown, 0 raw text, 1 HTTP/1.1, 2
     * HTTP/1.0. processCommandExtern restores it from the connection's remotePort first, and
     * isReady refuses pushed data while it is above 0.
     */
    private int httpVersion = -1;
    /**
     * Mirrors apiMode for the connection being served and is stored per connection in its
     * localPort field. With commandMode 0 and apiMode other than 1, the result builders return
     * bare text instead of the APIREQUEST line.
     */
    private int commandMode = -1;
    // -1=auto 0=raw 1=http 2=http1.0
    private int connectionKind = -1;
    /**
     * Request format: -1 not yet known, 0 plain (an API_ name with separators), 1 command form
     * marked by BOFCOMMAND or BOFLINE. processCommandExtern sets it from the markers of each
     * request and drops it to -1 when an extcmd_poll arrives without EOFCOMMAND on a plain
     * connection.
     */
    private int              apiMode            = -1;
    /**
     * Traffic counters: successful sends, inputs long enough to be processed, and dispatched
     * commands. resendCached treats an upgraded WebSocket with no sends and no receptions as not
     * ready. send resets all three when delivery fails, and a full close resets them too.
     */
    private int sentCount = 0;
    private int receivedCount = 0;
    private int chunkCount = 0;
    /**
     * Every ConnectionInfo registered by handleClient, held in a synchronized list. Loops over it
     * lock it explicitly because the list wrapper only guards single calls, not iteration. A full
     * close sets it to null, and handleClient creates a new list for the next client.
     */
    private List clients = null;
    /**
     * Snapshot reused by sendToClients: it is filled while holding the clients lock and then
     * written to without that lock, so socket writes happen outside the clients lock.
     */
    private List activeClients = null;
    /**
     * True until the first failed delivery has been logged at level 5. After that, failures are
     * logged only at level 8, and never for text containing LOG,.
     */
    private boolean active = true;
    /**
     * The same one-time switch for the line sendToClients logs when it refuses to send because no
     * channel is open.
     */
    private boolean keepAlive = true;
    /**
     * Set when text could not be delivered or all channels were closed. While it is set, the next
     * successful send first replays the cached backlog through resendCached, which clears it
     * again.
     */
    private boolean enabled = true;

    /**
     * Channel tasks created by startTasks: udpTask for the UDP socket (id 25), sendTask for the
     * TCP listener (22), receiveTask for the TLS listener (23) and heartbeatTask for the outgoing
     * connection (24). closeConnections terminates each task together with its channel.
     */
    private MAsyncTask udpTask = null;
    private MAsyncTask sendTask = null;
    private MAsyncTask receiveTask = null;
    private MAsyncTask heartbeatTask = null;
    /**
     * Task of the most recently accepted connection. runServer overwrites it on every accept, so
     * only the newest is reachable here, and it is terminated only on a full close or by
     * terminate.
     */
    private MAsyncTask acceptTask = null;

    /**
     * Session state for new-browser detection: 0 before any client, 1 after the first connection,
     * 2 after later ones. processCommand moves 1 or 2 to 10, 11 or 12 on a command.
     * processCommandExtern acts once on 10 or 11 and then parks the value at 20.
     */
    private int attempts = 0;
    /**
     * Persisted progress per transport, loaded from and saved to engine settings: 1 once a
     * connection was accepted, 2 once it produced a non-error answer. tlsConnected and
     * nonTlsConnected hold the same levels for this instance only; handleClient asks for a
     * fallback when neither reached 2.
     */
    private int tlsConnectMode = 0;
    private int nonTlsConnectMode = 0;
    private int tlsConnected = 0;
    private int nonTlsConnected = 0;
    /**
     * Static, so the TLS fallback request in handleClient is made at most once per process, even
     * though a restart creates a new instance.
     */
    private static boolean initialized = false;

    // Request accumulator and cached parameters
    private ConnectionInfo currentRequest = null;
    /**
     * Parameters of the request being processed, keyed by lower-case name. Named values are stored
     * under their position as well (function, param1, param2 ...), so getParam finds them either
     * by name or by position.
     */
    private ConcurrentHashMap<String, String> params = null;
    /**
     * functionName is the parsed command name. firstParam and secondParam are the first two
     * positional values; the result builders print them, and getParam and getParamEx fall back to
     * them.
     */
    private String functionName = "", firstParam = "", secondParam = "";
    /**
     * Position of the parameter getParam is reading. It is reset to 0 for function and advanced by
     * one on every other call, so the order of the getParam calls in processCommand decides which
     * paramN each name falls back to.
     */
    private int paramIndex = 0;
    /**
     * Set by startTasks once the channel tasks have been started.
     */
    boolean connected = false;
    // Remote endpoint of the UDP channel
    String remoteAddress = "";
    /**
     * Set once any input long enough to be processed has arrived or a new UDP peer has been
     * adopted; nothing in this class clears it.
     */
    public boolean connected2 = false;
    /**
     * Receive buffer for UDP; runUdp offers only its first 19800 bytes to each datagram.
     */
    private byte[] receiveBuffer = new byte[21024];

    /**
     * Fixed on the first request: 1 when the text contains function=, 0 for an API_ request
     * without it or for text over 250 characters, and -1 until one of these applies.
     */
    private int              bytesMark          = -1;
    private int              headerSize         = 0;
    private int              bodyLength         = 0;
    /**
     * Set by processCommand when a command could not run (no window, no function name, unknown
     * function, exception). processCommandExtern then sends a non-200 result with HTTP 404 and an
     * empty body.
     */
    private boolean          errorFlag          = false;

    private int channelIndex = -1;
    /**
     * apiprotocol keeps the TLS protocol name that last produced a bound listener in this
     * instance, and startApi tries it first. prot holds the name currently being tried.
     */
    private String apiprotocol = "";
    private String prot = "";
    private int counter = 0;

    
    /**
     * Logs only when logLevel is within the engine's current level. Important messages (level
     * below 2) keep their text unchanged while the engine level is 5 or lower; every other message
     * gets the [wpapi] suffix. Example: at engine level 5, a level 5 message is suffixed and a
     * level 1 message is not; at engine level 6 both are suffixed.
     */
    private void logWpapi(int logLevel, String logText)
    {
        if (api != null && logLevel<=api.logLevel)
        {
            if (logLevel<2 && api.logLevel<=5)
                api.logMessage(logLevel, logText, true);
            else
                api.logMessage(logLevel, logText+" [wpapi]", true);           
        }
    }
    
    /**
     * Registers this instance as the main window's wpApi and takes the engine's connect port as
     * the first UDP destination port. No socket is opened here; startTasks does that.
     */
    public ApiListener(PhoneEngine phoneEngine) 
    {
        this.api = phoneEngine;
       
        
        // Starts the startup quiet period of sendToClients, which lasts until startTasks
        // completes.
        startTime = PhoneEngine.clockMillis();

        // This starting value may later be replaced by startApi, from apiDestination, and by
        // runUdp, from the sender of a datagram.
        connectPort = this.api.connectPort; 
        this.api.mainWindow.wpApi = this;
        logWpapi(5,"EVENT, wpapiconnectport set to g0 "+PhoneEngine.portToString(this.api.connectPort)+" "+PhoneEngine.portToString(connectPort));
    }

    /**
     * Owns the API listening sockets (tcpServerSocket, tlsServerSocket, the datagram socket datagramSocket),
     * the outgoing clientSocket and the tasks serving them. It sends outgoing messages to connected
     * clients and closes channels one at a time or all together.
     */

    public final void terminate() {
        // running is set before any task is stopped, so every loop and every send sees the stop
        // request first. Each following stage has its own try block, so a failure in one stage
        // does not skip the stages after it.
        try {
            if (api != null && api.logLevel >= 8) {
                logWpapi(8, "EVENT, wpapi terminate");
            }

            running = true;

            if (acceptTask != null) {
                acceptTask.Terminate();
            }
            acceptTask = null;

            if (udpTask != null) {
                udpTask.Terminate();
            }
            udpTask = null;

            if (sendTask != null) {
                sendTask.Terminate();
            }
            sendTask = null;

            if (receiveTask != null) {
                receiveTask.Terminate();
            }
            receiveTask = null;

            if (heartbeatTask != null) {
                heartbeatTask.Terminate();
            }
            heartbeatTask = null;

        } catch (Throwable t) {
        }

        try {
            // Each connected client is closed, so its reader task ends with it.
            Object[] open = clients != null ? clients.toArray() : new Object[0];
            // A copy of the list is walked because removeClient deletes entries from clients.
            // Passing the client object makes removeClient also close that client's streams,
            // socket, WebSocket and task.
            for (int i = 0; i < open.length; i++) {
                if (open[i] != null) removeClient((ConnectionInfo) open[i], true, ((ConnectionInfo) open[i]).id);
            }
        } catch (Throwable t) {
        }

        try {
            // running is already true, so closeConnections closes every channel whatever the
            // argument; 42 only tags the log line.
            closeConnections(0, 42);
        } catch (Throwable t) {
        };

        try {
            // Zero counters mean every channel is closed. startTasks on this instance still
            // returns at once, because running stays true.
            checkMode = 0;
            retryCount = 0;
            errorCount = 0;
            connecting = 0;
            lastStatus = 0;
            running = true;
        } catch (Throwable t) {
        };

        try {
            // The main window stops referring to this instance, so a replacement can register
            // itself there.
            if (api != null && api.mainWindow != null) {

                api.mainWindow.wpApi = null;
            }
        } catch (Throwable t) {

        };

    }

    /**
     * Writes a WebSocket close frame only for a channel in state 1 or 2 and marks it state 3, so a
     * second call finds state 3 and writes nothing. -120 is 0x88 as a signed byte, which is the
     * final-fragment bit plus close opcode 8; the zero second byte is an empty, unmasked payload.
     */
    private void closeWebSocket(OutputStream os, WebSocketChannel sock) {
        try {
            if (sock != null && (sock.state == 1 || sock.state == 2) && os != null) {
                if (api.logLevel >= 8) {
                    logWpapi(8, "EVENT, wpapi close websocket");
                }
                if (sock.state < 3) {
                    sock.state = 3;
                }
                byte b[];
                (b = new byte[2])[0] = -120;
                os.write(b, 0, 2);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Closes one channel or all of them, and resets the channel's counter and task; where only
     * tags the log line. A single-channel request widens to a full close when the channel being
     * closed is the one that received data (counter 2), or when no other channel has. Example:
     * closing TCP with retryCount 1 and errorCount 2 closes only the TCP listener; with retryCount
     * 2 it closes everything.
     */
    private void closeConnections(int toClose, int where) {
        try {
            boolean all = false;
            boolean va = false;
            boolean va3 = false;
            boolean va4 = false;
            boolean lis = false;

            // 0 and -2 close everything. 3 closes UDP, 2 tcpServerSocket and sendTask, 4
            // tlsServerSocket and receiveTask, 1 clientSocket and heartbeatTask. Any other value
            // closes nothing unless the check below forces a full close.
            if (toClose == 0 || toClose == -2) {
                all = true;
            } else if (toClose == 3) {
                va = true;
                // Example for UDP: with lastStatus 1 and errorCount 2, only UDP closes. With
                // lastStatus 2, or with no other counter at 2, everything closes.
                if (lastStatus >= 2 || (retryCount < 2 && errorCount < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 2) {
                va3 = true;
                if (retryCount >= 2 || (errorCount < 2 && lastStatus < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 4) {
                va4 = true;
                if (errorCount >= 2 || (retryCount < 2 && lastStatus < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 1) {
                lis = true;
                if (connecting >= 2 || (retryCount < 2 && errorCount < 2 && lastStatus < 2)) {
                    all = true;
                }
            }

            // A stop request, a missing engine or an engine that is terminating always turns the
            // request into a full close.
            if (running || api == null || api.terminating) {
                all = true;
            }

            if (all) {
                va = true;
                va3 = true;
                va4 = true;
                lis = true;
            }

            logWpapi(3, "EVENT wpapi closing from " + PhoneEngine.intToString(where) + ". all: " + PhoneEngine.boolToString(all) + ", all: " + PhoneEngine.boolToString(all) + ", udp: " + PhoneEngine.boolToString(va) + ", tcpsrv: " + PhoneEngine.boolToString(va3) + ", tcpsrv: " + PhoneEngine.boolToString(va4) + ", tcpclient: " + PhoneEngine.boolToString(lis));

            // closeSocket decides about the shared WebSocket connection the same way closeClients
            // does: both listeners closing, or one listener closing while the other has not
            // received data.
            boolean closeSocket = false;
            if (va3 && va4) {
                closeSocket = true;
            } else if (va3 || va4) {
                if (toClose == 2 && errorCount < 2) {
                    closeSocket = true;
                } else if (toClose == 4 && retryCount < 2) {
                    closeSocket = true;
                }
            }

            // Client entries are dropped before any counter changes. closeClients makes its own
            // full-or-partial decision from the same counters, so it has to see them before they
            // are zeroed below.
            closeClients(toClose, 2);

            if (closeSocket && connection != null) {

                try {
                    connection.closeSocket();
                    connection = null;
                } catch (Throwable tq) {
                }
            }

            // acceptTask is not tied to one listener, so it is stopped only on a full close.
            if (all) {
                if (acceptTask != null) {
                    acceptTask.Terminate();
                }
                acceptTask = null;
            }

            // Closing a listener makes a blocked accept in runServer throw. The zeroed counter
            // then fails runServer's loop condition, so that loop ends.
            if (va3) {
                if (tcpServerSocket != null) {

                    try {
                        tcpServerSocket.close();
                    } catch (Throwable t) {
                    }

                }
                tcpServerSocket = null;
                retryCount = 0;
                if (sendTask != null) {
                    sendTask.Terminate();
                }
                sendTask = null;
            }


            if (va4) {
                if (tlsServerSocket != null) {

                    try {
                        tlsServerSocket.close();
                    } catch (Throwable t) {
                    }
                }
                tlsServerSocket = null;
                errorCount = 0;

                if (receiveTask != null) {
                    receiveTask.Terminate();
                }
                receiveTask = null;
            }

            // Closing the datagram socket makes a blocked receive in runUdp throw, and lastStatus
            // 0 marks UDP as closed for sending.
            if (va) {
                if (datagramSocket != null) {

                    try {
                        datagramSocket.close();
                    } catch (Throwable t) {
                    }
                }
                datagramSocket = null;
                lastStatus = 0;

                if (udpTask != null) {
                    udpTask.Terminate();
                }
                udpTask = null;
            }

            // The outgoing socket itself was closed by closeClients above; here only the counter
            // and the task are reset.
            if (lis) {
                connecting = 0;

                if (heartbeatTask != null) {
                    heartbeatTask.Terminate();
                }
                heartbeatTask = null;

            }
            // A full close also clears checkMode and the traffic counters and sets enabled, so the
            // next client to connect gets the cached backlog.
            if (all) {
                checkMode = 0;
                enabled = true;
                sentCount = 0;
                receivedCount = 0;
                chunkCount = 0;
            }

            if (all) {
                if (retryCount > 1) {
                    retryCount = 1;
                }
                if (errorCount > 1) {
                    errorCount = 1;
                }
                if (connecting > 1) {
                    connecting = 1;
                }
                if (lastStatus > 1) {
                    lastStatus = 1;
                }
            } else if (va3) {
                if (retryCount > 1 && (errorCount > 1 || connecting > 1 || lastStatus > 1)) {
                    retryCount = 1;
                }
            } else if (va4) {
                if (errorCount > 1 && (retryCount > 1 || connecting > 1 || lastStatus > 1)) {
                    errorCount = 1;
                }
            } else if (lis) {
                if (connecting > 1 && (errorCount > 1 || retryCount > 1 || lastStatus > 1)) {
                    connecting = 1;
                }
            } else if (va) {
                if (lastStatus > 1 && (errorCount > 1 || connecting > 1 || retryCount > 1)) {
                    lastStatus = 1;
                }

            }
        } catch (Throwable t) {
        };

    }

    /**
     * Drops the client entries of the channel being closed, or all of them, using the same
     * widening rule as closeConnections, and resets the per-connection format state. Entries are
     * unlinked by id; the outgoing socket is the only one closed here. A full close also discards
     * the list and the fallback stream. Counters are not zeroed but lowered from above 1 to 1, so
     * the channel stays open but no longer counts as the one with data.
     */
    private void closeClients(int toClose, int where) {
        try {
            boolean all = false;
            boolean va = false;
            boolean va3 = false;
            boolean va4 = false;
            boolean lis = false;

            if (toClose == 0 || toClose == -2) {
                all = true;
            } else if (toClose == 3) {
                va = true;
                if (lastStatus >= 2 || (retryCount < 2 && errorCount < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 2) {
                va3 = true;
                if (retryCount >= 2 || (errorCount < 2 && lastStatus < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 4) {
                va4 = true;
                if (errorCount >= 2 || (retryCount < 2 && lastStatus < 2 && connecting < 2)) {
                    all = true;
                }
            } else if (toClose == 1) {
                lis = true;
                if (connecting >= 2 || (retryCount < 2 && errorCount < 2 && lastStatus < 2)) {
                    all = true;
                }
            }

            if (running || api == null || api.terminating) {
                all = true;
            }

            if (all) {
                va = true;
                va3 = true;
                va4 = true;
                lis = true;
            }

            if (api.logLevel >= 8) {
                logWpapi(8, "EVENT, wpapi close clients from " + PhoneEngine.intToString(where) + ". all: " + PhoneEngine.boolToString(all) + ", all: " + PhoneEngine.boolToString(all) + ", udp: " + PhoneEngine.boolToString(va) + ", tcpsrv: " + PhoneEngine.boolToString(va3) + ", tcpsrv: " + PhoneEngine.boolToString(va4) + ", tcpclient: " + PhoneEngine.boolToString(lis));
            }

            boolean closeSocket = false;
            if (va3 && va4) {
                closeSocket = true;
            } else if (va3 || va4) {
                if (toClose == 2 && errorCount < 2) {
                    closeSocket = true;
                } else if (toClose == 4 && retryCount < 2) {
                    closeSocket = true;
                }
            }

            // With a null client, removeClient only unlinks entries whose id matches; their
            // streams and sockets are left as they are.
            if (va3) {
                removeClient(null, true, 2);

            }

            if (va4) {
                removeClient(null, true, 4);
            }

            // Closing the outgoing socket makes the read in handleClient for kind 1 throw, which
            // ends that reader.
            if (lis) {
                removeClient(null, true, 1);
                if (clientSocket != null) {

                    try {
                        clientSocket.close();
                    } catch (Throwable t) {

                    }
                }
                clientSocket = null;
            }

            if (all) {
                removeClient(null, true, 0);
            }

            // Resetting the format fields makes the next request detect its raw, HTTP or WebSocket
            // framing afresh.
            if (closeSocket) {
                httpVersion = -1;
                commandMode = -1;
                connectionKind = -1;
                connection = null;
            }

            // Full close: the fallback stream and the WebSocket reference are cleared, the traffic
            // counters reset, and enabled set so the next delivery replays the cache.
            if (all) {
                outputStream = null;
                connection = null;
                enabled = true;
                sentCount = 0;
                receivedCount = 0;
                chunkCount = 0;

                if (retryCount > 1) {
                    retryCount = 1;
                }
                if (errorCount > 1) {
                    errorCount = 1;
                }
                if (connecting > 1) {
                    connecting = 1;
                }
                if (lastStatus > 1) {
                    lastStatus = 1;
                }
            } else if (va3) {
                if (retryCount > 1 && (errorCount > 1 || connecting > 1 || lastStatus > 1)) {
                    retryCount = 1;
                }
            } else if (va4) {
                if (errorCount > 1 && (retryCount > 1 || connecting > 1 || lastStatus > 1)) {
                    errorCount = 1;
                }
            } else if (lis) {
                if (connecting > 1 && (errorCount > 1 || retryCount > 1 || lastStatus > 1)) {
                    connecting = 1;
                }
            } else if (va) {
                if (lastStatus > 1 && (errorCount > 1 || connecting > 1 || retryCount > 1)) {
                    lastStatus = 1;
                }

            }
        } catch (Throwable t) {
        };

    }

    /**
     * Writes one message to one stream and reports whether the write went through. With a
     * WebSocket channel, the bytes are copied into the channel's pendingBytes and processSend
     * frames them there, returning the framed length to write. A non-positive length falls back to
     * writing the bytes unframed. m records the step reached, for the error log only. Returns
     * false when stopped, for empty data, for a missing stream and after any exception.
     */
    private boolean sendRaw(OutputStream os, WebSocketChannel sock, byte[] data, int dataLen) {
        int m = 0;
        try {
            m = 1;
            if (dataLen <= 0 || data == null || os == null || running) {
                return false;
            }

            int l = 0;
            if (sock != null) {
                m = 9;
                if (api.logLevel >= 8) {
                    logWpapi(8, "EVENT, wpapi send on websocket a " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }
                // The buffer only grows: it is replaced when it cannot hold the payload plus 256
                // extra bytes, which processSend gets to work in, and it is kept otherwise.
                if (sock.pendingBytes == null || sock.pendingBytes.length < (dataLen + 256)) {
                    sock.pendingBytes = new byte[dataLen + 256];
                }
                m = 10;
                System.arraycopy(data, 0, sock.pendingBytes, 0, dataLen);
                m = 11;
                l = sock.processSend(sock.pendingBytes, dataLen);

                m = 12;
                if (l > 0) {
                    m = 13;
                    if (api.logLevel >= 8) {
                        logWpapi(8, "EVENT, wpapi send on websocket b " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(l));
                    }
                    m = 208;
                    os.write(sock.pendingBytes, 0, l);
                    return true;
                } else {
                    if (api.logLevel >= 5) {
                        logWpapi(5, "WARNING, (websocket) send size ret " + PhoneEngine.intToString(l));
                    }
                }
            }

            // Reached when there is no WebSocket channel, or when framing produced no bytes; the
            // data then goes out exactly as given.
            if (l <= 0) {
                m = 14;
                if (api.logLevel >= 8) {
                    logWpapi(8, "EVENT, wpapi send on tcp " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }

                m = 15;
                os.write(data, 0, dataLen);

                return true;
            }
        } catch (Throwable t) {
            if (!running && !api.terminating && api != null && api.logLevel >= 5) {
                String msg;
                if ((msg = t.toString()) != null) {
                    logWpapi(5, "ERROR on wpapi send tcp b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                } else {
                    logWpapi(5, "ERROR on wpapi send tcp b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                }
            }
        }
        return false;
    }


    /**
     * Delivers one message and returns true if at least one write succeeded. Order: a UDP datagram
     * to the remote peer if UDP is open; then either the given sender alone or every registered
     * client with a stream; then outputStream if nothing has reached it yet. where 3 stops after a
     * successful datagram; where -2 (used by resendCached) asks canProcess before each TCP write.
     * Synchronized, so calls of this method never interleave their writes.
     */
    private synchronized boolean sendToClients(ConnectionInfo sender, int where, byte[] data, int dataLen) {

        // where == 3: stop after a successful UDP send
        boolean ok = false;
        ConnectionInfo ci;
        int m = 0;
        try {
            m = 1;

            if (dataLen <= 0 || data == null) {
                m = 2;
                if (api.logLevel >= 6) {
                    logWpapi(6, "WARNING, wpapi invalid send " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }
                return false;
            }


            // Sending needs the stop flag clear and at least one channel open. Otherwise the code
            // at the end only logs why nothing was sent.
            if (!running && (retryCount > 0 || errorCount > 0 || connecting > 0 || lastStatus > 0)) {

                m = 6;
                // The datagram goes to remoteAddress:connectPort. Its length is capped at
                // data.length, so an oversized dataLen cannot run past the array.
                if (lastStatus > 0 && datagramSocket != null && connectPort > 2) {
                    try {
                        if (api.logLevel >= 8) {
                            logWpapi(8, "EVENT, wpapi send on udp " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                        }
                        datagramSocket.send(new DatagramPacket(data, Math.min(dataLen, data.length), InetAddress.getByName(remoteAddress), connectPort));
                        ok = true;
                        if (where == 3) {
                            return true;
                        }
                    } catch (Throwable t) {
                        if (!running && !api.terminating) {
                            logWpapi(3, "ERROR on wpapi send c " + t.toString());
                        }
                    }
                }



                boolean sentMain = false;
                m = 7;
                // A given sender is answered on its own stream only. sentMain also becomes true
                // when that stream is outputStream even if the write failed, so the fallback below
                // does not try the same stream again.
                if (sender != null && sender.output != null && (where != -2 || canProcess(sender, where))) {

                    m = 713;
                    boolean sent = sendRaw(sender.output, sender.reader, data, dataLen);
                    if (sent) {
                        ok = true;
                        sentCount++;
                        sender.bytesIn++;
                    }
                    if (sent || sender.output == outputStream) {
                        sentMain = true;
                    }

                } else if (clients != null) {
                    // No sender: the message is broadcast to every registered client that has an
                    // output stream.
                    m = 8;
                    if (activeClients == null) {
                        activeClients = Collections.synchronizedList(new LinkedList<ConnectionInfo>());
                    } else {
                        activeClients.clear();
                    }

                    m = 91;
                    // The snapshot is taken while holding the list lock; the writes that follow
                    // run without that lock.
                    synchronized (clients) {
                    for (Iterator<ConnectionInfo> iterator = clients.iterator(); iterator.hasNext();) {
                        ci = iterator.next();
                        if (ci != null && ci.output != null) {
                            activeClients.add(ci);
                        }
                    }
                    }

                    m = 92;
                    Iterator<ConnectionInfo> activeIterator = activeClients.iterator();
                    m = 81;
                    try {
                        for (; activeIterator.hasNext();) {
                            ci = activeIterator.next();
                            if (ci != null) {
                                m = 9;
                                // Clients whose socket reports not connected are skipped. With
                                // where -2, a client rejected by canProcess is skipped too, for
                                // example an HTTP connection, which only receives answers.
                                if (ci.output != null && ci.socket.isConnected() && (where != -2 || canProcess(ci, where))) {
                                    m = 10;
                                    if (sendRaw(ci.output, ci.reader, data, dataLen)) {
                                        ok = true;
                                        sentCount++;
                                        ci.bytesIn++;
                                    }
                                    m = 820001;
                                    if (ci.output == outputStream) {
                                        sentMain = true;
                                    }
                                    m = 82;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (!running && !api.terminating && api != null && api.logLevel >= 5 && !ok) {
                            String msg;
                            if ((msg = t.toString()) != null) {
                                logWpapi(3, "WARNING on wpapi send b inner (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                            } else {
                                logWpapi(3, "WARNING on wpapi send b inner (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                            }
                        }
                    }

                }
                m = 11;
                // Fallback: a sender that was not reached, and is not the shared accumulator built
                // with id -1, is tried on outputStream with the shared WebSocket channel.
                if (outputStream != null && !sentMain && sender != null && sender.id != -1 && (where != -2 || canProcess(sender, where))) {
                    m = 712;
                    if (sendRaw(outputStream, connection, data, dataLen)) {

                        ok = true;
                        sentCount++;
                        if (sender != null) {
                            sender.bytesIn++;
                        }
                    }
                }

                m = 13;
                if (!ok && api.logLevel >= 5 && (active || !PhoneEngine.bytesToString(data, dataLen).contains("LOG,"))) {
                    m = 14;
                    if (active) {
                        logWpapi(5, "EVENT, wpapi (warn) no client socket (yet) " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                    } else {
                        if (api.logLevel >= 8) {
                            logWpapi(8, "EVENT, wpapi (warn) no client socket (yet) " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                        }
                    }
                    active = false;
                }
                return ok;
            }

            // Stopped or no channel open: at most one log line, governed by keepAlive, names the
            // reason (stopped, within 5000 of startTime, or not started). Every branch returns
            // false.
            if (api.logLevel >= 5 && (keepAlive || !PhoneEngine.bytesToString(data, dataLen).contains("LOG,"))) {
                keepAlive = false;
                if (running) {
                    logWpapi(5, "EVENT, wpapi not sending on terminated " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                    return false;
                }
                if (startTime != 0L && PhoneEngine.tickCount() - startTime < 5000L) {
                    logWpapi(5, "EVENT, wpapi not sending on startup " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(checkMode) + " " + PhoneEngine.bytesToString(data, dataLen));
                    return false;
                }
                logWpapi(5, "EVENT, wpapi not sending on not running " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(checkMode) + " " + PhoneEngine.bytesToString(data, dataLen));
            }
            return false;

        } catch (Throwable t) {
            if (!running && !api.terminating && api != null && api.logLevel >= 5) {
                if (!ok) {
                    String msg;
                    if ((msg = t.toString()) != null) {
                        logWpapi(3, "ERROR on wpapi send b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                    } else {
                        logWpapi(3, "ERROR on wpapi send b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Bridges the wpapi text protocol to sockets. Listeners of kind 2 and 4 accept connections and
     * kind 1 dials out to apiDestination. Each connection is read as plain text or as a WebSocket, decided
     * from its first bytes, and notifications that could not be delivered are replayed by
     * resendCached.
     */

  final boolean resendCached(ConnectionInfo client, int kind, int code)
  {
    // Replays what could not be delivered: optional START notices first, then the engine's cached
    // notifications. Both are broadcast through sendToClients with where -2, so only clients
    // accepted by canProcess receive them. The cache is emptied after the attempt whether or not
    // it was delivered. code is only logged. Returns true if anything was sent, and then clears
    // enabled.
    try
    {
      if (this.running)
      {
        return false;
      }
      if (this.api.wpapiMode <= 0)
      {
        return false;
      }
      if (!canProcess(client, kind))
      {
        return false;
      }

      // Without UDP, a client also needs a finished classification: connectionKind -1 or 1 gets
      // nothing, a WebSocket must be in state 2 and, once upgraded, must have traffic, and
      // readyState must be above 0. A null client is refused only when an upgraded WebSocket has
      // seen no traffic at all.
      if ((kind != 3) && (this.lastStatus <= 0))
      {
        if (client != null)
        {
          if (this.connectionKind < 0)
          {
            return false;
          }
          if (this.connectionKind == 1)
          {
            return false;
          }
          if ((client.reader != null) && (client.reader.state != 2))
          {
            return false;
          }
          if ((client.reader != null) && (this.connectionKind > 1) && (client.bytesOut <= 0) && (client.bytesIn <= 0))
          {
            return false;
          }
          if ((client.wsExpected > 0) && (client.reader == null))
          {
            return false;
          }
          if (client.readyState <= 0)
          {
            return false;
          }
        }
        else if ((this.connectionKind > 1) && (this.receivedCount <= 0) && (this.sentCount <= 0))
        {
          return false;
        }
      }

      if (this.api.traceLevel >= 5)
      {
        int cachedLength = -1;
        if (this.api.cachedNotifications != null)
        {
          cachedLength = this.api.cachedNotifications.length();
        }

        if (client != null)
        {
          logWpapi(5, new StringBuilder().append("EVENT,resending cached notifications ").append(client.reader == null ? "tcp" : "websocket").append(" len ").append(PhoneEngine.formatNumber(cachedLength)).append(" from: ").append(PhoneEngine.formatNumber(kind)).append(" code: ").append(PhoneEngine.formatNumber(code)).append(" rec: ").append(PhoneEngine.formatNumber(this.receivedCount)).append(" sent: ").append(PhoneEngine.formatNumber(this.sentCount)).toString());
        }
        else
        {
          logWpapi(5, new StringBuilder().append("EVENT,resending cached notifications len ").append(PhoneEngine.formatNumber(cachedLength)).append(" from: ").append(PhoneEngine.formatNumber(kind)).append(" code: ").append(PhoneEngine.formatNumber(code)).append(" rec: ").append(PhoneEngine.formatNumber(this.receivedCount)).append(" sent: ").append(PhoneEngine.formatNumber(this.sentCount)).toString());
        }
      }

      // The START notices form one block that goes out before the backlog and in a separate write.
      StringBuilder builder = new StringBuilder();
      if ((this.api != null) && (this.api.notifyApiStart))
      {
        builder.append("WPNOTIFICATION,START,api,NEOL \r\n");
      }
      if ((this.api != null) && (this.api.sipNotifyMode >= 2))
      {
        builder.append("WPNOTIFICATION,START,sip,NEOL \r\n");
      }

      boolean resent = false;
      if (builder.length() > 0)
      {
        byte[] bytes = PhoneEngine.toBytes(builder.toString());
        if (sendToClients(null, -2, bytes, bytes.length))
        {
          resent = true;
          this.enabled = false;
        }
      }

      // The cache is cleared right after this attempt, even when sendToClients returned false.
      if ((this.api.cachedNotifications != null) && (this.api.cachedNotifications.length() > 0))
      {
        if (this.api.traceLevel >= 5)
        {
          logWpapi(5, new StringBuilder().append("EVENT,resending cached notifications inner ").append(PhoneEngine.formatNumber(this.api.cachedNotifications.length())).toString());
        }

        byte[] bytes = PhoneEngine.toBytes(this.api.cachedNotifications.toString());
        if (sendToClients(null, -2, bytes, bytes.length))
        {
          resent = true;
        }
        this.api.cachedNotifications = null;
      }

      // A status refresh follows a successful replay only when a status was produced less than
      // 11000 ago, a call is active or the engine reports that one is needed.
      if ((resent) && (this.api != null) && (this.api.mainWindow != null) && ((PhoneEngine.tickCount() - this.api.lastStatusTime < 11000L) || (this.api.hasActiveCall()) || (this.api.needsStatusUpdate())))
      {
        this.api.mainWindow.TriggetSTATUS();
      }

      if (resent)
      {
        this.enabled = false;
      }
      return resent;
    }
    catch (Throwable e)
    {
      logWpapi(3, new StringBuilder().append("ERROR on wpapi FirstResend ").append(e.toString()).toString());
      this.enabled = false;
      return false;
    }
  }

  /**
   * Entry point for outgoing text. When delivery fails for a client that canProcess accepts, the
   * text is cached on the engine (unless noCache) and the backlog is marked for replay. When
   * delivery succeeds and a replay is pending, the backlog is replayed and this text is sent once
   * more, so it also follows the backlog. Returns whether the first delivery succeeded.
   */
  public final boolean send(ConnectionInfo client, int kind, String text, boolean noCache)
  {
    boolean sent = false;

    try
    {
      if ((this.running) || (text == null) || (text.length() <= 0))
      {
        return false;
      }

      byte[] bytes = PhoneEngine.toBytes(text);
      if ((!(sent = sendToClients(client, kind, bytes, bytes.length))) && (!this.running) && (canProcess(client, kind)))
      {
        // keep the message so it can be delivered once a client is connected again
        if (!noCache)
        {
          if (this.api.cachedNotifications == null)
          {
            this.api.cachedNotifications = new StringBuilder();
          }
          // The cache is capped by emptying it: once it holds more than 90000 characters,
          // everything earlier is dropped. Example: 90010 cached characters plus a failed
          // 50-character notification leave only those 50 characters, plus CRLF if missing.
          if (this.api.cachedNotifications.length() > 90000)
          {
            this.api.cachedNotifications.setLength(0);
          }
          this.api.cachedNotifications.append(text);
          // Every cached entry ends with a line break, so entries stay separate when the whole
          // cache is replayed as one block.
          if (text.charAt(text.length() - 1) != '\n')
          {
            this.api.cachedNotifications.append('\r');
            this.api.cachedNotifications.append('\n');
          }
        }

        // Failure resets the traffic counters, so for a null client resendCached waits until an
        // upgraded WebSocket shows traffic again.
        this.enabled = true;
        this.sentCount = 0;
        this.receivedCount = 0;
        this.chunkCount = 0;
      }
      else if (sent)
      {
        this.sentCount++;
        if (client != null)
        {
          client.bytesIn++;
        }

        if ((this.enabled) && (resendCached(client, kind, 1)))
        {
          this.enabled = false;
          byte[] again = PhoneEngine.toBytes(text);
          sendToClients(client, kind, again, again.length);
        }
      }
    }
    catch (Throwable e)
    {
      if ((!this.running) && (!this.api.shuttingDown))
      {
        logWpapi(3, new StringBuilder().append("ERROR on wpapi send a ").append(e.toString()).toString());
      }
    }

    return sent;
  }

  /**
   * Unlinks clients from the list: the given one by identity, or, with a null client, every entry
   * whose id equals kind (0 or -2 mean all). Null entries are pruned along the way. Only a named
   * client is closed, and only when close is true: the close frame goes first while the stream is
   * open, then its WebSocket, task, input, output and socket. connection, outputStream or
   * clientSocket are cleared when they refer to the closed objects. A named client ends the search
   * once found.
   */
  private void removeClient(ConnectionInfo client, boolean close, int kind)
  {
    try
    {
      if (this.clients == null)
      {
        return;
      }

      synchronized (this.clients)
      {
      Iterator iterator = this.clients.iterator();
      while (iterator.hasNext())
      {
        ConnectionInfo current;
        if ((current = (ConnectionInfo) iterator.next()) == null)
        {
          iterator.remove();
          continue;
        }

        if (((client != null) && (current == client)) || ((client == null) && ((current.id == kind) || (kind == 0) || (kind == -2))))
        {
          if ((close) && (client != null))
          {
            if (client.output != null)
            {
              try
              {
                closeWebSocket(client.output, client.reader);
              }
              catch (Throwable throwable) {}
            }

            if (client.reader != null)
            {
              try
              {
                client.reader.closeSocket();
                if (client.reader == this.connection)
                {
                  this.connection = null;
                }
              }
              catch (Throwable throwable) {}
            }

            if (client.task != null)
            {
              try
              {
                client.task.Terminate();
              }
              catch (Throwable throwable) {}
            }

            if (client.input != null)
            {
              try
              {
                client.input.close();
              }
              catch (Throwable throwable) {}
            }

            if (client.output != null)
            {
              try
              {
                client.output.close();
                if (client.output == this.outputStream)
                {
                  this.outputStream = null;
                }
              }
              catch (Throwable throwable) {}
            }

            if (client.socket != null)
            {
              try
              {
                client.socket.close();
                if (client.socket == this.clientSocket)
                {
                  this.clientSocket = null;
                }
              }
              catch (Throwable throwable) {}
            }
          }

          try
          {
            iterator.remove();
          }
          catch (Throwable throwable) {}

          if (client != null)
          {
            break;
          }
        }
      }
      }
    }
    catch (Throwable throwable) {}

    // Removing everything also discards the list object; handleClient creates a new one for the
    // next client.
    if ((client == null) && ((kind == 0) || (kind == -2)))
    {
      try
      {
        this.clients.clear();
      }
      catch (Throwable throwable) {}
      this.clients = null;
    }
  }

  /**
   * Serves one TCP connection on the calling thread until the peer closes it, a read fails or the
   * service stops. Bytes collect in a 21024-byte buffer. The first bytes decide between plain text
   * (including plain HTTP) and WebSocket, and each decoded chunk goes to processReceived. kind is
   * the channel: 2 TCP, 4 TLS, 1 outgoing. On exit the client is unlinked, its streams are closed,
   * and a pending service restart is carried out. Returns true if any data was read.
   */
  public final boolean handleClient(MAsyncTask task, int kind, Socket socket)
  {
    boolean connected = false;
    InputStream in = null;
    OutputStream out = null;
    ConnectionInfo client = null;
    WebSocketChannel ws = null;
    int wsMode = -1;
    int stage = 0;

    try
    {
      stage = 13;

      // The first connection per transport is recorded as level 1 in the engine's settings;
      // processCommandExtern records level 2 later, on the first good answer.
      if (kind == 4)
      {
        if (this.tlsConnected <= 0)
        {
          this.tlsConnected = 1;
          if (this.tlsConnectMode <= 0)
          {
            this.tlsConnectMode = 1;
            this.api.recordCertEvent("tlscert_wsapitlsconnect", this.tlsConnectMode);
          }
        }
      }
      else if (this.nonTlsConnected <= 0)
      {
        this.nonTlsConnected = 1;
        if (this.nonTlsConnectMode <= 0)
        {
          this.nonTlsConnectMode = 1;
          this.api.recordCertEvent("tlscert_wsapinontlsconnect", this.nonTlsConnectMode);
        }
      }

      if (socket == null)
      {
        stage = 12;
        if (this.api.debugLevel >= 7)
        {
          logWpapi(7, "EVENT,wpapi no tcp client was connected");
        }
        return false;
      }

      stage = 131;

      if (!socket.isConnected())
      {
        stage = 14;
        if (this.api.debugLevel >= 7)
        {
          logWpapi(7, "EVENT,wpapi new tcp client is already disconnected");
        }
        return false;
      }

      try
      {
        // TCP_NODELAY turns off Nagle's algorithm, so short replies are sent at once instead of
        // waiting to be merged with later data.
        if (this.api.nodelay != 0)
        {
          socket.setTcpNoDelay(true);
        }
      }
      catch (Throwable throwable) {}

      stage = 15;
      in = socket.getInputStream();
      stage = 16;
      out = socket.getOutputStream();
      stage = 17;

      if ((in == null) || (out == null))
      {
        if (this.api.debugLevel >= 7)
        {
          logWpapi(7, "EVENT,wpapi cannot get stream for new tcp client");
        }

        if (in != null)
        {
          try
          {
            in.close();
            in = null;
          }
          catch (Throwable throwable) {}
        }

        if (out != null)
        {
          try
          {
            out.close();
            out = null;
          }
          catch (Throwable throwable) {}
        }

        if (socket != null)
        {
          try
          {
            socket.close();
            socket = null;
          }
          catch (Throwable throwable) {}
        }

        return false;
      }

      stage = 18;
      if (this.api.debugLevel >= 5)
      {
        logWpapi(5, new StringBuilder().append("EVENT,wpapi tcp client connected from ").append(socket.getRemoteSocketAddress().toString()).append(" to sock ").append(PhoneEngine.formatNumber(kind)).toString());
      }

      // The client joins the shared list, so sendToClients can push notifications to it, and its
      // stream becomes the fallback stream.
      client = new ConnectionInfo(kind, task, socket, in, out);
      this.outputStream = out;
      if ((this.clients == null) || (this.clients.size() < 0))
      {
        this.sentCount = 0;
        this.receivedCount = 0;
        this.chunkCount = 0;
      }

      ConnectionInfo tempClient = client;
      ApiListener api = this;

      try
      {
        if (api.clients == null)
        {
          api.clients = Collections.synchronizedList(new LinkedList<>());
        }
        api.clients.add(tempClient);
      }
      catch (Throwable throwable)
      {
      }

      // attempts 1 marks the first connection of this instance and 2 any later one; the first
      // command then turns it into the session decision in processCommand.
      if (this.attempts == 0)
      {
        this.attempts = 1;
        this.sentCount = 0;
        this.receivedCount = 0;
        this.chunkCount = 0;
        stage = 19;
      }
      else
      {
        this.attempts = 2;
      }

      int offset = 0;
      // Each read asks for at most 19980 - offset bytes, so data still waiting for processing can
      // collect up to 19980 bytes.
      byte[] buf = new byte[21024];
      stage = 300;

      while ((!this.running) && (this.api != null) && (!this.api.shuttingDown))
      {
        stage = 301;

        if ((in == null) || (out == null))
        {
          stage = 233;
          if (this.api.debugLevel >= 5)
          {
            logWpapi(5, "EVENT,wpapi no sock input output");
          }
          break;
        }

        stage = 302;

        if (!socket.isConnected())
        {
          if (this.api.debugLevel >= 5)
          {
            logWpapi(7, "EVENT,wpapi tcp client disconnect detected");
          }
          break;
        }

        stage = 303;

        // With fewer than 20 free bytes left, the buffered data is discarded and reading starts
        // again at position 0. Example: offset 19970 leaves 10 free bytes, so offset becomes 0.
        int free = 19980 - offset;
        if (free < 20)
        {
          offset = 0;
        }

        stage = 304;
        int bytesRead = in.read(buf, offset, 19980 - offset);

        // -1 is end of stream: the peer has closed its side.
        if (bytesRead == -1)
        {
          stage = 23;
          logWpapi(5, "EVENT,wpapi disconnect detected: eof read");
          break;
        }

        if ((bytesRead > 20000) && (bytesRead < 20400))
        {
          bytesRead = 19980;
        }

        // A zero or out-of-range count discards whatever is buffered and reads again.
        if ((bytesRead <= 0) || (bytesRead > 20000))
        {
          logWpapi(5, new StringBuilder().append("EVENT,readlen problem a ").append(PhoneEngine.formatNumber(bytesRead)).append(" ").append(PhoneEngine.formatNumber(offset)).toString());
          offset = 0;
          continue;
        }

        offset += bytesRead;
        if ((offset > 20000) && (offset < 20400))
        {
          offset = 19980;
        }

        if ((offset <= 0) || (offset > 20000))
        {
          logWpapi(5, new StringBuilder().append("EVENT,readlen problem b ").append(PhoneEngine.formatNumber(bytesRead)).append(" ").append(PhoneEngine.formatNumber(offset)).toString());
          offset = 0;
          continue;
        }

        // The whole buffered range is converted, not only this read, because an incomplete HTTP
        // upgrade request stays in buf across reads.
        String data = PhoneEngine.bytesToText(buf, offset);
        connected = true;
        this.outputStream = out;

        // Receiving data raises this channel's counter to 2, which makes it the channel with data
        // for closeConnections, closeClients and sendToClients.
        if (kind == 2)
        {
          this.retryCount = 2;
        }
        else if (kind == 4)
        {
          this.errorCount = 2;
        }
        else if (kind == 1)
        {
          this.connecting = 2;
        }

        // Already known as plain text, or in outgoing-connect mode: the text goes straight to
        // processReceived, which keeps any incomplete part in client.label. checkMode is 1
        // whenever an outgoing destination is configured, and this then applies to the listeners'
        // connections as well.
        if ((wsMode == 0) || (this.checkMode == 1))
        {
          if ((PhoneEngine.verboseLevel > 0) && (this.api.debugLevel >= 7))
          {
            logWpapi(7, new StringBuilder().append("EVENT, not check websocket ").append(PhoneEngine.formatNumber(wsMode)).append(" ").append(PhoneEngine.formatNumber(this.checkMode)).toString());
          }

          processReceived(client, kind, data);
          offset = 0;
          continue;
        }

        // Detection reads client.label plus this data, because a start shorter than 4 characters
        // is passed on undecided and then waits in label. Example: a first read of GE stays
        // undecided and goes to processReceived; when T / HTTP/1.1 follows, label plus data begins
        // with GET and detection continues.
        if (wsMode < 0)
        {
          String sock_buffer = new StringBuilder().append(client.label).append(data).toString();
          if ((PhoneEngine.verboseLevel > 0) && (this.api.debugLevel >= 7))
          {
            logWpapi(7, new StringBuilder().append("EVENT, check websocket ").append(PhoneEngine.formatNumber(wsMode)).append(" ").append(PhoneEngine.formatNumber(this.checkMode)).append(":\r\n").append(sock_buffer).toString());
          }

          if (sock_buffer.indexOf("GET ") != 0)
          {
            if (sock_buffer.length() >= 4)
            {
              wsMode = 0;
              if (this.connectionKind < 0)
              {
                this.connectionKind = 0;
              }
            }
          }
          else
          {
            // An HTTP request is inspected only once its header is complete; until then the bytes
            // stay in buf and offset keeps growing.
            if (sock_buffer.indexOf("\r\n\r\n") < 0)
            {
              if (this.api.debugLevel >= 5)
              {
                logWpapi(5, new StringBuilder().append("EVENT, waiting for http header eof ").append(PhoneEngine.formatNumber(offset)).toString());
              }
              continue;
            }

            // Only a header with the exact text Upgrade: websocket selects WebSocket mode; any
            // other complete GET request is handled as plain HTTP.
            if (sock_buffer.indexOf("Upgrade: websocket") > 0)
            {
              logWpapi(5, "EVENT, websocket detected");
              wsMode = 1;
              this.connectionKind = 1;
              // The new channel becomes both this client's reader and the shared connection used
              // for fallback writes.
              ws = new WebSocketChannel(this.api);
              client.reader = ws;
              this.connection = ws;
            }
            else
            {
              wsMode = 0;
              if (this.connectionKind < 0)
              {
                this.connectionKind = 0;
              }
            }
          }
        }

        if (wsMode > 0)
        {
          if ((ws != null) && (this.connection != ws))
          {
            this.connection = ws;
          }

          // Mode 1 feeds the parser the handshake text, including whatever waited in label, which
          // is then cleared. Mode 2 feeds it the raw frame bytes from buf.
          if (wsMode == 1)
          {
            byte[] rawBytes = PhoneEngine.encodeString(new StringBuilder().append(client.label).append(data).toString(), "UTF-8");
            client.label = "";
            offset = ws.processReceived(rawBytes, rawBytes.length);
          }
          else
          {
            offset = ws.processReceived(buf, offset);
          }

          // Replies produced by the parser are written straight to this socket, bypassing
          // sendToClients. The first such reply completes the upgrade by switching to mode 2 and
          // calling onConnected.
          if (ws.hasPendingOutput)
          {
            // Replies are taken and cleared before being written, so each one is sent once.
            // Replies produced in mode 2 also go out here.
            String pong = ws.takePendingOutput();
            ws.clearPendingOutput();

            byte[] pongBytes = PhoneEngine.stringToRawBytes(pong);
            if (this.api.debugLevel >= 5)
            {
              if (this.api.debugLevel >= 7)
              {
                logWpapi(7, new StringBuilder().append("EVENT, websocket send quick answer (").append(PhoneEngine.formatNumber(pong.length())).append("): ").append(pong).toString());
              }
              else
              {
                logWpapi(5, new StringBuilder().append("EVENT, websocket send quick answer ").append(PhoneEngine.formatNumber(pong.length())).toString());
              }
            }

            out.write(pongBytes, 0, pongBytes.length);

            if (wsMode == 1)
            {
              wsMode = 2;
              this.connectionKind = 2;
              ws.onConnected(20);
            }
          }

          // 0 means an incomplete frame. A negative result ends the connection. A positive value
          // is the number of bytes in buf that are decoded as the next request text.
          if (offset == 0)
          {
            if (this.api.debugLevel >= 7)
            {
              logWpapi(7, new StringBuilder().append("EVENT, websocket waiting for more data ").append(PhoneEngine.formatNumber(offset)).toString());
            }
            continue;
          }

          if (offset < 0)
          {
            if (this.api.debugLevel >= 5)
            {
              logWpapi(5, new StringBuilder().append("EVENT, websocket err ").append(PhoneEngine.formatNumber(offset)).toString());
            }
            break;
          }

          data = PhoneEngine.bytesToText(buf, offset);
        }

        processReceived(client, kind, data);
        offset = 0;
      }
    }
    catch (Throwable e)
    {
      if ((!this.running) && (!this.api.shuttingDown))
      {
        this.api.logError(3, new StringBuilder().append("wpapi TCPProcess (").append(PhoneEngine.formatNumber(stage)).append(")").toString(), e);
        // A failure on the TLS channel before either transport has produced a good answer asks the
        // engine, once per process, for fallback level 2. If the engine agrees, a restart is
        // flagged, and the block at the end of this method carries it out.
        if ((kind == 4) && (this.tlsConnected < 2) && (this.nonTlsConnected < 2) && (!initialized))
        {
          initialized = true;
          if (this.api.requestFallback(2))
          {
            this.api.restartWpapi = true;
          }
        }
      }
    }

    try
    {
      if ((this.api != null) && (this.api.debugLevel >= 7))
      {
        logWpapi(7, "EVENT,wpapi srv client socket terminated");
      }

      // Cleanup writes the close frame first while out is still open, then unlinks the client
      // without closing it there, and closes the streams and the socket here.
      closeWebSocket(out, ws);
      removeClient(client, false, -1);

      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Throwable throwable) {}
      }

      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (Throwable throwable) {}
      }

      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (Throwable throwable) {}
      }
    }
    catch (Throwable throwable) {}

    try
    {
      // When restartWpapi is set and restartDelay is 0, the engine's current service is terminated
      // and replaced by a new instance whose tasks start at once. The service replaced this way
      // may be this instance.
      if ((this.api.restartWpapi) && (this.api.restartDelay == 0L))
      {
        if (!this.running)
        {
          if ((!this.api.shuttingDown) && (this.api != null))
          {
            logWpapi(5, "EVENT,restarting wpapi from wpapi");
            this.api.restartService("wpapirestart");
            this.api.restartWpapi = false;

            if (this.api.apiServer != null)
            {
              this.api.apiServer.terminate();
              this.api.apiServer = null;
            }

            this.api.apiServer = new ApiListener(this.api);
            this.api.apiServer.startTasks();
          }
        }
      }
    }
    catch (Throwable throwable) {}

    return connected;
  }

  /**
   * Accept loop for kind 2 on tcpServerSocket. Any other kind accepts on tlsServerSocket. It continues
   * while not stopped and, for kinds 2 and 4, while the socket exists and retryCount or errorCount
   * respectively is above zero.
   */
  public final void runServer(int kind)
  {
    try
    {
      // The conditions are checked on every pass. closeConnections closes the socket and zeroes
      // the counter, so once the pending accept throws, this loop ends.
      while ((!this.running) && (this.api != null) && (!this.api.shuttingDown) &&
        ((kind != 2) || ((this.tcpServerSocket != null) && (this.retryCount > 0))) && ((kind != 4) || ((this.tlsServerSocket != null) && (this.errorCount > 0))))
      {
        try
        {
          Socket acceptedSocket;
          if (kind == 2)
          {
            acceptedSocket = this.tcpServerSocket.accept();
          }
          else
          {
            acceptedSocket = this.tlsServerSocket.accept();
          }

          // The same conditions are checked again after accept returns, so a connection accepted
          // while the listener was being closed gets no task.
          if ((acceptedSocket != null) && (!this.running) && (this.api != null) && (!this.api.shuttingDown) &&
            ((kind != 2) || ((this.tcpServerSocket != null) && (this.retryCount > 0))) && ((kind != 4) || ((this.tlsServerSocket != null) && (this.errorCount > 0))))
          {
            // Each accepted socket gets a new task created with id 26, the socket and the listener
            // kind; the field keeps only the newest task.
            this.acceptTask = new MAsyncTask(this.api, 26, acceptedSocket, kind);
          }
        }
        catch (Throwable e)
        {
          // After an accept failure, this listener's clients are dropped and the loop waits via
          // sleepFor(4) before accepting again. Full error details are logged while the engine's
          // errorReportCount is below 3, a short line after that.
          if ((!this.running) && (this.api != null) && (!this.api.shuttingDown) && (this.retryCount >= 0))
          {
            if (this.api.debugLevel >= 3)
            {
              if (this.api.errorReportCount < 3)
              {
                this.api.logError(4, new StringBuilder().append("(wpapi) RunTCPServer (").append(PhoneEngine.formatNumber(0)).append(")").toString(), e);
              }
              else
              {
                this.api.log(5, new StringBuilder().append("EVENT,ctch on (wpapi) RunTCPServer (").append(PhoneEngine.formatNumber(0)).append(")").toString());
              }
            }

            closeClients(kind, 9);
            PhoneEngine.sleepFor(4L);
          }
        }
      }
    }
    catch (Throwable e)
    {
      this.api.logError(4, new StringBuilder().append("(wpapi) RunTCPServerExtern (").append(PhoneEngine.formatNumber(0)).append(")").toString(), e);
    }

    // Whatever ended the loop, this listener is closed through closeConnections, which may widen
    // the close to every channel.
    closeConnections(kind, 2);
  }

  /**
   * Outbound loop: it dials apiDestination, serves the connection on this thread through handleClient,
   * and reconnects until stopped or until connecting goes negative.
   */
  public final void runClient()
  {
    // counter is the backoff step: each failed round passes counter * 10 to sleepFor and then
    // raises counter, up to 10; a round that read data resets it. Example: three failures in a row
    // pass 0, 10 and 20.
    int counter = 0;
    int stage = 0;

    try
    {
      // The loop goes on while connecting is not negative. Closing the outgoing channel only sets
      // it to 0, so this loop keeps reconnecting until a stop or an engine shutdown.
      while ((!this.running) && (this.api != null) && (!this.api.shuttingDown) && (this.connecting >= 0))
      {
        try
        {
          stage = 21;
          if (this.api.debugLevel >= 5)
          {
            logWpapi(5, new StringBuilder().append("EVENT,wpapi client reconnecting to ").append(this.api.apiDestination).toString());
          }

          // Each round first drops the previous outgoing client and closes its socket.
          closeClients(1, 13);

          // The destination is resolved first; extractHost gets 8445 and getPort gets the engine's
          // connectPort as defaults.
          String host = this.api.apiDestination;
          host = this.api.resolveHost(host, 0, false);
          host = this.api.extractHost(host, 8445, true);
          int port = this.api.getPort(this.api.apiDestination, this.api.connectPort);

          this.clientSocket = new Socket();
          this.clientSocket.connect(new InetSocketAddress(host, port));

          if ((this.clientSocket != null) && (this.clientSocket.isConnected()))
          {
            // The connection is served on this thread, so the next reconnect happens only after
            // handleClient returns.
            if (handleClient(null, 1, this.clientSocket))
            {
              counter = 0;
            }
            else
            {
              if (!this.running)
              {
                PhoneEngine.sleepFor(counter * 10);
              }
              counter++;
              if (counter > 10)
              {
                counter = 10;
              }
            }
          }
          else
          {
            if (this.api.debugLevel >= 5)
            {
              logWpapi(5, new StringBuilder().append("EVENT,wpapi client not connected to ").append(this.api.apiDestination).toString());
            }

            if (!this.running)
            {
              PhoneEngine.sleepFor(counter * 10);
            }
            counter++;
            if (counter > 10)
            {
              counter = 10;
            }
            closeClients(1, 14);
          }
        }
        catch (Throwable e)
        {
          if ((!this.running) && (this.api != null) && (!this.api.shuttingDown) && (this.connecting >= 0))
          {
            if (this.api.debugLevel >= 3)
            {
              if (this.api.errorReportCount < 3)
              {
                this.api.logError(4, new StringBuilder().append("(wpapi) RunTCPClient (").append(PhoneEngine.formatNumber(stage)).append(")").toString(), e);
              }
              else
              {
                this.api.log(5, new StringBuilder().append("EVENT,ctch on (wpapi) RunTCPClient (").append(PhoneEngine.formatNumber(stage)).append(")").toString());
              }
            }

            closeClients(1, 15);
            if (!this.running)
            {
              PhoneEngine.sleepFor(counter * 10);
            }
            counter++;
            if (counter > 10)
            {
              counter = 10;
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
      this.api.logError(4, new StringBuilder().append("(wpapi) RunTCPClientExtern (").append(PhoneEngine.formatNumber(stage)).append(")").toString(), e);
    }

    closeConnections(1, 4);
  }

    /**
     * Quarivia API channel: receives API requests (UDP and other transports),
     * extracts their parameters and formats the results sent back.
     */

    /** Runs the UDP API channel, receiving datagrams and dispatching commands until the API engine stops. */
    public final void runUdp() {
        // step is the stage marker printed with errors.
        int step = 0;
        try {
            // Set once before the loop and never refreshed, only cleared by the reset below.
            long lastUdpActivityAt = PhoneEngine.nowMillis();
            DatagramPacket packet = null;
            int rxErrors = 0;
            // lastStatus 0 after a close keeps this loop going; it ends on stop, on engine
            // shutdown or when lastStatus is negative.
            while (!running && api != null && !api.shuttingDown && lastStatus >= 0) {
                try {
                    step = 2;
                    // Nothing received within 30 seconds: reset the UDP transport once
                    if (lastStatus < 2 && lastUdpActivityAt != 0L && !PhoneEngine.playbackActive && !PhoneEngine.recording
                            && PhoneEngine.nowMillis() - lastUdpActivityAt > 30000L) {
                        // lastStatus stays below 2 until the first datagram arrives, so the
                        // transport is reset at most once: when nothing at all was received within
                        // 30 seconds of the loop starting and neither playback nor recording is
                        // active.
                        step = 201;
                        lastUdpActivityAt = 0L;
                        api.resetTransport("wpapi_udp");
                    }
                    if (packet == null) {
                        step = 202;
                        packet = new DatagramPacket(receiveBuffer, 19800);
                    } else {
                        // receive shrinks the packet's length to the size of the datagram it got,
                        // so data and length go back to 19800 before each call; otherwise a later,
                        // longer datagram would be cut to the earlier size.
                        step = 203;
                        packet.setData(receiveBuffer, 0, 19800);
                        packet.setLength(19800);
                    }
                    step = 3;
                    datagramSocket.receive(packet);
                    step = 4;
                    if (running) break;
                    if (packet == null) {
                        step = 5;
                        PhoneEngine.sleepBackoff(rxErrors);
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    // Datagrams reporting more than 40002 bytes or none at all are skipped with a
                    // growing pause. rxErrors, capped at 10, is passed to sleepBackoff and cleared
                    // after a good datagram.
                    if (packet.getLength() > 40002) {
                        step = 6;
                        PhoneEngine.sleepBackoff(rxErrors);
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    if (packet.getLength() <= 0) {
                        step = 7;
                        PhoneEngine.sleepBackoff(rxErrors);
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    step = 8;
                    String remoteHost = api.addressToString(packet.getAddress());
                    int remotePortNum = packet.getPort();
                    // Any datagram makes UDP the channel with data.
                    lastStatus = 2;
                    // A sender other than the current peer becomes the new peer if the engine
                    // allows its host. Its port is published to the engine and the cached backlog
                    // is replayed to it. Example: the first datagram from a new port replaces
                    // connectPort, and later datagrams are sent there.
                    if (remotePortNum > 2 && remoteHost.length() > 0 && (remotePortNum != connectPort || !remoteHost.equals(remoteAddress))
                            && api.isAllowedHost(remoteHost)) {
                        step = 9;
                        remoteAddress = remoteHost; connectPort = remotePortNum; api.remotePort = connectPort;
                        logWpapi(5, "EVENT, wpapiconnectport set to f " + PhoneEngine.formatInt(api.remotePort));
                        logWpapi(5, "EVENT,wpapi remote address set to " + api.formatAddress(remoteAddress, connectPort));
                        connected2 = true;
                        resendCached(null, 3, 2);
                    }
                    // Each datagram goes into the shared accumulator (null connection) with kind
                    // 3, which processCommandExtern always handles as raw text.
                    processReceived(null, 3, PhoneEngine.decodePacket(packet.getData(), packet.getLength()));
                    rxErrors = 0;
                } catch (Throwable ex) {
                    if (!running && api != null && !api.shuttingDown && lastStatus >= 0) {
                        if (api.logLevel >= 3) {
                            if (api.errorDetailLevel < 3) api.logError(4, "(wpapi) RunUDP (" + PhoneEngine.formatInt(step) + ")", ex);
                            else api.logMessage(5, "EVENT,ctch on (wpapi) RunUDP (" + PhoneEngine.formatInt(step) + ")");
                        }
                        // After a receive failure the UDP clients are dropped, and the loop backs
                        // off before trying again.
                        closeClients(3, 16);
                        PhoneEngine.sleepBackoff(1L);
                    }
                }
            }
        } catch (Throwable ex) { api.logError(4, "(wpapi) RunUDPExtern (" + PhoneEngine.formatInt(step) + ")", ex); }
        closeConnections(3, 5);
    }

    /** Starts the API tasks for each channel that is enabled. */
    public final void startTasks() {
        // Nothing starts once this instance has been stopped. startApi opens the channels only
        // when every counter is 0; each open channel then gets its task below.
        try { if (running) return; startTime = PhoneEngine.nowMillis();
            if (retryCount <= 0 && errorCount <= 0 && connecting <= 0 && lastStatus <= 0) { startApi(); }
            // The saved transport levels are loaded before the tasks start, so handleClient and
            // processCommandExtern compare against the persisted values.
            tlsConnectMode = api.getIntSetting("tlscert_wsapitlsconnect", tlsConnectMode); nonTlsConnectMode = api.getIntSetting("tlscert_wsapinontlsconnect", nonTlsConnectMode);
            if (lastStatus > 0) { udpTask = new MAsyncTask(api); udpTask.taskId = 25; udpTask.start(); }
            if (retryCount > 0) { sendTask = new MAsyncTask(api); sendTask.taskId = 22; sendTask.start(); }
            if (errorCount > 0) { receiveTask = new MAsyncTask(api); receiveTask.taskId = 23; receiveTask.start(); }
            if (connecting > 0) { heartbeatTask = new MAsyncTask(api); heartbeatTask.taskId = 24; heartbeatTask.start(); }
            // startTime 0 ends the startup quiet period of sendToClients.
            startTime = 0L; connected = true;
        } catch (Throwable ex) { api.logError(4, "(wpapi) runExExtern", ex); }
    }

    /** Whether a connection's data can be processed now. */
    private boolean canProcess(ConnectionInfo connection, int kind) {
        // Decides whether pushed data may go to this connection. UDP always may; without a
        // connection, isReady decides. A TCP connection needs a known connectionKind. A WebSocket
        // needs state 2 and may receive as soon as connectionKind is above 1. A connection whose
        // remotePort holds an HTTP mode (processCommandExtern stores it there) may not. A raw
        // connection needs at least one message in either direction.
        if (running) { return false; }
        if (kind == 3) { return true; }
        if (connection == null) return isReady();
        if (connectionKind < 0) return false;
        if (connection.reader != null && connection.reader.state != 2) return false;
        if (connection.reader != null && connectionKind > 1) return true;
        if (connection.remotePort > 0) return false;
        if (connection.bytesOut <= 0 && connection.bytesIn <= 0) return false;
        return true;
    }

    /** Whether a source without a connection is ready to be processed. */
    final boolean isReady() {
        // For the shared accumulator: ready when UDP is open or an upgraded WebSocket exists, not
        // ready once an HTTP request was seen, and ready otherwise (raw or still unknown).
        if (running) return false;
        if (lastStatus > 0) return true;
        if (connectionKind > 1) return true;
        if (httpVersion > 0) return false;
        return true;
    }

    /** Accumulates incoming text, then dispatches each complete command via processCommandExtern. */
    private void processReceived(ConnectionInfo connection, int kind, String text) { int step = 0; try {
            // Appends text to the connection's pending label and runs processCommandExtern as long
            // as it reports leftover input, at most 99 times. UDP input uses the shared
            // currentRequest as its holder. Example: two BOFCOMMAND…EOFCOMMAND blocks arriving in
            // one read are handled in two rounds of the loop.
            step = 1;
            if (text.length() <= 0) return;
            if (connection == null) {
                step = 2;
                if (currentRequest == null) currentRequest = new ConnectionInfo(-1, null, null, null, null);
                connection = currentRequest;
            }
            step = 3;
            connection.label += text;
            if (api.logLevel >= 5 && (api.logLevel >= 6 || (connection.label.indexOf("API_Poll") < 0 && connection.label.indexOf("API_GetNotifications") < 0 && connection.label.indexOf("API_HTTPKeepAlive") < 0))) {
                step = 4;
                logWpapi(6, "EVENT,wpapi receivedin (" + PhoneEngine.formatInt(connection.label.length()) + ") " + connection.label);
            }
            // Too short to hold a request: wait for more data
            if (connection.label.length() < 10 && checkMode != 3) {
                if (api.logLevel >= 5) { logWpapi(5, "EVENT,wpapi wait for more " + PhoneEngine.formatInt(connection.label.length()) + ": " + connection.label); }
                return;
            }
            if (!connected2) { connected2 = true; }
            // Counted only once the label is long enough; bytesOut on a connection counts its
            // inputs, which canProcess and resendCached take as proof of traffic.
            if (connection != null) { receivedCount++; connection.bytesOut++; }
            // sessionState moves from 1 to 2 on the first usable input; processCommandExtern moves
            // it back to 1 when it detects a new browser session.
            if (api.sessionState == 1) { api.sessionState = 2; }
            step = 5;
            if (api.pendingState < 0) { boolean debugFlag = PhoneEngine.debugFlag; }
            step = 8;
            // processCommandExtern returns true only when text after an EOFCOMMAND was kept for
            // another round; the loop also stops once the label is empty.
            for (int attempt = 0; attempt < 99 && processCommandExtern(connection, kind); attempt++) {
                if (connection.label.length() <= 0) return;
            }
    } catch (Throwable ex) { api.logError(4, "(wpapi) ProcessReceived (" + PhoneEngine.formatInt(step) + ")", ex); } }

    /** Extracts a named parameter from text using fallback marker strategies
     *  (XML tags, JSON, query strings, HTTP headers), caching param1/param2. */
    private String getParamEx(String input, String name) { String result = ""; try {
        // Searches the raw request for one parameter by trying marker pairs in a fixed order and
        // keeping the first non-empty match: XML element, name> up to <, JSON string, query forms
        // after &, / or ?, a form field attribute, name= up to & or CR, a name: header, then the
        // same forms ended by a space. The match is then trimmed of an HTTP/ tail, quotes and a
        // final semicolon, CRLF tokens become line breaks, and normalizeValue is applied.
        String paramName = name.trim().toLowerCase(PhoneEngine.locale);
        // BOFLINE markers are removed first so they do not end up inside a value. A second removal
        // happens when the text starts with function= and still holds one, unless function itself
        // is being looked up.
        if (input.contains("BOFLINE")) {
            input = api.removeMarker(input, "BOFLINE", true);
            if (!paramName.equalsIgnoreCase("function") && input.indexOf("function=") == 0 && input.contains("BOFLINE"))
                input = api.removeMarker(input, "BOFLINE", true);
        }
        if (paramName.length() <= 0) return result;
        if (result.length() <= 0) result = api.extractValue(input, "<" + paramName + ">", "</" + paramName + ">", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ">", "<", false);
        if (result.length() <= 0) result = api.extractValue(input, "\"" + paramName + "\":\"", "\"", false);
        if (result.length() <= 0) result = api.extractValue(input, "&" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "/" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "?" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "&" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, "name=\"" + paramName + "\" value=\"", "\"", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", "\r", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ":", "\r", false);
        if (result.length() <= 0) result = api.extractValue(input, "?" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, "/" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ":", " ", false);
        // A value read from a request line may still carry the protocol part; cutting at " HTTP/"
        // removes it. Example: 2 HTTP/1.1 becomes 2.
        if (result.indexOf(" HTTP/") >= 0) { result = result.substring(0, result.indexOf(" HTTP/")); }
        if (result.indexOf("CRLF") >= 0) { result = api.replaceToken(result, "CRLF", "\r\n", true); }
        result = result.trim();
        if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"') {
            result = result.substring(1, result.length() - 1); result = result.trim();
        }
        if (result.length() > 1 && result.charAt(0) == '\'' && result.charAt(result.length() - 1) == '\'') {
            result = result.substring(1, result.length() - 1); result = result.trim();
        }
        if (result.length() > 0 && result.charAt(result.length() - 1) == ';') {
            result = result.substring(0, result.length() - 1); result = result.trim();
        }
        result = api.normalizeValue(result);
        // Values found for positions 1 and 2 fill firstParam or secondParam when these are still
        // empty.
        if (result.length() > 0 && (!paramName.equalsIgnoreCase("function"))) { // cache the first two parameters
            if (paramIndex == 1 && firstParam.length() <= 0) firstParam = result;
            if (paramIndex == 2 && secondParam.length() <= 0) secondParam = result; return result;
        } if (result.length() > 0) {
            if (result.length() > 0 && paramName.equalsIgnoreCase("function") && api.logLevel >= 5 && functionName.length() > 0
                    && (!result.equalsIgnoreCase(functionName)))
                { logWpapi(5, "EVENT,cached function does not match: " + result + " / " + functionName); }
            return result;
        } if (paramName.equalsIgnoreCase("function")) { return functionName;
        } if (paramIndex == 1 && firstParam.length() > 0) { return firstParam;
        } if (paramIndex != 2 || secondParam.length() <= 0) { return result;
        } return secondParam;
    } catch (Throwable ex) { api.logError(4, "(wpapi) GetParamEx", ex); return result; } }

    /** Gets a parameter from the parsed parameter map or the request text, falling
     *  back to positional paramN names and the cached first/second parameters.
     *  Surrounding quotes are removed. */
    private String getParam(final String bufIn, String name, final String defaultIn) {
        // Resolves one parameter: the named value from params, then the positional paramN for the
        // current index, then a text search by name, then extcmd_ naming for function, then a text
        // search for paramN, then firstParam or secondParam. Quotes are stripped, resolveValue is
        // applied and undefined counts as empty; an empty result gives defaultIn. Example: for
        // API_Call,2,100, line finds no line key and takes param1 = 2, and the next lookup, peer,
        // takes param2 = 100.
        String result = "";
        if (name == null) name = "";
        String paramName = name.trim().toLowerCase(PhoneEngine.locale);
        // function resets the position and every other lookup advances it, even when the name is
        // then found directly.
        if (paramName.equalsIgnoreCase("function")) paramIndex = 0;
        else paramIndex++;
        if (paramName.length() > 0 && params != null && !params.isEmpty()) result = params.get(paramName);
        if ((result == null || result.length() <= 0) && params != null && !params.isEmpty()) result = params.get("param" + PhoneEngine.formatInt(paramIndex));
        if ((result == null || result.length() <= 0) && paramName.length() > 0) result = getParamEx(bufIn, paramName);
        // A request carrying only extcmd_name=... gets extcmd_name as its function. Example:
        // extcmd_savedata=notes gives extcmd_savedata.
        if ((result == null || result.length() <= 0) && paramName.length() > 0 && paramName.equals("function") && bufIn.contains("extcmd_")) {
            result = api.extractValue(bufIn, "extcmd_", "=", false).trim(); if (result.length() > 0) result = "extcmd_" + result; }
        if (result == null || result.length() <= 0) result = getParamEx(bufIn, "param" + PhoneEngine.formatInt(paramIndex));
        if (result == null || result.length() <= 0) { if (paramIndex == 1 && firstParam.length() > 0) { return firstParam; } if (paramIndex == 2 && secondParam.length() > 0) { return secondParam; } }
        if (result != null && result.length() > 0) {
            result = result.trim(); if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
                result = result.substring(1, result.length() - 1).trim(); if (result.length() > 1 && result.charAt(0) == '\'' && result.charAt(result.length() - 1) == '\'')
                result = result.substring(1, result.length() - 1).trim(); if (result == null || result.length() <= 0) return defaultIn;
            result = api.resolveValue(result, result); if (result.equalsIgnoreCase("undefined")) result = ""; return result;
        } else return defaultIn;
    }

    /** getParam parsed as an integer, returning defaultValue when missing or, for "line", out of range. */
    private int getIntParam(final String buf, final String name, final int defaultValue) {
        // Example with maxLines 4: line=9 is outside -3..5 and gives the default -1, while
        // volume=80 comes back as 80.
        String stringValue = getParam(buf, name, "");
        if (stringValue.length() <= 0) return defaultValue;
        final int result = PhoneEngine.parseIntValue(stringValue, defaultValue);
        // A value is accepted if it lies in -3..maxLines+1 or equals the default. Outside
        // that range only "line" falls back to the default; other names return the value
        // unchanged.
        if (result >= -3 && result <= api.maxLines + 1 || result == defaultValue) return result;
        if (name.equalsIgnoreCase("line")) return defaultValue; return result;
    }

    /** getParam parsed as a boolean, defaulting to defaultValue when missing. */
    private boolean getBoolParam(final String buf, final String name, final boolean defaultValue) {
        // An empty value is left to parseBoolValue, which receives defaultValue as its fallback.
        final String stringValue = getParam(buf, name, ""); return PhoneEngine.parseBoolValue(stringValue, defaultValue);
    }

    /** getParam decoded into a byte array, or null if missing. */
    private byte[] getBytesParam(final String buf, final String name) {
        // A missing or empty value gives null; otherwise decodeBytes turns the text into bytes.
        final String stringValue = getParam(buf, name, ""); if (stringValue.length() <= 0) return null; return PhoneEngine.decodeBytes(stringValue);
    }

    /** Formats a result for the API response, adding the request context (api/param1/param2) in api mode. */
    private String buildResultLog(final String apiName, final String logMessage) {
        // Plain format returns the result unchanged. Otherwise the first two positional values are
        // cut to 100 characters and at their first CR, then wrapped together with the function
        // name. Example: API_GetParameter with param1 loglevel and result 5 gives
        // APIREQUEST:API_GetParameterRPARAM1:loglevelRPARAM2:APIRESULT:5.
        if (commandMode == 0 && apiMode != 1) { return logMessage; }
        String logParam1 = firstParam; if (logParam1.length() > 100) logParam1 = firstParam.substring(0, 100);
        if (logParam1.indexOf('\r') >= 0) logParam1 = logParam1.substring(0, logParam1.indexOf('\r')); String logParam2 = secondParam;
        if (logParam2.length() > 100) logParam2 = secondParam.substring(0, 100); if (logParam2.indexOf('\r') >= 0) logParam2 = logParam2.substring(0, logParam2.indexOf('\r'));
        return "APIREQUEST:" + apiName + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:" + logMessage;
    }

    /** Builds an "OK/ERROR/APIREQUEST" result line for API commands that succeed or fail. */
    private String buildResultMessage(final String apiName, final boolean success) {
        // In plain format: OK ... succeed or ERROR ... failed, with the first value up to its
        // first comma, plus the second value, in brackets. Example: API_Hangup with firstParam 2
        // and no secondParam gives OK: API_Hangup succeed (2). Otherwise the APIREQUEST line ends
        // in APIRESULT:true or APIRESULT:false. firstParam is cut to 120 characters only when it
        // is longer than 140.
        String displayParam1 = firstParam; if (displayParam1.length() > 140) displayParam1 = firstParam.substring(0, 120);
        if (displayParam1.indexOf('\r') >= 0) displayParam1 = displayParam1.substring(0, displayParam1.indexOf('\r')); String displayParam2 = secondParam;
        if (displayParam2.length() > 100) displayParam2 = secondParam.substring(0, 100); if (displayParam2.indexOf('\r') >= 0) displayParam2 = displayParam2.substring(0, displayParam2.indexOf('\r'));
        if (commandMode == 0 && apiMode != 1) { String errorDetails = ""; if (displayParam1.length() > 0) {
                String details = " (" + displayParam1; if (details.indexOf(',') >= 0) details = details.substring(0, details.indexOf(','));
                if (displayParam2.length() > 0) details = details + "," + displayParam2; errorDetails = details + ")"; }
            if (success) { return "OK: " + apiName + " succeed" + errorDetails; } else return "ERROR: " + apiName + " failed" + errorDetails;
        } else if (!success) return "APIREQUEST:" + apiName + "RPARAM1:" + displayParam1 + "RPARAM2:" + displayParam2 + "APIRESULT:false"; else return "APIREQUEST:" + apiName + "RPARAM1:" + displayParam1 + "RPARAM2:" + displayParam2 + "APIRESULT:true";
    }

    /** The result line of an API command whose result is a success flag. */
    private String buildCodeMessage(final String apiName, final boolean success) {
        // Boolean results use the OK/ERROR form of buildResultMessage under the same name as the
        // numeric overload.
        return buildResultMessage(apiName, success);
    }

    /** Builds a result code string for the API response, or an APIREQUEST/RPARAM/APIRESULT line in api mode. */
    private String buildCodeMessage(final String apiName, final int code) {
        // Plain format gives only the number as text, for example -3. Otherwise the APIREQUEST
        // line carries the code as APIRESULT.
        if (commandMode == 0 && apiMode != 1) { return PhoneEngine.formatInt(code); }
        String codeParam1 = firstParam; if (codeParam1.length() > 140) codeParam1 = firstParam.substring(0, 120);
        if (codeParam1.indexOf('\r') >= 0) codeParam1 = codeParam1.substring(0, codeParam1.indexOf('\r')); String codeParam2 = secondParam;
        if (codeParam2.length() > 100) codeParam2 = secondParam.substring(0, 100); if (codeParam2.indexOf('\r') >= 0) codeParam2 = codeParam2.substring(0, codeParam2.indexOf('\r'));
        return "APIREQUEST:" + apiName + "RPARAM1:" + codeParam1 + "RPARAM2:" + codeParam2 + "APIRESULT:" + PhoneEngine.formatInt(code);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ApiListener: incoming API/WebSocket handling
    ////////////////////////////////////////////////////////////////////////////////


    // Extern command processing over HTTP, SOAP, WebSocket or raw connections
    private boolean processCommandExtern(ConnectionInfo info, final int switchTo) {

        // Step marker reported on failure
        int dummy = 0;
        // Takes one complete request from info.label, works out its framing (raw line, HTTP
        // request, WebSocket message or BOFCOMMAND block) and its parameters, runs it through
        // processCommand and sends the answer back in the matching wrapper. A label that is not
        // complete yet is left in place and false is returned. Returns true only when text after
        // an EOFCOMMAND stays in the label for another round. switchTo is the channel kind; 3
        // (UDP) forces raw framing.
        boolean continueOn = false;

        try {

            // First step
            dummy = 1;

            // Use the shared request buffer if none passed
            if (info == null) {
                if (this.currentRequest == null) {
                    this.currentRequest = new ConnectionInfo(-1, null, null, null, null);
                }
                info = this.currentRequest;
            }

            // Ensure processing is ready
            dummy = 101;
            // Even with checkMode 3, which skips the length wait in processReceived, fewer than 10
            // characters are not processed here; the text stays in the label.
            if (info.label.length() < 10) {
                dummy = 102;
                if (this.api.logLevel >= 5) {
                    this.logWpapi(5, "EVENT,wpapi wait for moreb " + PhoneEngine.toStr(info.label.length()) + ": " + info.label);
                }
                return false;
            }

            // apiMode2 is 2 for a connection with a WebSocket reader and 0 otherwise; above 0 it
            // lifts the line-end and HTTP completeness checks below and sends the answer without a
            // send-level cache.
            int apiMode2 = this.connectionKind;
            int httpVersion2 = -1;
            if (info != null) {
                dummy = 103;
                if (info.reader == null) {
                    apiMode2 = 0;
                } else {
                    apiMode2 = 2;
                }
                // A connection remembers its command and HTTP modes in localPort and remotePort,
                // so the shared commandMode and httpVersion are restored from them before the new
                // request is examined.
                if (info.localPort >= 0) {
                    this.commandMode = info.localPort;
                }
                if (info.remotePort >= 0) {
                    httpVersion2 = info.remotePort;
                    this.httpVersion = info.remotePort;
                }
            }

            // Get command format; 1=command, 0=legacy
            if (this.apiMode < 0) {
                dummy = 2;
                if (info.label.indexOf("BOFCOMMAND") >= 0) {
                    this.apiMode = 1;
                    this.commandMode = this.apiMode;
                } else if (info.label.indexOf("API_") >= 0) {
                    // Command from legacy
                    if (info.label.indexOf("BOFLINE") >= 0) {
                        this.apiMode = 1;
                    } else {
                        this.apiMode = 0;
                    }
                    this.commandMode = this.apiMode;
                } else if (info.label.length() > 1250 || info.label.length() > 250 && !info.label.contains("API_SetParameters")) {
                    this.apiMode = 0;
                    this.commandMode = this.apiMode;
                }
            } else if (info.label.indexOf("BOFCOMMAND") >= 0) {
                this.apiMode = 1;
                this.commandMode = this.apiMode;
            } else if (info.label.indexOf("API_") >= 0) {
                // Command from legacy
                if (info.label.indexOf("BOFLINE") >= 0) {
                    this.apiMode = 1;
                } else {
                    this.apiMode = 0;
                }
                this.commandMode = this.apiMode;
            }

            // Get argument type
            if (this.bytesMark < 0) {
                // Decided once per instance: 1 when function= appears, 0 for an API_ request
                // without it or for text over 250 characters.
                dummy = 3;
                if (info.label.indexOf("function=") >= 0) {
                    this.bytesMark = 1;
                } else if (info.label.indexOf("API_") >= 0) {
                    if (info.label.indexOf("function=") >= 0) {
                        this.bytesMark = 1;
                    } else {
                        this.bytesMark = 0;
                    }
                } else if (info.label.length() > 250) {
                    this.bytesMark = 0;
                }
            }

            // Force raw mode upon internal commands
            dummy = 4;
            if (switchTo == 3) {
                httpVersion2 = 0;
            } else if (switchTo != 3) {
                // Get HTTP mode if undefined
                if (info.label.indexOf("GET ") == 0) {
                    // The method at the start of the label makes this request HTTP. Otherwise
                    // httpVersion2 keeps the value stored on the connection, so a connection once
                    // seen as HTTP stays HTTP.
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (info.label.indexOf("POST ") == 0) {
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (info.label.indexOf("PUT ") == 0) {
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (this.httpVersion < 0) {
                    this.httpVersion = 0;
                }
                if (httpVersion2 < 0) {
                    httpVersion2 = 0;
                }
                // Indicate HTTP 1.0 down level
                if (this.httpVersion > 0 && info.label.indexOf("HTTP/1.0") >= 0 && info.label.indexOf("HTTP/1.1") < 0) {
                    this.httpVersion = 2;
                    httpVersion2 = 2;
                }
            }

            if (info != null) {
                // UDP requests store raw mode on the shared accumulator; other connections store
                // what was detected, for their next request.
                if (switchTo == 3) {
                    info.localPort = 0;
                    info.remotePort = 0;
                    httpVersion2 = 0;
                } else {
                    if (this.commandMode >= 0) {
                        info.localPort = this.commandMode;
                    }
                    if (httpVersion2 >= 0) {
                        info.remotePort = httpVersion2;
                    }
                }
            }

            // Wait for more...
            dummy = 5;
            int eofsy;
            String eofsv;
            // Without EOFCOMMAND, the whole label is one request once it is complete.
            if ((eofsy = info.label.indexOf("EOFCOMMAND")) < 0) {

                dummy = 6;
                // The command format waits for EOFCOMMAND unless the text carries an extcmd_ name.
                // An extcmd_poll on a plain connection without a WebSocket also drops back to
                // plain format (apiMode -1, commandMode 0).
                if (this.apiMode > 0) {
                    if (this.commandMode <= 0 && apiMode2 <= 0 && info.label.contains("extcmd_")) {
                        // Switch when polling
                        if (info.label.contains("extcmd_poll")) {
                            this.apiMode = -1;
                            this.commandMode = 0;
                            if (info != null) {
                                info.localPort = 0;
                            }
                            if (this.api.logLevel >= 5) {
                                this.logWpapi(5, "EVENT,wpapi switch to clear on poll");
                            }
                        } else if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
                        }
                    } else if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for EOFCOMMAND " + info.label);
                    }
                    if (!info.label.contains("extcmd_")) {
                        return false;
                    }
                }

                // Wait for end of line
                if (info.label.indexOf("\r\n") < 0 && switchTo != 3 && apiMode2 <= 0) {
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for eol " + info.label);
                    }
                    return false;
                }

                // Require full HTTP request
                if (httpVersion2 > 0 && info.label.indexOf("\r\n\r\n") < 0 && apiMode2 <= 0) {
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for http eol " + info.label);
                    }
                    return false;
                }
                // and its body, as long as its Content-Length says
                if (httpVersion2 > 0 && apiMode2 <= 0 && PhoneEngine.toBytes(this.api.textAfter(info.label, "\r\n\r\n", false)).length < PhoneEngine.parseInt(this.api.extractValue(info.label, "Content-Length:", "\r", true).trim(), 0)) {
                    return false;
                }

                // The request is taken whole, with CRLF added, and the label is emptied for the
                // next one.
                eofsv = info.label + "\r\n";
                info.label = "";

            } else {
                // Process BOFCOMMAND...EOFCOMMAND type stream
                dummy = 7;
                this.apiMode = 1;
                // EOFCOMMAND has 10 characters, so eofsy + 10 is the end of the block, and the
                // rest is kept only when at least two characters follow. Example: a block followed
                // by CRLF is split; the CRLF stays in the label, and the next round finds it too
                // short and returns false.
                if (eofsy < info.label.length() - 11) {
                    // Keep the rest for the next round
                    eofsv = info.label.substring(0, eofsy + 10);
                    info.label = info.label.substring(eofsy + 10);
                    continueOn = true;
                } else {
                    eofsv = info.label + "\r\n";
                    info.label = "";
                }
            }

            dummy = 8;
            // Cleared for every request, so the first unnamed value of this request becomes the
            // function.
            this.functionName = "";
            if (this.api.logLevel >= 5 && (this.api.logLevel >= 6 || !eofsv.contains("API_Poll") && !eofsv.contains("API_GetNotifications") && !eofsv.contains("extcmd_poll"))) {
                this.logWpapi(6, "EVENT,wpapi process ext (" + PhoneEngine.toStr(eofsv.length()) + ") " + eofsv);
            }

            // Initialize
            String htxt = "";
            // rcode is the result code placed in XML, JSON and SOAP answers; hcode and htxt form
            // the HTTP status; otxt is the answer text; rawOut marks an answer sent without a
            // wrapper.
            int rcode = 0;
            int hcode = 0;
            String otxt = "";
            int rawOut = 0;

            // Process extras
            dummy = 9;
            // Fixed answers that bypass processCommand, only for requests outside a BOFCOMMAND
            // block; anything they put into otxt skips the normal dispatch below.
            if (eofsv.indexOf("/favicon.ico") > 0 && eofsv.indexOf("BOFCOMMAND") < 0) {
                rcode = 404;
                hcode = 404;
                htxt = "No favicon here";
                otxt += "No favicon here\r\n";
            } else if (eofsv.contains("extcmd_test") && !eofsv.contains("BOFCOMMAND")) {
                otxt += "OK: extcmd_test version: " + PhoneEngine.toStr(PhoneEngine.version) + " eov from jv\r\n";
            } else if (eofsv.contains("extcmd_version") && !eofsv.contains("BOFCOMMAND")) {
                otxt += "OK: version: " + PhoneEngine.toStr(PhoneEngine.version) + " eov fron jv\r\n";
            } else if (eofsv.contains("extcmd_poll") && !eofsv.contains("BOFCOMMAND") && this.api.mainWindow != null) {
                otxt += this.api.mainWindow.API_Poll();
            } else if (eofsv.contains("extcmd_reset") && !eofsv.contains("BOFCOMMAND") && this.api.mainWindow != null) {
                if (this.api.mainWindow.API_ReStart()) {
                    otxt += "OK: extcmd_reset initiated from jv\r\n";
                } else {
                    otxt += "ERROR: extcmd_reset failed from jv\r\n";
                }
            } else if (eofsv.indexOf("crossdomain.xml") > 0 && !eofsv.contains("BOFCOMMAND")) {
                dummy = 10;
                // rawOut makes this policy document go out unwrapped, as text/xml.
                rawOut = 1;
                otxt += "<?xml version=\"1.0\"?>\r\n";
                otxt += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                otxt += "<cross-domain-policy>\r\n";
                otxt += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                otxt += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                otxt += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                otxt += "</cross-domain-policy>\r\n";
                otxt += "\r\n";
            }

            // Process if nothing above
            if (otxt.length() <= 0) {

                // Decrypt; no padding
                dummy = 11;
                if (eofsv.indexOf("encrypted__") == 0) {
                    eofsv = this.api.decrypt(eofsv, this.api.apiKey) + "\r\n";
                }

                // Process command
                if (eofsv.contains("BOFCOMMAND") && eofsv.indexOf("EOFCOMMAND") > 0) {

                    // Extract command content; exit here if failed
                    dummy = 12;
                    // Only the part between BOFCOMMAND and EOFCOMMAND is parsed; an empty part
                    // ends processing without an answer.
                    if ((eofsv = this.api.cutBetween(eofsv, "BOFCOMMAND", "EOFCOMMAND", false)).length() <= 0) {
                        if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT,wpapi no command content " + eofsv);
                        }
                        return false;
                    }

                    // Decrypt; no padding
                    if (eofsv.indexOf("encrypted__") == 0) {
                        eofsv = this.api.decrypt(eofsv, this.api.apiKey);
                    }

                    // Process merge
                    if (this.params == null) {
                        this.params = new ConcurrentHashMap<>();
                    }
                    // params and both cached values are cleared, so nothing carries over from the
                    // previous request.
                    this.params.clear();

                    int eofsi = 0;
                    this.firstParam = "";
                    this.secondParam = "";
                    dummy = 13;

                    // Add sentinel
                    String eofData = eofsv + "EOFLINE";
                    // At most 100 pieces. Each round moves past the nearest marker and reads up to
                    // the next one; the EOFLINE added above makes the last piece end at a marker
                    // even when the block has none. Pieces that come out empty get no position
                    // number.
                    for (int eofs = 0; eofs < 100; eofs++) {

                        // Skip past found argument
                        int eofx = eofData.indexOf("BOFLINE");
                        int eofy;
                        if ((eofy = eofData.indexOf("EOFLINE")) >= 0 && eofy < eofx) {
                            eofData = this.api.textAfter(eofData, "EOFLINE", false);
                        } else {
                            eofData = this.api.textAfter(eofData, "BOFLINE", false);
                        }
                        if (eofData.length() <= 0) {
                            break;
                        }

                        // Take the next line
                        eofx = eofData.indexOf("EOFLINE");
                        String eofx2;
                        if ((eofy = eofData.indexOf("BOFLINE")) >= 0 && eofy < eofx) {
                            eofx2 = this.api.extractUntil(eofData, "BOFLINE", false, -1);
                        } else {
                            eofx2 = this.api.extractUntil(eofData, "EOFLINE", false, -1);
                        }
                        if (eofx2.length() > 0) {

                            // Parse function
                            String eofx3;
                            String eofx4;
                            // A piece without = is positional: the first becomes function, the
                            // others paramN for their position.
                            if (eofx2.indexOf('=') < 0) {
                                // Intentionally generate function if empty
                                if (eofsi == 0 && this.functionName.length() <= 0) {
                                    eofx3 = "function";
                                } else {
                                    eofx3 = "param" + PhoneEngine.toStr(eofsi);
                                }
                                eofx4 = eofx2.trim();
                            } else {
                                eofx3 = this.api.textBefore(eofx2, "=", false).trim();
                                eofx4 = this.api.textAfter(eofx2, "=", false).trim();
                            }
                            // A named piece is stored under its name and, unless the name already
                            // starts with function or param, also under its position. requestid is
                            // never stored but still takes a position number. Example: lines
                            // API_Call, line=2 and peer=100 give function=API_Call, line=2 with
                            // param1=2, and peer=100 with param2=100.
                            if (eofx3.length() > 0 && !eofx3.equalsIgnoreCase("requestid")) {
                                this.params.put(eofx3.trim().toLowerCase(PhoneEngine.locale), eofx4);
                                if (eofx3.indexOf("param") != 0 && eofx3.indexOf("function") != 0) {
                                    if (eofsi == 0 && this.functionName.length() <= 0) {
                                        eofx3 = "function";
                                    } else {
                                        eofx3 = "param" + PhoneEngine.toStr(eofsi);
                                    }
                                    this.params.put(eofx3.trim().toLowerCase(PhoneEngine.locale), eofx4);
                                }
                                if (eofsi == 0) {
                                    this.functionName = eofx4;
                                }
                                if (eofsi == 1) {
                                    this.firstParam = eofx4;
                                } else if (eofsi == 2) {
                                    this.secondParam = eofx4;
                                }
                            }
                            eofsi++;
                        }
                    }

                    if (this.params.isEmpty() && this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi no command content b " + eofsv);
                    }

                } else if (this.apiMode == 0 && (eofsv.contains("API_") || !eofsv.contains("extcmd_"))) {

                    // Skip html command encapsulation
                    dummy = 14;
                    // Plain format: a GET request is cut down to its target, and then one leading
                    // /, ?, & or combination of them is stripped. Example: GET /?API_Call&line=2
                    // HTTP/1.1 becomes API_Call&line=2 followed by CRLF.
                    if (eofsv.indexOf("GET ") == 0) {
                        eofsv = this.api.cutBetween(eofsv, "GET ", " HTTP/", true) + "\r\n";
                    }
                    if (eofsv.indexOf("encrypted__") == 0) {
                        eofsv = this.api.decrypt(eofsv, this.api.apiKey) + "\r\n";
                    }
                    if (eofsv.indexOf("/?&") == 0) {
                        eofsv = eofsv.substring(3);
                    } else if (eofsv.indexOf("/&") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("?&") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("/?") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("/") == 0) {
                        eofsv = eofsv.substring(1);
                    } else if (eofsv.indexOf("?") == 0) {
                        eofsv = eofsv.substring(1);
                    } else if (eofsv.indexOf("&") == 0) {
                        eofsv = eofsv.substring(1);
                    }

                    // Process merge
                    if (this.params == null) {
                        this.params = new ConcurrentHashMap<>();
                    }
                    this.params.clear();

                    int eofsi2 = 0;
                    this.firstParam = "";
                    this.secondParam = "";

                    // Pick the argument separator; a POST or PUT is parsed from its body, and an XML
                    // or JSON body is left to getParamEx
                    String eofArgs = eofsv;
                    if (httpVersion2 > 0 && eofsv.indexOf("\r\n\r\n") > 0) {
                        eofArgs = this.api.textAfter(eofsv, "\r\n\r\n", false).trim();
                        if (eofArgs.startsWith("{") || eofArgs.startsWith("<")) {
                            eofArgs = "";
                        }
                    }
                    // Separator: for HTTP, & unless the arguments have commas and no &; for raw
                    // text, a comma unless the text has & and no comma. Example: API_Call,2,100 on
                    // a raw socket splits at commas, and line=2&peer=100 splits at &.
                    String eofx5 = ",";
                    if (httpVersion2 > 0 && (eofArgs.contains("&") || !eofArgs.contains(",")) || httpVersion2 <= 0 && eofArgs.contains("&") && !eofArgs.contains(",")) {
                        eofx5 = "&";
                    }
                    // The separator is appended so that the last piece ends the same way as the
                    // others.
                    String eofRest = eofArgs + eofx5;
                    for (int eofs2 = 0; eofs2 < 100 && eofRest.length() > 0; eofs2++) {

                        // Find arg end
                        String eofx6 = this.api.textBefore(eofRest, eofx5, false);
                        eofRest = this.api.textAfter(eofRest, eofx5, false);
                        if (eofx6.length() > 0) {

                            // Parse variables
                            String eofx7;
                            String eofx8;
                            // For API_SetParameter and API_SetParameters, a piece containing = is
                            // kept whole as a positional value unless it uses the names
                            // parameters, param or value. Example: API_SetParameters,loglevel=5
                            // gives param1 = loglevel=5.
                            if (eofx6.indexOf('=') >= 0 && (!this.functionName.equalsIgnoreCase("API_SetParameters")
                                    && !this.functionName.equalsIgnoreCase("API_SetParameter") || eofx6.contains("parameters=")
                                    || eofx6.contains("param=") || eofx6.contains("value="))) {
                                eofx7 = this.api.textBefore(eofx6, "=", false).trim();
                                eofx8 = this.api.textAfter(eofx6, "=", false).trim();
                            } else {
                                // Intentionally generate function if empty
                                if (eofsi2 == 0 && this.functionName.length() <= 0) {
                                    eofx7 = "function";
                                } else {
                                    eofx7 = "param" + PhoneEngine.toStr(eofsi2);
                                }
                                eofx8 = eofx6.trim();
                            }
                            if (eofx7.length() > 0 && !eofx7.equalsIgnoreCase("requestid")) {
                                // String filtering/mapping
                                if (eofx8.indexOf("CRLF") >= 0) {
                                    eofx8 = this.api.replaceToken(eofx8, "CRLF", "\r\n", true);
                                }

                                this.params.put(eofx7.trim().toLowerCase(PhoneEngine.locale), eofx8);
                                if (eofx7.indexOf("param") != 0 && eofx7.indexOf("function") != 0) {
                                    if (eofsi2 == 0 && this.functionName.length() <= 0) {
                                        eofx7 = "function";
                                    } else {
                                        eofx7 = "param" + PhoneEngine.toStr(eofsi2);
                                    }
                                    this.params.put(eofx7.trim().toLowerCase(PhoneEngine.locale), eofx8);
                                }
                                if (eofsi2 == 0) {
                                    this.functionName = eofx8;
                                } else if (eofsi2 == 1) {
                                    this.firstParam = eofx8;
                                } else if (eofsi2 == 2) {
                                    this.secondParam = eofx8;
                                }
                            }
                            eofsi2++;
                        }
                    }

                    if (this.params.isEmpty() && this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi no command content b " + eofsv);
                    }
                } else if (this.params != null) {
                    // An extcmd_ request, or one of no known form, keeps no parameters of an earlier one
                    this.params.clear();
                    this.firstParam = "";
                    this.secondParam = "";
                }

                // Respond with test api or info
                otxt = this.processCommand(eofsv, info);
            }

            // Remember successful TLS / non-TLS connections
            dummy = 15;
            if (otxt == null) {
                otxt = "";
            }
            // The first non-error answer of this instance on a transport raises that transport's
            // level to 2, saved once in the engine settings. A TLS success does not count for the
            // plain transport, and the reverse also holds.
            if (switchTo == 4 && this.tlsConnected < 2 && otxt.length() > 0 && otxt.indexOf("ERROR") != 0) {
                this.tlsConnected = 2;
                if (this.tlsConnectMode < 2) {
                    this.tlsConnectMode = 2;
                    this.api.setIntSetting("tlscert_wsapitlsconnect", this.tlsConnectMode);
                }
            } else if (switchTo != 4 && this.nonTlsConnected < 2 && otxt.length() > 0 && otxt.indexOf("ERROR") != 0) {
                this.nonTlsConnected = 2;
                if (this.nonTlsConnectMode < 2) {
                    this.nonTlsConnectMode = 2;
                    this.api.setIntSetting("tlscert_wsapinontlsconnect", this.nonTlsConnectMode);
                }
            }

            // Set defaults
            final String ev = eofsv.toLowerCase(PhoneEngine.locale);
            String answer = otxt;
            // rcode is 200 for a non-error answer and 499 for an empty or ERROR answer, unless a
            // fixed answer above has already set it.
            if (rcode <= 0) {
                if (answer.length() > 0 && answer.indexOf("ERROR") != 0) {
                    rcode = 200;
                } else {
                    rcode = 499;
                }
            }
            String mime = "text/plain";
            // The HTTP status becomes 404 only when processCommand flagged an error. An empty
            // answer from an action-only command such as API_Stop still gets 200 OK, though its
            // rcode is 499.
            if (rcode != 200 && this.errorFlag) {
                if (hcode <= 0) {
                    hcode = 404;
                }
                if (htxt.length() <= 0) {
                    htxt = "Not found";
                }
            }
            if (htxt.length() <= 0) {
                htxt = "OK";
            }
            if (hcode <= 0) {
                hcode = 200;
            }

            // Wrap the answer depending on the request type
            dummy = 16;
            // Wrapper choice from the lower-cased request: SOAP when it names soap+xml or
            // soapaction and contains tags; otherwise XML for /xml with tags or an rdf element,
            // JSON for /json with braces, a colon and quotes, and plain text for everything else.
            if (rawOut != 0) {
                // Crossdomain policy is sent as is
                mime = "text/xml";
            } else if (ev.indexOf("/soap+xml") < 0 && ev.indexOf("soapaction") < 0 || ev.indexOf("</") < 0
                    || ev.indexOf('>') < 0) {
                if (ev.indexOf("/xml") >= 0 && ev.indexOf("</") >= 0 && ev.indexOf('>') >= 0
                        || ev.indexOf("</rdf:") >= 0 && ev.indexOf('>') >= 0) {
                    // Template for xml
                    answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<mvapianswer>\r\n" + "  <code>"
                            + PhoneEngine.toStr(rcode) + "</code>\r\n" + "  <text>" + otxt + "</text>\r\n" + "  <frequest>"
                            + this.functionName + "</frequest>\r\n" + "</mvapianswer>\r\n";
                    mime = "text/xml";
                } else if (ev.indexOf("/json") >= 0 && ev.indexOf("{") >= 0 && ev.indexOf(':') >= 0
                        && ev.indexOf("\"") >= 0) {
                    // Template for json
                    answer = "{\r\n" + "  \"code\": " + PhoneEngine.toStr(rcode) + ",\r\n" + "  \"text\": \"" + jsonEscape(otxt) + "\",\r\n"
                            + "  \"frequest\": \"" + this.functionName + "\"\r\n" + "}\r\n";
                    mime = "application/json";
                }
            } else {
                // Template for soap
                answer = "<?xml version=\"1.0\"?>\r\n" + "<soap:Envelope\r\n" + "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n"
                        + "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n"
                        + "<soap:Body xmlns:m=\"http://www." + this.api.domain + "/mvapi\">\r\n" + "  <m:mvapianswer>\r\n" + "\t<m:code>"
                        + PhoneEngine.toStr(rcode) + "</m:code>\r\n" + "\t<m:text>" + otxt + "</m:text>\r\n" + "\t<m:frequest>" + this.functionName
                        + "</m:frequest>\r\n" + "  </m:mvapianswer>\r\n" + "</soap:Body>\r\n" + "</soap:Envelope>\r\n";
                mime = "application/soap+xml";
            }

            // Process websocket
            dummy = 17;
            // WebSocket answers go straight to sendToClients and are not cached when delivery
            // fails; only a failed conversion falls back to send.
            if (apiMode2 > 0) {

                byte[] buffer;
                if ((buffer = PhoneEngine.toBytes(answer, "UTF-8")) != null && buffer.length > 0) {
                    this.sendToClients(info, switchTo, buffer, buffer.length);
                } else {
                    // Log warning only
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "WARNING, (websocket) cannot convert send buff");
                    }
                    this.send(info, switchTo, answer + "\r\n", false);
                }

            } else if (httpVersion2 > 0) {

                // Build the HTTP answer
                dummy = 18;
                String answr;
                // HTTP/1.0 requests get a 1.0 status line, every other request a 1.1 status line.
                if (httpVersion2 == 2) {
                    answr = "HTTP/1.0 " + PhoneEngine.toStr(hcode) + " " + htxt + "\r\n";
                } else {
                    answr = "HTTP/1.1 " + PhoneEngine.toStr(hcode) + " " + htxt + "\r\n";
                }
                answr += "Server: ExampleVoice\r\n";

                // Add date header
                try {
                    // The Date header is in GMT with the US locale, so day and month names stay
                    // English whatever the default locale is.
                    final Calendar dar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    final String dateText = gmtDateFormat.format(dar.getTime());
                    answr += "Date: " + dateText + " GMT\r\n";
                } catch (final Throwable tb) {
                }

                answr += "Access-Control-Allow-Origin: *\r\n";
                String mux;
                // A 404 has an empty body and Content-Length 0. Otherwise Content-Length is the
                // byte count of the converted answer, not its character count.
                if (hcode == 404) {
                    answr += "Content-Length: 0\r\n";
                    mux = answr + "\r\n";

                    // Log result
                    if (this.api.logLevel >= 6) {
                        this.logWpapi(5, "EVENT,wpapi answer http: \r\n" + mux);
                    }
                } else {
                    answr += "Content-Type: " + mime + "\r\n";
                    answr += "Content-Length: " + PhoneEngine.toStr(PhoneEngine.toBytes(answer).length) + "\r\n";
                    answr += "\r\n";
                    mux = answr + answer;

                    // Log result
                    if (this.api.logLevel >= 6) {
                        this.logWpapi(5, "EVENT,wpapi answer http: \r\n" + mux);
                    }
                }

                dummy = 19;
                // HTTP answers go through send, so a failed delivery is cached like a
                // notification.
                this.send(info, switchTo, mux, false);

            } else {

                // Raw command
                dummy = 20;
                if (this.api.logLevel >= 6) {
                    this.logWpapi(5, "EVENT,wpapi answer raw: " + otxt);
                }
                this.send(info, switchTo, answer + "\r\n", false);
            }

            // attempts 10 checks for a new browser session: none yet, or the last one at least
            // 7000 ago. A new session resets the engine's session fields and the window's last
            // result, and replays the backlog only if there was activity within 11000 or work is
            // pending. attempts becomes 20 either way, so this runs once until handleClient sets
            // attempts again.
            if (this.attempts == 10) {
                this.attempts = 20;
                try {

                    if (this.api != null && (this.api.lastSessionMillis == 0L || PhoneEngine.nowMillis() - this.api.lastSessionMillis >= 7000L)) {

                        if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT, new browser session detectedX");
                        }

                        // If last connection was much before then assume new session
                        this.api.sessionStartMillis = PhoneEngine.nowMillis();
                        this.api.lastSessionMillis = PhoneEngine.nowMillis();
                        this.api.sessionActive = false;
                        this.api.sessionCounter = 0;

                        if (this.api.sessionState == 2) {
                            this.api.sessionState = 1;
                        }

                        // Reset last message
                        if (this.api.mainWindow != null) {
                            this.api.mainWindow.lastResult = "";
                            this.api.mainWindow.pollPending = true;
                        }

                        if (PhoneEngine.nowMillis() - this.api.lastActivityMillis < 11000L || this.api.isBrowserBusy() || this.api.hasPendingWork()) {
                            this.resendCached(null, 0, 4);
                        }

                        if (this.api.logLevel >= 5 && this.api.mainWindow != null) {
                            this.api.mainWindow.flush();
                        }
                    }
                } catch (final Throwable tb) {
                    this.api.logError(4, "wpapi OnNewBrowserSession", tb);
                }
            } else if (this.attempts == 11) {
                // attempts 11 only replays the backlog, once.
                this.attempts = 20;
                this.resendCached(null, 0, 3);
            }

            return continueOn;

        } catch (final Throwable tb) {

            // Drop the unprocessed data
            if (info != null) {
                // The unparsed text is dropped so that the same failing input is not parsed again
                // when more data is appended to it.
                try {
                    info.label = "";
                } catch (final Throwable tb2) {
                }
            }

            this.api.logError(4, "(wpapi) ProcessCommandExtern (" + PhoneEngine.toStr(dummy) + ")", tb);
            return false;
        }
    }

    private static String jsonEscape(String s)
    {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True when the canonical form of path lies inside the save directory or the alternative
     * directory, or, when no save directory is set, inside the working directory. Canonical paths
     * resolve .. and links, so a name like d/../x.wpd is judged by where it really points. An
     * IOException counts as outside.
     */
    private boolean isInsideDataFolder(String path)
    {
        try
        {
            String target = new File(path).getCanonicalPath();
            String[] bases = { api.saveDirectory, api.altDirectory };
            for (String base : bases)
                if (base != null && base.length() > 0 && isUnder(target, new File(base).getCanonicalPath()))
                    return true;
            if (api.saveDirectory == null || api.saveDirectory.length() <= 0)
                return isUnder(target, new File("").getCanonicalPath());
        }
        catch (IOException e)
        {
            return false;
        }
        return false;
    }

    /**
     * Prefix test with a separator appended to base, so base /data accepts /data and /data/x but
     * not /data2/x.
     */
    private static boolean isUnder(String target, String base)
    {
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Dispatches one request to the main window by function name (exact match, ignoring case) and
     * returns the answer text, or an ERROR text with errorFlag set. Arguments are read in each
     * call's own order, so that order also fixes which paramN each name falls back to. Non-empty
     * answers are also reported as an APIRESULT notification when the engine enables this; the
     * early returns in extcmd_savedata and extcmd_loaddata skip it.
     */
    private String processCommand(String s, ConnectionInfo connectioninfo)
    {
        int i = 0;
        errorFlag = false;
        String obj = null;
        try
        {
            i = 1;
            quariviaMain mainwindow = api.mainWindow;
            if (mainwindow == null)
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi wp not initialized on ").append(s).toString());
                return "ERROR: not initialized";
            }
            i = 2;
            paramIndex = 0;
            // The current functionName is the default, so the name already parsed by
            // processCommandExtern is kept when getParam finds nothing.
            functionName = getParam(s, "function", functionName);
            if (functionName.length() <= 0)
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi no function name in ").append(s).toString());
                return "ERROR: no function name parameter";
            }
            i = 3;
            paramIndex = 0;
            if (api.logLevel >= 5)
                if (s.length() <= 0)
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).toString());
                } else
                if (s.length() < 150)
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).append(" (").append(s.trim()).append(")").toString());
                } else
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).toString());
                }
            i = 4;
            api.lastCommandTime = PhoneEngine.nowMillis();
            chunkCount++;
            // This is the connection's own errorCount, not the TLS counter of this class; it is
            // raised for every dispatched command, whether it succeeds or not.
            if (connectioninfo != null)
                connectioninfo.errorCount++;
            // States 1 and 2 wait for the first (state 2: a starting) command, then move on to 10, 11 or 12
            if (attempts == 1 || attempts == 2)
            {
                // State 1 always counts as a session start; state 2 only for API_Start,
                // API_SetParameters or extcmd_version. A start clears the engine's connection and
                // session flags and moves to 10. Otherwise the state moves to 11 if there was
                // activity within 11000, an active call or a login, and to 12 if not.
                boolean flag = false;
                if (attempts == 1)
                    flag = true;
                else
                if (attempts == 2)
                    if (functionName.equalsIgnoreCase("API_Start") || functionName.equalsIgnoreCase("API_SetParameters") || functionName.equalsIgnoreCase("extcmd_version"))
                        flag = true;
                    else
                        flag = false;
                if (flag)
                {
                    api.apiConnected = false;
                    if (api.apiState == 2)
                        api.apiState = 1;
                    api.sessionOpen = false;
                    api.sessionBusy = false;
                    api.sessionLocked = false;
                    PhoneEngine.apiBusyFlag = false;
                }
                if (flag)
                    attempts = 10;
                else
                if (PhoneEngine.nowMillis() - api.lastActivity < 11000L || api.hasActiveCalls() || api.isLoggedIn())
                    attempts = 11;
                else
                    attempts = 12;
            }
            // String results are wrapped by buildResultLog, numeric ones by buildCodeMessage and
            // boolean ones by buildResultMessage.
            if (functionName.equalsIgnoreCase("API_PollSync") || functionName.equalsIgnoreCase("API_GetNotificationsSync"))
                obj = buildResultLog(functionName, mainwindow.API_PollSync());
            else
            if (functionName.equalsIgnoreCase("API_Poll") || functionName.equalsIgnoreCase("API_GetNotifications"))
                obj = buildResultLog(functionName, mainwindow.API_Poll());
            else
            if (functionName.equalsIgnoreCase("API_TestEcho"))
                obj = buildResultLog(functionName, mainwindow.API_TestEcho(getParam(s, "echo", "")));
            else
            if (functionName.equalsIgnoreCase("API_TestEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_TestEx());
            else
            if (functionName.equalsIgnoreCase("API_TestPrint"))
            {
                // Action-only commands answer with an empty string. processCommandExtern then uses
                // rcode 499 with HTTP 200, and no APIRESULT notification is sent.
                obj = "";
                mainwindow.API_TestPrint();
            } else
            if (functionName.equalsIgnoreCase("API_TestEncoded"))
                obj = buildResultLog(functionName, mainwindow.API_TestEncoded());
            else
            if (functionName.equalsIgnoreCase("API_Test"))
                obj = buildCodeMessage(functionName, mainwindow.API_Test());
            else
            if (functionName.equalsIgnoreCase("API_GetEndpointDetailsStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetEndpointDetailsStr(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetEndpointDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetEndpointDetailsStr(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetStateStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetStateStr(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetStatus(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetState"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetState(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineDetails(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPKeepAlive());
            else
            if (functionName.equalsIgnoreCase("API_HasLicenseLimit"))
                obj = buildResultMessage(functionName, mainwindow.API_HasLicenseLimit());
            else
            if (functionName.equalsIgnoreCase("API_LcExpired"))
                obj = buildResultLog(functionName, mainwindow.API_LcExpired());
            else
            if (functionName.equalsIgnoreCase("API_EnterLicKey"))
                obj = buildCodeMessage(functionName, mainwindow.API_EnterLicKey(getParam(s, "lickey", "")));
            else
            if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInputEx"))
                obj = buildResultMessage(functionName, mainwindow.API_CanShowLicKeyUserInputEx());
            else
            if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
                obj = buildResultMessage(functionName, mainwindow.API_CanShowLicKeyUserInput());
            else
            if (functionName.equalsIgnoreCase("API_SetDIDChange"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetDIDChange(getParam(s, "did1", ""), getParam(s, "did2", ""), getParam(s, "fromcode", "")));
            else
            if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection"))
            {
                obj = "";
                mainwindow.API_IsNewBrowserConnection();
            } else
            if (functionName.equalsIgnoreCase("API_RequestStatus"))
            {
                obj = "";
                mainwindow.API_RequestStatus();
            } else
            if (functionName.equalsIgnoreCase("API_SetParameters"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetParameters(getParam(s, "parameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetLineParameter"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLineParameter(getIntParam(s, "line", -1), getParam(s, "param", ""), getParam(s, "value", ""), getIntParam(s, "permanent", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineParameter"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineParameter(getIntParam(s, "line", -1), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetParameter"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetParameter(getParam(s, "param", ""), getParam(s, "value", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetParameter"))
                obj = buildResultLog(functionName, mainwindow.API_GetParameter(getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetCredentialsMD5(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "md5", ""), getParam(s, "realm", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetCredentials"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetCredentials(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "password", ""), getParam(s, "authname", ""), getParam(s, "displayname", "")));
            else
            if (functionName.equalsIgnoreCase("API_StartStack"))
                obj = buildCodeMessage(functionName, mainwindow.API_StartStack());
            else
            if (functionName.equalsIgnoreCase("API_Start2"))
                obj = buildCodeMessage(functionName, mainwindow.API_Start2());
            else
            if (functionName.equalsIgnoreCase("API_Start"))
                obj = buildCodeMessage(functionName, mainwindow.API_Start());
            else
            if (functionName.equalsIgnoreCase("API_ReStart"))
                obj = buildCodeMessage(functionName, mainwindow.API_ReStart());
            else
            if (functionName.equalsIgnoreCase("API_RegisterNoParam"))
                obj = buildCodeMessage(functionName, mainwindow.API_RegisterNoParam());
            else
            if (functionName.equalsIgnoreCase("API_RegisterEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RegisterEx(getParam(s, "accounts", "")));
            else
            if (functionName.equalsIgnoreCase("API_Register"))
                obj = buildCodeMessage(functionName, mainwindow.API_Register(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "password", ""), getParam(s, "authname", ""), getParam(s, "displayname", "")));
            else
            if (functionName.equalsIgnoreCase("API_Unregister"))
            {
                int j;
                // A waitfor between -1 and 1 selects the short form. Any other value, including
                // the -2 default for a missing one, selects the long form, for which paramIndex is
                // reset so that account maps to param1 and waitfor to param2.
                if ((j = getIntParam(s, "waitfor", -2)) < -1 || j > 1)
                {
                    paramIndex = 0;
                    obj = buildCodeMessage(functionName, mainwindow.API_Unregister(getParam(s, "account", ""), "", getIntParam(s, "waitfor", 0), getIntParam(s, "stopallsessions", -1), getIntParam(s, "delaccount", -1)));
                } else
                {
                    obj = buildCodeMessage(functionName, mainwindow.API_Unregister(j));
                }
            } else
            if (functionName.equalsIgnoreCase("API_CheckVoicemail"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckVoicemail(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetLineEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLineEx(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetLine"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLine(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetLine"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetLine());
            else
            if (functionName.equalsIgnoreCase("API_GetLineStatus"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetLineStatus(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineStatusText"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineStatusText(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_LineToCallID"))
                obj = buildResultLog(functionName, mainwindow.lineToCallId(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_CallIDToLine"))
                obj = buildCodeMessage(functionName, mainwindow.callIdToLine(getParam(s, "callid", "")));
            else
            if (functionName.equalsIgnoreCase("API_NextCallID"))
                obj = buildResultLog(functionName, mainwindow.API_NextCallID(getParam(s, "callid", "")));
            else
            if (functionName.equalsIgnoreCase("API_CallEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_CallEx(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -1), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_Call"))
                obj = buildCodeMessage(functionName, mainwindow.API_Call(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -1), getIntParam(s, "audiodirection", 2), getIntParam(s, "videodirection", 2), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_Hangup"))
                obj = buildCodeMessage(functionName, mainwindow.API_Hangup(getIntParam(s, "line", -1), getParam(s, "reasontext", "")));
            else
            if (functionName.equalsIgnoreCase("API_Accept"))
                obj = buildCodeMessage(functionName, mainwindow.API_Accept(getIntParam(s, "line", -1), getIntParam(s, "calltype", -1), getIntParam(s, "strict", 0), getIntParam(s, "audiodirection", -2), getIntParam(s, "videodirection", -2)));
            else
            if (functionName.equalsIgnoreCase("API_RejectEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RejectEx(getIntParam(s, "line", -1), getParam(s, "reasontext", "")));
            else
            if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall"))
                obj = buildCodeMessage(functionName, mainwindow.API_SoftphoneVideoCall(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare"))
                obj = buildCodeMessage(functionName, mainwindow.API_SoftphoneScreenshare(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Reject"))
                obj = buildCodeMessage(functionName, mainwindow.API_Reject(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Ignore"))
                obj = buildCodeMessage(functionName, mainwindow.API_Ignore(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Forward"))
                obj = buildCodeMessage(functionName, mainwindow.API_Forward(getIntParam(s, "line", -1), getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_TransferDialog"))
                obj = buildCodeMessage(functionName, mainwindow.API_TransferDialog());
            else
            if (functionName.equalsIgnoreCase("API_Transfer"))
                obj = buildCodeMessage(functionName, mainwindow.API_Transfer(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -2), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShareAccept"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShareAccept(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShareReject"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShareReject(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShare"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShare(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_VideoAccept"))
                obj = buildCodeMessage(functionName, mainwindow.API_VideoAccept(getIntParam(s, "accept", 2), getIntParam(s, "direction", 2), getBoolParam(s, "remember", false)));
            else
            if (functionName.equalsIgnoreCase("API_VideoPreview"))
                obj = buildCodeMessage(functionName, mainwindow.API_VideoPreview(getIntParam(s, "line", -1), getIntParam(s, "type", -2)));
            else
            if (functionName.equalsIgnoreCase("API_AddVideo"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddVideo(getIntParam(s, "line", -1), getIntParam(s, "calltype", 1), getIntParam(s, "direction", 2)));
            else
            if (functionName.equalsIgnoreCase("API_StopVideo"))
                obj = buildCodeMessage(functionName, mainwindow.API_StopVideo(getIntParam(s, "line", -1), getIntParam(s, "direction", 2)));
            else
            if (functionName.equalsIgnoreCase("API_Stop"))
            {
                obj = "";
                // the stop path unregisters (unless API_NoUnregister was called)
                if (quariviaMain.exitState <= 0)
                    quariviaMain.exitState = 1;
                mainwindow.API_Stop(getIntParam(s, "fast", -1));
            } else
            if (functionName.equalsIgnoreCase("API_MuteEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_MuteEx(getIntParam(s, "line", -1), getBoolParam(s, "mute", true), getIntParam(s, "direction", 4)));
            else
            if (functionName.equalsIgnoreCase("API_Mute"))
                obj = buildCodeMessage(functionName, mainwindow.API_Mute(getIntParam(s, "line", -1), getBoolParam(s, "mute", true), getIntParam(s, "direction", -1)));
            else
            if (functionName.equalsIgnoreCase("API_IsMuted"))
                obj = buildResultMessage(functionName, mainwindow.API_IsMuted(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_IsOnHold"))
                obj = buildResultMessage(functionName, mainwindow.API_IsOnHold(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_HoldChange"))
                obj = buildCodeMessage(functionName, mainwindow.API_HoldChange(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Hold"))
            {
                // hold may be true, false or a number, and a number also becomes the default
                // direction. A media or direction above 9 counts as missing. With a usable media
                // (-1 or more) or direction (-2 or more), the three-argument form is used, with
                // missing parts filled in as direction -1 and media 2; otherwise the boolean form.
                // Example: hold=true calls API_Hold(line, true); hold=1 calls API_Hold(line, 1,
                // 2).
                int k = getIntParam(s, "line", -1);
                String s2;
                boolean flag1 = PhoneEngine.parseBool(s2 = getParam(s, "hold", ""), true);
                int l = -3;
                if (!s2.equalsIgnoreCase("false") && !s2.equalsIgnoreCase("true"))
                    l = PhoneEngine.parseInt(s2, -3);
                int i1 = getIntParam(s, "media", -2);
                int j1 = getIntParam(s, "direction", l);
                if (i1 > 9)
                    i1 = -2;
                if (j1 > 9)
                    j1 = -3;
                // Without a valid media or direction the plain hold/unhold call is used
                if (i1 >= -1 || j1 >= -2)
                {
                    if (j1 < -2)
                        j1 = -1;
                    if (i1 < -1)
                        i1 = 2;
                    obj = buildCodeMessage(functionName, mainwindow.API_Hold(k, j1, i1));
                } else
                {
                    obj = buildCodeMessage(functionName, mainwindow.API_Hold(k, flag1));
                }
            } else
            if (functionName.equalsIgnoreCase("API_ConfEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_ConfEx(getIntParam(s, "line", -1), getParam(s, "peer", ""), getBoolParam(s, "add", true), getIntParam(s, "confline", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Conf"))
                obj = buildCodeMessage(functionName, mainwindow.API_Conf(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Chat"))
                obj = buildCodeMessage(functionName, mainwindow.API_Chat(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Dtmf"))
                obj = buildCodeMessage(functionName, mainwindow.API_Dtmf(getIntParam(s, "line", -1), getParam(s, "dtmf", "")));
            else
            if (functionName.equalsIgnoreCase("API_Info"))
                obj = buildCodeMessage(functionName, mainwindow.API_Info(getIntParam(s, "line", -1), getParam(s, "msg", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendUSSD"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendUSSD(getIntParam(s, "line", -1), getParam(s, "method", ""), getParam(s, "ussd", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendChat"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendChat(getIntParam(s, "line", -1), getParam(s, "peer", ""), getParam(s, "group", ""), getParam(s, "message", ""), getIntParam(s, "msgid", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendSMS"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSMS(getIntParam(s, "line", -1), getParam(s, "peer", ""), getParam(s, "message", ""), getIntParam(s, "msgid", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendChatIsComposing"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendChatIsComposing(getIntParam(s, "line", -1), getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_VoiceRecord"))
                obj = buildCodeMessage(functionName, mainwindow.API_VoiceRecord(getIntParam(s, "startstop", 3), getIntParam(s, "now", 0), getParam(s, "filename", ""), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_PlaySound"))
                obj = buildCodeMessage(functionName, mainwindow.API_PlaySound(getIntParam(s, "start", 1), getParam(s, "file", ""), getIntParam(s, "looping", 0), getBoolParam(s, "async", true), getBoolParam(s, "islocal", true), getBoolParam(s, "toremotepeer", false), getIntParam(s, "line", -1), getParam(s, "audiodevice", ""), getBoolParam(s, "isring", false)));
            else
            if (functionName.equalsIgnoreCase("API_AudioDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_AudioDevice());
            else
            if (functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
                obj = buildResultLog(functionName, mainwindow.API_GetAudioDeviceList(getIntParam(s, "dev", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetAudioDevice"))
                obj = buildResultLog(functionName, mainwindow.API_GetAudioDevice(getIntParam(s, "dev", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetAudioDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetAudioDevice(getIntParam(s, "dev", -1), getParam(s, "devicename", ""), getIntParam(s, "immediate", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SetVolume"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetVolume(getIntParam(s, "dev", 1), getIntParam(s, "volume", 50), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_GetVolume"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetVolume(getIntParam(s, "dev", -1), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_GetVersion"))
                obj = buildResultLog(functionName, mainwindow.API_GetVersion());
            else
            if (functionName.equalsIgnoreCase("API_GetDeviceID"))
                obj = buildResultLog(functionName, mainwindow.API_GetDeviceID());
            else
            if (functionName.equalsIgnoreCase("API_NoUnregister"))
                obj = buildCodeMessage(functionName, mainwindow.API_NoUnregister());
            else
            if (functionName.equalsIgnoreCase("API_GetExeVersion"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetExeVersion());
            else
            if (functionName.equalsIgnoreCase("API_GetBuildNumber"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetBuildNumber());
            else
            if (functionName.equalsIgnoreCase("API_TestService"))
                obj = buildResultLog(functionName, mainwindow.API_TestService());
            else
            if (functionName.equalsIgnoreCase("API_GuiStarted"))
                obj = buildResultLog(functionName, mainwindow.API_GuiStarted());
            else
            if (functionName.equalsIgnoreCase("API_NumExists"))
                obj = buildCodeMessage(functionName, mainwindow.API_NumExists());
            else
            if (functionName.equalsIgnoreCase("API_SetSSID"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSSID(getParam(s, "ssidval", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetPresenceStatus"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetPresenceStatus(getParam(s, "status", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetPresenceStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetPresenceStatus());
            else
            if (functionName.equalsIgnoreCase("API_NewUser"))
                obj = buildCodeMessage(functionName, mainwindow.API_NewUser(getParam(s, "user", "")));
            else
            if (functionName.equalsIgnoreCase("API_CheckPresence"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckPresence(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_CheckBLF"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckBLF(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_DisableBLF"))
                obj = buildCodeMessage(functionName, mainwindow.API_DisableBLF(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_Unsubscribe"))
                obj = buildCodeMessage(functionName, mainwindow.API_Unsubscribe());
            else
            if (functionName.equalsIgnoreCase("API_SetContactName"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactName(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactSIP"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactSIP(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactPhone"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactPhone(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactSpeedDial(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactName"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactName(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactSIP"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactSIP(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPhone"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPhone(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactSpeedDial(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPresenceStr(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPresence"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPresence(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContacts"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContacts(getParam(s, "contacts", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContacts"))
                obj = buildResultLog(functionName, mainwindow.API_GetContacts());
            else
            if (functionName.equalsIgnoreCase("API_DelContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_DelContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_AddContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddContact(getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContact(getParam(s, "name", ""), getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContact"))
                obj = buildResultLog(functionName, mainwindow.API_GetContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContact"))
                obj = buildResultLog(functionName, mainwindow.API_GetContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_ServerInit"))
                obj = buildCodeMessage(functionName, mainwindow.API_ServerInit(getParam(s, "address", "")));
            else
            if (functionName.equalsIgnoreCase("API_CapabilityRequest"))
                obj = buildCodeMessage(functionName, mainwindow.API_CapabilityRequest(getParam(s, "server", ""), getParam(s, "username", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetUUI"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetUUI(getIntParam(s, "line", -1), getParam(s, "value", ""), getIntParam(s, "fortarget", 2)));
            else
            if (functionName.equalsIgnoreCase("API_SetSIPHeader"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSIPHeader(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetSDPField"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSDPField(getIntParam(s, "line", -1), getParam(s, "field", ""), getIntParam(s, "type", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPHeaderInternal(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPHeader"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPHeader(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSDPField"))
                obj = buildResultLog(functionName, mainwindow.API_GetSDPField(getIntParam(s, "line", -1), getParam(s, "field", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPMessage"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPMessage(getIntParam(s, "line", -1), getIntParam(s, "dir", 0), getIntParam(s, "type", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendSIPMessage"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSIPMessage(getIntParam(s, "line", -1), getParam(s, "msg", ""), getParam(s, "body", ""), getParam(s, "account", ""), getParam(s, "target", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendSIP"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSIP(getParam(s, "msg", "")));
            else
            if (functionName.equalsIgnoreCase("API_RTPHeaderExtension"))
                obj = buildCodeMessage(functionName, mainwindow.API_RTPHeaderExtension(getIntParam(s, "line", -1), getIntParam(s, "profile", 0), getParam(s, "extension", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetRegFailReason"))
                obj = buildResultLog(functionName, mainwindow.API_GetRegFailReason(getBoolParam(s, "extended", false)));
            else
            if (functionName.equalsIgnoreCase("API_GetDiscReasonText"))
                obj = buildResultLog(functionName, mainwindow.API_GetDiscReasonText(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPGet"))
                obj = buildResultLog(functionName, mainwindow.API_HTTPGet(getParam(s, "url", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPPost"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPPost(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPReqAsyncFavafone(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReqAsync"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPReqAsync(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReq"))
                obj = buildResultLog(functionName, mainwindow.API_HTTPReq(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastRecSIPMessage(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetCallerID"))
                obj = buildResultLog(functionName, mainwindow.API_GetCallerID(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetPeerDisplayname"))
                obj = buildResultLog(functionName, mainwindow.API_GetPeer(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
                obj = buildResultLog(functionName, mainwindow.API_GetIncomingDisplay(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetPeer"))
                obj = buildResultLog(functionName, mainwindow.API_GetPeer(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Exit"))
            {
                obj = "";
                // the stop path unregisters (unless API_NoUnregister was called)
                if (quariviaMain.exitState <= 0)
                    quariviaMain.exitState = 1;
                mainwindow.API_Exit();
            } else
            if (functionName.equalsIgnoreCase("API_ExitEx"))
            {
                obj = "";
                // the stop path unregisters (unless API_NoUnregister was called)
                if (quariviaMain.exitState <= 0)
                    quariviaMain.exitState = 1;
                mainwindow.API_ExitEx();
            } else
            if (functionName.equalsIgnoreCase("API_CheckConnection"))
            {
                obj = "";
                mainwindow.API_CheckConnection();
            } else
            if (functionName.equalsIgnoreCase("API_GetConfigHash"))
                obj = buildResultLog(functionName, mainwindow.API_GetConfigHash());
            else
            if (functionName.equalsIgnoreCase("API_DelSettings"))
            {
                obj = "";
                mainwindow.API_DelSettings(getIntParam(s, "level", -1));
            } else
            if (functionName.equalsIgnoreCase("API_ClearCredentials"))
                obj = buildCodeMessage(functionName, mainwindow.API_ClearCredentials());
            else
            if (functionName.equalsIgnoreCase("API_IsOnline"))
                obj = buildResultMessage(functionName, mainwindow.API_IsOnline());
            else
            if (functionName.equalsIgnoreCase("API_IsEncrypted"))
                obj = buildResultMessage(functionName, mainwindow.API_IsEncrypted());
            else
            if (functionName.equalsIgnoreCase("API_IsRegisteredEx"))
                obj = buildResultMessage(functionName, mainwindow.API_IsRegisteredEx());
            else
            if (functionName.equalsIgnoreCase("API_IsRegistered"))
                obj = buildResultMessage(functionName, mainwindow.API_IsRegistered());
            else
            if (functionName.equalsIgnoreCase("API_NeedRatingRequest"))
                obj = buildResultMessage(functionName, mainwindow.API_NeedRatingRequest());
            else
            if (functionName.equalsIgnoreCase("API_IsInCall"))
                obj = buildResultMessage(functionName, mainwindow.API_IsInCall());
            else
            if (functionName.equalsIgnoreCase("API_IsSpeaking"))
                obj = buildResultMessage(functionName, mainwindow.API_IsSpeaking());
            else
            if (functionName.equalsIgnoreCase("API_VAD"))
                obj = buildResultLog(functionName, mainwindow.API_VAD(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetBChange"))
            {
                obj = "";
                mainwindow.API_SetBChange();
            } else
            if (functionName.equalsIgnoreCase("API_SetAChange"))
            {
                obj = "";
                mainwindow.API_SetAChange();
            } else
            if (functionName.equalsIgnoreCase("API_SetXChange"))
            {
                obj = "";
                mainwindow.API_SetXChange(getIntParam(s, "code", -1));
            } else
            if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetCurrentConnectedCallCount());
            else
            if (functionName.equalsIgnoreCase("API_GetLastCallDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastCallDetails());
            else
            if (functionName.equalsIgnoreCase("API_GetMySIPURI"))
                obj = buildResultLog(functionName, mainwindow.API_GetMySIPURI(getBoolParam(s, "all", false)));
            else
            if (functionName.equalsIgnoreCase("API_ShowLog"))
                obj = buildCodeMessage(functionName, mainwindow.API_ShowLog());
            else
            if (functionName.equalsIgnoreCase("API_SaveFileRemote"))
                obj = buildCodeMessage(functionName, mainwindow.API_SaveFileRemote(getParam(s, "filename", ""), getParam(s, "content", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFileRemote"))
                obj = buildCodeMessage(functionName, mainwindow.API_LoadFileRemote(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
                obj = buildResultLog(functionName, mainwindow.API_LoadFileRemoteSync(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_SaveFile"))
                obj = buildCodeMessage(functionName, mainwindow.API_SaveFile(getParam(s, "filename", ""), getParam(s, "content", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFile"))
                obj = buildResultLog(functionName, mainwindow.API_LoadFile(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_PushContactlist"))
                obj = buildCodeMessage(functionName, mainwindow.API_PushContactlist(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_AddLog"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddLog(getIntParam(s, "level", 1), getParam(s, "text", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetBindir"))
                obj = buildResultLog(functionName, mainwindow.API_GetBindir());
            else
            if (functionName.equalsIgnoreCase("API_GetWorkdir"))
                obj = buildResultLog(functionName, mainwindow.API_GetWorkdir());
            else
            if (functionName.equalsIgnoreCase("API_GetAltWorkdir"))
                obj = buildResultLog(functionName, mainwindow.API_GetAltWorkdir());
            else
            if (functionName.equalsIgnoreCase("API_GetLogPath"))
                obj = buildResultLog(functionName, mainwindow.API_GetLogPath());
            else
            if (functionName.equalsIgnoreCase("API_GetLastRecInvite"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastRecInvite());
            else
            if (functionName.equalsIgnoreCase("API_GetLastSentInvite"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastSentInvite());
            else
            if (functionName.equalsIgnoreCase("API_IsIncomingVideo"))
                obj = buildResultMessage(functionName, mainwindow.API_IsIncomingVideo());
            else
            if (functionName.equalsIgnoreCase("API_GetIncomingVideoEndpoint"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetIncomingVideoEndpoint(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoEndpoint"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetVideoEndpoint(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoDeviceList"))
                obj = buildResultLog(functionName, mainwindow.API_GetVideoDeviceList(getIntParam(s, "async", 1), getBoolParam(s, "strict", false)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoDevice"))
                obj = buildResultLog(functionName, mainwindow.API_GetVideoDevice());
            else
            if (functionName.equalsIgnoreCase("API_SetVideoDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetVideoDevice(getParam(s, "devicename", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetBlacklist"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetBlacklist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetBlacklist"))
                obj = buildResultLog(functionName, mainwindow.API_GetBlacklist());
            else
            if (functionName.equalsIgnoreCase("API_AddToBlacklist"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddToBlacklist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetWhitelist"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetWhitelist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetWhitelist"))
                obj = buildResultLog(functionName, mainwindow.API_GetWhitelist());
            else
            if (functionName.equalsIgnoreCase("API_AddToWhitelist"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddToWhitelist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_UploadEx(getParam(s, "filelist", ""), getParam(s, "ftp", "")));
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Upload"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Upload());
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Clear"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Clear());
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Del"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Del());
            else
            if (functionName.equalsIgnoreCase("API_GetGlobalStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetGlobalStatus());
            else
            if (functionName.equalsIgnoreCase("API_ShouldReset"))
                obj = buildResultMessage(functionName, mainwindow.API_ShouldReset());
            else
            if (functionName.equalsIgnoreCase("API_MightStop"))
                obj = buildResultMessage(functionName, mainwindow.API_MightStop());
            else
            if (functionName.equalsIgnoreCase("API_JSSendTest"))
                obj = buildCodeMessage(functionName, mainwindow.API_JSSendTest(getIntParam(s, "count", 1000)));
            else
            if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall"))
                obj = buildResultMessage(functionName, mainwindow.API_ShouldResetBeforeCall());
            else
            if (functionName.equalsIgnoreCase("API_NATKeepAlive"))
                obj = buildCodeMessage(functionName, mainwindow.API_NATKeepAlive(getParam(s, "server", "")));
            else
            if (functionName.equalsIgnoreCase("API_Record"))
                obj = buildCodeMessage(functionName, mainwindow.API_Record(getIntParam(s, "record", 1)));
            else
            if (functionName.equalsIgnoreCase("API_ED137PTT"))
                obj = buildCodeMessage(functionName, mainwindow.API_ED137PTT(getIntParam(s, "line", -1), getIntParam(s, "ptt", 1), getIntParam(s, "pttid", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetProfileStatusText"))
                obj = buildResultLog(functionName, mainwindow.API_GetProfileStatusText(getParam(s, "username", "")));
            else
            if (functionName.equalsIgnoreCase("API_StreamSoundBuff"))
                obj = buildCodeMessage(functionName, mainwindow.API_StreamSoundBuff(getIntParam(s, "start", 1), getIntParam(s, "line", -1), getBytesParam(s, "buff"), getIntParam(s, "len", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetMedia"))
                obj = buildResultLog(functionName, PhoneEngine.encodeMedia(mainwindow.API_GetMedia(getIntParam(s, "timeout", 0))));
            else
            if (functionName.equalsIgnoreCase("API_GetMAC"))
                obj = buildResultLog(functionName, mainwindow.API_GetMAC());
            else
            if (functionName.equalsIgnoreCase("API_AISend"))
                obj = buildCodeMessage(functionName, mainwindow.API_AISend(getIntParam(s, "line", -1), getParam(s, "msg", ""), getBoolParam(s, "isaudio", false)));
            else
            if (functionName.equalsIgnoreCase("API_AI"))
                obj = buildCodeMessage(functionName, mainwindow.API_AI(getIntParam(s, "line", -1), getIntParam(s, "start", 1), getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetAccountRegState"))
            {
                // When the text mentions uri but not proxy, the first argument is looked up under
                // the name uri, otherwise under domain. Both are the first positional value, so
                // only requests with named arguments are affected.
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_GetAccountRegState(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_GetAccountRegState(getParam(s, "domain", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
            } else
            if (functionName.equalsIgnoreCase("API_GetAccountRegStateString"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildResultLog(functionName, mainwindow.API_GetAccountRegStateString(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
                else
                    obj = buildResultLog(functionName, mainwindow.API_GetAccountRegStateString(getParam(s, "domain", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
            } else
            if (functionName.equalsIgnoreCase("API_AddAccount"))
            {
                // Same choice as above, with server as the alternative name for the first
                // argument.
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_AddAccount(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_AddAccount(getParam(s, "server", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
            } else
            if (functionName.equalsIgnoreCase("API_SetAccount"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_SetAccount(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_SetAccount(getParam(s, "server", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
            } else
            if (functionName.equalsIgnoreCase("API_GetAccount"))
                obj = buildResultLog(functionName, mainwindow.API_GetAccount(getParam(s, "uri", ""), getBoolParam(s, "strict", false)));
            else
            if (functionName.equalsIgnoreCase("API_DelAccount"))
                obj = buildCodeMessage(functionName, mainwindow.API_DelAccount(getParam(s, "uri", ""), getBoolParam(s, "unregister", true)));
            else
            if (functionName.equalsIgnoreCase("API_ListAccounts"))
                obj = buildResultLog(functionName, mainwindow.API_ListAccounts(getIntParam(s, "format", 2), getParam(s, "markmain", ""), getBoolParam(s, "withstatus", false), getParam(s, "separator", ";")));
            else
            if (functionName.equalsIgnoreCase("API_GetMainAccount"))
                obj = buildResultLog(functionName, mainwindow.API_GetMainAccount(getBoolParam(s, "strict", true), getIntParam(s, "format", 2)));
            else
            if (functionName.equalsIgnoreCase("API_SetMainAccount"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetMainAccount(getParam(s, "uri", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetAccountForLine"))
                obj = buildResultLog(functionName, mainwindow.API_GetAccountForLine(getIntParam(s, "line", -1), getBoolParam(s, "strict", false), getIntParam(s, "format", 2)));
            else
            if (functionName.equalsIgnoreCase("extcmd_version"))
                obj = buildResultLog(functionName, (new StringBuilder()).append("OK: version: ").append(PhoneEngine.intToString(PhoneEngine.versionCode)).append(" eov").toString());
            else
            if (functionName.equalsIgnoreCase("extcmd_exit"))
                obj = buildCodeMessage(functionName, mainwindow.API_Unregister(0));
            else
            if (functionName.equalsIgnoreCase("extcmd_test"))
                obj = buildResultLog(functionName, (new StringBuilder()).append("OK: extcmd_test version: ").append(PhoneEngine.intToString(PhoneEngine.versionCode)).append(" eov").toString());
            else
            if (functionName.equalsIgnoreCase("extcmd_reset"))
                obj = buildCodeMessage(functionName, mainwindow.API_ReStart());
            else
            if (functionName.equalsIgnoreCase("extcmd_popup"))
            {
                // Selects the endpoint that has an incoming call as the window's account and flags
                // the incoming call; without such a call the answer is an ERROR text. The extcmd_
                // names above reach this chain only when processCommandExtern did not answer them
                // itself, which it does for requests outside a BOFCOMMAND block.
                boolean flag2 = false;
                Endpoint endpoint;
                if (api.mainThread != null && (endpoint = api.mainThread.GetEpWithIncomingCall()) != null)
                {
                    api.incomingCallFlag = 1;
                    mainwindow.account = endpoint;
                    flag2 = true;
                    obj = buildResultLog(functionName, "OK: extcmd_popup from jv");
                }
                if (!flag2)
                    obj = buildResultLog(functionName, "ERROR: extcmd_popup from jv no incoming call");
            } else
            if (functionName.equalsIgnoreCase("extcmd_poll"))
                obj = buildResultLog(functionName, mainwindow.API_Poll());
            else
            if (functionName.equalsIgnoreCase("extcmd_savedata") && s.contains("extcmd_savedata="))
            {
                String s1;
                String s3;
                // The file name is the text after extcmd_savedata=, cut at the first CR, LF, "
                // HTTP", & or space. Example: extcmd_savedata=notes&x=1 gives notes, then
                // notes.wpd, then the save directory prefixed to it.
                s1 = api.extractValue(s, "extcmd_savedata=");
                s1 = api.cutBefore(s1, "\r", true).trim();
                s1 = api.cutBefore(s1, "\n", true).trim();
                s1 = api.cutBefore(s1, " HTTP", true).trim();
                s1 = api.cutBefore(s1, "&", true).trim();
                s1 = api.cutBefore(s1, " ", true).trim();
                if (s1.length() <= 0)
                    s1 = "nofilename";
                if (!s1.contains(".wpd"))
                    s1 = (new StringBuilder()).append(s1).append(".wpd").toString();
                s3 = s1;
                // The save directory is prefixed unless the name already contains it or starts
                // with the first character of the alternative directory; isInsideDataFolder then
                // decides whether the name is accepted.
                if (api.saveDirectory.length() > 0 && !s1.contains(api.saveDirectory) && (api.altDirectory.length() <= 0 || s1.charAt(0) != api.altDirectory.charAt(0)))
                    s1 = (new StringBuilder()).append(api.saveDirectory).append(s1).toString();
                if (!isInsideDataFolder(s1))
                    return (new StringBuilder()).append("ERROR: invalid file name: ").append(s3).toString();
                String s4 = s;
                // The content is the text between BOFFILE and EOFFILE. Without either marker the
                // whole request is saved; an EOFFILE without a BOFFILE is refused.
                if (s.contains("BOFFILE") && s4.contains("EOFFILE"))
                    s4 = api.extractBetween(s, "BOFFILE", "EOFFILE", false);
                else
                if (s4.contains("EOFFILE"))
                    return "ERROR: no bof file";
                api.saveFileData(s4, s1);
                obj = (new StringBuilder()).append("OK: file save as ").append(s3).toString();
            } else
            if (functionName.equalsIgnoreCase("extcmd_loaddata") && s.contains("extcmd_loaddata="))
            {
                String s1;
                String s5;
                s1 = api.extractValue(s, "extcmd_loaddata=");
                s1 = api.cutBefore(s1, "\r", true).trim();
                s1 = api.cutBefore(s1, "\n", true).trim();
                s1 = api.cutBefore(s1, " HTTP", true).trim();
                s1 = api.cutBefore(s1, "&", true).trim();
                s1 = api.cutBefore(s1, " ", true).trim();
                if (s1.length() <= 0)
                    s1 = "nofilename";
                if (!s1.contains(".wpd"))
                    s1 = (new StringBuilder()).append(s1).append(".wpd").toString();
                s5 = s1;
                if (api.saveDirectory.length() > 0 && !s1.contains(api.saveDirectory) && (api.altDirectory.length() <= 0 || s1.charAt(0) != api.altDirectory.charAt(0)))
                    s1 = (new StringBuilder()).append(api.saveDirectory).append(s1).toString();
                if (!isInsideDataFolder(s1))
                    return (new StringBuilder()).append("ERROR: invalid file name: ").append(s5).toString();
                // The file text is returned as is, without a result wrapper and without an
                // APIRESULT notification.
                if (!api.fileExists(s1))
                    return (new StringBuilder()).append("ERROR: file not found: ").append(s5).toString();
                s1 = api.readFileText(s1, false);
                if (s1.length() <= 0)
                    return (new StringBuilder()).append("ERROR: empty file: ").append(s5).toString();
                return s1;
            } else
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi invalid command: ").append(functionName).toString());
                obj = (new StringBuilder()).append("ERROR: no such function ").append(functionName).toString();
            }
            // requestid is read through getIntParam, so it also advances paramIndex; the
            // notification carries -1 when no id was given.
            if (PhoneEngine.apiResultNotifications > 0 && obj.length() > 0)
            {
                i = 11;
                int k1 = getIntParam(s, "requestid", -1);
                i = 12;
                api.sendApiResult((new StringBuilder()).append("APIRESULT,").append(PhoneEngine.intToString(k1)).append(",").append(functionName).append(",").append(obj).toString(), 345);
            }
        }
        catch (Throwable throwable)
        {
            // Any exception inside a command handler becomes an ERROR answer with errorFlag set,
            // so the HTTP answer is a 404.
            errorFlag = true;
            obj = "ERROR: exception occured";
            api.logError(4, (new StringBuilder()).append("(wpapi) ProcessCommand (").append(PhoneEngine.intToString(i)).append(")").toString(), throwable);
        }
        return obj;
    }


    /**
     * Opens the UDP, TLS and TCP listeners and enables outgoing connect, each according to api
     * settings. A failure in one channel is logged and does not stop the others. Returns true if
     * any channel is active.
     */
    private boolean startApi() {
        // x is the stage marker printed with failures.
        int x = 0;
        boolean res = true;
        SSLContext sc = null;
        try {
            x = 1;
            // The stop flag and the UDP, TCP and outgoing state are cleared before anything is
            // opened; startTime restarts the startup quiet period of sendToClients until
            // startTasks clears it.
            running = false;
            checkMode = 0;
            retryCount = 0;
            connecting = 0;
            lastStatus = 0;
            startTime = PhoneEngine.nowMillis();

            logWpapi(5, "EVENT, wpapi init listenport: " +PhoneEngine.str( api.listenPort) + " udplistenport: " + PhoneEngine.str(api.udpListenPort) + " tlslistenport: " +PhoneEngine.str( api.tlsListenPort) + " forcetls: " + PhoneEngine.str(PhoneEngine.PE_WP_FORCETLS) + " connectport: " + PhoneEngine.str(api.connectPort));

            x = 2;
            // A udpListenPort of 0 or 1 disables UDP.
            if (api.udpListenPort > 1) {
                try {
                    x = 3;
                    boolean listening = false;
                    String addr = "";
                    boolean assignportattempt = true;
                    // tries every 20th port above the configured one
                    for (int p = api.udpListenPort; p < api.udpListenPort + 300; p += 20) {
                        try {
                            // Candidates are base, base+20 and so on up to base+280. base is bound
                            // according to apiHost: the host, then localhost, then all interfaces;
                            // for all or *, all interfaces then localhost; with no apiHost,
                            // localhost alone. base+20 is tried on localhost. From base+40 on, the
                            // first round tries base again on all interfaces, and later rounds try
                            // the candidate port on all interfaces.
                            if (p >= api.udpListenPort+30) {
                                if (assignportattempt) {    // one time attempt on the configured port
                                    assignportattempt = false;
                                    try {
                                        if (api.logLevel >= 5) addr = "*";
                                        datagramSocket = new DatagramSocket(api.udpListenPort);
                                    } catch (Throwable f) {
                                        datagramSocket = null;
                                        api.logException(3, "wpapi udp bind G", f);
                                    }
                                } else {
                                    try {
                                        if (api.logLevel >= 5) addr = "*";
                                        datagramSocket = new DatagramSocket(p);
                                    } catch (Throwable f) {
                                        datagramSocket = null;
                                        api.logException(3, "wpapi udp bind H", f);
                                    }
                                }
                            } else {
                                // The socket is created unbound so that SO_REUSEADDR can be set
                                // before binding, which is required for the option to apply; only
                                // the configured port gets it.
                                datagramSocket = new DatagramSocket(null);
                                if (p == api.udpListenPort) datagramSocket.setReuseAddress(true);
                                if (p < api.udpListenPort+20 && api.apiHost.length() > 0) {
                                    if (!api.apiHost.equalsIgnoreCase("all") && !api.apiHost.equals("*")) {
                                        try {
                                            if (api.logLevel >= 5) addr = api.apiHost;
                                            datagramSocket.bind(new InetSocketAddress(api.apiHost, p));
                                        } catch (Throwable f) {
                                            datagramSocket.close();
                                            datagramSocket = null;
                                            api.logException(3, "wpapi udp bind C", f);
                                        }
                                        if (datagramSocket == null && p == api.udpListenPort) { // first port: try localhost
                                            try {
                                                if (api.logLevel >= 5) addr = api.localHost();
                                                datagramSocket = new DatagramSocket(null);
                                                datagramSocket.bind(new InetSocketAddress(api.localHost(), p));
                                            } catch (Throwable f) {
                                                if (datagramSocket != null) datagramSocket.close();
                                                datagramSocket = null;
                                                api.logException(3, "wpapi udp bind D", f);
                                            }
                                        }
                                        if (datagramSocket == null && p == api.udpListenPort) { // first port: try all interfaces
                                            try {
                                                if (api.logLevel >= 5) addr = "*";
                                                datagramSocket = new DatagramSocket(p);
                                            } catch (Throwable f) {
                                                datagramSocket = null;
                                                api.logException(3, "wpapi udp bind E", f);
                                            }
                                        }
                                    } else {
                                        try {
                                            if (api.logLevel >= 5) addr = "*";
                                            datagramSocket = new DatagramSocket(p);
                                        } catch (Throwable f) {
                                            datagramSocket = null;
                                            api.logException(3, "wpapi udp bind A", f);
                                        }
                                        if (datagramSocket == null && p == api.udpListenPort) { // first port: try localhost
                                            try {
                                                if (api.logLevel >= 5) addr = api.localHost();
                                                datagramSocket = new DatagramSocket(null);
                                                datagramSocket.bind(new InetSocketAddress(api.localHost(), p));
                                            } catch (Throwable f) {
                                                if (datagramSocket != null) datagramSocket.close();
                                                datagramSocket = null;
                                                api.logException(3, "wpapi udp bind B", f);
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        if (api.logLevel >= 5) addr = api.localHost();
                                        datagramSocket.bind(new InetSocketAddress(api.localHost(), p));
                                    } catch (Throwable f) {
                                        if (datagramSocket != null) datagramSocket.close();
                                        datagramSocket = null;
                                        api.logException(3, "wpapi udp bind F", f);
                                    }
                                }
                            }
                            // The first socket that binds ends the search, and the port is
                            // recorded in api.udpListenPort.
                            if (datagramSocket != null) {
                                api.udpListenPort = p;
                                listening = true;
                                break;
                            }
                        } catch (Throwable e) {
                            api.logException(3, "wpapi udp bind", e);
                            if (running) break;
                        }
                    }
                    if (listening) {
                        // checkMode 3 lets processReceived skip its length wait; it is overwritten
                        // if a listener or an outgoing destination is set up below.
                        checkMode = 3;
                        lastStatus = 1;
                        logWpapi(5, "EVENT,wpapi udp listen on " + addr + ":" +PhoneEngine.str( api.udpListenPort));
                        
                        logWpapi(5, "EVENT, wpapiconnectport get at gx "+PhoneEngine.str( api.connectPort)+" "+PhoneEngine.str( connectPort));
                        x = 5;
                        // The destination host is resolved with 8445 as the default port. Its port
                        // falls back to api.connectPort.
                        if (api.apiDestination.length() > 0) {
                            x = 6;
                            remoteAddress =api.resolveHost(api.parseHost(api.apiDestination),8445,true);
                            connectPort =api.portOf(api.apiDestination, api.connectPort);
                            logWpapi(5, "EVENT, wpapiconnectport set to g1 "+PhoneEngine.str( api.connectPort)+" "+PhoneEngine.str( connectPort));
                        }
                        x = 7;
                        if (remoteAddress.length() <= 0 || !api.isValidAddress(remoteAddress)) remoteAddress = api.localHost();
                        if (connectPort < 3) {
                            connectPort =api.connectPort;
                            logWpapi(5, "EVENT, wpapiconnectport set to g2 "+PhoneEngine.str( api.connectPort)+" "+PhoneEngine.str( connectPort));
                        }
                        x = 8;
                        // The resolved port is written back to api so the rest of the engine uses
                        // the same connect port.
                        api.connectPort =connectPort;
                        logWpapi(5, "EVENT, wpapiconnectport set to g4 "+PhoneEngine.str( api.connectPort)+" "+PhoneEngine.str( connectPort));
                        // Buffer sizes are applied only when the engine reports a positive size;
                        // receive and send sizes are requested separately.
                        if (api.socketBufferSize(false,0,0) > 0) {  datagramSocket.setReceiveBufferSize(api.socketBufferSize(false,0,0));
                                datagramSocket.setSendBufferSize(api.socketBufferSize(true,0,0));
                            }
                    } else {
                        logWpapi(3, "WARNING, wpapi udp failed to listen");
                    }
                } catch (Throwable e) {
                    datagramSocket = null;
                    api.logException(4, "(wpapi) udp listen (" +PhoneEngine.str( x) + ")", e);
                }
            }

            x = 9;
            // When TLS is forced but no TLS port is configured, port 19433 is used.
            if (api.tlsListenPort <= 0 && PhoneEngine.PE_WP_FORCETLS > 0) api.tlsListenPort = 19433;
            if (api.tlsListenPort > 1) {
                api.setTlsState(1);
                TrustManager[] trustManagers = null;
                try {
                    api.initSecurity();
                    // client certificates are checked against the platform's default trust store
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    trustManagers = tmf.getTrustManagers();
                } catch (Throwable t) {
                    api.logException(5, "GettrustAllCerts", t);
                }
                try {
                    x = 10;
                    // The same fixed password opens the key store and initializes the key manager
                    // below.
                    char[] password = "KEYSTORE_PASSWORD".toCharArray();
                    x = 11;
                    KeyStore keyStore = KeyStore.getInstance("JKS");
                    x = 12;
                    int dok = 0;
                    int certKind = 0; // kind of the certificate source, decides tlscert_version
                    InputStream in = null;
                    // The key store is filled from the first source that loads. The remote file
                    // comes first, but only when tlsCertSource(0) is above 1. Then come certName,
                    // the fixed data name and certNameAlt, each through loadKeyStore with true and
                    // then with false; then fixed file and resource names; then the class path
                    // through two class loaders; and last the remote file. dok records the source
                    // that won, offset by certSourceOffset, for the log; certKind decides the
                    // saved tlscert_version.
                    if (api.tlsCertSource(0) > 1) {
                        logWpapi(3, "EVENT, wpapi tls cert input from url because " + api.tlsCertReason);
                        try {
                            if (dok <= 0) {
                                String dx = "https";
                                String hx = PhoneEngine.certHost;
                                String fx = "wpcert.dat";
                                // Nothing is inserted between host and file name, so any separator
                                // between them has to be part of certHost.
                                URL url = URI.create(dx + "://" + hx + "" + fx).toURL();
                                in = url.openStream();
                                if (in != null) {
                                    keyStore.load(in, password);
                                    dok = 202;
                                    certKind = 3;
                                }
                            }
                        } catch (Throwable t) {
                        }
                    } else {
                        if (api.logLevel >= 6)
                            logWpapi(6, "EVENT, wpapi tls cert no need in hurry because " + api.tlsCertReason);
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, api.certName, true)) {
                        dok = 10 + api.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "mwphonedata", true)) {
                        dok = 20 + api.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, api.certNameAlt, true)) {
                        dok = 30 + api.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, api.certName, false)) {
                        dok = 40 + api.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "mwphonedata", false)) {
                        dok = 50 + api.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, api.certNameAlt, false)) {
                        dok = 60 + api.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "wpcert.dat", false)) {
                        dok = 70 + api.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "/wpcert.dat", false)) {
                        dok = 80 + api.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "quarivia/wpcert.properties", false)) {
                        dok = 90 + api.certSourceOffset;
                        certKind = 1;
                    }
                    if (dok <= 0 && api.loadKeyStore(keyStore, "wpcert.properties", false)) {
                        dok = 100 + api.certSourceOffset;
                        certKind = 1;
                    }
                    if (dok <= 0) {
                        x = 1201;
                        try {
                            in = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            x = 13;
                            if (in == null) throw new IOException("resource not found");
                            keyStore.load(in, password);
                            x = 4013;
                            dok = 201;
                            certKind = 1;
                        } catch (Throwable t) {
                            x = 4014;
                            if (t.getMessage() != null)
                                api.log(4, "EVENT, classloader err " + t.getMessage());
                            else
                                api.log(4, "EVENT, classloader err");
                        }
                    }
                    if (dok <= 0) {
                        try {
                            x = 4015;
                            in = Thread.currentThread().getContextClassLoader()
                                    .getResourceAsStream("quarivia/wpcert.properties");
                            if (in != null) {
                                x = 4016;
                                keyStore.load(in, password);
                                dok = 202;
                                certKind = 1;
                            }
                        } catch (Throwable t) {
                        }
                    }
                    try {
                        if (dok <= 0) {
                            String dx = "https";
                            String hx = PhoneEngine.certHost;
                            String fx = "wpcert.dat";
                            URL url = URI.create(dx + "://" + hx + "" + fx).toURL();
                            in = url.openStream();
                            if (in != null) {
                                keyStore.load(in, password);
                                dok = 203;
                                certKind = 3;
                            }
                        }
                    } catch (Throwable t) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable t) {
                    }
                    int tlsv=0;
                    // tlscert_version becomes 1 when a kind 4 source loaded and the setting was 0,
                    // and goes back to 0 when a lower kind, or no source, loaded while it was set.
                    if ((tlsv=api.getIntSetting("tlscert_version", 0)) <= 0 && certKind >= 4) api.setIntSetting("tlscert_version", 1);
                    else if (tlsv > 0 && certKind < 4) api.setIntSetting("tlscert_version", 0);
                    if (dok <= 0) api.log(4, "WARNING, failed to load TLS cert");
                    
                    // Protocol preference: the one that worked in this instance, then the
                    // configured tlsVersion, then the saved last success if longer than one
                    // character (the default is a single dash), else TLSv1.2.
                    if (api.successTlsVersion.length() <= 0)  api.successTlsVersion = api.getSetting("succtlsversion", "-", true);
                    if (apiprotocol.length() > 0)
                        prot = apiprotocol;
                    else if (api.tlsVersion.length() > 0)
                        prot = api.tlsVersion;
                    else if (api.successTlsVersion.length() > 1)
                        prot = api.successTlsVersion;
                    else if (prot.length() <= 0)
                        prot = "TLSv1.2";
                    x = 14;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    x = 15;
                    kmf.init(keyStore, password);
                    x = 16;
                    KeyManager[] keyManagers = kmf.getKeyManagers();
                    x = 18;
                    sc = null;
                    int sw = 0;
                    // Up to three attempts. The first uses the preferred name with a SecureRandom.
                    // If that fails, a specific version other than 1.0 or 1.1 is replaced by the
                    // generic TLS, otherwise by TLSv1.2. A second failure always leads to TLSv1.1,
                    // and that last attempt is not caught, so its failure ends TLS setup through
                    // the outer catch. Example: a failing TLSv1.3 goes on to TLS and then to
                    // TLSv1.1.
                    try {
                        sc = SSLContext.getInstance(prot);
                        x = 161;
                        sc.init(keyManagers, trustManagers, new SecureRandom());
                        sw = 1;
                    } catch (Throwable t) {
                    }
                    // fall back to other protocol versions
                    if (sw <= 0) {
                        if (prot.length() > 0 && !prot.equalsIgnoreCase("TLS")
                                && !prot.equalsIgnoreCase("TLSv1.0") && !prot.equalsIgnoreCase("TLSv1.1"))
                            prot = "TLS";
                        else
                            prot = "TLSv1.2";
                        try {
                            sc = SSLContext.getInstance(prot);
                            sc.init(keyManagers, trustManagers, null);
                            sw = 1;
                        } catch (Throwable t) {
                        }
                        if (sw <= 0) {
                            if (prot.length() > 0 && !prot.equalsIgnoreCase("TLS")
                                    && !prot.equalsIgnoreCase("TLSv1.0") && !prot.equalsIgnoreCase("TLSv1.2"))
                                prot = "TLS";
                            else
                                prot = "TLSv1.1";
                            sc = SSLContext.getInstance(prot);
                            sc.init(keyManagers, trustManagers, null);
                        }
                    }

                    x = 17;
                    ServerSocketFactory fx = sc.getServerSocketFactory();
                    x = 20;
                    String addr = "";
                    // Bind order: a named apiHost first, then localhost, then all interfaces; for
                    // all or *, all interfaces then localhost; with no apiHost, localhost then all
                    // interfaces. A backlog of 10 is passed wherever an address is given.
                    if (api.apiHost.length() > 0) {
                        if (!api.apiHost.equalsIgnoreCase("all") && !api.apiHost.equals("*")) {
                            try {
                                if (api.logLevel >= 5) addr = api.apiHost;
                                tlsServerSocket = fx.createServerSocket(api.tlsListenPort, 10, InetAddress.getByName(api.apiHost));
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind C");
                            }
                            if (tlsServerSocket == null) {
                                try {
                                    if (api.logLevel >= 5) addr = api.localHost();
                                    tlsServerSocket = fx.createServerSocket(api.tlsListenPort, 10, InetAddress.getByName(api.localHost()));
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind D");
                                }
                            }
                            if (tlsServerSocket == null) {
                                try {
                                    if (api.logLevel >= 5) addr = "*";
                                    tlsServerSocket = fx.createServerSocket(api.tlsListenPort);
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind E");
                                }
                            }
                        } else {
                            try {
                                if (api.logLevel >= 5) addr = "*";
                                tlsServerSocket = fx.createServerSocket(api.tlsListenPort);
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind A");
                            }
                            if (tlsServerSocket == null) {
                                try {
                                    if (api.logLevel >= 5) addr = api.localHost();
                                    tlsServerSocket = fx.createServerSocket(api.tlsListenPort, 10, InetAddress.getByName(api.localHost()));
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind B");
                                }
                            }
                        }
                    } else {
                        try {
                            if (api.logLevel >= 5) addr = api.localHost();
                            tlsServerSocket = fx.createServerSocket(api.tlsListenPort, 10, InetAddress.getByName(api.localHost()));
                        } catch (Throwable t) {
                            tlsServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tls cannot bind F");
                        }
                        if (tlsServerSocket == null) {
                            try {
                                if (api.logLevel >= 5) addr = "*";
                                tlsServerSocket = fx.createServerSocket(api.tlsListenPort);
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind G");
                            }
                        }
                    }

                    x = 21;
                    // A bound TLS listener saves its protocol as the last success and sets
                    // errorCount to 1 (open, no data yet) and checkMode to 2.
                    if (tlsServerSocket != null) {
                        if (prot.length() > 0) {
                            apiprotocol = prot;
                            api.successTlsVersion = apiprotocol;
                            api.setSetting("succtlsversion", apiprotocol);
                        }
                        checkMode = 2;
                        errorCount = 1;
                        logWpapi(5, "EVENT,wpapi tls listen on " + addr + ":" +PhoneEngine.str( api.tlsListenPort) + " with "+prot+" loaded from "+PhoneEngine.str(dok));
                    } else {
                        logWpapi(5, "WARNING,wpapi tls failed to listen on " + addr + ":" +PhoneEngine.str( api.tlsListenPort) + " with "+prot+" loaded from "+PhoneEngine.str(dok));
                    }
                } catch (Throwable t) {
                    tlsServerSocket = null;
                    api.logException(4, "(wpapi) tls listen (" +PhoneEngine.str( x) + ")", t);
                }
            }

            x = 23;
            if (api.listenPort > 1 && (errorCount <= 0 || api.listenPort != api.tlsListenPort)) { // skip if the tls listener already uses this port
                String addr = "";
                // Same bind order as for TLS, with a plain ServerSocket.
                if (api.apiHost.length() > 0) {
                    if (!api.apiHost.equalsIgnoreCase("all") && !api.apiHost.equals("*")) {
                        try {
                            if (api.logLevel >= 5) addr = api.apiHost;
                            tcpServerSocket = new ServerSocket(api.listenPort, 10, InetAddress.getByName(api.apiHost));
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind C");
                        }
                        if (tcpServerSocket == null) {
                            try {
                                if (api.logLevel >= 5) addr = api.localHost();
                                tcpServerSocket = new ServerSocket(api.listenPort, 10, InetAddress.getByName(api.localHost()));
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind D");
                            }
                        }
                        if ((tcpServerSocket == null)) {
                            try {
                                if (api.logLevel >= 5) addr = "*";
                                tcpServerSocket = new ServerSocket(api.listenPort);
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind E");
                            }
                        }
                    } else {
                        try {
                            if (api.logLevel >= 5) addr = "*";
                            tcpServerSocket = new ServerSocket(api.listenPort);
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind A");
                        }
                        if (tcpServerSocket == null) {
                            try {
                                if (api.logLevel >= 5) addr = api.localHost();
                                tcpServerSocket = new ServerSocket(api.listenPort, 10, InetAddress.getByName(api.localHost()));
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind B");
                            }
                        }
                    }
                } else {
                    try {
                        if (api.logLevel >= 5) addr = api.localHost();
                        tcpServerSocket = new ServerSocket(api.listenPort, 10, InetAddress.getByName(api.localHost()));
                    } catch (Throwable t) {
                        tcpServerSocket = null;
                        logWpapi(5, "EVENT,(warn) tcp cannot bind F");
                    }
                    if ((tcpServerSocket == null)) {
                        try {
                            if (api.logLevel >= 5) addr = "*";
                            tcpServerSocket = new ServerSocket(api.listenPort);
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind G");
                        }
                    }
                }
                // retryCount 1 marks the TCP listener as open, with no data yet.
                if (tcpServerSocket != null) {
                    checkMode = 2;
                    retryCount = 1;
                    logWpapi(5, "EVENT,wpapi tcp listen on " + addr + ":" +PhoneEngine.str( api.listenPort));
                } else {
                    logWpapi(5, "WARNING,wpapi tcp failed to listen on " + addr + ":" +PhoneEngine.str( api.listenPort));
                }
            }

            x = 26;
            // Only the intent to connect is recorded here, as connecting 1; runClient dials
            // apiDestination later.
            if (api.apiDestination.length() > 2) {
                try {
                    x = 27;
                    // checkMode keeps the last assignment: connect (1) overrides the listeners
                    // (2), which override UDP (3).
                    checkMode = 1;
                    connecting = 1;
                    logWpapi(5, "EVENT,wpapi" + " will connect to " + " " + api.apiDestination);
                } catch (Throwable t) {
                    api.logException(4, "(wpapi) connect (" +PhoneEngine.str( x) + ") " + api.apiDestination, t);
                }

            }

            // Any open channel counts as success: the engine gets the START,api event and the
            // sockets stay open. Otherwise, and after any exception, closeConnections(0, 1)
            // releases whatever was half set up.
            if (retryCount > 0 || errorCount > 0 || connecting > 0 || lastStatus > 0) {
                x = 31;
                logWpapi(3, "EVENT, wpapi started successfully " +PhoneEngine.str( checkMode));
                running = false;
                api.notifyEvent("START,api", 0, 270);
                return res;
            } else {
                logWpapi(2, "WARNING, failed to start wpapi at "
                        + api.apiHost
                        + " tcp: "
                        +PhoneEngine.str( api.listenPort)
                        + " tls: "
                        +PhoneEngine.str( api.tlsListenPort)
                        + " udp: "
                        +PhoneEngine.str( api.udpListenPort)
                        + " "
                        + api.apiDestination
                        + " "
                        +PhoneEngine.str( PhoneEngine.PE_WP_FORCETLS));
                res = false;
            }
        } catch (Throwable t) {
            res = false;
            api.logException(4, "wpapi init (" +PhoneEngine.str( x) + ") ", t);
        }
        closeConnections(0, 1);
        return res;
    }

}
