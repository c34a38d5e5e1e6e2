/*
 * Prompts for one or more DTMF digits and passes the text to API_Dtmf. It shows a confirmation on
 * a true result and calls reportFailure otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_Dtmf.
 */
final class DtmfListener implements ActionListener
{
    private quariviaMain phone;

    DtmfListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String digit = JOptionPane.showInputDialog(phone, "DTMD digit(s)", "");
        // Cancel yields null and an empty entry has length 0; either ends the action without
        // sending anything.
        if (digit == null || digit.length() <= 0)
        {
            return;
        }
        
        if (phone.API_Dtmf(-1, digit))
        {
            phone.showMessage(true, "DTMF send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
