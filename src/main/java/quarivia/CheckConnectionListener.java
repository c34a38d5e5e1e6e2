package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see QuariviaWindow#API_CheckConnection.
 */
final class CheckConnectionListener implements ActionListener
{
    private QuariviaWindow phone;

    CheckConnectionListener(final QuariviaWindow window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final QuariviaWindow phone = this.phone;
        // The return value is not checked, so the message appears whatever the connection check
        // does.
        phone.API_CheckConnection();
        phone.showMessage(true, "Check connection initiated");
    }
}
