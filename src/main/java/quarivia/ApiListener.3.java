package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Bridges the wpapi text protocol to sockets. Listeners of kind 2 and 4 accept connections and
 * kind 1 dials out to serverHost. Each connection is read as plain text or as a WebSocket, decided
 * from its first bytes, and notifications that could not be delivered are replayed by
 * resendCached.
 */
public final class ApiListener
{
  private PhoneEngine api = null;

  private ServerSocket serverSocket = null;
  private ServerSocket serverSocket2 = null;
  private Socket clientSocket = null;
  private OutputStream outputStream = null;
  private WebSocketChannel connection = null;

  /**
   * Despite its name, a true value is the stop signal: every loop exits and every send returns
   * false while it is set. It is volatile because the accept, read and client threads all poll it.
   */
  private volatile boolean running = false;
  int checkMode = 0;
  private int retryCount = 0;
  private int errorCount = 0;
  private int connecting = 0;
  int lastStatus = 0;
  private int connectionKind = -1;
  private int attempts = 0;
  private int tlsConnectMode = 0;
  private int nonTlsConnectMode = 0;
  private int tlsConnected = 0;
  private int nonTlsConnected = 0;
  private int sentCount = 0;
  private int receivedCount = 0;
  private int chunkCount = 0;
  private boolean enabled = true;

  private List clients = null;
  private static boolean initialized = false;
  private MAsyncTask acceptTask = null;

  /**
   * Replays the START markers and the cached notification backlog to all clients once a client
   * looks ready. Returns true only if at least one block was sent, and then clears enabled so the
   * replay runs once per re-arm. Any exception also clears it.
   */
  final boolean resendCached(ConnectionInfo client, int kind, int code)
  {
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
      if (!canSendTo(client, kind))
      {
        return false;
      }

      // Kind 3, or any state with lastStatus above zero, skips these checks. Otherwise the replay
      // waits while connectionKind is unknown (-1) or mid-handshake (1). A WebSocket reader must
      // be in state 2 and, once connectionKind exceeds 1, must have traffic in either direction.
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
          if ((client.reader != null) && (this.connectionKind > 1) && (client.receivedCount <= 0) && (client.sentCount <= 0))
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

      StringBuilder builder = new StringBuilder();
      if ((this.api != null) && (this.api.core != null) && (this.api.core.notifyApiStart))
      {
        builder.append("WPNOTIFICATION,START,api,NEOL \r\n");
      }
      if ((this.api != null) && (this.api.core != null) && (this.api.sipNotifyMode >= 2))
      {
        builder.append("WPNOTIFICATION,START,sip,NEOL \r\n");
      }

      boolean resent = false;
      if (builder.length() > 0)
      {
        byte[] bytes = PhoneEngine.toBytes(builder.toString());
        if (sendBytes(null, -2, bytes, bytes.length))
        {
          resent = true;
          this.enabled = false;
        }
      }

      if ((this.api.cachedNotifications != null) && (this.api.cachedNotifications.length() > 0))
      {
        if (this.api.traceLevel >= 5)
        {
          logWpapi(5, new StringBuilder().append("EVENT,resending cached notifications inner ").append(PhoneEngine.formatNumber(this.api.cachedNotifications.length())).toString());
        }

        byte[] bytes = PhoneEngine.toBytes(this.api.cachedNotifications.toString());
        if (sendBytes(null, -2, bytes, bytes.length))
        {
          resent = true;
        }
        this.api.cachedNotifications = null;
      }

      // A fresh STATUS is requested only when something was replayed and one of these holds: the
      // last status is under 11000 tickCount units old, a call is active, or the engine reports a
      // pending update.
      if ((resent) && (this.api != null) && (this.api.apiHandler != null) && ((PhoneEngine.tickCount() - this.api.lastStatusTime < 11000L) || (this.api.hasActiveCall()) || (this.api.needsStatusUpdate())))
      {
        this.api.apiHandler.TriggetSTATUS();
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
      if ((!(sent = sendBytes(client, kind, bytes, bytes.length))) && (!this.running) && (canSendTo(client, kind)))
      {
        // keep the message so it can be delivered once a client is connected again
        if (!noCache)
        {
          if (this.api.cachedNotifications == null)
          {
            this.api.cachedNotifications = new StringBuilder();
          }
          // Bounds the cache: once it passes 90000 characters it is emptied and restarted with
          // this message, so older backlog is dropped whole rather than trimmed.
          if (this.api.cachedNotifications.length() > 90000)
          {
            this.api.cachedNotifications.setLength(0);
          }
          this.api.cachedNotifications.append(text);
          // Each cached message must end in a line break so that concatenated entries stay
          // separate. CRLF is added only when the text lacks a trailing '\n'.
          if (text.charAt(text.length() - 1) != '\n')
          {
            this.api.cachedNotifications.append('\r');
            this.api.cachedNotifications.append('\n');
          }
        }

        // A failed delivery re-arms the replay. enabled makes the next successful send call
        // resendCached, and the counters restart from zero so the traffic checks there start over.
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
          client.sentCount++;
        }

        // The current text has already gone out. After a replay it is sent once more, so the
        // client receives it both before and after the replayed backlog and the newest message
        // comes last.
        if ((this.enabled) && (resendCached(client, kind, 1)))
        {
          this.enabled = false;
          byte[] again = PhoneEngine.toBytes(text);
          sendBytes(client, kind, again, again.length);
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
   * Unlinks clients from the list. A given client removes only its first matching entry. A null
   * client removes every entry of the given kind, or all entries when kind is 0 or -2, and in that
   * case the list itself is dropped. Null entries are pruned along the way. Resources are closed
   * only when close is true and a specific client is given.
   */
  private void removeClient(ConnectionInfo client, boolean close, int kind)
  {
    try
    {
      if (this.clients == null)
      {
        return;
      }

      Iterator iterator = this.clients.iterator();
      while (iterator.hasNext())
      {
        ConnectionInfo current;
        if ((current = (ConnectionInfo) iterator.next()) == null)
        {
          iterator.remove();
          continue;
        }

        if (((client != null) && (current == client)) || ((client == null) && ((current.kind == kind) || (kind == 0) || (kind == -2))))
        {
          if ((close) && (client != null))
          {
            if (client.output != null)
            {
              try
              {
                // The WebSocket close goes out first, while the output stream is still open. Each
                // later close is guarded separately so that one failure does not leave the rest
                // open.
                closeWebSocket(client.output, client.reader);
              }
              catch (Throwable throwable) {}
            }

            if (client.reader != null)
            {
              try
              {
                client.reader.close();
                // Shared references are cleared only when they point at this client's objects, so
                // another connection's reader, stream or socket is left in place.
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
    catch (Throwable throwable) {}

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
   * Serves one accepted or dialled socket on the calling thread until EOF, an error or the stop
   * flag. Returns true only if at least one chunk of data was read, which runClient uses to reset
   * its backoff.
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
      // stage only labels the point reached, for the error log in the catch below.
      stage = 13;

      // Kind 4 connections are recorded as TLS and all others as non-TLS, each only the first
      // time.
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

      // Only the first connection of this listener resets the traffic counters. Later connections
      // just set attempts to 2.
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

        // Reads append after any partial HTTP header kept from the previous pass. If fewer than 20
        // bytes of the 19980-byte window remain, the kept bytes are discarded and reading restarts
        // at 0, so a header longer than that is lost.
        int free = 19980 - offset;
        if (free < 20)
        {
          offset = 0;
        }

        stage = 304;
        int bytesRead = in.read(buf, offset, 19980 - offset);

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

        String data = PhoneEngine.bytesToText(buf, offset);
        connected = true;
        this.outputStream = out;

        // Setting the per-kind counter to 2 records that this kind has carried data. runServer
        // keeps kinds 2 and 4 accepting only while their counter stays above zero.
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

        // wsMode values: -1 undecided, 0 plain text, 1 WebSocket upgrade seen, 2 handshake
        // answered. A checkMode of 1 forces plain text for every connection.
        if ((wsMode == 0) || (this.checkMode == 1))
        {
          if ((PhoneEngine.verboseLevel > 0) && (this.api.debugLevel >= 7))
          {
            logWpapi(7, new StringBuilder().append("EVENT, not check websocket ").append(PhoneEngine.formatNumber(wsMode)).append(" ").append(PhoneEngine.formatNumber(this.checkMode)).toString());
          }

          processIncoming(client, kind, data);
          offset = 0;
          continue;
        }

        if (wsMode < 0)
        {
          String sock_buffer = new StringBuilder().append(client.label).append(data).toString();
          if ((PhoneEngine.verboseLevel > 0) && (this.api.debugLevel >= 7))
          {
            logWpapi(7, new StringBuilder().append("EVENT, check websocket ").append(PhoneEngine.formatNumber(wsMode)).append(" ").append(PhoneEngine.formatNumber(this.checkMode)).append(":\r\n").append(sock_buffer).toString());
          }

          // Anything not starting with "GET " is plain text, but only once at least 4 characters
          // exist. Shorter input is passed on as text with the mode still undecided.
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
            // Partial HTTP request: continue without resetting offset, so the next read appends to
            // the header already in buf.
            if (sock_buffer.indexOf("\r\n\r\n") < 0)
            {
              if (this.api.debugLevel >= 5)
              {
                logWpapi(5, new StringBuilder().append("EVENT, waiting for http header eof ").append(PhoneEngine.formatNumber(offset)).toString());
              }
              continue;
            }

            // The match is case-sensitive and must not sit at the very start. Any other GET
            // request is handled as plain text.
            if (sock_buffer.indexOf("Upgrade: websocket") > 0)
            {
              logWpapi(5, "EVENT, websocket detected");
              wsMode = 1;
              this.connectionKind = 1;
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

          // The handshake is fed as UTF-8 re-encoded from label plus data, and label is then
          // emptied. Later frames are passed as the raw bytes in buf.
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
          // sendBytes. The first such reply completes the upgrade by switching to mode 2 and
          // calling onConnected.
          if (ws.hasPendingOutput)
          {
            String pong = ws.takePendingOutput();
            ws.clearPendingOutput();

            byte[] pongBytes = PhoneEngine.toBytes(pong);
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

          // processReceived returns 0 when it needs more bytes and a negative value on a protocol
          // error, which ends the connection. Any other value is the length of decoded text now at
          // the start of buf.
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

        processIncoming(client, kind, data);
        offset = 0;
      }
    }
    catch (Throwable e)
    {
      if ((!this.running) && (!this.api.shuttingDown))
      {
        this.api.logError(3, new StringBuilder().append("wpapi TCPProcess (").append(PhoneEngine.formatNumber(stage)).append(")").toString(), e);
        // If the kind-4 listener fails before any connection of either sort reached state 2,
        // fallback 2 is requested from the engine. Because initialized is static, this happens at
        // most once per process, and a granted request schedules a wpapi restart.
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

      // removeClient is called with close false because this method closes its own streams and
      // socket just below.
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
      // A pending restart with no delay runs on this connection thread. The current apiServer,
      // possibly this very instance, is terminated and replaced by a new listener whose tasks are
      // started.
      if ((this.api.restartWpapi) && (this.api.restartDelay == 0L))
      {
        if (!this.running)
        {
          if ((!this.api.shuttingDown) && (this.api != null) && (this.api.core != null))
          {
            logWpapi(5, "EVENT,restarting wpapi from wpapi");
            this.api.restartService("wpapirestart");
            this.api.restartWpapi = false;

            if (this.api.core.apiServer != null)
            {
              this.api.core.apiServer.terminate();
              this.api.core.apiServer = null;
            }

            this.api.core.apiServer = new ApiListener(this.api);
            this.api.core.apiServer.startTasks();
          }
        }
      }
    }
    catch (Throwable throwable) {}

    return connected;
  }

  /**
   * Accept loop for kind 2 on serverSocket. Any other kind accepts on serverSocket2. It continues
   * while not stopped and, for kinds 2 and 4, while the socket exists and retryCount or errorCount
   * respectively is above zero.
   */
  public final void runServer(int kind)
  {
    try
    {
      while ((!this.running) && (this.api != null) && (!this.api.shuttingDown) &&
        ((kind != 2) || ((this.serverSocket != null) && (this.retryCount > 0))) && ((kind != 4) || ((this.serverSocket2 != null) && (this.errorCount > 0))))
      {
        try
        {
          Socket acceptedSocket;
          if (kind == 2)
          {
            acceptedSocket = this.serverSocket.accept();
          }
          else
          {
            acceptedSocket = this.serverSocket2.accept();
          }

          // Conditions are rechecked because state may change while accept blocks. Each accepted
          // socket gets its own task, and acceptTask keeps only the latest.
          if ((acceptedSocket != null) && (!this.running) && (this.api != null) && (!this.api.shuttingDown) &&
            ((kind != 2) || ((this.serverSocket != null) && (this.retryCount > 0))) && ((kind != 4) || ((this.serverSocket2 != null) && (this.errorCount > 0))))
          {
            this.acceptTask = new MAsyncTask(this.api, 26, acceptedSocket, kind);
          }
        }
        catch (Throwable e)
        {
          // Unless stopping, a failed accept closes this kind's clients and pauses with
          // sleepFor(4) before the loop conditions are tested again. Full error reports are
          // written only while errorReportCount is below 3.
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

    closeConnections(kind, 2);
  }

  /**
   * Outbound loop: it dials serverHost, serves the connection on this thread through handleClient,
   * and reconnects until stopped or until connecting goes negative.
   */
  public final void runClient()
  {
    int counter = 0;
    int stage = 0;

    try
    {
      while ((!this.running) && (this.api != null) && (!this.api.shuttingDown) && (this.connecting >= 0))
      {
        try
        {
          stage = 21;
          if (this.api.debugLevel >= 5)
          {
            logWpapi(5, new StringBuilder().append("EVENT,wpapi client reconnecting to ").append(this.api.serverHost).toString());
          }

          // Outbound clients left from the last session are closed before a new socket replaces
          // clientSocket.
          closeClients(1, 13);

          String host = this.api.serverHost;
          host = this.api.resolveAddress(host);
          host = this.api.extractHost(host, 8445, true);
          int port = this.api.getPort(this.api.serverHost, this.api.serverPort);

          this.clientSocket = new Socket();
          this.clientSocket.connect(new InetSocketAddress(host, port));

          if ((this.clientSocket != null) && (this.clientSocket.isConnected()))
          {
            if (handleClient(null, 1, this.clientSocket))
            {
              counter = 0;
            }
            else
            {
              if (!this.running)
              {
                // The backoff sleeps counter*10 before raising counter, so the first retry is
                // immediate and later ones wait 10, 20, and so on up to 100 (counter is capped at
                // 10). A session that carried data resets it to 0.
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
              logWpapi(5, new StringBuilder().append("EVENT,wpapi client not connected to ").append(this.api.serverHost).toString());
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
}
