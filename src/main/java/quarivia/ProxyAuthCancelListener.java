/*
 * Cancel handler for the proxy dialog: it sets the owner's maxRetries to 4 and hides the dialog
 * without storing anything that was typed.
 */
package quarivia;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyAuthCancelListener implements ActionListener {
   
    private ProxyAuthDialog dialog;

    ProxyAuthCancelListener(ProxyAuthDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event) {
        ProxyAuthDialog dialog = this.dialog;
        Component component = dialog;
        dialog.settings.maxRetries = 4;
        component.setVisible(false);
    }

}
