/*
 * Prompts for INFO message text and passes it to API_Info. It shows a confirmation on a true
 * result and delegates to reportFailure otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_Info.
 */
final class InfoListener implements ActionListener
{
    private quariviaMain phone;

    InfoListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String info = JOptionPane.showInputDialog(phone, "INFO Message", "");
        // Cancel (null) or an empty string returns without calling API_Info.
        if (info == null || info.length() <= 0)
        {
            return;
        }
        
        if (phone.API_Info(-1, info))
        {
            phone.showMessage(true, "INFO send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
