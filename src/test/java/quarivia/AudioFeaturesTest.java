package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The audio jobs of the window API (devices, volume, sounds, recording, VAD, raw media) on a call over loopback RTP. */
class AudioFeaturesTest
{
    static final Path PLAY = Path.of(System.getenv().getOrDefault("QUARIVIA_PLAY_FILE", "/tmp/quarivia-play.raw"));
    quariviaMain w;
    PhoneEngine e;
    ByteArrayOutputStream inA = new ByteArrayOutputStream(), inB = new ByteArrayOutputStream();
    Endpoint a, b;

    @BeforeAll
    static void setUp() throws Exception
    {
        System.setProperty("quarivia.userdir", Files.createTempDirectory("quarivia-audio").toString());
        CallAudioTest.captureFile();
    }

    @BeforeEach
    void phone()
    {
        w = new quariviaMain();
        e = PhoneEngine.createEngine(w);
        a = CallAudioTest.endpoint(e, inA);
        b = CallAudioTest.endpoint(inB);
        CallAudioTest.connect(a, b);
    }

    void run(int ms) throws Exception
    {
        assertEquals(1, b.startMedia(0, "test"));
        assertEquals(1, a.startMedia(0, "test"));
        Thread.sleep(ms);
    }

    @Test
    void devicesAreListedChosenAndUsedByTheNextCall() throws Exception
    {
        String list = w.API_GetAudioDeviceList(0);
        assertTrue(list.length() > 0, "the ALSA stand-in lists a capture device");
        String dev = list.split(",")[0];
        assertTrue(w.API_SetAudioDevice(0, dev));
        assertEquals(dev, w.API_GetAudioDevice(0));
        assertEquals(dev, e.getSetting("audiodevicein"));
        assertFalse(w.API_SetAudioDevice(3, dev), "device number 3 does not exist");
        assertFalse(w.API_SetAudioDevice(1, "no such device"));
        run(100);
        assertEquals(dev, a.mediaRecorder.deviceName);
        a.stopMedia("test");
        b.stopMedia("test");
    }

    @Test
    void microphoneVolumeScalesTheSentSamples() throws Exception
    {
        assertTrue(w.API_SetVolume(0, 100));
        assertEquals(100, w.API_GetVolume(0));
        assertFalse(w.API_SetVolume(0, 101));
        run(800);
        a.stopMedia("test");
        b.stopMedia("test");
        byte[] loud = CallAudioTest.tone.clone();
        AudioPlayer.applyGain(loud, 0, loud.length, 100);
        assertArrayEquals(CallAudioTest.roundTrip(0, loud, 4000), java.util.Arrays.copyOf(inB.toByteArray(), 4000));
    }

    @Test
    void soundFileOnTheDeviceAndBufferIntoTheCall() throws Throwable
    {
        File wav = File.createTempFile("beep", ".wav");
        byte[] beep = PhoneEngine.makeTone(1000, 0, 300, 300, 0, 5000);
        int[] frames = new int[beep.length / 2];
        for (int i = 0; i < frames.length; i++) frames[i] = ByteUtil.readSample(beep, 2 * i);
        WavFile f = WavFile.newWavFile(e, wav, 1, frames.length, 16, 8000, false);
        f.writeFrames(frames, frames.length);
        f.close();
        assertTrue(w.API_PlaySound(1, wav.getPath(), 0, true, true, false, -1, "", false));
        Thread.sleep(700);
        byte[] played = Files.readAllBytes(PLAY);
        assertTrue(CallAudioTest.peak(played, 0, played.length) >= 4900, "the clip reached the playback device");
        assertTrue(w.API_PlaySound(0, "", 0, true, true, false, -1, "", false));
        // the ring tone (task 18) loops until it is stopped
        MAsyncTask ring = new MAsyncTask(e);
        ring.taskId = MAsyncTask.MATASK_PLAYRINGTONE;
        ring.ringOn = true;
        ring.start();
        ring.WaitFor(3000);
        assertNotNull(e.ringClip);
        w.setRinging(false, 1, true);
        assertNull(e.ringClip);
        // a buffer streamed into the call reaches the peer (the microphone is muted)
        a.muteState = 1;
        run(200);
        assertTrue(w.API_StreamSoundBuff(1, -1, beep, beep.length));
        Thread.sleep(600);
        a.stopMedia("test");
        b.stopMedia("test");
        byte[] got = inB.toByteArray();
        int at = 0;
        while (at < got.length && CallAudioTest.peak(got, at, at + 320) == 0) at += 320;
        assertTrue(at + beep.length <= got.length, "the buffer reached the peer " + at + "/" + got.length);
        assertArrayEquals(CallAudioTest.roundTrip(0, beep, beep.length), java.util.Arrays.copyOfRange(got, at, at + beep.length));
        assertTrue(e.takeEvents(0).contains("PLAYREADY,1,"));
    }

    @Test
    void voiceRecordingIsRefusedUnlicensedAndWritesTheCallBelowTheGate() throws Exception
    {
        run(100);
        assertFalse(w.API_VoiceRecord(1), "recording licence gate");
        assertFalse(a.mediaRecorder.isRecording());
        String path = e.recordFileName(a, "");
        a.mediaRecorder.startRecording(path);
        Thread.sleep(600);
        a.stopMedia("test");
        b.stopMedia("test");
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
        assertEquals(8000f, in.getFormat().getSampleRate());
        assertTrue(in.getFrameLength() >= 3000);
        in.close();
        assertTrue(e.recordedFiles.contains(path));
        assertTrue(w.API_RecFiles_Del());
        assertFalse(new File(path).exists());
    }

    @Test
    void vadReportsTalkAndSilence() throws Exception
    {
        run(1000);
        assertTrue(w.API_VAD(1).contains("local_speaking: true"), w.API_VAD(1));
        a.muteState = 1;
        // b's capture file still sends its tone (4 s long)
        Thread.sleep(1500);
        String vad = w.API_VAD(1);
        a.stopMedia("test");
        b.stopMedia("test");
        assertTrue(vad.contains("local_speaking: false") && vad.contains("remote_speaking: true"), vad);
        assertTrue(e.takeEvents(0).contains("VAD,line: 1 local_vad: true"));
    }

    @Test
    void vadAutoGainRaisesAQuieterTalkerAndTheAudioKeepsFlowing() throws Exception
    {
        e.vad = 3;
        // auto gain runs in debug
        assertTrue(w.API_SetParameter("loglevel", "10"));
        a.muteState = 1;
        run(0);
        // 3 s loud give the baseline; the half as loud average of the next 3 s raises the gain to 1.2
        byte[] loud = PhoneEngine.makeTone(440, 0, 3000, 3000, 0, 8000), quiet = PhoneEngine.makeTone(440, 0, 6000, 6000, 0, 4000);
        assertTrue(w.API_StreamSoundBuff(1, -1, loud, loud.length));
        assertTrue(w.API_StreamSoundBuff(1, -1, quiet, quiet.length));
        Thread.sleep(7500);
        a.stopMedia("test");
        b.stopMedia("test");
        byte[] got = inB.toByteArray();
        int peak = CallAudioTest.peak(got, got.length - 800, got.length);
        assertTrue(peak > 4400 && peak < 5200, "the quiet tone (4000) reached the peer raised by the gain, last 100 ms peak " + peak + " of " + got.length + " bytes");
    }

    @Test
    void rawMediaForTheApiClient() throws Exception
    {
        e.mediaListener = null;
        run(100);
        String m = w.API_GetMedia(2000);
        a.stopMedia("test");
        b.stopMedia("test");
        assertTrue(m.startsWith("MEDIA,1,"), m);
        assertEquals(320, Base64.decodeToBytes(m.substring(m.lastIndexOf(',') + 1)).length);
    }
    @Test
    void nativeMediaLibraryFailsCleanly()
    {
        PhoneEngine.libMode = 1;
        try
        {
            Mediaench m = new Mediaench(e, 0, false);
            assertTrue(m.LoadLib() < 0);
            assertEquals(2, m.initLevel);
        }
        finally
        {
            PhoneEngine.libMode = 0;
        }
    }
}
