/*
 * Runs as a minimum-priority thread that drains a synchronized queue of ProxyRecord entries and
 * passes each one to phone.log. AddData throttles the queue once it passes 1000 entries and wakes
 * the consumer. GetData blocks in timed waits on the same list and, while idle, may flush the
 * engine's writer. After Terminate or Destroy sets stopped, run keeps draining for a grace period
 * chosen from verbosity unless loggerState asks for an immediate exit.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Logger extends Thread
{
    public List list = null;
    /**
     * Written by Terminate and Destroy from other threads and read by the consumer loop, hence
     * volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Once true, run leaves its loop and AddData drops every new record.
     */
    private volatile boolean closed = false;
    private PhoneEngine phone = null;
    /**
     * Time of the last overflow warning, 0 meaning none yet; limits warnings to one per 60 s.
     */
    private long lastOverflowWarning = 0;

    public Logger(PhoneEngine ph)
    {
        phone = ph;
        list = Collections.synchronizedList(new LinkedList());
    }

    public void Terminate()
    {
        try
        {
            stopped = true;
            Destroy();
        }
        catch (Throwable t) { }
    }

    public void Destroy()
    {
        try
        {
            stopped = true;
            if (list == null) return;
            synchronized (list)
            {
                list.notifyAll();
            }
        }
        catch (Throwable e)
        {
            // Reached only if waking the queue throws; a marker record is then written straight
            // through writeEntry and the writer may be flushed.
            try
            {
                // 98222 marks an internal entry, not a real log line
                ProxyRecord rec = new ProxyRecord();
                rec.index = 98222;
                writeEntry(rec);
                if (phone != null && (phone.flushLevel > 1 || (phone.flushLevel > 0 && phone.verbosity > 2)) && phone.flushing == false && phone.logWriter != null)
                {
                    phone.flushing = true;
                    phone.lastFlushTime = PhoneEngine.nowMillis();
                    phone.logWriter.flush();
                }
            }
            catch (Throwable t) { }
        }
    }

    private void writeEntry(ProxyRecord rec)
    {
        phone.log(rec.index, rec.name, rec.enabled);
    }

    public void AddData(ProxyRecord rec)
    {
        if (list == null) return;
        if (rec == null) return;
        if (closed == true) return;
        if (list.size() > 1000)
        {
            // n ends as 2, or 4, 8, 16, 32, 64 once verbosity is above 5, 7, 9, 10, 11;
            // overflowBase is then added.
            int n = 1;
            n += 1;
            if (phone.verbosity > 5)
            {
                n = 4;
                if (phone.verbosity > 7)
                {
                    n = 8;
                    if (phone.verbosity > 9)
                    {
                        n = 16;
                        if (phone.verbosity > 10)
                        {
                            n = 32;
                            if (phone.verbosity > 11) n = 64;
                        }
                    }
                }
            }
            
            n = n + PhoneEngine.overflowBase;

            // Limits are n*1000 for index up to 1, n*800 for index 2 to 4 and n*500 for index
            // above 5; e.g. verbosity 3 with overflowBase 0 gives n 2, so an index-7 record
            // overflows past 1000 entries and an index-0 one past 2000.
            if ((rec.index <= 1 && list.size() > n * 1000) || (rec.index > 1 && rec.index < 5 && list.size() > n * 800) || (rec.index > 5 && list.size() > n * 500))
            {
                // At most once per 60 s the overflowing record is turned into an index-2 warning
                // carrying queue size, original index, n and overflowBase; other overflowing
                // records are dropped.
                if (lastOverflowWarning == 0 || PhoneEngine.nowMillis()-lastOverflowWarning > 60000)
                {
                    lastOverflowWarning = PhoneEngine.nowMillis();
                    rec.name = "WARNING, log queue overflow ("+PhoneEngine.formatCount(list.size())+"/"+PhoneEngine.formatCount(rec.index)+"/"+PhoneEngine.formatCount(n)+"/"+PhoneEngine.formatCount(PhoneEngine.overflowBase)+")";
                    rec.index = 2;
                }
                else return;
            }
        }
        // Adding and notifying under the list's lock wakes a consumer waiting in GetData.
        synchronized (list)
        {
            list.add(rec);
            list.notifyAll();
        }
    }

    /**
     * Returns the next queued record, blocking while the queue is empty and not closed; gives null
     * if stopped with nothing queued, for the 98222 marker, or on error, which is logged at level
     * 3 unless shutting down.
     */
    public ProxyRecord GetData()
    {
        try
        {
            if (list == null) return null;
            ProxyRecord ret = null;
            synchronized (list)
            {
                while (list.isEmpty() && closed == false)
                {
                    // Waits only 200 ms while stopped, engineless or busy; otherwise checks for a
                    // flush, then waits 2 s. wait releases the lock so AddData can add meanwhile.
                    if (stopped || phone == null || phone.busy ==true) list.wait(200);
                    else
                    {
                        checkFlushToDisk();
                        list.wait(2000);
                    }
                    if (stopped == true) break;
                }
                if (list.isEmpty() == false)
                {
                    ret = (ProxyRecord)list.remove(0);
                    if (ret != null && ret.index == 98222)
                    {
                        ret = null;
                    }
                }
            }
            return ret;
        }
        catch (Throwable e)
        {
            if (PhoneEngine.shuttingDown == false && phone != null) phone.log(3, "LoggerGetData", e);
            return null;
        }
    }

    /**
     * Flushes only when not stopped, flushLevel is above 0 and either above 1 or verbosity above
     * 2, no flush is marked in progress, a writer exists, and over 4500 ms passed since the last
     * flush or none happened; e.g. flushLevel 1 with verbosity 2 never flushes here.
     */
    private void checkFlushToDisk()
    {
        try
        {
            if (stopped == false && phone != null && phone.flushLevel > 0 && (phone.flushLevel > 1 || phone.verbosity > 2) && phone.flushing == false && phone.logWriter != null && ((PhoneEngine.nowMillis()-phone.lastFlushTime) > 4500 || phone.lastFlushTime == 0))
            {
                phone.flushing = true;
                phone.lastFlushTime = PhoneEngine.nowMillis();
                phone.logWriter.flush();
            }
        }
        catch (Throwable e)
        {
            phone.log(3, "LoggerCheckFlushToDisk", e);
        }
    }

    @Override
    public void run()
    {
        try
        {
            phone.markThread("Logger");
            try
            {
                this.setPriority(this.MIN_PRIORITY);
            }
            catch (Throwable t) { }
            ProxyRecord rec = null;
            long lastRun = 0;
            long smallWait = 800;
            long bigWait = 3000;
            int loopCount = 0;
            while (closed == false)
            {
                // After a stop request, loggerState 2 or at most 0, or no engine, ends at once;
                // loggerState 4 keeps draining with no deadline; otherwise a grace period applies.
                if (stopped || phone == null)
                {
                    if (PhoneEngine.loggerState == 2 || PhoneEngine.loggerState <= 0 || phone == null)
                    { 
                        closed = true;
                        break;
                    }
                    else
                    {
                        if (PhoneEngine.loggerState == 4)
                        {

                        }
                        else if (lastRun == 0)
                        {
                            // The first pass after stopping records the start and sets the
                            // windows: past smallWait an empty fetch ends draining, past bigWait
                            // it ends regardless; e.g. verbosity 3 gives 220 ms and 1000 ms,
                            // verbosity below 2 gives 0 and 300 ms.
                            lastRun = PhoneEngine.nowMillis();
                            if (phone.verbosity < 2)
                            {
                                smallWait = 0;
                                bigWait = 300;
                            }
                            else if (phone.verbosity < 5)
                            {
                                smallWait = 220;
                                bigWait = 1000;
                            }
                            else if (phone.verbosity < 6)
                            {
                                smallWait = 300;
                                bigWait = 3000;
                            }
                            else if (phone.verbosity < 7)
                            {
                                smallWait = 1000;
                                bigWait = 5000;
                            }
                            else if (phone.verbosity < 10)
                            {
                                smallWait = 2000;
                                bigWait = 7000;
                            }
                            else
                            {
                                smallWait = 3000;
                                bigWait = 10000;
                            }
                        }
                        else
                        {
                            // rec holds the previous pass's result, so an empty fetch after
                            // smallWait ends the loop.
                            if (rec == null && PhoneEngine.nowMillis()-lastRun > smallWait)
                            {
                                closed = true;
                            }
                            else if (PhoneEngine.nowMillis()-lastRun > bigWait) closed = true;
                        }
                    }
                }
                try
                {
                    rec = GetData();
                    if (rec != null)
                    {
                        writeEntry(rec);
                        loopCount++;
                        // After more than 1000 entries in a row the thread pauses briefly; skipped
                        // once stopped.
                        if (loopCount > 1000 && stopped == false)
                        {
                            loopCount = 0;
                            Thread.sleep(0);
                            Thread.sleep(1);
                        }
                    }
                    else
                    {
                        // An empty fetch resets the streak, gives a flush a chance and pauses 10
                        // ms before asking again.
                        loopCount = 0;
                        checkFlushToDisk();
                        Thread.sleep(10);
                    }
                }
                catch (Throwable e)
                {
                    // A failure while running discards every queued entry after a 20 ms pause;
                    // once stopped the error is ignored and draining continues.
                    if (stopped == false)
                    {
                        PhoneEngine.sleepQuietly(20);
                        clearQueue();
                    }
                }
            }
            Terminate();
        }
        catch (Throwable t)
        {
            PhoneEngine.fatal("FATALCATCH: y4f35344r");
        }
    }

    private void clearQueue()
    {
        try
        {
            if (list.isEmpty() == false)
            {
                synchronized (list)
                {
                    list.clear();
                }
            }
        }
        catch (Throwable ee)
        {
        }
    }
}
