/*
 * Slider change handler that converts the altMicSlider position into an output volume stored on
 * the engine. It applies that volume through setEpVolume, logs it as a percentage and description,
 * and then updates lastActivity.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets the output volume from the slider value and logs the change.
 */
final class VolumeChangeListener implements ChangeListener
{
    private quariviaMain phone;

    VolumeChangeListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void stateChanged(final ChangeEvent evt)
    {
        final quariviaMain phone = this.phone;
        // volumeOut is stored on the engine first so that setEpVolume and the log both read the
        // converted value, not the raw slider position.
        phone.engine.volumeOut = (PhoneEngine.toVolumeOut(phone.altMicSlider.getValue()));
        phone.setEpVolume(1, phone.engine.volumeOut, -2);
        phone.addLog(1, "EVENT,volume out set to " +
                PhoneEngine.volumePercent(phone.altMicSlider.getValue())
                + "% " + PhoneEngine.volumeDescription(phone.engine.volumeOut));
        // Runs on every change event, so lastActivity is refreshed for each slider movement, after
        // the volume is applied and logged.
        phone.lastActivity = PhoneEngine.volumeSnapshot();
    }
}
