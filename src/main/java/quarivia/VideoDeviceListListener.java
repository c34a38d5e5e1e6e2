/*
 * Shows the list from API_GetVideoDeviceList; an empty string is treated as failure and reported
 * through reportFailure rather than shown.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// List video devices
final class VideoDeviceListListener implements ActionListener {

    private quariviaMain phone;

    VideoDeviceListListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String list = p.API_GetVideoDeviceList();

        if(list.length() > 0) {
            p.showMessage(true, list);
        }
        else {
            p.reportFailure();
        }
    }
}
