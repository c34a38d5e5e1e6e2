/*
 * Thread that, when run, raises the phone's module status to at least 8, sets exit state 2 and
 * stops the phone.
 */
package quarivia;

public class ShutdownHook
        extends Thread
{

  private quariviaMain phone = null;

  public ShutdownHook(quariviaMain phone)
  {
    this.phone = phone;
  }

  public void run()
  {
    try
    {
      PhoneEngine.onThreadStart("ShutDownHook");
      this.setName("ShutDownHook");

      if (phone.moduleStatus < 8)
      {
        phone.setModuleStatus(8, 40);
      }
      quariviaMain.exitState = 2;
      phone.doStop(1);
    }

    catch (Throwable t)
    {
    }
  }
}
