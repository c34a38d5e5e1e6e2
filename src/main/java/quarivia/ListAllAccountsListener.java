/*
 * Shows the list from API_ListAccounts called with 3 rather than 1, plus "*", true and CRLF
 * separators, or a fixed notice when the list is empty.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ListAllAccountsListener implements ActionListener {
    private quariviaMain owner;

    ListAllAccountsListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String text;
        if((text = (phone = this.owner).API_ListAccounts(3, "*", true, "\r\n")).length() <= 0) {
            text = "No accounts configured";
        }

        phone.showMessage(true, text);
    }
}
