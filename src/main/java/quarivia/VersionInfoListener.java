/*
 * Shows the product name and version in a message, adding a web address built from the engine's
 * domain in edition 3.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VersionInfoListener implements ActionListener {

    private quariviaMain phone;

    VersionInfoListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String product;

        // In editions 0 and 2 a non-empty brand not starting with wp or WP replaces productName();
        // edition 1, for example, always uses productName().
        if((PhoneEngine.edition == 0 || PhoneEngine.edition == 2)
                && PhoneEngine.brand.length() > 0 && !PhoneEngine.brand.startsWith("wp") && !PhoneEngine.brand.startsWith("WP")) {
            product = PhoneEngine.brand;
        }
        else {
            product = p.engine.productName();
        }

        String msg = product + "\r\nv." + p.engine.version;

        if(PhoneEngine.edition == 0x03) {
            msg += "\r\nhttps://www." + p.engine.domain;
        }
        p.showMessage(true, msg);
    }
}
