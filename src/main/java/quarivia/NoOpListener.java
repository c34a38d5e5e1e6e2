package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that ignores every event.
 */
final class NoOpListener implements ActionListener {
    public final void actionPerformed(ActionEvent event) {
    }
}
