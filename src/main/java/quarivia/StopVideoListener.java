/*
 * Asks the phone to stop the video stream and shows a confirmation, or hands the failure to
 * reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StopVideoListener implements ActionListener {
  
    private quariviaMain owner;

    StopVideoListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_StopVideo()) {
            phone.showMessage(true, "Stop video stream initiated");
        } else {
            phone.reportFailure();
        }
    }

}
