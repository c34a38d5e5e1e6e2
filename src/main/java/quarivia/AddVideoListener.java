package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddVideoListener implements ActionListener {
   
    private quarivia_main owner;

    AddVideoListener(quarivia_main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quarivia_main phone;
        // A true result only means the request was started. False defers to reportFailure.
        if((phone = this.owner).API_AddVideo()) {
            phone.showMessage(true, "Add video stream initiated");
        } else {
            phone.reportFailure();
        }
    }

}
