/*
 * Collects an instant-message destination and text through two dialogs and records the destination
 * on the window. It then calls API_SendChat and shows either a confirmation or the window's
 * failure report.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_SendChat.
 */
final class ImSendListener implements ActionListener
{
    private quariviaMain phone;

    ImSendListener(final quariviaMain window)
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
        
        final String msg = JOptionPane.showInputDialog(phone, "Message", "Hi");
        // Cancel or an empty message also aborts, and at this point the destination has not yet
        // been saved or logged.
        if (msg == null || msg.length() <= 0)
        {
            return;
        }
        
        // The destination is stored and logged only after both inputs are accepted, and before the
        // send, so it is recorded even when API_SendChat then returns false.
        phone.lastMessage = destination;
        phone.logDestination(destination, true);
        if (phone.API_SendChat(-1, destination, msg))
        {
            phone.showMessage(true, "IM send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
