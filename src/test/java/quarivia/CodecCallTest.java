package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls in the audio codecs the settings choose, through the local kamailio; needs xvfb-run. */
class CodecCallTest
{
    @TempDir
    Path dir;

    quariviaMain w;
    Process peer;
    /** The codec setting outlives the phone in the engine's static field: it is given back for the next tests. */
    static String codecs;

    @BeforeAll
    static void server() throws Exception
    {
        kamailio();
        CallAudioTest.captureFile();
        codecs = PhoneEngine.codecSetting;
    }

    @AfterEach
    void end() throws Exception
    {
        if (peer != null)
        {
            peer.destroy();
            if (!peer.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) peer.destroyForcibly();
        }
        if (w != null) stop(w);
        PhoneEngine.codecSetting = codecs;
    }

    quariviaMain alice(String... settings) throws Exception
    {
        if (w != null) stop(w);
        String[] all = java.util.Arrays.copyOf(new String[] {"loglevel=5", "serveraddress=127.0.0.1", "username=alice", "password=alice123"}, 4 + settings.length);
        System.arraycopy(settings, 0, all, 4, settings.length);
        w = start(dir.resolve("alice" + System.nanoTime()), all);
        assertTrue(waitFor(w::API_IsRegistered, 5000));
        return w;
    }

    /** The connected call on line 1 to number. */
    Endpoint call(String number) throws Exception
    {
        assertTrue(w.API_Call(1, number));
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(1, false) != null && SipCallTest.connected(w.mainThread.GetEPWithCall(1, false)), 8000), "not connected");
        return w.mainThread.GetEPWithCall(1, false);
    }

    @Test
    void widebandAndOpusCallsCarryTheCallersToneToTheCalleesSpeaker() throws Exception
    {
        // bob, a phone of its own, answers in the codec of the offer; alice's microphone is the 440 Hz tone
        Path play = dir.resolve("bob-play.raw");
        peer = phone(dir.resolve("bob"), play, "loglevel=5", "serveraddress=127.0.0.1", "username=bob", "password=bob123", "autoanswer_forward=1", "codec=speexwb,speexuwb,opus");
        assertTrue(waitFor(() -> { try { return binding("bob").length() > 0; } catch (Exception e) { return false; } }, 15000), "bob did not register");
        String[][] codecs = {{"speexwb", "speex/16000", "16000"}, {"speexuwb", "speex/32000", "32000"}, {"opus", "opus/48000", "8000"}};
        for (String[] c : codecs)
        {
            alice("codec=" + c[0]);
            Endpoint ep = call("bob");
            assertEquals(c[1], ep.rtpCodecName + "/" + ep.rtpClockRate);
            assertTrue(waitFor(() -> ep.mediaSession != null && ep.mediaSession.sentPackets > 75, 3000), c[0] + ": " + (ep.mediaSession == null ? "no media" : ep.mediaSession.sentPackets + " sent"));
            assertTrue(w.API_Hangup(1));
            Thread.sleep(300);
            // bob's speaker played the tone at the codec's rate (440 Hz there is 440 * 8000 / rate at 8000 Hz), from 400 ms on (Opus settles)
            int rate = Integer.parseInt(c[2]);
            byte[] pcm = Files.exists(play) ? Files.readAllBytes(play) : new byte[0];
            int at = 0;
            while (at < pcm.length && CallAudioTest.peak(pcm, at, at + 320) < 1000) at += 320;
            at += rate * 4 / 5;
            assertTrue(at + rate / 2 <= pcm.length, c[0] + ": no tone in " + pcm.length + " bytes");
            assertTrue(CallAudioTest.share(pcm, at, at + rate / 2, 440.0 * 8000 / rate) > 0.5, c[0] + " does not carry the tone");
        }
    }

    @Test
    void codecSwitchesLeaveCodecsOutOfTheOfferAndTheAnswerOrBringThemIn() throws Exception
    {
        alice("codec=GSM,PCMU", "use_gsm=0", "use_g729=1");
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo");
        Endpoint ep = call("echo");
        assertTrue(ep.lastInviteSent.body.contains("m=audio " + ep.rtpLocalPort + " RTP/AVP 0 18 101\r\n"), ep.lastInviteSent.body);
        assertTrue(w.API_Hangup(1));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000));
        // an incoming call offering PCMU and PCMA is answered in PCMA
        alice("codec=PCMU,PCMA", "use_pcmu=0");
        peer = sipp("caller.xml", 0, "-s", "alice", "-d", "300", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        Endpoint in = w.mainThread.GetEpWithIncomingCall();
        assertTrue(w.API_Accept(-1));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000));
        assertEquals(0, peer.exitValue());
        assertEquals("PCMA", in.rtpCodecName);
    }
}
