package quarivia;

/**
 * Every callback has an empty body; subclasses override only what they need.
 */
public class SIPMediaListener
{

  /**
   * Media notification
   *
   * @param msdata SIPNotification.Media
   */
  public void onMedia(SIPNotification.Media msdata)
  {
  }

}
