/*
 * Runs a listening TCP or TLS socket on its own thread, accepts incoming connections, wraps each
 * one in a TCPServerClient and keeps them in a shared list. Init must be called first: it chooses
 * plain TCP or TLS from the mode, binds the socket, builds the TLS context when needed, creates
 * the client list and starts the accept thread. The Send overloads then pick one accepted client
 * to write through, chosen by most recent client or by remote address and port. Terminate and
 * Close stop the loop, and Close also terminates every client and clears the list.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One instance serves one listening socket; because it is a Thread, its accept loop can be started
 * only once.
 */
public class TCPServer extends Thread {
    PhoneEngine app = null;
    private ServerSocket serverSocket = null;
    /**
     * Most recently accepted client; the untargeted Send tries it before scanning the list.
     */
    private TCPServerClient lastClient = null;
    int listenPort = 0;
    /**
     * Volatile because Terminate is called from other threads while run reads it on the accept
     * thread.
     */
    volatile boolean terminated = false;
    /**
     * Created by Init only after a successful bind and set back to null by Close, so it exists
     * only while the server is listening.
     */
    public List clientlist = null;
    public long lastanymsgrec = 0;
    public long lastanymsgsent = 0;

    /**
     * Type codes for what the listener carries; typeName treats any value below 0 or at least
     * tcpUnknown as out of range.
     */
    public static final int tcpSignaling = 0;
    public static final int tcpRTSPVideo = 4;
    public static final int tcpTTest = 5;
    public static final int tcpOther = 15;
    public static final int tcpUnknown = 16;

    int tcpType = tcpUnknown;
    /**
     * Values 1 to 4 are accepted; Init maps anything else to the engine default and then to 1, and
     * modes 2 and 4 select TLS.
     */
    int tlsMode = 1;

    /**
     * Set at the end of a TLS Init to the version that built the context, so a later Init on this
     * object starts with it.
     */
    private String preferredTlsVersion = "";
    private String tlsVersion = "";

    /**
     * Only stores configuration; nothing is bound and no thread runs until Init.
     */
    public TCPServer(int p_type, PhoneEngine app, int p_tlsmode, Endpoint p_rec) {
        this.tcpType = p_type;
        this.app = app;
        this.tlsMode = p_tlsmode;
    }

    /**
     * Out-of-range codes fall back to this server's own type, so typeName(20) on a tcpRTSPVideo
     * server returns "rtspvideo". In-range values with no case, such as 7, return "unrecognized"
     * followed by intToStr of the number.
     */
    private String typeName(int p_type) {
        int type = p_type;
        if (type < 0 || type >= tcpUnknown) {
            type = tcpType;
        }
        switch (type) {
            case tcpSignaling:
                return "signaling";
            case tcpRTSPVideo:
                return "rtspvideo";
            case tcpTTest:
                return "test";
            case tcpOther:
                return "other";
            case tcpUnknown:
                return "unknown";
            default:
                return "unrecognized" + PhoneEngine.intToStr(type);
        }
    }

    /**
     * Writes at log level 5 and passes false as the third argument.
     */
    private void logEvent(String str) {
        app.logMessage(5, str, false);
    }

    /// Starts the plain TCP or the TLS listener
    /// return listen port, or 0 on failure
    public int Init(int p) {
        // Progress marker that is updated before each risky step and included in the exception
        // log, so a failure shows which step threw.
        int errorhook = 0;
        try {
            // Cleared so that any path that fails to bind ends with 0 and reaches the error branch
            // below.
            listenPort = 0;
            if (tlsMode != 1 && tlsMode != 2 &&
                    tlsMode != 3 &&
                    tlsMode != 4) {
                // Example: a mode of 0 with an engine default of 7 ends as 1 (plain TCP), while a
                // default of 2 gives TLS.
                tlsMode = app.getDefaultTransportMode();
                if (tlsMode != 1 && tlsMode != 2 &&
                        tlsMode != 3 &&
                        tlsMode != 4) {
                    tlsMode = 1;
                }
            }
            // modes 2 and 4 use TLS, the others plain TCP
            if (tlsMode != 2 && tlsMode != 4) {
                // Other types try only the requested port.
                int ntries = 1;
                if (tcpType == tcpRTSPVideo) ntries = 60; // RTSP video tries up to 60 ports
                int rtpport = p;
                // Each failed bind is logged and the next port is tried. With p = 5000, where 5000
                // is busy and 5001 is free, listenPort becomes 5001, and that is the value Init
                // returns.
                for (int i = 0; i < ntries; i++) {
                    try {
                        // An empty bind address, "all" or "*" means every interface; any other
                        // value is resolved and used as the local address.
                        if (app.bindAddress.length() > 0 &&
                                !app.bindAddress.equalsIgnoreCase("all") &&
                                !app.bindAddress.equals("*"))
                            serverSocket = new ServerSocket(rtpport, 0, app.resolveAddress(app.bindAddress));
                        else
                            serverSocket = new ServerSocket(rtpport);
                        listenPort = rtpport;
                        break;
                    } catch (Throwable err) {
                        app.logException(4, "(TCPServer) listen", err);
                    }
                    rtpport++;
                }
                // the specific address could not be bound, listen on all addresses instead
                if (serverSocket == null &&
                        app.bindAddress.length() > 0 &&
                        !app.bindAddress.equalsIgnoreCase("all") &&
                        !app.bindAddress.equals("*")) {
                    // Restarts at the requested port and scans the same range again, this time
                    // without a local address.
                    rtpport = p;
                    for (int i = 0; i < ntries; i++) {
                        try {
                            serverSocket = new ServerSocket(rtpport);
                            listenPort = rtpport;
                            app.log(3, "WARNING, (TCPServer) failed to bind but listening on all address");
                            break;
                        } catch (Throwable err) {
                            app.logException(4, "(TCPServer) listen", err);
                        }
                        rtpport++;
                    }
                }
            } else {
                // TLS path: it obtains key managers, then trust managers, then an SSLContext, and
                // binds only the requested port with no port scan.
                errorhook = 3;
                // server certificate
                KeyManager[] mykeys = null;
                KeyStore keyStore = null;
                // Records which source supplied the key: 1 for the configured keystore, 10 to 100
                // plus certLoadFlag for the loadKeyStore attempts, and 201 to 204 for resource and
                // network loads. It is reported in the final log line.
                int keyrec = 0;
                // check whether the user has specified a TLS key and TLS store
                if (app.tlsKeyStorePath.length() <= 0)
                    app.tlsKeyStorePath = app.tlsKeyStorePathDefault;
                if (app.tlsKeyStorePath.length() > 0) {
                    errorhook = 410;
                    try {
                        errorhook = 411;
                        // Keystore type fallback order: configured type, engine default, platform
                        // default, then "pkcs12". The chosen value is written back into the
                        // engine.
                        if (app.tlsKeyStoreType.length() <= 0) {
                            errorhook = 4111;
                            app.tlsKeyStoreType = app.tlsKeyStoreTypeDefault;
                            if (app.tlsKeyStoreType.length() <= 0) {
                                app.tlsKeyStoreType = KeyStore.getDefaultType();
                                if (app.tlsKeyStoreType.length() <= 0)
                                    app.tlsKeyStoreType = "pkcs12";
                            }
                        }
                        errorhook = 4112;
                        keyStore = KeyStore.getInstance(app.tlsKeyStoreType);
                        errorhook = 412;
                        // The same password opens the store and, below, unlocks the key.
                        keyStore.load(new FileInputStream(app.tlsKeyStorePath), app.tlsKeyStorePassword.toCharArray());
                        errorhook = 413;
                        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        errorhook = 414;
                        kmf.init(keyStore, app.tlsKeyStorePassword.toCharArray());
                        errorhook = 415;
                        mykeys = kmf.getKeyManagers();
                        // Marks success, so none of the fallback sources below is tried.
                        keyrec = 1;
                    } catch (Throwable e) {
                        // Failure is only logged; mykeys stays null, so the fallback chain runs
                        // next.
                        app.logException(5, "Cannot load specified TLS server certificate (" + PhoneEngine.intToString(errorhook) + ")", e);
                    }
                }
                // try other certificate choices only if the user-specified key did not load
                if (mykeys == null) {
                    // try to get a certificate one way or another ...
                    app.log(4, "EVENT, starting TLS server with no TLS certificate");
                    // Every fallback source is loaded into one JKS store opened with this fixed
                    // passphrase, which is also used to unlock the key.
                    KeyStore ks = null;
                    String passphrase = "KEYSTORE_PASSWORD";
                    char[] passphrase_char = passphrase.toCharArray();
                    errorhook = 11;
                    ks = KeyStore.getInstance("JKS");
                    errorhook = 12;
                    // Sources are tried in a fixed order and each step runs only while keyrec is
                    // still 0, so the first store that loads wins. The three file paths are tried
                    // first with true, then with false, then under further fixed names. Example:
                    // if certLoadFlag is 2 and only the second try succeeds, keyrec becomes 22.
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, app.certFilePath, true)) keyrec = 10 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "mwphonedata", true)) keyrec = 20 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, app.certFilePathAlt, true)) keyrec = 30 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, app.certFilePath, false)) keyrec = 40 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "mwphonedata", false)) keyrec = 50 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, app.certFilePathAlt, false)) keyrec = 60 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "wpcert.dat", false)) keyrec = 70 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "/wpcert.dat", false)) keyrec = 80 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "quarivia/wpcert.properties", false)) keyrec = 90 + app.certLoadFlag;
                    }
                    if (keyrec <= 0) {
                        if (app.loadKeyStore(ks, "wpcert.properties", false)) keyrec = 100 + app.certLoadFlag;
                    }
                    // Class loader of this class. A missing resource is turned into an IOException
                    // so the catch below logs it.
                    if (keyrec <= 0) {
                        try {
                            errorhook = 1201;
                            InputStream is = this.getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            errorhook = 13;
                            if (is == null) throw new java.io.IOException("resource not found");
                            ks.load(is, passphrase_char);
                            errorhook = 4013;
                            keyrec = 201;
                        } catch (Throwable t) {
                            errorhook = 4014;
                            if (t.getMessage() != null)
                                app.log(4, "EVENT, classloader err " + t.getMessage());
                            else
                                app.log(4, "EVENT, classloader err");
                        }

                    }
                    // Same resource through the thread's context class loader; failures here are
                    // ignored without logging.
                    if (keyrec <= 0) {
                        try {
                            errorhook = 4015;
                            InputStream is;
                            if ((is = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties")) != null) {
                                errorhook = 4016;
                                ks.load(is, passphrase_char);
                                keyrec = 202;
                            }
                        } catch (Throwable t) {
                        }
                    }
                    // Network download over https, then over http. The keyrec test comes first in
                    // each condition, so no connection is opened once a key has loaded, and any
                    // error is silently ignored.
                    try {
                        InputStream is;
                        if (keyrec <= 0 && (is = new URI("https://" + PhoneEngine.certHost + "wpcert.dat").toURL().openStream()) != null) {
                            ks.load(is, passphrase_char);
                            keyrec = 203;
                        }
                    } catch (Throwable t) {
                    }
                    try {
                        InputStream is;
                        if (keyrec <= 0 && (is = new URI("http://" + PhoneEngine.certHost + "wpcert.dat").toURL().openStream()) != null) {
                            ks.load(is, passphrase_char);
                            keyrec = 204;
                        }
                    } catch (Throwable t) {
                    }
                    // Every source failed, so Init gives up and returns 0 without creating a TLS
                    // socket.
                    if (keyrec <= 0) {
                        // no place to load the self-signed certificate from
                        app.log(4, "EVENT, failed to load self-signed TLS cert");
                        Close();
                        return 0;
                    }

                    // Uses the "SunX509" algorithm by name, unlike the configured path, which uses
                    // the platform default algorithm.
                    final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    errorhook = 15;
                    kmf.init(ks, passphrase_char);
                    errorhook = 16;
                    mykeys = kmf.getKeyManagers();
                    errorhook = 18;
                }

                // trust manager for client certificates
                // below the configured verify level every certificate is accepted, else the default one is used
                TrustManager[] mytr = null;
                // At level 3 or above mytr stays null, and SSLContext.init then uses the
                // platform's default trust managers.
                if (app.tlsVerifyLevel < 3) {
                    try {
                        mytr = new TrustManager[]{new X509TrustManager() {
                            // A null issuer list means the server suggests no certificate
                            // authorities to clients.
                            public final X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }

                            public final void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }

                            public final void checkServerTrusted(X509Certificate[] certs, String authType) {
                            }
                        }};
                    } catch (Throwable e) {
                        app.logException(5, "GettrustAllCerts", e);
                    }
                }

                // Loads the saved version once with "-" as default. Because "-" has length 1, the
                // length > 1 test below treats it as nothing saved.
                if (app.succTlsVersion.length() <= 0)
                    app.succTlsVersion = app.getSetting("succtlsversion", "-", true);
                // Precedence is this object's preferred version, then the configured setting, then
                // the saved successful one, then "TLSv1.2". Example: on a first start with no
                // setting and "-" saved, tlsVersion becomes "TLSv1.2".
                if (preferredTlsVersion.length() > 0)
                    tlsVersion = preferredTlsVersion;
                else if (app.tlsVersionSetting.length() > 0)
                    tlsVersion = app.tlsVersionSetting;
                else if (app.succTlsVersion.length() > 1)
                    tlsVersion = app.succTlsVersion;
                else if (tlsVersion.length() <= 0)
                    tlsVersion = "TLSv1.2";
                SSLContext sc = null;
                {
                    // First attempt with the chosen version and an explicit SecureRandom; any
                    // failure leaves tlsok false.
                    boolean tlsok = false;
                    try {
                        sc = SSLContext.getInstance(tlsVersion);
                        errorhook = 161;
                        sc.init(mykeys, mytr, new SecureRandom());
                        tlsok = true;
                    } catch (Throwable err) {
                    }
                    // Second attempt: an empty, "TLS", "TLSv1.0" or "TLSv1.1" choice moves to
                    // "TLSv1.2", and any other value moves to the generic "TLS". Example: a
                    // failing "TLSv1.3" is retried as "TLS".
                    if (!tlsok) {
                        try {
                            if (tlsVersion.length() <= 0 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.1")) {
                                tlsVersion = "TLSv1.2";
                            } else {
                                tlsVersion = "TLS";
                            }
                            try {
                                sc = SSLContext.getInstance(tlsVersion);
                                // A null random source makes the platform supply its default
                                // SecureRandom.
                                sc.init(mykeys, mytr, null);
                                tlsok = true;
                            } catch (Throwable err) {
                            }
                        } catch (Throwable err) {

                        }
                        // Third attempt has no catch, so a failure here reaches the outer catch,
                        // which logs errorhook and closes. Trace: "TLSv1.1" fails, becomes
                        // "TLSv1.2" and fails, then becomes "TLSv1.1" again.
                        if (!tlsok) {
                            if (tlsVersion.length() <= 0 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLSv1.1";
                            } else {
                                tlsVersion = "TLS";
                            }
                            sc = SSLContext.getInstance(tlsVersion);
                            sc.init(mykeys, mytr, null);
                        }
                    }
                }
                errorhook = 19;
                ServerSocketFactory ssf = sc.getServerSocketFactory();
                errorhook = 20;
                // Filled only at log level 5 or above and used only in the final log line.
                String tlsip = "";
                if (app.bindAddress.length() > 0) {
                    if (app.bindAddress.equalsIgnoreCase("all") || app.bindAddress.equals("*")) {
                        // With a wildcard bind address it tries all interfaces first, then the
                        // engine's local IP.
                        if (serverSocket == null) {
                            try {
                                if (app.logLevel >= 5)
                                    tlsip = "*";
                                serverSocket = ssf.createServerSocket(p);
                            } catch (Throwable ee) {
                                serverSocket = null;
                                logEvent("EVENT,(warn) tls cannot bind A");
                            }
                        }
                        if (serverSocket == null) {
                            try {
                                if (app.logLevel >= 5)
                                    tlsip = app.getLocalIp();
                                // A backlog of 0 lets the platform choose its default queue
                                // length.
                                serverSocket = ssf.createServerSocket(p, 0, InetAddress.getByName(app.getLocalIp()));
                            } catch (Throwable ee) {
                                serverSocket = null;
                                logEvent("EVENT,(warn) tls cannot bind B");
                            }
                        }
                    } else {
                        if (serverSocket == null) {
                            try {
                                if (app.logLevel >= 5)
                                    tlsip = app.bindAddress;
                                // A specific address is tried first with a backlog of 10, then all
                                // interfaces, then the local IP.
                                serverSocket = ssf.createServerSocket(p, 10, InetAddress.getByName(app.bindAddress));
                            } catch (Throwable ee) {
                                serverSocket = null;
                                logEvent("EVENT,(warn) tls cannot bind C");
                            }
                        }
                        // if the specific address was not found we listen on all interfaces
                        if (serverSocket == null) {
                            try {
                                if (app.logLevel >= 5)
                                    tlsip = "*";
                                serverSocket = ssf.createServerSocket(p);
                            } catch (Throwable ee) {
                                serverSocket = null;
                                logEvent("EVENT,(warn) tls cannot bind E");
                            }
                        }
                        if (serverSocket == null) {
                            try {
                                if (app.logLevel >= 5)
                                    tlsip = app.getLocalIp();
                                serverSocket = ssf.createServerSocket(p, 0, InetAddress.getByName(app.getLocalIp()));
                            } catch (Throwable ee) {
                                serverSocket = null;
                                logEvent("EVENT,(warn) tls cannot bind D");
                            }
                        }
                    }
                } else {
                    // With no bind address configured, all interfaces are tried first, then the
                    // local IP.
                    if (serverSocket == null) {
                        try {
                            if (app.logLevel >= 5)
                                tlsip = "*";
                            serverSocket = ssf.createServerSocket(p);
                        } catch (Throwable ee) {
                            serverSocket = null;
                            logEvent("EVENT,(warn) tls cannot bind G");
                        }
                    }
                    if (serverSocket == null) {
                        try {
                            if (app.logLevel >= 5)
                                tlsip = app.getLocalIp();
                            serverSocket = ssf.createServerSocket(p, 0, InetAddress.getByName(app.getLocalIp()));
                        } catch (Throwable ee) {
                            serverSocket = null;
                            logEvent("EVENT,(warn) tls cannot bind F");
                        }
                    }
                }
                // TLS listens only on the requested port, so a bind failure leaves listenPort at 0
                // and Init reports an error.
                if (serverSocket != null) {
                    listenPort = p;
                }
                // The version that built the context is kept on this object, in the engine and in
                // the saved setting. This happens even when no socket could be bound, and the next
                // TLS start tries that version first.
                if (tlsVersion.length() > 0) {
                    preferredTlsVersion = tlsVersion;
                    app.succTlsVersion = preferredTlsVersion;
                    app.saveSetting("succtlsversion", preferredTlsVersion);
                }
                logEvent("EVENT,(TCPServer) tls init on " + tlsip + ":" + PhoneEngine.intToString(app.serverPort) + " with " + tlsVersion + " loaded from " + PhoneEngine.intToString(keyrec));
            }
            // Common success path for both TCP and TLS.
            if (listenPort > 0) {
                // Only a signaling listener registers itself with the main thread, in the fourth
                // argument.
                if (app.mainThread != null && tcpType == tcpSignaling) app.mainThread.setTransports(null, null, null, this);

                // The list is built before start() so the accept thread and the Send methods never
                // see it missing while listening.
                clientlist = Collections.synchronizedList(new LinkedList());
                terminated = false;
                // Thread.start can run only once per object, so a second successful bind on the
                // same instance throws; the outer catch logs it, closes and returns 0.
                this.start();
                app.log(2, "EVENT,(TCPServer) listen on " + PhoneEngine.intToString(listenPort) + " for " + typeName(tcpType));
                return listenPort;
            } else {
                app.log(1, "ERROR: (TCPServer) failed to listen on " + PhoneEngine.intToStr(p) + " for " + typeName(tcpType));
            }
        } catch (Throwable err) {
            // The errorhook value in the message shows the last step reached before the exception.
            app.logException(4, "(TCPServer) init (" + PhoneEngine.intToStr(errorhook) + ")", err);
            Close();
        }
        return 0;
    }

    /**
     * Does nothing if Close has already cleared the list; the synchronized block locks the list
     * itself, which is the synchronized wrapper's own lock.
     */
    private void addToClientList(TCPServerClient p_rec) {
        try {
            if (clientlist != null) {
                synchronized (clientlist) {
                    clientlist.add(p_rec);
                }
            }
        } catch (Throwable err) {
            app.logError(2, "TCPServer.AddToClientList", err);
        }
    }


    /**
     * Only sets flags. Send calls fail at once, and run leaves its loop after the next accept
     * returns or throws; the socket stays open until Close.
     */
    public void Terminate() {
        terminated = true;
        listenPort = 0;
    }

    /**
     * Safe to call repeatedly, since each step checks for null; it is also called by run when the
     * loop ends and by Init on failure.
     */
    public void Close() {
        app.logMessage(5, "EVENT,(TCPServer) close " + PhoneEngine.intToStr(listenPort), false);
        try {
            if (serverSocket != null) {
                try {
                    // Closing the socket makes a blocked accept throw, and because listenPort is
                    // then 0, run breaks out of its loop.
                    serverSocket.close();
                } catch (Throwable ctl) {
                }
            }
        } catch (Throwable err) {
        }
        try {
            serverSocket = null;
            listenPort = 0;
        } catch (Throwable err) {
        }
        if (clientlist != null) {
            try {
                TCPServerClient rec = null;
                Iterator iter = clientlist.iterator();
                while (iter.hasNext()) {
                    rec = (TCPServerClient) iter.next();
                    if (rec != null) {
                        // Marked before Terminate so the client knows the server is already
                        // discarding it.
                        rec.removedFromServer = true; //flag it has already been removed
                        rec.Terminate();
                    }
                    rec = null;
                }
            } catch (Throwable err) {
                app.logError(2, "TCPServer.ClearClientList", err);
            }
            // After this, the Send methods and canSendTo have no list to scan until Init runs
            // again.
            clientlist = null;
        }
    }

    /**
     * Converts the text through stringToBytes and sends with no endpoint, so any client may be
     * used.
     */
    public boolean Send(String sn) {
        try {
            if (terminated || listenPort <= 0) return false;
            byte[] sbuf = PhoneEngine.stringToBytes(sn);
            return Send(sbuf, sbuf.length, null);
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) sendA0", err);
            return false;
        }
    }

    public boolean Send(String sn, Endpoint p_rec) {
        try {
            if (terminated || listenPort <= 0) return false;
            byte[] sbuf = PhoneEngine.stringToBytes(sn);
            return Send(sbuf, sbuf.length, p_rec);
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) sendA", err);
            return false;
        }
    }

    /**
     * Tries the most recently accepted client first, then the first other client in list order
     * that reports CanSend and accepts the data. Example: if the last client's Send returns false,
     * the scan picks the next ready client. It returns false when no client took the data.
     */
    public boolean Send(byte[] sbuf, int len, Endpoint p_rec) {
        try {
            if (terminated || listenPort <= 0) return false;
            boolean res = false;
            if (lastClient != null) {
                res = lastClient.Send(sbuf, len, p_rec);
            }
            if (!res) {
                TCPServerClient rec = null;
                Iterator iter = clientlist.iterator();
                while (iter.hasNext()) {
                    rec = (TCPServerClient) iter.next();
                    if (rec != null && rec.CanSend()) {
                        if (res = rec.Send(sbuf, len, p_rec)) {
                            break;
                        }
                    }
                }
            }
            return res;
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) sendB", err);
        }
        return false;
    }

    /**
     * Rejects a missing port or empty address before converting, then delegates to the addressed
     * byte-array Send.
     */
    public boolean Send(String dest, int destport, String sn, Endpoint p_rec) {
        try {
            if (terminated || listenPort <= 0 || destport <= 0 || dest.length() <= 0) return false;
            byte[] sbuf = PhoneEngine.stringToBytes(sn);
            return Send(dest, destport, sbuf, sbuf.length, p_rec);
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) sendC", err);
            return false;
        }
    }

    public boolean Send(String dest, int destport, byte[] sbuf, int len, Endpoint p_rec) {
        try {
            if (terminated || listenPort <= 0 || destport <= 0 || dest.length() <= 0) return false;
            // try first a connection to the same address and port
            TCPServerClient rec = null;
            Iterator iter = clientlist.iterator();
            while (iter.hasNext()) {
                rec = (TCPServerClient) iter.next();
                if (rec != null &&
                        rec.remotePort == destport &&
                        rec.remoteAddress.equals(dest) &&
                        rec.CanSend() &&
                        rec.Send(sbuf, len, p_rec)) {
                    return true;
                }
                rec = null;
            }
            // if not then try any existing connection to the address
            rec = null;
            iter = clientlist.iterator();
            while (iter.hasNext()) {
                rec = (TCPServerClient) iter.next();
                if (rec != null &&
                        rec.remoteAddress.equals(dest) &&
                        rec.CanSend() &&
                        rec.Send(sbuf, len, p_rec)) {
                    return true;
                }
                rec = null;
            }
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) sendD", err);
        }
        return false;
    }

    /**
     * Matches on address text and CanSend only; destport must be positive but is not compared with
     * the client's port.
     */
    final boolean canSendTo(String dest, int destport) {
        try {
            if (terminated || listenPort <= 0 || destport <= 0 || dest.length() <= 0) return false;
            // any existing connection to the address
            TCPServerClient rec = null;
            Iterator iter = clientlist.iterator();
            while (iter.hasNext()) {
                rec = (TCPServerClient) iter.next();
                if (rec != null &&
                        rec.remoteAddress.equals(dest) &&
                        rec.CanSend()) {
                    return true;
                }
                rec = null;
            }
        } catch (Throwable err) {
            app.logException(4, "(TCPServer) CanSend", err);
        }
        return false;
    }

    /**
     * Accept loop: each connection becomes a client that is stored as lastClient, added to the
     * list and then initialised.
     */
    @Override
    public void run() {
        try {
            try {
                // Terminate may run before the thread is scheduled; in that case the loop is
                // skipped and the thread goes straight to Close.
                if (terminated) return;
                app.threadStarted("TCPServer");

                while (!terminated) {
                    try {
                        if (listenPort <= 0) break;
                        // Blocks until a connection arrives or the socket is closed.
                        Socket clientSocket = serverSocket.accept();
                        if (clientSocket == null) {
                            if (!terminated) PhoneEngine.sleepMs(1);  //slow down empty loop
                            continue;
                        }
                        // The client is added to the list before its Init runs, so it stays in the
                        // list even when Init returns false.
                        lastClient = new TCPServerClient(this, clientSocket);
                        addToClientList(lastClient);
                        // A failed Init skips the connection log and pauses briefly before
                        // accepting again.
                        if (!lastClient.Init()) {
                            if (!terminated) PhoneEngine.sleepMs(1);  //slow down empty loop
                            continue;
                        }
                        app.logMessage(5, "EVENT,(TCPServer) client connected from " +
                                clientSocket.getRemoteSocketAddress().toString() +
                                " clientcount: " + PhoneEngine.intToStr(clientlist.size()), false);
                    } catch (Throwable err) {
                        // Any accept or setup error is logged and the loop continues after a short
                        // pause, unless termination was requested.
                        app.logException(4, "(TCPServer) runInner", err);
                        if (!terminated) PhoneEngine.sleepMs(1);  //slow down empty loop
                    }
                }
            } catch (Throwable err) {
                app.logException(4, "(TCPServer) runExtern", err);
            }
            // Runs whenever the loop ends, so the socket and all clients are released even after
            // an error.
            Close();
        } catch (Throwable err) {
            // Last-resort catch that only records a fatal message.
            PhoneEngine.logFatal("FATALCATCH: TCPServer.runex");
        }
    }
}
