package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, restart and keep-alive against the local kamailio: what the phone leaves on the server, its port, the STOP event, the call at start; needs xvfb-run. */
class LifecycleTest
{
    @TempDir
    Path dir;

    @BeforeAll
    static void server() throws Exception
    {
        kamailio();
    }

    @Test
    void sigtermEndsTheBindingAndTheSubscriptionAndAfterNoUnregisterTheTextApisExitKeepsTheBinding() throws Exception
    {
        int port = freeUdpPort();
        MessagingTest.Far alice = new MessagingTest.Far(Files.createDirectory(dir.resolve("a")), "quarivia.quariviaMain", "username=alice", "password=alice123", "signalingport=" + port);
        try
        {
            String answer = alice.ask("API_SetPresenceStatus,Online") + alice.ask("API_CheckPresence,alice");
            assertTrue(answer.contains("OK: API_SetPresenceStatus") && answer.contains("OK: API_CheckPresence"), answer);
            StringBuilder ev = new StringBuilder();
            assertTrue(waitFor(() -> ev.append(alice.ask("API_Poll")).indexOf("PRESENCE,alice,open") >= 0, 5000), ev.toString());
            alice.process.destroy();
            assertTrue(alice.process.waitFor(15, TimeUnit.SECONDS));
            assertFalse(binding("alice").contains("127.0.0.1:" + port));
            try (DatagramSocket old = new DatagramSocket(port, InetAddress.getLoopbackAddress()))
            {
                // the server notifies every watcher of alice's presence: none is left at the old port
                old.setSoTimeout(1500);
                kamcmd("presence.refreshWatchers", "sip:alice@127.0.0.1", "presence", "1");
                assertThrows(SocketTimeoutException.class, () -> old.receive(new DatagramPacket(new byte[4096], 4096)));
            }
            MessagingTest.Far again = new MessagingTest.Far(Files.createDirectory(dir.resolve("b")), "quarivia.quariviaMain", "username=alice", "password=alice123", "signalingport=" + port);
            assertTrue(again.ask("API_NoUnregister").contains("OK: API_NoUnregister"));
            again.ask("API_Exit");
            assertTrue(again.process.waitFor(15, TimeUnit.SECONDS));
            assertTrue(binding("alice").contains("127.0.0.1:" + port));
        }
        finally
        {
            kamcmd("ul.rm", "location", "alice@127.0.0.1");
        }
    }

    @Test
    void anApiClientGetsTheStopEventThenItsConnectionClosesAndTheProgramEnds() throws Exception
    {
        MessagingTest.Far bob = new MessagingTest.Far(dir, "bob", "bob123");
        try (Socket client = new Socket("127.0.0.1", bob.port))
        {
            client.setSoTimeout(10000);
            client.getOutputStream().write("API_Stop\r\n".getBytes(StandardCharsets.UTF_8));
            StringBuilder got = new StringBuilder();
            byte[] b = new byte[4096];
            // read until the phone closes the connection (a timeout fails the test)
            for (int n; (n = client.getInputStream().read(b)) >= 0; )
                got.append(new String(b, 0, n, StandardCharsets.UTF_8));
            assertTrue(got.indexOf("WPNOTIFICATION,STOP,api,NEOL") >= 0, got.toString());
            assertTrue(bob.process.waitFor(10, TimeUnit.SECONDS), "the program kept running");
        }
        finally
        {
            bob.process.destroy();
        }
    }

    @Test
    void tenRestartsFromTheMenuKeepTheSignallingPort() throws Exception
    {
        int port = freeUdpPort();
        quariviaMain w = start(dir, "loglevel=5", "register=0", "serveraddress=127.0.0.1", "signalingport=" + port);
        try
        {
            for (int i = 0; i < 10; i++)
            {
                menuItem(w, "Phone", "Restart").doClick();
                assertEquals(port, w.mainThread.invoke(() -> w.mainThread.udp.localport), "restart " + (i + 1));
            }
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void natKeepAliveReachesTheServerOnRequestAndOnThePeriod() throws Exception
    {
        List<Long> keepAlives = new CopyOnWriteArrayList<>();
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // a registrar that takes every REGISTER and notes the keep-alives
            new Thread(() -> {
                while (!server.isClosed())
                {
                    try
                    {
                        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                        server.receive(p);
                        String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        if (text.equals("\r\n\r\n")) keepAlives.add(System.currentTimeMillis());
                        byte[] ok = text.startsWith("REGISTER") ? Endpoint.responseTo(SipMessage.parse(text), 200, "OK", "").toString().getBytes(StandardCharsets.UTF_8) : null;
                        if (ok != null) server.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                    }
                    catch (IOException e)
                    {
                    }
                }
            }).start();
            long started = System.currentTimeMillis();
            quariviaMain w = start(dir, "loglevel=5", "natkeepalive=true", "serveraddress=127.0.0.1:" + server.getLocalPort(), "username=alice", "password=alice123");
            try
            {
                assertTrue(waitFor(w::API_IsRegistered, 5000));
                assertTrue(w.API_NATKeepAlive(""));
                assertTrue(waitFor(() -> keepAlives.size() == 1, 1000));
                // the main loop's keep-alive period is 30 s
                assertTrue(waitFor(() -> keepAlives.size() == 2, 40000 - (System.currentTimeMillis() - started)));
            }
            finally
            {
                stop(w);
            }
        }
    }

    @Test
    void presenceOfThisRunsSubscriptionIsReportedAndANotifyOfNoneIsRefused() throws Exception
    {
        quariviaMain w = start(dir, "loglevel=5", "serveraddress=127.0.0.1", "username=alice", "password=alice123");
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            assertTrue(w.API_CheckPresence("bob"));
            String ev = MessagingTest.expect(w::API_Poll, "PRESENCE,bob,");
            // what a subscription left by an earlier run brings
            server.setSoTimeout(3000);
            assertTrue(notify(server, w, "presence", "<presence entity=\"sip:carol@127.0.0.1\"><tuple id=\"t\"><status><basic>open</basic></status></tuple></presence>").startsWith("SIP/2.0 481"));
            assertTrue(notify(server, w, "message-summary", "Messages-Waiting: yes\r\n").startsWith("SIP/2.0 200"));
            ev = MessagingTest.expect(w::API_Poll, "MWI,true,");
            assertFalse(ev.contains("PRESENCE,carol"), ev);
        }
        finally
        {
            stop(w);
        }
    }

    /** Sends the phone a NOTIFY of event from carol outside any dialog of its own; its answer. */
    static String notify(DatagramSocket from, quariviaMain w, String event, String body) throws Exception
    {
        String m = "NOTIFY sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + from.getLocalPort() + ";branch=z9hG4bK" + event + "\r\nFrom: <sip:carol@127.0.0.1>;tag=c1\r\n"
            + "To: <sip:alice@127.0.0.1>;tag=a1\r\nCall-ID: earlier-run-" + event + "\r\nCSeq: 2 NOTIFY\r\nEvent: " + event + "\r\nSubscription-State: active\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        byte[] b = m.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), w.mainThread.udp.localport));
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        from.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void theCallSettingCallsOnceRegisteredAndAnEmptyOneCallsNoOne() throws Exception
    {
        quariviaMain w = start(dir, "loglevel=5", "serveraddress=127.0.0.1", "username=alice", "password=alice123", "call=bob");
        try
        {
            String ev = MessagingTest.expect(w::API_Poll, "STATUS,1,Calling...,bob");
            assertTrue(ev.indexOf("REGISTER,0,1,Registered") >= 0 && ev.indexOf("REGISTER,0,1,Registered") < ev.indexOf("Calling...,bob"), ev);
            Thread.sleep(2000);
            assertFalse((ev + w.API_Poll()).replaceFirst("Calling\\.\\.\\.", "").contains("Calling..."), "a second call");
        }
        finally
        {
            stop(w);
        }
        quariviaMain none = start(dir, "loglevel=5", "serveraddress=127.0.0.1", "username=alice", "password=alice123", "call=");
        try
        {
            assertTrue(waitFor(none::API_IsRegistered, 5000));
            Thread.sleep(2000);
            assertFalse(none.API_Poll().contains("Calling..."));
        }
        finally
        {
            stop(none);
        }
    }
}
