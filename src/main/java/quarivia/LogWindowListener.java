/*
 * Cleans up after the log window is disposed: with an engine attached it resets
 * PhoneEngine.logWindowState to 0, empties the engine's logBuffer and drops the main window's link
 * to the frame, then stops the refresh timer, ignoring any Throwable.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class LogWindowListener extends WindowAdapter
{
    private LogFrame logFrame;

    LogWindowListener(LogFrame frame)
    {
        logFrame = frame;
    }

    @Override
    public final void windowClosed(WindowEvent evt)
    {
        LogFrame lcl = logFrame;
        try
        {
            if (lcl.phone != null)
            {
                PhoneEngine.logWindowState = 0;
                if (lcl.phone.logBuffer != null)
                {
                    // Emptied while holding the buffer's monitor, so it cannot interleave with any
                    // other block synchronized on it.
                    synchronized (lcl.phone.logBuffer)
                    {
                        lcl.phone.logBuffer.setLength(0);
                    }
                }
                if (lcl.phone.mainWindow != null && lcl.phone.mainWindow.logFrame != null) lcl.phone.mainWindow.logFrame = null;
            }
            // the closed window no longer takes the lines a reopened one shows
            if (lcl.refreshTimer != null) lcl.refreshTimer.stop();
        }
        catch (Throwable t) { }
    }
}
