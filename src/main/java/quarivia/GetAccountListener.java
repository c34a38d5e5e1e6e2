/*
 * Prompts for an account URI and shows the account text that API_GetAccount returns for it,
 * followed by its registration state.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class GetAccountListener implements ActionListener {
   
    private quariviaMain owner;

    GetAccountListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String input;
        // Cancel or empty input does nothing.
        if((input = JOptionPane.showInputDialog(phone = this.owner, "Account URI", "")) != null && input.length() > 0) {
            String account;
            // An empty account string counts as failure. Otherwise the state string from
            // API_GetAccountRegStateString is appended in brackets.
            if((account = phone.API_GetAccount(input)).length() > 0) {
                phone.showMessage(true, account + " [" + phone.API_GetAccountRegStateString(input) + "]");
            } else {
                phone.reportFailure();
            }

        }
    }

}
