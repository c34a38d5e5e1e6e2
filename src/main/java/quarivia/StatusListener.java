/*
 * Toggles mute on the phone through toggleMute each time the action fires.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StatusListener implements ActionListener {

    private quariviaMain phone;

    StatusListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        phone.toggleMute();
    }
}
