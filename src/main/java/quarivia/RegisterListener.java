package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see QuariviaWindow#API_Register.
 */
final class RegisterListener implements ActionListener
{
    private QuariviaWindow phone;

    RegisterListener(final QuariviaWindow window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final QuariviaWindow phone = this.phone;
        // No input is asked for. A false result from API_Register leads to reportFailure instead
        // of the confirmation.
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
