/*
 * Prompts for a transfer target, prefilled from lastMessage, sends it through API_Forward with -1,
 * and reports the result.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Call Transfer
final class CallTransferListener implements ActionListener {

    private quariviaMain phone;

    CallTransferListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String number = JOptionPane.showInputDialog(p, "Transfer to", p.lastMessage);

        if(number == null || number.length() <= 0) {
        }
        else {
            // Shared with the conference and forward prompts, so whatever is typed here becomes
            // their next default as well.
            p.lastMessage = number;

            if(p.API_Forward(-1, number)) {
                p.showMessage(true, "Call transfer initiated");
            }
            else {
                p.reportFailure();
            }
        }
    }
}
