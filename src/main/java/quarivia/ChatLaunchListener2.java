/*
 * Starts a chat with an empty argument after stamping logPending with the current time and logging
 * a chat event.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Chat button
final class ChatLaunchListener2 implements ActionListener {

    private quariviaMain phone;

    ChatLaunchListener2(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        try {
            p.engine.logPending = PhoneEngine.nowMillis();
            p.log(0x01, "EVENT,chat");
            p.startChat("");
        }
        catch(Throwable t) {
            p.engine.log(0x01, "phone.LaunchChat", t);
        }
    }
}
