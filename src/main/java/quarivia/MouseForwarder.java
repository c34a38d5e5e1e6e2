/*
 * Forwards mouse press and release events to the owner's handlers; every other mouse event falls
 * through to MouseAdapter's empty methods.
 */
package quarivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseForwarder extends MouseAdapter {
  
    private quariviaMain owner;

    MouseForwarder(quariviaMain owner) {
        this.owner = owner;
    }

    public final void mousePressed(MouseEvent event) {
        this.owner.handleMousePressed(event);
    }

    public final void mouseReleased(MouseEvent event) {
        this.owner.handleMouseReleased(event);
    }

}
