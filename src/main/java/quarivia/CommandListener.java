/*
 * Forwards each action from its control to the window's callOrHangup method, adding no logic of
 * its own.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommandListener implements ActionListener
{
    private quariviaMain window;

    CommandListener(quariviaMain window)
    {
        this.window = window;
    }

    public final void actionPerformed(ActionEvent event)
    {
        window.callOrHangup();
    }
}
