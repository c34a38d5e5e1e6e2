package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job: SMTPClient sends a mail with AUTH LOGIN that the SMTP server receives whole, a line of a single dot too. */
class SMTPClientTest {
    @Test
    void sendsMailWithAuthLogin() throws Exception {
        try (StubHost smtp = new StubHost("stubs/smtp_server.py", "--port", "PORT", "--dir", "DIR", "--user", "alice", "--password", "secret")) {
            StubHost.engine();
            SMTPClient c = new SMTPClient();
            assertTrue(c.Send("Call report", "Line 1 was busy.\r\n.\r\nLine 2 was free.", "support@example.test", "alice@example.test", "alice", "secret", "127.0.0.1", smtp.port));
            c.start();
            File mail = new File(smtp.dir, "mail_1.eml");
            assertTrue(StubHost.waitFor(10000, mail::isFile));
            String m = new String(Files.readAllBytes(mail.toPath()));
            assertTrue(m.startsWith("X-Auth-User: alice\r\nX-Rcpt: support@example.test"), m);
            assertTrue(m.contains("Subject:Call report") && m.contains("Line 1 was busy.") && m.contains("Line 2 was free."), m);
        }
    }
}
