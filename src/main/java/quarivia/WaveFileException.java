/*
 * Throwable carrying a wave-file error message; given an engine with log level 3 or more, it also
 * logs the message as a warning, null as empty.
 */
package quarivia;

final class WaveFileException extends Throwable {
    public WaveFileException(PhoneEngine core, String message) {
        super(message);
        if (core != null && core.logLevel >= 3) {
            if (message == null)
                message = "";
            core.log(3, "WARNING, wave file X2: " + message, false);
        }
    }
}
