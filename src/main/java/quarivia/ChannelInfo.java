/*
 * Holds the state of one media channel: its socket, owning endpoint, remote ports, buffers and
 * traffic counters, which describe() renders as one log line.
 */
package quarivia;

final class ChannelInfo 
{
	public int index = -1;
	public TUDP socket = null;
	Endpoint owner = null;
	public int remotePort = -1;
	public int remoteRtcpPort = -1;
	public String label = "";
	byte[] sendBuffer = null;
	byte[] receiveBuffer = null;
	byte[] content = null;
	int bufferOffset = 0;
	int bufferLength = 0;
	int sentCount = 0;
	int receivedCount = 0;
	long lastReceiveTime = 0;

	public ChannelInfo()
	{
	}

	final String describe()
	{
		// A channel that has never received shows lastrecv 0, otherwise the ticks since the last
		// receive; a missing socket prints local port 0.
		return "idx: " + PhoneEngine.formatInt(index) + ", label: " + label + ", local: " + PhoneEngine.formatInt(socket == null ? 0 : socket.localport) + ", remote: " + PhoneEngine.formatInt(remotePort) + "/" + PhoneEngine.formatInt(remoteRtcpPort) + ", sent: " + PhoneEngine.formatInt(sentCount) + ", recv: " + PhoneEngine.formatInt(receivedCount) + ", lastrecv: " + PhoneEngine.formatLong((lastReceiveTime == 0) ? 0 : PhoneEngine.tickCount() - lastReceiveTime);
	}
}
