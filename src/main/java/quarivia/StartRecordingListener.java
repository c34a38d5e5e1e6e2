/*
 * Starts voice recording by calling API_VoiceRecord(1), where the stop handler passes 0; true
 * shows a confirmation, false the phone's failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Record
final class StartRecordingListener implements ActionListener {

    private quariviaMain phone;

    StartRecordingListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.API_VoiceRecord(1)) {
            p.showMessage(true, "Recording started");
        }
        else {
            p.reportFailure();
        }
    }
}
