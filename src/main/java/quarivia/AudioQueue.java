/*
 * Buffers audio packets handed in by other code and processes them one at a time on this queue's
 * own thread, sending each to the player or recorder step chosen by the queue type. Producers call
 * AddData, which appends to the shared pending list under its monitor and wakes the worker. run
 * loops on GetData, which first handles any pending reset, overflow or drop request and only then
 * returns a packet. GetData serves a local batch list by index, and when that runs out it waits on
 * the pending list and moves its whole content into the batch in one step. ResetRequired and
 * DroppRequired only set volatile flags, so the clearing itself happens later inside GetData on
 * the worker thread.
 */
package quarivia;

import java.util.ArrayList;

// AudioQueue - used for handle incoming and outgoing audio stream data - create with AudioPlayer/AudioRecorder ctor
public class AudioQueue extends Thread {

	// ***********************************************************************
	// data

	// queue types
	public static final int aqPlayDecode = 0;
	public static final int aqPlayIO = 1;
	public static final int aqRecPreprocess = 2;
	public static final int aqRecEncode = 3;
	public static final int aqRecSend = 4;
	/**
	 * Sizes engine.queueAverages in GenStats, where queueType is used as the index, so valid types
	 * run from 0 up to one below this.
	 */
	public static final int aqMax = 5;

	/**
	 * Taken from the player or recorder in the first constructor, or passed directly to the second
	 * one; every log and limit check reads through it.
	 */
	private PhoneEngine engine = null;
	/**
	 * The first constructor sets at most one of these two; processPacket returns false when the
	 * one a queue type needs is null.
	 */
	private AudioPlayer audioPlayer = null;
	private AudioRecorder audioRecorder = null;

	/**
	 * Shared between producer threads and the worker; its monitor also serves for the wait/notify
	 * handshake in AddData, GetData and Terminate.
	 */
	private ArrayList<AudioPacket> queuedPackets = null;
	/**
	 * Holds packets moved out of the pending list in a single swap; consumedIndex is the index of
	 * the next one to hand out, and everything below it has already been returned or skipped.
	 */
	private ArrayList<AudioPacket> batchPackets = null;

	/**
	 * Raised on each construction and copied into queueId, so ids start at 1 in creation order.
	 */
	private static int instanceCount = 0;
	/**
	 * Set by Terminate; read by the worker loop, the wait loop in GetData and processPacket.
	 */
	private volatile boolean terminated = false;

	private int queueId = 0;
	/**
	 * One of the aq constants; it selects the processPacket branch, isRecordType and the label in
	 * logs and the thread name.
	 */
	private int queueType = 0;

	/**
	 * 0 when run starts, 3 after AddData raised it through setThreadPriority, 4 after run boosted
	 * it; the < 3 and < 4 checks make each raise happen once.
	 */
	public int threadpriority = 0;
	/**
	 * While set, GetCount reports 0 and the wait loop in GetData stops waiting.
	 */
	private volatile boolean resetRequested = false;

	// drop scheduling
	private long lastDropTime = 0;
	/**
	 * The worker notices this in GetData and then calls dropPackets.
	 */
	private volatile boolean dropRequested = false;
	/**
	 * -1 means no target; DroppRequired keeps the smallest positive keep count across requests
	 * until dropPackets uses it.
	 */
	private volatile int dropKeepCount = -1;

	// statistics
	private long statPacketCount = 0;
	/**
	 * Sum of lengths of packets counted in statPacketCount since the last GenStats.
	 */
	private long statLengthSum = 0;
	/**
	 * Sum of processing time in milliseconds for the same packets.
	 */
	private long statTimeSum = 0;

	// status log
	private long processStartTime = 0;
	private long processDuration = 0;
	/**
	 * 0 before the first packet, 1 once one started, 2 after its timing was logged; below logLevel
	 * 11 this limits per-packet logging to the first packet.
	 */
	private int processStage = 0;
	/**
	 * Limits the add log to the first packet unless logLevel is 11 or more.
	 */
	private boolean firstAdd = true;

	// average packet length
	private boolean lengthInitialized = false;
	/**
	 * Moving average of positive packet lengths, with 64 as the value before any packet.
	 */
	private int averageLength = 64;

	// overflow score
	private int overflowCount = 0;
	/**
	 * Rises while the queue is over a third of maxQueueSize and decays when it is below;
	 * checkOverflow resets it to 150 after each overflow action.
	 */
	private int overflowScore = 0;
	/**
	 * Set each time the worker waits on an empty pending list, so it marks the last moment the
	 * queue ran dry; checkOverflow compares against it.
	 */
	private long lastWaitTime = 0;
	private long lastOverflowTime = 0;
	/**
	 * Throttles the refused-packet warning in AddData to one every 2000 ms.
	 */
	private long lastOverflowLogTime = 0;

	private int consumedIndex = 0;

	// ***********************************************************************
	// ctor

	public AudioQueue(AudioPlayer newPlayer, AudioRecorder newRecorder, int newQueueType) {
		try {

			queueType = newQueueType;

			// The player wins when both are passed; the engine comes from whichever object is
			// kept.
			if (newPlayer != null) {
				audioPlayer = newPlayer;
				engine = audioPlayer.engine;
			} else if (newRecorder != null) {
				audioRecorder = newRecorder;
				engine = audioRecorder.engine;
			} else {
				if (engine.logLevel >= 5)
					logEvent(5, "WARNING, invalid AudioQueue ctor call");
			}

			queuedPackets = new ArrayList<AudioPacket>();
			batchPackets = new ArrayList<AudioPacket>();

			// Not synchronized, so ids come from the order of construction.
			instanceCount += 1;
			queueId = instanceCount;

			if (engine.logLevel >= 5)
				logEvent(5, "EVENT, create new audio queue " + PhoneEngine.formatInt(queueId));

		} catch (Throwable t) {
			PhoneEngine.logFatal("FATALCATCH: gh45ftttwff");
		}
	}

	/**
	 * Builds a queue bound to neither player nor recorder, so processPacket returns false for each
	 * of the five known types and logEvent writes straight to the engine.
	 */
	public AudioQueue(PhoneEngine path, int queueTyp2) {
		try {

			queueType = queueTyp2;
			engine = path;

			queuedPackets = new ArrayList<AudioPacket>();
			batchPackets = new ArrayList<AudioPacket>();

			instanceCount += 1;
			queueId = instanceCount;

			if (engine.logLevel >= 5)
				logEvent(5, "EVENT, create new audio queue " + PhoneEngine.formatInt(queueId));

		} catch (Throwable t) {
			PhoneEngine.logFatal("FATALCATCH: gh45ftttwff");
		}
	}

	// ***********************************************************************
	// log, status, stats

	private void logEvent(int logLvl, String logMsg) {
		// Levels 0 and 1 always get past the next check; higher levels need engine.logLevel at
		// least as high.
		if (engine == null)
			return;
		if (logLvl > 1 && logLvl > engine.logLevel)
			return;

		// Low levels with engine level 5 or less are written without the suffix; otherwise the
		// suffix adds type, real count and average length, routed to player, recorder or engine.
		// Example: level 1 with engine level 7 takes the routed branch; level 3 with engine level
		// 4 takes the last branch.
		if (logLvl < 2 && engine.logLevel <= 5) {
			engine.log(logLvl, logMsg, false);
		} else if (engine.logLevel >= 5) {
			if (audioPlayer != null) {
				audioPlayer.log(logLvl, logMsg + " [audioqueue " + TypeToStr(queueType) + " packetcount: "
						+ PhoneEngine.formatInt(GetCountReal()) + " packetsize: " + PhoneEngine.formatInt(GetDataLength())
						+ "]");
			} else if (audioRecorder != null) {
				audioRecorder.log(logLvl, logMsg + " [audioqueue " + TypeToStr(queueType) + " packetcount: "
						+ PhoneEngine.formatInt(GetCountReal()) + " packetsize: " + PhoneEngine.formatInt(GetDataLength())
						+ "]");
			} else {
				engine.log(logLvl, logMsg + " [audioqueue " + TypeToStr(queueType) + " packetcount: "
						+ PhoneEngine.formatInt(GetCountReal()) + " packetsize: " + PhoneEngine.formatInt(GetDataLength())
						+ "]", false);
			}
		} else {
			engine.log(logLvl, logMsg + " [audioqueue " + TypeToStr(queueType)
					+ " packetcount: " + PhoneEngine.formatInt(GetCountReal())
					+ " packetsize: " + PhoneEngine.formatInt(GetDataLength()) + "]", false);
		}
	}

	/**
	 * Turns a queue type into the label used in logs and the thread name; values outside 0 to 4
	 * give "Unknown".
	 */
	public static String TypeToStr(int qType) {
		switch (qType) {
			case aqPlayDecode: {
				return "PlayDecode";
			}
			case aqPlayIO: {
				return "PlayIO";
			}
			case aqRecPreprocess: {
				return "RecPreprocess";
			}
			case aqRecEncode: {
				return "RecEncode";
			}
			case aqRecSend: {
				return "RecSend";
			}
			default: {
				return "Unknown";
			}
		}
	}

	/**
	 * Acts only at logLevel 5 or above and once packets were counted; creates engine.queueAverages
	 * on first use with -1 in each slot for types with no data, stores this type's average
	 * processing time (30 ms over 10 packets gives 3) and zeros the counters so the next call
	 * covers a new interval.
	 */
	public void GenStats() {
		try {
			if (engine.logLevel >= 5) {
				if (statPacketCount > 0) {
					if (engine.queueAverages == null) {
						engine.queueAverages = new int[AudioQueue.aqMax];
						for (int i = 0; i < AudioQueue.aqMax; i++)
							engine.queueAverages[i] = -1;
					}
					engine.queueAverages[queueType] = (int)(statTimeSum / statPacketCount);

					if (engine.logLevel >= 5)
						logEvent(5, "EVENT, audio queue stats avglength: " + PhoneEngine.formatLong(statLengthSum / statPacketCount) +
							" avgtime: " + PhoneEngine.formatLong(statTimeSum / statPacketCount) +
							" allpackets: " + PhoneEngine.formatLong(statPacketCount));
					statPacketCount = 0;
					statLengthSum = 0;
					statTimeSum = 0;
				}
			}
		} catch (Throwable t) {
		}
	}

	// ***********************************************************************
	// control interfaces

	public void Terminate() {
		try {
			// Stats are published only on the first call.
			if (!terminated)
				GenStats();
			terminated = true;

			if (queuedPackets != null) {
				// Clearing and notify under the same monitor wake a worker blocked in GetData so
				// it sees terminated at once; the batch list is left as it is.
				synchronized (queuedPackets) {
					queuedPackets.clear();
					queuedPackets.notify();
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Only sets the flag; the worker runs resetQueue on its next GetData, and since no notify is
	 * sent a waiting worker notices it within its 100 ms wait slice.
	 */
	public void ResetRequired(int from) {
		try {
			if (engine.logLevel >= 9)
				logEvent(9, "EVENT, audio queue reset scheduled from: " + PhoneEngine.formatInt(from));
			resetRequested = true;
		} catch (Throwable r) {
		}
	}

	/**
	 * Drops every queued and batched packet, clears the reset and drop flags and the keep target,
	 * and stamps lastDropTime so WasRecentDropp reports true for the next 100 ms.
	 */
	private void resetQueue(int from) {
		try {

			if (engine.logLevel >= 9)
				logEvent(9, "EVENT, audio queue reset from: " + PhoneEngine.formatInt(from)
					+ " count: " + PhoneEngine.formatInt(GetCountReal()) + "/" + PhoneEngine.formatInt(queuedPackets == null ?-1 : queuedPackets.size())
					+ "/" + PhoneEngine.formatInt(batchPackets == null ? -1 : batchPackets.size())
					+ "/" + PhoneEngine.formatInt(consumedIndex));

			resetRequested = false;
			dropRequested = false;
			lastDropTime = PhoneEngine.nowMillis();
			dropKeepCount = -1;

			// While the lists are cleared, this offset makes GetCountReal count no batch packets
			// unless the batch is larger than the offset; consumedIndex goes back to 0 afterwards.
			consumedIndex += 9000;

			if (!batchPackets.isEmpty())
				batchPackets.clear();
			if (!queuedPackets.isEmpty()) {
				// Taken under the monitor because AddData adds under the same lock.
				synchronized (queuedPackets) {
					queuedPackets.clear();
				}
			}
			if (!batchPackets.isEmpty())
				batchPackets.clear();

			consumedIndex = 0;
			dropKeepCount = -1;
			lastDropTime = PhoneEngine.nowMillis();
			resetRequested = false;
			dropRequested = false;

		} catch (Throwable r) {
			engine.logError(3, "AudioQueueReset", r);
		}
	}

	/**
	 * Only records the request; a positive keepCount becomes the target if smaller than the
	 * pending one. Example: calls with 10, then 6, then 8 leave 6. The worker acts in GetData,
	 * which drops only when a target is set or more than 4 packets are waiting.
	 */
	public void DroppRequired(int keepCount, int from) {
		if (engine.logLevel >= 9)
			logEvent(9, "EVENT, audio queue dropp scheduled from: " + PhoneEngine.formatInt(from)
					+ " keep: " + PhoneEngine.formatInt(keepCount));

		if (keepCount > 0) {
			if (dropKeepCount <= 0 || keepCount < dropKeepCount)
				dropKeepCount = keepCount;
		}

		dropRequested = true;
	}

	/**
	 * Works out how many to remove: init minus keep, else init minus the pending target, else half
	 * when more than 4 wait, else 1. Example: 10 packets with no keep and no target gives 5.
	 * Unconsumed batch packets go first by moving consumedIndex past them, so they are never
	 * returned.
	 */
	private void dropPackets(int keep, int from) {
		try {

			dropRequested = false;
			int removed = 0;
			int init = GetCountReal();

			if (engine.logLevel >= 9)
				logEvent(9, "EVENT, audio queue dropp from: " + PhoneEngine.formatInt(from)
						+ " keep: " + PhoneEngine.formatInt(keep) + "/" + PhoneEngine.formatInt(dropKeepCount) + " count: " + PhoneEngine.formatInt(init)
						+ "/" + PhoneEngine.formatInt(queuedPackets == null ?-1 : queuedPackets.size())
						+ "/" + PhoneEngine.formatInt(batchPackets == null ?-1 : batchPackets.size())
						+ "/" + PhoneEngine.formatInt(consumedIndex));

			if (init > 0) {
				lastDropTime = PhoneEngine.nowMillis();

				// calculate the removing value
				int reduce = 1;
				if (keep > 0) {
					reduce = init - keep;
				} else if (dropKeepCount > 0) {
					reduce = init - dropKeepCount;
				} else if (init > 4) {
					reduce = init / 2;
				}
				dropKeepCount = -1;
				if (reduce < 0)
					reduce = 0;

				// remove items from the temporarry list
				int max = batchPackets.size() - consumedIndex;
				if (max < 0)
					max = 0;
				removed = reduce;
				if (removed > max)
					removed = max;
				consumedIndex += removed;
				reduce -= removed;

				// remove items from the queue
				if (reduce >= 2 && (reduce >= 3 || removed <= 0) && (reduce >= 4 || removed <= 2) && !queuedPackets.isEmpty()) {
					synchronized (queuedPackets) {
						max = queuedPackets.size();
						// Asking for the whole list or more takes only half of it. Example: 8 to
						// remove, 3 came from the batch, 4 queued, so 2 are cut from the front and
						// 5 in total.
						if (reduce >= max)
							reduce = max / 2;
						// Index 0 holds the oldest packet, since AddData appends at the end.
						queuedPackets.subList(0, reduce).clear();
						removed += reduce;
					}
				}

				lastDropTime = PhoneEngine.nowMillis();
			}

			dropRequested = false;

			if (engine.logLevel >= 9)
				logEvent(9, "EVENT, audio queue dropped: " + PhoneEngine.formatInt(removed)
						+ " from: " + PhoneEngine.formatInt(from)
						+ " keep: " + PhoneEngine.formatInt(keep) + " count: " + PhoneEngine.formatInt(GetCountReal())
						+ "/" + PhoneEngine.formatInt(queuedPackets == null ?-1 : queuedPackets.size())
						+ "/" + PhoneEngine.formatInt(batchPackets == null ?-1 : batchPackets.size())
						+ "/" + PhoneEngine.formatInt(consumedIndex));

		} catch (Throwable r) {
			engine.logError(3, "AudioQueueDroppIntern", r);
		}
	}

	/**
	 * True for 100 ms after a drop, reset or overflow action, false when none has happened; a
	 * negative difference also gives false.
	 */
	public boolean WasRecentDropp() {
		if (lastDropTime == 0)
			return false;
		if (PhoneEngine.nowMillis() - lastDropTime < 100L && PhoneEngine.nowMillis() - lastDropTime >= 0L)
			return true;
		return false;
	}

	// ***********************************************************************
	// statistics, status

	// get the packet count
	public int GetCountReal() {
		// Sum of the pending list size and the batch packets at or past consumedIndex; a failure
		// here returns 1.
		try {

			int cnt = 0;

			if (queuedPackets != null && !queuedPackets.isEmpty())
				cnt += queuedPackets.size();
			if (batchPackets != null && batchPackets.size() > consumedIndex)
				cnt += batchPackets.size() - consumedIndex;

			return cnt;

		} catch (Throwable t) {}

		return 1;
	}

	/**
	 * Count seen by callers: 0 while a reset is pending and, while a drop is pending, an estimate
	 * of what will be left. Example: 11 real gives 10 then 5; 4 real gives 3 then 2.
	 */
	public int GetCount() {
		if (resetRequested)
			return 0;

		int cnt = GetCountReal();
		if (dropRequested && cnt > 0) {
			cnt -= 1;
			if (cnt > 4)
				cnt = cnt / 2;
			else
				cnt -= 1;
		}

		return cnt;
	}

	public int GetQueueSizeBytes() {
		// Estimate from the adjusted count times the average packet length.
		return GetCount() * GetDataLength();
	}

	//  get the avarage data length
	public int GetDataLength() {
		// With stats, the midpoint of the stat average and the moving average (160 and 140 give
		// 150); otherwise the moving average, or 64 if that is not positive.
		try {

			int lng = 0;

			if (statPacketCount > 0)
				lng = (int)(statLengthSum / statPacketCount + averageLength) / 2;

			if (lng <= 0) {
				lng = averageLength;
				if (lng <= 0)
					lng = 64;
			}

			return lng;

		} catch (Throwable t) {}

		return averageLength;
	}

	/**
	 * Both play types give false; the record types and any unknown type give true, which decides
	 * which engine boost flag applies in CanIncreasepriority.
	 */
	private boolean isRecordType() {
		switch (queueType) {
			case AudioQueue.aqPlayDecode: {
				return false;
			}
			case AudioQueue.aqPlayIO: {
				return false;
			}
			case AudioQueue.aqRecPreprocess: {
				return true;
			}
			case AudioQueue.aqRecEncode: {
				return true;
			}
			case AudioQueue.aqRecSend: {
				return true;
			}
			default: {
				return true;
			}
		}
	}

	// ***********************************************************************
	// processing

	private boolean processPacket(AudioPacket currPacket) {
		// Returns false when terminated, when the needed player or recorder is missing or on
		// error; only the decode step passes back a result, and the other branches, the unknown
		// type included, give true.
		try {

			if (terminated)
				return false;

			processStartTime = PhoneEngine.nowMillis();
			boolean result = true;
			// Logs only the first packet unless logLevel is 11 or more.
			if (engine.logLevel >= 5 && (processStage <= 0 || engine.logLevel >= 11))
				logEvent(5, "EVENT, AudioQueue process " + currPacket.describe());
			if (processStage <= 0)
				processStage = 1;

			switch (queueType) {
				case aqPlayDecode: {
					if (audioPlayer == null)
						return false;
					result = audioPlayer.PlayInnerInner(currPacket.data, currPacket.length, currPacket.dropped, currPacket.rtp, currPacket.address, currPacket.port, currPacket.ignored, currPacket.silent);
					break;
				}

				case aqPlayIO: {
					if (audioPlayer == null)
						return false;
					audioPlayer.SendToAudioEx(currPacket.data, currPacket.length, currPacket.port);
					break;
				}

				case aqRecPreprocess: {
					if (audioRecorder == null)
						return false;
					audioRecorder.ARecord_PreprocessInner(currPacket.data, currPacket.length);
					break;
				}

				case aqRecEncode: {
					if (audioRecorder == null)
						return false;
					audioRecorder.ARecord_EncodeIntern(currPacket.data, currPacket.length);
					break;
				}

				case aqRecSend: {
					if (audioRecorder == null)
						return false;
					audioRecorder.ARecord_SendIntern(currPacket.data, currPacket.length);
					break;
				}

				default: {
					logEvent(3, "WARNING, invalid audioqueue type " + PhoneEngine.formatInt(queueType));
					break;
				}
			}

			if (engine.logLevel >= 5) {
				// Timing and stats are kept only at logLevel 5 or above, so GenStats has data only
				// at that level; runs over 800 ms are logged as warnings.
				processDuration = PhoneEngine.nowMillis() - processStartTime;
				if (engine.logLevel >= 3 && processDuration > 800L)
					logEvent(3, "WARNING, AudioQueue process took " + PhoneEngine.formatLong(processDuration) + " msec for " + currPacket.describe());
				else if (engine.logLevel >= 5 && (processStage < 2 || processDuration > 10L && engine.logLevel >= 11))
					logEvent(3, "EVENT, AudioQueue process took " + PhoneEngine.formatLong(processDuration) + " msec for " + currPacket.describe());
				if (processStage < 2)
					processStage = 2;

				// Packets shorter than 10 bytes are left out of both the length and time averages.
				if (currPacket.length >= 10) {
					statLengthSum += currPacket.length;
					statPacketCount += 1;
					statTimeSum += processDuration;
				}
			}

			return result;
		} catch (Throwable r) {
			engine.logError(3, "AudioQueueProcess", r);
			return false;
		}
	}

	// ***********************************************************************
	// helper funct

	// check if we can raise the prority of the thread for performance grow
	public boolean CanIncreasepriority(AudioPacket packet) {
		// Needs a non-null, non-empty, rtp and not ignored packet; then the engine boost flags
		// decide, and without them any nonzero byte in the first length bytes is enough. Example:
		// an all-zero payload with no boost flag gives false.
		if (packet == null)
			return false;
		if (packet.length <= 0)
			return false;
		if (!packet.rtp)
			return false;
		if (packet.ignored)
			return false;
		if (engine.boostPlayback && engine.boostRecord)
			return true;
		if (engine.boostPlayback && !isRecordType())
			return true;
		if (engine.boostRecord && isRecordType())
			return true;

		// only packets with non-silent content
		for (int i = 0; i < packet.length; i++) {
			if (packet.data[i] != 0)
				return true;
		}

		return false;
	}

	private boolean checkOverflow() {
		// Uses the adjusted count. Over a third of maxQueueSize adds 1 to the score, over half
		// adds 3 in all, and over the full size it drops packets. A true result makes GetData
		// return null for this pass.
		try {

			int queueSize = 0;
			boolean result = false;

			queueSize = GetCount();
			if (queueSize * 3 > engine.maxQueueSize && !terminated && !engine.shuttingDown) {

				overflowScore += 1;
				if ((queueSize << 1) > engine.maxQueueSize) {
					// handle queue size overflow
					overflowScore += 2;
					if (queueSize > engine.maxQueueSize) {
						try {

							// update dropp cound depend on wait time to dropp
							if (overflowCount > 0 && lastWaitTime != 0) {
								if (PhoneEngine.nowMillis() - lastWaitTime < 10000L)
									overflowCount = 0;
								else if (PhoneEngine.nowMillis() - lastWaitTime < 30000L) {
									if (overflowCount > 3)
										overflowCount = 3;
									overflowCount -= 1;
								} else if (PhoneEngine.nowMillis() - lastWaitTime < 60000L) {
									overflowCount -= 1;
								}
							}
							overflowCount += 1;
							overflowScore = 150;
							lastOverflowTime = PhoneEngine.nowMillis();

							// choose how many packets to drop
							int reduce = 0;
							// Old platform levels and low-latency record queues keep 4 packets;
							// otherwise repeated overflows with no recent empty wait drop two
							// thirds or half, and the default drops a third. Example: maxQueueSize
							// 50, 60 queued and a count of 1 drops 20 and keeps 40.
							if ((audioRecorder != null && audioRecorder.deviceInfo != null && audioRecorder.deviceInfo.apiLevel < 12)
								|| (audioPlayer != null && audioPlayer.deviceInfo != null && audioPlayer.deviceInfo.apiLevel < 12))
								reduce = queueSize - 4;
							else if (((queueType == AudioQueue.aqRecPreprocess) || (queueType == AudioQueue.aqRecEncode) || (queueType == AudioQueue.aqRecSend))	&& (audioRecorder != null)
									&& (audioRecorder.deviceInfo != null)	&& (audioRecorder.deviceInfo.settings != null)
									&& (audioRecorder.deviceInfo.settings.useLowLatency))
								reduce = queueSize - 4;
							else if (overflowCount > 2 && (lastWaitTime == 0 || PhoneEngine.nowMillis() - lastWaitTime > 40000L))
								reduce = (queueSize << 1) / 3;
							else if (overflowCount > 1 && (lastWaitTime == 0 || PhoneEngine.nowMillis() - lastWaitTime > 20000L))
								reduce = queueSize / 2;
							else
								reduce = queueSize / 3;
							// Fewer than 3 to drop means nothing is removed, but true still makes
							// GetData skip this pass.
							if (reduce < 3) {
								if (engine.logLevel >= 5)
									logEvent(5, "EVENT," + TypeToStr(queueType) + " queue size overflow " + PhoneEngine.formatInt(queueSize) + "/" + PhoneEngine.formatInt(queuedPackets == null ? -1 : queuedPackets.size())
											+ "/" + PhoneEngine.formatInt(batchPackets == null ? -1 : batchPackets.size()) + "/" + PhoneEngine.formatInt(consumedIndex) +
											" (" + PhoneEngine.formatInt(GetDataLength()) + "). dropp " + PhoneEngine.formatInt(reduce) + " packets");
								result = true;
								return result;
							}

							// dropp some packets
							if (engine.logLevel >= 3)
								logEvent(3, "WARNING," + TypeToStr(queueType) + " queue size overflow " + PhoneEngine.formatInt(queueSize) + "/" + PhoneEngine.formatInt(queuedPackets == null ? -1 : queuedPackets.size())
										+ "/" + PhoneEngine.formatInt(batchPackets == null ? -1 : batchPackets.size()) + "/" + PhoneEngine.formatInt(consumedIndex) +
										" (" + PhoneEngine.formatInt(GetDataLength()) + "). dropp " + PhoneEngine.formatInt(reduce) + " packets");
							int keep = queueSize - reduce;
							dropPackets(keep, 2);
							queueSize = GetCount();

							// checking dropped result
							if (queueSize > (keep + 4)) {
								if (engine.logLevel >= 3)
									logEvent(3, "WARNING," + TypeToStr(queueType) + " queue remove failed (" + PhoneEngine.formatInt(queuedPackets.size()) + "/" + PhoneEngine.formatInt(keep) + ")");
								resetQueue(2);
							}
							result = true;

						} catch (Throwable r) {
							engine.logError(3, "AudioQueueAddDataOverflow", r);
							resetQueue(5);
							result = true;
						}
						return result;
					}
				}

				// With no empty wait for 20 s and no overflow action in the last 100 ms, a score
				// above 200 makes this call return true; resetting to 150 means another 51 calls
				// over a third, or 17 over half, before it fires again.
				if (overflowScore > 200 &&
						(lastWaitTime == 0 || PhoneEngine.nowMillis() - lastWaitTime > 20000L) &&
						(lastOverflowTime == 0 || PhoneEngine.nowMillis() - lastOverflowTime > 100L)) {

					// dropp one packet
					if (engine.logLevel >= 5)
						logEvent(5, "EVENT," + TypeToStr(queueType) + " dropp one packet on queue size " + PhoneEngine.formatInt(GetCount()) + "/" + PhoneEngine.formatInt(GetCountReal()) + "/" + PhoneEngine.formatInt(queuedPackets == null ? -1 : queuedPackets.size())
								+ "/" + PhoneEngine.formatInt(batchPackets == null ? -1 : batchPackets.size()) + "/" + PhoneEngine.formatInt(consumedIndex) +
								" (" + PhoneEngine.formatInt(GetDataLength()) + "). dropp one packet on subshigh " + PhoneEngine.formatInt(overflowScore));

					overflowScore = 150;
					lastOverflowTime = PhoneEngine.nowMillis();
					result = true;
				}

			} else if (overflowScore > 0) {

				// decrement overflow counter
				if (queueSize <= 0)
					overflowScore = 0;
				else if (queueSize < 4) {
					// Decay: an empty queue clears the score, under 4 packets caps it at 100 and
					// halves it, under a fifth caps it at 160 and subtracts 1; between a fifth and
					// a third it stays.
					if (overflowScore > 100)
						overflowScore = 100;
					overflowScore /= 2;
				} else if (queueSize < (engine.maxQueueSize / 5)) {
					if (overflowScore > 160)
						overflowScore = 160;
					overflowScore -= 1;
				}
				lastOverflowTime = PhoneEngine.nowMillis();
			}

			return result;

		} catch (Throwable r) {
			engine.logError(3, "AudioQueueCheckQueueMaxSize", r);
			return false;
		}
	}

	// ***********************************************************************
	// add packet

	public boolean AddData(AudioPacket newPacket) {
		boolean result = false;

		try {

			if (queuedPackets == null || newPacket == null)
				return false;
			if (engine.logLevel >= 5 && (firstAdd || engine.logLevel >= 11))
				logEvent(5, "EVENT, AudioQueue add " + newPacket.describe());
			firstAdd = false;

			// check for overflow fast
			if (GetCount() > (engine.maxQueueSize << 1)) {
				// Reaching here means the adjusted count is more than twice maxQueueSize, so the
				// packet is refused and false returned.
				if (engine.logLevel >= 3 && (lastOverflowLogTime == 0 || PhoneEngine.nowMillis() - lastOverflowLogTime > 2000L)) {
					lastOverflowLogTime = PhoneEngine.nowMillis();
					logEvent(3, "WARNING," + TypeToStr(queueType) + " queue size overflow " +
							PhoneEngine.formatInt(engine.maxQueueSize) + " " + PhoneEngine.formatInt(GetCount()) + "/" + PhoneEngine.formatInt(queuedPackets == null ? -1 : queuedPackets.size())
									+ "/" + PhoneEngine.formatInt(batchPackets == null ? -1 : batchPackets.size()) + "/" + PhoneEngine.formatInt(consumedIndex) + ". ignore.");
				}
				result = false;
				return result;
			}

			// calculate average packet length
			if (newPacket.length > 0) {
				// The first positive length seeds the average; later ones weigh the old value 4 to
				// 1. Example: 160 then 60 gives (640 + 60) / 5 = 140.
				if (!lengthInitialized) {
					averageLength = newPacket.length;
					lengthInitialized = true;
				} else {
					averageLength = ((averageLength << 2) + newPacket.length) / 5;
				}
			}

			// add the data to queue
			synchronized (queuedPackets) {
				// notify wakes the worker if it is waiting for a packet in GetData.
				queuedPackets.add(newPacket);
				result = true;
				queuedPackets.notify();
			}

			// update priority for performance grow
			if (threadpriority < 3 && !terminated && !engine.shuttingDown && CanIncreasepriority(newPacket)) {
				// Raises priority from the producer side only on platform levels 11 to 14,
				// checking the player first; threadpriority 3 keeps this from repeating.
				if (audioPlayer != null && audioPlayer.deviceInfo != null && audioPlayer.deviceInfo.apiLevel >= 11 && audioPlayer.deviceInfo.apiLevel < 15) {
					threadpriority = 3;
					engine.setThreadPriority(this, "audioqueue02 " + TypeToStr(queueType));
				} else if (audioRecorder != null && audioRecorder.deviceInfo != null && audioRecorder.deviceInfo.apiLevel >= 11 && audioRecorder.deviceInfo.apiLevel < 15) {
					threadpriority = 3;
					engine.setThreadPriority(this, "audioqueue03 " + TypeToStr(queueType));
				}
			}

		} catch (Throwable t) {
			engine.logError(3, "AudioQueueAddData", t);
		}

		return result;
	}

	// ***********************************************************************
	// queue processing, get data - return null on shutdown is running/the queue is freezing/resetting

	public AudioPacket GetData() {
		try {

			// check if queue was created
			if (queuedPackets == null || batchPackets == null)
				return null;

			// check for queue reset/recreate
			if (resetRequested) {
				// Each of the first three checks returns null, so the run loop comes straight back
				// for the next pass.
				resetRequested = false;
				dropRequested = false;
				resetQueue(1);
				lastDropTime = PhoneEngine.nowMillis();
				return null;
			}

			// check queue overflow
			if (checkOverflow()) {
				lastDropTime = PhoneEngine.nowMillis();
				return null;
			}

			// check for queue dropp
			if (dropRequested) {
				dropRequested = false;
				// A drop request with no target and 4 or fewer packets is discarded without
				// removing anything.
				if (dropKeepCount > 0 || GetCountReal() > 4)
					dropPackets(-1, 1);
				lastDropTime = PhoneEngine.nowMillis();
				return null;
			}

			// get packets from batch pre-received queue
			if (!batchPackets.isEmpty()) {
				// Batch packets are served by index without taking the lock.
				if (batchPackets.size() > consumedIndex)
					return batchPackets.get(consumedIndex++);

				// The batch is used up, so clearing it here means the next swap starts at index 0.
				batchPackets.clear();
			}

			// get the packet from the queue, or return empty
			synchronized (queuedPackets) {

				// Waits in 100 ms slices, or 10 ms during shutdown, recording each pass for
				// checkOverflow; notify from AddData or Terminate, or a raised flag, ends the
				// wait.
				while (queuedPackets != null && queuedPackets.isEmpty() &&
						!terminated && !resetRequested && !dropRequested) {
					lastWaitTime = PhoneEngine.nowMillis();

					if (engine.shuttingDown)
						queuedPackets.wait(10);
					else
						queuedPackets.wait(100);
				}
				if (queuedPackets == null || queuedPackets.isEmpty() || terminated || resetRequested)
					  return null;

				// One packet is returned directly without going through the batch.
				if (queuedPackets.size() == 1)
					return queuedPackets.remove(0);

				// Moves everything into the empty batch; index 0 is returned below, so the next
				// call starts at 1. Example: 5 queued gives packet 0 now and 1 to 4 on the next
				// four calls without locking.
				consumedIndex = 1;
				batchPackets.addAll(queuedPackets);
				queuedPackets.clear();

				if (terminated || resetRequested)
					return null;
			}

			return batchPackets.get(0);

		} catch (Throwable t) {
			if (!engine.shuttingDown)
				engine.logError(3, "AudioQueueGetData", t);
			return null;
		}
	}

	// ***********************************************************************
	// queue thread

	@Override
	public void run() {
		try {

			// step records how far each pass got, for the error log below.
			engine.setThreadName("AudioQueue_" + TypeToStr(queueType));

			if (engine.logLevel >= 5)
				logEvent(5, "EVENT, start audio queue");

			threadpriority = 0;
			AudioPacket newPacket = null;

			// the queue loop
			int step = 1;
			while (!terminated) {
				try {

					step = 2;
					step = 3;
					newPacket = GetData();

					step = 18;
					// Null comes from a reset, overflow or drop pass, from a wait that timed out
					// or from termination; the loop just tries again.
					if (newPacket == null)
						continue;
					if (terminated)
						break;

					// update priority for performance grow
					if (threadpriority < 4 && CanIncreasepriority(newPacket)) {
						// Boosts the worker's own priority once per queue on platform levels 11 to
						// 14, only for packets that pass CanIncreasepriority.
						if (audioPlayer != null && audioPlayer.deviceInfo != null && audioPlayer.deviceInfo.apiLevel >= 11 && audioPlayer.deviceInfo.apiLevel < 15) {
							threadpriority = 4;
							step = 104;
							engine.boostPriority("audioqueue2 " + TypeToStr(queueType));
						} else if (audioRecorder != null && audioRecorder.deviceInfo != null && audioRecorder.deviceInfo.apiLevel >= 11 && audioRecorder.deviceInfo.apiLevel < 15) {
							threadpriority = 4;
							step = 104;
							engine.boostPriority("audioqueue3 " + TypeToStr(queueType));
						}
					}

					step = 19;
					processPacket(newPacket);

				} catch (Throwable r) {
					engine.logError(3, "AudioQueuethread " + PhoneEngine.formatInt(step), r);

					// An error while handling one packet does not end the thread; it waits 8 ms
					// before the next pass unless stopping.
					if (!terminated && !engine.shuttingDown)
						PhoneEngine.sleepMillis(8L);
					continue;
				}
			}

			if (!engine.shuttingDown && engine.logLevel >= 5)
				logEvent(5, "EVENT, stop audio queue " + PhoneEngine.formatInt(queueId));
			// The loop ends only once terminated is set, so this call skips GenStats and only
			// clears the pending list and notifies.
			Terminate();

		} catch (Throwable t) {
			PhoneEngine.logFatal("FATALCATCH: gh45fff");
		}
	}
}

// ***********************************************************************
