/*
 * Wraps one G.729 codec, used either as an encoder or as a decoder, backed by the pure-Java
 * G729Coder or by the native library g9_jni. The static PhoneEngine.g729Type records the backend:
 * 0 for Java, 1 for native, -1 for none, and it is saved under G729TYPE. The constructor reads
 * that setting and builds the Java coder when the type is 0. init must succeed before encode or
 * decode will work: encode needs an encoder instance and decode a decoder instance. Failures are
 * logged and returned as false or 0, not thrown.
 */
package quarivia;

import codec.g729.G729Coder;

public class g9main {
    private boolean encoder = true;
    private boolean ready = false;
    private PhoneEngine phone = null;
    /**
     * When non-null, encode and decode use this Java coder; it is set to null after a native init
     * succeeds, which routes them to the native methods.
     */
    private G729Coder fallbackCodec = null;

    // native G.729 init; 1 for an encoder, 0 for a decoder
    private native int _$60390(int useEncoder);

    public g9main(PhoneEngine phone) {
        try {
            this.phone = phone;
            // The setting is read only while g729Type is below -1, and a stored value below -1 is
            // clamped to -1.
            if (PhoneEngine.g729Type < -1 && (PhoneEngine.g729Type = this.phone.getIntSetting("G729TYPE", -1)) < -1) {
                PhoneEngine.g729Type = -1;
            }
            // Any negative type becomes 0, so the Java coder is built below; a stored 1 skips it,
            // and init then tries the native library first.
            if (PhoneEngine.g729Type < 0) {
                boolean flag = PhoneEngine.g729Flag;
                PhoneEngine.g729Type = 0;
            }
            if (PhoneEngine.g729Type == 0) {
                try {
                    this.fallbackCodec = new G729Coder(this.phone);
                } catch (Throwable inner) {
                    // If building the Java coder fails, type 1 steers init toward the native
                    // library.
                    PhoneEngine.g729Type = 1;
                    this.fallbackCodec = null;
                    this.phone.traceException(3, "g729ctorinner", inner);
                }
            }
            return;
        } catch (Throwable e) {
            this.phone.logException(3, "g729ctor", e);
        }
    }

    private native int _$60391(byte[] data, int length, byte[] output);

    private native int _$60392(byte[] data, int length, byte[] output);

    /**
     * Tries up to three backends in order: the Java coder built by the constructor, then the
     * native library, then a newly built Java coder if none was tried yet. Example: if the Java
     * init throws and the native load fails, the catch sets the type to 0 and the third step is
     * skipped; the failure block then stores -1 under G729TYPE and sets the type to -1. ready ends
     * as the return value.
     */
    public final synchronized boolean init(boolean useEncoder) {
        try {
            this.ready = false;
            this.encoder = useEncoder;
            boolean usePureJava = false;
            if (this.fallbackCodec != null) {
                try {
                    usePureJava = true;
                    this.ready = this.fallbackCodec.init(useEncoder);
                    if (this.ready) {
                        PhoneEngine.g729Type = 0;
                    }
                } catch (Throwable e) {
                    this.ready = false;
                    this.phone.logException(3, "g729initinnerA", e);
                }
            }
            if (!this.ready) {
                int result;
                try {
                    System.loadLibrary("g9_jni");
                    if (useEncoder) {
                        result = _$60390(1);
                    } else {
                        result = _$60390(0);
                    }
                    // Only a positive result from _$60390 counts as success.
                    if (result > 0) {
                        this.ready = true;
                        PhoneEngine.g729Type = 1;
                        this.fallbackCodec = null;
                    }
                } catch (Throwable e) {
                    this.ready = false;
                    PhoneEngine.g729Type = 0;
                    this.phone.traceException(3, "g729initinnerB", e);
                }
            }
            if (!this.ready) {
                // usePureJava marks that the constructor's Java coder was already tried, so it is
                // not retried here.
                if (!(usePureJava)) try {
                    if (this.fallbackCodec == null) {
                        this.fallbackCodec = new G729Coder(this.phone);
                    }
                    this.ready = this.fallbackCodec.init(useEncoder);
                    if (this.ready) {
                        PhoneEngine.g729Type = 0;
                    }
                } catch (Throwable e) {
                    this.ready = false;
                    PhoneEngine.g729Type = -1;
                    this.phone.logException(3, "g729initinnerC", e);
                }
            }
            if (this.ready) {
                if (this.phone.logLevel >= 5) {
                    this.phone.log(3, new StringBuilder("EVENT,g729 init ok ").append(PhoneEngine.formatInt(PhoneEngine.g729Type)).toString());
                }
                // canLoadG729 becomes 99 on success, and both it and the working type are saved,
                // so the next constructor starts from the backend that worked.
                this.phone.canLoadG729 = 99;
                this.phone.setIntSetting("canloadg729", this.phone.canLoadG729);
                this.phone.setIntSetting("G729TYPE", PhoneEngine.g729Type);
            } else if (this.phone.logLevel >= 2) {
                this.phone.log(2, new StringBuilder("ERROR,g729 init failed ").append(PhoneEngine.formatInt(PhoneEngine.g729Type)).toString());
            }
        } catch (Throwable e) {
            PhoneEngine.g729Type = -1;
            this.phone.logException(3, "g729init", e);
        }
        // On failure, G.729 is deselected, the current canLoadG729 is saved unless it is 99, and
        // then it is reset to the engine default. G729TYPE is stored as -1 only when the type was
        // non-negative, and the type ends at -1.
        if (!this.ready) {
            try {
                this.phone.g729Mode = 0;
                PhoneEngine.g729Selected = 0;
                if (this.phone.canLoadG729 != 99) {
                    this.phone.setIntSetting("canloadg729", this.phone.canLoadG729);
                }
                this.phone.canLoadG729 = PhoneEngine.defaultCanLoadG729;
                if (PhoneEngine.g729Type >= 0) {
                    this.phone.setIntSetting("G729TYPE", -1);
                }
                PhoneEngine.g729Type = -1;
            } catch (Throwable e) {
                this.phone.logException(3, "g729initinnerD", e);
            }
        }
        return this.ready;
    }

    /**
     * Returns the backend's result, or 0 when the codec is not ready, is a decoder, gets a length
     * out of range or throws, so 0 means no output.
     */
    public final int encode(byte[] input, int length, byte[] output) {
        int result = 0;
        try {
            if (!this.ready) {
                this.phone.log(3, "ERROR,g729 using unitialized codec  on encode");
                return 0;
            }
            if (!this.encoder) {
                this.phone.log(3, "ERROR,g729 using encoder on decoder codec");
                return 0;
            }
            // The lower bound is one G.729 frame of input: 80 samples, or 160 bytes of 16-bit PCM.
            if (length < 160 || length > 9000) {
                this.phone.log(3, new StringBuilder("ERROR,invalid pcm to g729 packet length ").append(PhoneEngine.formatNumber(length)).toString());
                return 0;
            }
            if (this.fallbackCodec != null) {
                result = this.fallbackCodec.encode(input, length, output);
            } else {
                result = _$60392(input, length, output);
            }
        } catch (Throwable e) {
            this.phone.logException(3, "g729encode", e);
        }
        return result;
    }

    public final int decode(byte[] input, int length, byte[] output) {
        int result = 0;
        try {
            if (!this.ready) {
                this.phone.log(3, "ERROR,g729 using unitialized codec on decode");
                return 0;
            }
            if (this.encoder) {
                this.phone.log(3, "ERROR,g729 using decoder on encoder codec");
                return 0;
            }
            // The lower bound is one encoded G.729 frame of 10 bytes.
            if (length < 10 || length > 3000) {
                this.phone.log(3, new StringBuilder("ERROR,invalid g729 to pcm packet length ").append(PhoneEngine.formatNumber(length)).toString());
                return 0;
            }
            if (this.fallbackCodec != null) {
                result = this.fallbackCodec.decode(input, length, output);
            } else {
                result = _$60391(input, length, output);
            }
        } catch (Throwable e) {
            this.phone.logException(3, "g729decode", e);
        }
        return result;
    }
}
