/*
 * Button handler that starts a connection check on the window and then shows the confirmation.
 * Unlike most sibling handlers, it shows that confirmation without testing any result.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_CheckConnection.
 */
final class CheckConnectionListener implements ActionListener
{
    private quariviaMain phone;

    CheckConnectionListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        phone.API_CheckConnection();
        phone.showMessage(true, "Check connection initiated");
    }
}
