package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls through the local kamailio with sipp as the far end (stubs/sipp); needs xvfb-run. */
class SipCallTest
{
    @TempDir
    Path dir;

    /** The speaker: the sound-card stand-in's playback file. */
    static final File PLAY = new File(System.getenv().getOrDefault("QUARIVIA_PLAY_FILE", "/tmp/quarivia-play.raw"));

    quariviaMain w;
    Process peer;
    final StringBuilder events = new StringBuilder();
    /** What the listeners handed to the phone heard: onAll, the Register, Status and CDR callbacks, and call audio frames. */
    final List<SIPNotification> all = new CopyOnWriteArrayList<>(), heard = new CopyOnWriteArrayList<>();
    final AtomicInteger frames = new AtomicInteger();
    final SIPNotificationListener listener = new SIPNotificationListener()
    {
        public void onAll(SIPNotification n) { all.add(n); }
        public void onRegister(SIPNotification.Register n) { heard.add(n); }
        public void onStatus(SIPNotification.Status n) { heard.add(n); }
        public void onCDR(SIPNotification.CDR n) { heard.add(n); }
    };
    final SIPMediaListener media = new SIPMediaListener()
    {
        public void onMedia(SIPNotification.Media m) { frames.incrementAndGet(); }
    };

    @BeforeAll
    static void server() throws Exception
    {
        kamailio();
    }

    @BeforeEach
    void phone() throws Exception
    {
        w = start(dir, listener, media, "loglevel=5", "logtoconsole=" + System.getProperty("sip.console", "0"), "register=0", "serveraddress=127.0.0.1", "username=alice", "password=alice123");
        w.API_Register();
        assertTrue(waitFor(w::API_IsRegistered, 5000));
    }

    @AfterEach
    void end() throws Exception
    {
        if (peer != null)
        {
            peer.destroy();
            peer.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
        }
        stop(w);
    }

    /** True once the events polled so far contain text. */
    boolean polled(String text)
    {
        events.append(w.API_Poll());
        return events.indexOf(text) >= 0;
    }

    Endpoint callTo(String number, int line, String scenario, String... sippArgs) throws Exception
    {
        peer = sipp(scenario, 5070, sippArgs);
        assertTrue(w.API_Call(line, number));
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(line, false) != null, 2000));
        return w.mainThread.GetEPWithCall(line, false);
    }

    static boolean connected(Endpoint ep)
    {
        return ep.callState2 >= 7 && ep.callState2 < 12;
    }

    @Test
    void callCarriesRtpBothWaysAndAnEmptyNumberDoesNothing() throws Exception
    {
        assertFalse(w.API_Call(-1, ""));
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        assertEquals("PCMU", ep.rtpCodecName);
        assertTrue(waitFor(() -> ep.mediaSession != null && ep.mediaSession.sentPackets > 25 && ep.mediaSession.receivedPackets > 25, 3000));
        // the peer's RTP is decoded and written to the playback device (the stand-in's playback file)
        assertTrue(waitFor(() -> ep.mediaPlayer != null && ep.mediaPlayer.bytesPlayed > 0 && PLAY.length() > 0, 3000), "nothing played");
        assertTrue(waitFor(() -> polled("STATUS,1,Speaking,echo,alice,1"), 2000), events.toString());
    }

    @Test
    void redialAndAConferencePeerOnAnotherLine() throws Exception
    {
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo", "-m", "3");
        w.sendInput("echo", true);
        w.callOrHangup();
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(1, true) != null, 5000));
        w.API_Hangup(1);
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(-1, false) == null, 3000));
        assertEquals("echo", w.engine.dialNumber);
        w.setDialText("", false);
        new RedialListener(w).actionPerformed(null);
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(1, true) != null, 5000));
        assertTrue(w.API_Conf("echo"));
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(2, true) != null, 5000));
        assertEquals(w.mainThread.GetLineEp(1, true).conferenceId, w.mainThread.GetLineEp(2, true).conferenceId);
        assertTrue(w.mainThread.GetLineEp(1, true).conferenceId > 0);
        assertEquals(2, w.API_GetCurrentConnectedCallCount());
    }

    @Test
    void hangupCancelsARingingCallAndWritesTheCallRecord() throws Exception
    {
        Endpoint ep = callTo("echo", 1, "ring_uas.xml");
        assertTrue(waitFor(() -> ep.callState2 == 4, 5000));
        assertTrue(w.API_Hangup(-1));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000));
        assertEquals(0, peer.exitValue(), "the peer saw no CANCEL");
        assertTrue(waitFor(() -> polled("CDR,1,echo,alice,echo,127.0.0.1,0,0,1,User Hung Up"), 3000), events.toString());
        String history = Files.readString(Path.of(w.engine.userDirectory, "callhistory.txt"));
        assertTrue(history.contains("\taudio\techo\t\t0\tfailed\tout\t"), history);
    }

    @Test
    void incomingCallRingsWithThePopupAndIsAcceptedRejectedOrIgnored() throws Exception
    {
        peer = sipp("caller.xml", 0, "-s", "alice", "-d", "1500", "-rtp_echo", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        Endpoint in = w.mainThread.GetEpWithIncomingCall();
        assertTrue(waitFor(() -> in.popup != null && in.popup.isVisible(), 3000), "no popup");
        assertEquals(in.lineId, w.engine.ringing);
        assertEquals("Far Caller", w.API_GetCallerID(-1));
        in.popup.answerButton.doClick();
        assertTrue(waitFor(() -> connected(in), 3000));
        assertEquals(0, w.engine.ringing);
        assertTrue(waitFor(() -> in.callState2 == 16, 5000), "the caller's BYE did not end it");

        peer = sipp("caller.xml", 0, "-s", "alice", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        assertTrue(w.API_Reject(-1));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000));
        assertEquals(0, peer.exitValue());

        peer = sipp("caller.xml", 0, "-s", "alice", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        Endpoint third = w.mainThread.GetEpWithIncomingCall();
        assertTrue(w.API_Ignore(-1));
        assertTrue(waitFor(() -> third.ignored && w.engine.ringing == 0, 2000));
        assertEquals(5, third.callState2);
    }

    @Test
    void holdSendsSendonlyAndResumesAndMuteIsKeptOnTheCall() throws Exception
    {
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        new HoldListener(w).actionPerformed(null);
        assertTrue(waitFor(() -> w.API_IsOnHold(-1) && ep.callState2 == 12, 3000));
        assertTrue(ep.lastInviteSent.body.contains("a=sendonly"));
        assertNull(ep.mediaRecorder);
        new ReloadListener(w).actionPerformed(null);
        assertTrue(waitFor(() -> !w.API_IsOnHold(-1) && connected(ep) && ep.mediaRecorder != null, 3000));
        new MuteListener(w).actionPerformed(null);
        assertTrue(waitFor(() -> w.API_IsMuted(-1) && ep.muteState == 1, 2000));
        new UnmuteListener(w).actionPerformed(null);
        assertTrue(waitFor(() -> !w.API_IsMuted(-1), 2000));
    }

    @Test
    void aHoldByTheFarSideIsAnsweredRecvonly() throws Exception
    {
        peer = sipp("hold_caller.xml", 0, "-s", "alice", "-d", "500", "-rtp_echo", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        assertTrue(w.API_Accept(-1));
        // the 200 OK to the peer's sendonly re-INVITE: we only receive
        assertTrue(waitFor(() -> w.API_GetSIPMessage(-1, 1, 0).contains("CSeq: 2 INVITE"), 5000), "no answer to the re-INVITE");
        String answer = w.API_GetSIPMessage(-1, 1, 0);
        assertTrue(answer.contains("a=recvonly") && !answer.contains("a=sendonly"), answer);
    }

    @Test
    void hangupCancelsARingingCallWhoseInviteWasChallenged() throws Exception
    {
        Endpoint ep = callTo("echo", 1, "challenge_ring_uas.xml");
        assertTrue(waitFor(() -> ep.callState2 == 4, 5000));
        assertTrue(w.API_Hangup(-1));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000), "the peer saw no CANCEL for the INVITE with credentials");
        assertEquals(0, peer.exitValue());
    }

    @Test
    void forwardAnsweresARingingCallWith302AndTransferSendsRefer() throws Exception
    {
        peer = sipp("caller.xml", 0, "-s", "alice", "127.0.0.1:5060");
        assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
        assertTrue(w.API_Forward(-1, "bob"));
        assertTrue(waitFor(() -> !peer.isAlive(), 5000));
        assertEquals(0, peer.exitValue());
        assertTrue(waitFor(() -> polled(",forwarded to bob,"), 2000), events.toString());

        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        assertTrue(w.API_Transfer(-1, "bob"));
        assertTrue(waitFor(() -> polled("transfer to bob succeeded 200"), 5000), events.toString());
        assertTrue(waitFor(() -> ep.callState2 == 16, 3000), "the transferred call did not end");
    }

    @Test
    void linesHoldTwoCallsAndAHangupSwitchesToTheHeldLine() throws Exception
    {
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo", "-m", "2");
        assertTrue(w.API_Call(1, "echo"));
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(1, true) != null, 5000));
        assertTrue(w.API_Hold(1, true));
        assertTrue(waitFor(() -> w.API_IsOnHold(1), 3000));
        assertTrue(w.API_SetLine(2));
        assertEquals(2, w.API_GetLine());
        assertTrue(w.API_Call(-1, "echo"));
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(2, true) != null, 5000));
        assertTrue(w.API_GetLineStatus(1) && w.API_GetLineStatus(2));
        assertTrue(w.API_Hangup(2));
        assertTrue(waitFor(() -> w.API_GetLine() == 1, 4000), "task 59 did not switch to the held line");
        assertTrue(polled("LINE,1,"), events.toString());
    }

    @Test
    void dtmfInEachModeInfoUssdAndPushToTalk() throws Exception
    {
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep) && ep.mediaPlayer != null && ep.mediaPlayer.bytesPlayed > 0, 5000));
        w.engine.dtmfMode = 2;
        assertTrue(w.API_Dtmf(-1, "5"));
        // RFC 2833: the digit goes out as RTP events through the media, not as an INFO
        Thread.sleep(500);
        assertFalse(ep.lastSent.body.contains("Signal=5"));
        w.engine.dtmfMode = 1;
        assertTrue(w.mainThread.CanSendDtmf());
        new Dtmf7Listener(w).actionPerformed(null);
        assertTrue(waitFor(() -> ep.lastSent != null && ep.lastSent.body.contains("Signal=7"), 2000));
        w.engine.dtmfMode = 3;
        assertTrue(w.API_Dtmf(-1, "9"));
        assertTrue(w.API_Info(-1, "hello"));
        assertTrue(waitFor(() -> polled("INFO,OK,1,echo,200 OK"), 3000), events.toString());
        assertTrue(w.API_SendUSSD(-1, "INFO", "*100#"));
        assertTrue(waitFor(() -> polled("USSD,1,1,200 OK"), 3000), events.toString());
        assertTrue(w.API_ED137PTT(-1, 1, 7));
        assertEquals(1, ep.pttState);
        assertTrue(w.API_ED137PTT(-1, 0, 7));
        assertEquals(0, ep.pttState);
        assertTrue(polled("ptt off line 1"));
    }

    @Test
    void headersAndSdpCanBeSetInspectedAndSent() throws Exception
    {
        assertTrue(w.API_SetSIPHeader(-1, "X-Test: 42"));
        assertTrue(w.API_SetSDPField(-1, "a=x-test:1", 0));
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        String invite = w.API_GetSIPMessage(1, 1, 1);
        assertTrue(invite.contains("X-Test: 42") && invite.contains("a=x-test:1"), invite);
        assertTrue(w.API_IsInCall());
        assertEquals("echo", w.API_GetPeer(-1));
        assertTrue(w.API_GetSDPField(-1, "m").startsWith("audio "));
        assertEquals("0-15", w.API_GetSDPField(-1, "fmtp").replace("101 ", ""));
        assertTrue(w.API_GetSIPHeader(-1, "Contact").contains("echo@127.0.0.1"));
        assertTrue(w.API_SendSIPMessage(-1, "INFO", "ping", "", ""));
        assertTrue(waitFor(() -> polled("INFO,OK,1,echo,200 OK"), 3000), events.toString());
    }

    @Test
    void callsGoBothWaysOverTcpTlsAndWebSocket() throws Exception
    {
        String[][] servers = {{"127.0.0.1", "tcp"}, {"127.0.0.1:5061", "tls"}, {"127.0.0.1:8443", "wss"}};
        for (String[] s : servers)
        {
            stop(w);
            w = start(dir, "loglevel=5", "register=0", "serveraddress=" + s[0], "username=alice", "password=alice123", "transport=" + s[1]);
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 8000), s[1]);
            Endpoint out = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
            assertTrue(waitFor(() -> connected(out), 5000), s[1]);
            assertTrue(w.API_Hangup(1));
            assertTrue(waitFor(() -> !peer.isAlive(), 5000), s[1]);
            peer = sipp("caller.xml", 0, "-s", "alice", "-d", "300", "127.0.0.1:5060");
            assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000), s[1]);
            assertTrue(w.API_Accept(-1));
            assertTrue(waitFor(() -> !peer.isAlive(), 5000), s[1]);
            assertEquals(0, peer.exitValue(), s[1]);
        }
    }

    @Test
    void endpointDetailsNameThePeerAndItsAddress() throws Exception
    {
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        assertTrue(w.API_GetEndpointDetailsStr(1).startsWith("1," + ep.callId + ",echo,127.0.0.1,"), w.API_GetEndpointDetailsStr(1));
    }

    /** True when the speaker (written at once for a tone) last played ms of the 425 Hz tones of task 57. */
    static boolean toneHeard(int ms)
    {
        try
        {
            byte[] pcm = PLAY.length() == 16 * ms ? Files.readAllBytes(PLAY.toPath()) : new byte[0];
            return pcm.length == 16 * ms && CallAudioTest.share(pcm, 0, pcm.length, 425) > 0.3;
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }

    /** The far side is busy, holds, hangs up: with playtone_busy, _hold and _hangup the tones are heard; with the tones off, none (nor the ring tone with playring 0). */
    @Test
    void busyHoldAndHangupOfTheFarSideSoundTheirTonesWhenSetOn() throws Exception
    {
        for (String on : new String[] {"1", "0"})
        {
            stop(w);
            PLAY.delete();
            w = start(dir, "register=0", "serveraddress=127.0.0.1", "username=alice", "password=alice123", "playtone_busy=" + on, "playtone_hold=" + on, "playtone_hangup=" + on, "playring=" + on);
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            peer = sipp("busy_uas.xml", 5070);
            assertTrue(w.API_Call(1, "echo"));
            assertEquals(on.equals("1"), waitFor(() -> toneHeard(2000), 4000), "busy tone");
            peer = sipp("hold_caller.xml", 0, "-s", "alice", "-d", "500", "-rtp_echo", "127.0.0.1:5060");
            assertTrue(waitFor(() -> w.mainThread.GetEpWithIncomingCall() != null, 5000));
            assertEquals(on.equals("1"), waitFor(() -> w.engine.ringClip != null, 2000), "ring tone");
            // the sound-card stand-in takes the looping ring clip at once, in about 2 s that keep the other lines
            // waiting; answered after that, as a user would, the hold tone is not held up behind it
            Thread.sleep(2500);
            assertTrue(w.API_Accept(-1));
            assertEquals(on.equals("1"), waitFor(() -> w.API_IsOnHold(-1) && toneHeard(600), 4000), "hold tone");
            assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(-1, false) == null, 5000));
            assertEquals(on.equals("1"), waitFor(() -> toneHeard(2000), 2000), "hangup tone");
        }
    }

    @Test
    void uuiAndTheNextCallIdGoIntoTheInvite() throws Exception
    {
        assertTrue(w.API_SetUUI(-1, "c0ffee;encoding=hex", 2));
        String id = w.API_NextCallID("");
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        String invite = w.API_GetSIPMessage(1, 1, 1);
        assertTrue(invite.contains("User-to-User: c0ffee;encoding=hex") && invite.contains("Call-ID: " + id), invite);
        assertEquals("", w.engine.nextCallId);
    }

    <T extends SIPNotification> T last(Class<T> kind)
    {
        T found = null;
        for (SIPNotification n : heard) if (kind.isInstance(n)) found = kind.cast(n);
        return found;
    }

    @Test
    void theListenersHandedInHearTheRegistrationAndTheCallWhoseDetailsOutliveIt() throws Exception
    {
        assertTrue(waitFor(() -> last(SIPNotification.Register.class).getStatus() == SIPNotification.Register.STATUS_SUCCESS, 2000), heard.toString());
        assertEquals("alice", last(SIPNotification.Register.class).getUser());
        Endpoint ep = callTo("echo", 1, "echo_uas.xml", "-rtp_echo");
        assertTrue(waitFor(() -> connected(ep), 5000));
        assertTrue(waitFor(() -> last(SIPNotification.Status.class).getStatusText().equals("Speaking") && frames.get() > 10, 3000), heard.toString());
        assertEquals(ep.callId, last(SIPNotification.Status.class).getCallID());
        assertTrue(w.API_Hangup(1, "Test Over"));
        assertTrue(waitFor(() -> w.mainThread.GetLineEp(1, false) == null, 5000), "the ended call was not dropped");
        assertEquals("Test Over", w.API_GetDiscReasonText("1"));
        SIPNotification.CDR cdr = last(SIPNotification.CDR.class);
        assertEquals(w.API_GetLastCallDetails(), cdr.toString());
        assertTrue(all.contains(cdr));
        assertEquals(ep.callId, cdr.getCallID());
        assertEquals("Test Over", cdr.getDiscReason());
        assertEquals("echo", cdr.getCalled());
    }
}
