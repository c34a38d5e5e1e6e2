/*
 * Handler that calls API_ShowLog and lets the window report the failure when it returns false.
 * Success adds no message of its own.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_ShowLog.
 */
final class ShowLogListener implements ActionListener
{
    private quariviaMain phone;

    ShowLogListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (!phone.API_ShowLog())
        {
            phone.reportFailure();
        }
    }
}
