/*
 * Ties speakerSlider to the engine's output volume: each change converts the slider value with
 * toVolume, stores it in outputVolume, passes it to setEpVolume with 1 as the first argument, logs
 * the percentage and level, and records the activity time.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class OutputVolumeListener implements ChangeListener {
    private quariviaMain phone;

    OutputVolumeListener(quariviaMain phone) {
        this.phone = phone;
    }

    public final void stateChanged(ChangeEvent event) {
        int value;

        quariviaMain phone = this.phone;
        phone.engine.outputVolume = PhoneEngine.toVolume(phone.speakerSlider.getValue());
        value = phone.engine.outputVolume;
        phone.setEpVolume(1, value, -2);
        phone.log(1, new StringBuilder("EVENT,volume out set to ").append(PhoneEngine.formatNumber(phone.speakerSlider.getValue())).append("% ").append(PhoneEngine.describeVolume(phone.engine.outputVolume)).toString());
        phone.lastActivity = PhoneEngine.nowMillis();
    }

}
