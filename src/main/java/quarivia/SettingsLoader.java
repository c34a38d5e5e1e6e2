package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class runs the one-time startup sequence. It reads the config files, the document URL
 * parameters and the command line, then applies the settings in a fixed order.
 */
public final class SettingsLoader
{
   private quariviaMain phone = null;
   private PhoneEngine settings = null;

   private boolean initStarted = false;

   public SettingsLoader(quariviaMain phone, PhoneEngine settings)
   {
      this.phone = phone;
      this.settings = settings;
   }

   // *******************************************************************************************************************
   
   public final void init()
   {
      try
      {
         if( initStarted == true )
         {
            // already started, just exit
            return;
         }
         // The flag is set before any work, so a second call returns at once even if a step below
         // throws. It is never cleared, so this object initializes only once.
         initStarted = true;

         if( settings != null )
         {
            settings.initDone = false;
         }

      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn000", th0);
      }

      if( (phone != null) && (phone.mainThread != null) )
         phone.logMessage(3, "EVENT, (warn) maint thread is not null on init a");

      // Each step has its own try block, so a failure in one step is logged and the following
      // steps still run.
      try
      {
         loadConfiguration();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn1", th0);
      }

      try
      {
         applySettings();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn2", th0);
      }

      try
      {
         loadSettings();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn3", th0);
      }

      try
      {
         initServer();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn4", th0);
      }

      try
      {
         applySettings2();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn5", th0);
      }

      try
      {
         applySettings3();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn6", th0);
      }

      try
      {
         initialize();
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn7", th0);
      }
      
      // A reload requested by any step above runs here, after all steps. The counter is cleared
      // again after reloadConfig, so a request raised during the reload itself is dropped rather
      // than causing another reload.
      if( settings.pendingReload > 0 )
      {
         int pendingReload = settings.pendingReload;
         settings.pendingReload = 0;
         phone.logMessage(5, "EVENT,load config again on clearead B " + PhoneEngine.levelName( pendingReload ) );
         readCommandLine();
         settings.reloadConfig();
         settings.pendingReload = 0;
      }


      try
      {
         // clear command line after init
         quariviaMain.commandLine = "";

         // initDone is set only after the command line has been cleared. The engine is published
         // as current only after that.
         settings.initDone = true;

         PhoneEngine.current = settings;

         if( settings.logLevel >= 6 )
            phone.logMessage(6, "EVENT," + PhoneEngine.appTag + " main init finished");

      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.OnInitInnn888", th0);
      }
   } // init


   private void loadConfiguration()
   {
      // Status 5 to 9 means init already ran, so this returns. Any other value outside 1 to 4 (for
      // example 0 or 12) is reset to 1 below, while 1 to 4 is kept.
      if( (phone.moduleStatus >= 5) && (phone.moduleStatus < 10) )
      {
         phone.logMessage(5, "EVENT,on init already done " + PhoneEngine.levelName( phone.moduleStatus ) );
         return;
      }

      if( (phone.moduleStatus <= 0) || (phone.moduleStatus >= 5) )
      {
         phone.setModuleStatus( 1 , 30);
      }

      try
      {
         if( settings == null )
         {
            // The engine created here is also given to the frame, so both refer to the same
            // instance.
            settings = PhoneEngine.createInstance();

            phone.engine = settings;
            phone.logMessage(4, "EVENT,common initialized1");
         }
      }
      catch( Throwable th0 )
      {
         PhoneEngine.logException("ERROR: err424", th0);
      }

      settings.markPhase("wmain");
      phone.logMessage(5, "EVENT,on init " + PhoneEngine.levelName( settings.logLevel ) + " " + PhoneEngine.levelName( settings.debugLevel ));

      try
      {
         // The operating system locale is captured before the default is forced to English.
         // Swapping these steps would record English instead.
         if( phone.locale == null )
         {
            phone.locale = Locale.getDefault(); // what is in the operating system
         }

         if( PhoneEngine.keepLocale == false )
         {
            boolean loadedLocale = PhoneEngine.localeFlagA;
            boolean retainLocale = PhoneEngine.retainLocale;

            Locale.setDefault(Locale.ENGLISH);
         }
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.setlocaledef", th0);
      }

      try
      {
         phone.buttonBlinkCounts = new int[6];

         for( int i = 1; i <= 4; i++ )
            phone.buttonBlinkCounts[i] = 0;
      }
      catch( Throwable th0 )
      {
      }

      // The counter is cleared so that only reload requests raised during this load are handled
      // below.
      settings.pendingReload = 0;
      try
      {
         // preparse some parameters from the command line
         if( quariviaMain.commandLine.length() > 0 )
         {
            String tmp;

            // The preparse only finds a key that follows a "\r\n". A key on the very first line is
            // seen here only if the command line starts with "\r\n". readCommandLine has no such
            // limit.
            if( quariviaMain.commandLine.indexOf("\r\n" + "resetsettingsonconfigchange" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nresetsettingsonconfigchange=", "\r\n", false).trim();
               settings.resetOnChange = PhoneEngine.intOrDefault( tmp, settings.resetOnChange );
            }


            if( quariviaMain.commandLine.indexOf("\r\n" + "loglevel" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nloglevel=", "\r\n", false).trim();
               settings.logLevel = PhoneEngine.intOrDefault( tmp, settings.logLevel );
               settings.applyLogLevel();
            }

            // resetOnChange > 1 enables the command line hash comparison. resetOnChange > 0 is
            // enough for the resetsettings check further down.
            if( settings.resetOnChange > 1 )
            {
               // compare to a string that was retrieved from local settings before
               String oldHash = settings.getSetting("commandlinehash" , "", true);

               String newHash = commandLineHash();

               // No action is queued on the first run, because no hash is stored yet. It is also
               // skipped when the command line has no content. The new hash is stored either way.
               if( (oldHash.length() > 0) && (newHash.length() > 0) && (!oldHash.equalsIgnoreCase(newHash)) )
               {
                  settings.queueAction( 0,  191 );
               }

               // store the new hash
               settings.setSetting("commandlinehash" , newHash );
            }


            // second pass
            if( quariviaMain.commandLine.indexOf("\r\n" + "loglevel" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nloglevel=", "\r\n", false).trim();
               settings.logLevel = PhoneEngine.intOrDefault( tmp, settings.logLevel );
               settings.applyLogLevel();
            }

            if( quariviaMain.commandLine.indexOf("\r\n" + "handleexceptions" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nhandleexceptions=", "\r\n", false).trim();
               PhoneEngine.handleExceptions = PhoneEngine.intOrDefault( tmp, PhoneEngine.handleExceptions );
            }

            if( quariviaMain.commandLine.indexOf("\r\n" + "userdirectory" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nuserdirectory=", "\r\n", false).trim();
               if( tmp.length() > 0 )
               {
                  settings.setUserDirectory( tmp );
               }
            }

            if( quariviaMain.commandLine.indexOf("\r\n" + "shortuserdirectory" + "=") >= 0 )
            {
               tmp = settings.extractBetween(quariviaMain.commandLine, "\r\nshortuserdirectory=", "\r\n", false).trim();
               if( tmp.length() > 0 )
               {
                  settings.shortUserDirectory = settings.normalizePath( settings.expandPath(tmp) );
               }
            }

            if( settings.resetOnChange > 0 )
            {
               // The match is exact and case-sensitive, and it needs the trailing "\r\n".
               // "resetsettings=TRUE", or this line at the very end without a line break, does not
               // match.
               if( quariviaMain.commandLine.indexOf("\r\n" + "resetsettings" + "=true" + "\r\n") >= 0 )
               {
                  settings.queueAction( 0 , 18);

                  if( settings.settingsCache != null )
                  {
                     settings.settingsCache.clear();
                  }

                  Hashtable parms = settings.settingsMap;

                  if( settings.valueCache != null )
                  {
                     settings.valueCache.clear();
                  }

                  if( settings.defaultCache != null )
                  {
                     settings.defaultCache.clear();
                  }
               }
            }
         }
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone preparse command line", th0);
      }

      try
      {
         String configIni = "";

         // The first match wins. The search order is: the configured name as given, appDir,
         // shortUserDirectory, homeDir (skipped when it equals shortUserDirectory), then
         // fallbackDir (skipped when it equals homeDir). The same search is then repeated with
         // "wpcfg.ini" if the configured name differs.
         if( settings.fileExists(PhoneEngine.configFile) )
         {
            configIni = PhoneEngine.configFile;
         }
         else if( settings.fileExists( settings.appDir + PhoneEngine.configFile ) )
         {
            configIni = settings.appDir + PhoneEngine.configFile;
         }
         else if( (settings.shortUserDirectory.length() > 0) && settings.fileExists( settings.shortUserDirectory + PhoneEngine.configFile ) )
         {
            configIni = settings.shortUserDirectory + PhoneEngine.configFile;
         }
         else if( (settings.homeDir.length() > 0) && (settings.shortUserDirectory.equals(settings.homeDir) == false) && settings.fileExists( settings.homeDir + PhoneEngine.configFile ) )
         {
            configIni = settings.homeDir + PhoneEngine.configFile;
         }
         else if( (settings.fallbackDir.length() > 0) && (settings.fallbackDir.equals(settings.homeDir) == false) && settings.fileExists( settings.fallbackDir + PhoneEngine.configFile ) )
         {
            configIni = settings.fallbackDir + PhoneEngine.configFile;
         }
         else if( PhoneEngine.configFile.equalsIgnoreCase("wpcfg.ini") == false )
         {
            // fall back to the default config file name
            if( settings.fileExists( "wpcfg.ini" ) )
            {
               configIni = "wpcfg.ini";
            }
            else if( settings.fileExists( settings.appDir + "wpcfg.ini" ) )
            {
               configIni = settings.appDir + "wpcfg.ini";
            }
            else if( (settings.shortUserDirectory.length() > 0) && settings.fileExists( settings.shortUserDirectory + "wpcfg.ini" ) )
            {
               configIni = settings.shortUserDirectory + "wpcfg.ini";
            }
            else if( (settings.homeDir.length() > 0) && (settings.shortUserDirectory.equals(settings.homeDir) == false) && settings.fileExists( settings.homeDir + "wpcfg.ini" ) )
            {
               configIni = settings.homeDir + "wpcfg.ini";
            }
            else if( (settings.fallbackDir.length() > 0) && (settings.fallbackDir.equals(settings.homeDir) == false) && settings.fileExists( settings.fallbackDir + "wpcfg.ini" ) )
            {
               configIni = settings.fallbackDir + "wpcfg.ini";
            }
         }

         if( configIni.length() > 0 )
         {
            phone.logMessage(5, "EVENT,read config wpcfgini from " + configIni );
            String content = settings.readFile( configIni , true);

            String oldConfigServer = settings.getSetting("oldserverdetails" , "" , true);

            String configServer = settings.applyParams(content, 1);

            // The server details from the config file are compared with those stored on the last
            // run. The change is acted on only when resetOnChange > 1, no reload is pending, both
            // values are non-empty and differ, and the main thread is not running. If action 192
            // is queued, the same content is applied again in mode 1011.
            if( (settings.resetOnChange > 1) && (settings.pendingReload <= 0) && (configServer.length() > 0) && (oldConfigServer.length() > 0) && (configServer.equalsIgnoreCase(oldConfigServer) == false) )
            {
               if( (settings.mainThread == null) || (settings.mainThread.isRunning() == false) )
               {
                  if( settings.queueAction( 0, 192 ) == true )
                  {
                     settings.applyParams(content, 1011);
                  }
               }
            }

            if( configServer.length() > 0 )
            {
               // Only a non-empty result is stored, so a file without server details keeps the
               // previously stored value.
               settings.setSetting("oldserverdetails" , configServer );
            }
         }
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.fileparams21", th0);
      }

      try
      {
         String configIni = "";

         if( settings.fileExists(PhoneEngine.secondConfigFile) )
         {
            configIni = PhoneEngine.secondConfigFile;
         }
         else if( settings.fileExists( settings.appDir + PhoneEngine.secondConfigFile ) )
         {
            configIni = settings.appDir + PhoneEngine.secondConfigFile;
         }
         else if( (settings.homeDir.length() > 0) && settings.fileExists( settings.homeDir + PhoneEngine.secondConfigFile ) )
         {
            configIni = settings.homeDir + PhoneEngine.secondConfigFile;
         }
         else if( (settings.fallbackDir.length() > 0) && (settings.fallbackDir.equals(settings.homeDir) == false) && settings.fileExists( settings.fallbackDir + PhoneEngine.secondConfigFile ) )
         {
            configIni = settings.fallbackDir + PhoneEngine.secondConfigFile;
         }
         else
         {
            if( settings.fileExists( PhoneEngine.secondConfigFile ) )
            {
               configIni = PhoneEngine.secondConfigFile;
            }
            else
            {
               configIni = "";
            }
         }

         if( configIni.length() > 0 )
         {
            phone.logMessage(5, "EVENT,read config wpcfginisf from " + configIni );
            String content = settings.readFile( configIni , false);
            settings.applyParams(content, 111);
         }
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.fileparams22", th0);
      }

      if( PhoneEngine.skipDocParams == false )
      {
         try // load url parameters from browser
         {
            URL url = null;

            // read document url anyway
            url = settings.getDocumentUrl();

            if( url == null )
            {
               try
               {
                  url = quariviaMain.getPageUrl();
               }
               catch( Throwable th1 ){ }
            }

            if( (url != null) && (url.toString() != null) && (url.toString().indexOf("?") >= 0) )
            {
               settings.log(5, "EVENT,read doc parameters");
               String tmp = url.toString();
               tmp = tmp.substring( tmp.indexOf("?") + 1 );

               phone.parseDocParams( tmp );
            }
         }
         catch( Throwable th0 )
         {
            if( PhoneEngine.quietUrlErrors == false )
            {
               boolean loadedLocale = PhoneEngine.localeFlagA;
               settings.logError( 5 , "phone.loadurlparams", th0);
            }
         }
      }

      // Stored settings are loaded first and the command line last, so command line values
      // override both files and URL parameters.
      try
      {
         phone.loadSettings();

         // read command line last
         readCommandLine();

         loadFirstSettings(true);


         if( settings.pendingReload > 0 )
         {
            int pendingReload = settings.pendingReload;
            settings.pendingReload = 0;
            phone.logMessage(5, "EVENT,load config again on clearead A " + PhoneEngine.levelName( pendingReload ) );
            // After a reload, the command line is read again, so it still takes precedence over
            // the reloaded config.
            readCommandLine();
            settings.reloadConfig();
            loadFirstSettings(false);
            settings.pendingReload = 0;
         }
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.fileparams23", th0);
      }

      // This is set even when earlier steps failed, because each step catches its own errors.
      settings.loaded = true;

   } //loadConfiguration


   private void readCommandLine()
   {
      try
      {
         // params from command line
         if( quariviaMain.commandLine.length() <= 0 )
            return;

         if( settings.debugLevel >= 5 )
            settings.log(5, "EVENT,read commandline parameters" );

         String tail = quariviaMain.commandLine;

         // At most 2000 lines are read. Lines shorter than 3 characters are skipped.
         for( int btl = 0; btl < 2000; btl++ )
         {
            if( tail.length() <= 0 )
               break;

            String  bLine = settings.substringBefore( tail , "\r\n" , false );
            tail    = settings.substringAfter(  tail , "\r\n" , false );

            if( bLine.length() >= 3 )
            {
               String key = "";
               String value = "";

               // '=' takes precedence over ':'. For example, "a: b=c" gives key "a: b" and value
               // "c". A separator at position 0 leaves the key empty, so the line is ignored.
               if( bLine.indexOf("=") > 0 )
               {
                  key   = settings.substringBefore(bLine, "=", false).trim();
                  value = settings.substringAfter( bLine, "=", false).trim();
               }
               else if( bLine.indexOf(":") > 0 )
               {
                  key   = settings.substringBefore(bLine, ":", false).trim();
                  value = settings.substringAfter( bLine, ":", false).trim();
               }

               // Keys starting with '#', '/' or '-' are treated as comments. An empty value is
               // ignored here, so "NULL" is the way to assign an empty value.
               if( (key.length() > 0) && (value.length() > 0) && (key.charAt(0) != '#') && (key.charAt(0) != '/') && (key.charAt(0) != '-') ) // else ignore
               {
                  String busy = settings.getApiValue( key );

                  // A value already set through the API wins, and the command line value is only
                  // logged.
                  if( busy.length() > 0 )
                  {
                     if( settings.logLevel > 5 )
                     {
                        phone.logMessage(6, "EVENT,keep parameter for " + key + " set by API (" + busy + ") instead of cmdline (" + value + ")");
                     }
                  }
                  else
                  {
                     // remove the quotes
                     if( (value.length() > 1) && (value.charAt(0) == 34) && (value.charAt(value.length()-1) == 34) )
                        value = value.substring( 1, value.length() - 1 ).trim();

                     if( (key.length() > 1) && (key.charAt(0) == 34) && (key.charAt(key.length()-1) == 34) )
                        key = key.substring( 1, key.length() - 1 ).trim();

                     String valfix = settings.cleanValue( value , value );
                     boolean ignoreit = false;

                     // check defaults
                     if( (valfix.length() == 3) && (valfix.equals("DEF")) )
                     {
                        // use default from defaults map
                        valfix = settings.lookupDefault( settings.defaults , key );
                        ignoreit = true;

                        if( valfix == null)
                           continue;
                     }
                     else if( (valfix.length() == 4) && (valfix.equals("NULL")) )
                     {
                        // empty value
                        valfix = "";
                        ignoreit = true;
                     }
                     else if( (valfix.length() == 9) && (valfix.equals("undefined")) )
                     {
                        // skip assign
                        continue;
                     }

                     settings.putValue(key, valfix);
                     settings.setValue(key, valfix, true, 777 , ignoreit);
                  }
               } // key/value , not comments, etc
            }

         } // allLines
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.commandlineparams", th0);
      }
   } // readCommandLine

   // *******************************************************************************************************************


   // hash over the server related command line parameters
   private String commandLineHash()
   {
      try
      {
         if( quariviaMain.commandLine.length() <= 0 )
         {
            return "";
         }

         String tail = quariviaMain.commandLine;
         String outHash = 'x' + "";

         for( int btl = 0; btl < 2000; btl++ )
         {
            if( tail.length() <= 0 )
               break;

            String  bLine = settings.substringBefore( tail , "\r\n" , false );
            tail    = settings.substringAfter(  tail , "\r\n" , false );

            if( bLine.length() >= 3 )
            {
               String key = "";
               String value = "";

               if( bLine.indexOf("=") > 0 )
               {
                  key   = settings.substringBefore(bLine, "=", false).trim();
                  value = settings.substringAfter( bLine, "=", false).trim();
               }
               else if( bLine.indexOf(":") > 0 )
               {
                  key   = settings.substringBefore(bLine, ":", false).trim();
                  value = settings.substringAfter( bLine, ":", false).trim();
               }

               if( (key.length() > 0) && (value.length() > 0) && (key.charAt(0) != '#') && (key.charAt(0) != '/') && (key.charAt(0) != '-') ) // else ignore
               {
                  // remove the quotes
                  if( (value.length() > 1) && (value.charAt(0) == 34) && (value.charAt(value.length()-1) == 34) )
                     value = value.substring( 1, value.length() - 1 ).trim();

                  if( (key.length() > 1) && (key.charAt(0) == 34) && (key.charAt(key.length()-1) == 34) )
                     key = key.substring( 1, key.length() - 1 ).trim();

                  String valfix = settings.cleanValue( value , value );

                  if( key.equalsIgnoreCase("isserver") || key.equalsIgnoreCase("serveraddress")
                           || key.equalsIgnoreCase("proxyaddress") || key.equalsIgnoreCase("serveraddress_user")
                           || key.equalsIgnoreCase("serveraddress_orig") || key.equalsIgnoreCase("sipproxy")
                           || key.equalsIgnoreCase("websocketurl") || key.equalsIgnoreCase("platform") )
                  {
                     // Values are appended in command line order, and a repeated key adds its
                     // value each time. For example, isserver=1 followed by serveraddress=Host1
                     // gives "x1host1" before hashing. Reordering the same lines therefore changes
                     // the hash.
                     outHash = outHash + valfix.toLowerCase();
                  }
               } // key/value , not comments, etc
            }
         }

         outHash = settings.hashString( outHash );
         return outHash;
      }
      catch( Throwable th0 )
      {
         settings.logError( 5 , "phone.commandlineparamshash", th0);
         return "";
      }
   } // commandLineHash

   // *******************************************************************************************************************
}
