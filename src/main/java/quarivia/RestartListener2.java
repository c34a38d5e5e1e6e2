/*
 * Button handler that calls API_ReStart on the window. It confirms with a message on a true result
 * and lets reportFailure handle a false one.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_ReStart.
 */
final class RestartListener2 implements ActionListener
{
    private quariviaMain phone;

    RestartListener2(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_ReStart())
        {
            phone.showMessage(true, "Restart initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
