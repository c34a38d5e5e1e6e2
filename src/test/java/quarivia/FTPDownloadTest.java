package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job: FTPDownload fetches a file from the FTP server (ftp_addr with the FILENAME token). */
class FTPDownloadTest {
    @Test
    void fetchesFileFromConfiguredServer() throws Exception {
        try (StubHost ftp = new StubHost("-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "PORT", "-d", "DIR", "-u", "u", "-P", "p")) {
            Files.write(new File(ftp.dir, "contacts.csv").toPath(), "alice,100\nbob,101\n".getBytes());
            PhoneEngine e = StubHost.engine();
            e.ftpAddr = "ftp://u:p@127.0.0.1:" + ftp.port + "/FILENAME";
            File local = new File(Files.createTempDirectory("dl").toFile(), "contacts.csv");
            new FTPDownload(e, "", "contacts.csv", local.getPath(), 0).run();
            assertEquals("alice,100\nbob,101\n", new String(Files.readAllBytes(local.toPath())));
        }
    }
}
