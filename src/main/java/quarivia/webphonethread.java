/*
 * Drives the phone module's main loop on its own thread. If wp is already connected it does
 * nothing; otherwise it marks wp connected, creates and initializes an engine when wp has none,
 * prepares the engine, starts components and calls onTimer, then repeats waiting for engine events
 * and calling onTimer until wp.moduleStatus reaches 7. Between timer calls it sends keep-alives,
 * logs a status line, reduces echo cancellation and media enhancements under high CPU or memory
 * load, and updates the display. On exit it sends a stop message, flushes chat, and sets module
 * status 8, then 11 around doStop.
 */
package quarivia;

public class webphonethread extends Thread
{
	/**
	 * Module whose flags, status and engine this thread reads and changes; error handlers also
	 * reach it through the local alias tmp5.
	 */
	private quariviaMain wp = null;

	public webphonethread(quariviaMain p_wp)
	{
		wp = p_wp;
	}

    public void run()
    {
	// PhoneEngine.lastStep is a static step marker updated as the steps pass; 499 is stored when
	// run returns.
	PhoneEngine.lastStep = 497;
	setName("webphonemain");
	PhoneEngine.lastStep = 498;
	// Alias for wp set at the start of the try, so handlers can check it for null before logging
	// through its engine.
	quariviaMain tmp5 = null; 
		// Local progress number appended to each logged error so the failing step can be found.
		int stage = 0;
		PhoneEngine.lastStep = 500;

	mainBlock:
	{
        try
        {
            stage = 1;
            tmp5 = wp;
	    PhoneEngine.lastStep = 501;

            // A repeated start on a connected module breaks out of the whole block, skipping both
            // the loop and the cleanup.
            if (wp.connected)
                break mainBlock;

            wp.connected = true;

            // A status of 5 or more is reset to 0 so startup begins below 5; it is raised to 5
            // just before the first onTimer, and the loop ends once it reaches 7.
            if (wp.moduleStatus >= 5)
                wp.setModuleStatus(0, 17);

            stage = 2;
	    PhoneEngine.lastStep = 502;
            if (wp.engine != null)
                wp.engine.setThreadName("wmain");

	    PhoneEngine.lastStep = 503;
            PhoneEngine.nowMillis();

            stage = 3;

			try
			{
                stage = 4;
				PhoneEngine.lastStep = 504;

				// Creates the engine only when wp has none. An error here is reported and startup
				// continues, so a still-null engine makes the next call throw into the outer
				// handler, which moves on to cleanup.
				if (wp.engine == null)
				{
                    stage = 5;
					PhoneEngine.lastStep = 505;
					PhoneEngine.nowMillis();
                    stage = 6;
					PhoneEngine.lastStep = 506;
					wp.engine = PhoneEngine.createEngine(wp);
					PhoneEngine.lastStep = 507;					
					wp.engine.initialize("wp" + "999");
	
                    stage = 8;
					PhoneEngine.lastStep = 510;
					PhoneEngine.nowMillis();

					wp.log(4, "EVENT,common initialized 999");
				}
			}
			catch (Throwable e)
			{
				PhoneEngine.reportError("ERROR: errdsfede", e);
			}      
				
            stage = 9;
	    PhoneEngine.lastStep = 511;

            wp.engine.setThreadName("webphonemain");

	    PhoneEngine.lastStep = 512;
            PhoneEngine.nowMillis();

            stage = 10;
	    PhoneEngine.lastStep = 513;

            // Enables automatic registration and clears the browser, answer and hangup flags
            // before the components start.
            wp.autoRegister = true;
            wp.engine.browserFlag = false;
            wp.engine.answerFlag = false;
            PhoneEngine.hangupFlag = false;
			
	    PhoneEngine.lastStep = 514;
            wp.checkConcurrentInstances();

	    PhoneEngine.lastStep = 515;
            wp.log(4, "EVENT,main thread started");
			long tt1 = PhoneEngine.nowMillis();

            stage = 11;
	    PhoneEngine.lastStep = 516;
            // Startup runs in this order: the engine is prepared, components start, afterStart
            // runs, and module status reaches 5 before the first onTimer.
            wp.engine.prepare();
			tt1 = PhoneEngine.nowMillis();
  				
	    PhoneEngine.lastStep = 517;
            wp.startComponents(5);

            stage = 12;
	    PhoneEngine.lastStep = 518;
            wp.afterStart();
			tt1 = PhoneEngine.nowMillis();
 
	    PhoneEngine.lastStep = 519;
            // tmp1 holds the result of the last onTimer call, or true after a display update or a
            // 30-minute refresh; when true, the next pass waits only 10 ms and skips the
            // keep-alive and idle display checks. lastt1 is the time of the last keep-alive,
            // lastt1b that of the last status refresh.
            boolean tmp1 = true;
            long lastt1 = PhoneEngine.nowMillis();
            long lastt1b = PhoneEngine.nowMillis();

            stage = 13;

			if (wp.moduleStatus < 5)
            	wp.setModuleStatus(5, 18);

			tt1 = PhoneEngine.nowMillis();

			stage = 14;
	    PhoneEngine.lastStep = 520;
	    		wp.onTimer();

			stage = 15;
	    PhoneEngine.lastStep = 521;
            // Each pass has two try blocks, so an exception in the event wait or in onTimer is
            // logged and the keep-alive and display part still runs.
            while (wp.moduleStatus < 7)
            {
				try
				{
					stage = 16;
	    PhoneEngine.lastStep = 522;
					tt1 = PhoneEngine.nowMillis();
 
					if (tmp1 == false)
					{
                        wp.engine.pollEvents();
                    }
                    
					if (tmp1 == false)
					{ 
                        // Waits 100 ms when the last timer call returned false and 10 ms
                        // otherwise.
                        wp.engine.waitForEvent(100);                    
                    }
                    else
                    {
                        wp.engine.waitForEvent(10);                    
					}

                    // Status can reach 7 during the wait; the loop then ends without another
                    // onTimer call.
                    if (wp.moduleStatus >= 7)
                    { 
                        break;
                    }
			 
					stage = 19;

	    PhoneEngine.lastStep = 525;
		
					stage = 20;
	    PhoneEngine.lastStep = 526;
                    tt1 = PhoneEngine.nowMillis();

					tmp1 = wp.onTimer();

					tt1 = PhoneEngine.nowMillis();
	    PhoneEngine.lastStep = 527;

				}
				catch (Throwable e)
				{
                    if (tmp5 != null && tmp5.engine != null)
					    tmp5.engine.log(1, "timerb 1x" + " (" + PhoneEngine.intToString(stage) + ")", e);
                    else
                        PhoneEngine.fatal("FATALCATCH: timerb 1x " + PhoneEngine.intToHex(stage));
				}	

				stage = 21;

				try
				{
					stage = 22;
	    PhoneEngine.lastStep = 528;
					tt1 = PhoneEngine.nowMillis();

                    if (tmp1 == false)
                    {
                        stage = 23;
	    PhoneEngine.lastStep = 529;
					    tt1 = PhoneEngine.nowMillis();
                        // Base interval is 10 s, or 5 s when engine.lastTime is under 40 s ago. A
                        // keep-alive is sent after 30 intervals without one (300 s or 150 s), or,
                        // after polling events, after 3 intervals (30 s or 15 s), or after one
                        // interval while speaking with lastTime under 32 s old. E.g. with 5 s and
                        // speaking, 6 s since the last keep-alive triggers one.
                        long ti1 = 10000;
									
                        if (PhoneEngine.nowMillis() - wp.engine.lastTime < 40000)
                            ti1 = 5000;//speed up

                        boolean doKeepAlive = PhoneEngine.nowMillis() - lastt1 > ti1 * 30;

                        if (!doKeepAlive)
                        {
                            //process pending events
                            wp.engine.pollEvents();
                            doKeepAlive = PhoneEngine.nowMillis() - lastt1 > ti1 * 3 || (PhoneEngine.nowMillis() - wp.engine.lastTime < 32000 && wp.engine.isSpeaking() && PhoneEngine.nowMillis() - lastt1 > ti1);
                        }

                        if (doKeepAlive)
                        {
                            stage = 24;
	    PhoneEngine.lastStep = 530;

					        //reset the timeout value
				    	    tt1 = PhoneEngine.nowMillis();
                            // The keep-alive clock is reset before sending, so an exception in
                            // keepAlive does not make the next pass send again at once.
                            lastt1 = PhoneEngine.nowMillis();
                            wp.engine.keepAlive();

                            stage = 25;
	    PhoneEngine.lastStep = 531;

                            // The status line is built only at log levels above 3; memory is used
                            // heap (total minus free) passed through bytesToMb, and cpu is the
                            // cpuHistory entry at cpuIndex.
                            if (tmp5 != null && tmp5.engine != null && tmp5.engine.logLevel > 3)
                            {
                                stage = 26;
	    PhoneEngine.lastStep = 532;

                                tt1 = PhoneEngine.nowMillis();

                                //process pending events
                                wp.engine.pollEvents();

                                String tmp9 = "in idle: no,";
				    	        boolean tmp8 = wp.engine.isOnline(false);	
							
				    	        if (tmp8)
				    	    	    tmp9 += " isonline: " + "yes" + ", ";
                                else
				    	    	    tmp9 += " isonline: " + "no" + ", ";
							
				    	        if (wp.engine.isRegistered())
				    	    	    tmp9 += " registered: " + "yes" + " ";
                                else
				    	    	    tmp9 += " registered: " + "no" + " ";

                                tmp9 += PhoneEngine.formatTime(wp.engine.uptime()) + ", ";

                                if (wp.engine.isSpeaking())
				    	    	    tmp9 += " speaking: " + "yes" + ", ";
                                else
				    	    	    tmp9 += " speaking: " + "no" + ", ";

                                stage = 27;
	    PhoneEngine.lastStep = 533;
							
                                stage = 29;
	    PhoneEngine.lastStep = 534;
                                Runtime tmp6 = Runtime.getRuntime();
			        	        long tmp7 = tmp6.totalMemory() - tmp6.freeMemory();
                                stage = 30;
	    PhoneEngine.lastStep = 535;
                                tmp9 += " mem: " + PhoneEngine.formatDuration(PhoneEngine.bytesToMb(tmp7)) + "-0 MB, ";
                                tmp9 += "cpu: " + PhoneEngine.formatFloat(wp.engine.cpuHistory[wp.engine.cpuIndex]) + "%, ";
                                tmp9 += "avg: " + PhoneEngine.formatFloat(wp.engine.avgCpu()) + "%, ";
                                tmp9 += "threads: " + PhoneEngine.intToString(Thread.activeCount());
                                tmp5.log(5, "EVENT, " + tmp9);
                            }

                            stage = 31;
	    PhoneEngine.lastStep = 536;

                            // Load reduction is considered only while speaking, when lastCallTime
                            // is between 15 s and 180 s ago and at least one of the four load
                            // flags has its triggering value.
                            if ((wp.engine.loadFlagA == 1 || wp.engine.loadFlagB == 1 || wp.engine.loadFlagC == 0 || wp.engine.loadFlagD == 1) && PhoneEngine.nowMillis() - wp.engine.lastCallTime > 15000 && PhoneEngine.nowMillis() - wp.engine.lastCallTime < 180000 && wp.engine.isSpeaking())
                            {
                                // Average CPU above 84%, or memory above 77% with current CPU
                                // above 87%, counts as high load. Memory above 92%, or above 82%
                                // with current CPU above 93%, takes the stronger branch; otherwise
                                // only a temporary reduction is made.
                                if (wp.engine.avgCpu() > 84f || (wp.engine.getMemUsage() > 77f && wp.engine.cpuHistory[wp.engine.cpuIndex] > 87f))
                                {
                                    stage = 32;
	    PhoneEngine.lastStep = 537;
                                    if (wp.engine.getMemUsage() > 92f || (wp.engine.getMemUsage() > 82f && wp.engine.cpuHistory[wp.engine.cpuIndex] > 93f))
                                    {
                                        stage = 33;
	    PhoneEngine.lastStep = 538;
                                        tt1 = PhoneEngine.nowMillis();
                                        wp.engine.aecLevel = 2;

                                        // The state changes below run only when no reduction
                                        // window is active: aecUntil is 0 or already past.
                                        if (wp.engine.aecUntil == 0 || wp.engine.aecUntil < PhoneEngine.nowMillis())
                                        {
                                            stage = 34;
	    PhoneEngine.lastStep = 539;
                                            wp.engine.aecOff = true;

                                            // With aecState at 0 or below and enhanceA on,
                                            // aecState becomes 1 and is saved as a note.
                                            // Otherwise, with aecState 2 and elapsed time under
                                            // 3000, it is set back to 0 and saved; this path also
                                            // zeroes enhanceA at once.
                                            if (wp.engine.aecState <= 0 && wp.engine.enhanceA > 0)
                                            {
                                                stage = 35;
                                                tmp5.log(4, "WARNING, turn off aec for this process a");
										        wp.engine.aecState = 1;
                                                tmp5.engine.saveNote("doaeccalculated", wp.engine.aecState);
								                wp.engine.logEvent(1, "high cpu load during call: turn off media enhancements and aec", 1, true);
                                                wp.engine.addNote("note_highload1", PhoneEngine.timestampString());
                                            }
                                            else
                                            {
                                                stage = 36;

                                                if (wp.engine.aecState == 2 && wp.engine.getElapsed() < 3000)
                                                {
                                                    tmp5.log(4, "WARNING, turn off aec for this process b");
                                                    wp.engine.aecState = 0;
                                                    tmp5.engine.saveNote("doaeccalculated", wp.engine.aecState);
                                                    wp.engine.addNote("note_highload2", PhoneEngine.timestampString());
                                                }
                                                else
                                                    tmp5.log(4, "WARNING, turn off aec for this process c");

										        wp.engine.enhanceA = 0;
								                wp.engine.logEvent(1, "high cpu load during call: turn off media enhancements", 2, true);
                                            }
                                        }

                                        stage = 38;
	    PhoneEngine.lastStep = 540;
								        // When all four enhancement values are already off, echo
								        // cancellation is disabled and the three enhancement
								        // states are cleared; otherwise A, B and C are zeroed now.
								        if (wp.engine.enhanceA <= 0 && wp.engine.enhanceB <= 0 && wp.engine.enhanceC <= 0 && wp.engine.enhanceD <= 0)
                                        {
                                            wp.engine.aecEnabled = false;
                                            wp.engine.enhanceStateA = 0;
                                            wp.engine.enhanceStateB = 0;
                                            wp.engine.enhanceStateC = 0;
									    }
									    else
									    {
											wp.engine.enhanceA = 0;
											wp.engine.enhanceB = 0;
											wp.engine.enhanceC = 0;
									    }

                                        // enhanceD and both modes are cleared as well, except when
                                        // modeFlag is 1.
                                        if (wp.engine.modeFlag != 1)
                                        {
											wp.engine.enhanceD = 0;
											wp.engine.modeA = 0;
                                            wp.engine.modeB = 0;                                           
									    }

                                        // Starts a 3900000 ms (65 minute) window; while it lasts,
                                        // the aecUntil check above skips the state changes, though
                                        // the enhancement values are still zeroed on each pass
                                        // through this branch.
                                        wp.engine.aecUntil = PhoneEngine.nowMillis() + 3900000;
									}
                                    else
                                    {
                                        // Milder load sets only a 240000 ms (4 minute) window and
                                        // raises aecLevel to at least 1, and only when no window
                                        // exists or the current one ends within 4 minutes, so a
                                        // longer window set earlier is not shortened.
                                        if (wp.engine.aecUntil == 0 || wp.engine.aecUntil < PhoneEngine.nowMillis() + 240000)
                                        {
                                            stage = 39;
                                            wp.log(3, "WARNING, turn off aec temporarily");
                                            wp.engine.addNote("note_highloadtmp1", PhoneEngine.timestampString());

                                            if (wp.engine.aecLevel <= 0)
                                                wp.engine.aecLevel = 1;

                                            wp.engine.aecUntil = PhoneEngine.nowMillis() + 240000;
                                        }
                                    }
                                }
                            }
                        }

                        stage = 40;
	    PhoneEngine.lastStep = 541;
                            
                        tt1 = PhoneEngine.nowMillis();
                        // wp refreshes its status once every 1800000 ms; setting tmp1 makes the
                        // next pass use the short wait.
                        if (tt1 - lastt1b > 1800000)
                        {
                            //every 30 minutes
                            tt1 = PhoneEngine.nowMillis();
                            lastt1b = PhoneEngine.nowMillis();
                            wp.refreshStatus();
                            tmp1 = true;
                        }
                    }

                    stage = 41;
	    PhoneEngine.lastStep = 542;

                    // The display is updated when paused is set, when the last timer call returned
                    // false and more than 8 s have passed since tmp5.bytesSent, or when 2 to 8 s
                    // have passed and the main thread shows one of the listed startup or
                    // connecting texts. E.g. after 5 s "Connecting..." gives an update while other
                    // text does not.
                    if (tmp5 != null)
                    {
                        boolean doUpdate = tmp5.paused;

                        if (!doUpdate)
                        {
                            // Beyond 300 s an extra event poll runs before the checks below.
                            if (tmp1 == false && PhoneEngine.nowMillis() - tmp5.bytesSent > 300000)
                                wp.engine.pollEvents();

                            if (tmp1 == false && PhoneEngine.nowMillis() - tmp5.bytesSent > 8000)
                            {
                                wp.engine.pollEvents();
                                doUpdate = true;
                            }
                            else if (tmp1 == false && PhoneEngine.nowMillis() - tmp5.bytesSent > 2000)
                            {
                                wp.engine.pollEvents();
                                // A null mainThread means no update in the 2 to 8 s range.
                                doUpdate = wp.mainThread != null && (wp.mainThread.statusText.equals("Starting...") ||
										wp.mainThread.statusText.equals("Not started") || wp.mainThread.statusText.equals("Waiting for network...") ||
										wp.mainThread.statusText.equals("Connecting...") || wp.mainThread.statusText.equals("Verifying...") ||
										wp.mainThread.statusText.equals("Registering..."));
                            }
                        }

                        if (doUpdate)
                        {
                            stage = 42;
		    PhoneEngine.lastStep = 543;
		    
                            tt1 = PhoneEngine.nowMillis();

                            // Clearing paused makes a paused request cause one update until paused
                            // is set again.
                            tmp5.paused = false;

                            tmp5.updateDisplay();
                            tmp1 = true;
                        }
                    }

                    stage = 43;
		    PhoneEngine.lastStep = 544;

                    tt1 = PhoneEngine.nowMillis();
				}
				catch (Throwable e)
				{
                    if (tmp5 != null && tmp5.engine != null)
					    tmp5.engine.log(1, "timerb 2x" + " (" + PhoneEngine.intToString(stage) + ")", e);
                    else
                        PhoneEngine.fatal("FATALCATCH: timerb 2x " + PhoneEngine.intToHex(stage));
				}
            }
        }
        catch (Throwable e)
        {
            // Any error outside the per-pass handlers, including a null engine after failed
            // creation, ends the loop and falls through to cleanup.
            if (tmp5 != null && tmp5.engine != null)
    		    tmp5.engine.log(1, "main end" + " (" + PhoneEngine.intToString(stage) + ")", e);
            else
                PhoneEngine.fatal("FATALCATCH: main end err " + PhoneEngine.intToHex(stage));
		}

	try
	{
		PhoneEngine.lastStep = 545;
        // Cleanup runs after the loop ends or fails, but not after the early break for a module
        // that was already connected; any exception in it is ignored.
        wp.autoRegister = false;

        PhoneEngine.nowMillis();

		if (wp.engine != null)
        {
            // startTimeMs is cleared and a STOP message sent before the status changes; the event
            // is logged only at eventLogLevel 5 or more.
            wp.engine.startTimeMs = 0;

            wp.engine.sendMessage("STOP,api", 0, 322);
			if (wp.engine.eventLogLevel >= 5)	
        	    wp.log(5, "EVENT, mainthread terminated");
        }

        // Pending chat is flushed only when a chat time is set and at least one chat is counted;
        // lastChatTime is cleared first.
        if (wp.engine != null && wp.engine.lastChatTime != 0 && wp.engine.chatCount > 0)
        {
            wp.engine.lastChatTime = 0;
            wp.engine.flushChat("");
        }

        // stopCheck runs only when a check is active and PhoneEngine.debugFlags is nonzero.
        if (wp.engine != null && wp.engine.lastCheck != 0 && PhoneEngine.debugFlags != 0)
        {
            wp.engine.lastCheck = 0;
            wp.engine.stopCheck();
        }

        // Status is raised to 8 only if it is lower, so a later status is not moved back; doStop
        // then runs before the final status 11.
        if (wp.moduleStatus < 8)
            wp.setModuleStatus(8, 19);
        wp.doStop(0);
        wp.setModuleStatus(11, 20);
    }
    catch (Throwable e)
    {
	}
	}

	// Reached on every exit, including the early break.
	PhoneEngine.lastStep = 499;
    }
}
