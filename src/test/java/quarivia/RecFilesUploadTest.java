package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job: a recorded file is uploaded by FTP and by HTTP POST with the file name tokens filled; a failed upload is kept and retried. */
class RecFilesUploadTest {

    private static File recording() throws Exception {
        File f = Files.createTempFile("call", ".wav").toFile();
        Files.write(f.toPath(), "RIFF....WAVEfmt recorded audio".getBytes());
        return f;
    }

    @Test
    void ftpUploadFillsTokensAndRetriesAfterFailure() throws Exception {
        try (StubHost ftp = new StubHost("-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "PORT", "-w", "-d", "DIR", "-u", "u", "-P", "p")) {
            PhoneEngine e = StubHost.engine();
            e.uploadRetry = 1;
            e.keepRecFiles = 1;
            File rec = recording();
            // the server is not there yet: the upload fails and the file stays in the pending list
            e.voiceRecFtpAddr = "ftp://u:p@127.0.0.1:1/rec_CALLID_USER_FILENAME";
            assertTrue(e.uploadRecording(rec.getPath(), "cid7", "alice", "bob", "carol"));
            assertTrue(StubHost.waitFor(20000, () -> !hasThread("FTPUp4")));
            assertTrue(e.pendingUploads.contains(rec.getPath()), e.pendingUploads);

            e.voiceRecFtpAddr = "ftp://u:p@127.0.0.1:" + ftp.port + "/rec_CALLID_USER_FILENAME";
            assertTrue(e.uploadRecording(rec.getPath(), "cid7", "alice", "bob", "carol"));
            File up = new File(ftp.dir, "rec_cid7_alice_" + rec.getName());
            assertTrue(StubHost.waitFor(15000, up::isFile), "uploaded as " + up.getName());
            assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(up.toPath()));
            assertTrue(rec.isFile(), "keeprecfiles keeps the local file");

            // the pending entry of the failed try is uploaded again by API_RecFiles_Upload's retry
            up.delete();
            assertTrue(StubHost.waitFor(5000, () -> !hasThread("FTPUp4")));
            e.pendingUploads = rec.getName() + "," + rec.getPath() + ",";
            assertEquals(1, e.retryUploads());
            // the pending list keeps no call details: their tokens stay as they are
            File again = new File(ftp.dir, "rec_CALLID_USER_" + rec.getName());
            assertTrue(StubHost.waitFor(15000, () -> again.isFile() && !e.pendingUploads.contains(rec.getPath())), e.pendingUploads);
        }
    }

    @Test
    void httpUploadPostsTheFileAndRemovesItInMode2() throws Exception {
        try (StubHost http = new StubHost("stubs/upload_server.py", "--port", "PORT", "--dir", "DIR")) {
            PhoneEngine e = StubHost.engine();
            e.voiceRecHttpAddr = "http://127.0.0.1:" + http.port + "/upload/CALLER-CALLED-FILENAME";
            File rec = recording();
            byte[] content = Files.readAllBytes(rec.toPath());
            assertTrue(e.uploadRecording(rec.getPath(), "cid8", "alice", "bob", "carol"));
            File up = new File(http.dir, rec.getName());
            assertTrue(StubHost.waitFor(15000, up::isFile));
            assertArrayEquals(content, Files.readAllBytes(up.toPath()));
            assertTrue(StubHost.waitFor(5000, () -> !rec.exists()), "keeprecfiles=0 removes the uploaded file");
        }
    }

    @Test
    void httpUploadKeepsTheOtherPendingFileQueued() throws Exception {
        try (StubHost http = new StubHost("stubs/upload_server.py", "--port", "PORT", "--dir", "DIR")) {
            PhoneEngine e = StubHost.engine();
            e.uploadRetry = 1;
            File first = recording(), other = recording();
            // the server is not there yet: both uploads fail and stay queued
            e.voiceRecHttpAddr = "http://127.0.0.1:1/upload/FILENAME";
            assertTrue(e.uploadRecording(first.getPath(), "cid10", "alice", "bob", "carol"));
            assertTrue(StubHost.waitFor(20000, () -> !hasThread("HTTPU4p")));
            assertTrue(e.uploadRecording(other.getPath(), "cid11", "alice", "bob", "carol"));
            assertTrue(StubHost.waitFor(20000, () -> !hasThread("HTTPU4p")));

            // the first file is uploaded again and now succeeds; the other one must stay queued
            e.voiceRecHttpAddr = "http://127.0.0.1:" + http.port + "/upload/THEFILE";
            assertTrue(e.uploadRecording(first.getPath(), "cid10", "alice", "bob", "carol"));
            assertTrue(StubHost.waitFor(15000, new File(http.dir, first.getName())::isFile));
            assertTrue(StubHost.waitFor(5000, () -> !hasThread("HTTPU4p")));
            String queue = e.pendingQueue;
            assertEquals(1, e.retryUploads(), "queue: " + queue);
            File up = new File(http.dir, other.getName());
            assertTrue(StubHost.waitFor(15000, up::isFile), "retry uploaded " + up.getName());
        }
    }

    static boolean hasThread(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }
}
