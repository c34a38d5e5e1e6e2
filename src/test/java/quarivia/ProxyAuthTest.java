package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job: the proxy login dialog asks for credentials when the proxy demands them, and TLS signalling goes through the proxy. */
class ProxyAuthTest {
    @Test
    void tlsThroughProxyAfterLoginDialog() throws Exception {
        File ks = new File(Files.createTempDirectory("ks").toFile(), "server.p12");
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "sip", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-validity", "2").inheritIO().start();
        assertEquals(0, kt.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ArrayBlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        try (SSLServerSocket tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
             StubHost proxy = new StubHost("!", "tinyproxy", "-d", "-c", "DIR/tinyproxy.conf")) {
            Thread server = new Thread(() -> {
                try (Socket s = tls.accept()) {
                    got.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                } catch (Exception ex) {
                    got.add("server error " + ex);
                }
            });
            server.setDaemon(true);
            server.start();

            quariviaMain w = new quariviaMain();
            PhoneEngine e = PhoneEngine.createEngine(w);
            e.setSetting("httpproxy", "127.0.0.1:" + proxy.port);
            e.transportMode = 7;
            TTLS t = new TTLS(e);
            Thread connect = new Thread(() -> t.Init(false, "127.0.0.1", tls.getLocalPort(), 0));
            connect.start();
            // the proxy answers 407: the window shows the login dialog
            assertTrue(StubHost.waitFor(15000, () -> w.proxyAuthDialog != null && w.proxyAuthDialog.isVisible()));
            ProxyAuthDialog d = w.proxyAuthDialog;
            SwingUtilities.invokeAndWait(() -> {
                d.usernameField.setText("alice");
                d.passwordField.setText("secret");
                new ProxyAuthOkListener(d).actionPerformed(null);
            });
            connect.join(20000);
            assertTrue(t.Send("REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n"));
            assertEquals("REGISTER sip:127.0.0.1 SIP/2.0", got.poll(10, TimeUnit.SECONDS));
            assertEquals("Proxy-Authorization: Basic YWxpY2U6c2VjcmV0", e.proxyAuthHeader);
            t.Terminate();
        }
    }
}
