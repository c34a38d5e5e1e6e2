/*
 * Shows the current video device name from API_GetVideoDevice; an empty name counts as failure and
 * triggers reportFailure instead.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Video device
final class ShowVideoDeviceListener implements ActionListener {

    private quariviaMain phone;

    ShowVideoDeviceListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;
        String d = p.API_GetVideoDevice();

        if(d.length() > 0) {
            p.showMessage(true, d);
        }
        else {
            p.reportFailure();
        }
    }
}
