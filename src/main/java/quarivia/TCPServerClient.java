package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * One client connection with the TCPServer
 */
public class TCPServerClient extends Thread {
	TCPServer server = null; // reference to the main server class
	private PhoneEngine engine = null;
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private byte[] readBuffer = null;
	private volatile boolean terminated = false;
	String remoteAddress = ""; // client address
	int remotePort = -1; // client port
	/**
	 * Reads take at most bufferSize bytes, and each buffer is allocated bufferSize + 350.
	 * ParseReceivedOld keeps receiveLength below bufferSize, so the terminator write after a copy
	 * stays in bounds.
	 */
	private int bufferSize = 10000;
	int connectionType = 1;
	int localPort = 0;

	public static final int tcpSignaling = 0;
	public static final int tcpRTSPVideo = 4;
	public static final int tcpTTest = 5;

	public static final int tcpOther = 15;
	public static final int tcpUnknown = 16;

	private int clientType = tcpUnknown;
	boolean removedFromServer = false;

	/**
	 * Creates client connection for TCPServer
	 */
	public TCPServerClient(TCPServer parentServer, Socket clientSocket) {
		server = parentServer;
		socket = clientSocket;
		clientType = server.tcpType;
		engine = server.app;
		localPort = server.listenPort;
		connectionType = server.tlsMode;
	}

	/**
	 * Writes a log message that also shows the tcp client type
	 */
	private void logClient(int loglev, String msg) {

		if (engine.logLevel >= loglev) {
			String ct = "unrecognized" + PhoneEngine.toStr(clientType);
			if (clientType < 0 || clientType >= 16) clientType = clientType;
			switch (clientType) {
			case tcpSignaling:
				ct = "signaling";
				break;
			case tcpRTSPVideo:
				ct = "rtspvideo";
				break;
			case tcpTTest:
				ct = "test";
				break;
			case tcpOther:
				ct = "other";
				break;
			case tcpUnknown:
				ct = "unknown";
				break;
			}
			engine.putLog(loglev, msg + " (TCPServerClient " + ct + ")", false);
		}
	}

	/**
	 * Initialize - start its own thread
	 * 
	 * @return True if success, false if failed
	 */
	public boolean Init() {
		// start() throws if this thread was already started. In that case the client is closed and
		// taken off the server list.
		try {
			terminated = false;
			
			start();
			
			return true;
		} catch (Throwable t) {
			engine.logException(4, "(TCPServerClient) init", t);
		}

		Close(true);
		return false;
	}

	/**
	 * Stop thread - request
	 */
	public void Terminate() {
		terminated = true;
	}

	/**
	 * Close TCP client and remove from server
	 * 
	 * @param removeFromTCPServer true to also remove this client from the server's client list
	 */
	public void Close(boolean removeFromTCPServer) {
		logClient(5, "EVENT,tcpserverclient close");
		
		terminated = true;
		
		try {
			// remove from tcpserver client list
			if (removeFromTCPServer)
				if (!removedFromServer && server != null) {
					removedFromServer = true;
					if (server.clientlist != null) {
						try {
							Iterator iterator = server.clientlist.iterator();
							while (iterator.hasNext()) {
								// Matches by identity and removes only the first entry found.
								if ((TCPServerClient) iterator.next() == this) {
									iterator.remove();
									break;
								}
							}
						} catch (Throwable t) {
							server.app.logError(2, "TCPServer.RemoveFromClientList", t);
						}
					}
				}
		} catch (Throwable t) {
		}
		
		// close io
		try {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (Throwable t) {
				}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Throwable t) {
				}
			if (socket != null)
				try {
					socket.close();
				} catch (Throwable t) {
				}
		} catch (Throwable t) {
		}
		
		try {			
			outputStream = null;
			inputStream = null;
			socket = null;
			readBuffer = null;
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Check connected flag and io streams
	 */
	public boolean IsConnected() {
		if (terminated || server == null || socket == null || inputStream == null || outputStream == null) {
			return false;
		}
		
		// A listen port of zero or below means the server is stopped.
		if (server.terminated || server.listenPort <= 0) {			
			return false;
		}

		// isConnected() stays true after a close, so isClosed() must also be checked.
		if (socket.isConnected() && socket.isClosed() == false ) {			
			// ok
		}
		else {
			return false;
		}

		return true;
	}

	/**
	 * Can send
	 * 
	 * @return The can send
	 */
	public boolean CanSend() {
		return IsConnected();
	}

	/**
	 * Send string without endpoint
	 * 
	 * @param data
	 */
	public boolean Send(String data) {
		byte[] buffer = PhoneEngine.strToBytes(data);
		return Send(buffer, buffer.length, null);
	}

	/**
	 * Send string with endpoint
	 * 
	 * @param data
	 * @param epto
	 */
	public boolean Send(String data, Endpoint epto) {
		byte[] buffer = PhoneEngine.strToBytes(data);
		return Send(buffer, buffer.length, epto);
	}

	/**
	 * Send data
	 * 
	 * @param data
	 * @param dataLen
	 * @param manualEndpont endpoint (not used for sending)
	 */
	public boolean Send(byte[] data, int dataLen, Endpoint manualEndpont) {
		try {
			if (!IsConnected()) {
				return false;
			}

			outputStream.write(data, 0, dataLen);

			server.lastanymsgsent = PhoneEngine.nowMillis();
			return true;
		} catch (Throwable t) {
			engine.logException(4, "(TCPServerClient) send", t);
		}
		
		return false;
	}

	/**
	 * Thread main proc
	 */
	@Override
	public void run() {
		// exception catch place counter
		int catchpoint = 0;

		try {
			try {
				catchpoint = 1;
				
				// Closing here still removes a client that was terminated before its thread ran.
				if (terminated || socket == null) {
					Close(true);
					return;
				}

				catchpoint = 2;
				// set thread name
				engine.setThreadName("TCPServerClient");

				// A failure while setting socket options is logged, and the connection carries on.
				try {
					catchpoint = 3;

					// give back local address to engine if required
					engine.updateLocalAddress(socket, false);

					catchpoint = 18106;
					// reset to own values
					socket.setPerformancePreferences(1, 5, 1);
					engine.log(8, "EVENT,disable nagle 8");
					if (engine.disableNagle != 0)
						socket.setTcpNoDelay(true);

					// Buffer sizes are applied only when a positive size is configured. Otherwise
					// the system defaults stay.
					if (engine.getSocketBufferSize(false, 1, 1) > 0) {
						socket.setReceiveBufferSize(engine.getSocketBufferSize(false, 1, 1));
						socket.setSendBufferSize(engine.getSocketBufferSize(true, 1, 1));
					}
				} catch (Throwable t) {
					engine.logException(4, "(TCPServerClient) setparams", t);
				}

				catchpoint = 4;
				InetSocketAddress inet = null;
				// If the socket is not connected, this is null. The next line then throws, and the
				// outer catch closes the client.
				inet = (InetSocketAddress) socket.getRemoteSocketAddress();

				remotePort = inet.getPort();
				remoteAddress = inet.getAddress().getHostAddress();

				catchpoint = 5;
				inputStream = socket.getInputStream();

				catchpoint = 6;
				outputStream = socket.getOutputStream();

				catchpoint = 7;
				// get actual local port (maybe was random socket)
				localPort = socket.getLocalPort();

				catchpoint = 70544;

				if (outputStream == null || inputStream == null) {
					Close(true);
					return;
				}
				
				catchpoint = 8;
				readBuffer = new byte[bufferSize + 350];
				
				logClient(5, "EVENT,TCPServerClient io started with " + engine.formatAddress(remoteAddress, remotePort));
				while (!terminated) {
					try {
						catchpoint = 9;

						// read data
						int readLen = inputStream.read(readBuffer, 0, bufferSize);

						catchpoint = 10;

						// -1 means the peer closed the stream. Leaving the loop leads to
						// Close(true).
						if (readLen == -1) {
							logClient(4, "EVENT, TCPServerClient read eof");
							break;
						}
						else
						if (readLen <= 0) {
							// nothing to read, wait max for 1 msec
							sleep(0, 1);
							continue;
						}

						catchpoint = 11;
						if (readBuffer[0] == 0 && readBuffer[1] == 0 && readBuffer[2] == 0) {
							// data starting with zero bytes is ignored
						} else {
							byte[] readBuffer2 = readBuffer;

							// keep-alive probe: answer it and note the time
							if (readLen == 11 && readBuffer2[4] == 32 && readBuffer2[5] == 13 && readBuffer2[6] == 10
									&& readBuffer2[0] == 68 && readBuffer2[1] == 97 && readBuffer2[2] == 54
									&& readBuffer2[3] == 65 && readBuffer2[7] == 68 && readBuffer2[8] == 97
									&& readBuffer2[9] == 54 && readBuffer2[10] == 65) {
								byte[] buf = PhoneEngine.toBytes("  \r\n");
								outputStream.write(buf, 0, buf.length);
								if (!engine.isIgnoredAddress(remoteAddress))
									engine.lastKeepAliveReceived = PhoneEngine.nowMillis();
								continue;
							}

							catchpoint = 12;
							// tcpOther and tcpUnknown connections read data and discard it.
							switch (clientType) {
							case (TCPServerClient.tcpSignaling):
								// signaling
								catchpoint = 14;
								ParseReceivedOld(readBuffer, readLen);
								server.lastanymsgrec = PhoneEngine.nowMillis();

								break;

							case (TCPServerClient.tcpRTSPVideo):
								// rtsp video
								catchpoint = 15;
								String st = new String(readBuffer, 0, readLen);
								if (rtspHandler == null) rtspHandler = new RtspHandler(engine, null);
								rtspHandler.handlePacket(this, readBuffer, readLen);

								break;

							case (TCPServerClient.tcpTTest):
								// test
								catchpoint = 16;
								st = new String(readBuffer, 0, readLen);
								logClient(5, "EVENT, test recv: " + st);

								// A request containing " HTTP/" gets a fixed HTTP response.
								// Anything else is echoed back with an "Echo: " prefix.
								if (st.contains(" HTTP/")) {
									// test with html content
									String contentText = "The quarivia built-in server is working correctly.";

									st = "HTTP/1.1 200 OK\r\n";
									st += "Server: Acme\r\n";
									st += "Access-Control-Allow-Origin: *\r\n";
									// The text is 50 characters, so the header is "Content-Length:
									// 50".
									st += "Content-Length: " + PhoneEngine.toStr(contentText.length())
											+ "\r\n";
									st += "\r\n";
									st += contentText;
									
									logClient(5, "EVENT, test send: " + st);
									Send(st);
								} else {
									// test with echo
									st = "Echo: " + st;
									logClient(5, "EVENT, test send: " + st);
									Send(st);
								}

								break;
							}
						}
					} catch (Throwable t) {
						engine.logException(4, "(TCPServerClient) runInner (" + PhoneEngine.toStr(catchpoint) + ")", t);
						break;
					}
				}

			} catch (Throwable t) {
				engine.logException(4, "(TCPServerClient) runExtern (" + PhoneEngine.toStr(catchpoint) + ")", t);
			}

			// close/destroy object
			Close(true);
			return;
		} catch (Throwable t) {
			PhoneEngine.logFatal("FATALCATCH: TCPServerClient.runex");
			return;
		}
	}

	/**
	 * Packet buffer for TCP
	 */
	private byte[] receiveBuffer = new byte[bufferSize + 350];
	private int receiveLength = 0; // length of received data
	private byte[] packetBuffer = new byte[bufferSize + 350];
	private int packetLength = 0; // length of packet in packetbuffer
	private long lastReceiveTime = 0; // last receive time

	/**
	 * Handle new TCP receive data
	 */
	public boolean ParseReceivedOld(byte[] readBuffer, int dataLen) {
		// exception catch place counter
		int catchpoint = 0;

		try {
			catchpoint = 1;
			// Empty reads are rejected, as are reads of bufferSize bytes or more.
			if (dataLen <= 0 || dataLen >= bufferSize) {
				return false;
			}

			// reset receivebuffer if the last receive is older than 8 sec
			if (PhoneEngine.nowMillis() - lastReceiveTime > 8 * 1000) {
				receiveLength = 0;
			}
			lastReceiveTime = PhoneEngine.nowMillis();

			// Buffered data is dropped when it would overflow. Example: 9000 buffered + 1500 new
			// restarts the buffer with just the 1500.
			if (dataLen + receiveLength >= bufferSize) {
				receiveLength = 0;
			}

			// receive into receivebuffer (not packetbuffer!)
			System.arraycopy(readBuffer, 0, receiveBuffer, receiveLength, dataLen);
			receiveLength += dataLen;
			receiveBuffer[receiveLength] = 0; // paranoid

			// not enough to min. build one packet
			if (receiveLength < 20) {
				return true;
			}

			int returnValue = 0;
			int loopCount = 0;
			int i = 0;

			catchpoint = 6;

			long start = 0;
			if (engine.traceLevel > 4) {
				start = PhoneEngine.nowMillis();
			}

			// Return 2 or 3 means one message was taken out, so the loop tries again for the next
			// message already buffered. Return 0 or 1 stops the loop.
			for (i = 0; i < 60; i++) {

				// parse receivebuffer - can modify packetbuffer
				loopCount++;
				if (loopCount > 80) {
					break;
				}

				returnValue = ParseReceivedInnerOld();

				// reset receivebuffer if the packet was dropped
				if (returnValue == 0) {
					receiveLength = 0;
				}

				if (returnValue < 2) {
					break;
				}
			}

			// More than 50 messages in one call discards whatever is left.
			if (loopCount > 50) {
				logClient(4, "WARNING, (tcp) recv too many loops");
				receiveLength = 0;
			}

			if (engine.traceLevel > 4) {
				long timerdiff = PhoneEngine.nowMillis() - start;
				if (timerdiff > 180)
					logClient(4, "WARNING, (tcp) parsing time was "
							+ PhoneEngine.longToStr(timerdiff) + " msec");
			}

		} catch (Throwable t) {
			engine.logError(2, "tcp parse received" + PhoneEngine.numToStr(catchpoint), t);
		}
		return false;
	}

	/**
	 * Extract one packet from the receive buffer and pass it to the engine
	 */
	public int ParseReceivedInnerOld() {
		// exception catch place counter
		int catchpoint = 0;

		try {
			packetLength = 0;
			catchpoint = 1;
			// drop input packets if block incoming1 or block1 test is ON
			if (engine.blockIncoming > 0 && engine.blockIncoming != 2) {
				if (engine.traceLevel >= 5) {
					logClient(5, "EVENT,dropp incoming TCP packet (blockincoming / test)");
				}
				return 1;
			}

			catchpoint = 3;
			// check Content-Length header in receive buffer
			int headerEnd = -1;
			int bodyLen = -1;
			
			// Scanning starts at 1 because the compact form checks the byte before it for a line
			// feed.
			int headerStartPostion = 1;
			
			int i = 0;
			// Two forms match: a lowercase "l:" right after a line feed, or "Content-Length:" in
			// any case. Only the first match is used. The bound on the long form keeps i + 14
			// inside the data.
			for (i = headerStartPostion; i < receiveLength - 4; i++) {

				// compact "l:" header after a line break or full Content-Length header (any case)
				if ((receiveBuffer[i] == 'l' && receiveBuffer[i-1] == 10 && receiveBuffer[i+1] == ':')
						||
					(i < receiveLength - 17 &&
					(receiveBuffer[i] == 'c' || receiveBuffer[i] == 'C') &&
					(receiveBuffer[i + 1] == 'o' || receiveBuffer[i + 1] == 'O') &&
					(receiveBuffer[i + 2] == 'n' || receiveBuffer[i + 2] == 'N') &&
					(receiveBuffer[i + 3] == 't' || receiveBuffer[i + 3] == 'T') &&
					(receiveBuffer[i + 4] == 'e' || receiveBuffer[i + 4] == 'E') &&
					(receiveBuffer[i + 5] == 'n' || receiveBuffer[i + 5] == 'N') &&
					(receiveBuffer[i + 6] == 't' || receiveBuffer[i + 6] == 'T') &&
					(receiveBuffer[i + 7] == '-') &&
					(receiveBuffer[i + 8] == 'l' || receiveBuffer[i + 8] == 'L') &&
					(receiveBuffer[i + 9] == 'e' || receiveBuffer[i + 9] == 'E') &&
					(receiveBuffer[i + 10] == 'n' || receiveBuffer[i + 10] == 'N') &&
					(receiveBuffer[i + 11] == 'g' || receiveBuffer[i + 11] == 'G') &&
					(receiveBuffer[i + 12] == 't' || receiveBuffer[i + 12] == 'T') &&
					(receiveBuffer[i + 13] == 'h' || receiveBuffer[i + 13] == 'H') &&
					(receiveBuffer[i + 14] == ':')))
				{
					catchpoint = 4;
					
					// process Content-Length header

					int lengthValueEnd = -1; // number end up to linebreak or after max 6 chars
					// The value starts after the 15 characters of "Content-Length:" or the 2
					// characters of "l:".
					int lengthValueStart = 15; // number start
		            if (receiveBuffer[i] == 'l') {
		                lengthValueStart = 2;
		            }
		            
					int wordcount = 0;
					int j = i + lengthValueStart;
					for (j = i + lengthValueStart; j < receiveLength; j++) {
						wordcount++;

						// The value ends at CR or LF, or after 6 characters. Example:
						// "Content-Length: 700\r\n" gives " 700", which trims to 700. If no line
						// end is buffered yet, bodyLen stays -1 and parsing waits.
						if (receiveBuffer[j] == 13 || receiveBuffer[j] == 10 || wordcount > 6) {
							catchpoint = 5;
							
							int numstartpos = i + lengthValueStart;
							// values are like this:
							// 700
							// 700\r\n
							// 700\n
							
							lengthValueEnd = j;
							
							String contentLengthStr = PhoneEngine.bytesToStr(receiveBuffer, numstartpos, lengthValueEnd - numstartpos);
							contentLengthStr = contentLengthStr.trim();
							
							if (contentLengthStr.length() > 0) {
								bodyLen = PhoneEngine.strToInt(contentLengthStr, -1);
							}

							// A length that cannot be parsed or is too large drops everything
							// buffered.
							if (bodyLen < 0 || bodyLen >= bufferSize) {
								receiveLength = 0; // bad packet values, drop
								bodyLen = -1;
							}
							
							headerEnd = lengthValueEnd;
							break;
						} // linebreak found
					}
					break;
				} // content-length found
				
			} // for

			// A zero-length body is accepted only when tcpParseMode is below 5. A message without
			// a length header is never extracted.
			if (bodyLen > 0 || (bodyLen == 0 && engine.tcpParseMode < 5)) {

				catchpoint = 6;
				
				// The blank line is searched only after the length value, and for at most 1500
				// bytes.
				int headerEndPos = headerEnd;
				if (headerEndPos < 0)
					headerEndPos = 0;

				// find end of the whole header and split out the body from it
				i = 0;
				int loopCount = 0;
				for (i = headerEndPos; i < receiveLength - 3 && ++loopCount <= 1500; i++) {
					if ((receiveBuffer[i] == 13 && receiveBuffer[i + 1] == 10
							&& receiveBuffer[i + 2] == 13 && receiveBuffer[i + 3] == 10)) // end
																							// of
																							// header
					{
						catchpoint = 7;
						// remain len
						if (receiveLength - (i + 4) >= bodyLen) {
							int bod = bodyLen;
							int headint = i + 4;
							
							// Mode 5 passes on only the body, while other modes pass header plus
							// body. Example: a 300-byte header with a 700-byte body gives 700 in
							// mode 5 and 1000 otherwise.
							if (engine.tcpParseMode == 5) {
								System.arraycopy(receiveBuffer, headint, packetBuffer, 0, bod);
								
								this.packetLength = bod;
							}
							else {
								System.arraycopy(receiveBuffer, 0, packetBuffer, 0, headint + bod);
								
								this.packetLength = headint + bod;								
							}
							
							// calculate receivebuffer remaining contents
							int remain = receiveLength - (headint + bod);
							if (remain < 0) {
								logClient(3, "ERROR, tcp minus remainings (" + PhoneEngine.numToStr(remain) + ")");
								remain = 0;
							}
							
							if (remain > 0) {
								// Bytes of the next message move to the front. arraycopy handles
								// the overlapping ranges correctly.
								System.arraycopy(receiveBuffer, headint + bod, receiveBuffer, 0, remain);
							}

							this.receiveLength = remain;
						}
						break;
					} // find end of header
				} // for

			} // bodylen>0

			if (packetLength <= 0) {
				// no packet parsed

				if (receiveLength > 1500 && !(bodyLen > 0 || (bodyLen == 0 && engine.tcpParseMode < 5))) {
					if (engine.traceLevel >= 3)
						logClient(3, "ERROR, tcp no valid packet found ("
								+ PhoneEngine.numToStr(receiveLength) + " "
								+ PhoneEngine.numToStr(this.packetLength) + " "
								+ PhoneEngine.numToStr(bodyLen) + " "
								+ PhoneEngine.numToStr(engine.tcpParseMode) + ")");
					receiveLength = 0; // drop packets
					return 0;
				} else {
					if (engine.traceLevel >= 9)
						logClient(9, "EVENT,tcp wait for more data ("
								+ PhoneEngine.numToStr(receiveLength) + " "
								+ PhoneEngine.numToStr(packetLength) + " "
								+ PhoneEngine.numToStr(bodyLen) + " "
								+ PhoneEngine.numToStr(engine.tcpParseMode) + ")");
				}
				return 1; // more data required
			}

			catchpoint = 11;
			if (packetLength <= 0) {
				// no input
				receiveLength = 0;
				logClient(3, "ERROR, tcp no currbufflen");
				return 0;
			}

			// got a packet

			catchpoint = 13;
			// got packet, let engine handle it
			engine.tcpPacketReceived = 1;

			// Returning 2 lets the caller keep extracting the remaining messages.
			if (engine.mainThread == null) {
				return 2;
			}


			// pass the arrived data to the engine
			if (engine.mainThread.Receive(remoteAddress, remotePort, packetBuffer,
					packetLength, server.listenPort, connectionType, null, null, null, this)) {

				// handled
				return 3;
			} else { // not handled
				return 2;
			}

		} catch (Throwable t) {
			engine.logError(2, "tcp parse received inner" + PhoneEngine.numToStr(catchpoint), t);
		}
		return 0;
	}

	static int getDefault() {
		return 0;
	}

	/**
	 * Returns an empty string once Close has cleared the socket.
	 */
	final String getLocalAddressText() {
		if (socket != null) {
			return engine.addressToStr(socket.getLocalAddress());
		}
		return "";
	}

	/** The RTSP session of a connection to the rtspvideo server. */
	RtspHandler rtspHandler = null;
}
