package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts an outside host (a python3 program under stubs/ or a module) on a free 127.0.0.1 port for a test. */
final class StubHost implements AutoCloseable {
    final int port;
    final File dir;
    private final Process process;

    /** args may hold PORT and DIR, replaced by a free port and a new temporary folder. */
    StubHost(String... args) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("stubhost").toFile();
        String py = new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3";
        // a first argument "!" runs the rest as a command of its own
        int skip = args.length > 0 && args[0].equals("!") ? 1 : 0;
        String[] cmd = new String[args.length + 1 - 2 * skip];
        if (skip == 0) cmd[0] = py;
        for (int i = skip; i < args.length; i++)
            cmd[i + 1 - 2 * skip] = args[i].replace("PORT", Integer.toString(port)).replace("DIR", dir.getPath());
        if (skip > 0) Files.write(new File(dir, "tinyproxy.conf").toPath(), String.join("\n", "Port " + port, "Listen 127.0.0.1",
                "Timeout 60", "BasicAuth alice secret", "User nobody", "Group nogroup", "LogLevel Connect", "").getBytes());
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String line = r.readLine();
            if (line == null) throw new IllegalStateException("stub ended: " + String.join(" ", cmd));
            if (line.contains("127.0.0.1") || line.contains("starting FTP") || line.contains("config file finished")) break;
        }
        Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception e) { } });
        drain.setDaemon(true);
        drain.start();
    }

    static PhoneEngine engine() throws Exception {
        System.setProperty("quarivia.userdir", Files.createTempDirectory("quarivia").toString());
        return PhoneEngine.createEngine(null);
    }

    /** Waits up to ms for the condition. */
    static boolean waitFor(long ms, java.util.function.BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
            if (c.getAsBoolean()) return true;
        return c.getAsBoolean();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
