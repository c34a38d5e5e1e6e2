/*
 * Shows the record, playback and ring devices from API_GetAudioDevice slots 0, 1 and 2 on separate
 * lines.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Audio device
final class ShowAudioDevicesListener implements ActionListener {

    private quariviaMain phone;

    ShowAudioDevicesListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String d0 = p.API_GetAudioDevice(0);
        String d1 = p.API_GetAudioDevice(1);
        String d2 = p.API_GetAudioDevice(2);

        // Failure is reported only when all three names are empty; one known device is enough to
        // show the list, with blanks for the rest.
        if(d0.length() <= 0 && d1.length() <= 0 && d2.length() <= 0) {
            p.reportFailure();
        }
        else {
            p.showMessage(true, "Record: " + d0 + "\r\nPlayback: " + d1 + "\r\nRing: " + d2);
        }
    }
}
