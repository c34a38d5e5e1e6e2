/*
 * Handler that calls API_ED137PTT with a second argument of 0, which its message labels as PTT
 * off. It then shows that message or the window's failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_ED137PTT.
 */
final class PttOffListener implements ActionListener
{
    private quariviaMain phone;

    PttOffListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_ED137PTT(-1, 0))
        {
            phone.showMessage(true, "PTT turned OFF");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
