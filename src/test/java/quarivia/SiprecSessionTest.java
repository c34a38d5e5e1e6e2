package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SIPREC (issue 12): the program is unlicensed, so the settings gate turns siprec_src / siprec_srs down to 1 and
 * warns, and no SIPREC session is started; what runs without the licence as the code is written, the
 * rs-metadata XML of SiprecSession (built by the recorded side, parsed by the recorder into the SRS event) and
 * its mix of the stream audio, is exercised on call endpoints.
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
        assertFalse(log.contains("siprec init") || log.contains("no siprec in this build"), "no SIPREC session started");
    }

    static Endpoint call(PhoneEngine e, String local, String name, String remote, String remoteName)
    {
        Endpoint ep = new Endpoint(Endpoint.TYPE_CALL, null, null, "", "", "", 0);
        ep.engine = e;
        ep.lineId = 2;
        ep.localUriStr = local;
        ep.displayName = name;
        ep.remoteUriStr = remote;
        ep.remoteDisplay = remoteName;
        ep.sessionId = "local-session";
        ep.sessionValue = new SipMessage();
        ep.sessionValue.remoteId = "remote-session";
        return ep;
    }

    @Test
    void metadataOfTheRecordedCallIsParsedByTheRecorderIntoTheSrsEvent() throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        PhoneEngine e = PhoneEngine.createEngine(null);
        Endpoint recorded = call(e, "sip:alice@127.0.0.1", "Alice", "sip:bob@127.0.0.1", "Bob");
        Endpoint toRecorder = call(e, "sip:alice@127.0.0.1", "", "sip:srs@127.0.0.1", "");
        SiprecSession src = new SiprecSession(1, toRecorder);
        src.peerEndpoint = recorded;
        String xml = src.buildXml();
        assertTrue(xml.contains("<recording xmlns='urn:ietf:params:xml:ns:recording:1'>") && !xml.contains("PARAM_"), xml);
        assertTrue(xml.contains("<sipSessionID>local-session;remote=remote-session</sipSessionID>"), xml);

        Endpoint recorder = call(e, "sip:srs@127.0.0.1", "", "sip:alice@127.0.0.1", "");
        SiprecSession srs = new SiprecSession(2, recorder);
        e.takeEvents(0);
        srs.sendSrsNotification(xml, false);
        String[] f = e.takeEvents(0).trim().split(",");
        assertEquals("SRS", f[1], String.join(",", f));
        String sessionId = xml.replaceAll("(?s).*<session session_id=\"([^\"]+)\".*", "$1");
        assertArrayEquals(new String[] {"2", sessionId, toRecorder.callId, "local-session"}, java.util.Arrays.copyOfRange(f, 2, 6));
        assertArrayEquals(new String[] {"sip:alice@127.0.0.1", "Alice", "remote-session"}, java.util.Arrays.copyOfRange(f, 7, 10));
        assertArrayEquals(new String[] {"sip:bob@127.0.0.1", "Bob"}, java.util.Arrays.copyOfRange(f, 11, 13));
        srs.sendSrsNotification(xml, false);
        assertEquals("", e.takeEvents(0), "the same metadata is reported once");
    }

    @Test
    void mixAveragesTheStreamsWithTheGainForTheirCountAndKeepsWhatIsNotMixed() throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        PhoneEngine e = PhoneEngine.createEngine(null);
        SiprecSession s = new SiprecSession(2, call(e, "sip:srs@127.0.0.1", "", "sip:alice@127.0.0.1", ""));
        ChannelInfo a = new ChannelInfo(), b = new ChannelInfo();
        s.streams.add(b);
        s.streams.add(a);
        byte[] loud = new byte[400], quiet = new byte[200];
        for (int i = 0; i < 400; i += 2) ByteUtil.writeSample((short) 30000, loud, i);
        for (int i = 0; i < 200; i += 2) ByteUtil.writeSample((short) 1000, quiet, i);
        s.appendAudio(a, loud, 400);
        s.appendAudio(b, quiet, 200);
        byte[] out = new byte[20000];
        int n = s.mixAudio(out);
        // 100 frames of both: (30000 + 1000) / 2 * sqrt(2) = 21920; then b, read to its end, ends the mix
        assertEquals(200, n);
        assertEquals(21920, ByteUtil.readSample(out, 0));
        assertEquals(200, a.bufferOffset, "a's unmixed half is kept for the next mix");
        assertEquals(0, b.bufferOffset);
    }
}
