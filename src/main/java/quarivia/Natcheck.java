/*
 * Runs one NAT check on its own thread. It binds a UDP socket to an even local port chosen from
 * the engine's saved port settings, optionally waits for the Mediaench UPnP setup, then sends a
 * short probe to one or two servers and parses the public address they report. Each answer is
 * filtered, compared with an earlier answer from another server and, depending on
 * PhoneEngine.natDetectMode, written into the engine's public address fields and natMatch.
 * Progress is published through natcheckState, natcheckBindPort and natcheckStarted. Terminate()
 * may be called from another thread; it sets a volatile flag and closes the socket so a blocked
 * receive ends.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Natcheck
	extends Thread
{
	/**
	 * Engine whose fields this check reads and writes; every result is shared through it rather
	 * than returned.
	 */
	private PhoneEngine phone = null;

	/**
	 * Volatile because Terminate() sets it from another thread while DoWork() polls it between
	 * steps.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Shared with Terminate(), which closes it so a blocking receive in DoWork() ends with an
	 * exception.
	 */
	private DatagramSocket socket = null;

	public Natcheck(PhoneEngine pho)
	{
		super();
		setName("Natcheck");

		phone = pho;
	}

	/**
	 * Stamps natcheckStarted with the current time, runs DoWork(), then sets natcheckStarted to 1
	 * and clears the engine's natcheckThread; any Throwable is swallowed so the thread ends
	 * quietly.
	 */
	@Override
	public void run()
	{
		try
		{
			phone.registerThread("natcheck");

			if (phone != null)
				phone.natcheckStarted = PhoneEngine.nowMillis();

			DoWork();

			if (phone != null)
			{
				phone.natcheckStarted = 1;
				phone.natcheckThread = null;
			}
		}
		catch (Throwable ignored) {}
	}

	/**
	 * May be called more than once: the flag is set first so DoWork() stops at its next check, and
	 * the socket is closed and cleared only while it is still open.
	 */
	public void Terminate()
	{
		try
		{
			stopRequested = true;
			if (socket != null)
			{
				logEvent(5, "EVENT,udp nat terminated");
				try
				{
					socket.close();
				}
				catch (Throwable ignored) {}
				socket = null;
			}
		}
		catch (Throwable ignored) {}
	}

	/**
	 * Levels 0 and 1 are always passed on; higher levels only when not above displayLogLevel. Each
	 * message gets a fixed suffix naming this check.
	 */
	private void logEvent(int level, String event)
	{
		if ((phone == null) || (level > 1) && (level > phone.displayLogLevel))
			return;

		event = event + " [stun natcheck]";
		phone.log(level, event, false);
	}

	/**
	 * Every stage sets step to a distinct number, and that number is appended to each error
	 * message so a logged failure shows the stage it came from. Failures are caught and logged
	 * here, never rethrown to run().
	 */
	public void DoWork()
	{
		int step = 0;
		// Cleared just before probing and set again when a reply arrives from a probed address;
		// the final block resets natcheckBindPort when it stays false.
		boolean getResponseFromStun = true;
		try
		{
			socket = null;
			step = 0;
			try
			{
				step = 1;
				phone.natcheckState = 1;
				int locport = 0;
				int lockind = 0;
				// The first matching rule picks the port: random flag, preferred port above 70
				// (except 16100), last local port above 70, natcheck port above 1024, then any
				// positive preferred, last, saved or public port, else a random port; lockind
				// records which rule won for the logs.
				if (phone.randomLocalPort)
				{
					locport = phone.getRandomPort(10000, 20000);
					lockind = 1;
				}
				else if ((phone.preferredPort > 70) && (phone.preferredPort != 16100))
				{
					locport = phone.preferredPort;
					lockind = 2;
				}
				else if (phone.lastLocalPort > 70)
				{
					locport = phone.lastLocalPort;
					lockind = 3;
				}
				else if (phone.natcheckPort > 1024)
				{
					locport = phone.natcheckPort;
					lockind = 4;
				}
				else if ((phone.preferredPort > 0) && (phone.preferredPort != 16100))
				{
					locport = phone.preferredPort;
					lockind = 5;
				}
				else if (phone.lastLocalPort > 0)
				{
					locport = phone.lastLocalPort;
					lockind = 6;
				}
				else if (phone.savedLocalPort > 0)
				{
					locport = phone.savedLocalPort;
					lockind = 7;
				}
				else if (phone.publicPort > 0)
				{
					locport = phone.publicPort;
					lockind = 8;
				}
				else
				{
					if ((phone.wideLocalPortRange) || (PhoneEngine.wideLocalPortRangeGlobal))
					{
						locport = phone.getRandomPort(10000, 63000);
						lockind = 9;
					}
					else
					{
						locport = phone.getRandomPort(10000, 20000);
						lockind = 10;
					}
					if (locport % 2 != 0)
						locport++;
				}
				step = 2;
				// Odd ports are rounded up, e.g. a last local port of 5061 becomes 5062; the bind
				// loop then steps over even ports only.
				if (locport % 2 != 0)
					locport++;

				// natcheckBindPort holds -12 outside binding and the port under trial during it.
				phone.natcheckBindPort = -12;

				int tryport = locport;

				boolean bindfailed = false;

				boolean portfound = false;

				// try up to 15 even ports, the first one also with address reuse
				while (tryport < locport + 30)
				{
					step = 101;
					try
					{
						step = 102;
						phone.natcheckBindPort = tryport;

						// The first port gets an unbound socket with address reuse enabled before
						// binding; if that fails, the socket is closed and the same port is tried
						// again below with the plain constructor.
						if (tryport == locport)
						{
							try
							{
								step = 103;
								socket = new DatagramSocket(null);
								try
								{
									socket.setReuseAddress(true);
								}
								catch (Throwable ignored) {}
								step = 104;

								InetSocketAddress s = new InetSocketAddress(tryport);

								step = 105;

								socket.bind(s);

								step = 106;

								if (phone.logLevel >= 3)
									logEvent(3, "EVENT,udp nat bind to port " + PhoneEngine.intToString(tryport) + " (lst: " + PhoneEngine.intToString(locport) + " byf: " + PhoneEngine.intToString(lockind) + ")");

								// A reuse bind leaves the loop at once; a plain bind reaches the
								// break after the catch instead.
								locport = tryport;
								portfound = true;
								break;
							}
							catch (Throwable t)
							{
								if (phone.logLevel >= 5)
								{
									phone.logError(5, "udp nat bind inner (" + PhoneEngine.intToString(tryport) + "/" + PhoneEngine.intToString(locport) + "/" + PhoneEngine.intToString(lockind) + " " + PhoneEngine.intToString(step) + ")", t);
								}
								bindfailed = true;
								try
								{
									if (socket != null)
										socket.close();
								}
								catch (Throwable ignored) {}
								socket = null;
							}
						}

						step = 107;

						socket = new DatagramSocket(tryport);

						step = 108;

						if (phone.logLevel >= 3)
							logEvent(3, "EVENT,udp nat bind to port " + PhoneEngine.intToString(tryport) + " (lst: " + PhoneEngine.intToString(locport) + " byf: " + PhoneEngine.intToString(lockind) + ")");

						locport = tryport;
						portfound = true;
					}
					catch (Throwable t)
					{
						if (phone.logLevel >= 3)
						{
							phone.logError(3, "udp nat bind (" + PhoneEngine.intToString(tryport) + "/" + PhoneEngine.intToString(locport) + "/" + PhoneEngine.intToString(lockind) + " " + PhoneEngine.intToString(step) + ")", t);
						}

						bindfailed = true;
						// When a stop is requested the loop ends after this failure instead of
						// trying the next even port, leaving portfound false.
						if (!stopRequested)
						{
							tryport += 2;
							continue;
						}
					}
					break;
				}
				// Logged only when at least one bind attempt failed before one succeeded.
				if ((bindfailed) && (portfound) && (phone.logLevel >= 3))
				{
					logEvent(3, "EVENT,udp nat bind succ to port " + PhoneEngine.intToString(locport) + " (byf: " + PhoneEngine.intToString(lockind) + ")");
				}

				// With no port bound, natcheckState 3 is set and probing is skipped entirely.
				if (!portfound)
				{
					socket = null;
					phone.natcheckState = 3;
					phone.natcheckBindPort = -12;
				}
				else
				{
					// The bound port is written to localPort and natcheckPort; the latter is one
					// of the candidates of the port choice in later runs.
					if (locport > 0)
					{
						phone.localPort = locport;
						phone.natcheckPort = locport;
					}
					step = 3;

					try
					{
						step = 4;
						// The UPnP stage runs only when upnpMode is positive and canUseMediaench()
						// allows it; its failures are caught here so probing still runs.
						if ((PhoneEngine.upnpMode > 0) && (phone.canUseMediaench()))
						{
							step = 5;
							long start = PhoneEngine.nowMillis();
							if (phone.mediaench == null)
							{
								phone.mediaench = new Mediaench(phone, 0, true);
							}

							int upnperrcount = 0;
							// The persisted failure count gates waiting: at 17 or more the wait
							// time is zeroed, and waiting happens only while the count is below 4.
							upnperrcount = phone.getStatInt("stat_mediaenchfailcount", 0);
							if (upnperrcount >= 17)
								phone.mediaenchWaitTime = 0;

							boolean first = true;
							if ((phone.mediaenchWaitTime > 0) && (upnperrcount < 4))
							{
								step = 6;
								int i = phone.mediaenchWaitTime / 100;
								// Polls every 100 ms until initLevel reaches 2, the wait time
								// elapses or the poll count runs out; a wait time of 1500 gives at
								// most 15 polls. A false return from sleepMs ends the wait early.
								for (int ti = 0; (ti < i) && (PhoneEngine.nowMillis() - start <= phone.mediaenchWaitTime) && (phone.mediaench.initLevel < 2); ti++)
								{
									if (first)
									{
										first = false;
										if (phone.logLevel >= 4)
										{
											logEvent(4, "EVENT,waiting for mediaench to load and init");
										}
									}
									if (!PhoneEngine.sleepMs(100L))
										break;
								}
							}
							step = 7;
							// initLevel 5 or more counts as success and clears the failure count;
							// anything less adds one, and this code never stores a count above 7.
							if (phone.mediaench.initLevel >= 5)
							{
								if (phone.logLevel >= 4)
								{
									logEvent(4, "EVENT,mediaench upnp ok " + PhoneEngine.intToString(phone.mediaench.initLevel) + " " + PhoneEngine.intToString(Mediaench.upnpdone));
								}

								if (upnperrcount > 0)
									phone.setStatInt("stat_mediaenchfailcount", 0);
							}
							else
							{
								if (phone.logLevel >= 4)
								{
									logEvent(4, "EVENT,mediaench upnp fail " + PhoneEngine.intToString(phone.mediaench.initLevel) + " " + PhoneEngine.intToString(Mediaench.upnpdone));
								}
								if (upnperrcount < 7)
									phone.setStatInt("stat_mediaenchfailcount", upnperrcount + 1);
							}
						}
					}
					catch (Throwable e)
					{
						phone.logError(2, "upnp nat inin (" + PhoneEngine.intToString(step) + ")", e);
					}
					step = 8;

					// The same short payload goes to every server; replies are read into a
					// 1600-byte buffer.
					byte[] sendData = PhoneEngine.stringToBytes("GG2");

					byte[] receiveData = new byte[1600];
					long startTime = PhoneEngine.nowMillis();

					// Each receive blocks for at most 1200 ms; the check after receive ends the
					// whole exchange once 10 s have passed.
					socket.setSoTimeout(1200);

					getResponseFromStun = false;

					String oldserver = "";
					String oldport = "";

					// Holds every address probed so far; replies from any other source are ignored
					// below.
					List<InetAddress> queriedServers = new ArrayList<InetAddress>();

					// Without a configured NAT server, the host "mnt." plus serverDomain is
					// resolved, falling back to a fixed address when that yields no valid IP.
					if (phone.natServer.length() <= 0)
					{
						phone.natServer = phone.resolveHost("mnt." + phone.serverDomain, 0, true);
						if (!phone.isValidIp(phone.natServer))
							phone.natServer = "203.0.113.10";
					}
					step = 9;

					// At most five rounds; each sends probes and then waits for one reply.
					for (int i = 0; i < 5; i++)
					{
						step = 10;

						if (stopRequested)
							break;
						// Configured servers take priority: a port suffix is moved from the server
						// string into its port field, then the first server and, if set, the
						// second are probed on their own ports.
						if (PhoneEngine.stunServer1.length() > 1)
						{
							step = 11;

							if (phone.containsPort(PhoneEngine.stunServer1, 3, 1))
							{
								PhoneEngine.stunPort1 = phone.extractPort(PhoneEngine.stunServer1, PhoneEngine.stunPort1, 0);
								PhoneEngine.stunServer1 = phone.stripPort(PhoneEngine.stunServer1, 0);
							}
							InetAddress s1 = InetAddress.getByName(PhoneEngine.stunServer1);
							queriedServers.add(s1);
							DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, s1, PhoneEngine.stunPort1);

							socket.send(sendPacket);

							step = 12;
							if (PhoneEngine.stunServer2.length() > 1)
							{
								if (phone.containsPort(PhoneEngine.stunServer2, 3, 1))
								{
									PhoneEngine.stunPort2 = phone.extractPort(PhoneEngine.stunServer2, PhoneEngine.stunPort2, 0);
									PhoneEngine.stunServer2 = phone.stripPort(PhoneEngine.stunServer2, 0);
								}
								InetAddress s2 = InetAddress.getByName(PhoneEngine.stunServer2);
								queriedServers.add(s2);
								sendPacket = new DatagramPacket(sendData, sendData.length, s2, PhoneEngine.stunPort2);

								socket.send(sendPacket);

								step = 13;
							}
						}
						else
						{
							// Without configured servers, the NAT server is probed on stunPort1
							// and a second fixed-name host on stunPort2. The second host is
							// skipped once oldserver holds a fixed address, and from the third
							// round the resolved NAT server is then probed on stunPort2 instead.
							step = 14;

							int timtorun = 0;

							String tempServer = phone.resolveHost(phone.natServer, 0, true);
							if (stopRequested)
								break;
							step = 1401;
							if (!phone.isValidIp(tempServer))
								tempServer = "203.0.113.10";
							step = 1402;
							if (!oldserver.equals(phone.natServer))
							{
								timtorun++;

								step = 1408;
								InetAddress ri = InetAddress.getByName(tempServer);
								queriedServers.add(ri);
								step = 1409;
								if (ri == null)
								{
									step = 1423;
								}

								DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ri, PhoneEngine.stunPort1);

								socket.send(sendPacket);
							}
							step = 1403;
							String tempServer2 = phone.resolveHost("stun.example", 0, true);
							if (stopRequested)
								break;
							step = 1404;
							if (!phone.isValidIp(tempServer2))
								tempServer2 = "203.0.113.11";
							step = 1405;
							if (!oldserver.equals("203.0.113.11"))
							{
								step = 1406;
								timtorun++;

								InetAddress ri = InetAddress.getByName(tempServer2);
								queriedServers.add(ri);
								step = 1410;
								if (ri == null)
								{
									step = 1421;
								}

								DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ri, PhoneEngine.stunPort2);

								socket.send(sendPacket);
							}
							else if ((i > 1) && (!oldserver.equals("203.0.113.10")))
							{
								step = 1407;
								timtorun++;

								InetAddress ri = InetAddress.getByName(tempServer);
								queriedServers.add(ri);
								step = 1411;
								if (ri == null)
								{
									step = 1422;
								}

								DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ri, PhoneEngine.stunPort2);

								socket.send(sendPacket);
							}
							step = 15;
							// If no probe went out in this round there is nothing to wait for, so
							// probing ends.
							if (timtorun == 0)
							{
								break;
							}
						}
						if (stopRequested)
							break;
						step = 16;
						DatagramPacket receivePacket = null;
						try
						{
							receivePacket = new DatagramPacket(receiveData, 1600);
							socket.receive(receivePacket);
						}
						catch (Throwable ignored) {}

						// A stop request, engine shutdown or 10 s since probing started ends the
						// loop, even if a reply has just arrived.
						if ((stopRequested) || (phone.shuttingDown) || (PhoneEngine.nowMillis() - startTime > 10000L))
						{
							break;
						}

						if (receivePacket == null)
							continue;
						step = 17;
						// Any non-empty datagram refreshes the engine's receive time and clears
						// its timeout count, before its source is checked.
						if (receivePacket.getLength() > 0)
						{
							phone.lastReceiveTime = PhoneEngine.nowMillis();
							phone.receiveTimeoutCount = 0;
						}
						// after a receive timeout the packet still reports the full buffer length
						if (receivePacket.getLength() > 1550)
							continue;
						// An empty datagram ends probing only after 5 s; otherwise a 1 ms pause
						// precedes the next round.
						if (receivePacket.getLength() <= 0)
						{
							if (PhoneEngine.nowMillis() - startTime > 5000L)
								break;
							PhoneEngine.sleepMs(1L);
						}
						else
						{
							step = 18;
							// Compared by InetAddress equality, so only replies from an address
							// probed in this check are parsed.
							if (!queriedServers.contains(receivePacket.getAddress()))
								continue;
							getResponseFromStun = true;

							String ipfrom = phone.addressToString(receivePacket.getAddress());

							int portfrom = receivePacket.getPort();

							String retstring = PhoneEngine.bytesToString(receivePacket.getData(), 0, receivePacket.getLength());

							step = 19;
							int tk5 = retstring.indexOf(" is ");
							if (tk5 > 0)
							{
								step = 20;
								retstring = retstring.substring(tk5 + 4);
								String novip = retstring.substring(0, retstring.indexOf(':'));
								String novport = retstring.substring(retstring.indexOf(':') + 1, retstring.indexOf(';'));

								step = 21;
								// An optional k1 field is decrypted with cipherKey and split at
								// '-'. Both numbers are stored only when the first lies in 2021 to
								// 2069 and the second in 0 to 13, and stunDateCheckTime is then
								// set getRandom(5, 186) seconds ahead. Any parse error leaves
								// these fields unchanged.
								tk5 = retstring.indexOf(";k1= ");
								if (tk5 > 0)
								{
									try
									{
										String cipher = retstring.substring(tk5 + 5, retstring.indexOf(";k2="));
										cipher = phone.decrypt(cipher, PhoneEngine.cipherKey);

										String upy = cipher.substring(0, cipher.indexOf('-'));
										String upd = cipher.substring(cipher.indexOf('-') + 1);

										int yearint = PhoneEngine.toInt(upy, 0);
										// The default of 99 makes an unparsable second part fail
										// the 0 to 13 range, so nothing is stored.
										int dayint = PhoneEngine.toInt(upd, 99);

										if ((yearint > 2020) && (yearint < 2070) && (dayint >= 0) && (dayint < 14))
										{
											phone.stunYear = yearint;
											phone.stunDay = dayint;
											phone.stunDateCheckTime = PhoneEngine.nowMillis() + 1000 * phone.getRandom(5, 186);
										}
									}
									catch (Throwable ignored) {}
								}
								step = 22;
								String ip = phone.resolveHost(novip, 10, false);
								int port = PhoneEngine.toInt(novport, 0);

								step = 23;
								// Answers with a non-positive port, or with an address that is
								// invalid, local or private, are skipped, and the next round
								// begins.
								if ((port <= 0) || (ip.length() <= 3) || (!phone.isValidIp(ip)) || (phone.isLocalIp(ip)) || (phone.isPrivateIp(ip)))
									continue;
								step = 24;

								phone.stunIp = ip;
								phone.stunPort = port;

								phone.addPublicAddress(ip);

								if (phone.logLevel >= 6)
								{
									logEvent(6, "EVENT,stun answer received for local: " + phone.formatAddress(phone.getLocalIp(true, false, 0), locport) + " as extern: " + phone.formatAddress(ip, port) + " from server: " + phone.formatAddress(ipfrom, portfrom));
								}
								else if (phone.logLevel >= 5)
								{
									logEvent(5, "EVENT,stun answer received for local: " + phone.formatAddress(phone.getLocalIp(true, false, 0), locport) + " as extern: " + phone.formatAddress(ip, port) + " from server port: " + PhoneEngine.intToString(portfrom));
								}
								step = 25;
								// Comparison runs when natDetectMode is 2 or at least 4, and in
								// modes 1 and 3 only when the reported port equals the local port;
								// mode 0 goes straight to the port check below.
								if ((PhoneEngine.natDetectMode > 0) && ((PhoneEngine.natDetectMode == 2) || (PhoneEngine.natDetectMode >= 4) || (port == locport)))
								{
									step = 26;
									// An answer equal to the known public address sets natMatch to
									// 2 when a second server confirms it (in mode 2, or with the
									// port equal to the local port) or in mode 3 with that port
									// equality, and to 1 in mode 4 or higher. Otherwise natMatch
									// is left alone; the answer is then recorded and probing
									// continues.
									if ((port == phone.publicPort) && (ip.equalsIgnoreCase(phone.publicIp)))
									{
										if ((port == locport) && (oldserver.length() > 0) && (!oldserver.equals(ipfrom)) && (oldport.equals(phone.formatAddress(ip, port))))
										{
											phone.natMatch = 2;
										}
										else if ((PhoneEngine.natDetectMode == 2) && (oldserver.length() > 0) && (!oldserver.equals(ipfrom)) && (oldport.equals(phone.formatAddress(ip, port))))
										{
											phone.natMatch = 2;
										}
										else if ((PhoneEngine.natDetectMode == 3) && (port == locport))
										{
											phone.natMatch = 2;
										}
										else if (PhoneEngine.natDetectMode >= 4)
											phone.natMatch = 1;
										if (phone.logLevel >= 3)
											logEvent(3, "EVENT,stun addr is same as already changed addr: " + phone.formatAddress(phone.publicIp, phone.publicPort) + " match: " + PhoneEngine.intToString(phone.natMatch));
									}
									else if ((PhoneEngine.natDetectMode >= 3) || ((oldserver.length() > 0) && (!oldserver.equals(ipfrom)) && (oldport.equals(phone.formatAddress(ip, port)))))
									{
										// Reached in mode 3 or higher, or when a different server
										// earlier reported the same ip:port. Public fields are
										// filled only while empty; publicPort is filled only below
										// 3 and, in modes 1 and 3, only when the local port is the
										// preferred one. Adopting the answer ends probing.
										step = 27;
										if (phone.publicIp.length() < 3)
										{
											phone.detectedPublicIp = ip;
											phone.publicIp = ip;
										}
										if ((phone.publicPort < 3) && ((PhoneEngine.natDetectMode == 2) || (PhoneEngine.natDetectMode >= 4) || (locport == phone.preferredPort)))
										{
											phone.detectedPublicPort = port;
											phone.publicPort = port;
										}
										if (ip.equalsIgnoreCase(phone.publicIp))
										{
											phone.natMatch = 1;
											// natMatch becomes 2 only with a second-server
											// confirmation and the reported port equal to the
											// local or public port.
											if (((port == locport) || (phone.publicPort == port)) && (oldserver.length() > 0) && (!oldserver.equals(ipfrom)) && (oldport.equals(phone.formatAddress(ip, port))))
												phone.natMatch = 2;
										}
										// The bound port is kept for later runs only when ports
										// are not random, feeding the savedLocalPort rule of the
										// port choice.
										if (!phone.randomLocalPort)
											phone.savedLocalPort = locport;
										step = 28;
										phone.addPublicAddress(ip);
										phone.addPublicAddress(phone.formatAddress(ip, port));
										if (phone.logLevel >= 3)
										{
											logEvent(3, "EVENT,udp nat detected public: " + phone.formatAddress(ip, port) + " match: " + PhoneEngine.intToString(phone.natMatch) + " private: " + phone.formatAddress(phone.getLocalIp(true, false, 0), locport) + " public: " + phone.formatAddress(phone.publicIp, phone.publicPort));
										}
										break;
									}
									else if (PhoneEngine.natDetectMode >= 4)
									{
										step = 29;
										if (phone.publicIp.length() < 4)
										{
											phone.detectedPublicIp = ip;
											phone.publicIp = ip;
											phone.addPublicAddress(ip);
										}
										if ((PhoneEngine.natDetectMode >= 5) && (phone.publicPort < 4))
										{
											phone.detectedPublicPort = port;
											phone.publicPort = port;
										}
										if (ip.equalsIgnoreCase(phone.publicIp))
											phone.natMatch = 1;
									}
									else if ((oldport.length() > 0) && (!oldport.equals(phone.formatAddress(ip, port))))
									{
										// A later answer whose ip:port differs from the first is
										// treated as an unstable mapping: natMatch is cleared,
										// stunUsage 1 drops to 0 and probing stops.
										step = 30;
										if (phone.logLevel >= 3)
										{
											logEvent(3, "EVENT,udp nat not stable. local: " + phone.formatAddress(phone.getLocalIp(true, false, 0), locport) + " public: " + phone.formatAddress(ip, port) + " oldchanged: " + phone.formatAddress(phone.publicIp, phone.publicPort));
										}
										phone.natMatch = 0;
										if (PhoneEngine.stunUsage == 1)
											PhoneEngine.stunUsage = 0;
										break;
									}

									step = 31;

									// The first valid answer becomes the reference that a later
									// reply from another server must match.
									oldserver = ipfrom;
									oldport = phone.formatAddress(ip, port);

									if (phone.logLevel < 3)
										continue;
									logEvent(3, "EVENT,udp nat from first server " + oldport);
									continue;
								}
								// Without comparison, an answer whose port equals the local port
								// ends probing with nothing changed. Any other port clears
								// natMatch, turns stunUsage 1 into 0 and ends probing.
								if (port == locport)
								{
									if (phone.logLevel >= 3)
										logEvent(3, "EVENT,udp nat skip stun detect");
									break;
								}
								else
								{
									if (phone.logLevel >= 3)
										logEvent(3, "EVENT,udp nat not simmetric. local: " + phone.formatAddress(phone.getLocalIp(true, false, 0), locport) + " public: " + phone.formatAddress(ip, port) + " oldchanged: " + phone.formatAddress(phone.publicIp, phone.publicPort));
									phone.natMatch = 0;
									if (PhoneEngine.stunUsage != 1)
										break;
									PhoneEngine.stunUsage = 0;

									break;
								}
							}
						}
					}
					// natcheckState 2 is set whenever a port was bound, whether or not any answer
					// was accepted.
					phone.natcheckState = 2;

					phone.natcheckBindPort = -12;
				}
			}
			catch (Throwable t)
			{
				if (phone != null)
				{
					phone.logError(2, "udp nat in (" + PhoneEngine.intToString(step) + ") ", t);
				}
				// An error whose message contains "cess deni" after its first character sets
				// socketAccessDenied, unless a stop was requested.
				if ((!stopRequested) && (phone != null) && (t.getMessage() != null) && (t.getMessage().indexOf("cess deni") > 0))
				{
					phone.socketAccessDenied = true;
				}
			}
			// Reached after a normal run and after a caught failure alike, so the socket is closed
			// in both cases.
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch (Throwable t)
		{
			if (phone != null)
				phone.logError(2, "udp nat ex ", t);
		}
		try
		{
			// When no reply from a probed address arrived, natcheckBindPort is reset to -12 once
			// more.
			if ((!getResponseFromStun) && (phone != null))
				phone.natcheckBindPort = -12;
		}
		catch (Throwable ignored) {}
	}
}
