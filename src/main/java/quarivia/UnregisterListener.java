/*
 * Button handler that calls API_Unregister on the window. It shows "Deregister initiated" on a
 * true result and lets reportFailure handle a false one.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_Unregister.
 */
final class UnregisterListener implements ActionListener
{
    private quariviaMain phone;

    UnregisterListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_Unregister())
        {
            phone.showMessage(true, "Deregister initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
