/*
 * Shows the text from API_GetMainAccount. If that text is empty, a fixed notice that no main
 * accounts are configured is shown instead.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GetMainAccountListener implements ActionListener {
   
    private quariviaMain owner;

    GetMainAccountListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        String text;
        if((text = (phone = this.owner).API_GetMainAccount()).length() <= 0) {
            text = "No main accounts configured";
        }

        phone.showMessage(true, text);
    }

}
