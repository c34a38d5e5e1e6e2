/*
 * Button handler that asks the owning phone to accept a call with video, then shows a confirmation
 * or hands the failure to reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AcceptVideoListener implements ActionListener {
   
    private quariviaMain owner;

    AcceptVideoListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_Accept(-1, 1)) {
            phone.showMessage(true, "Accept with video initiated");
        } else {
            phone.reportFailure();
        }
    }

}
