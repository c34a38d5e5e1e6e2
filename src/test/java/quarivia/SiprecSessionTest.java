package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SIPREC: unlicensed, the settings gate turns siprec_src / siprec_srs down to 1 and warns; behind the gate (as its
 * licensed branch leaves a phone) a call of one phone is recorded by a second phone, the recorder, through the local
 * kamailio with sipp as the far end of the call; needs xvfb-run.
 */
class SiprecSessionTest
{
    @TempDir
    Path dir;

    @Test
    void unlicensedTheSettingsGateRefusesSiprec() throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain.main(new String[] {"loglevel=5", "siprec_src=2", "siprec_srs=5"});
        quariviaMain w = PhoneEngine.current.mainWindow;
        CoreStartTest.waitFor(() -> w.moduleStatus >= 5, 8000);
        try
        {
            assertEquals(1, w.engine.siprecSrc);
            assertEquals(1, w.engine.siprecSrs);
        }
        finally
        {
            CoreStartTest.stop(w);
        }
        String log = Files.readString(dir.resolve("wplog.txt"));
        assertTrue(log.contains("WARNING, SIPREC"), "the licence warning");
        assertFalse(log.contains("siprec started"), "no SIPREC started");
    }

    /** Behind the licence gate as its licensed branch leaves a started phone: the SIPREC levels kept, startSiprec for a recorder. */
    static void licensed(quariviaMain w, int src, int srs)
    {
        w.engine.siprecSrc = src;
        w.engine.siprecSrs = srs;
        if (srs > 1) w.engine.startSiprec();
    }

    /** The recording client of the test below: the program in a process of its own, behind the gate as the recorder is. */
    public static void main(String[] args) throws Exception
    {
        licensed(start(Path.of(System.getProperty("quarivia.userdir")), args), 2, 0);
    }

    @Test
    void aCallOfOnePhoneIsRecordedByTheOtherAsRecorder() throws Exception
    {
        kamailio();
        CallAudioTest.captureFile();
        quariviaMain carol = start(dir, "loglevel=5", "register=0", "serveraddress=127.0.0.1", "username=carol", "password=carol123", "siprec_srs_hide=1");
        MessagingTest.Far alice = null;
        Process echo = null;
        try
        {
            licensed(carol, 0, 2);
            carol.API_Register();
            assertTrue(waitFor(carol::API_IsRegistered, 5000));
            alice = new MessagingTest.Far(Files.createTempDirectory("alice"), "quarivia.SiprecSessionTest", "username=alice", "password=alice123", "displayname=Doe, Alice", "siprec_srs_uri=sip:carol@127.0.0.1");
            echo = sipp("echo_uas.xml", 5070, "-rtp_echo");
            MessagingTest.Far src = alice;
            assertTrue(src.ask("API_Call,1,echo").contains("OK"));
            String status = MessagingTest.expect(() -> src.ask("API_Poll"), "STATUS,1,Speaking,echo,");
            String callId = status.substring(status.indexOf("STATUS,1,Speaking,echo,")).split(",")[7];
            // the recorder parsed the metadata: the recorded call's Call-ID, its caller (whose display name has a comma) and callee
            String srs = MessagingTest.expect(carol::API_Poll, "SRS,");
            String[] f = srs.substring(srs.indexOf("SRS,")).split(",");
            assertArrayEquals(new String[] {callId, "sip:alice@127.0.0.1", "Doe  Alice", "sip:echo@127.0.0.1"}, new String[] {f[3], f[6], f[7], f[10]}, srs);
            assertNull(carol.mainThread.GetEPWithCall(-1, false), "siprec_srs_hide keeps the session out of the calls");
            SiprecSession rec = carol.mainThread.eplist.stream().filter(e -> e.siprec != null).findFirst().get().siprec;
            assertTrue(waitFor(() -> rec.streams.size() == 2 && ((java.util.List<?>) rec.streams).stream().allMatch(c -> ((ChannelInfo) c).receivedCount > 60), 8000), "a stream without audio: " + rec.describe());
            assertTrue(src.ask("API_Hangup,1").contains("OK"));
            // the recording session ends with the call, and the recorder writes the mix of both streams
            String vrec = MessagingTest.expect(carol::API_Poll, ",SIPREC,");
            String[] v = vrec.substring(vrec.lastIndexOf("VREC,", vrec.indexOf(",SIPREC,"))).split(",");
            assertEquals("3", v[2], vrec);
            assertEquals("5", v[3], vrec);
            byte[] wav = Files.readAllBytes(Path.of(v[4]));
            assertTrue(wav.length > 44 + 16000, "less than a second recorded: " + wav.length);
            assertTrue(CallAudioTest.peak(wav, 44, wav.length) > 2000, "the recording is silent");
        }
        finally
        {
            if (alice != null) alice.stop();
            if (echo != null) echo.destroy();
            stop(carol);
        }
    }
}
