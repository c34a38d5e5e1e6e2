/*
 * Receives input method text and caret events and ignores both, because each method body is empty.
 */
package quarivia;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

final class InputMethodIgnoreListener implements InputMethodListener {
    InputMethodIgnoreListener() {

    }

    public final void inputMethodTextChanged(InputMethodEvent event) {
    }

    public final void caretPositionChanged(InputMethodEvent event) {
    }
}
