/*
 * Starts video from a button press: when a main thread exists and has an endpoint in a call, video
 * is added to that call; otherwise a new video call is placed and, if it starts, redial is enabled
 * and the call button becomes Hangup.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VideoListener implements ActionListener 
{
    private quariviaMain owner = null;

    VideoListener(quariviaMain owner)
    {
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        quariviaMain x = this.owner;

        // where marks the step reached (1 checks, 2 add video, 3 new call) and is appended to the
        // level-1 log message on any throwable.
        int where=0;
        
        try
            {
                where = 1;
                // A disabled video setting only triggers a warning; the call logic below still
                // runs.
                if (!PhoneEngine.isVideoEnabled())
                    {
                        x.logMessage(1,"WARNING, video is not enabled2");
                    }
                
                // A null mainThread skips the in-call check and falls through to placing a new
                // call.
                if (x.mainThread != null && x.mainThread.HasEpInCall())
                    {
                        // already have a call, so just add video into the call
                        where = 2;
                        x.logMessage(0,"EVENT,add video");
                        x.API_AddVideo(-1,1,2);
                        return;
                    }
                else 
                    {
                        // start a new video call
                        where = 3;                        
                        x.logMessage(0,"EVENT,video call");
                        if (x.call(1,""))
                            {
                                x.redialButton.setEnabled(true);
                                x.callButton2.setText(x.engine.localize("Hangup", false));
                                // In uiMode 1 the secondary and call buttons are made visible as
                                // well.
                                if (x.engine.uiMode == 1) {
                                    x.secondaryButton.setVisible(true);
                                    x.callButton2.setVisible(true);
                                }
                            }
                    }
            }
        catch(Throwable ex) {
            x.engine.logEvent(1,"phone.video " + PhoneEngine.formatInt(where) ,ex);
        }

        return;
        
    }

}
