/*
 * Runs a worker loop on its own thread that keeps calling the engine's doWork and reports changes
 * between paused and running. dowith stores the last state reported, so pauseTask and startTask
 * fire once per change rather than on every pass. After the loop ends, it reports stopTask and
 * waits for a stop request.
 */
package quarivia;

/**
 * Thread template
 */
public class ThreadTemplate extends Thread {
	private PhoneEngine engine = null;
	
	private boolean stopRequested = false;
	private boolean finished = false;

	public ThreadTemplate(PhoneEngine parent) {
		engine = parent;		
	}

	/**
	 * The thread's main loop
	 */
	@Override
	public void run() {
		int dowith = 0;
		
		try {

			if (engine != null)
				engine.setThreadName("ThreadTemplate");
			else
				PhoneEngine.setThreadNameStatic("ThreadTemplate");

			engine.startTask("ThreadTemplate1");
			
			while (!stopRequested) {

				if (dowith != 1)
					engine.doWork();

				// Entering pause sets dowith to 3, which skips this check until the engine
				// resumes.
				if (dowith != 3) {
					if (engine.isPaused()) {
						dowith = 3;
						engine.pauseTask("ThreadTemplate3");
						continue;
					}
				}

				// On the first pass (dowith 0) or on resume, runs one extra doWork and calls
				// startTask once.
				if (dowith != 2) {
					if (!engine.isPaused()) {
						engine.doWork();
						dowith = 2;
						engine.startTask("ThreadTemplate4");
					}
				}

			}
		} catch (Throwable ttt) {
			engine.logException(3, "ThreadTemplate.Run", ttt);
		}

		if (!finished)
			finished = true;
		
		if (!stopRequested)
			try {
				if (dowith != 1)
					engine.stopTask("ThreadTemplate5");

				// wait until stop is requested
				int i = 0;
				// Polls every 100 ms, so the wait is at most 120 × 100 ms = 12 s.
				for (i = 0; i < 120; i++) { // max 120*100= max 12 sec
					if (stopRequested)
						break;
					sleep(100);
				}
			} catch (Throwable t) {
			}

		stopRequested = true;

	}

}
