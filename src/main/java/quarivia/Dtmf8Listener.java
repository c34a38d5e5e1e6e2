/*
 * Handles the 8 key. If a main thread exists and allows DTMF, the digit is sent on it; otherwise 8
 * is appended to the dial text.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class Dtmf8Listener implements ActionListener {
   
    private quariviaMain owner;

    Dtmf8Listener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone = this.owner;
        // logPending is stamped with the current time on every press, whichever branch runs.
        phone.engine.logPending = PhoneEngine.nowMillis();
        // The null check comes first, so CanSendDtmf is never called on a missing thread.
        if(phone.mainThread != null && phone.mainThread.CanSendDtmf()) {
            phone.mainThread.SendDTMF("8");
        } else {
            String dialText = phone.getDialText();
            phone.setDialText(dialText + "8", false);
        }
    }

}
