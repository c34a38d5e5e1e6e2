/*
 * Starts a chat with an empty argument when its control fires, logging the event and stamping the
 * engine's pending log time first.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChatLaunchListener implements ActionListener
{
    private quariviaMain window;

    ChatLaunchListener(quariviaMain window)
    {
        this.window = window;
    }

    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain phone = window;
        try
        {
            phone.log(0, "EVENT,chat");
            phone.engine.logPending = PhoneEngine.nowMillis();

            phone.startChat("");
			// Set only after startChat returns; if it throws, the catch logs it and paused keeps
			// its value.
			phone.paused = true;
        }
        catch(Throwable t)
        {
            phone.engine.logException(1, "phone.LaunchChat", t);
        }
    }
}
