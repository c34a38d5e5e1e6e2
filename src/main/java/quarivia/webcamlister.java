/*
 * Lists the webcam devices through a native method on a background thread and stores their names
 * in the engine's webcamNames list. run calls loadNative, which loads the library by system name
 * or, when the engine's webLoadUrl calls for web loading, through loadFromWeb, which tries
 * numbered and plain copies in the cache directory before downloading one. getdevices is called
 * only after a load succeeds, and all of this runs while holding engine.lock. Any failure sets
 * engine.initFailed, which makes later calls of run and loadNative skip loading. The thread makes
 * one pass, then calls Destroy and ends.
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
import java.util.LinkedList;

public class webcamlister extends Thread
{
    private PhoneEngine engine = null;
    /**
     * Progress marker: 1 after construction, 2 once run starts, 3 after the library loads, 4 after
     * the device list is stored, -1 when loading fails, 5 after Destroy. run treats any value
     * other than 4 after its work as a failure.
     */
    private int stage = 0;
    /**
     * Becomes true through Destroy, which run calls when its pass ends; it is public, so code
     * holding this object can poll it to see that the pass is over.
     */
    public boolean terminated = false;

    public webcamlister(PhoneEngine thisem)
    {
        engine = thisem;
        stage = 1;
    }
    
    /**
     * Bound only once loadNative has loaded the library; calling it earlier throws
     * UnsatisfiedLinkError. run passes its result as the length to bytesToString, so a positive
     * value is taken as the number of valid bytes in out. A result of 0 produces the NoWebcamFound
     * placeholder, and a negative value leaves webcamNames untouched.
     */
    public static native int getdevices(byte out[]);

    public void run()
    {
        try
        {
            try
            {
                try
                {
                    stage = 2;
                    engine.setThreadName("webcamlister");
                    engine.log(5, "EVENT,webcam thread started");

                    // A failure recorded earlier by any engine user skips enumeration; stage then
                    // stays 2, so initFailed is set again after the try.
                    if (engine.initFailed)
                    {
                        engine.log(5, "WARNING,skip webcam because init failed before");
                    }
                    else
                    {
                        // A zero startTime is filled with the current time while enumeration runs;
                        // after the locked block it is set back to 0 unless it holds the value 1.
                        if (engine.startTime == 0L)
                            engine.startTime = PhoneEngine.nowMillis();

                        // Creates the shared lock on first use so the synchronized block always
                        // has an object; other code synchronizing on engine.lock cannot run during
                        // the load and enumeration.
                        if (engine.lock == null)
                            engine.lock = new Object();
                            
                        synchronized (engine.lock)
                        {
                            if (loadNative())
                            {
                                stage = 3;
                                // Fixed 4500-byte buffer handed to the native side; only the first
                                // rlen bytes are read back.
                                byte rh[] = new byte[4500];
                                int rlen = getdevices(rh);
                                engine.log(5, "EVENT,webcam count found " + PhoneEngine.intToString(rlen), false);

                                // Zero devices still yields a one-entry list holding the
                                // placeholder name, so readers of webcamNames see a non-empty
                                // list.
                                if (rlen == 0)
                                {
                                    if (engine.webcamNames == null)
                                        engine.webcamNames = new LinkedList<String>();

                                    // Clearing first keeps a repeated run from appending to the
                                    // previous result.
                                    engine.webcamNames.clear();
                                    engine.webcamNames.add("NoWebcamFound");
                                }
                                else if (rlen > 0)
                                {
                                    if (engine.webcamNames == null)
                                        engine.webcamNames = new LinkedList<String>();
                                        
                                    engine.webcamNames.clear();
                                    
                                    String rval = PhoneEngine.bytesToString(rh, rlen);
                                    
                                    // device names come as line separated text
                                    String tmp9 = "";
                                    // Splits on CR and LF: for the text "Cam A\r\nCam B\n" the CR
                                    // ends "Cam A", the LF finds an empty buffer and adds nothing,
                                    // and the last LF ends "Cam B". Characters after the final
                                    // line break are not added.
                                    for (int wi = 0; wi < rval.length(); wi++)
                                    {
                                        if (rval.charAt(wi) == '\r' || rval.charAt(wi) == '\n')
                                        {
                                            if (tmp9.length() > 0)
                                            {
                                                // Trimming happens only when a name is complete, so
                                                // a line made only of spaces is still added, as an
                                                // empty string.
                                                tmp9 = tmp9.trim();
                                                engine.log(5, "EVENT,webcam name " + tmp9, false);
                                                engine.webcamNames.add(tmp9);
                                                tmp9 = "";
                                            }
                                        }
                                        else
                                        {
                                            tmp9 += rval.charAt(wi);
                                        }
                                    }
                                }

                                // Reached whether or not any names were found, including for a
                                // negative count.
                                stage = 4;
                            }
                            else
                            {
                                // The library did not load, so getdevices is not called because
                                // its native code is not bound.
                                stage = -1;
                            }
                        }

                        // Undoes the startTime set before the lock, leaving the value 1 in place.
                        if (engine.startTime != 0L && engine.startTime != 1L)
                            engine.startTime = 0L;
                    }
                }
                catch (Throwable e)
                {
                    // Any exception in the enumeration, including an UnsatisfiedLinkError from
                    // getdevices, marks init as failed for the whole engine.
                    engine.initFailed = true;
                    engine.log(3, "webcam.runinner", e);
                }

                // Covers the cases that raised no exception: initFailed was already set (stage 2)
                // or the library did not load (stage -1).
                if (stage != 4)
                {
                    engine.initFailed = true;
                } 

                engine.log(5, "EVENT,webcam thread init finished");

                try
                {
                    // A failure to change priority is ignored; nothing later depends on it.
                    setPriority(MIN_PRIORITY);
                }
                catch (Throwable e) {}

                engine.log(5, "EVENT,webcam thread autoterminated");

                // Destroy sets stage 5 and terminated; run then continues to the terminated
                // message below.
                Destroy();
                terminated = true;

                while (terminated == false)
                {
                    PhoneEngine.sleep(1000L);
                }
            }
            catch (Throwable e)
            {
                engine.initFailed = true;
                engine.log(3, "webcam.run", e);
            }
     
            // Runs after a normal pass and after the catch above, so termination is logged and
            // flagged in both cases; on the normal path Destroy runs a second time.
            try
            { 
                engine.log(5, "EVENT,webcam thread terminated");
                Destroy();
                terminated = true;
            }
            catch (Throwable e) {}
        }
        catch (Throwable e)
        {
            // Last resort when even logging fails; the fixed text goes to the engine's fatal
            // handler.
            PhoneEngine.fatal("FATALCATCH: h5vg3e4rcwrfq");
        }
    }

    /**
     * Only logs and sets flags; it does not interrupt or stop the thread. An error while logging
     * is caught and logged again.
     */
    public void Destroy()
    {
        try
        {
            engine.log(5, "EVENT,webcam destroy");
            stage = 5; 
            terminated = true;
        }
        catch (Throwable e)
        {
            engine.log(5, "webcam.Destroy", e);
        } 
    } 

    /**
     * Tries, in order: load the numbered cache copy; copy the plain cached library to the numbered
     * name and load that, else load the plain file; download from the mirror or base URL into the
     * plain cache file, then the same copy-then-load fallback. Returns true at the first
     * successful System.load. The local stage shadows the field and only labels the failure log
     * entry.
     */
    private boolean loadFromWeb(String libname1)
    {
        int stage = 0;
        String cacheD = "";

        try
        {
            engine.log(5, "EVENT,webcam load from web starting...");
            stage = 1;

            String libname = libname1;
            String dllf2 = libname + "." + engine.getLibSuffix();
            String dllf3 = libname + "." + engine.getLibSuffixAlt();
            cacheD = engine.getCacheDir();

            cacheD = engine.normalizeDir(cacheD);

            // The engine-wide counter cycles through 1 to 8: a value of 8 becomes 9 and wraps to
            // 1. With index 3 the numbered name is "webcamenum3." plus the alternate suffix, so
            // successive calls use different copies of the library file.
            engine.cacheIndex++;
            if (engine.cacheIndex > 8) engine.cacheIndex = 1;
            
            String loadfila = null;
            loadfila = libname + PhoneEngine.intToString(engine.cacheIndex) + "." + engine.getLibSuffixAlt();

            engine.log(5, "EVENT,webcam load from web checking file cache1 " + cacheD + loadfila);
            // A missing or locked numbered copy falls through to the plain cached file.
            if (engine.fileExists(cacheD + loadfila) && !engine.isLocked(cacheD + loadfila))
            {
                try
                {
                    engine.log(5, "EVENT,webcam load from web load from file cache1 " + cacheD + loadfila);
                    System.load(cacheD + loadfila);
                    engine.log(5, "EVENT,webcam loaded1 from " + cacheD + loadfila);

                    return true;
                }
                catch (Throwable e)
                {
                    engine.logError(3, "webcamloadlib0 from " + cacheD + loadfila, e);
                }
            }

            engine.log(5, "EVENT,webcam load from web checking file cache2 " + cacheD + dllf3);
            if (engine.fileExists(cacheD + dllf3) && !engine.isLocked(cacheD + dllf3))
            {
                engine.log(5, "EVENT,webcam load from web copy file cache2 " + cacheD + dllf3);
                // The numbered copy is loaded when copying succeeds; if copying or that load
                // fails, the plain cached file itself is loaded.
                boolean cok = engine.copyFile(cacheD + dllf3, cacheD + loadfila);

                if (cok)
                {
                    try
                    {
                        engine.log(5, "EVENT,webcam load from web load file cache2 " + cacheD + dllf3);
                        System.load(cacheD + loadfila);
                        engine.log(5, "EVENT,webcam loaded2 from " + cacheD + loadfila);

                        return true;
                    }
                    catch (Throwable e)
                    {
                        engine.logError(3, "loadlib1 from " + cacheD + loadfila, e);
                    }
                }

                try
                {
                    engine.log(5, "EVENT,webcam load from web load file cache3 " + cacheD + dllf3);
                    System.load(cacheD + dllf3);
                    engine.log(5, "EVENT,webcam loaded3 from " + cacheD + dllf3);

                    return true;
                }
                catch (Throwable e)
                {
                    engine.logError(3, "loadlib2 from " + cacheD + dllf3, e);
                }
            }

            stage = 2;
            engine.log(5, "EVENT,webcam load from web 3");
            URL url;
            stage = 510;
            String mirrorT = (engine.getMirror(false));
            engine.log(5, "EVENT,webcam load from web4  " + mirrorT);

            // A mirror shorter than 3 characters, starting with "file", or with ':' as its second
            // character (such as "C:/lib") is replaced by the engine's baseUrl; the length test
            // runs first, so charAt(1) stays in range.
            if (mirrorT.length() < 3 || mirrorT.indexOf("file") == 0 || mirrorT.charAt(1) == (':'))
            {
                mirrorT = engine.baseUrl + "/";
            }

            // Adds a missing trailing slash so the file name appends cleanly, e.g. "a/b" becomes
            // "a/b/".
            if (mirrorT.length() > 0 && mirrorT.charAt(mirrorT.length() - 1) != '/')
                mirrorT = mirrorT + "/";

            // Downloads the file with the primary suffix but saves it under the alternate suffix
            // name.
            String webrealurl = mirrorT + dllf2;
            stage = 511;
            url = engine.createUrl(webrealurl, 0);
            URLConnection con = url.openConnection();
            stage = 512;
            // Waits at most 6 s to connect and 14 s for each read.
            con.setConnectTimeout(6000);
            con.setReadTimeout(14000);
            stage = 513;
            InputStream input = null;
            engine.log(5, "EVENT,webcam load from web5");
            try
            {
                stage = 514;
                // A failure to open the stream is only logged, leaving input null for the retry
                // below.
                input = con.getInputStream();
            }
            catch (Throwable e)
            {
                engine.logWarn(3, "loadlib from " + webrealurl, e);
            }

            stage = 515;
            // Retries once from baseUrl when the mirror gave no stream, unless the URL contains a
            // particular download host after its first character. An exception in the retry is not
            // caught here and reaches the outer handler, which returns false.
            if (input == null && webrealurl.indexOf("vendor-downloads.example") <= 0)
            {
                engine.log(5, "EVENT,webcam load from web6");
                stage = 516;
                mirrorT = engine.baseUrl;
                webrealurl = mirrorT + "/" + dllf2;
                url = engine.createUrl(webrealurl, 0);
                stage = 517;
                con = url.openConnection();
                con.setConnectTimeout(6000);
                con.setReadTimeout(14000);
                stage = 518;
                input = con.getInputStream();
            }
            
            stage = 519;
            if (input == null)
            {
                engine.log(3, "WARNING,webcam cannot download " + webrealurl);
                return false;
            }
            else
            {
                engine.log(5, "EVENT,webcam download from " + webrealurl);
                stage = 520; 
                DataInputStream dis = new DataInputStream(new BufferedInputStream(input));
                engine.log(5, "EVENT,webcam load from web6");
                File fil2;
                fil2 = null;
                OutputStream fos = null;
                stage = 3;

                // Overwrites the plain cached library with the download.
                fil2 = new File(cacheD + dllf3);
                stage = 4;

                try
                {
                fos = new FileOutputStream(fil2);
                stage = 5;
                byte[] buffer = new byte[1024];
                int bytesRead;

                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((bytesRead = dis.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, bytesRead);
                }
 
                }
                finally
                {
                    // Each close has its own try, so a failure closing the input still lets the
                    // file output be closed.
                    try
                    {
                        stage = 6;
                        dis.close();

                        input.close();
                    }
                    catch (Throwable e) {}

                    try
                    {
                        stage = 66;
                        if (fos != null) fos.close();
                    }
                    catch (Throwable e) {}
                }

                stage = 7;
                engine.log(5, "EVENT,webcam load from web7 from " + cacheD + dllf3 + " to " + cacheD + loadfila);

                // Same numbered-copy-then-plain-file fallback as for an already cached library.
                boolean cok = engine.copyFile(cacheD + dllf3, cacheD + loadfila);

                if (cok)
                {
                    try
                    {
                        engine.log(5, "EVENT,webcam load from web8");
                        System.load(cacheD + loadfila);
                        engine.log(5, "EVENT,webcam loaded5 from " + cacheD + loadfila);

                        return true;
                    }
                    catch (Throwable e)
                    {
                        engine.logWarn(3, "loadlib5 from " + cacheD + loadfila, e);
                    }
                }

                try
                {
                    engine.log(5, "EVENT,webcam load from web9");
                    System.load(cacheD + dllf3);
                    engine.log(5, "EVENT,webcam loaded6 from " + cacheD + dllf3);

                    return true;
                }
                catch (Throwable e)
                {
                    engine.logWarn(3, "webcamloadlib6 from " + cacheD + dllf3, e);
                }

                engine.log(5, "EVENT,webcam load from web ready");
            }			
        }
        catch (Throwable e)
        {
            // Errors are logged only at log levels above 3, with the local stage number showing
            // how far the download got.
            if (engine.logLevel > 3)
                engine.log(3, "loadlib from " + cacheD + " (" + PhoneEngine.intToString(stage) + ")", e);
        }

        return false;
    }

    /**
     * Returns false at once if init already failed. Otherwise it loads the library by web or by
     * system name and rejects any load that took over 10 seconds: a load finishing after 12000 ms
     * returns false, so run sets stage -1 even though the library is loaded.
     */
    private boolean loadNative()
    {
        int stage = 0;
        
        try
        {
            engine.log(5, "EVENT,webcam instance initx");
            stage = 1;

            if (engine.initFailed)
                return false;

            String libname = "webcamenum";

            stage = 2; 
            long tt1a = PhoneEngine.nowMillis();

            if (PhoneEngine.isWebLoad(engine.webLoadUrl))
            {
                engine.log(5, "EVENT,webcam load from web " + engine.webLoadUrl);

                if (loadFromWeb(libname) == false)
                {
                    engine.log(5, "EVENT,webcam  load from web failed");
                    return false;
                }
            }
            else
            {
                engine.log(5, "EVENT,webcam load from system " + libname + "");
                // Throws UnsatisfiedLinkError when the library is not on the library path; the
                // catch below turns that into false.
                System.loadLibrary(libname);
                engine.log(5, "EVENT,webcam load from system finished");
            }

            if (PhoneEngine.nowMillis() - tt1a > 10000)
            {
                stage = 3456;
                engine.log(5, "WARNING,webcam download took too much time to complete " + PhoneEngine.formatDuration(PhoneEngine.nowMillis() - tt1a));
                return false;
            }

            stage = 3;
            engine.log(5, "EVENT,webcam load ready");
            return true;
        }
        catch (Throwable e)
        {
            // Logged only above level 3, with the local stage number.
            if (engine.logLevel > 3) engine.log(3, "webcam Load " + PhoneEngine.intToString(stage), e);
        }

        return false;
    }
}
