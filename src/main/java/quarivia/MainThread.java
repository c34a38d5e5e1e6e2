package quarivia;

import java.util.*;

/** The SIP thread and its endpoint list. */
public class MainThread
{
    PhoneEngine core;
    Vector<Endpoint> eplist = new Vector<Endpoint>();
    String statusText = "";
    int waitforconnectoop = 0;

    public void AddToEpList(Endpoint ep)
    {
        if (ep != null && !eplist.contains(ep)) eplist.add(ep);
    }

    /** A TLS/WebSocket client transport that got connected. */
    public void addTransport(Object u, Object t, TTLS s, Object server)
    {
        if (s != null && tls == null) tls = s;
    }

    // ---- command queue

    public void AsyncAction(int code)
    {
        AsyncAction(code, null, -1, "", "", null);
    }

    public void AsyncAction(int code, Endpoint ep, int line, String s1, String s2)
    {
        AsyncAction(code, ep, line, s1, s2, null);
    }

    /**
     * The command queue of the callers. Codes: 1 register (s2 = cause), 2 accept the incoming call
     * (ep or line; obj = media mode), 3 reject it, 25 reject quietly (ring mode 1: ignore), 4 hang
     * up, 5 register the global account, 10 unregister, 27 refresh the contact-list
     * subscriptions, 46 re-register after the TLS link came back.
     */
    public void AsyncAction(int code, Endpoint ep, int line, String s1, String s2, Object obj)
    {
        post(new Runnable()
        {
            public void run()
            {
                try
                {
                    doAction(code, ep, line, s1, s2, obj);
                }
                catch (Throwable e)
                {
                    core.log(2, "ERROR,sip action " + code + ": " + e, e);
                }
            }
        });
    }

    /** A connected call exists on the current line to send DTMF to. */
    public boolean CanSendDtmf()
    {
        Endpoint ep = GetLineEpEx(-1, true);
        return ep != null && ep.callState2 >= 7 && ep.callState2 < 15;
    }

    /** Peers on the LAN are not searched for: calls go through the server. */
    public void DetectLANPeers()
    {
    }

    /** A connected call (held ones only when includeHeld or no other exists). */
    public Endpoint GetEpInCall(boolean notHeld)
    {
        Endpoint held = null;
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType != Endpoint.TYPE_CALL || ep.callState2 < 7 || ep.callState2 >= 15) continue;
            if (ep.callState2 < 12) return ep;
            if (held == null) held = ep;
        }
        return notHeld ? null : held;
    }

    // ---- look-ups

    /** The main registration endpoint (the first one that is not secondary). */
    public Endpoint GetEpRegister()
    {
        Endpoint any = null;
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType != Endpoint.TYPE_REGISTER || ep.isDeletable()) continue;
            if (!ep.secondary) return ep;
            if (any == null) any = ep;
        }
        return any;
    }

    /** The endpoint of the call in progress on a line (any line for -1); with connected only a connected one. */
    public Endpoint GetEPWithCall(int line, boolean connected)
    {
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType != Endpoint.TYPE_CALL || ep.isDeletable()) continue;
            if (line > 0 && ep.lineId != line) continue;
            if (connected ? (ep.callState2 >= 7 && ep.callState2 < 15) : (ep.callState2 > 0 && ep.callState2 < 15)) return ep;
        }
        return null;
    }

    public Endpoint GetEpWithIncomingCall()
    {
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType == Endpoint.TYPE_CALL && ep.direction == 2 && ep.callState2 == 5) return ep;
        }
        return null;
    }

    /**
     * The call endpoint on a line (line -1 or 0: the window's current line). With strict false a
     * finished call on that line is still returned.
     */
    public Endpoint GetLineEp(int line, boolean strict)
    {
        if (line <= 0 && core.mainWindow != null) line = core.mainWindow.activeLine > 0 ? core.mainWindow.activeLine : core.mainWindow.defaultLine;
        Endpoint found = null;
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType != Endpoint.TYPE_CALL || ep.lineId != line || ep.isDeletable()) continue;
            if (ep.callState2 < 15) return ep;
            if (!strict) found = ep;
        }
        return found;
    }

    /** Like GetLineEp, but a line of -1/0 without a call falls back to any call in progress. */
    public Endpoint GetLineEpEx(int line, boolean strict)
    {
        Endpoint ep = GetLineEp(line, strict);
        if (ep == null && line <= 0) ep = GetEpInCall(false);
        if (ep == null && line <= 0) ep = GetEpWithIncomingCall();
        return ep;
    }

    public boolean HasCallInprogress()
    {
        return GetEPWithCall(-1, false) != null;
    }

    public boolean HasCallInSpeaking()
    {
        return GetEpInCall(true) != null;
    }

    public boolean HasEpInCall()
    {
        return GetEPWithCall(-1, false) != null;
    }

    /** A request of an endpoint still waits for its final answer (on the SIP thread). */
    public boolean hasPending()
    {
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (!ep.txs.isEmpty()) return true;
        }
        return false;
    }

    public boolean isRunning()
    {
        return running && worker != null && worker.isAlive();
    }

    /** Opens the UDP signalling socket on the configured port (signalingport, else 5060, else any). */
    public void PreInit()
    {
        try
        {
            if (udp != null && udp.localport > 0) return;
            udp = new TUDP(core);
            udp.channelKind = TUDP.KIND_SIP;
            int port = core.signalingPort > 0 ? core.signalingPort : 0;
            if (udp.Init(port) < 0 && port > 0) udp.Init(0);
            core.log(3, "EVENT,sip udp listening on " + udp.localport);
        }
        catch (Throwable e)
        {
            core.log(2, "ERROR,sip preinit: " + e, e);
        }
    }

    // ---- ingress

    /**
     * Takes one SIP message from a transport (UDP socket, TCP client or listener connection,
     * TLS/WebSocket client) and hands it to the SIP thread. False when the data is not SIP.
     */
    public boolean Receive(String host, int port, byte[] buf, int len, int localport, int transport, Object udpSock, Object tcpSock, TTLS tlsSock, TCPServerClient tcpClient)
    {
        try
        {
            String text = new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8);
            final SipMessage msg = SipMessage.parse(text);
            if (msg == null)
            {
                if (text.trim().length() > 0 && core.logLevel >= 4) core.log(4, "WARNING,sip not a SIP message from " + host + ":" + port);
                return false;
            }
            core.lastSipReply = (int) (System.currentTimeMillis() & 0x7fffffff);
            if (core.logLevel >= 5) core.log(5, "EVENT,sip received from " + host + ":" + port + " (" + transport + ")\r\n" + text);
            int tr = transport;
            if (tcpSock != null) tr = 1;
            else if (tlsSock != null) tr = tlsSock.IsWebSocket() != 0 ? 4 : 2;
            else if (tcpClient != null && tr != 2) tr = 1;
            final Object conn = tcpClient != null ? tcpClient : tlsSock != null ? tlsSock : tcpSock != null ? tcpSock : udpSock;
            final int ftr = tr;
            post(new Runnable()
            {
                public void run()
                {
                    handle(msg, ftr, host, port, conn);
                }
            });
            return true;
        }
        catch (Throwable e)
        {
            core.log(2, "ERROR,sip receive: " + e, e);
            return false;
        }
    }

    /**
     * With push notifications on, registers the main account at the push gateway as well
     * (pushServerAddress, with the FCM client id), delay ms from now.
     */
    public void RegisterFCM(long delay, String reason)
    {
        if (!core.useFcm || PhoneEngine.pushServerAddress.length() <= 0) return;
        core.log(5, "EVENT,sip push registration in " + delay + " ms (" + reason + ")");
        Thread t = new Thread(() ->
        {
            core.pause(delay);
            post(() ->
            {
                Account acc = Accounts.getGlobalAccount();
                Endpoint ep = acc == null || !isRunning() ? null : acc.toEndpoint(acc.findRegisteredEp(1), 1);
                if (ep != null) ep.reRegister("fcm " + reason);
            });
        }, "fcm");
        t.setDaemon(true);
        t.start();
    }

    /** Restarts the SIP stack: transports are reopened and the registrations sent again. */
    public void ReInit(boolean reRegister, int reason)
    {
        post(new Runnable()
        {
            public void run()
            {
                core.log(2, "EVENT,sip stack restart (" + reason + ")");
                closeTransports();
                PreInit();
                if (reRegister)
                {
                    for (Endpoint ep : eplist.toArray(new Endpoint[0]))
                    {
                        if (ep.endpointType == Endpoint.TYPE_REGISTER && ep.attemptCount != 3) ep.reRegister("restart");
                    }
                }
            }
        });
    }

    /** Sends DTMF digits on the current call, as the dtmfmode setting says. */
    public void SendDTMF(String digits)
    {
        post(new Runnable()
        {
            public void run()
            {
                Endpoint ep = GetLineEpEx(-1, true);
                if (ep != null) ep.sendDtmf(digits);
                else core.log(3, "WARNING,sip no call for dtmf " + digits);
            }
        });
    }

    public void setTransports(TUDP u, TTCP t, TTLS s, TCPServer server)
    {
        if (u != null) udp = u;
        if (t != null) tcp = t;
        if (s != null) tls = s;
        if (server != null) tcpServer = server;
    }

    /** Drops the presence/BLF subscriptions (they are made again on demand). */
    public void reset()
    {
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType == Endpoint.TYPE_SUBSCRIBE) ep.destroy("reset");
        }
    }

    /** The signalling transports: UDP socket, TCP client, TLS/WebSocket client, TCP listener. */
    TUDP udp;

    TTCP tcp;

    TTLS tls;

    TCPServer tcpServer;

    /** The address and transport the TLS/WS client is connected to. */
    private String tlsTarget = "";

    private final java.util.concurrent.LinkedBlockingQueue<Runnable> queue = new java.util.concurrent.LinkedBlockingQueue<Runnable>();

    private Thread worker;

    private volatile boolean running = false;

    private long lastTimer = 0;

    public MainThread(PhoneEngine core)
    {
        this.core = core;
        if (core != null) core.mainThread = this;
    }

    /** Opens the SIP transport and starts the SIP thread (its command queue and timers). */
    public synchronized void Start()
    {
        if (running) return;
        running = true;
        worker = new Thread("MainThread")
        {
            @Override
            public void run()
            {
                loop();
            }
        };
        worker.setDaemon(true);
        worker.start();
        PreInit();
        statusText = "Ready";
    }

    /** Stops the SIP thread and closes the transports; endpoints are dropped. */
    public void Stop()
    {
        running = false;
        if (worker != null) worker.interrupt();
        closeTransports();
        eplist.clear();
    }

    private void loop()
    {
        while (running)
        {
            try
            {
                Runnable r = queue.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (r != null) r.run();
                long now = System.currentTimeMillis();
                if (now - lastTimer >= 100)
                {
                    lastTimer = now;
                    for (Endpoint ep : eplist.toArray(new Endpoint[0]))
                    {
                        ep.onTimer(now);
                        if (ep.isDeletable()) eplist.remove(ep);
                    }
                }
            }
            catch (InterruptedException e)
            {
                break;
            }
            catch (Throwable e)
            {
                core.log(2, "ERROR,sip thread: " + e, e);
            }
        }
    }

    /** Runs r on the SIP thread. */
    public void post(Runnable r)
    {
        if (Thread.currentThread() == worker) r.run();
        else queue.add(r);
    }

    /** Runs c on the SIP thread and waits (at most 10 s) for its result; null on timeout. */
    public <T> T invoke(final java.util.concurrent.Callable<T> c)
    {
        try
        {
            if (Thread.currentThread() == worker || !isRunning()) return c.call();
            java.util.concurrent.FutureTask<T> f = new java.util.concurrent.FutureTask<T>(c);
            queue.add(f);
            return f.get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        catch (Throwable e)
        {
            core.log(2, "ERROR,sip invoke: " + e, e);
            return null;
        }
    }

    private void closeTransports()
    {
        if (udp != null) udp.Terminate();
        if (tcp != null) tcp.Terminate();
        if (tls != null) tls.Terminate();
        udp = null;
        tcp = null;
        tls = null;
        tlsTarget = "";
    }

    // ---- transports

    /** The local address that reaches host, for Via and Contact. */
    String localAddressFor(String host)
    {
        try
        {
            if (core.localSdpIp != null && core.localSdpIp.length() > 0) return core.localSdpIp;
            java.net.InetAddress a = java.net.InetAddress.getByName(host);
            if (a.isLoopbackAddress()) return "127.0.0.1";
            java.net.DatagramSocket s = new java.net.DatagramSocket();
            s.connect(a, 5060);
            String ip = s.getLocalAddress().getHostAddress();
            s.close();
            if (!ip.equals("0.0.0.0")) return ip;
        }
        catch (Throwable e)
        {
        }
        try
        {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        }
        catch (Throwable e)
        {
            return "127.0.0.1";
        }
    }

    /** Makes sure the transport to host:port is open; returns the local port it sends from, -1 on failure (-2: proxy login canceled). */
    int connect(int transport, String host, int port)
    {
        switch (transport)
        {
            case 1:
                if (tcp == null) tcp = new TTCP(core);
                if (!tcp.IsConnected() || !tcp.remoteHost.equals(ipOf(host)) || tcp.remotePort != port)
                {
                    if (tcp.Init(host, port) < 0) return -1;
                }
                return tcp.localport;
            case 2:
            case 4:
                String target = transport + ":" + host + ":" + port;
                if (tls == null || !tls.IsConnected() || !target.equals(tlsTarget))
                {
                    if (tls != null) tls.Terminate();
                    tls = new TTLS(this);
                    int r;
                    if (transport == 4)
                    {
                        r = tls.InitAsWebsocket(false, "wss://" + host + ":" + port + "/", "", 1, true);
                    }
                    else
                    {
                        // through the HTTP proxy (mode 7) for transport=proxy, usehttpproxy=1 or a set httpproxy
                        core.transportMode = core.transport == 7 || core.useHttpProxy > 0 || core.proxyHost("", host).length() > 0 ? 7 : 2;
                        r = tls.Init(false, host, port, 0, 1);
                    }
                    for (int i = 0; i < 60 && r >= 0 && !tls.IsConnected(); i++)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                    if (r < 0 || !tls.IsConnected())
                    {
                        r = tls.proxyCanceled ? -2 : -1;
                        tls.Terminate();
                        tls = null;
                        tlsTarget = "";
                        return r;
                    }
                    tlsTarget = target;
                }
                return tls.localport;
            default:
                if (udp == null || udp.localport <= 0) PreInit();
                return udp == null ? -1 : udp.localport;
        }
    }

    private static String ipOf(String host)
    {
        try
        {
            return java.net.InetAddress.getByName(host).getHostAddress();
        }
        catch (Throwable e)
        {
            return host;
        }
    }

    /** Sends one SIP message over the transport to host:port (conn: the connection a request came in on). */
    boolean send(int transport, String host, int port, String text, Object conn, Endpoint ep)
    {
        boolean ok = false;
        if (core.logLevel >= 5) core.log(5, "EVENT,sip send to " + host + ":" + port + " (" + transport + ")\r\n" + text);
        try
        {
            if (conn instanceof TCPServerClient) ok = ((TCPServerClient) conn).Send(text);
            else if (conn instanceof TTCP) ok = ((TTCP) conn).Send(text);
            else if (conn instanceof TTLS) ok = ((TTLS) conn).Send(host, port, text, ep, false);
            else if (transport == 1 || transport == 2 || transport == 4)
            {
                if (connect(transport, host, port) < 0) return false;
                ok = transport == 1 ? tcp.Send(text) : tls.Send(host, port, text, ep, false);
            }
            else
            {
                if (conn instanceof TUDP) ok = ((TUDP) conn).Send(host, port, text);
                else
                {
                    if (connect(0, host, port) < 0) return false;
                    ok = udp.Send(host, port, text);
                }
            }
        }
        catch (Throwable e)
        {
            core.log(2, "ERROR,sip send: " + e, e);
        }
        if (!ok) core.log(3, "WARNING,sip could not send to " + host + ":" + port + " (" + transport + ")");
        return ok;
    }

    /** Dispatches a received message to its endpoint, or answers it when none owns it. */
    void handle(SipMessage msg, int transport, String host, int port, Object conn)
    {
        String callId = msg.get("Call-ID");
        Endpoint owner = null;
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.callId.equals(callId) && !ep.isDeletable())
            {
                owner = ep;
                if (msg.request || ep.ownsResponse(msg)) break;
            }
        }
        if (!msg.request)
        {
            if (owner != null) owner.onResponse(msg);
            else if (core.logLevel >= 4) core.log(4, "WARNING,sip response without transaction: " + msg.statusCode + " " + callId);
            return;
        }
        if (owner != null)
        {
            owner.onRequest(msg, transport, host, port, conn);
            return;
        }
        String method = msg.method;
        if (method.equals("ACK")) return;
        if (method.equals("INVITE") && SipMessage.tagOf(msg.get("To")).length() == 0)
        {
            if (core.messaging().blockCall(msg, transport, host, port, conn)) return;
            Endpoint ep = Endpoint.incoming(this, msg, transport, host, port, conn);
            if (ep != null) return;
            reply(msg, 486, "Busy Here", transport, host, port, conn, null);
            return;
        }
        if (method.equals("OPTIONS"))
        {
            reply(msg, 200, "OK", transport, host, port, conn, "Allow: " + Endpoint.ALLOW + "\r\nAccept: application/sdp");
            return;
        }
        // a presence or dialog NOTIFY of no subscription of this run (one left from an earlier run) is refused;
        // message-summary may come unasked
        if (method.equals("NOTIFY") && msg.get("Event").toLowerCase().startsWith("message-summary"))
        {
            reply(msg, 200, "OK", transport, host, port, conn, null);
            Endpoint.reportNotify(this, msg);
            return;
        }
        if (method.equals("MESSAGE"))
        {
            core.messaging().onMessage(msg, transport, host, port, conn);
            return;
        }
        reply(msg, 481, "Call/Transaction Does Not Exist", transport, host, port, conn, null);
    }

    /** Sends a response to a request; extra holds more header lines (CRLF-separated) or null. */
    void reply(SipMessage req, int code, String reason, int transport, String host, int port, Object conn, String extra)
    {
        SipMessage r = Endpoint.responseTo(req, code, reason, "");
        if (extra != null)
        {
            for (String l : extra.split("\r\n"))
            {
                int c = l.indexOf(':');
                if (c > 0) r.add(l.substring(0, c).trim(), l.substring(c + 1).trim());
            }
        }
        sendResponse(r, req, transport, host, port, conn, null);
    }

    /** Sends a response back where the request came from (the top Via's received/rport over UDP). */
    void sendResponse(SipMessage resp, SipMessage req, int transport, String host, int port, Object conn, Endpoint ep)
    {
        String via = req.get("Via");
        int rport = SipMessage.num(SipMessage.paramOf(via, "rport"), -1);
        String h = host;
        int p = port;
        if (transport == 0 && conn == null)
        {
            String sentBy = via.substring(via.indexOf(' ') + 1).split(";")[0].trim();
            int c = sentBy.lastIndexOf(':');
            h = c > 0 ? sentBy.substring(0, c) : sentBy;
            p = c > 0 ? SipMessage.num(sentBy.substring(c + 1), 5060) : 5060;
            if (rport > 0) p = rport;
            String rec = SipMessage.paramOf(via, "received");
            if (rec.length() > 0) h = rec;
        }
        send(transport, h, p, resp.toString(), conn, ep);
    }

    void doAction(int code, Endpoint ep, int line, String s1, String s2, Object obj)
    {
        if (core.logLevel >= 5) core.log(5, "EVENT,sip action " + code + " line " + line + " " + s2);
        Endpoint target = ep;
        if (target == null && (code == 2 || code == 3 || code == 4 || code == 25))
        {
            target = line > 0 ? GetLineEp(line, false) : null;
            if (target == null) target = code == 4 ? GetEpInCall(false) : GetEpWithIncomingCall();
        }
        switch (code)
        {
            case 1:
            case 5:
                RegisterAll(s2);
                break;
            case 46:
                for (Endpoint e : eplist.toArray(new Endpoint[0]))
                {
                    if (e.endpointType == Endpoint.TYPE_REGISTER && e.attemptCount != 3) e.reRegister("reconnect");
                }
                break;
            case 10:
                for (Endpoint e : eplist.toArray(new Endpoint[0]))
                {
                    if (e.endpointType == Endpoint.TYPE_REGISTER) e.unregister();
                }
                break;
            case 2:
                if (target != null) target.accept(obj == null ? -1 : SipMessage.num(String.valueOf(obj), -1));
                break;
            case 3:
                if (target != null) target.reject(486, "rejected");
                break;
            case 25:
                if (target != null) target.ignore();
                break;
            case 27:
                core.messaging().subscribeContacts();
                break;
            case 4:
                if (target != null) target.hangup(s2.length() > 0 ? s2 : "hangup");
                break;
            default:
                break;
        }
    }

    /**
     * Registers the global account (from the settings and the login fields) and every enabled
     * extra account; an endpoint that already exists for an account registers again.
     */
    public boolean RegisterAll(String cause)
    {
        boolean any = false;
        Account global = Accounts.getGlobalAccount();
        java.util.ArrayList<Account> list = new java.util.ArrayList<Account>();
        if (global != null) list.add(global);
        if (core.accounts != null && core.accounts.accounts != null)
        {
            for (Account a : core.accounts.accounts.toArray(new Account[0]))
            {
                if (a == null || !a.enabled || a.isFcm) continue;
                if (global != null && (a.sameAs(global, true) || a.originGlobal)) continue;
                list.add(a);
            }
        }
        for (Account a : list)
        {
            any |= registerAccount(a, cause);
        }
        if (core.useFcm && global != null) RegisterFCM(3500L, cause);
        if (!any) core.log(3, "WARNING,sip nothing to register (no server or user)");
        return any;
    }

    /** Registers one account, through its existing endpoint when there is one. */
    boolean registerAccount(Account acc, String cause)
    {
        if (acc == null || !Account.isValid(acc)) return false;
        Endpoint ep = acc.findRegisteredEp(0);
        if (ep != null)
        {
            acc.toEndpoint(ep, 0);
            ep.reRegister(cause == null ? "register" : cause);
            return true;
        }
        return acc.register();
    }

    /** A free line number for a new call: the window's line when free, else the lowest free one. */
    int freeLine(int wanted)
    {
        int max = core.maxLines > 0 ? core.maxLines : 9;
        if (wanted > 0 && GetEPWithCall(wanted, false) == null) return wanted;
        for (int l = 1; l <= Math.max(max, 1); l++)
        {
            if (GetEPWithCall(l, false) == null) return l;
        }
        return -1;
    }

    /** 1 when a main (else any) registration endpoint is registered, 0 otherwise. */
    int GetEpRegisterState()
    {
        for (Endpoint ep : eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType == Endpoint.TYPE_REGISTER && !ep.isDeletable() && ep.attemptCount == 1) return 1;
        }
        return 0;
    }
}
