package quarivia;

/**
 * DNS resolver thread.<br>
 */
public class DNSThread extends Thread
{

	private PhoneEngine app = null;
	private String host = "";
	
	
	/**
	 * Creates the resolver thread.
	 */
	public DNSThread(PhoneEngine app, String host)
	{
		setName("DNS");
		this.app = app;
		this.host = host;
	}
	
	
	@Override
	public void run()
	{
		try
		{
			app.enterThread("DNS");
			// Depth is raised after enterThread and lowered after the inner catch, so a failed
			// resolve still restores it.
			app.threadDepth = app.threadDepth + 1;
			
			try
			{
				app.resolveHost(host, false, true, -7);
			}
			catch (final Throwable t)
			{
				app.log(2, "DNSThread", t);
			}
			
			app.threadDepth = app.threadDepth - 1;		
		}
		catch (final Throwable t)
		{
			PhoneEngine.fatalLog("FATALCATCH: g4v43wrfcw");
		}
	}


}
