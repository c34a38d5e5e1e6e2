/*
 * Collects an SMS destination and text through two dialogs and records the destination on the
 * window. It then calls API_SendSMS and shows either a confirmation or the window's failure
 * report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_SendSMS.
 */
final class SmsListener implements ActionListener
{
    private quariviaMain phone;

    SmsListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        // The prompt is pre-filled with the window's default destination; cancel or empty input
        // aborts before anything is stored.
        final String destination = JOptionPane.showInputDialog(phone, "Destination", phone.getDefaultDestination());
        if (destination == null || destination.length() <= 0)
        {
            return;
        }
        
        final String text = JOptionPane.showInputDialog(phone, "SMS Text", "");
        if (text == null || text.length() <= 0)
        {
            return;
        }
        
        // The destination is saved and logged only once both inputs are accepted, and before the
        // send, so it is kept even when API_SendSMS returns false.
        phone.lastMessage = destination;
        phone.logDestination(destination, true);
        if (phone.API_SendSMS(-1, destination, text))
        {
            phone.showMessage(true, "SMS send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
