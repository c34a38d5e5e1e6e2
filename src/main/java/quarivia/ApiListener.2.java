package quarivia;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Owns the API listening sockets (serverSocket, serverSocket2, the datagram socket serverSocket3),
 * the outgoing clientSocket and the tasks serving them. It sends outgoing messages to connected
 * clients and closes channels one at a time or all together.
 */
public final class ApiListener {

    private PhoneEngine api = null;

    private ServerSocket serverSocket = null;
    private ServerSocket serverSocket2 = null;
    private Socket clientSocket = null;
    DatagramSocket serverSocket3 = null;
    private OutputStream outputStream = null;
    private WebSocketChannel connection = null;

    /**
     * Set to true by terminate(). While true, every send is refused and any close widens to a full
     * close.
     */
    private volatile boolean running = false;
    int checkMode = 0;
    /**
     * Each counter belongs to one channel: retryCount to serverSocket and sendTask, errorCount to
     * serverSocket2 and receiveTask, connecting to clientSocket and heartbeatTask, lastStatus to
     * serverSocket3 and udpTask. Sending needs at least one counter above 0. A counter of 2 or
     * more keeps a close of another channel partial.
     */
    private int retryCount = 0;
    private int errorCount = 0;
    private int connecting = 0;
    int lastStatus = 0;
    private int httpVersion = -1;
    private int commandMode = -1;
    private int connectionKind = -1;
    long startTime = 0L;
    String localAddress = "";
    int connectPort = 19421;
    private int sentCount = 0;
    private int receivedCount = 0;
    private int chunkCount = 0;
    /**
     * Entries may lack an output stream; sends skip those.
     */
    private List clients = null;
    private List activeClients = null;
    private boolean active = true;
    private boolean keepAlive = true;
    private boolean enabled = true;

    private MAsyncTask udpTask = null;
    private MAsyncTask sendTask = null;
    private MAsyncTask receiveTask = null;
    private MAsyncTask heartbeatTask = null;
    private MAsyncTask acceptTask = null;

    /**
     * Stops all tasks, closes every socket, resets the counters and detaches from the engine's
     * handler. Each stage has its own catch, so a failure in one stage does not skip the later
     * ones.
     */
    public final void terminate() {
        try {
            if (api != null && api.logLevel >= 8) {
                log(8, "EVENT, wpapi terminate");
            }

            // Set before anything is closed, so sends are refused from here on and every close
            // below becomes a full close.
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
            // 0 selects a full close; 42 only tags the log line.
            closeConnections(0, 42);
        } catch (Throwable t) {
        };

        try {
            checkMode = 0;
            retryCount = 0;
            errorCount = 0;
            connecting = 0;
            lastStatus = 0;
            // Set again after the reset so the listener stays stopped.
            running = true;
        } catch (Throwable t) {
        };

        try {
            if (api != null && api.apiHandler != null) {

                // Detaches this listener from the handler.
                api.apiHandler.apiListener = null;
            }
        } catch (Throwable t) {

        };

    }

    private void closeWebSocket(OutputStream os, WebSocketChannel sock) {
        try {
            // Only channels in state 1 or 2 get the frame. The state moves to 3 before writing, so
            // the frame goes out at most once per channel.
            if (sock != null && (sock.state == 1 || sock.state == 2) && os != null) {
                if (api.logLevel >= 8) {
                    log(8, "EVENT, wpapi close websocket");
                }
                if (sock.state < 3) {
                    sock.state = 3;
                }
                byte b[];
                (b = new byte[1])[0] = -120;
                os.write(b, 0, 1);
            }
        } catch (Throwable t) {
        }
    }

    private void closeConnections(int toClose, int where) {
        try {
            boolean all = false;
            boolean va = false;
            boolean va3 = false;
            boolean va4 = false;
            boolean lis = false;

            // 0 and -2 close everything. 3 closes UDP, 2 serverSocket and sendTask, 4
            // serverSocket2 and receiveTask, 1 clientSocket and heartbeatTask. Any other value
            // closes nothing unless the check below forces a full close.
            if (toClose == 0 || toClose == -2) {
                all = true;
            } else if (toClose == 3) {
                va = true;
                // Same escalation rule for each kind: close everything when the named channel's
                // own counter is 2 or more, or when every other counter is below 2. Example:
                // toClose 3 with lastStatus 1 and retryCount 2 closes only UDP. With lastStatus 1
                // and all others at most 1 it closes everything.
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

            // After terminate(), or with the engine gone or terminating, every close is a full
            // close.
            if (running || api == null || api.terminating) {
                all = true;
            }

            if (all) {
                va = true;
                va3 = true;
                va4 = true;
                lis = true;
            }

            log(3, "EVENT wpapi closing from " + PhoneEngine.intToString(where) + ". all: " + PhoneEngine.boolToString(all) + ", all: " + PhoneEngine.boolToString(all) + ", udp: " + PhoneEngine.boolToString(va) + ", tcpsrv: " + PhoneEngine.boolToString(va3) + ", tcpsrv: " + PhoneEngine.boolToString(va4) + ", tcpclient: " + PhoneEngine.boolToString(lis));

            boolean closeSocket = false;
            // The shared websocket connection goes when both TCP servers close, or when only one
            // closes and the other server's counter is below 2.
            if (va3 && va4) {
                closeSocket = true;
            } else if (va3 || va4) {
                if (toClose == 2 && errorCount < 2) {
                    closeSocket = true;
                } else if (toClose == 4 && retryCount < 2) {
                    closeSocket = true;
                }
            }

            // Clients are removed before the server sockets and their tasks are closed.
            closeClients(toClose, 2);

            if (closeSocket && connection != null) {

                try {
                    connection.closeSocket();
                    connection = null;
                } catch (Throwable tq) {
                }
            }

            if (all) {
                if (acceptTask != null) {
                    acceptTask.Terminate();
                }
                acceptTask = null;
            }

            if (va3) {
                if (serverSocket != null) {

                    try {
                        serverSocket.close();
                    } catch (Throwable t) {
                    }

                }
                serverSocket = null;
                // Each counter returns to 0 when its own channel closes.
                retryCount = 0;
                if (sendTask != null) {
                    sendTask.Terminate();
                }
                sendTask = null;
            }


            if (va4) {
                if (serverSocket2 != null) {

                    try {
                        serverSocket2.close();
                    } catch (Throwable t) {
                    }
                }
                serverSocket2 = null;
                errorCount = 0;

                if (receiveTask != null) {
                    receiveTask.Terminate();
                }
                receiveTask = null;
            }

            if (va) {
                if (serverSocket3 != null) {

                    try {
                        serverSocket3.close();
                    } catch (Throwable t) {
                    }
                }
                serverSocket3 = null;
                lastStatus = 0;

                if (udpTask != null) {
                    udpTask.Terminate();
                }
                udpTask = null;
            }

            if (lis) {
                connecting = 0;

                if (heartbeatTask != null) {
                    heartbeatTask.Terminate();
                }
                heartbeatTask = null;

            }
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
     * Applies the same selection rules as closeConnections, but only drops client-side state:
     * connected clients per kind, the outgoing clientSocket and the main output stream. Server
     * sockets and tasks are left to the caller.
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
                log(8, "EVENT, wpapi close clients from " + PhoneEngine.intToString(where) + ". all: " + PhoneEngine.boolToString(all) + ", all: " + PhoneEngine.boolToString(all) + ", udp: " + PhoneEngine.boolToString(va) + ", tcpsrv: " + PhoneEngine.boolToString(va3) + ", tcpsrv: " + PhoneEngine.boolToString(va4) + ", tcpclient: " + PhoneEngine.boolToString(lis));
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

            if (va3) {
                removeClient(null, true, 2);

            }

            if (va4) {
                removeClient(null, true, 4);
            }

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

            // Resets the per-connection settings and forgets the connection reference. The socket
            // itself is not closed here.
            if (closeSocket) {
                httpVersion = -1;
                commandMode = -1;
                connectionKind = -1;
                connection = null;
            }

            if (all) {
                outputStream = null;
                connection = null;
                enabled = true;
                sentCount = 0;
                receivedCount = 0;
                chunkCount = 0;

                // Counters above 1 are capped at 1 rather than zeroed. A channel then leaves the
                // "2 or more" state that keeps closes partial, but still counts as open for
                // sendToClients, which needs a counter above 0.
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
     * Writes one message to a stream, framed through the websocket channel when one is given.
     * Returns false for empty or null input, after terminate(), or on any exception. m records the
     * last step reached, for the error log.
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
                    log(8, "EVENT, wpapi send on websocket a " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }
                // The buffer is kept on the channel and grown to the payload plus 256 spare bytes,
                // so later sends of similar size reuse it. processSend gets the payload length and
                // returns how many buffer bytes to write.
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
                        log(8, "EVENT, wpapi send on websocket b " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(l));
                    }
                    m = 208;
                    os.write(sock.pendingBytes, 0, l);
                    return true;
                } else {
                    if (api.logLevel >= 5) {
                        log(5, "WARNING, (websocket) send size ret " + PhoneEngine.intToString(l));
                    }
                }
            }

            // A websocket send that produced no bytes falls back to writing the raw payload
            // unframed.
            if (l <= 0) {
                m = 14;
                if (api.logLevel >= 8) {
                    log(8, "EVENT, wpapi send on tcp " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }

                m = 15;
                os.write(data, 0, dataLen);

                return true;
            }
        } catch (Throwable t) {
            if (!running && !api.terminating && api != null && api.logLevel >= 5) {
                String msg;
                if ((msg = t.toString()) != null) {
                    log(5, "ERROR on wpapi send tcp b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                } else {
                    log(5, "ERROR on wpapi send tcp b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                }
            }
        }
        return false;
    }


    /**
     * Synchronized, so the shared activeClients list and the counters serve one sender at a time.
     * Order: optional UDP send, then either the given sender alone or every client, then the main
     * output stream if nothing has reached it yet. Returns true if any send succeeded.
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
                    log(6, "WARNING, wpapi invalid send " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                }
                return false;
            }


            // Sending requires that terminate() has not run and that at least one channel counter
            // is above 0.
            if (!running && (retryCount > 0 || errorCount > 0 || connecting > 0 || lastStatus > 0)) {

                m = 6;
                // The datagram goes to localAddress:connectPort. Its length is capped at
                // data.length, so an oversized dataLen cannot run past the array.
                if (lastStatus > 0 && serverSocket3 != null && connectPort > 2) {
                    try {
                        if (api.logLevel >= 8) {
                            log(8, "EVENT, wpapi send on udp " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                        }
                        serverSocket3.send(new DatagramPacket(data, Math.min(dataLen, data.length), InetAddress.getByName(localAddress), connectPort));
                        ok = true;
                        if (where == 3) {
                            return true;
                        }
                    } catch (Throwable t) {
                        if (!running && !api.terminating) {
                            log(3, "ERROR on wpapi send c " + t.toString());
                        }
                    }
                }



                boolean sentMain = false;
                m = 7;
                // With a sender, the message goes only to that sender. For where -2, canProcess
                // must also accept it.
                if (sender != null && sender.outputStream != null && (where != -2 || canProcess(sender, where))) {

                    m = 713;
                    boolean sent = sendRaw(sender.outputStream, sender.connection, data, dataLen);
                    if (sent) {
                        ok = true;
                        sentCount++;
                        // bytesIn grows by one per delivered message, not by byte count.
                        sender.bytesIn++;
                    }
                    // The main stream counts as reached when it is the sender's own stream, even
                    // if the write failed, so it is not written a second time below.
                    if (sent || sender.outputStream == outputStream) {
                        sentMain = true;
                    }

                } else if (clients != null) {
                    m = 8;
                    // activeClients is a reused snapshot of the clients that have an output
                    // stream, so the send loop does not walk clients itself while writing.
                    if (activeClients == null) {
                        activeClients = Collections.synchronizedList(new LinkedList<ConnectionInfo>());
                    } else {
                        activeClients.clear();
                    }

                    m = 91;
                    for (Iterator<ConnectionInfo> iterator = clients.iterator(); iterator.hasNext();) {
                        ci = iterator.next();
                        if (ci != null && ci.outputStream != null) {
                            activeClients.add(ci);
                        }
                    }

                    m = 92;
                    Iterator<ConnectionInfo> activeIterator = activeClients.iterator();
                    m = 81;
                    // One try covers the whole loop, so an exception from any client ends the
                    // broadcast for the clients after it.
                    try {
                        for (; activeIterator.hasNext();) {
                            ci = activeIterator.next();
                            if (ci != null) {
                                m = 9;
                                if (ci.outputStream != null && ci.socket.isConnected() && (where != -2 || canProcess(ci, where))) {
                                    m = 10;
                                    if (sendRaw(ci.outputStream, ci.connection, data, dataLen)) {
                                        ok = true;
                                        sentCount++;
                                        ci.bytesIn++;
                                    }
                                    m = 820001;
                                    if (ci.outputStream == outputStream) {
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
                                log(3, "WARNING on wpapi send b inner (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                            } else {
                                log(3, "WARNING on wpapi send b inner (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                            }
                        }
                    }

                }
                m = 11;
                // Falls back to the main output stream when no earlier write reached it, but only
                // for a sender whose id is not -1.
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
                // active makes the first "no client socket" warning appear at level 5 and later
                // ones only at level 8. After that first warning, payloads containing "LOG," are
                // not reported.
                if (!ok && api.logLevel >= 5 && (active || !PhoneEngine.bytesToString(data, dataLen).contains("LOG,"))) {
                    m = 14;
                    if (active) {
                        log(5, "EVENT, wpapi (warn) no client socket (yet) " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                    } else {
                        if (api.logLevel >= 8) {
                            log(8, "EVENT, wpapi (warn) no client socket (yet) " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                        }
                    }
                    active = false;
                }
                return ok;
            }

            // keepAlive does the same for refused sends: after the first report, "LOG," payloads
            // are skipped. Every path from here returns false; the branches differ only in the
            // message.
            if (api.logLevel >= 5 && (keepAlive || !PhoneEngine.bytesToString(data, dataLen).contains("LOG,"))) {
                keepAlive = false;
                if (running) {
                    log(5, "EVENT, wpapi not sending on terminated " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.bytesToString(data, dataLen));
                    return false;
                }
                // A refusal within 5000 ms of startTime is reported as a startup refusal.
                if (startTime != 0L && PhoneEngine.tickCount() - startTime < 5000L) {
                    log(5, "EVENT, wpapi not sending on startup " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(checkMode) + " " + PhoneEngine.bytesToString(data, dataLen));
                    return false;
                }
                log(5, "EVENT, wpapi not sending on not running " + PhoneEngine.intToString(dataLen) + " " + PhoneEngine.intToString(checkMode) + " " + PhoneEngine.bytesToString(data, dataLen));
            }
            return false;

        } catch (Throwable t) {
            if (!running && !api.terminating && api != null && api.logLevel >= 5) {
                if (!ok) {
                    String msg;
                    if ((msg = t.toString()) != null) {
                        log(3, "ERROR on wpapi send b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ") " + msg);
                    } else {
                        log(3, "ERROR on wpapi send b (" + PhoneEngine.intToString(m) + " " + PhoneEngine.intToString(dataLen) + ")");
                    }
                }
            }
        }

        return ok;
    }

}
