/*
 * Wraps one Opus encoder or one Opus decoder, chosen by Init, and tunes it from settings read off
 * the PhoneEngine passed in: stereo flag, loss level, latency, auto mode and override fields.
 * encode turns little-endian 16-bit PCM bytes into a packet in the caller's buffer. decode writes
 * PCM bytes, and can first recover a lost frame with in-band FEC. Init must succeed before encode
 * or decode, which check opus_ready and return 0 otherwise; Destroy drops both codecs. Runs of
 * all-zero decoded output are counted against reopen state kept on the PhoneEngine, and can set
 * needreopen to the sample rate the decoder detected.
 */
package selnerio;

import quarivia.PhoneEngine;

public class OpusNew extends Thread{

	/**
	 * True means this instance holds an encoder, false a decoder; encode and decode each refuse
	 * the other mode.
	 */
	private boolean m_encoding = true;
	/**
	 * Set only at the end of a successful Init and cleared by Destroy.
	 */
	private boolean opus_ready = false;
	private quarivia.PhoneEngine log = null;

	private OpusEncoder encoder = null;
	private CallHandler decoder = null;
	/**
	 * Channel count: 1, or 2 when the engine reports stereo; passed to both the encoder and
	 * decoder constructors.
	 */
	private int inp_type = 1;
	public int sampleRate = 16000;
	private int m_complexity = 9;
	/**
	 * Holds a Bandwidth constant, which is copied into encoder.m_bandwidth.
	 */
	private int m_bitrate = Bandwidth.AUTO;
	/**
	 * Target in kbit/s, multiplied by 1000 for the encoder; 0 leaves the encoder bitrate unset.
	 */
	private int m_bitrate_k = 20;
	private int m_expected_loss = 1;

	// maximum opus packet size in bytes
	public static final int MAX_PACKET = 1276; 
	/**
	 * Byte count of the last normal decode of at least 320 bytes; FEC is tried only while this is
	 * positive, and half of it is the size budget for the recovered frame.
	 */
	private int last_decoded_packet = 0;
	/**
	 * Counts consecutive silent decodes; it becomes -1 when a good decode arrives with no silent
	 * run before it, which stops all further counting.
	 */
	private int needs_reopen = 0;
	/**
	 * Set to the detected sample rate once enough silent decodes pile up, and reset to 0 by a good
	 * decode; a negative value also stops the counting.
	 */
	public int needreopen = 0;

	/**
	 * False when the last decode produced only zero bytes.
	 */
	public boolean isgood=true;


	/*
	 * 	init codec
	 */
	public OpusNew() {
		opus_ready = false;
	}

	/**
	 * Returns true only if all configuration and codec construction finish; any Throwable,
	 * including the range checks below, is logged at level 3 and leaves opus_ready false.
	 */
	public boolean Init(quarivia.PhoneEngine parent, boolean enc, int new_type) {
		boolean ret=false;

		try {
			m_encoding = enc;
			log = parent;

			if (log.stereo) {
				inp_type = 2;
			}

			// Each type code picks a sample rate, a starting kbit/s and a bandwidth; any unlisted
			// code, -1011 included, gets 16 kHz wideband at 20 kbit/s.
			switch (new_type) {
				case -109:
					sampleRate = 8000;
					m_bitrate_k = 12;
					m_bitrate = Bandwidth.NARROW;
					break;
				case -1010:
					sampleRate = 8000;
					m_bitrate_k = 16;
					m_bitrate = Bandwidth.MEDIUM;
					break;
				case -1012:
					sampleRate = 24000;
					m_bitrate_k = 24;
					m_bitrate = Bandwidth.SUPER;
					break;
				case -1013:
					sampleRate = 48000;
					m_bitrate_k = 32;
					m_bitrate = Bandwidth.FULL;
					break;
				default:
					sampleRate = 16000;
					m_bitrate_k = 20;
					m_bitrate = Bandwidth.WIDE;
					break;
			}

			// Loss levels 0 and 1 cut the bitrate and raise the expected loss, while other levels
			// keep the presets; for example, -1012 starts at 24 and gets 16 at level 0 or 20 at
			// level 1, and -109 at level 0 gets 12-5=7.
			int speedLevel = log.lossLevel();
			if (speedLevel == 0) {
				if (m_bitrate_k > 17) {
					m_bitrate_k -= 8;
				} else {
					m_bitrate_k -= 5;
				}
				m_expected_loss = 3;
			} else if (speedLevel == 1) {
				if (m_bitrate_k > 17) {
					m_bitrate_k = m_bitrate_k - 4;
				} else {
					m_bitrate_k -= 2;
				}
				m_expected_loss = 2;
			}

			// Complexity climbs from 0 to 10 with the reported latency, so 1000 ms gives 3 and
			// 3200 ms or more gives 10.
			int latency = log.latencyMs();

			if (latency < 500) {
				m_complexity = 0;
			} else if (latency < 700) {
				m_complexity = 1;
			} else if (latency < 900) {
				m_complexity = 2;
			} else if (latency < 1100) {
				m_complexity = 3;
			} else if (latency < 1300) {
				m_complexity = 4;
			} else if (latency < 1600) {
				m_complexity = 5;
			} else if (latency < 1900) {
				m_complexity = 6;
			} else if (latency < 2200) {
				m_complexity = 7;
			} else if (latency < 2600) {
				m_complexity = 8;
			} else if (latency < 3200) {
				m_complexity = 9;
			} else {
				m_complexity = 10;
			}

			// autonarrow
			if (log.autoMode > 0) {
				m_bitrate = Bandwidth.AUTO; 
			}
			
			// autominimal
			if (log.autoMode >= 2) {
				m_bitrate_k = 0;
			}

			// A custom rate in bit/s inside 6144..300000 can only raise the target, and integer
			// division drops the remainder: 24500 against a target of 20 gives 24.
			if ((log.customBitrate >= 6144) && (log.customBitrate <= 300000)) {
				if (log.customBitrate > m_bitrate_k * 1000) {
					m_bitrate_k = log.customBitrate / 1000;
				}
			}

			// custom sample rate
			if (log.sampleRateOverride >= 0) {
				sampleRate = log.sampleRateOverride;
			}
			// custom bitrate
			if (log.bitrateOverrideKbps >= 0) {
				m_bitrate_k = log.bitrateOverrideKbps;
			}
			// custom loss
			if (log.lossOverride >= 0) {
				m_expected_loss = log.lossOverride;
			}
			// custom complexity
			if (log.complexityOverride >= 0) {
				m_complexity = log.complexityOverride;
			}

			// init encoder
			if (m_encoding) {
				encoder = new OpusEncoder(sampleRate, inp_type, Contact.ENCODER_APPLICATION);
				encoder.m_bandwidth = m_bitrate;
				// max internal sample rate follows the bandwidth
				if (encoder.m_bandwidth == Bandwidth.NARROW) {
					encoder.m_settings.maxInternalSampleRate = 8000;
				} else if (encoder.m_bandwidth == Bandwidth.MEDIUM) {
					encoder.m_settings.maxInternalSampleRate = 12000;
				} else {
					encoder.m_settings.maxInternalSampleRate = 16000;
				}

				// bitrate is clamped based on channels; -1000 and -1 are passed through
				if (m_bitrate_k > 0) {
					int bitrate = m_bitrate_k * 1000;
					if (bitrate != -1000 && bitrate != -1) {
						if (bitrate <= 0) {
							throw new IllegalArgumentException("Bitrate must be positive");
						}
						if (bitrate <= 500) {
							bitrate = 500;
						} else if (bitrate > 300000 * encoder.m_encoder_channels) {
							bitrate = 300000 * encoder.m_encoder_channels;
						}
					}
					encoder.m_bitrate = bitrate;
				}

				// signal type hint for the encoder's mode selection
				encoder.m_signal = 3;

				// A throw here is caught by Init's handler after the encoder already exists, but
				// opus_ready stays false, so encode still refuses it.
				if (m_complexity < 0 || m_complexity > 10) {
					throw new IllegalArgumentException("Complexity must be between 0 and 10");
				}
				encoder.m_settings.complexity = m_complexity;
				encoder.m_subEncoder.setComplexity(m_complexity);

				if (m_expected_loss < 0 || m_expected_loss > 100) {
					throw new IllegalArgumentException("Packet loss must be between 0 and 100");
				}
				// The same loss percent goes to both the settings and the sub-encoder.
				encoder.m_settings.packetLossPercent = m_expected_loss;
				if (m_expected_loss < 0 || m_expected_loss > 100) {
					throw new IllegalArgumentException("Packet loss must be between 0 and 100");
				}
				encoder.m_subEncoder.packetLossPercent = m_expected_loss;

				// Collects tags for the enabled features, for the log line only.
				String info = "";

				// forward error correction
				if (log.fecSetting > 0) {
					encoder.encSetInbandFec(true);
					info = info + " FEC";
					// no fec by user
				} else if (log.fecSetting == 0) {
					encoder.encSetInbandFec(false);
				}

				// dtx if set by user
				if (log.dtxSetting > 0) {
					encoder.setDTX(true);
					info = info + " DTX";
					// no dtx by user
				} else if (log.dtxSetting == 0) {
					encoder.setDTX(false);
				} else if (log.dtxFallback > 0) {
					encoder.setDTX(true);
					info = info + " DTX";
				}

				// VBR is on unless vbrSetting is exactly 0.
				if (log.vbrSetting > 0) {
					info = info + " VBR";
					encoder.setVBR(true);
				} else if (log.vbrSetting == 0) {
					encoder.setVBR(false);
					// use vbr by default
				} else {
					info = info + " VBR";
					encoder.setVBR(true);
				}

				if (log.logLevel >= 5) {
					log.write(5, "EVENT, opus encoder init with module: new type: " + codecName(new_type) + " samplerate: " + PhoneEngine.formatInt(sampleRate) + " kbits: " + PhoneEngine.formatInt(m_bitrate_k)
							+ " complexity: " + PhoneEngine.formatInt(m_complexity) + " channels: " + PhoneEngine.formatInt(inp_type) + " expectedloss: " + PhoneEngine.formatInt(m_expected_loss) + info);
				}
			} else {
				// call decoder
				decoder = new CallHandler(sampleRate, inp_type);
				if (log.logLevel >= 5) {
					log.write(5, "EVENT, opus decoder init with module: new type: " + codecName(new_type) + " samplerate: " + PhoneEngine.formatInt(sampleRate) + " channels: " + PhoneEngine.formatInt(inp_type));
				}
			}

			// Reached only if nothing above threw.
			ret=true;
			opus_ready = true;
		} catch (Throwable e) {
			log.write(3, "opusinitN", e);
		}

		return ret;
	}

	// destroy decoder encoder
	public void Destroy() {
		try {
			opus_ready = false;
			encoder = null;
			decoder = null;
			if (log == null) {
				return;
			}
			if (log.logLevel >= 5) {
				log.write(5, "EVENT,opus destroyN");
			}
		} catch (Throwable e) {
			try {
				log.write(5, "opus.DestroyN", e);
			} catch (Throwable ee) {
			}
		}
	}

	/*
	 * encode
	 */
	public int encode(byte[] inpData, int inpLength, byte[] outbuf) {
		int ret = 0;
		try {
			if ((!opus_ready) || (encoder == null)) {
				log.write(3, "ERROR,opus using unitialized codec  on encode");
				return 0;
			}

			if (!m_encoding) {
				log.write(3, "ERROR,opus using encoder on decoder codec");
				return 0;
			}

			if ((inpData == null) || (inpLength <= 0)) {
				log.write(3, "ERROR,opus using encoder with no in buffer");
				return 0;
			}

			if (outbuf == null) {
				log.write(3, "ERROR,opus using encoder with no out buffer");
				return 0;
			}

			// Reads little-endian pairs, so bytes 0x34,0x12 give 0x1234, and an odd trailing byte
			// is ignored.
			short[] audio_buffer = new short[inpLength / 2];
			int swrite = 0;
			for (int s = 0; s < audio_buffer.length; s++) {
				audio_buffer[s] = (short) ((inpData[swrite] & 0xFF) | (inpData[swrite + 1] << 8));
				swrite += 2;
			}

			// Samples are interleaved, so the frame size is per channel: 640 stereo bytes give 320
			// samples and a frame size of 160.
			int encoded_len = encoder.encode(audio_buffer, inpLength / 2 / encoder.m_encoder_channels, outbuf);
			if (outbuf==null) {
				encoded_len=0;
			}
			// Results under 3 bytes count as nothing to send; above verbose level 6 they are
			// logged as an event when DTX or VBR is set, else as a warning.
			if (encoded_len < 3) {
				ret = 0;
				if (log.verboseLevel > 6) {
					if ((log.dtxSetting > 0) || (log.vbrSetting > 0)) {
						log.write(6, "EVENT,opus encoded lenth is " + PhoneEngine.formatInt(encoded_len));
					} else {
						log.write(6, "WARNING,opus encoded lenth is " + PhoneEngine.formatInt(encoded_len));
					}
				}
			} else {
				ret = encoded_len;
			}

		} catch (Throwable e) {
			log.write(3, "opusencodeN " + PhoneEngine.formatInt(inpLength), e);
			return 0;
		}

		return ret;
	}

	// decode opus
	public int decode(byte[] inpData, int inpLength, byte[] outOpusData, int fecflag) {
		// A maxoutlen of 0 selects the default output budget.
		return decode(inpData, inpLength, outOpusData, 0, fecflag);
	}

	/*
	 * decode opus
	 */
	public int decode(byte[] inpData, int inpLength, byte[] outOpusData, int maxoutlen, int fecflag) {
		int ret = 0;
		try {

			if ((!opus_ready) || (decoder == null)) {
				log.write(3, "ERROR,opus using unitialized codec on decode");
				return 0;
			}

			if (m_encoding) {
				log.write(3, "ERROR,opus using decoder on encoder codec");
				return 0;
			}

			if (outOpusData == null) {
				log.write(3, "ERROR,opus using decoder with no out buffer");
				return 0;
			}

			// decode fec only with an input packet and a previous good packet
			if (fecflag > 0) {
				if ((inpData == null) || (last_decoded_packet <= 0)) {
					fecflag = 0;
				}
			}

			int decoded_len = 0;
			int inc = 0x7fffffff;
			ret = 0;
			
			// maxoutlen arrives in bytes and is halved for decoder.decode, whose counts are later
			// doubled back into bytes; 0 or a negative value gives 16000.
			if (maxoutlen <= 0) {
				maxoutlen = 16000;
			} else {
				maxoutlen = maxoutlen / 2;
			}

			ret = 0;

			// decode FEC
			if (fecflag > 0) {
				decoded_len = decoder.decode(inpData, inpLength, outOpusData, 0, last_decoded_packet / 2, true);
				if (decoded_len < 160) {
					if(log.verboseLevel>6) {
					log.write(7, "WARNING,opus decoded fec lenth is " + PhoneEngine.formatInt(decoded_len));
					}
					ret = 0;
				} else {
					ret = decoded_len;
				}
				decoded_len = decoder.decode(inpData, inpLength, outOpusData, ret * 2, maxoutlen, false);
				if (decoded_len > 0) {
					ret = ret + decoded_len;
				}
			} else {
				// decode usual packet
				decoded_len = decoder.decode(inpData, inpLength, outOpusData, 0, maxoutlen, false);
				ret = decoded_len;
			}

			if (outOpusData==null) {
				ret=0;
			}
			
			// Any nonzero byte marks the output good; an all-zero buffer counts as silence.
			if (ret > 0) {
				ret = ret * 2;
				// sanity check
				isgood=false;
				for(int n=0;n<ret;n++) {
					int da=(int)outOpusData[n];
					if (da!=0) {
						// no silence detected
						isgood=true;
						break;
					}
				}

				if (log.verboseLevel>= 9) {
					log.write(9,
						"EVENT,opus decoded OK. ret: " + PhoneEngine.formatInt(ret) + ", from: " + PhoneEngine.formatInt(inpLength) + ", fec: "
							+ PhoneEngine.formatInt(fecflag) + ", out: " + PhoneEngine.formatInt(maxoutlen) + " " + PhoneEngine.formatInt(last_decoded_packet)
							+ ", samplerate: " + PhoneEngine.formatValue(decoder.sampleRate) + ", channels: " + PhoneEngine.formatValue(decoder.channels)
							+ ", gain: " + PhoneEngine.formatValue(0) + ", pitch: " + PhoneEngine.formatValue(decoder.mode == DecoderMode.ALTERNATE ? decoder.altDecoder.pitch : decoder.mainDecoder.pitch)
							+ ", duration: " + PhoneEngine.formatValue(decoder.duration) + ", bw: "
							+ (decoder.bandwidth == Bandwidth.UNKNOWN ? "unknown"
								: decoder.bandwidth == Bandwidth.AUTO ? "auto"
								: decoder.bandwidth == Bandwidth.NARROW ? "narrow"
								: decoder.bandwidth == Bandwidth.MEDIUM ? "medium"
								: decoder.bandwidth == Bandwidth.WIDE ? "wide"
								: decoder.bandwidth == Bandwidth.SUPER ? "super"
								: decoder.bandwidth == Bandwidth.FULL ? "full" : "other")
							+ " good: "+PhoneEngine.formatValue(isgood)+" "+PhoneEngine.formatInt(needs_reopen)
					);
				}

				// Only normal decodes with input update the packet size; every other successful
				// decode, FEC or empty input, adds to the engine's lostPackets.
				if ((fecflag <= 0) && (inpLength > 0)) {
					// remember the size of the last good packet
					if (ret >= 320) {
						last_decoded_packet = ret;
					}
				} else {
					// count packets recovered with fec
					log.lostPackets++;
				}

				// decoded silence: check whether the audio should be reopened with another sample rate
				if (!isgood) {
					// Each silent decode bumps the count toward a threshold: 400000 when the
					// detected rate equals the current one or is unknown, otherwise chosen from
					// reopenCount and reopenSampleRate. For example, reopenCount 1 with a stored
					// and detected rate of 48000 gives 1, a request on the first silent decode.
					if ((needs_reopen >= 0) && (needreopen >= 0)) {
						// check the bandwith
						int decoder_detected_sample_rate = bandwidthToRate(decoder.bandwidth);
						inc = 10;
						needs_reopen++;
						if ((decoder_detected_sample_rate != sampleRate) && (decoder_detected_sample_rate > 0)) {
							// how often
							if ((log.reopenCount < 0) && (log.reopenSampleRate > 0) && (decoder_detected_sample_rate != log.reopenSampleRate) && (decoder_detected_sample_rate != 48000)) {
								inc = 400000;
							} else if ((log.reopenCount < -2) && ((log.reopenSampleRate > 0) && (decoder_detected_sample_rate != log.reopenSampleRate) || (decoder_detected_sample_rate != 48000))) {
								inc = 400000;
							} else if ((log.reopenCount > 0) && (decoder_detected_sample_rate == log.reopenSampleRate) && (decoder_detected_sample_rate == 48000)) {
								inc = 1;
							} else if ((log.reopenCount > 2) && ((decoder_detected_sample_rate == log.reopenSampleRate) || (decoder_detected_sample_rate == 48000))) {
								inc = 10;
							} else if ((log.reopenCount < 0) || ((log.reopenSampleRate > 0) && (decoder_detected_sample_rate != log.reopenSampleRate) || (decoder_detected_sample_rate != 48000))) {
								inc = 50;
							}
						} else {
							inc = 400000;
						}

						// request the reopen
						if (needs_reopen >= inc) {
							needreopen = decoder_detected_sample_rate;
							if (log.verboseLevel >= 9) {
								log.write(9, "EVENT,opus audio should reopen with samplerate " + PhoneEngine.formatValue(decoder_detected_sample_rate) + " (" + PhoneEngine.formatValue(sampleRate) + " "
										+ PhoneEngine.formatValue(needs_reopen) + " " + PhoneEngine.formatValue(inc) + " " + PhoneEngine.formatValue(log.reopenCount) + " " + PhoneEngine.formatValue(log.reopenSampleRate) + ")");
							}
							log.reopenSampleRate = decoder_detected_sample_rate;
							if (log.reopenCount < 0) {
								log.reopenCount = 0;
								log.setStat("opus_reopencount", log.reopenCount);
							} else if (log.reopenCount < 4) {
								log.reopenCount++;
								log.setStat("opus_reopencount", log.reopenCount);
							}
							log.setStat("opus_reopenrate", log.reopenSampleRate);
						}
					}
				} else {
					// A good decode after a silent run resets the count to 0. A good decode with
					// no silent run sets -1, and if the detected rate differs, moves reopenCount
					// down to as low as -4, resetting a positive value to 0.
					needreopen = 0;
					if (needs_reopen >= 0) {
						if (needs_reopen > 0) {
							needs_reopen = 0;
						} else {
							needs_reopen = -1;
							int decoder_detected_sample_rate = bandwidthToRate(decoder.bandwidth);
							if ((decoder_detected_sample_rate == sampleRate) || (decoder_detected_sample_rate <= 0)) {
							} else {
								if (log.verboseLevel >= 9) {
									log.write(9, "EVENT,opus set no need to reopen " + PhoneEngine.formatValue(log.reopenCount));
								}
								if (log.reopenCount > 0) {
									log.reopenCount = 0;
									log.setStat("opus_reopencount", log.reopenCount);
								} else if (log.reopenCount > -4) {
									log.reopenCount--;
									log.setStat("opus_reopencount", log.reopenCount);
								}
							}
						}
					}
				}

			} else {
				if (log.verboseLevel >= 9) {
					log.write(9,
						"WARNING,opus decoded lenth is. ret " + PhoneEngine.formatInt(ret) + " from " + PhoneEngine.formatInt(inpLength) + ". fec: " + PhoneEngine.formatInt(fecflag) + " "
							+ PhoneEngine.formatInt(maxoutlen) + " " + PhoneEngine.formatInt(last_decoded_packet)
					);
				}
			}

		} catch (Throwable e) {
			log.write(3, "opus decoded err from " + PhoneEngine.formatInt(inpLength) + ". fec: " + PhoneEngine.formatInt(fecflag) + " " + PhoneEngine.formatInt(maxoutlen) + " "
					+ PhoneEngine.formatInt(last_decoded_packet), e);
			ret = 0;
		}

		return ret;
	}

	/**
	 * Labels for the log line only; any code not listed reads "wideband".
	 */
	private static String codecName(int newType) {
		switch (newType) {
		case -109:
			return "narrowband";
		case -1011:
			return "wideband";
		case -1012:
			return "super_wb";
		case -1013:
			return "ultra_wb";
		}
		return "wideband";
	}

	/*
	 * convert to rate
	 */
	private static int bandwidthToRate(int bw) {
		if (bw == Bandwidth.NARROW) {
			return 8000;
		}
		if (bw == Bandwidth.MEDIUM) {
			return 12000;
		}
		if (bw == Bandwidth.WIDE) {
			return 16000;
		}
		if (bw == Bandwidth.SUPER) {
			return 24000;
		}
		if (bw == Bandwidth.FULL) {
			return 48000;
		}
		return 0;
	}

	/*
	 * sample rate matching the bandwidth detected by the decoder
	 */
	public int GetOptimalSampleRate() {
		// Returns 0 for an encoder instance, before Init or after Destroy.
		if (decoder == null) {
			return 0;
		}

		return bandwidthToRate(decoder.bandwidth);
	}

}
