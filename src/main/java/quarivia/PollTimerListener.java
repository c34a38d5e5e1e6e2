/*
 * Timer tick handler. Unless autoRegister is set, it runs the phone's onTimer and may swap
 * blinkTimer for a faster timer. Every tick also raises failCount to at least 3.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

final class PollTimerListener implements ActionListener {
    private quariviaMain owner = null;

    PollTimerListener(quariviaMain owner) {
        if(owner != null) {
            this.owner = owner;
        }

    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner) != null) {
            if(!phone.autoRegister) {
                phone.onTimer();
                // restart the timer with a shorter 40 ms interval
                if(phone.engine != null && phone.engine.pollMode == 0 && phone.engine.pollSource != null && phone.engine.pollInterval > 60 && phone.engine.pollDelay <= 0) {
                    // The old timer is stopped before it is replaced, so two timers never both
                    // drive onTimer.
                    phone.blinkTimer.stop();
                    phone.blinkTimer = null;
                    // Setting pollInterval to 40 before the restart makes the >60 test false on
                    // later ticks, so the swap happens once rather than on every tick.
                    phone.engine.pollInterval = 40;
                    phone.blinkTimer = new Timer(40, new PollTimerListener(phone));
                    phone.blinkTimer.start();
                }
            }

            if(phone.failCount < 3) {
                phone.failCount = 3;
            }
        }

    }

}
