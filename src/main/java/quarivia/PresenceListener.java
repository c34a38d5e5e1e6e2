/*
 * Asks which users to watch and calls API_CheckPresence with that text. It confirms that the
 * subscription started or lets the window report failure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_CheckPresence.
 */
final class PresenceListener implements ActionListener
{
    private quariviaMain phone;

    PresenceListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        // The dialog starts with the engine's presenceUsers value so the current list can be
        // accepted as is. The edited text is passed on but is not written back to presenceUsers
        // here.
        final String users = JOptionPane.showInputDialog(phone, "Users", phone.engine.presenceUsers);
        if (users == null || users.length() <= 0)
        {
            return;
        }
        
        if (phone.API_CheckPresence(users))
        {
            phone.showMessage(true, "Presence subscribe initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
