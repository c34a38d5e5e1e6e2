/*
 * Two-step prompt that picks a device slot (0 record, 1 playback, 2 ring) and then a device name,
 * and applies them with API_SetAudioDevice.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class SetAudioDeviceListener implements ActionListener {

    private quariviaMain phone;

    SetAudioDeviceListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String number = JOptionPane.showInputDialog(p, "Device (0: rec, 1: play, 2: ring)", "0");

        if(number == null || number.length() <= 0) {
        }
        else {
            int dev = PhoneEngine.parseInt(number, -1);

            // A slot outside 0 to 2, such as 3, ends the action silently, as does any entry
            // parseInt maps to its -1 default.
            if(dev >= 0 && dev <= 2) {
                String device = JOptionPane.showInputDialog(p, "Audio device name", "");

                // Cancel or an empty name also ends quietly, so only a non-empty name reaches the
                // API.
                if(device == null || device.length() <= 0) {
                }
                else if(p.API_SetAudioDevice(dev, device)) {
                    p.showMessage(true, "Audio device set");
                }
                else {
                    p.reportFailure();
                }
            }
        }
    }
}
