/*
 * Starts screen sharing from a button press: when the main thread reports an endpoint in a call,
 * the screen is added to that call; otherwise a new screensharing call is placed and, if it
 * starts, the buttons are updated.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScreenShareListener implements ActionListener 
{
    private quariviaMain owner = null;

    ScreenShareListener(quariviaMain owner)
    {
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        quariviaMain x = this.owner;

        // where records the last step reached (1 checks, 2 add to call, 3 new call) and is
        // appended to the level-1 log message if anything throws.
        int where=0;
        
        try
            {
                where = 1;
                // The warning only logs; the code goes on to add or start sharing either way.
                if (!PhoneEngine.isVideoEnabled() || PhoneEngine.screenShareLimit<=0)
                    {
                        x.logMessage(1,"WARNING, screensharing is not enabled");
                    }

                x.logMessage(0,"EVENT,add screen");
                
                if (x.mainThread.HasEpInCall())
                    {
                        // already have a call, so just add the screen into the call
                        where = 2;
                        x.API_AddVideo(-1,2,2);
                    }
                else 
                    {
                        // start a new screensharing call
                        where = 3;                        
                        x.logMessage(0,"EVENT,screensharing");
                        if (x.call(2,""))
                            {
                                // On a successful call, redial is enabled and the call button is
                                // relabelled Stop.
                                x.redialButton.setEnabled(true);
                                x.callButton2.setText(x.engine.localize("Stop", false));
                                // In uiMode 1 the secondary button and the relabelled call button
                                // are also made visible.
                                if (x.engine.uiMode == 1) {
                                    x.secondaryButton.setVisible(true);
                                    x.callButton2.setVisible(true);
                                }
                            }
                    }
            }
        catch(Throwable ex) {
            x.engine.logEvent(1,"phone.screenshare " + PhoneEngine.formatInt(where) ,ex);
        }

        return;
        
    }

}
