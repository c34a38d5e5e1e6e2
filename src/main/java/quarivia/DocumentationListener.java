/*
 * Opens the documentation in a browser, trying a PDF address first and an HTML index second.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Documentation
final class DocumentationListener implements ActionListener {

    private quariviaMain phone;

    DocumentationListener(quariviaMain p) {
        phone = p;
    }

    public final void actionPerformed(ActionEvent e) {
        quariviaMain p = phone;

        if(p.openUrl("https://www.phonevendor.example/Portals/0/Files/Quarivia_Documentation.pdf")) {
        }
        else if(p.openUrl("https://www.phonevendor.example/Portals/0/Files/QuariviaDoc/index.html")) {
        }
        else {
            // When openUrl returns false for both, the PDF address is shown as text so the user
            // can open it by hand.
            p.showMessage(true, "https://www.phonevendor.example/Portals/0/Files/Quarivia_Documentation.pdf");
        }
    }
}
