/*
 * Runs one background job per thread. A constructor stores the parameters, sets the task code and
 * starts the thread, and run() switches on that code. The jobs include DNS lookups, HTTP and API
 * requests, TCP connects, audio and ringing control, file writes, license notices, start-up
 * chores, and starting and stopping the ffmpeg recorder and ffplay windows. Results go into result
 * and resultText, into fields of the shared PhoneEngine, or out as API and status lines. A caller
 * can block on a task with WaitFor, which Destroy wakes at the end of run(); the terminated flag
 * set by Terminate and Destroy is what the waits and loops poll. Video start and stop tasks start
 * further tasks of this class (backup stops, stream readers, reader closers) and coordinate with
 * them through numeric state fields on the video session and the engine.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

public class MAsyncTask extends Thread {
	/**
	 * Task codes that run() switches on and that taskName turns into log labels. The numbers have
	 * gaps: 11, 13, 47 and 48 have no constant, so a new code must not reuse a number that is
	 * already taken. A code with no case in run(), such as MATASK_NONE or MATASK_ASKFORWHITELIST,
	 * does nothing but the start and finish logging.
	 */
	public static final int MATASK_NONE = 1;
	public static final int MATASK_CHECKLICENSE = 2;
	public static final int MATASK_CHECKGEO_COUNTRY = 3;
	public static final int MATASK_HTTPREQ = 4;
	public static final int MATASK_APIREQ = 5;
	public static final int MATASK_USERLICENSEKEYINPUT = 6;
	public static final int MATASK_DNSLOOKUP_SRV = 7;
	public static final int MATASK_DNSLOOKUP_A = 8;
	public static final int MATASK_COMMONINIT2 = 9;
	public static final int MATASK_API_Stop = 10;
	public static final int MATASK_API_Exit = 12;
	public static final int MATASK_LOCALIPFROMGOOGLE = 14;
	public static final int MATASK_AUDICLOSE_PLAYER = 15;
	public static final int MATASK_AUDICLOSE_RECORDER = 16;
	public static final int MATASK_STARTMEDIA = 17;
	public static final int MATASK_PLAYRINGTONE = 18;
	public static final int MATASK_GETAUDIOCFG = 19;
	public static final int MATASK_REFRESHMIXERS = 20;
	public static final int MATASK_LICERRDISPLAY = 21;
	public static final int MATASK_WPAPI_TCPSERVER = 22;
	public static final int MATASK_WPAPI_TLSSERVER = 23;
	public static final int MATASK_WPAPI_TCPCLIENT = 24;
	public static final int MATASK_WPAPI_TCPUDP = 25;
	public static final int MATASK_WPAPI_SRVTCPCLIENT = 26;
	public static final int MATASK_TLSCERTDOWNLOAD = 27;
	public static final int MATASK_ASKFORWHITELIST = 28;
	public static final int MATASK_WRITETEXTFILE = 29;
	public static final int MATASK_WRITEBINARYFILE = 30;
	public static final int MATASK_START_FFMPEG = 31;
	public static final int MATASK_START_FFPLAY = 32;
	public static final int MATASK_STOP_FFMPEG = 33;
	public static final int MATASK_STOP_FFMPEG2 = 34;
	public static final int MATASK_STOP_FFPLAY = 35;
	public static final int MATASK_STOP_FFPLAY2 = 36;
	public static final int MATASK_FFMPEG_STDOUT = 37;
	public static final int MATASK_FFMPEG_STDERR = 38;
	public static final int MATASK_FFPLAY_STDOUT = 39;
	public static final int MATASK_FFPLAY_STDERR = 40;
	public static final int MATASK_GETVIDEODEVICES = 41;
	public static final int MATASK_CHCECKFFMPEGBIN = 42;
	public static final int MATASK_TEST = 43;
	public static final int MATASK_MAINLOGICPREINIT = 44;
	public static final int MATASK_DNSLOOKUP_G = 45;
	public static final int MATASK_DELAYEDSTARTUPTASKS = 46;
	public static final int MATASK_GETMIXERINFO = 49;
	public static final int MATASK_STOPBUFFEREDREADER = 50;
	public static final int MATASK_PROCESSDESTROY = 51;
	public static final int MATASK_PROCESSDESTROY2 = 52;
	public static final int MATASK_CHCECKFFMPEGBIN_HIGH_PRIORITY = 53;
	public static final int MATASK_STOPAUDIOCLIP = 54;
	public static final int MATASK_HTTPREQ_SCURL = 55;
	public static final int MATASK_TCP_CONNECT = 56;
	public static final int MATASK_PLAYTONE = 57;
	public static final int MATASK_PLAYBEEP = 58;
	public static final int MATASK_SWITCHLINEONDISC = 59;
	public static final int MATASK_CHECKGEO_GPS = 60;

	/**
	 * Engine the task works on; every constructor sets it. Most task branches dereference it
	 * without a check, so it must be non-null for any code that has a case in run(). With null,
	 * the branch throws and the catch in run() logs nothing, because its logging also needs app.
	 */
	private PhoneEngine app = null;
	/**
	 * Set by Terminate and Destroy, possibly from another thread. The wait helpers, the
	 * stream-reading loops and the video start loops poll it; it is volatile so they see the
	 * change without locking.
	 */
	volatile boolean terminated = false;
	
	/**
	 * Fixed in startTask before the thread starts and not changed afterwards. run(), taskName,
	 * Destroy and every log line key off it.
	 */
	int taskId = MATASK_NONE;
	/**
	 * Numeric outcome, 0 unless a branch sets it. It is 1 for a connected TCP socket, for
	 * REFRESHMIXERS with a ring file, and for DELAYEDSTARTUPTASKS once past its delay (2 if that
	 * task also deleted a stale stderr log). It is 999 for GETAUDIOCFG, the license mode for
	 * GETMIXERINFO, and startMedia's return value for STARTMEDIA.
	 */
	int result = 0;
	/**
	 * Text outcome shown in the finish log. The lookup tasks store '-' here for an empty answer,
	 * and APIREQ keeps at most 100 characters of its answer.
	 */
	private String resultText = "";
	/**
	 * Passed to the audio close calls and to saveFile, and read by PLAYRINGTONE as start (true) or
	 * stop (false). No constructor sets it, and every constructor that takes a task code starts
	 * the thread at once. It is therefore only seen reliably when set on an object built with the
	 * engine-only constructor, before start() is called.
	 */
	boolean ringOn = false;
	/**
	 * Generic arguments whose meaning depends on the task. intParam1 is often a line number or a
	 * delay in milliseconds. intParam2 selects the video kind (2, 5 or 6) for the ffplay tasks,
	 * and for the geo tasks chooses between the logTaskStart and quiet start logging.
	 */
	int intParam1 = 0;
	int intParam2 = 0;
	/**
	 * Strings carry host names, request text, file names or process names, depending on the task.
	 * The lookup branches call equals on stringParam2, so it must stay non-null; the constructors
	 * default both strings to "".
	 */
	String stringParam1 = "";
	String stringParam2 = "";
	/**
	 * Object argument, cast according to the task: Endpoint, InstanceHolder, audio player or
	 * recorder, Socket, Process, BufferedReader or AudioClipPlayer. Branches that consume it set
	 * it back to null.
	 */
	Object objectParam = null;
	/**
	 * Monitor that WaitFor creates for as long as a caller is waiting. Destroy notifies it, and
	 * while it is non-null, waitWhileRunning and the video start wait loops end early.
	 */
	private Object waitLock = null;
	
	/**
	 * Bytes written by WRITEBINARYFILE. As with ringOn, no constructor sets it.
	 */
	byte[] data = null;
	
	/**
	 * Shared by all tasks. PLAYRINGTONE sets 1 before a start and 0 before a stop, so a start that
	 * returns can tell that a stop ran in the meantime; -1 means no start is in progress.
	 */
	private static int ringState = -1; 
	
	/**
	 * Stamped when the thread is started and again when run() reaches its switch. The finish and
	 * abort logs report the time elapsed since then.
	 */
	private long startTime = 0;

		
	/**
	 * Maps a task code to its log label; a negative argument means this task's own code. A few
	 * labels differ from the constant name (MATASK_LOCALIPFROMGOO, MATASK_LCCERRDSPLAY,
	 * MATASK_CHCECKFFMPEGBINX). An unknown code yields MATASK_UNKNOWN_ plus the number, so search
	 * logs by the returned text.
	 */
	private String taskName(int taskId_) {
		int ptaskId_ = taskId_;
		if (ptaskId_ < 0) {
			ptaskId_ = taskId;
		}

		switch (ptaskId_) {
			case MATASK_CHECKLICENSE: return "MATASK_CHECKLICENSE";
			case MATASK_CHECKGEO_COUNTRY: return "MATASK_CHECKGEO_COUNTRY";
			case MATASK_CHECKGEO_GPS: return "MATASK_CHECKGEO_GPS";
			case MATASK_HTTPREQ: return "MATASK_HTTPREQ";
			case MATASK_APIREQ: return "MATASK_APIREQ";
			case MATASK_USERLICENSEKEYINPUT: return "MATASK_USERLICENSEKEYINPUT";
			case MATASK_COMMONINIT2: return "MATASK_COMMONINIT2";
			case MATASK_DNSLOOKUP_SRV: return "MATASK_DNSLOOKUP_SRV";
			case MATASK_DNSLOOKUP_A: return "MATASK_DNSLOOKUP_A";
			case MATASK_API_Stop: return "MATASK_API_Stop";
			case MATASK_API_Exit: return "MATASK_API_Exit";
			case MATASK_LOCALIPFROMGOOGLE: return "MATASK_LOCALIPFROMGOO";
			case MATASK_AUDICLOSE_PLAYER: return "MATASK_AUDICLOSE_PLAYER";
			case MATASK_AUDICLOSE_RECORDER: return "MATASK_AUDICLOSE_RECORDER";
			case MATASK_STARTMEDIA: return "MATASK_STARTMEDIA";
			case MATASK_PLAYRINGTONE: return "MATASK_PLAYRINGTONE";
			case MATASK_GETAUDIOCFG: return "MATASK_GETAUDIOCFG";
			case MATASK_REFRESHMIXERS: return "MATASK_REFRESHMIXERS";
			case MATASK_LICERRDISPLAY: return "MATASK_LCCERRDSPLAY";
			case MATASK_WPAPI_TCPSERVER: return "MATASK_WPAPI_TCPSERVER";
			case MATASK_WPAPI_TLSSERVER: return "MATASK_WPAPI_TLSSERVER";
			case MATASK_WPAPI_TCPCLIENT: return "MATASK_WPAPI_TCPCLIENT";
			case MATASK_WPAPI_TCPUDP: return "MATASK_WPAPI_TCPUDP";
			case MATASK_WPAPI_SRVTCPCLIENT: return "MATASK_WPAPI_SRVTCPCLIENT";
			case MATASK_TLSCERTDOWNLOAD: return "MATASK_TLSCERTDOWNLOAD";
			case MATASK_ASKFORWHITELIST: return "MATASK_ASKFORWHITELIST";
			case MATASK_WRITETEXTFILE: return "MATASK_WRITETEXTFILE";
			case MATASK_WRITEBINARYFILE: return "MATASK_WRITEBINARYFILE";
			case MATASK_START_FFMPEG: return "MATASK_START_FFMPEG";
			case MATASK_START_FFPLAY: return "MATASK_START_FFPLAY";
			case MATASK_STOP_FFMPEG: return "MATASK_STOP_FFMPEG";
			case MATASK_STOP_FFMPEG2: return "MATASK_STOP_FFMPEG2";
			case MATASK_STOP_FFPLAY: return "MATASK_STOP_FFPLAY";
			case MATASK_STOP_FFPLAY2: return "MATASK_STOP_FFPLAY2";
			case MATASK_FFMPEG_STDOUT: return "MATASK_FFMPEG_STDOUT";
			case MATASK_FFMPEG_STDERR: return "MATASK_FFMPEG_STDERR";
			case MATASK_FFPLAY_STDOUT: return "MATASK_FFPLAY_STDOUT";
			case MATASK_FFPLAY_STDERR: return "MATASK_FFPLAY_STDERR";
			case MATASK_GETVIDEODEVICES: return "MATASK_GETVIDEODEVICES";
			case MATASK_CHCECKFFMPEGBIN: return "MATASK_CHCECKFFMPEGBIN";
			case MATASK_NONE: return "MATASK_NONE";
			case MATASK_TEST: return "MATASK_TEST";
			case MATASK_MAINLOGICPREINIT: return "MATASK_MAINLOGICPREINIT";
			case MATASK_DNSLOOKUP_G: return "MATASK_DNSLOOKUP_G";
			case MATASK_DELAYEDSTARTUPTASKS: return "MATASK_DELAYEDSTARTUPTASKS";
			case MATASK_GETMIXERINFO: return "MATASK_GETMIXERINFO";
			case MATASK_STOPBUFFEREDREADER: return "MATASK_STOPBUFFEREDREADER";
			case MATASK_PROCESSDESTROY: return "MATASK_PROCESSDESTROY";
			case MATASK_PROCESSDESTROY2: return "MATASK_PROCESSDESTROY2";
			case MATASK_CHCECKFFMPEGBIN_HIGH_PRIORITY: return "MATASK_CHCECKFFMPEGBINX";
			case MATASK_STOPAUDIOCLIP: return "MATASK_STOPAUDIOCLIP";
			case MATASK_HTTPREQ_SCURL: return "MATASK_HTTPREQ_SCURL";
			case MATASK_TCP_CONNECT: return "MATASK_TCP_CONNECT";
			case MATASK_PLAYTONE: return "MATASK_PLAYTONE";
			case MATASK_PLAYBEEP: return "MATASK_PLAYBEEP";
			case MATASK_SWITCHLINEONDISC: return "MATASK_SWITCHLINEONDISC";
			default:
				return "MATASK_UNKNOWN_" + PhoneEngine.formatInt(ptaskId_);
		} //switch
	} //taskName


	/**
	 * Shared tail of the task constructors: records engine and code, clears waitLock, stamps
	 * startTime and calls start(). run() may begin on the new thread at once, so every field a
	 * task reads must be assigned before this call. For that reason each constructor stores its
	 * parameters first and calls startTask last.
	 */
	private void startTask(PhoneEngine app_, int taskId_) {
		setName("MAsyncTask");
		this.app = app_;
		this.taskId = taskId_;
		this.waitLock = null;
		
		this.startTime = PhoneEngine.nowMillis();
		this.start();  // This method returns right away
	} //startTask

	
	/**
	 * Creates the thread without starting it and leaves taskId at MATASK_NONE. A caller using this
	 * form sets the fields itself and calls start(); a task left at MATASK_NONE only logs.
	 */
	public MAsyncTask(PhoneEngine app_) {
		setName("MAsyncTask");
		this.app = app_;
		this.waitLock = null;
	} //MAsyncTask constructor
	
	/**
	 * The remaining constructors differ only in which parameters they store before startTask. Each
	 * of them starts the task thread before returning.
	 */
	public MAsyncTask(PhoneEngine app_, int taskId_) {
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, Object obj_) {
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	
	public MAsyncTask(PhoneEngine app_, int taskId_, Object obj_, int intParam1_) {
		this.intParam1 = intParam1_;
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	
	public MAsyncTask(PhoneEngine app_, int taskId_, Object obj_, String stringParam1_) {
		this.stringParam1 = stringParam1_;
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, Object obj_, String stringParam1_, String stringParam2_) {
		this.stringParam1 = stringParam1_;
		this.stringParam2 = stringParam2_;
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	
	public MAsyncTask(PhoneEngine app_, int taskId_, String stringParam1_) {
		this.stringParam1 = stringParam1_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, String stringParam1_, String stringParam2_) {
		this.stringParam1 = stringParam1_;
		this.stringParam2 = stringParam2_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor
	
	public MAsyncTask(PhoneEngine app_, int taskId_, String stringParam1_, String stringParam2_, int intParam1_) {
		this.stringParam1 = stringParam1_;
		this.stringParam2 = stringParam2_;
		this.intParam1 = intParam1_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, String stringParam1_, String stringParam2_, int intParam1_, int intParam2_) {
		this.stringParam1 = stringParam1_;
		this.stringParam2 = stringParam2_;
		this.intParam1 = intParam1_;
		this.intParam2 = intParam2_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, int intParam1_) {
		this.intParam1 = intParam1_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, int intParam1_, int intParam2_) {
		this.intParam1 = intParam1_;
		this.intParam2 = intParam2_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, int intParam1_, int intParam2_, Object obj_) {
		this.intParam1 = intParam1_;
		this.intParam2 = intParam2_;
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	public MAsyncTask(PhoneEngine app_, int taskId_, int intParam1_, int intParam2_, String stringParam1_, Object obj_) {
		this.intParam1 = intParam1_;
		this.intParam2 = intParam2_;
		this.stringParam1 = stringParam1_;
		this.objectParam = obj_;
		startTask(app_, taskId_);
	} //MAsyncTask constructor

	
	/**
	 * Only raises the flag. Unlike Destroy, it neither wakes a WaitFor caller nor clears engine
	 * state, and a branch blocked inside a call sees the flag only the next time it polls.
	 */
	public void Terminate() {
		try {
			this.terminated = true;
		} catch (Throwable t_) {
		}
	} //Terminate
	
		
	/**
	 * True once the flag is set, the engine is stopping or the thread has ended. An exception
	 * while checking also counts as terminated.
	 */
	public boolean IsTerminated() {
		try {
			if (this.terminated || (this.app != null && this.app.stopping) || !this.isAlive()) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t_) {
			return true;
		}
	} //IsTerminated
	
	
	/**
	 * Final step of run() and of reportAbort, and may also be called from another thread. The flag
	 * is set first and waitLock is then notified, so a caller blocked in WaitFor wakes within its
	 * current 100 ms slice instead of running to its timeout.
	 */
	public void Destroy() {
		try {
			this.terminated = true;

			if (this.waitLock != null) {
				try {
					synchronized(this.waitLock) {
						this.waitLock.notifyAll();
					}
				} catch (Throwable t_) {
				}
			}
			
			// The engine's device list is dropped each time Destroy runs for a GETVIDEODEVICES
			// task.
			if (this.taskId == MATASK_GETVIDEODEVICES && this.app != null) {
				this.app.videoDevices = null;
			}
		} catch (Throwable t_) {
		}
	} //Destroy

	
	/**
	 * Sleeps up to wait_ milliseconds in 100 ms steps and returns true if the full wait passed. It
	 * returns false as soon as the task is terminated, the engine is stopping, a WaitFor caller is
	 * waiting or the thread has ended. A task that someone is waiting on therefore skips its
	 * delays, and branches that gate work on the result, such as SWITCHLINEONDISC and
	 * DELAYEDSTARTUPTASKS, then skip that work. Exceptions, including an interrupted sleep, are
	 * logged and give false.
	 */
	private boolean waitWhileRunning(long wait_) {
		try {
			// Waits of 100 ms or less are a single sleep, checked before and after.
			if (wait_ <= 100) {
				if (this.terminated || (this.app != null && this.app.stopping) || this.waitLock != null || !this.isAlive()) return false;
				Thread.sleep(wait_);
				if (this.terminated || this.app.stopping || this.waitLock != null || !this.isAlive()) return false;
				return true;
			}

			// The cast binds before the division. So 2500 gives 25 steps, and a remainder below
			// 100 ms is dropped: 750 gives 7 steps of about 100 ms each.
			int iterations_ = (int)wait_ / 100;
			
			long startTime_ = PhoneEngine.nowMillis();
			long i1_ = 0;
			while (i1_ < iterations_) {
				if (this.terminated || (this.app != null && this.app.stopping) || this.waitLock != null || !this.isAlive()) return false;
				// If the sleeps have overrun the requested time by the wall clock, the wait ends
				// as a success.
				if ((PhoneEngine.nowMillis() - startTime_) > wait_) return true;
				Thread.sleep(100);
				i1_ += 1;
			}
			
			if (this.terminated || (this.app != null && this.app.stopping) || this.waitLock != null || !this.isAlive()) return false;
			return true;
		} catch (Throwable t_) {
			if (this.app != null) this.app.logThrowable(3, "MAsyncTask Wait", t_);
			return false;
		}
	} //waitWhileRunning
	
	/**
	 * Waits up to 10 seconds and gives up early if the engine is stopping.
	 */
	public boolean WaitFor() {
		return WaitFor(10000L, true);
	} //WaitFor
	
	
	public boolean WaitFor(long wait_) {
		return WaitFor(wait_, true);
	} //WaitFor
		

	/**
	 * Blocks the calling thread until one of these happens: the task thread ends, the task is
	 * terminated, the engine stops (when abortOnAppStop_ is true), or about wait_ milliseconds
	 * pass. It waits on waitLock in 100 ms slices that Destroy can cut short. It returns false at
	 * once when the task has already ended, and true once it has waited at least one slice. So the
	 * result does not tell completion from timeout; IsTerminated or the result fields show which
	 * it was.
	 */
	public boolean WaitFor(long wait_, boolean abortOnAppStop_) {
		boolean ret_ = false;
		boolean localLock_ = false;

		try {
			if (this.terminated) return false;
			if (abortOnAppStop_ && this.app != null && this.app.stopping) return false;
			if (!this.isAlive()) return false;
			
			// Same step count as waitWhileRunning: 10000 ms gives 100 slices of up to 100 ms each.
			int iterations_ = (int)wait_ / 100;
			long toMillis_ = PhoneEngine.nowMillis();
			
			// Creating the monitor also signals the task. While it is non-null, waitWhileRunning
			// and the video start loops stop waiting, so a task being waited on cuts its own
			// delays short.
			if (this.waitLock == null) {
				this.waitLock = new Object();
			}
			localLock_ = true;
			
			long i1_ = 0;
			while (i1_ < iterations_) {
				if (this.terminated) return ret_;
				if (abortOnAppStop_ && this.app != null && this.app.stopping) return ret_;
				if (!this.isAlive()) return ret_;
				if ((PhoneEngine.nowMillis() - toMillis_) > wait_) break;
				// If another WaitFor caller finished first, it has cleared waitLock; this caller
				// then stops waiting instead of synchronizing on null.
				if (this.waitLock == null) break;

				// wait(100) releases the monitor, so Destroy can enter it and call notifyAll.
				// Without a notify, the slice simply times out and the loop checks again.
				synchronized (this.waitLock) {
					ret_ = true;
					this.waitLock.wait(100);
				}
				
				i1_ += 1;
			}

			// The timeout warning is written only when the loop ran out of slices or time while
			// the task was still live and not stopped along with the engine.
			if (this.app != null && this.app.logLevel >= 3) {
				if (i1_ >= iterations_ || (PhoneEngine.nowMillis() - toMillis_) > wait_) {
					if (!this.terminated && !(abortOnAppStop_ && this.app.stopping) && this.isAlive()) {
						this.app.log(3, "EVENT,(warn) thread wait timeout " + PhoneEngine.formatDuration(wait_) + " " + PhoneEngine.formatDuration(iterations_) + " for task: " + this.taskName(this.taskId));
					}
				}
			}
		} catch (Throwable t_) {
			if (this.app != null) 
				this.app.logThrowable(3, "MAsyncTask abrupt termination " + this.taskName(this.taskId), t_);
		}
		
		// Every path that got past the first checks drops the monitor, which lets the task's
		// waitWhileRunning calls delay normally again.
		if (localLock_) this.waitLock = null;
		return ret_;
	} //WaitFor
		
		
	/**
	 * Body of the task thread. It sets the engine's current-task label, classifies the task for
	 * start logging, runs the branch for taskId, logs the outcome and finally calls Destroy so
	 * WaitFor callers wake. Exceptions from a branch are caught and logged, and Destroy still
	 * runs. Branches that leave early with return do so after reportAbort, which logs and calls
	 * Destroy itself.
	 */
	@Override
	public void run() {
		try {
			try {
				if (this.app != null) {
					this.app.setCurrentTask(this.taskName(this.taskId));
	
					// Recorder starts, high-priority binary checks, and geo checks with intParam2
					// 1 are logged as task starts.
					if (this.taskId == MATASK_STARTMEDIA ||
							this.taskId == MATASK_CHCECKFFMPEGBIN_HIGH_PRIORITY ||
							(this.taskId == MATASK_CHECKGEO_COUNTRY && this.intParam2 == 1) ||
							(this.taskId == MATASK_CHECKGEO_GPS && this.intParam2 == 1)) {
						this.app.logTaskStart("MAsyncTask_" + this.taskName(this.taskId));
					} else {					
						// These tasks are recorded quietly; the geo checks land here when
						// intParam2 is 0.
						if (this.taskId == MATASK_SWITCHLINEONDISC ||
								this.taskId == MATASK_STOPBUFFEREDREADER ||
								this.taskId == MATASK_PROCESSDESTROY2 ||
								this.taskId == MATASK_CHECKLICENSE || 
								(this.taskId == MATASK_CHECKGEO_COUNTRY && this.intParam2 == 0) ||
								(this.taskId == MATASK_CHECKGEO_GPS && this.intParam2 == 0) ||
								this.taskId == MATASK_HTTPREQ ||
								this.taskId == MATASK_HTTPREQ_SCURL ||
								this.taskId == MATASK_APIREQ || 
								this.taskId == MATASK_USERLICENSEKEYINPUT ||
								this.taskId == MATASK_TLSCERTDOWNLOAD || 
								this.taskId == MATASK_WRITETEXTFILE || 
								this.taskId == MATASK_CHCECKFFMPEGBIN || 
								this.taskId == MATASK_DNSLOOKUP_G || 
								this.taskId == MATASK_DELAYEDSTARTUPTASKS) {
							this.app.logTaskQuiet("MAsyncTask_" + this.taskName(this.taskId));
						} else {
							// Long-running tasks, such as the API servers, stream readers and
							// process stop tasks, are registered with setTaskSilencer instead. An
							// ffplay start counts here only for the preview kinds (intParam2 5 or
							// more). Any other code gets none of the three calls.
							if ((this.taskId == MATASK_START_FFPLAY && this.intParam2 >= 5) ||
									this.taskId == MATASK_WPAPI_TCPSERVER ||
									this.taskId == MATASK_STOPAUDIOCLIP ||
									this.taskId == MATASK_WPAPI_TLSSERVER ||
									this.taskId == MATASK_WPAPI_TCPCLIENT ||
									this.taskId == MATASK_WPAPI_TCPUDP ||
									this.taskId == MATASK_STOP_FFMPEG ||
									this.taskId == MATASK_STOP_FFMPEG2 ||
									this.taskId == MATASK_STOP_FFPLAY2 ||
									this.taskId == MATASK_FFMPEG_STDOUT ||
									this.taskId == MATASK_FFMPEG_STDERR ||
									this.taskId == MATASK_FFPLAY_STDOUT ||
									this.taskId == MATASK_FFPLAY_STDERR) {
								this.app.setTaskSilencer("MAsyncTask_" + this.taskName(this.taskId));
							}
						}
					}
					
					if (this.app.logLevel >= 5) {
						// For text files the start log leaves out stringParam1 and shows only
						// stringParam2; the finish and abort logs do the same.
						if (this.taskId == MATASK_WRITETEXTFILE) {
							this.app.log(5, "EVENT,async task start " + this.taskName(this.taskId) + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " p2: " + this.stringParam2 + ")");
						} else {						
							this.app.log(5, "EVENT,async task start " + this.taskName(this.taskId) + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " p1: " + this.stringParam1 + " p2: " + this.stringParam2 + ")");
						}
					}
				}
				
				// Restarted here so the reported duration covers the task work, not the thread
				// start-up.
				this.startTime = PhoneEngine.nowMillis();
				// A task terminated before it got this far does nothing and ends through Destroy,
				// skipping the finish log.
				if (this.terminated) {
					this.Destroy();
					return;
				}
				
				switch (this.taskId) {
					// The license check works on stringParam1; its outcome stays in the engine,
					// and result is not set.
					case MATASK_CHECKLICENSE: {
						this.app.checkLicense(this.stringParam1);
					} break; //MATASK_CHECKLICENSE
	
					// intParam1 is an optional delay in milliseconds before initCommon. The init
					// still runs when the delay is cut short, because the return value is ignored.
					case MATASK_COMMONINIT2: {
						if (this.intParam1 > 0) waitWhileRunning((long)this.intParam1);
						if (this.app != null) this.app.initCommon();							
					} break;
	
					case MATASK_CHECKGEO_COUNTRY: {
						this.app.checkGeoCountry(this.intParam1);
					} break; //MATASK_CHECKGEO_COUNTRY
						
					// Runs the request built from stringParam1 and stringParam2 and turns an empty
					// reply into an error text. The reply is sent back on the API channel with
					// code 240, with the request echoed after it.
					case MATASK_HTTPREQ: {
						String ret_ = this.app.httpRequest(this.stringParam1, this.stringParam2);
						if (ret_.length() <= 0) {ret_ = "ERROR: no answers";}
						this.resultText = ret_;

						this.app.sendApiReply("ANSWER,RESULT:" + ret_ + ", REQUEST:" + this.stringParam1 + ",EOFANSWER", 240);
						if (this.app.logLevel >= 5) this.app.log(5, "EVENT,http async api req answer is " + ret_);
					} break; //MATASK_HTTPREQ

					// Same request as MATASK_HTTPREQ, but no API reply is sent; the answer only
					// reaches resultText and the log.
					case MATASK_HTTPREQ_SCURL: {
						String ret_ = this.app.httpRequest(this.stringParam1, this.stringParam2);
						if (ret_.length() <= 0) {ret_ = "ERROR: no answers";}
						this.resultText = ret_;
						
						if (this.app.logLevel >= 5) this.app.log(5, "EVENT,http scurl api req answer is " + ret_);
					} break; //MATASK_HTTPREQ_SCURL

					
					// Sends stringParam1 as an API request. An empty reply becomes noneexists
					// before it is forwarded with code 241 and compared against the contact lists.
					case MATASK_APIREQ: {
						String ret_ = this.app.apiRequest(this.stringParam1);
						if (ret_.length() <= 0) {ret_ = "noneexists";}
						
						// The full answer is sent here and passed to handleContactListExists. Only
						// the copy kept in resultText and logged is cut to 100 characters.
						this.app.sendApiReply("SERVERCONTACTS," + ret_, 241);
						String fullAnswer_ = ret_;
						
						// Truncate long answer
						if (ret_.length() > 100) ret_ = ret_.substring(0, 100);
						// Example: a 250-character reply is sent and compared in full, while
						// resultText and the log get its first 100 characters.
						this.resultText = ret_;
						if (this.app.logLevel >= 5) this.app.log(5, "EVENT,api req answer is " + ret_);

						this.handleContactListExists(fullAnswer_);
					} break; //MATASK_APIREQ
					
					case MATASK_USERLICENSEKEYINPUT: {
						this.app.showLicenseInput(this.stringParam1);
					} break; //MATASK_USERLICENSEKEYINPUT

					// SRV lookup for stringParam1. stringParam2 equal to 'forced' sets the forced
					// flag, and intParam1 is passed to srvLookup. An empty host only logs and
					// leaves the pending counter alone.
					case MATASK_DNSLOOKUP_SRV: {
						if (this.stringParam1 == null || this.stringParam1.length() <= 0) {
							this.app.log(5, "EVENT,async task no dns lookup parameter a");
							break;
						}
						
						// Counts lookups in flight. The count is lowered at the end but never
						// below zero, so a poller sees 0 once all lookups have finished.
						this.app.dnsSrvPending += 1;
						boolean mForced = false;
						if (this.stringParam2.equals("forced")) mForced = true;
						
						// Marks this lookup in dnsHistory as s+<thread id>+<host>;. The thread id
						// keeps parallel lookups of one host apart, and replaceToken removes the
						// entry after the result is published.
						String currA_ = "s+" + PhoneEngine.formatDuration(Thread.currentThread().getId()) + "+" + this.stringParam1 + ";";
						if (!this.app.dnsHistory.contains(";" + currA_)) this.app.dnsHistory += currA_;
						
						String ret_ = this.app.srvLookup(this.stringParam1, mForced, this.intParam1);
						// A null or empty answer is published as '-' rather than as an empty
						// string.
						if (ret_ == null || ret_.length() <= 0) ret_ = "-";
						this.resultText = ret_;
						
						// Logged only at level 5 or more, and for one fixed host name only from
						// level 7.
						if (this.app.logLevel >= 5 && (this.app.logLevel >= 7 || !this.stringParam1.equalsIgnoreCase("monitor.vendor.example"))) this.app.log(5, "EVENT,async task dns srv finished for " + this.stringParam1 + ": " + ret_);
						if (this.app.dnsSrvPending > 0) this.app.dnsSrvPending -= 1;
						// The result is exposed through lastSrvHost, lastSrvResult and srvDone =
						// 1, which other code can poll; a later lookup overwrites all three.
						this.app.lastSrvHost = this.stringParam1;
						this.app.lastSrvResult = ret_;
						this.app.srvDone = 1;
						this.app.dnsHistory = this.app.replaceToken(this.app.dnsHistory, currA_, "");
					} break; //MATASK_DNSLOOKUP_SRV

					// A-record form of the SRV branch. It has its own counter aPending, its own
					// result fields lastAHost, lastAResult and aDone, and history entries prefixed
					// a+.
					case MATASK_DNSLOOKUP_A: {
						if (this.stringParam1 == null || this.stringParam1.length() <= 0) {
							this.app.log(5, "EVENT,async task no dns lookup parameter a");
							break;
						}
						
						this.app.aPending += 1;
						boolean mForced = false;
						if (this.stringParam2.equals("forced")) mForced = true;

						String currA_ = "a+" + PhoneEngine.formatDuration(Thread.currentThread().getId()) + "+" + this.stringParam1 + ";";
						if (!this.app.dnsHistory.contains(";" + currA_)) this.app.dnsHistory += currA_;
						
						// useAlt picks lookupA over lookupAPlain; both get the host, the forced
						// flag and intParam1.
						String ret_ = this.app.useAlt != 0 ? this.app.lookupA(this.stringParam1, mForced, this.intParam1) : this.app.lookupAPlain(this.stringParam1, mForced, this.intParam1);
						if (ret_ == null || ret_.length() <= 0) ret_ = "-";
						this.resultText = ret_;
						
						if (this.app.logLevel >= 5 && (this.app.logLevel >= 7 || !this.stringParam1.equalsIgnoreCase("monitor.vendor.example"))) this.app.log(5, "EVENT,async task dns a finished for " + this.stringParam1 + ": " + ret_);
						if (this.app.aPending > 0) this.app.aPending -= 1;
						this.app.lastAHost = this.stringParam1;
						this.app.lastAResult = ret_;
						this.app.aDone = 1;
						this.app.dnsHistory = this.app.replaceToken(this.app.dnsHistory, currA_, "");
					} break; //MATASK_DNSLOOKUP_A

					// Resolves stringParam1 with the mode parsed from stringParam2 and compares
					// the answer with the earlier one from resolveText. When a server the engine
					// uses has a new address, the engine is switched to it and may restart its SIP
					// stack.
					case MATASK_DNSLOOKUP_G: {
						if (this.stringParam1 == null || this.stringParam1.length() <= 0) {
							this.app.log(5, "EVENT,async task no dns lookup parameter g");
							break;
						}
						
						// Earlier answer, captured before the lookup so it can be compared with
						// the new one.
						String oldParam2_ = this.app.resolveText(this.stringParam1);
						String ret_ = this.app.lookupAddress(this.stringParam1, this.intParam1, PhoneEngine.parseMode(this.stringParam2), true);
						if (ret_ != null) {
							this.resultText = ret_;
						}
						
						// The host is removed from the comma-framed checkedHosts list whatever the
						// answer is; a null answer leaves resultText unchanged.
						this.app.checkedHosts = this.app.replaceToken(this.app.checkedHosts, "," + this.stringParam1 + ",", ",");
						// An answer longer than one character that passes isValidAddress appends
						// the host to failedHosts. Only such an answer can lead to a server
						// change.
						if (ret_ != null && ret_.length() > 1 && this.app.isValidAddress(ret_)) {
							this.app.failedHosts += this.stringParam1 + ","; 
							// A change is acted on only when there was an earlier answer, the new
							// one differs, hasServerChanged agrees, and the engine is running with
							// a main thread.
							if (oldParam2_ != null && oldParam2_.length() > 0 && !oldParam2_.equals(ret_) && this.app.hasServerChanged(this.stringParam1) && !this.app.quitting && !this.app.stopping && this.app.mainThread != null) {
								if (this.app.logLevel >= 2) this.app.log(2, "EVENT,server address changed for " + this.stringParam1 + " from " + oldParam2_ + " to " + ret_);
								
								this.app.changeServer(this.stringParam1, ret_, "", -1, -1);

								// restartCount_ and restartElapsed_ keep their values from before
								// this change, for the backoff test below. With no earlier
								// restart, the elapsed time is taken as 9999999 ms, which passes
								// the backoff for any count up to 5.
								long restartCount_ = this.app.restartCount;
								long restartElapsed_ = 9999999L;
								if (this.app.restartTime != 0) restartElapsed_ = PhoneEngine.nowMillis() - this.app.restartTime;
								this.app.restartCount += 1;
								this.app.restartTime = PhoneEngine.nowMillis();
								// The engine is told about the change (progress 42, resetFlag 1,
								// uiState 6) whether or not a restart follows.
								this.app.setProgress(42);
								PhoneEngine.resetFlag = 1;
								this.app.uiState = 6;
								
								// A restart is considered only at retryLevel 2 or more, when the
								// engine is not busy and no SIP reply came in the last 4 seconds.
								// A negative difference, as after the clock steps back, also
								// counts as no recent reply.
								if (this.app.retryLevel >= 2 && !this.app.isBusy() && ((this.app.lastSipReply == 0) || ((PhoneEngine.nowMillis() - this.app.lastSipReply) >= 4000) || ((PhoneEngine.nowMillis() - this.app.lastSipReply) < 0))) {
									if (this.app.needRestart || this.app.waitForStop) {
										if (this.app.waitForStop) {
											// Waits up to 100 × 100 ms = 10 s for waitForStop to
											// clear; the checks below decide on the state after
											// that wait.
											for (int iter_ = 0; iter_ < 100; iter_++) {
												if (!this.app.waitForStop || this.terminated || this.app.stopping || !this.isAlive()) break;
												Thread.sleep(100);
											}
										}
										
										// These breaks leave the whole switch case, so any one of
										// them cancels the restart.
										if ((this.app.lastSipReply != 0 && (PhoneEngine.nowMillis() - this.app.lastSipReply) < 4000 && (PhoneEngine.nowMillis() - this.app.lastSipReply) >= 0)) break;
										if (this.terminated || !this.isAlive() || this.app.quitting || this.app.stopping || this.app.mainThread == null) break;
										if (!this.app.sipReady) break;
										if (this.app.isBusy()) break;
										
										// Back off restarts with the cube of the restart count
										if (restartCount_ >= 1 && (restartElapsed_ <= ((60L * 1000L) * (restartCount_ * restartCount_ * restartCount_)))) break;
										
										// Reached only past the cubic backoff: a restart is
										// blocked while the time since the last one is at most 60
										// s × count³. Example: with restartCount_ 2 the limit is 8
										// minutes, so a change 5 minutes after the previous
										// restart does not restart. With a count of 0 there is no
										// limit.
										if (this.app.logLevel >= 2) this.app.log(2, "EVENT,restart sipstack on server address change");
										this.app.mainThread.ReInit(true, 1);
									}
								}
							}
						}
					} break; //MATASK_DNSLOOKUP_G

					// Releases the InstanceHolder in objectParam, passing both int parameters; a
					// null holder is skipped and objectParam ends up null either way.
					case MATASK_API_Stop: {
						InstanceHolder instanceHolder_ = (InstanceHolder)this.objectParam;
						
						if (instanceHolder_ != null) {
							this.objectParam = null;
							this.app.releaseInstance(instanceHolder_, this.intParam1, this.intParam2);
						} //if
						this.objectParam = null;
					} break; //MATASK_API_Stop

					// Unlike API_Stop, finishInstance is called even when objectParam is null.
					case MATASK_API_Exit: {
						InstanceHolder instanceHolder_ = (InstanceHolder)this.objectParam;
						this.objectParam = null;
						this.app.finishInstance(instanceHolder_);
					} break; //MATASK_API_Exit

					// Fetches the local address through the engine and stores it in localAddr ('-'
					// when empty). localAddrPending stays raised while the fetch runs.
					case MATASK_LOCALIPFROMGOOGLE: {
						this.app.localAddrPending += 1;
						String ret_ = this.app.fetchLocalAddr();
						if (ret_ == null || ret_.length() <= 0) ret_ = "-";
						this.resultText = ret_;
						this.app.log(6, "EVENT,async task local addr from google: " + ret_);
						this.app.localAddr = ret_;
						this.app.localAddrPending -= 1;
					} break; //MATASK_LOCALIPFROMGOOGLE

					// Opens a TCP socket to stringParam1 on port intParam1 and hands it to the
					// engine. stringParam2 picks the local interface: 'local', 'bind' for the
					// configured bind address, a literal address, or empty for none. intParam2 is
					// the local port, and a negative value counts as 0.
					case MATASK_TCP_CONNECT: {
						String tcpRemote_ = this.stringParam1;
						int tcpPort_ = this.intParam1;
						String ifaceAddress_ = this.stringParam2;
						int localPort_ = this.intParam2;
						if (localPort_ < 0) localPort_ = 0;
						
						InetAddress ifaceAddr_ = null;
						boolean bound_ = false;
						
						// A failed resolve leaves bound_ false, so the connect then goes without
						// interface binding unless a local port was asked for.
						if (ifaceAddress_.length() > 0) {
							try {
								if (ifaceAddress_.equals("local")) {
									ifaceAddr_ = this.app.localAddress();
								} else if (ifaceAddress_.equals("bind")) {
									ifaceAddr_ = this.app.resolveAddress(this.app.bindAddress);
								} else {
									ifaceAddr_ = this.app.resolveAddress(ifaceAddress_);
								}
								
								if (ifaceAddr_ != null) bound_ = true;
							} catch (Throwable t_) {
							}
						} else {
							// With no interface asked for, the wildcard address of an unbound
							// InetSocketAddress is used; it matters only when a local port is set.
							try {
								InetSocketAddress sockAddr_ = new InetSocketAddress(0);
								ifaceAddr_ = sockAddr_.getAddress();
							} catch (Throwable t_) {
							}
						}
						
						Socket socket_ = null;
						try {
							// Example: stringParam2 empty and intParam2 5070 binds the wildcard
							// address on port 5070. Empty and 0 let the system choose both address
							// and port.
							if (localPort_ <= 0 && !bound_) {
								// Auto-assign local port --> no interface binding
								socket_ = new Socket(tcpRemote_, tcpPort_);
							} else {
								// Use specific local port or address
								socket_ = new Socket(tcpRemote_, tcpPort_, ifaceAddr_, localPort_);
							}
						} catch (Throwable t_) {
						}
						
						// on local port bind failed fallback to auto bind
						if (socket_ == null && (localPort_ > 0 || bound_)) {
							// Second try without binding after a failed bound attempt. When the
							// first attempt was already unbound, no retry is made and socket_
							// stays null with result 0.
							try {
								socket_ = new Socket(tcpRemote_, tcpPort_);
							} catch (Throwable t_) {
							}
						}
						
						// The connect happens inside the Socket constructor, so this branch blocks
						// until it succeeds or fails. Success publishes the socket and its target
						// address on the engine and sets result 1.
						if (socket_ != null) {
							this.app.tcpSocket = socket_;
							this.app.tcpRemote = this.app.buildTargetAddress(tcpRemote_, tcpPort_);
							
							this.result = 1;
							if (this.app.logLevel >= 5) this.app.log(5, "EVENT,tcp async connected to " + this.app.tcpRemote + " from " + PhoneEngine.formatIndex(localPort_));
						}
					} break; //MATASK_TCP_CONNECT

					case MATASK_PLAYTONE: {
						this.app.playTone(this.intParam1, this.intParam2);
					} break; //MATASK_PLAYTONE
					
					case MATASK_PLAYBEEP: {
						this.app.playBeep(this.intParam1);
					} break; //MATASK_PLAYBEEP
					
					// Closes the audio line on this task's thread; ringOn goes through to
					// CloseLineInner.
					case MATASK_AUDICLOSE_PLAYER: {
						AudioPlayer pl_ = (AudioPlayer)this.objectParam;
						this.objectParam = null;
						if (pl_ != null) {
							pl_.CloseLineInner(ringOn);
						} //if
					} break; //MATASK_AUDICLOSE_PLAYER

					case MATASK_AUDICLOSE_RECORDER: {
						AudioRecorder rc_ = (AudioRecorder)this.objectParam;
						this.objectParam = null;
						if (rc_ != null) {
							rc_.CloseLineInner(ringOn);
						} //if
					} break; //MATASK_AUDICLOSE_RECORDER
					
					case MATASK_SWITCHLINEONDISC: {
						// Wait before checking for an existing line
						if (!this.waitWhileRunning(1000)) break;
						// After a one-second pause (the work is skipped if the pause is cut
						// short), this looks for a call to move to. It does nothing if a line
						// check ran in the last 6 s or a line switch in the last 1 s; negative
						// differences do not count as recent.
						if (this.app.mainThread == null) break;
						if (this.app.lastLineCheck != 0 && ((PhoneEngine.nowMillis() - this.app.lastLineCheck) < 6000) && ((PhoneEngine.nowMillis() - this.app.lastLineCheck) >= 0)) break;
						if (this.app.lastLineSwitch != 0 && ((PhoneEngine.nowMillis() - this.app.lastLineSwitch) < 1000) && ((PhoneEngine.nowMillis() - this.app.lastLineSwitch) >= 0)) break;
						
						Endpoint activeEp_ = null;
						int activeLine_ = this.app.mainWindow.activeLine;
						if (activeLine_ > 0) activeEp_ = this.app.mainThread.GetLineEpEx(activeLine_, true);
						// An endpoint counts as in a call only with callState2 from 7 to 14;
						// outside that range the active line is treated as free.
						if (activeEp_ != null && (activeEp_.callState2 < 7 || activeEp_.callState2 >= 15)) activeEp_ = null;
						
						// The candidate is the held line's endpoint if it is in a call, otherwise
						// any in-call endpoint from GetEpInCall. A switch happens only when its
						// line differs from the active one, and heldLine is then reset to -1.
						if (activeEp_ == null) {
							Endpoint holdEp_ = null;
							int heldLine_ = this.app.mainWindow.heldLine;
							if (heldLine_ > 0) holdEp_ = this.app.mainThread.GetLineEpEx(heldLine_, true);
							if (holdEp_ != null && (holdEp_.callState2 < 7 || holdEp_.callState2 >= 15)) holdEp_ = null;
							if (holdEp_ == null) holdEp_ = this.app.mainThread.GetEpInCall(false);
							
							if (holdEp_ != null && holdEp_.lineId > 0) {
								if (holdEp_.lineId != activeLine_) {
									int newLine_ = holdEp_.lineId;
									
									if (this.app.logLevel >= 5) this.app.log(5, "EVENT,auto line switch after disc from " + PhoneEngine.formatIndex(activeLine_) + " to " + PhoneEngine.formatIndex(newLine_) + " (" + PhoneEngine.formatIndex(heldLine_) + ")");
									
									this.app.switchLine(newLine_, 395, true);
									this.app.mainWindow.heldLine = -1;
								}
							}
						}
					} break;
					
					// Marks this task as the engine's current task during saveFile, then removes
					// ,<stringParam2>, from taskLog. The edit holds the engine's monitor, so other
					// code changing taskLog must lock the same object to keep updates from being
					// lost.
					case MATASK_WRITETEXTFILE: {
						this.app.currentTask = this;
						this.app.saveFile(this.stringParam1, this.stringParam2, ringOn);
						synchronized (this.app) {
							this.app.taskLog = this.app.replaceToken(this.app.taskLog, "," + this.stringParam2 + ",", "");
						}
						this.app.currentTask = null;
					} break; //MATASK_WRITETEXTFILE

					// Binary counterpart: data, intParam1 and stringParam1 go to saveFile, and the
					// taskLog token is built from stringParam1.
					case MATASK_WRITEBINARYFILE: {
						this.app.currentTask = this;
						this.app.saveFile(data, this.intParam1, this.stringParam1);
						synchronized (this.app) {
							this.app.taskLog = this.app.replaceToken(this.app.taskLog, "," + this.stringParam1 + ",", "");
						}
						this.app.currentTask = null;
					} break; //MATASK_WRITEBINARYFILE

					// Starts media on the Endpoint in objectParam with intParam1 and stringParam1.
					// result holds startMedia's return value and stays 0 when no endpoint was
					// given.
					case MATASK_STARTMEDIA: {
						Endpoint ep_ = (Endpoint)this.objectParam;
						this.objectParam = null;
						if (ep_ != null) {
							this.app.logTaskStart("startmedia");
							this.result = ep_.startMedia(this.intParam1, this.stringParam1);
						} //if
					} break; //MATASK_STARTMEDIA

					// Starts or stops ringing according to ringOn. A start request is turned into
					// a stop when the engine's ringEnabled is true.
					case MATASK_PLAYRINGTONE: {
						if (ringOn && this.app.ringEnabled) ringOn = false;
						
						// ringState is published before setRinging, so a stop running at the same
						// time can overwrite it.
						if (ringOn) {
							ringState = 1;
						} else {
							ringState = 0;
						}
						
						boolean outgoing_ = false;
						// stringParam2 'outgoingcall', in any case, marks an outgoing call;
						// intParam1 goes through to setRinging.
						if (this.stringParam2.length() > 0 && this.stringParam2.equalsIgnoreCase("outgoingcall")) outgoing_ = true;
						
						if (this.app.mainWindow != null) {
							this.app.mainWindow.setRinging(ringOn, this.intParam1, outgoing_);
							
							// Example: a start sets ringState to 1 and is still inside setRinging
							// when a stop task sets 0 and runs setRinging(false). When the start
							// returns, it sees 0 and calls setRinging(false) again, so ringing
							// does not stay on. It then resets ringState to -1.
							if (ringOn) {
								if (ringState == 0) {
									if (this.app.logLevel >= 5) this.app.log(5, "EVENT,ring stopped while start finished. Stopping again");
									this.app.mainWindow.setRinging(false, this.intParam1, outgoing_);
								}
								
								ringState = -1;
							}
						}
					} break; //MATASK_PLAYRINGTONE
					
					// Reports a fixed 999 without querying anything.
					case MATASK_GETAUDIOCFG: {
						this.result = 999;
					} break; //MATASK_GETAUDIOCFG

					// result 1 means a ring file is configured.
					case MATASK_REFRESHMIXERS: {
						if (this.app.getRingFile().length() > 0) {
							result = 1;
						}
					} break; //MATASK_REFRESHMIXERS

					case MATASK_LICERRDISPLAY: {
						this.app.displayLicenseError();
					} break; //MATASK_LICERRDISPLAY

					// The API server, client and UDP loops run on this task's thread. runServer
					// gets 2 for the TCP code and 4 for the TLS code.
					case MATASK_WPAPI_TCPSERVER: {
						this.app.mainWindow.wpApi.runServer(2);
					} break; //MATASK_WPAPI_TCPSERVER
					
					case MATASK_WPAPI_TLSSERVER: {
						this.app.mainWindow.wpApi.runServer(4);
					} break; //MATASK_WPAPI_TLSSERVER
					
					case MATASK_WPAPI_TCPCLIENT: {
						this.app.mainWindow.wpApi.runClient();
					} break; //MATASK_WPAPI_TCPCLIENT
					
					case MATASK_WPAPI_TCPUDP: {
						this.app.mainWindow.wpApi.runUdp();
					} break; //MATASK_WPAPI_TCPUDP

					// The handler receives this task along with the line in intParam1 and the
					// accepted Socket from objectParam.
					case MATASK_WPAPI_SRVTCPCLIENT: {
						this.app.mainWindow.wpApi.handleClient(this, this.intParam1, (Socket)this.objectParam);
						this.objectParam = null;
					} break; //MATASK_WPAPI_SRVTCPCLIENT

					case MATASK_TLSCERTDOWNLOAD: {
						this.app.downloadTlsCert(false);
					} break; //MATASK_TLSCERTDOWNLOAD
					
					// result takes the value of getLicenseMode.
					case MATASK_GETMIXERINFO: {
						this.result = this.app.getLicenseMode();
					} break; //MATASK_GETMIXERINFO

					// Stops an AudioClipPlayer in two phases. The first call (intParam1 not 5)
					// records the clip in activeClip, starts a second task with intParam1 5, then
					// calls stop(), which clears activeClip when it returns. The second task waits
					// 3 s. If activeClip still holds the same clip, the first stop has not
					// returned, so the second task clears activeClip and calls stop() itself.
					case MATASK_STOPAUDIOCLIP: {
						if (this.intParam1 == 5) {
							// A shortened wait, no clip, or a different clip in activeClip ends
							// the second task without touching the clip.
							if (!waitWhileRunning(3000) || this.objectParam == null || this.app.activeClip == null || this.app.activeClip != this.objectParam) break;
							this.app.activeClip = null;
						}
						
						if (this.objectParam != null) {
							try {
								AudioClipPlayer player_ = (AudioClipPlayer)this.objectParam;
								if (player_ != null) {
									if (this.intParam1 != 5) {
										this.app.activeClip = this.objectParam;
										new MAsyncTask(this.app, MATASK_STOPAUDIOCLIP, this.objectParam, 5);
									}
									
									player_.stop();
									this.app.activeClip = null;
								}
							} catch (Throwable t_) {
								// On an exception, activeClip is cleared only if it still refers
								// to this clip, so a newer clip's entry survives.
								if (this.objectParam == this.app.activeClip) this.app.activeClip = null;
							}
							
							this.objectParam = null;
						} //if
					} break; //MATASK_STOPAUDIOCLIP
					
					// Probes the video tool binaries; the first probeVideoDevices flag is true
					// only when intParam1 is 0 or less. When the engine has an ffmpegLock, the
					// probe runs inside it, which keeps these tasks and the start-up precheck from
					// probing at the same time.
					case MATASK_CHCECKFFMPEGBIN:
					case MATASK_CHCECKFFMPEGBIN_HIGH_PRIORITY: {
						if (this.app.ffmpegLock != null) {
							synchronized(this.app.ffmpegLock) {
								if (this.intParam1 > 0) {
									this.app.probeVideoDevices(false, false);
								} else {
									this.app.probeVideoDevices(true, false);
								}
							}
							break;
						}
						
						if (this.intParam1 > 0) {
							this.app.probeVideoDevices(false, false);
						} else {
							this.app.probeVideoDevices(true, false);
						}
					} break; //MATASK_CHCECKFFMPEGBIN

					case MATASK_GETVIDEODEVICES: {
						this.app.probeVideoDevicesList();
					} break; //MATASK_GETVIDEODEVICES
	
					// Load test: places ten calls to one fixed target 300 ms apart, waits 12 s,
					// then issues three hang-ups 100 ms apart.
					case MATASK_TEST: {						
						for (int i1_ = 0; i1_ < 10; i1_++) {
							this.app.log(3, "EVENT, starting call " + PhoneEngine.formatInt(i1_));
							this.app.mainWindow.API_Call(-1, "testivr3");
							
							Thread.sleep(300);
						}

						Thread.sleep(12000);
						for (int i1_ = 0; i1_ < 3; i1_++) {
							this.app.mainWindow.API_Hangup(-2);
							
							Thread.sleep(100);
						}
					} break; //MATASK_TEST

					case MATASK_MAINLOGICPREINIT: {
						if (this.app.mainThread != null) this.app.mainThread.PreInit();
					} break; //MATASK_MAINLOGICPREINIT
	
					// Stops the Process in objectParam without the force flag.
					case MATASK_PROCESSDESTROY: {
						Process proc_ = (Process)this.objectParam;
						this.objectParam = null;
						if (proc_ != null) {
							this.app.stopProcess(proc_, false);
						}						
					} break; //MATASK_PROCESSDESTROY

					// Delayed forced stop for a process that is still running and is not already
					// the engine's pendingKill. It waits 5 s (less if cut short); if the process
					// still runs, it kills processes named in stringParam1 and stringParam2 and
					// then stops the process with force.
					case MATASK_PROCESSDESTROY2: {
						Process proc_ = (Process)this.objectParam;
						this.objectParam = null;
						if (proc_ != null) {
							try {
								if (proc_ != null && (this.app.pendingKill != proc_) && this.app.isRunning(proc_)) {
									waitWhileRunning(5000);
									if (proc_ != null && (this.app.pendingKill != proc_) && this.app.isRunning(proc_)) {
										if (this.app.logLevel >= 9) this.app.log(9, "EVENT,force terminate process " + this.stringParam1);
											
										if (this.stringParam1.length() > 0) this.app.killProcessByName(this.stringParam1);
										if (this.stringParam2.length() > 0) this.app.killProcessByName(this.stringParam2);
										this.app.stopProcess(proc_, true);
									}
								}
							} catch (Throwable t_) {
							}
							
							// The pendingKill mark is released only when it refers to this
							// process.
							if (this.app.pendingKill == proc_) this.app.pendingKill = null;
						} //if
					} break; //MATASK_PROCESSDESTROY2

					case MATASK_START_FFMPEG: {
						startFfmpegVideo();
					} break; //MATASK_START_FFMPEG
					
					case MATASK_START_FFPLAY: {
						startFfplayVideo();
					} break; //MATASK_START_FFPLAY					
	
					// Stops the ffmpeg recorder of the video session. The recorder state is set to
					// 3 as the stop begins, 4 while quit keys are sent and 6 when stopped; a state
					// of 6 or more means an earlier stop finished, and the task aborts. A backup
					// MATASK_STOP_FFMPEG2 task is started before the keys are written, so the
					// process is still stopped if ffmpeg ignores them.
					case MATASK_STOP_FFMPEG: {
						// The returned session is dropped; the call only makes the first lookup
						// use code 123.
						this.getVideoSessionFor(123);
						if (this.getVideoSession().getVideoState().state >= 6) {
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,(warn) video recording already stopped: " + VideoInterface.stateName(this.getVideoSession().getVideoState().state));
							reportAbort();
							return;
						}
						
						if (this.getVideoSession().getVideoState().state < 3) this.getVideoSession().getVideoState().state = 3;
						String tasklog_ = "VIDEO,STOP,";
						
						int recordType_ = this.getVideoSession().recordType;
						// Record types other than 3 and 4 are reported as 3. The VIDEO,STOP line
						// also carries the line from intParam1 and the launchTag, and goes out
						// with code 244.
						if (recordType_ != 3 && recordType_ != 4) recordType_ = 3;
						
						tasklog_ += PhoneEngine.formatInt(recordType_) + ",";
						tasklog_ += PhoneEngine.formatInt(this.intParam1) + ",";
						tasklog_ += this.getVideoSession().launchTag + ",";
						this.app.sendApiReply(tasklog_, 244);

						Process proc_ = this.getVideoSession().getVideoState().proc;
						// With videoHandling 3, no local process is managed: the state goes
						// straight to 6 and finishStop runs.
						if (this.app.videoHandling == 3) {
							this.getVideoSession().getVideoState().state = 6;
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,video recording stop on line: " + PhoneEngine.formatNumber(this.intParam1));
							this.getVideoSession().finishStop();
							break;
						}

						if (this.app.logLevel >= 5 && this.getVideoSession().getVideoState().proc != null) this.getVideoSession().log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneEngine.formatNumber(this.intParam1));
						// Only a running process gets the quit keys; the reader and process
						// cleanup below runs either way.
						if (this.app.isRunning(this.getVideoSession().getVideoState().proc)) {
							boolean okReply_ = false;
							
							try {
								if (this.getVideoSession().getVideoState().state == 3) this.getVideoSession().getVideoState().state = 4;

								new MAsyncTask(this.app, MATASK_STOP_FFMPEG2, this.objectParam);
								
								// Writes q, then Esc and Ctrl-C, to the process's standard input,
								// flushing after each. okReply_ records that the first write went
								// through.
								Writer writer_ = new BufferedWriter(new OutputStreamWriter(this.getVideoSession().getVideoState().proc.getOutputStream()));
								writer_.write("q");
								okReply_ = true;
								if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,video recording quite on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2));
								writer_.flush();

								// Esc and Ctrl-C
								writer_.write(0x1b);
								writer_.flush();
								writer_.write(0x3);
								writer_.flush();
								
								writer_.close();

								// If ffmpeg has already exited, the process reference is dropped
								// and the stop finishes here; otherwise the later steps and the
								// backup task handle it.
								if (!this.app.isRunning(this.getVideoSession().getVideoState().proc)) {
									this.getVideoSession().getVideoState().proc = null;
									this.getVideoSession().hasPrimaryCache();
									this.getVideoSession().getVideoState().state = 6;
									this.getVideoSession().finishStop();
								}
							} catch (Throwable t_) {
							}

							// If even the first write failed, state 4 is turned back into 3, which
							// also skips the grace wait below.
							if (!okReply_ && this.getVideoSession().getVideoState().state == 4) this.getVideoSession().getVideoState().state = 3;
						} //if
						
						// The readers are detached from the session and closed on separate
						// MATASK_STOPBUFFEREDREADER tasks, so this task does not wait on the
						// close.
						BufferedReader readerA_ = this.getVideoSession().getVideoState().stdout;
						this.getVideoSession().getVideoState().stdout = null;
						if (readerA_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerA_);
						
						BufferedReader readerB_ = this.getVideoSession().getVideoState().stderr;
						this.getVideoSession().getVideoState().stderr = null;
						if (readerB_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerB_);
						
						// proc_ is the process captured before the quit keys were sent. While the
						// state is still 4, the task waits up to 2 s for a clean exit. It then
						// force-stops proc_ with stopArgsA and the cached primary path if the
						// session still holds a process.
						if (proc_ != null) {
							try {
								if (this.getVideoSession().getVideoState().state == 4) waitWhileRunning(2000);
								if (this.getVideoSession().getVideoState().proc != null) {
									this.app.stopProcess(proc_, this.app.stopArgsA, this.getVideoSession().cachedPrimaryPath);
									if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,ffmpeg video recording stopped");
								}
							} catch (Throwable t_) {
							}
						} //if
					} break; //MATASK_STOP_FFMPEG

					// Backup stop started by MATASK_STOP_FFMPEG. It gives ffmpeg 0.7 s (skipped in
					// state 5) plus 1.2 s more while the state is still 4. It then takes the
					// process and readers off the session and stops whatever is still running.
					case MATASK_STOP_FFMPEG2: {
						this.getVideoSessionFor(124);
						if (this.app.logLevel >= 5 && this.getVideoSession().getVideoState().proc != null) this.getVideoSession().log(5, "EVENT,ffmpeg video recording stop2");
							
						if (this.getVideoSession().getVideoState().state != 5) {
							waitWhileRunning(700);
						}
						
						if (this.getVideoSession().getVideoState().state == 4) waitWhileRunning(1200);
						BufferedReader readerA_ = this.getVideoSession().getVideoState().stdout;
						this.getVideoSession().getVideoState().stdout = null;
						
						BufferedReader readerB_ = this.getVideoSession().getVideoState().stderr;
						this.getVideoSession().getVideoState().stderr = null;
						
						// Clearing proc on the session lets the checks below see the recorder as
						// gone. If this happens before the main stop task checks, that task skips
						// its own stopProcess.
						Process proc_ = this.getVideoSession().getVideoState().proc;
						this.getVideoSession().getVideoState().proc = null;
						
						if (proc_ != null && this.app.isRunning(proc_)) {
							try {
								if (this.getVideoSession().getVideoState().state == 4) waitWhileRunning(1200);
								this.app.stopProcess(proc_, this.app.stopArgsA, this.getVideoSession().cachedPrimaryPath);
								if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,ffmpeg video recording stopped2");
							} catch (Throwable t_) {
							}
						} //if

						if (readerA_ != null) { new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerA_); readerA_ = null; }
						if (readerB_ != null) { new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerB_); }
						
						// When no recorder process is left, one more second is given (unless the
						// state is 5). Leftover processes named ffmpeg, or named by the cached
						// primary path, are then killed if needsKill reports them.
						if (this.getVideoSession().getVideoState().proc == null) {
							if (this.getVideoSession().getVideoState().state != 5) {
								waitWhileRunning(1000);
							}
	
							if (this.getVideoSession().getVideoState().proc == null) {
								if (this.app.needsKill("ffmpeg")) {
									this.app.killProcessByName("ffmpeg");
								}
								
								if (this.app.needsKill(this.getVideoSession().cachedPrimaryPath)) {
									this.app.killProcessByName(this.getVideoSession().cachedPrimaryPath);
								}
							}
						} //if
						
						// The session ends in state 6 with finishStop, whatever happened above.
						this.getVideoSession().hasPrimaryCache();
						this.getVideoSession().getVideoState().state = 6;
						this.getVideoSession().finishStop();
					} break; //MATASK_STOP_FFMPEG2

					// Closes the BufferedReader in objectParam and ignores close errors; the stop
					// and reader paths start this task so the close runs on its own thread.
					case MATASK_STOPBUFFEREDREADER: {
						if (this.objectParam != null) {
							try {
								((BufferedReader)this.objectParam).close();
							} catch (Throwable t_) {
							}
							this.objectParam = null;
						} //if
					} break; //MATASK_STOPBUFFEREDREADER
					
					// Stops an ffplay window. intParam2 picks the kind: 5 is the direct preview
					// and 6 the stream preview, both kept on the engine, and anything else is 2,
					// the remote playback kept on the session. The flow mirrors
					// MATASK_STOP_FFMPEG, with states 3, 4 and 6, a backup MATASK_STOP_FFPLAY2
					// task and a 2.5 s grace wait.
					case MATASK_STOP_FFPLAY: {
						this.getVideoSessionFor(125);
						// Example: intParam2 0 with a session playbackType of 5 stops the direct
						// preview, while a playbackType of 3 becomes 2.
						if (this.intParam2 <= 0) this.intParam2 = this.getVideoSession().playbackType;
						if (this.intParam2 != 2 && this.intParam2 != 5 && this.intParam2 != 6) this.intParam2 = 2;
						
						Process proc_;
						String windowTitle_;
						
						switch (this.intParam2) {
							case 5:
								// Already stopped means state 6 or more with no process; only the
								// abort is then logged.
								if (this.app.previewDirectState >= 6 && this.app.previewDirectProc == null) {
									if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,(warn) video preview direct already stopped: " + VideoInterface.stateName(this.app.previewDirectState));
									reportAbort();
									return;
								}
								
								this.app.previewDirectState = 3;
								proc_ = this.app.previewDirectProc;
								windowTitle_ = this.app.previewDirectTitle;
							break;

							case 6:
								if (this.app.previewStreamState >= 6 && this.app.previewStreamProc == null) {
									if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,(warn) video preview direct already stopped: " + VideoInterface.stateName(this.app.previewStreamState));
									reportAbort();
									return;
								}
								
								this.app.previewStreamState = 3;
								proc_ = this.app.previewStreamProc;
								windowTitle_ = this.app.previewStreamTitle;
							break;
							
							default:
								if (this.getVideoSession().playbackState >= 6 && this.getVideoSession().process == null) {
									if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,(warn) video preview direct already stopped: " + VideoInterface.stateName(this.getVideoSession().playbackState));
									reportAbort();
									return;
								}
								
								this.getVideoSession().playbackState = 3;
								proc_ = this.getVideoSession().process;
								windowTitle_ = this.app.previewRemoteTitle;
							break;
						}
						
						// VIDEO,STOP line with kind, line and launchTag, sent with code 245.
						String statusLine_ = "VIDEO,STOP," + PhoneEngine.formatInt(this.intParam2) + ",";
						statusLine_ += PhoneEngine.formatInt(this.intParam1) + ",";
						statusLine_ += this.getVideoSession().launchTag + ",";

						this.app.sendApiReply(statusLine_, 245);
						
						// ShowWindow gets the stored title and 0 when a title is known and a main
						// window exists.
						if (windowTitle_.length() > 0 && this.app.mainWindow != null) this.app.mainWindow.ShowWindow(windowTitle_, 0);
						
						// External handling: only the kind's state is set to 6 and finishStop
						// runs; no process is touched.
						if (this.app.videoHandling == 3) {
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,video play stop on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2));

							switch (this.intParam2) {
								case 5:
									this.app.previewDirectState = 6;
								break;

								case 6:
									this.app.previewStreamState = 6;
								break;
								
								default:
									this.getVideoSession().playbackState = 6;
								break;
							}

							this.getVideoSession().finishStop();
							break;
						}

						if (this.app.logLevel >= 5 && proc_ != null) this.getVideoSession().log(5, "EVENT,ffplay video play stop on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2));

						if (this.app.isRunning(proc_)) {
							boolean okReply_ = false;
							
							try {
								switch (this.intParam2) {
									case 5:
										this.app.previewDirectState = 4;
									break;

									case 6:
										this.app.previewStreamState = 4;
									break;
									
									default:
										this.getVideoSession().playbackState = 4;
									break;
								}

								// The backup task gets the line, the kind and the endpoint, so it
								// resolves the same session.
								new MAsyncTask(this.app, MATASK_STOP_FFPLAY2, this.intParam1, this.intParam2, this.objectParam);
									
								Writer writer_ = new BufferedWriter(new OutputStreamWriter(proc_.getOutputStream()));
								
								writer_.write("q");
								okReply_ = true;
								if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,video play quite on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2));
								writer_.flush();

								// Esc and Ctrl-C
								writer_.write(0x1b);
								writer_.flush();
								writer_.write(0x3);
								writer_.flush();
								
								writer_.close();

								// If ffplay exited on the keys, the kind's slot is cleared and set
								// to 6 now; for the remote kind, hasSecondaryCache is also called.
								if (!this.app.isRunning(proc_)) {
									switch (this.intParam2) {
										case 5:
											this.app.previewDirectProc = null;
											this.app.previewDirectState = 6;
										break;
									
										case 6:
											this.app.previewStreamProc = null;
											this.app.previewStreamState = 6;
										break;
										
										default:
											this.getVideoSession().process = null;
											this.getVideoSession().hasSecondaryCache();
											this.getVideoSession().playbackState = 6;											
										break;
									}
									
									this.getVideoSession().finishStop();	
								}
							} catch (Throwable t_) {
							}

							// A failed first write turns state 4 back into 3 for the kind, so the
							// grace wait below is skipped.
							if (!okReply_) {
								switch (this.intParam2) {
									case 5:
										if (this.app.previewDirectState == 4) this.app.previewDirectState = 3;
									break;

									case 6:
										if (this.app.previewStreamState == 4) this.app.previewStreamState = 3;
									break;
									
									default:
										if (this.getVideoSession().playbackState == 4) this.getVideoSession().playbackState = 3;
									break;											
								}
							}
						} else {
							if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,video play stop on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2) + " but process is not alive anymore");
						}
						
						// Detaches the kind's stdout and stderr readers and closes them on
						// separate tasks.
						BufferedReader readerA_;
						BufferedReader readerB_;
						switch (this.intParam2) {
							case 5:
								readerA_ = this.app.previewDirectOut;
								this.app.previewDirectOut = null;

								readerB_ = this.app.previewDirectErr;
								this.app.previewDirectErr = null;
							break;

							case 6:
								readerA_ = this.app.previewStreamOut;
								this.app.previewStreamOut = null;

								readerB_ = this.app.previewStreamErr;
								this.app.previewStreamErr = null;
							break;
							
							default:
								readerA_ = this.getVideoSession().outputReader;
								this.getVideoSession().outputReader = null;
								readerB_ = this.getVideoSession().errorReader;
								this.getVideoSession().errorReader = null;
							break;
						}

						if (readerA_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerA_);
						if (readerB_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerB_);
						
						// Waits up to 2.5 s only while the state is still 4, then force-stops
						// proc_ with stopArgsB and the cached secondary path and marks the kind
						// stopped. proc_ is the process captured when this task began.
						if (proc_ != null) {
							try {
								switch (this.intParam2) {
									case 5:
										if (this.app.previewDirectState == 4) waitWhileRunning(2500);
									break;

									case 6:
										if (this.app.previewStreamState == 4) waitWhileRunning(2500);
									break;
									
									default:
										if (this.getVideoSession().playbackState == 4) waitWhileRunning(2500);
									break;											
								}
								
								if (proc_ != null) {
									this.app.stopProcess(proc_, this.app.stopArgsB, this.getVideoSession().cachedSecondaryPath);
									
									switch (this.intParam2) {
										case 5:
											this.app.previewDirectProc = null;
											this.app.previewDirectState = 6;
										break;
									
										case 6:
											this.app.previewStreamProc = null;
											this.app.previewStreamState = 6;
										break;
										
										default:
											this.getVideoSession().process = null;
											this.getVideoSession().hasSecondaryCache();
											this.getVideoSession().playbackState = 6;
										break;
									}
									
									if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,video play stopped on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + PhoneEngine.formatNumber(this.intParam2));
									this.getVideoSession().finishStop();	
								}
							} catch (Throwable t_) {
							}
						} //if
					} break; //MATASK_STOP_FFPLAY
					
					// Backup for MATASK_STOP_FFPLAY. Unlike the main stop, an intParam2 of 0 or
					// less is not looked up and becomes 2; the main task passes its resolved kind.
					case MATASK_STOP_FFPLAY2: {
						this.getVideoSessionFor(125);
						
						if (this.intParam2 != 2 && this.intParam2 != 5 && this.intParam2 != 6) this.intParam2 = 2;
							
						Process proc_;
						BufferedReader readerA_;
						BufferedReader readerB_;
						
						// Each kind waits 1 s unless it is in state 5, and 3.2 s more while in
						// state 4. It then takes process and readers off its slot, so the main
						// stop and the reader loops find the slot empty.
						switch (this.intParam2) {
							case 5:
								if (this.app.previewDirectState != 5) waitWhileRunning(1000);
								if (this.app.previewDirectState == 4) waitWhileRunning(3200);
								
								proc_ = this.app.previewDirectProc;
								readerA_ = this.app.previewDirectOut;
								readerB_ = this.app.previewDirectErr;
								
								this.app.previewDirectProc = null;
								this.app.previewDirectOut = null;
								this.app.previewDirectErr = null;
							break;

							case 6:
								if (this.app.previewStreamState != 5) waitWhileRunning(1000);
								if (this.app.previewStreamState == 4) waitWhileRunning(3200);
								
								proc_ = this.app.previewStreamProc;
								readerA_ = this.app.previewStreamOut;
								readerB_ = this.app.previewStreamErr;
								
								this.app.previewStreamProc = null;
								this.app.previewStreamOut = null;
								this.app.previewStreamErr = null;
							break;
							
							default:
								if (this.getVideoSession().playbackState != 5) waitWhileRunning(1000);
								if (this.getVideoSession().playbackState == 4) waitWhileRunning(3200);
								
								proc_ = this.getVideoSession().process;
								readerA_ = this.getVideoSession().outputReader;
								readerB_ = this.getVideoSession().errorReader;
								
								this.getVideoSession().process = null;
								this.getVideoSession().outputReader = null;
								this.getVideoSession().errorReader = null;
							break;
						}
						
						if (this.app.logLevel >= 5) {
							if (proc_ != null) {
								this.getVideoSession().log(5, "EVENT,ffplay video play stop2 line " + PhoneEngine.formatNumber(this.intParam1) + " type " + this.getVideoSession().modeName(this.intParam2));
							} else if (this.app.logLevel >= 9) {
								this.getVideoSession().log(9, "EVENT,ffplay video play stop2 line " + PhoneEngine.formatNumber(this.intParam1) + " type " + this.getVideoSession().modeName(this.intParam2) + " but process does not exists anymore");
							}
						}
						
						if (proc_ != null) {
							if (this.app.isRunning(proc_)) {
								try {
									switch (this.intParam2) {
										case 5:
											if (this.app.previewDirectState == 4) waitWhileRunning(2000);
										break;

										case 6:
											if (this.app.previewStreamState == 4) waitWhileRunning(2000);
										break;
										
										default:
											if (this.getVideoSession().playbackState == 4) waitWhileRunning(2000);
										break;											
									}
									
									this.app.stopProcess(proc_, this.app.stopArgsB, this.getVideoSession().cachedSecondaryPath);
									if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,ffplay video play stopped2 line " + PhoneEngine.formatNumber(this.intParam1) + " type " + this.getVideoSession().modeName(this.intParam2));
								} catch (Throwable t_) {
								}
							} else {
								if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,ffplay video play stop2 line " + PhoneEngine.formatNumber(this.intParam1) + " type " + this.getVideoSession().modeName(this.intParam2) + " but process is not alive anymore");
							}
						} //if

						if (readerA_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerA_);
						if (readerB_ != null) new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, readerB_);
						
						// Name-based kills of ffplay, or of the cached secondary path, happen only
						// when none of the three kinds holds a process. They follow a further
						// second unless some kind is in state 5, so a preview that is still
						// tracked is not killed by name.
						if (this.getVideoSession().process == null && this.app.previewDirectProc == null && this.app.previewStreamProc == null) {
							if (this.app.previewDirectState != 5 && this.app.previewStreamState != 5 && this.getVideoSession().playbackState != 5) {
								waitWhileRunning(1000);
							}
	
							if (this.getVideoSession().process == null && this.app.previewDirectProc == null && this.app.previewStreamProc == null) {
								if (this.app.needsKill("ffplay")) {
									this.app.killProcessByName("ffplay");
								}
								
								if (this.app.needsKill(this.getVideoSession().cachedSecondaryPath)) {
									this.app.killProcessByName(this.getVideoSession().cachedSecondaryPath);
								}
							}
						} //if
						
						// Only the remote kind refreshes the secondary cache.
						if (this.intParam2 == 2) this.getVideoSession().hasSecondaryCache();
						
						switch (this.intParam2) {
							case 5:
								this.app.previewDirectState = 6;
							break;

							case 6:
								this.app.previewStreamState = 6;
							break;
							
							default:
								this.getVideoSession().playbackState = 6;
							break;
						}

						if (this.app.logLevel >= 9) this.getVideoSession().log(9, "EVENT,ffplay video play stop2 done on line " + PhoneEngine.formatNumber(this.intParam1) + " type " + this.getVideoSession().modeName(this.intParam2));
						this.getVideoSession().finishStop();	
					} break; //MATASK_STOP_FFPLAY2
					
					// Reads the recorder's standard output line by line and logs each line at
					// level 7. It stops when the process ends, the reader is removed from the
					// session, or the task or engine stops. startFfmpegVideo starts this task only
					// at log level 5 or more.
					case MATASK_FFMPEG_STDOUT: {
						this.getVideoSessionFor(126);
						if (this.app.isRunning(this.getVideoSession().getVideoState().proc)) {
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneEngine.formatNumber(this.intParam1));
							this.getVideoSession().getVideoState().stdout = new BufferedReader(new InputStreamReader(this.getVideoSession().getVideoState().proc.getInputStream()));
	
							try {	
								String line_;
								// readLine blocks until ffmpeg writes or closes its output, so the
								// other conditions are checked only between lines; end of stream
								// ends the loop.
								while (!this.terminated && !this.app.quitting && this.isAlive() && 
										this.getVideoSession().getVideoState().stdout != null && this.app.isRunning(this.getVideoSession().getVideoState().proc) && (line_ = this.getVideoSession().getVideoState().stdout.readLine()) != null) {
									if (this.app.logLevel >= 7) this.getVideoSession().log(7, "EVENT, video ffmpeg: " + line_);
								}
							} catch (Throwable t_) {
								if (this.app != null) this.app.logThrowable(3, "MAsyncTask ffmpeg stdout", t_);
							}
							
							// A reader still attached to the session is closed on its own task and
							// detached.
							if (this.getVideoSession().getVideoState().stdout != null) {
								new MAsyncTask(this.app, MATASK_STOPBUFFEREDREADER, this.getVideoSession().getVideoState().stdout);
								this.getVideoSession().getVideoState().stdout = null;
							} 
	
							// State 2 with a process still set means output ended without a stop
							// having begun, so the normal stop task is started with the same
							// parameters.
							if (this.getVideoSession().getVideoState().state == 2 && this.getVideoSession().getVideoState().proc != null) {
								if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,stop ffmpeg video on stdout close " + PhoneEngine.formatNumber(this.getVideoSession().getVideoState().state));
								new MAsyncTask(this.app, MATASK_STOP_FFMPEG, this.intParam1, this.intParam2, this.objectParam);									
							} //if
						} else {
							// The process was gone before reading started; the same rule starts a
							// stop while the state still reads 2.
							if (this.getVideoSession().getVideoState().state == 2 && this.getVideoSession().getVideoState().proc != null) {
								if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,stop ffmpeg video on stdout " + PhoneEngine.formatNumber(this.getVideoSession().getVideoState().state));
								new MAsyncTask(this.app, MATASK_STOP_FFMPEG, this.intParam1, this.intParam2, this.objectParam);									
							} //if
						} //else
					} break; //MATASK_FFMPEG_STDOUT
					
					// Standard error counterpart of the stdout reader. It closes the reader itself
					// and never starts a stop.
					case MATASK_FFMPEG_STDERR: {
						this.getVideoSessionFor(127);
						if (this.app.isRunning(this.getVideoSession().getVideoState().proc)) {
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneEngine.formatNumber(this.intParam1));
							this.getVideoSession().getVideoState().stderr = new BufferedReader(new InputStreamReader(this.getVideoSession().getVideoState().proc.getErrorStream()));
							
							try {	
								String line_;
								while (!this.terminated && !this.app.quitting && this.isAlive() && 
										this.getVideoSession().getVideoState().stderr != null && this.app.isRunning(this.getVideoSession().getVideoState().proc) && (line_ = this.getVideoSession().getVideoState().stderr.readLine()) != null) {
									if (this.app.logLevel >= 7) this.getVideoSession().log(7, "EVENT,video ffmpege: " + line_);
								}
							} catch (Throwable t_) {
								if (this.app != null) this.app.logThrowable(3, "MAsyncTask ffmpeg stde", t_);
							}
	
							if (this.getVideoSession().getVideoState().stderr != null) {
								try {
									this.getVideoSession().getVideoState().stderr.close();
								} catch (Throwable t_) {
								}
								this.getVideoSession().getVideoState().stderr = null;
							} //if
						}
					} break; //MATASK_FFMPEG_STDERR

					// ffplay counterpart of the stdout reader, for the kind in intParam2 (5, 6, or
					// the remote session). The reader is stored in the kind's slot. Each pass
					// re-reads process and reader from that slot, so a stop task that clears them
					// ends the loop at the next line.
					case MATASK_FFPLAY_STDOUT: {
						this.getVideoSessionFor(128);
						
						Process proc_;
						switch (this.intParam2) {
							case 5:
								proc_ = this.app.previewDirectProc;
							break;

							case 6:
								proc_ = this.app.previewStreamProc;
							break;
							
							default:
								proc_ = this.getVideoSession().process;
							break;
						}
						
						if (this.app.isRunning(proc_)) {
							if (this.app.logLevel >= 7) this.getVideoSession().log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + this.getVideoSession().modeName(this.intParam2));
							BufferedReader out_ = new BufferedReader(new InputStreamReader(proc_.getInputStream()));
	
							try {
								switch (this.intParam2) {
									case 5:
										this.app.previewDirectOut = out_;
									break;

									case 6:
										this.app.previewStreamOut = out_;
									break;
									
									default:
										this.getVideoSession().outputReader = out_;
									break;
								}

								while (!this.terminated && !this.app.quitting && this.isAlive()) {
									Process loopProc_;
									switch (this.intParam2) {
										case 5:
											loopProc_ = this.app.previewDirectProc;
											out_ = this.app.previewDirectOut;
										break;

										case 6:
											loopProc_ = this.app.previewStreamProc;
											out_ = this.app.previewStreamOut;
										break;
										
										default:
											loopProc_ = this.getVideoSession().process;
											out_ = this.getVideoSession().outputReader;
										break;
									}
									
									String line_;
									// A null reader, a process no longer running, or end of stream
									// ends the loop.
									if (out_ == null || !this.app.isRunning(loopProc_) || (line_ = out_.readLine()) == null) break;
									if (this.app.logLevel >= 7) this.getVideoSession().log(7, "EVENT,video ffplay (" + this.getVideoSession().modeName(this.intParam2) + "): " + line_);
								}
							} catch (Throwable t_) {
								if (this.app != null) this.app.logThrowable(3, "MAsyncTask ffplay stdout", t_);
							}
	
							// out_ is the reader last taken from the slot. It is null when a stop
							// task cleared the slot, and that task's closer then handles the
							// stream.
							if (out_ != null) {
								try {
									out_.close();
								} catch (Throwable t_) {
								}
							}
	
							int playState_;
							Process proc2_;
							switch (this.intParam2) {
								case 5:
									this.app.previewDirectOut = null;
									playState_ = this.app.previewDirectState;
									proc2_ = this.app.previewDirectProc;
								break;

								case 6:
									this.app.previewStreamOut = null;
									playState_ = this.app.previewStreamState;
									proc2_ = this.app.previewStreamProc;
								break;
								
								default:
									this.getVideoSession().outputReader = null;
									playState_ = this.getVideoSession().playbackState;
									proc2_ = this.getVideoSession().process;
								break;
							}

							// A kind still in state 2 with a process means ffplay closed its
							// output without a stop, so a MATASK_STOP_FFPLAY is started for it.
							if (playState_ == 2 && proc2_ != null) {
								if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,stop ffplay video on stdout close " + PhoneEngine.formatNumber(playState_));
								new MAsyncTask(this.app, MATASK_STOP_FFPLAY, this.intParam1, this.intParam2, this.objectParam);									
							} //if
						} else {
							// No longer running. Check its state
							if (proc_ != null) {
								// The process had ended before reading began; a stop is started
								// only if the kind still shows state 2.
								int playState_;
								switch (this.intParam2) {
									case 5:
										playState_ = this.app.previewDirectState;
									break;

									case 6:
										playState_ = this.app.previewStreamState;
									break;
									
									default:
										playState_ = this.getVideoSession().playbackState;
									break;
								}
								
								if (playState_ == 2) {
									if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,stop ffplay video on stdout " + PhoneEngine.formatNumber(playState_));
									new MAsyncTask(this.app, MATASK_STOP_FFPLAY, this.intParam1, this.intParam2, this.objectParam);									
								} 
							}
						} //else
					} break; //MATASK_FFPLAY_STDOUT
					
					// Standard error reader for ffplay, with the same slot handling as the stdout
					// reader. It closes and detaches the reader but never starts a stop.
					case MATASK_FFPLAY_STDERR: {
						this.getVideoSessionFor(129);
						
						Process proc_;
						switch (this.intParam2) {
							case 5:
								proc_ = this.app.previewDirectProc;
							break;

							case 6:
								proc_ = this.app.previewStreamProc;
							break;
							
							default:
								proc_ = this.getVideoSession().process;
							break;
						}
						
						if (this.app.isRunning(proc_)) {
							if (this.app.logLevel >= 5) this.getVideoSession().log(5, "EVENT,ffplay video start reading stde on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + this.getVideoSession().modeName(this.intParam2));
							BufferedReader err_ = new BufferedReader(new InputStreamReader(proc_.getErrorStream()));
	
							try {
								switch (this.intParam2) {
									case 5:
										this.app.previewDirectErr = err_;
									break;

									case 6:
										this.app.previewStreamErr = err_;
									break;
									
									default:
										this.getVideoSession().errorReader = err_;
									break;
								}

								while (!this.terminated && !this.app.quitting && this.isAlive()) {
									Process loopProc_;
									switch (this.intParam2) {
										case 5:
											loopProc_ = this.app.previewDirectProc;
											err_ = this.app.previewDirectErr;
										break;

										case 6:
											loopProc_ = this.app.previewStreamProc;
											err_ = this.app.previewStreamErr;
										break;
										
										default:
											loopProc_ = this.getVideoSession().process;
											err_ = this.getVideoSession().errorReader;
										break;
									}
									
									String line_;
									if (err_ == null || !this.app.isRunning(loopProc_) || (line_ = err_.readLine()) == null) break;
									if (this.app.logLevel >= 7) this.getVideoSession().log(7, "EVENT,video ffplay (" + this.getVideoSession().modeName(this.intParam2) + "_e): " + line_);
								}
							} catch (Throwable t_) {
								if (this.app != null) this.app.logThrowable(3, "MAsyncTask ffplay stde", t_);
							}
	
							// err_ is the last reader taken from the slot; the slot is cleared
							// only when that reader was non-null.
							if (err_ != null) {
								try {
									err_.close();
								} catch (Throwable t_) {
								}
								
								switch (this.intParam2) {
									case 5:
										this.app.previewDirectErr = null;
									break;

									case 6:
										this.app.previewStreamErr = null;
									break;
									
									default:
										this.getVideoSession().errorReader = null;
									break;
								}
							}
						} //if
					} break; //MATASK_FFPLAY_STDERR

					// Runs deferred start-up work: license notices, port knocking, LAN peer
					// detection, removal of stale stderr logs and the video precheck. The initial
					// delay is 2.5 s, or 100 ms when knock ports are configured or bootStage is
					// below 4. If the delay is cut short, none of the work runs and result stays
					// 0.
					case MATASK_DELAYEDSTARTUPTASKS: {
						int lock_ = 2500;
						
						if (PhoneEngine.knockPort2 > 0 || PhoneEngine.knockPort3 > 0) lock_ = 100;
						if (PhoneEngine.bootStage < 4) lock_ = 100;
						
						if (this.waitWhileRunning(lock_)) {
							this.result = 1;
							
							int delayedResult_ = 0;

							if (PhoneEngine.bootStage < 4) {
								this.app.log(5, "EVENT, " + this.app.gpLabel + " " + this.app.agLabel + " txr");
							}
							
							this.app.setStatus(1, false);
							
							// Notices appear only with demo mode active, a license state above 0
							// and no license key of at least 3 characters. States 1 to 4 and 9 to
							// 12 each have their own text; other states show nothing.
							if (this.app.demoActive > 0 &&
									this.app.licenseState > 0 &&
									(PhoneEngine.licenseKey == null || PhoneEngine.licenseKey.length() < 3)) {
								if (this.app.licenseState == 1) {
									if (PhoneEngine.licenseLevel <= 0) {
										this.app.showLicenseMessage("Switched to demo mode on user abort");
									} else if (PhoneEngine.licenseLevel == 1) {
										this.app.showLicenseMessage("Only basic features on user abort");
									} else {
										this.app.showLicenseMessage(PhoneEngine.productName + " required");
									}									
								} else if (this.app.licenseState == 2) {
									this.app.showLicenseMessage(PhoneEngine.keyLabel + " is " + this.app.statusNoun.toLowerCase() + " or " + this.app.statusValue);
								} else if (this.app.licenseState == 3) {
									this.app.showLicenseMessage("The " + PhoneEngine.keyLabel + " have been set");
								} else if (this.app.licenseState == 4) {
									this.app.showLicenseMessage(PhoneEngine.productName + " activated successfully");
								} else if (this.app.licenseState == 9) {
									this.app.showLicenseMessage(this.app.statusNoun.toLowerCase() + " " + PhoneEngine.keyLabel);
								} else if (this.app.licenseState == 10) {
									this.app.showLicenseMessage(PhoneEngine.keyLabel + " " + this.app.statusValue);
								} else if (this.app.licenseState == 11) {
									this.app.showLicenseMessage("The " + PhoneEngine.keyLabel + " is already used " + this.app.usedBy);
								} else if (this.app.licenseState == 12) {
									this.app.showLicenseMessage(PhoneEngine.keyLabel + " usage exceeeded");
								} //if

								// In interactive mode the same states also get a Swing message
								// dialog, which blocks this task until it is closed. States 3 and
								// 4 use the information type, the others the error type.
								if (PhoneEngine.isInteractive()) {
									if (this.app.licenseState == 1) {
										JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", this.app.statusNoun.toLowerCase() + " " + PhoneEngine.productName, JOptionPane.ERROR_MESSAGE);
									} else if (this.app.licenseState == 2) {
										JOptionPane.showMessageDialog(null, PhoneEngine.productName + " error", PhoneEngine.productName + " " + this.app.statusTitle + " " + this.app.statusSuffix, JOptionPane.ERROR_MESSAGE);
									} else if (this.app.licenseState == 3) {
										JOptionPane.showMessageDialog(null, "Thank you. Your " + PhoneEngine.keyLabel + " appears to be valid at first glance and will be verified later.", PhoneEngine.productName + " Set", JOptionPane.INFORMATION_MESSAGE);
									} else if (this.app.licenseState == 4) {
										JOptionPane.showMessageDialog(null, "Thank you. Your " + PhoneEngine.keyLabel + " have been applied.", PhoneEngine.productName + " Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
									} else if (this.app.licenseState == 9) {
										JOptionPane.showMessageDialog(null, this.app.statusNoun.toLowerCase() + " " + PhoneEngine.keyLabel, PhoneEngine.productName + " " + this.app.statusTitle + " " + this.app.statusSuffix, JOptionPane.ERROR_MESSAGE);
									} else if (this.app.licenseState == 10) {
										JOptionPane.showMessageDialog(null, PhoneEngine.keyLabel + " " +  this.app.statusValue, PhoneEngine.productName + " " + this.app.statusTitle + " " + this.app.statusSuffix, JOptionPane.ERROR_MESSAGE);
									} else if (this.app.licenseState == 11) {
										JOptionPane.showMessageDialog(null, PhoneEngine.keyLabel + " already used " + this.app.usedBy, PhoneEngine.productName + " " + this.app.statusTitle + " " + this.app.statusSuffix, JOptionPane.ERROR_MESSAGE);
									} else if (this.app.licenseState == 12) {
										JOptionPane.showMessageDialog(null, PhoneEngine.keyLabel + " usage exceeeded", PhoneEngine.productName + " " + this.app.statusTitle + " " + this.app.statusSuffix, JOptionPane.ERROR_MESSAGE);
									}
								}
							} //if

							// Do port knocking
							this.app.portKnockDone = true;
							// Knock A, when knockPort2 is set. A new TUDP channel of kind 14 is
							// initialised with 5454 if knockPort3 is also set, else with 0. Its
							// Init result is kept in delayedResult_ for the knock B decision.
							if (PhoneEngine.knockPort2 > 0) {
								if (this.app.logLevel >= 5) this.app.log(5, "EVENT,(portknock) init portknock A " + PhoneEngine.formatNumber(PhoneEngine.knockPort1) + "/" + PhoneEngine.formatNumber(PhoneEngine.knockPort2) + "/" + PhoneEngine.formatNumber(PhoneEngine.knockPort3));
												
								this.app.knockSocket = new TUDP(this.app);
								this.app.knockSocket.channelKind = 14;
											
								int initPort_ = 0;
								if (PhoneEngine.knockPort3 > 0) initPort_ = 5454;
								delayedResult_ = this.app.knockSocket.Init(initPort_);

								String currKey_ = this.app.decryptText("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
								// currPort_ joins the current time, a value from decryptText and
								// the time again; it is the third argument of each Send below.
								String currPort_ = PhoneEngine.formatNumber(PhoneEngine.nowMillis()) + currKey_ + PhoneEngine.formatNumber(PhoneEngine.nowMillis());
									
								String sendServer_ = "";
								for (int i1_ = 0; i1_ < 3; i1_++) {
									switch (i1_) {
										case 0: sendServer_ = "host." + this.app.domainName; break;
										case 1: sendServer_ = "www." + this.app.domainName; break;
										case 2: sendServer_ = this.app.decryptText("encrypted__5__FFsIF14MVhhDDg=="); break;
										default: break;
									}
									
									String message_ = this.app.buildKnockPayload(sendServer_, 85587);
									if (this.app.isValidAddress(message_)) {
										if (this.app.logLevel >= 5) this.app.log(5, "EVENT,(portknock) send portknock to " + PhoneEngine.formatNumber(i1_) + " / " + sendServer_ + " / " + message_);
										this.app.knockSocket.Send(message_, 59998, currPort_);
									} else {
										if (this.app.logLevel >= 5) this.app.log(5, "WARNING,(portknock) send portknock failed to " + PhoneEngine.formatNumber(i1_) + " / " + sendServer_ + " / " + message_);
									}
								} //for
							}
							
							// Knock B, when knockPort3 is set and the knock A Init result is below
							// 7 (0 when knock A did not run). A new channel initialised with 5454
							// replaces knockSocket.
							if (PhoneEngine.knockPort3 > 0 && delayedResult_ < 7) {
								if (this.app.logLevel >= 5) this.app.log(5, "EVENT,(portknock) init portknock B " + PhoneEngine.formatNumber(PhoneEngine.knockPort1) + "/" + PhoneEngine.formatNumber(PhoneEngine.knockPort2) + "/" + PhoneEngine.formatNumber(PhoneEngine.knockPort3));

								this.app.knockSocket = new TUDP(this.app);
								this.app.knockSocket.channelKind = 14;
																
								this.app.knockSocket.Init(5454);
							}

							// Give some time to send portknock
							if (PhoneEngine.knockPort2 > 0 || PhoneEngine.knockPort3 > 0) waitWhileRunning(2400);

							// LAN peers are searched unless lanDetected is already positive.
							if (this.app.lanDetected <= 0 && this.app.mainThread != null) {
								this.app.mainThread.DetectLANPeers();
							}

							// Each of the six stderr log files found is deleted and sets result to
							// 2.
							if (this.app.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
								this.app.deleteFile("quarivia_ns_lin64.bin.stderr.log");
								this.result = 2;
							}

							if (this.app.fileExists("quarivia_lin64.bin.stderr.log")) {
								this.app.deleteFile("quarivia_lin64.bin.stderr.log");
								this.result = 2;
							}

							if (this.app.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
								this.app.deleteFile("quarivia_ns_lin32.bin.stderr.log");
								this.result = 2;
							}

							if (this.app.fileExists("quarivia_lin32.bin.stderr.log")) {
								this.app.deleteFile("quarivia_lin32.bin.stderr.log");
								this.result = 2;
							}

							if (this.app.fileExists("quarivia_ns_lin.bin.stderr.log")) {
								this.app.deleteFile("quarivia_ns_lin.bin.stderr.log");
								this.result = 2;
							}
							
							if (this.app.fileExists("quarivia_lin.bin.stderr.log")) {
								this.app.deleteFile("quarivia_lin.bin.stderr.log");
								this.result = 2;
							}

							// Precheck to force create ffmpeg binaries for quick video use
							boolean precheckAllowed_ = true;
							
							// The binary precheck runs only with videoHandling 2 and precheckMode
							// not 0, 1 or 3. Within that, it needs precheckMode 2 or 5 or
							// platformCode above 7, video available, and an empty string from
							// probeVideoDevices(false, true).
							if (this.app.videoHandling == 2 && this.app.precheckMode != 0 && this.app.precheckMode != 1 && this.app.precheckMode != 3) {
								if (this.app.precheckMode == 2 || this.app.precheckMode == 5 || PhoneEngine.platformCode > 7) {
									boolean currPspCheck_ = PhoneEngine.precheckFlag;

									if (PhoneEngine.videoAvailable() && this.app.probeVideoDevices(false, true).length() <= 0) {
										// Waits for a quiet moment: no probe in the last 5 s, the
										// engine not busy, and, unless skipWait is set, no local
										// activity. It checks every 2 s for up to 600 rounds,
										// about 20 minutes. precheckAllowed_ is false while
										// waiting and becomes true only when the quiet moment
										// arrives.
										for (int i1_ = 0; i1_ < 600; i1_++) {
											// Delay till no other activity
											if ((this.app.lastProbe == 0 || (PhoneEngine.nowMillis() - this.app.lastProbe) > 5000L) &&
													!this.app.isBusy() &&
													(this.app.skipWait || !this.app.isBusyLocal())) {
												precheckAllowed_ = true;
												break;
											}

											precheckAllowed_ = false;
											if (this.terminated || this.app.stopping || !this.isAlive()) break;
											if (i1_ == 0 && this.app.logLevelDetail >= 7) this.app.log(7, "EVENT,will precheck ffmpeg binaries");
											
											Thread.sleep(2000);
										}

										// At a quiet moment the full probe runs, inside ffmpegLock
										// when that exists. When the wait ran out or the task
										// stopped, precheckAllowed_ stays false, and the device
										// precheck below is skipped as well.
										if (precheckAllowed_ && !this.terminated && !this.app.stopping && this.isAlive()) {
											if (this.app.logLevelDetail >= 7) this.app.log(7, "EVENT,precheck ffmpeg binaries");
											precheckAllowed_ = true;
											
											if (this.app.ffmpegLock != null) {
												synchronized(this.app.ffmpegLock)
												{
											 		this.app.probeVideoDevices(false, false);
												}
											} else {
												this.app.probeVideoDevices(false, false);
											} // ffmpeg lock
										} else {
											precheckAllowed_ = false;
										}
									}
								}
							}
							
							// Precheck to force list video devices for quick video use
							if (precheckAllowed_) {
								// Device-list precheck for videoHandling 2 on a platformCode below
								// 0 or above 2: when probeVideoDevices(true, true) lists
								// something, device index 0 is selected.
								if (this.app.videoHandling == 2 && (PhoneEngine.platformCode < 0 || PhoneEngine.platformCode > 2) && PhoneEngine.videoAvailable() && this.app.probeVideoDevices(true, true).length() > 0) {
									if (this.app.logLevelDetail >= 7) this.app.log(7, "EVENT,precheck video devices");
									this.app.setVideoDeviceIndex(0);
								}
							}
							
							// Without knockPort3, the knock channel is kept 4 more seconds and
							// then terminated; with knockPort3 it stays open.
							if (this.app.knockSocket != null && PhoneEngine.knockPort3 <= 0) {
								waitWhileRunning(4000);
								
								if (this.app.knockSocket != null) {
									this.app.knockSocket.Terminate();
									this.app.knockSocket = null;
								} //if
							}							
						}
					} break; //MATASK_DELAYEDSTARTUPTASKS

					// Codes without a case fall through to the finish log.
					default:
						break;
				} //switch

				
				// Finish log with the time since startTime, result and resultText; text-file tasks
				// again leave out stringParam1.
				if (this.app != null && this.app.logLevel >= 5) {
					if (this.taskId == MATASK_WRITETEXTFILE) {
						this.app.log(5, "EVENT,async task " + taskName(this.taskId) + " finished in " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - this.startTime) + " msec with " + PhoneEngine.formatInt(this.result) + " " + this.resultText + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " p1: " + stringParam2 + ")");
					} else {						
						this.app.log(5, "EVENT,async task " + taskName(this.taskId) + " finished in " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - this.startTime) + " msec with " + PhoneEngine.formatInt(this.result) + " " + this.resultText + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " p1: " + this.stringParam1 + " p2: " + this.stringParam2 + ")");
					}
				}
			} catch (Throwable ta_) {
				// Any Throwable from a branch lands here and is logged at level 2; Destroy below
				// still runs.
				if (this.app != null) this.app.logError(2, "MAsyncTask", ta_);
			}

			// Reached after normal completion and after a caught error, so waiting callers are
			// woken in both cases.
			this.Destroy();
		} catch (Throwable th_) {
		}
	} //run

	
	/**
	 * Used by branches that return early. It logs abrupted with the same fields as the finish log
	 * and calls Destroy, so run() can return without its own tail.
	 */
	private void reportAbort() {
		try {
			try {
				if (this.app != null && this.app.logLevel >= 5) {
					if (this.taskId == MATASK_WRITETEXTFILE) {
						this.app.log(5, "EVENT,async task " + taskName(this.taskId) + " abrupted in " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - this.startTime) + " msec with " + PhoneEngine.formatInt(this.result) + " " + this.resultText + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " p1: " + stringParam2 + ")");
					} else {						
						this.app.log(5, "EVENT,async task " + taskName(this.taskId) + " abrupted in " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - this.startTime) + " msec with " + PhoneEngine.formatInt(this.result) + " " + this.resultText + " (pb: " + PhoneEngine.formatFlag(ringOn) + " pi1: " + PhoneEngine.formatInt(this.intParam1) + " pi2: " + PhoneEngine.formatInt(this.intParam2) + " p1: " + this.stringParam1 + " p2: " + this.stringParam2 + ")");
					}
				}
			} catch (Throwable ta_) {
				if (this.app != null) this.app.logError(2, "MAsyncTaskRunRet", ta_);
			}

			this.Destroy();
		} catch (Throwable th_) {
		}
	} //reportAbort


	/**
	 * Sorts the entries of the engine's contactsAnswer by whether the API answer contains them; an
	 * element e counts as present when ',e:' appears in the answer. Present entries go to
	 * contactsSeen and absent ones to contactsMissing, each a comma-framed list without
	 * duplicates. Afterwards, with a ready account and a contact list, it asks the main thread to
	 * run action 27.
	 */
	private void handleContactListExists(String existingList_) {
		try {
			// Framing both texts with commas lets the ',e:' and ',e,' tests match the first and
			// last entries as well.
			String existingConv_ = "," + existingList_ + ",";
			String processedConv_ = "," + this.app.contactsAnswer + ",";
			
			// Each pass takes the first element with firstToken and removes it with trimList, for
			// at most 5000 passes. The loop stops once only a lone comma or less is left, and
			// empty elements are skipped.
			for (int i1_ = 0; i1_ < 5000; i1_++) {
				String elem_ = this.app.firstToken(processedConv_, ",", false);
				processedConv_ = this.app.trimList(processedConv_, ",", false);
				if (elem_.length() > 0) {
					if (existingConv_.contains("," + elem_ + ":")) {
						// Add if not duplicate
						if (!this.app.contactsSeen.contains("," + elem_ + ",")) {
							// An empty list starts as ',' so every entry stays framed by commas.
							if (this.app.contactsSeen.length() <= 0) {
								this.app.contactsSeen = ",";
							} else if (this.app.contactsSeen.length() > 9000) {
								// Size cap: past 9000 characters the list keeps its last 5000,
								// trimList drops the possibly cut first entry, and a leading comma
								// is restored. Example: a 9100-character list shrinks to about
								// 5000 characters before the new element is added.
								this.app.contactsSeen = this.app.contactsSeen.substring(this.app.contactsSeen.length() - 5000);
								this.app.contactsSeen = ("," + this.app.trimList(this.app.contactsSeen, ",", false));
							} //if

							this.app.contactsSeen += (elem_ + ",");
						}
					} else {
						// Add if not duplicate
						if (!this.app.contactsMissing.contains("," + elem_ + ",")) {
							if (this.app.contactsMissing.length() <= 0) {
								this.app.contactsMissing = ",";
							} else if (this.app.contactsMissing.length() > 9000) {
								this.app.contactsMissing = this.app.contactsMissing.substring(this.app.contactsMissing.length() - 5000);
								this.app.contactsMissing = ("," + this.app.trimList(this.app.contactsMissing, ",", false));
							} //if

							this.app.contactsMissing += (elem_ + ",");
						}
					} //else
				} //if
				
				// A remainder shorter than two characters holds no further element.
				if (processedConv_.length() < 2) break;
			} //for
		} catch (Throwable t_) {
			this.app.logThrowable(3, "HandleContactlistExistAnswera", t_);
		}
		
		try {				
			// Triggered only when the account is ready, the contact list text is longer than one
			// character and a main thread exists.
			if (this.app != null && this.app.accountReady && this.app.contactListText.length() > 1 && this.app.mainThread != null) {
				this.app.mainThread.AsyncAction(27, null, -1, "", "");
			}
		} catch (Throwable t_) {
			this.app.logThrowable(3, "HandleContactlistExistAnswerb", t_);
		}
	} //handleContactListExists

	
	/**
	 * Session lookup with the fixed code 130 used by most video code here. Each call repeats the
	 * lookup, so successive calls return the same session only while objectParam and the active
	 * endpoint stay the same.
	 */
	private VideoInterface getVideoSession() {
		return getVideoSessionFor(130);
	} //getVideoSession
	
			
	/**
	 * objectParam must be null or an Endpoint. An endpoint with no video process or session and a callState2
	 * outside 7 to 14 falls back to the engine's line session.
	 */
	private VideoInterface getVideoSessionFor(int videoSessionType_) {
		Endpoint ep = null;
		
		if (this.objectParam != null) {
			ep = (Endpoint)this.objectParam;
		} else {
			ep = this.app.findActiveEndpoint();
		} //else
		
		// With no endpoint at all, the engine's line session is used as well.
		if (ep != null) {
			if (ep.videoProcess == null && ep.videoSession == null && (ep.callState2 >= 15 || ep.callState2 < 7)) {
				return this.app.getLineVideoSession(videoSessionType_);
			}
			return ep.getOrCreateVideoSession(videoSessionType_);
		}
		return this.app.getLineVideoSession(videoSessionType_);
	} //getVideoSessionFor
	
	
	/**
	 * Same endpoint choice as getVideoSessionFor, repeated on each call; objectParam must be an
	 * Endpoint or null.
	 */
	private Endpoint getEndpoint() {
		if (this.objectParam != null) {
			return (Endpoint)this.objectParam;
		}
		return this.app.findActiveEndpoint();
	} //getEndpoint

	
	/**
	 * Starts the ffmpeg recorder for the session. It refuses when the recorder is already in state
	 * 2, waits briefly for a previous recorder and direct preview to stop, and clears leftovers.
	 * It then builds the command from a placeholder template, reports VIDEO,START and launches the
	 * process unless video is handled externally. The recorder state is 1 while preparing, 2 when
	 * running or handed off, and 7 on failure or abort.
	 */
	private void startFfmpegVideo() {
		try {
			this.getVideoSessionFor(120);
			
			if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) start ffmpeg on line: " + PhoneEngine.formatNumber(this.intParam1));
			// State 2 means a recorder is already running; the start is logged as aborted and no
			// second process is launched.
			if (this.getVideoSessionFor(130).getVideoState().state == 2) {
				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) video recorder already started");
				reportAbort();
				return;
			}

			// A recorder still stopping (3 to 5) is put into state 5 for the wait below; the stop
			// tasks skip their 0.7 s and 1 s pauses in state 5.
			if (this.getVideoSessionFor(130).getVideoState().state >= 3 && this.getVideoSessionFor(130).getVideoState().state < 6) {
				this.getVideoSessionFor(130).getVideoState().state = 5;
			}
			
			// A direct preview that is starting or running (state 1 or 2) is stopped first. The
			// direct preview in turn refuses to start while the recorder is in state 1 or 2, so
			// the two do not run together.
			if (this.app.previewDirectState > 0 && this.app.previewDirectState <= 2) {
				this.getVideoSessionFor(130).stopPlayback(-1, 5);
			}
			
			if (this.app.previewDirectState >= 3 && this.app.previewDirectState < 6) this.app.previewDirectState = 5;
			
			// Wait for a previous recorder to stop
			if (this.getVideoSessionFor(130).getVideoState().state >= 3 && this.getVideoSessionFor(130).getVideoState().state < 6) {
				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) waiting for previous recorder to stop (" + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state) + ")"); 
				// Waits in 20 ms steps, at most 200 steps and 4 s, until the state leaves 3 to 5.
				// State 5 is set again in each step if a stop task moved it.
				this.getVideoSessionFor(130).getVideoState().state = 5;
				
				long startTime_ = PhoneEngine.nowMillis();
				for (int i1_ = 0; i1_ < 200L; i1_++) {
					Thread.sleep(20);
					if (terminated || this.app.stopping || this.waitLock != null || (PhoneEngine.nowMillis() - startTime_) > 4000L || !this.isAlive()) break;
					if (this.getVideoSessionFor(130).getVideoState().state < 3 || this.getVideoSessionFor(130).getVideoState().state >= 6) break;
					if (this.getVideoSessionFor(130).getVideoState().state != 5) this.getVideoSessionFor(130).getVideoState().state = 5;
				}
				
				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) wait finished for previous recorder in " + PhoneEngine.formatNumber(PhoneEngine.nowMillis() - startTime_) + " with state " + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state));
			}
			
			// Same wait for the direct preview, at most 150 steps and 3 s.
			if (this.app.previewDirectState >= 3 && this.app.previewDirectState < 6) {
				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + VideoInterface.stateName(this.app.previewDirectState) + ")"); 
				this.app.previewDirectState = 5;

				long startTime_ = PhoneEngine.nowMillis();
				for (int i1_ = 0; i1_ < 150L; i1_++) {
					Thread.sleep(20);
					if (terminated || this.app.stopping || this.waitLock != null || (PhoneEngine.nowMillis() - startTime_) > 3000L || !this.isAlive()) break;
					if (this.app.previewDirectState < 3 || this.app.previewDirectState >= 6) break;
					if (this.app.previewDirectState != 5) {
						this.app.previewDirectState = 5;
					}
				}
				
				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) wait finished for previous direct preview in " + PhoneEngine.formatNumber(PhoneEngine.nowMillis() - startTime_) + " with state " + VideoInterface.stateName(this.app.previewDirectState));
			}
			
			// Leftover readers and processes of the recorder and of the direct preview are closed
			// and force-stopped so none of them carries over to the new run.
			if (this.getVideoSessionFor(130).getVideoState().stdout != null) {
				try {
					this.getVideoSessionFor(130).getVideoState().stdout.close();
				} catch (Throwable t_) {
				}
				this.getVideoSessionFor(130).getVideoState().stdout = null;
			} //if

			if (this.getVideoSessionFor(130).getVideoState().stderr != null) {
				try {
					this.getVideoSessionFor(130).getVideoState().stderr.close();
				} catch (Throwable t_) {
				}
				this.getVideoSessionFor(130).getVideoState().stderr = null;
			} //if
			
			if (this.app.previewDirectOut != null) {
				try {
					this.app.previewDirectOut.close();
				} catch (Throwable t_) {
				}
				this.app.previewDirectOut = null;
			} //if

			if (this.app.previewDirectErr != null) {
				try {
					this.app.previewDirectErr.close();
				} catch (Throwable t_) {
				}
				this.app.previewDirectErr = null;
			} //if

			if (this.getVideoSessionFor(130).getVideoState().proc != null) {
				try {
					if (this.app.isRunning(this.getVideoSessionFor(130).getVideoState().proc)) {
						this.app.stopProcess(this.getVideoSessionFor(130).getVideoState().proc, true);
					}

					this.getVideoSessionFor(130).hasPrimaryCache();
				} catch (Throwable t_) {
				}
				this.getVideoSessionFor(130).getVideoState().proc = null;
			} //if

			if (this.app.previewDirectProc != null) {
				try {
					if (this.app.isRunning(this.app.previewDirectProc)) {
						this.app.stopProcess(this.app.previewDirectProc, true);
					}
				} catch (Throwable t_) {
				}
				this.app.previewDirectProc = null;
			} //if
			
			// Stopping during the waits ends with state 7, finishStop and the abort log.
			if (this.terminated || this.app.stopping || !this.isAlive()) {
				this.getVideoSessionFor(130).getVideoState().state = 7;
				this.getVideoSessionFor(130).finishStop();
				reportAbort();
				return;
			}
			
			// State 1 tells the direct preview to refuse and the stream preview to wait while the
			// recorder is being prepared.
			this.getVideoSessionFor(130).getVideoState().state = 1;
			int payloadType_ = this.app.resolvePayloadType(this.getVideoSessionFor(130).recordCodec);
			int codecId_ = this.app.resolveCodecId(this.getVideoSessionFor(130).recordCodec);

			if (this.getEndpoint() == null && this.app.logLevel > 3) {
				this.getVideoSessionFor(130).log(3, "WARNING,video ep is null on recording");
			}
			
			// Default command template. For record type 3 a non-empty ffmpegTemplate replaces it,
			// and for type 4 a non-empty ffmpegTemplateAlt. Each uppercase word is a placeholder
			// replaced below.
			String cmdEnd_ = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

			if (this.getVideoSessionFor(130).recordType == 3 && this.app.ffmpegTemplate.length() > 0) {
				cmdEnd_ = this.app.ffmpegTemplate;
			} else if (this.getVideoSessionFor(130).recordType == 4 && this.app.ffmpegTemplateAlt.length() > 0) {
				cmdEnd_ = this.app.ffmpegTemplateAlt;
			}
			
			// Pieces substituted for VGENERAL, VDEVICEALL, VPROCESSING, VSDP and VRTP. They
			// contain further placeholders, so these five are replaced before the names inside
			// them.
			String vGeneral_ = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
			String vDeviceAll_ = "-f VDEVICETYPE VDEVICEINPUT";
			String vProcessing_ = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
			String vSdp_ = "-f rtp";
			String vRTP_ = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
			String deviceType_ = "dshow";
			String deviceInput_ = "-i video=\"VDEVICENAME\"";
			String deviceName_ = this.app.videoDevice;

			int payload_ = payloadType_;
			String videoHeight_ = "-2";
			String codecName_ = "h264";
			String codecParams_ = "";
			String baseLine_ = "";
			String payloadInfo_ = "";
			String addrReal_;
			int portReal_;

			// With external video handling, send the media to the endpoint's RTP address, otherwise use local ip and port
			if (this.app.videoHandling == 3 && this.app.videoExternal == 0 && this.getEndpoint() != null) {
				// The endpoint's RTP address is resolved into the host and port that ffmpeg sends
				// to.
				String addrMedia_ = this.getEndpoint().getRtpAddress();
				addrReal_ = this.app.resolveVideoHost(addrMedia_, addrMedia_);
				portReal_ = this.app.resolveVideoPort(addrMedia_, 0);
			} else {
				// Otherwise the stream goes to defaultIp on the session's record port.
				addrReal_ = this.app.defaultIp;
				portReal_ = this.getVideoSessionFor(130).getRecordPort();
			}

			// Payload description from the remote SDP, reported as the last field of the status
			// line.
			if (this.getEndpoint() != null) payloadInfo_ = this.getEndpoint().remoteSdp.describePayload(payloadType_);
			
			// ffmpeg's -sdp_file writes the SDP of its RTP output to the session's record SDP
			// path, which the stream preview reads later.
			vSdp_ = vSdp_ + " -sdp_file " + "\"" + this.getVideoSessionFor(130).getRecordSdpPath() + "\"";

			// A movie mode or movieFile replaces the whole device input with a file; a movieFile
			// of 'true' means movie.mkv.
			if (this.app.movieMode > 0) {
				vDeviceAll_ = "-i movie.mkv";
			}

			if (this.app.movieFile.length() > 0) {
				if (this.app.movieFile.equalsIgnoreCase("true")) {
					vDeviceAll_ = "-i movie.mkv";
				} else {					
					vDeviceAll_ = "-i " + this.app.movieFile;
				} //else
			} //if
			
			if (this.app.gopLength >= 0) {
				if (this.app.gopLength < 0) {
					vGeneral_ += " -g 60";
				} else {					
					vProcessing_ += (" -g " + PhoneEngine.formatNumber(this.app.gopLength)); // an output option: ffmpeg 5 refuses it before the input
				} //else
			}

			// codecId_ picks the ffmpeg encoder and its option string; an id not listed keeps h264
			// with empty codec options.
			if (codecId_ == -1020) {
				codecName_ = "h264";
				codecParams_ = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
				
				// A packetization mode that parses as 0 puts -rtpflags h264_mode0 in front of the
				// RTP target; a value that does not parse counts as 1.
				if (PhoneEngine.parseInt(this.getVideoSessionFor(130).getPacketizationMode(this.getEndpoint(), payloadType_), 1) == 0) {
					vRTP_ = "-rtpflags h264_mode0 " + vRTP_;
				}
			} else if (codecId_ == -1029) {
				codecName_ = "libx265";
				codecParams_ = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
			} else if (codecId_ == -1025) {
				codecName_ = "vp8";
				codecParams_ = "-crf VCRF -b:v VBANDWIDTHk";
			} else if (codecId_ == -1028) {
				codecName_ = "vp9";
				codecParams_ = "-crf VCRF -b:v VBANDWIDTHk";
			} else if (codecId_ == -1022) {
				codecName_ = "h263";
				codecParams_ = "";
			} else if (codecId_ == -1023) {
				codecName_ = "h261";
				codecParams_ = "";
			} else if (codecId_ == -1024) {
				codecName_ = "theora";
				codecParams_ = "";
			} else if (codecId_ == -1021) {
				codecName_ = "libxvid";
				codecParams_ = "-qscale:v VQSCALE";
			} else if (codecId_ == -1027) {
				codecName_ = "mpeg2video";
				codecParams_ = "-qscale:v VQSCALE";
			} //else

			// The quality level sets bitrate in kbit/s, maximum size, frame rate, CRF and qscale:
			// 1–2 very low, 3–4 low, 5–6 default, 10 higher, 11–12 high, 13–17 super high, 18 and
			// up max. Levels of 0 or below, 7, 8 and 9 take the 2000 kbit/s 1280×720 branch, whose
			// H.264 profile follows h264ProfileCode.
			int qualityLevel_ = this.getVideoSessionFor(130).getQualityLevel(this.getEndpoint());
			int maxBitrate_;
			int maxWidth_;
			int maxHeight_;
			int minFramerate_;
			int crfValue_;
			int qscaleValue_;
			String profileValue_;
			String pixelValue_;
			String levelValue_;

			if (qualityLevel_ > 0 && qualityLevel_ != 7 && qualityLevel_ != 8 && qualityLevel_ != 9) {
				if (qualityLevel_ <= 2) {
					// Very low
					maxBitrate_ = 192;
					maxWidth_ = 176;
					maxHeight_ = 144;
					minFramerate_ = 5;
					crfValue_ = 40;
					qscaleValue_ = 20;
					profileValue_ = "baseline";
					pixelValue_ = "yuv420p";
					levelValue_ = "1.1";
				} else if (qualityLevel_ <= 4) {
					// Low
					maxBitrate_ = 192;
					maxWidth_ = 320;
					maxHeight_ = 240;
					minFramerate_ = 10;
					crfValue_ = 38;
					qscaleValue_ = 18;
					profileValue_ = "baseline";
					pixelValue_ = "yuv420p";
					levelValue_ = "1.2";
				} else if (qualityLevel_ < 9) {
					// Default
					maxBitrate_ = 800;
					maxWidth_ = 640;
					maxHeight_ = 480;
					minFramerate_ = 18;
					crfValue_ = 35;
					qscaleValue_ = 16;
					profileValue_ = "baseline";
					pixelValue_ = "yuv420p";
					levelValue_ = "2.2";
				} else if (qualityLevel_ <= 10) {
					// Higher
					maxBitrate_ = 3000;
					maxWidth_ = 1600;
					maxHeight_ = 1200;
					minFramerate_ = 25;
					crfValue_ = 24;
					qscaleValue_ = 10;
					profileValue_ = "high";
					pixelValue_ = "yuv420p";
					levelValue_ = "4.2";
				} else if (qualityLevel_ <= 12) {
					// High
					maxBitrate_ = 5000;
					maxWidth_ = 1920;
					maxHeight_ = 1080;
					minFramerate_ = 30;
					crfValue_ = 22;
					qscaleValue_ = 8;
					profileValue_ = "high";
					pixelValue_ = "yuv420p";
					levelValue_ = "4.2";
				} else if (qualityLevel_ <= 17) {
					// Super high
					maxBitrate_ = 8000;
					maxWidth_ = 2560;
					maxHeight_ = 1440;
					minFramerate_ = 30;
					crfValue_ = 20;
					qscaleValue_ = 6;
					profileValue_ = "high";
					pixelValue_ = "yuv420p";
					levelValue_ = "5.1";
				} else {
					// Max
					maxBitrate_ = 11000;
					maxWidth_ = 3840;
					maxHeight_ = 2160;
					minFramerate_ = 30;
					crfValue_ = 18;
					qscaleValue_ = 4;
					profileValue_ = "high";
					pixelValue_ = "yuv420p";
					levelValue_ = "6.2";
				}
			} else {
				// Default
				maxBitrate_ = 2000;
				maxWidth_ = 1280;
				maxHeight_ = 720;
				minFramerate_ = 24;

				crfValue_ = 28;
				qscaleValue_ = 14;
				
				if (this.app.h264ProfileCode == 7) {
					profileValue_ = "baseline";
				} else if (this.app.h264ProfileCode == 8) {
					profileValue_ = "main";
				} else {
					profileValue_ = "high";
				}
				
				pixelValue_ = "yuv420p";
				levelValue_ = "4.1";
			}
			
			// Parse h264 profile
			if (codecId_ == -1020) {
				// For H.264, a profile-level-id from the SDP that parseProfileLevelId accepts
				// replaces profile, pixel format and level and supplies extra options. Non-empty
				// engine overrides win over both.
				String profileLevel_ = this.getVideoSessionFor(130).getProfileLevelId(this.getEndpoint(), payloadType_, false);
				if (this.getVideoSessionFor(130).parseProfileLevelId(profileLevel_)) {
					profileValue_ = this.getVideoSessionFor(130).h264Profile;
					pixelValue_ = this.getVideoSessionFor(130).pixelFormat;
					levelValue_ = this.getVideoSessionFor(130).levelString;
					baseLine_ = this.getVideoSessionFor(130).extraOptions;
				}

				if (this.app.h264ProfileOverride.length() > 0) profileValue_ = this.app.h264ProfileOverride; 
				if (this.app.h264PixelOverride.length() > 0) pixelValue_ = this.app.h264PixelOverride; 
				if (this.app.h264LevelOverride.length() > 0) levelValue_ = this.app.h264LevelOverride; 
			}			
			
			// Check bitrate limit
			int bitrateLimit_ = this.getVideoSessionFor(130).getBitrate(this.getEndpoint(), payloadType_);
			// Remote limits can only lower the values: a bitrate limit of 500 turns 800 into 500,
			// and a frame rate limit counts only from 3 up.
			if (bitrateLimit_ > 0 && bitrateLimit_ < maxBitrate_) maxBitrate_ = bitrateLimit_; 

			// Check framerate limit
			int framerateLimit_ = this.getVideoSessionFor(130).getFramerate(this.getEndpoint(), payloadType_);
			if (framerateLimit_ >= 3 && framerateLimit_ < minFramerate_) minFramerate_ = framerateLimit_;
			
			// Width and height overrides replace the maximums. A height override also makes the
			// scale filter cap the height at that value, instead of the -2 that keeps ffmpeg's
			// aspect ratio.
			if (this.app.widthOverride > 0) maxWidth_ = this.app.widthOverride;
			
			if (this.app.heightOverride > 0) {
				maxHeight_ = this.app.heightOverride;
				videoHeight_ = "'min(VHEIGH,ih)'";
			}
			
			// Maps the engine log level to ffmpeg's -loglevel: above 10 debug, 9–10 verbose, 6–8
			// info, 5 info only in movie mode, 4–5 warning, 2–3 error, otherwise quiet.
			String logLevel_;
			if (this.app.logLevel > 10) {
				logLevel_ = "debug";
			} else if (this.app.logLevel > 8) {
				logLevel_ = "verbose";
			} else if (this.app.logLevel > 5) {
				logLevel_ = "info";
			} else if (this.app.logLevel >= 5 && this.app.movieMode > 0) {
				logLevel_ = "info";
			} else if (this.app.logLevel > 3) {
				logLevel_ = "warning";
			} else if (this.app.logLevel > 1) {
				logLevel_ = "error";
			} else {
				logLevel_ = "quiet";
			}
			
			// Capture input format: dshow by default, avfoundation on macOS and v4l2 on Linux; a
			// configured videoDeviceType overrides all three.
			if (this.app.isMacOs()) {
				deviceType_ = "avfoundation";
			} else if (PhoneEngine.isLinux()) {
				deviceType_ = "v4l2";
			}
			
			// A configured device type (video_devicetype, e.g. lavfi) reads the device name as its input.
			if (this.app.videoDeviceType.length() > 0) {
				deviceType_ = this.app.videoDeviceType;
				deviceInput_ = "-i VDEVICENAME";
			}

			if (this.app.movieMode <= 0 && this.app.movieFile.length() <= 0) {
				// Without a movie, record type 4 captures the screen: a named capture device on
				// Windows, device 0 on macOS, and x11grab on DISPLAY (:0.0 when unset) elsewhere.
				// For other types an empty or 'default' device name is resolved instead. That
				// gives the first listed device on Windows (vfwcap device 0 if none), 'default' on
				// macOS and /dev/video0 elsewhere.
				if (this.getVideoSessionFor(130).recordType == 4) {
					if (PhoneEngine.isWindows()) {
						deviceName_ = "screen-capture-recorder";
					} else if (this.app.isMacOs()) {
						deviceName_ = "0";
					} else {
						deviceType_ = "x11grab";
						deviceName_ = System.getenv("DISPLAY") != null ? System.getenv("DISPLAY") : ":0.0";
						deviceInput_ = "-i VDEVICENAME";
					} //else
				} else if ((deviceName_.length() <= 0 || deviceName_.equalsIgnoreCase("default")) && this.app.movieMode <= 0) {
					if (PhoneEngine.isWindows()) {
						// find first device
						String devList_ = this.app.listDevices(1, false);														
						String deviceFind_ = this.app.firstToken(devList_, "\r\n", true).trim();
						
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,video device found as " + deviceFind_ + " (" + this.app.describeDevice(devList_, "\r\n", ",", true) + ")");
						if (deviceFind_.length() > 0) deviceName_ = deviceFind_;
								
						if (deviceName_.length() <= 0 || deviceName_.equalsIgnoreCase("default")) {
							vDeviceAll_ = "-f vfwcap -i 0";
						}
					} else if (this.app.isMacOs()) {
						deviceName_ = "default";
					} else {
						deviceInput_ = "-i /dev/video0";
					}
				}
			}
			
			// Substitution order matters, because some placeholders are prefixes of others or sit
			// inside substituted pieces. VCODECPARAMS goes before VCODEC, VHEIGHSTR before VHEIGH,
			// VDEVICEALL before VDEVICETYPE, VDEVICEINPUT and VDEVICENAME, and each piece before
			// the numbers inside it. Replacing VCODEC first, for example, would leave h264PARAMS
			// in the command.
			String cmdMiddle_ = cmdEnd_;
			// FFMPEGPATH becomes the value of getSdpPath(true).
			cmdMiddle_ = cmdMiddle_.replace("FFMPEGPATH", this.getVideoSessionFor(130).getSdpPath(true));
			cmdMiddle_ = cmdMiddle_.replace("VGENERAL", vGeneral_);
			cmdMiddle_ = cmdMiddle_.replace("VDEVICEALL", vDeviceAll_);
			cmdMiddle_ = cmdMiddle_.replace("VCODECPARAMS", codecParams_);
			cmdMiddle_ = cmdMiddle_.replace("VPROCESSING", vProcessing_);
			cmdMiddle_ = cmdMiddle_.replace("VSDP", vSdp_);
			cmdMiddle_ = cmdMiddle_.replace("VRTP", vRTP_);
			
			cmdMiddle_ = cmdMiddle_.replace("VDEVICETYPE", deviceType_);
			cmdMiddle_ = cmdMiddle_.replace("VDEVICEINPUT", deviceInput_);
			cmdMiddle_ = cmdMiddle_.replace("VDEVICENAME", deviceName_);

			cmdMiddle_ = cmdMiddle_.replace("VCODECPARAMS", codecParams_);
			cmdMiddle_ = cmdMiddle_.replace("VTARGETADDRESS", this.app.buildTargetAddress(addrReal_, portReal_));
			cmdMiddle_ = cmdMiddle_.replace("VTARGETIP", addrReal_);
			cmdMiddle_ = cmdMiddle_.replace("VTARGETPORT", PhoneEngine.formatInt(portReal_));
			cmdMiddle_ = cmdMiddle_.replace("VCODEC", codecName_);
			cmdMiddle_ = cmdMiddle_.replace("VPAYLOAD", PhoneEngine.formatInt(payload_));
			
			// In the default codec options H264_LEVEL is followed directly by H264_EXTRA, so level
			// and extra options are joined without a space: level 3.1 with empty extras gives
			// -level:v 3.1.
			cmdMiddle_ = cmdMiddle_.replace("H264_PROFILE", profileValue_);
			cmdMiddle_ = cmdMiddle_.replace("H264_PIXELFORMAT", pixelValue_);
			cmdMiddle_ = cmdMiddle_.replace("H264_LEVEL", levelValue_);
			cmdMiddle_ = cmdMiddle_.replace("H264_EXTRA", baseLine_);
			
			cmdMiddle_ = cmdMiddle_.replace("VFPS", PhoneEngine.formatInt(minFramerate_));
			cmdMiddle_ = cmdMiddle_.replace("VCRF", PhoneEngine.formatInt(crfValue_));
			cmdMiddle_ = cmdMiddle_.replace("VQSCALE", PhoneEngine.formatInt(qscaleValue_));
			cmdMiddle_ = cmdMiddle_.replace("VBANDWIDTH", PhoneEngine.formatInt(maxBitrate_));
			// The buffer size is twice the bitrate: 800 gives -bufsize 1600k.
			cmdMiddle_ = cmdMiddle_.replace("VBUFFSIZE", PhoneEngine.formatInt(maxBitrate_ << 1));
			cmdMiddle_ = cmdMiddle_.replace("VWIDTH", PhoneEngine.formatInt(maxWidth_));
			cmdMiddle_ = cmdMiddle_.replace("VHEIGHSTR", videoHeight_);
			cmdMiddle_ = cmdMiddle_.replace("VHEIGH", PhoneEngine.formatInt(maxHeight_));
			cmdMiddle_ = cmdMiddle_.replace("LOGLEVEL", logLevel_);

			this.getVideoSessionFor(130).log(5, "EVENT,ffmpeg video cmd: " + cmdMiddle_);

			// Line for the report: intParam1, or the endpoint's line when intParam1 is 0 or less.
			int localCallId_ = this.intParam1;
			if (this.getEndpoint() != null) {
				if (this.intParam1 <= 0) localCallId_ = this.getEndpoint().lineId;
				this.getVideoSessionFor(130).log(5, "EVENT,video endpoint is line: " + PhoneEngine.formatInt(localCallId_) + " call-id: " + this.getEndpoint().callId);
			} else {
				this.getVideoSessionFor(130).log(5, "EVENT,video endpoint is null");
			}
			
			// Comma-separated VIDEO,START report, sent with code 242. Its fields are type, line
			// and launchTag; target address and port; codec tag, payload type and quality; chosen
			// and remote bitrate; chosen and remote frame rate; width and height;
			// profile-level-id, profile, pixel format and level; packetization mode and parameter
			// sets; SRTP fields and fmtp; then device name and payload description.
			String tasklog_ = "VIDEO,START,";
			int recordType_ = this.getVideoSessionFor(130).recordType;
			if (recordType_ != 3 && recordType_ != 4) recordType_ = 3;

			tasklog_ += PhoneEngine.formatInt(recordType_) + ",";
			tasklog_ += PhoneEngine.formatInt(localCallId_) + ",";
			tasklog_ += this.getVideoSessionFor(130).launchTag + ",";
			tasklog_ += addrReal_ + ",";
			tasklog_ += PhoneEngine.formatInt(portReal_) + ",";
			tasklog_ += this.app.buildCodecTag(codecId_, 0) + ",";
			tasklog_ += PhoneEngine.formatInt(payloadType_) + ",";
			tasklog_ += PhoneEngine.formatInt(qualityLevel_) + ",";
			tasklog_ += PhoneEngine.formatInt(maxBitrate_) + ",";
			tasklog_ += PhoneEngine.formatInt(this.getVideoSessionFor(130).getBitrate(this.getEndpoint(), payloadType_)) + ",";
			tasklog_ += PhoneEngine.formatInt(minFramerate_) + ",";
			tasklog_ += PhoneEngine.formatInt(this.getVideoSessionFor(130).getFramerate(this.getEndpoint(), payloadType_)) + ",";
			tasklog_ += PhoneEngine.formatInt(maxWidth_) + ",";
			tasklog_ += PhoneEngine.formatInt(maxHeight_) + ",";
			tasklog_ += this.getVideoSessionFor(130).getProfileLevelId(this.getEndpoint(), payloadType_, false) + ",";

			tasklog_ += profileValue_ + ",";
			tasklog_ += pixelValue_ + ",";
			tasklog_ += levelValue_ + ",";
			tasklog_ += this.getVideoSessionFor(130).getPacketizationMode(this.getEndpoint(), payloadType_) + ",";
			
			String parameterSets_ = this.getVideoSessionFor(130).getParameterSets(this.getEndpoint(), payloadType_);
			// The parameter-sets value in-band-parameter-sets=1 is reported as empty.
			if (parameterSets_.equals("in-band-parameter-sets=1")) parameterSets_ = "";
			tasklog_ += parameterSets_ + ",";
			
			// SRTP suite, key parameters and fmtp are filled only with an endpoint and
			// videoExternal of 0 or less; otherwise three empty fields keep the positions.
			if (this.getEndpoint() != null && this.app.videoExternal <= 0) {
				tasklog_ += this.getEndpoint().videoSrtpSuite + ",";
				tasklog_ += this.getEndpoint().videoKeyParams + ",";
				tasklog_ += this.getEndpoint().remoteSdp.fmtp + ",";
			} else {
				tasklog_ += ",,,";
			} //else
			
			tasklog_ += deviceName_ + ",";
			tasklog_ += payloadInfo_;
			this.app.sendStatusLine(tasklog_, 0, 242);
				
			// For locally handled video (or videoExternal 1), the first video call is recorded in
			// the wasvideocall setting. A value of -1 means not yet read, so the stored value is
			// loaded before deciding.
			if ((this.app.videoHandling != 3 || this.app.videoExternal == 1) && this.app.wasVideoCall <= 0) {
				if (this.app.wasVideoCall < 0) {
					this.app.wasVideoCall = this.app.getIntSetting("wasvideocall", -1);
				} //if
				if (this.app.wasVideoCall <= 0) {
					this.app.wasVideoCall = 1;
					this.app.setIntSetting("wasvideocall", this.app.wasVideoCall);
				} //if
			} //if
			
			// External handling: the recorder is marked running without a process, and no reader
			// tasks are started.
			if (this.app.videoHandling == 3) {
				this.getVideoSessionFor(130).getVideoState().state = 2;
				this.getVideoSessionFor(130).log(5, "EVENT,(video) suppressing ffmpeg recording. handled from external module");
				return;
			}

			// The command is split by splitCommand and started with exec on the argument array,
			// which runs no shell, so quoting must be in a form splitCommand handles.
			String[] argTokens_ = PhoneEngine.splitCommand(cmdMiddle_);
			
			this.getVideoSessionFor(130).getVideoState().proc = Runtime.getRuntime().exec(argTokens_);

			if (this.app.isRunning(this.getVideoSessionFor(130).getVideoState().proc)) {
				this.getVideoSessionFor(130).getVideoState().state = 2;
				this.getVideoSessionFor(130).getVideoState().started = true;
				// Reader tasks start only at log level 5 or more; below that, nothing reads
				// ffmpeg's output.
				if (this.app.logLevel >= 5) {						
					this.getVideoSessionFor(130).log(5, "EVENT,ffmpeg video recording started");
					new MAsyncTask(this.app, MATASK_FFMPEG_STDOUT, this.intParam1);
					new MAsyncTask(this.app, MATASK_FFMPEG_STDERR, this.intParam1);
					return;
				} //if
			} else {
				// A process that is not running is destroyed and dropped, the state becomes 7 and
				// finishStop runs.
				if (this.getVideoSessionFor(130).getVideoState().proc != null) {
					try {
						this.getVideoSessionFor(130).getVideoState().proc.destroy();
					} catch (Throwable t_) {
					}
					
					this.getVideoSessionFor(130).hasPrimaryCache();
					this.getVideoSessionFor(130).getVideoState().proc = null;
				}
				
				this.getVideoSessionFor(130).getVideoState().state = 7;
				if (this.app.logLevel >= 2) this.getVideoSessionFor(130).log(2, "WARNING,ffmpeg failed to start video record");				
				this.getVideoSessionFor(130).finishStop();
			}
		} catch (Throwable th_) {
			if (this.app != null) {
				this.app.logError(2, "Handle_MATASK_START_FFMPEG", th_);
			}
		}
	} //startFfmpegVideo
	
	
	/**
	 * Starts an ffplay window for the kind in intParam2: 5 a direct capture-device preview, 6 a
	 * preview of the recorder's RTP stream, anything else the remote playback (reported and stored
	 * as kind 2). Each kind clears its old reader and process slots and builds its command. Only
	 * the remote kind sends a status line, and ffplay is launched unless video is handled
	 * externally or test mode is on. States follow the recorder's: 1 preparing, 2 running, 7
	 * failed or aborted.
	 */
	private void startFfplayVideo() {
		try {
			this.getVideoSessionFor(121);

			if (this.getEndpoint() == null && this.app.logLevel > 3) {
				this.getVideoSessionFor(130).log(3, "EVENT,video ep is null on playback");
			}
			
			// A missing line number is taken from the endpoint; the changed intParam1 is also what
			// the reader tasks receive later.
			if (this.intParam1 <= 0 && this.getEndpoint() != null) this.intParam1 = this.getEndpoint().lineId;

			if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,start video ffplay on line: " + PhoneEngine.formatNumber(this.intParam1) + " type: " + this.getVideoSessionFor(130).modeName(this.intParam2));
			
			switch (this.intParam2) {
				case 5:
					if (this.app.previewDirectState == 2) {
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) video preview direct already started");
						reportAbort();
						return;
					}

					// The direct preview yields to a recorder in state 1 or 2 and waits for a
					// recorder that is still stopping.
					if (this.getVideoSessionFor(130).getVideoState().state > 0 && this.getVideoSessionFor(130).getVideoState().state <= 2) {
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) skip video preview direct because recorder started");
						reportAbort();
						return;
					}

					if (this.getVideoSessionFor(130).getVideoState().state >= 3 && this.getVideoSessionFor(130).getVideoState().state < 6) {
						this.getVideoSessionFor(130).getVideoState().state = 5;
					}

					// Waits for a previous direct preview, at most 150 steps of 20 ms and 3 s.
					if (this.app.previewDirectState >= 3 && this.app.previewDirectState < 6) {
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) waiting for previous direct preview to stop (" + VideoInterface.stateName(this.app.previewDirectState) + ")");
						this.app.previewDirectState = 5;

						long startTime_ = PhoneEngine.nowMillis();
						for (int i1_ = 0; i1_ < 150L; i1_++) {
							Thread.sleep(20);
							if (terminated || this.app.stopping || this.waitLock != null || (PhoneEngine.nowMillis() - startTime_) > 3000L || !this.isAlive()) break;
							if (this.app.previewDirectState < 3 || this.app.previewDirectState >= 6) break;
							if (this.app.previewDirectState != 5) this.app.previewDirectState = 5;
						}
						
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) wait finished for previous direct preview in " + PhoneEngine.formatNumber(PhoneEngine.nowMillis() - startTime_) + " with state " + VideoInterface.stateName(this.app.previewDirectState));
					} //if					
					
					if (this.getVideoSessionFor(130).getVideoState().state >= 3 && this.getVideoSessionFor(130).getVideoState().state < 6) {
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) waiting for recorder to stop (" + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state) + ")");
						this.getVideoSessionFor(130).getVideoState().state = 5;
						
						long startTime_ = PhoneEngine.nowMillis();
						for (int i1_ = 0; i1_ < 150L; i1_++) {
							Thread.sleep(20);
							if (terminated || this.app.stopping || this.waitLock != null || (PhoneEngine.nowMillis() - startTime_) > 3000L || !this.isAlive()) break;
							if (this.getVideoSessionFor(130).getVideoState().state < 3 || this.getVideoSessionFor(130).getVideoState().state >= 6) break;
							if (this.getVideoSessionFor(130).getVideoState().state != 5) this.getVideoSessionFor(130).getVideoState().state = 5;
						}
						
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) wait finished for recorder in " + PhoneEngine.formatNumber(PhoneEngine.nowMillis() - startTime_) + " with state " + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state));
					} //if					
					
					if (this.app.previewDirectOut != null) {
						try {
							this.app.previewDirectOut.close();
						} catch (Throwable t_) {
						}
						this.app.previewDirectOut = null;
					} //if
		
					if (this.app.previewDirectErr != null) {
						try {
							this.app.previewDirectErr.close();
						} catch (Throwable t_) {
						}
						this.app.previewDirectErr = null;
					} //if
					
					if (this.app.previewDirectProc != null) {
						try {
							if (this.app.isRunning(this.app.previewDirectProc)) {
								this.app.stopProcess(this.app.previewDirectProc, true);
							} //if
						} catch (Throwable t_) {
						}
						this.app.previewDirectProc = null;
					} //if

					// State 1 marks the direct preview as preparing; the stream and remote kinds
					// do the same below.
					this.app.previewDirectState = 1;
				break;

				case 6:
					// The stream preview waits for nothing here; it only refuses to start twice
					// and clears its slots.
					if (this.app.previewStreamState == 2) {
						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT, (video) (warn) video preview stream already started");
						reportAbort();
						return;
					}
						
					if (this.app.previewStreamOut != null) {
						try {
							this.app.previewStreamOut.close();
						} catch (Throwable t_) {
						}
						this.app.previewStreamOut = null;
					} //if
		
					if (this.app.previewStreamErr != null) {
						try {
							this.app.previewStreamErr.close();
						} catch (Throwable t_) {
						}
						this.app.previewStreamErr = null;
					} //if
					
					if (this.app.previewStreamProc != null) {
						try {
							if (this.app.isRunning(this.app.previewStreamProc)) {
								this.app.stopProcess(this.app.previewStreamProc, true);
							} //if
						} catch (Throwable t_) {
						}
						this.app.previewStreamProc = null;
					} //if

					this.app.previewStreamState = 1;
				break;
				
				// Remote playback: readers and process are taken from the session, and clearing
				// the process also calls hasSecondaryCache.
				default:
					if (this.getVideoSessionFor(130).outputReader != null) {
						try {
							this.getVideoSessionFor(130).outputReader.close();
						} catch (Throwable t_) {
						}
						this.getVideoSessionFor(130).outputReader = null;
					} //if
		
					if (this.getVideoSessionFor(130).errorReader != null) {
						try {
							this.getVideoSessionFor(130).errorReader.close();
						} catch (Throwable t_) {
						}
						this.getVideoSessionFor(130).errorReader = null;
					} //if
					
					if (this.getVideoSessionFor(130).process != null) {
						try {
							if (this.app.isRunning(this.getVideoSessionFor(130).process)) {
								this.app.stopProcess(this.getVideoSessionFor(130).process, true);
							} //if
						} catch (Throwable t_) {
						}
						this.getVideoSessionFor(130).process = null;
						this.getVideoSessionFor(130).hasSecondaryCache();
					} //if

					this.getVideoSessionFor(130).playbackState = 1;
				break;
			}
			
			String addrReal_;
			int portReal_;
			
			// With external video handling, receive on the endpoint's RTP address, otherwise use local ip and port
			if (this.app.videoHandling == 3 && this.app.videoExternal == 0 && this.getEndpoint() != null && this.intParam2 < 5) {
				// For remote playback with external handling, the remote RTP address is used.
				String addrMedia_ = this.getEndpoint().getRemoteRtpAddress();
				addrReal_ = this.app.resolveVideoHost(addrMedia_, addrMedia_);
				portReal_ = this.app.resolveVideoPort(addrMedia_, 0);
				
				// Release standard video port as it is redirected to external application
				if (this.getEndpoint().videoRtpSocket != null) {
					// Errors while sending the first video RTP packet or terminating the socket
					// are ignored, and the socket is dropped only if both calls succeed.
					try {
						this.getEndpoint().sendVideoRtpFirst();
						this.getEndpoint().videoRtpSocket.Terminate();
						this.getEndpoint().videoRtpSocket = null;
					} catch (Throwable t_) {
					}
				} //if
			} else {
				addrReal_ = this.app.defaultIp;
				portReal_ = this.getVideoSessionFor(130).getPlaybackPort();
			}

			String deviceName_ = this.app.videoDevice;

			String logLevel_;
			if (this.app.logLevel > 10) {
				logLevel_ = "debug";
			} else if (this.app.logLevel > 8) {
				logLevel_ = "verbose";
			} else if (this.app.logLevel > 5) {
				logLevel_ = "info";
			} else if (this.app.logLevel >= 5 && this.app.movieMode > 0) {
				logLevel_ = "info";
			} else if (this.app.logLevel > 3) {
				logLevel_ = "warning";
			} else if (this.app.logLevel > 1) {
				logLevel_ = "error";
			} else {
				logLevel_ = "quiet";
			}
			
			String cmdStart_;
			// Direct preview: refused when the endpoint's callState2 is below 7 or is 12 and up.
			// Otherwise it builds a capture input like the recorder's and uses the built-in
			// command or ffplayDirectTemplate.
			if (this.intParam2 == 5) {
				if (this.getVideoSessionFor(130).endpointInfo != null && (this.getVideoSessionFor(130).endpointInfo.callState2 < 7 || this.getVideoSessionFor(130).endpointInfo.callState2 >= 12)) {
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,(video) preview stream playback aborted");

					this.app.previewDirectState = 7;
					this.getVideoSessionFor(130).finishStop();
					reportAbort();
					return;
				} //if

				// VDEVICEALL expands to VDEVICETYPE followed directly by VDEVICEINPUT. That is why
				// vDeviceType_ ends with a space, and it is empty outside Windows.
				String vDeviceAll_ = "VDEVICETYPEVDEVICEINPUT";
				String vDeviceInput_ = "-i video=\"VDEVICENAME\"";
				String vDeviceType_ = "-f dshow ";
				if (!PhoneEngine.isWindows()) vDeviceType_ = "";
				
				if (this.app.movieMode > 0) {
					vDeviceAll_ = "-i movie.mkv";
				}

				if (this.app.movieFile.length() > 0) {
					if (this.app.movieFile.equalsIgnoreCase("true")) {
						vDeviceAll_ = "-i movie.mkv";
					} else {					
						vDeviceAll_ = "-i " + this.app.movieFile;
					} //else
				} //if

				if (this.app.movieMode <= 0 && this.app.movieFile.length() <= 0 && (deviceName_.length() <= 0 || deviceName_.equalsIgnoreCase("default"))) {
					if (PhoneEngine.isWindows()) {
						// find first device
						String devList_ = this.app.listDevices(1, false);
						String deviceFind_ = this.app.firstToken(devList_, "\r\n", true).trim();

						if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,video device found as " + deviceFind_ + " (" + this.app.describeDevice(devList_, "\r\n", ",", true) + ")");
						if (deviceFind_.length() > 0) deviceName_ = deviceFind_;
								
						if (deviceName_.length() <= 0 || deviceName_.equalsIgnoreCase("default")) {
							vDeviceAll_ = "-f vfwcap -i 0";
						}
					} else if (this.app.isMacOs()) {
						deviceName_ = "default";
					} else {
						vDeviceInput_ = "-i /dev/video0";
					}
				}
				
				// A configured device type (video_devicetype, e.g. lavfi) reads the device name as its input.
				if (this.app.videoDeviceType.length() > 0 && this.app.movieMode <= 0 && this.app.movieFile.length() <= 0) {
					// The configured device type applies only when no movie input is set.
					vDeviceType_ = "-f " + this.app.videoDeviceType + " ";
					vDeviceInput_ = "-i VDEVICENAME";
				}
				
				// The window title, or its override, is stored on the engine so the stop task can
				// address the window.
				String windowTitle_ = this.app.getAppLabel() + " -Local video preview direct";
				if (this.app.previewDirectTitleOverride.length() > 0) windowTitle_ = this.app.previewDirectTitleOverride;
				this.app.previewDirectTitle = windowTitle_;

				cmdStart_ = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay " + PhoneEngine.formatNumber(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \"" + windowTitle_ + "\" -an -preset ultrafast -tune zerolatency";

				if (this.app.ffplayDirectTemplate.length() > 0) cmdStart_ = this.app.ffplayDirectTemplate;

				if (this.app.movieMode > 0) {
					vDeviceAll_ = "-i movie.mkv";
				}

				if (this.app.movieFile.length() > 0) {
					if (this.app.movieFile.equalsIgnoreCase("true")) {
						vDeviceAll_ = "-i movie.mkv";
					} else {					
						vDeviceAll_ = "-i " + this.app.movieFile;
					} //else
				} //if

				cmdStart_ = cmdStart_.replace("VDEVICEALL", vDeviceAll_);
				cmdStart_ = cmdStart_.replace("VDEVICETYPE", vDeviceType_);
				cmdStart_ = cmdStart_.replace("VDEVICEINPUT", vDeviceInput_);
				cmdStart_ = cmdStart_.replace("VDEVICENAME", deviceName_);			
			} else if (this.intParam2 == 6) {
				String sdpFile_ = this.getVideoSessionFor(130).getRecordSdpPath();
				// The stream preview needs the recorder's SDP. It waits when the recorder is not
				// in state 2 or its SDP file is missing, provided the recorder is preparing or the
				// call is in states 7 to 11. The wait runs in 100 ms steps for up to 10 s, or 3 s
				// without endpointInfo.
				if ((this.getVideoSessionFor(130).getVideoState().state != 2 || !this.app.fileExists(sdpFile_)) && (this.getVideoSessionFor(130).getVideoState().state == 1 || (this.getVideoSessionFor(130).endpointInfo != null && this.getVideoSessionFor(130).endpointInfo.callState2 >= 7 && this.getVideoSessionFor(130).endpointInfo.callState2 < 12))) {
					if (this.app.logLevel >= 9) {
						if (this.getVideoSessionFor(130).getVideoState().state != 2) this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process A");
						if (!this.app.fileExists(sdpFile_)) this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process B");
					} //if
					
					long maxWait_ = 10000L;
					if (this.getVideoSessionFor(130).endpointInfo == null) maxWait_ = 3000L;
					
					// The wait ends early when the SDP is ready or a stop of the stream preview
					// has begun (state 3 or more). It also ends when the call has left states 7 to
					// 11 with the recorder not preparing, or when the task is told to stop.
					for (int i1_ = 0; i1_ < (maxWait_ / 100L); i1_++) {
						waitWhileRunning(100);
						if ((this.getVideoSessionFor(130).getVideoState().state == 2 && this.app.fileExists(sdpFile_)) ||
								this.app.previewStreamState >= 3 ||
								(this.getVideoSessionFor(130).getVideoState().state != 1 && (this.getVideoSessionFor(130).endpointInfo == null || this.getVideoSessionFor(130).endpointInfo.callState2 < 7 || this.getVideoSessionFor(130).endpointInfo.callState2 >= 12)) || 
								terminated || this.app.stopping || this.waitLock != null || !this.isAlive()) break;
					} //for
					
					if (this.app.logLevel >= 9) {
						if (this.app.previewStreamState >= 3) {					
							this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished but aborted " + VideoInterface.stateName(this.app.previewStreamState));
						} else if (this.getVideoSessionFor(130).getVideoState().state != 1 && (this.getVideoSessionFor(130).endpointInfo == null || this.getVideoSessionFor(130).endpointInfo.callState2 < 7 || this.getVideoSessionFor(130).endpointInfo.callState2 >= 12)) { 
							this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished but ep state changed " + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state));
						} else if (!terminated && !this.app.stopping && this.waitLock == null && this.isAlive()) {
							if (this.getVideoSessionFor(130).getVideoState().state != 2) {
								this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished, but recorder still not started " + VideoInterface.stateName(this.getVideoSessionFor(130).getVideoState().state));
							} else if (!this.app.fileExists(sdpFile_)) {
								this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
							} else {
								this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished succ");
							} //else
						} else {
							this.getVideoSessionFor(130).log(9, "EVENT,(video) wait for ffmpeg process finished but thread terminated");
						}
					} //if
				}
				
				// Aborts with state 7 when stopping, when the stream preview is being stopped, or
				// when the call is outside states 7 to 11.
				if (terminated || this.app.stopping || this.app.previewStreamState >= 3 || (this.getVideoSessionFor(130).endpointInfo != null && (this.getVideoSessionFor(130).endpointInfo.callState2 < 7 || this.getVideoSessionFor(130).endpointInfo.callState2 >= 12))) {
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,(video) preview direct playback aborted");

					this.app.previewStreamState = 7;
					this.getVideoSessionFor(130).finishStop();
					reportAbort();
					return;
				} //if
				
				// The recorder SDP is read, with mvideo_rec.sdp as the fallback; fewer than 10
				// characters counts as no SDP.
				String streamContents_ = "";
				if (this.app.fileExists(sdpFile_)) {
					streamContents_ = this.app.readSdpFile(sdpFile_, false);
				} else if (this.app.fileExists("mvideo_rec.sdp")) {
					streamContents_ = this.app.readSdpFile("mvideo_rec.sdp", false);
				} //else

				if (streamContents_.length() < 10) {
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "WARNING,(video) ffplay preview stream failed because no sdp found: " + sdpFile_);
					
					this.app.previewStreamState = 7;
					this.getVideoSessionFor(130).finishStop();
					reportAbort();
					return;
				} //if
				
				// replaceSection receives the text between m=video and RTP with the preview port,
				// and the text between c=IN IP4 and a carriage return with defaultIp. The result
				// is written to the preview SDP path that ffplay opens.
				streamContents_ = this.app.replaceSection(streamContents_, "\nm=video ", " RTP", PhoneEngine.formatNumber(this.app.getPreviewPort()));
				streamContents_ = this.app.replaceSection(streamContents_, "\nc=IN IP4 ", "\r", this.app.defaultIp);

				String sdpFile2_ = this.getVideoSessionFor(130).getPreviewSdpPath();
				
				this.app.writeSdpFile(streamContents_, sdpFile2_, false);
				
				if (!this.app.fileExists(sdpFile2_)) {
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "WARNING,(video) ffplay preview stream failed because no sdp2 found: " + sdpFile2_);
					this.app.previewStreamState = 7;
					this.getVideoSessionFor(130).finishStop();
					reportAbort();
					return;
				} //if
				
				deviceName_ = "rtp";
				
				String windowTitle_ = this.app.getAppLabel() + " -Local video preview stream";
				if (this.app.previewStreamTitleOverride.length() > 0) windowTitle_ = this.app.previewStreamTitleOverride;				
				this.app.previewStreamTitle = windowTitle_;
				
				cmdStart_ = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneEngine.formatNumber(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle_ + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneEngine.formatIndex(40) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
				
				if (this.app.ffplayStreamTemplate.length() > 0) {					
					cmdStart_ = this.app.ffplayStreamTemplate;
				} //if
				
				cmdStart_ = cmdStart_.replace("SDPFILE", sdpFile2_);
			} else {
				deviceName_ = "rtp";

				String sdpFile_ = this.getVideoSessionFor(130).getPlaySdpPath();
				// Remote playback needs the play SDP. If it is missing, prepareSdp is asked to
				// write one; a second miss ends the start with only a warning, and the playback
				// state stays 1.
				if (sdpFile_.length() < 2 || !this.app.fileExists(sdpFile_)) {
					this.getVideoSessionFor(130).prepareSdp(null, 2, "", "play_selfcamera");
					
					sdpFile_ = this.getVideoSessionFor(130).getPlaySdpPath();
					if (sdpFile_.length() < 2 || !this.app.fileExists(sdpFile_)) {
						this.getVideoSessionFor(130).log(5, "WARNING,(video) ffplay failed because no sdp found");
						return;
					} //if
				} //if
				
				// The title names the remote address when one is known; remoteTitleOverride
				// replaces it, and the result is kept for the stop task.
				String windowTitle_ = this.app.getAppLabel() + " -Remote video";
				if (this.getVideoSessionFor(130).remoteAddress.length() > 0) windowTitle_ += (" from: " + this.getVideoSessionFor(130).remoteAddress);
				if (this.app.remoteTitleOverride.length() > 0) windowTitle_ = this.app.remoteTitleOverride;
				this.app.previewRemoteTitle = windowTitle_;
				
				cmdStart_ = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneEngine.formatNumber(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle_ + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneEngine.formatIndex(40) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
				
				if (this.app.ffplayRemoteTemplate.length() > 0) {					
					cmdStart_ = this.app.ffplayRemoteTemplate;
				} //if
				
				cmdStart_ = cmdStart_.replace("SDPFILE", sdpFile_);
			} //else
			
			// Window options for EXTRAPARAMS, each ending in a space because the placeholder is
			// followed directly by -hide_banner. A borderless value of 0 adds -noborder.
			String addArgs_ = "";
			if (this.app.borderless == 0) addArgs_ += "-noborder ";
			
			int alwaysOnTop_ = this.app.alwaysOnTop;
			if (this.intParam2 >= 5) alwaysOnTop_ = this.app.alwaysOnTopDirect;
			int winX_ = this.app.winX;
			int winY_ = this.app.winY;
			int winLeft_ = this.app.winLeft;
			int winTop_ = this.app.winTop;
			
			// Preview kinds use their own size and position settings, with 480×360 when the size
			// is -1.
			if (this.intParam2 >= 5) {
				winX_ = this.app.winXDirect;
				winY_ = this.app.winYDirect;

				if (winX_ == -1) winX_ = 480;
				if (winY_ == -1) winY_ = 360;

				winLeft_ = this.app.winLeftDirect;
				winTop_ = this.app.winTopDirect;
			}
			
			// With placementMode set and no configured left positions, previews go to left 1 and
			// the remote window to left 482; top becomes 28 when no left or top positions are
			// configured at all.
			if (this.app.placementMode != 0) {
				if (this.app.winLeft == -1 && this.app.winLeftDirect == -1) {
					if (this.intParam2 >= 5) {
						winLeft_ = 1;
					} else {
						winLeft_ = 482;
					}
				}
				
				if (this.app.winTop == -1 && this.app.winTopDirect == -1 && this.app.winLeft == -1 && this.app.winLeftDirect == -1) {
					winTop_ = 28;
				}
			} //if
			
			// Only positive values are passed, so 0 or -1 leaves the choice to ffplay.
			if (alwaysOnTop_ > 0) addArgs_ += "-alwaysontop ";
			if (winX_ > 0) addArgs_ += "-x " + PhoneEngine.formatNumber(winX_) + " ";
			if (winY_ > 0) addArgs_ += "-y " + PhoneEngine.formatNumber(winY_) + " ";			
			if (winLeft_ > 0) addArgs_ += "-left " + PhoneEngine.formatNumber(winLeft_) + " ";			
			if (winTop_ > 0) addArgs_ += "-top " + PhoneEngine.formatNumber(winTop_) + " ";
			cmdStart_ = cmdStart_.replace("EXTRAPARAMS", addArgs_);
			
			cmdStart_ = cmdStart_.replace("LOGLEVEL", logLevel_);
			cmdStart_ = cmdStart_.replace("FFPLAYPATH", this.getVideoSessionFor(130).getSdpPath(false));

			if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,ffplay video cmd: " + cmdStart_);		

			// The codec, profile and window values below feed only the report line; the ffplay
			// command is already complete.
			int payloadType_ = this.app.resolvePayloadType(this.getVideoSessionFor(130).playbackCodec);
			int codecId_ = this.app.resolveCodecId(this.getVideoSessionFor(130).playbackCodec);
			
			int qualityLevel_ = this.getVideoSessionFor(130).getQualityLevel(this.getEndpoint());

			String profileValue_ = "main";
			String pixelValue_ = "yuv420p";
			String levelValue_ = "4.1";

			// Parse h264 profile
			if (codecId_ == -1020) {
				String profileLevel_ = this.getVideoSessionFor(130).getProfileLevelId(this.getEndpoint(), payloadType_, false);
				if (this.getVideoSessionFor(130).parseProfileLevelId(profileLevel_)) {
					profileValue_ = this.getVideoSessionFor(130).h264Profile;
					pixelValue_ = this.getVideoSessionFor(130).pixelFormat;
					levelValue_ = this.getVideoSessionFor(130).levelString;
				}

				if (this.app.h264ProfileOverride.length() > 0) profileValue_ = this.app.h264ProfileOverride; 
				if (this.app.h264PixelOverride.length() > 0) pixelValue_ = this.app.h264PixelOverride; 
				if (this.app.h264LevelOverride.length() > 0) levelValue_ = this.app.h264LevelOverride; 
			}
			
			String payloadInfo_ = "";
			if (this.getEndpoint() != null) payloadInfo_ = this.getEndpoint().remoteSdp.describePayload(payloadType_);
			
			int callId_ = -1;
			if (this.getEndpoint() != null) callId_ = this.getEndpoint().lineId;

			String tasklog_ = "VIDEO,START,";
			int playbackType_ = 2;
			if (this.intParam2 >= 5) playbackType_ = this.intParam2;
			
			// From here intParam2 is 2 for the remote kind, so the status line and the slot
			// switches below use the normalized kind.
			this.intParam2 = playbackType_;
			
			tasklog_ += PhoneEngine.formatInt(playbackType_) + ",";
			tasklog_ += PhoneEngine.formatInt(callId_) + ",";
			tasklog_ += this.getVideoSessionFor(130).launchTag + ",";
			tasklog_ += addrReal_ + ",";
			tasklog_ += PhoneEngine.formatInt(portReal_) + ",";
			tasklog_ += this.app.buildCodecTag(codecId_, 0) + ",";
			tasklog_ += PhoneEngine.formatInt(payloadType_) + ",";
			tasklog_ += PhoneEngine.formatInt(qualityLevel_) + ",";
			tasklog_ += PhoneEngine.formatInt(this.getVideoSessionFor(130).getBitrate(this.getEndpoint(), payloadType_)) + ",";
			tasklog_ += ",";
			tasklog_ += PhoneEngine.formatInt(this.getVideoSessionFor(130).getFramerate(this.getEndpoint(), payloadType_)) + ",";
			tasklog_ += ",";
			tasklog_ += PhoneEngine.formatInt(winX_) + ",";
			tasklog_ += PhoneEngine.formatInt(winY_) + ",";
			tasklog_ += this.getVideoSessionFor(130).getProfileLevelId(this.getEndpoint(), payloadType_, false) + ",";

			tasklog_ += profileValue_ + ",";
			tasklog_ += pixelValue_ + ",";
			tasklog_ += levelValue_ + ",";
			tasklog_ += this.getVideoSessionFor(130).getPacketizationMode(this.getEndpoint(), payloadType_) + ",";
			
			String parameterSets_ = this.getVideoSessionFor(130).getParameterSets(this.getEndpoint(), payloadType_);
			if (parameterSets_.equals("in-band-parameter-sets=1")) parameterSets_ = "";
			tasklog_ += parameterSets_ + ",";
			
			if (this.getEndpoint() != null && this.app.videoExternal <= 0) {
				tasklog_ += this.getEndpoint().videoSrtpSuite + ",";
				tasklog_ += this.getEndpoint().videoKeyParams + ",";
				tasklog_ += this.getEndpoint().remoteSdp.fmtp + ",";
			} else {
				tasklog_ += ",,,";
			} //else
			
			tasklog_ += deviceName_ + ",";
			tasklog_ += payloadInfo_ + ",";
			
			// Only the remote kind sends the VIDEO,START line, with code 243.
			if (this.intParam2 < 5) {
				this.app.sendStatusLine(tasklog_, 0, 243);
			}
			
			// ffplay is launched only when videoHandling is not 3 and test mode is off; otherwise
			// the kind is only marked running.
			if (this.app.videoHandling != 3 && this.app.videoTestMode <= 0) {
				if (this.app.logLevel >= 7) this.getVideoSessionFor(130).log(7, "EVENT,ffplay video process starting...");
				String[] ffplayTokens_ = PhoneEngine.splitCommand(cmdStart_);

				Process process_ = Runtime.getRuntime().exec(ffplayTokens_);
				
				// A process that is not running marks the kind 7, is destroyed, and ends the start
				// with finishStop.
				if (!this.app.isRunning(process_)) {
					if (this.app.logLevel >= 2) this.getVideoSessionFor(130).log(2, "WARNING,ffplay failed to start video play. type: " + this.getVideoSessionFor(130).modeName(this.intParam2));
	
					switch (this.intParam2) {
						case 5:
							this.app.previewDirectState = 7;
						break;

						case 6:
							this.app.previewStreamState = 7;
						break;
						
						default:
							this.getVideoSessionFor(130).playbackState = 7;
						break;
					}
	
					if (process_ != null) {
						try {
							process_.destroy();
						} catch (Throwable t_) {
						}
					}
					
					this.getVideoSessionFor(130).finishStop();
					return;
				}

				if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,ffplay video playback started. type: " + this.getVideoSessionFor(130).modeName(this.intParam2));
				
				switch (this.intParam2) {
					case 5:
						this.app.previewDirectProc = process_;
						this.app.previewDirectState = 2;							
					break;

					case 6:
						this.app.previewStreamProc = process_;
						this.app.previewStreamState = 2;							
					break;
					
					default:
						this.getVideoSessionFor(130).process = process_;
						this.getVideoSessionFor(130).playbackState = 2;
					break;
				}
				
				// logLevel_ is quiet exactly when the engine log level is 1 or less, so the reader
				// tasks start whenever that level is above 1.
				if (this.app.logLevel > 1 || !logLevel_.equalsIgnoreCase("quiet")) {
					new MAsyncTask(this.app, MATASK_FFPLAY_STDOUT, this.intParam1, this.intParam2);
					new MAsyncTask(this.app, MATASK_FFPLAY_STDERR, this.intParam1, this.intParam2);
				}
			} else {
				switch (this.intParam2) {
					case 5:
						this.app.previewDirectState = 2;
					break;

					case 6:
						this.app.previewStreamState = 2;
					break;
						
					default:
						this.getVideoSessionFor(130).playbackState = 2;
					break;
				}

				// Test mode writes the finished command to playtest.bat in scriptDir instead of
				// running it.
				if (this.app.videoTestMode > 0) {
					this.app.writeSdpFile(cmdStart_, this.app.scriptDir + "playtest.bat", false);
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,video test play should be started from " + this.app.scriptDir + "playtest.bat");
				} else {
					if (this.app.logLevel >= 5) this.getVideoSessionFor(130).log(5, "EVENT,suppressing ffplay video playback type " + this.getVideoSessionFor(130).modeName(this.intParam2) + ". handled from external module");
				}
			}
		} catch (Throwable ta_) {
			if (this.app != null) {
				this.app.logError(2, "Handle_MATASK_START_FFPLAY", ta_);
			}
		}
	}
} //MAsyncTask
