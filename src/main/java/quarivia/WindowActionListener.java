package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WindowActionListener implements ActionListener
{
  private quariviaApp phone = null;

  WindowActionListener(quariviaApp par1phone)
  {
    phone = par1phone;
  }

  /**
   * Any action, whatever its source or command, calls callOrHangup.
   */
  public final void actionPerformed(ActionEvent ae)
  {
    phone.callOrHangup();
  }
}
