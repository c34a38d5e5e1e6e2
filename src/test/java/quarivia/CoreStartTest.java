package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, the settings store, the log, version info, clear settings and stop; needs a display (xvfb-run). */
class CoreStartTest
{
    @TempDir
    Path dir;

    static void waitFor(BooleanSupplier cond, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    /** Starts the program as main does, with its user directory in the test's folder. */
    quariviaMain start(String... args) throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain.main(args);
        quariviaMain w = PhoneEngine.current.mainWindow;
        waitFor(() -> w.moduleStatus >= 5, 5000);
        return w;
    }

    /** True when the window showed text as the result of an action (showMessage logs it). */
    static boolean shown(quariviaMain w, String text)
    {
        return w.engine.logBuffer.indexOf("EVENT," + text) >= 0;
    }

    static void stop(quariviaMain w) throws Exception
    {
        w.API_Stop();
        waitFor(() -> w.moduleStatus >= 10, 5000);
    }

    @Test
    void startTakesConfigFileAndArgumentsAndTheArgumentWins() throws Exception
    {
        Files.writeString(dir.resolve("wpcfg.ini"), "loglevel=3\r\nusername=bob\r\nserveraddress=127.0.0.1\r\n");
        quariviaMain w = start("loglevel=5", "username=alice");
        try
        {
            assertEquals("alice", w.userField.getText());
            assertEquals("127.0.0.1", w.getServerAddress());
            assertEquals(5, w.engine.logLevel);
        }
        finally
        {
            stop(w);
        }
        assertTrue(Files.readString(dir.resolve("wplog.txt")).contains("loglevel is 5"));
    }

    @Test
    void parameterSetThroughTheApiIsStillThereAfterARestart() throws Exception
    {
        quariviaMain w = start();
        assertFalse(w.API_SetParameter("", "x"));
        assertTrue(w.API_SetParameter("DisplayName", "Carol"));
        assertEquals("Carol", w.API_GetParameter("displayname"));
        stop(w);
        quariviaMain w2 = start();
        try
        {
            assertEquals("Carol", w2.API_GetParameter("displayname"));
            assertEquals("Carol", w2.displayNameField.getText());
        }
        finally
        {
            stop(w2);
        }
    }

    @Test
    void showLogOpensTheLogWindowWithTheLinesAndTheFileGrows() throws Exception
    {
        quariviaMain w = start("loglevel=5");
        try
        {
            Path log = dir.resolve("wplog.txt");
            w.engine.log(3, "EVENT,marker one");
            new ShowLogListener(w).actionPerformed(null);
            waitFor(() -> w.logFrame != null && w.logFrame.logArea.getText().contains("marker one"), 5000);
            assertTrue(w.logFrame.isShowing());
            assertTrue(w.logFrame.logArea.getText().contains("marker one"));
            long size = Files.size(log);
            w.engine.log(3, "EVENT,marker two");
            waitFor(() -> { try { return Files.size(log) > size; } catch (Exception e) { return false; } }, 8000);
            assertTrue(Files.readString(log).contains("marker two"));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void versionInfoShowsProductAndVersion() throws Exception
    {
        quariviaMain w = start();
        try
        {
            new VersionInfoListener(w).actionPerformed(null);
            assertTrue(shown(w, "Quarivia\r\nv.1"));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void clearSettingsWipesWhatWasStored() throws Exception
    {
        quariviaMain w = start();
        try
        {
            w.API_SetParameter("username", "dave");
            w.engine.setSetting("ringtone", "bell");
            new ClearSettingsListener(w).actionPerformed(null);
            assertTrue(shown(w, "Settings deleted"));
            assertEquals("", w.engine.getSetting("ringtone"));
            assertEquals("", w.API_GetParameter("username"));
            assertEquals("", w.userField.getText());
        }
        finally
        {
            stop(w);
        }
        assertFalse(Files.readString(dir.resolve("wpsettings.cfg")).contains("bell"));
    }

    @Test
    void stopActionAndShutdownHookEndThePhone() throws Exception
    {
        quariviaMain w = start();
        new StopListener(w).actionPerformed(null);
        waitFor(() -> w.moduleStatus >= 10 && !w.isDisplayable(), 5000);
        assertTrue(w.stopped);
        assertFalse(w.isDisplayable());
        assertTrue(shown(w, "Stop initiated"));

        // the shutdown hook of a running program (a process of its own, ended by SIGTERM)
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-Dquarivia.userdir=" + dir.resolve("p"), "-cp", System.getProperty("java.class.path"),
                "quarivia.quariviaMain", "loglevel=5").redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        Path log = dir.resolve("p").resolve("wplog.txt");
        waitFor(() -> { try { return Files.readString(log).contains("phone started"); } catch (Exception e) { return false; } }, 15000);
        p.destroy();
        p.waitFor();
        assertTrue(Files.readString(log).contains("phone stopped"));
    }

    @Test
    void redialPutsTheNumberIntoTheDialTextOnceAndTheKeypadAppends() throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain w = new quariviaMain();
        PhoneEngine.createEngine(w);
        w.setDialText("echo", false);
        w.engine.dialNumber = "echo";
        // no SIP thread: the redial only fills the dial text (its call fails)
        new RedialListener(w).actionPerformed(null);
        assertEquals("echo", w.getDialText());
        new Dtmf5Listener(w).actionPerformed(null);
        assertEquals("echo5", w.getDialText());
    }
}
