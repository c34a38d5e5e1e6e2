/*
 * Button handler that asks the phone to accept a call and reports the outcome through the phone's
 * message display or its failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Accept
final class AcceptCallListener implements ActionListener {

    private quariviaMain phone;

    AcceptCallListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_Accept(-1)) {
            p.showMessage(true, "Accept initiated");
        }
        else {
            p.reportFailure();
        }
    }
}
