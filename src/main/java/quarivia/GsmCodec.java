package quarivia;

import app.codec.GsmEncoder;
import app.codec.SynthesisFilter;

/**
 * Holds one lazily created GSM encoder and decoder plus frame buffers, reused across calls once
 * created.
 */
public final class GsmCodec
{
    private GsmEncoder encoder = null;
    private SynthesisFilter decoder = null;
    private short[] pcmFrame = null;
    private byte[] gsmFrame = null;
    private PhoneEngine phone = null;
    
    public GsmCodec(PhoneEngine phone)
    {
        this.phone = phone;
    }

    /**
     * Each 320-byte PCM frame (160 16-bit samples) becomes 33 GSM bytes; gsmOut must hold
     * (buf_len/320)*33 bytes.
     */
    public final int encode(byte[] pcmIn, int buf_len, byte[] gsmOut) {        
        // pcmIn = input pcm sound
        // buf_len = length of data buffer. 
        // gsmOut = output gsm sound
        // returns 'offset' = length of gsm data generated in gsmOut

        int offset = 0;

        try {

            // validate sample buffer size
            if (buf_len < 320) {
                // 160 samples * 16 bits = 2560 bits
                // pcm 2560 bit = 320 bytes                

                // complain if there is less than one frame
                if (this.phone.logLevel >= 3) {
                    this.phone.log(3,"ERROR,invalid pcm to gsm packet length " + PhoneEngine.formatInt(buf_len));
                }
                return 0;
            }
                
            // else validate again
            if (buf_len % 320 != 0) {
                // not aligned, make the length correct
                
                if (this.phone.logLevel >= 3) {
                    this.phone.log(3,"WARNING,invalid pcm to gsm packet length " + PhoneEngine.formatInt(buf_len));
                }
                // A trailing partial frame is dropped, e.g. 1000 bytes become 960, giving 3 frames
                // and a return of 99.
                buf_len = (buf_len / 320) * 320;
            }
            

            if (this.encoder == null) {
                // create the encoder

                this.encoder = new GsmEncoder();
                this.pcmFrame = new short[160];
                this.gsmFrame = new byte[33];
            }
            
            // process the data
            for(int i=0;i<buf_len;i+=320)
                {
                    // convert a frame in pcm into gsm
                    for(int j=0;j<160;j++)
                        {
                            // Reads one 16-bit sample at byte offset i+2j of the current frame.
                            this.pcmFrame[j]=ByteUtil.readSample(pcmIn,i+(j*2)); // read one 16 bit sample
                        }
                    this.encoder.encodeFrame(this.pcmFrame,this.gsmFrame);
                    System.arraycopy(this.gsmFrame,0,gsmOut,offset,33);
                    offset+=33;
                }
        }
        catch (Throwable e) {
            this.phone.logEvent(3,"gsmencode",e);
            // Any failure returns 0, even when earlier frames were already written to gsmOut.
            return 0;
        }


        // return the new length of the data in the output buffer
        return offset;
        
    }

    /**
     * Accepts 33-byte or 32-byte frames; every frame yields 320 PCM bytes, so pcmOut must hold
     * (buf_len/frame_len)*320 bytes.
     */
    public final int decode(byte[] gsmIn, int buf_len,byte[] pcmOut ) {
        // buf_len = length of input data
        // gsmIn = input gsm sound
        // pcmOut = output pcm sound
        // returns 'gsm_offset' = length of output pcm data

        int gsm_offset = 0,input_offset=0,frame_len=0;  // in bytes
        // Records the stage reached, so the catch log shows where decoding stopped.
        int where=0;

        // 33 is tested before 32, so a length divisible by both, such as 1056, is read as 33-byte
        // frames.
        try {
            where = 1;

            // verify frame length, allow 32 byte frames as well
            if (buf_len % 33 == 0) {
                // aligned
                frame_len = 33;
            }
            else if (buf_len % 32 == 0) {
                // aligned to 32 byte frames
                frame_len = 32;
            }
            
                
            // validate sample buffer size
            if (buf_len < 32) {
                // complain if there is less than one frame
                if (this.phone.logLevel >= 5) {
                    this.phone.log(5,"ERROR,invalid gsm to pcm packet length " + PhoneEngine.formatInt(buf_len));				
                }
                return 0;
            }
            
            // else validate again
            if (frame_len < 32) {
                // not aligned,
                if (this.phone.logLevel >= 5) {
                    String msg="EVENT, (warn) invalid gsm to pcm packet length " + PhoneEngine.formatInt(buf_len);
                    this.phone.log(5,msg);
                }
                // cut the length down to whole 33 byte frames
                frame_len=33;
                // Neither size divides the length, so it is cut to whole 33-byte frames, e.g. 70
                // bytes become 66, two frames, 640 output bytes.
                buf_len = (buf_len/33)*33;
            }
            
            // create decoder
            if (this.decoder == null) {
                where = 2;
                this.decoder = new SynthesisFilter();
                if (this.decoder == null) {
                    // fail to create decoder
                    // conversion failed
                    if (this.phone.logLevel >= 3) {
                        this.phone.log(3,"ERROR,failed to init gsm codec " + PhoneEngine.formatInt(buf_len));
                    }
                    return 0;			
                }		
            }
            
            // process all frames
            where = 3;

            while(input_offset<buf_len)
                {
                    where = 4;

                    this.decoder.OutputSamples(gsmIn,input_offset,pcmOut,gsm_offset);
                    input_offset+=frame_len;
                    // Output advances a fixed 320 bytes per frame, whichever input frame size is
                    // in use.
                    gsm_offset+=320;
                }


        }
        catch (Throwable e) {
            this.phone.logEvent(3,"gsmdecode " + PhoneEngine.formatInt(buf_len) + " "+ PhoneEngine.formatInt(frame_len) + " "
                                + PhoneEngine.formatInt(where) + " " + PhoneEngine.formatInt(input_offset) + " " + PhoneEngine.formatInt(gsm_offset),
                                e);
            // Unlike encode, a failure returns the PCM bytes already produced, not 0.
            return gsm_offset;
        }


        // return number of bytes written to the output buffer
        where = 5;
        return gsm_offset;
        
    }


}
