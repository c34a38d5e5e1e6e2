/*
 * Button handler that calls API_Register on the window. It shows "Register initiated" when the
 * call returns true and hands error display to reportFailure when it returns false.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_Register.
 */
final class RegisterListener implements ActionListener
{
    private quariviaMain phone;

    RegisterListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_Register())
        {
            phone.showMessage(true, "Register initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
