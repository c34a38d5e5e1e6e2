/*
 * Prompts for a line number, parses it with PhoneEngine.parseLine and passes it to API_SetLine.
 * Input that parses below -9 is rejected before any call.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @see quariviaMain#API_SetLine and PhoneEngine#parseLine.
 */
final class SetLineListener implements ActionListener
{
    private quariviaMain phone;

    SetLineListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        final String s = JOptionPane.showInputDialog(phone, "Line Number", "2");
        // Cancel or an empty entry returns silently; the prompt's default text is 2.
        if (s == null || s.length() <= 0)
        {
            return;
        }
        
        final int line = PhoneEngine.parseLine(s, -99);
        // Any result below -9 is rejected: a return of -99 (the value given as parseLine's second
        // argument) or -10 stops here with "Invalid line input". Values from -9 upward, such as 2,
        // go on to API_SetLine.
        if (line < -9)
        {
            phone.showMessage(false, "Invalid line input");
            return;
        }
        
        if (phone.API_SetLine(line))
        {
            phone.showMessage(true, "Line set");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
