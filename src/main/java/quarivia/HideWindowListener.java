package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Window close listener.<br>
 */
final class HideWindowListener implements ActionListener 
{

    private EncryptTestDialog frame;

    HideWindowListener(EncryptTestDialog frame) {
        this.frame = frame;
    }
  
    public final void actionPerformed(ActionEvent event) 
    {
        // Hides the dialog rather than disposing it, so it can be shown again.
        frame.setVisible(false);
    }

}
