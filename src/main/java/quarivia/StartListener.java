/*
 * Button handler that calls API_Start on the window. It shows "Start initiated" on a true result
 * and defers to reportFailure on a false one.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_Start.
 */
final class StartListener implements ActionListener
{
    private quariviaMain phone;

    StartListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_Start())
        {
            phone.showMessage(true, "Start initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
