package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: started with fautoprovisioning=3 and loadcontacts=4, the phone takes its settings and contacts from the FTP server. */
class FTPDownloadTest {
    @TempDir
    Path dir;

    @Test
    void settingsAndContactsComeFromTheFtpServer() throws Exception {
        kamailio();
        try (StubHost ftp = new StubHost("-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "PORT", "-d", "DIR", "-u", "u", "-P", "p")) {
            Files.write(new File(ftp.dir, "phone.cfg").toPath(), "serveraddress=127.0.0.1\r\nusername=bob\r\npassword=bob123\r\n".getBytes());
            Files.write(new File(ftp.dir, "contacts.txt").toPath(), "Carol,sip:carol@127.0.0.1,555,7\r\n".getBytes());
            quariviaMain w = start(dir, "loglevel=5", "ftp_addr=ftp://u:p@127.0.0.1:" + ftp.port + "/FILENAME",
                    "fautoprovisioning=3", "ftp_autoprovisioning=phone.cfg", "loadcontacts=4", "ftp_contacts=contacts.txt");
            try {
                assertTrue(waitFor(w::API_IsRegistered, 8000));
                assertFalse(binding("bob").isEmpty());
                assertEquals("Carol,sip:carol@127.0.0.1,555,7", w.API_GetContacts());
                assertEquals("sip:carol@127.0.0.1", w.API_GetContactSIP("Carol"));
            } finally {
                stop(w);
            }
        }
    }
}
