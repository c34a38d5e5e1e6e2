/*
 * Answers RTSP requests for video playback, whether they arrive as UDP packets or on a TCP
 * connection of the RTSP server. Both handlePacket overloads turn the bytes into a string and call
 * processRequest. processRequest first runs parseParams, which stores the method, CSeq, session id
 * and client port in fields, then builds the reply for that method and passes it to send. The
 * fields carry over between requests on the same handler, so a session id created by SETUP appears
 * in later PLAY and TEARDOWN replies.
 */
package quarivia;

public final class RtspHandler
{
	private PhoneEngine engine = null;

	private Endpoint dialog = null;
	private TUDP udp = null;
	private String method = "";
	private String cseq = "";
	private int clientPort = 0;
	private String transportParams = "";
	private String sessionId = "";
	private TCPServerClient client = null;

	//
	// constructor
	//
	public RtspHandler(PhoneEngine e, Endpoint d) 
	{
		engine = e;
		dialog = d;
	}

	//
	// send a response over the rtsp tcp connection
	//
	private boolean send(String data)
	{
		// Replies first on the connection the request came in on; if there is none, it is
		// disconnected, or its Send fails, the text goes through engine.rtspServer's Send instead.
		// Exceptions are logged and return false.
		try
		{
			engine.log(5, "EVENT,rtsp send: " + data);

			// the connection the request came on, and the server it belongs to
			TCPServerClient clRtsp = client;

			if(clRtsp != null && clRtsp.IsConnected() == true && clRtsp.Send(data) == true)
				return true;

			TCPServer srvRtsp = engine.rtspServer;

			return srvRtsp.Send(data);
		}

		catch(Throwable ex)
		{
			engine.logException(4, "(RTSPServer) send", ex);
		}

		return false;
	}

	//
	// handle incoming rtsp command
	//
	final boolean handlePacket(TUDP t, byte[] data, int size)
	{
		// An empty packet or a null socket is rejected before parsing; a socket with an endpoint
		// replaces the dialog used for the SDP on DESCRIBE.
		if(size <= 0)
			return false;

		udp = t;

		if(udp == null)
			return false;

		if(udp.endpoint != null)
			dialog = udp.endpoint;

		String sData = PhoneEngine.bytesToString(data, 0, size);

		return processRequest(sData);
	}

	//
	// handle an rtsp request that came on a tcp connection of the rtspvideo server
	//
	final boolean handlePacket(TCPServerClient c, byte[] data, int size)
	{
		if(size <= 0 || c == null)
			return false;

		// Stored so send() replies on this same connection.
		client = c;

		// the stream goes to the address the client connected from
		engine.getMediaChannel(108).clientHost = c.remoteAddress;

		// parseParams leaves method set to this request's method, so the teardown check after this
		// call sees the current request.
		boolean ok = processRequest(PhoneEngine.bytesToString(data, 0, size));

		// after TEARDOWN nothing more is sent to the client's port
		if(method.equals("teardown"))
			engine.getMediaChannel(109).remotePort = -1;

		return ok;
	}

	//
	// parse request
	//
	private boolean parseParams(String sData)
	{
		try
		{
			// Cleared first so that an unrecognized request leaves method empty, and
			// processRequest answers it with a plain 200 OK.
			method = "";

			if(sData == null || sData.length() <= 0)
				return false;

			String sLwr = sData.toLowerCase(PhoneEngine.locale);

			// Matching uses the lower-cased text; each method name must open the request and be
			// followed by a space. A message starting with "rtsp" is a response, marked "answer",
			// and is not replied to.
			if(sLwr.indexOf("options ") == 0)
				method = "options";
			else if(sLwr.indexOf("describe ") == 0)
				method = "describe";
			else if(sLwr.indexOf("setup ") == 0)
				method = "setup";
			else if(sLwr.indexOf("play ") == 0)
				method = "play";
			else if(sLwr.indexOf("get_parameter ") == 0)
				method = "get_parameter";
			else if(sLwr.indexOf("set_parameter ") == 0)
				method = "set_parameter";
			else if(sLwr.indexOf("teardown ") == 0)
				method = "teardown";
			else if(sLwr.indexOf("redirect ") == 0)
				method = "redirect";
			else if(sLwr.indexOf("pause ") == 0)
				method = "pause";
			else if(sLwr.indexOf("record ") == 0)
				method = "record";
			else if(sLwr.indexOf("announce ") == 0)
				method = "announce";
			else if(sLwr.indexOf("rtsp") == 0)
				method = "answer";

			// Headers are found by a preceding newline, so a header on the first line never
			// matches; each value runs to the next carriage return. When CSeq is absent, the one
			// from the previous request is kept.
			int ir = sLwr.indexOf("\ncseq:");

			if(ir > 0)
				cseq = "CSeq: " + engine.extractBetween(sData, "\ncseq:", "\r", false).trim();

			// A session header is read only while no id is held, so a client's header never
			// replaces one already set.
			if(sessionId.length() <= 0)
			{
				ir = sLwr.indexOf("\nsession:");

				if(ir > 0)
					sessionId = engine.extractBetween(sData, "\nsession:", "\r", false).trim();
			}

			ir = sLwr.indexOf("\ntransport:");

			// For "client_port=5000-5001;mode=play", transportParams keeps "5000-5001" and
			// clientPort becomes 5000, which is set as media channel 101's remote port. An
			// unparsable port keeps the previous clientPort.
			if(ir > 0)
			{
				ir = sLwr.indexOf("client_port=");

				if(ir > 0)
				{
					transportParams = engine.extractBetween(sData, "client_port=", "\r", false).trim();
					transportParams = engine.substringBefore(transportParams, ";", true);

					String sPort = engine.substringBefore(transportParams, "-", true);

					clientPort = PhoneEngine.parseInt(sPort, clientPort);

					if(clientPort > 0)
						engine.getMediaChannel(101).remotePort = clientPort;

					engine.log(5, "EVENT,clientportnum set to " + PhoneEngine.intToString(clientPort));
				}
			}

			return true;
		}

		catch(Throwable ex)
		{
			engine.logException(4, "(RTSPServer) ParseParams", ex);
		}

		return false;
	}

	//
	// process incoming rtsp command
	//
	private boolean processRequest(String sData)
	{
		try
		{
			if(sData == null || sData.length() <= 0)
				return false;

			engine.log(5, "EVENT,rtsp rec: " + sData);

			parseParams(sData);

			String outStr = "";

			// When neither this request nor an earlier one supplied a CSeq, "CSeq: 10" is used.
			if(cseq.length() <= 0)
				cseq = "CSeq: 10";

			if(method.equals("options"))
			{
				// respond with the list of supported options
				outStr += "RTSP/1.0 200 OK\r\n";
				outStr += "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
				outStr += cseq + "\r\n";
				outStr += "Server: Orvane RTSP 1.0\r\n";
			}

			else if(method.equals("describe"))
			{
				// The SDP for media channel 104 is prepared only while its content is still empty.
				if(engine.getMediaChannel(104).content.length() <= 0)
					engine.getMediaChannel(104).prepareSdp(dialog, 2, "", "play_rtsp");

				// respond with the session description protocol
				outStr += "RTSP/1.0 200 OK\r\n";
				outStr += "Content-Type: application/sdp\r\n";
				outStr += "Cache-Control: no-cache\r\n";
				outStr += "Content-Base: " + engine.mainWindow.API_GetVideoRTPAddrForPlayback() + "/\r\n";
				outStr += cseq + "\r\n";
				outStr += "Server: Orvane RTSP 1.0\r\n";
				// The length is that of media channel 105's content as a string.
				outStr += "Content-Length: " + PhoneEngine.intToString(engine.getMediaChannel(105).content.length()) + "\r\n";
			}

			else if(method.equals("setup"))
			{
				// create a new session id
				sessionId = "s" + PhoneEngine.longToString(engine.getUniqueId()) + "h" + PhoneEngine.longToString(PhoneEngine.tickCount());

				// Only a request naming RTP/AVP/TCP without RTP/AVP/UDP gets 461; one offering
				// both or neither is answered with UDP transport.
				int ior = sData.indexOf("RTP/AVP/TCP");

				if(ior >= 0 && sData.indexOf("RTP/AVP/UDP") < 0)
				{
					// tcp only transport is not supported
					outStr += "RTSP/1.0 461 Unsupported Transport\r\n";
					outStr += cseq + "\r\n";
					outStr += "Session: " + sessionId + "\r\n";
					outStr += "Server: Orvane RTSP 1.0\r\n";
				}

				else
				{
					// respond with rtp/udp connect info
					outStr += "RTSP/1.0 200 OK\r\n";
					// Server ports are channel 107's local port and the next one, for example
					// 6970-6971, sent back with the client's own client_port value and this host's
					// local address as the source.
					outStr += "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + transportParams + ";server_port=" + PhoneEngine.intToString(engine.getMediaChannel(107).getLocalPort()) + "-" + PhoneEngine.intToString(engine.getMediaChannel(107).getLocalPort()+1) + ";source=" + engine.getLocalAddress() + "\r\n";
					outStr += "Cache-Control: no-cache\r\n";
					outStr += cseq + "\r\n";
					outStr += "Session: " + sessionId + "\r\n";
					outStr += "Server: Orvane RTSP 1.0\r\n";
				}
			}

			else if(method.equals("play"))
			{
				// create a session id if setup did not
				if(sessionId.length() <= 0)
					sessionId = "f" + PhoneEngine.longToString(engine.getUniqueId()) + "h" + PhoneEngine.longToString(PhoneEngine.tickCount());

				// A PLAY without a prior SETUP still gets a session id, prefixed "f" instead of
				// "s"; RTP-Info points to stream 0 at sequence 0.
				outStr += "RTSP/1.0 200 OK\r\n";
				outStr += "RTP-Info: url=" + engine.mainWindow.API_GetVideoRTPAddrForPlayback() + "/streamid=0;seq=0\r\n";
				outStr += cseq + "\r\n";
				outStr += "Session: " + sessionId + "\r\n";
				outStr += "Server: Orvane RTSP 1.0\r\n";
			}

			else if(method.equals("answer"))
			{
				// nothing to answer
				return true;
			}

			else
			{
				// respond with ok
				outStr += "RTSP/1.0 200 OK\r\n";
				outStr += cseq + "\r\n";

				if(sessionId.length() > 0)
					outStr += "Session: " + sessionId + "\r\n";

				outStr += "Server: Orvane RTSP 1.0\r\n";
			}				

			// The blank line ends the header block of every reply; only DESCRIBE adds a body after
			// it.
			outStr += "\r\n";

			// the description follows the header block (Content-Length counts only it)
			if(method.equals("describe"))
				outStr += engine.getMediaChannel(106).content;

			// Returns send's result, so false means neither the client connection nor the server
			// sent it; exceptions while building the reply are logged and also return false.
			return send(outStr);
		}

		catch(Throwable ex)
		{
			engine.logException(4, "(RTSPServer) ProcessReceived", ex);
		}

		return false;
	}
}
