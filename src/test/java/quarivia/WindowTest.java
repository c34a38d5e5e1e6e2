package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipHosts.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs through its own widgets: calls to sipp's echo through kamailio (stubs/sipp); needs xvfb-run. */
class WindowTest
{
    @TempDir
    Path dir;

    quariviaMain w;
    Process peer;

    @BeforeAll
    static void server() throws Exception
    {
        kamailio();
    }

    @AfterEach
    void end() throws Exception
    {
        if (peer != null) peer.destroy();
        if (w != null) stop(w);
    }

    void phone(String... settings) throws Exception
    {
        List<String> args = new ArrayList<>(Arrays.asList(settings));
        args.add("loglevel=5");
        w = start(dir, args.toArray(new String[0]));
    }

    /** The phone as alice, registered at kamailio. */
    void alice(String... settings) throws Exception
    {
        List<String> args = new ArrayList<>(Arrays.asList(settings));
        args.addAll(Arrays.asList("serveraddress=127.0.0.1", "username=alice", "password=alice123"));
        phone(args.toArray(new String[0]));
        assertTrue(waitFor(w::API_IsRegistered, 5000));
    }

    JTextField number()
    {
        return (JTextField) w.comboBox.getEditor().getEditorComponent();
    }

    void type(String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> number().setText(text));
    }

    static void click(AbstractButton b) throws Exception
    {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    AbstractButton key(String label)
    {
        return AiSessionTest.find(w.getContentPane(), AbstractButton.class, label);
    }

    /** Clicks b, which asks for a number; gives back what the question offered, answered with answer (null: cancel). */
    static String ask(AbstractButton b, String answer) throws Exception
    {
        SwingUtilities.invokeLater(b::doClick);
        JDialog[] d = new JDialog[1];
        assertTrue(waitFor(() -> (d[0] = AiSessionTest.keyDialog()) != null, 5000), "no question");
        JTextField field = AiSessionTest.find(d[0], JTextField.class, null);
        String offered = field.getText();
        SwingUtilities.invokeAndWait(() -> {
            if (answer != null) field.setText(answer);
            AiSessionTest.find(d[0], AbstractButton.class, answer != null ? "OK" : "Cancel").doClick();
        });
        return offered;
    }

    Endpoint callOn(int line) throws Exception
    {
        assertTrue(waitFor(() -> w.mainThread.GetEPWithCall(line, true) != null, 5000), "no call on line " + line);
        return w.mainThread.GetEPWithCall(line, true);
    }

    @Test
    void aTypedNumberIsCalledByDialOrEnterAndTheKeypadTypesDigitsOrSendsDtmf() throws Exception
    {
        alice();
        assertTrue(w.comboBox.isVisible() && w.destinationLabel.isVisible());
        assertFalse(w.muteButton.isVisible() || w.redialButton.isVisible() || w.holdButton.isVisible() || w.line1Button.isVisible());
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo", "-m", "2");
        click(key("1"));
        click(key("#"));
        assertEquals("1#", number().getText());
        type("echo");
        click(w.dialButton);
        callOn(1);
        click(key("5"));
        assertTrue(waitFor(() -> w.engine.logBuffer.indexOf("sent DTMF 5 on line 1") >= 0, 3000));
        assertEquals("echo", number().getText());
        click(w.dialButton);
        assertTrue(waitFor(() -> !w.mainThread.HasEpInCall(), 3000));
        SwingUtilities.invokeAndWait(() -> number().dispatchEvent(new KeyEvent(number(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        callOn(1);
    }

    @Test
    void aDigitKeyPressedInTheNumberFieldDuringACallSendsDtmf() throws Exception
    {
        alice();
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo");
        type("echo");
        click(w.dialButton);
        callOn(1);
        assertTrue(waitFor(() -> w.mainThread.HasCallInSpeaking(), 5000));
        SwingUtilities.invokeAndWait(() -> number().dispatchEvent(new KeyEvent(number(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_5, '5')));
        assertTrue(waitFor(() -> w.engine.logBuffer.indexOf("sent DTMF 5 on line 1") >= 0, 3000), "no DTMF sent for the key");
    }

    @Test
    void redialCallsTheLastNumberAndDuringACallAddsAConferencePeer() throws Exception
    {
        alice("hasredial=true");
        assertTrue(w.redialButton.isVisible());
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo", "-m", "3");
        type("echo");
        click(w.dialButton);
        callOn(1);
        click(w.dialButton);
        assertTrue(waitFor(() -> !w.mainThread.HasEpInCall(), 3000));
        type("");
        click(w.redialButton);
        Endpoint first = callOn(1);
        assertEquals("echo", number().getText());
        assertTrue(waitFor(() -> w.redialButton.getText().equals("Add peer"), 3000));
        ask(w.redialButton, "echo");
        Endpoint added = callOn(2);
        assertEquals(first.conferenceId, added.conferenceId);
        assertTrue(first.conferenceId > 0);
    }

    @Test
    void muteTogglesHoldTogglesAndConferenceAddsAPeer() throws Exception
    {
        alice("hasmute=true", "hashold=true", "hasconference=true");
        assertTrue(w.muteButton.isVisible() && w.holdButton.isVisible() && w.conferenceButton.isVisible());
        peer = sipp("echo_uas.xml", 5070, "-rtp_echo", "-m", "2");
        type("echo");
        click(w.dialButton);
        Endpoint ep = callOn(1);
        click(w.muteButton);
        assertTrue(waitFor(() -> w.API_IsMuted(-1), 2000));
        click(w.muteButton);
        assertTrue(waitFor(() -> !w.API_IsMuted(-1), 2000), "the second press did not unmute");
        assertTrue(waitFor(() -> ep.callState2 >= 7 && ep.callState2 < 12, 3000));
        click(w.holdButton);
        assertTrue(waitFor(() -> w.API_IsOnHold(-1) && ep.isInCall(), 3000));
        click(w.holdButton);
        assertTrue(waitFor(() -> !w.API_IsOnHold(-1) && !ep.isInCall(), 3000));
        ask(w.conferenceButton, "echo");
        Endpoint added = callOn(2);
        assertTrue(ep.conferenceId > 0 && ep.conferenceId == added.conferenceId);
    }

    @Test
    void transferAndForwardOfferTheLastNumber() throws Exception
    {
        phone();
        ask(w.conferenceButton3, "carol");
        assertEquals("carol", ask(w.conferenceButton2, null));
        assertEquals("carol", ask(w.conferenceButton3, null));
    }

    @Test
    void closingTheLogWindowClearsItAndReopeningShowsNewLines() throws Exception
    {
        phone();
        w.engine.log(3, "EVENT,marker one");
        assertTrue(w.editButton.isVisible());
        click(w.editButton);
        assertTrue(waitFor(() -> w.logFrame != null && w.logFrame.logArea.getText().contains("marker one"), 3000));
        LogFrame first = w.logFrame;
        SwingUtilities.invokeAndWait(() -> first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING)));
        assertTrue(waitFor(() -> w.logFrame == null && PhoneEngine.logWindowState == 0, 3000));
        assertFalse(first.isDisplayable());
        w.engine.log(3, "EVENT,marker two");
        click(w.editButton);
        assertTrue(waitFor(() -> w.logFrame != null && w.logFrame.logArea.getText().contains("marker two"), 3000));
        assertFalse(w.logFrame.logArea.getText().contains("marker one"));
    }

    @Test
    void settingsShowTheCallAudioHelpAndLineButtonsAndALineButtonSelectsItsLine() throws Exception
    {
        phone("hascall=1", "hasaudio=true", "haslogo=true", "multilinegui=true", "maxlines=2");
        assertTrue(w.callButton.isVisible() && w.audioButton.isVisible() && w.browseButton.isVisible());
        assertTrue(w.line1Button.isVisible() && w.line2Button.isVisible());
        assertFalse(w.line3Button.isVisible() || w.line4Button.isVisible());
        click(w.line2Button);
        assertEquals(2, w.API_GetLine());
        assertTrue(w.API_Poll().contains("LINE,2"));
        click(w.audioButton);
        assertTrue(w.audioDeviceInitialised);
    }
}
