package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Video with ffmpeg/ffplay from Debian; the webcam is ffmpeg's lavfi test source chosen
 * through video_devicetype/video_device, the screen is the X display of xvfb-run. Every ffmpeg and
 * ffplay the program started is killed after each test.
 */
class VideoTest
{
    static final String CAMERA = "testsrc=size=320x240:rate=15";

    @TempDir
    Path dir;

    quariviaMain w;

    quariviaMain start(String... extra) throws Exception
    {
        String[] args = new String[extra.length + 4];
        args[0] = "has_video=true";
        args[1] = "video_devicetype=lavfi";
        args[2] = "video_device=" + CAMERA;
        args[3] = "loglevel=5";
        System.arraycopy(extra, 0, args, 4, extra.length);
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain.main(args);
        w = PhoneEngine.current.mainWindow;
        CoreStartTest.waitFor(() -> w.moduleStatus >= 5 && w.mainThread != null, 8000);
        return w;
    }

    @AfterEach
    void stop() throws Exception
    {
        if (w != null)
        {
            w.engine.stopVideoServices();
            CoreStartTest.stop(w);
        }
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    void previewShowsTheCameraInFfplayAndTheSameActionStopsIt() throws Exception
    {
        start();
        assertTrue(w.API_VideoPreview());
        CoreStartTest.waitFor(() -> w.engine.previewDirectState == 2, 5000);
        assertEquals(2, w.engine.previewDirectState);
        Process p = w.engine.previewDirectProc;
        Thread.sleep(1500);
        assertTrue(p.isAlive(), "ffplay runs on the lavfi camera");
        assertTrue(p.info().arguments().map(a -> String.join(" ", a)).orElse("").contains("lavfi"));
        assertTrue(w.API_VideoPreview());
        CoreStartTest.waitFor(() -> !p.isAlive() && w.engine.previewDirectState == 6, 8000);
        assertFalse(p.isAlive());
        assertEquals(6, w.engine.previewDirectState);
    }

    @Test
    void deviceListHasTheStandInCameraAndTheChosenDeviceIsKept() throws Exception
    {
        start();
        assertTrue(w.API_GetVideoDeviceList().contains(CAMERA));
        assertEquals(CAMERA, w.API_GetVideoDevice());
        assertTrue(w.API_SetVideoDevice("testsrc2=size=160x120"));
        assertEquals("testsrc2=size=160x120", w.API_GetVideoDevice());
        assertFalse(w.API_SetVideoDevice(null));
        assertTrue(w.engine.ffmpegVersion.length() > 0 || w.engine.probeVideoDevices(false, true).startsWith("ffmpeg version"));
    }

    /** The call's incoming video (the sipp peer echoes our camera) goes to an RTSP client (ffmpeg's RTSP demuxer, as in ffplay). */
    @Test
    void rtspServerAnswersAnRtspClientAndStreamsTheCallsVideo() throws Exception
    {
        videoCall(1);
        String url = w.API_GetVideoRTPAddrForPlayback();
        assertTrue(url.startsWith("rtsp://127.0.0.1:"), url);
        Path out = dir.resolve("client.txt");
        Process client = new ProcessBuilder("ffmpeg", "-hide_banner", "-rtsp_transport", "udp", "-i", url, "-frames:v", "10", "-f", "null", "-")
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(client.waitFor(20, java.util.concurrent.TimeUnit.SECONDS), "client got 10 frames");
        String log = java.nio.file.Files.readString(out);
        VideoInterface channel = w.engine.getMediaChannel(0);
        assertEquals(0, client.exitValue(), log);
        assertTrue(log.contains("Video: h264") && channel.packetsToClient > 0, log);
        CoreStartTest.waitFor(() -> channel.remotePort < 0, 3000);
        assertEquals(-1, channel.remotePort, "TEARDOWN ends the stream");
    }

    /** A video call to the sipp video peer (stubs/sipp/video_uas.xml), which echoes our video back: returns the call once video runs both ways. */
    Endpoint videoCall(int type) throws Exception
    {
        peer("video_uas.xml");
        assertTrue(type == 2 ? w.API_SoftphoneScreenshare("video") : w.API_SoftphoneVideoCall("video"));
        return videoRuns();
    }

    /** Starts the sipp peer with that scenario and the program pointed at it, with more settings; returns the peer. */
    Process peer(String scenario, String... settings) throws Exception
    {
        int sip = PhoneEngine.freeUdpPortPair(), media = mediaPorts();
        Process p = SipHosts.sipp(scenario, sip, "-rtp_echo", "-mp", Integer.toString(media));
        String[] all = java.util.Arrays.copyOf(new String[] {"serveraddress=127.0.0.1:" + sip, "username=alice", "password=alice123", "register=0"}, 4 + settings.length);
        System.arraycopy(settings, 0, all, 4, settings.length);
        start(all);
        return p;
    }

    /** A media base port for sipp: its audio takes that pair and its video the next one, so all four are free (else sipp ends at once). */
    static int mediaPorts()
    {
        for (int p; ; )
        {
            p = PhoneEngine.freeUdpPortPair();
            try (java.net.DatagramSocket a = new java.net.DatagramSocket(p + 2); java.net.DatagramSocket b = new java.net.DatagramSocket(p + 3))
            {
                return p;
            }
            catch (java.net.SocketException busy)
            {
            }
        }
    }

    /** Waits until the call's video runs both ways (sent, echoed back, played) and returns the call. */
    Endpoint videoRuns() throws Exception
    {
        CoreStartTest.waitFor(() -> w.mainThread.GetEpInCall(false) != null && w.mainThread.GetEpInCall(false).videoSession != null
                && w.mainThread.GetEpInCall(false).videoSession.packetsIn > 20, 20000);
        Endpoint ep = w.mainThread.GetEpInCall(false);
        assertNotNull(ep, "call answered");
        assertNotNull(ep.videoSession, "video negotiated");
        assertTrue(ep.videoSession.packetsOut > 20 && ep.videoSession.packetsIn > 20, ep.videoSession.packetsOut + " sent, " + ep.videoSession.packetsIn + " received");
        assertTrue(ep.videoSession.process.isAlive(), "ffplay plays the peer's video");
        return ep;
    }

    /** ffmpeg's and ffplay's processes of the call end after the hangup. */
    void hangupEndsVideo(Endpoint ep) throws Exception
    {
        Process[] procs = {ep.videoSession.process, ep.videoSession.getVideoState().proc};
        assertTrue(w.API_Hangup(-1));
        CoreStartTest.waitFor(() -> java.util.Arrays.stream(procs).noneMatch(Process::isAlive), 10000);
        for (Process p : procs) assertFalse(p.isAlive());
    }

    @Test
    void videoCallSendsTheCameraAndPlaysThePeersVideo() throws Exception
    {
        Endpoint ep = videoCall(1);
        assertTrue(ep.videoSession.getVideoState().proc.info().arguments().map(x -> String.join(" ", x)).orElse("").contains("lavfi"));
        assertTrue(w.API_GetVideoEndpoint(-1));
        hangupEndsVideo(ep);
    }

    /** vcodec chooses the codec offered, sent by ffmpeg and played (the peer answers with the first one offered). */
    @Test
    void videoCodecSettingChoosesTheCodecOfTheCall() throws Exception
    {
        for (String codec : new String[] {"VP8", "H264"})
        {
            if (w != null) stop();
            peer("video_uas.xml", "vcodec=" + codec);
            assertTrue(w.API_SoftphoneVideoCall("video"));
            Endpoint ep = videoRuns();
            String pt = PhoneEngine.formatInt(ep.videoPayload);
            assertTrue(ep.lastInviteSent.body.contains("RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + codec + "/90000"), ep.lastInviteSent.body);
            assertEquals(codec, ep.videoCodecName);
            String ffmpeg = ep.videoSession.getVideoState().proc.info().arguments().map(x -> String.join(" ", x)).orElse("");
            assertTrue(ffmpeg.contains("-c:v " + codec.toLowerCase()) && ffmpeg.contains("-payload_type " + pt), ffmpeg);
        }
    }

    @Test
    void theWindowsStopHangsUpAndEndsTheVideoProcesses() throws Exception
    {
        Endpoint ep = videoCall(1);
        Process[] procs = {ep.videoSession.process, ep.videoSession.getVideoState().proc};
        SipHosts.menuItem(w, "Phone", "Stop").doClick();
        CoreStartTest.waitFor(() -> w.moduleStatus >= 10, 15000);
        assertEquals("phone stopped", ep.discReason);
        for (Process p : procs) assertFalse(p.isAlive());
    }

    @Test
    void videoAddedToACallAndStoppedAgainWithReInvites() throws Exception
    {
        peer("video_reinvite_uas.xml");
        assertTrue(w.API_Call(-1, "video"));
        CoreStartTest.waitFor(() -> w.mainThread.GetEpInCall(false) != null, 10000);
        assertFalse(w.API_GetVideoEndpoint(-1), "an audio call");
        assertTrue(w.API_AddVideo());
        Endpoint ep = videoRuns();
        Process[] procs = {ep.videoSession.process, ep.videoSession.getVideoState().proc};
        assertTrue(w.API_StopVideo());
        CoreStartTest.waitFor(() -> java.util.Arrays.stream(procs).noneMatch(Process::isAlive), 10000);
        for (Process p : procs) assertFalse(p.isAlive());
        assertTrue(ep.callState2 >= 7 && ep.callState2 < 15, "the call goes on");
        assertTrue(w.API_Hangup(-1));
    }

    /** "Hold video" offers the video inactive and the audio sendrecv (the sipp peer checks both), the video stops and the audio goes on; "Reload video" brings the video back. */
    @Test
    void holdVideoHoldsOnlyTheVideoAndReloadVideoBringsItBack() throws Exception
    {
        Process sipp = peer("video_hold_uas.xml");
        assertTrue(w.API_SoftphoneVideoCall("video"));
        Endpoint ep = videoRuns();
        Process[] procs = {ep.videoSession.process, ep.videoSession.getVideoState().proc};
        ClientSession audio = ep.mediaSession;
        new HoldVideoListener(w).actionPerformed(null);
        CoreStartTest.waitFor(() -> java.util.Arrays.stream(procs).noneMatch(Process::isAlive), 10000);
        for (Process p : procs) assertFalse(p.isAlive());
        java.util.function.BooleanSupplier audioGoesOn = () -> ep.mediaSession != null && ep.mediaSession != audio && ep.mediaSession.receivedPackets > 25;
        CoreStartTest.waitFor(audioGoesOn, 3000);
        assertTrue(audioGoesOn.getAsBoolean(), "the audio goes on");
        assertFalse(w.API_IsOnHold(-1));
        assertTrue(w.API_Poll().contains(",-1,-1,-1,-1,4,"), "STATUS reports the video inactive");
        long in = ep.videoSession.packetsIn;
        new ReloadVideoListener(w).actionPerformed(null);
        CoreStartTest.waitFor(() -> ep.videoSession.packetsIn > in + 20 && ep.videoSession.process.isAlive(), 20000);
        assertTrue(ep.videoSession.packetsIn > in + 20 && ep.videoSession.process.isAlive(), "the video runs again");
        assertTrue(w.API_Hangup(-1));
        assertTrue(sipp.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, sipp.exitValue(), "the peer saw what it expects in each re-INVITE");
    }

    @Test
    void screenShareCallSendsTheXDisplay() throws Exception
    {
        Endpoint ep = videoCall(2);
        assertTrue(ep.videoSession.getVideoState().proc.info().arguments().map(x -> String.join(" ", x)).orElse("").contains("x11grab"));
        hangupEndsVideo(ep);
    }

    @Test
    void incomingVideoCallIsAcceptedWithVideo() throws Exception
    {
        start("serveraddress=127.0.0.1", "username=alice", "password=alice123", "register=0");
        int sip = PhoneEngine.freeUdpPortPair(), media = mediaPorts();
        SipHosts.sipp("video_uac.xml", sip, "127.0.0.1:" + w.mainThread.udp.localport, "-rtp_echo", "-mp", Integer.toString(media));
        CoreStartTest.waitFor(() -> w.API_IsIncomingVideo(), 10000);
        assertTrue(w.API_IsIncomingVideo());
        assertTrue(w.API_VideoAccept(1, 2, false));
        hangupEndsVideo(videoRuns());
    }
}
