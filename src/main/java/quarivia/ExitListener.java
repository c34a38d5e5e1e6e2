/*
 * Handler that forwards the click to the window's API_Exit. It shows no message and tests no
 * result, so all exit behaviour lives in that method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_Exit.
 */
final class ExitListener implements ActionListener
{
    private quariviaMain phone;

    ExitListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        phone.API_Exit();
    }
}
