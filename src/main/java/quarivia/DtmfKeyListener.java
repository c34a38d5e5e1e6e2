/*
 * Handles key presses in the phone window: Enter places or ends a call, and each typed character
 * is sent as DTMF while a call is speaking.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DtmfKeyListener extends KeyAdapter {
    private quariviaMain phone;

    DtmfKeyListener(quariviaMain phone) {
        this.phone = phone;
    }

    @Override
    public final void keyPressed(KeyEvent event) {
        quariviaMain phone;

        phone = this.phone;
        KeyEvent keyEvent = event;
        try {
            // Each press first stamps the engine's logPending with the current time.
            phone.engine.logPending = PhoneEngine.nowMillis();
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                phone.callOrHangup();
            }
            // Keys with no character, such as Shift or the arrows, send nothing.
            if (keyEvent.getID() == KeyEvent.KEY_PRESSED && keyEvent.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                char ch = keyEvent.getKeyChar();
                if (phone.mainThread != null && phone.mainThread.HasCallInSpeaking()) {
                    phone.mainThread.SendDTMF(Character.toString(ch));
                }
            }
        } catch (Throwable e) {
            // Exceptions are logged at level 1 and go no further, so key handling never throws
            // back into AWT.
            phone.engine.logException(1, "phone.numkeypress", e);
        }
    }

}
