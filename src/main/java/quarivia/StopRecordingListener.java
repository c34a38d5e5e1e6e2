/*
 * Stops voice recording via API_VoiceRecord(0), the counterpart of the start handler's 1, and
 * shows a confirmation or the phone's failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Stop recording
final class StopRecordingListener implements ActionListener {

    private quariviaMain phone;

    StopRecordingListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_VoiceRecord(0)) {
            p.showMessage(true, "Recording stopped");
        }
        else {
            p.reportFailure();
        }
    }
}
