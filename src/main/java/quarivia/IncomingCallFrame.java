/*
 * Builds the popup shown for an incoming call: a status label, accept and reject buttons wired to
 * AcceptAction and RejectAction, and two video checkboxes. The checkboxes are shown only when
 * canShowVideo allows video. Styling comes from PhoneEngine, with optional colour overrides parsed
 * from text fields of the main window object. The session field is public and the constructor does
 * not set it, so during construction canShowVideo decides from the main window rather than from a
 * session.
 */
package quarivia;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import ui.layout.Bounds;
import ui.layout.BoundsLayout;

public final class IncomingCallFrame extends JFrame {
    JLabel statusLabel = new JLabel();
    BoundsLayout layout = new BoundsLayout();
    JButton answerButton = new JButton();
    JButton rejectButton = new JButton();
    /**
     * Stays null until assigned from outside; once set, canShowVideo uses its video state instead
     * of asking the main window.
     */
    public Endpoint session = null;
    PhoneEngine phone = null;
    quariviaMain app = null;
    JCheckBox acceptVideoBox = new JCheckBox();
    JCheckBox sendVideoBox = new JCheckBox();

    public IncomingCallFrame(PhoneEngine phone)
    {
        new TitledBorder("");
        new TitledBorder("");
        try {
            this.phone = phone;
            app = phone.mainWindow;
            IncomingCallFrame frame = this;
            frame.getContentPane().setLayout(frame.layout);
            frame.statusLabel.setToolTipText("");
            frame.statusLabel.setText("Incoming call ...");
            frame.layout.height = 43;
            frame.rejectButton.setForeground(Color.red);
            frame.rejectButton.setBorder(null);
            frame.rejectButton.setDoubleBuffered(true);
            frame.rejectButton.setText(frame.phone.rejectText);
            frame.rejectButton.addActionListener(new RejectAction(frame));
            if (PhoneEngine.osType != 9) frame.answerButton.setFont(new Font("Tahoma", 1, 11));
            frame.answerButton.setForeground(new Color(0,161,0));
            frame.answerButton.setBorder(null);
            frame.answerButton.setDoubleBuffered(true);
            frame.answerButton.setText(frame.phone.acceptText);
            frame.answerButton.addActionListener(new AcceptAction(frame));
            frame.setResizable(false);
            // Checkbox defaults follow the video modes. A videoMode from 0 to 5 clears both boxes,
            // and an outgoingVideoMode from 0 to 5 also clears sending. Example: videoMode 7 with
            // outgoingVideoMode 3 leaves Accept video checked and Send my video unchecked.
            if (frame.canShowVideo()) {
                if (frame.phone.traceLevel >= 7) frame.phone.log(7,"EVENT,incoming call popup with video");
                frame.acceptVideoBox.setToolTipText("Enable incoming video stream");
                //default on
                if ((PhoneEngine.videoMode >= 0) && (PhoneEngine.videoMode <= 5)) frame.acceptVideoBox.setSelected(false); else frame.acceptVideoBox.setSelected(true);
                frame.acceptVideoBox.setText("Accept video");
                frame.sendVideoBox.setToolTipText("Start outgoing video stream");
                //default on
                if (((PhoneEngine.videoMode >= 0) && (PhoneEngine.videoMode <= 5)) ||
                    ((frame.phone.outgoingVideoMode >= 0) && (frame.phone.outgoingVideoMode <= 5))) frame.sendVideoBox.setSelected(false); else frame.sendVideoBox.setSelected(true);
                frame.sendVideoBox.setText("Send my video");
            }else{
                if (frame.phone.traceLevel >= 7) frame.phone.log(7,"EVENT,incoming call popup with audio");
                frame.acceptVideoBox.setToolTipText("Video disabled");
                frame.acceptVideoBox.setSelected(false);
                frame.acceptVideoBox.setText("Video disabled");
                frame.acceptVideoBox.setVisible(false);
                frame.sendVideoBox.setToolTipText("Video disabled");
                frame.sendVideoBox.setSelected(false);
                frame.sendVideoBox.setText("Video disabled");
                frame.sendVideoBox.setVisible(false);
            }
            frame.getContentPane().add(frame.rejectButton, new Bounds(148, 19, 133, 20));
            frame.getContentPane().add(frame.answerButton, new Bounds(1, 19, 141, 20));
            frame.getContentPane().add(frame.acceptVideoBox, new Bounds(2, 43, 140, -1));
            frame.getContentPane().add(frame.sendVideoBox, new Bounds(2, 63, 140, -1));
            frame.getContentPane().add(frame.statusLabel, new Bounds(2, 1, 279, 11));
            this.phone.initWindow(this,null);
            this.phone.applyStyle(statusLabel);
            this.phone.applyStyle(answerButton);
            this.phone.applyStyle(rejectButton);
            // Each non-empty text is parsed as a colour, with the widget's current colour passed
            // as the second argument; an empty string leaves the default styling.
            if (app.greeting.length() > 0) setBackground(this.phone.parseColor(app.greeting,getBackground()));
            if (app.subject.length() > 0) statusLabel.setBackground(this.phone.parseColor(app.subject,statusLabel.getBackground()));
            if (app.body.length() > 0) statusLabel.setForeground(this.phone.parseColor(app.body,statusLabel.getForeground()));
            if (app.mediaUrl.length() > 0) { answerButton.setBackground(this.phone.parseColor(app.mediaUrl,answerButton.getBackground())); rejectButton.setBackground(this.phone.parseColor(app.mediaUrl,rejectButton.getBackground())); }
            if (app.displayName.length() > 0) { answerButton.setForeground(this.phone.parseColor(app.displayName,answerButton.getForeground())); rejectButton.setForeground(this.phone.parseColor(app.displayName,rejectButton.getForeground())); }
        }catch(Throwable e) {
            // Any failure is reported and swallowed, so a partly built frame is still returned.
            this.phone.handleException(1,"incomingjbinit",e);
        }
    }

    /**
     * Returns false whenever the platform lacks video. Otherwise it is true if the session's video
     * state is above 1, or, with no session, if the main window reports incoming video. If neither
     * holds, it is true only when videoMode is above 5.
     */
    final boolean canShowVideo()
    {
        if (PhoneEngine.isVideoSupported() == false) return false;
        if (session != null) {
            if (session.getVideoState(false) > 1) return true;
        }else{
            if (app.API_IsIncomingVideo()) return true;
        }
        if (PhoneEngine.videoMode > 5) return true;
        return false;
    }
}
