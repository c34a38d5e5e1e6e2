/*
 * Sets the phone's audioDeviceInitialised flag to true on each action; this handler never clears
 * it.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FlagSetListener implements ActionListener {

    private quariviaMain phone;

    FlagSetListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        phone.audioDeviceInitialised = true;
    }
}
