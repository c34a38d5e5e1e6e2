package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Sets a device volume in two prompts: a slot from 0 to 2, prefilled with 1, and a level from 0 to
 * 100, passed to API_SetVolume.
 */
final class SetVolumeListener implements ActionListener {

    private quariviaMain phone;

    SetVolumeListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String number = JOptionPane.showInputDialog(p, "Device (0: rec, 1: play, 2: ring)", "1");

        if(number == null || number.length() <= 0) {
        }
        else {
            int dev = PhoneEngine.parseInt(number, -1);

            // Slots outside 0 to 2 end the action without any message.
            if(dev >= 0 && dev <= 2) {
                number = JOptionPane.showInputDialog(p, "Volume (min: 0, max: 100", "");

                if(number == null || number.length() <= 0) {
                }
                else {
                    int vol = PhoneEngine.parseInt(number, -1);

                    // Levels outside 0 to 100, such as 150 or -1, are dropped silently; 0 and 100
                    // themselves are accepted.
                    if(vol < 0 || vol > 100) {
                    }
                    else if(p.API_SetVolume(dev, vol)) {
                        p.showMessage(true, "Volume set");
                    }
                    else {
                        p.reportFailure();
                    }
                }
            }
        }
    }
}
