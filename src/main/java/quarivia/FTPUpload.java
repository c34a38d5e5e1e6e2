package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread that uploads one local file to an ftp URL. When dbLevel is above 0, the constructors add
 * the file to app.pendingUploads. run() builds the target URL, streams the file, and then either
 * deletes the local copy or makes sure it is queued again.
 */
public
class  FTPUpload extends Thread
{
    private  PhoneEngine  app = null ;
    private  String  filePath = "" ;
    private  String  fileName = "" ;
    /**
     * Upload mode. A value of 0 or below is replaced in run() from defaultRetries, then
     * fallbackRetries. Local files are removed after upload only when mode is 2.
     */
    private  int     mode = 3 ;
    private  boolean useUserAccount = false ;
    private  String  url = "" ;
    private  String  callId = "" ;
    private  String  user = "" ;
    private  String  caller = "" ;
    private  String  called = "" ;
    private  boolean userInitiated = false ;
    /**
     * Only the constructor taking isUser and skipDb sets this. Every other constructor checks it
     * while it is still false.
     */
    private  boolean skipDatabase = false ;
    
    /**
     * User-account upload. The target comes from defaultTarget or fallbackTarget. The pending
     * entry keeps the name exactly as passed, without cleanName or baseName.
     */
    public
    FTPUpload(String path, String name, PhoneEngine instance, int upMode)
    {
        try {
            setName("FTPUp") ;
            useUserAccount = true ;
            
            app = instance ;
            filePath = path ;
            fileName = name ;
            mode = upMode ;
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            //  only if db mode
            //
            if( app.dbLevel > 0  && !skipDatabase )
            {
                // pendingUploads is a flat list of "fileName,filePath," pairs. run() removes the
                // pair on success or adds it back on failure.
                app.pendingUploads =  app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor", t ) ;
        }
    }
    
    public
    FTPUpload(String path, String name, PhoneEngine instance, int upMode, 
        boolean isUser, boolean skipDb)
    {
        try {
            setName("FTPUp7") ;
            useUserAccount = true ;
            userInitiated = isUser ;
            skipDatabase = skipDb ;
            
            app = instance ;
            filePath = path ;
            fileName = name ;
            mode = upMode ;
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            //  only if db mode
            //
            if( app.dbLevel > 0 && !skipDatabase )
            {
                app.pendingUploads =  app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor", t ) ;
        }
    }
    
    /**
     * User-account upload carrying call details. run() substitutes them for the CALLID, USER,
     * CALLER and CALLED tokens when they are non-empty.
     */
    public
    FTPUpload(String path, String name, PhoneEngine instance, int upMode,
        String cid, String u, String c, String cd)
    {
        try {
            setName("FTPUp4") ;
            useUserAccount = true ;
            
            app = instance ;
            filePath = path ;
            fileName = name ;
            mode = upMode ;
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            callId = cid ;
            user = u ;
            caller = c ;
            called = cd ;
            
            //  only if db mode
            //
            
            if( app.dbLevel > 0 && !skipDatabase )
            {
                // The pending entry uses the cleaned base name, falling back to the path's base
                // name when no name is given. run() computes the same name, so removal on success
                // can match it.
                if( fileName.length() <= 0 ) {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( filePath ) ) ;
                } else {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( fileName ) ) ;
                }
                app.pendingUploads =  app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor", t ) ;
        }
    }
    
    /**
     * Upload to an explicit target URL rather than the user account. mode stays at 3, so run()
     * never deletes the local file.
     */
    public
    FTPUpload(String target, String path, String name, PhoneEngine instance)
    {
        try {
            setName("FTPUp2") ;
            useUserAccount = false ;
            url = target ;
            app = instance ;
            filePath = path ;
            fileName = name ;
            
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            //  only if db mode
            //
            if( app.dbLevel > 0 && !skipDatabase )
            {
                if( fileName.length() <= 0 ) {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( filePath ) ) ;
                } else {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( fileName ) ) ;
                }
                app.pendingUploads = app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor2", t ) ;
        }
    }
    
    public
    FTPUpload(String target, String path, String name, PhoneEngine instance, boolean isUser)
    {
        try {
            setName("FTPUp27") ;
            userInitiated = isUser ;
            useUserAccount = false ;
            url = target ;
            app = instance ;
            filePath = path ;
            fileName = name ;
            
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            //  only if db mode
            //
            if( app.dbLevel > 0 && !skipDatabase )
            {
                if( fileName.length() <= 0 ) {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( filePath ) ) ;
                } else {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( fileName ) ) ;
                }
                app.pendingUploads = app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor2", t ) ;
        }
    }
    
    /**
     * Same as the URL constructor, but uses the shared QuariviaCore instance and no explicit
     * target. run() falls back to fallbackTarget.
     */
    public
    FTPUpload(String path, String name )
    {
        try {
            setName("FTPUp2") ;
            useUserAccount = false ;
            app = PhoneEngine.instance() ;
            filePath = path ;
            fileName = name ;
            
            app.lastActivity = PhoneEngine.nowMillis() ;
            
            //  only if db mode
            //
            if( app.dbLevel > 0 && !skipDatabase )
            {
                if( fileName.length() <= 0 ) {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( filePath ) ) ;
                } else {
                    fileName = PhoneEngine.cleanName( PhoneEngine.baseName( fileName ) ) ;
                }
                app.pendingUploads = app.pendingUploads + fileName + "," + filePath + "," ;
                app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
            }
        } catch (Throwable t) {
            app.log( 2, "FTPUpload ctor3", t ) ;
        }
    }
    
    @Override
    public
    void run()
    {
        try
        {
            String strTarget = "" ;
            String urlString = "" ;
            // Recorded in the error log so a failure can be placed at the step that threw.
            int traceStep = 1 ;
            boolean uploadWasSuccessful = false ;
            
            try
            {
                app.markActivity( "FTPUpload" ) ;
                
                // With no path, the name is used as the path. If both are empty the thread ends
                // without logging or a record.
                if( filePath.length() <= 0 ) {
                    filePath = fileName ;
                }
                if( filePath.length() <= 0 ) {
                    return ;
                }
                
                app.setStage( "ftp9" ) ;
                
                InputStream in = null ;
                OutputStream out = null ;
                traceStep = 2 ;
                app.lastActivity = PhoneEngine.nowMillis() ;
                try {
                    traceStep = 3 ;
                    if(  mode <= 0 ) {
                        mode = app.defaultRetries ;
                    }
                    if( mode <= 0 ) {
                        mode = app.fallbackRetries ;
                    }
                    // Target precedence: the explicit url, then defaultTarget (user account only),
                    // then fallbackTarget. If all are empty and ftpAuthLevel is at least 2, the
                    // target is built from the decoded parts below.
                    if(  strTarget.length() <= 0 ) {
                        strTarget =  url ;
                    }
                    if( strTarget.length() <= 0 && useUserAccount ) {
                        strTarget = app.defaultTarget ;
                    }
                    if( strTarget.length() <= 0 ) {
                        strTarget = app.fallbackTarget ;
                    }
                    
                    urlString = strTarget ;
                    
                    if( strTarget.length() <= 0 && app.ftpAuthLevel >= 2 )
                    {
                        String server ;
                        if( useUserAccount ) {
                            server = app.decode("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==") ;
                        } else {
                            server = app.decode("encrypted__3__FiIQWVgCExRoAw8MVFYA") ;
                        }
                        
                        strTarget = app.decode("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + 
                            server + "@" + app.secretAt( app.secretSeed, 27 ) + "/FILENAME" ;
                    }
                    
                    // Must produce the same name the constructors stored in pendingUploads.
                    // Otherwise the success branch cannot remove the entry.
                    if( fileName.length() <= 0 ) {
                        fileName = PhoneEngine.cleanName( PhoneEngine.baseName( filePath ) ) ;
                    } else {
                        fileName = PhoneEngine.cleanName( PhoneEngine.baseName( fileName ) ) ;
                    }
                    if( fileName.length() <= 0 ) {
                        fileName = PhoneEngine.defaultName(filePath ) ;
                    }
                    
                    traceStep = 4 ;
                    
                    //  insert the file name at the FILENAME or THEFILE placeholder
                    //
                    int tokenLength = "FILENAME".length() ;
                    int pos = strTarget.indexOf("FILENAME") ;
                    if( pos < 0 ) {
                        pos = strTarget.indexOf("THEFILE") ;
                        tokenLength = "THEFILE".length() ;
                    }
                    
                    if( pos >= 0 )
                    {
                        traceStep = 5 ;
                        strTarget = strTarget.substring(0, pos) + fileName + strTarget.substring(pos + tokenLength) ;
                    }
                    else if( strTarget.length() > 0 )
                    {
                        strTarget = strTarget + "/" + fileName ;
                    }
                    else if( strTarget.length() <= 0 )
                    {
                        strTarget = fileName ;
                    }
                    
                    // The order matters. DATETIME and DATE_TIME have to go before DATE and TIME;
                    // otherwise DATE and TIME would each replace only part of the longer token.
                    if( strTarget.indexOf("DATETIME") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "DATETIME", PhoneEngine.dateTimeStamp() ) ;
                    }
                    if( strTarget.indexOf("DATE_TIME") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "DATE_TIME", PhoneEngine.dateTimeStamp() ) ;
                    }
                    if( strTarget.indexOf("DATE") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "DATE", PhoneEngine.dateOnly() ) ;
                    }
                    if( strTarget.indexOf("TIME") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "TIME", PhoneEngine.timeOnly() ) ;
                    }
                    if( strTarget.indexOf("SERVER") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "SERVER",
                                PhoneEngine.sanitizeHost( app.lookupString(5343, true) ) ) ;
                    }
                    
                    // Incremented on every run, even when no COUNTER token is present. The
                    // substitution below changes fileName only, after it has already been inserted
                    // into strTarget.
                    ++PhoneEngine.uploadCounter ;
                    if( fileName.indexOf("COUNTER") >= 0 ) {
                        fileName = app.replaceToken( fileName, "COUNTER", 
                                PhoneEngine.formatNumber( PhoneEngine.uploadCounter ) ) ;
                    }
                    if( callId.length() > 0 && strTarget.indexOf("CALLID") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "CALLID", callId ) ;
                    }
                    if( user.length() > 0 && strTarget.indexOf("USER") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "USER", user ) ;
                    }
                    if( caller.length() > 0 && strTarget.indexOf("CALLER") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "CALLER", caller ) ;
                    }
                    if( called.length() > 0 && strTarget.indexOf("CALLED") >= 0 ) {
                        strTarget = app.replaceToken( strTarget, "CALLED", called ) ;
                    }
                    
                    // ";type=i" in an ftp URL asks for binary (image) transfer. It is added unless
                    // "type=" already appears after the first character.
                    if( strTarget.indexOf("type=") <= 0 )
                    {
                        strTarget += ";type=i" ;
                    }
                    
                    //  strip the credentials before logging
                    //
                    urlString = strTarget ;
                    if( urlString.indexOf('@') > 0 ) {
                        urlString = urlString.substring( urlString.indexOf('@') ) ;
                    }
                    app.log( app.eventLevel, "EVENT, ftp upload to: " + urlString + " from file: " + 
                            filePath + " (" + fileName + ")" ) ;
                    
                    traceStep = 6 ;
                    app.waitForFile( filePath, 40000L ) ;
                    
                    in = new BufferedInputStream( new FileInputStream( filePath ) ) ;
                    // The file is copied in 2048-byte chunks.
                    byte data[] = new byte[2048] ;
                    int total = 0 ;
                    int count ;
                    
                    traceStep = 7 ;
                    URL u = new URL( strTarget ) ;
                    URLConnection uc = null ;
                    
                    traceStep = 8 ;
                    traceStep = 88 ;
                    
                    // For ftp: URLs the JDK handler connects and logs in. getOutputStream() below
                    // then starts the transfer.
                    uc = u.openConnection() ;
                    traceStep = 9 ;
                    if( uc == null )
                    {
                        app.logRecord( "VREC,-1,4,2,"+ PhoneEngine.escapeField(urlString) + ","+ "cannot open connection,"+
                                (userInitiated?"USER":"AUTO"), 0, 222 ) ;    
                        app.log( 2, "ERROR, cannot open ftp connection for " +
                                " ftp upload to: " + urlString + 
                                " from file: " + filePath + " (" + fileName + ")" ) ;
                    }
                    else
                    {
                        traceStep = 99 ;
                        app.lastActivity = PhoneEngine.nowMillis() ;
                        
                        traceStep = 99001 ;
                        // Connect is limited to 10 s and reads to 30 s, and no interactive prompts
                        // are allowed, so an unreachable server cannot hang the thread
                        // indefinitely.
                        uc.setConnectTimeout( 10000 ) ;
                        uc.setReadTimeout( 30000 ) ;
                        uc.setAllowUserInteraction( false ) ;
                        
                        traceStep = 99002 ;
                        out = uc.getOutputStream() ;
                        traceStep = 99003 ;
                        if (out == null)
                        {
                            app.logRecord( "VREC,-1,4,2,"+ urlString + ","+ "cannot open stream,"+
                                    (userInitiated?"USER":"AUTO"), 0, 223 ) ;    
                            app.log( 2, "ERROR, cannot open ftp stream for " + 
                                    " ftp upload to: " + urlString + 
                                    " from file: " +filePath + " (" + fileName + ")" ) ;
                        }
                        else
                        {
                            traceStep = 10 ;
                            app.lastActivity = PhoneEngine.nowMillis() ;
                            
                            traceStep = 11 ;
                            // lastActivity is refreshed per chunk, so a long transfer keeps
                            // showing progress.
                            while( (count = in.read( data)) != -1)
                            {
                                traceStep = 111 ;
                                out.write(data, 0, count);
                                traceStep = 112 ;
                                total += count;
                                app.lastActivity = PhoneEngine.nowMillis() ;
                                traceStep = 113 ;
                            }
                            
                            traceStep = 12 ;
                            try {
                                out.flush() ;
                            } catch (Throwable xf1) {} // ignore
                            
                            // Success means at least one byte was written. An empty source file
                            // counts as a failure and stays pending.
                            if( total > 0 )
                            {
                                uploadWasSuccessful = true ;
                                if( app.dbLevel > 0 && app.pendingUploads.length() > 0 )
                                {
                                    // String.replace removes every occurrence, so the name and
                                    // path are cleared wherever they appear in the list.
                                    app.pendingUploads = app.pendingUploads.replace(
                                            filePath+",", "" ) ;
                                    app.pendingUploads = app.pendingUploads.replace(
                                            fileName+",", "" ) ;
                                    app.pendingUploads = app.pendingUploads.replace(
                                            filePath+",", "" ) ;
                                    app.pendingUploads = app.pendingUploads.replace(
                                            fileName+",", "" ) ;
                                    app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
                                }
                                app.logRecord( "VREC,-1,3,2,"+ PhoneEngine.escapeField(urlString) + ","+ "uploaded "+
                                    PhoneEngine.formatNumber(total)+" bytes," + 
                                    (userInitiated?"USER":"AUTO"), 0, 224 ) ;    
                                app.log( app.eventLevel, "EVENT, ftp upload finished successfully " + 
                                    PhoneEngine.formatNumber(total) + " bytes for" + 
                                    " ftp upload to: " + urlString + 
                                    " from xfile: " + filePath + " (" + fileName + ")" ) ;
                            }
                            else
                            {
                                app.logRecord( "VREC,-1,4,2,"+ PhoneEngine.escapeField(urlString) + ","+ "no upload data,"+
                                    (userInitiated?"USER":"AUTO"), 0, 225 ) ;    
                                app.log( app.eventLevel, "WARNING, ftp upload error no data uploaded " + 
                                    PhoneEngine.formatNumber(total) + " bytes for" + 
                                    " ftp upload to: " + urlString + 
                                    " from xfile: " + filePath + " (" + fileName + ")" ) ;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure after the checks above lands here. It writes a failure record
                    // and a log line carrying traceStep. The URL is logged only at verbosity 5 or
                    // above.
                    app.logRecord( "VREC,-1,4,2,"+ PhoneEngine.escapeField(urlString) + ","+ 
                            PhoneEngine.escapeField("upload error "+t.getMessage())+","+
                            (userInitiated?"USER":"AUTO"), 0, 226 ) ;   
                    if( app.verbosity >= 5 ) {
                        app.log( 2, "ftp upload error1 (" + fileName + " " + 
                                PhoneEngine.formatNumber(traceStep) + ") to " + urlString, t ) ;
                    } else {
                        app.log( 2, "ftp upload error1 (" + fileName + " " + 
                                PhoneEngine.formatNumber(traceStep) + ")", t ) ;
                    }
                }
                
                // The streams are closed here rather than in a finally block. This is reached
                // after both success and a caught failure.
                try {
                    app.lastActivity = PhoneEngine.nowMillis() ;
                    if(in!=null ) {
                        in.close();
                    }
                    if(out!=null){
                        out.close();
                    }
                } catch (Throwable t) {
                    app.log( 4, "ftp upload error3 " + fileName, t ) ;
                }
                
            } catch (Throwable t) {
                app.logRecord( "VREC,-1,4,2,"+ PhoneEngine.escapeField(urlString) + ","+ 
                    PhoneEngine.escapeField("upload error x "+t.getMessage())+","+
                    (userInitiated?"USER":"AUTO"), 0, 228 ) ;   
                app.log( 2, "ftp upload error4 " + fileName, t ) ;
            }
            
            try {
                // Deletion applies only to user-account uploads in mode 2. It happens on success,
                // or when there is no database (even after a failure), or when the database was
                // skipped and dbLevel is below 2. The sibling wav, mp3, ogg and gsm files of the
                // same base name are deleted too.
                if( useUserAccount && mode == 2 &&
                    (uploadWasSuccessful || app.dbLevel <= 0 || (skipDatabase && app.dbLevel < 2))
                )
                {
                    app.log( 5, "EVENT, removing local file " + filePath ) ;
                    app.deleteFile( filePath ) ;
                    app.deleteFile( PhoneEngine.withExtension(filePath, "wav") ) ;
                    app.deleteFile( PhoneEngine.withExtension(filePath, "mp3") ) ;
                    app.deleteFile( PhoneEngine.withExtension(filePath, "ogg") ) ;
                    app.deleteFile( PhoneEngine.withExtension(filePath, "gsm") ) ;
                    app.lastDeleted = "" ;
                }
                else if(!uploadWasSuccessful && app.dbLevel > 0 && skipDatabase == false )
                {
                    app.log( 5, "EVENT, not removing local file a " + filePath ) ;
                    
                    if( !app.pendingUploads.contains(
                        fileName + "," + filePath + ","
                    ))
                    {
                        app.pendingUploads = app.pendingUploads + 
                            fileName + "," + filePath + ",";
                        app.uploadState.lastSaved = PhoneEngine.nowMillis() ;
                    }
                }
                else
                {
                    app.log( 5, "EVENT, not removing local file b " + filePath ) ;
                }
                
                app.lastActivity = PhoneEngine.nowMillis() ;
            } catch (Throwable t) {
                app.log( 2, "ftp upload error5 " + fileName, t ) ;
            }
            
        } catch (Throwable t) {
            // Last-resort catch so no Throwable escapes the thread.
            PhoneEngine.logFatal( "FATALCATCH: hv564ddsd" ) ;
        }
        
    }
}
