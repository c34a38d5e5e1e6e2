package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that does nothing.
 */
final class IdleListener implements ActionListener
{
    /**
     * Every event is ignored, so attaching this listener adds no behaviour.
     */
    public final void actionPerformed(final ActionEvent e)
    {
    }
}
