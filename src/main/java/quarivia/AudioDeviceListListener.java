/*
 * Shows the audio device list returned by API_GetAudioDeviceList(2), treating an empty string as
 * failure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// List audio devices
final class AudioDeviceListListener implements ActionListener {

    private quariviaMain phone;

    AudioDeviceListListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String list = p.API_GetAudioDeviceList(2);

        // An empty list goes to reportFailure instead of showing an empty message.
        if(list.length() > 0) {
            p.showMessage(true, list);
        }
        else {
            p.reportFailure();
        }
    }
}
