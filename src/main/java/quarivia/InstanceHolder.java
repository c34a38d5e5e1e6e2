package quarivia;

//
// tracks the most recently created instance
//
public final class InstanceHolder
{
	private static InstanceHolder current = null;
	private static InstanceHolder latest = null;

	//
	// constructor
	//
	public InstanceHolder()
	{
		if(PhoneEngine.destroyPrevious == true)
		{
			if(latest != null && latest != null)
			{
				try
				{
					// drop the previous instance
					latest = null;
				}

				catch(Throwable ex)
				{
				}
			}
		}

		// The newest instance always becomes both current and latest.
		current = this;
		latest = this;

		// A new instance clears the engine's stopped flag.
		PhoneEngine.instanceStopped = false;
	}

	//
	// normal release by a named instance
	//
	public final void release()
	{
		try
		{
			// Only clears the slots that still point to this instance, so releasing an older
			// instance leaves a newer one registered.
			if(this == current)
				current = null;

			if(this == latest)
				latest = null;
		}

		catch(Throwable ex)
		{
		}
	}
}
