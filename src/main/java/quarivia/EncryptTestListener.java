/*
 * Opens a new encryption-test dialog over the owner window each time the action fires, and keeps
 * it in the owner's callManager2 field.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptTestListener implements ActionListener {
    private quariviaMain owner = null;

    EncryptTestListener(quariviaMain owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event)
    {
        quariviaMain x = this.owner;

        try
            {
                x.callManager2 = new EncryptTestDialog(x.engine);
                // pack sizes the dialog before it is positioned relative to the owner and shown; a
                // failure at any step is logged at level 1.
                x.callManager2.pack();
                x.callManager2.setLocationRelativeTo(x);
                x.callManager2.setVisible(true);
            }
        catch (Throwable e)
            {
                x.engine.logEvent(1,"phone.encrypttest",e);
            }
    }
}
