/*
 * Runs a background thread that batches queued packets and sends them through the engine's tunnel.
 * Producers call AddData, which appends to list and wakes the thread. run() moves everything from
 * list into list2 under the list lock, then joins consecutive packets for the same socket and type
 * into sendBuffer, flushing when the socket or type changes or a size limit would be passed. Every
 * send goes through timedSend and sendOnTunnel, which record slow sends in engine.lastDelayTime;
 * that value later steers waiting, caching, repeated sends and filler packets. Terminate sets
 * stopRequested and wakes the thread so the loop can end.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TunnelSender extends Thread
{
  /**
   * Incoming queue of QueuedPacket objects. AddData appends to it and notifies on it; run() waits
   * on it and empties it under its lock on each pass.
   */
  public List list = null;
  /**
   * Working batch copied from list. When clearBatch is false it is kept across passes, so small
   * batches build up. getCacheSize counts it and waitForSendSlot compares against its size.
   */
  public List list2 = null;

  /**
   * Written by Terminate and read by the sender thread, hence volatile.
   */
  private volatile boolean stopRequested = false;
  /**
   * Set by run() after 1000 passes with a stop pending; once it is set, Terminate skips the
   * notify.
   */
  private volatile boolean terminated = false;

  private PhoneEngine engine = null;
  private TTunnel tunnel = null;

  /**
   * Set before and after each send by timedSend, so it ends up holding the time the last send
   * finished; the caching check measures from it.
   */
  private long lastSendTime = 0L;
  /**
   * With tunnelMode 2 or above, a batch is flushed before it would pass this limit. sendBuffer is
   * 2176 + 3 * 1024 = 5248 bytes and the noise buffer is 2176 + 1024 = 3200 bytes.
   */
  private int payloadLimit = 2176;
  private int chunkSize = 1024;
  private byte[] sendBuffer = new byte[payloadLimit + chunkSize * 3];

  /**
   * Counts passes that had to wait for the tunnel; it is halved whenever no wait is needed and
   * scales the poll count in waitForSendSlot.
   */
  private int waitCount = 0;
  /**
   * Only ever incremented, once per waitForSendSlot call, so the polling there gets shorter after
   * the first calls.
   */
  private int sendAttempts = 0;

  /**
   * Takes the tunnel from the engine once, so a later change of engine.tunnel is not seen here.
   */
  public TunnelSender(PhoneEngine engine)
  {
    this.engine = engine;
    tunnel = this.engine.tunnel;

    list = Collections.synchronizedList(new LinkedList());
    list2 = Collections.synchronizedList(new LinkedList());
  }

  /**
   * The notify makes a wait(2000) in run() return at once instead of up to 2 s later. Exceptions
   * are swallowed so shutdown cannot throw.
   */
  public void Terminate()
  {
    try
    {
      stopRequested = true;
      if ((list != null) && !terminated)
        synchronized (list)
        {
          list.notifyAll();
        }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Wraps sendOnTunnel. Above trace level 3 it logs a send that took over 900 ms, unless the
   * tunnel flagged the delay as expected or quiet mode is on. The seconds figure uses integer
   * division, so 1500 ms prints 1.
   */
  private boolean timedSend(TClientSock sock, int type, byte[] data, int len)
  {
    lastSendTime = PhoneEngine.nowMillis();
    boolean result = sendOnTunnel(sock, type, data, len);
    if ((engine.traceLevel > 3) && (PhoneEngine.nowMillis() - lastSendTime > 900L) && (!tunnel.delayExpected) && (!engine.quietMode))
    {
      engine.lastDelayTime = PhoneEngine.nowMillis();
      engine.log(4, "WARNING, tunnel sender send took " + PhoneEngine.longToString((PhoneEngine.nowMillis() - lastSendTime) / 1000L) + " sec for " + PhoneEngine.intToString(len) + " bytes", false);
    }

    lastSendTime = PhoneEngine.nowMillis();
    return result;
  }

  /**
   * Clears delayExpected first so that only a delay flagged during this send suppresses the
   * warning. Returns false for null data, a non-positive encoded length or any exception.
   */
  private boolean sendOnTunnel(TClientSock sock, int type, byte[] data, int len)
  {
    boolean sent = false;
    if (data == null) return false;
    try
    {
      long start = PhoneEngine.nowMillis();
      tunnel.delayExpected = false;
      // Encoding works on a copy so the caller's buffer stays unencoded for repeats and reuse.
      data = data.clone();
      // encode returns the new length; zero or below aborts without sending.
      if ((len = tunnel.encode(data, len, 0)) <= 0) return false;

      sent = tunnel.ReallySendOnTunnel(sock, type, data, len);
      if ((PhoneEngine.nowMillis() - start > 400L) && (!tunnel.delayExpected))
      {
        engine.lastDelayTime = PhoneEngine.nowMillis();
        engine.log(5, "WARNING,delayed oop SendEx " + PhoneEngine.longToString(PhoneEngine.nowMillis() - start));
      }
    }
    catch (Throwable e)
    {
      engine.log(2, "tsenderSend", e);
    }
    return sent;
  }

  /**
   * Returns false only if list is null. The notify wakes run() if it is waiting on an empty queue.
   */
  public boolean AddData(QueuedPacket qp)
  {
    if (list == null) return false;
    synchronized (list)
    {
      list.add(qp);
      list.notifyAll();
    }
    return true;
  }

  /**
   * Drops every queued packet in both queues and logs each queue that had content; run() calls it
   * after an exception.
   */
  final void resetQueues()
  {
    try
    {
      if (!list.isEmpty())
      {
        engine.log(5, "EVENT, tunnelsender reset a");
        synchronized (list)
        {
          list.clear();
        }
      }
      if (!list2.isEmpty())
      {
        engine.log(5, "EVENT, tunnelsender reset b");
        list2.clear();
      }
    }
    catch (Throwable th)
    {
      engine.logError(3, "SenderReset", th);
    }
  }

  /**
   * Sums the byte lengths still pending in both queues. Packets already copied into sendBuffer
   * have length 0, so they add nothing.
   */
  private int getCacheSize()
  {
    int i = 0;
    try
    {
      int t, u;
      if ((list2 != null) && (!list2.isEmpty()))
      {
        t = list2.size();
        for (u = 0; u < t; u++) i += ((QueuedPacket)list2.get(u)).length;
      }

      if ((list != null) && (!list.isEmpty()))
      {
        t = list.size();
        for (u = 0; u < t; u++) i += ((QueuedPacket)list.get(u)).length;
      }
    }
    catch (Throwable e)
    {
      engine.logError(3, "Sender.GetCacheSize", e);
    }
    return i;
  }

  /**
   * Polls tunnel.CanSend every 10 ms and returns true as soon as it does. It returns false early
   * if list has grown more than 50 beyond list2, or once the polls run out.
   */
  private boolean waitForSendSlot(int timeoutMs)
  {
    try
    {
      sendAttempts += 1;
      // Poll count depends on the call number: the 1st call gets 30, calls 2–3 get 10, calls 4–10
      // get 2, and later calls get 1. It is then tripled when waitCount is below 2 and halved
      // above 10, so a first call with waitCount 0 polls 90 times, about 900 ms.
      int i = 2;
      if (sendAttempts >= 2)
      {
        if (sendAttempts < 4) i = 10;
        else
          if (sendAttempts > 10) i = 1;
      }
      else i = 30;

      if (waitCount >= 2)
      {
        if (waitCount > 10) i /= 2;
      }
      else i *= 3;

      if (i <= 0) i = 1;
      // The count is capped at timeoutMs. The largest count is 90, so with the callers' values of
      // 200, 400 and 9000 the cap does not bind.
      if ((timeoutMs > 0) && (i > timeoutMs)) i = timeoutMs;

      int j;
      for (j = 0; j < i; j++)
      {
        sleep(10L);
        if (tunnel.CanSend())
        {
          if (j > 60)
          {
            engine.log(5, "EVENT,wait for send a took more then 600 msec " + PhoneEngine.intToString(j));
            engine.lastDelayTime = PhoneEngine.nowMillis();
          }
          return true;
        }
        if (list.size() > 50 + list2.size())
        {
          if (j > 60)
          {
            engine.log(5, "WARNING,wait for send b took more then 600 msec " + PhoneEngine.intToString(j));
            engine.lastDelayTime = PhoneEngine.nowMillis();
          }

          return false;
        }
      }

      // After a full loop j equals the poll count, so more than 60 polls means more than about 600
      // ms.
      if (j > 60)
      {
        engine.log(5, "WARNING,wait for send c took more then 600 msec " + PhoneEngine.intToString(j));
        engine.lastDelayTime = PhoneEngine.nowMillis();
      }
    }
    catch (Throwable t)
    {
    }
    return false;
  }

  @Override
  public void run()
  {
    try
    {
      engine.registerThread("tunnelsender");
      // Records how far the pass got; the exception handler logs it.
      int stage = 1;
      TClientSock sock = null;
      int currentType = 15;
      // Byte bound for the caching check: batches stop accumulating once getCacheSize reaches it.
      int maxCache = engine.randomInt(800, 1300);
      int busyState = 0;
      int noiseCounter = 0;
      // Number of qualifying batches before the first filler packet.
      int flushThreshold = engine.randomInt(1, 300);
      byte[] noise = new byte[payloadLimit + chunkSize];
      // Only the first 1500 bytes get random content; filler lengths top out at 1450 + 5, so they
      // stay inside this range.
      for (int k = 0; k < 1500; k++) {
          noise[k] = (byte) engine.random.nextInt();
      }
      // The first five bytes are fixed. Later refreshes start at position 6 or beyond, so bytes
      // 0–5 are never rewritten.
      noise[0] = 2;
      noise[1] = 31;
      noise[2] = 67;
      noise[3] = 81;
      noise[4] = 70;
      // When false, list2 is kept from the previous pass and new packets are appended to it.
      boolean clearBatch = true;
      int stopLoops = 0;

      while (!terminated) {
          try {
              // Once a stop is requested, the loop ends when list is empty, after 1000 such
              // passes, or at the break after the try block.
              if (stopRequested) {
                  if (++stopLoops > 1000) {
                      terminated = true;
                      break;
                  }
                  if (list.isEmpty()) {
                      break;
                  }
              }
              stage = 2;

              // busyState remembers the last state reported: 0 at start, 3 busy, 2 idle. onBusy
              // and onIdle therefore fire once per change; for example, busy then idle gives 0 → 3
              // → 2.
              if (busyState != 1) {
                  engine.updateState();
              }
              if ((busyState != 3) && (engine.isBusy())) {
                  busyState = 3;
                  engine.onBusy("ts2");
              } else if (busyState != 2) {
                  engine.updateState();
                  if (!engine.isBusy()) {
                      busyState = 2;
                      engine.onIdle("ts3");
                  }
              }

              // Marks this pass as delayed; once it is set, type 5 and 6 data is dropped instead
              // of sent.
              boolean timedOut = false;
              if (!stopRequested) {
                  long lockStart = PhoneEngine.nowMillis();
                  long batchStart;
                  // -1: nothing yet, 0: no type 5 packets, 1: mixed, 2: only type 5 packets
                  int batchKind;
                  // The lock is held while waiting and while moving packets, so AddData blocks
                  // until the move is done.
                  synchronized (list) {
                      if ((PhoneEngine.nowMillis() - lockStart > 400L) && (!tunnel.delayExpected) && (engine.logLevel >= 5)) {
                          engine.log(5, "WARNING,delayed oop synchronized list get1 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - lockStart), false);
                      }
                      stage = 6;

                      // Waits 60 ms in fastPoll mode and 2000 ms otherwise; AddData or Terminate
                      // wakes it sooner.
                      while (list.isEmpty()) {
                          if (!stopRequested && engine != null) {
                              if (engine.fastPoll) {
                                  list.wait(60L);
                                  continue;
                              }
                              list.wait(2000L);
                          } else {
                              break;
                          }
                      }
                      // The wait loop only leaves an empty list through its break, that is, on
                      // stop or a null engine; the break then ends the thread.
                      if (list.isEmpty()) {
                          if (!stopRequested && engine != null) {
                              continue;
                          }
                          break;
                      }
                      batchStart = PhoneEngine.nowMillis();
                      stage = 2501;
                      if (clearBatch) {
                          list2.clear();
                      }

                      // Classifies the batch. For example, kinds [5,5] give 2, [1,5] give 0 then
                      // 1, and [5,1] give 2 then 1.
                      batchKind = -1;
                      for (int k = 0; k < list.size(); k++) {
                          QueuedPacket qp = (QueuedPacket)list.get(k);
                          if (qp.kind == 5) {
                              if (batchKind == -1) batchKind = 2; else
                                  if (batchKind == 0)
                                      batchKind = 1;
                          }
                          else
                          {
                              if (batchKind == -1)
                                  batchKind = 0;
                              else if (batchKind == 2) batchKind = 1;
                          }

                          list2.add(qp);
                      }

                      stage = 2502;
                      // Clearing under the lock hands every taken packet to list2, so none is sent
                      // twice.
                      list.clear();
                  }
                  // Time taken to move the batch, measured after the lock was obtained; over 800
                  // ms marks the pass as delayed.
                  if ((PhoneEngine.nowMillis() - batchStart > 400L) && (!tunnel.delayExpected))
                  {
                      if (PhoneEngine.nowMillis() - batchStart > 800L) timedOut = true;

                      engine.lastDelayTime = PhoneEngine.nowMillis();
                      if (engine.logLevel >= 5) {
                          engine.log(5, "WARNING,delayed oop synchronized list get2 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - batchStart));
                      }
                  }

                  int batchSize = list2.size();
                  // An empty batch counts as kind 0, which gets the longest wait timeout.
                  if (batchSize <= 0) batchKind = 0;
                  stage = 2503;

                  // No wait when the tunnel can send, when 30 or more packets are pending, or
                  // after 50 waits; waitCount is then halved, for example 7 → 3.
                  if ((waitCount >= 50) || (tunnel.CanSend()) || (list2.size() >= 30))
                  {
                      if (waitCount > 0)
                          waitCount /= 2;
                  } else {
                      stage = 2504;

                      if (engine.logLevel >= 5) {
                          engine.log(5, "WARNING, waiting for tunnel send state");
                      }
                      waitCount += 1;

                      // The result is ignored: the batch is sent afterwards whether or not a slot
                      // came up.
                      if (batchKind == 2) waitForSendSlot(200);
                      else if (batchKind == 1) waitForSendSlot(400); else
                          waitForSendSlot(9000);
                  }

                  stage = 2505;

                  // keep collecting small batches while the last send was very recent
                  if ((engine.getLoadLevel() >= engine.cacheLoadLevel) && (batchKind >= 2) && (batchSize <= 20) && (lastSendTime != 0L) && (PhoneEngine.nowMillis() - lastSendTime < 10L) && (PhoneEngine.nowMillis() - lastSendTime >= 0L) && (getCacheSize() < maxCache) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime >= 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)))
                  {
                      stage = 2506;
                      clearBatch = false;
                      if (engine.logLevel >= 9) {
                          engine.log(9, "EVENT, kkkkkk caching on send " + PhoneEngine.intToString(getCacheSize()));
                      }
                      engine.pause(3L);
                      continue;
                  }

                  stage = 7;
                  int bufferLen = 0;
                  clearBatch = true;
                  boolean sentInLoop = false;

                  for (int idx = 0; idx < batchSize; idx++) {
                      stage = 8;
                      QueuedPacket qp = (QueuedPacket)list2.get(idx);

                      stage = 8001;

                      if (qp == null) {
                          stage = 9;

                          if (engine.logLevel >= 4) {
                              if (!stopRequested)
                                  engine.log(4, "WARNING, tunnel sender buff null");
                          }
                      } else {
                          stage = 8002;

                          // Checks currentType, the type of the previously buffered packet (15
                          // before the first one). A skipped packet leaves sock, currentType and
                          // the buffer unchanged.
                          if ((timedOut) && ((currentType == 5) || (currentType == 6))) {
                              if (engine.logLevel >= 9)
                                  engine.log(9, "WARNING, skip rtp on bigdelay");
                          }
                          else {
                              stage = 8003;

                              // flush the buffered data before it would mix sockets, types or overflow
                              if ((bufferLen > 0) && ((sock != qp.sock) || (currentType != qp.kind) || ((engine.doubleSendMode > 0) && (currentType == 5)) || ((tunnel.tunnelMode < 2) && (qp.length + bufferLen + 8 > engine.maxPacketSize)) || ((tunnel.tunnelMode >= 2) && (qp.length + bufferLen + 12 > payloadLimit))))
                              {
                                  stage = 8004;

                                  long sendStart = PhoneEngine.nowMillis();
                                  sentInLoop = true;
                                  timedSend(sock, currentType, sendBuffer, bufferLen);
                                  if ((PhoneEngine.nowMillis() - sendStart > 400L) && (!tunnel.delayExpected))
                                  {
                                      if ((!timedOut) && (PhoneEngine.nowMillis() - sendStart > 800L)) timedOut = true;

                                      engine.lastDelayTime = PhoneEngine.nowMillis();
                                      if (engine.logLevel >= 5) {
                                          engine.log(5, "WARNING,delayed oop sender Send1 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - sendStart));
                                      }
                                  }

                                  // Counts each flushed buffer once; repeated sends are not added.
                                  PhoneEngine.bytesSent += bufferLen;

                                  stage = 8005;

                                  // Resends a type 5 buffer of 21–610 bytes when double send mode
                                  // is on and there has been no delay for a minute.
                                  if ((engine.doubleSendMode > 0) && (currentType == 5) && (bufferLen > 20) && (bufferLen < 611) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime > 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)))
                                  {
                                      stage = 8006;
                                      long resendStart = PhoneEngine.nowMillis();
                                      if (engine.traceLevel >= 10)
                                      {
                                          engine.log(9, "EVENT,tttttuuuuu double send b");
                                      }

                                      timedSend(sock, currentType, sendBuffer, bufferLen);
                                      if ((PhoneEngine.nowMillis() - resendStart > 400L) && (!tunnel.delayExpected))
                                      {
                                          if ((!timedOut) && (PhoneEngine.nowMillis() - resendStart > 800L)) timedOut = true;

                                          engine.lastDelayTime = PhoneEngine.nowMillis();
                                          if (engine.logLevel >= 5) {
                                              engine.log(5, "WARNING,delayed oop sender Send2 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - resendStart));
                                          }
                                      }
                                  }
                                  else if ((engine.doubleSendMode <= 0) && (tunnel.quality >= 100) && (currentType == 5) && (bufferLen > 20) && (bufferLen < 611) && (tunnel.tunnelMode <= 5) && (tunnel.activeLinks > 0) && (tunnel.getThroughput() > 1400) && ((engine.randomInt(0, 100) > 93) || ((tunnel.activeLinks > 1) && (engine.randomInt(0, 100) > 85))) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime > 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)) && (list.isEmpty()))
                                  {
                                      stage = 8007;

                                      long resendStart = PhoneEngine.nowMillis();
                                      if (engine.traceLevel >= 10)
                                      {
                                          engine.log(9, "EVENT,tttttuuuuu double send c");
                                      }

                                      timedSend(sock, currentType, sendBuffer, bufferLen);
                                      if ((PhoneEngine.nowMillis() - resendStart > 400L) && (!tunnel.delayExpected))
                                      {
                                          if ((!timedOut) && (PhoneEngine.nowMillis() - resendStart > 800L)) timedOut = true;

                                          engine.lastDelayTime = PhoneEngine.nowMillis();
                                          if (engine.logLevel >= 5) {
                                              engine.log(5, "WARNING,delayed oop sender Send2 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - resendStart));
                                          }
                                      }
                                  }

                                  bufferLen = 0;
                              }

                              stage = 8008;

                              sock = qp.sock;
                              currentType = qp.kind;

                              // Two fixed bytes separate consecutive packets inside one buffer.
                              if (bufferLen > 0)
                              {
                                  stage = 8009;
                                  sendBuffer[bufferLen] = 2;
                                  bufferLen += 1;
                                  sendBuffer[bufferLen] = 30;
                                  bufferLen += 1;
                              }

                              stage = 8010;
                              System.arraycopy(qp.data, 0, sendBuffer, bufferLen, qp.length);
                              bufferLen += qp.length;
                              // Zeroing length marks the packet as consumed, so getCacheSize no
                              // longer counts it.
                              qp.length = 0;

                              // A packet queued more than 900 ms ago marks the pass as delayed,
                              // which drops later type 5 and 6 data.
                              if ((!timedOut) && (PhoneEngine.nowMillis() - qp.timestamp > 900L)) {
                                  stage = 8011;

                                  timedOut = true;
                                  engine.lastDelayTime = PhoneEngine.nowMillis();
                                  if (engine.logLevel >= 5)
                                  {
                                      engine.log(5, "WARNING,delayed oop for buff item a " + PhoneEngine.longToString(PhoneEngine.nowMillis() - qp.timestamp) + " " + PhoneEngine.intToString(batchSize));
                                  }
                              }
                          }
                      }
                  }

                  stage = 8012;

                  // Final flush of what is left; type 5 or 6 data is dropped instead if the pass
                  // was delayed.
                  if ((bufferLen > 0) && ((!timedOut) || ((currentType != 5) && (currentType != 6))))
                  {
                      stage = 8013;

                      long sendStart = PhoneEngine.nowMillis();
                      timedSend(sock, currentType, sendBuffer, bufferLen);
                      if ((PhoneEngine.nowMillis() - sendStart > 400L) && (!tunnel.delayExpected))
                      {
                          if ((!timedOut) && (PhoneEngine.nowMillis() - sendStart > 800L)) timedOut = true;

                          engine.lastDelayTime = PhoneEngine.nowMillis();
                          if (engine.logLevel >= 5) {
                              engine.log(5, "WARNING,delayed oop sender Send3 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - sendStart));
                          }
                      }

                      PhoneEngine.bytesSent += bufferLen;

                      // Only repeats when nothing was flushed inside the loop, because those
                      // flushes already made their own repeat decision.
                      if ((!sentInLoop) && (engine.doubleSendMode > 0) && (currentType == 5) && (bufferLen > 20) && (bufferLen < 611) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime > 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)))
                      {
                          stage = 8014;
                          long resendStart = PhoneEngine.nowMillis();
                          if (engine.traceLevel >= 10)
                          {
                              engine.log(9, "EVENT,tttttuuuuu double send e");
                          }

                          timedSend(sock, currentType, sendBuffer, bufferLen);
                          if ((PhoneEngine.nowMillis() - resendStart > 400L) && (!tunnel.delayExpected))
                          {
                              if ((!timedOut) && (PhoneEngine.nowMillis() - resendStart > 800L)) timedOut = true;

                              engine.lastDelayTime = PhoneEngine.nowMillis();
                              if (engine.logLevel >= 5) {
                                  engine.log(5, "WARNING,delayed oop sender Send2 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - resendStart));
                              }
                          }
                      }
                      else if ((!sentInLoop) && (engine.doubleSendMode <= 0) && (tunnel.quality >= 100) && (currentType == 5) && (bufferLen > 20) && (bufferLen < 611) && (tunnel.tunnelMode <= 5) && (tunnel.activeLinks > 0) && (tunnel.getThroughput() > 1400) && ((engine.randomInt(0, 100) > 93) || ((tunnel.activeLinks > 1) && (engine.randomInt(0, 100) > 85))) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime > 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)) && (list.isEmpty()))
                      {
                          stage = 8015;

                          long resendStart = PhoneEngine.nowMillis();
                          if (engine.traceLevel >= 10)
                          {
                              engine.log(10, "EVENT,tttttuuuuu double send f");
                          }

                          timedSend(sock, currentType, sendBuffer, bufferLen);
                          if ((PhoneEngine.nowMillis() - resendStart > 400L) && (!tunnel.delayExpected))
                          {
                              if ((!timedOut) && (PhoneEngine.nowMillis() - resendStart > 800L)) timedOut = true;

                              engine.lastDelayTime = PhoneEngine.nowMillis();
                              if (engine.logLevel >= 5) {
                                  engine.log(5, "WARNING,delayed oop sender Send2 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - resendStart));
                              }
                          }
                      }
                      else if ((currentType == 5) && (!timedOut) && (tunnel.quality >= 70) && ((engine.lastDelayTime == 0L) || (PhoneEngine.nowMillis() - engine.lastDelayTime > 60000L) || (PhoneEngine.nowMillis() - engine.lastDelayTime < 0L)) && (list.isEmpty()))
                      {
                          stage = 8016;

                          // every few batches send a filler packet of type 15 with random content
                          if (++noiseCounter == flushThreshold)
                          {
                              stage = 8400;
                              noiseCounter = 0;

                              if (tunnel.quality >= 110) flushThreshold = engine.randomInt(1, 8); else
                                  if (tunnel.quality >= 100) flushThreshold = engine.randomInt(1, 14); else
                                      if (tunnel.quality >= 85) flushThreshold = engine.randomInt(1, 20); else
                                          flushThreshold = engine.randomInt(1, 30);

                              if (tunnel.activeLinks <= 0) flushThreshold *= 6; else
                                  if (tunnel.activeLinks < 2) flushThreshold *= 3;

                              stage = 8401;

                              int noiseLen;

                              // Length roll: above 95 gives 1–1450, 79–95 gives 690–1450, below 4
                              // gives 1–100, and the rest give 1–14. A non-zero tunnelMode then
                              // overrides this with 1–14 and a threshold of 1–80.
                              int roll = engine.randomInt(1, 100);
                              if (roll > 95) noiseLen = engine.randomInt(1, 1450); else
                                  if (roll > 78) noiseLen = engine.randomInt(690, 1450); else
                                      if (roll < 4) noiseLen = engine.randomInt(1, 100); else
                                          noiseLen = engine.randomInt(1, 14);

                              stage = 8402;

                              if (tunnel.tunnelMode != 0)
                              {
                                  noiseLen = engine.randomInt(1, 14);
                                  flushThreshold = engine.randomInt(1, 80);
                              }

                              // With more than one connection, sometimes sleeps 1 or 0 ms before
                              // the filler goes out.
                              if ((tunnel.connectionCount > 1) && (engine.randomInt(0, 100) > 84) && (tunnel.tunnelMode < 2) && (list.isEmpty()))
                              {
                                  stage = 8403;

                                  if (engine.randomInt(0, 100) > 50)
                                  {
                                      if (engine.traceLevel >= 9)
                                          engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + PhoneEngine.intToString(noiseLen));
                                      sleep(1L);
                                  }
                                  else
                                  {
                                      if (engine.traceLevel >= 9)
                                          engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + PhoneEngine.intToString(noiseLen));
                                      sleep(0L);
                                  }
                              }
                              else if (engine.traceLevel >= 9)
                              {
                                  engine.log(10, "EVENT,tttttuuuuu send fk packet " + PhoneEngine.intToString(noiseLen));
                              }

                              stage = 807;

                              long noiseStart = PhoneEngine.nowMillis();
                              // Rewrites bytes from a random start of 6–10, at a random step of
                              // 1–20, up to noiseLen; the bytes in between keep earlier content.
                              int pos = engine.randomInt(6, 10);
                              int step = engine.randomInt(1, 20);
                              while (pos < noiseLen)
                              {
                                  noise[pos] = (byte)engine.random.nextInt();
                                  pos += step;
                              }

                              // Adds 5 for the fixed leading bytes, so lengths run from 6 to 1455.
                              // The filler goes to the last batch's socket as type 15 and is not
                              // counted in bytesSent.
                              noiseLen += 5;
                              timedSend(sock, 15, noise, noiseLen);
                              stage = 8405;

                              if ((PhoneEngine.nowMillis() - noiseStart > 400L) && (!tunnel.delayExpected))
                              {
                                  stage = 8407;

                                  if ((!timedOut) && (PhoneEngine.nowMillis() - noiseStart > 800L)) timedOut = true;

                                  engine.lastDelayTime = PhoneEngine.nowMillis();
                                  if (engine.logLevel >= 5) {
                                      engine.log(5, "WARNING,delayed oop sender Send5 " + PhoneEngine.longToString(PhoneEngine.nowMillis() - noiseStart));
                                  }
                              }
                          }
                      }
                  }

                  stage = 8018;
                  // Emptied after sending so the next pass starts a fresh batch.
                  list2.clear();
                  stage = 16;
                  continue;
              }
          }
          catch (Throwable t) {
              // Logs the stage reached, pauses 20 ms unless stopping, and drops both queues before
              // carrying on.
              engine.logError(3, "tsenderthread " + PhoneEngine.intToString(stage), t);
              if (!stopRequested) PhoneEngine.sleepMs(20L);
              resetQueues();
              try
              {
                  list2.clear();
              }
              catch (Throwable t2)
              {
              }
              continue;
          }
          // Reached when a stop is pending and list is not empty: the send block is skipped, so
          // the loop ends here.
          break;
      }
      // Run on every exit path so stopRequested is set however the loop ended.
      Terminate();
    }
    catch (Throwable e)
    {
      PhoneEngine.logFatal("FATALCATCH: jhfsd56gf");
    }
  }
}
