/*
 * Rejects an incoming call: the endpoint gets action 25 when ringMode is 1, otherwise action 3.
 * Ringing is then suppressed, end code 253 is set if none exists, and the frame is hidden.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RejectAction implements ActionListener {
	private IncomingCallFrame w;

	RejectAction(IncomingCallFrame w) {
		this.w = w;
	}

	public final void actionPerformed(ActionEvent e) {
		IncomingCallFrame f = this.w;
		if ((f.session == null) || (f.session.endpoint == null)) {
			// The error is always logged for a missing session, but for a missing endpoint only at
			// event level 2 or above.
			if ((f.session == null) || (f.phone.eventLevel >= 2)) {
				f.phone.logEvent(2, "ERROR, no ep on action2", false);
			}
		} else if (f.phone.ringMode == 1) {
			f.session.endpoint.AsyncAction(25, f.session, -1, "", "");
		} else {
			f.session.endpoint.AsyncAction(3, f.session, -1, "", "");
		}
		if ((f.phone.ringing > 0) && (!f.phone.ringSuppressed) && (f.phone.eventLevel >= 4)) {
			f.phone.logEvent(4, "EVENT,suppress ring tone 11", false);
		}
		f.phone.ringSuppressed = true;
		if (f.phone.endCode <= 0) {
			f.phone.endCode = 253;
		}
		f.phone.logEvent(1, "Rejected", false);
		f.setVisible(false);
	}
}
