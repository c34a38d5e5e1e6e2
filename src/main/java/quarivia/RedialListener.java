/*
 * Redials the last number, or works as a conference button when redial is enabled and the button
 * label is not the translated Redial text. Redial mode falls back from dialNumber to savedNumber
 * to defaultNumber, refuses to dial while a call is in progress, and otherwise feeds the number to
 * sendInput before callOrHangup. Conference mode prompts for a target and hands it to API_Conf.
 * Any throwable is caught and logged.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class RedialListener implements ActionListener {

    private quariviaMain phone;

    RedialListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        try {
            p.engine.logPending = PhoneEngine.nowMillis();
            boolean busy = false;

            // hasRedial false forces redial mode whatever the label says; the label comparison
            // ignores case.
            if(p.engine.hasRedial == false || p.redialButton.getText().equalsIgnoreCase(p.engine.translate("Redial", false))) {
                if(p.engine.dialNumber.length() <= 0) {
                    // An empty dialNumber takes savedNumber, and if that is empty too,
                    // defaultNumber; the chosen value stays in dialNumber.
                    p.engine.dialNumber = p.engine.savedNumber;
                }
                if(p.engine.dialNumber.length() <= 0) {
                    p.engine.dialNumber = p.engine.defaultNumber;
                }
                if(p.engine.dialNumber.length() <= 0) {
                    p.log(0x01, "No number");
                }
                else {
                    // With line buttons and two or more lines, the line counts as busy when the
                    // second call button reads Hangup or Stop.
                    if(p.engine.maxLines >= 2 && p.engine.hasLine) {
                        if(p.mainThread != null && (p.callButton2.getText().equalsIgnoreCase("Hangup") || p.callButton2.getText().equalsIgnoreCase("Stop"))) {
                            busy = true;
                        }
                    }
                    else if(p.mainThread != null && p.mainThread.HasEpInCall()) {
                        busy = true;
                    }
                    if(busy) {
                        p.log(0x01, "Call already in progress");
                    }
                    else {
                        p.sendInput(p.engine.dialNumber, false);
                        p.callOrHangup();
                    }
                }
            }
            else {
                if(p.mainThread == null) {
                    return;
                }
                // No call on defaultLine means there is nothing to conference.
                if(p.mainThread.GetEPWithCall(p.defaultLine, true) == null) {
                    p.log(0x01, "No call in progress");
                }
                else {
                    String target = JOptionPane.showInputDialog(p, "Enter phone number or SIP URI", p.engine.conferenceTarget);

                    if(target == null || target.trim().length() <= 0) {
                        p.log(0x01, "Conference aborted");
                    }
                    else {
                        // The trimmed target is kept so the next prompt is prefilled with it.
                        p.engine.conferenceTarget = target.trim();
                        p.API_Conf(p.engine.conferenceTarget);
                    }
                }
            }
        }
        catch(Throwable t) {
            p.engine.log(0x01, "phone.redial", t);
        }
    }
}
