/*
 * Wraps a native media library that is loaded at runtime, and exposes audio capture and playback,
 * a speex-style processing pipeline, UPnP port mapping, headset and idle queries, and window and
 * process control as guarded Java methods. Started as a thread, run calls LoadLib. Under
 * host.lock, LoadLib tries loading from the system, from local paths or from a web download, then
 * calls GInit and GetVersion and raises initLevel step by step. Each wrapper that reaches native
 * code first checks initLevel, and most also check a minimum native version, before calling its
 * static native counterpart. The static ginitok keeps the highest level any instance reached, and
 * isInitAllowed and isAudioAllowed combine it with the host's failure counters. Audio wrappers
 * stamp lastaudiofcall_rec or lastaudiofcall_play before a native call, clear it afterwards, and
 * move host.recLevel or host.playLevel as success and failure scores.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs as a thread only so that LoadLib executes off the creator's thread; afterwards the thread
 * idles until MediaenchDestroy sets stopRequested.
 */
public class Mediaench extends Thread
{
    /**
     * Engine that supplies logging, settings, paths, shared counters and the lock; the
     * constructor's catch block and nearly every method dereference it.
     */
    private PhoneEngine host = null;
    /**
     * Volatile because MediaenchDestroy sets it from another thread while run's sleep loop and
     * loadFromWeb poll it.
     */
    private volatile boolean stopRequested = false;
    /**
     * Highest initLevel reached by any instance; setInitLevel only ever raises it. As the code
     * uses it: 0 means not tried, 1 loading, 2 failed or disabled, 3 GInit returned, 4 native
     * version at least 2, 5 UPnP checked.
     */
    public static int ginitok = 0;
    /**
     * Per-instance gate: the speex wrappers need 3, and audio, UPnP, window and process wrappers
     * need 4.
     */
    int initLevel = 0;
    /**
     * Reflects only the most recent audio init or open result of this instance.
     */
    boolean audioFailed = false;
    /**
     * Clamped to zero or more; used in the log suffix and in the cached library file name, so each
     * instance id loads its own copy.
     */
    private int instanceId = 0;
    public Object mlock = null;
    /**
     * Per-instance copy of the native version, taken from gversion or GetVersion; each wrapper
     * compares it against its own minimum.
     */
    public int version = 0;
    /**
     * Process-wide cache, so only the first instance that reaches GInit asks the library for its
     * version.
     */
    public static int gversion = 0;
    
    /**
     * Start time of a record or playback native call still in progress; 0 means none. Each audio
     * wrapper sets it only when it is 0 and resets it to 0 when the call returns, and
     * AudioRec_Read logs the elapsed time.
     */
    public static long lastaudiofcall_rec = 0,lastaudiofcall_play = 0;
    /**
     * -1 means not tried, 0 means tried without a mapping, 1 means the first port mapping
     * succeeded; CheckUPNP proceeds only while the value is negative.
     */
    public static int upnpdone = -1;
    
    /**
     * Starts the loader thread only when autoinit is set and no instance has begun loading yet
     * (ginitok <= 0), so later instances share the already loaded library without a new thread.
     */
    public Mediaench(final PhoneEngine _host,int _id,boolean autoinit) { try { host = _host; instanceId = _id; if (instanceId < 0) instanceId = 0; mlock = new Object(); if (ginitok <= 0 && autoinit) start(); } catch (Throwable __t) { host.logError(3,"mediaench.ctor",__t); } }

    /**
     * Example: an instance at level 4 later set to 1 by MediaenchDestroy keeps initLevel 1, while
     * ginitok stays 4.
     */
    private void setInitLevel(int newLevel)
    {
        initLevel = newLevel;
        if (initLevel > ginitok) ginitok = initLevel;
    }
    
    /**
     * Trace: libMode 0 gives false; ginitok 3 or more gives true; 2 (failed) gives false; 1 whose
     * load began more than 10000 ms ago is treated as stuck and gives false; 0, or a recent 1,
     * gives true.
     */
    static boolean isInitAllowed()
    {
        if (PhoneEngine.libMode == 0) return false;
        if (ginitok >= 3) return true;
        if (ginitok == 2) return false;
        if (ginitok == 1 && loadStartTime != 0 && PhoneEngine.nowMillis() - loadStartTime > 10000) return false;
        return true;
    }
    
    /**
     * Decides in order: native mode off, recent trouble, native failures, platform, then the
     * shared init level. Example: nativeFails 1 and recLevel 130 after one failed capture init
     * gives false at the second check.
     */
    static boolean isAudioAllowed(final PhoneEngine host)
    {
        if (PhoneEngine.libMode == 0) return false;
        
        // While fewer than 2 native failures are counted, any warning, a recLevel above 30 or a
        // playLevel above 5 blocks native audio.
        if (host.nativeFails < 2 && (host.warnCount > 0 || host.recLevel > 30 || host.playLevel > 5)) return false;
        
        // LoadLib sets nativeFails to 0 when loading fails, so a failed load always ends here with
        // false.
        if (host.nativeFails <= 0) return false;
        
        if (!PhoneEngine.isPosix()) return false;
        
        // More than 2 counted failures overrides the init level; otherwise 4 or more allows, 2 or
        // 3 refuses, and a load stuck at 1 for over 10 s refuses.
        if (host.nativeFails > 2) return true;
        if (ginitok >= 4) return true;
        if (ginitok == 2) return false;
        if (ginitok == 3) return false;
        if (ginitok == 1 && loadStartTime != 0 && PhoneEngine.nowMillis() - loadStartTime > 10000) return false;
        return true;
    }
    
    /**
     * Set when LoadLib begins; read only together with ginitok 1 to detect a load that has not
     * finished within 10 s.
     */
    private static long loadStartTime = 0;
    /**
     * Static, so the volume check runs once per process unless volumeCheckMode is 2 or more.
     */
    private static boolean volumeChecked = false;
    // one-time comm device and upnp setup after the first successful load
    private static boolean initTasksDone = false;
    
    /**
     * Static natives bound by the library that LoadLib loads; calling them before a successful
     * load throws UnsatisfiedLinkError, which the wrappers catch as Throwable.
     */
    public static native int GInit(int instanceid,int loglevel);
    public static native int GDestroy(int instanceid);
    public static native int GetVersion(int instanceid);

    // comm devices
    public static native int GDisableCommDevice(int instanceid);
    
    /**
     * Needs level 4 and version 5. Returns 0 both when skipped and on an exception, so a native
     * result of 0 cannot be told apart from these.
     */
    public int DisableCommDevice(int instanceid)
    {
        try { if (initLevel < 4 || version < 5) return 0;
        
        if (initLevel < 4) return 0;

        int res = GDisableCommDevice(instanceid);
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.DisableCommDevice",__t); return 0; }
    }
    
    // upnp
    public static native int GUPNP(int instanceid,int port,int version);
    
    // engine
    public static native int GSetLoglevel(int instanceid,int loglevel);
    /**
     * Forwards host.logLevel for instance 0 whatever the caller's instance; needs version 8.
     * LoadLib calls it right after reaching level 4.
     */
    public void SetLoglevel()
    {
        try { if (initLevel < 4 || version < 8) return;
        
        GSetLoglevel(0,host.logLevel);
        } catch (Throwable __t) { host.logError(4,"mediaench.SetLoglevel",__t); }
    }

    public static native int GSetJittersize(int instanceid,int jittersize);
    /**
     * Needs version 24; the native result is discarded and exceptions are logged at level 4.
     */
    public void SetJittersize(int jittersize)
    {
        try { if (initLevel < 4 || version < 24) return;
        
        GSetJittersize(0,jittersize);

        } catch (Throwable __t) { host.logError(4,"mediaench.SetJittersize",__t); }
    }

    public static native int GSetSpeedup(int instanceid,int speedup);
    /**
     * Needs version 26; like SetJittersize it always addresses native instance 0.
     */
    public void SetSpeedup(int curspeedup)
    {
        try { if (initLevel < 4 || version < 26) return;
        
        GSetSpeedup(0,curspeedup);

        } catch (Throwable __t) { host.logError(4,"mediaench.SetSpeedup",__t); }
    }

    /**
     * Attempts a UPnP mapping at most once per process. It returns -1 when already tried, when no
     * sockets exist, when the library is not ready, or when no usable port is allocated; otherwise
     * it returns upnpdone (0 or 1).
     */
    public int CheckUPNP()
    { try {
        if (upnpdone >= 0) return -1;

        if (PhoneEngine.socketCount <= 0) return -1;

        if (initLevel < 4 || version < 5) return -1;

        int mport = host.allocPort(0);
        // Port numbers below 7 are treated as no port allocated.
        if (mport < 7) return -1;
        
        // Set to 0 before mapping, so any later call returns -1 at once, even after a failed
        // mapping.
        upnpdone = 0;
        int res = 0;
        // On success it also maps the next three even offsets, e.g. mport 5060 also maps 5062,
        // 5064 and 5066; their results are ignored.
        if ((res = UPNP(0,mport,0)) > 0)
        { upnpdone = 1; if (host.logLevel >= 4) host.log(4,"EVENT,upnp port assigment succeed " + PhoneEngine.formatInt(res)); UPNP(0,mport + 2,0); UPNP(0,mport + 4,0); UPNP(0,mport + 6,0); } else { if (host.logLevel >= 4) host.log(4,"EVENT,upnp port assigment failed " + PhoneEngine.formatInt(res)); }
        
        // The external address is queried whatever the mapping result. It is adopted only if
        // longer than 3 characters, valid, not private and not already known; it is then added and
        // made the public address.
        String extIp = GetUPNPExtIp(0);
        if (extIp != null && extIp.length() > 3 && host.isValidIp(extIp) && !host.isPrivateIp(extIp) && !host.isKnownIp(extIp)) { host.addAddress(extIp); host.setPublicAddress(extIp); }
    
        } catch (Throwable __t) { host.logError(3,"mediaench.CheckUPNP",__t); } return upnpdone; }
    
    /**
     * The parameter version shadows the field, so the gate uses this.version while the parameter
     * goes to the native call.
     */
    public int UPNP(int instanceid,int port,int version)
    {
        try { if (initLevel < 4 || this.version < 5) return 0;
        
        if (initLevel < 4) return 0;

        int res = GUPNP(instanceid,port,version);
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.GUPNP",__t); return 0; }
    }
    
    public static native int GGetUPNPExtIp(int instanceid,byte[] extip);
    
    /**
     * The native call fills a 90-byte buffer and returns the byte count; only the first res bytes
     * are decoded. Any failure yields an empty string.
     */
    public String GetUPNPExtIp(int instanceid)
    {
        try { if (initLevel < 4 || version < 5) return "";
        
        final byte[] extip = new byte[90];
        
        if (initLevel < 4) return "";

        int res = GGetUPNPExtIp(instanceid,extip);
        if (res <= 0) return "";
        
        String extipstr = PhoneEngine.decodeBytes(extip,0,res);
        
        return extipstr;
        } catch (Throwable __t) { host.logError(3,"mediaench.GetUPNPExtIp",__t); return ""; }
    }
    
    
    //mizu speex
    
    public static native int GMizuSpeexInit(int instanceid,int rate,int channels,int framesize,int echolength,int minspeexbuffer,float speexquality,int vaddenabled,int framesizems);

    public static native int GMizuSpeexDestroy(int instanceid);

    public static native int GMizuSpeexProcess(int instanceid,byte[] rdata,int rsize,byte[] odata,int osize);

    /**
     * Needs only level 3, so it works when GInit ran but the version check did not reach level 4.
     */
    public int SpeexInit(int instanceid,int rate,int channels,int framesize,int echolength,int minspeexbuffer,float speexquality,int vaddenabled,int framesizems)
    { 
        try { if (initLevel < 3) return 0;
        
        int res = GMizuSpeexInit(instanceid,rate,channels,framesize,echolength,minspeexbuffer,speexquality,vaddenabled,framesizems);
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.SpeexInit",__t); return 0; } }
    
    /**
     * Unlike SpeexInit, it has no try block, so native errors reach the caller.
     */
    public int SpeexDestroy(int instanceid)
    {
        if (initLevel < 3) return 0; 
        
        return GMizuSpeexDestroy(instanceid);
    }

    /**
     * Forwards both buffers and sizes unchanged; no try block, so errors propagate.
     */
    public int SpeexProcess(int instanceid,byte[] rdata,int rsize,byte[] odata,int osize)
    {
        if (initLevel < 3) return 0; 
        
        return GMizuSpeexProcess(instanceid,rdata,rsize,odata,osize);
    }
    
    public static native int GAudioCheckVolume(int instanceid);
    
    public static native int GAudioRecInit(int instanceid,byte[] name,int len,int rate,int channels);
    public static native int GAudioRecOpen(int instanceid);
    public static native int GAudioRecClose(int instanceid);
    public static native int GAudioRecRead(int instanceid,byte[] data,int offset,int maxbytes);
    public static native int GAudioRecDevList(int instanceid,byte[] data,int maxbytes);

    /**
     * stage records how far the method got, so the logged error shows where an exception arose. It
     * returns -7 when not ready and -277 on an exception, otherwise the native result.
     */
    public int AudioRec_Init(int instanceid,String name,int rate,int channels)
    {
        int stage = 0;
        try { stage = 1;
        
        if (initLevel < 4) return -7;

        stage = 2;
        
        if (name == null) name = "";
        
        stage = 3;
        
        byte[] namebytes = PhoneEngine.toBytes(name);
        
        stage = 33;
        
        // A null from toBytes becomes a single zero byte, so the native side always receives a
        // buffer of length at least 1.
        if (namebytes == null) { namebytes = new byte[1]; namebytes[0] = 00; }

        stage = 4;

        if (initLevel < 4) return -7;
        
        stage = 5;

        stage = 6;
        
        if (lastaudiofcall_rec == 0) lastaudiofcall_rec = PhoneEngine.nowMillis();
        
        stage = 7;
        
        int res = GAudioRecInit(instanceid,namebytes,namebytes.length,rate,channels);

        stage = 8;
        
        // After a successful capture init, when the host does not use the comm device and version
        // is at least 5, the comm device is disabled directly through the native call.
        if (!host.isCommUsed() && res > 0 && version >= 5 && initLevel >= 4) { stage = 9; GDisableCommDevice(instanceid); stage = 10; }
        
        lastaudiofcall_rec = 0;
        
        stage = 11;
        
        // Each failure adds 100 to recLevel while it is below 500 (e.g. 450 becomes 550, then no
        // further rise); isAudioAllowed treats a value above 30 as recent trouble.
        if (res <= 0) { stage = 12; audioFailed = true; if (host.recLevel < 500) host.recLevel += 100; } else audioFailed = false;
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioRec_Init (" + PhoneEngine.formatStage(stage) + ")",__t); return -277; } }
    
    /**
     * Remembers whether the previous read succeeded, so reads at log levels 5 to 8 are logged only
     * when the outcome changes.
     */
    private boolean lastReadOk = true;
    
    /**
     * Returns -391 when not ready and -392 on an exception. A native result of 2 counts as success
     * through a fallback device; 0 or less counts as failure and adds 100 to recLevel.
     */
    public int AudioRec_Open(int instanceid)
    {
        try { if (initLevel < 4) return -391;
        
        if (host.logLevel >= 5) logMessage(5,"EVENT, mediaench open record " + PhoneEngine.formatInt(instanceid));
        
        if (initLevel < 4) return 0;

        if (lastaudiofcall_rec == 0) lastaudiofcall_rec = PhoneEngine.nowMillis();
        
        int res = GAudioRecOpen(instanceid);
        
        lastaudiofcall_rec = 0;
        
        if (host.logLevel >= 5) logMessage(5,"EVENT, mediaench open record done " + PhoneEngine.formatInt(instanceid));

        if (res <= 0) { audioFailed = true; if (host.recLevel < 500) host.recLevel += 100; if (host.logLevel >= 5) host.log(5,"WARNING,audiorec open error: " + PhoneEngine.formatInt(res)); } else
        {
            if (res == 2) { audioFailed = false; if (host.logLevel >= 5) host.log(5,"EVENT,audiorec opened with failback"); } else audioFailed = false;
        }
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioRec_Open",__t); return -392; } }
    
    /**
     * Returns 0 when not ready or on an exception; otherwise the native close result.
     */
    public int AudioRec_Close(int instanceid)
    { try { if (initLevel < 4) return 0; if (initLevel < 4) return 0;
    
        if (host.logLevel >= 9) logMessage(9,"EVENT, close winaudio rec " + PhoneEngine.formatInt(instanceid));
            
        if (lastaudiofcall_rec == 0) lastaudiofcall_rec = PhoneEngine.nowMillis();
        
        int res = GAudioRecClose(instanceid);
        
        lastaudiofcall_rec = 0;
        
        // Ownership is released only when this instance and this handle are the recorded owner, so
        // closing another handle keeps the owner.
        if (this == host.recOwner && instanceid == host.recHandle) host.recOwner = null;
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioRec_Close",__t); return 0; } }
    
    /**
     * Returns -301 when not ready, -302 for a null buffer, -303 on the second readiness check and
     * -304 on an exception; otherwise the byte count the native read returned.
     */
    public int AudioRec_Read(int instanceid,byte[] input,int inputlen,int maxbytes)
    {
        try { if (initLevel < 4) return -301; 
        
        if (input == null) return -302;
        
        if (initLevel < 4) return -303;

        if (lastaudiofcall_rec == 0) lastaudiofcall_rec = PhoneEngine.nowMillis();
        
        int recsize = GAudioRecRead(instanceid,input,inputlen,maxbytes);
        
        // Success score: above -3 snaps to -3, otherwise drops by 6 with no lower bound (-3, -9,
        // -15...). Failure score: below -3 resets to -3, otherwise rises by 1 (-3, -2, -1...), so
        // one failure after a long run of successes returns the score to -3.
        if (recsize > 0) { if (host.recLevel > -3) host.recLevel = -3; else host.recLevel -= 6; if (host.logLevel >= 5 && (host.logLevel > 8 || !lastReadOk)) host.log(9,"EVENT, winaudio read succ " + PhoneEngine.formatInt(recsize) + " " + PhoneEngine.formatInt(host.recLevel) + " " + PhoneEngine.formatInt(inputlen) + " " + PhoneEngine.formatInt(maxbytes) + " " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - lastaudiofcall_rec)); lastReadOk = true; } else
        { if (host.recLevel < -3) host.recLevel = -3; else host.recLevel++; if (host.logLevel >= 5 && (host.logLevel > 8 || lastReadOk)) host.log(9,"WARNING, winaudio read failed " + PhoneEngine.formatInt(recsize) + " " + PhoneEngine.formatInt(host.recLevel) + " " + PhoneEngine.formatInt(inputlen) + " " + PhoneEngine.formatInt(maxbytes) + " " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - lastaudiofcall_rec)); lastReadOk = false; }

        lastaudiofcall_rec = 0;
        
        return recsize; } catch (Throwable __t) { host.logError(3,"mediaench.AudioRec_Read",__t); return -304; } }
    
    /**
     * The buffer holds 9000 bytes but the native side is told 8192 at most; decodeList turns the
     * returned bytes into the list string, and any failure gives an empty string.
     */
    public String AudioRecDevList(int instanceid)
    { try { if (initLevel < 4 || version < 5) return ""; 
    
        byte[] input = new byte[9000];
        
        if (initLevel < 4) return ""; 

        int inputlen = GAudioRecDevList(instanceid,input,8192);
        if (inputlen <= 0) return "";
        
        String list = PhoneEngine.decodeList(input,inputlen);
        
        return list; } catch (Throwable __t) { host.logError(3,"mediaench.AudioRecDevList",__t); return ""; } }

    /**
     * Builds the string entirely in Java, with no native call and no readiness check; the count of
     * 10 leaves out the zero characters placed after index 9.
     */
    public String UTFTest2()
    {
        char[] test = new char[128];
        
        test[0] = 'x';
        
        test[1] = 'á';

        test[2] = 'ó';

        test[3] = 'é';
        test[4] = 'í';
        test[5] = 'ó';
        test[6] = 'ú';
        test[7] = 'Ñ';
        test[8] = '¿';
        test[9] = 'º';
        test[10] = 0;
        test[11] = 0;
        test[12] = 0;

        String res2 = new String(test,0,10);
        return res2;
    }
    
    public static native int GUTFTest(int instanceid,byte[] res);
    
    /**
     * The native side fills up to 128 bytes; the first res bytes are decoded as ISO-8859-1, one
     * byte per character. Any failure, including an encoding error, gives an empty string.
     */
    public String UTFTest()
    { try { if (initLevel < 4 || version < 5) return ""; 
    
        byte[] test = new byte[128];
        
        if (initLevel < 4) return ""; 

        int res = GUTFTest(0,test);
        if (res <= 0) return "";
        
        String resstr = new String(test,0,res,"ISO_8859_1");
        
        return resstr; } catch (Throwable __t) { host.logError(3,"mediaench.UTFTest",__t); return ""; } }

    
    public static native int GAudioPlayInit(int instanceid,byte[] name,int len,int rate,int channels);

    /**
     * When true, the next queue-full result is logged at level 5; a successful write sets it back
     * to true.
     */
    private boolean outFullWarned = true;
    
    /**
     * Returns -211 or -213 when not ready and -214 on an exception. A failure adds 100 to
     * playLevel while it is below 500.
     */
    public int AudioPlay_Init(int instanceid,String name,int rate,int channels)
    {
        try { if (initLevel < 4) return -211; 
        
        if (name == null) name = "";
        
        byte[] namebytes = PhoneEngine.toBytes(name);
        
        if (namebytes == null) { namebytes = new byte[1]; namebytes[0] = 00; }

        if (initLevel < 4) return -213;
        
        if (lastaudiofcall_play == 0) lastaudiofcall_play = PhoneEngine.nowMillis();
        
        int res = GAudioPlayInit(instanceid,namebytes,namebytes.length,rate,channels);
        
        lastaudiofcall_play = 0;
        
        if (res <= 0) { if (host.playLevel < 500) host.playLevel += 100; audioFailed = true; } else audioFailed = false;
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlay_Init",__t); return -214; } }
    
    public static native int GAudioPlayOpen(int instanceid);

    /**
     * Returns -813 when not ready and -814 on an exception; otherwise it scores like
     * AudioPlay_Init and returns the native result.
     */
    public int AudioPlay_Open(int instanceid)
    {
        try { if (initLevel < 4) return -813;
        
        if (host.logLevel >= 5) logMessage(5,"EVENT, mediaench open playback " + PhoneEngine.formatInt(instanceid));
        
        if (initLevel < 4) return 0;

        if (lastaudiofcall_play == 0) lastaudiofcall_play = PhoneEngine.nowMillis();
        
        int res = GAudioPlayOpen(instanceid);
        
        lastaudiofcall_play = 0;
        
        if (host.logLevel >= 5) logMessage(5,"EVENT, mediaench open playback done " + PhoneEngine.formatInt(instanceid) + " " + PhoneEngine.formatInt(res));

        if (res <= 0) { if (host.playLevel < 500) host.playLevel += 100; audioFailed = true; } else audioFailed = false;
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlay_Open",__t); return -814; } }
    
    public static native int GAudioPlayClose(int instanceid);

    public int AudioPlay_Close(int instanceid)
    { try { if (initLevel < 4) return 0; if (initLevel < 4) return 0;
    
        if (host.logLevel >= 9) logMessage(9,"EVENT, close winaudio playback " + PhoneEngine.formatInt(instanceid));
            
        if (lastaudiofcall_play == 0) lastaudiofcall_play = PhoneEngine.nowMillis();
        
        int res = GAudioPlayClose(instanceid);
        
        lastaudiofcall_play = 0;
        
        // Same ownership rule as AudioRec_Close: only the matching owner and handle clear
        // host.playOwner.
        if (this == host.playOwner && instanceid == host.playHandle) host.playOwner = null;
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlay_Close",__t); return 0; } }
    
    public static native int GAudioPlayWrite(int instanceid,byte[] input,int inputlen);

    /**
     * Returns 0 when not ready, for a rejected size or on an exception; otherwise the native write
     * result.
     */
    public int AudioPlay_Write(int instanceid,byte[] data,int datalen)
    { try { if (initLevel < 4) return 0; 
    
        // Accepts 1 to 3840 bytes, and fewer than 3000 when version is below 10; e.g. 3200 bytes
        // with version 9 is rejected and returns 0.
        if (datalen <= 0 || datalen > 3840 || (datalen >= 3000 && version < 10)) { if (host.logLevel >= 5) logMessage(5,"ERROR, audio write buffer size is " + PhoneEngine.formatInt(datalen)); return 0; }
        
        if (initLevel < 4) return 0; 

        if (lastaudiofcall_play == 0) lastaudiofcall_play = PhoneEngine.nowMillis();
        
        int res = GAudioPlayWrite(instanceid,data,datalen);
        
        lastaudiofcall_play = 0;
        
        // -105 means the output queue is full. It leaves playLevel unchanged; the first occurrence
        // logs at level 5 and repeats log only at level 8 and above.
        if (res == -105) { if (outFullWarned) { outFullWarned = false; if (host.logLevel >= 5) host.log(5,"EVENT,(warn) audio out is full"); } else { if (host.logLevel >= 8) host.log(9,"EVENT,(warn) audio out is full x"); } } else
        { if (res > 0) { outFullWarned = true; if (host.playLevel > -3) host.playLevel = -3; else if (host.playLevel > -500) host.playLevel -= 6; } else
        { if (host.playLevel < -3) host.playLevel = -3; else if (host.playLevel < 500) host.playLevel++; if (host.logLevel > 8) host.log(9,"WARNING, winaudio write failed " + PhoneEngine.formatInt(res)); } }
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlay_Write",__t); return 0; } }
    
    public static native int GAudioPlayGetQueue(int instanceid);

    /**
     * Returns -1 when not ready or on an exception, which cannot be told apart from a native -1.
     */
    public int AudioPlay_GetQueue(int instanceid)
    { try { if (initLevel < 4) return -1; 
        
        if (initLevel < 4) return -1;
        
        int res = GAudioPlayGetQueue(instanceid);
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlay_GetQueue",__t); return -1; } }
    
    
    public static native int GAudioPlayGetSpeedup(int instanceid);

    /**
     * Returns -3 when not ready, -2 when version is below 27 and -4 on an exception; other values
     * come from the native call.
     */
    public int AudioPlayGetSpeedup(int instanceid)
    { try { if (initLevel < 4) return -3; 

        if (version < 27) return -2; 
    
        if (initLevel < 4) return -3;
        
        int res = GAudioPlayGetSpeedup(instanceid);
        
        return res; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlayGetSpeedup",__t); return -4; } }
    
    /**
     * Maps the codes of AudioPlayGetSpeedup to labels: -1, 0 and 1 from the native side, and -2,
     * -3 and -4 from the wrapper. Any other value becomes "unknown" followed by the number.
     */
    public String AudioPlayGetSpeedupStr(int instanceid)
    { int res = AudioPlayGetSpeedup(instanceid); switch (res) { case -1: { return "notsupported"; } case 0: { return "normal"; } case 1: { return "fast"; } case -4: { return "err"; } case -3: { return "noinit"; } case -2: { return "novers"; } default: { return "unknown" + PhoneEngine.formatInt(res); } } }
    
    public static native int GAudioPlayDevList(int instanceid,byte[] data,int maxbytes);
    
    public String AudioPlayDevList(int instanceid)
    { try { if (initLevel < 4 || version < 5) return ""; 
    
        byte[] input = new byte[9000];
        
        if (initLevel < 4) return ""; 

        int inputlen = GAudioPlayDevList(instanceid,input,8192);
        if (inputlen <= 0) return "";
        
        String list = PhoneEngine.decodeList(input,inputlen);
        
        return list; } catch (Throwable __t) { host.logError(3,"mediaench.AudioPlayDevList",__t); return ""; } }

   /**
    * Needs a capture or playback device and level 4. The done flag is set before volumeCheckMode
    * is tested, so mode 0 also marks the check as done without calling native code. Errors are
    * ignored silently.
    */
   public void CheckVolume()
   {
      try { if (volumeChecked && PhoneEngine.volumeCheckMode < 2) return;

         if (!host.hasCaptureDevice && !host.hasPlayDevice) return;

         if (initLevel < 4) return;

         volumeChecked = true;

         if (PhoneEngine.volumeCheckMode <= 0) return;

         GAudioCheckVolume(0);

      } catch (Throwable __t) { }
   }

   public static native int GDefDevIsHeadset(int instanceid);

   /**
    * Static cache shared by all instances; -2 means not yet queried.
    */
   private static int headsetState = -2;
   
   /**
    * Returns -1 when version is below 7, when not ready, or when the host reports no devices.
    * After the first query the cached value is returned, although a native result of -2 or lower
    * is not kept.
    */
   public int DefDeviceIsHeadset()
   {
      try { if (version < 7) return -1;

         if (initLevel < 4) return -1;

         if (headsetState > -2) return headsetState;
         
         if (!host.hasCaptureDevice && !host.hasPlayDevice) return -1;

         headsetState = GDefDevIsHeadset(0);

      } catch (Throwable __t) { } 

      return headsetState;
   }

   public static native int GGetIfIdle(int instanceid, int minidletime);

   /**
    * Passes the minimum idle time through to the native side; returns -1 when version is below 7,
    * when not ready, or on an exception.
    */
   public int UserIsIdle(int minidletime)
   {
      try { if (version < 7) return -1;

         if (initLevel < 4) return -1;

         return GGetIfIdle(0, minidletime);

      } catch (Throwable __t) { } 

      return -1;
   }

    /**
     * The window natives take each name as encoded bytes plus an explicit length.
     */
    public static native long GFindWindow(int instanceid,byte[] name,int namelen);
    public static native int GShowWindow(int instanceid,byte[] name,int namelen,int cmdshow);
    public static native int GSetParent(int instanceid,byte[] name,int namelen,byte[] parent,int parentlen);
    public static native int GSetWindowLong(int instanceid,byte[] name,int namelen,int index,int value);
    public static native int GSetWindowPos(int instanceid,byte[] name,int namelen,int insertafter,int x,int y,int w,int h);
    public static native int GMoveWindow(int instanceid,byte[] name,int namelen,int x,int y,int w,int h);

    public static native int GProcessExists(int instanceid,byte[] procname,int procnamelen);

    /**
     * Returns -11 when not ready or version is below 31, 0 for a null or empty name, for an
     * encoded name over 1026 bytes or on an exception; otherwise the native result.
     */
    public int ProcessExists(String procname)
    {
        try { if (initLevel < 4 || version < 31) return -11; 

            if (procname == null) return 0; 

            if (procname.length() <= 0) return 0; 

            byte[] procnamebytes = PhoneEngine.toBytes(procname);

            int procnamebyteslen = procnamebytes.length;

            if (procnamebyteslen < 0 || procnamebyteslen > 1026) return 0; 

            int handle = GProcessExists(0,procnamebytes,procnamebyteslen);
            
            return handle; } catch (Throwable __t) { host.logError(3,"mediaench.ProcessExists",__t); return 0; } }

    /**
     * Needs version 30; returns the native handle as a long, or 0 for any rejection.
     */
    public long FindWindow(String winname)
    {
        try { if (initLevel < 4 || version < 30) return 0; 

            if (winname == null) return 0; 

            if (winname.length() <= 0) return 0; 

            byte[] winnamebytes = PhoneEngine.toBytes(winname);

            int winnamebyteslen = winnamebytes.length;

            if (winnamebyteslen < 0 || winnamebyteslen > 1026) return 0; 

            long handle = GFindWindow(0,winnamebytes,winnamebyteslen);
            
            return handle; } catch (Throwable __t) { host.logError(3,"mediaench.FindWindow",__t); return 0; } }

    /**
     * True only when the native result is positive; the name rules match FindWindow.
     */
    public boolean ShowWindow(String winname,int cmdshow)
    {
        try { if (initLevel < 4 || version < 30) return false; 

            if (winname == null) return false; 

            if (winname.length() <= 0) return false; 

            byte[] winnamebytes = PhoneEngine.toBytes(winname);

            int winnamebyteslen = winnamebytes.length;

            if (winnamebyteslen < 0 || winnamebyteslen > 1026) return false; 

            if (GShowWindow(0,winnamebytes,winnamebyteslen,cmdshow) <= 0) return false;
            
            return true; } catch (Throwable __t) { host.logError(3,"mediaench.ShowWindow",__t); return false; } }

    /**
     * The child name must be non-empty; a null parent becomes an empty string, so the parent bytes
     * may have length 0. Both are limited to 1026 bytes.
     */
    public boolean SetParent(String childname,String parentname)
    {
        try { if (initLevel < 4 || version < 30) return false; 

            if (childname == null) return false; 

            if (childname.length() <= 0) return false; 

            byte[] childnamebytes = PhoneEngine.toBytes(childname);

            int childnamebyteslen = childnamebytes.length;

            if (childnamebyteslen < 0 || childnamebyteslen > 1026) return false; 

            if (parentname == null) parentname = "";
            
            byte[] parentnamebytes = PhoneEngine.toBytes(parentname);

            int parentnamebyteslen = parentnamebytes.length;

            if (parentnamebyteslen > 1026) return false; 

            if (GSetParent(0,childnamebytes,childnamebyteslen,parentnamebytes,parentnamebyteslen) <= 0) return false;
            
            return true; } catch (Throwable __t) { host.logError(3,"mediaench.SetParent",__t); return false; } }

    /**
     * Forwards index and value unchanged; true only when the native result is positive.
     */
    public boolean SetWindowLong(String winname,int index,int value)
    {
        try { if (initLevel < 4 || version < 30) return false; 

            if (winname == null) return false; 

            if (winname.length() <= 0) return false; 

            byte[] winnamebytes = PhoneEngine.toBytes(winname);

            int winnamebyteslen = winnamebytes.length;

            if (winnamebyteslen < 0 || winnamebyteslen > 1026) return false; 

            if (GSetWindowLong(0,winnamebytes,winnamebyteslen,index,value) <= 0) return false;
            
            return true; } catch (Throwable __t) { host.logError(3,"mediaench.SetWindowLong",__t); return false; } }

    /**
     * Forwards insertafter and the geometry unchanged; same name checks as the other window calls.
     */
    public boolean SetWindowPos(String winname,int insertafter,int x,int y,int w,int h)
    {
        try { if (initLevel < 4 || version < 30) return false; 

            if (winname == null) return false; 

            if (winname.length() <= 0) return false; 

            byte[] winnamebytes = PhoneEngine.toBytes(winname);

            int winnamebyteslen = winnamebytes.length;

            if (winnamebyteslen < 0 || winnamebyteslen > 1026) return false; 

            if (GSetWindowPos(0,winnamebytes,winnamebyteslen,insertafter,x,y,w,h) <= 0) return false;
            
            return true; } catch (Throwable __t) { host.logError(3,"mediaench.SetWindowPos",__t); return false; } }

    /**
     * Same name checks; true only when the native move returns a positive value.
     */
    public boolean MoveWindow(String winname,int x,int y,int w,int h)
    {
        try { if (initLevel < 4 || version < 30) return false; 

            if (winname == null) return false; 

            if (winname.length() <= 0) return false; 

            byte[] winnamebytes = PhoneEngine.toBytes(winname);

            int winnamebyteslen = winnamebytes.length;

            if (winnamebyteslen < 0 || winnamebyteslen > 1026) return false; 

            if (GMoveWindow(0,winnamebytes,winnamebyteslen,x,y,w,h) <= 0) return false;
            
            return true; } catch (Throwable __t) { host.logError(3,"mediaench.MoveWindow",__t); return false; } }

    /**
     * Messages above host.logThreshold are dropped, except levels 0 and 1. The instance suffix is
     * omitted only for levels below 2 when the threshold is 5 or less. Example: level 5 with
     * threshold 4 is dropped; level 1 with threshold 9 is logged with the suffix.
     */
    private void logMessage(int msgLevel, String message)
    {
        if (host == null || (msgLevel > 1 && msgLevel > host.logThreshold)) return;
        if (msgLevel < 2 && host.logThreshold <= 5)
        {
            host.logEntry(msgLevel, message, false);
        } else
        {
            host.logEntry(msgLevel, message +" [mediaench " + PhoneEngine.formatInt(instanceId) + "]", false);
        }
    }
    
    /**
     * System.loadLibrary searches java.library.path and maps the bare name to the platform's file
     * name.
     */
    private boolean loadFromSystem(final String libname)
    {
        try { System.loadLibrary(libname); return true; } catch (Throwable t) { if (host.logThreshold > 3) host.logThrown(3,"loadlib from local m",t); return false; }
    }
    
    /**
     * Tries in order: the code base directory and its native subfolder, the host library
     * directory, user.dir, then the bare file name with extension. The first load that succeeds
     * returns true.
     */
    private boolean loadFromLocal(final String libname)
    {
        try
        {
            String tempurl = host.getCodeBase(false);
            
            if (tempurl.length() > 1) { if (tempurl.indexOf("file:") == 0) { tempurl = tempurl.substring(6); for (int i = 0; i < 6; i++) if (tempurl.length() > 0 && (tempurl.charAt(0) == '/' || tempurl.charAt(0) == '\\')) tempurl = tempurl.substring(1); else break; } else if (tempurl.indexOf("http") == 0 || (tempurl.charAt(1) != ':' && PhoneEngine.isPosix())) tempurl = ""; } else tempurl = "";
            
            if (tempurl.length() > 0)
            {
                // Separators are converted to host.fileSep before the name is appended.
                tempurl = host.replaceText(tempurl,"/",host.fileSep,true);
 
                if (host.logLevel >= 5) logMessage(5,"EVENT,checking exact file path " + tempurl);

                if (host.fileExists(tempurl + libname + "." + host.libExtension())) { try { System.load(tempurl + libname + "." + host.libExtension()); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded from file b5 " + libname); return true; } catch (Throwable t) { } }

                if (host.fileExists(tempurl + "native" + host.fileSep + libname + "." + host.libExtension())) { try { System.load(tempurl + "native" + host.fileSep + libname + "." + host.libExtension()); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded from file b6 " + libname); return true; } catch (Throwable t) { } }
            }
            
            tempurl = host.getLibDir();
            
            if (tempurl.length() > 0) 
            {
                tempurl = host.normalizeDir(tempurl);
                String librarypath = tempurl + libname + "." + host.libExtension();
                if (tempurl.length() > 0 && host.fileExists(librarypath)) { if (host.logLevel >= 6) logMessage(6,"EVENT,checking exact file path bb " + librarypath); try { System.load(librarypath); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded from file b7b " + librarypath); return true; } catch (Throwable t) { } }
            }

            tempurl = PhoneEngine.getSystemProp("user.dir");
            
            if (tempurl.length() > 0) 
            {
                tempurl = host.normalizeDir(tempurl);
                String librarypath = tempurl + libname + "." + host.libExtension();
                if (tempurl.length() > 0 && host.fileExists(librarypath)) { if (host.logLevel >= 6) logMessage(6,"EVENT,checking exact file path b " + librarypath); try { System.load(librarypath); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded from file b7 " + librarypath); return true; } catch (Throwable t) { } }
            }

            if (host.logLevel >= 6) logMessage(6,"EVENT,checking exact system file path b");

            // Final attempt with only the file name; any error is swallowed and false is returned.
            try { System.load(libname + "." + host.libExtension()); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded from file b8 " + libname); return true; } catch (Throwable t) { } 
            
            return false;
        } catch (Throwable t) { if (host.logThreshold > 3) host.logThrown(3,"loadlib from local exact path m",t); return false; }
    }

    /**
     * Returns -11 when native mode is off, 1 when already at level 3 or more, and -1 when an
     * earlier attempt is in progress or has failed. It returns 2 when GInit completed, -3 when
     * loading or GInit failed or on an exception, and -2 when the host refuses native loading.
     */
    public int LoadLib()
    {
        int stage = 0;
        
        try { stage = 1;
        
        if (PhoneEngine.libMode == 0) { setInitLevel(2); return -11; } 

        if (initLevel >= 3) return 1;

        if (initLevel > 0) return -1;

        // Marked before taking the lock, so isInitAllowed already sees a load in progress and can
        // time it out after 10 s.
        loadStartTime = PhoneEngine.nowMillis();
        
        setInitLevel(1);
        
        if (host.lock == null) host.lock = new Object();
        
        // Shares host.lock with MediaenchDestroy, so loading and global destroy never overlap.
        synchronized(host.lock)
        {
        if (host.canLoadNative())
        {
            stage = 3;
            
            String libname = "mediaench";

            // On 64-bit JVMs a separately named library is loaded.
            if (PhoneEngine.is64Bit()) libname = "mediaench2x64";

            int res = 0;

            // With a web native URL, web loading is tried first and the system path second;
            // otherwise the order is system, local paths, then web. The res values 10 to 14 record
            // which path succeeded, and only their being positive is used below.
            if (PhoneEngine.isWebUrl(host.nativeUrl))
            { 
                stage = 4;

                if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from web " + host.nativeUrl);

                if (loadFromWeb(libname))
                {
                    res = 11; 
                } else
                {
                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from web failed. load from local...");
                    if (loadFromSystem(libname))
                    { 
                        res = 10;
                    } else
                    {
                        if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from local failed"); 
                        setInitLevel(2);
                    }
                }
            } else 
            { 
                stage = 5;

                if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from system " + libname);

                if (loadFromSystem(libname)) { res = 14; if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from system finished"); } else
                {
                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from system failed. load from local path...");
                    if (loadFromLocal(libname)) { res = 13; } else
                    { 
                        if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from local failed. load from web...");
                        if (loadFromWeb(libname)) { res = 12; } else
                        {
                            if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench and aec load from web failed");
                            setInitLevel(2);
                        } 
                    }
                }
            }

            stage = 6;
            
            if (res > 0)
            {
                try
                {
                    stage = 7;

                    // GInit's return value is ignored; level 3 is set once it returns without
                    // throwing.
                    GInit(0,host.logThreshold);
                    setInitLevel(3);

                    stage = 8;

                    // Later instances reuse gversion and skip the native call.
                    if (gversion > 0) { version = gversion; } else { version = GetVersion(0); gversion = version; } 

                    // Only version 2 or higher reaches level 4, which most wrappers require; a
                    // lower version leaves only the speex calls usable.
                    if (version >= 2)
                    {
                        stage = 9;

                        setInitLevel(4);

                        if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench vx found " + PhoneEngine.formatInt(version));
                    
                        // Works at this point because level 4 was set just above.
                        if (version >= 8) { stage = 999; SetLoglevel(); }

                        // Runs once per process, whichever instance loads first; level 5 is set
                        // only when version is 5 or more.
                        if (!initTasksDone)
                        { initTasksDone = true;

                            stage = 97;
                    
                            if (!host.isCommUsed()) { stage = 98; DisableCommDevice(0); }
                    
                            if (version >= 5) { stage = 99; CheckUPNP(); setInitLevel(5); }
                        }
                    }
                } catch (Throwable t) { host.logWarning(3,"mediaench.initlib " + PhoneEngine.formatInt(stage),t); }
            } else 
            {
                // Records reason 6 only when no reason is stored yet, and persists it; nativeFails
                // 0 then makes isAudioAllowed return false.
                if (host.nativeOffReason == 0) { host.nativeOffReason = 6; host.saveSetting("usenativeaudioturnedoffat", host.nativeOffReason); }

                host.nativeFails = 0;
            }
            
            // Level 3 or more means GInit completed even if the later steps threw.
            if (initLevel > 2) return 2; 
            
            return -3;
        } else
        {
            stage = 2;
            
            setInitLevel(2);

            // Reason 5 marks that the host refused native loading; again only the first reason is
            // kept.
            if (host.nativeOffReason == 0) { host.nativeOffReason = 5; host.saveSetting("usenativeaudioturnedoffat", host.nativeOffReason); }

            host.nativeFails = 0;
        } 
        }

        // Reached only through the branch where the host refused native loading.
        return -2;
        } catch (Throwable t) { host.logError(3,"mediaench.loadlib " + PhoneEngine.formatInt(stage),t); setInitLevel(2); if (host.nativeOffReason == 0) { host.nativeOffReason = 7; host.saveSetting("usenativeaudioturnedoffat", host.nativeOffReason); } host.nativeFails = 0; return -3; }

    }
    
    /**
     * Loads from the cache directory if possible, otherwise downloads into it. Example with no
     * libSuffix and extension dll: "mediaench" gives libnameext "mediaench.dll", no "64", so the
     * alternate name is "mediaenchx32.dll". With cacheVersion 3 and instanceId 0 the versioned
     * name is "mediaenchx3230.dll".
     */
    private boolean loadFromWeb(final String libname) 
    {
        int stage_ = 0;
        
        String libnameext = "",altlibnameext = "";
        String cacheFilePrefix = "";
        String url = "";
        
        try 
        { 
            if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web starting...");
            
            stage_ = 1;
            
            String namenobit = libname;
            if (host.libSuffix.length() > 0) libnameext = namenobit + "." + host.libSuffix; else libnameext = namenobit + "." + host.libExtension();
            // "64" is searched after index 0; when absent, an x32 name is used for the alternate
            // file and the versioned cache name.
            if (libnameext.indexOf("64") <= 0) altlibnameext = namenobit + "x32." + host.libExtension(); else altlibnameext = namenobit + "." + host.libExtension();
            
            String tmpDirVal = host.tmpDirOverride;
            if (tmpDirVal.length() <= 0) tmpDirVal = host.getCacheDir();

            tmpDirVal = host.normalizeDir(tmpDirVal);

            cacheFilePrefix = tmpDirVal;

            String cacheFileName = namenobit;
            if (libnameext.indexOf("64") <= 0) cacheFileName += "x32";
            cacheFileName += PhoneEngine.formatInt(host.cacheVersion) + PhoneEngine.formatInt(instanceId) + "." + host.libExtension();

                if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web checking file cache1 " + cacheFilePrefix + cacheFileName);

                // First choice: the versioned cache file, if it exists and is not empty.
                if (host.fileExists(cacheFilePrefix + cacheFileName) && !host.isEmptyFile(cacheFilePrefix + cacheFileName)) try { logMessage(5,"EVENT,mediaench load from web load from file cache1 " + cacheFilePrefix + cacheFileName); System.load(cacheFilePrefix + cacheFileName); logMessage(5,"EVENT,mediaench loaded1 from " + cacheFilePrefix + cacheFileName); return true; } catch (Throwable t3) { host.logThrown(3,"loadlib0 from " + cacheFilePrefix + cacheFileName,t3); }

                if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web checking file cache2 " + cacheFilePrefix + altlibnameext);

                // Next: the alternate file is copied to the versioned name and the copy is loaded;
                // if copying or loading fails, the alternate file itself is loaded.
                if (host.fileExists(cacheFilePrefix + altlibnameext) && !host.isEmptyFile(cacheFilePrefix + altlibnameext))
                {
                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web copy file cache2 " + cacheFilePrefix + altlibnameext);
                    if (host.copyFile(cacheFilePrefix + altlibnameext,cacheFilePrefix + cacheFileName)) try { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web load file cache2 " + cacheFilePrefix + altlibnameext); System.load(cacheFilePrefix + cacheFileName); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded2 from " + cacheFilePrefix + cacheFileName); return true; } catch (Throwable t2) { host.logThrown(3,"loadlib1 from " + cacheFilePrefix + cacheFileName,t2); }
                    try { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web load file cache3 " + cacheFilePrefix + altlibnameext); System.load(cacheFilePrefix + altlibnameext); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded3 from " + cacheFilePrefix + altlibnameext); return true; } catch (Throwable t2) { host.logThrown(3,"loadlib2 from " + cacheFilePrefix + altlibnameext,t2); }
                }
            
            // Checked before any network work, so a destroy that is in progress skips the
            // download.
            if (stopRequested) 
            {
                return false;
            }
            
            stage_ = 2;
            
            if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web 3");

            {
                stage_ = 510;
                
                url = host.getCodeBase(false);
            
                if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web4  " + url + " (" + libnameext + ")");
                
                // A code base that is short, file-based or has a drive letter is replaced by
                // baseUrl with a slash.
                if (url.length() < 3 || url.indexOf("file") == 0 || url.charAt(1) == ':') url = host.baseUrl + "/";
            
                // Adds a trailing separator, a backslash only when the URL has no '/' but has a
                // '\' after index 0.
                if (url.length() > 0 && url.charAt(url.length() - 1) != '/') { if (url.indexOf('/') < 0 && url.indexOf('\\') > 0) url = url + '\\'; else url = url + '/'; }
            
                url = url + libnameext;
            
                stage_ = 511;
            
                if (url.indexOf("https") == 0 || url.indexOf("HTTPS") == 0) host.allowHttps();
            
                {
                    URL urluse = host.makeUrl(url,0);
                    URLConnection conn = null;
                    InputStream is = null;
                
                    // A null from makeUrl leaves conn and is null, which leads to the fallback or
                    // to the failure below.
                    if (urluse != null) { conn = urluse.openConnection(); stage_ = 512; }
            
                    if (conn != null)
                    {
                        conn.setAllowUserInteraction(false);
                        // Limits the wait to 6 s for connecting and 14 s between reads.
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(14000);

                        stage_ = 513;
                        
                        if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web5 " + url);

                        try
                        {
                            stage_ = 514;
            
                            is = conn.getInputStream();
                        } catch (Throwable t1) { host.logThrown(3,"loadlib from d " + url,t1); }
                    }
            
                stage_ = 515;
                
                // Retries against baseUrl only when the first attempt gave no stream, alternate
                // URLs are configured, no stop is pending and the first URL did not already
                // contain baseUrl. Errors here reach the outer catch and return false.
                if (is == null && host.altUrlCount > 0 && !stopRequested && !url.contains(host.baseUrl))
                { 
                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web61");
                    
                    stage_ = 516;
                    
                    url = host.baseUrl;

                    url = url + "/" + libnameext;

                    if (url.indexOf("https") == 0 || url.indexOf("HTTPS") == 0) host.allowHttps();

                    URL url2 = new URL(url);

                    stage_ = 517;
                    URLConnection conn2a = url2.openConnection();
                    conn2a.setConnectTimeout(6000);
                    conn2a.setReadTimeout(14000);
                    stage_ = 518;
                    is = conn2a.getInputStream();
                }
                
                stage_ = 519;
                
                if (is == null)
                {
                    if (host.logLevel >= 3) logMessage(3,"WARNING,cannot download " + url);

                    return false;
                } else
                {
                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench download from " + url);
                        
                    stage_ = 520;
                    
                    InputStream r = new DataInputStream(new BufferedInputStream(is));

                    if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web62");

                    stage_ = 3;
                    // The download is written under the alternate name; the versioned copy is made
                    // afterwards.
                    File localFile = new File(cacheFilePrefix + altlibnameext);
                        
                    OutputStream os = null;
                    boolean complete = false;
                    try
                    {
                    stage_ = 4;
                    os = new FileOutputStream(localFile);

                    stage_ = 5;
                    // Copies in 1024-byte chunks until read returns 0 or less, -1 marking end of
                    // stream.
                    byte[] data = new byte[1024]; int dataRead = 0; while ((dataRead = r.read(data)) > 0) os.write(data, 0, dataRead);
                    complete = true;
                    } finally
                    {
                    try { r.close(); is.close(); } catch (Throwable t3) {  }
                    try { if (os != null) os.close(); } catch (Throwable t3) {  }
                    // A download cut short by an exception is deleted, so later cache checks do
                    // not load a truncated file.
                    if (!complete && os != null) localFile.delete();
                    }
                }
                }
            }
            
            stage_ = 7; 
        
            if (host.logLevel >= 5) logMessage(5, "EVENT,mediaench load from web7 from " + cacheFilePrefix + altlibnameext + " to " + cacheFilePrefix + cacheFileName);
            // Same copy-then-load order as the cache path, falling back to the downloaded file
            // itself.
            if (host.copyFile(cacheFilePrefix + altlibnameext,cacheFilePrefix + cacheFileName)) try { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web8"); System.load(cacheFilePrefix + cacheFileName); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded5 from " + cacheFilePrefix + cacheFileName); return true; } catch (Throwable t2) { host.logThrown(3,"loadlib5 from " + cacheFilePrefix + cacheFileName,t2); }
            try { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web9"); System.load(cacheFilePrefix + altlibnameext); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench loaded6 from " + cacheFilePrefix + altlibnameext); return true; } catch (Throwable t2) { host.logThrown(3,"loadlib6 from " + cacheFilePrefix + altlibnameext,t2); }
            
            if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench load from web ready");
            
            return false;
        } catch (Throwable t) { if (host.logThreshold > 3) host.logWarning(3,"loadlib from e " + cacheFilePrefix + " (" + PhoneEngine.formatInt(stage_) + ") " + url,t); return false; }
     }

    /**
     * Registers the thread and runs LoadLib once, logging the outcome. It then holds the thread
     * and sleeps in 100 ms steps until stopRequested; a Throwable escaping both inner blocks ends
     * in a fatal report.
     */
    @Override
    public void run() 
    { try {
        try { host.registerThread("mediaench"); host.initThread("mediaench1"); if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench thread start"); int res = LoadLib(); if (res > 0) { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench thread stop with succ " + PhoneEngine.formatInt(version)); } else { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench thread stop with fail " + PhoneEngine.formatInt(res)); } } catch (Throwable t) { host.logError(3,"mediaench.run",t); }
        
        try
        {
            host.holdThread("mediaench122"); 
            while (!stopRequested) sleep(100);
        } catch (Throwable t) { }
    } catch (Throwable t) { PhoneEngine.fatal("FATALCATCH: gf45t44"); } }
    
    /**
     * Sets the stop flag, then under host.lock drops this instance to level 1 so its wrappers
     * refuse further calls; ginitok keeps its value because setInitLevel only raises it. The
     * native global destroy runs only when ginitok is 3 or more and destroyRef is 0 or less.
     * Errors are swallowed.
     */
    public void MediaenchDestroy()
    {
        try { stopRequested = true;

        if (host.lock == null) host.lock = new Object();
        
        synchronized(host.lock)
        {
            setInitLevel(1);
            
            if (ginitok >= 3 && PhoneEngine.destroyRef <= 0)
            { if (host.logLevel >= 5) logMessage(5,"EVENT,mediaench global destroy " + PhoneEngine.formatStage(PhoneEngine.destroyRef)); GDestroy(0); }
        }
    } catch (Throwable __t) { } }
}
