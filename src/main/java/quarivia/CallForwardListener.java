/*
 * Prompts for a forward target, prefilled from lastMessage, and passes it to API_Forward with -1,
 * reporting success or the phone's failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Call Forward
final class CallForwardListener implements ActionListener {

    private quariviaMain phone;

    CallForwardListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String number = JOptionPane.showInputDialog(p, "Forward to", p.lastMessage);

        if(number == null || number.length() <= 0) {
        }
        else {
            // Saved before the request, so the next forward, transfer or conference prompt offers
            // this number even if the forward fails.
            p.lastMessage = number;

            if(p.API_Forward(-1, number)) {
                p.showMessage(true, "Call forward initiated");
            }
            else {
                p.reportFailure();
            }
        }
    }
}
