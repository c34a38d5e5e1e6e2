package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job: the encryption test dialog opens from its menu action and runs its test. */
class EncryptTestDialogTest {
    @Test
    void opensRunsAndHides() throws Exception {
        PhoneEngine e = StubHost.engine();
        quariviaMain w = new quariviaMain();
        w.engine = e;
        SwingUtilities.invokeAndWait(() -> new EncryptTestListener(w).actionPerformed(null));
        EncryptTestDialog d = w.callManager2;
        assertTrue(d != null && d.isVisible());
        SwingUtilities.invokeAndWait(d.runButton::doClick);
        assertTrue(d.output.getText().contains("tunnel encoding: ok"), d.output.getText());
        assertTrue(d.output.getText().endsWith("PASSED"), d.output.getText());
        SwingUtilities.invokeAndWait(d.closeButton::doClick);
        assertFalse(d.isVisible());
    }
}
