package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class SetVideoDeviceListener implements ActionListener {

    private quariviaMain phone;

    SetVideoDeviceListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        // Cancel (null) does nothing; unlike the audio dialog, an empty name goes to
        // API_SetVideoDevice, which then takes the default camera.
        String device = JOptionPane.showInputDialog(p, "Video device name", "");
        if(device == null) {
            return;
        }

        if(p.API_SetVideoDevice(device)) {
            p.showMessage(true, "Video device set");
        }
        else {
            p.reportFailure();
        }
    }
}
