/*
 * Stamps logPending with the current time and then calls startTransfer on the phone; the handler
 * does nothing else.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshStatusListener implements ActionListener {

    private quariviaMain phone;

    RefreshStatusListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        p.engine.logPending = PhoneEngine.nowMillis();
        p.startTransfer();
    }
}
