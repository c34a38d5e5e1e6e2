/*
 * Converts between 16-bit linear PCM and RTP packets for a set of audio codecs. encode codes one
 * block of PCM with the coder picked by payload type, puts a 12-byte RTP header in front and
 * returns the packet length. The header's sequence number, timestamp and SSRC live on the owning
 * Endpoint or in this instance. decode parses an incoming header (CSRC list, extension, padding),
 * drops looped-back, too-short and unsupported packets, and reports RFC 2833 tones. It then picks
 * a decoder, appends PCM to the caller's buffer and returns the new end offset. Coders are created
 * lazily and kept until destroy.
 */
package quarivia;

import selnerio.OpusNew;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import codec.extra.ExtraCodec;
import codec.frame.FrameCodec;
import codec.frame.RateConverter;

/**
 * An instance is bound for its whole life to the PhoneEngine and optional Endpoint given to init;
 * nothing shown reassigns them. encode and decode share several scratch fields, so calls on one
 * instance must not overlap.
 */
public final class CodecEnDec 
{
    /**
     * Engine that supplies the codec switches, payload type numbers, frame sizes, logging and
     * random numbers; encode also writes core.localSsrc to it, which decode reads back.
     */
    private PhoneEngine core                                   = null;
    /**
     * Decoders for the three frame codec payloads at 8000, 16000 and 32000 Hz. Each is created on
     * the first packet of its type, set up with init(0, 8000), init(1, 16000) or init(2, 32000),
     * and kept; destroy does not release them.
     */
    private RateConverter converter8k = null;
    private RateConverter converter16k = null;
    private RateConverter converter32k = null;
    /**
     * Opus decoders used when PhoneEngine.useOpusNew is off, one per payload variant, each
     * initialised with its own negative setting (-109, -1011, -1013, -1012) and passed false as
     * the direction flag.
     */
    private Opus opusMain = null;
    private Opus opusVoice1 = null;
    private Opus opusVoice2 = null;
    private Opus opusVoice3 = null;
    /**
     * Opus encoders for the same variants, separate from the decoders so each direction keeps its
     * own state; they are passed true as the direction flag with the same per-variant settings.
     */
    private Opus opusEncMain = null;
    private Opus opusEncVoice1 = null;
    private Opus opusEncVoice2 = null;
    private Opus opusEncVoice3 = null;
    /**
     * Wideband decoders and encoders for 16000 and 32000 Hz. The first init argument is 0 for the
     * decoders and 1 for the encoders, followed by core.wb16kParam or core.wb32kParam and the
     * rate.
     */
    private G7221Codec wbDecoder16k = null;
    private G7221Codec wbDecoder32k = null;
    private G7221Codec wbEncoder16k = null;
    private G7221Codec wbEncoder32k = null;
    /**
     * Used in place of the Opus instances when PhoneEngine.useOpusNew is set; encode sends every
     * opus variant through the single opusNewEncoder.
     */
    private OpusNew opusNewMain = null;
    private OpusNew opusNewVoice1 = null;
    private OpusNew opusNewVoice2 = null;
    private OpusNew opusNewVoice3 = null;
    private OpusNew opusNewEncoder = null;
    /**
     * One GsmCodec serves both encode and decode, created by whichever needs it first; like
     * g729Codec, extraCodec, the frame codecs and the converters, destroy leaves it alone.
     */
    private GsmCodec gsmCodec = null;
    private g9main g729Codec = null;
    private ExtraCodec extraCodec = null;
    /**
     * Encoders for the 8, 16 and 32 kHz frame codec payloads, created with init(0, 3), init(1, 6)
     * and init(2, 8). PhoneEngine.frameCodecSetting is applied once at creation, so a later change
     * to that setting does not reach an instance that already exists.
     */
    private FrameCodec frameCodecA = null;
    private FrameCodec frameCodecB = null;
    private FrameCodec frameCodecC = null;
    /**
     * Public. After encode it holds the type written into the last header; after decode it holds
     * the received type, possibly replaced by lastDecodedPt or by core.opusMainPayloadType, even
     * when the packet was then dropped.
     */
    public int payloadType                                = 0;
    /**
     * Byte sizes of the three fixed 32-bit header fields; decode copies exactly this many bytes
     * for each of them from the packet.
     */
    private int firstWordLen                                    = 4;
    /**
     * Scratch for the header fields. encode replaces these arrays with the ones returned by
     * ByteUtil.intToBytes, decode copies packet bytes into them, so their contents are whatever
     * the last call left.
     */
    private byte[] firstWord                                    = null;
    private int timestampLen                                    = 4;
    private byte[] timestampBytes                               = null;
    /**
     * Eight-byte arrays whose first four bytes are never written and stay zero; decode puts the
     * 32-bit timestamp or SSRC into the last four bytes and converts the whole array with
     * ByteUtil.bytesToLong.
     */
    private byte[] timestampPadded                              = null;
    private int ssrcLen                                         = 4;
    private byte[] ssrcBytes                                    = null;
    private byte[] ssrcPadded                                   = null;   
    /**
     * Number of packets dropped as loopback since the last packet that went on to decoding; the
     * check in decode stops counting at 15.
     */
    private int loopbackCount                                   = 0;
    /**
     * Payload type and received payload byte count of the last packet a decoder accepted. The
     * negative start values cannot match a real type or a positive length, so the type
     * substitution in decode cannot happen before the first successful decode.
     */
    private int lastDecodedPt                                   = -8;
    private int lastDecodedLen                                  = -9;
    /**
     * Copied once from core.codecMode in init. Branches that test mode > 0 are skipped when it is
     * 0 or less; this covers, among others, the 16 and 32 kHz frame codec paths in both
     * directions. A later change to core.codecMode does not reach this instance.
     */
    private int mode                                            = 1;
    /**
     * Decoded PCM of one packet, 30000 bytes, before it is copied into the caller's linear array.
     */
    private byte[] pcmBuffer                                    = null;
    /**
     * Payload bytes of the packet being decoded; decode swaps in a larger array when payloadLength
     * + 256 exceeds its length, so it only grows.
     */
    private byte[] payloadBuffer                                = null;    
    /**
     * False until encode builds its first packet; that packet alone carries the marker bit and
     * publishes its SSRC as core.localSsrc.
     */
    private boolean firstPacket                                 = false;
    /**
     * Codec frames per encoded block: input length divided by the codec's frame bytes, kept
     * between 1 and 9.
     */
    private int framesPerPacket                                 = 1;
    /**
     * Sets the size of encodeOutBuffer and rtpBuffer: (640 << 1) + 32 = 1312 bytes.
     */
    private int frameSize                                       = 640;
    /**
     * Coder output of one block, copied after the 12-byte header into the caller's rtp array.
     */
    private byte[] encodeOutBuffer                              = null;    
    /**
     * Only its first 12 bytes are used, to assemble the header before it is copied to rtp.
     */
    private byte[] rtpBuffer                                    = null;
    /**
     * Four-byte header of an RTP extension, allocated on the first received packet that has the
     * extension bit set.
     */
    private byte[] extensionBuffer                              = null;
    /**
     * Timestamp step added per encoded packet. encode recomputes it on its first accepted call and
     * whenever input length or payload type changes, so 480/2 = 240 is only seen in decode's first
     * log line when nothing has been encoded yet.
     */
    private int samplesPerPacket                                = 480/2;    
    /**
     * RTP timestamp, sequence number and SSRC used when the instance has no Endpoint; with an
     * Endpoint the same values are kept on the endpoint.
     */
    private long globalTimestamp                                = 0L;    
    private int globalSeqNum                                    = 0;
    private long globalSsrc                                     = 0L;    
    /**
     * Owning endpoint or null; decides where the RTP counters live and where log writes.
     */
    private Endpoint endpoint                                   = null;
    /**
     * Lets the parameter log line in encode appear once per instance.
     */
    private boolean firstEncode                                 = true;
    /**
     * Input length and payload type of the previous encode; while both stay the same,
     * framesPerPacket and samplesPerPacket are reused without asking core again.
     */
    private int lastInputLen                                    = -1;    
    private int lastEncodePt                                    = -1;
    /**
     * Byte length that starts as the PCM input length and becomes the coder's output length.
     */
    private int encodeLen                                       = 0;
    /**
     * PCM held back from encode calls too short for a 16 kHz frame codec block; pendingLen counts
     * the held bytes and is 0 when nothing waits.
     */
    private byte[] pendingBuffer                                = null;
    private int pendingLen                                      = 0;
    /**
     * Parsed header of the packet being decoded. As fields they keep the last packet's values
     * after decode returns, and decode's first log line reads some of them.
     */
    private int rtpHeaderWord;
    /**
     * Bit 29 of the first word, which RTP defines as the padding flag; decode then reuses this
     * field for the padding byte count.
     */
    private int extensionFlag;
    /**
     * Bit 28 of the first word, the RTP extension flag.
     */
    private int extensionBit;
    /**
     * Extension length in 32-bit words, kept from the last packet that carried an extension.
     */
    private int extensionLength                                 = 0;
    /**
     * CSRC count from bits 27 to 24, turned into a byte length of four per entry.
     */
    private int csrcLength;
    /**
     * Offset of the first payload byte, advanced past each header part while parsing.
     */
    private int payloadOffset;
    private long rtpTimestamp;
    private int payloadLength;    
    /**
     * Public. Rate of the PCM produced by the last successful decode, 8000 until then; opus paths
     * copy the rate reported by their decoder.
     */
    public int sampleRate                                     = 8000;
    /**
     * RTP timestamp of the last tone packet seen, so the repeated packets of one event raise a
     * single notification.
     */
    private long lastDtmfTimestamp                              = -7417;
    /**
     * Lets the parameter log line in decode appear once per instance.
     */
    private boolean firstDecode                                 = true;        
    
                    //*****************************************************************************************//
                    //*** Constructors ***********************************************************************//
                    //*****************************************************************************************//	
    
    public  CodecEnDec ()
    {
        // Uses the PhoneEngine singleton and no endpoint, so the RTP counters are kept in this
        // instance.
        init(PhoneEngine.getInstance(), null);
    }       
    
    public  CodecEnDec (PhoneEngine core)
    {
        // Same as the constructor above, but with the given engine.
        init(core, null);
    }       
        
    public  CodecEnDec (Endpoint endpoint)
    {
        // Takes the engine from the endpoint; the endpoint's own timestamp, sequence number and
        // SSRC are used and are filled in only when zero.
        init(endpoint.engine, endpoint);
    }           
    
    //*****************************************************************************************//
    //*** Methods *****************************************************************************//
    //*****************************************************************************************//	    
    
    private void init(PhoneEngine core, Endpoint endpoint)
    {
        // A failure here is logged instead of thrown, and the arrays after the failing step stay
        // null; encode and decode then fail on first use and return their empty result.
        try
        {
            this.endpoint = endpoint;
            this.core = core;        
            // Read once; see the mode field for what it gates.
            mode = this.core.codecMode;            
            pcmBuffer = new byte[30000];
            firstWord = new byte[firstWordLen];
            timestampBytes = new byte[timestampLen];
            timestampPadded = new byte[8];
            ssrcBytes = new byte[ssrcLen];
            ssrcPadded = new byte[8];
            payloadBuffer = new byte[16500];
            // Both hold 1312 bytes, which bounds the coded payload one call can produce.
            encodeOutBuffer = new byte[(frameSize << 1) + 32];
            rtpBuffer = new byte[(frameSize << 1) + 32];      

            if (this.endpoint != null)
            {
                // Only zero values are replaced, so counters already on the endpoint are kept and
                // its sequence number and timestamp continue from them.
                if (this.endpoint.timestamp == 0L) this.endpoint.timestamp = this.core.randomInt(1, 89999);
                if (this.endpoint.rtpSeq == 0) this.endpoint.rtpSeq = this.core.randomInt(1, 16000);
                if (this.endpoint.ssrc == 0L) this.endpoint.ssrc = this.core.randomInt(1, 99999);
                log(5, "EVENT, CodecEnDec created for ep " + PhoneEngine.longToStr(this.endpoint.timestamp) + " " + PhoneEngine.longToStr(this.endpoint.rtpSeq) + " " + PhoneEngine.longToStr(this.endpoint.ssrc));
            }
            else
            {
                // Without an endpoint, each new instance starts from fresh values drawn with
                // core.randomInt(1, 89999), (1, 16000) and (1, 99999).
                globalTimestamp = this.core.randomInt(1, 89999);
                globalSeqNum = this.core.randomInt(1, 16000);
                globalSsrc = this.core.randomInt(1, 99999);
                log(5, "EVENT, CodecEnDec created for global " + PhoneEngine.longToStr(globalTimestamp) + " " + PhoneEngine.longToStr(globalSeqNum) + " " + PhoneEngine.longToStr(globalSsrc));
            }
        }
        catch (Throwable e)
        {
            this.core.logException(3, "CodecDecode.Construnct ", e);
        }
    }    
    
	/**
	 * Releases the opus and wideband decoders and encoders, and sets each field to null so a
	 * repeated call skips it. Any exception is logged and swallowed.
	 */
	public final void destroy()
	{
		try
		{
            // Decoders are released first, then encoders. An exception from one Destroy jumps to
            // the catch, so the instances after it in this order are not released and keep their
            // references.
            if (opusNewMain != null) 
            {
                opusNewMain.Destroy();
                opusNewMain = null;
            }
            if (opusNewVoice1 != null) 
            {
                opusNewVoice1.Destroy();
                opusNewVoice1 = null;
            }
            if (opusNewVoice2 != null) 
            {
                opusNewVoice2.Destroy();
                opusNewVoice2 = null;
            }
            if (opusNewVoice3 != null) 
            {
                opusNewVoice3.Destroy();
                opusNewVoice3 = null;
            }            
            if (opusMain != null) 
            {
                opusMain.Destroy();
                opusMain = null;
            }
            if (opusVoice1 != null)
            {
                opusVoice1.Destroy();
                opusVoice1 = null;
            }
            if (opusVoice2 != null)
            {
                opusVoice2.Destroy();
                opusVoice2 = null;
            }
            if (opusVoice3 != null) 
            {
                opusVoice3.Destroy();
                opusVoice3 = null;
            }
            if (wbDecoder16k != null) 
            {
                wbDecoder16k.destroy();
                wbDecoder16k = null;
            }
            if (wbDecoder32k != null)
            {
                wbDecoder32k.destroy();
                wbDecoder32k = null;
            }
            if (opusNewEncoder != null)
            {
                opusNewEncoder.Destroy();
                opusNewEncoder = null;
            }
            if (opusEncMain != null)
            {
                opusEncMain.Destroy();
                opusEncMain = null;
            }
            if (opusEncVoice1 != null)
            {
                opusEncVoice1.Destroy();
                opusEncVoice1 = null;
            }
            if (opusEncVoice2 != null)
            {
                opusEncVoice2.Destroy();
                opusEncVoice2 = null;
            }
            if (opusEncVoice3 != null)
            {
                opusEncVoice3.Destroy();
                opusEncVoice3 = null;
            }
            if (wbEncoder16k != null)
            {
                wbEncoder16k.destroy();
                wbEncoder16k = null;
            }
            if (wbEncoder32k != null)
            {
                wbEncoder32k.destroy();
                wbEncoder32k = null;
            }
		}
		catch (Throwable e)
		{
			core.logException(3, "CodecDecode.destroy ", e);
		}
	}    
    
    /**
     * Filters by core.logLevel first. With an endpoint the message goes through
     * endpoint.logMessage, otherwise to core.log with false as the third argument.
     */
    private void log(int level, String message)
    {
        if (core.logLevel >= level)
        {
            if (endpoint != null)
            {
                endpoint.logMessage(level, message);
            }
            else
            {
                core.log(level, message, false);
            }
        }
    }        
    
    /**
     * Codes 16-bit PCM from speex and writes an RTP packet into rtp, returning 12 header bytes
     * plus the coded length. It returns 0 when the input is under 160 bytes, when a path holds or
     * drops a short block, or on an exception. Sequence number and timestamp advance only after
     * the coder has run, so a 0 return leaves them unchanged. rtp must have room for the whole
     * packet.
     */
    public final int encode (byte[] speex, int speexLen, byte[] rtp, int payload_type) 
    {
        // Progress code reported in the exception log line so a failure can be placed at a step.
        int i = 0;
        try
        {
            // Rejected before any state changes, so the cached parameters and counters stay as
            // they were.
            if (speexLen < 160 ) return 0;
            encodeLen = speexLen;
            payloadType = payload_type;
            // The codec lookup runs only when the length or payload type differs from the previous
            // call; the first call always qualifies because lastInputLen starts at -1.
            if  (lastInputLen != speexLen || lastEncodePt != payload_type)
            {
                i = 84444;
                lastInputLen = speexLen;
                lastEncodePt = payload_type;
                payloadType = payload_type;
                int codec = core.payloadTypeToCodec(payload_type, false);
                int minLen = core.getCodecFrameBytes(codec);
                // Example: 960 input bytes with a 320-byte codec frame give 3 frames; 3200 bytes
                // would give 10 and fall back to 1.
                framesPerPacket = speexLen / minLen;
                // A codec frame larger than the input gives 0 and also falls back to 1. A
                // getCodecFrameBytes result of 0 makes the division above throw, and encode then
                // returns 0.
                if (framesPerPacket <= 0 || framesPerPacket > 9) framesPerPacket = 1;
                // The timestamp step follows the codec's RTP clock: the samples of its frames (160
                // for 20 ms at 8 kHz, 320 or 640 for the wideband coders), 48 per millisecond for
                // opus, whose RTP clock is 48 kHz. With 2 frames of 20 ms at 8 kHz this is 320.
                samplesPerPacket = framesPerPacket * (codec == 111 ? 48 * core.getCodecFrameMs(codec) : minLen / 2); 

                if (firstEncode)
                {
                    firstEncode = false;
                    if (core.logLevel >= 5) { log(5, "EVENT, encode len: " + PhoneEngine.intToStr(speexLen) + " fr: " + PhoneEngine.intToStr(framesPerPacket) + " pl: " + PhoneEngine.intToStr(payloadType) + " cd: " + PhoneEngine.intToStr(codec) + " tr: " + PhoneEngine.intToStr(minLen) + " ft: " + PhoneEngine.intToStr(core.getCodecFrameMs(codec)) + " tm: " + PhoneEngine.intToStr(samplesPerPacket)); }
                }        
            }

            i = 7001;
            // Branches are tried in order and the first match wins. Configured payload type
            // numbers from core come first; the fixed numbers 104 to 106 and 110 to 115 after them
            // only take effect when the configured numbers differ.
            if (payloadType == 8) //alaw
            {
                i = 7002;
                // A-law uses one byte per 16-bit sample, so the byte count halves: 320 input bytes
                // become 160 coded bytes, and that count is what follows the header.
                encodeLen = encodeLen / 2;
                ByteUtil.linearToAlaw(speex, encodeOutBuffer, encodeLen);   
            }
            else if (payloadType == 0) //ulaw
            {
                i = 7003;
                // Same halving as A-law: 320 input bytes give 160 μ-law bytes.
                encodeLen = encodeLen / 2;
                ByteUtil.linearToUlaw(speex, encodeOutBuffer, encodeLen);   
            }
            else if (payloadType == 3 && core.gsmEnabled > 0)
            {
                i = 7004;
                if (gsmCodec == null) 
                {
                    i = 7005;
                    gsmCodec = new GsmCodec(core); 
                }
                i = 7010;
                // GsmCodec.encode returns the coded byte count, which becomes the payload length.
                encodeLen = gsmCodec.encode(speex, encodeLen, encodeOutBuffer);   
            }
            else if (payloadType == 18 && core.g729Enabled > 0)
            {
                // Like GSM, type 18 reaches this coder only when core.g729Enabled is above 0.
                i = 7006;
                if (g729Codec == null) 
                {
                   i = 7007;
                   g729Codec = new g9main(core); 
                   g729Codec.init(true);
                }
                i = 7011;
                encodeLen = g729Codec.encode(speex, encodeLen, encodeOutBuffer);   
            }
            else if (payloadType == core.extraCodecPayloadType && core.extraCodecEnabled > 0)
            {
                i = 7008;
                if (extraCodec == null) 
                {
                    i = 7009;
                    extraCodec = new ExtraCodec(core); 
                    extraCodec.init(true);
                }
                i = 7012;
                encodeLen = extraCodec.encode(speex, encodeLen, encodeOutBuffer);               
            }
            else if (payloadType == core.frameCodec8kPayloadType && core.frameCodec8kEnabled > 0)
            {
                i = 7013;
                if (frameCodecA == null)
                {
                    // Frame codec instances are configured from the shared
                    // QuariviaCore.frameCodecSetting when first created.
                    i = 7014;
                    frameCodecA = new FrameCodec();
                    frameCodecA.init(0, 3);
                    frameCodecA.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7015;
                // The PCM is written into the frame codec and read returns the coded bytes it
                // gives back; that count is used as the payload length.
                frameCodecA.write(speex, 0, encodeLen);                
                encodeLen = frameCodecA.read(encodeOutBuffer);                 
            }
            else if (payloadType == core.frameCodec16kPayloadType && core.frameCodec16kEnabled > 0 && mode > 0)
            {
                // Held bytes from a previous short call are placed before the current input in a
                // new array, so the caller's speex array is not written.
                if (pendingLen > 0)
                {
                    byte[] joined = new byte[pendingLen + encodeLen];
                    System.arraycopy(pendingBuffer, 0, joined, 0, pendingLen);
                    System.arraycopy(speex, 0, joined, pendingLen, encodeLen);
                    speex = joined;
                    encodeLen += pendingLen;
                    pendingLen = 0;
                }
                // keep short input until a full frame is available
                if (encodeLen < 640)
                {
                    // The join above has just set pendingLen to 0, so any short block is kept.
                    // Example: 400 bytes are held and 0 is returned; the next 400 bytes are joined
                    // into 800, which reaches 640 and is coded.
                    if (pendingLen + encodeLen < 1280)
                    {
                        // The guard keeps the held bytes below 1280, within the 1500-byte buffer.
                        if (pendingBuffer == null) pendingBuffer = new byte[1500];
                        System.arraycopy(speex, 0, pendingBuffer, pendingLen, encodeLen);
                        pendingLen += encodeLen;
                    }
                    return 0;
                }  
                if (frameCodecB == null)
                {
                    i = 7016;
                    frameCodecB = new FrameCodec();
                    frameCodecB.init(1, 6);
                    frameCodecB.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7017;
                frameCodecB.write(speex, 0, encodeLen);                 
                encodeLen = frameCodecB.read(encodeOutBuffer);                  
            }
            else if (payloadType == core.frameCodec32kPayloadType && core.frameCodec32kEnabled > 0 && mode > 0)
            {
                // Unlike the 16 kHz path nothing is held here: input under 640 bytes is dropped
                // with 0.
                if (encodeLen < 640)
                {
                    return 0;
                }
                if (frameCodecC == null)
                {
                    i = 7018;
                    frameCodecC = new FrameCodec();
                    frameCodecC.init(2, 8);
                    frameCodecC.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7019;
                frameCodecC.write(speex, 0, encodeLen);                
                encodeLen = frameCodecC.read(encodeOutBuffer);                 
            }
            else if (payloadType == core.wb16kPayloadType && core.wb16kEnabled > 0 && mode > 0)
            {
                // As 16-bit samples, 640 bytes are 320 samples, 20 ms at 16000 Hz; shorter input
                // is dropped with 0.
                if (encodeLen < 640) return 0;
                if (wbEncoder16k == null) 
                {
                    i = 7528;
                    wbEncoder16k = new G7221Codec(core); 
                    wbEncoder16k.init(1, core.wb16kParam, 16000);
                }
                encodeLen = wbEncoder16k.encode(speex, encodeLen, encodeOutBuffer);                     
            }
            else if (payloadType == core.wb32kPayloadType && core.wb32kEnabled > 0 && mode > 0)
            {
                // 1280 bytes are 640 samples, 20 ms at 32000 Hz; shorter input is dropped with 0.
                if (encodeLen < 1280) return 0;
                if (wbEncoder32k == null) 
                {
                    i = 7529;
                    wbEncoder32k = new G7221Codec(core); 
                    wbEncoder32k.init(1, core.wb32kParam, 32000);
                }
                encodeLen = wbEncoder32k.encode(speex, encodeLen, encodeOutBuffer);                     
            }                             
            else if ((payloadType == core.opusMainPayloadType && core.opusMainEnabled > 0 && PhoneEngine.useOpusNew) ||
                    (payloadType == core.opusVoice1PayloadType && core.opusVoice1Enabled > 0 && PhoneEngine.useOpusNew)||
                    (payloadType == core.opusVoice2PayloadType && core.opusVoice2Enabled > 0 && PhoneEngine.useOpusNew)||
                    (payloadType == core.opusVoice3PayloadType && core.opusVoice3Enabled > 0 && PhoneEngine.useOpusNew)||
                    (payloadType == 110 && core.opusMainEnabled > 0 && PhoneEngine.useOpusNew) ||
                    (payloadType == 111 && core.opusVoice1Enabled > 0 && PhoneEngine.useOpusNew)||
                    (payloadType == 112 && core.opusVoice2Enabled > 0 && PhoneEngine.useOpusNew)||
                    (payloadType == 113 && core.opusVoice3Enabled > 0 && PhoneEngine.useOpusNew))
            {
                // With PhoneEngine.useOpusNew, every enabled opus variant, under its configured or
                // fixed number, goes to this one encoder set up with -109. Switching between
                // variants therefore keeps one encoder state, and no mode or length test applies.
                if ( opusNewEncoder == null)
                { 
                    i = 7020;
                    opusNewEncoder = new OpusNew();
                    opusNewEncoder.Init(core, true,-109);
                }
                i = 7021;
                encodeLen = opusNewEncoder.encode(speex, encodeLen, encodeOutBuffer);
            }            
            else if ((payloadType == core.opusMainPayloadType && core.opusMainEnabled > 0))
            {
                // Without useOpusNew, the main variant has its own Opus encoder with no mode or
                // length requirement.
                if (opusEncMain == null)
                {
                 i = 7022;
                 opusEncMain = new Opus();
                  opusEncMain.Init(core, true,-109);
                }
                i = 7023;
                encodeLen = opusEncMain.encode(speex, encodeLen, encodeOutBuffer);
                
            }
            else if (payloadType == core.opusVoice1PayloadType && core.opusVoice1Enabled > 0 && mode > 0)
            {
                // The voice variants need mode > 0 and at least 320 input bytes; shorter input
                // returns 0 without coding.
                if (encodeLen < 320) return 0;
                if ( opusEncVoice1 == null)
                {
                    i = 7024;
                    opusEncVoice1 = new Opus();
                    opusEncVoice1.Init(core, true,-1011);
                }
                 i = 7025;
                 encodeLen = opusEncVoice1.encode(speex, encodeLen, encodeOutBuffer);

            }        
            else if (payloadType == core.opusVoice2PayloadType && core.opusVoice2Enabled > 0  && mode > 0)
            {    
                if (encodeLen < 320) return 0;
                if ( opusEncVoice2 == null)
                {
                    i = 7026;
                    opusEncVoice2 = new Opus();
                  opusEncVoice2.Init(core, true,-1013);
                }
                i = 7027;
                encodeLen = opusEncVoice2.encode(speex, encodeLen, encodeOutBuffer);
            }
            else if (payloadType == core.opusVoice3PayloadType && core.opusVoice3Enabled > 0 && mode > 0)
            {
                if (encodeLen < 320)  return 0;
                if ( opusEncVoice3 == null)
                {
                    i = 7028;
                    opusEncVoice3 = new Opus();
                    opusEncVoice3.Init(core, true,-1012);
                }
                i = 7029;
                encodeLen = opusEncVoice3.encode(speex, encodeLen, encodeOutBuffer);   

            }
            else if (payloadType == 110 && core.opusMainEnabled > 0 )
            {
                // Fixed-number fallbacks for the opus variants reuse the encoder fields of the
                // configured-number branches, so one encoder serves a variant under either number.
                if (opusEncMain == null)
                {
                    i = 7030;
                    opusEncMain = new Opus();
                    opusEncMain.Init(core, true,-109);
                }  
                i = 7031;
                encodeLen = opusEncMain.encode(speex, encodeLen, encodeOutBuffer);           
            }
            else if (payloadType == 111 && core.opusVoice1Enabled > 0 && mode > 0)
            {
                if (encodeLen < 320) return 0;
                if ( opusEncVoice1 == null)
                {
                    i = 7032;
                    opusEncVoice1 = new Opus();
                    opusEncVoice1.Init(core, true,-1011);
                }
                 i = 7033;
                 encodeLen = opusEncVoice1.encode(speex, encodeLen, encodeOutBuffer);

            }              
            else if (payloadType == 112 && core.opusVoice2Enabled > 0  && mode > 0)
            {    
                if (encodeLen < 320) return 0;
                if ( opusEncVoice2 == null)
                {
                    i = 7034;
                    opusEncVoice2 = new Opus();
                  opusEncVoice2.Init(core, true,-1013);
                }
                i = 7035;
                encodeLen = opusEncVoice2.encode(speex, encodeLen, encodeOutBuffer);
            }
            else if (payloadType == 113 && core.opusVoice3Enabled > 0 && mode > 0)
            {
                if (encodeLen < 320) return 0;
                if ( opusEncVoice3 == null)
                {
                    i = 7036;
                    opusEncVoice3 = new Opus();
                    opusEncVoice3.Init(core, true,-1012);
                }
                i = 7037;
                encodeLen = opusEncVoice3.encode(speex, encodeLen, encodeOutBuffer);
            }              
            else if (payloadType == 104 && core.frameCodec8kEnabled > 0)
            {
                // Fixed-number frame codec fallbacks share frameCodecA, B and C with the
                // configured branches. Unlike the configured 16 and 32 kHz branches, they accept
                // input of any length, with no holding.
                if (frameCodecA == null)
                {
                    i = 7038;
                    frameCodecA = new FrameCodec();
                    frameCodecA.init(0, 3);
                    frameCodecA.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7039;
                frameCodecA.write(speex, 0, encodeLen);                 
                encodeLen = frameCodecA.read(encodeOutBuffer);                  
            }
            else if (payloadType == 105 && core.frameCodec16kEnabled > 0 && mode > 0)
            {
                if (frameCodecB == null)
                {
                    i = 7040;
                    frameCodecB = new FrameCodec();
                    frameCodecB.init(1, 6);
                    frameCodecB.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7041;
                frameCodecB.write(speex, 0, encodeLen);                 
                encodeLen = frameCodecB.read(encodeOutBuffer);                  
            }    
            else if (payloadType == 106 && core.frameCodec32kEnabled > 0 && mode > 0)
            {
                if (frameCodecC == null)
                {
                    i = 7042;
                    frameCodecC = new FrameCodec();
                    frameCodecC.init(2, 8);
                    frameCodecC.encoder.configure(PhoneEngine.frameCodecSetting);
                }
                i = 7043;
                frameCodecC.write(speex, 0, encodeLen);                 
                encodeLen = frameCodecC.read(encodeOutBuffer);                  
            }            
            else if (payloadType == 114 && core.wb16kEnabled > 0 && mode > 0)
            {
                // The wideband fallbacks keep the same minimum input lengths as the configured
                // branches.
                if (encodeLen < 640) return 0;
                if (wbEncoder16k == null) 
                {
                    i = 7528;
                    wbEncoder16k = new G7221Codec(core); 
                    wbEncoder16k.init(1, core.wb16kParam, 16000);
                }
                encodeLen = wbEncoder16k.encode(speex, encodeLen, encodeOutBuffer);                     
            }    
            else if (payloadType == 115 && core.wb32kEnabled > 0 && mode > 0)
            {
                if (encodeLen < 1280) return 0;
                if (wbEncoder32k == null) 
                {
                    i = 7529;
                    wbEncoder32k = new G7221Codec(core); 
                    wbEncoder32k.init(1, core.wb32kParam, 32000);
                }
                encodeLen = wbEncoder32k.encode(speex, encodeLen, encodeOutBuffer);                     
            }                        
            else
            {   
                //encode all other formats with default pcmu
                i = 7044;
                // Any type without an enabled branch, including 3 or 18 with GSM or G.729 switched
                // off, is coded as μ-law at one byte per sample.
                encodeLen = encodeLen / 2;
                ByteUtil.linearToUlaw(speex, encodeOutBuffer, encodeLen);   
                if (core.logLevel > 6) log(7, "EVENT, decoding with default pcmu codec");
            }       

            i = 7045;
            // With an endpoint, the counters advance only when endpoint.lastCallInfoTick is 0,
            // more than 100 ticks old, or later than the current tick count. Within 100 ticks the
            // packet repeats the previous sequence number and timestamp.
            if (endpoint != null)
            {
                if (endpoint.lastCallInfoTick == 0L || PhoneEngine.getTickCount() - endpoint.lastCallInfoTick > 100L || PhoneEngine.getTickCount() - endpoint.lastCallInfoTick < 0L)
                {
                    endpoint.rtpSeq++;
                    // The sequence number is 16 bits: 65535 plus one wraps to 0.
                    if (endpoint.rtpSeq > 65535)
                    {
                        endpoint.rtpSeq = 0;
                        if (core.mediaLogLevel >= 9) log(9, "EVENT, rtp sequence number wrap b");
                    }  
                    // Example: from a start timestamp of 5000, packets with a 320-sample step
                    // carry 5320, 5640 and so on.
                    endpoint.timestamp += samplesPerPacket;                     
                 }
            }
            else
            {
                // The global counters advance on every packet that gets this far, with no tick
                // test.
                globalSeqNum++;
                if (globalSeqNum > 65535)
                {
                    globalSeqNum = 0;
                    if (core.mediaLogLevel >= 9) log(9, "EVENT, rtp sequence number wrap bb");
                }           
                globalTimestamp += samplesPerPacket; 
            }
            
            int marker = 0;
            
            // Only the first packet of this instance sets the marker and records its SSRC; decode
            // compares incoming SSRCs with core.localSsrc to detect loopback.
            if (!firstPacket)
            {
                marker = 1;
                firstPacket = true;
                if (endpoint != null)
                {
                    core.localSsrc = endpoint.ssrc;
                }
                else
                {
                    core.localSsrc = globalSsrc;
                }                
            }
            
            // version 2, marker and payload type in the first header word
            int temp = marker | 0x100;
            // 0x100 ends up as bit 31 after the two shifts (8 + 7 + 16), giving version 2; the
            // marker ends at bit 23 and the payload type at bits 22 to 16. Example: marker 1, type
            // 8, sequence 1234 give 0x808804D2. A payload type above 127 would reach into the
            // marker bit.
            temp <<= 7;
            temp |= payloadType;
            temp <<= 16;

            if (endpoint != null)
            {
                // The sequence number fills the low 16 bits; the wrap above keeps it within them
                // whenever it is advanced here.
                temp |= endpoint.rtpSeq;
                firstWord = ByteUtil.intToBytes(temp);
                // The cast keeps the low 32 bits of the long timestamp, so the value on the wire
                // wraps after 4294967295 while the stored long keeps growing.
                timestampBytes = ByteUtil.intToBytes((int)endpoint.timestamp);
                ssrcBytes = ByteUtil.intToBytes((int)endpoint.ssrc);
            }
            else
            {
                temp |= globalSeqNum;
                firstWord = ByteUtil.intToBytes(temp);
                timestampBytes = ByteUtil.intToBytes((int)globalTimestamp);
                ssrcBytes = ByteUtil.intToBytes((int)globalSsrc);
            }
            
            i = 7046;
            // The header is 12 bytes: first word, timestamp, SSRC, with no CSRC list and no
            // extension.
            int headerLen = 0;

            System.arraycopy(firstWord, 0, rtpBuffer, 0, firstWord.length);
            
            headerLen += firstWord.length;

            System.arraycopy(timestampBytes, 0, rtpBuffer, headerLen, timestampBytes.length);
            
            headerLen += timestampBytes.length;
            
            System.arraycopy(ssrcBytes, 0, rtpBuffer, headerLen, ssrcBytes.length);

            headerLen += ssrcBytes.length;
                        
            // The header is copied first, then encodeLen payload bytes straight after it.
            System.arraycopy(rtpBuffer, 0, rtp, 0, headerLen);
            
            System.arraycopy(encodeOutBuffer, 0, rtp, headerLen, encodeLen);

            headerLen += encodeLen;
            
            // Example: a 160-byte μ-law payload returns 172.
            return headerLen;
        }
        catch (Throwable e)
        {
            // Any failure, including a coder error or an rtp array too small for the packet, is
            // logged with the progress code and returns 0.
            core.logException(3, "CodecDecode.Encode (" + PhoneEngine.intToStr(i) + ") ", e);
            return 0;
        }
    }            
             
    /**
     * Parses one RTP packet and appends decoded PCM to linear at loffset, returning the offset
     * just after it. A return equal to loffset means nothing was appended: bad length, loopback,
     * tone event, short payload, unsupported type or exception. The endpoint parameter hides the
     * field of the same name; it is used only for tone notifications, while log still writes
     * through the endpoint given at construction. After a decode, sampleRate holds the rate of the
     * appended PCM.
     */
    public final int decode(Endpoint endpoint, byte[] packet, int packetLen, byte[] linear, int loffset, boolean allowDTMF)
    {
        int i = 0;
        try
        {
            // 13 bytes is the 12-byte fixed header plus at least one payload byte; longer than
            // 36000 is rejected too.
            if (packetLen >= 13 && packetLen <= 36000)
            {
                i = 1;
                System.arraycopy(packet, 0, firstWord, 0, firstWordLen);                

                i = 2;
                rtpHeaderWord = ByteUtil.bytesToInt(firstWord);

                i = 3;
                // The version bits 31 and 30 are not read; bit 29 is the padding flag, bit 28 the
                // extension flag and bits 27 to 24 the CSRC count.
                extensionFlag = (rtpHeaderWord >>> 29) & 1;
                extensionBit = (rtpHeaderWord >>> 28) & 1;
                csrcLength = (rtpHeaderWord >>> 24) & 15;
                // Each CSRC entry is four bytes, so a count of 2 skips 8 bytes.
                if (csrcLength != 0) { if (csrcLength >= 0 && csrcLength <= 16) { csrcLength = csrcLength << 2; } else { csrcLength = 0; } }
                // Bits 22 to 16. Decode does not use the marker at bit 23 or the sequence number
                // in bits 15 to 0.
                payloadType = (rtpHeaderWord >>> 16) & 127;
                payloadOffset = firstWordLen;
                
                i = 4;
                System.arraycopy(packet, payloadOffset, timestampBytes, 0, timestampLen);                
                // The four timestamp bytes go into the zero-topped eight-byte array before
                // conversion to long, as the SSRC does below.
                System.arraycopy(timestampBytes, 0, timestampPadded, 4, 4);
                rtpTimestamp = ByteUtil.bytesToLong(timestampPadded);                
                payloadOffset = payloadOffset + timestampLen;
                
                i = 6;
                System.arraycopy(packet, payloadOffset, ssrcBytes, 0, ssrcLen);                
                System.arraycopy(ssrcBytes, 0, ssrcPadded, 4, 4);
                long rtpSsrc = ByteUtil.bytesToLong(ssrcPadded);                                
                payloadOffset = payloadOffset + ssrcLen;                
                //*** Has CSRC ***
                payloadOffset = payloadOffset + csrcLength;
                
                //*** Extension ***
                if (extensionBit > 0 && packetLen >= payloadOffset + 4)
                {
                    // The extension is skipped only when the packet holds its 4-byte header.
                    // Lengths of 0 or of 256 words and more skip only that header. Example: CC 0
                    // and extension length 1 put the payload at 12 + 4 + 4 = 20.
                    if (extensionBuffer == null) extensionBuffer = new byte[4];
                    System.arraycopy(packet, payloadOffset, extensionBuffer, 0, 4);
                    payloadOffset = payloadOffset + 4;
                    extensionLength = (int)PhoneEngine.bytesToNumber(extensionBuffer, 2, 4);
                    // the length counts 32-bit words (RFC 3550 5.3.1), e.g. 1 for the ED-137 extension
                    if (extensionLength > 0 && extensionLength < 256) { payloadOffset = payloadOffset + (extensionLength << 2); }
                }
                
                i = 7;
                // Example: a 172-byte packet with a plain 12-byte header gives 160 payload bytes.
                // A CSRC count or extension larger than the packet makes this negative, and the
                // packet is rejected below.
                payloadLength = packetLen - payloadOffset;
                
                //*** Has Padding ***
                if (extensionFlag > 0)
                {
                    // The last byte gives the number of padding bytes, itself included, and is
                    // subtracted only when it lies between 1 and payloadLength. Example: 172 bytes
                    // ending in 4 leave 156 payload bytes.
                    extensionFlag = packet[packetLen - 1] & 0xFF;
                    if (extensionFlag > 0 && extensionFlag <= payloadLength)
                    {
                        payloadLength = payloadLength - extensionFlag;
                    }
                }
                
                // A non-positive length, for instance when padding or header parts use up the
                // packet, is logged as decode A and yields loffset.
                if (payloadLength > 0 && payloadLength <= packetLen) 
                {
                    // A packet whose SSRC equals the one this side stamped on its own first packet
                    // is treated as our own media looped back and dropped. The counter lets one in
                    // every sixteen such packets through: after 15 drops the check fails, the
                    // packet is decoded, and the reset after the check clears the count.
                    if (loopbackCount < 15 && core.localSsrc == rtpSsrc)                
                    {
                        loopbackCount++;
                        if (core.mediaLogLevel > 4) log(4, "WARNING, (rtp) media loopback detected with ssrc " + PhoneEngine.formatLong(rtpSsrc));
                        // Returns before the counter reset below, so consecutive drops keep
                        // counting up to 15.
                        return loffset;
                    }                    

                    if (firstDecode)
                    {
                        firstDecode = false;
                        if (core.logLevel >= 5) { log(5, "EVENT, decode len: " + PhoneEngine.intToStr(packetLen) + " fr: " + PhoneEngine.intToStr(framesPerPacket) + " pl: " + PhoneEngine.intToStr(payloadType) + " plen: " + PhoneEngine.intToStr(payloadLength) + " tm: " + PhoneEngine.intToStr(samplesPerPacket) + " ex: " + PhoneEngine.intToStr(extensionBit) + "/" + PhoneEngine.intToStr(extensionLength) + " pd: " + PhoneEngine.intToStr(extensionFlag)); }
                    }                                        
                    
                    // Any packet that reaches this point restarts the loopback count.
                    loopbackCount = 0;

                    // The extra 256 bytes add room beyond the payload; the array is never shrunk.
                    if (payloadBuffer == null || payloadBuffer.length < payloadLength + 256) payloadBuffer = new byte[payloadLength + 256];
                    
                    i = 8;
                    System.arraycopy(packet, payloadOffset, payloadBuffer, 0, payloadLength);
                    // Example of the substitution below: after 160-byte μ-law payloads, a 160-byte
                    // packet of a type none of the listed checks matches is decoded as μ-law.
                    // Static types 0, 3, 8, 18, type 13 (comfort noise in the static RTP table),
                    // 19 and every number of an enabled coder keep their own type.
                    int receivedLen = payloadLength;
                    i = 9;
                    // an unknown payload type with the previous frame length is decoded as the previous payload type
                    if (payloadLength == lastDecodedLen && lastDecodedPt >= 0 && payloadType != 0 && payloadType != 8 && payloadType != 3 && payloadType != 18 &&
                        !(payloadType == core.extraCodecPayloadType && core.extraCodecEnabled > 0) &&
                        !(payloadType == core.frameCodec8kPayloadType && core.frameCodec8kEnabled > 0) &&
                        !(payloadType == core.frameCodec32kPayloadType && core.frameCodec32kEnabled > 0) &&
                        !(payloadType == core.frameCodec16kPayloadType && core.frameCodec16kEnabled > 0) &&
                        !(payloadType == core.opusMainPayloadType && core.opusMainEnabled > 0) &&
                        !(payloadType == core.opusVoice2PayloadType && core.opusVoice2Enabled > 0) &&
                        !(payloadType == core.opusVoice3PayloadType && core.opusVoice3Enabled > 0) &&
                        !(payloadType == core.opusVoice1PayloadType && core.opusVoice1Enabled > 0) &&
                        !(payloadType == core.wb16kPayloadType && core.wb16kEnabled > 0) &&
                        !(payloadType == core.wb32kPayloadType && core.wb32kEnabled > 0) &&
                        !(payloadType == 97 && core.extraCodecEnabled > 0) &&
                        !(payloadType == 104 && core.frameCodec8kEnabled > 0) &&
                        !(payloadType == 105 && core.frameCodec16kEnabled > 0) &&
                        !(payloadType == 106 && core.frameCodec32kEnabled > 0) &&
                        !(payloadType == 110 && core.opusMainEnabled > 0) &&
                        !(payloadType == 111 && core.opusVoice1Enabled > 0) &&
                        !(payloadType == 112 && core.opusVoice2Enabled > 0) &&
                        !(payloadType == 113 && core.opusVoice3Enabled > 0) &&
                        !(payloadType == 114 && core.wb16kEnabled > 0) &&
                        !(payloadType == 115 && core.wb32kEnabled > 0) &&
                        !((core.frameCodec16kEnabled > 0) && (payloadType == core.frameCodec16kPayloadType || (payloadType == 105 && payloadType != core.frameCodec32kPayloadType && payloadType != core.frameCodec8kPayloadType)) && mode > 0) &&
                        !((core.frameCodec32kEnabled > 0) && (payloadType == core.frameCodec32kPayloadType || (payloadType == 106 && payloadType != core.frameCodec16kPayloadType && payloadType != core.frameCodec8kPayloadType)) && mode > 0) &&
                        !((core.frameCodec8kEnabled > 0) && (payloadType == core.frameCodec8kPayloadType || payloadType == 104)) &&
                        !((core.opusVoice1Enabled > 0) && (payloadType == core.opusVoice1PayloadType || (payloadType == 110 && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0) &&
                        !((core.opusVoice2Enabled > 0) && (payloadType == core.opusVoice2PayloadType || (payloadType == 111 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0) &&
                        !((core.opusVoice3Enabled > 0) && (payloadType == core.opusVoice3PayloadType || (payloadType == 113 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0) &&
                        !((core.opusMainEnabled > 0) && (payloadType == core.opusMainPayloadType || payloadType == 112)) &&
                        payloadType != 19 &&
                        payloadType != 13)
                    {
                        // lastDecodedPt is the type actually decoded last time. For the newer opus
                        // decoders this is always opusMainPayloadType, because their branch rewrites
                        // it.
                        payloadType = lastDecodedPt;
                    }
                    
                    //*** Decode an RFC 2833 tones ***
                    if (allowDTMF && payloadLength > 0 && payloadLength < 6 && (payloadType == core.dtmfPayloadType || payloadType == 96 || payloadType == 101))
                    {
                        // Tone packets are 1 to 5 bytes with core.dtmfPayloadType, 96 or 101. The
                        // next test sends a short packet to the audio decoders instead only when
                        // its type is an opus type and its first byte lies outside the event codes
                        // 0 to 17.
                        i = 104001;
                        
                        if ((payloadBuffer[0] >= 0 && payloadBuffer[0] < 18) ||  (payloadType != core.opusMainPayloadType && payloadType != core.opusVoice1PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusVoice3PayloadType))
                        {
				            // An RFC 2833 event is sent as several packets with the same
				            // timestamp, so only the first packet with a new timestamp and a valid
				            // event code raises a notification.
				            if (lastDtmfTimestamp != rtpTimestamp && payloadBuffer[0] >= 0 && payloadBuffer[0] < 18)
				            {
                                i = 104002;
				                lastDtmfTimestamp = rtpTimestamp;
				                String tone = PhoneEngine.dtmfToString(payloadBuffer[0], false);
				                String callId = "";
				                // With no endpoint given, the notification carries line -1 and an
				                // empty call id.
				                int lineId = -1;
                            
				                if (endpoint != null) 
				    	        {
				    	            lineId = endpoint.lineId;
				        		    callId = endpoint.callId;
				    	        }
				                        
				                log(5, "EVENT,received dtmf rtp rfc2833: " + tone);
				                // The notification text is DTMF, line id, tone and call id
				                // separated by commas, with tone and call id escaped.
				                core.sendNotification("DTMF," + PhoneEngine.intToStr(lineId) + "," + PhoneEngine.escape(tone) + "," + PhoneEngine.escape(callId), 0, 275);
				                log(1, "EVENT,received DTMF: " + tone);
                                core.onDtmfReceived(payloadBuffer[0], endpoint);
				            }
                            lastDtmfTimestamp = rtpTimestamp;
				            // Tone packets never produce audio: loffset is returned whether or not
				            // a notification was sent.
				            return loffset;
                        }
                    }

                    // Opus is exempt because its frames can be shorter than 10 bytes; any other
                    // payload that short is logged as decode B and dropped.
                    if (payloadLength < 10 && payloadType != core.opusMainPayloadType && payloadType != core.opusVoice1PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusVoice3PayloadType)
			        {
			        	//*** Reject too short a frame ***
			        	if (core.mediaLogLevel > 4) log(4, "WARNING, (rtp) payload_length is " + PhoneEngine.intToStr(payloadLength) + " on decode B (" + PhoneEngine.intToStr(packetLen) + ")");
			        		return loffset;
			        }

                    // Each branch below leaves the PCM byte count in payloadLength and the output
                    // rate in sampleRate.
                    if (payloadType == 0) //ulaw
                    {
                        i = 101;
                        ByteUtil.ulawToLinear(payloadBuffer, pcmBuffer, payloadLength);
                        // G.711 gives two PCM bytes per payload byte: 160 bytes become 320, which
                        // is 20 ms at 8000 Hz.
                        payloadLength = payloadLength << 1;
                        sampleRate = 8000;
                    }
                    else if (payloadType == 8) //alaw
                    {
                        i = 102;
                        ByteUtil.alawToLinear(payloadBuffer, pcmBuffer, payloadLength);
                        payloadLength = payloadLength << 1;
                        sampleRate = 8000;
                    }                
                    else if (payloadType == 3) //gsm
                    {
                        if (gsmCodec == null) 
                        {
                            i = 103;
                            gsmCodec = new GsmCodec(core); 
                        }
                        i = 104;
                        // GsmCodec.decode returns the PCM byte count it wrote into pcmBuffer.
                        payloadLength = gsmCodec.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 8000;
                    }
                    else if (payloadType == 18) //g729
                    {
                        if (g729Codec == null) 
                        {
                            i = 105;
                           g729Codec = new g9main(core); 
                           g729Codec.init(false);
                        }
                        i = 106;
                        payloadLength = g729Codec.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 8000;
                    }
                    else if (payloadType == core.extraCodecPayloadType)
                    {
                        if (extraCodec == null) 
                        {
                            i = 107;
                            extraCodec = new ExtraCodec(core); 
                            extraCodec.init(false);
                        }
                        i = 108;
                        payloadLength = extraCodec.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 8000;                        
                    }              
                    else if ((core.frameCodec16kEnabled > 0) && (payloadType == core.frameCodec16kPayloadType || (payloadType == 105 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType && payloadType != core.frameCodec32kPayloadType && payloadType != core.frameCodec8kPayloadType)) && mode > 0)
                    {
                        if (converter16k == null)
                        {
                            i = 109;
                            converter16k = new RateConverter();
                            converter16k.init(1, 16000);
                        }
                        i = 110;
                        // The payload is written into the converter and read returns the PCM bytes
                        // placed in pcmBuffer; that count becomes payloadLength.
                        converter16k.write(payloadBuffer, payloadLength);

                        i = 111;
                        payloadLength = converter16k.read(pcmBuffer);
                        
                        sampleRate = 16000;
                    }   
                    else if ((core.frameCodec32kEnabled > 0) && (payloadType == core.frameCodec32kPayloadType || (payloadType == 106 && payloadType != core.frameCodec16kPayloadType && payloadType != core.frameCodec8kPayloadType && payloadType != core.opusVoice1PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0)
                    {
                        if (converter32k == null)
                        {
                            i = 112;
                            converter32k = new RateConverter();
                            converter32k.init(2, 32000);
                        }
                        i = 113;
                        converter32k.write(payloadBuffer, payloadLength);

                        i = 114;
                        payloadLength = converter32k.read(pcmBuffer);
                        sampleRate = 32000;
                    }   
                    else if ((core.frameCodec8kEnabled > 0) && (payloadType == core.frameCodec8kPayloadType))
                    {
                        if (converter8k == null)
                        {
                            i = 115;
                            converter8k = new RateConverter();
                            converter8k.init(0, 8000);
                        }
                        i = 116;
                        converter8k.write(payloadBuffer, payloadLength);

                        i = 117;
                        payloadLength = converter8k.read(pcmBuffer);
                        sampleRate = 8000;
                    }           
                    else if ((core.opusVoice1Enabled > 0 && ((payloadType == core.opusVoice1PayloadType || (payloadType == 111 && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType)) && PhoneEngine.useOpusNew) ||
                             (core.opusVoice2Enabled > 0 && (payloadType == core.opusVoice2PayloadType || (payloadType == 112 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && PhoneEngine.useOpusNew)||
                             (core.opusVoice3Enabled > 0 && (payloadType == core.opusVoice3PayloadType || (payloadType == 113 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && PhoneEngine.useOpusNew)||
                             (core.opusMainEnabled > 0 && (payloadType == core.opusMainPayloadType || payloadType == 110) && PhoneEngine.useOpusNew)))
                    {
                        // With useOpusNew, every enabled opus variant, under its configured or
                        // fixed number, is decoded by the one opusNewMain instance, created with
                        // the main variant's -109 setting.
                        if ( opusNewMain == null)
                        {
                            i = 118;
                            opusNewMain = new OpusNew();
                            opusNewMain.Init(core, false,-109);
                        }
                        payloadType = core.opusMainPayloadType;
                        i = 119;
                        payloadLength = opusNewMain.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                        // The opus decoder reports its own output rate, which is copied so callers
                        // get the rate of this packet.
                        sampleRate = opusNewMain.sampleRate;
                    }                                 
                    else if ((core.opusVoice1Enabled > 0 && ((payloadType == core.opusVoice1PayloadType || (payloadType == 111 && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0) && PhoneEngine.useOpusNew))
                    {
                        if ( opusNewMain == null)
                        {
                            i = 120;
                            opusNewVoice1 = new OpusNew();
                            opusNewVoice1.Init(core, false,-1011);
                        }
                         {
                            i = 121;
                            payloadLength = opusNewVoice1.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice1.sampleRate;
                        }
                    }        
                    else if ((core.opusVoice2Enabled > 0 && ((payloadType == core.opusVoice2PayloadType || (payloadType == 112 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0) && PhoneEngine.useOpusNew))
                    {
                        if ( opusNewVoice2 == null)
                        {
                            i = 122;
                            opusNewVoice2 = new OpusNew();
                            opusNewVoice2.Init(core, false,-1013);
                        }
                         {
                            i = 123;
                            payloadLength = opusNewVoice2.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice2.sampleRate;
                        }
                    }
                    else if ((core.opusVoice3Enabled > 0 && ((payloadType == core.opusVoice3PayloadType || (payloadType == 113 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0)) && PhoneEngine.useOpusNew)
                    {
                        if ( opusNewVoice3 == null)
                        {
                            i = 124;
                            opusNewVoice3 = new OpusNew();
                            opusNewVoice3.Init(core, false,-1012);
                        }
                        {
                            i = 125;
                            payloadLength = opusNewVoice3.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice3.sampleRate;
                        }
                    }            
                    else if ((core.opusMainEnabled > 0 && (payloadType == core.opusMainPayloadType || payloadType == 110) && PhoneEngine.useOpusNew))
                    {
                        if ( opusNewMain == null)
                        {
                            i = 126;
                            opusNewMain = new OpusNew();
                            opusNewMain.Init(core, false,-109);
                        }
                        {
                            i = 127;
                            payloadLength = opusNewMain.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewMain.sampleRate;
                        }
                    }             
                    else if ((core.frameCodec8kEnabled > 0 && (payloadType == core.frameCodec8kPayloadType || payloadType == 104)))
                    {
                        if (converter8k == null)
                        {
                            i = 128;
                            converter8k = new RateConverter();
                            converter8k.init(0, 8000);
                        }
                        i = 129;
                        converter8k.write(payloadBuffer, payloadLength);
                        payloadLength = converter8k.read(pcmBuffer);
                        sampleRate = 8000;                                                
                    }
                    else if ((core.wb16kEnabled > 0 && (payloadType == core.wb16kPayloadType || payloadType == 114)))
                    {
                        // Wideband payloads at 16000 Hz under the configured number or 114;
                        // G7221Codec.decode returns the PCM byte count.
                        if (wbDecoder16k == null) 
                        {
                            i = 130; 
                            wbDecoder16k = new G7221Codec(core);
                            wbDecoder16k.init(0, core.wb16kParam, 16000);
                        }
                        i = 131;
                        payloadLength = wbDecoder16k.decode(payloadBuffer, payloadLength, pcmBuffer);                        
                        sampleRate = 16000;
                    }
                    else if ((core.wb32kEnabled > 0 && (payloadType == core.wb32kPayloadType || payloadType == 115)))
                    {
                        // Wideband payloads at 32000 Hz under the configured number or 115.
                        if (wbDecoder32k == null) 
                        {
                            i = 132;                             
                            wbDecoder32k = new G7221Codec(core);
                            wbDecoder32k.init(0, core.wb32kParam, 32000);
                        }
                        i = 133;                        
                        payloadLength = wbDecoder32k.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 32000;                                                
                    }                                                          
                    else if (payloadType > 96 && (core.opusMainEnabled > 0 || payloadType == core.opusMainPayloadType) && opusNewMain != null && PhoneEngine.useOpusNew)
                    {
                        // From here on, a dynamic type above 96 that matched nothing earlier goes
                        // to the first decoder, in the order below, that an earlier packet has
                        // already created and whose codec is enabled or configured with this type.
                        // These branches require that decoder to exist already and do not create
                        // one.
                        if ( opusNewMain == null)
                        {
                            i = 134;
                            opusNewMain = new OpusNew();
                            opusNewMain.Init(core, false,-109);
                        }
                        {
                            i = 135;
                            payloadLength = opusNewMain.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewMain.sampleRate;
                        }
                    }                                            
                    else if (payloadType > 96 && (core.opusVoice1Enabled > 0 || payloadType == core.opusVoice1PayloadType) && opusNewVoice1 != null && mode > 0 && PhoneEngine.useOpusNew)
                    {
                        if ( opusNewVoice1 == null)
                        {
                            i = 136;
                            opusNewVoice1 = new OpusNew();
                            opusNewVoice1.Init(core, false,-1011);
                        }
                        {
                            i = 137;
                            payloadLength = opusNewVoice1.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice1.sampleRate;
                        }
                    }    
                    else if (payloadType > 96 && (core.opusVoice2Enabled > 0 || payloadType == core.opusVoice2PayloadType) && opusNewVoice2 != null && mode > 0 && PhoneEngine.useOpusNew)
                    {
                        if ( opusNewVoice2 == null)
                        {
                            i = 138;
                            opusNewVoice2 = new OpusNew();
                            opusNewVoice2.Init(core, false,-1013);
                        }
                        {
                            i = 139;
                            payloadLength = opusNewVoice2.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice2.sampleRate;
                        }
                    }   
                    else if (payloadType > 96 && (core.opusVoice3Enabled > 0 || payloadType == core.opusVoice3PayloadType) && opusNewVoice3 != null && mode > 0 && PhoneEngine.useOpusNew)
                    {
                        if ( opusNewVoice3 == null)
                        {
                            i = 140;
                            opusNewVoice3 = new OpusNew();
                            opusNewVoice3.Init(core, false,-1012);
                        }
                        {
                            i = 141;
                            payloadLength = opusNewVoice3.decode(payloadBuffer, payloadLength, pcmBuffer,0,0);
                            sampleRate = opusNewVoice3.sampleRate;
                        }
                    }                                   
                    else if ((core.opusVoice1Enabled > 0 && ((payloadType == core.opusVoice1PayloadType || (payloadType == 111 && payloadType != core.opusVoice2PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0)))
                    {
                        // Without useOpusNew, each opus variant has its own Opus decoder. The
                        // voice variants require mode > 0, the main variant does not.
                        if (opusVoice1 == null)
                        {
                            i = 142;
                            opusVoice1 = new Opus();
                            opusVoice1.Init(core, false,-1011);
                        }
                        {
                            i = 143;
                            payloadLength = opusVoice1.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice1.sampleRate;
                        }
                    }
                    else if ((core.opusVoice2Enabled > 0 && (payloadType == core.opusVoice2PayloadType || (payloadType == 112 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0))
                    {
                        if (opusVoice2 == null)
                        {
                            i = 144;
                            opusVoice2 = new Opus();
                            opusVoice2.Init(core, false,-1013) ;
                        }
                        {
                            i = 145;
                            payloadLength = opusVoice2.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice2.sampleRate;
                        }
                    }  
                    else if ((core.opusVoice3Enabled > 0 && (payloadType == core.opusVoice3PayloadType || (payloadType == 113 && payloadType != core.opusVoice1PayloadType && payloadType != core.opusMainPayloadType)) && mode > 0))
                    {
                        if (opusVoice3 == null)
                        {
                            i = 146;
                            opusVoice3 = new Opus();
                            opusVoice3.Init(core, false,-1012) ;
                        }
                        {
                            i = 147;
                            payloadLength = opusVoice3.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice3.sampleRate;
                        }
                    } 
                    else if (core.opusMainEnabled > 0 && (payloadType == core.opusMainPayloadType || payloadType == 110))
                    {
                        // Main opus variant under its configured number or 110, decoded without a
                        // mode test.
                        if (opusMain == null)
                        {
                            i = 148;
                            opusMain = new Opus();
                            opusMain.Init(core, false,-109);
                        }
                        {
                            i = 149;
                            payloadLength = opusMain.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusMain.sampleRate;
                        }
                    }               
                    else if (payloadType > 96 && (core.opusMainEnabled > 0 || payloadType == core.opusMainPayloadType) && opusMain != null)
                    {
                        if (opusMain == null)
                        {
                            i = 150;
                            opusMain = new Opus();
                            opusMain.Init(core, false,-109);
                        }
                        {
                            i = 151;
                            payloadLength = opusMain.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusMain.sampleRate;
                        }
                    }                                            
                    else if (payloadType > 96 && (core.opusVoice1Enabled > 0 || payloadType == core.opusVoice1PayloadType) && opusVoice1 != null && mode > 0)
                    {
                        if (opusVoice1 == null)
                        {
                            i = 152;
                            opusVoice1 = new Opus();
                            opusVoice1.Init(core, false,-1011);
                        }
                        {
                            i = 153;
                            payloadLength = opusVoice1.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice1.sampleRate;
                        }
                    }    
                    else if (payloadType > 96 && (core.opusVoice2Enabled > 0 || payloadType == core.opusVoice2PayloadType) && opusVoice2 != null && mode > 0)
                    {
                        if (opusVoice2 == null)
                        {
                            i = 154;
                            opusVoice2 = new Opus();
                            opusVoice2.Init(core, false,-1013) ;
                        }
                        {
                            i = 155;
                            payloadLength = opusVoice2.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice2.sampleRate;
                        }
                    }   
                    else if (payloadType > 96 && (core.opusVoice3Enabled > 0 || payloadType == core.opusVoice3PayloadType) && opusVoice3 != null && mode > 0)
                    {
                        if (opusVoice3 == null)
                        {
                            i = 156;
                            opusVoice3 = new Opus();
                            opusVoice3.Init(core, false,-1012) ;
                        }
                        {
                            i = 157;
                            payloadLength = opusVoice3.decode(payloadBuffer, payloadLength, pcmBuffer,0) ;
                            sampleRate = opusVoice3.sampleRate;
                        }
                    }    
                    else if (payloadType > 96 && (core.frameCodec8kEnabled > 0 || payloadType == core.frameCodec8kPayloadType) && converter8k != null)
                    {
                        // Same reuse rule for the frame codec converters and, after them, the
                        // wideband decoders; a type above 96 that none of them takes is not
                        // supported and yields loffset.
                        if (converter8k == null)
                        {
                            i = 158;
                            converter8k = new RateConverter();
                            converter8k.init(0, 8000);
                        }
                        i = 159;
                        converter8k.write(payloadBuffer, payloadLength);
                        i = 160;
                        payloadLength = converter8k.read(pcmBuffer);
                        sampleRate = 8000;                                                
                    }  
                    else if (payloadType > 96 && (core.frameCodec16kEnabled > 0 || payloadType == core.frameCodec16kPayloadType) && converter16k != null && mode > 0)
                    {
                        if (converter16k == null)
                        {
                            i = 161;
                            converter16k = new RateConverter();
                            converter16k.init(1, 16000);
                        }
                        i = 162;
                        converter16k.write(payloadBuffer, payloadLength);
                        i = 163;
                        payloadLength = converter16k.read(pcmBuffer);
                        sampleRate = 16000;                                                
                    }
                    else if (payloadType > 96 && (core.frameCodec32kEnabled > 0 || payloadType == core.frameCodec32kPayloadType) && converter32k != null && mode > 0)
                    {
                        if (converter32k == null)
                        {
                            i = 164;
                            converter32k = new RateConverter();
                            converter32k.init(2, 32000);
                        }
                        i = 165;
                        converter32k.write(payloadBuffer, payloadLength);
                        i = 166;
                        payloadLength = converter32k.read(pcmBuffer);
                        sampleRate = 32000;                                                
                    }
                    else if (payloadType > 96 && (core.wb16kEnabled > 0 || payloadType == core.wb16kPayloadType) && wbDecoder16k != null && mode > 0)
                    {
                        if (wbDecoder16k == null) 
                        {
                            i = 167; 
                            wbDecoder16k = new G7221Codec(core);
                            wbDecoder16k.init(0, core.wb16kParam, 16000);
                        }
                        i = 168;
                        payloadLength = wbDecoder16k.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 16000;                                                                
                    }
                    else if (payloadType > 96 && (core.wb32kEnabled > 0 || payloadType == core.wb32kPayloadType) && wbDecoder32k != null && mode > 0)
                    {
                        if (wbDecoder32k == null) 
                        {
                            i = 169;
                            wbDecoder32k = new G7221Codec(core);
                            wbDecoder32k.init(0, core.wb32kParam, 32000);
                        }
                        i = 170;
                        payloadLength = wbDecoder32k.decode(payloadBuffer, payloadLength, pcmBuffer);
                        sampleRate = 32000;                                                
                    }
                    else
                    {
                        //* not supported by quarivia *
                        return loffset;
                    }

                    // Recorded only after a successful decode. payloadLength now holds the PCM
                    // byte count, so the received payload size is stored instead.
                    lastDecodedPt = payloadType;
                    lastDecodedLen = receivedLen;
                    
                    i = 171;
                    // linear must have room for loffset plus the PCM length; one packet yields at
                    // most what fits in the 30000-byte pcmBuffer.
                    System.arraycopy(pcmBuffer, 0, linear, loffset, payloadLength);
                    
                    i = 172;
                    // Example: loffset 0 and a 160-byte μ-law payload return 320, the next write
                    // position.
                    return loffset + payloadLength;  
                }                  
                else
                {
                    // Only a payload length of 0 or less reaches this warning, and decode then
                    // returns loffset.
                    if (core.mediaLogLevel > 4) log(4, "WARNING, (rtp) payload_length is " + PhoneEngine.intToStr(payloadLength) + " on decode A (" + PhoneEngine.intToStr(packetLen) + ")");
                }                
            }
            else
            {
                if (core.mediaLogLevel > 4) 
                {
                    // Packets under 5 bytes are logged as EVENT; other rejected lengths (5 to 12,
                    // or above 36000) are logged as WARNING.
                    if (packetLen < 5)
                    {
                        log(4, "EVENT, (rtp) packet_length is " + PhoneEngine.intToStr(packetLen));
                    }
                    else 
                    {
                        log(4, "WARNING, (rtp) packet_length is " + PhoneEngine.intToStr(packetLen));
                    }
                }
                return loffset;
            }
                        
            // Reached only after the decode A warning.
            return loffset;
        }
        catch (Throwable e)
        {
            // The log line carries the progress code, packet length and offset; the caller gets
            // loffset, as for any dropped packet.
            core.logException(3, "codecdecodedecode " + PhoneEngine.intToStr(i) + " " + PhoneEngine.intToStr(packetLen) + " " + PhoneEngine.intToStr(loffset), e);
            return loffset;
        }
    }    

}
