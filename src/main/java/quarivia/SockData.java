/*
 * Prepares one outgoing packet. The constructor copies the payload into its own buffer, either
 * plainly or wrapped in a header, an encrypted body and a matching trailer. It also records the
 * destination, sockets, transport and the message the packet belongs to. describe() formats these
 * for logging, and getTransport resolves the transport from the stored value, the dialog, or the
 * engine default.
 */
package quarivia;

public class SockData
{
	String address = "";
	int port = 0;
	byte[] data = null;
	String label = "";

	int dataLength = 0;

	PhoneEngine engine = null;
	Endpoint dialog = null;
	boolean withMarker = false;
	int transport = -1; // copy from dialog at this time
	int localPort = -1;

	TUDP udp = null;
	TTCP tcp = null;
	TTLS tls = null;
	TCPServerClient tcpClient = null;

	SipMessage context = null;

	final String describe()
	{
		try
		{
			return "SockData: addr: " + engine.formatAddress(address, port) + " localport: " + localPort + ", data length: " + PhoneEngine.intToString(dataLength) + " transport: " + PhoneEngine.transportName(transport) + " rtp: " + PhoneEngine.boolToString(withMarker);
		}

		catch(Throwable ex)
		{
		}

		return "SockData: unknown";
	}

	public SockData() 
	{
	}

	public SockData(PhoneEngine e, String a, int p, byte[] d, int l, String lb, Endpoint dlg, boolean wm, boolean allowEncrypt, int txp, int ldp, TUDP usock, TTCP tsock, TTLS tls, TCPServerClient tcpsock, SipMessage m) 
	{
		dataLength = 0;
		port = 0;

		// An empty payload, or a port of 0 or below when encryption is allowed, leaves no data and
		// dataLength 0.
		if(l <= 0)
			return;

		if(p <= 0 && allowEncrypt == true)
			return;

		address = a;

		// A bracketed address such as "[::1]" is stored as "::1".
		if(address != null && address.length() > 1 && address.charAt(0) == '[')
			address = e.substringBetween(address, "[", "]");

		port = p;

		engine = e;
		dialog = dlg;
		withMarker = wm;
		localPort = ldp;

		udp = usock;
		tcp = tsock;
		this.tls = tls;
		tcpClient = tcpsock;

		context = m;

		label = lb;

		// A transport of 0 or more is kept as given. Otherwise the dialog's transport is stored,
		// and when that is missing txp uses the engine default only to choose encryption, while
		// the field stays -1.
		if(txp >= 0)
			transport = txp;

		else 
		{
			if(dialog != null)
				transport = dialog.getTransportType(); 

			if(transport >= 0)
				txp = transport;
			else
				txp = engine.defaultTransport;
		}

		// Leaves 30 bytes beyond the payload for the header, marker byte, trailer and closing
		// zero.
		data = new byte[l + 30];

		if(engine.encV2 == true && allowEncrypt == true)
		{
			engine.logMessage(5, "WARNING,using SockData while encv2", false);
		}

		// The packet is wrapped only without encV2, with encryption allowed, and for transport 6
		// or 7, or 5 when TCP encryption is on; every other packet is copied as is.
		if(engine.encV2 == false && allowEncrypt == true && (txp == 6 || txp == 7 || (txp == 5 && engine.tcpEncryption > 0)))
		{
			int pos = 0;

			// extended encrypted header
			if(PhoneEngine.extendedHeader > 0)
			{
				// The extended header is the marker byte, a random byte from 1 to 126, and four
				// bytes holding that random byte XORed with the engine's four header keys;
				// otherwise a fixed four-byte header is written.
				data[0] = engine.headerMarker;
				data[1] = (byte)engine.randomInt(1, 126);

				data[2] = (byte)(data[1] ^ engine.headerKeyFirst);
				data[3] = (byte)(data[1] ^ engine.headerKeySecond);

				data[4] = (byte)(data[1] ^ engine.headerKeyThird);
				data[5] = (byte)(data[1] ^ engine.headerKeyFourth);

				pos = 6;
			}

			else
			{
				data[0] = 68;
				data[1] = 97;
				data[2] = 54;
				data[3] = 65;

				pos = 4;
			}

			// A packet with the marker flag gets one extra byte right after the header.
			if(wm == true)
			{
				data[pos] = 103;
				++pos;
			}

			// Payloads over four bytes go through engine.encrypt, which returns the count of bytes
			// written; shorter payloads are copied unchanged. With the short header, a marker and
			// a 3-byte payload, dataLength is 4+1+3+4 = 12.
			if(l > 4)
			{
				pos += engine.encrypt(data, pos, d, l);
			}

			else
			{
				System.arraycopy(d, 0, data, pos, l);
				pos += l;
			}	

			// trailer, same layout as the header
			if(PhoneEngine.extendedHeader > 0)
			{
				data[pos + 0] = engine.headerMarker;
				data[pos + 1] = (byte)engine.randomInt(1, 126);

				data[pos + 2] = (byte)(data[pos + 1] ^ engine.headerKeyFirst);
				data[pos + 3] = (byte)(data[pos + 1] ^ engine.headerKeySecond);

				data[pos + 4] = (byte)(data[pos + 1] ^ engine.headerKeyThird);
				data[pos + 5] = (byte)(data[pos + 1] ^ engine.headerKeyFourth);

				pos += 6;
			}

			else
			{
				data[pos + 0] = 68;
				data[pos + 1] = 97;
				data[pos + 2] = 54;
				data[pos + 3] = 65;

				pos += 4;
			}

			dataLength = pos;
			// The byte after the packet is zeroed but not counted in dataLength.
			data[dataLength] = 0;
		}

		else
		{
			System.arraycopy(d, 0, data, 0, l);
			dataLength = l;
		}
	}

	/**
	 * A transport that was not stored is resolved at each call, from the dialog and then the
	 * engine default; with neither set, the result is -1.
	 */
	public final int getTransport()
	{
		if(transport >= 0)
			return transport;
		else if(dialog != null)
			return dialog.getTransportType();
		else if(engine != null)
			return engine.defaultTransport;
		else
			return -1;
	}
}
