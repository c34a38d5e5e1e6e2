package quarivia;

/**
 * Plain mutable holder whose package-private fields are read and written directly.
 */
public final class ConnectionState
{
	int status = 0;
	String label = "";
	int count = 0;
	Endpoint profile = null;
	
	public ConnectionState()
	{
		status = 0;
		label = "";
		count = 0;
		profile = null;
	}
}
