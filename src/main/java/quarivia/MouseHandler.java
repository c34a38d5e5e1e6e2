/*
 * On a click, calls openUrl with engine.rewriteHistory, but only once engine.ackBranch is at least
 * 2. Press and release are forwarded to the owner's handlers.
 */
package quarivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseHandler extends MouseAdapter {
    private quariviaMain owner;

    MouseHandler(quariviaMain owner) {
        this.owner = owner;
    }

    public final void mouseClicked(MouseEvent event) {
        quariviaMain phone = this.owner;

        try {
            if(phone.engine.ackBranch < 2) {
                return;
            }

            phone.openUrl(phone.engine.rewriteHistory);
        } catch (Throwable e) {
            ;
        }

    }

    public final void mousePressed(MouseEvent event) {
        this.owner.handleMousePressed(event);
    }

    public final void mouseReleased(MouseEvent event) {
        this.owner.handleMouseReleased(event);
    }
}
