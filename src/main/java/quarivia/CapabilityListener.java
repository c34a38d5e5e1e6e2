/*
 * Button handler that asks the shared quariviaMain window to send a capability request, showing a
 * confirmation when API_CapabilityRequest returns true and leaving error display to reportFailure
 * otherwise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @see quariviaMain#API_CapabilityRequest.
 */
final class CapabilityListener implements ActionListener
{
    private quariviaMain phone;

    CapabilityListener(final quariviaMain window)
    {
        super();
        this.phone = window;
    }

    public final void actionPerformed(final ActionEvent e)
    {
        final quariviaMain phone = this.phone;
        if (phone.API_CapabilityRequest())
        {
            phone.showMessage(true, "OPTIONS send initiated");
        }
        else
        {
            phone.reportFailure();
        }
    }
}
