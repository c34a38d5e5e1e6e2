/*
 * Thread that names itself and then sleeps in one-second steps forever, doing no other work; only
 * an interrupt or error ends it, and that is logged with a stack trace.
 */
package quarivia;

public class daemonthread extends Thread {
    public daemonthread() {
    }

    @Override
    public void run() {
        try {
            setName("daemonthread");
            for (;;) {
                Thread.currentThread();
                Thread.sleep(1000L);
            }
        } catch (Throwable e) {
            try {
                PhoneEngine.logLine("ERROR, daemon thread exception " + e.getMessage());
                e.printStackTrace();
            } catch (Throwable ignored) {
            }
            return;
        }
    }
}
