/*
 * Carries one audio payload with its length, origin port and address, the endpoint it belongs to
 * and status flags, and renders itself as one line for logs.
 */
package quarivia;

public class AudioPacket {
    public Endpoint packet = null;
    public int length = 0;
    public boolean dropped = false;
    public boolean rtp = true;
    public boolean ignored = false;
    public boolean silent = false;
    public int port = 0;
    public String address = null;
    public byte[] data = null;

    /**
     * Builds "AudioData: len: N", then " rtp" when that flag is set, then address:port (or the
     * port alone when the address is empty) for a positive port, then ", ignored", then ", ep: "
     * with the endpoint's callId. dropped and silent are never shown.
     */
    public final String describe() {
        String buffer = new StringBuilder("AudioData: len: ").append(PhoneEngine.formatNumber(this.length)).toString();
        if (this.rtp) {
            buffer = new StringBuilder().append(buffer).append(" rtp").toString();
        }
        if (this.port > 0) {
            if (this.address != null && this.address.length() > 0) {
                buffer = new StringBuilder().append(buffer).append(", addr: ").append(this.address).append(":").append(PhoneEngine.formatNumber(this.port)).toString();
            } else {
                buffer = new StringBuilder().append(buffer).append(", port: ").append(PhoneEngine.formatNumber(this.port)).toString();
            }
        }
        if (this.ignored) {
            buffer = new StringBuilder().append(buffer).append(", ignored").toString();
        }
        if (this.packet != null) {
            buffer = new StringBuilder().append(buffer).append(", ep: ").append(this.packet.callId).toString();
        }
        return buffer;
    }
}
