/*
 * Prompts for a destination, prefilled with the current dial text, and places a video call to it
 * through API_Call. Cancel or empty input does nothing.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class VideoCallListener implements ActionListener {
   
    private quariviaMain owner;

    VideoCallListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String destination;
        if((destination = JOptionPane.showInputDialog(phone = this.owner, "Destination", phone.getDialText())) != null && destination.length() > 0) {
            // The dial text is updated before the call, so it keeps the entered destination even
            // when API_Call fails.
            phone.setDialText(destination, true);
            if(phone.API_Call(-1, destination, 1)) {
                phone.showMessage(true, "Video call initiated");
            } else {
                phone.reportFailure();
            }

        }
    }

}
