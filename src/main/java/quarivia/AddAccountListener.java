/*
 * Prompts for account details and passes them to API_AddAccount, then posts an event or error
 * status line through notifyStatus.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class AddAccountListener implements ActionListener {
  
    private quariviaMain owner;

    AddAccountListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String input;
        // showInputDialog returns null on cancel, so both a cancelled dialog and an empty entry
        // skip the call.
        if((input = JOptionPane.showInputDialog(phone = this.owner, "Account URI or details", "")) != null && input.length() > 0) {
            if(phone.API_AddAccount(input)) {
                phone.notifyStatus(1, "EVENT, account set");
            } else {
                phone.notifyStatus(1, "ERROR, failed");
            }
        }
    }

}
