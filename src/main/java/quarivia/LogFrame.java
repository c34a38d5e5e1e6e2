/*
 * Builds a read-only window titled "Logs" with a scrollable white-on-black text area, bound to a
 * PhoneEngine, and starts a Swing Timer that fires every 100 ms with a LogFlushListener holding
 * this frame. Closing the window disposes it and hands cleanup to LogWindowListener. Any failure
 * during setup is printed and swallowed, so the constructor never throws.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public final class LogFrame extends JFrame
{
    /**
     * Created and started last in the constructor; LogWindowListener stops it when the window
     * closes.
     */
    Timer refreshTimer = null;
    PhoneEngine phone = null;
    private BorderLayout layout = new BorderLayout();
    private JScrollPane scrollPane = new JScrollPane();
    /**
     * Package-private so other classes in this package can reach the shown text.
     */
    JTextArea logArea = new JTextArea();

    public LogFrame(PhoneEngine ph)
    {
        try
        {
            getContentPane().setLayout(layout);
            this.setTitle("Logs");
            this.addWindowListener(new LogWindowListener(this));
            // closing disposes the window, so LogWindowListener.windowClosed runs
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            scrollPane.getViewport().setBackground(Color.pink);
            scrollPane.setForeground(Color.orange);
            scrollPane.setAutoscrolls(true);
            scrollPane.setDoubleBuffered(true);
            logArea.setBackground(Color.black);
            logArea.setForeground(Color.white);
            logArea.setDoubleBuffered(true);
            logArea.setToolTipText("");
            logArea.setCaretColor(Color.white);
            logArea.setEditable(false);
            logArea.setSelectedTextColor(Color.red);
            logArea.setSelectionColor(SystemColor.inactiveCaptionText);
            this.getContentPane().add(scrollPane, BorderLayout.CENTER);
            scrollPane.getViewport().add(logArea);
            logArea.setText("Logs: ");
            phone = ph;
            refreshTimer = new Timer(100, new LogFlushListener(this));
            refreshTimer.start();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
