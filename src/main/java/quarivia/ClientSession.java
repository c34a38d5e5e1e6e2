/*
 * Tracks one client's sockets and activity timestamps so the engine can tell whether the session
 * is still alive, needs a keep-alive, or has stalled. isActive, needsKeepAlive and isStalled all
 * compare tickCount() with these fields, and isStalled builds on needsKeepAlive. terminate() sets
 * the terminated flag, after which isActive and needsKeepAlive return false, and shuts down the
 * sockets.
 */
package quarivia;

public final class ClientSession
{
	public String host = "";
	public int port = 0;

	TUDP rtpSocket = null;
	TUDP rtcpSocket = null;
	TUDP audioSocket = null;
	TUDP videoSocket = null;
	TUDP sharedSocket = null;
	TUDP extraSocket = null;

	public String remoteAddress = "";
	public int remotePort = 0;
	public int state = 0;
	public int sentPackets = 0;
	public int receivedPackets = 0;

	long startTime = 0;
	long lastRequestTime = 0;
	long lastResponseTime = 0;
	public long lastActivity = 0;
	public long lastKeepAlive = 0;
	public long lastSent = 0;
	public long lastReceived = 0;
	public long lastPing = 0;

	private long createdAt = 0;

	private PhoneEngine engine = null;
	private long timeout = 130000;

	boolean paused = false;
	private boolean terminated = false;

	Endpoint dialog = null;

	public long bytesIn = 0;
	public long bytesOut = 0;

	public ClientSession(PhoneEngine e)
	{
		createdAt = PhoneEngine.tickCount();

		engine = e;

		// timeout is the larger of 130000 and the engine's timeout setting plus 10000; for
		// example, a setting of 150000 gives 160000.
		if(engine.getTimeoutSetting() + 10000 > timeout)
			timeout = engine.getTimeoutSetting() + 10000;
	}

	final String describe()
	{
		return "client: " + engine.formatAddress(remoteAddress, remotePort) + " " + host + " " + PhoneEngine.longToString((PhoneEngine.tickCount() - lastActivity)/1000);
	}

	/**
	 * Active means neither terminated nor paused, and at least one of lastActivity, lastKeepAlive,
	 * lastPing or createdAt is within timeout; a zero timestamp counts as never set.
	 */
	final boolean isActive()
	{
		if(terminated == true)
			return false;

		if(paused)
			return false;

		if(lastActivity != 0 && PhoneEngine.tickCount() - lastActivity < timeout)
			return true;

		if(lastKeepAlive != 0 && PhoneEngine.tickCount() - lastKeepAlive < timeout)
			return true;

		if(lastPing != 0 && PhoneEngine.tickCount() - lastPing < timeout)
			return true;

		if(createdAt != 0 && PhoneEngine.tickCount() - createdAt < timeout)
			return true;

		return false;
	}

	/**
	 * Nothing sent yet means nothing to keep alive. If nothing came back after the last send, a
	 * keep-alive is wanted while that send is under 120000 ticks old, a ping under 120000, or a
	 * keep-alive under 60000. Otherwise only a ping newer than the last receive and under 5000
	 * ticks old triggers one.
	 */
	final boolean needsKeepAlive()
	{
		if(lastSent == 0)
			return false;

		if(terminated == true)
			return false;

		// nothing received since the last send
		if(lastReceived == 0 || lastReceived < lastSent)
		{
			if(PhoneEngine.tickCount() - lastSent < 120000)
				return true;

			else if(lastPing != 0 && PhoneEngine.tickCount() - lastPing < 120000)
				return true;

			else if(lastKeepAlive != 0 && PhoneEngine.tickCount() - lastKeepAlive < 60000)
				return true;
		}

		else if(lastPing != 0 && lastPing > lastReceived && PhoneEngine.tickCount() - lastPing < 5000)
			return true;

		return false;
	}

	/**
	 * Stalled requires an RTP socket, a pending keep-alive, and a ping within the last 5000 ticks.
	 */
	final boolean isStalled()
	{
		if(rtpSocket == null)
			return false;

		if(needsKeepAlive() == false)
			return false;

		if(lastPing != 0 && PhoneEngine.tickCount() - lastPing < 5000)
			return true;

		return false;
	}

	final void terminate() 
	{
		try
		{
			// Set before any socket call so the session reads as inactive even if a Terminate
			// throws.
			terminated = true;

			if(rtpSocket != null)
				rtpSocket.Terminate();

			if(rtcpSocket != null)
				rtcpSocket.Terminate();

			if(audioSocket != null)
				audioSocket.Terminate();

			if(videoSocket != null)
				videoSocket.Terminate();

			if(sharedSocket != null)
				sharedSocket.Terminate();

			if(extraSocket != null)
				extraSocket.Terminate();

			// Cleared only after every Terminate call succeeds; if one throws, the remaining
			// references stay set and the error is logged.
			rtpSocket = null;
			rtcpSocket = null;
			audioSocket = null;
			videoSocket = null;
			sharedSocket = null;
			extraSocket = null;
		}

		catch(Throwable ex)
		{
			engine.logError(3, "portmap.Destroy", ex);
		}			
	}
}
