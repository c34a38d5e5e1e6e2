/*
 * Calls API_Hold(-1, false) and shows the reload confirmation when it returns true, or the phone's
 * failure report when it returns false.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Reload
final class ReloadListener implements ActionListener {

    private quariviaMain phone;

    ReloadListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Hold(-1, false)) {
            p.showMessage(true, "Reload initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
