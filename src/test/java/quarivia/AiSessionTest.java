package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AI agent on a call: the program calls a sipp peer (stubs/sipp/ai_peer_uas.xml) that speaks a
 * 440 Hz tone, with its microphone muted, so what it sends is only the AI's answer; the AI service is the
 * stand-in stubs/ai_server.py. Needs a display (xvfb-run) and sipp.
 */
class AiSessionTest
{
    @TempDir
    Path dir;

    StubHost ai;
    Process peer;
    quariviaMain w;
    Endpoint call;
    final StringBuilder events = new StringBuilder();
    volatile int sentPeak = 0;
    final File answerWav = new File("ai_answer.wav");

    static int peak(byte[] pcm, int len)
    {
        int p = 0;
        for (int i = 0; i + 1 < len; i += 2) p = Math.max(p, Math.abs(ByteUtil.readSample(pcm, i)));
        return p;
    }

    @BeforeEach
    void callThePeer() throws Exception
    {
        assumeTrue(new File("/usr/bin/sipp").canExecute(), "sipp is not installed");
        answerWav.delete();
        ai = new StubHost("stubs/ai_server.py", "--port", "PORT", "--dir", "DIR");
        byte[] pcm = PhoneEngine.makeTone(440, 0, 1000, 1000, 0, 8000), law = new byte[pcm.length / 2];
        ByteUtil.linearToUlaw(pcm, law, law.length);
        ByteBuffer wav = ByteBuffer.allocate(44 + law.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + law.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 7).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(law.length).put(law);
        Files.write(dir.resolve("caller.wav"), wav.array());
        int port;
        try (DatagramSocket s = new DatagramSocket(0))
        {
            port = s.getLocalPort();
        }
        peer = new ProcessBuilder("sipp", "-sf", new File("stubs/sipp/ai_peer_uas.xml").getAbsolutePath(), "-i", "127.0.0.1", "-p", "" + port,
                "-m", "1", "-nostdin").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("sipp.log").toFile()).start();
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain.main(new String[] {"serveraddress=127.0.0.1:" + port, "username=alice", "register=0", "loglevel=5",
                "ai_url=wss://127.0.0.1:" + ai.port + "/v1/realtime", "ai_record=1", "ai_media_type_out=3"});
        w = PhoneEngine.current.mainWindow;
        CoreStartTest.waitFor(() -> w.moduleStatus >= 5 && w.mainThread != null, 8000);
        w.engine.mediaListener = new SIPMediaListener() {
            public void onMedia(SIPNotification.Media m)
            {
                if (m.getDirection() == SIPNotification.Media.DIRECTION_OUT) sentPeak = Math.max(sentPeak, peak(m.getData(), m.getLength()));
            }
        };
        assertTrue(w.API_Call(-1, "ai"));
        CoreStartTest.waitFor(() -> w.callOn(-1) != null && w.callOn(-1).isMediaRunning(), 8000);
        call = w.callOn(-1);
        assertTrue(call != null && call.isMediaRunning(), "the call is up");
        assertTrue(w.API_Mute(-1, true, 1));
        CoreStartTest.waitFor(() -> call.muteState == 1, 2000);
        Thread.sleep(300);
        sentPeak = 0;
    }

    @AfterEach
    void stop() throws Exception
    {
        if (w != null)
        {
            w.API_Hangup(-1);
            CoreStartTest.stop(w);
        }
        if (peer != null) peer.destroyForcibly();
        if (ai != null) ai.close();
        answerWav.delete();
    }

    /** Waits for an event holding text; returns the events so far. */
    String event(String text) throws Exception
    {
        CoreStartTest.waitFor(() -> events.append(w.API_Poll()).indexOf(text) >= 0, 10000);
        assertTrue(events.indexOf(text) >= 0, text + " in " + events);
        return events.toString();
    }

    /** The text of the AI's first CHAT event that starts with start (Base64 decoded), waiting for it; "" when none came. */
    String chat(String start) throws Exception
    {
        String[] found = {""};
        CoreStartTest.waitFor(() -> {
            for (String line : events.append(w.API_Poll()).toString().split("\r\n"))
            {
                String t = line.replaceFirst("^WPNOTIFICATION,CHAT,1,AI,(.*),NEOL *$", "$1");
                if (t.startsWith("_BASE64_")) t = Base64.decodeUtf8(t.substring(8));
                if (t.startsWith(start)) found[0] = t;
            }
            return found[0].length() > 0;
        }, 10000);
        return found[0];
    }

    /** Answers ToggleAiListener's "API Key" dialog: key, or cancel when null. */
    static void answerKeyDialog(String key) throws Exception
    {
        JDialog[] d = new JDialog[1];
        CoreStartTest.waitFor(() -> (d[0] = keyDialog()) != null, 5000);
        assertNotNull(d[0], "the key is asked for");
        SwingUtilities.invokeAndWait(() -> {
            if (key != null) find(d[0], JTextField.class, null).setText(key);
            find(d[0], AbstractButton.class, key != null ? "OK" : "Cancel").doClick();
        });
    }

    static JDialog keyDialog()
    {
        for (Window win : Window.getWindows())
            if (win instanceof JDialog && win.isShowing() && find(win, JTextField.class, null) != null) return (JDialog) win;
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            if (k instanceof Container && find((Container) k, type, text) != null) return find((Container) k, type, text);
        }
        return null;
    }

    @Test
    void toggleAsksForTheKeyThenTheCallsAudioReachesTheAiAndItsAnswerIsPlayedIntoTheCallAndWritten() throws Exception
    {
        assertEquals("", w.engine.aiApiKey);
        Thread toggle = new Thread(() -> new ToggleAiListener(w).actionPerformed(null));
        toggle.start();
        answerKeyDialog("test-key");
        toggle.join(5000);
        assertEquals("test-key", w.engine.aiApiKey);
        assertEquals(4, w.engine.aiMode);
        // the service tells what it computed from the call's audio: the peer's tone
        String heard = chat("heard ");
        assertTrue(heard.matches("heard \\d+ bytes \\(\\d+ ms\\) of audio, peak \\d+"), heard);
        assertTrue(Integer.parseInt(heard.replaceAll(".* peak ", "")) > 5000, heard);
        String prefix = "AI,1," + call.callId + ",ai,";
        assertTrue(events.indexOf(prefix + "4,") >= 0 && events.indexOf(prefix + "7,") >= 0, "setup and send/receive reported: " + events);
        // its answer (the tone back) goes out in the call while the microphone is muted
        CoreStartTest.waitFor(() -> sentPeak > 5000, 5000);
        assertTrue(sentPeak > 5000, "peak sent " + sentPeak);
        assertTrue(w.API_AISend(-1, "hello", false));
        assertEquals("you said: hello (5 characters)", chat("you said"));
        new ToggleAiListener(w).actionPerformed(null);
        event(prefix + "9,");
        assertNull(call.aiSession);
        assertEquals(0, w.engine.aiEnabled);
        byte[] wav = Files.readAllBytes(answerWav.toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertTrue(wav.length >= 44 + 16000 && peak(java.util.Arrays.copyOfRange(wav, 44, wav.length), wav.length - 44) > 5000, "answer of " + wav.length + " bytes");
    }

    @Test
    void withoutAKeyNothingStartsAndApiAiTakesTheKeyFromItsParametersAndAiSendTakesAudioAndTheCallsEndEndsIt() throws Exception
    {
        Thread toggle = new Thread(() -> new ToggleAiListener(w).actionPerformed(null));
        toggle.start();
        answerKeyDialog(null);
        toggle.join(5000);
        assertEquals(0, w.engine.aiEnabled);
        assertNull(call.aiSession);
        assertFalse(w.API_AI(-1, 1, ""), "no ai_api_key");
        assertNull(call.aiSession);
        // without turn detection the service answers only when asked: API_AISend's audio, then the request
        assertTrue(w.API_AI(-1, 1, "ai_api_key=k2 ai_turn_detection=1"));
        CoreStartTest.waitFor(() -> call.aiSession != null && call.aiSession.state >= AiSession.AISTATE_SETUP, 5000);
        assertTrue(w.API_AISend(-1, Base64.encode(PhoneEngine.makeTone(440, 0, 500, 500, 0, 8000)), true));
        String heard = chat("heard ");
        assertTrue(Integer.parseInt(heard.replaceAll("heard (\\d+) bytes.*", "$1")) >= 24000, heard);
        // the session ends with the call
        assertTrue(w.API_Hangup(-1));
        CoreStartTest.waitFor(() -> call.aiSession == null && answerWav.isFile(), 5000);
        assertNull(call.aiSession);
        assertTrue(answerWav.isFile(), "written when the session ended");
        assertFalse(w.API_AI(-1, 0, ""), "no call any more");
    }
}
