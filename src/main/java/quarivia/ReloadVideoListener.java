/*
 * Asks the phone to reload video by calling API_Hold with -1, 0 and 1, then shows a confirmation
 * or hands the failure to reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadVideoListener implements ActionListener {
   
    private quariviaMain owner;

    ReloadVideoListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_Hold(-1, 0, 1)) {
            phone.showMessage(true, "Reload video initiated");
        } else {
            phone.reportFailure();
        }
    }

}
