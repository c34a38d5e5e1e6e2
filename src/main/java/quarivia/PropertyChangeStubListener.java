/*
 * Receives property change events and drops each one, since its only method is empty.
 */
package quarivia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class PropertyChangeStubListener implements PropertyChangeListener {
    PropertyChangeStubListener() {

    }

    public final void propertyChange(PropertyChangeEvent event) {
    }
}
