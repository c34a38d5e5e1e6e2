/*
 * Action handler that only sets the owner's audio-initialised flag when fired.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AudioEnableListener implements ActionListener 
{
    private quariviaMain owner = null;

    AudioEnableListener(quariviaMain owner)
    {
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain owner = this.owner;
        try
            {
                owner.audioDeviceInitialised = true;
            }
        catch (Throwable e)
            {
                // Any throwable is logged at level 2 under the phone.audio tag and swallowed, so
                // the event thread keeps running.
                owner.engine.logEvent(2,"phone.audio",e);
            }
    }
}
