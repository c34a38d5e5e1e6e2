package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** Job: the NAT check learns the public address and port from the responder; the internet check reports reachability. */
class NatcheckTest {
    @Test
    void natCheckLearnsPublicAddressFromResponder() throws Exception {
        try (StubHost nat = new StubHost("stubs/natcheck_responder.py", "--port", "PORT", "--public", "198.51.100.7")) {
            // started as the settings start it: usestun and the one stunserver setting
            quariviaMain w = SipHosts.start(java.nio.file.Files.createTempDirectory("nat"), "register=0", "usestun=1",
                    "stunserver=127.0.0.1:" + nat.port, "natdetectmode=4");
            PhoneEngine e = w.engine;
            try {
                assertTrue(StubHost.waitFor(15000, () -> e.natcheckState >= 2));
                assertEquals("198.51.100.7", e.stunIp);
                assertEquals(e.natcheckPort, e.stunPort, "the responder answers the port it saw");
                assertEquals("198.51.100.7", e.publicIp);
                assertTrue(e.publicAddresses.contains("198.51.100.7:" + e.stunPort));
            } finally {
                SipHosts.stop(w);
            }
        }
    }

    @Test
    void internetCheckReportsReachability() throws Exception {
        PhoneEngine e = StubHost.engine();
        try (ServerSocket s = new ServerSocket(0)) {
            e.setSetting("internetcheckaddress", "127.0.0.1:" + s.getLocalPort());
            assertEquals(2, e.runCheck(true, false));
            assertTrue(e.isOnline());
        }
        // no address to probe: not reachable
        e.setSetting("internetcheckaddress", "");
        e.serverDomain = "";
        PhoneEngine.serverAddress = "";
        assertFalse(e.checkInternet(false));
    }
}
