package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Job: with a tunnel server set, packets go through the tunnel (TunnelSender, SockSender, TClientSock) and the answers come back. */
class TunnelTest {
    @Test
    void packetsGoThroughTheTunnelServerAndBack() throws Exception {
        try (StubHost relay = new StubHost("stubs/tunnel_server.py", "--port", "PORT");
             DatagramSocket peer = new DatagramSocket(0)) {
            PhoneEngine e = StubHost.engine();
            PhoneEngine.tunnelServerAddress = "127.0.0.1:" + relay.port;
            assertTrue(e.startTunnel());
            ArrayBlockingQueue<String> back = new ArrayBlockingQueue<>(10);
            e.tunnel.setReceiver(5062, (ch, host, port, data, len, type) -> back.add(type + " " + new String(data, 0, len)));
            // signalling, and media with the bytes that the packing separates and escapes
            byte[] sip = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
            byte[] rtp = {(byte) 0x80, 0, 2, 30, 2, 2, 15, 2};
            assertTrue(e.tunnel.send(5062, "127.0.0.1", peer.getLocalPort(), sip, sip.length, TTunnel.TYPE_SIGNALING));
            assertTrue(e.tunnel.send(5062, "127.0.0.1", peer.getLocalPort(), rtp, rtp.length, TTunnel.TYPE_MEDIA));
            peer.setSoTimeout(5000);
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            peer.receive(p);
            assertEquals(new String(sip), new String(p.getData(), 0, p.getLength()));
            peer.receive(p);
            assertArrayEquals(rtp, java.util.Arrays.copyOf(p.getData(), p.getLength()));
            peer.send(new DatagramPacket("SIP/2.0 200 OK".getBytes(), 14, p.getSocketAddress()));
            assertEquals("5 SIP/2.0 200 OK", back.poll(5, TimeUnit.SECONDS));
            e.stopTunnel();
        }
    }
}
