/*
 * Prompts for USSD text and sends it with API_SendUSSD, confirming on a true result and calling
 * reportFailure otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_SendUSSD.
 */
final class UssdListener implements ActionListener
{
    private quariviaMain phone;

    UssdListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String text = JOptionPane.showInputDialog(phone, "USSD", "");
        // Cancel or an empty entry returns without sending.
        if (text == null || text.length() <= 0)
        {
            return;
        }
        
        // The second argument is the fixed string "INFO" for every send from this handler; only
        // the text varies.
        if (phone.API_SendUSSD(-1, "INFO", text))
        {
            phone.showMessage(true, "USSD send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
