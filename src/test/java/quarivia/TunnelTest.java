package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job: with a tunnel server set, packets go through the tunnel (TunnelSender, SockSender, TClientSock) and the answers come back. */
class TunnelTest {
    @AfterEach
    void off() {
        PhoneEngine.useTunneling = 0;
        PhoneEngine.tunnelServerAddress = "";
    }

    /** Counts of the stand-in: type -> records relayed from the tunnel by UDP ("relayed") or sent back into it ("returned"). */
    static java.util.Map<String, Integer> stat(int port) throws Exception {
        java.util.Map<String, Integer> m = new java.util.HashMap<>();
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("STAT".getBytes());
            String kind = "";
            for (String t : new String(s.getInputStream().readAllBytes()).trim().split(" "))
                if (t.contains(":")) m.put(kind + t.substring(0, t.indexOf(':')), Integer.parseInt(t.substring(t.indexOf(':') + 1))); else kind = t;
        }
        return m;
    }

    @Test
    void packetsGoThroughTheTunnelServerAndBack() throws Exception {
        try (StubHost relay = new StubHost("stubs/tunnel_server.py", "--port", "PORT");
             DatagramSocket peer = new DatagramSocket(0)) {
            PhoneEngine e = StubHost.engine();
            PhoneEngine.tunnelServerAddress = "127.0.0.1:" + relay.port;
            assertFalse(e.startTunnel(), "usetunneling is off");
            PhoneEngine.useTunneling = 1;
            assertTrue(e.startTunnel());
            ArrayBlockingQueue<String> back = new ArrayBlockingQueue<>(10);
            e.tunnel.setReceiver(5062, (ch, host, port, data, len, type) -> back.add(type + " " + new String(data, 0, len)));
            // signalling, and media with the bytes that the packing separates and escapes
            byte[] sip = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
            byte[] rtp = {(byte) 0x80, 0, 2, 30, 2, 2, 15, 2};
            assertTrue(e.tunnel.send(5062, "127.0.0.1", peer.getLocalPort(), sip, sip.length, TTunnel.TYPE_SIGNALING));
            peer.setSoTimeout(5000);
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            peer.receive(p);
            assertEquals(new String(sip), new String(p.getData(), 0, p.getLength()));
            // media queued within 10 ms of a send waits in the sender's cache for the next media packet
            Thread.sleep(20);
            assertTrue(e.tunnel.send(5062, "127.0.0.1", peer.getLocalPort(), rtp, rtp.length, TTunnel.TYPE_MEDIA));
            peer.receive(p);
            assertArrayEquals(rtp, java.util.Arrays.copyOf(p.getData(), p.getLength()));
            peer.send(new DatagramPacket("SIP/2.0 200 OK".getBytes(), 14, p.getSocketAddress()));
            assertEquals("5 SIP/2.0 200 OK", back.poll(5, TimeUnit.SECONDS));
            e.stopTunnel();
        }
    }

    /** Job 7: with usetunneling and a tunnel server set, REGISTER, the call's SIP and its RTP both ways go through the relay. */
    @Test
    void callGoesThroughTheTunnel() throws Exception {
        SipHosts.kamailio();
        Path dir = java.nio.file.Files.createTempDirectory("tunnelcall");
        try (StubHost relay = new StubHost("stubs/tunnel_server.py", "--port", "PORT")) {
            quariviaMain w = SipHosts.start(dir, "register=0", "serveraddress=127.0.0.1", "username=alice", "password=alice123",
                    "usetunneling=1", "tunnelserveraddress=127.0.0.1:" + relay.port);
            Process peer = SipHosts.sipp("echo_uas.xml", 5070, "-rtp_echo");
            try {
                assertTrue(w.engine.tunnel.isConnected());
                w.API_Register();
                assertTrue(SipHosts.waitFor(w::API_IsRegistered, 5000));
                assertTrue(w.API_Call(1, "echo"));
                assertTrue(SipHosts.waitFor(() -> w.mainThread.GetEPWithCall(1, false) != null, 2000));
                Endpoint ep = w.mainThread.GetEPWithCall(1, false);
                assertTrue(SipHosts.waitFor(() -> ep.mediaSession != null && ep.mediaSession.sentPackets > 25 && ep.mediaSession.receivedPackets > 25, 5000));
                int received = ep.mediaSession.receivedPackets;
                java.util.Map<String, Integer> n = stat(relay.port);
                // REGISTER twice (digest), INVITE, ACK went out through the relay; 401, 200, 100, 180, 200 came back through it
                assertTrue(n.getOrDefault("relayed1", 0) >= 4 && n.getOrDefault("returned1", 0) >= 5, n.toString());
                // RTP: all that the phone received came back through the relay
                assertTrue(n.getOrDefault("relayed5", 0) > 25 && n.getOrDefault("returned5", 0) >= received, n + " received " + received);
                assertTrue(w.API_Hangup(1));
                // the BYE reached the peer (through the tunnel, the only way out): sipp ends its one call as successful
                assertTrue(peer.waitFor(5, TimeUnit.SECONDS) && peer.exitValue() == 0, "sipp did not end the call");
                assertTrue(SipHosts.waitFor(() -> ep.deleteAt > 0, 3000), "the call did not finish");
                assertEquals(1, w.engine.getIntSetting("currtunneledcall", 0));
            } finally {
                peer.destroy();
                SipHosts.stop(w);
            }
        }
    }
}
