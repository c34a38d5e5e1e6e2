/*
 * Accepts an incoming call from the call frame: it works out the media mode from the session and
 * the video checkboxes and stores it on the session. It asks the endpoint to answer (action 2)
 * only when no app is active, then silences ringing, records end code 252 if none is set, logs and
 * hides the frame.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AcceptAction implements ActionListener {
	private IncomingCallFrame w;

	AcceptAction(IncomingCallFrame w) {
		this.w = w;
	}

	public final void actionPerformed(ActionEvent e) {
		IncomingCallFrame f = this.w;
		int mediaMode = -1;
		if (f.session != null) {
			mediaMode = f.session.videoMode;
		}
		// A positive mode is clamped to 0 when video can't be shown or the accept box is hidden; a
		// checked box lifts 0 or -1 to 1; an unchecked box forces 0. For example, mode 2 with the
		// box checked stays 2.
		if ((!f.canShowVideo()) || (!f.acceptVideoBox.isVisible())) {
			if (mediaMode > 0) {
				mediaMode = 0;
			}
		} else if (f.acceptVideoBox.isSelected()) {
			if (mediaMode <= 0) {
				mediaMode = 1;
			}
		} else {
			mediaMode = 0;
		}
		if (f.session != null) {
			f.session.videoMode = mediaMode;
		}
		if ((f.session != null) && f.canShowVideo() && (!f.sendVideoBox.isSelected())) {
			f.session.answerMode = 2;
		}
		if ((f.app == null) || (!f.app.isActive())) {
			if ((f.session != null) && (f.session.endpoint != null)) {
				f.session.endpoint.AsyncAction(2, f.session, -1, "", "", PhoneEngine.mediaMode(mediaMode));
			} else {
				f.phone.logEvent(2, "ERROR, no ep on action1", false);
			}
		}
		if ((f.phone.ringing > 0) && (!f.phone.ringSuppressed) && (f.phone.eventLevel >= 4)) {
			f.phone.logEvent(4, "EVENT,suppress ring tone 10", false);
		}
		f.phone.ringSuppressed = true;
		// Only a non-positive code is replaced, so an end code recorded earlier survives.
		if (f.phone.endCode <= 0) {
			f.phone.endCode = 252;
		}
		f.phone.logEvent(1, "Accepted", false);
		if (f.app != null) {
			f.app.mainButton.setEnabled(true);
		}
		f.setVisible(false);
	}
}
