package quarivia;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SIP hosts of the tests: the local kamailio (stubs/kamailio) and sipp scenarios (stubs/sipp) as far peer. */
final class SipHosts
{
    static final String RUNDIR = "/tmp/quarivia-kamailio";

    /** Starts kamailio on 127.0.0.1 (UDP/TCP 5060, TLS 5061, WSS 8443) unless it runs; skips the test without it. */
    static void kamailio() throws Exception
    {
        assumeTrue(new File("/usr/sbin/kamailio").canExecute(), "kamailio is not installed");
        Process p = new ProcessBuilder("sh", "stubs/kamailio/start.sh").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("kamailio did not start");
        for (String user : new String[] {"alice", "bob", "carol"})
            kamcmd("ul.rm", "location", user + "@127.0.0.1");
    }

    /** What the registrar holds for user@127.0.0.1 (kamcmd ul.lookup), "" when nothing. */
    static String binding(String user) throws Exception
    {
        String out = kamcmd("ul.lookup", "location", user + "@127.0.0.1");
        return out.contains("Contact") ? out : "";
    }

    /** Runs a kamcmd command on the local kamailio; what it printed. */
    static String kamcmd(String... command) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList("kamcmd", "-s", "unix:" + RUNDIR + "/kamailio_ctl"));
        cmd.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** The window's menu item, as a user finds it (menu "Phone", item "Stop"). */
    static javax.swing.JMenuItem menuItem(quariviaMain w, String menu, String item)
    {
        javax.swing.JMenuBar bar = w.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            for (int j = 0; bar.getMenu(i).getText().equals(menu) && j < bar.getMenu(i).getItemCount(); j++)
            {
                if (item.equals(bar.getMenu(i).getItem(j).getText())) return bar.getMenu(i).getItem(j);
            }
        }
        throw new IllegalArgumentException(menu + " > " + item);
    }

    /** Runs a sipp scenario of stubs/sipp on 127.0.0.1:port; extra are more sipp arguments. Stop it with destroy(). */
    static Process sipp(String scenario, int port, String... extra) throws Exception
    {
        if (port == 0) port = freeUdpPort();
        assumeTrue(new File("/usr/bin/sipp").canExecute(), "sipp is not installed");
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sipp/" + scenario, "-i", "127.0.0.1", "-p", Integer.toString(port), "-nostdin"));
        if (!Arrays.asList(extra).contains("-m")) cmd.addAll(Arrays.asList("-m", "1"));
        if (!Arrays.asList(extra).contains("-mp")) cmd.addAll(Arrays.asList("-mp", Integer.toString(freeUdpPort())));
        cmd.addAll(Arrays.asList(extra));
        Path log = Files.createTempFile("sipp", ".log");
        Process p = new ProcessBuilder(cmd).directory(new File(".")).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Thread.sleep(300);
        return p;
    }

    /** Starts a second phone as a process of its own (user folder dir, its speaker into the file play, a silent microphone) with the given settings. */
    static Process phone(Path dir, Path play, String... settings) throws Exception
    {
        Files.createDirectories(dir);
        List<String> cmd = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().orElse("java"), "-Dquarivia.userdir=" + dir, "-cp", System.getProperty("java.class.path"), "quarivia.quariviaMain"));
        cmd.addAll(Arrays.asList(settings));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile());
        pb.environment().put("QUARIVIA_PLAY_FILE", play.toString());
        pb.environment().put("QUARIVIA_CAPTURE_FILE", "/dev/zero");
        return pb.start();
    }

    /** A UDP port nobody listens on now (for a sipp caller and its media). */
    static int freeUdpPort() throws Exception
    {
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0))
        {
            return s.getLocalPort();
        }
    }

    static boolean waitFor(BooleanSupplier cond, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        return cond.getAsBoolean();
    }

    /** Starts the program as main does (user folder dir), with the given settings; waits for the window. */
    static quariviaMain start(Path dir, String... args) throws Exception
    {
        return start(dir, null, null, args);
    }

    /** The same for a Java program that hands the phone its listeners (either may be null). */
    static quariviaMain start(Path dir, SIPNotificationListener listener, SIPMediaListener media, String... args) throws Exception
    {
        System.setProperty("quarivia.userdir", dir.toString());
        quariviaMain w = quariviaMain.main(args, listener, media);
        waitFor(() -> w.moduleStatus >= 5 && w.mainThread != null, 8000);
        return w;
    }

    /** Unregisters (so no stale binding stays on the server) and stops the program. */
    static void stop(quariviaMain w) throws Exception
    {
        if (w.mainThread != null)
        {
            w.API_Unregister(1);
            w.mainThread.Stop();
        }
        w.API_Stop();
        waitFor(() -> w.moduleStatus >= 10, 5000);
    }
}
