/*
 * OK handler for the proxy dialog. It records the don't-ask choice and copies the remember flag,
 * username and password into the engine. It then publishes the credentials as JVM proxy properties
 * for both HTTP and SOCKS, sets the owner's maxRetries to 3, stamps bytesSent2 with the current
 * time and hides the dialog.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyAuthOkListener implements ActionListener {
   
    private ProxyAuthDialog dialog;

    ProxyAuthOkListener(ProxyAuthDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent event) {
        ProxyAuthDialog dialog = this.dialog;

        try {
            if(dialog.dontAskCheck.isSelected()) {
                // Any level of 2 or less fails the dialog's >2 test, so -5 keeps the don't-ask box
                // hidden from then on.
                dialog.manager.proxyAuthPromptLevel = -5;
            }

            dialog.manager.rememberProxyPassword = dialog.rememberCheck.isSelected();
            dialog.manager.proxyUsername = dialog.usernameField.getText();
            dialog.manager.proxyPassword = dialog.passwordField.getText();

            // Failures here are caught separately, so the credentials stay stored on the engine
            // and the dialog still closes.
            try {
                PhoneEngine.setSystemProperty("http.proxyUser", dialog.manager.proxyUsername);
                PhoneEngine.setSystemProperty("http.proxyPassword", dialog.manager.proxyPassword);
                PhoneEngine.setSystemProperty("java.net.socks.username", dialog.manager.proxyUsername);
                PhoneEngine.setSystemProperty("java.net.socks.password", dialog.manager.proxyPassword);
            } catch (Throwable e) {
                dialog.manager.logException(2, "proxyuserset", e);
            }

            // Cancel sets maxRetries to 4 instead, so this value is how the owner can tell the two
            // outcomes apart.
            dialog.settings.maxRetries = 3;
            dialog.settings.bytesSent2 = PhoneEngine.nowMillis();
            dialog.setVisible(false);
        } catch (Throwable e) {
            dialog.manager.logException(2, "proxyauthuisave", e);
        }
    }

}
