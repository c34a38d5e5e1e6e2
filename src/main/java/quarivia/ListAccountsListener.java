/*
 * Shows the list from API_ListAccounts called with 1, "*", true and CRLF separators, or a fixed
 * notice when that list is empty.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ListAccountsListener implements ActionListener {
    private quariviaMain owner;

    ListAccountsListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String text;
        if((text = (phone = this.owner).API_ListAccounts(1, "*", true, "\r\n")).length() <= 0) {
            text = "No accounts configured";
        }

        phone.showMessage(true, text);
    }

}
