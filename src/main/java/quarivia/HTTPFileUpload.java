/*
 * Uploads one local file to an HTTP or HTTPS endpoint as a multipart/form-data POST on its own
 * thread, then updates the session's pending-upload queue and may delete the local file. A
 * constructor stores the settings and adds the file to session.pendingQueue when queueing is on.
 * run then builds the target URL and remote name by token substitution and opens the connection,
 * retrying up to twice with a changed TLS version or a simplified path. It streams the file and
 * judges the result by response code and byte count. On success it removes the queue entry and
 * pins the TLS version in a static field shared by later uploads; on failure with queueing on it
 * keeps the file and leaves it queued.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One instance handles one file; the constructors only store settings and register the file in the
 * session queue, and all network and file work happens in run. Results are reported only through
 * session logs, session.writeRecord and the queue.
 */
public class HTTPFileUpload extends Thread {
    /**
     * Every constructor except the last takes the session from the caller. run reads settings, the
     * queue and the abort flag from it.
     */
    private PhoneEngine session = null;
    private String filePath = "";
    private String fileName = "";
    /**
     * Only the value 2 matters in run: together with fromConfig it allows the local file to be
     * deleted afterwards. Constructors that take no mode leave it at 3.
     */
    private int uploadMode = 3;
    /**
     * True for the constructors that take an upload mode. It lets run fall back to
     * session.defaultUrl and session.fallbackUrl when url is empty, and it is required for the
     * file deletion at the end of run.
     */
    private boolean fromConfig = false;
    /**
     * Set only by the first constructor. While true, the constructors skip queueing, a failed
     * upload is never re-queued, and in configured mode 2 the file may still be deleted after a
     * failure when queueLevel is below 2.
     */
    private boolean keepFile = false;
    /**
     * Explicit target URL, set only by the third constructor; it may contain tokens such as
     * FILENAME, DATE or CALLID that run replaces. The failure records in run log this field, not
     * the rewritten URL.
     */
    private String url = "";
    /**
     * Call metadata, set only by the second constructor. run sends each value as an X- header,
     * empty when unset, and substitutes it for its token in the URL and file name only when it is
     * non-empty.
     */
    private String callId = "";
    private String userName = "";
    private String callerId = "";
    private String calledId = "";

    /**
     * Static, so it is shared by every upload thread in the process. It holds the TLS version of
     * the last successful upload; once it is set, later runs start with it and skip the TLS-switch
     * retry.
     */
    private static String preferredTlsProtocol = ""; // set on success
    /**
     * Static working TLS version. run picks it at start, may toggle it during retries and writes
     * it into the process-wide https.protocols property, so concurrent uploads share it.
     */
    private static String tlsProtocol = "";

    /**
     * Upload to a configured target: the URL comes from the session at run time, and keepMode
     * decides queueing and deletion. The file is queued here, before the thread starts, so it
     * stays queued even if run fails before reaching its queue handling.
     */
    public HTTPFileUpload(String strPath, String strFile, PhoneEngine sessionVid, int uploadModeValue, boolean keepMode) {
        try {
            session = sessionVid;
            setName("HTTPUp");
            fromConfig = true;
            keepFile = keepMode;
            filePath = strPath;
            fileName = strFile;
            uploadMode = uploadModeValue;
            // The upload stamp records construction time, not the start of the transfer.
            session.lastUploadStamp = PhoneEngine.nowStamp();
            // When queueing is active, the "fileName,filePath," pair is queued before the upload
            // even starts. It leaves the queue only after a successful upload.
            if(session.queueLevel > 0 && !keepFile) synchronized(session) {
                // Entries are appended as name, then path, each followed by a comma. run removes
                // the pair by exact string match, so this text must match what run builds from
                // queuedName and filePath.
                session.pendingQueue += fileName + ",";
                session.pendingQueue += filePath + ",";
                // The store stamp is updated under the same session lock after every change to
                // pendingQueue.
                session.pendingStore.stamp = PhoneEngine.nowStamp();
            }
        }
        catch(Throwable t){ session.log(2, "HTTPFileUpload ctor", t); }
    }

    /**
     * Same as the first constructor, plus call metadata for headers and tokens. keepFile stays
     * false here, so the file is always queued when queueLevel is above zero.
     */
    public HTTPFileUpload(String strPath, String strFile, PhoneEngine sessionVid, int uploadModeValue, String callID, String cUser, String cCaller, String cCalled) {
        try {
            session = sessionVid;
            setName("HTTPU4p");
            fromConfig = true;
            filePath = strPath;
            fileName = strFile;
            uploadMode = uploadModeValue;
            callId = callID;
            userName = cUser;
            callerId = cCaller;
            calledId = cCalled;
            session.lastUploadStamp = PhoneEngine.nowStamp();
            if(session.queueLevel > 0 && !keepFile) synchronized(session) {
                session.pendingQueue += fileName + ","; 
                session.pendingQueue += filePath + ",";
                session.pendingStore.stamp = PhoneEngine.nowStamp();
            }
        }
        catch(Throwable t){ session.log(2, "HTTPFileUpload ctor", t); }
    }
    
    /**
     * Upload to an explicit URL. fromConfig is false, so there is no fallback to the session URLs
     * and run never deletes the local file; uploadMode keeps its default of 3.
     */
    public HTTPFileUpload(String configUrl, String strPath, String strFile, PhoneEngine sessionVid) {
        try {
            session = sessionVid;
            setName("HTTPUp2");
            fromConfig = false;
            url = configUrl;
            filePath = strPath;
            fileName = strFile;
            session.lastUploadStamp = PhoneEngine.nowStamp();
            if(session.queueLevel > 0 && !keepFile) synchronized(session) {
                session.pendingQueue += fileName + ",";
                session.pendingQueue += filePath + ",";
                session.pendingStore.stamp = PhoneEngine.nowStamp();
            }
        }
        catch(Throwable t){ session.log(2, "HTTPUpload ctor2", t); }
    }

    /**
     * The session comes from QuariviaCore.getInstance(), and url and fromConfig leave theURL
     * empty.
     */
    public HTTPFileUpload(String strPath, String strFile) {
        try {
            // The session comes from PhoneEngine.getInstance(). If that call fails, session stays
            // null, which is why the catch below checks for null before logging.
            session = PhoneEngine.getInstance();
            setName("HTTPUp2");
            fromConfig = false;
            filePath = strPath;
            fileName = strFile;
            session.lastUploadStamp = PhoneEngine.nowStamp();
            if(session.queueLevel > 0 && !keepFile) synchronized(session) {
                session.pendingQueue += fileName + ",";
                session.pendingQueue += filePath + ",";
                session.pendingStore.stamp = PhoneEngine.nowStamp();
            }
        }
        catch(Throwable t){ if(session != null)session.log(2, "HTTPUpload ctor3", t); }
    }

    /**
     * Runs the whole upload in order: it resolves the path, TLS version, URL and remote name,
     * opens the connection with retries, writes the multipart body, reads the response code, and
     * then handles the queue and the local file. Each stage catches Throwable and turns failures
     * into logs and failure records.
     */
    @Override
    public void run() {
        try {
            // ThisStep is a progress marker that is only assigned and then included in error logs,
            // so a log line shows how far the upload got.
            int ThisStep = 0;
            int byteCount = 0;
            int postResponseCode = 0;
            OutputStream output = null;
            PrintWriter writer = null;
            InputStream inputStream = null;
            String charSet = "UTF-8";
            String varName = "filename";
            // The remote name as passed in, saved before the rewriting below so that the exact
            // queue entry added by the constructor can be removed or restored later.
            String queuedName = fileName;
            // The boundary is the current time in milliseconds written in hexadecimal, so uploads
            // started in different milliseconds get different boundaries.
            String boundary =  Long.toHexString(System.currentTimeMillis()); // boundary from current time
            String crlf = "\r\n"; // line break
            URLConnection connection = null;
            String theURL = "";
            int last = 0;
            // Set once the first retry has toggled the TLS version. The path-simplifying retry
            // then uses it to toggle the version again.
            boolean retryDownScale = false;
            int tryCount = 0;
            // Becomes true only when at least one file byte was sent and the response code is
            // outside 400 to 699. It drives the queue and deletion decisions at the end.
            boolean sentData = false;
            
            try {
                session.enterStep("HTTPFileUpload");
                
                // An empty path falls back to the name. If both are empty, run returns before
                // uploading, and the local-file handling after the upload never runs.
                if(filePath.length() <= 0)filePath = fileName;
                if(filePath.length() <= 0)return;
                
                session.setStep("http9");
                // The TLS version is chosen in this order: the version of the last successful
                // upload, then session.defaultTlsProtocol, then whatever this static field still
                // holds from an earlier run, and TLSv1.2 only if that is empty.
                if(preferredTlsProtocol.length() > 0){
                    tlsProtocol = preferredTlsProtocol;
                }
                else if(session.defaultTlsProtocol.length() > 0){
                    tlsProtocol = session.defaultTlsProtocol;
                }
                else if(tlsProtocol.length() <= 0){
                    tlsProtocol = "TLSv1.2";
                }
                // https.protocols is the system property that HttpsURLConnection reads for its
                // enabled protocols, so the value applies to every HTTPS connection in the
                // process.
                PhoneEngine.setSystemProperty("https.protocols", tlsProtocol);

                try {
                    ThisStep = 3;
                    theURL = url;
                    // Only configured uploads fall back to the session URLs, first defaultUrl and
                    // then fallbackUrl. An explicit-URL upload with an empty url keeps an empty
                    // string, so new URL fails and goes through the retry path.
                    if(theURL.length() <= 0 && fromConfig)theURL = session.defaultUrl;
                    if(theURL.length() <= 0 && fromConfig)theURL = session.fallbackUrl;
                    // The remote name is reduced to its last path part and sanitized. If that
                    // leaves nothing, PhoneEngine.fallbackName builds a name from the local path.
                    if(fileName.length() <= 0)
                        fileName = PhoneEngine.sanitizeName(PhoneEngine.stripPath(filePath));
                    else
                        fileName = PhoneEngine.sanitizeName(PhoneEngine.stripPath(fileName));
                    if(fileName.length() <= 0)
                        fileName = PhoneEngine.fallbackName(filePath);
                    ThisStep = 4;
                    last = theURL.indexOf("FILENAME");
                    if(last < 0)last = theURL.indexOf("THEFILE");
                    if(last >= 0){
                        ThisStep = 5;
                        theURL = theURL.substring(0, last) + fileName + theURL.substring(last + (theURL.startsWith("FILENAME", last) ? 8 : 7));
                    }
                    // DATETIME and DATE_TIME are replaced before DATE and TIME, otherwise DATE
                    // would consume the start of DATETIME. The remote name is already in the URL
                    // at this point, so date and ID tokens inside it are filled here as well.
                    if(theURL.indexOf("DATETIME") >= 0)theURL = session.replaceToken(theURL, "DATETIME", PhoneEngine.dateTimeStamp());
                    if(theURL.indexOf("DATE_TIME") >= 0)theURL = session.replaceToken(theURL, "DATE_TIME", PhoneEngine.dateTimeStamp());
                    if(theURL.indexOf("DATE") >= 0)theURL = session.replaceToken(theURL, "DATE", PhoneEngine.dateStamp());
                    if(theURL.indexOf("TIME") >= 0)theURL = session.replaceToken(theURL, "TIME", PhoneEngine.timeStamp());
                    if(theURL.indexOf("SERVER") >= 0)theURL = session.replaceToken(theURL, "SERVER", PhoneEngine.serverNameOf(session.readSetting(5343, true)));
                    if(theURL.indexOf("DATE") >= 0)theURL = session.replaceToken(theURL, "DATE", PhoneEngine.dateTimeStamp());
                    // Each ID token is replaced only when its value is non-empty. With no call
                    // data, the token text stays literally in the URL.
                    if(callId.length() > 0 && theURL.indexOf("CALLID") >= 0)theURL = session.replaceToken(theURL, "CALLID", callId);
                    if(userName.length() > 0 && theURL.indexOf("USER") >= 0)theURL = session.replaceToken(theURL, "USER", userName);
                    if(callerId.length() > 0 && theURL.indexOf("CALLER") >= 0)theURL = session.replaceToken(theURL, "CALLER", callerId);
                    if(calledId.length() > 0 && theURL.indexOf("CALLED") >= 0)theURL = session.replaceToken(theURL, "CALLED", calledId);
                    // The static counter advances once per run whether or not the name contains
                    // COUNTER, so the numbers seen in names can skip values. COUNTER is replaced
                    // only in the remote name.
                    PhoneEngine.uploadCounter++;
                    if(fileName.indexOf("COUNTER") >= 0)fileName = session.replaceToken(fileName, "COUNTER", PhoneEngine.intToString(PhoneEngine.uploadCounter));
                    if(fileName.indexOf("DATETIME") >= 0)fileName = session.replaceToken(fileName, "DATETIME", PhoneEngine.dateTimeStamp());
                    if(fileName.indexOf("DATE_TIME") >= 0)fileName = session.replaceToken(fileName, "DATE_TIME", PhoneEngine.dateTimeStamp());
                    if(fileName.indexOf("DATE") >= 0)fileName = session.replaceToken(fileName, "DATE", PhoneEngine.dateStamp());
                    if(fileName.indexOf("TIME") >= 0)fileName = session.replaceToken(fileName, "TIME", PhoneEngine.timeStamp());
                    if(fileName.indexOf("SERVER") >= 0)fileName = session.replaceToken(fileName, "SERVER", PhoneEngine.serverNameOf(session.readSetting(5343, true)));
                    if(fileName.indexOf("DATE") >= 0)fileName = session.replaceToken(fileName, "DATE", PhoneEngine.dateTimeStamp());
                    if(callId.length() > 0 && fileName.indexOf("CALLID") >= 0)fileName = session.replaceToken(fileName, "CALLID", callId);
                    if(userName.length() > 0 && fileName.indexOf("USER") >= 0)fileName = session.replaceToken(fileName, "USER", userName);
                    if(callerId.length() > 0 && fileName.indexOf("CALLER") >= 0)fileName = session.replaceToken(fileName, "CALLER", callerId);
                    if(calledId.length() > 0 && fileName.indexOf("CALLED") >= 0)fileName = session.replaceToken(fileName, "CALLED", calledId);
                    // This runs after all substitutions, so substituted values are cleaned too:
                    // backslashes become slashes, and single or double quotes become underscores.
                    if(theURL.contains("\\"))theURL = session.replaceToken(theURL, "\\", "/");
                    if(theURL.contains("'"))theURL = session.replaceToken(theURL, "'", "_");
                    if(theURL.contains("\""))theURL = session.replaceToken(theURL, "\"", "_");
                    session.log(session.eventLevel, "EVENT, http upload to: " + theURL + " from file: " + filePath + " (" + fileName + ")");
                    ThisStep = 6;
                    // Only a prefix of https or HTTPS triggers session.prepareHttps; mixed-case
                    // spellings do not.
                    if(theURL.indexOf("https") == 0 || theURL.indexOf("HTTPS") == 0){
                        session.prepareHttps();
                    }
                    int retryStage = 0; // 0: change TLS version, 3: simplify the url path
                    boolean useHTTP = false;
                    retryDownScale = false;
                    ThisStep = 64310;
                    tryCount = 0;
                    String oldVersion = "";
                    // Retry plan: attempt 0 uses the URL and TLS version as built. Attempt 1
                    // toggles the TLS version (stage 0 to 1). Attempt 2 skips stages 1 and 2 and
                    // simplifies the path (stage 3 to 4). After that, the retryStage < 4 check fails
                    // and the error is rethrown. When preferredTlsProtocol is already set, stage 0
                    // is skipped, so only the path retry remains.
                    while(true){
                        if(tryCount <= 4){
                            try {
                                ThisStep = 64311;
                                if(connection != null)connection= null;
                                ThisStep = 64000;
                                // The first pass skips this block. Each retry moves retryStage
                                // forward and changes the TLS version or the URL before the
                                // connection is rebuilt.
                                if(tryCount > 0){
                                    if(retryStage == 0){
                                        if(preferredTlsProtocol.length() <= 0){
                                            ThisStep = 64001;
                                            oldVersion = tlsProtocol;
                                            // Toggle rule: any non-empty version other than TLS,
                                            // TLSv1.1 or TLSv1.0 becomes TLS, and anything else
                                            // becomes TLSv1.2. For example, a start of TLSv1.2
                                            // gives TLS on this retry.
                                            if(tlsProtocol.length() > 0 && (
                                            !tlsProtocol.equalsIgnoreCase("TLS") 
                                                && !tlsProtocol.equalsIgnoreCase("TLSv1.1") 
                                                    && !tlsProtocol.equalsIgnoreCase("TLSv1.0")))
                                                tlsProtocol = "TLS";
                                            else
                                                tlsProtocol = "TLSv1.2";
                                            // If the property cannot be set, the stage moves to 1
                                            // at once. The same pass then falls through stages 1
                                            // to 3 and simplifies the path immediately, which
                                            // makes this the last retry.
                                            if(PhoneEngine.setSystemProperty("https.protocols", tlsProtocol)){
                                                session.log(5, "EVENT, retry with TLS version: " + tlsProtocol + " (old was: " + oldVersion + ")");
                                                retryDownScale = true;
                                            }
                                            else {
                                                retryStage++;
                                            }
                                        }
                                        else {
                                            retryStage++;
                                        }
                                    }
                                    // Stages 1 and 2 take no action and only pass through, so
                                    // stage 3 runs in the same pass.
                                    if(retryStage == 1)retryStage++;
                                    if(retryStage == 2){
                                        ThisStep = 64002;
                                        retryStage++;
                                    }
                                    if(retryStage == 3){
                                        ThisStep = 64004;
                                        // The path is rewritten only if the URL contains one of
                                        // these characters or ends in an audio extension.
                                        // Otherwise this retry reconnects with the same URL, and
                                        // the TLS version stays as the first retry left it.
                                        if(theURL.contains("?")  || theURL.contains("|") || theURL.contains("{") || theURL.contains("}") || theURL.contains("<") || theURL.contains(">") || theURL.contains("^") || theURL.contains("'") || theURL.contains("\"") || theURL.contains("\\") || theURL.contains("[") || theURL.contains("]") || theURL.endsWith(".wav") || theURL.endsWith(".mp3") || theURL.endsWith(".gsm") || theURL.endsWith(".ogg")){
                                            ThisStep = 64005;
                                             if(useHTTP)theURL = "https" + theURL.substring(4);
                                             if(retryDownScale){
                                                // Toggles the version a second time by the same
                                                // rule. For example, a start of TLSv1.2 that became
                                                // TLS on the first retry is TLSv1.2 again here.
                                                if(tlsProtocol.length() > 0 && (
                                                !tlsProtocol.equalsIgnoreCase("TLS") 
                                                    && !tlsProtocol.equalsIgnoreCase("TLSv1.1") 
                                                        && !tlsProtocol.equalsIgnoreCase("TLSv1.0"))
                                                    )tlsProtocol = "TLS";
                                                else
                                                    tlsProtocol = "TLSv1.2";
                                                PhoneEngine.setSystemProperty("https.protocols", tlsProtocol);
                                             }
                                             if(theURL.contains("?")){
                                                 theURL = session.truncateAt(theURL, "?", true);
                                             }
                                             if(theURL.contains("\\")){
                                                 theURL = session.replaceChars(theURL, "\\", "/", true);
                                             }
                                             if(theURL.contains("[")){
                                                 theURL = session.replaceChars(theURL, "[", "_", true);
                                             }
                                             if(theURL.contains("]")){
                                                 theURL = session.replaceChars(theURL, "]", "_", true);
                                             }
                                             if(theURL.contains("|")){
                                                 theURL = session.replaceChars(theURL, "|", "_", true);
                                             }
                                             if(theURL.contains("{")){
                                                 theURL = session.replaceChars(theURL, "{", "_", true);
                                             }
                                             if(theURL.contains("}")){
                                                 theURL = session.replaceChars(theURL, "}", "_", true);
                                             }
                                             if(theURL.contains("<")){
                                                 theURL = session.replaceChars(theURL, "<", "_", true);
                                             }
                                             if(theURL.contains(">")){
                                                 theURL = session.replaceChars(theURL, ">", "_", true);
                                             }
                                             if(theURL.contains("'")){
                                                 theURL = session.replaceChars(theURL, "'", "_", true);
                                             }
                                             if(theURL.contains("\"")){
                                                 theURL = session.replaceChars(theURL, "\"", "_", true);
                                             }
                                             if(theURL.contains("^")){
                                                 theURL = session.replaceChars(theURL, "^", "_", true);
                                             }
                                             if(theURL.endsWith(".wav") || theURL.endsWith(".mp3") || theURL.endsWith(".gsm") || theURL.endsWith(".ogg")){
                                                 last = theURL.lastIndexOf("/");
                                                 if(last > 9)theURL = theURL.substring(0, last);
                                             }
                                             session.log(5, "EVENT, retry with changed http path: " + theURL);
                                         }
                                    }
                                    // Every retry pass ends one stage later, so a failure after
                                    // stage 3 leaves retryStage at 4 and the catch below rethrows.
                                    retryStage++;
                                    ThisStep = 64006;
                                }
                                ThisStep = 65000;
                                // A new connection is built on each pass from the current theURL.
                                // The later casts to HttpURLConnection depend on the URL being
                                // http or https.
                                connection = new URL(theURL).openConnection();
                                ThisStep = 65001;
                                connection.setDoOutput(true); // default use POST method
                                ThisStep = 65002;
                                connection.setConnectTimeout(10000); // 10 second timeout for connection
                                connection.setAllowUserInteraction(false);
                                connection.setReadTimeout(20000); // 20 second timeout for reading
                                // The headers carry the remote name and call data; fields the
                                // constructor did not set are sent as empty strings.
                                connection.setRequestProperty("X-type", "fileupload");
                                connection.setRequestProperty("X-filename", fileName);
                                connection.setRequestProperty("X-user", userName);
                                connection.setRequestProperty("X-caller", callerId);
                                connection.setRequestProperty("X-called", calledId);
                                connection.setRequestProperty("X-callid", callId);
                                connection.setRequestProperty("X-server", PhoneEngine.serverNameOf(session.readSetting(5343, true)));
                                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                                ThisStep = 65003;
                                // getOutputStream connects, so connection and TLS handshake
                                // failures surface here and are handled by the retry catch before
                                // any part of the body is written.
                                output = connection.getOutputStream();
                            }
                            catch(Throwable t){
                                session.logDetailed(5, "upload error cannot open url oop: " + PhoneEngine.intToString(ThisStep) + " at trycount: " + PhoneEngine.intToString(tryCount) + " url: " + theURL + " short: " + fileName, t);
                                // Retries stop after four retries, once the stage reaches 4, or
                                // when the engine is shutting down or the session is aborting. The
                                // rethrown error reaches the catch after the loop, which writes a
                                // failure record.
                                if(tryCount < 4 && retryStage < 4 && !PhoneEngine.shuttingDown && !session.aborting){
                                    tryCount++;
                                    continue;
                                }
                                throw t;
                            }
                        }
    
                        // Text parts go through the writer and the file bytes go straight to
                        // output. Each side must therefore be flushed before the other writes, or
                        // the parts could reach the stream out of order.
                        ThisStep = 6003;
                        // PrintWriter autoFlush reacts only to println, printf and format, not to
                        // append, so the explicit flush calls are what push each text part to the
                        // stream.
                        writer = new PrintWriter(new OutputStreamWriter(output, charSet), true); // true = autoFlush
                        ThisStep = 6004;
                        // Send normal param.
                        writer.append("--" + boundary).append(crlf);
                        // The first part is a plain-text field named param, whose value is
                        // varName.
                        writer.append("Content-Disposition: form-data; name=\"param\"").append(crlf);
                        writer.append("Content-Type: text/plain; charset=" + charSet).append(crlf);
                        writer.append(crlf).append(varName).append(crlf).flush();
    
                        ThisStep = 6005;
                        // Send binary file.
                        File binaryFile = new File(filePath);
                        ThisStep = 6006;
                        writer.append("--" + boundary).append(crlf);
                        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(crlf);
                        String extContentType = "";
                        // indexOf above 0 matches the extension anywhere after the first
                        // character, not only at the end, so a.wav.txt is sent as audio/x-wav.
                        // Other names fall back to guessContentTypeFromName on the local file
                        // name, which can return null, hence the null check before the header.
                        if(fileName.indexOf(".wav") > 0)
                            extContentType = "audio/x-wav";
                        else if	(fileName.indexOf(".mp3") > 0)
                            extContentType = "audio/mpeg";
                        else if	(fileName.indexOf(".gsm") > 0)
                            extContentType = "audio/x-gsm";
                        else if	(fileName.indexOf(".ogg") > 0)
                            extContentType = "audio/ogg";
                        if(extContentType.length() <= 0){
                            try {
                                extContentType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                            }
                            catch(Throwable t1){}
                        }
                        if(extContentType != null && extContentType.length() > 0)
                            writer.append("Content-Type: " + extContentType).append(crlf);
                        writer.append("Content-Transfer-Encoding: binary").append(crlf);
                        writer.append(crlf).flush();
                        ThisStep = 6007;
                   
                        // Optionally set fixed length or chunked streaming mode depending on httpUploadMode
                        try {
                            long cbytesTotal = 0;
                            // Mode 2, or any non-zero value below 3 including negatives, reads the
                            // file size. Mode 2 fixes the length for any size from 1 to
                            // Integer.MAX_VALUE - 2; the other values fix it only above 5 MiB
                            // (5,242,880 bytes). Mode 3 uses 1 MiB chunks only for files of at
                            // least 5 MiB, and mode 4 always does. Mode 0 and values above 4
                            // change nothing. Errors from these calls are only logged.
                            if(session.httpUploadMode != 0 && session.httpUploadMode < 3){
                                cbytesTotal = session.fileSize(filePath);
                                if(cbytesTotal > 0 && cbytesTotal < Integer.MAX_VALUE - 1){
                                    if(session.httpUploadMode == 2 || cbytesTotal > 5 * 1024 * 1024){
                                        session.log(5, "EVENT, http set precalculated content length " + PhoneEngine.formatBytes(cbytesTotal));
                                        ((HttpURLConnection)connection).setFixedLengthStreamingMode((int)cbytesTotal);
                                    }
                                }
                                else {
                                    session.log(5, "EVENT, http (warn) content length was not preset " + PhoneEngine.formatBytes(cbytesTotal));
                                }
                            }
                            else if(session.httpUploadMode == 3 || session.httpUploadMode == 4){
                                boolean applyChunked = true;
                                // In mode 4, -2 only marks the size as unread for the log line.
                                cbytesTotal = -2;
                                if(session.httpUploadMode == 3){
                                    cbytesTotal = session.fileSize(filePath);
                                    if(cbytesTotal < 5 * 1024 * 1024)applyChunked = false;
                                }
                                if(applyChunked){
                                    session.log(5, "EVENT, http set chuned streaming " + PhoneEngine.formatBytes(cbytesTotal));
                                    ((HttpURLConnection)connection).setChunkedStreamingMode(1024 * 1024);
                                }
                                else {
                                    session.log(5, "EVENT, http (warn) not set chuned streaming " + PhoneEngine.formatBytes(cbytesTotal));
                                }
                            }
                        }
                        catch(Throwable tw){
                            session.logDetailed(5, "http apply httpuploadmode", tw);
                        }
                        // Called before the file is opened, so any wait it performs happens with
                        // the connection already open.
                        session.waitForFile(filePath, 40000L);
                        inputStream = new BufferedInputStream(new FileInputStream(filePath));
                        ThisStep = 6008;
                        byteCount = 0;
                        byte[] buffer = new byte[2048];
                        ThisStep = 11;
                        // Copies the file in reads of up to 2048 bytes. byteCount counts only file
                        // bytes, not the multipart text, and later decides whether any data was
                        // sent.
                        for (int length = 0; (length = inputStream.read(buffer)) != -1; ) {
                            output.write(buffer, 0, length);
                            byteCount += length;
                        }
                        ThisStep = 6009;
                        try {
                            output.flush(); // Important before continuing with writer!
                        }
                        catch(Throwable t1){
                            session.logDetailed(5, "http upload flush a", t1);
                        }
                        writer.append(crlf).flush(); // CRLF is important! It indicates end of boundary.
                        // End of multipart/form-data.
                        writer.append("--" + boundary + "--").append(crlf).flush();
                        ThisStep = 6010;
                        try {
                            writer.flush();
                        }
                        catch(Throwable t1){
                            session.logDetailed(5, "http upload flush b", t1);
                        }
                        try {
                            output.flush();
                        }
                        catch(Throwable t1){
                            session.logDetailed(5, "http upload flush c", t1);
                        }
                        // The preset 200 never becomes the result: getResponseCode either
                        // overwrites it or throws.
                        postResponseCode = 200;
                        try {
                            // In the default buffered mode the body is only sent when the response
                            // is requested. A failure here is passed on, so the upload counts as
                            // failed.
                            postResponseCode =  ((HttpURLConnection)connection).getResponseCode();
                            session.log(5, "EVENT, http response: " + PhoneEngine.intToString(postResponseCode));
                        }
                        catch(Throwable t1){
                            session.logDetailed(4, "http upload cannot obtain response code", t1);
                            throw t1;
                        }
                        
                        ThisStep = 6011;
                        // Outcome: 400 to 699 is a server failure; otherwise zero bytes is a
                        // no-data failure; anything else is a success, including codes below 400.
                        // For example, 500 after 1000 bytes writes a failure record and leaves
                        // sentData false.
                        if(postResponseCode >= 400 && postResponseCode < 700){
                            session.writeRecord("VREC,-1," + "4" + ",3," + theURL + ",server response code " + PhoneEngine.intToString(postResponseCode) + "," + "AUTO", 0, 230);
                            session.log(session.eventLevel, "WARNING, http upload server response code is " + PhoneEngine.intToString(postResponseCode) + " with data uploaded " + PhoneEngine.intToString(byteCount) + " bytes for http upload to: " + theURL + " from file: " + filePath + " (" + fileName + ")");
                        }
                        else if	(byteCount <= 0){
                            session.writeRecord("VREC,-1," + "4" + ",3," + theURL + ",no upload data" + ",AUTO", 0, 232);
                            session.log(session.eventLevel, "WARNING, http no data uploaded " + PhoneEngine.intToString(byteCount) + " bytes for http upload to: " + theURL + " from file: " + filePath + " (" + fileName + ") to " + theURL);
                        }
                        else {
                            sentData = true;
                            // Pins this TLS version in the static field, so every later upload in
                            // the process starts with it and skips the TLS retry.
                            if(tlsProtocol.length() > 0)preferredTlsProtocol = tlsProtocol;
                            // Both forms of the entry are removed: the name as the constructor
                            // queued it and the rewritten remote name, each followed by the path.
                            if(session.queueLevel > 0 && session.pendingQueue.length() > 0) synchronized(session) {
                                session.pendingQueue = session.pendingQueue.replace(queuedName + "," + filePath + ",", "");
                                session.pendingQueue = session.pendingQueue.replace(fileName + "," + filePath + ",", "");
                                session.pendingStore.stamp = PhoneEngine.nowStamp();
                            }
                            session.writeRecord("VREC,-1," + "3" + ",3," + theURL + ",uploaded " + PhoneEngine.intToString(byteCount) + " bytes" + ",AUTO", 0, 231);
                            session.log(session.eventLevel, "EVENT, http upload finished successfully " + PhoneEngine.intToString(byteCount) + " bytes for http upload to: " + theURL + " from file: " + filePath + " (" + fileName + ")");
                        }
                       // The loop only repeats through the retry's continue. Once the stream is
                       // open, the body is sent exactly once.
                       break;
                    }// while retry clause
                }
                catch(Throwable t){
                    // Logs the url field, not theURL, so for configured uploads the record shows
                    // an empty target. Values go through PhoneEngine.csvField because the record
                    // is comma-separated.
                    session.writeRecord("VREC,-1," + "4" + ",3," + PhoneEngine.csvField(url) + ","  + PhoneEngine.csvField("upload error7 " + t.getMessage()) + ",AUTO", 0, 233);
                    session.log(2, "http upload error1 to " + theURL + " (" + fileName + " " + PhoneEngine.intToString(ThisStep) + ")", t);
                }
    
                // The streams are closed here rather than in a finally block. Because the catch
                // above takes every Throwable, this point is still reached after any upload error,
                // but not after the early return for an empty path.
                try {
                    if(inputStream != null){
                        try {inputStream.close();}catch(Throwable t1){}
                    }
                    if(output != null){
                        try { output.close(); } catch (Throwable t1){}
                    }
                    if(writer != null){
                        try { writer.close(); } catch (Throwable t1){}
                    }
                }
                catch(Throwable t){
                    session.logDetailed(5, "http upload close err " + fileName, t);
                }
            }
            catch (Throwable t){
                session.writeRecord("VREC,-1," + "4" + ",3," + PhoneEngine.csvField(url) + ","  + PhoneEngine.csvField("upload error x " + t.getMessage()) + ",AUTO", 0, 235);
                session.log(2, "http upload error4 " + fileName, t);
            }
    
            try {
                // Deletion needs a configured upload in mode 2 and, in addition, success, no
                // queueing, or keepFile with queueLevel below 2. With queueLevel 0, a failed
                // upload still deletes the file; with queueLevel 1 and keepFile false, the file is
                // kept and re-queued. Besides the path itself, the same path with wav, mp3, ogg
                // and gsm extensions is deleted.
                if(fromConfig && uploadMode == 2 && (sentData || (session.queueLevel <= 0 || (keepFile && session.queueLevel < 2)))){   // active if in keep config mode and if successfuller or have no retryQueue
                    session.log(5, "EVENT, removing local file " + filePath);
                    session.deleteFile(filePath);
                    session.deleteFile(PhoneEngine.withExtension(filePath, "wav"));
                    session.deleteFile(PhoneEngine.withExtension(filePath, "mp3"));
                    session.deleteFile(PhoneEngine.withExtension(filePath, "ogg"));
                    session.deleteFile(PhoneEngine.withExtension(filePath, "gsm"));
                    session.lastRemovedPath = "";
                }
                else if(!sentData && session.queueLevel > 0 && !keepFile){
                    session.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
                    synchronized(session) { if(!session.pendingQueue.contains(queuedName + "," + filePath + ",")){
                       	session.pendingQueue += queuedName + ",";
                       	session.pendingQueue += filePath + ",";
                       	session.pendingStore.stamp = PhoneEngine.nowStamp();
                    }}
                    return;
                }
                else {
                    // Reached when the file is neither deleted nor re-queued, for example after a
                    // successful upload that is not in configured mode 2.
                    session.log(5, "EVENT, not removing local file i on cfg keep (" + PhoneEngine.intToString(uploadMode) + " / " + PhoneEngine.intToString(session.keepConfig) + ") " + filePath);
                }
            }
            catch(Throwable t){
                session.log(2, "http upload error5 " + fileName, t);
            }
       }
        catch (Throwable t) {
            // Catches anything that escapes the stage handlers, such as an exception thrown while
            // logging, and reports it through PhoneEngine.reportFatal with a fixed string.
            PhoneEngine.reportFatal("FATALCATCH: hv564ddsdhhh");
        }
    }
}
