/*
 * Keypad handler for digit 6: sends it as an in-call DTMF tone when mainThread exists and allows
 * it, otherwise appends it to the dial prefix through sendInput.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class Dtmf6Listener implements ActionListener {

    private quariviaMain phone;

    Dtmf6Listener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        p.engine.logPending = PhoneEngine.nowMillis();

        if(p.mainThread != null && p.mainThread.CanSendDtmf()) {
            p.mainThread.SendDTMF("6");
        }
        else {
            p.sendInput(p.dialPrefix() + "6", false);
        }
    }
}
