/*
 * Button handler that calls API_Stop and then shows "Stop initiated". It tests no result, so the
 * message appears whatever the stop call does.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_Stop.
 */
final class StopListener implements ActionListener
{
    private quariviaMain phone;

    StopListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        phone.API_Stop();
        phone.showMessage(true, "Stop initiated");
    }
}
