package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: with push notifications on, the main account registers at the push gateway (sipp stands in) with its client id. */
class PushGatewayTest {
    @TempDir
    Path dir;

    @Test
    void mainAccountRegistersAtTheGatewayWithItsClientId() throws Exception {
        kamailio();
        int port = freeUdpPort();
        Path sent = dir.resolve("gateway.log");
        Process gateway = sipp("push_gateway_uas.xml", port, "-trace_msg", "-message_file", sent.toString());
        quariviaMain w = start(dir, "loglevel=5", "serveraddress=127.0.0.1", "username=alice", "password=alice123",
                "pushnotifications=1", "fcmgateway=127.0.0.1:" + port, "fcmclientid=fcm-token-42");
        try {
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            // sipp ends with 0 once the REGISTER with the client id got its 200 OK
            assertTrue(gateway.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, gateway.exitValue());
            assertTrue(Files.readString(sent).contains("pn-provider=fcm;pn-prid=fcm-token-42>"));
            StringBuilder ev = new StringBuilder();
            assertTrue(waitFor(() -> ev.append(w.API_Poll()).indexOf("REGISTER,0,1,Registered,false,0,alice,") >= 0, 3000), ev.toString());
            assertNotNull(Accounts.getGlobalAccount().findRegisteredEp(1));
        } finally {
            gateway.destroy();
            stop(w);
        }
    }
}
