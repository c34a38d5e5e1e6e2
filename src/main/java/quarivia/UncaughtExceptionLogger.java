package quarivia;

/**
 * Internal helper class for logging the uncaught exceptions.<br>
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler 
{
	private static boolean installed = true;
	
	
	/**
	 * Each part is gathered in its own try, so one failing lookup still leaves the others in the
	 * report, and the handler never throws.
	 */
	public void uncaughtException(Thread t, Throwable e) 
	{
		try 
		{
			String s0 = "";
			String s1 = "";
			String s2 = "";
			
			try
			{
				if (e != null) s0 = e.getMessage();
			}
			catch (final Throwable t1) {}

			try
			{
				if (e != null) s1 = PhoneEngine.stackTraceText(e);
			}
			catch (final Throwable t1) {}
			
			try
			{ 
				s2 = " \r\nthread: " + Thread.currentThread().getName().toLowerCase() + " " + 
						 PhoneEngine.formatThreadId(Thread.currentThread().getId()); 
			} 
			catch (final Throwable t1) {}
			
			if (s0 == null) s0 = "NIL";
			if (s2 == null) s2 = "NIL";
			
			s0 = "gexcept " + s0;
			s0 = s0 + " gl: " + PhoneEngine.formatValue(PhoneEngine.glVersion);
			s0 = s0 + " " + s1;
			s0 = s0 + " " + s2;
			
			PhoneEngine.logLine(s0);
			PhoneEngine.fatalLog(s0);
		} 
		catch (final Throwable t1) {}
	}

	
	public static void install()
	{
		
		try
		{
			// Level zero installs nothing. A negative level installs only when some log output is
			// enabled.
			if (PhoneEngine.debugLevel == 0)
			{
				return;
			}
			
			if (PhoneEngine.debugLevel < 0)
			{
				final boolean trc = PhoneEngine.traceEnabled;
				
				if (!PhoneEngine.logEnabled && 
					 !PhoneEngine.fileLogEnabled &&
					 !PhoneEngine.consoleLogEnabled &&
					 !PhoneEngine.crashLogEnabled) return;
			}
			
			if (PhoneEngine.uncaughtHandler == null)
			{
				PhoneEngine.uncaughtHandler = new UncaughtExceptionLogger();
			}
			Thread.setDefaultUncaughtExceptionHandler(PhoneEngine.uncaughtHandler);
			
			// The AWT property is set only once per process, while the default handler is
			// reapplied on every call.
			if (installed)
			{
				installed = false;
				PhoneEngine.setSystemProperty("sun.awt.exception.handler", UncaughtExceptionLogger.class.getName());
			}
		}
		catch (final Throwable t1) {}
	}

	
}
