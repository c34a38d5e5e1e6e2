package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Messaging between this program (alice) and a second phone (bob: the program started
 * again in its own process, driven through its text API) over the local kamailio; needs xvfb-run.
 */
class MessagingTest
{
    /** The SIP server (the stub kamailio; another host:port with -Dmsgtest.server=...). */
    static final String SERVER = System.getProperty("msgtest.server", "127.0.0.1");

    static Far bob;

    @TempDir
    Path dir;

    /** The second phone: a program of its own with its text API on a free port. */
    static final class Far
    {
        final Process process;
        final int port;

        Far(Path dir, String user, String password) throws Exception
        {
            this(dir, "quarivia.quariviaMain", "username=" + user, "password=" + password);
        }

        /** Started by the main of that class (the program's, or a test's that starts it) with more settings. */
        Far(Path dir, String main, String... settings) throws Exception
        {
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dquarivia.userdir=" + dir,
                "-cp", System.getProperty("java.class.path"), main, "loglevel=5", "serveraddress=" + SERVER, "wpapilistenport=" + port));
            cmd.addAll(java.util.List.of(settings));
            process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
            assertTrue(waitFor(() -> ask("API_IsRegistered").startsWith("OK"), 20000), "the second phone did not register");
        }

        /** One text-API request; the whole answer ("" when the phone does not answer). */
        String ask(String request)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                s.setSoTimeout(3000);
                s.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
                s.shutdownOutput();
                return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                return "";
            }
        }

        void stop() throws Exception
        {
            ask("API_Unregister,1");
            Thread.sleep(500);
            process.destroy();
            process.waitFor();
        }
    }

    @BeforeAll
    static void hosts() throws Exception
    {
        kamailio();
        bob = new Far(Files.createTempDirectory("bob"), "bob", "bob123");
    }

    @AfterAll
    static void end() throws Exception
    {
        if (bob != null) bob.stop();
    }

    quariviaMain alice(String... more) throws Exception
    {
        String[] base = {"loglevel=5", "register=0", "serveraddress=" + SERVER, "username=alice", "password=alice123"};
        String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        quariviaMain w = start(dir, all);
        w.API_Register();
        assertTrue(waitFor(w::API_IsRegistered, 5000));
        bob.ask("API_Poll");
        return w;
    }

    /** Waits until the events polled from get contain text; all that came. */
    static String expect(java.util.function.Supplier<String> get, String text) throws Exception
    {
        return expect(get, text, 6000);
    }

    static String expect(java.util.function.Supplier<String> get, String text, long ms) throws Exception
    {
        StringBuilder ev = new StringBuilder();
        assertTrue(waitFor(() -> ev.append(get.get()).indexOf(text) >= 0, ms), "no " + text + " in " + ev);
        return ev.toString();
    }

    @Test
    void chatIsDeliveredAndReportedComposingIsShownAndTheChatWindowOpens() throws Exception
    {
        quariviaMain w = alice();
        try
        {
            assertTrue(w.API_SendChat(-1, "bob", "", "hello, bob", 5));
            expect(w::API_Poll, "CHATREPORT,-1,bob,2,sent,," + Endpoint.md5("hello, bob") + ",5");
            expect(() -> bob.ask("API_Poll"), "CHAT,-1,alice,_BASE64_" + Base64.encodeUtf8("hello, bob") + ",");
            assertTrue(w.API_SendChatIsComposing(-1, "bob"));
            expect(() -> bob.ask("API_Poll"), "CHATCOMPOSING,-1,alice,1");
            assertTrue(bob.ask("API_SendChat,-1,alice,team,hi").contains("OK: API_SendChat"));
            expect(w::API_Poll, "CHAT,-1,bob,GROUP:team:hi,");

            w.setDialText("bob", true);
            new ChatLaunchListener(w).actionPerformed(null);
            assertTrue(waitFor(() -> w.engine.messaging().chatWindow != null && w.engine.messaging().chatWindow.isVisible(), 3000));
            assertEquals("bob", w.engine.messaging().chatWindow.peerField.getText());
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void smsGoesToTheNumberAndAnUnknownNumberIsReportedFailed() throws Exception
    {
        quariviaMain w = alice();
        try
        {
            assertTrue(w.API_SendSMS(-1, "bob", "sms text", 9));
            expect(() -> bob.ask("API_Poll"), "CHAT,-1,alice,sms text,");
            expect(w::API_Poll, "CHATREPORT,-1,bob,2,sent,");
            assertTrue(w.API_SendSMS(-1, "4412345", "nobody", 10));
            expect(w::API_Poll, "CHATREPORT,-1,4412345,3,404 Not Found,," + Endpoint.md5("nobody") + ",10");
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void presenceChangeOfTheSecondPhoneIsReportedUntilUnsubscribed() throws Exception
    {
        quariviaMain w = alice();
        try
        {
            assertTrue(w.API_CheckPresence("bob"));
            assertTrue(bob.ask("API_SetPresenceStatus,Away").startsWith("OK"));
            expect(w::API_Poll, "PRESENCE,bob,open,Away,");
            assertEquals(String.valueOf(SIPNotification.Presence.PRESENCE_AWAY), w.API_GetContactPresence("bob"));
            assertTrue(w.API_Unsubscribe());
            Thread.sleep(500);
            w.API_Poll();
            assertTrue(bob.ask("API_SetPresenceStatus,Online").startsWith("OK"));
            Thread.sleep(1500);
            assertFalse(w.API_Poll().contains("PRESENCE,bob"));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void busyLampReportsTheCallOnTheWatchedLine() throws Exception
    {
        quariviaMain w = alice();
        try
        {
            assertTrue(w.API_CheckBLF("bob"));
            Thread.sleep(500);
            assertTrue(w.API_Call(-1, "bob"));
            expect(w::API_Poll, "BLF,bob,receiver,early,");
            assertTrue(bob.ask("API_Accept,-1").startsWith("OK"));
            expect(w::API_Poll, "BLF,bob,receiver,confirmed,");
            assertTrue(w.API_Hangup(-1));
            expect(w::API_Poll, "BLF,bob,receiver,terminated,");
            assertTrue(w.API_DisableBLF("bob"));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void contactsAreKeptAcrossARestartAndTheServerListIsAsked() throws Exception
    {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder asked = new StringBuilder();
        api.createContext("/contacts", x -> {
            asked.append(x.getRequestURI().getRawQuery());
            byte[] b = "bob:1".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        api.start();
        quariviaMain w = alice("serverapiurl=http://127.0.0.1:" + api.getAddress().getPort() + "/contacts", "serverapikey=k1");
        try
        {
            assertTrue(w.API_AddContact("Bob,bob@127.0.0.1,555,2"));
            assertTrue(w.API_SetContactPhone("Bob", "556"));
            assertTrue(w.API_NewUser("carol"));
            assertTrue(w.API_Poll().contains("NEWUSER,carol,carol"));
            assertTrue(w.API_DelContact("carol"));
            assertTrue(w.API_PushContactlist("bob,dave"));
            expect(w::API_Poll, "SERVERCONTACTS,bob:1");
            assertEquals("numexists=bob%2Cdave&key=k1", asked.toString());
            assertTrue(waitFor(w::API_NumExists, 2000));
        }
        finally
        {
            stop(w);
            api.stop(0);
        }
        quariviaMain again = start(dir, "loglevel=5", "register=0");
        try
        {
            assertEquals("Bob,bob@127.0.0.1,556,2", again.API_GetContacts());
            assertEquals("2", again.API_GetContactSpeedDial("Bob"));
            assertEquals("bob@127.0.0.1", again.API_GetContactSIP("bob"));
            // the semicolon of URI parameters stays in the field
            assertTrue(again.API_SetContactSIP("Dave", "sip:dave@127.0.0.1;transport=tcp"));
            assertEquals("sip:dave@127.0.0.1;transport=tcp", again.API_GetContactSIP("Dave"));
        }
        finally
        {
            stop(again);
        }
    }

    @Test
    void blockedCallerIsRefusedWithTheBlockEvent() throws Exception
    {
        quariviaMain w = alice();
        try
        {
            assertTrue(bob.ask("API_AddToBlacklist,alice").startsWith("OK"));
            assertTrue(w.API_Call(-1, "bob"));
            expect(() -> bob.ask("API_Poll"), "BLOCK,1,call from alice");
            // the server sends the refusal on when every branch has answered (10 s for a stale binding of bob)
            expect(w::API_Poll, ",603,", 15000);
        }
        finally
        {
            bob.ask("API_SetBlacklist,");
            stop(w);
        }
    }

    @Test
    void allowListWinsOverTheBlacklistAndAllowModeBlocksTheRest()
    {
        Messaging m = PhoneEngine.createEngine(null).messaging();
        m.engine.blacklist = "sip:bob@example.org, carol";
        m.engine.whitelist = "carol@h";
        assertEquals(1, m.blockedBy("\"B\" <sip:bob@example.org>;tag=1"));
        assertEquals(0, m.blockedBy("<sip:carol@h>"));
        assertEquals(1, m.blockedBy("<sip:carol@other>"));
        assertEquals(0, m.blockedBy("<sip:dave@h>"));
        m.engine.blockMode = 1;
        assertEquals(2, m.blockedBy("<sip:dave@h>"));
        assertEquals("carol@h,dave", Messaging.addTo("carol@h", "sip:carol@h;dave"));
    }
    @Test
    void notifyGivesTheNewestPublicationAndEachDialogState()
    {
        PhoneEngine e = PhoneEngine.createEngine(null);
        e.takeEvents(0);
        String pidf = "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:bob@h\">"
            + "<tuple id=\"a\"><status><basic>closed</basic></status><note>Offline</note><timestamp>2026-01-01T10:00:00.000Z</timestamp></tuple>"
            + "<tuple id=\"b\"><status><basic>open</basic></status><note>Away</note><timestamp>2026-01-03T10:00:00.000Z</timestamp></tuple>"
            + "<tuple id=\"c\"><status><basic>open</basic></status><note>Busy</note><timestamp>2026-01-02T10:00:00.000Z</timestamp></tuple></presence>";
        e.messaging().onNotify(SipMessage.parse("NOTIFY sip:a@h SIP/2.0\r\nFrom: <sip:bob@h>;tag=1\r\nEvent: presence\r\nSubscription-State: active\r\n\r\n" + pidf));
        String info = "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" entity=\"sip:carol@h\"><dialog id=\"1\" call-id=\"c1\" direction=\"recipient\"><state>early</state></dialog>"
            + "<dialog id=\"2\" call-id=\"c2\" direction=\"initiator\"><state>confirmed</state></dialog></dialog-info>";
        e.messaging().onNotify(SipMessage.parse("NOTIFY sip:a@h SIP/2.0\r\nFrom: <sip:x@h>;tag=1\r\nEvent: dialog\r\nSubscription-State: active\r\n\r\n" + info));
        String ev = e.takeEvents(0);
        assertTrue(ev.contains("PRESENCE,bob,open,Away,"), ev);
        assertTrue(ev.contains("BLF,carol,receiver,early,c1") && ev.contains("BLF,carol,initiator,confirmed,c2"), ev);
    }
}
