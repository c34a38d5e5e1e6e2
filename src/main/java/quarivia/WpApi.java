package quarivia;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the API channels of the phone engine: a UDP listener, TLS and TCP listeners, and an
 * outgoing connection to apiDestination.
 */
public final class WpApi {
    private PhoneEngine gx = null;
    private ServerSocket tcpServerSocket = null;  // wpapi - tcp listenport
    private ServerSocket tlsServerSocket = null; // wpapi - tls listenport
    DatagramSocket datagramSocket = null; // wpapi - udp listenport
    /**
     * Volatile so a stop request from another thread is seen inside the UDP bind loop.
     */
    private volatile boolean isStopped = false;
    int commandMode = 0;  // 1: outgoing connect, 2: tcp or tls listener, 3: udp listener
    private int tcpListening = 0;
    private int tlsListening = 0;
    private int connectEnabled = 0;
    int udpListening = 0;
    private int channelIndex = -1;

    /**
     * Set when startApi begins.
     */
    long apistarttime = 0L;
    
    String apiaddr = "";
    int apiconnectport = 19421;
    private String apiprotocol = "";
    /**
     * Holds the protocol chosen by the previous start and feeds the precedence below.
     */
    private String prot = "";
    private int counter = 0;

    /**
     * Opens the UDP, TLS and TCP listeners and enables outgoing connect, each according to gx
     * settings. A failure in one channel is logged and does not stop the others. Returns true if
     * any channel is active.
     */
    private boolean startApi() {
        // x marks the step reached and is included in exception logs to locate a failure.
        int x = 0;
        boolean res = true;
        SSLContext sc = null;
        try {
            x = 1;
            isStopped = false;
            commandMode = 0;
            tcpListening = 0;
            connectEnabled = 0;
            udpListening = 0;
            apistarttime = PhoneEngine.currentTime();

            logWpapi(5, "EVENT, wpapi init listenport: " +PhoneEngine.str( gx.listenPort) + " udplistenport: " + PhoneEngine.str(gx.udpListenPort) + " tlslistenport: " +PhoneEngine.str( gx.tlsListenPort) + " forcetls: " + PhoneEngine.str(PhoneEngine.PE_WP_FORCETLS) + " connectport: " + PhoneEngine.str(gx.connectPort));

            x = 2;
            if (gx.udpListenPort > 1) {
                try {
                    x = 3;
                    boolean listening = false;
                    String addr = "";
                    boolean assignportattempt = true;
                    // tries every 20th port above the configured one
                    for (int p = gx.udpListenPort; p < gx.udpListenPort + 300; p += 20) {
                        try {
                            // From the third candidate on, binds use all interfaces. The first of
                            // these retries the configured port once more.
                            if (p >= gx.udpListenPort+30) {
                                if (assignportattempt) {    // one time attempt on the configured port
                                    assignportattempt = false;
                                    try {
                                        // addr is filled only for the log line at level 5 and
                                        // above; binding never reads it.
                                        if (gx.logLevel >= 5) addr = "*";
                                        datagramSocket = new DatagramSocket(gx.udpListenPort);
                                    } catch (Throwable f) {
                                        datagramSocket = null;
                                        gx.logException(3, "wpapi udp bind G", f);
                                    }
                                } else {
                                    try {
                                        if (gx.logLevel >= 5) addr = "*";
                                        datagramSocket = new DatagramSocket(p);
                                    } catch (Throwable f) {
                                        datagramSocket = null;
                                        gx.logException(3, "wpapi udp bind H", f);
                                    }
                                }
                            } else {
                                // The socket is created unbound so that options can be set and a
                                // specific local address chosen before binding.
                                datagramSocket = new DatagramSocket(null);
                                // SO_REUSEADDR must be set before bind to take effect, and it is
                                // set only on the first candidate port.
                                if (p == gx.udpListenPort) datagramSocket.setReuseAddress(true);
                                // Binding to a specific apiHost is tried only on the configured
                                // port. "all" and "*" mean every interface.
                                if (p < gx.udpListenPort+20 && gx.apiHost.length() > 0) {
                                    if (!gx.apiHost.equalsIgnoreCase("all") && !gx.apiHost.equals("*")) {
                                        try {
                                            if (gx.logLevel >= 5) addr = gx.apiHost;
                                            datagramSocket.bind(new InetSocketAddress(gx.apiHost, p));
                                        } catch (Throwable f) {
                                            datagramSocket = null;
                                            gx.logException(3, "wpapi udp bind C", f);
                                        }
                                        // A failed host-specific bind on the first port falls back
                                        // to localhost, then to all interfaces.
                                        if (datagramSocket == null && p == gx.udpListenPort) { // first port: try localhost
                                            try {
                                                if (gx.logLevel >= 5) addr = gx.localHost();
                                                datagramSocket = new DatagramSocket(null);
                                                datagramSocket.bind(new InetSocketAddress(gx.localHost(), p));
                                            } catch (Throwable f) {
                                                datagramSocket = null;
                                                gx.logException(3, "wpapi udp bind D", f);
                                            }
                                        }
                                        if (datagramSocket == null && p == gx.udpListenPort) { // first port: try all interfaces
                                            try {
                                                if (gx.logLevel >= 5) addr = "*";
                                                datagramSocket = new DatagramSocket(p);
                                            } catch (Throwable f) {
                                                datagramSocket = null;
                                                gx.logException(3, "wpapi udp bind E", f);
                                            }
                                        }
                                    } else {
                                        try {
                                            if (gx.logLevel >= 5) addr = "*";
                                            datagramSocket = new DatagramSocket(p);
                                        } catch (Throwable f) {
                                            datagramSocket = null;
                                            gx.logException(3, "wpapi udp bind A", f);
                                        }
                                        // Binding to all interfaces failed on the configured port,
                                        // so localhost alone is tried.
                                        if (datagramSocket == null && p == gx.udpListenPort) { // first port: try localhost
                                            try {
                                                if (gx.logLevel >= 5) addr = gx.localHost();
                                                datagramSocket = new DatagramSocket(null);
                                                datagramSocket.bind(new InetSocketAddress(gx.localHost(), p));
                                            } catch (Throwable f) {
                                                datagramSocket = null;
                                                gx.logException(3, "wpapi udp bind B", f);
                                            }
                                        }
                                    }
                                } else {
                                    // The second candidate (configured port + 20), and any port
                                    // when apiHost is empty, bind to localhost only.
                                    try {
                                        if (gx.logLevel >= 5) addr = gx.localHost();
                                        datagramSocket.bind(new InetSocketAddress(gx.localHost(), p));
                                    } catch (Throwable f) {
                                        datagramSocket = null;
                                        gx.logException(3, "wpapi udp bind F", f);
                                    }
                                }
                            }
                            // The first socket that binds ends the search, and the port is
                            // recorded in gx.udpListenPort.
                            if (datagramSocket != null) {
                                gx.udpListenPort = p;
                                listening = true;
                                break;
                            }
                        } catch (Throwable e) {
                            gx.logException(3, "wpapi udp bind", e);
                            // A stop request aborts the remaining port candidates.
                            if (isStopped) break;
                        }
                    }
                    if (listening) {
                        commandMode = 3;
                        udpListening = 1;
                        logWpapi(5, "EVENT,wpapi udp listen on " + addr + ":" +PhoneEngine.str( gx.udpListenPort));
                        
                        logWpapi(5, "EVENT, wpapiconnectport get at gx "+PhoneEngine.str( gx.connectPort)+" "+PhoneEngine.str( apiconnectport));
                        x = 5;
                        // The destination host is resolved with 8445 as the default port. Its port
                        // falls back to gx.connectPort.
                        if (gx.apiDestination.length() > 0) {
                            x = 6;
                            apiaddr =gx.resolveHost(gx.parseHost(gx.apiDestination),8445,true);
                            apiconnectport =gx.portOf(gx.apiDestination, gx.connectPort);
                            logWpapi(5, "EVENT, wpapiconnectport set to g1 "+PhoneEngine.str( gx.connectPort)+" "+PhoneEngine.str( apiconnectport));
                        }
                        x = 7;
                        // An empty or invalid resolved address falls back to the local host.
                        if (apiaddr.length() <= 0 || !gx.isValidAddress(apiaddr)) apiaddr = gx.localHost();
                        // Ports below 3 count as unset. The initial value 19421 is kept unless
                        // apiDestination supplies a port or this fallback applies.
                        if (apiconnectport < 3) {
                            apiconnectport =gx.connectPort;
                            logWpapi(5, "EVENT, wpapiconnectport set to g2 "+PhoneEngine.str( gx.connectPort)+" "+PhoneEngine.str( apiconnectport));
                        }
                        x = 8;
                        // The resolved port is written back to gx so the rest of the engine uses
                        // the same connect port.
                        gx.connectPort =apiconnectport;
                        logWpapi(5, "EVENT, wpapiconnectport set to g4 "+PhoneEngine.str( gx.connectPort)+" "+PhoneEngine.str( apiconnectport));
                        // Buffer sizes are applied only when the configured size is positive. The
                        // receive size comes from socketBufferSize(false, ...) and the send size
                        // from socketBufferSize(true, ...).
                        if (gx.socketBufferSize(false,0,0) > 0) {  datagramSocket.setReceiveBufferSize(gx.socketBufferSize(false,0,0));
                                datagramSocket.setSendBufferSize(gx.socketBufferSize(true,0,0));
                            }
                    } else {
                        logWpapi(3, "WARNING, wpapi udp failed to listen");
                    }
                } catch (Throwable e) {
                    datagramSocket = null;
                    gx.logException(4, "(wpapi) udp listen (" +PhoneEngine.str( x) + ")", e);
                }
            }

            x = 9;
            // With forced TLS and no TLS port configured, 19433 is used.
            if (gx.tlsListenPort <= 0 && PhoneEngine.PE_WP_FORCETLS > 0) gx.tlsListenPort = 19433;
            if (gx.tlsListenPort > 1) {
                gx.setTlsState(1);
                TrustManager[] trustManagers = null;
                try {
                    gx.initSecurity();
                    // client certificates are checked against the platform's default trust store
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    trustManagers = tmf.getTrustManagers();
                } catch (Throwable t) {
                    gx.logException(5, "GettrustAllCerts", t);
                }
                try {
                    x = 10;
                    char[] password = "KEYSTORE_PASSWORD".toCharArray();
                    x = 11;
                    KeyStore keyStore = KeyStore.getInstance("JKS");
                    x = 12;
                    int dok = 0;
                    // Kinds used below: 4 for certName and "mwphonedata", 3 for the URL, 2 for
                    // certNameAlt and wpcert.dat, 1 for wpcert.properties.
                    int certKind = 0; // kind of the certificate source, decides tlscert_version
                    InputStream in = null;
                    // When tlsCertSource reports a value above 1, the URL is tried before any
                    // local source. A keystore loaded here (dok 202) skips all the local sources
                    // below.
                    if (gx.tlsCertSource(0) > 1) {
                        logWpapi(3, "EVENT, wpapi tls cert input from url because " + gx.tlsCertReason);
                        try {
                            if (dok <= 0) {
                                String dx = "https";
                                String hx = PhoneEngine.certHost;
                                String fx = "wpcert.dat";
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
                        if (gx.logLevel >= 6)
                            logWpapi(6, "EVENT, wpapi tls cert no need in hurry because " + gx.tlsCertReason);
                    }
                    // Sources are tried in a fixed order and the first success wins, because every
                    // step checks dok <= 0. The tens digit of dok (10..100, plus certSourceOffset)
                    // identifies the source in the "loaded from" log line. Calls with true are all
                    // tried before any call with false.
                    if (dok <= 0 && gx.loadKeyStore(keyStore, gx.certName, true)) {
                        dok = 10 + gx.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "mwphonedata", true)) {
                        dok = 20 + gx.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, gx.certNameAlt, true)) {
                        dok = 30 + gx.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, gx.certName, false)) {
                        dok = 40 + gx.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "mwphonedata", false)) {
                        dok = 50 + gx.certSourceOffset;
                        certKind = 4;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, gx.certNameAlt, false)) {
                        dok = 60 + gx.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "wpcert.dat", false)) {
                        dok = 70 + gx.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "/wpcert.dat", false)) {
                        dok = 80 + gx.certSourceOffset;
                        certKind = 2;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "quarivia/wpcert.properties", false)) {
                        dok = 90 + gx.certSourceOffset;
                        certKind = 1;
                    }
                    if (dok <= 0 && gx.loadKeyStore(keyStore, "wpcert.properties", false)) {
                        dok = 100 + gx.certSourceOffset;
                        certKind = 1;
                    }
                    if (dok <= 0) {
                        x = 1201;
                        try {
                            in = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            x = 13;
                            // A stream from the class loader loads with the same password as every
                            // other source.
                            keyStore.load(in, password);
                            x = 4013;
                            dok = 201;
                            certKind = 1;
                        } catch (Throwable t) {
                            x = 4014;
                            if (t.getMessage() != null)
                                gx.log(4, "EVENT, classloader err " + t.getMessage());
                            else
                                gx.log(4, "EVENT, classloader err");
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
                    // Close failures are ignored, because the keystore has already been read by
                    // this point.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable t) {
                    }
                    // tlscert_version is set to 1 only when the keystore came from a kind-4
                    // source. It is reset to 0 when a lower kind was used, or when nothing loaded
                    // (certKind 0).
                    int tlsv=0;
                    if ((tlsv=gx.getIntSetting("tlscert_version", 0)) <= 0 && certKind >= 4) gx.setIntSetting("tlscert_version", 1);
                    else if (tlsv > 0 && certKind < 4) gx.setIntSetting("tlscert_version", 0);
                    if (dok <= 0) gx.log(4, "WARNING, failed to load TLS cert");
                    
                    // The stored value defaults to "-". The length > 1 test below keeps that
                    // placeholder from being used as a protocol name.
                    if (gx.successTlsVersion.length() <= 0)  gx.successTlsVersion = gx.getSetting("succtlsversion", "-", true);
                    // Protocol precedence: the protocol that last bound successfully, then the
                    // configured tlsVersion, then the persisted successful version, then
                    // "TLSv1.2". prot is a field, so a value left from an earlier start is kept
                    // when none of the others is set.
                    if (apiprotocol.length() > 0)
                        prot = apiprotocol;
                    else if (gx.tlsVersion.length() > 0)
                        prot = gx.tlsVersion;
                    else if (gx.successTlsVersion.length() > 1)
                        prot = gx.successTlsVersion;
                    else if (prot.length() <= 0)
                        prot = "TLSv1.2";
                    x = 14;
                    // The key manager reuses the keystore password as the key password, so both
                    // must match.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    x = 15;
                    kmf.init(keyStore, password);
                    x = 16;
                    KeyManager[] keyManagers = kmf.getKeyManagers();
                    x = 18;
                    sc = null;
                    int sw = 0;
                    try {
                        // The first attempt uses a fresh SecureRandom.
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
                        // The second protocol name is always "TLS" or "TLSv1.2", so this third
                        // attempt always uses "TLSv1.1". It is not wrapped in its own try, so a
                        // failure here ends TLS setup through the outer catch and no TLS listener
                        // is opened.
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
                    // Bind order depends on apiHost. A specific host tries that host, then
                    // localhost, then all interfaces. "all" or "*" tries all interfaces, then
                    // localhost. An empty value tries localhost, then all interfaces. The backlog
                    // is 10 connections.
                    if (gx.apiHost.length() > 0) {
                        if (!gx.apiHost.equalsIgnoreCase("all") && !gx.apiHost.equals("*")) {
                            try {
                                if (gx.logLevel >= 5) addr = gx.apiHost;
                                tlsServerSocket = fx.createServerSocket(gx.tlsListenPort, 10, InetAddress.getByName(gx.apiHost));
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind C");
                            }
                            // Host-specific bind failed; localhost is tried next.
                            if (tlsServerSocket == null) {
                                try {
                                    if (gx.logLevel >= 5) addr = gx.localHost();
                                    tlsServerSocket = fx.createServerSocket(gx.tlsListenPort, 10, InetAddress.getByName(gx.localHost()));
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind D");
                                }
                            }
                            // Last resort: all interfaces on the same port.
                            if (tlsServerSocket == null) {
                                try {
                                    if (gx.logLevel >= 5) addr = "*";
                                    tlsServerSocket = fx.createServerSocket(gx.tlsListenPort);
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind E");
                                }
                            }
                        } else {
                            try {
                                if (gx.logLevel >= 5) addr = "*";
                                tlsServerSocket = fx.createServerSocket(gx.tlsListenPort);
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind A");
                            }
                            // Binding to all interfaces failed, so localhost alone is tried.
                            if (tlsServerSocket == null) {
                                try {
                                    if (gx.logLevel >= 5) addr = gx.localHost();
                                    tlsServerSocket = fx.createServerSocket(gx.tlsListenPort, 10, InetAddress.getByName(gx.localHost()));
                                } catch (Throwable t) {
                                    tlsServerSocket = null;
                                    logWpapi(5, "EVENT,(warn) tls cannot bind B");
                                }
                            }
                        }
                    } else {
                        try {
                            if (gx.logLevel >= 5) addr = gx.localHost();
                            tlsServerSocket = fx.createServerSocket(gx.tlsListenPort, 10, InetAddress.getByName(gx.localHost()));
                        } catch (Throwable t) {
                            tlsServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tls cannot bind F");
                        }
                        // Binding to localhost failed, so all interfaces are tried.
                        if (tlsServerSocket == null) {
                            try {
                                if (gx.logLevel >= 5) addr = "*";
                                tlsServerSocket = fx.createServerSocket(gx.tlsListenPort);
                            } catch (Throwable t) {
                                tlsServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tls cannot bind G");
                            }
                        }
                    }

                    x = 21;
                    // The working protocol is persisted as "succtlsversion" and kept in
                    // apiprotocol, so the next start tries it first and skips the fallback chain.
                    if (tlsServerSocket != null) {
                        if (prot.length() > 0) {
                            apiprotocol = prot;
                            gx.successTlsVersion = apiprotocol;
                            gx.setSetting("succtlsversion", apiprotocol);
                        }
                        commandMode = 2;
                        tlsListening = 1;
                        logWpapi(5, "EVENT,wpapi tls listen on " + addr + ":" +PhoneEngine.str( gx.tlsListenPort) + " with "+prot+" loaded from "+PhoneEngine.str(dok));
                    } else {
                        logWpapi(5, "WARNING,wpapi tls failed to listen on " + addr + ":" +PhoneEngine.str( gx.tlsListenPort) + " with "+prot+" loaded from "+PhoneEngine.str(dok));
                    }
                } catch (Throwable t) {
                    tlsServerSocket = null;
                    gx.logException(4, "(wpapi) tls listen (" +PhoneEngine.str( x) + ")", t);
                }
            }

            x = 23;
            // When the TLS listener already holds this port, the plain TCP listener is skipped so
            // the two do not collide.
            if (gx.listenPort > 1 && (tlsListening <= 0 || gx.listenPort != gx.tlsListenPort)) { // skip if the tls listener already uses this port
                String addr = "";
                // Same bind order as the TLS listener: the host itself, localhost, or all
                // interfaces, depending on apiHost.
                if (gx.apiHost.length() > 0) {
                    if (!gx.apiHost.equalsIgnoreCase("all") && !gx.apiHost.equals("*")) {
                        try {
                            if (gx.logLevel >= 5) addr = gx.apiHost;
                            tcpServerSocket = new ServerSocket(gx.listenPort, 10, InetAddress.getByName(gx.apiHost));
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind C");
                        }
                        if (tcpServerSocket == null) {
                            try {
                                if (gx.logLevel >= 5) addr = gx.localHost();
                                tcpServerSocket = new ServerSocket(gx.listenPort, 10, InetAddress.getByName(gx.localHost()));
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind D");
                            }
                        }
                        if ((tcpServerSocket == null)) {
                            try {
                                if (gx.logLevel >= 5) addr = "*";
                                tcpServerSocket = new ServerSocket(gx.listenPort);
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind E");
                            }
                        }
                    } else {
                        try {
                            if (gx.logLevel >= 5) addr = "*";
                            tcpServerSocket = new ServerSocket(gx.listenPort);
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind A");
                        }
                        if (tcpServerSocket == null) {
                            try {
                                if (gx.logLevel >= 5) addr = gx.localHost();
                                tcpServerSocket = new ServerSocket(gx.listenPort, 10, InetAddress.getByName(gx.localHost()));
                            } catch (Throwable t) {
                                tcpServerSocket = null;
                                logWpapi(5, "EVENT,(warn) tcp cannot bind B");
                            }
                        }
                    }
                } else {
                    try {
                        if (gx.logLevel >= 5) addr = gx.localHost();
                        tcpServerSocket = new ServerSocket(gx.listenPort, 10, InetAddress.getByName(gx.localHost()));
                    } catch (Throwable t) {
                        tcpServerSocket = null;
                        logWpapi(5, "EVENT,(warn) tcp cannot bind F");
                    }
                    if ((tcpServerSocket == null)) {
                        try {
                            if (gx.logLevel >= 5) addr = "*";
                            tcpServerSocket = new ServerSocket(gx.listenPort);
                        } catch (Throwable t) {
                            tcpServerSocket = null;
                            logWpapi(5, "EVENT,(warn) tcp cannot bind G");
                        }
                    }
                }
                if (tcpServerSocket != null) {
                    commandMode = 2;
                    tcpListening = 1;
                    logWpapi(5, "EVENT,wpapi tcp listen on " + addr + ":" +PhoneEngine.str( gx.listenPort));
                } else {
                    logWpapi(5, "WARNING,wpapi tcp failed to listen on " + addr + ":" +PhoneEngine.str( gx.listenPort));
                }
            }

            x = 26;
            // This only flags outgoing connect mode; no connection is opened here. A destination
            // needs more than 2 characters, while the UDP branch above accepts any non-empty one.
            if (gx.apiDestination.length() > 2) {
                try {
                    x = 27;
                    // commandMode keeps the last assignment: connect (1) overrides the listeners
                    // (2), which override UDP (3).
                    commandMode = 1;
                    connectEnabled = 1;
                    logWpapi(5, "EVENT,wpapi" + " will connect to " + " " + gx.apiDestination);
                } catch (Throwable t) {
                    gx.logException(4, "(wpapi) connect (" +PhoneEngine.str( x) + ") " + gx.apiDestination, t);
                }

            }

            // Startup succeeds if at least one channel is active: TCP, TLS, UDP or outgoing
            // connect.
            if (tcpListening > 0 || tlsListening > 0 || connectEnabled > 0 || udpListening > 0) {
                x = 31;
                logWpapi(3, "EVENT, wpapi started successfully " +PhoneEngine.str( commandMode));
                // Cleared again here, since a stop during startup could have set it.
                isStopped = false;
                gx.notifyEvent("START,api", 0, 270);
                return res;
            } else {
                logWpapi(2, "WARNING, failed to start wpapi at "
                        + gx.apiHost
                        + " tcp: "
                        +PhoneEngine.str( gx.listenPort)
                        + " tls: "
                        +PhoneEngine.str( gx.tlsListenPort)
                        + " udp: "
                        +PhoneEngine.str( gx.udpListenPort)
                        + " "
                        + gx.apiDestination
                        + " "
                        +PhoneEngine.str( PhoneEngine.PE_WP_FORCETLS));
                res = false;
            }
        } catch (Throwable t) {
            res = false;
            gx.logException(4, "wpapi init (" +PhoneEngine.str( x) + ") ", t);
        }
        // Reached only on failure, because success returns above; connections are closed before
        // false is returned.
        closeConnections(0, 1);
        return res;
    }

}
