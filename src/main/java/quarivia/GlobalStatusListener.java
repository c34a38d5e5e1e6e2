/*
 * Handler that fetches the global status text with API_GetGlobalStatus(true) and shows it directly
 * as a success message. There is no failure branch.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_GetGlobalStatus.
 */
final class GlobalStatusListener implements ActionListener
{
    private quariviaMain phone;

    GlobalStatusListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        phone.showMessage(true, phone.API_GetGlobalStatus(true));
    }
}
