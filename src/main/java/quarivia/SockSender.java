/*
 * Background thread that sends a TClientSock's queued packets: producers add QueuedPackets through
 * AddData, and run drains them in batches, writing each through owner.SendInner to the owner's
 * remote host and port. Each batch is moved from list into list2 under list's lock, and the lock
 * is released before sending, so producers are not held up by slow writes. On each pass run also
 * follows the engine's active state. Terminate sets closed and wakes the waiting loop, which keeps
 * sending until the queue is empty.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SockSender
        extends Thread
{
  /**
   * Incoming queue; its monitor also carries the wait and notify between AddData, Terminate and
   * run.
   */
  public List list = null;
  /**
   * Batch taken from list; run sends from it without holding list's lock.
   */
  public List list2 = null;
  /**
   * Volatile because Terminate sets it from another thread while run reads it.
   */
  private volatile boolean closed = false;
  /**
   * Once true, AddData refuses packets and the run loop ends.
   */
  private boolean finished = false;
  private TClientSock owner = null;
  private PhoneEngine engine = null;

  /**
   * Time mark used to measure how long a batch hand-over or a write took.
   */
  private long flag = 0;
  /**
   * Timestamp of the item being sent; 0 means none, which getDelayLevel reports as level 0.
   */
  private long item_flag = 0;

  public SockSender(TClientSock owner)
  {
    super();
    this.owner = owner;
    this.engine = owner.owner;

    list = Collections.synchronizedList(new LinkedList());
    list2 = Collections.synchronizedList(new LinkedList());
  }

  public void Terminate()
  {
    try
    {
      closed = true;

      if ( (list != null) && !finished)
      {
        synchronized (list)
        {
          list.notifyAll();
        }
      }
    }
    catch (Throwable t)
    {

    }
  }

  /**
   * Times the send; over 900 ms, with log level above 3 and not quiet, it logs a warning in whole
   * seconds, so 2500 ms shows as 2.
   */
  private boolean write(int type, byte[] data, int len)
  {
    boolean result = false;
    int tcpType = type;
    flag = PhoneEngine.nowMillis();

    result = owner.SendInner(owner.getRemoteHost(),
    owner.getRemotePort(), data, 0, len, tcpType);

    if (engine.logLevel > 3 && PhoneEngine.nowMillis() - flag > 900 && !engine.quietMode)
    {
      engine.lastDelayTime = PhoneEngine.nowMillis();
      engine.log(4, "WARNING, sock sender send took " + PhoneEngine.longToStr( (PhoneEngine.nowMillis() - flag)/1000) + " sec for " + PhoneEngine.intToStr(data.length) + " bytes", false);
    }

    flag = PhoneEngine.nowMillis();
    return result;
  }

  /**
   * notifyAll wakes run at once instead of waiting out its poll timeout.
   */
  public boolean AddData(QueuedPacket packet)
  {
    if (list == null || finished)
    {
      return false;
    }
    synchronized (list)
    {
      list.add(packet);
      list.notifyAll();
    }

    return true;
  }

  /**
   * Drops every queued and batched packet unsent; run calls it after an error so the loop can go
   * on.
   */
  private void reset()
  {
    try
    {

      item_flag = 0;
      if (!list.isEmpty())
      {
        engine.log(5, "EVENT, socksender reset a");
        synchronized (list)
        {
          list.clear();
        }
      }
      if (!list2.isEmpty())
      {
        engine.log(5, "EVENT, socksender reset b");
        list2.clear();
      }

      item_flag = 0;

    }
    catch (Throwable t)
    {
      engine.logError(3,
          "SockSenderReset", t);
    }
  }

  /**
   * Grades how long the current item has waited: 0 with no item, a future timestamp or up to 60
   * ms, 1 up to 600 ms, 2 up to 6000 ms, 3 beyond. An age of 700 ms gives 2.
   */
  final int getDelayLevel()
  {
    if (item_flag == 0 ||
        item_flag > PhoneEngine.nowMillis())
    {
      return 0;
    }
    if (PhoneEngine.nowMillis() - item_flag > 60)
    {
      if (PhoneEngine.nowMillis() - item_flag > 600)
      {
        if (PhoneEngine.nowMillis() - item_flag > 6000)
        {
          return 3;
        }
        else
        {
          return 2;
        }
      }
      else
      {
        return 1;
      }
    }
    return 0;
  }

  public void run()
  {
    // Logged with any error so the failing point of the loop can be told.
    int stage = 0;

    try
    {
      PhoneEngine.onThreadStart("socksender");
      this.setName("socksender");

      stage++;
      int eventsProcess = 0;
      int closeWaits = 0;
      item_flag = 0;
      QueuedPacket item = null;
      boolean skipRTP;
      int limit, i;

      while ( !finished)
      {
        try
        {

          // while closing, keep sending until the queue is empty
          if (closed)
          {
            // Counts passes since closing; after 1000 the loop ends even with packets still
            // queued.
            closeWaits++;
            if (closeWaits > 1000)
            {
              finished = true;
              break;
            }
            if (list.isEmpty())
            {
              break;
            }
          }

          stage = 2;
          // Holds 3 after enterActive and 2 after leaveActive, so each is called only when the
          // state changes, not on every pass.
          if (eventsProcess != 1)
          {
            engine.checkState();
          }
          if (eventsProcess != 3 && engine.isActive())
          {
            eventsProcess = 3;
            engine.enterActive("tss2");
          }
          else
          {
            if (eventsProcess != 2)
            {
              engine.checkState();
              if (!engine.isActive())
              {
                eventsProcess = 2;
                engine.leaveActive("tss3");
              }
            }
          }

          if (finished)
          {
            break;
          }

          flag = PhoneEngine.nowMillis();

          synchronized (list) {
            stage = 6;
            // wait releases the lock so AddData can add; the 60 ms or 2000 ms timeout lets the
            // loop recheck closing and the active state.
            while (list.isEmpty())
            {
              item_flag = 0; // avoid false delay level
              if ( (closed) || (engine == null))
              {
                break;
              }

              if (engine.fastPolling)
              {
                list.wait(60);
              }
              else
              {
                list.wait(2000);
              }
            }

            if (list.isEmpty())
            {
              if (closed || (engine == null))
              {
                break;
              }
              else
              {
                continue;
              }
            }

            stage = 2501;
            flag = PhoneEngine.nowMillis();
            // Copying and clearing under one lock means a packet added meanwhile lands in the next
            // batch rather than being lost.
            list2.clear();

            // fill copy queue
            list2.addAll(list);

            // clean queue
            stage = 2502;
            list.clear();
          }

          // flag was set after the wait, so this measures only the time spent taking the batch.
          if (PhoneEngine.nowMillis() - flag > 400)
          {
            engine.lastDelayTime = PhoneEngine.nowMillis();

            if (engine.traceLevel >= 5)
            {
              engine.log(5,
                  "WARNING,delayed oop socksender synchronized list get2 " +
                  PhoneEngine.longToStr( (PhoneEngine.nowMillis() -
                                flag)));
            }
          }

          skipRTP = false;

          limit = list2.size();

          stage = 2503;
          // send data from queue
          for (i = 0; i < limit; i++)
          {

            stage = 8;
            item = (QueuedPacket) list2.get(i);

            stage = 8001;
            // Null items and items of kind 98222 are not sent.
            if (item != null &&
                (item.kind != 98222))
            {

              stage = 8002;
              // more than 15 queued items and this one is older than 2 seconds: drop the rtp packets
              if (!skipRTP && (limit > 15) &&
                  (PhoneEngine.nowMillis() - item.timestamp) > 2000)
              {
                stage = 8019;
                engine.lastDelayTime = PhoneEngine.nowMillis();
                skipRTP = true;

                if (engine.traceLevel >= 5)
                {
                  engine.log(5,
                  "WARNING,delayed oop for socksender buff item r " +
                  PhoneEngine.longToStr(
                      PhoneEngine.nowMillis() -
                      item.timestamp) + " " +
                      PhoneEngine.intToStr(limit) +
                      ". drop all rtp");
                }
              }

              // Set before the write so getDelayLevel reports the age of the packet being written.
              item_flag = item.timestamp;

              if (skipRTP && (item.kind == 5))
              {
                // do not send rtp
              }
              else
              {
                write(item.kind, item.data, item.length);
              }

              // clean item length
              item.length = 0;

              // Item age is measured from its queue timestamp, so this covers waiting and writing
              // together.
              if ( (PhoneEngine.nowMillis() - item.timestamp) >
                   (900))
              {
                stage = 8011;
                engine.lastDelayTime = PhoneEngine.nowMillis();

                if (engine.traceLevel >= 5)
                {
                  engine.log(5,
                  "WARNING,delayed oop for socksender buff item a " +
                  PhoneEngine.longToStr(
                      PhoneEngine.nowMillis() -
                      item.timestamp) + " " +
                      PhoneEngine.intToStr(limit));
                }
              }
            }
            else
            {
              stage = 9;
              if (engine.traceLevel >= 4)
              {
                if (!closed)
                {
                  engine.log(4,
                  "WARNING, socksender buff null");
                }
              }
            }

          }

          stage = 8018;
          list2.clear();

          stage = 16;
        }
        catch (Throwable t)
        {
          // After an error it pauses 20 ms unless closing, then drops all pending packets through
          // reset.
          engine.logError(3,
              "tsocksenderthread " + PhoneEngine.intToStr( (stage)), t);

          if (!closed)
          {
            PhoneEngine.sleepMs(20);
          }

          reset();

          try
          {
            list2.clear();
          }
          catch (Throwable tt)
          {
          }
        }
      }
      // Runs after the loop ends so closed is set and any waiter is woken; finished then makes
      // AddData refuse packets.
      Terminate();
      finished = true;
    }

    catch (Throwable t)
    {
      // Reached only if something fails outside the inner catch; the thread then ends without
      // calling Terminate.
      PhoneEngine.logFatal("FATALCATCH: jhf5fdssd56gf");
    }
  }


}
