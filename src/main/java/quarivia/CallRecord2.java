/*
 * Holds one call-history entry as fourteen fields and converts it to and from a single
 * tab-separated line. parseLine fills the fields in order as each tab is met. toLine writes them
 * back in the same order with a tab after every field, including the last, so a line it produces
 * parses back to the same values. syncState stamps the owning PhoneEngine's lastSync with the
 * current time.
 */
package quarivia;

public final class CallRecord2 {
    /**
     * Only timestamp has a non-empty default, so a record whose first field was never parsed still
     * shows "Unknown".
     */
    public String timestamp = "Unknown";
    public String type = "";
    public String number = "";
    public String name = "";
    public String duration = "";
    public String status = "";
    public String direction = "";
    public String account = "";
    private String  code = "";
    private String reason = "";
    private String extra = "";
    public String uri = "";
    private String  note = "";
    private int priority = 0;
    /**
     * Owning engine; when it is null, syncState does nothing.
     */
    private PhoneEngine phone = null;
  //-------------------------------------------------------------------
  public CallRecord2 (PhoneEngine aPhone) {
    phone = aPhone;
  }
  //-------------------------------------------------------------------
  public final boolean parseLine (String aLine) {
    // Lines shorter than three characters are rejected and leave every field untouched.
    if (aLine.length () < 3) return false;
    boolean result = false;
    StringBuilder buffer = new StringBuilder ();
    int c = 0;
    // A field is stored only when the tab that ends it is reached, and text after the final tab is
    // discarded. Example: "t\tin\t555" sets timestamp and type but returns false, because number
    // never gets a closing tab.
    for (int i = 0; i < aLine.length (); ++i) {
      if (aLine.charAt (i) == '\t') {
        c++;
        // A fifteenth tab stops parsing, and by then the result is already true because the number
        // field was passed.
        if (c > 14) return result;
        switch (c) {
          case   1: timestamp = buffer.toString (); break;
          case   2: type      = buffer.toString (); break;
          case   3: number    = buffer.toString ();
                    // Success depends only on reaching the third tab; later fields are optional
                    // and keep their previous values if the line ends early.
                    result    = true;               break;
          case   4: name      = buffer.toString (); break;
          case   5: duration  = buffer.toString (); break;
          case   6: status    = buffer.toString (); break;
          case   7: direction = buffer.toString (); break;
          case   8: account = buffer.toString (); break;
          case   9: code = buffer.toString (); break;
          case  10: reason = buffer.toString (); break;
          case  11: extra = buffer.toString (); break;
          case  12: uri = buffer.toString (); break;
          case  13: note = buffer.toString (); break;
          // Priority is the only non-string field and is converted through
          // PhoneEngine.parseNumber.
          case  14: priority = PhoneEngine.parseNumber (buffer.toString ()); break;
          default:
        }
        // Clearing the buffer starts the next field empty, so two adjacent tabs yield an empty
        // string.
        buffer.setLength (0);
      } else buffer.append (aLine.charAt (i));
    }
    return result;
  }
  //-------------------------------------------------------------------------
  public final String toLine () {
    StringBuilder buffer = new StringBuilder ();
    buffer.append (timestamp); buffer.append ('\t');
    buffer.append (type);      buffer.append ('\t');
    buffer.append (number);    buffer.append ('\t');
    buffer.append (name);      buffer.append ('\t');
    buffer.append (duration);  buffer.append ('\t');
    buffer.append (status);    buffer.append ('\t');
    buffer.append (direction); buffer.append ('\t');
    buffer.append (account);   buffer.append ('\t');
    buffer.append (code);      buffer.append ('\t');
    buffer.append (reason);    buffer.append ('\t');
    buffer.append (extra);     buffer.append ('\t');
    buffer.append (uri);       buffer.append ('\t');
    buffer.append (note);      buffer.append ('\t');
    buffer.append (PhoneEngine.numberToString (priority));
    // This trailing tab closes the priority field so that parseLine stores it on the way back in.
    buffer.append ('\t');
    return buffer.toString ();
  }
  //-------------------------------------------------------------------
  final void syncState () {
    if (phone != null) phone.lastSync = PhoneEngine.nowMillis ();
  }
}
