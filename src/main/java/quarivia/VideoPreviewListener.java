package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VideoPreviewListener implements ActionListener {
  
    private quarivia_main owner;

    VideoPreviewListener(quarivia_main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quarivia_main phone;
        // A true result only means the preview was started. False defers to reportFailure.
        if((phone = this.owner).API_VideoPreview()) {
            phone.showMessage(true, "Video preview initiated");
        } else {
            phone.reportFailure();
        }
    }

}
