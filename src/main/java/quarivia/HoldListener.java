/*
 * Requests hold through API_Hold(-1, true) and shows a confirmation on success or the phone's
 * failure report otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Hold
final class HoldListener implements ActionListener {

    private quariviaMain phone;

    HoldListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Hold(-1, true)) {
            p.showMessage(true, "Hold initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
