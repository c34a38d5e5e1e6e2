/*
 * Handles the Accept control: shows an Accept status, stamps the engine's pending log time and,
 * when a main thread exists, queues action 2 on the default line.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AcceptListener implements ActionListener
{
    private quariviaMain window;

    AcceptListener(quariviaMain window)
    {
        this.window = window;
    }

    public final void actionPerformed(ActionEvent event)
    {
		quariviaMain phone = window;
        phone.displayStatus("Accept");
        phone.engine.logPending = PhoneEngine.nowMillis();
        try
        {
            if(phone.mainThread != null)
			{
				phone.mainThread.AsyncAction(2, null, phone.defaultLine, "", "");
				if (phone.defaultLine>0)
					phone.buttonBlinkCounts[phone.defaultLine] =  0;
			}
        }
        catch(Throwable t)
        {
            phone.engine.logException(1, "phone.Accept", t);
        }
    }
}
