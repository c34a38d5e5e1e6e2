/*
 * Wraps one native Opus encoder or decoder and a background thread that loads the native library,
 * creates the codec and keeps it running. Init copies quality presets and engine overrides into
 * the public settings, then starts the thread. run calls initOpus, which holds the engine's lock
 * while loadLibrary finds the library (system load, cached copy or download through loadFromWeb)
 * and initCodec builds the codec. encode and decode do nothing until state reaches 4, and each
 * counts consecutive failures; past a limit they set a flag that the thread polls every 200 ms to
 * free and rebuild the handles. Destroy frees both handles and ends the polling loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneEngine;

/**
 * One instance serves one direction, chosen by the flag passed to Init. Its state field is 1 after
 * construction, 2 while initialising, 3 once the library is loaded, 4 when the codec is ready, -1
 * on failure and 5 after Destroy.
 */
public class Opus extends Thread
	{
		// Defines for the bandwidth setting in encoder
		public static final int BANDWIDTH_NARROWBAND					= 1101;
		public static final int BANDWIDTH_MEDIUMBAND					= 1102;
		public static final int BANDWIDTH_WIDEBAND						= 1103;
		public static final int BANDWIDTH_SUPERWIDEBAND					= 1104;
		public static final int BANDWIDTH_FULLBAND						= 1105;
	
		// Defines for the return values
		public static final int OPUS_OK									= 0;
		/**
		 * Init assigns this to bandwidth when the engine's bandwidth lock is set. It matches no
		 * case in initCodec's switch, so the encoder is left on auto.
		 */
		public static final int OPUS_AUTO								= -1000;	

		public static final int INVALID_PACKET							= -4;  

		/**
		 * Passed as the output limit on every encode call, so the caller's encodedData must hold
		 * at least this many bytes.
		 */
		public static final int MAX_PACKET								= 1276;

		/**
		 * Native decoder pointer, where 0 means none exists. Every path that frees it clears the
		 * field before calling decoder_destroy, so a later free finds 0 and skips it.
		 */
		private long decoderHandle										= 0;
		/**
		 * Passed to encoder_create and decoder_create; encode gets its frame size by halving the
		 * byte count it is given.
		 */
		public int channels												= 1;

		private long encoderHandle										= 0;
		/**
		 * Bitrate in bit/s as sent to the encoder, after initCodec has scaled and clamped bitrate.
		 */
		private int encoderBitrate;
		/**
		 * Band requested from the encoder: one of the five BANDWIDTH values or OPUS_AUTO.
		 */
		private int encoderBandwidth;		

		/**
		 * Engine passed to Init. It supplies logging, the shared lock, setting overrides and the
		 * flag that records a failed load, so Init must run before the thread starts.
		 */
		private PhoneEngine quariVia									= null;

		private int complexity											= 10;
		private int inbandFec											= 0;

		/**
		 * Ends the polling loop in run. Destroy sets it, so a Destroy from another thread stops
		 * the loop within one 200 ms sleep.
		 */
		private boolean terminated										= false;
		/**
		 * If set before the thread starts, run initialises and then destroys the codec at once,
		 * never entering the polling loop.
		 */
		public boolean autoterminate									= false;
		/**
		 * encode and decode proceed only at 4. A rebuild sets it back to 2 first, so calls
		 * arriving during the rebuild return 0.
		 */
		private int state												= 0;
		public boolean isencoder										= false;

		public int sampleRate											= 48000;
		/**
		 * -1 matches no case in initCodec, so the encoder stays on auto. Values 0 to 4, or the
		 * five BANDWIDTH constants, select a fixed band.
		 */
		public int bandwidth											= -1;
		/**
		 * initCodec treats values of 1000 or more as bit/s rather than kbit/s.
		 */
		public int bitrate												= 32; // kbit/s
		public int DTX													= 0;
		/**
		 * -1 leaves the encoder's own VBR setting in place; any value of 0 or more is sent to
		 * encoder_set_vbr.
		 */
		public int VBR													= -1;
		public int packetloss											= 0;

		/**
		 * Set by encode or decode after repeated consecutive failures and read by the loop in run.
		 * retryCount caps rebuilds at ten for the object's lifetime, and any successful call
		 * clears errorCount.
		 */
		private boolean resetRequested									= false;
		private int retryCount											= 0;
		private int errorCount											= 0;

		/**
		 * State 1 marks an object whose initialisation has not yet begun.
		 */
		public Opus()
			{ state = 1; }

	public static native int encoder_get_size(int channels);
	public static native long encoder_create(int Fs, int channels);

	public static native void encoder_destroy(long encoder);

	public static native int encoder_set_bitrate(long encoder,int bitrate);
	public static native int encoder_get_bitrate(long encoder);

	public static native int encoder_set_bandwidth(long encoder,int bandwidth);
	public static native int encoder_get_bandwidth(long encoder);

	public static native int encoder_set_vbr(long encoder,int vbr);
	public static native int encoder_get_vbr(long encoder);
	
	public static native int encoder_set_vbr_constraint(long encoder,int vbr);
	public static native int encoder_get_vbr_constraint(long encoder);

	public static native int encoder_set_complexity(long encoder,int complexity);

	public static native int encoder_set_inband_fec(long encoder,int enabled);

	public static native int encoder_set_force_channels(long encoder,int forceChannels);
		
	public static native int encoder_set_dtx(long encoder,int enabled);
	public static native int encoder_get_dtx(long encoder);		

	public static native int encoder_set_packet_loss_perc(long encoder,int expectedPacketLoss);

	public static native int encoder_set_max_bandwidth(long encoder,int maxBandwidth);

	/**
	 * The instance method encode reads a result of 0 or less as a failure and anything else as the
	 * number of bytes written to data.
	 */
	public static native int encode(long encoder,byte[] pcm,int pcmOffset,int frameSize,byte[] data, int maxBytes);

	public static native int decoder_get_size(int channels);
	public static native long decoder_create(int fs,int channels);

	public static native void decoder_destroy(long decoder);

	/**
	 * The instance method decode reads a positive result as samples decoded, and doubles it to
	 * report bytes.
	 */
	public static native int decode(long decoder,byte[] data,int dataOffset,int len,byte[] pcm,int frameSize,int decodeFec);

	public static native int packet_get_bandwidth(byte[] data, int len);
	public static native int packet_get_nb_channels(byte[] data, int len);
	public static native int packet_get_nb_frames(byte[] packet, int offset, int length);
	/**
	 * decode uses this count to size the output frame before decoding.
	 */
	public static native int decoder_get_nb_samples(long decoder,byte[] packet,int offset,int length);

	public static native int get_version();

	/**
	 * Runs on the codec thread and returns true only when state reaches 4.
	 */
	private boolean initOpus() 
		{
			try
				{
					try
						{
							state = 2;
							quariVia.log(5,"EVENT,opus thread started");
							// After any earlier failure, opusInitFailed skips loading entirely.
							// Later instances and rebuilds therefore end with state 2 and report
							// failure.
							if (quariVia.opusInitFailed) 
								quariVia.log(5,"WARNING,skip opus because init failed before");
							else
								{
									if (quariVia.opusState == 0)
										quariVia.opusState = PhoneEngine.nowMillis();
					
									// Library loading and codec creation happen inside the
									// engine's lock, so instances using this path never do them at
									// the same time.
									synchronized(quariVia.lock) 
										{ 
											if (loadLibrary()) 
												{
													state = 3;
													quariVia.stage = 2;
													if (initCodec())
														state = 4;
													else
														state = -1;
												}
											else 
												state = -1;
										}

									// opusState holds the start time while loading runs and is
									// cleared back to 0 afterwards, unless it holds exactly 1.
									if (quariVia.opusState != 0 && quariVia.opusState != 1)
										quariVia.opusState = 0;
								}

							if (state != 4) 
								{
									quariVia.log(5,"WARNING,opus init failed");
									quariVia.opusInitFailed = true;
								}

							quariVia.log(5,"EVENT,opus thread init finished");
				
							return state == 4;
						}
					catch (Throwable t)
						{
							quariVia.opusInitFailed = true;
							quariVia.log(3,"opus.run",t);
				
							return false;
						}
				}
			catch (Throwable t)
				{
					// Reached only if the inner handler itself throws, for example while logging.
					PhoneEngine.logFatal("FATALCATCH: ggcr");
					return false;
				}
		}

	/**
	 * Body of the thread started by Init. After initialisation the thread drops to minimum
	 * priority and polls; a rebuild raises it to normal priority while it runs. A throwable ends
	 * the loop and records a failed init, and the last block always calls Destroy.
	 */
	public void run() 
		{
			try
				{
					try
						{
							quariVia.setThreadName("opus");
							initOpus();

							try { setPriority(Thread.MIN_PRIORITY); } catch(Throwable t) { }
							if (autoterminate)
								{
									quariVia.log(5,"EVENT,opus thread autoterminated");
									Destroy();
									terminated = true;
								}
							while(!terminated) 
								{
									if (resetRequested)
										{
											resetRequested = false;

											try { setPriority(Thread.NORM_PRIORITY); } catch(Throwable t) { }
											// After ten rebuilds, further reset requests are
											// cleared but ignored, leaving the codec as it is.
											if (++retryCount <= 10) 
												{
													state = 2; PhoneEngine.sleep(200); // let a running encode or decode finish before its handle goes
													// Each handle is copied and its field zeroed before
													// the native free, so encode or decode running
													// meanwhile see 0 and return.
													if (encoderHandle != 0) { long encoder = encoderHandle; encoderHandle = 0; encoder_destroy(encoder); }
													if (decoderHandle != 0) { long decoder = decoderHandle; decoderHandle = 0; decoder_destroy(decoder); }
													// If this fails, state becomes -1 and opusInitFailed
													// is set, so encode and decode keep returning 0.
													initOpus();
													errorCount = 0;
													resetRequested = false;
												}
											try { setPriority(Thread.MIN_PRIORITY); } catch(Throwable t) { }
										}

									PhoneEngine.sleep(200);
								}
						}
					catch (Throwable t)
						{
							quariVia.opusInitFailed = true;
							quariVia.log(3,"opus.run",t);
						}

					try
						{
							quariVia.log(5,"EVENT,opus thread terminated");

							// Runs even after an autoterminate Destroy. The handles are already 0,
							// so the second call frees nothing, sets state 5 and logs.
							Destroy();
							terminated = true;
						}
					catch (Throwable t) 
						{ }
				}
			catch (Throwable t)
				{ PhoneEngine.logFatal("FATALCATCH: ggcr"); }
		}

	/**
	 * Loads the library file baseName with System.load, first from the engine's cache directory
	 * and only then by downloading it. filename1 is the name requested from the server, with the
	 * platform suffix when one is set; filename2 is the plain cached name; destName is a numbered
	 * copy. caseno records the last step reached and is logged if an unexpected throwable ends the
	 * method. The result is true only after a System.load succeeds.
	 */
	private boolean loadFromWeb(String baseName) 
		{
			String url;
			String filename1;
			String filename2;
			String tempName = "";
			String destName = "";
			int caseno = 0;

			try
				{
					quariVia.log(5,"EVENT,opus load from web starting...");

					caseno = 1;

					if (quariVia.platformSuffix.length() > 0) 
						filename1 = baseName + "." + quariVia.platformSuffix;
					else
						filename1 = baseName + "." + quariVia.extension();

					filename2 = baseName + "." + quariVia.extension();

					tempName = quariVia.getCacheDir();
					tempName = quariVia.normalizePath(tempName);

					// The copy index cycles 1 to 8 across calls. For example, an index of 8
					// becomes 9, which wraps to 1, so this call uses a file ending in 1.
					if (++quariVia.cacheIndex > 8) 
						quariVia.cacheIndex = 1;

					destName = baseName + quariVia.toText(quariVia.cacheIndex) + "." + quariVia.extension();

					quariVia.log(5,"EVENT,opus load from web checking file cache1 " + tempName + destName);
					// A numbered copy left by an earlier call is loaded directly if it exists and
					// is not locked.
					if (quariVia.fileExists(tempName + destName) && !quariVia.isLocked(tempName + destName)) 
						{
							try
								{
									quariVia.log(5,"EVENT,opus load from web load from file cache1 " + tempName + destName);
									System.load(tempName + destName);
									quariVia.log(5,"EVENT,opus loaded1 from " + tempName + destName);

									return true;
								} 
							catch (Throwable t) 
								{ quariVia.logDebug(3,"opusloadlib0 from " + tempName + destName,t); }
						}

					quariVia.log(5,"EVENT,opus load from web checking file cache2 " + tempName + filename2);
					// Otherwise the plain cached file is copied to the numbered name and loaded
					// from there. If that fails, the plain file itself is loaded.
					if (quariVia.fileExists(tempName + filename2) && !quariVia.isLocked(tempName + filename2)) 
						{
							quariVia.log(5,"EVENT,opus load from web copy file cache2 " + tempName + filename2);
							if (quariVia.copyFile(tempName + filename2,tempName + destName))
								{
									try
										{
											quariVia.log(5,"EVENT,opus load from web load file cache2 " + tempName + filename2);
											System.load(tempName + destName);

											quariVia.log(5,"EVENT,opus loaded2 from " + tempName + destName);
											return true;
										} 
									catch (Throwable t) 
										{ quariVia.logDebug(3,"loadlib1 from " + tempName + destName,t); }
								}

							try
								{
									quariVia.log(5,"EVENT,opus load from web load file cache3 " + tempName + filename2);
									System.load(tempName + filename2);

									quariVia.log(5,"EVENT,opus loaded3 from " + tempName + filename2);
									return true;
								}
							catch (Throwable t)
								{ quariVia.logDebug(3,"loadlib2 from " + tempName + filename2,t); }
						}
										
					caseno = 2;
					quariVia.log(5,"EVENT,opus load from web 3");
				
					caseno = 510;

					String baseUrl = quariVia.getLoadDir(false);

					quariVia.log(5,"EVENT,opus load from web4  " + baseUrl);
					// A load directory shorter than 3 characters, a file URL, or a path with a
					// drive letter at index 1 is replaced by the engine's base URL.
					if (baseUrl.length() < 3 || baseUrl.indexOf("file") == 0 || baseUrl.charAt(1) == ':')
						baseUrl = quariVia.baseUrl + "/";

					if (baseUrl.length() > 0 && baseUrl.charAt(baseUrl.length() - 1) != '/')
						{
							if (baseUrl.indexOf("/") < 0 && baseUrl.indexOf("\\") > 0)
								baseUrl += "\\";
							else
								baseUrl += "/";
						}

					url = baseUrl + filename1;

					caseno = 511;

					URL url1 = quariVia.toUrl(url,0);

			        URLConnection conn = url1.openConnection();
					caseno = 512;
					conn.setAllowUserInteraction(false);
					// Allows 6 s to connect and 14 s between reads.
					conn.setConnectTimeout(6000);
					conn.setReadTimeout(14000);

					caseno = 513;
					quariVia.log(5,"EVENT,opus load from web5");
			        InputStream in = null;
					try
						{
				        	caseno = 514;
							in = conn.getInputStream();
						}
					catch (Throwable t)
						{ quariVia.logInfo(3,"loadlib from f " + url,t); }

					caseno = 515;

					// A failed first attempt is retried once from the engine's base URL, unless a
					// fixed host name already appears after the URL's first character. Errors on
					// this second attempt reach the outer catch, and the method returns false.
					if (in == null && url.indexOf("izu-voip.com") <= 0)
						{
							quariVia.log(5,"EVENT,opus load from web6");
							caseno = 516;
							baseUrl = quariVia.baseUrl;
							url = baseUrl + "/" + filename1;

							url1 = quariVia.toUrl(url,0);
							caseno = 517;

        					conn = url1.openConnection();

							conn.setConnectTimeout(6000);
							conn.setReadTimeout(14000);

							caseno = 518;
							in = conn.getInputStream();
						}

					caseno = 519;
					if (in == null)
						{
							quariVia.log(3,"WARNING,opus cannot download " + url);
							return false;
						}

					quariVia.log(5,"EVENT,opus download from " + url);

					caseno = 520;
					in = new DataInputStream(new BufferedInputStream(in));

					quariVia.log(5,"EVENT,opus load from web6");

					caseno = 3;
		            // The download overwrites the plain cached file, which later calls find in the
		            // cache step above.
		            File tempFile = new File(tempName + filename2);

					OutputStream out = null;
					try
						{
					caseno = 4;
					out = new FileOutputStream(tempFile);

					caseno = 5;
					// Copies in 1 KB chunks until read returns 0 or -1.
					byte temp[] = new byte[1024];
					int size;
					while ((size = in.read(temp)) > 0) out.write(temp,0,size);
						}
					finally
						{
					// Both streams are closed whatever happens, input first, and errors from
					// closing are ignored.
					try
						{ caseno = 6; try { in.close(); } catch (Throwable t2) { } caseno = 66; if (out != null) out.close(); }
					catch (Throwable t1) 
						{ }
						}

					caseno = 7;

					quariVia.log(5,"EVENT,opus load from web7 from " + tempName + filename2 + " to " + tempName + destName);
					// The numbered copy is loaded first, then the downloaded file itself.
					if (quariVia.copyFile(tempName + filename2,tempName + destName))
						{
							try
								{
									quariVia.log(5,"EVENT,opus load from web8");
									System.load(tempName + destName);

									quariVia.log(5,"EVENT,opus loaded5 from " + tempName + destName);
									return true;
								}
							catch (Throwable t)
								{ quariVia.logInfo(3,"loadlib5 from " + tempName + destName,t); }
						}

					try
						{
							quariVia.log(5,"EVENT,opus load from web9");
							System.load(tempName + filename2);

							quariVia.log(5,"EVENT,opus loaded6 from " + tempName + filename2);
							return true;
						}
					catch (Throwable t)
						{ quariVia.logInfo(3,"opusloadlib6 from " + tempName + filename2,t); }
					
					quariVia.log(5,"EVENT,opus load from web ready");
				}
			catch (Throwable t)
				{
					if (quariVia.logLevel > 3) quariVia.logDebug(3,"loadlib from g " + tempName + " (" + quariVia.toText(caseno) + ")",t);
				}

			return false;
		}

	/**
	 * Returns false when every source fails, when an earlier failure was recorded, or when the
	 * whole attempt took more than 10000 ms. stage is logged if a throwable escapes.
	 */
	private boolean loadLibrary() 
		{
			int stage = 0;

			try
				{
					quariVia.log(5,"EVENT,opus instance initx");
					stage = 1;
					
					if (quariVia.opusInitFailed) return false;

					String name = "op";
					// Picks the 32-bit file on a 32-bit OS, or on Windows when the engine asks for
					// 32-bit; otherwise it picks the 64-bit file.
					if (!PhoneEngine.isOs64Bit() || (quariVia.isWindows() && quariVia.useX32))
						name = name + "x32";
					else
						name = name + "x64";

					stage = 2;
					long startTime = PhoneEngine.nowMillis();

					// A web source tries the download first, then the engine's system load, then
					// the system path.
					if (PhoneEngine.isWebUrl(quariVia.opusSource))
						{
							quariVia.log(5,"EVENT,opus load from web " + quariVia.opusSource);
							if (!loadFromWeb(name))
								{
									if (!quariVia.loadFromSystem(name))
										{
											if (quariVia.loadFromSystemPath(name)) 
												{ }
											else
												{
													quariVia.log(5,"EVENT,opus  load from web failed");
													return false;
												}
										}
								}
						}
					else
						{
							quariVia.log(5,"EVENT,opus load from system " + name);
							// Otherwise the order is the system load, then the system path on Mac
							// or Linux only, then the download, then the system path for any OS.
							if (!quariVia.loadFromSystem(name))
								{
									if ((PhoneEngine.isMac || PhoneEngine.isLinux) && quariVia.loadFromSystemPath(name))
										{ }
									else
										{
											if (!loadFromWeb(name))
												{
													if (quariVia.loadFromSystemPath(name)) 
														{ }
											        else
														{ quariVia.log(5,"EVENT,opus load from system finished"); return false; }
												}
										}
								}
						}

					// A load that took too long still counts as failure. For example, a download
					// finishing after 12000 ms makes initOpus record a failed init.
					if (PhoneEngine.nowMillis() - startTime > 10000)
						{
							stage = 3456;
							quariVia.log(5,"WARNING,opus download took too much time to complete " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - startTime));
							return false;
						}

					stage = 3;

					quariVia.log(5,"EVENT,opus load ready");
					return true;
				}
			catch (Throwable t)
				{
					if (quariVia.logLevel > 3) quariVia.log(3,"opus Load " + quariVia.toText(stage),t);
					return false;
				}
		}

	/**
	 * Call once per object: it fills the settings and calls start. A second call would throw from
	 * start, and the catch marks init as failed.
	 */
	public void Init(PhoneEngine quariVia1, boolean encoder, int quality) 
		{
			try
				{
					quariVia = quariVia1;
					isencoder = encoder;

					if (encoder)
						quariVia.log(5,"EVENT,opus encoder preinit " + quariVia.toText(quality));
					else
						quariVia.log(5,"EVENT,opus decorder preinit " + quariVia.toText(quality));

					// -1012 gives 24 kHz, 20 kbit/s, superwideband. -1013 gives 48 kHz, 40 kbit/s,
					// fullband. -109 gives 8 kHz, 10 kbit/s, narrowband with FEC off. Any other
					// value gives 16 kHz, 20 kbit/s, wideband.
					switch(quality)
						{
							case -1012: 
								sampleRate = 24000;
								complexity = 10;
								bitrate = 20;
								bandwidth = BANDWIDTH_SUPERWIDEBAND;
								inbandFec = 1;
									break;
							case -1013:  
								sampleRate = 48000;
								complexity = 10;
								bitrate = 40;
								bandwidth = BANDWIDTH_FULLBAND;
								inbandFec = 1;
									break;
							case -109:
								sampleRate = 8000;
								complexity = 6;
								bitrate = 10;
								bandwidth = BANDWIDTH_NARROWBAND;
								inbandFec = 0;
									break;
							default:
								sampleRate = 16000;
								complexity = 8;
								bitrate = 20;
								bandwidth = BANDWIDTH_WIDEBAND;
								inbandFec = 1;
									break;
						}

					// For example, the default preset on a slow CPU drops from complexity 8 to 6.
					// This runs before the overrides, so complexityOverride replaces the reduced
					// value.
					if (quariVia.cpuScore() < 4000) complexity -= 2;
					if (quariVia.bandwidthLock > 0) bandwidth = OPUS_AUTO;

					if (quariVia.fecOverride >= 0) inbandFec = quariVia.fecOverride;
					if (quariVia.dtxOverride >= 0) DTX = quariVia.dtxOverride;
					// DTX is forced on whenever dtxEnabled is set and the override is not exactly
					// 0. With an override of -1 and dtxEnabled of 1, DTX becomes 1; with an
					// override of 0 it stays 0.
					if (quariVia.dtxOverride != 0 && quariVia.dtxEnabled > 0) DTX = 1;

					if (quariVia.vbrOverride >= 0) VBR = quariVia.vbrOverride;

					if (quariVia.sampleRateOverride >= 0) sampleRate = quariVia.sampleRateOverride;
					if (quariVia.bitrateOverride >= 0) bitrate = quariVia.bitrateOverride;
					if (quariVia.bandwidthOverride >= 0) bandwidth = quariVia.bandwidthOverride;

					if (quariVia.packetLossOverride >= 0) packetloss = quariVia.packetLossOverride;
					if (quariVia.complexityOverride >= 0) complexity = quariVia.complexityOverride;

					// Initialisation continues on the thread, so encode and decode return 0 until
					// state reaches 4.
					start();
				}
			catch (Throwable t)
				{ quariVia.opusInitFailed = true; quariVia.log(3,"opus.init",t); }
		}

	/**
	 * Creates either the encoder or the decoder, never both, and returns false when creation
	 * yields a 0 handle or throws.
	 */
	private boolean initCodec() 
		{
			try
				{
					if (quariVia.verbosity >= 5) quariVia.log(5,"EVENT, opus initialising");

					if (isencoder)
						{
							encoderHandle = encoder_create(sampleRate, channels);
							if (encoderHandle == 0) return false;

							String encoderBandwidthName = "auto";
							encoderBandwidth = OPUS_AUTO;

							// Accepts either an index from 0 to 4 or a BANDWIDTH constant. Any
							// other value, such as -1 or OPUS_AUTO, keeps auto.
							switch(bandwidth)
								{
									case 0: 
									case BANDWIDTH_NARROWBAND:
										encoderBandwidth = BANDWIDTH_NARROWBAND;
										encoderBandwidthName = "NARROWBAND";
											break;
									case 1:  
									case BANDWIDTH_MEDIUMBAND:
										encoderBandwidth = BANDWIDTH_MEDIUMBAND;
										encoderBandwidthName = "MEDIUMBAND";
											break;
									case 2: 
									case BANDWIDTH_WIDEBAND:
										encoderBandwidth = BANDWIDTH_WIDEBAND;
										encoderBandwidthName = "WIDEBAND";
											break;
									case 3:  
									case BANDWIDTH_SUPERWIDEBAND:
										encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
										encoderBandwidthName = "SUPERWIDEBAND";
											break;
									case 4:  
									case BANDWIDTH_FULLBAND:
										encoderBandwidth = BANDWIDTH_FULLBAND;
										encoderBandwidthName = "FULLBAND";
											break;
								}

							encoder_set_bandwidth(encoderHandle, encoderBandwidth);

							encoderBitrate = bitrate;

							// Small values are taken as kbit/s and then clamped to 500 to 512000.
							// For example, 20 becomes 20000, 0 becomes 500, 600 becomes 600000 and
							// then 512000, and 32000 stays as it is.
							if (encoderBitrate < 1000) encoderBitrate *= 1000;
							if (encoderBitrate < 500) encoderBitrate = 500;
							if (encoderBitrate > 512000) encoderBitrate = 512000;

							// With a bandwidth lock of 2 or more, the bitrate is sent only when a
							// positive override exists; otherwise the encoder keeps its default.
							if (quariVia.bandwidthLock < 2 || quariVia.bitrateOverride > 0) encoder_set_bitrate(encoderHandle,encoderBitrate);

							encoder_set_complexity(encoderHandle,complexity);
							encoder_set_inband_fec(encoderHandle,inbandFec);
							encoder_set_packet_loss_perc(encoderHandle,packetloss);
							encoder_set_dtx(encoderHandle,DTX);

							if (VBR >= 0) encoder_set_vbr(encoderHandle,VBR);

							// The band is read back only to log what the encoder actually chose.
							int encoderBandwidthEff = encoder_get_bandwidth(encoderHandle);

							String encoderBandwidthNameEff = "AUTO";
							switch(encoderBandwidthEff)
								{
									case BANDWIDTH_NARROWBAND: 
										encoderBandwidthNameEff = "NARROWBAND";
											break;
									case BANDWIDTH_MEDIUMBAND:  
										encoderBandwidthNameEff = "MEDIUMBAND";
											break;
									case BANDWIDTH_WIDEBAND: 
										encoderBandwidthNameEff = "WIDEBAND";
											break;
									case BANDWIDTH_SUPERWIDEBAND:  
										encoderBandwidthNameEff = "SUPERWIDEBAND";
											break;
									case BANDWIDTH_FULLBAND:  
										encoderBandwidthNameEff = "FULLBAND";
											break;
								}

							String vbrDesc = "";

							if (quariVia.verbosity >= 5) 
								quariVia.log(5,"EVENT, opus encoder init with samplerate: " + quariVia.toText(sampleRate) + ",bandwidth: " + encoderBandwidthName + " " + encoderBandwidthNameEff + ", kbits: " + quariVia.toText(bitrate) + vbrDesc);

							return true;
						}

					decoderHandle = decoder_create(sampleRate, channels);
					if (decoderHandle != 0) 
						{
							if (quariVia.verbosity >= 5) quariVia.log(5,"EVENT, opus decoder init with samplerate: " + quariVia.toText(sampleRate) + ", channels: " + quariVia.toText(channels));
							return true;
						}
					else
						return false;
				}
			catch (Throwable t)
				{ quariVia.log(3,"opus.InitInner",t); return false; }
		}

	/**
	 * samples holds length bytes starting at offset 0, and the frame size is half of that. For
	 * example, 640 bytes give 320, which is 20 ms at 16000 Hz. Returns the bytes written to
	 * encodedData, or 0 when not ready or on failure.
	 */
	public int encode(byte[] samples, int length, byte[] encodedData) 
		{
			try
				{
					if (state != 4) return 0;

					if (length <= 0)
						{
							quariVia.log(3,"ERROR,invalid opus packet length on encode " + quariVia.toText(length));
							return 0;
						}

					int encodedLength = 0;

					if (encoderHandle == 0) return 0;

					encodedLength = encode(encoderHandle,samples,0,length / 2,encodedData,MAX_PACKET);
					if (encodedLength <= 0)
						{
							// The eleventh consecutive failure requests a rebuild from the thread.
							if (++errorCount > 10) resetRequested = true;
							quariVia.log(5,"ERROR, opus encode error " + quariVia.toText(encodedLength) + " for " + quariVia.toText(length) + " bytes");
							return 0;
						}

					errorCount = 0;

					return encodedLength;
				}
			catch (Throwable t)
				{ quariVia.log(3,"opusencode",t); if (++errorCount > 10) resetRequested = true; return 0; }
		}

	/**
	 * The frame size passed on is the packet's sample count doubled, and the result is returned in
	 * bytes. For example, a packet of 960 samples passes 1920 and returns 1920 when all 960
	 * decode. desamples must have room for this.
	 */
	public int decode(byte[] encodedData, int length, byte[] desamples, int decodeFec) 
		{
			try
				{
					if (state != 4) return 0;
				
					if (length <= 0)
						{
							quariVia.log(3,"ERROR,invalid opus packet length on decode " + quariVia.toText(length));
							return 0;
						}

					if (decoderHandle == 0) return 0;
					
					int deframeSize = decoder_get_nb_samples(decoderHandle, encodedData, 0, length) * 2;

					int decodedLength = decode(decoderHandle, encodedData, 0, length, desamples, deframeSize, decodeFec);
					if (decodedLength > 0) 
						{
							// decodedCount counts only successful decodes made with the FEC flag
							// set.
							if (decodeFec > 0) quariVia.decodedCount++;
							errorCount = 0;
							return decodedLength * 2;
						}
					else
						if (++errorCount > 15) resetRequested = true;

					return 0;
				}
			catch (Throwable t)
				{ quariVia.log(3,"opusdecode " + quariVia.toText(length),t); if (++errorCount > 10) resetRequested = true; return 0; }
		}

	/**
	 * Can be called more than once, because each handle is zeroed before it is freed. Setting
	 * state to 5 first makes encode and decode return 0 from then on, and terminated stops the
	 * loop in run.
	 */
	public void Destroy() 
		{
			try
				{
					if (quariVia.verbosity >= 5) quariVia.log(5,"EVENT,opus destroy");
					state = 5;

					long decoder = 0;
					if (decoderHandle != 0) { decoder = decoderHandle; decoderHandle = 0; decoder_destroy(decoder); }

					long encoder = 0;
					if (encoderHandle != 0) { encoder = encoderHandle; encoderHandle = 0; encoder_destroy(encoder); }

					if (quariVia.verbosity >= 5) quariVia.log(5,"EVENT,opus destroy finished");

					terminated = true;
				}
			catch (Throwable t)
				{ quariVia.log(5,"opus.Destroy",t); }
		}
	}
