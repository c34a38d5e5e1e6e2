/*
 * Prompts for a parameter name, looks its value up through API_GetParameter and shows the name and
 * value together in one message.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_GetParameter.
 */
final class GetParameterListener implements ActionListener
{
    private quariviaMain phone;

    GetParameterListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String name = JOptionPane.showInputDialog(phone, "Parameter Name", "");
        // A cancelled or empty name returns before any lookup is made.
        if (name == null || name.length() <= 0)
        {
            return;
        }
        
        // The result is joined by string concatenation, so name X with result 5 is shown as "X
        // value is: 5".
        phone.showMessage(true,
                name + " value is: " + phone.API_GetParameter(name));
    }
}
