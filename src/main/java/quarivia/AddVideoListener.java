/*
 * Asks the owning phone to add a video stream and shows a confirmation, or hands the failure to
 * reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddVideoListener implements ActionListener {
   
    private quariviaMain owner;

    AddVideoListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_AddVideo()) {
            phone.showMessage(true, "Add video stream initiated");
        } else {
            phone.reportFailure();
        }
    }

}
