/*
 * Any typed key calls openUrl with engine.rewriteHistory once engine.ackBranch reaches 2, the same
 * rule MouseHandler uses for clicks.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ReloadOnKeyAdapter extends KeyAdapter {
   
    private quariviaMain owner;

    ReloadOnKeyAdapter(quariviaMain owner) {
        this.owner = owner;
    }

    public final void keyTyped(KeyEvent event) {
        quariviaMain phone = this.owner;

        try {
            if(phone.engine.ackBranch < 2) {
                return;
            }

            phone.openUrl(phone.engine.rewriteHistory);
        } catch (Throwable e) {
            ;
        }

    }

}
