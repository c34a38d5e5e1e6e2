package quarivia;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

final public class WebSocketChannel {
   /**
    * Lifecycle states in ascending order; the code compares them with >= and <, so every state
    * from STATE_CLOSING upward counts as closing or later and the numbers must keep this order.
    */
   final static int STATE_INIT = 0;
   final static int STATE_HTTP = 1;
   final static int STATE_CONNECTED = 2;
   final static int STATE_CLOSING = 3;
   final static int STATE_CLOSED = 4;
   final static int STATE_DESTROYED = 5;
   final static int STATE_UNKNOWN = 6;
   /**
    * Values 240 to 243 are internal codes used only for log names; a received opcode is masked to
    * four bits, so no frame can carry them. Values 0 to 10 match the frame opcode field.
    */
   final static int OPCODE_EMPTY = 240;
   final static int OPCODE_ERR = 241;
   final static int OPCODE_INCOMPLETE = 242;
   final static int OPCODE_OPENING = 243;
   final static int OPCODE_NOTYPE = 0;
   final static int OPCODE_TEXT = 1;
   final static int OPCODE_BINARY = 2;
   final static int OPCODE_CLOSING = 8;
   final static int OPCODE_PING = 9;
   final static int OPCODE_PONG = 10;
   
   /**
    * Shared by all instances; buildHandshakeRequest increments it and, while it is below 100,
    * replaces it with a random value.
    */
   private static int keyCounter;
   
   /**
    * Current lifecycle state, one of the STATE_ constants; after construction it is changed only
    * through setState.
    */
   public int state;

   /**
    * WebSocket detection as read by getSocketType and getReceiveState: -1 not yet known, 0 judged
    * not a WebSocket after invalid data, 1 handshake seen or started.
    */
   private int websocketState;
   /**
    * Extra header lines added to both the client request and the server response; when the text
    * lacks a trailing newline, CRLF is appended to the field itself on first use, so it persists
    * for later uses.
    */
   String extraHeaders;
   /**
    * Upper bound in bytes for the receive cache, for a single received chunk and for one whole
    * frame including its header.
    */
   public int maxBufferSize = 16000;
   private PhoneEngine host = null;
   /**
    * Number of valid bytes at the start of cacheBuffer: a partial frame or handshake waiting for
    * more input, or the bytes following a complete frame.
    */
   int cacheLength = 0;
   /**
    * Penalty points for bad input, added in steps of 1, 10 or 20 and reset to 0 after a frame or
    * the client handshake reply is processed; above 100, receive paths return -2 and
    * getReceiveState returns -1.
    */
   private int errorCount = 0;
   /**
    * Usable size of cacheBuffer; both allocation sites make the array 256 bytes larger than this.
    */
   private int cacheCapacity = 0;
   private byte[] cacheBuffer = null;

   /**
    * Set when pendingOutput holds a reply the caller must send, such as the handshake response, a
    * close or pong frame, or the keepalive answer.
    */
   boolean hasPendingOutput = false;
   /**
    * Bytes of extended length after the two fixed header bytes: 2 for the 16-bit length form,
    * otherwise 0; written by parseFrameLength and read by processReceived right after that call.
    */
   private int extraHeaderLength;
   /**
    * Frame type learned from the first text or binary frame received: 0 binary, 1 text, -1 not
    * learned; processSend uses it when the host has no fixed mode.
    */
   private int preferredOpcodeMode = -1;
   /**
    * True until startClientHandshake; decides whether received frames must carry the mask bit and
    * whether sent frames are masked.
    */
   private boolean isServer = true;
   /**
    * Sec-WebSocket-Key of this channel, empty until getClientKey creates it.
    */
   private String clientKey = "";
   /**
    * Counts constructed channels; each instance copies the incremented value as its instanceId,
    * which log prints.
    */
   private static int instanceCounter = 0;
   private int instanceId = 0;
   /**
    * Set when surplus bytes after a complete frame were cached, so isDataReady can tell the caller
    * to call processReceived again.
    */
   private boolean hasCachedFrame = false;
   byte[] pendingBytes = null;
   /**
    * Masking key of the last client frame sent; processSend replaces it with four random bytes on
    * each masked send.
    */
   private byte[] maskKey = null;
   /**
    * Tick count at construction, compared in processSend to delay early client sends while the
    * handshake is in progress.
    */
   private long lastSendTime = 0;
   /**
    * Reply waiting for the caller; it only counts while hasPendingOutput is true.
    */
   private String pendingOutput = "";

   /**
    * Starts in STATE_INIT as a server with an unknown WebSocket state and empty caches. Most
    * methods read fields of the host without a null check, so it has to be a real engine.
    */
   public WebSocketChannel(PhoneEngine hostclass) {
      this.state = STATE_INIT;
      this.websocketState = -1;
      this.extraHeaders = "";
      this.host = hostclass;
      this.cacheLength = 0;
      this.hasPendingOutput = false;
      this.pendingOutput = "";
      WebSocketChannel.instanceCounter++;
      this.instanceId = WebSocketChannel.instanceCounter;
      this.isServer = true;
      this.errorCount = 0;
      this.cacheCapacity = 0;
      this.cacheBuffer = null;
      this.hasCachedFrame = false;
      this.pendingBytes = null;
      // initial masking key, replaced for each client frame
      this.maskKey = new byte[4];
      this.maskKey[0] = 0x12;
      this.maskKey[1] = 0x34;
      this.maskKey[2] = 0x56;
      this.maskKey[3] = 0x78;
      this.lastSendTime = PhoneEngine.getTickCount();
   }

   /**
    * Messages above level 1 are dropped when they exceed the host's display level. Levels 0 and 1
    * go out unchanged while the display level is 5 or lower; every other message that passes gets
    * a suffix with the instance id, state name, socket type, role and, when nonzero, the error
    * count.
    */
   final void log(int loglevel, String data) {
      if (this.host == null) {
         return;
      }
      if (loglevel > 1 && loglevel > this.host.logDisplayLevel) {
         return;
      }
      if (loglevel < 2 && this.host.logDisplayLevel <= 5) {
         this.host.writeLog(loglevel, data, false);
         return;
      }
      this.host.writeLog(loglevel, data + " [websocket " + PhoneEngine.intToString(this.instanceId) + " " + stateName(this.state) + "/" + getSocketType()
            + " " + (this.isServer ? "server" : "client") + (this.errorCount > 0 ? " er: " + PhoneEngine.numberToString(this.errorCount) : "") + "]", false);
   }

   /**
    * Tears the channel down in two steps, CLOSED then DESTROYED, and drops all cached and pending
    * data. After it, processReceived returns -2 and processSend returns 0 for any input.
    */
   final void closeSocket() {
      try {
         if (this.state >= STATE_DESTROYED) {
            return;
         }
         this.setState(STATE_CLOSED, 1);
         this.hasPendingOutput = false;
         this.hasCachedFrame = false;
         this.cacheLength = 0;
         this.cacheCapacity = 0;
         this.pendingOutput = "";
         if (this.host.logLevel >= 6) {
            this.log(6, "EVENT, (websocket) closing from dtor");
         }
         // DESTROYED is the highest lifecycle state, so the check at the top turns any later call
         // into an immediate return.
         this.setState(STATE_DESTROYED, 2);
         this.cacheBuffer = null;
         this.pendingBytes = null;
      } catch (Throwable t) {
         this.host.logException(3, "websocket.Close (" + PhoneEngine.intToString(0) + ")", t);
      }

   }

   /**
    * Writes s big-endian into data[2] and data[3], the extended 16-bit length slot of a frame
    * header. Lengths above 32767 arrive as negative shorts but keep the same two bytes: 40000
    * becomes 0x9C 0x40.
    */
   private static void writeShortLength(short s, byte[] data) {
      System.arraycopy(ByteBuffer.wrap(new byte[2]).putShort(s).array(), 0, data, 2, 2);
   }

   /**
    * Returns the payload length of the frame at the start of data, -1 when too few bytes have
    * arrived to know it, or -2 when the frame cannot be handled. A code of 127, the 64-bit form,
    * gives -1 while fewer than ten bytes are present and -2 once they are, so such frames are
    * waited for and then refused.
    */
   private int parseFrameLength(byte[] data, int alldatalen) {
      int dataLength;

      if (alldatalen < 2) {
         return -1;
      }

      // The mask bit is removed, leaving the 7-bit length code: 0 to 125 is the length itself, 126
      // and 127 select the extended forms.
      dataLength = (int)(data[1] & 0x7f);
      
      // Reset here so the value processReceived reads afterwards belongs to this frame and not the
      // previous one.
      this.extraHeaderLength = 0;
      if (dataLength < 0 || dataLength > 9999999) {
         if (this.host.logLevel >= 5) {
            this.log(5, "WARNING, (websocket) payload error c " + PhoneEngine.intToString(dataLength) + " " + PhoneEngine.intToString(alldatalen));
         }
         return -2;
      } else if (dataLength == 126 && alldatalen < 4 || dataLength == 127 && alldatalen < 10) {
         if (this.host.logLevel >= 5) {
            this.log(5, "WARNING, (websocket) payload error a " + PhoneEngine.intToString(dataLength) + " " + PhoneEngine.intToString(alldatalen));
         }
         return -1; // too small for frame
      } else if (dataLength == 127 && (data[3] & 0x80) != 0) {
         if (this.host.logLevel >= 5) {
            this.log(5, "WARNING, (websocket) payload error b " + PhoneEngine.intToString(dataLength) + " " + PhoneEngine.intToString(alldatalen));
         }
         return -2;
      }

      // Example: bytes 0x81 0xFE 0x01 0x2C carry code 126, so the length 0x012C = 300 comes from
      // bytes 2 and 3 and extraHeaderLength becomes 2. The mask with 0xFFFF keeps lengths of 32768
      // and above positive.
      if (dataLength == 126) {
         this.extraHeaderLength = 2;
         dataLength = ByteBuffer.wrap(data, 2, this.extraHeaderLength).getShort() & 0xFFFF; // unsigned short
      } else if (dataLength == 127) {
         if (this.host.logLevel >= 5) {
            this.log(5, "WARNING, (websocket) no 64bit mode");
         }
         return -2;
      }
      return dataLength;
   }

   /**
    * True only when a surplus frame tail is cached and getReceiveState is above 0; the caller then
    * calls processReceived with a length of 0 to decode it.
    */
   public final boolean isDataReady() {
      if (this.hasCachedFrame && this.getReceiveState() > 0 && this.cacheLength > 0 && this.cacheBuffer != null) {
         return true;
      }
      return false;
   }

   /**
    * Returns the queued reply without clearing it; the caller sends it and then calls
    * clearPendingOutput. An empty string means nothing is queued.
    */
   public final String takePendingOutput() {
      if (!this.hasPendingOutput) {
         return "";
      }

      return this.pendingOutput;
   }

   public final void clearPendingOutput() {
      this.hasPendingOutput = false;
      this.pendingOutput = "";
   }

   /**
    * Tells whether received data can be treated as frames: 0 when judged not a WebSocket or
    * already closed, -1 when errors passed 100 or the channel is closing, otherwise websocketState
    * itself. The order of checks matters: a closed channel reports 0 even with many errors.
    */
   final int getReceiveState() {
      if (this.websocketState == 0) {
         return 0;
      }
      if (this.state >= STATE_CLOSED) {
         return 0;
      }
      if (this.errorCount > 100) {
         return -1;
      }
      if (this.state >= STATE_CLOSING) {
         return -1;
      }
      return this.websocketState;
   }

   /**
    * Puts the channel into client mode and HTTP state; it has to run before the request from
    * buildHandshakeRequest is sent, so that processReceived waits for the reply header and
    * processSend masks frames.
    */
   public final void startClientHandshake() {

      this.setState(STATE_HTTP, 3);
      this.websocketState = 1;
      this.isServer = false;
   }

   /**
    * Assigns and logs only when the state really changes; reason is a numeric tag printed in the
    * log.
    */
   private void setState(int newstate, int reason) {

      if (newstate != this.state) {
         if (this.host.logLevel >= 9) {
            this.log(9, "EVENT, (websocket) switch state from " + stateName(this.state) + " to " + stateName(newstate) + " by "
                  + PhoneEngine.numberToString(reason));
         }
         this.state = newstate;
      }
   }

   /**
    * A negative reason is replaced by 4 for the log. websocketState is raised to 1 only from the
    * unknown value -1, so a channel already judged not a WebSocket (0) stays that way.
    */
   public final void onConnected(int reason) {
      if (reason < 0) {
         reason = 4;
      }

      this.setState(WebSocketChannel.STATE_CONNECTED, reason);

      if (this.websocketState < 0) {
         this.websocketState = 1;
      }
   }

   /**
    * Appends len bytes of inputBytes from offset to the end of cacheBuffer, growing the buffer
    * when needed, and returns false when nothing was cached. The usable cache never exceeds
    * maxBufferSize: one input above that limit empties the cache and is refused, while an input
    * that overflows only together with the cached bytes replaces them. Callers reset cacheLength
    * and add error points on false.
    */
   private boolean cacheInput(byte[] inputBytes, int offset, int len) {
      byte[] oldData;
      byte[] newData;
      int newlen;

      // Empty or null input is refused without changing the cache.
      if (len <= 0 || inputBytes == null) {
         if (this.host.logLevel >= 5) {
            this.log(5, "WARNING, (websocket) caching no input. offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len)
                  + ", existing: " + PhoneEngine.valueToString(this.cacheLength));
         }
         return false;
      }
      // special cases, error checking, fast return:
      if (len > maxBufferSize) {
         if (host.logLevel >= 5) {
            log(5, "WARNING, (websocket) caching buff overflow1. offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len)
                  + ", existing: " + PhoneEngine.valueToString(cacheLength));
         }
         // A single input larger than the whole limit also throws away what was cached before.
         cacheLength = 0;
         return false;// give up: input too big
      } else if (inputBytes == this.cacheBuffer && offset == 0) {
         if (host.logLevel >= 12) {
            log(12, "EVENT, (websocket) caching ignored for same buff. offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len)
                  + ", existing: " + PhoneEngine.valueToString(cacheLength));
         }
         // When the caller hands back the cache array from its start, the bytes are already in
         // place, so only the length is taken over.
         cacheLength = len;
         return true;
      } else if ((len + this.cacheLength) > maxBufferSize) {
         if (host.logLevel >= 5) {
            log(5, "WARNING, (websocket) caching buff overflow2. offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len)
                  + ", existing: " + PhoneEngine.valueToString(cacheLength));
         }
         // drop the cached data and continue with the new input
         this.cacheLength = 0;
      }

      if (host.logLevel >= 12) {
         if (inputBytes == this.cacheBuffer) {
            log(12, "EVENT, (websocket) caching (recache). offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len)
                  + ", existing: " + PhoneEngine.valueToString(cacheLength) + ", total: " + PhoneEngine.valueToString((len+cacheLength))
                  + ", capacity: " + PhoneEngine.valueToString(cacheCapacity));
         } else {
            log(12, "EVENT, (websocket) caching. offset: " + PhoneEngine.valueToString(offset) + ", len: " + PhoneEngine.valueToString(len) + ", existing: "
                  + PhoneEngine.valueToString(cacheLength) + ", total: " + PhoneEngine.valueToString((len+cacheLength)) + ", capacity: " + PhoneEngine.valueToString(cacheCapacity));
         }
      }

      // initial allocation
      if (this.cacheBuffer == null) {
         // Example: a first chunk of 40 bytes would ask for 168, but the capacity is still 0, so
         // 512 is used and the array gets 768 bytes. A first chunk of 1000 also starts at 512 and
         // is then moved to a larger buffer by the reallocation below.
         newlen = len + 128;
         // allocate reasonable size to start with and avoid later reallocation
         if (this.cacheCapacity < 256) {
            newlen = 512;
         }

         // do not allocate more then necessary
         if (newlen > maxBufferSize) {
            newlen = maxBufferSize;
         }

         // allocate more and then have room for copy_overlap_protection later
         this.cacheBuffer = new byte[newlen + 256];
         this.cacheCapacity = newlen;
      }

      // check if we already have room and no need to reallocate
      if ((len + cacheLength) <= cacheCapacity && ((len + cacheLength) + 64 <= cacheCapacity || (len + cacheLength) >= maxBufferSize)) {
         // copy to the end of cache
         System.arraycopy(inputBytes, offset, cacheBuffer, cacheLength, len);
      } else {
         // we shall reallocate
         newlen = len + cacheLength + 256; // allocate more than new size to avoid more reallocations
         // avoid smaller cache buffers due to many reallocations
         if (newlen < 512) {
            // Reallocation happens when the total exceeds the capacity or would leave less than 64
            // spare bytes, unless the total already reached maxBufferSize. Example: 450 cached
            // plus 20 new is 470, and 470 + 64 exceeds 512, so the new capacity is 470 + 256 =
            // 726; a total of 100 + 50 gives 406, below 512, so 1024 is used instead.
            newlen = 1024;
         }
         // do not allocate more then necessary
         if (newlen > maxBufferSize) {
            newlen = maxBufferSize;
         }
         if (host.logLevel >= 12) {
            log(12, "EVENT, (websocket) caching expand capacity to " + PhoneEngine.valueToString(newlen));
         }

         // keep the old cached data
         oldData = null;
         // The old array is dropped before the new one is made, so its valid bytes are copied out
         // first.
         if (cacheLength > 0) {
            oldData = new byte[cacheLength];
            System.arraycopy(cacheBuffer, 0, oldData, 0, cacheLength);
         }

         // if the source is the internal buffer, then copy it first
         newData = null;
         if (inputBytes == this.cacheBuffer) {
            newData = new byte[len];
            System.arraycopy(inputBytes, offset, newData, 0, len);
         }

         // The usable capacity becomes newlen while the array keeps 256 extra bytes, as in the
         // initial allocation.
         this.cacheBuffer = null;
         // reallocate
         this.cacheBuffer = new byte[newlen + 256];
         this.cacheCapacity = newlen;

         if (oldData != null)
            System.arraycopy(oldData, 0, cacheBuffer, 0, cacheLength);

         if (newData != null)
            System.arraycopy(newData, 0, cacheBuffer, cacheLength, len);
         else
            System.arraycopy(inputBytes, offset, cacheBuffer, cacheLength, len);
      }
      this.cacheLength += len;
      return true;
   }

   /**
    * Decodes received bytes, prepending any cached bytes, and returns: a positive value as the
    * payload length written to the start of inputBytes (or the input length for HTTP seen outside
    * the client handshake), 0 when consumed with nothing to deliver (cached, handshake handled,
    * ping, pong, keepalive), -1 for rejected input, and -2 to discard everything, as after a close
    * frame or more than 100 errors. inputBytes receives the payload, so it must be non-null and
    * large enough for it.
    */
   public final synchronized int processReceived(byte[] inputBytes, int alldatalen) {
      try {
         if (this.host.logLevel >= 9) {
            this.log(9, "EVENT, (websocket) processing recv. current: " + PhoneEngine.intToString(alldatalen) + " (in cache: "
                  + PhoneEngine.intToString(this.cacheLength) + ")");
         }

         // check initial state
         if (this.state >= STATE_CLOSED) {
            // discard data when fully closed
            return -2;
         }

         // Cleared on every call that gets this far, so a reply queued by the previous call has to
         // be taken before calling again.
         this.hasPendingOutput = false;

         if (this.state >= STATE_CLOSING) {
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) recv on closed");
            }
            // Data after close has started marks the WebSocket state as unknown and costs 20
            // points per call. Example from zero: the fifth such call reaches exactly 100 and
            // still returns -1, the sixth reaches 120 and returns -2.
            if (this.websocketState > 0)
               this.websocketState = -1;

            this.errorCount += 20;
            if (this.errorCount > 100)
               return -2;// give up and discard everything
            return -1;
         } else if (inputBytes == null || alldatalen <= 0 && !this.isDataReady()) {
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) no input " + PhoneEngine.valueToString(alldatalen));
            }
            return 0;
         }

         // The flag is consumed here; it is set again below only if this call leaves another
         // surplus tail.
         if (this.hasCachedFrame) {
            this.hasCachedFrame = false;
         }

         // Checked on the new chunk alone, before any cached bytes are added; the cache itself is
         // left as it is.
         if (alldatalen >= this.maxBufferSize) {
            // input too big to be processed
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) too big input " + PhoneEngine.valueToString(alldatalen) + " " + PhoneEngine.valueToString(this.maxBufferSize));
            }
            this.errorCount += 10;
            if (this.errorCount > 100)
               return -2;// give up and discard everything
            return -1;
         }

         // caching and supporting different input buffer
         byte[] datachunk = inputBytes;

         // Cached bytes come first: the new chunk is appended to the cache and the whole is copied
         // into a fresh datachunk with 256 spare bytes, and the cache is emptied. From here on
         // parsing reads datachunk while payload output still goes to inputBytes. If cache and
         // chunk together would reach maxBufferSize, the cache is dropped and only the new chunk
         // is parsed.
         if (this.cacheLength > 0 && this.cacheBuffer != null) {
            if ((alldatalen + this.cacheLength) >= this.maxBufferSize) {
               if (this.host.logLevel >= 5) {
                  this.log(5, "WARNING, (websocket) recv buffer overflow " + PhoneEngine.intToString(alldatalen) + " "
                        + PhoneEngine.intToString(this.cacheLength) + " " + PhoneEngine.intToString(this.maxBufferSize) + " ");
               }
               // too big caching request, discard data
               this.cacheLength = 0;
            } else {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) load cache. current: " + PhoneEngine.intToString(alldatalen) + " (in cache: "
                        + PhoneEngine.intToString(this.cacheLength) + ")");
               }
               // Skipped when draining with a length of 0, which only reloads the cache.
               if (alldatalen > 0) {
                  if (!this.cacheInput(inputBytes, 0, alldatalen)) {
                     this.cacheLength = 0;
                     return -1;
                  }
               }

               // fill datachunk with cache
               datachunk = new byte[this.cacheLength + 256];
               System.arraycopy(this.cacheBuffer, 0, datachunk, 0, this.cacheLength);
               // alldatalen now counts cache plus new bytes, and cacheLength stays 0 until
               // something is cached again.
               alldatalen = this.cacheLength;
               this.cacheLength = 0;
               if (this.host.logLevel >= 12) {
                  this.log(12, "EVENT, (websocket) cache loaded. len: " + PhoneEngine.intToString(alldatalen));
               }
            }
         }

         // As client in HTTP state, input is the server's upgrade reply and nothing is passed up
         // to the caller. Once a blank line ending a header appears anywhere in the data, the
         // channel counts as connected whatever the status line says and errorCount is reset;
         // until then each chunk is cached and costs one error point.
         if (this.state == STATE_HTTP && !this.isServer) // as client
         {
            // complete if contains crlf+crlf
            if (containsHeaderEnd(datachunk, alldatalen)) {
               // connect with whatever it gives back
               if (this.host.logLevel >= 6) {
                  // Only the log line depends on this status-line check; the connection is made
                  // either way.
                  if (alldatalen > 14 && datachunk[0] == 0x48 && datachunk[1] == 0x54 && datachunk[2] == 0x54 && datachunk[3] == 0x50
                        && datachunk[4] == 0x2f && datachunk[9] == 0x31 && datachunk[10] == 0x30 && datachunk[11] == 0x31) {

                     this.log(8, "EVENT, (websocket) 101 answer received");
                  } else {
                     this.log(6, "EVENT, (warn) (websocket) unknow answer instead of 101:\r\n" + PhoneEngine.bytesToString(datachunk, alldatalen));
                  }
               }

               this.onConnected(5);

               this.errorCount = 0;
               if (this.host.logLevel >= 10) {
                  this.log(6, "EVENT, (websocket) receiving HTTP answer as client completed B " + PhoneEngine.numberToString(alldatalen) + " "
                        + PhoneEngine.numberToString(this.cacheLength));
               }
               
               // Warns when the header end that was found is not in the last four bytes of the
               // data.
               if (this.host.logLevel >= 6 && (datachunk[alldatalen-1] != 0xa || datachunk[alldatalen-2] != 0xd || datachunk[alldatalen-3] != 0xa || 
                     datachunk[alldatalen-4] != 0xd)) {
                  this.log(6, "EVENT, (warn) (websocket) crlf not at the end:\r\n" + PhoneEngine.bytesToString(datachunk, alldatalen));
               }

               return 0;
            }
            // caching
            if (this.host.logLevel >= 10) {
               this.log(6, "EVENT, (websocket) receiving HTTP as client in progress " + PhoneEngine.numberToString(alldatalen) + " "
                     + PhoneEngine.numberToString(this.cacheLength) + ":\r\n" + PhoneEngine.bytesToString(datachunk,
                     alldatalen));
            }

            // If caching fails the peer is judged not a WebSocket (websocketState 0), which makes
            // getReceiveState return 0.
            this.errorCount += 1;
            if (this.errorCount > 100)
               return -2;
            if (this.cacheInput(datachunk, 0, alldatalen)) {
               return 0;
            }
            this.cacheLength = 0;
            // invalid data, reset state
            this.websocketState = 0;
            this.errorCount += 10;
            if (this.errorCount > 100)
               return -2;
            return -1;
         } else if (alldatalen > 9 && ((datachunk[0] == 0x48 && datachunk[1] == 0x54 && datachunk[2] == 0x54 && datachunk[3] == 0x50
               && datachunk[4] == 0x2f && datachunk[8] == 0x20)
               || ((!this.isServer || this.state > 1) && (datachunk[0] == 0x47 && datachunk[1] == 0x45 && datachunk[2] == 0x54 && datachunk[3] == 0x20)))) {
            // http detected ("HTTP/" answer or "GET " request)
            if (this.state > 1) {
               if (host.logLevel >= 6) {
                  this.log(6, "WARNING, (websocket) receiving HTTP while state is " + this.getCurrentStateName() + " "
                        + PhoneEngine.numberToString(alldatalen) + " " + PhoneEngine.numberToString(this.cacheLength));
               }
            } else if (this.state == STATE_INIT) {
               if (this.host.logLevel >= 11) {
                  this.log(11, "EVENT, (websocket) receiving HTTP in progress A " + PhoneEngine.numberToString(alldatalen) + " "
                        + PhoneEngine.numberToString(this.cacheLength));
               }
               this.setState(STATE_HTTP, 7);
            } else {
               if (this.host.logLevel >= 11) {
                  this.log(11, "EVENT, (websocket) receiving HTTP in progress B " + PhoneEngine.numberToString(alldatalen) + " "
                        + PhoneEngine.numberToString(this.cacheLength));
               }
            }
            // Each such HTTP chunk costs one point, so repeated HTTP traffic without a valid frame
            // in between eventually leads to -2.
            this.errorCount += 1;
            if (this.errorCount > 100)
               return -2;
            return alldatalen;
         } else if (this.state <= 1 && this.isServer) {
            // function as server
            if (alldatalen < 4) {
               if (this.host.logLevel >= 6) {
                  this.log(6, "EVENT, (websocket) caching a " + PhoneEngine.intToString(alldatalen) + " " + PhoneEngine.intToString(this.cacheLength));
               }
               // Short input while a WebSocket was assumed sets the detection back to unknown
               // (-1).
               this.errorCount++;
               if (this.websocketState > 0) {
                  this.websocketState = -1;
               }
               if (this.cacheInput(datachunk, 0, alldatalen)) {
                  return 0;
               }
               this.cacheLength = 0;
               this.websocketState = 0;
               this.errorCount += 10;
               if (this.errorCount > 100) {
                  return -2;
               }
               return -1;
            } else {
               boolean isHttpGet = false;
               // starts without "GET "
               if (datachunk[0] != 0x47 || datachunk[1] != 0x45 || datachunk[2] != 0x54 || datachunk[3] != 0x20) {
                  // Non-GET input is tolerated once, as the log says, and falls through to frame
                  // parsing below; when errorCount is already nonzero, for example after one such
                  // input, the peer is judged not a WebSocket.
                  if (this.errorCount > 0) {
                     // invalid data received as server, reset state too
                     if (this.host.logLevel >= 5) {
                        this.log(5, "WARNING, (websocket) not http get");
                     }
                     this.websocketState = 0;
                     this.errorCount += 10;
                     if (this.errorCount > 100) {
                        return -2;
                     }
                     return -1;
                  }
                  if (this.host.logLevel >= 5) {
                     this.log(5, "EVENT, (warn) (websocket) might recv SIP before full connect");
                  }
                  this.errorCount++;
                  isHttpGet = false;
               } else {
                  isHttpGet = true;
               }

               if (isHttpGet) {
                  // wait until the http header end (crlf+crlf) is received
                  if (!containsHeaderEnd(datachunk, alldatalen)) {
                     // The request may arrive in several chunks; partial ones are cached until the
                     // blank line appears.
                     this.log(5, "WARNING, (websocket) no http header end");
                     this.errorCount += 1;
                     if (this.errorCount > 100)
                        return -2;
                     if (this.cacheInput(datachunk, 0, alldatalen)) {
                        return 0;
                     }
                     this.cacheLength = 0;
                     // invalid data, reset state
                     this.websocketState = 0;
                     this.errorCount += 10;
                     if (this.errorCount > 100) {
                        return -2;
                     }
                     return -1;
                  } else {
                     String protocolstr;
                     String versionkey;
                     String keyvalue;
                     String newAcceptKey;
                     String cacheAccHdr = "";
   
                     // datachunk contains the http request
                     protocolstr = PhoneEngine.bytesToString(datachunk, alldatalen);
   
                     // Each header lookup first searches for the name after a line break, then
                     // falls back to a looser search without it.
                     versionkey = this.host.extractValue(protocolstr, "\nUpgrade:", "\r", false).trim();
                     if (versionkey.length() <= 0) {
                        versionkey = this.host.extractValue(protocolstr, "pgrade:", "\r", false).trim();
                     }
   
                     // must be a websocket upgrade
                     if (!versionkey.toLowerCase(PhoneEngine.defaultLocale).equals("websocket")) {
                        if (this.host.logLevel >= 5) {
                           this.log(5, "WARNING, (websocket) not websocket upgrade: \r\n " + protocolstr);
                        }
                        // Anything but a websocket upgrade is refused with -1 without touching
                        // errorCount.
                        return -1;
                     }
   
                     // version is only logged
                     if (this.host.logLevel >= 5) {
                        versionkey = this.host.extractValue(protocolstr, "WebSocket-Version:", "\r", false).trim();
                        if (!versionkey.equals("13") && this.host.logLevel >= 5) {
                           this.log(5, "WARNING, (websocket) version mismatch " + versionkey);
                        }
                     }
   
                     keyvalue = "";
                     // A missing key only costs an error point; the response still goes out with
                     // an empty accept value.
                     versionkey = this.host.extractValue(protocolstr, "\nSec-WebSocket-Key:", "\r", false).trim();
                     if (versionkey.length() <= 0) {
                        versionkey = this.host.extractValue(protocolstr, "WebSocket-Key:", "\r", false).trim();
                     }
   
                     if (versionkey.length() <= 0) {
                        if (this.host.logLevel >= 5) {
                           this.log(5, "WARNING, (websocket) no key request");
                        }
                        this.errorCount += 1;
                        if (this.errorCount > 100) {
                           return -2;
                        }
                     } else {
                        // computeAcceptKey also returns an empty string on failure, which leads to
                        // the same empty accept value.
                        keyvalue = computeAcceptKey(versionkey);
                        if (keyvalue.length() <= 0 && this.host.logLevel >= 5) {
                           this.log(5, "WARNING, (websocket) no key answer");
                        }
                     }
                     newAcceptKey = keyvalue;
   
                     // The response uses Sec- prefixed header names only if the request contained
                     // any header starting with Sec-.
                     if (protocolstr.indexOf("\nSec-") >= 0)
                        cacheAccHdr = "Sec-";
   
                     // requested sub-protocol: prefer sip, else take the first one
                     versionkey = this.host.extractValue(protocolstr, "\nSec-WebSocket-Protocol:", "\r", false).trim();
                     if (versionkey.length() <= 0) {
                        versionkey = this.host.extractValue(protocolstr, "\nWebSocket-Protocol:", "\r", false).trim();
                     }
   
                     // Example: 'chat,sip' is wrapped as ',chat,sip,', which contains ',sip,', so
                     // sip is answered; a list of exactly 'sip' is kept as it is.
                     if (versionkey.length() > 0 && !versionkey.equalsIgnoreCase("sip")) {
                        if (("," + versionkey + ",").contains(",sip,")) {
                           versionkey = "sip";
                        } else {
                           versionkey = this.host.substringBefore(("," + versionkey + ",").substring(1), ",", false);
                        }
                     }
   
                     // The response ends with a blank line; processSend recognises that ending
                     // when the caller sends it and only then marks the channel connected.
                     StringBuilder sb = new StringBuilder(600);
                     sb.append("HTTP/1.1 101 Switching Protocols\r\n");
                     sb.append("Upgrade: websocket\r\n");
                     sb.append("Connection: Upgrade\r\n");
   
                     sb.append(cacheAccHdr);
                     sb.append("WebSocket-Accept: ");
                     sb.append(newAcceptKey);
                     sb.append("\r\n");
   
                     if (versionkey.length() > 0) {
                        sb.append(cacheAccHdr);
                        sb.append("WebSocket-Protocol: ");
                        sb.append(versionkey);
                        sb.append("\r\n");
                     }
   
                     sb.append("Access-Control-Allow-Origin: *\r\n");
                     sb.append("Access-Control-Allow-Credentials: true\r\n");
                     sb.append("Access-Control-Allow-Private-Network: true\r\n");
                     sb.append("Accept-Encoding: identity\r\n");
   
                     if (this.extraHeaders.length() > 0) {
                        if (!this.extraHeaders.endsWith("\n")) {
                           this.extraHeaders += "\r\n";
                        }
                        sb.append(this.extraHeaders);
                     }

                     sb.append("Server: ");
                     sb.append(host.getAppName());
                     sb.append('/');
                     sb.append(host.appVersion);
                     sb.append("\r\n");
                     
                     sb.append("Cache-Control: no-cache\r\n");
                     sb.append("Pragma: no-cache\r\n");
                     sb.append("Content-Length: 0\r\n");
                     sb.append("\r\n");

                     // The response is only queued here; the state stays HTTP with websocketState
                     // 1 until processSend sees it go out.
                     this.pendingOutput = sb.toString();

                     this.hasPendingOutput = true;

                     this.setState(STATE_HTTP, 8);
                     this.websocketState = 1;
                     if (this.host.logLevel >= 5) {
                        this.log(5, "EVENT, (websocket) set up");
                     }
                     return 0;
                  }
               }
            }
         }

         // Frame parsing starts here; a single byte cannot hold a frame header yet, so it is
         // cached.
         if (alldatalen < 2) {
            // caching
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) caching b " + PhoneEngine.intToString(alldatalen) + " " + PhoneEngine.intToString(this.cacheLength));
            }
            this.errorCount += 1;
            if (this.errorCount > 100) {
               return -2;
            }
            if (this.cacheInput(datachunk, 0, alldatalen)) {
               return 0;
            }
            this.errorCount += 10;
            if (this.errorCount > 100) {
               return -2;
            }
            this.cacheLength = 0;
            // invalid data, reset state
            this.websocketState = 0;
            return -1;
         }

         // The low four bits of the first byte are the opcode; bits 0x70 are extension bits and
         // 0x80 is the final-fragment flag, both checked next.
         int payloadOpCode = (int)(datachunk[0] & 0x0f);
         // Counts header problems of this frame only, unlike errorCount; whether they reject the
         // frame is decided after the close-frame check.
         int HeaderErrorCount = 0;

         if ((datachunk[0] & 0x70) != 0) {
            // not handled
            HeaderErrorCount++;
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) proto extenstions are on " + PhoneEngine.intToString(alldatalen) + " "
                     + PhoneEngine.intToString(this.cacheLength) + " " + opcodeName(payloadOpCode));
            }
         }

         // A frame without the final-fragment flag is not joined with later fragments; it only
         // gains a header problem.
         if ((datachunk[0] & 0x80) != 0x80) {
            HeaderErrorCount++;
            // not handled
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) proto fin flag is not set " + PhoneEngine.intToString(alldatalen) + " "
                     + PhoneEngine.intToString(this.cacheLength) + " " + opcodeName(payloadOpCode));
            }
         }

         // Only a server tests this bit; a client never checks the mask bit of what it receives.
         if (this.isServer && (datachunk[1] & 0x80) != 0x80) {
            // client frames must be masked
            HeaderErrorCount++;
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) proto masking bit error " + PhoneEngine.intToString(alldatalen) + " " + PhoneEngine.intToString(this.cacheLength)
                     + " " + opcodeName(payloadOpCode));
            }
            this.errorCount += 1;
            if (this.errorCount > 100)
               return -2;
         }

         // Opcodes other than text, binary, close, ping and pong, including continuation 0, count
         // as header problems.
         if (payloadOpCode != OPCODE_TEXT && payloadOpCode != OPCODE_BINARY && payloadOpCode != OPCODE_CLOSING && payloadOpCode != OPCODE_PING
               && payloadOpCode != OPCODE_PONG) {
            // not handled
            HeaderErrorCount++;
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) unknown opcode " + opcodeName(payloadOpCode));
            }
            this.errorCount += 1;
            if (this.errorCount > 100)
               return -2;
         } else if (this.preferredOpcodeMode < 0 && this.host.webSocketOpcodeMode < 0) {
            // remember the frame type used by the other side
            if (payloadOpCode == OPCODE_BINARY) {
               this.preferredOpcodeMode = 0;
               // The host field and the stored setting oldwebsockettype are written only when the
               // learned type differs from what the host already holds; processSend falls back to
               // that setting.
               if (this.host.oldWebSocketType != 0) {
                  this.host.oldWebSocketType = 0;
                  this.host.setIntSetting("oldwebsockettype", this.host.oldWebSocketType);
               }
            } else if (payloadOpCode == OPCODE_TEXT) {
               this.preferredOpcodeMode = 1;
               if (this.host.oldWebSocketType != 1) {
                  this.host.oldWebSocketType = 1;
                  this.host.setIntSetting("oldwebsockettype", this.host.oldWebSocketType);
               }
            }
         }

         // A close frame ends receiving whatever its length or header problems: in HTTP or
         // connected state the state becomes CLOSING and a zero-length close frame is queued as
         // reply, masked with a random key when acting as client; the call returns -2 in every
         // case.
         if (payloadOpCode == OPCODE_CLOSING) {
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) closing frame received");
            }

            if (this.state == STATE_HTTP || this.state == STATE_CONNECTED) {
               this.setState(STATE_CLOSING, 10);

               // send back a close frame without payload
               byte[] newMessage = new byte[this.isServer ? 2 : 6];
               newMessage[0] = (byte)(0x80 + payloadOpCode); // fin bit + opcode
               newMessage[1] = (byte)(this.isServer ? 0x00 : 0x80);
               if (!this.isServer) {
                  System.arraycopy(this.host.randomBytes(4), 0, newMessage, 2, 4);
               }

               this.pendingOutput = PhoneEngine.bytesToRawString(newMessage, 0, newMessage.length);
               this.hasPendingOutput = true;
            } else {
               // In init state a close frame also moves to CLOSING, but no reply is queued.
               if (this.state <= 0)
                  this.setState(STATE_CLOSING, 11);
               return -2;
            }

            return -2;// discard all
         } else if (HeaderErrorCount > 0) {
            if (this.host.logLevel >= 12) {
               this.log(12, "EVENT, (websocket) packet details " + PhoneEngine.numberToString(alldatalen) + " " + PhoneEngine.numberToString(this.cacheLength)
                     + " " + opcodeName(payloadOpCode));
            }

            // A server accepts up to two header problems, a client only one. Example: an unmasked
            // frame without the final flag sent to a server counts 2 and is still decoded, while a
            // client seeing extension bits and no final flag also counts 2 and rejects the frame.
            if (HeaderErrorCount >= 2 && (HeaderErrorCount >= 3 || !this.isServer)) {
               if (this.host.logLevel >= 5) {
                  this.log(5, "WARNING, (websocket) invalid packet " + PhoneEngine.numberToString(alldatalen) + " " + PhoneEngine.numberToString(this.cacheLength)
                        + " " + opcodeName(payloadOpCode));
               }
               this.errorCount += 10;
               if (this.errorCount > 100)
                  return -2;
               return -1;
            }
         }

         int messageResult = parseFrameLength(datachunk, alldatalen);
         // A value of -2 from parseFrameLength means the bytes can never form a usable frame, so
         // the cache is emptied and 20 points are added.
         if (messageResult <= -2) {
            if (this.host.logLevel >= 6)
            {
               this.log(6, "EVENT, (websocket) payload err d " + PhoneEngine.numberToString(messageResult) + " ("
                     + PhoneEngine.numberToString(this.extraHeaderLength) + ") "
                     + PhoneEngine.numberToString(alldatalen) + " " + PhoneEngine.numberToString(this.cacheLength) + " " + opcodeName(payloadOpCode));
            }
            this.cacheLength = 0;
            this.errorCount += 20;
            if (this.errorCount > 100) {
               return -2;
            }
            return -1;
         } else if (messageResult == -1) {
            // caching
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) caching and wait for more d " + PhoneEngine.numberToString(messageResult) + " ("
                     + PhoneEngine.numberToString(this.extraHeaderLength) + ") "
                     + PhoneEngine.numberToString(alldatalen) + " "
                     + PhoneEngine.numberToString(this.cacheLength) + " "
                     + opcodeName(payloadOpCode));
            }
            // A value of -1 means the length bytes are not all here yet; the data is cached and
            // the call returns 0.
            this.errorCount += 1;
            if (this.errorCount > 100) {
               return -2;
            }
            if (this.cacheInput(datachunk, 0, alldatalen)) {
               return 0;
            }
            this.cacheLength = 0;
            this.errorCount += 10;
            if (this.errorCount > 100) {
               return -2;
            }
            return -1;
         }

         if (payloadOpCode == OPCODE_PING) {
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) ping " + PhoneEngine.intToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(messageResult) + " ("
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode));
            }
         } else if (payloadOpCode == OPCODE_PONG) {
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) pong " + PhoneEngine.intToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(messageResult) + " ("
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode));
            }
         }

         // 2 header bytes plus 4 mask bytes for frames received as server
         int HeaderLength = 2 + (this.isServer ? 4 : 0);

         // Example as server: a 5-byte payload with a short length gives 5 + 6 + 0 = 11 bytes; a
         // 300-byte payload using the 16-bit length gives 300 + 6 + 2 = 308.
         int packetTotalSize = messageResult + HeaderLength + this.extraHeaderLength;

         // A frame that could never fit the cache is refused with -1 instead of being waited for.
         if (packetTotalSize > this.maxBufferSize) {
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) too big packet payload length " + PhoneEngine.intToString(packetTotalSize)
                     + ". recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ". wait for more data.");
            }
            // not enough capacity in the cache buffer to hold it
            this.cacheLength = 0;
            this.errorCount += 10;
            if (this.errorCount > 100)
               return -2;
            return -1;
         }

         // if not all payload: cache it
         if (alldatalen < packetTotalSize) {
            // fragmented/incomplete, wait for more data
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) full payload not received yet. recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ". wait for more data.");
            }

            // Example: 4 of 11 frame bytes received are cached and 0 is returned. If the bytes
            // cannot be cached the peer is judged not a WebSocket.
            if (this.cacheInput(datachunk, 0, alldatalen)) {
               return 0;
            }
            this.cacheLength = 0;
            // invalid data, reset state
            this.websocketState = 0;
            this.errorCount += 1;
            if (this.errorCount > 100)
               return -2;
            return -1;
         }

         // The tail belongs to the next frames; it is cached and hasCachedFrame lets isDataReady
         // tell the caller to call again with a length of 0. Example: 15 bytes holding an 11-byte
         // frame leave 4 bytes cached.
         if (alldatalen > packetTotalSize) {
            // more than payload was received, cache first the extra data then process the payload which is ready
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) received more then the payload. recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ". cache the extra and process the first packet.");
            }

            if (this.cacheInput(datachunk, packetTotalSize, alldatalen - packetTotalSize)) {
               this.hasCachedFrame = true;
            }
         }

         if (messageResult > 0) {
            // As server the four mask bytes sit just before the payload, at 2 + extraHeaderLength,
            // and payload byte n is XORed with key byte n mod 4. When datachunk is inputBytes
            // itself, the write index trails the read index by 6 + extraHeaderLength, so no unread
            // byte is overwritten.
            if (this.isServer)
            {
               // unmask the payload into the input buffer
               byte[] maskkey = new byte[4];
               maskkey[0] = datachunk[HeaderLength - 4 + this.extraHeaderLength];
               maskkey[1] = datachunk[HeaderLength - 3 + this.extraHeaderLength];
               maskkey[2] = datachunk[HeaderLength - 2 + this.extraHeaderLength];
               maskkey[3] = datachunk[HeaderLength - 1 + this.extraHeaderLength];

               int srcIndex = HeaderLength + this.extraHeaderLength;
               for (int workN = 0; workN < messageResult; workN++) {
                  inputBytes[workN] = (byte)((int)datachunk[srcIndex] ^ (int)maskkey[workN % 4]);
                  srcIndex++;
               }
            }
            // no masking: just copy the payload
            else {
               // System.arraycopy copies overlapping ranges of one array as if through a temporary
               // copy, so moving the payload to the front of the same buffer gives the intended
               // bytes.
               System.arraycopy(datachunk, HeaderLength + this.extraHeaderLength, inputBytes, 0, messageResult);
            }
         } else if (payloadOpCode != OPCODE_PING && payloadOpCode != OPCODE_PONG) {
            // Zero-length text or binary frames cost one error point and then end up in the last
            // branch below, returning 0.
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) no payload  " + PhoneEngine.intToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(messageResult) + " ("
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ". wait for more data.");
            }
            // regard as error
            this.errorCount++;
            if (this.errorCount > 100)
               return -2;
         }

         // A ping is answered by a pong carrying the same payload when it is 1 to 125 bytes long;
         // otherwise the length byte stays 0. As client the pong gets the mask bit and four random
         // key bytes after the two header bytes, and only the declared payload bytes are XORed.
         if (payloadOpCode == OPCODE_PING) {
            if (this.host.logLevel >= 5) {
               this.log(5, "EVENT, (websocket) processed send pong answer " + PhoneEngine.valueToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ", "
                     + "remaining_len: " + PhoneEngine.intToString(this.cacheLength));
            }
            // echo back data in pong format
            int pongHeader = this.isServer ? 2 : 6;
            byte[] newMessage = new byte[messageResult + pongHeader];
            newMessage[0] = (byte)(0x80 + OPCODE_PONG); // fin bit + opcode
            if (messageResult > 0 && messageResult < 0x7e) {
               newMessage[1] = (byte)messageResult;
               System.arraycopy(inputBytes, 0, newMessage, pongHeader, messageResult);
            } else {
               newMessage[1] = 0;
            }
            if (!this.isServer) {
               byte[] pongMask = this.host.randomBytes(4);
               int pongPayload = newMessage[1] & 0x7f;
               newMessage[1] |= (byte)0x80;
               System.arraycopy(pongMask, 0, newMessage, 2, 4);
               for (int i = 0; i < pongPayload; i++) {
                  newMessage[6 + i] ^= pongMask[i & 3];
               }
            }
            this.pendingOutput = PhoneEngine.bytesToRawString(newMessage, 0, messageResult + pongHeader);

            this.hasPendingOutput = true;

            // A valid frame clears the error count, so earlier penalties do not add up across good
            // traffic.
            this.errorCount = 0;
            return 0;// processed, stay in current state
         }
         else if (payloadOpCode == OPCODE_PONG)
         {
            if (this.host.logLevel >= 6) {
               this.log(6, "EVENT, (websocket) processed ignore pong " + PhoneEngine.valueToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ", "
                     + "remaining_len: " + PhoneEngine.intToString(this.cacheLength));
            }

            this.errorCount = 0;
            return 0;// processed, stay in current state
         }
         // "mrtcping\r\n" keepalive is answered with "mrtcpong\r\n"
         else if (messageResult == 10 &&
               inputBytes[0] == 0x6D &&
               inputBytes[1] == 0x72 &&
               inputBytes[2] == 0x74 &&
               inputBytes[3] == 0x63 &&
               inputBytes[4] == 0x70 &&
               inputBytes[5] == 0x69 &&
               inputBytes[6] == 0x6E &&
               inputBytes[7] == 0x67 &&
               inputBytes[8] == 0x0D &&
               inputBytes[9] == 0x0A) {
            if (this.host.logLevel >= 12) {
               this.log(12, "EVENT, (websocket) processed mrtcping received " + PhoneEngine.valueToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ", "
                     + "remaining_len: " + PhoneEngine.intToString(this.cacheLength));
            }
            // The keepalive answer is queued as plain text rather than a frame, and the payload is
            // not returned to the caller.
            this.pendingOutput = "mrtcpong\r\n";
            this.hasPendingOutput = true;
            this.errorCount = 0;
            return 0;
         } else {
            if (this.host.logLevel >= 12) {
               this.log(12, "EVENT, (websocket) processed " + PhoneEngine.valueToString(messageResult) + ". "
                     + "recv_len: " + PhoneEngine.intToString(alldatalen) + ", "
                     + "packet_len: " + PhoneEngine.intToString(packetTotalSize) + " ("
                     + PhoneEngine.intToString(messageResult) + "/" + PhoneEngine.intToString(HeaderLength - 2) + "/"
                     + PhoneEngine.intToString(this.extraHeaderLength) + "), "
                     + opcodeName(payloadOpCode) + ", "
                     + "remaining_len: " + PhoneEngine.intToString(this.cacheLength));
            }
            // null terminate the payload if there is room
            if (messageResult < inputBytes.length)
               inputBytes[messageResult] = 0;
            this.errorCount = 0;
            // Data frames end here: the caller reads messageResult payload bytes from the start of
            // inputBytes.
            return messageResult;// send length back for process
         }
      } catch (Throwable t) {
         // Any exception drops the cache and the surplus flag, so the next call starts again from
         // fresh input.
         this.host.logException(3, "websocket.ParseReceived (" + PhoneEngine.intToString(0) + ")", t);
         this.errorCount++;
         this.hasCachedFrame = false;
         this.cacheLength = 0;
         return -1;
      }
   }

   /**
    * Created once per channel from 16 random bytes in Base64, so repeated handshake requests from
    * this instance send the same key.
    */
   private String getClientKey() {
      if (this.clientKey.length() > 0) {
         return this.clientKey;
      }
      this.clientKey = Base64.encode(host.randomBytes(16));
      return clientKey;
   }

   /**
    * Builds the accept value for a handshake key: the key plus the fixed GUID of the WebSocket
    * protocol, hashed with SHA-1 and Base64 encoded. Returns an empty string on empty input or on
    * any failure, after logging the exception.
    */
   private String computeAcceptKey(String Input) {
      try {
         if (Input == null || Input.length() <= 0) {
            return "";
         }
         String capsInput = Input + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
         MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
         mDigest.reset();
         byte[] dataBytes = PhoneEngine.stringToBytes(capsInput, "UTF-8");
         mDigest.update(dataBytes);
         dataBytes = mDigest.digest();
         if (dataBytes == null || dataBytes.length <= 0) {
            return "";
         }
         return Base64.encodeRange(dataBytes, dataBytes.length);
      } catch (Throwable t) {
         this.host.logException(3, "websocket.ParseReceived (" + PhoneEngine.intToString(0) + ")", t);
      }
      return "";
   }

   /**
    * Prepares len bytes of data for sending and returns how many bytes of data to send, 0 meaning
    * nothing. HTTP and pre-handshake data come back unchanged; otherwise the payload is moved
    * right by 2 to 8 bytes and a frame header written in front, so data needs that much room past
    * len. Errors only add to errorCount; this method never changes the state to closed.
    */
   public final int processSend(byte[] data, int len) {
      try {
         byte tempOpcode;

         // A closed channel sends nothing; a null buffer is accepted only with a length of 0 or
         // less.
         if (this.state >= STATE_CLOSED || len > 0 && data == null) {
            if (this.host.logLevel >= 12) {
               this.log(12, "EVENT, (websocket) processing send ret A " + PhoneEngine.intToString(len));
            }
            this.errorCount++;
            return 0;
         } else if (this.host.logLevel >= 9) {
            if (this.host.logLevel >= 12 && data != null && len > 0) {
               this.log(9, "EVENT, (websocket) processing send " + PhoneEngine.intToString(len) + ":\r\n" + PhoneEngine.bytesToString(data, len));
            } else {
               this.log(9, "EVENT, (websocket) processing send " + PhoneEngine.intToString(len));
            }
         }

         // In HTTP state a server's handshake response completes the connection when it is sent
         // and other data passes through unframed; a client's SIP message instead falls through
         // and is framed before the reply has arrived.
         if (this.state == STATE_HTTP) {
            if (data == null) {
               // discard
               if (this.host.logLevel >= 12) {
                  this.log(12, "EVENT, (websocket) processing send ret B " + PhoneEngine.intToString(len));
               }
               this.errorCount++;
               return 0;
            }

            // end of the http answer as server: connected
            if (this.isServer && containsHeaderEnd(data, len)) {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) sending eof http " + PhoneEngine.intToString(len));
               }
               // This is the step that moves a server from HTTP to CONNECTED after processReceived
               // queued the response.
               this.onConnected(13);
               return len;
            }

            // send http data if not SIP
            else if (this.isServer || !PhoneEngine.isSipMessage(PhoneEngine.bytesToString(data, len), false)) {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) sending http " + PhoneEngine.intToString(len));
               }
               return len;
            } else {
               if (this.host.logLevel >= 8) {
                  this.log(8, "EVENT, (websocket) sending sip while not fully connected yet " + PhoneEngine.intToString(len));
               }
            }
         } else if (len > 9 && data != null &&
               this.state < STATE_CLOSING &&
               (
                     (data[0] == 0x48 && data[1] == 0x54 && data[2] == 0x54 && data[3] == 0x50 && data[4] == 0x2f && data[8] == 0x20) || // "HTTP/"
                           (data[0] == 0x47 && data[1] == 0x45 && data[2] == 0x54 && data[3] == 0x20) // "GET "
               )) {
            // http is sent as-is
            if (this.state == STATE_INIT) {
               // HTTP text starting with a status line or GET passes through unframed in init or
               // connected state; the first such send moves init to HTTP.
               this.setState(STATE_HTTP, 12);
            }

            if (this.state >= STATE_CLOSING) {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) not sending http as-is " + PhoneEngine.intToString(len));
               }
               return 0;
            } else if (containsHeaderEnd(data, len)) {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) sending full http as-is " + PhoneEngine.intToString(len));
               }
               return len;
            } else {
               if (this.host.logLevel >= 9) {
                  this.log(9, "EVENT, (websocket) sending partial http as-is " + PhoneEngine.intToString(len));
               }
               return len;
            }
         } else if (this.state <= STATE_INIT || this.state > STATE_CLOSING) {
            // Before any handshake, other data also passes through unframed.
            if (this.host.logLevel >= 9) {
               this.log(9, "EVENT, (websocket) send as raw (" + this.getCurrentStateName() + ") " + PhoneEngine.intToString(len));
            }
            if (this.state >= STATE_DESTROYED) {
               return 0;
            }
            return len;
         }

         // A client in HTTP state with waitBeforeSendMode 1, less than 100 ticks after
         // construction, sleeps before framing data that does not contain HTTP/.
         if (this.state == STATE_HTTP && PhoneEngine.waitBeforeSendMode == 1 && !this.isServer && PhoneEngine.getTickCount() - this.lastSendTime < 100L
               && !(PhoneEngine.bytesToString(data, len).contains("HTTP/"))) {
            if (this.host.logLevel >= 9) {
               this.log(9, "EVENT, (websocket) not fully connected yet on send " + PhoneEngine.intToString(len));
            }
            PhoneEngine.sleep(50L);
         }

         // choose binary (2) or text (1) frames
         if (this.host.webSocketOpcodeMode == 0) {
            tempOpcode = 2;
         } else if (this.host.webSocketOpcodeMode > 0) {
            tempOpcode = 1;
         } else if (this.preferredOpcodeMode == 0) {
            tempOpcode = 2;
         } else if (this.preferredOpcodeMode > 0) {
            tempOpcode = 1;
         } else {
            if (this.host.oldWebSocketType <= -2) {
               // Loaded at most once: a result of -2 or below is turned into -1, and -1 does not
               // trigger the load again.
               this.host.oldWebSocketType = this.host.getIntSetting("oldwebsockettype", -1);// load opcode mode from settings
               if (this.host.oldWebSocketType <= -2) {
                  this.host.oldWebSocketType = -1;//mark as not loaded
               }
            }
            if (this.host.oldWebSocketType == 0) {
               tempOpcode = 2;
            } else {
               tempOpcode = 1;
            }
         }

         byte[] maskbuff;

         // A length of 0 becomes a two-byte empty frame, so data needs room for two bytes.
         if (len <= 0) {
            if (data != null) {
               data[0] = (byte)(0x80 + tempOpcode);
               data[1] = 0; // zero len no payload
               return 2;
            } else {
               return 0;
            }
         } else if (len <= 0x7d)
         {
            // Example as server: 5 bytes move to positions 2 to 6 and the header 0x81 0x05 is
            // written for a text frame, returning 7.
            if (this.isServer) {
               System.arraycopy(data, 0, data, 2, len);
               data[0] = (byte)(0x80 + tempOpcode);
               data[1] = (byte)len;
               return len + 2;// add header only
            } else {
               // As client the payload is XORed in place with a new random key before the move;
               // the header then takes bytes 0 to 5: opcode, mask bit plus length, and the key, so
               // 5 bytes return 11.
               this.maskKey = this.host.randomBytes(4);
               maskbuff = this.maskKey;
               for (int i = 0; i < len; i++) {
                  data[i] ^= maskbuff[i & 3];
               }
               System.arraycopy(data, 0, data, 6, len);
               data[0] = (byte)(0x80 + tempOpcode);
               data[1] = (byte)((len & 0xFF) + 0x80); // mask bit + length
               data[2] = maskbuff[0];
               data[3] = maskbuff[1];
               data[4] = maskbuff[2];
               data[5] = maskbuff[3];
               return len + 6;// add header only
            }
         } else if (len <= 0xFFFF) {
            // Lengths 126 to 65535 use the 16-bit form: 126 in the second byte and the length in
            // bytes 2 and 3. Example: 300 bytes as server return 304 behind the header 0x81 0x7E
            // 0x01 0x2C.
            if (this.isServer) {
               System.arraycopy(data, 0, data, 4, len);
               data[0] = (byte)(0x80 + tempOpcode);
               data[1] = 0x7e;

               writeShortLength((short)len, data);

               return len + 4;// add header only
            } else {
               this.maskKey = this.host.randomBytes(4);
               maskbuff = this.maskKey;
               for (int i = 0; i < len; i++) {
                  data[i] ^= maskbuff[i & 3];
               }
               System.arraycopy(data, 0, data, 8, len);
               data[0] = (byte)(0x80 + tempOpcode);
               // 0xFE is the mask bit plus 126; the key follows the length at bytes 4 to 7, and
               // the payload starts at 8.
               data[1] = (byte)(0xFE);
               writeShortLength((short)len, data);
               data[4] = maskbuff[0];
               data[5] = maskbuff[1];
               data[6] = maskbuff[2];
               data[7] = maskbuff[3];

               return len + 8;// add header only
            }
         } else // longer frames are not supported
         {
            if (this.host.logLevel >= 5) {
               this.log(5, "WARNING, (websocket) invalid send length " + PhoneEngine.intToString(len));
            }
            // Payloads above 65535 are refused with 0 and cost 10 points; the 64-bit length form
            // is never written, as parseFrameLength never accepts it on the receive side.
            this.errorCount += 10;
            return 0;
         }
      } catch (Throwable t) {
         this.host.logException(3, "websocket.ParseSendData (" + PhoneEngine.intToString(0) + ")", t);
         this.errorCount += 10;
         return 0;
      }
   }

   /**
    * Searches the first lcilen bytes for CR LF CR LF anywhere, so the header end need not be the
    * last bytes; fewer than four bytes never match.
    */
   private static boolean containsHeaderEnd(byte[] lcidata, int lcilen) {
      if (lcidata == null || lcilen < 4) {
         return false;
      }
      // Each i is the LF of a candidate ending; stopping above 2 keeps i - 3 at index 0 or higher.
      for (int i = lcilen - 1; i > 2; i--) {
         if (lcidata[i] == 0x0a && lcidata[i - 1] == 0x0d && lcidata[i - 2] == 0x0a && lcidata[i - 3] == 0x0d) {
            return true;
         }
      }

      return false;
   }

   private String getCurrentStateName() {
      return stateName(this.state);
   }

   /**
    * STATE_UNKNOWN is replaced by the current state; numbers outside the constants print as
    * Invalid followed by the number.
    */
   final String stateName(int state) {
      if (state == STATE_UNKNOWN) {
         state = this.state;
      }

      switch (state) {
         case STATE_INIT:
            return "Init";
         case STATE_HTTP:
            return "HTTP";
         case STATE_CONNECTED:
            return "Connected";
         case STATE_CLOSING:
            return "Closing";
         case STATE_CLOSED:
            return "Closed";
         case STATE_DESTROYED:
            return "Destroyed";
         case STATE_UNKNOWN:
            return "Unknown";
         default:
            return "Invalid" + PhoneEngine.numberToString(state);
      }
   }

   /**
    * Names websocketState for the log suffix.
    */
   private String getSocketType() {
      if (this.websocketState > 0) {
         return "IsWebSocket";
      } else if (this.websocketState < 0) {
         return "Unknown";
      } else {
         // is 0
         return "NotWebsocket";
      }
   }

   /**
    * Builds the client upgrade request for the given address and sub-protocol list; the parameter
    * host shadows the field, so the engine is reached through this.host. The request carries this
    * channel's key, version 13 and any extraHeaders, and ends with a blank line so processSend
    * passes it through as full HTTP.
    */
   public final String buildHandshakeRequest(String host, String subProtocols) {
      String baseHost = this.host.getHostPart(host, false, false);
      String path = this.host.getPathPart(host);//default path

      keyCounter++;
      // Example: with keyCounter at 0 the first call makes it 1 and then replaces it with a random
      // value from randomInt(100000, 1000000); later calls just add one.
      if (keyCounter < 100) keyCounter = this.host.randomInt(100000, 1000000);

      // Only the path mfstwebsock gets the counter appended as an extra segment, so each such
      // request uses a different path.
      if (path.equals("mfstwebsock")) {
         path += "/" + PhoneEngine.valueToString(keyCounter);
      }

      StringBuilder sb = new StringBuilder(600);
      sb.append("GET ");

      // A slash is put in front of whatever getPathPart returned.
      sb.append('/');
      sb.append(path);

      sb.append(" HTTP/1.1\r\n");

      if (baseHost.length() > 0) {
         sb.append("Host: ");
         sb.append(baseHost);
         sb.append("\r\n");
      }

      sb.append("Origin: null\r\n");

      sb.append("Upgrade: websocket\r\n");
      sb.append("Connection: Upgrade\r\n");
      sb.append("Sec-WebSocket-Version: 13\r\n");

      sb.append("Sec-WebSocket-Key: ");
      sb.append(getClientKey());
      sb.append("\r\n");

      // subProtocols must not be null; an empty string leaves the header out.
      if (subProtocols.length() > 0) {
         sb.append("Sec-WebSocket-Protocol: ");
         sb.append(subProtocols);
         sb.append("\r\n");
      }

      // extra headers here:

      if (this.extraHeaders.length() > 0) {
         if (!this.extraHeaders.endsWith("\n")) {
            this.extraHeaders += "\r\n";
         }
         sb.append(this.extraHeaders);
      }

      sb.append("User-Agent: ");
      sb.append(this.host.getAppName());
      sb.append('/');
      sb.append(this.host.appVersion);
      sb.append("\r\n");

      sb.append("Pragma: no-cache\r\n");
      sb.append("Cache-Control: no-cache\r\n");

      sb.append("\r\n");

      return sb.toString();
   }

   /**
    * Maps frame opcodes and the internal 240 to 243 codes to log names; any other value prints as
    * unrecognized followed by the number.
    */
   private static String opcodeName(int opcode) {
      switch (opcode) {
         case OPCODE_CLOSING:
            return "closing";
         case OPCODE_BINARY:
            return "binary";
         case OPCODE_TEXT:
            return "text";
         case OPCODE_PING:
            return "ping";
         case OPCODE_PONG:
            return "pong";
         case OPCODE_EMPTY:
            return "empty";
         case OPCODE_NOTYPE:
            return "unknown";
         case OPCODE_OPENING:
            return "opening";
         case OPCODE_INCOMPLETE:
            return "incomplete";
         case OPCODE_ERR:
            return "err";
      }

      return "unrecognized" + PhoneEngine.valueToString(opcode);
   }

}
