/*
 * Decides frame by frame whether a stream of 16-bit audio carries speech, keeping an adaptive
 * level threshold and a talk/silence state. process splits each buffer into 160-byte frames for
 * processFrame. processFrame computes a level, feeds engine and player level statistics,
 * optionally rescales samples through updateAutoGain, and then moves the talking flag and a
 * four-valued status with hysteresis. The threshold is seeded from the first audible frame and
 * then retuned from window statistics, long unchanged periods and frequent transitions, in steps
 * that shrink as the detector settles. isActive and getStatus read the result, reporting silence
 * once no packet has arrived for over a second.
 */
package quarivia;

public final class VadDetector {
    private int unusableCount = 0;

    /**
     * Supplies the log level and debug flag and receives the level counters written in
     * processFrame; most methods use it without a null check.
     */
    private PhoneEngine core = null;

    /**
     * Bounds outside which a sample is only logged as invalid; it still counts toward the level.
     */
    private int maxSampleValue = 932735;

    private int minSampleValue = -932735;

    /**
     * A frame level above unusableLevel counts as unusable; paying that back needs a positive
     * level below usableRecoverLevel.
     */
    private int unusableLevel = 932635;

    private int usableRecoverLevel = 927000;

    /**
     * Value minLevel returns to at each transition and window end, so the first talk frame after
     * that always lowers it.
     */
    private int levelMinReset = Integer.MAX_VALUE;

    /**
     * Hysteresis windows in milliseconds, turned into frame counts once frameSize is set.
     */
    private int startWindowMs = 80;

    private int stopWindowMs = 4800;

    private int holdWindowMs = 6400;

    /**
     * -2 until the first analysed frame sets it to 80, the number of 16-bit samples in a 160-byte
     * frame.
     */
    private int frameSize = -2;

    private long lastThresholdTime;

    private long lastModeChangeTime;

    /**
     * Transitions counted within the current 30-second window.
     */
    private int recentModeChanges = 0;

    /**
     * transitionCount and adjustmentCount only grow; together with the time since startTime they
     * choose threshold step and window sizes.
     */
    private int transitionCount = 0;

    private long startTime = 0L;

    private int adjustmentCount = 0;

    private int startFrames = 0;

    private int stopFrames = 0;

    private int holdFrames = 0;

    private boolean talking = false;

    /**
     * 2 talk, 1 probably talk, -1 probably silence, -2 silence, as describeStatus spells out.
     */
    private int vadStatus = 0;

    private int lastReportedStatus = 0;

    /**
     * Consecutive frames whose level disagrees with the talking flag.
     */
    private int pendingFrames = 0;

    /**
     * 0 means not yet seeded; processFrame sets it from the first frame with a level above 1.
     */
    private int threshold = 0;

    /**
     * Lowest talk-frame level and highest quiet-frame level in the current evaluation window.
     */
    private int minLevel = levelMinReset;

    private int maxQuietLevel = 0;

    private int talkFrames = 0;

    private int silenceFrames = 0;

    /**
     * Gain applied to samples in modes 3 and 5, kept between 0.25 and 4.
     */
    private float autoGain = 1.0F;

    /**
     * Starts at 3 seconds; updateAutoGain sets it to 8, 30 or 60 seconds depending on how steady
     * the average level is.
     */
    private long averagingWindowMs = 3000L;

    private long lastAverageTime;

    private long levelSamples = 0L;

    private long levelSum = 0L;

    /**
     * -1000 marks that no reference average has been taken yet.
     */
    private float averageLevel = -1000.0F;

    private String tag = "";

    /**
     * Mode 0 or below skips analysis; modes 3 and 5 enable auto gain, and mode 3 stops right after
     * it.
     */
    private int mode = 2;

    private boolean isSend = false;

    public AudioPlayer player = null;

    /**
     * Time of the last non-empty buffer; 0 means none yet, which disables the one-second timeout.
     */
    private long lastPacketTime = 0L;

    /**
     * -1 before any timeout, 0 while packets have stopped, 1 once they resume; lets each change be
     * logged once.
     */
    private int packetState = -1;

    /**
     * Consecutive frames judged silent or quiet, used to pull the status toward silence.
     */
    private int stableCount = 0;

    private VadTimer processTimer = null;

    private VadTimer lengthTimer = null;

    private VadTimer unusableTimer = null;

    /**
     * Level of the latest frame; it is also appended to every logEvent message.
     */
    private int currentLevel = 0;

    public VadDetector(boolean isSend, PhoneEngine core,
            int mode, String tag) {
        // All three timestamps start at construction, so the first threshold nudge, mode-change
        // window and gain average count from here.
        this.lastThresholdTime = PhoneEngine.nowMillis();
        this.lastModeChangeTime = PhoneEngine.nowMillis();
        this.lastAverageTime = PhoneEngine.nowMillis();
        this.isSend = isSend;
        this.core = core;
        this.tag = tag;
        this.mode = mode;
    }

    /**
     * Returns the talking flag, but false once more than a second has passed since the last
     * packet; the check is skipped until a first packet has been seen.
     */
    final boolean isActive() {
        if (this.lastPacketTime != 0L
                && PhoneEngine.nowMillis() - this.lastPacketTime > 1000L) {
            if (this.packetState != 0 && this.core.logLevel > 5)
                logEvent(6,
                        "EVENT,vad status changed to silence because no packets received");
            this.packetState = 0;
            return false;
        }
        // First call after packets resume: mark them restored and log it once.
        if (this.packetState == 0 && this.lastPacketTime != 0L) {
            if (this.core.logLevel > 5)
                logEvent(6,
                        "EVENT,vad status restored because packets receive");
            this.packetState = 1;
        }
        return this.talking;
    }

    /**
     * Same stale-packet rule as isActive, but reporting -2 instead of the stored status.
     */
    final int getStatus() {
        if (this.lastPacketTime != 0L
                && PhoneEngine.nowMillis() - this.lastPacketTime > 1000L) {
            if (this.packetState != 0 && this.core.logLevel > 5)
                logEvent(6,
                        "EVENT,vad status changed to silence because no packets received");
            this.packetState = 0;
            return -2;
        }
        if (this.packetState == 0 && this.lastPacketTime != 0L) {
            if (this.core.logLevel > 5)
                logEvent(6,
                        "EVENT,vad status restored because packets receive");
            this.packetState = 1;
        }
        return this.vadStatus;
    }

    private String describeStatus() {
        switch (this.vadStatus) {
        case 2:
            return "Talk";
        case 1:
            return "Unknown, probably talk";
        case -1:
            return "Unknown, probably silence";
        case -2:
            return "Silence";
        }
        return "Unknown";
    }

    /**
     * Levels 1 and below always reach core.log; higher ones only when not above the engine's log
     * level. The current state, status, level, threshold and window min/max are appended to each
     * message.
     */
    private void logEvent(int level, String message) {
        if (this.core == null)
            return;
        if (level > 1 && level > this.core.logLevel)
            return;
        this.core.log(level, message + " [vad " + this.tag + " is in "
                + (this.talking ? "TALKING" : "SILENT") + " ("
                + describeStatus() + ")" + " current level: "
                + PhoneEngine.formatLevel(this.currentLevel) + ", treshold: "
                + PhoneEngine.formatLevel(this.threshold) + " minmax: "
                + PhoneEngine.formatLevel(this.maxQuietLevel) + "-"
                + PhoneEngine.formatLevel(this.minLevel) + "]", false);
    }

    /**
     * Averages frame levels over averagingWindowMs and moves autoGain 20% per window toward
     * averageLevel divided by the new average; e.g. a reference of 100 and a new average of 50
     * give a ratio of 2, so a gain of 1 becomes 1.2.
     */
    private void updateAutoGain(int level) {
        // The sample count is capped at 10000, so later frames of a long window do not enter the
        // average.
        if (this.levelSamples < 10000L) {
            this.levelSum += level;
            this.levelSamples++;
        }
        if (PhoneEngine.nowMillis() - this.lastAverageTime > this.averagingWindowMs
                && this.levelSamples > 0L) {
            this.lastAverageTime = PhoneEngine.nowMillis();
            int i = (int) (this.levelSum / this.levelSamples);
            this.levelSum = 0L;
            this.levelSamples = 0L;
            // The first average only becomes the reference; no gain change yet.
            if (this.averageLevel < -999.0F) {
                this.averageLevel = i;
                return;
            }
            float f = this.averageLevel / i;
            // A ratio within 0.2 of the current gain counts as steady and only lengthens the next
            // window, first to 30 s and then to 60 s.
            if (f - this.autoGain > 0.2D || f - this.autoGain < -0.2D) {
                if (f > this.autoGain)
                    this.autoGain = (float) (this.autoGain * 1.2D);
                else if (f < this.autoGain)
                    this.autoGain = (float) (this.autoGain * 0.8D);
                // After any gain change the next check comes 8 seconds later.
                this.averagingWindowMs = 8000L;
                if (this.autoGain > 4.0D) {
                    this.autoGain = 4.0F;
                } else if (this.autoGain < 0.25D) {
                    this.autoGain = 0.25F;
                }
                if (this.core.logLevel >= 5)
                    logEvent(5, "EVENT,average signal level is "
                            + PhoneEngine.formatLevel(i)
                            + ". auto gain set to: "
                            + PhoneEngine.formatFloat(this.autoGain));
            } else if (this.averagingWindowMs < 30000L) {
                this.averagingWindowMs = 30000L;
            } else {
                this.averagingWindowMs = 60000L;
            }
        }
    }

    /**
     * Returns whether the audio is talk; when a buffer holds several frames the result of the last
     * one wins. Mode 0 or below reports talk without looking at the data.
     */
    final boolean process(byte[] buffer, int length) {
        if (length <= 0)
            return false;
        if (this.mode <= 0)
            return true;
        // Refreshed before the length is checked, so odd-sized buffers still keep isActive from
        // timing out.
        this.lastPacketTime = PhoneEngine.nowMillis();
        if (length == 160)
            return processFrame(buffer, 0);
        if (length == 320) {
            processFrame(buffer, 0);
            return processFrame(buffer, 160);
        }
        if (length % 160 == 0) {
            boolean result = false;
            for (int offset = 0; offset < length; offset += 160)
                result = processFrame(buffer, offset);
            return result;
        }
        // A length not divisible by 160 cannot be analysed: count it and report probably talk, at
        // once if already talking, otherwise once lengthTimer reports expiry, which then resets
        // it.
        this.unusableCount++;
        if (this.unusableCount == 1 && this.core.logLevel > 5)
            logEvent(6, "WARNING,buffer length is unusable "
                    + PhoneEngine.formatLevel(length));
        if (this.lengthTimer == null)
            this.lengthTimer = new VadTimer(this.core, 10L, "VADinvalidlength");
        if (this.talking || this.lengthTimer.isExpired()) {
            if (!this.talking)
                this.lengthTimer.reset();
            this.vadStatus = 1;
            this.talking = true;
        }
        return this.talking;
    }

    // Builds a 16-bit sample from a little-endian byte pair.
    private static short toSample(byte low, byte high) {
        int i = low & 0xFF;
        return (short) (high << 8 | i);
    }

    /**
     * Analyses the 160 bytes at offset and returns the resulting talking flag; the buffer must
     * hold at least offset + 160 bytes.
     */
    private boolean processFrame(byte[] buffer, int offset) {
        if (this.processTimer == null)
            this.processTimer = new VadTimer(this.core, 130L, "VADprocess");
        // Until processTimer expires, frames are reported as probably talk without analysis. The
        // timer is reset at every transition to talk (after silence it would force talk again).
        if (!this.processTimer.isExpired()) {
            this.vadStatus = 1;
            this.talking = true;
            return true;
        }
        // Runs only for the first analysed frame; with the default windows startFrames = (80 + 79)
        // / 80 = 1, stopFrames = (4800 + 79) / 80 = 60 and holdFrames = (6400 + 79) / 80 = 80.
        if (this.frameSize << 1 != 160) {
            this.frameSize = 80;
            this.startFrames = (this.startWindowMs + this.frameSize - 1)
                    / this.frameSize;
            this.stopFrames = (this.stopWindowMs + this.frameSize - 1)
                    / this.frameSize;
            this.holdFrames = (this.holdWindowMs + this.frameSize - 1)
                    / this.frameSize;
        }
        // First pass: sum of absolute sample values, with j following the running sum.
        this.currentLevel = 0;
        int i = offset + 160;
        int j = 0;
        for (int k = offset; k < i; k += 2) {
            int m;
            // Out-of-range samples are only logged; they still add to the level.
            if ((m = toSample(buffer[k], buffer[k + 1])) > this.maxSampleValue
                    || m < this.minSampleValue) {
                if (this.core.logLevel > 5)
                    logEvent(6, "WARNING, invalid frame value: "
                            + PhoneEngine.formatLevel(m));
            }
            if (m < 0)
                m = -m;
            this.currentLevel += m;
            if (this.currentLevel > j)
                j = this.currentLevel;
        }
        // Mean absolute amplitude over the 80 samples.
        this.currentLevel /= this.frameSize;
        // A sending detector adds its levels to the engine's rx counters, a receiving one to the
        // tx counters and, while sessions are active, to the player's statistics.
        if (this.isSend) {
            this.core.rxLevelSum += this.currentLevel;
            this.core.rxLevelCount++;
            if (this.currentLevel > this.core.rxLevelMax)
                this.core.rxLevelMax = this.currentLevel;
            this.core.rxFlag = true;
        } else {
            this.core.txLevelSum += this.currentLevel;
            this.core.txLevelCount++;
            if (this.currentLevel > this.core.txLevelMax)
                this.core.txLevelMax = this.currentLevel;
            this.core.txFlag = true;
            if (this.core.activeSessions > 0 && this.player != null
                    && this.player.stats != null) {
                this.player.stats.levelSum += this.currentLevel;
                this.player.stats.levelCount++;
                if (this.currentLevel > this.player.stats.levelMax)
                    this.player.stats.levelMax = this.currentLevel;
                this.player.stats.levelFlag = true;
            }
        }
        // Second pass: root-mean-square deviation of the signed samples from the mean absolute
        // level.
        double d = 0.0D;
        for (int m = offset; m < i; m += 2)
            d += Math.pow((toSample(buffer[m],
                    buffer[m + 1]) - this.currentLevel), 2.0D);
        d = Math.sqrt(d / this.frameSize);
        // Combines the mean, j / 80 and the deviation, scaled down by 25; e.g. a mean of 1000, j
        // of 80000 and a deviation of 1200 give (1000 + 1000 + 1200) / 25 = 128.
        this.currentLevel = (this.currentLevel + j / this.frameSize + (int) d) / 25;
        if (this.currentLevel < 0) {
            if (this.core.logLevel > 5)
                logEvent(6, "WARNING,invalid level value: "
                        + PhoneEngine.formatLevel(this.currentLevel));
            this.unusableCount++;
        } else if (this.currentLevel > this.unusableLevel) {
            this.unusableCount++;
            if (this.unusableCount == 1 && this.core.logLevel > 5)
                logEvent(5, "WARNING,signal is unusable "
                        + PhoneEngine.formatLevel(this.currentLevel));
        }
        // While unusable frames are outstanding, each positive frame below usableRecoverLevel pays
        // back up to two of them; until the count reaches zero the frame skips threshold logic and
        // reports probably talk, at once if talking or else once unusableTimer expires.
        if (this.unusableCount > 0) {
            if (this.currentLevel < this.usableRecoverLevel
                    && this.currentLevel > 0) {
                this.unusableCount--;
                if (this.unusableCount > 0)
                    this.unusableCount--;
                if (this.unusableCount <= 0 && this.core.logLevel > 5)
                    logEvent(5, "EVENT,signal return to usable "
                            + PhoneEngine.formatLevel(this.currentLevel));
            }
            if (this.unusableCount > 0) {
                if (this.unusableTimer == null)
                    this.unusableTimer = new VadTimer(this.core, 10L,
                            "VADunusable");
                if (this.talking || this.unusableTimer.isExpired()) {
                    if (!this.talking)
                        this.unusableTimer.reset();
                    this.vadStatus = 1;
                    this.talking = true;
                }
                return this.talking;
            }
        }
        // Auto gain runs only in modes 3 and 5 and only in debug or while packets are queued; the
        // samples are rewritten in place.
        if ((this.mode == 3 || this.mode == 5)
                && (this.core.isDebug() || this.core.queuedPackets > 0)) {
            updateAutoGain(this.currentLevel);
            if (this.autoGain != 1.0D)
                for (int pos = offset; pos < i; pos += 2) {
                    int k = ByteUtil.readSample(buffer, pos);
                    k = Math.round(this.autoGain * k);
                    short s;
                    // Clamps to -32767..32766 before writing back, so scaled samples never wrap
                    // around.
                    if (k <= -32768)
                        s = -32767;
                    else if (k >= 32767)
                        s = 32766;
                    else
                        s = (short) k;
                    ByteUtil.writeSample(s, buffer, pos);
                }
            if (this.mode == 3)
                return true;
        }
        // Set by the first frame that reaches threshold logic, not at construction.
        if (this.startTime == 0L)
            this.startTime = PhoneEngine.nowMillis();
        boolean aboveThreshold = (this.currentLevel > this.threshold) ? true : false;
        // Any frame the engine judges neither silent nor quiet resets the run.
        if (PhoneEngine.isSilentBlock(buffer, offset, 160)
                || PhoneEngine.isQuietBlock(buffer, offset, 160, 10)) {
            this.stableCount++;
        } else {
            this.stableCount = 0;
        }
        // Level above threshold yet more than 100 silent or quiet frames in a row: the status
        // steps one notch toward -2 per frame and the frame reports false, leaving talking and the
        // threshold unchanged.
        if (aboveThreshold && this.stableCount > 100) {
            if (this.vadStatus > -2) {
                this.vadStatus--;
                if (this.core.logLevel >= 5)
                    logEvent(5, "EVENT,VAD correction to silent "
                            + PhoneEngine.formatCount(this.stableCount) + " "
                            + PhoneEngine.formatCount(this.vadStatus));
            } else if (this.core.logLevel >= 12) {
                logEvent(12, "EVENT,VAD correction to silent "
                        + PhoneEngine.formatCount(this.stableCount) + " "
                        + PhoneEngine.formatCount(this.vadStatus));
            }
            return false;
        }
        // The level agrees with the current state: the status is certain (2 or -2) unless the
        // level is within 4 of the threshold, then only probable (1 or -1).
        if (this.talking == aboveThreshold) {
            if (this.talking) {
                this.vadStatus = 2;
            } else {
                this.vadStatus = -2;
            }
            if (this.threshold - this.currentLevel > -5
                    && this.threshold - this.currentLevel < 5)
                if (this.talking) {
                    this.vadStatus = 1;
                } else {
                    this.vadStatus = -1;
                }
            this.pendingFrames = 0;
            // After more than 13 s without a transition or timed adjustment: sustained talk raises
            // the threshold by a step while it is below 40000, sustained silence lowers it by 1
            // while it is above 10.
            if (PhoneEngine.nowMillis() - this.lastThresholdTime > 25000L
                    || PhoneEngine.nowMillis() - this.lastThresholdTime > 13000L) {
                this.lastThresholdTime = PhoneEngine.nowMillis();
                if (aboveThreshold) {
                    if (this.threshold < 40000) {
                        this.adjustmentCount++;
                        this.threshold += getThresholdStep();
                        if (this.core.logLevel > 5)
                            logEvent(6,
                                    "EVENT,Too much talk. increasing treshold to "
                                            + PhoneEngine
                                                    .formatLevel(this.threshold));
                    }
                } else if (this.threshold > 10) {
                    this.adjustmentCount += getThresholdStep();
                    this.threshold--;
                    if (this.core.logLevel > 5)
                        logEvent(6,
                                "EVENT,Too much silence. decreasing treshold to "
                                        + PhoneEngine
                                                .formatLevel(this.threshold));
                }
            }
        } else {
            // Disagreeing frames accumulate; talking flips after startFrames of them when silent
            // or stopFrames when talking, 1 and 60 with the defaults.
            this.pendingFrames++;
            if (this.pendingFrames >= (this.talking ? this.stopFrames
                    : this.startFrames)) {
                this.talking = !this.talking;
                if (this.talking) this.processTimer.reset();
                if (this.talking) {
                    this.vadStatus = 2;
                } else {
                    this.vadStatus = -2;
                }
                if (this.threshold - this.currentLevel > -5
                        && this.threshold - this.currentLevel < 5)
                    if (this.talking) {
                        this.vadStatus = 1;
                    } else {
                        this.vadStatus = -1;
                    }
                if ((this.core.logLevel >= 4 && this.core.isDebug())
                        || this.core.logLevel > 6)
                    logEvent(4, "EVENT,Silence detection "
                            + "transition to "
                            + (this.talking ? "Talk" : "Silent"));
                // A transition discards the window statistics and restarts the 13-second nudge
                // timer.
                this.minLevel = this.levelMinReset;
                this.maxQuietLevel = 0;
                this.talkFrames = 0;
                this.silenceFrames = 0;
                this.lastThresholdTime = PhoneEngine.nowMillis();
                this.transitionCount++;
                // recentModeChanges counts transitions in a 30-second window; once it passes 34,
                // every further transition in that window lowers the threshold by a step.
                if (PhoneEngine.nowMillis() - this.lastModeChangeTime > 30000L) {
                    this.recentModeChanges = 0;
                    this.lastModeChangeTime = PhoneEngine.nowMillis();
                }
                this.recentModeChanges++;
                if (this.recentModeChanges > 53
                        || this.recentModeChanges > 34) {
                    this.adjustmentCount++;
                    this.threshold -= getThresholdStep();
                    if (this.core.logLevel > 4)
                        logEvent(5,
                                "EVENT,Too much mode change. decreasing treshold to "
                                        + PhoneEngine
                                                .formatLevel(this.threshold));
                }
            } else if (this.talking && this.pendingFrames > 5) {
                // Not flipped yet: while talking, more than 5 disagreeing frames downgrade the
                // status to probable talk; while silent it becomes probable silence at once.
                this.vadStatus = 1;
            } else if (!this.talking) {
                this.vadStatus = -1;
            }
        }
        // Until seeded, the threshold takes two thirds of the first level above 1, e.g. 90 gives
        // 60, and the status stays probable only.
        if (this.threshold == 0) {
            if (this.currentLevel > 1) {
                this.threshold = (this.currentLevel << 1) / 3;
                if (this.core.logLevel > 4)
                    logEvent(5,
                            "EVENT,Silence detection threshold "
                                    + "initialised to threshold "
                                    + PhoneEngine.formatLevel(this.threshold));
            }
            if (this.talking) {
                this.vadStatus = 1;
            } else {
                this.vadStatus = -1;
            }
            return this.talking;
        }
        // Window statistics: lowest level among talk frames, highest among quiet frames.
        if (aboveThreshold) {
            if (this.currentLevel < this.minLevel)
                this.minLevel = this.currentLevel;
            this.talkFrames++;
        } else {
            if (this.currentLevel > this.maxQuietLevel)
                this.maxQuietLevel = this.currentLevel;
            this.silenceFrames++;
        }
        // Evaluation window length grows as the detector settles.
        int k;
        // With holdFrames at 80, k is 26 in the first 5 s, then 40 or 80 while changes are few,
        // 160 later and 240 once settled.
        if (this.transitionCount > 12 || this.adjustmentCount > 1500
                || PhoneEngine.nowMillis() - this.startTime > 100000L) {
            k = this.holdFrames * 3;
        } else if (this.transitionCount <= 0 && this.adjustmentCount < 20
                && PhoneEngine.nowMillis() - this.startTime < 5000L) {
            k = this.holdFrames / 3;
        } else if (this.transitionCount < 2 && this.adjustmentCount < 40
                && PhoneEngine.nowMillis() - this.startTime < 10000L) {
            k = this.holdFrames / 2;
        } else if (this.transitionCount < 6 && this.adjustmentCount < 500
                && PhoneEngine.nowMillis() - this.startTime < 35000L) {
            k = this.holdFrames;
        } else {
            k = this.holdFrames << 1;
        }
        // Once a window holds more than k frames, the threshold is retuned from it and the window
        // starts over.
        if (this.talkFrames + this.silenceFrames > k) {
            if (this.talkFrames < k) {
                // Mostly quiet with at least holdFrames silent frames: move the threshold to the
                // midpoint of itself and the loudest quiet level, plus 1; e.g. 60 and 20 give 41.
                if (this.silenceFrames >= this.holdFrames) {
                    int m;
                    if ((m = (this.threshold + this.maxQuietLevel) / 2 + 1) != this.threshold) {
                        this.adjustmentCount++;
                        if (this.core.logLevel > 6)
                            logEvent(6,
                                    "EVENT,Silence detection threshold decreased to "
                                            + PhoneEngine.formatLevel(m)
                                            + " from "
                                            + PhoneEngine
                                                    .formatLevel(this.threshold)
                                            + " with sm "
                                            + PhoneEngine
                                                    .formatLevel(this.maxQuietLevel));
                        this.threshold = m;
                    }
                } else if (this.talkFrames > this.silenceFrames) {
                    // Too little silence for that, but talk outnumbers it: raise the threshold by
                    // one step.
                    this.adjustmentCount++;
                    this.threshold += getThresholdStep();
                    if (this.core.logLevel > 5)
                        logEvent(6,
                                "EVENT,Silence detection threshold incremented to "
                                        + PhoneEngine
                                                .formatLevel(this.threshold)
                                        + " with "
                                        + PhoneEngine
                                                .formatLevel(getThresholdStep())
                                        + " signal= "
                                        + PhoneEngine
                                                .formatLevel(this.talkFrames)
                                        + " "
                                        + PhoneEngine
                                                .formatLevel(this.maxQuietLevel)
                                        + " silence= "
                                        + PhoneEngine
                                                .formatLevel(this.silenceFrames)
                                        + " "
                                        + PhoneEngine
                                                .formatLevel(this.minLevel));
                }
            } else if (this.talkFrames >= k) {
                // Talk filled the whole window: close a fraction of the gap up to the quietest
                // talk level, half early on down to a sixth when settled; e.g. minLevel 120 and
                // threshold 60 at one half raise it by 30 to 90.
                int m;
                if (this.adjustmentCount > 4000
                        || PhoneEngine.nowMillis() - this.startTime > 120000L) {
                    m = (this.minLevel - this.threshold) / 6;
                } else if (this.transitionCount < 2 && this.adjustmentCount < 200
                        && PhoneEngine.nowMillis() - this.startTime < 10000L) {
                    m = (this.minLevel - this.threshold) / 2;
                } else if (this.transitionCount < 4 && this.adjustmentCount < 500
                        && PhoneEngine.nowMillis() - this.startTime < 20000L) {
                    m = (this.minLevel - this.threshold) / 3;
                } else if (this.transitionCount < 8
                        && this.adjustmentCount < 1000
                        && PhoneEngine.nowMillis() - this.startTime < 40000L) {
                    m = (this.minLevel - this.threshold) / 4;
                } else if (this.transitionCount < 18
                        && this.adjustmentCount < 2000
                        && PhoneEngine.nowMillis() - this.startTime < 60000L) {
                    m = (this.minLevel - this.threshold) / 5;
                } else {
                    m = (this.minLevel - this.threshold) / 6;
                }
                if (m != 0) {
                    this.adjustmentCount++;
                    this.threshold += m;
                    if (this.core.logLevel > 6)
                        logEvent(6, "EVENT,Silence detection threshold increased to "
                                + PhoneEngine.formatLevel(this.threshold)
                                + " (min: "
                                + PhoneEngine.formatLevel(this.minLevel)
                                + ", delta: " + PhoneEngine.formatLevel(m)
                                + ", changes: "
                                + PhoneEngine.formatLevel(this.transitionCount)
                                + ")");
                }
            }
            // Window statistics restart after each evaluation.
            this.minLevel = this.levelMinReset;
            this.maxQuietLevel = 0;
            this.talkFrames = 0;
            this.silenceFrames = 0;
        }
        // Logs each status change once, not every frame.
        if (this.lastReportedStatus != this.vadStatus) {
            this.lastReportedStatus = this.vadStatus;
            if (this.core.logLevel > 5)
                logEvent(6, "EVENT,vad status "
                        + PhoneEngine.formatLevel(this.vadStatus));
        }
        return this.talking;
    }

    /**
     * Step size is 3 in the first 10 s with few changes, 2 up to 40 s, otherwise 1; more than 12
     * transitions, more than 4000 adjustments or over 120 s always give 1.
     */
    private int getThresholdStep() {
        if (this.transitionCount > 12 || this.adjustmentCount > 4000
                || PhoneEngine.nowMillis() - this.startTime > 120000L)
            return 1;
        if (this.transitionCount < 2 && this.adjustmentCount < 200
                && PhoneEngine.nowMillis() - this.startTime < 10000L)
            return 3;
        if (this.transitionCount < 6 && this.adjustmentCount < 1000
                && PhoneEngine.nowMillis() - this.startTime < 40000L)
            return 2;
        return 1;
    }
}
