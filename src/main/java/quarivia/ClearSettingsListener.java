/*
 * Handler that clears stored credentials and then deletes settings through the window. It reports
 * success if at least one of the two steps returned true.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_ClearCredentials and quariviaMain#API_DelSettings.
 */
final class ClearSettingsListener implements ActionListener
{
    private quariviaMain phone;

    ClearSettingsListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        // Both calls run and are stored before the test, so the settings deletion still happens
        // when clearing credentials returns false. An inline a || b would skip it.
        final boolean result1 = phone.API_ClearCredentials();
        final boolean result2 = phone.API_DelSettings(2);
        if (result1 || result2)
        {
            phone.showMessage(true, "Settings deleted");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
