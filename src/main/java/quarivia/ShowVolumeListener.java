/*
 * Asks for a device slot (0 record, 1 playback, 2 ring) and shows its volume from API_GetVolume as
 * a percentage via PhoneEngine.toPercent.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Show Volume
final class ShowVolumeListener implements ActionListener {

    private quariviaMain phone;

    ShowVolumeListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String number = JOptionPane.showInputDialog(p, "Device (0: rec, 1: play, 2: ring)", "1");

        if(number == null || number.length() <= 0) {
        }
        else {
            int dev = PhoneEngine.parseInt(number, -1);

            // Empty or out-of-range slot entries end the action with no message, and no failure
            // report is ever shown here.
            if(dev >= 0 && dev <= 2) {
                int val = p.API_GetVolume(dev);
                p.showMessage(true, PhoneEngine.toPercent(val) + "%");
            }
        }
    }
}
