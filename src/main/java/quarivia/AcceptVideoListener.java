package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AcceptVideoListener implements ActionListener {
   
    private quarivia_main owner;

    AcceptVideoListener(quarivia_main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quarivia_main phone;
        // A true result only means the accept was started. False defers to reportFailure.
        if((phone = this.owner).API_Accept(-1, 1)) {
            phone.showMessage(true, "Accept with video initiated");
        } else {
            phone.reportFailure();
        }
    }

}
