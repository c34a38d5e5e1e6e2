package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that does nothing (no-op).
 */
final class NoOpActionListener
        implements ActionListener {

    /** {@inheritDoc} */
    @Override
    public final void actionPerformed(final ActionEvent event) {
        // No-op
    }

}
