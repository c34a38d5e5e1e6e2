package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The SIP rules the jobs rest on: parsing, TCP framing, digest answers and codec negotiation. */
class SipRulesTest
{
    @Test
    void parseTakesCompactAndFoldedHeadersAndCutsTheBodyAtContentLength()
    {
        SipMessage m = SipMessage.parse("SIP/2.0 200 OK\r\nv: SIP/2.0/UDP a;branch=z9hG4bK1, SIP/2.0/UDP b;branch=z9hG4bK2\r\n"
                + "i: abc@host\r\nf: \"Al, B\" <sip:al@h>;tag=7\r\nSubject: one\r\n two\r\nCSeq: 3 INVITE\r\nl: 4\r\n\r\nv=0\r\nmore");
        assertEquals(200, m.statusCode);
        assertEquals("abc@host", m.get("Call-ID"));
        assertEquals(2, m.getAll("Via").size());
        assertEquals("7", SipMessage.tagOf(m.get("From")));
        assertEquals("sip:al@h", SipMessage.uriOf(m.get("From")));
        assertEquals("one two", m.get("Subject"));
        assertEquals(3, m.getCSeq());
        assertEquals("INVITE", m.getCSeqMethod());
        assertEquals("v=0\r", m.body);
        assertNull(SipMessage.parse("GET / HTTP/1.1\r\n\r\n"));
    }

    @Test
    void tcpFramingWaitsForTheWholeBodyAndSkipsKeepAlives()
    {
        byte[] two = "\r\n\r\nOPTIONS sip:x SIP/2.0\r\nContent-Length: 3\r\n\r\nabcSIP/2.0 200 OK\r\nl: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(4, TTCP.frameLength(two));
        byte[] rest = java.util.Arrays.copyOfRange(two, 4, two.length);
        int first = TTCP.frameLength(rest);
        assertTrue(new String(rest, 0, first, StandardCharsets.ISO_8859_1).endsWith("abc"));
        assertEquals(rest.length - first, TTCP.frameLength(java.util.Arrays.copyOfRange(rest, first, rest.length)));
        assertEquals(0, TTCP.frameLength("INVITE sip:x SIP/2.0\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void digestAnswerFollowsRfc2617WithAndWithoutQop()
    {
        // the example of RFC 2617, section 3.5
        assertEquals("6629fae49393a05397450978507c4ef1", Endpoint.digestResponse("Mufasa", "testrealm@host.com", "Circle Of Life", "GET",
                "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b"));
        String ha1 = Endpoint.md5("alice:127.0.0.1:alice123");
        assertEquals(Endpoint.md5(ha1 + ":n1:" + Endpoint.md5("REGISTER:sip:127.0.0.1")),
                Endpoint.digestResponse("alice", "127.0.0.1", "alice123", "REGISTER", "sip:127.0.0.1", "n1", "", ""));
        assertEquals("abc", SipMessage.authParam("Digest realm=\"r\", nonce=\"abc\", qop=\"auth,auth-int\"", "nonce"));
        assertEquals("auth,auth-int", SipMessage.authParam("Digest realm=\"r\", nonce=\"abc\", qop=\"auth,auth-int\"", "qop"));
    }

    @Test
    void negotiationTakesOurFirstCodecTheOfferHasAndRefusesWithoutOne() throws Exception
    {
        System.setProperty("quarivia.userdir", java.nio.file.Files.createTempDirectory("sip").toString());
        PhoneEngine e = PhoneEngine.createEngine(null);
        MainThread mt = new MainThread(e);
        String old = PhoneEngine.codecSetting;
        try
        {
            PhoneEngine.codecSetting = "PCMA,PCMU";
            Endpoint ep = new Endpoint(Endpoint.TYPE_CALL, null, mt, "127.0.0.1", "a", "p", 1);
            SipMessage offer = SipMessage.parse("INVITE sip:a@h SIP/2.0\r\nContent-Length: 120\r\n\r\nv=0\r\nc=IN IP4 10.0.0.9\r\nm=audio 4000 RTP/AVP 0 8 96\r\n"
                    + "a=rtpmap:96 telephone-event/8000\r\na=sendonly\r\n");
            assertTrue(ep.takeRemoteSdp(offer, true));
            assertEquals(8, ep.rtpPayload);
            assertEquals("PCMA", ep.rtpCodecName);
            assertEquals(96, ep.dtmfPayload);
            assertEquals("10.0.0.9", ep.rtpRemoteHost);
            assertEquals(4000, ep.rtpRemotePort);
            // the peer only sends: we only receive, and the peer holds the call
            assertEquals(2, ep.mediaDirection);
            assertEquals(2, ep.holdState);
            SipMessage g729 = SipMessage.parse("INVITE sip:a@h SIP/2.0\r\nContent-Length: 60\r\n\r\nv=0\r\nc=IN IP4 10.0.0.9\r\nm=audio 4000 RTP/AVP 18\r\n");
            assertFalse(ep.takeRemoteSdp(g729, true));
        }
        finally
        {
            PhoneEngine.codecSetting = old;
        }
    }
}
