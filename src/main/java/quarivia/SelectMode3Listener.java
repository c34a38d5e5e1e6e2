/*
 * Calls setSelectMode with mode 3, 319 and true on a button press, then stamps lastSelectTime with
 * the current time and asks the owner to update its display.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectMode3Listener implements ActionListener 
{
    private quariviaMain owner = null;

    SelectMode3Listener(quariviaMain owner)
    {
        this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain owner = this.owner;            
        owner.engine.setSelectMode(3,319,true);
        owner.engine.lastSelectTime = PhoneEngine.nowMillis();
        owner.updateDisplay();
    }
}
