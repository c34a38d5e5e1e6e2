/*
 * Mutes via API_Mute(-1, true, 4), where the unmute handler passes false and 0; success shows a
 * confirmation, failure the phone's report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Mute
final class MuteListener implements ActionListener {

    private quariviaMain phone;

    MuteListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Mute(-1, true, 4)) {
            p.showMessage(true, "Mute initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
