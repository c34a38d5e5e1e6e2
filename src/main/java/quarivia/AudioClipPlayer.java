/*
 * Plays one audio clip through Java Sound for the owning PhoneEngine, which also resolves file
 * names, looks up mixers and takes every log line. A caller first loads a stream with loadFile or
 * loadUrl, which swap it into inputStream, and then calls play or playLoop. Both go through
 * startClip, which obtains a Clip (a named mixer first, then system lines), registers a STOP
 * listener, opens the stream, applies gain and starts or loops the clip. When playback stops, the
 * listener releases the clip and stream on a separate thread, so a load is normally good for one
 * play. Failures are logged and reported as false rather than thrown.
 */
package quarivia;

import java.io.File;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

public final class AudioClipPlayer {
    /**
     * Line obtained by startClip and kept until release; if it is still set at the next play, it
     * is stopped, rewound and closed, then reopened instead of being fetched again.
     */
    private Clip clip = null;
    /**
     * Engine used for file resolution, mixer lookup, log level and logging; the load and play
     * paths dereference it without a null check.
     */
    PhoneEngine owner = null;
    /**
     * Mixer to play on; empty, "Default" or "null" (in any case) select the system default line.
     */
    String deviceName = "";
    /**
     * Most recently loaded stream; each successful load replaces it, Clip.open reads it and
     * release closes it.
     */
    private AudioInputStream inputStream = null;
    /**
     * Numeric tag that is only written into log messages.
     */
    int source = 0;
    /**
     * Passed to Clip.loop when above 1; 0 and 1 play once through start. A negative value is
     * replaced by play (with 1) or playLoop (with 100).
     */
    int loopCount = 0;
    /**
     * Text tag for the logs: the name given to loadFile, or "url".
     */
    String sourceName = "";
    /** Volume of the clip, 0..100 with 50 unchanged (the engine's volume scale), set on the line after it opens. */
    int gain = 50;

    public AudioClipPlayer(PhoneEngine owner) {
        this.owner = owner;
    }

    public AudioClipPlayer(PhoneEngine owner, int source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * Resolves filename through the owner, makes it absolute when possible and opens it as an
     * audio stream, returning true once inputStream holds it. A null or empty name returns false
     * and changes nothing. stage records the step reached and is logged with any exception, so
     * stage 4 points at AudioSystem.getAudioInputStream, which throws on unreadable or unsupported
     * files; in that case the earlier stream stays loaded, although sourceName already names the
     * new file.
     */
    public final boolean loadFile(String filename) {
        int stage = 0;
        try {
            stage = 1;
            if (filename == null || filename.length() <= 0) {
                return false;
            }
            this.sourceName = filename;
            stage = 2;
            File file = this.owner.resolveFile(filename);
            stage = 3;
            // If getAbsoluteFile fails, the file keeps the form the owner resolved it to.
            try {
                file = file.getAbsoluteFile();
            } catch (Throwable ignored) {
            }
            stage = 4;
            // The earlier stream is closed only after the new one has been opened.
            replaceStream(AudioSystem.getAudioInputStream(file));
            stage = 2;
            if (this.inputStream != null) {
                if (this.owner.logLevel >= 5) {
                    this.owner.log(5, new StringBuilder("EVENT, AudioClipp.loadfromfile for ").append(filename).append(" as ").append(file.toString()).toString());
                }
                return true;
            }
            if (this.owner.logLevel >= 5) {
                this.owner.log(5, "EVENT, (warn) AudioClipp.loadfromfile failed for " + filename);
            }
            return false;
        } catch (Throwable e) {
            this.owner.logError(5, new StringBuilder("AudioClipp.loadfromfile ").append(PhoneEngine.formatInt(stage)).append(" ").append(filename).toString(), e);
            return false;
        }
    }

    /**
     * Works like loadFile for a URL: a null URL returns false, and a URL that cannot be read is
     * logged with the source tag and leaves the earlier stream in place.
     */
    public final boolean loadUrl(URL url) {
        int stage = 1;
        if (url == null) {
            return false;
        }
        try {
            this.sourceName = "url";
            replaceStream(AudioSystem.getAudioInputStream(url));
            stage = 2;
            if (this.inputStream != null) {
                if (this.owner.logLevel >= 5) {
                    this.owner.log(5, "EVENT, AudioClipp.loadfromurl succ");
                }
                return true;
            }
            if (this.owner.logLevel >= 5) {
                this.owner.log(5, "EVENT, (warn) AudioClipp.loadfromurl failed");
            }
            return false;
        } catch (Throwable e) {
            this.owner.logError(5, new StringBuilder("AudioClipp.loadfromurl ").append(PhoneEngine.formatInt(stage)).append(" ").append(PhoneEngine.formatInt(this.source)).toString(), e);
            return false;
        }
    }

    /**
     * Plays once unless a loop count was already set: only a negative loopCount is changed, to 1,
     * and startClip treats 1 as a single start.
     */
    public final boolean play() {
        if (this.loopCount < 0) {
            this.loopCount = 1;
        }
        return startClip();
    }

    /**
     * Loops only when loopCount is negative (then set to 100) or already above 1; at the default 0
     * it plays once, like play. With 100, Clip.loop repeats the clip 100 more times after the
     * first pass.
     */
    public final boolean playLoop() {
        if (this.loopCount < 0) {
            this.loopCount = 100;
        }
        return startClip();
    }

    /**
     * Stopping a running clip raises its STOP event, which makes the listener from startClip
     * release the clip and stream; errors are ignored.
     */
    public final void stop() {
        try {
            if (this.clip != null) {
                this.clip.stop();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes the clip and then the stream, ignoring any error from either, and clears both fields,
     * so a later play returns false until a new load. Called on startClip failures and from the
     * STOP listener's thread.
     */
    public final void release() {
        try {
            if (this.clip != null) {
                this.clip.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Throwable ignored) {
        }
        this.clip = null;
        this.inputStream = null;
    }

    /**
     * Installs next as the current stream and closes the previous one; the identity check keeps a
     * repeated load of the same stream object from closing the stream it has just installed.
     */
    private void replaceStream(AudioInputStream next) {
        AudioInputStream old = this.inputStream;
        this.inputStream = next;
        if (old != null && old != next) {
            try {
                old.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true once the clip has been started or set looping. steps gets one letter per
     * attempt, lower case on success and upper case on failure. With the default device, a
     * readable format and a working system line it reads "acgmnr"; when a named mixer supplies the
     * line it reads "acefmnr"; reusing an existing clip gives "smnr".
     */
    private boolean startClip() {
        Mixer mixer;
        int stage = 0;
        // letters recording each step taken, reported in the log
        String steps = "";
        try {
            stage = 1;
            if (this.deviceName == null) {
                this.deviceName = "";
            }
            if (this.owner.logLevel >= 11) {
                this.owner.log(11, new StringBuilder("EVENT, AudioClipp.play try from ").append(PhoneEngine.formatInt(this.source)).append(" ").append(this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(this.loopCount)).append(", dev: ").append(this.deviceName).toString());
            }
            if (this.inputStream == null) {
                if (this.owner.logLevel >= 5) {
                    this.owner.log(5, new StringBuilder("EVENT, (warn) AudioClipp.play no input stream from ").append(PhoneEngine.formatInt(this.source)).append(" ").append(this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(this.loopCount)).append(", dev: ").append(this.deviceName).toString());
                }
                return false;
            }
            // Treating these names as no device keeps the engine's mixer lookup from ever being
            // asked for them.
            if (this.deviceName.length() > 0 && (this.deviceName.equalsIgnoreCase("Default") || this.deviceName.equalsIgnoreCase("null"))) {
                this.deviceName = "";
            }
            stage = 4;
            if (this.clip == null) {
                AudioFormat audioFormat = null;
                if (this.inputStream != null) {
                    try {
                        audioFormat = this.inputStream.getFormat();
                        steps = new StringBuilder().append(steps).append("a").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("A").toString();
                    }
                }
                if (audioFormat == null) {
                    try {
                        // Used only when the stream's format could not be read: 8 kHz, 16-bit,
                        // mono, signed, little-endian.
                        audioFormat = new AudioFormat(8000.0f, 16, 1, true, false);
                        steps = new StringBuilder().append(steps).append("b").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("B").toString();
                    }
                }
                stage = 5;
                DataLine.Info info = null;
                try {
                    info = new DataLine.Info(Clip.class, audioFormat);
                    steps = new StringBuilder().append(steps).append("c").toString();
                } catch (Throwable e) {
                    steps = new StringBuilder().append(steps).append("C").toString();
                }
                if (info == null) {
                    try {
                        // With no format, the request matches any Clip line the system offers.
                        info = new DataLine.Info(Clip.class, null);
                        steps = new StringBuilder().append(steps).append("d").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("D").toString();
                    }
                }
                stage = 5;
                if (this.deviceName == null || this.deviceName.length() <= 0 || this.deviceName.equalsIgnoreCase("default")) {
                    mixer = null;
                } else {
                    stage = 6;
                    mixer = this.owner.findMixer(this.deviceName);
                    // A named device the engine cannot find is logged at level 6, and playback
                    // falls back to the system lines instead of failing.
                    if (mixer == null) {
                        if (this.owner.logLevel >= 6) {
                            this.owner.log(6, new StringBuilder("EVENT, (warn) GetClipA: Audio device not found (").append(steps).append("): from ").append(PhoneEngine.formatInt(this.source)).append(" ").append(this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(this.loopCount)).append(", dev: ").append(this.deviceName).toString());
                        }
                        steps = new StringBuilder().append(steps).append("E").toString();
                    } else {
                        steps = new StringBuilder().append(steps).append("e").toString();
                    }
                }
                // Lines are tried in this order: the named mixer, the system line for the stream's
                // format, any system Clip line, then AudioSystem.getClip. Each later step runs
                // only while clip is still null.
                if (mixer != null) {
                    try {
                        this.clip = (Clip) mixer.getLine(info);
                        steps = new StringBuilder().append(steps).append("f").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("F").toString();
                    }
                }
                if (this.clip == null) {
                    try {
                        this.clip = (Clip) AudioSystem.getLine(info);
                        steps = new StringBuilder().append(steps).append("g").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("G").toString();
                    }
                }
                if (this.clip == null) {
                    steps = new StringBuilder().append(steps).append("h").toString();
                    DataLine.Info info2 = new DataLine.Info(Clip.class, null);
                    try {
                        this.clip = (Clip) AudioSystem.getLine(info2);
                        steps = new StringBuilder().append(steps).append("j").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("J").toString();
                    }
                }
                if (this.clip == null) {
                    try {
                        this.clip = AudioSystem.getClip();
                        steps = new StringBuilder().append(steps).append("k").toString();
                    } catch (Throwable e) {
                        steps = new StringBuilder().append(steps).append("K").toString();
                    }
                }
                // All attempts failed; release also drops the stream, so playing again needs a new
                // load.
                if (this.clip == null) {
                    steps = new StringBuilder().append(steps).append("L").toString();
                    if (this.owner.logLevel >= 5) {
                        this.owner.log(5, new StringBuilder("EVENT, (warn) failed to get AudioClipp.GetClip (").append(steps).append(") from ").append(PhoneEngine.formatInt(this.source)).append(" ").append(this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(this.loopCount)).append(", dev: ").append(this.deviceName).toString());
                    }
                    release();
                    return false;
                }
            } else {
                // For an existing clip: stop it, rewind it to frame 0 and close it before opening
                // and starting again.
                steps = new StringBuilder().append(steps).append("s").toString();
                try {
                    this.clip.stop();
                } catch (Throwable ignored) {
                }
                try {
                    this.clip.setFramePosition(0);
                } catch (Throwable ignored) {
                }
                try {
                    this.clip.close();
                } catch (Throwable ignored) {
                }
            }
            stage = 6;
            steps = new StringBuilder().append(steps).append("m").toString();
            try {
                // The listener acts on the first STOP only: it removes itself, logs the finish and
                // hands release to a new thread.
                this.clip.addLineListener(new LineListener() {
                    public final void update(LineEvent event) {
                        try {
                            if (event.getType() == LineEvent.Type.STOP) {
                                event.getLine().removeLineListener(this);
                                if (AudioClipPlayer.this.owner.logLevel >= 5) {
                                    AudioClipPlayer.this.owner.log(5, new StringBuilder("EVENT, AudioClipp.Play finished from ").append(PhoneEngine.formatInt(AudioClipPlayer.this.source)).append(" ").append(AudioClipPlayer.this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(AudioClipPlayer.this.loopCount)).append(", dev: ").append(AudioClipPlayer.this.deviceName).toString());
                                }
                                // Closed off the event thread: closing a clip inside its own STOP event waits for the
                                // clip thread, which waits for the device lock this close holds (a 2 s stall of every line).
                                new Thread(AudioClipPlayer.this::release, "AudioClipRelease").start();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }
            stage = 7;
            steps = new StringBuilder().append(steps).append("n").toString();
            // Clip.open reads the stream into the clip. Any exception from here on reaches the
            // outer catch, which logs stage and steps and releases everything.
            this.clip.open(this.inputStream);
            if (this.gain != 50 && this.clip.isControlSupported(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)) {
                javax.sound.sampled.FloatControl g = (javax.sound.sampled.FloatControl) this.clip.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
                // Gain becomes decibels as 20·log10(gain/50), clamped to the control's range. 100
                // gives about +6.0 dB and 25 about −6.0 dB; 0 is raised to 1 first, giving about
                // −34 dB, so the logarithm stays finite.
                g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), (float) (20 * Math.log10(Math.max(this.gain, 1) / 50.0)))));
            }
            stage = 8;
            // Clip.loop(n) plays once and then repeats n more times, so only counts above 1 take
            // this branch.
            if (this.loopCount > 1) {
                steps = new StringBuilder().append(steps).append("p").toString();
                this.clip.loop(this.loopCount);
            } else {
                steps = new StringBuilder().append(steps).append("r").toString();
                this.clip.start();
            }
            if (this.owner.logLevel >= 5) {
                this.owner.log(5, new StringBuilder("EVENT, AudioClipp.Play (").append(steps).append(") from ").append(PhoneEngine.formatInt(this.source)).append(" ").append(this.sourceName).append(", loop: ").append(PhoneEngine.formatInt(this.loopCount)).append(", dev: ").append(this.deviceName).toString());
            }
            return true;
        } catch (Throwable e) {
            // Logs the failing stage, the source tag and the steps letters, then release closes
            // the clip and stream.
            this.owner.logError(5, new StringBuilder("AudioClipp.GetClip ").append(PhoneEngine.formatInt(stage)).append(" ").append(PhoneEngine.formatInt(this.source)).append(" ").append(steps).toString(), e);
            release();
            return false;
        }
    }
}
