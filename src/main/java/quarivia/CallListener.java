/*
 * Dials a destination typed by the user, prefilled with the phone's dial prefix, and reports
 * whether API_Call accepted it.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class CallListener implements ActionListener {

    private quariviaMain phone;

    CallListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String destination = JOptionPane.showInputDialog(p, "Destination", p.dialPrefix());

        if(destination == null || destination.length() <= 0) {
        }
        else {
            // The destination goes to sendInput with true before the call is placed; cancel or an
            // empty entry skips both steps.
            p.sendInput(destination, true);

            if(p.API_Call(-1, destination)) {
                p.showMessage(true, "Call initiated");
            }
            else {
                p.reportFailure();
            }
        }
    }
}
