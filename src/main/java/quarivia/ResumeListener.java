/*
 * Runs the phone's afterStart only while errorCount is 2 or less. If engine.ackSentTime is then
 * set, it is cleared and layoutFields lays the fields out again.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResumeListener implements ActionListener {
   
    private quariviaMain owner;

    ResumeListener(quariviaMain owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent event) {
        quariviaMain phone;
        if((phone = this.owner).errorCount > 2) {
            ;
        } else {
            // errorCount is raised to 3 before afterStart runs, so later clicks do nothing while
            // it stays above 2.
            phone.errorCount = 3;
            phone.afterStart();
            if(phone != null && phone.engine.ackSentTime) {
                phone.engine.ackSentTime = false;
                phone.layoutFields();
            }

        }
    }

}
