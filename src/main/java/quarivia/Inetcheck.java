/*
 * Runs a background thread that repeatedly checks connectivity through PhoneEngine. After a start
 * delay it checks once, then loops until terminated or shutdown. Each round runs the engine's
 * check when one is pending, then waits up to ten intervals, ending the round early when the stage
 * advances or checkInternet reports a change. Terminate sets a volatile flag that both the loop
 * and waitInterval poll.
 */
package quarivia;

public class Inetcheck extends Thread
{
	private PhoneEngine phone = null;
	private boolean retryOnFailure = false;
	private volatile boolean terminated = false;
	private int lastResult = -1;

	public Inetcheck(PhoneEngine engine)
	{
		this.phone = engine;
	}

	public Inetcheck(PhoneEngine engine, boolean retryOnFailure)
	{
		this.phone = engine;
		this.retryOnFailure = retryOnFailure;
	}

	public void Terminate()
	{
		try
		{
			this.terminated = true;
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * Sleeps in 200 ms slices so a stop is noticed within one slice, and drops any remainder: 1150
	 * ms gives 5 slices, or 1000 ms. A wake request ends the wait early but still returns true.
	 * Stop, shutdown or an exception returns false.
	 */
	private boolean waitInterval(long delayMillis)
	{
		try
		{
			if (this.terminated || this.phone == null || this.phone.shuttingDown)
			{
				return false;
			}

			long steps = delayMillis / 200L;
			for (int i = 0; i < steps; i++)
			{
				sleep(200L);
				if (this.phone.wakeRequested)
				{
					this.phone.wakeRequested = false;
					break;
				}
				if (this.terminated || this.phone == null || this.phone.shuttingDown)
				{
					return false;
				}
			}
			return true;
		}
		catch (Throwable ex)
		{
			return false;
		}
	}

	public void run()
	{
		try
		{
			this.phone.traceStart("inetcheck");
			this.phone.traceEnd("inetcheck1");

			this.terminated = false;
			long checkIntervalMillis = 8000L;

			if (this.phone.fastStart)
			{
				// With a fast start, the interval and the first delay are randomized instead of
				// using 8 s and 3 s.
				checkIntervalMillis = this.phone.randomBetween(5000, 17000);
				long initialDelay = this.phone.randomBetween(200, 10000);
				waitInterval(initialDelay);
			}
			else
			{
				waitInterval(3000L);
			}

			this.phone.checkInternet(true);

			// set when the last internet check succeeded, forcing a full check next round
			boolean forceCheck = false;

			while (!this.terminated && !this.phone.shuttingDown)
			{
				if (this.phone.checkPending)
				{
					// A check is skipped only when it isn't forced, the last result was 2, the
					// phone is online, and an ok or fail happened within 8000 ms; a negative age,
					// from a clock moving back, is not treated as recent.
					boolean skipRun = !forceCheck && this.lastResult == 2;

					if (skipRun)
					{
						boolean recentOk = this.phone.lastOkMillis != 0L
								&& PhoneEngine.nowMillis() - this.phone.lastOkMillis < 8000L
								&& PhoneEngine.nowMillis() - this.phone.lastOkMillis >= 0L;
						boolean recentFail = this.phone.lastFailMillis != 0L
								&& PhoneEngine.nowMillis() - this.phone.lastFailMillis < 8000L
								&& PhoneEngine.nowMillis() - this.phone.lastFailMillis >= 0L;
						skipRun = (recentOk || recentFail) && this.phone.isOnline();
					}

					if (!skipRun)
					{
						this.lastResult = this.phone.runCheck(false, this.retryOnFailure || forceCheck);
					}
				}

				forceCheck = false;

				for (int i = 0; i < 10; i++)
				{
					if (!waitInterval(checkIntervalMillis))
					{
						break;
					}

					this.phone.refreshState();

					// Stage 1 or 2 is moved to 3, and the round ends unless the last result was 1.
					if (this.phone.stage > 0 && this.phone.stage < 3)
					{
						this.phone.stage = 3;
						if (this.lastResult != 1)
						{
							break;
						}
					}

					boolean skipWait = this.lastResult == 2
							&& this.phone.lastOkMillis != 0L
							&& PhoneEngine.nowMillis() - this.phone.lastOkMillis < 8000L
							&& PhoneEngine.nowMillis() - this.phone.lastOkMillis >= 0L;

					if (skipWait || !this.phone.checkPending)
					{
						skipWait = true;
					}
					else
					{
						this.phone.refreshState();
						skipWait = this.phone.isReachable() && this.lastResult == 2;
					}

					if (skipWait)
					{
						continue;
					}

					// A true result forces the next round's check and passes it the retry flag.
					if (this.phone.checkInternet(false))
					{
						forceCheck = true;
						break;
					}
				}
			}
		}
		catch (Throwable ex)
		{
		}
	}
}
