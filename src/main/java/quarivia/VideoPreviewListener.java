/*
 * Asks the phone to start a video preview and shows a confirmation, or hands the failure to
 * reportFailure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VideoPreviewListener implements ActionListener {
  
    private quariviaMain owner;

    VideoPreviewListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).API_VideoPreview()) {
            phone.showMessage(true, "Video preview initiated");
        } else {
            phone.reportFailure();
        }
    }

}
