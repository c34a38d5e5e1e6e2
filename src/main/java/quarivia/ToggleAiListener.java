/*
 * Toggles the AI feature from aiEnabled: at 0 or below it turns AI on with aiMode 4, otherwise off
 * with aiMode 0, and passes the new state to API_AI.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class ToggleAiListener implements ActionListener {

    private quariviaMain phone;

    ToggleAiListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.engine.aiEnabled <= 0) {
            // The key is requested only when none is stored; cancelling or leaving it empty
            // returns before anything is switched on.
            if(p.engine.aiApiKey.length() <= 0) {
                String key = JOptionPane.showInputDialog(p, "API Key", "");

                if(key == null || key.length() <= 0) {
                    return;
                }
                p.engine.aiApiKey = key;
            }
            p.engine.aiEnabled = 1;
            p.engine.aiMode = 4;
            p.API_AI(true);
            p.showMessage(true, "AI enabled");
        }
        else {
            p.engine.aiEnabled = 0;
            p.engine.aiMode = 0;
            p.API_AI(false);
            p.showMessage(true, "AI disabled");
        }
    }
}
