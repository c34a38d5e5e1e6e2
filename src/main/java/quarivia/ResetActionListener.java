package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that resets the engine state and connects again.
 */
final class ResetActionListener
        implements ActionListener {

    /**
     * The quarivia that's being used.
     */
    private quariviaMain owner;

    /**
     * Creates an action listener that resets the engine state and connects again.
     * @param owner
     * The quarivia that's being used.
     */
    ResetActionListener(final quariviaMain owner) {
        super();

        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public final void actionPerformed(final ActionEvent event) {
        // Clears the failure flag and sets both the connect request time and the activity time to
        // now before connect(), so the new attempt starts from fresh timers.
        this.owner.engine.debugMenuItem = false;
        this.owner.engine.callButton4 = true;
        this.owner.engine.connectRequestTime = PhoneEngine.nowMillis();
        this.owner.engine.lastActivityTime = PhoneEngine.nowMillis();
        this.owner.engine.connectFailed = false;
        this.owner.connect();
    }

}
