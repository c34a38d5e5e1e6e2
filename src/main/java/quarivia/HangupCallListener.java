/*
 * Requests a hangup through API_Hangup with -1, showing a confirmation when it returns true and
 * the phone's failure report otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Hang up
final class HangupCallListener implements ActionListener {

    private quariviaMain phone;

    HangupCallListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Hangup(-1)) {
            p.showMessage(true, "Hangup initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
