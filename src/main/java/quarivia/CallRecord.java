/*
 * Mutable per-call record whose public fields start as empty strings, -1 indexes, a null peer and
 * active set to true.
 */
package quarivia;

public class CallRecord {
   
    public int slot = -1;
    public int sessionIndex = -1;
    public boolean active = true;
    public Endpoint peer = null;
    public String displayName = "";
    public String uri = "";
    public String host = "";
    public String status = "";
    public String reason = "";
    public long startTime = 0L;

    CallRecord() {
        // The start time is taken when the record is built, not when it is filled in.
        this.startTime = PhoneEngine.nowMillis();
    }

}
