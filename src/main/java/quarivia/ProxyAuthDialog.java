/*
 * Builds a window that asks for an HTTP proxy username and password, with options to remember the
 * password and to stop asking. Components sit at fixed Bounds in a BoundsLayout, are styled by the
 * PhoneEngine, and are recoloured from strings held in the quariviaMain settings. The OK and
 * Cancel listeners receive this dialog and read its package-private fields and its manager and
 * settings references. Exceptions thrown while building the dialog are logged through the engine
 * instead of propagating.
 */
package quarivia;

import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import ui.layout.Bounds;
import ui.layout.BoundsLayout;

public final class ProxyAuthDialog extends JFrame {
   
    private BoundsLayout gridLayout = new BoundsLayout();
    /**
     * Engine that frames and styles the window, parses colours, logs failures and holds the proxy
     * credentials that ProxyAuthOkListener writes back.
     */
    PhoneEngine manager;
    /**
     * Owner whose strings supply the colours and whose maxRetries field both button handlers set.
     */
    quariviaMain settings;
    private BoundsLayout absoluteLayout;
    private JLabel titleLabel;
    private JLabel userLabel;
    private JLabel passwordLabel;
    /**
     * The input fields and both check boxes are package-private so ProxyAuthOkListener can read
     * what the user entered.
     */
    JTextField usernameField;
    JPasswordField passwordField;
    JCheckBox rememberCheck;
    private JButton okButton;
    private JButton cancelButton;
    JCheckBox dontAskCheck;

    public ProxyAuthDialog(PhoneEngine manager, quariviaMain settings) {
        new JLabel();
        new JComboBox<>();
        new JLabel();
        new JComboBox<>();
        new JButton();
        new JButton();
        new JSlider();
        new JSlider();
        this.manager = null;
        this.settings = null;
        new JButton();
        this.absoluteLayout = new BoundsLayout();
        this.titleLabel = new JLabel();
        this.userLabel = new JLabel();
        this.passwordLabel = new JLabel();
        this.usernameField = new JTextField();
        this.passwordField = new JPasswordField();
        this.rememberCheck = new JCheckBox();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.dontAskCheck = new JCheckBox();

        try {
            this.manager = manager;
            this.settings = settings;
            ProxyAuthDialog dialog = this;
            // The content pane ends with absoluteLayout, because the later setLayout call replaces
            // gridLayout.
            getContentPane().setLayout(dialog.gridLayout);
            dialog.getContentPane().setBackground(SystemColor.control);
            dialog.setTitle("HTTP Proxy Authentication");
            dialog.getContentPane().setLayout(dialog.absoluteLayout);
            dialog.titleLabel.setFont(new Font("Tahoma", 1, 12));
            dialog.titleLabel.setText("HTTP Proxy Authentication");
            dialog.dontAskCheck.setToolTipText("");
            dialog.dontAskCheck.setText("Don\'t request again");
            dialog.rememberCheck.setSelected(true);
            // Each button listener receives this dialog, so it reaches manager, settings and the
            // input fields through it.
            dialog.okButton.addActionListener(new ProxyAuthOkListener(dialog));
            dialog.cancelButton.addActionListener(new ProxyAuthCancelListener(dialog));
            dialog.getContentPane().add(dialog.titleLabel, new Bounds(16, 13, -1, -1));
            dialog.absoluteLayout.width = 257;
            dialog.absoluteLayout.height = 192;
            dialog.cancelButton.setText("Cancel");
            dialog.okButton.setText("OK");
            dialog.rememberCheck.setToolTipText("");
            dialog.rememberCheck.setText("Remember my password");
            dialog.passwordLabel.setToolTipText("");
            dialog.passwordLabel.setText("Password:");
            dialog.userLabel.setText("Username:");
            dialog.getContentPane().add(dialog.rememberCheck, new Bounds(88, 100, -1, -1));
            dialog.getContentPane().add(dialog.passwordField, new Bounds(92, 77, 139, 21));
            dialog.getContentPane().add(dialog.passwordLabel, new Bounds(16, 79, -1, -1));
            dialog.getContentPane().add(dialog.userLabel, new Bounds(16, 55, -1, -1));
            dialog.getContentPane().add(dialog.usernameField, new Bounds(92, 51, 139, 22));
            dialog.getContentPane().add(dialog.cancelButton, new Bounds(164, 153, 68, -1));
            dialog.getContentPane().add(dialog.okButton, new Bounds(89, 153, 65, -1));
            dialog.getContentPane().add(dialog.dontAskCheck, new Bounds(88, 123, -1, -1));
            // initFrame runs once every component is added. Only six components are then styled;
            // the two input fields and dontAskCheck are not passed to applyStyle.
            this.manager.initFrame(this, null);
            this.manager.applyStyle(this.titleLabel);
            this.manager.applyStyle(this.userLabel);
            this.manager.applyStyle(this.passwordLabel);
            this.manager.applyStyle(this.rememberCheck);
            this.manager.applyStyle(this.okButton);
            this.manager.applyStyle(this.cancelButton);
            // The saved username is prefilled only when rememberProxyPassword is set, and the
            // password field is cleared in every case.
            if(this.manager.rememberProxyPassword) {
                this.usernameField.setText(this.manager.proxyUsername);
            }

            // The box shows only when proxyAuthPromptLevel exceeds 2. Ticking it makes the OK
            // handler set the level to -5, which keeps the box hidden on later prompts.
            if(this.manager.proxyAuthPromptLevel > 2) {
                this.dontAskCheck.setVisible(true);
            } else {
                this.dontAskCheck.setVisible(false);
            }

            this.passwordField.setText("");

            // The settings strings greeting, subject, body, recipient, iconPath, mediaUrl and
            // displayName are read as colours here. Each is applied only when non-empty, and
            // parseColor also receives the component's current colour.
            try {
                if(dialog.settings.greeting.length() > 0) {
                    // The frame and its content pane both get the greeting colour.
                    dialog.setBackground(dialog.manager.parseColor(dialog.settings.greeting, dialog.getBackground()));
                    dialog.getContentPane().setBackground(dialog.manager.parseColor(dialog.settings.greeting, dialog.getBackground()));
                }

                if(dialog.settings.subject.length() > 0) {
                    dialog.titleLabel.setBackground(dialog.manager.parseColor(dialog.settings.subject, dialog.titleLabel.getBackground()));
                    dialog.userLabel.setBackground(dialog.manager.parseColor(dialog.settings.subject, dialog.userLabel.getBackground()));
                    dialog.passwordLabel.setBackground(dialog.manager.parseColor(dialog.settings.subject, dialog.passwordLabel.getBackground()));
                }

                if(dialog.settings.body.length() > 0) {
                    dialog.titleLabel.setForeground(dialog.manager.parseColor(dialog.settings.body, dialog.titleLabel.getForeground()));
                    dialog.userLabel.setForeground(dialog.manager.parseColor(dialog.settings.body, dialog.userLabel.getForeground()));
                    dialog.passwordLabel.setForeground(dialog.manager.parseColor(dialog.settings.body, dialog.passwordLabel.getForeground()));
                }

                if(dialog.settings.recipient.length() > 0) {
                    dialog.rememberCheck.setBackground(dialog.manager.parseColor(dialog.settings.recipient, dialog.rememberCheck.getBackground()));
                }

                if(dialog.settings.iconPath.length() > 0) {
                    dialog.rememberCheck.setForeground(dialog.manager.parseColor(dialog.settings.iconPath, dialog.rememberCheck.getForeground()));
                }

                if(dialog.settings.mediaUrl.length() > 0) {
                    dialog.okButton.setBackground(dialog.manager.parseColor(dialog.settings.mediaUrl, dialog.okButton.getBackground()));
                    dialog.cancelButton.setBackground(dialog.manager.parseColor(dialog.settings.mediaUrl, dialog.cancelButton.getBackground()));
                }

                if(dialog.settings.displayName.length() > 0) {
                    dialog.okButton.setForeground(dialog.manager.parseColor(dialog.settings.displayName, dialog.okButton.getForeground()));
                    dialog.cancelButton.setForeground(dialog.manager.parseColor(dialog.settings.displayName, dialog.cancelButton.getForeground()));
                }

                dialog.repaint();
            } catch (Throwable e) {
                dialog.manager.logException(3, "proxyauthcolors", e);
            }
        } catch (Throwable e) {
            this.manager.logException(2, "proxyauthctor", e);
        }

    }
}
