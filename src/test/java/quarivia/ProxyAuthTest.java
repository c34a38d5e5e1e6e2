package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.nio.file.Path;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: TLS signalling through the HTTP proxy (tinyproxy, basic auth) set by httpproxy; its login dialog asks for the credentials. */
class ProxyAuthTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void server() throws Exception {
        kamailio();
    }

    /** Starts alice over TLS with the proxy as httpproxy; waits for the proxy's 407 to open the login dialog. */
    ProxyAuthDialog loginAsked(StubHost proxy, quariviaMain[] w) throws Exception {
        w[0] = start(dir, "loglevel=5", "serveraddress=127.0.0.1:5061", "transport=tls", "username=alice", "password=alice123",
                "httpproxy=127.0.0.1:" + proxy.port);
        assertTrue(waitFor(() -> w[0].proxyAuthDialog != null && w[0].proxyAuthDialog.isVisible(), 15000));
        return w[0].proxyAuthDialog;
    }

    @Test
    void registersThroughTheProxyAfterTheLoginDialog() throws Exception {
        quariviaMain[] w = new quariviaMain[1];
        try (StubHost proxy = new StubHost("!", "tinyproxy", "-d", "-c", "DIR/tinyproxy.conf")) {
            ProxyAuthDialog d = loginAsked(proxy, w);
            SwingUtilities.invokeAndWait(() -> {
                d.usernameField.setText("alice");
                d.passwordField.setText("secret");
                new ProxyAuthOkListener(d).actionPerformed(null);
            });
            assertTrue(waitFor(w[0]::API_IsRegistered, 15000), w[0].API_GetRegFailReason(true));
            assertEquals("Proxy-Authorization: Basic YWxpY2U6c2VjcmV0", w[0].engine.proxyAuthHeader);
            assertTrue(binding("alice").contains(";transport=tls"));
        } finally {
            if (w[0] != null) stop(w[0]);
        }
    }

    @Test
    void aCallThroughTheTunnelGetsItsByeAnsweredAndUnregisterEndsTheBinding() throws Exception {
        quariviaMain w = null;
        Process echo = null;
        try (StubHost proxy = new StubHost("!", "tinyproxy", "-d", "-c", "DIR/tinyproxy.conf")) {
            w = start(dir, "loglevel=5", "serveraddress=127.0.0.1:5061", "transport=tls", "username=carol", "password=carol123",
                    "httpproxy=127.0.0.1:" + proxy.port, "proxyusername=alice", "proxypassword=secret");
            quariviaMain p = w;
            assertTrue(waitFor(p::API_IsRegistered, 15000), p.API_GetRegFailReason(true));
            echo = sipp("echo_uas.xml", 5070, "-rtp_echo");
            StringBuilder ev = new StringBuilder();
            assertTrue(p.API_Call(-1, "echo"));
            assertTrue(waitFor(() -> ev.append(p.API_Poll()).indexOf("STATUS,1,Speaking,echo,carol") >= 0, 8000), ev.toString());
            assertTrue(p.API_Hangup(-1));
            assertTrue(waitFor(() -> ev.append(p.API_Poll()).indexOf("STATUS,1,Finished,echo,carol") >= 0, 4000), ev.toString());
            assertTrue(p.API_Unregister(1));
            assertTrue(waitFor(() -> ev.append(p.API_Poll()).indexOf("REGISTER,0,3,Unregistered") >= 0, 4000), ev.toString());
            assertFalse(binding("carol").contains("transport=tls"));
        } finally {
            if (echo != null) echo.destroy();
            if (w != null) stop(w);
        }
    }

    @Test
    void cancelGivesUpWithoutGoingAroundTheProxy() throws Exception {
        quariviaMain[] w = new quariviaMain[1];
        try (StubHost proxy = new StubHost("!", "tinyproxy", "-d", "-c", "DIR/tinyproxy.conf")) {
            ProxyAuthDialog d = loginAsked(proxy, w);
            SwingUtilities.invokeAndWait(() -> new ProxyAuthCancelListener(d).actionPerformed(null));
            StringBuilder ev = new StringBuilder();
            assertTrue(waitFor(() -> ev.append(w[0].API_Poll()).indexOf("Register Failed,true,0,alice,Proxy login canceled,407") >= 0, 10000), ev.toString());
            Thread.sleep(3000);
            // asked once, and not registered by a direct connection to the server either
            assertSame(d, w[0].proxyAuthDialog);
            assertFalse(d.isVisible());
            assertFalse(w[0].API_IsRegistered());
        } finally {
            if (w[0] != null) stop(w[0]);
        }
    }
}
