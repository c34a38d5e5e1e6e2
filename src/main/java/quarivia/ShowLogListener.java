package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see QuariviaWindow#API_ShowLog.
 */
final class ShowLogListener implements ActionListener
{
    private QuariviaWindow phone;

    ShowLogListener(final QuariviaWindow window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final QuariviaWindow phone = this.phone;
        // Success shows nothing extra. Only a false result from API_ShowLog triggers
        // reportFailure.
        if (!phone.API_ShowLog())
        {
            phone.reportFailure();
        }
    }
}
