/*
 * Lets the user edit the main account URI, prefilled with the current value from
 * API_GetMainAccount, and logs whether API_SetMainAccount accepted it.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class MainAccountListener implements ActionListener {

    private quariviaMain phone;

    MainAccountListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String uri = JOptionPane.showInputDialog(p, "Account URI", p.API_GetMainAccount());

        // Cancel or an empty entry leaves the account unchanged; results go to the log, not to a
        // message box.
        if(uri == null || uri.length() <= 0) {
        }
        else if(p.API_SetMainAccount(uri)) {
            p.log(0x01, "EVENT, main account set");
        }
        else {
            p.log(0x01, "ERROR, failed");
        }
    }
}
