/*
 * Holds the handles and per-run bookkeeping for one external process: the Process, readers for its
 * standard output and error, and strings and counters for the last and pending lines, read state
 * and exit code.
 */
package quarivia;

import java.io.BufferedReader;

final class ExternalProcessState {
    public Process proc = null;

    public BufferedReader stdout = null;

    public BufferedReader stderr = null;

    int state = 0;

    boolean started = false;

    String lastLine = "";

    String lastError = "";

    String pendingOutput = "";

    String pendingError = "";

    String pendingInput = "";

    int readState = -2;

    int lineCount = 0;

    int exitCode = -1;

    /**
     * Clears the per-run fields. proc, the readers and state keep their values.
     */
    final void reset() {
        this.started = false;
        this.lastLine = "";
        this.readState = -2;
        this.lineCount = 0;
        this.exitCode = -1;
        this.lastError = "";
        this.pendingOutput = "";
        this.pendingError = "";
        this.pendingInput = "";
    }
}
