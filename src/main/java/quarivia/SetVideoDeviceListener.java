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
        // Unlike the audio dialog, cancel (null) or an empty name goes straight to
        // API_SetVideoDevice.
        String device = JOptionPane.showInputDialog(p, "Video device name", "");

        if(p.API_SetVideoDevice(device)) {
            p.showMessage(true, "Video device set");
        }
        else {
            p.reportFailure();
        }
    }
}
