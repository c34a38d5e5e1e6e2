/*
 * Ties altSpeakerSlider to the engine's input volume: each change converts the slider value with
 * toVolume, stores it in inputVolume, passes it to setEpVolume with 0 as the first argument, logs
 * the percentage and level, and records the activity time.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class InputGainListener implements ChangeListener {
    private quariviaMain phone;

    InputGainListener(quariviaMain phone) {
        this.phone = phone;
    }

    public final void stateChanged(ChangeEvent event) {
        int value;

        quariviaMain phone = this.phone;
        phone.engine.inputVolume = PhoneEngine.toVolume(phone.altSpeakerSlider.getValue());
        value = phone.engine.inputVolume;
        phone.setEpVolume(0, value, -2);
        phone.log(1, new StringBuilder("EVENT,volume in set to ").append(PhoneEngine.formatNumber(phone.altSpeakerSlider.getValue())).append("% ").append(PhoneEngine.describeVolume(phone.engine.inputVolume)).toString());
        phone.lastActivity = PhoneEngine.nowMillis();
    }

}
