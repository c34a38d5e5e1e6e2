/*
 * Holds a byte buffer and a length. The no-argument form starts with a null buffer and a length of
 * -1.
 */
package quarivia;

public final class AudioFrame {
  
    byte[] data = null;
    int length = -1;

    public AudioFrame() {
    }

    public AudioFrame(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

}
