/*
 * Unmutes via API_Mute(-1, false, 0) and shows a confirmation when it returns true or the phone's
 * failure report otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// UnMute
final class UnmuteListener implements ActionListener {

    private quariviaMain phone;

    UnmuteListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Mute(-1, false, 0)) {
            p.showMessage(true, "UnMute initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
