/*
 * Opens the phone's log view by calling showLogs; the event itself is ignored.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestartListener implements ActionListener {

    private quariviaMain phone;

    RestartListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        phone.showLogs();
    }
}
