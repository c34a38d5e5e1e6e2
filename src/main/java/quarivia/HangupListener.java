/*
 * Hangs up with the reason "User Hung Up" when its control fires, after stamping the engine's
 * pending log time; unlike the other listeners it catches no exceptions.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HangupListener implements ActionListener
{
    private quariviaMain window;

    HangupListener(quariviaMain window)
    {
        this.window = window;
    }

    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain phone = window;
        phone.engine.logPending = PhoneEngine.nowMillis();
        phone.hangup("User Hung Up");
    }
}
