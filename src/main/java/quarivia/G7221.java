/*
 * Finds, links and initialises the native g7221 library, then exposes its static native entry
 * points for encoding and decoding. init drives the work. It calls loadNative, which tries the JVM
 * library path, local directories (loadLocalFile) and an HTTP download into a temp or cache
 * directory (loadFromWeb). Whether phone.nativeLibUrl has a value decides the order. init then
 * calls GInit and GetVersion. The static loadState records the outcome for every instance, so a
 * failed load is not retried, and destroy resets it so a later init can load again. Logging, file,
 * URL and path helpers all come from the shared PhoneEngine.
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

public class G7221
{
    /**
     * Shared load outcome: 0 not loaded, 1 loaded and initialised, 3 platform unsupported, 4
     * library not found or not linked, 5 GInit returned a negative value. Any value of 2 or more
     * makes init return false at once, without retrying.
     */
    public static int loadState = 0;
    private PhoneEngine phone = null;

    public G7221(PhoneEngine phone)
    {
        this.phone = phone;
    }

    /**
     * Drops the message unless its level is 1 or lower or within phone.logLevel. Levels 0 and 1
     * are logged untagged while logLevel is 5 or less; everything else gets the [G7221] suffix.
     * Example: level 5 with logLevel 6 is logged as msg [G7221].
     */
    private void log(int level, String msg)
    {
        if (phone != null && (level <= 1 || level <= phone.logLevel)) {
            if (level < 2 && phone.logLevel <= 5) {
                phone.putLog(level,msg,false);
            }else{
                phone.putLog(level,msg+" [G7221]",false);
            }
        }
    }

    /**
     * Returns true only when the library is linked and GInit succeeded, either in this call or in
     * an earlier one. Any throwable goes to handleException and leaves the result false.
     */
    public final synchronized boolean init()
    {
        boolean result = false;
        try {
            if (loadState >= 2) return false;
            if (loadState <= 0) {
                if (!PhoneEngine.isNativeSupported())
                {
                    loadState = 3;
                    phone.log(2, "ERROR,G7221 init failed because not supported on this platform");
                    return false;
                }
                // loadNative returns a positive code naming the source that worked, and zero or
                // less on failure; that code goes into the log message.
                int lb = loadNative();
                if (lb <= 0) {
                    loadState = 4;
                    phone.log(2, "ERROR,G7221 load failed a " + PhoneEngine.intToStr(lb));
                    return false;
                }
                // GInit receives the current log level; a negative return marks the load as failed
                // for good (loadState 5).
                int ini = GInit(phone.logLevel);
                if (ini < 0) {
                    loadState = 5;
                    phone.log(2, "ERROR,G7221 init failed b");
                    return false;
                }
                int dd = GetVersion();
                phone.log(3, "EVENT,G7221 init ok v." + PhoneEngine.intToStr(dd));
                loadState = 1;
            }
            // Reached both after a fresh load and when loadState was already 1.
            result = loadState == 1;
        }catch(Throwable e) {
            phone.handleException(3, "G7221", e);
        }
        return result;
    }

    /**
     * loadState is cleared before GDestroy, so even a failing or throwing native call leaves the
     * next init free to load again. The result is true only when GDestroy returns a positive
     * value.
     */
    public final synchronized boolean destroy()
    {
        boolean result = false;
        try {
            if (loadState != 1) return false;
            loadState = 0;
            int dd = GDestroy();
            if (dd <= 0) return false;
            result = true;
        }catch(Throwable e){
        }
        return result;
    }

    /**
     * Links by bare library name through the JVM library search path. A failure is traced only
     * when logLevel is above 3 and is reported as false.
     */
    private boolean loadLibrary(String libName)
    {
        boolean result = false;
        try {
            System.loadLibrary(libName);
            result = true;
        }catch(Throwable e) {
            if (phone.logLevel > 3) phone.traceException(3, "loadlib g7221 from local m", e);
        }
        return result;
    }

    /**
     * Tries System.load on explicit paths and stops at the first success. The order is the base
     * URL directory, its native subdirectory, the cache directory, user.dir, and finally the bare
     * file name. Each failed load is swallowed so the next location is tried.
     */
    private boolean loadLocalFile(String libName)
    {
        boolean result = false;
        try {
            String bu = phone.getBaseUrl(false);
            // A base of one character or none counts as absent, which also keeps the charAt(1)
            // check below in range.
            if (bu.length() <= 1) bu="";
            else {
                if (bu.indexOf("file:") == 0) { // localpath
                    bu = bu.substring(6);
                    for(int kk = 0; kk < 6; kk++)
                    {
                        if (bu.length() <= 0) break;
                        if (bu.charAt(0) == '/' || bu.charAt(0) == '\\') bu = bu.substring(1); else break;
                    }
                }else{
                    // http bases are cleared because they are not file paths. Other bases are kept
                    // only when they have a drive letter such as C: or native support is off.
                    if (bu.indexOf("http") == 0 ||
                        (bu.charAt(1) != ':' &&
                        PhoneEngine.isNativeSupported())) bu = "";
                }
            }
            if (bu.length() > 0) {
                // Forward slashes become the platform separator before the library name is
                // appended.
                String bup = phone.replaceText(bu,"/", phone.fileSeparator, true);
                if (phone.traceLevel >= 5) log(5,"EVENT,checking exact file path "+bup);
                String fp = bup + (libName) + "." + phone.getLibExtension();
                if (phone.fileExists(fp)) {
                    try {
                        System.load(fp);
                        result = true;
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded from file b5 "+libName);
                        return true;
                    }catch(Throwable e) {
                    }
                }
                // Second candidate under a native subdirectory of the same base.
                bup += "native" + phone.fileSeparator;
                fp = bup + (libName) + "." + phone.getLibExtension();
                if (phone.fileExists(fp)) {
                    try {
                        System.load(fp);
                        result = true;
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded from file b6 "+libName);
                        return true;
                    }catch(Throwable e) {
                    }
                }
            }
            //cacheDir
            String cacheDir = phone.getCacheDir();
            if (cacheDir.length() > 0) {
                String bup = phone.toDirPath(cacheDir);
                String fp = bup + (libName) + "." + phone.getLibExtension();
                if ((bup.length() > 0) && (phone.fileExists(fp))) {
                    if (phone.traceLevel >= 6) log(6,"EVENT,checking exact file path bb "+fp);
                    try {
                        System.load(fp);
                        result = true;
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded from file b7b "+fp);
                        return true;
                    }catch(Throwable e) {
                    }
                }
            }
            //userdir
            String userDir = PhoneEngine.getSystemProperty("user.dir");
            if (userDir.length() > 0) {
                String bup = phone.toDirPath(userDir);
                String fp = bup + (libName) + "." + phone.getLibExtension();
                if ((bup.length() > 0) && (phone.fileExists(fp))) {
                    if (phone.traceLevel >= 6) log(6,"EVENT,checking exact file path b "+fp);
                    try {
                        System.load(fp);
                        result = true;
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded from file b7 "+fp);
                        return true;
                    }catch(Throwable e) {
                    }
                }
            }
            if (phone.traceLevel >= 6) log(6,"EVENT,checking exact system file path b");
            try {
                // Last resort with only the file name; any failure is swallowed and the method
                // returns false.
                System.load(libName + "." + phone.getLibExtension());
                result = true;
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded from file b8 "+libName);
                return true;
            }catch(Throwable e) {
            }
        }catch(Throwable e) {
            if (phone.logLevel > 3) phone.traceException(3, "loadlib g7221 from local exact path m", e);
        }
        return result;
    }

    /**
     * Picks the library name by word size: g7221 on 32-bit runtimes, g7221x64 otherwise. Without
     * nativeLibUrl the order is system (14), local files (13), web (12), else -2. With it the
     * order is web (11), then system (10), else -1. An exception gives -6, and step in the message
     * shows how far it got.
     */
    private int loadNative()
    {
        int result = -9;
        int step = 0;
        try {
            step = 1;
            PhoneEngine.prepareNativeLoad();
            step = 3;
            String ldllib = "g7221";
            if (PhoneEngine.is32Bit() == false) ldllib = "g7221x64";
            if (PhoneEngine.hasValue(phone.nativeLibUrl) == false) {
                step = 5;
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from system "+ldllib);
                if (loadLibrary(ldllib) == false) {
                    if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from system failed. load from local path...");
                    if (loadLocalFile(ldllib) == false) {
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from local failed. load from web...");
                        if (loadFromWeb(ldllib) == false) {
                            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web failed");
                            result = -2;
                        }else{
                            result = 12;
                            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web finished");
                        }
                    }else{
                        result = 13;
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from localpath finished");
                    }
                }else{
                    result = 14;
                    if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from system finished");
                }
            }else{
                step = 4;
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web "+phone.nativeLibUrl);
                if (loadFromWeb(ldllib) == false) {
                    if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web failed. load from local...");
                    if (loadLibrary(ldllib) == false) {
                        if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from local failed");
                        result = -1;
                    }else{
                        result = 10;
                    }
                }else{
                    result = 11;
                }
            }
            step = 6;
            if (result > 0) return result;
        }catch(Throwable e) {
            phone.handleException(3,"G7221.loadlib " + PhoneEngine.intToStr(step),e);
            return -6;
        }
        if (result >= 0) result = -5;
        return result;
    }

    /**
     * Looks for an unexpired copy of the library in tempDir, or in the cache directory when
     * tempDir is empty. Failing that, it downloads the file from the base URL or from backupWebUrl
     * into that directory and loads it. The step value is reported with any unexpected exception
     * to show which stage failed.
     */
    private boolean loadFromWeb(String fileName)
    {
        boolean result = false;
        int step = 0;
        String tmpDir = "";
        String host = "";
        try {
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web starting...");
            step = 1;
            String fn = fileName + "." + phone.getLibExtension();
            tmpDir = phone.tempDir.length() > 0 ? phone.tempDir : phone.getCacheDir();
            tmpDir = phone.toDirPath(tmpDir);
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web checking file cache1 "+tmpDir+fn);
            // An expired or unloadable cached file falls through to a fresh download, which
            // overwrites it.
            if ((phone.fileExists(tmpDir + fn)) && (phone.isFileExpired(tmpDir + fn) == false)) {
                try {
                    log(5,"EVENT,G7221 load from web load from file cache1 "+tmpDir+fn);
                    System.load(tmpDir + fn);
                    log(5,"EVENT,G7221 loaded1 from "+tmpDir+fn);
                    return true;
                }catch(Throwable e) {
                    phone.traceException(3,"loadlib0 from "+tmpDir+fn,e);
                }
            }
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web checking file cache2 "+tmpDir+fn);
            if ((phone.fileExists(tmpDir + fn)) && (phone.isFileExpired(tmpDir + fn) == false)) {
                try {
                    if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web load file cache3 "+tmpDir+fn);
                    System.load(tmpDir + fn);
                    if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded3 from "+tmpDir+fn);
                    return true;
                }catch(Throwable e) {
                    phone.traceException(3,"loadlib2 from "+tmpDir+fn,e);
                }
            }
            step = 2;
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web 3");
            //webHost
            step = 510;
            host = phone.getBaseUrl(false);
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web4  "+host + " ("+fn+")");
            // A base that is short, uses the file scheme or starts with a drive letter cannot be
            // fetched over the network, so backupWebUrl is used instead.
            if ((host.length() < 3) ||
                (host.indexOf("file") == 0) ||
                (host.charAt(1) == ':')) {
                host = phone.backupWebUrl + "/";
            }
            if (host.length() > 0) {
                if (host.charAt(host.length() - 1) != '/') {
                    if ((host.indexOf('/') < 0) && (host.indexOf('\\') > 0)) host = host + "\\"; else host = host + "/";
                }
            }
            host = host + fn;
            step = 511;
            if ((host.indexOf("https") == 0) || (host.indexOf("HTTPS") == 0)) phone.prepareHttps();
            // createUrl may give null; uc then stays null and only the backup host can supply the
            // file.
            URL u = phone.createUrl(host,0);
            URLConnection uc = null;
            InputStream urlInStream = null;
            if (u != null) {
                uc = u.openConnection();
                step = 512;
            }
            if (uc != null) {
                uc.setAllowUserInteraction(false);
                //Creates an instance with 6 sec. connect timeout and 14 sec. read timeout
                uc.setConnectTimeout(6000);
                uc.setReadTimeout(14000);
                step = 513;
                if (phone.traceLevel >= 5) log(5, "EVENT,G7221 load from web5 "+host);
                try {
                    step = 514;
                    // A failure here is only traced, so the backup host below can still be tried.
                    urlInStream = uc.getInputStream();
                }catch(Throwable e) {
                    phone.traceException(3,"loadlib g7221 from d " + host,e);
                }
            }
            //check backupWeb
            step = 515;
            // The backup is tried once, and only when it was not already the source. Errors here
            // are not caught locally; they end in the outer catch, which returns false.
            if ((urlInStream == null) && (phone.useBackupWeb > 0) && (host.contains(phone.backupWebUrl) == false)) {
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web61");
                step = 516;
                host = phone.backupWebUrl;
                host += "/" + fn;
                if ((host.indexOf("https") == 0) || (host.indexOf("HTTPS") == 0)) phone.prepareHttps();
                URL ub = new URL(host);
                uc = null;
                step = 517;
                uc = ub.openConnection();
                uc.setConnectTimeout(6000);
                uc.setReadTimeout(14000);
                step = 518;
                urlInStream = uc.getInputStream();
            }
            step = 519;
            if (urlInStream == null) {
                if (phone.traceLevel >= 3) log(3, "WARNING,cannot download " + host);
                return false;
            }
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 download from " + host);
            step = 520;
            BufferedInputStream bi = new BufferedInputStream(urlInStream);
            DataInputStream dataInStream = new DataInputStream(bi);
            if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web62");
            step = 3;
            File f = new File(tmpDir + fn);
            step = 4;
            OutputStream ou = new FileOutputStream(f);
            step = 5;
            // Copies in 1 KB chunks until read returns -1 or 0. A failed read or write closes both
            // streams, deletes the partial file so a later cache check cannot load it, and
            // rethrows to the outer catch.
            byte[] bb = new byte[1024];
            int rr = 0;
            try {
                while((rr = dataInStream.read(bb)) > 0)
                {
                    ou.write(bb,0,rr);
                }
            } catch (Throwable e) {
                try { dataInStream.close(); } catch (Throwable e2) { }
                try { ou.close(); } catch (Throwable e2) { }
                f.delete();
                throw e;
            }
            // Close errors are ignored because the file content has already been written.
            try {
                step = 6;
                dataInStream.close();
                urlInStream.close();
                step = 66;
                ou.close();
            } catch (Throwable e) { }
            step = 7;
            try {
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web9 "+tmpDir+fn);
                // Loads the just-written file by its full path; on failure the file stays in place
                // and false is returned.
                System.load(tmpDir + fn);
                if (phone.traceLevel >= 5) log(5,"EVENT,G7221 loaded6 from "+tmpDir+fn);
                return true;
            }catch(Throwable e) {
                 phone.traceException(3,"loadlib6 g7221 from " + tmpDir+fn,e);
                 if (phone.traceLevel >= 5) log(5,"EVENT,G7221 load from web ready");
                 return false;
            }
        }catch(Throwable e) {
            if (phone.logLevel > 3) phone.reportException(3,"loadlib g7221 from e " + tmpDir + " ("+PhoneEngine.intToStr(step)+") " + host,e);
            return false;
        }
    }

    //native
    public native static int GInit(int debugLevel);
    public native static int GDestroy();
    public native static int GetVersion();
    /**
     * These methods throw UnsatisfiedLinkError until loadNative has linked the library, so callers
     * need init to have returned true first. G7221Encode, G7221Decode and G7221Destroy take a
     * g7221_id handle.
     */
    public native static int G7221Init(int frameSize, int sampleRate, int bitRate, int direction);
    public native static int G7221Destroy(int g7221_id);
    public native static int G7221Encode(int g7221_id, byte[] in_pcm_data, int pcm_size, byte[] out_stream);
    public native static int G7221Decode(int g7221_id, byte[] in_encoded_data, int encoded_size, byte[] out_pcm_data);
}
