/*
 * Handles a Swing action by asking for a user in an input dialog, pre-filled with the engine's
 * cached local username, and passing the answer to the main window's BLF check, which then shows a
 * success message or reports a failure.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

//
// initiate blf subscription
//
final class BlfSubscribeListener implements ActionListener
{
	private quariviaMain window = null;

	//
	// constructor
	//
	BlfSubscribeListener(quariviaMain w)
	{
		window = w;
	}

	//
	// event handler - request user input and BLF the result
	//
	@Override
    public final void actionPerformed(ActionEvent e)
	{
		String user = JOptionPane.showInputDialog(window, "Users", window.engine.cachedLocalUsername);

		// A cancelled dialog returns null and an empty entry is ignored, so neither case sends a
		// request.
		if(user != null && user.length() > 0)
		{
            if(window.API_CheckBLF(user))
			{
				window.showMessage(true, "BLF subscribe initiated");
			}

			else
			{
                window.reportFailure();
            }
		}
	}
}
