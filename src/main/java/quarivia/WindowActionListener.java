/*
 * Forwards each action event to the main window's callOrHangup, ignoring the event's own details.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WindowActionListener implements ActionListener
{
  private quariviaMain phone = null;

  WindowActionListener(quariviaMain par1phone)
  {
    phone = par1phone;
  }

  public final void actionPerformed(ActionEvent ae)
  {
    phone.callOrHangup();
  }
}
