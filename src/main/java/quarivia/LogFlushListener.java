/*
 * Moves text buffered in the phone's mainPlayer into the log frame's text area, then empties the
 * buffer. Both steps run under a lock on that buffer, so code locking the same object cannot add
 * text between the append and the reset.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LogFlushListener implements ActionListener {
   
    private LogFrame owner;

    LogFlushListener(LogFrame owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        LogFrame frame = this.owner;
        if(frame != null && frame.phone != null && frame.phone.mainPlayer != null) {
            try {
                synchronized(frame.phone.mainPlayer) {
                    // clear the log view once it grows past the configured size
                    if(frame.logArea.getText().length() > 1000 * (frame.phone.logLevel * frame.phone.logLevel * frame.phone.logLevel * PhoneEngine.logBufferScale) + 2000) {
                        frame.logArea.setText("");
                    }

                    frame.logArea.append(frame.phone.mainPlayer.toString());
                    frame.phone.mainPlayer.setLength(0);
                }
            } catch (Throwable e) {
                // Every Throwable is swallowed. If the append fails, setLength is skipped and the
                // text stays in the buffer.
                ;
            }
        }

    }

}
