/*
 * Prompts for a conference peer, prefilled with the phone's last entered text, and hands it to
 * API_Conf, showing a confirmation or the phone's failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Conf
final class AddPeerListener implements ActionListener {

    private quariviaMain phone;

    AddPeerListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String target = JOptionPane.showInputDialog(p, "Add peer", p.lastMessage);

        // Cancel gives null and an empty entry gives length 0; both end the action silently.
        if(target == null || target.length() <= 0) {
        }
        else {
            // Stored before the request, so the next prompt offers this text even when API_Conf
            // fails.
            p.lastMessage = target;

            if(p.API_Conf(target)) {
                p.showMessage(true, "Peer added to conference");
            }
            else {
                p.reportFailure();
            }
        }
    }
}
