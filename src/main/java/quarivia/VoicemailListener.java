/*
 * Button handler that calls API_CheckVoicemail on the window. It shows a subscription-started
 * message on a true result and delegates to reportFailure on a false one.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_CheckVoicemail.
 */
final class VoicemailListener implements ActionListener
{
    private quariviaMain phone;

    VoicemailListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_CheckVoicemail())
        {
            phone.showMessage(true, "Voicemail subscribe initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
