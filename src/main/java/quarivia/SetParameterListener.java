/*
 * Collects a parameter name and value through two dialogs and calls API_SetParameter. The outcome
 * is written to the log through addLog rather than shown in a message box.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_SetParameter.
 */
final class SetParameterListener implements ActionListener
{
    private quariviaMain phone;

    SetParameterListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String name = JOptionPane.showInputDialog(phone, "Parameter Name", "");
        if (name == null || name.length() <= 0)
        {
            return;
        }
        
        // This dialog has no parent component, and only cancel stops here: an empty value is
        // accepted and passed on, unlike the name.
        final String value = JOptionPane.showInputDialog("Parameter Value");
        if (value == null)
        {
            return;
        }
        
        // Both outcomes go to addLog with first argument 1 instead of showMessage or
        // reportFailure, so no dialog confirms the result.
        if (phone.API_SetParameter(name, value))
        {
            phone.addLog(1, "EVENT, parameter set");
        }
        else
        {
            phone.addLog(1, "ERROR, failed");
        }
    }
}
