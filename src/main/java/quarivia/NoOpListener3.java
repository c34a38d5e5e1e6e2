/*
 * Action listener whose handler does nothing when the event fires.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoOpListener3 implements ActionListener 
{
     public final void actionPerformed(ActionEvent event)
     {
   
     }
}
