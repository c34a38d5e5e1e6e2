/*
 * Checked exception type carrying no message, cause or other data.
 */
package app.codec;

public final class CodecException extends Exception {
    public CodecException() {
    }
}
