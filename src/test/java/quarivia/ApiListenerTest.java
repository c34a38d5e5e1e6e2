package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;

/** The text API: its channels, request and reply forms, poll, files and HTTP requests; needs a display (xvfb-run). */
class ApiListenerTest
{
    static Path dir;
    static quariviaMain w;
    static int tcp, tls, udp;
    /** The typed LOG notifications the listener handed to the phone heard. */
    static final java.util.List<SIPNotification> logs = new CopyOnWriteArrayList<>();

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts the program as main does, the API on free ports, TLS with a key store made by keytool in the user folder; events start with "X,", the API's results come as events too, and a listener hears the events. */
    @BeforeAll
    static void start() throws Exception
    {
        dir = Files.createTempDirectory("apitest");
        Path ks = dir.resolve("mwphonedata");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "api",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-storetype", "JKS", "-keystore", ks.toString(),
            "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        System.setProperty("quarivia.userdir", dir.toString() + File.separator);
        tcp = freePort(); tls = freePort(); udp = freePort();
        w = quariviaMain.main(new String[] { "loglevel=5", "apikey=k3y", "wpapilistenport=" + tcp, "wpapilistenporttls=" + tls, "wpapiudplistenport=" + udp,
            "wpnotificationprefix=X,", "apiresultnotifications=1" }, new SIPNotificationListener()
        {
            public void onLog(SIPNotification.Log n) { logs.add(n); }
        }, null);
        for (int i = 0; i < 200 && (w.engine.apiServer == null || !w.engine.apiServer.connected); i++) Thread.sleep(50);
    }

    @AfterAll
    static void stop()
    {
        w.API_Stop();
    }

    static boolean isEvent(String line)
    {
        return line.trim().endsWith(",NEOL");
    }

    /** One request over a fresh TCP connection (or an SSL socket): the first answer line and what came with it; the events before it are skipped. */
    static String ask(Socket s, String request) throws IOException
    {
        try (s)
        {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            while (line != null && (line.isEmpty() || isEvent(line))) line = r.readLine();
            StringBuilder sb = new StringBuilder(line == null ? "" : line);
            while (r.ready()) sb.append('\n').append(r.readLine());
            return sb.toString().trim();
        }
    }

    /** An HTTP POST of body with a content type; the answer's body. */
    static String post(String type, String body) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tcp + "/").openConnection();
        c.setDoOutput(true);
        if (type != null) c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String ask(String request) throws IOException
    {
        return ask(new Socket("127.0.0.1", tcp), request);
    }

    @Test
    void eachChannelAnswers() throws Exception
    {
        assertEquals("tcp", ask("API_TestEcho,tcp\r\n"));

        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(new FileInputStream(dir.resolve("mwphonedata").toFile()), "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        assertEquals("tls", ask(ssl.getSocketFactory().createSocket("127.0.0.1", tls), "API_TestEcho,tls\r\n"));

        try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            d.setSoTimeout(5000);
            byte[] q = "API_TestEcho,udp\r\n".getBytes(StandardCharsets.UTF_8);
            d.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), udp));
            DatagramPacket a = new DatagramPacket(new byte[2000], 2000);
            do d.receive(a); while (isEvent(new String(a.getData(), 0, a.getLength())));
            assertEquals("udp", new String(a.getData(), 0, a.getLength(), StandardCharsets.UTF_8).trim());
        }

        CompletableFuture<String> got = new CompletableFuture<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + tcp + "/"), new WebSocket.Listener()
        {
            public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last)
            {
                if (!isEvent(data.toString())) got.complete(data.toString());
                s.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        ws.sendText("API_TestEcho,websocket\r\n", true);
        assertEquals("websocket", got.get(5, TimeUnit.SECONDS).trim());
        ws.abort();

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + tcp + "/?function=API_TestEcho&echo=a%20b").openConnection();
        assertEquals("a b", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("posted", post(null, "function=API_TestEcho&echo=posted"));
        assertEquals("raw again", ask("API_TestEcho,raw again\r\n"));
    }

    /** Upgrades a fresh connection to a WebSocket; the stream after the 101 answer. */
    static DataInputStream upgrade(Socket s) throws IOException
    {
        s.setSoTimeout(5000);
        s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        DataInputStream in = new DataInputStream(s.getInputStream());
        String head = "";
        while (!head.endsWith("\r\n\r\n")) head += (char) in.readUnsignedByte();
        assertTrue(head.startsWith("HTTP/1.1 101"), head);
        return in;
    }

    /** The first byte of the next frame that is not an event (text or binary), after skipping those. */
    static int nextControlFrame(DataInputStream in) throws IOException
    {
        int b0 = in.read();
        while (b0 == 0x81 || b0 == 0x82)
        {
            int len = in.readUnsignedByte();
            in.skipNBytes(len == 126 ? in.readUnsignedShort() : len);
            b0 = in.read();
        }
        return b0;
    }

    @Test
    void aWebSocketPingIsAnsweredWithItsPong() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", tcp))
        {
            DataInputStream in = upgrade(s);
            // masked ping with the payload "hi" (mask 1 2 3 4)
            s.getOutputStream().write(new byte[] {(byte) 0x89, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2});
            assertEquals("8a", Integer.toHexString(nextControlFrame(in)), "pong opcode byte");
            assertEquals(2, in.read());
            assertEquals("hi", new String(in.readNBytes(2), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void stoppingTheListenerSendsAWebSocketClientACloseFrame() throws Exception
    {
        PhoneEngine e = w.engine;
        quariviaMain w2 = new quariviaMain();
        PhoneEngine e2 = PhoneEngine.createEngine(w2);
        PhoneEngine.current = e;
        e2.listenPort = freePort();
        e2.startApiServer();
        for (int i = 0; i < 200 && !e2.apiServer.connected; i++) Thread.sleep(50);
        try (Socket s = new Socket("127.0.0.1", e2.listenPort))
        {
            DataInputStream in = upgrade(s);
            e2.apiServer.terminate();
            assertEquals("88", Integer.toHexString(nextControlFrame(in)), "close opcode byte");
            assertEquals(0, in.read(), "close frame length byte");
        }
    }

    @Test
    void clientModeConnectsToTheConfiguredListener() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            listener.setSoTimeout(10000);
            PhoneEngine e = w.engine;
            ApiListener own = w.wpApi;
            quariviaMain w2 = new quariviaMain();
            PhoneEngine e2 = PhoneEngine.createEngine(w2);
            PhoneEngine.current = e;
            e2.apiDestination = "127.0.0.1:" + listener.getLocalPort();
            e2.startApiServer();
            try
            {
                assertEquals("out", ask(listener.accept(), "API_TestEcho,out\r\n"));
            }
            finally
            {
                e2.apiServer.terminate();
                assertSame(own, w.wpApi);
            }
        }
    }

    @Test
    void eachRequestFormGetsItsReplyForm() throws Exception
    {
        assertEquals("ERROR: no such function API_Nothing", ask("API_Nothing,1\r\n"));
        assertEquals("OK: API_Test succeed", ask("API_Test\r\n"));
        assertEquals("x", ask("function=API_TestEcho&echo=x\r\n"));
        assertTrue(ask("extcmd_version\r\n").startsWith("OK: version: "));
        String command = "BOFCOMMAND\r\nBOFLINE API_TestEcho EOFLINE\r\nBOFLINE echo=hi EOFLINE\r\nEOFCOMMAND\r\n";
        byte[] plain = command.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < plain.length; i++) plain[i] ^= "k3y".charAt(i % 3);
        assertTrue(ask("encrypted__" + Base64.getEncoder().encodeToString(plain) + "\r\n").endsWith("hi"));
        assertEquals("APIREQUEST:API_TestEchoRPARAM1:hiRPARAM2:APIRESULT:hi", ask(command));

        String xml = "<mvapi><function>API_TestEcho</function><echo>x1</echo></mvapi>";
        String answer = post("text/xml", xml);
        assertTrue(answer.contains("<code>200</code>") && answer.contains("<text>x1</text>"), answer);
        String json = "{\"function\":\"API_TestEcho\",\"echo\":\"j1\"}";
        answer = post("application/json", json);
        assertTrue(answer.contains("\"code\": 200") && answer.contains("\"text\": \"j1\","), answer);
    }

    @Test
    void aRequestIdComesBackWithTheResultAsAnEvent() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", tcp))
        {
            s.setSoTimeout(5000);
            s.getOutputStream().write("function=API_TestEcho&echo=hi&requestid=4711\r\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder got = new StringBuilder();
            for (String line = r.readLine(); line != null && !line.equals("hi"); line = r.readLine()) got.append(line).append('\n');
            assertTrue(got.indexOf("X,APIRESULT,4711,API_TestEcho,hi,NEOL") >= 0, got.toString());
        }
    }

    @Test
    void pollGivesTheQueuedEventsAfterThePrefixAndTheListenerHearsThemTyped() throws Exception
    {
        w.API_Poll();
        assertEquals("OK: API_JSSendTest succeed (1)", ask("API_JSSendTest,1\r\n"));
        String polled = w.API_Poll();
        assertTrue(polled.startsWith("X,LOG,jssendtest 1,NEOL \r\n"), polled);
        assertEquals("LOG,jssendtest 1", logs.get(logs.size() - 1).toString());
    }

    @Test
    void filesAreSavedAndLoadedInsideTheDataFolderOnly() throws Exception
    {
        assertEquals("OK: API_SaveFile succeed (notes,first line)", ask("API_SaveFile,notes,first line\r\n"));
        assertEquals("first line", ask("API_LoadFile,notes\r\n"));
        assertTrue(Files.exists(dir.resolve("notes.wpd")));
        assertEquals("OK: file save as other.wpd", ask("extcmd_savedata=other\r\nBOFFILEsecondEOFFILE\r\n"));
        assertEquals("second", ask("API_LoadFile,other\r\n"));
        assertTrue(ask("API_SaveFile,../outside,x\r\n").startsWith("ERROR: API_SaveFile failed"));
        assertTrue(ask("extcmd_loaddata=../../etc/passwd\r\n").startsWith("ERROR: invalid file name"));
        assertFalse(Files.exists(dir.resolve("../outside.wpd")));
    }

    @Test
    void httpRequestsReturnTheServersAnswerDirectlyAndAsAnEvent() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("pong " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            assertEquals("pong", ask("API_HTTPGet," + url + "\r\n"));
            assertEquals("pong a=1", ask("function=API_HTTPReq&url=" + url + "&data=a%3D1\r\n"));
            w.API_Poll();
            assertEquals("OK: API_HTTPReqAsync succeed (" + url + ")", ask("API_HTTPReqAsync," + url + "\r\n"));
            String answer = "X,ANSWER,RESULT:pong , REQUEST:" + url + ",EOFANSWER", polled = "";
            for (int i = 0; i < 3 && !polled.contains(answer); i++) polled += w.API_PollSync();
            assertTrue(polled.contains(answer), polled);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void nonAsciiAnswersArriveWholeOverHttp() throws Exception
    {
        String answer = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tcp + "/?function=API_TestEncoded")).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(answer.endsWith("\u20ac"), answer);
        assertEquals(w.API_TestEncoded(), answer);
    }

    @Test
    void licenceFunctionsAnswerUnlicensed() throws Exception
    {
        assertTrue(ask("API_EnterLicKey,ABCD-1234\r\n").startsWith("ERROR: API_EnterLicKey failed"));
    }

    @Test
    void natKeepAliveLeavesTheSipSocket() throws Exception
    {
        try (DatagramSocket nat = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            nat.setSoTimeout(5000);
            assertTrue(ask("API_NATKeepAlive,127.0.0.1:" + nat.getLocalPort() + "\r\n").startsWith("OK"));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            nat.receive(p);
            assertEquals("\r\n\r\n", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            assertEquals(w.mainThread.udp.localport, p.getPort());
        }
    }

    @Test
    void rtpHeaderExtensionGoesIntoTheSentAudio() throws Exception
    {
        assertTrue(ask("API_RTPHeaderExtension,-1,4660,caFE01\r\n").startsWith("OK"));
        assertTrue(ask("API_RTPHeaderExtension,-1,1,xyz\r\n").startsWith("ERROR"));
        Endpoint a = CallAudioTest.endpoint(w.engine, new ByteArrayOutputStream());
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            peer.setSoTimeout(3000);
            a.rtpRemotePort = peer.getLocalPort();
            assertEquals(1, a.startMedia(0, "test"));
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            peer.receive(p);
            // X bit; profile 0x1234, one word: the data padded with zeros; then the 160 bytes of PCMU
            assertTrue((p.getData()[0] & 0x10) != 0);
            assertEquals(0x12340001CAFE0100L, RtpPacket.readUnsigned(p.getData(), 12, 20));
            assertEquals(20 + 160, p.getLength());
        }
        finally
        {
            a.stopMedia("test");
            w.engine.rtpExtraHeader = "";
        }
    }
}
