/*
 * Handles a hold button: it stops if the owner has no main thread, refreshes the activity time,
 * then toggles hold on the default line's endpoint and logs the outcome.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HoldToggleListener implements ActionListener 
{
    private quariviaMain owner = null;

    HoldToggleListener(quariviaMain owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain owner = this.owner;
        try
            {
                if (owner.mainThread == null)
                    {
                        owner.logMessage(1,"Not initialized");
                        return;
                    }
                owner.engine.lastActivityTime = PhoneEngine.nowMillis();
                owner.playRingToneExt(false,21,false);
                Endpoint endpoint = owner.mainThread.GetLineEpEx(owner.defaultLine,false);
                // Only a callState2 from 7 to 15 inclusive counts as a call; a null endpoint or
                // any other state ends with No call.
                if (endpoint == null || endpoint.callState2 < 7 || endpoint.callState2 > 15)
                    {
                        owner.logMessage(1,"No call");
                        return;
                    }
                // When isInCall is true, false is passed to API_Hold and Activated is reported;
                // otherwise true is passed and On hold is reported.
                if (endpoint.isInCall())
                    {
                        owner.API_Hold(-1,false);
                        owner.logMessage(1,"Activated");
                        return;
                    }
                owner.API_Hold(-1,true);
                owner.logMessage(1,"On hold");
              
            }
        catch (Throwable e)
            {
                owner.engine.logEvent(2,"phone.hold",e);
            }
    }
}
