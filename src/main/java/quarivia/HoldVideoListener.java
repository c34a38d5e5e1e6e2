/*
 * Asks the phone to hold video by calling API_Hold with -1, 4 and 1, then shows a confirmation or
 * hands the failure to reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HoldVideoListener implements ActionListener {
   
    private quariviaMain owner;

    HoldVideoListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_Hold(-1, 4, 1)) {
            phone.showMessage(true, "Hold video initiated");
        } else {
            phone.reportFailure();
        }
    }

}
