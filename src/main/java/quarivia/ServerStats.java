/*
 * Holds the state, settings and connection counters of one server entry, numbers each instance
 * from a static counter, and saves three of the counters under setting keys built from the server
 * name. getServerName, isFinal and isFinalType interpret the numeric server type.
 */
package quarivia;

// state and connection stats of a single server
public class ServerStats 
{
	boolean enabled = false;
	int serverType = 0;
	int state = -3;
	String name = "";
	byte[] addressBytes = null;
	int lastError = -1;
	int lastStatus = -1;
	int retryDelay = -1;
	int timeoutMs = -1;
	String label = "";
	int tryCount = 0;
	int failCount = 0;
	int connectCount = 0;
	int workingCount = 0;
	
	int preferredPort = -1;
	int backupPort = -1;
	
	private PhoneEngine engine = null;
	private static int instanceCount = 0;
	int instanceId = 0;
	
	public ServerStats(PhoneEngine e)
	{
		engine = e;
		++instanceCount;
		instanceId = instanceCount;
	}
	
	final void loadStats(boolean ipv6)
	{
		// For name "main" a key reads "encv2_srv_main_stat_trycount", and the ipv6 variant adds an
		// underscore: "encv2_srv_main__stat_trycount". The current field values are passed as
		// fallbacks.
		String pref = "encv2_srv_" + name + "_";
		
		if(ipv6)
			pref += "_";
		
		tryCount = engine.getIntSetting(pref + "stat_trycount", tryCount);
		connectCount = engine.getIntSetting(pref + "stat_connect", connectCount);
		workingCount = engine.getIntSetting(pref + "stat_working", workingCount);
	}
	
	final void saveStats()
	{
		// The same counters are written under both the IPv4 and the IPv6 keys.
		writeStats(false);
		writeStats(true);
	}
	
	private void writeStats(boolean ipv6)
	{
		String pref = "encv2_srv_" + name + "_";
		
		if(ipv6)
			pref += "_";
		
		engine.setIntSetting(pref + "stat_trycount" , tryCount);
		engine.setIntSetting(pref + "stat_connect", connectCount);
		engine.setIntSetting(pref + "stat_working", workingCount);
	}
	
	final String getServerName(int st)
	{
		// An argument of 0 or less, or 8 or more, is replaced by this entry's serverType, so
		// getServerName(0) names the entry's own type.
		if(st <= 0 || st >= 8)
			st = serverType;
		
		switch(st)
		{
		case 0:
			return "SRV_UNKNOWN";
		case 1:
			return "SRV_MAIN_FIN";
		case 2:
			return "SRV_BACKUP_FIN";
		case 3:
			return "SRV_MAIN";
		case 4:
			return "SRV_ALTIP";
		case 5:
			return "SRV_BACKUP";
		case 6:
			return "SRV_JPROXY_BUILTIN";
		case 7:
			return "SRV_JPROXY_DYNAMIC";
		case 8:
			return "SRV_MAX";
		default:
			return "SRV_INVALID";
		}
	}
	
	final boolean isFinal()
	{
		if(serverType == 1 || serverType == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Types 1 and 2 count as final; isFinal applies the same test to serverType.
	 */
	static boolean isFinalType(int st)
	{
		if(st == 1 || st == 2)
			return true;
		else
			return false;
	}
} /* ServerStats */
