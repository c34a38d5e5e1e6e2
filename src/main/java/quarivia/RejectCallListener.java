/*
 * Rejects a call through API_Reject with -1, showing a confirmation when it returns true and the
 * phone's failure report otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Reject
final class RejectCallListener implements ActionListener {

    private quariviaMain phone;

    RejectCallListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Reject(-1)) {
            p.showMessage(true, "Reject initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
