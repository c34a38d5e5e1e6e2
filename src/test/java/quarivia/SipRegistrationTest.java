package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registration, accounts, voicemail, OPTIONS and restart against the local kamailio; needs xvfb-run. */
class SipRegistrationTest
{
    @TempDir
    Path dir;

    @BeforeAll
    static void server() throws Exception
    {
        kamailio();
    }

    quariviaMain phone(String... more) throws Exception
    {
        String[] base = {"loglevel=5", "logtoconsole=" + System.getProperty("sip.console", "0"), "register=0", "serveraddress=127.0.0.1", "username=alice", "password=alice123"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return start(dir, all);
    }

    @Test
    void registerShowsTheStateAndTheEventAndAWrongPasswordFails() throws Exception
    {
        quariviaMain w = phone();
        try
        {
            assertTrue(w.API_Register());
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            assertTrue(waitFor(() -> "Registered.".equals(w.statusLabel.getText()), 3000), w.statusLabel.getText());
            assertTrue(w.API_Poll().contains("REGISTER,0,1,Registered,true,0,alice"));
            assertFalse(binding("alice").isEmpty());

            assertTrue(w.API_Register("", "alice", "wrong", "", ""));
            assertTrue(waitFor(() -> w.API_GetRegFailReason(false).length() > 0, 5000));
            assertFalse(w.API_IsRegistered());
            assertTrue(w.API_GetRegFailReason(true).contains("401"), w.API_GetRegFailReason(true));
            assertTrue(w.API_Poll().contains("REGISTER,0,2,Register Failed"));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void unregisterRemovesTheContactFromTheServer() throws Exception
    {
        quariviaMain w = phone();
        try
        {
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            String contact = "sip:alice@127.0.0.1:" + w.mainThread.udp.localport;
            assertTrue(binding("alice").contains(contact));
            assertTrue(w.API_Unregister(1));
            assertTrue(waitFor(() -> !binding0("alice").contains(contact), 3000));
            assertFalse(w.API_IsRegistered());
            assertTrue(w.API_Poll().contains("REGISTER,0,3,Unregistered"));
        }
        finally
        {
            stop(w);
        }
    }

    static String binding0(String user)
    {
        try
        {
            return binding(user);
        }
        catch (Exception e)
        {
            return "?";
        }
    }

    @Test
    void registrationStateAndSipUriOverEachTransport() throws Exception
    {
        String[][] servers = {{"127.0.0.1", "0"}, {"127.0.0.1", "1"}, {"127.0.0.1:5061", "2"}, {"127.0.0.1:8443", "4"}};
        for (String[] s : servers)
        {
            quariviaMain w = phone("serveraddress=" + s[0], "transport=" + s[1]);
            try
            {
                assertFalse(w.API_GetAccountRegState("alice@" + s[0], "", "", "", false, false));
                w.API_Register();
                assertTrue(waitFor(w::API_IsRegistered, 8000), "transport " + s[1]);
                assertEquals(Integer.parseInt(s[1]), w.mainThread.GetEpRegister().getTransportType());
                assertEquals(s[1].equals("2") || s[1].equals("4"), w.API_IsEncrypted(), "transport " + s[1]);
                assertTrue(w.API_GetAccountRegState("alice@" + s[0], "", "", "", false, false));
                assertEquals("Connected", w.API_GetAccountRegStateString("alice@" + s[0]));
                assertEquals("sip:alice@127.0.0.1", w.API_GetMySIPURI(false));
            }
            finally
            {
                stop(w);
            }
        }
    }

    @Test
    void accountsAreKeptAcrossARestartAndExtraAccountsStayBehindTheLicence() throws Exception
    {
        quariviaMain w = start(dir, "loglevel=5", "register=0");
        try
        {
            assertTrue(w.API_AddAccount("127.0.0.1", "", "bob", "", "Bob", "bob123", 0, 60, 1));
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            assertEquals("bob@127.0.0.1", w.API_GetMainAccount());
            assertTrue(w.API_GetAccount("bob@127.0.0.1").startsWith("127.0.0.1,bob,bob123,60"));
            // a second, secondary account needs the licence level of extra accounts
            assertFalse(w.API_AddAccount("127.0.0.1", "", "carol", "", "", "carol123", 0, 60, 0));
            assertFalse(w.API_ListAccounts(2, "", false, ";").contains("carol"));
            assertTrue(w.API_SetMainAccount("bob@127.0.0.1"));
        }
        finally
        {
            stop(w);
        }
        quariviaMain again = start(dir, "loglevel=5");
        try
        {
            assertEquals("bob@127.0.0.1", again.API_GetMainAccount());
            assertTrue(again.API_ListAccounts(2, "", false, ";").contains("bob@127.0.0.1"));
            assertTrue(waitFor(again::API_IsRegistered, 5000));
            assertTrue(again.API_DelAccount("bob@127.0.0.1", true));
            assertFalse(again.API_ListAccounts(2, "", false, ";").contains("bob"));
        }
        finally
        {
            stop(again);
        }
    }

    @Test
    void voicemailSubscribeIsAnsweredAndTheNotifyReported() throws Exception
    {
        quariviaMain w = phone();
        Process vm = sipp("mwi_uas.xml", 5070);
        try
        {
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            // unlicensed: the voicemail check stays off and sends nothing
            assertFalse(w.API_CheckVoicemail());
            Endpoint reg = w.mainThread.GetEpRegister();
            Endpoint.sendOutOfDialog(w.mainThread, reg, "SUBSCRIBE", reg.getLocalUri(), "voicemail subscribe", "Event: message-summary\r\nExpires: 3600", "");
            StringBuilder ev = new StringBuilder();
            assertTrue(waitFor(() -> ev.append(w.API_Poll()).indexOf("MWI,true,sip:alice@127.0.0.1,sip:alice@127.0.0.1,2,") >= 0, 5000), ev.toString());
            assertTrue(ev.indexOf("EVENT,EVENT,voicemail subscribe answer 200 OK") >= 0, ev.toString());
        }
        finally
        {
            vm.destroy();
            stop(w);
        }
    }

    @Test
    void capabilityRequestReportsTheServersAnswer() throws Exception
    {
        quariviaMain w = phone();
        try
        {
            assertTrue(w.API_CapabilityRequest());
            StringBuilder ev = new StringBuilder();
            assertTrue(waitFor(() -> ev.append(w.API_Poll()).indexOf("EVENT,EVENT,capability answer 200 OK") >= 0, 5000), ev.toString());
            // to a peer (through kamailio) whose answer has an Allow list: it follows the reason
            Process peer = sipp("options_uas.xml", 5070);
            assertTrue(w.API_CapabilityRequest("127.0.0.1", "echo"));
            assertTrue(waitFor(() -> ev.append(w.API_Poll()).indexOf("capability answer 200 OK INVITE ACK CANCEL BYE OPTIONS,") >= 0, 5000), ev.toString());
            peer.destroy();
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void restartOpensTheTransportAgainAndRegistersAgain() throws Exception
    {
        quariviaMain w = phone();
        try
        {
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 5000));
            int before = w.mainThread.udp.localport;
            w.API_Poll();
            assertTrue(w.API_ReStart());
            assertTrue(waitFor(() -> w.mainThread.udp != null && w.mainThread.udp.localport != before && w.API_IsRegistered(), 5000));
            assertTrue(waitFor(() -> binding0("alice").contains("127.0.0.1:" + w.mainThread.udp.localport), 3000));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void aServerNameIsFoundThroughSrvAndARecords() throws Exception
    {
        org.junit.jupiter.api.Assumptions.assumeTrue(new java.io.File("/usr/sbin/dnsmasq").canExecute(), "dnsmasq is not installed");
        int port = freeUdpPort();
        Process dns = new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", "--no-resolv", "--no-hosts", "--port=" + port, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--address=/sip.test/127.0.0.1", "--srv-host=_sip._udp.sip.test,pbx.sip.test,5060,0,0").redirectErrorStream(true).start();
        quariviaMain w = phone("serveraddress=sip.test", "dnsserver=127.0.0.1:" + port);
        try
        {
            Thread.sleep(300);
            w.API_Register();
            assertTrue(waitFor(w::API_IsRegistered, 8000));
            assertEquals("pbx.sip.test:5060", w.engine.lastSrvResult);
            assertEquals("127.0.0.1", w.mainThread.GetEpRegister().destHost);
            assertEquals("sip:alice@sip.test", w.API_GetMySIPURI(false));
        }
        finally
        {
            stop(w);
            dns.destroy();
        }
    }

    @Test
    void theDigestHashRegistersInPlaceOfThePassword() throws Exception
    {
        quariviaMain w = start(dir, "loglevel=5", "register=0");
        try
        {
            assertTrue(w.API_SetCredentialsMD5("127.0.0.1", "alice", Endpoint.md5("alice:127.0.0.1:alice123"), "127.0.0.1"));
            assertEquals("", w.engine.getOutboundRoute());
            assertTrue(w.API_Register());
            assertTrue(waitFor(w::API_IsRegistered, 5000));
        }
        finally
        {
            stop(w);
        }
    }

    @Test
    void ofTwoAccountsFlaggedMainInAnAccountStringTheFirstStaysMain() throws Exception
    {
        quariviaMain w = start(dir, "loglevel=5", "register=0");
        try
        {
            assertTrue(Accounts.applyAccountString("[MAIN]sip:bob@127.0.0.1;[MAIN]sip:carol@127.0.0.1"));
            assertEquals("bob@127.0.0.1", w.API_GetMainAccount());
        }
        finally
        {
            stop(w);
        }
    }
}
