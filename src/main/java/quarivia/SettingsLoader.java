package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;
import java.util.ArrayList;
import java.awt.Color;
import javax.swing.UIManager;
import javax.swing.ImageIcon;
import javax.swing.Timer;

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

    // ---- from SettingsLoader.2.java
    /*
 * Applies startup parameters from PhoneEngine to static engine state and to the settings object,
 * in two passes.
 */

	
	/**
	 * Early startup pass. With fullLoad false it stops after the single-instance check and
	 * autocfgsave. A full load can also trigger a settings reset. Any throwable is logged, and
	 * settings applied before it stay in place.
	 */
	private void loadFirstSettings(boolean fullLoad)
	{
		try
		{
			// A negative value is forced to 1.
			if((PhoneEngine.handleExceptions=settings.getIntSetting("handleexceptions", PhoneEngine.handleExceptions))<0)
			{
				PhoneEngine.handleExceptions=1;
			}
			
			if((PhoneEngine.changeSystemSettings=settings.getIntSetting("changesystemsettings", PhoneEngine.changeSystemSettings))==0)
			{
				PhoneEngine.skipSystemSettings();
			}
				
			String configFile=settings.normalizePath(settings.getSetting("configfilename","",true));
			// Both config file names change only when configfilename is given. The extended name
			// defaults to one derived from it.
			if(configFile.length()>0)
			{
				settings.configFileName= configFile;
				settings.configFileNameEx=settings.normalizePath(settings.getSetting("configfilenameex",PhoneEngine.toConfigFileNameEx(configFile),true));
			}
		
			PhoneEngine.singleInstance=settings.getBool("singleinstance", PhoneEngine.singleInstance);
			
			// Runs after singleinstance is read so the parameter takes effect.
			settings.checkSingleInstance();
		
			settings.autoCfgSave = settings.getIntSetting("autocfgsave", settings.autoCfgSave);
			
			if(!fullLoad) {
				return;
			}
			
			// Reset reason code passed to resetSettings: 20 by default, 201 for a configversion
			// change, 288 for a stored cfg file version change.
			int i=20;
			boolean b=PhoneEngine.parseBool(settings.getSetting("resetsettings","",true),false);
		
			PhoneEngine.configVersion = settings.getIntSetting("configversion", PhoneEngine.configVersion);
			PhoneEngine.prevConfigVersion = settings.getIntSetting("prevconfigversion", PhoneEngine.prevConfigVersion);
			settings.resetSettingsOnVersionChange = settings.getIntSetting("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
			settings.resetSettingsOnConfigChange = settings.getIntSetting("resetsettingsonconfigchange", settings.resetSettingsOnConfigChange);
			if(PhoneEngine.prevConfigVersion!=PhoneEngine.configVersion)
			{
				if(PhoneEngine.configVersion>0 && !b && settings.resetSettingsOnVersionChange>1)
				{
					b=true;
					i=201;
				}
				
				// The new version is stored as prevconfigversion, so the reset fires once per
				// version change and not on every load.
				settings.setIntSetting("prevconfigversion", PhoneEngine.configVersion);
			}
			
			int ploading = PhoneEngine.parseInt(settings.getSetting("lastcfgfileversion"),0);
			if(settings.resetSettingsOnVersionChange>1)
			{
				if(ploading!=settings.cfgFileVersion)
				{
					// A reset needs a stored version in 1..999999999. On a first run the stored
					// value parses to 0, so it is only overwritten and no reset happens.
					if(ploading>0 && ploading<=999999999)
					{
						settings.setIntSetting("lastcfgfileversion", settings.cfgFileVersion);
						// A reason already set by the configversion check (201) is kept. Only the
						// default 20 is replaced by 288.
						if(i<=20)
						{
							i=288;
						}
						b=true;
					}
					else
					{
						if(ploading!=settings.cfgFileVersion)
						{
							settings.setIntSetting("lastcfgfileversion", settings.cfgFileVersion);
						}
					}
				}
			}
			else
			{
				if(ploading!=settings.cfgFileVersion)
				{
					settings.setIntSetting("lastcfgfileversion", settings.cfgFileVersion);
				}
			}
			if(ploading<=0)
			{
				boolean backgroundHost=PhoneEngine.isBackgroundHost;
			}
	
			if(b)
			{
				settings.resetSettings(0, i);
			}
		}
		catch(Throwable e)
		{
			settings.logThrowable(5, "phone.LoadFirstSettings", e);
		}
	}
	
	/**
	 * Main settings pass: directories, logging, platform and API ports, license, server,
	 * networking, provisioning and subscription counters. Each try block logs its own failure and
	 * lets the later blocks still run.
	 */
	private void applySettings() {
		PhoneEngine.passPhrase=settings.getSetting("passPhrase",
				PhoneEngine.passPhrase, true);

		// An empty result keeps the current user directory.
		String spath=settings.normalizePath(settings.expandPath(settings.getSetting("userdirectory",
				settings.userDirectory, true)));
		if(spath.length()>0) {
			settings.setUserDirectory(spath);
		}
		spath=settings.normalizePath(settings.expandPath(settings.getSetting("shortuserdirectory",
				"", true)));
		if(spath.length()>0) {
			settings.shortUserDirectory=settings.normalizePath(settings.expandPath(spath));
		}
		settings.storageDir=settings.normalizePath(settings.expandPath(settings.getSetting("storagedir",
				settings.storageDir, true)));
		// Directories are created only for non-empty paths.
		if(settings.storageDir.length()>0) {
			settings.createDirectory(settings.storageDir);
		}
		settings.logPath=settings.normalizePath(settings.expandPath(settings.getSetting("logpath",
				settings.logPath, true)));
		if(settings.logPath.length()>0) {
			settings.createDirectory(settings.logPath);
		}
		try
		{
			PhoneEngine.logView=settings.getIntSetting("canopenlogview", PhoneEngine.logView);
			// logview is read after canopenlogview, so it wins when both are given.
			PhoneEngine.logView=settings.getIntSetting("logview", PhoneEngine.logView);
			
			PhoneEngine.maxLogLevel=settings.getIntSetting("maxloglevel", PhoneEngine.maxLogLevel);
			PhoneEngine.minLogLevel=settings.getIntSetting("minloglevel", PhoneEngine.minLogLevel);
			settings.logLevel=settings.getIntSetting("loglevel", settings.logLevel);
			PhoneEngine.useLoggerThread=settings.getIntSetting("useloggerthread", PhoneEngine.useLoggerThread);
			PhoneEngine.indentLogs=settings.getIntSetting("indentlogs", PhoneEngine.indentLogs);
			PhoneEngine.useToolkit=settings.getIntSetting("usetoolkit", PhoneEngine.useToolkit);
			// A value of 1 is resolved here: 0 on a headless runtime, 2 otherwise. Later code
			// never sees 1.
			if(PhoneEngine.useToolkit==1) {
				if(PhoneEngine.isHeadless) {
					PhoneEngine.useToolkit=0;
				}
				else {
					PhoneEngine.useToolkit=2;
				}
			}
			
			settings.logPolling=settings.getIntSetting("logpolling", settings.logPolling);
			settings.refreshSettings();
			
			PhoneEngine.extClockDiff=settings.getLongSetting("extclockdiff", PhoneEngine.extClockDiff);
			PhoneEngine.fromExe=settings.getBool("fromexe", PhoneEngine.fromExe);
			
			// An unrecognized platform is still stored but leaves isWeb and isDesktop unchanged.
			String strpl=settings.getSetting("platform","",true).toLowerCase(PhoneEngine.caseLocale).trim();
			if(strpl.length()>0) {
				PhoneEngine.platform=strpl;
				
				if(strpl.equals("web")) {
					PhoneEngine.isWeb=true;
					PhoneEngine.isDesktop=false;
				}
				else if(strpl.equals("desktop") || strpl.equals("windesktop") || strpl.equals("winservice") || strpl.equals("winsdk") || strpl.equals("linmacservice") || strpl.equals("macservice") || strpl.equals("linservice") || strpl.equals("linwinservice")) {
					PhoneEngine.isWeb=false;
					PhoneEngine.isDesktop=true;
				}
				
				if(strpl.equals("winservice") ) {
					PhoneEngine.isService=true;
				}
				if(strpl.equals("linmacservice") || strpl.equals("macservice") || strpl.equals("linservice") || strpl.equals("linwinservice")) {
					PhoneEngine.isService=true;
					PhoneEngine.isUnixService=true; 
				}
				if(strpl.equals("winsdk") ) {
					PhoneEngine.isService=true;
					PhoneEngine.isSdk=true;
				}
				
			}
			
			// isUnixService may already be true before this call. It always implies isService.
			if(PhoneEngine.isUnixService) {
				PhoneEngine.isService=true;
				settings.setServicePorts();
				phone.log(5, "EVENT, wpapiconnectport set to i1 "+PhoneEngine.formatInt(settings.apiConnectPort));
			}
			else {
				boolean embeddedApp=PhoneEngine.isEmbeddedApp;
				if(PhoneEngine.isSdk) {
					settings.apiPort=18622;
					settings.apiSecondaryPort=18622;
					settings.apiConnectPort=18621;
					phone.log(5, "EVENT, wpapiconnectport set to na "+PhoneEngine.formatInt(settings.apiConnectPort));
					
					settings.apiLaunchMode=0;
				}
				else if(PhoneEngine.isService) {
					settings.apiPort=18522;
					settings.apiSecondaryPort=18522;
					settings.apiConnectPort=18521;
					if(strpl.equals("linmacservice") || strpl.equals("macservice") || strpl.equals("linservice") || strpl.equals("winlinservice") || strpl.equals("linwinservice")) {
						PhoneEngine.isUnixService=true; 
						settings.setServicePorts();
						phone.log(5, "EVENT, wpapiconnectport set to nba "+PhoneEngine.formatInt(settings.apiConnectPort));
					}
					else {
						phone.log(5, "EVENT, wpapiconnectport set to nbb "+PhoneEngine.formatInt(settings.apiConnectPort));
					}
				}
				else if(PhoneEngine.isDesktop && (settings.apiPort==19422 || settings.apiSecondaryPort==0 || settings.apiSecondaryPort==19422)) {
					settings.apiPort=18422;
					settings.apiSecondaryPort=18422;
					settings.apiConnectPort=18421;
					phone.log(5, "EVENT, wpapiconnectport set to o "+PhoneEngine.formatInt(settings.apiConnectPort));
				}
				else if(PhoneEngine.isWeb && settings.apiPort==18422) {
					settings.apiPort=19422;
					settings.apiSecondaryPort=0;
					settings.apiConnectPort=19421;
					phone.log(5, "EVENT, wpapiconnectport set to p "+PhoneEngine.formatInt(settings.apiConnectPort));
				}
			}
			
			settings.encV2ProxyMode=settings.getIntSetting("encv2_proxymode", settings.encV2ProxyMode);
			settings.encV2TMode=settings.getIntSetting("encv2_tmode", settings.encV2TMode);
			// Log levels above 9 turn on JVM-wide SSL and HttpURLConnection debug output through
			// system properties.
			if(settings.logLevel>9)
			{
				PhoneEngine.setSystemProperty("javax.net.debug",
						"all");
				PhoneEngine.setSystemProperty(
						"sun.net.www.protocol.http.HttpURLConnection.level",
						"ALL");
			}
			if(settings.logLevel>7) {
				
				PhoneEngine.verboseDebug=true;
			}
			
			// The log level decides the default for file logging. The logtofile and canlogtofile
			// parameters read below still override it.
			if(settings.logLevel<2)
			{
				if(settings.logToFile>0)
				{
					settings.logToFile=0;
				}
			}
			else if(settings.logLevel>4) {
				if(settings.logToFile<=0) {
					settings.logToFile=1;
				}
			}
			
			phone.generatedHKeys=PhoneEngine.parseInt(settings.getSetting("generatedhkeys","",true),0);
			
			settings.logToFile=settings.getIntSetting("logtofile", settings.logToFile);
			settings.logToFile=settings.getIntSetting("canlogtofile", settings.logToFile);
			
			String hCurrStr=settings.getSetting(settings.licenseParamName, "", true).trim();
			
			// A non-empty alternate license parameter overrides the primary one.
			hCurrStr=settings.getSetting(settings.licenseParamNameAlt, hCurrStr, true).trim();		
			
			if(hCurrStr.length()>0&&!hCurrStr.equals(settings.licenseKey))
			{
				settings.licenseKey=hCurrStr;
				
				if(settings.licenseState==0) {
					if(settings.licenseKey.length()>0) {
						// The license state is raised only when the key came from raw parameters
						// and matches neither stored value.
						if(PhoneEngine.rawParameters.contains(settings.licenseParamName+"=")) {
						
							if(!settings.licenseKey.equals(settings.getSetting("hlcka")) && !settings.licenseKey.equals(settings.getSetting("hlckf"))) {
			
								settings.licenseState=1;
							} 
						}
					} 
				}
			}

			PhoneEngine.licenseId=settings.getSetting("licenseid", PhoneEngine.licenseId, true).trim();
			int hMagicTmp=settings.getIntSetting("adbtlc", 0);
			
			// The adbtlc value changes the exchange mode only when no license key is set. 741 and
			// 914 are remapped and other positive values are passed through. The branding code
			// below always gets the raw value.
			if(settings.licenseKey.length()<=0)
			{
				if(hMagicTmp==741) {
					phone.API_SetXChange(4);
				}
				else if(hMagicTmp==914) {
					phone.API_SetXChange(11);
				}
				else if(hMagicTmp>0) {
					phone.API_SetXChange(hMagicTmp);
				}
			}
			
			settings.setBrandingCode(hMagicTmp);

			// log window opens for logview>2, or for logview==2 when detailed logging runs in an interactive build
			boolean openLogFrame=false;
			if(PhoneEngine.logView>1) {
				if(PhoneEngine.logView>2) {
					openLogFrame=true;
				}
				else if(settings.logLevel>2 && settings.activeLogLevel>2 && !PhoneEngine.isHeadless && !PhoneEngine.isWeb && !PhoneEngine.isSdk) {
					boolean backgroundHost=PhoneEngine.isBackgroundHost;
					if(!PhoneEngine.isService) {
						openLogFrame=true;
					}
				}
			}
			if(openLogFrame) {
				phone.editButton.setVisible(true);
				phone.appState=new LogFrame(settings);
				phone.appState.setTitle(settings.translate("Logs",false));
				phone.appState.setSize(640, 480);
				settings.showFrame(phone.appState, null);
			}
			else if(PhoneEngine.logView>=0) {
				// The edit button follows the same conditions as the log frame above. A negative
				// logview always hides it.
				if(PhoneEngine.logView<=1) {
					if(settings.logLevel<=2 || settings.activeLogLevel<=2 || PhoneEngine.isHeadless || PhoneEngine.isWeb || PhoneEngine.isSdk) {
						phone.editButton.setVisible(false);
					}
					else {
						boolean backgroundHost=PhoneEngine.isBackgroundHost;
						if(PhoneEngine.isService) {
							phone.editButton.setVisible(false);
						}
						else {
							phone.editButton.setVisible(true);
						}
					}
				}
				else {
					phone.editButton.setVisible(true);
				}
			}
			else {
				phone.editButton.setVisible(false);
			}
			
			phone.initLogView();
		}
		catch (Throwable e) {
			settings.logException(1, "phone.wp.logframe", e);
		}
		try
		{
			settings.setLocale(settings.getSetting("locale", "", true));
			settings.setLanguage(settings.getSetting("language", "", true));
			
			// -1 marks that neither a language index nor a language code is set.
			if(PhoneEngine.languageIndex<=0 && PhoneEngine.languageCode.length()<=0)
			{
				PhoneEngine.languageIndex=-1;
			}
		}
		catch (Throwable e) {
			settings.logException(2, "phone.lang", e);
		}
		try
		{
			if(phone.mainThread != null)
			{
				phone.log(3, "EVENT, (warn) maint thread is not null on init b");
			}
		} catch(Throwable e) {
		}
		
		// autocfgsave is read again so parameters applied since the first load take effect.
		settings.autoCfgSave = settings.getIntSetting("autocfgsave", settings.autoCfgSave);
		
		phone.log(3, "EVENT,"+PhoneEngine.appName +" init (from  "+PhoneEngine.formatInt(phone.retryCount)+" loglevel is "+PhoneEngine.formatInt(settings.logLevel)+")");
		

		// Address precedence is serveraddress_orig (defaulting to the stored original), then
		// serveraddress_user, then serveraddress.
		String iCurrStr=settings.getSetting("serveraddress_orig",PhoneEngine.serverAddressOrig, true);
		if(iCurrStr.length()<=0) {
			iCurrStr=settings.getSetting("serveraddress_user","", true);		
		}
		if(iCurrStr.length()<=0) {
			iCurrStr=settings.getSetting("serveraddress","", true);		
		}
		if(iCurrStr.length() > 0) {
			String st=PhoneEngine.normalizeAddress(iCurrStr);
			phone.setServerAddress(st, true, 1);
			
			settings.applyServerAddress();
		}
	
		settings.upperServer = settings.getSetting("upperserveraddress", settings.upperServer, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		// upperserver is read after upperserveraddress, so it wins.
		settings.upperServer = settings.getSetting("upperserver", settings.upperServer, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		PhoneEngine.upperServerDomain = settings.getSetting("upperserverdomain", PhoneEngine.upperServerDomain, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		
		PhoneEngine.upperServerIp = settings.getSetting("upperserverip", PhoneEngine.upperServerIp, true).toLowerCase(PhoneEngine.caseLocale).trim();
		PhoneEngine.upperProxy = settings.getSetting("upperproxy", PhoneEngine.upperProxy, true).toLowerCase(PhoneEngine.caseLocale).trim();
		PhoneEngine.upperServerTransport=settings.getIntSetting("upperservertransport", PhoneEngine.upperServerTransport);
		
		// Fallback order is domain, then IP. Line 400 then fills the domain only when upperServer
		// came from parameters or the IP.
		if(settings.upperServer.length()<=0 && PhoneEngine.upperServerDomain.length()>0) {
			settings.upperServer=PhoneEngine.upperServerDomain;
		}
		if(settings.upperServer.length()<=0 && PhoneEngine.upperServerIp.length()>0) {
			settings.upperServer=PhoneEngine.upperServerIp;
		}
		if(PhoneEngine.upperServerDomain.length()<=0 && settings.upperServer.length()>0) {
			PhoneEngine.upperServerDomain=settings.upperServer;
		}

		if(settings.activeLogLevel>=5) {
			settings.logEvent(5, "EVENT, upper server set0 to " + settings.upperServer + " / " + PhoneEngine.upperServerDomain + " / " + PhoneEngine.upperProxy, false);
			
		}
		
		
		settings.favLocalIp=settings.getSetting("fawlocalip", settings.favLocalIp, true).trim();
		// favlocalip is read after fawlocalip and overrides it.
		settings.favLocalIp=settings.getSetting("favlocalip", settings.favLocalIp, true).trim();
		
		settings.localSdpIp=settings.getSetting("localsdpip", settings.localSdpIp, true);
		settings.localSdpPort=settings.getIntSetting("localsdpport", settings.localSdpPort);
		
		settings.localIp=settings.getSetting("localip",
				settings.localIp, true).trim();
		settings.setLocalIp(settings.localIp);
		
		settings.bindToLocalIp=settings.getIntSetting("bindtolocalip",
				settings.bindToLocalIp);
		settings.bindIp=settings.getSetting("bindip", settings.bindIp, true);
		settings.rtpBindIp=settings.getSetting("rtpbindip", settings.rtpBindIp, true);

		settings.handleSipAlg=settings.getIntSetting("handlesipalg",
				settings.handleSipAlg);
		
		// JVM IP stack properties set the defaults first. The inet and ipv parameters below can
		// override them.
		String preferipv4str=PhoneEngine.getSystemProperty("java.net.preferIPv4Stack");
		if(preferipv4str.equalsIgnoreCase("true")) {
			settings.ipv6Enabled = false;
			settings.ipv4Enabled = true;
		}
		preferipv4str=PhoneEngine.getSystemProperty("java.net.preferIPv6Addresses");
		if(preferipv4str.equalsIgnoreCase("true")) {
			settings.ipv6Enabled = true;
			settings.preferIpv = 2;
		}
	
		settings.inet=settings.getIntSetting("inet",settings.inet);
		settings.ipv6Enabled=settings.getBool("enableipv6", settings.ipv6Enabled);
		settings.ipv6Enabled=settings.getBool("hasipv6", settings.ipv6Enabled);
		settings.ipv4Enabled=settings.getBool("hasipv4", settings.ipv4Enabled);
		settings.preferIpv=settings.getIntSetting("preferipv",
				settings.preferIpv);
		settings.listenOnIpv6=settings.getBool("listenonipv6", settings.listenOnIpv6);
		settings.ipvDualStack=settings.getBool("ipvdualstack", settings.ipvDualStack);
		settings.cropIpv6ScopeId=settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);
		
		// The check flags are cleared before configureIpVersions so the IP versions are evaluated
		// again on this init.
		settings.ipv4Checked=false;
		settings.ipv6Checked=false;
		
		settings.ipvCheckState=2;
		settings.configureIpVersions(settings.getSetting("inet", PhoneEngine.intToString(settings.inet), true), settings.getSetting("hasipv4", "", true), settings.getSetting("hasipv6", "", true), settings.getSetting("preferipv", "", true), settings.getSetting("listenonipv6", "", true), settings.getSetting("bindip", "", true)
				, settings.getSetting("serveraddress", phone.getServerAddress(), true), settings.getSetting("proxyaddress", PhoneEngine.proxyAddress, true));
		
		if(settings.activeLogLevel>=5) {
			settings.logEvent(5, "EVENT,ipv inet: "+PhoneEngine.intToString(settings.inet)+", ipv4: "+PhoneEngine.boolToString(settings.ipv4Enabled)+", ipv6: "+PhoneEngine.boolToString((PhoneEngine.ipv6Supported && settings.ipv6Enabled))+", preferipv: "+PhoneEngine.ipvToString(settings.preferIpv)+", listenipv6: "+PhoneEngine.boolToString(settings.listenOnIpv6)+", cropscope: "+PhoneEngine.boolToString(settings.cropIpv6ScopeId)+", bindip: "+settings.bindIp, false);
		}
		
		// The async init task is started only until asyncInitDone is set.
		if(!settings.asyncInitDone)
		{
			new MAsyncTask(settings, 9);
		}
		
		settings.ftpAutoProvisioning=settings.getSetting("ftp_autoprovisioning", "", true).trim();
		settings.ftpAddr=settings.getSetting("ftp_addr", settings.ftpAddr, true).trim();
		settings.httpAddr=settings.getSetting("http_addr", settings.httpAddr, true).trim();
		settings.ftpContacts=settings.getSetting("ftp_contacts", settings.ftpContacts, true).trim();
		settings.fAutoProvisioning=settings.getIntSetting("fautoprovisioning", settings.fAutoProvisioning);
		settings.loadContacts=settings.getIntSetting("loadcontacts", settings.loadContacts);
		// The result is always 0 or 3. With 2 and a non-empty ftp_addr it becomes 3. With 2, an
		// empty ftp_addr and an empty ftp_autoprovisioning it becomes 0. Any value above 3 becomes
		// 3.
		if(settings.fAutoProvisioning<=3 && ((settings.fAutoProvisioning<=1 || settings.ftpAddr.length()<=0) && (settings.fAutoProvisioning<=0 || settings.ftpAutoProvisioning.length()<=0))) {
			settings.fAutoProvisioning=0;
		}
		else {
			settings.fAutoProvisioning=3;
		}
		// The result is either the value capped at 1 or 4. With 3 and a non-empty ftp_addr it
		// becomes 4. With 3 and both ftp_addr and ftp_contacts empty it becomes 1. A value of 0 or
		// below is left as it is.
		if(settings.loadContacts<=4 && ((settings.loadContacts<=2 || settings.ftpAddr.length()<=0) && (settings.loadContacts<=1 || settings.ftpContacts.length()<=0)))
		{
			if(settings.loadContacts>1) {
				settings.loadContacts=1;
			}
		}
		else
		{
			settings.loadContacts=4;
		}
		// 3: the settings file is fetched from the FTP server and applied like wpcfg.ini; 4: the
		// contact list is fetched from it into the contacts (a failed fetch keeps them).
		if(settings.fAutoProvisioning==3) {
			settings.applyParams(settings.ftpFetch(settings.ftpAutoProvisioning, FTPDownload.FTP_ANY), 1);
		}
		String ftpContactList;
		if(settings.loadContacts==4 && (ftpContactList=settings.ftpFetch(settings.ftpContacts, FTPDownload.FTP_CONTACTS)).length()>0) {
			settings.messaging().setContacts(ftpContactList);
		}
		// Settings are refreshed again after the provisioning and contact modes are normalized.
		settings.refreshSettings();
	
		settings.ed137=settings.getIntSetting("ed137", settings.ed137);
		// Reads ed137 before initializing with it.
		settings.initEd137();
		
		settings.maxForwards=settings.getIntSetting("maxforwards",
				settings.maxForwards);
		settings.defPtt=settings.getIntSetting("defptt",
				settings.defPtt);
		settings.processMutedRtp=settings.getIntSetting("processmutedrtp",
				settings.processMutedRtp);
		settings.pttId=settings.getIntSetting("pttid",
				settings.pttId);
		settings.disconEd137RtpTimeout=settings.getIntSetting("disconed137rtptimeout",
				settings.disconEd137RtpTimeout);

		try {
			
			settings.initCount++;
			// Every 101st init (101, 202, …) or more than 30 failed subscriptions clears the
			// subscription state and the traffic counters.
			if(PhoneEngine.hasSubscriptions && (settings.initCount%101==0 || settings.subsFailCount>30)) {
				if(settings.subsFailCount>30) {
					phone.log(3, "EVENT,reset counter because subs fails");
				}
				else {
					phone.log(3, "EVENT,reset counter because subs runs");
				}
				settings.subsMode=6;
				settings.subsIndex=-1;
				settings.subsCount=0;
				settings.subsPending=0;
				settings.subsTarget="";
				settings.subsContact="";
				settings.subsResponse="";
				settings.subsSent=0;
				settings.subsReceived=0;
				
				settings.rtpPacketsSent=0;
				settings.rtpPacketsReceived=0;
				settings.rtpBytesSent=0;
				settings.rtpBytesReceived=0;
				
				settings.packetsSent=0;
				settings.packetsReceived=0;
				
				settings.packetsLost=0;
				
				settings.subsFailCount=0;
				if(settings.subscriptionsActive && settings.mainThread!=null) {
					settings.mainThread.reset();
				}
				phone.bytesSent2=PhoneEngine.nowMillis();
				
			}
		
			// Maintenance starts after the counter reset. A failure in either step is logged under
			// the same tag.
			phone.startMaintenance();
		} catch(Throwable e) {
			settings.logException(1, "jbinit", e);
		}
	}

    // ---- from SettingsLoader.3.java
    /*
 * Copies configuration values into the QuariviaCore statics, the settings object and the applet's
 * widgets. Most values are read with the current field as the default, so a key that is not stored
 * leaves the value already in place.
 */



    /**
     * Reads every setting in one pass. Small groups at the top have their own try blocks, so a
     * failure there leaves the groups before it applied. The large block at the end stops at the
     * first throwable, so every key after the failing one keeps its previous value.
     */
    private void loadSettings() {
        if(settings.logLevel>4){
            // set debug if not set
            if(settings.debugState<=0)
                settings.debugState=1;
            phone.dismiss_button.setEnabled(true);
            phone.dismiss_button.setVisible(true);
            phone.copyright.setVisible(false);
        }

        // l and l1 are scratch values reused for unrelated keys: redialonfail, haschat and
        // textmessaging, rejectonvoipbusy, autoanswer_forward and backgroundcalls. Nothing carries
        // over between those uses.
        int l1, l;

        try{
            // set copyright
            if(PhoneEngine.copyrightMode<3){
                if(PhoneEngine.copyrightText.length()>0)
                    phone.copyright.setText(settings.localize(PhoneEngine.copyrightText));
                else
                    phone.copyright.setVisible(false);
            }
        }catch(Throwable x){}

        try{
            // Mobile mode makes compact the default. A stored "compact" value still wins either
            // way. Boolean.valueOf gives false for any string other than "true", ignoring case.
            if(settings!=null&&settings.mobileMode)
                phone.compactMode=Boolean.valueOf(settings.getStringSetting(
                        "compact", "true"));
            else
                phone.compactMode=Boolean.valueOf(settings.getStringSetting(
                        "compact", "false"));
            // autoCallEnabled follows compactMode, except in embedded mode, where it is always
            // cleared.
            phone.autoCallEnabled=phone.compactMode;
            if(PhoneEngine.embeddedMode)
                phone.autoCallEnabled=false;
        }catch(Throwable x){}

        // The inner assignment stores the trimmed raw address in serverAddress before
        // normalizeAddress runs. The normalized result then replaces it. The fallback is
        // preconfigServerAddress as it stands now, because its own key is only read further down.
        try{
            // load server address first
            PhoneEngine.serverAddress = PhoneEngine.normalizeAddress(PhoneEngine.serverAddress=settings.getStringSetting(
                    "serveraddress", PhoneEngine.preconfigServerAddress).trim());
            settings.displaySipUsername = settings.getBoolSetting("displaysipusername",settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolSetting("displaydisplayname",settings.displayDisplayName);

            // The key string must be read before buildFastEncryptKey runs, so that a stored key,
            // not the old one, produces fastEncryptKeyBytes.
            settings.fastEncrypt = settings.getBoolSetting("fastencrypt",settings.fastEncrypt);
            PhoneEngine.fastEncryptKey = settings.getStringSetting("fastencryptkey",
                    PhoneEngine.fastEncryptKey);
            settings.fastEncryptKeyBytes = PhoneEngine.buildFastEncryptKey(PhoneEngine.fastEncryptKey);

            // Hiding is paired by code, not by label name: displaySipUsername controls
            // displayNameLabel and inputField, and displayDisplayName controls domainLabel and
            // displayNameField.
            if(!settings.displaySipUsername){
                phone.displayNameLabel.setVisible(false);
                phone.inputField.setVisible(false);
            }
            if(!settings.displayDisplayName){
                phone.domainLabel.setVisible(false);
                phone.displayNameField.setVisible(false);
            }
        } catch(Throwable x) {
            settings.logError(3, "cannot load displayauthname", x);
        }

        // enable/disable Debug
        try {
            // Errors in this group are swallowed without logging.
            PhoneEngine.debug = settings.getBoolSetting("debug",PhoneEngine.debug);
            settings.allowHttpUserInteraction = settings.getBoolSetting("allowhttpuserinteraction",
                    settings.allowHttpUserInteraction);
        } catch(Throwable x) {
        }

        try {
            PhoneEngine.startSipStack = settings.getIntSetting("startsipstack",PhoneEngine.startSipStack);
            // An unset "register" key reads as the empty string. The empty string matches none of
            // the literal values below, so an unset key falls through to the automatic credential
            // check.
            String n = settings.getStringSetting("register","");
            // A first pass by boolean value: true raises registerMode to at least 1 and keeps any
            // higher mode, anything else resets it to 0. The literal checks below refine this, and
            // the auto branch can raise it again.
            if(PhoneEngine.toBoolean(n, false)){
                if(settings.registerMode<=0) settings.registerMode=1;
            }else
                settings.registerMode=0;

            // "false" and "0" also clear mustConnect. "true" and "2" raise the mode to at least 1,
            // and "2" additionally sets mustConnect. Every other value, including empty, goes to
            // the auto branch.
            if(n.equals("false")||n.equals("0")){
                settings.registerMode=0;
                settings.mustConnect=false;
            } else if(n.equals("true")||n.equals("2")){
                if(settings.registerMode<=0)
                    settings.registerMode=1;

                if(n.equals("2"))
                {
                    settings.mustConnect=true;
                }
            } else { // check if auto
                // Auto mode decides registration from whether usable credentials exist.
                // registerCheckState starts at 0 for that check.
                settings.registerCheckState=0;

                // The username source order is: the entered field, the stored username, then the
                // keys below. The first non-empty value wins. decodeValue is applied to most keys,
                // but not to "user" or "usr".
                String usr = phone.getEnteredUsername();
                if(usr.length()<=0){
                    usr = phone.getStoredUsername();
                }
                if(usr.length()<=0)
                    usr = PhoneEngine.decodeValue(settings.getStringSetting(
                            "username", usr));
                // For this key the raw value is trimmed before decoding. The other keys are
                // decoded as read.
                if(usr.length()<=0)
                    usr = PhoneEngine.decodeValue(settings.getStringSetting(
                            "t47r41", usr).trim());
                // This nested group is only consulted when none of the earlier sources gave a
                // username.
                if(usr.length()<=0){
                    usr = PhoneEngine.decodeValue(settings.getStringSetting(
                            "sipusername", usr));
                    if(usr.length()<=0)
                        usr = PhoneEngine.decodeValue(settings.getStringSetting(
                                "authusername", usr));
                    if(usr.length()<=0)
                        usr = PhoneEngine.decodeValue(settings.getStringSetting(
                                "sipuser", usr));
                    if(usr.length()<=0)
                        usr = settings.getStringSetting("user", usr);
                    if(usr.length()<=0)
                        usr = settings.getStringSetting("usr", usr);
                    if(usr.length()<=0)
                        usr = PhoneEngine.decodeValue(settings.getStringSetting(
                                "callerid", usr));
                }

                // credentialCheckState is set to -1 whenever the auto branch runs, before any
                // credentials are compared.
                settings.credentialCheckState=-1;

                // The password source order is: the "password" key, falling back to
                // storedPassword, then sippassword, pwd, the next key, and finally md5. A value
                // from the md5 key lands in pwd, not in md5Auth.
                String pwd = PhoneEngine.decodeValue(settings.getStringSetting(
                        "password", settings.storedPassword));
                if(pwd.length()<=0){
                    pwd = PhoneEngine.decodeValue(settings.getStringSetting(
                            "sippassword", pwd).trim());
                    if(pwd.length()<=0)
                        pwd = settings.getStringSetting("pwd", pwd).trim();
                }
                if(pwd.length()<=0){
                    pwd = PhoneEngine.decodeValue(settings.getStringSetting(
                            "f83bgg63sp", pwd).trim());
                }
                if(pwd.length()<=0){
                    pwd = settings.getStringSetting("md5", pwd);
                }
                // Embedded mode ignores credentials entirely. Only a registerMode of 2 or more
                // survives; lower modes become 0.
                if(PhoneEngine.embeddedMode){
                    if(settings.registerMode<2)
                        settings.registerMode=0;
                }
                else if(usr!=null && settings.md5Auth!=null&&
                        usr.length()>0&&settings.md5Auth.length()>0&&
                        (!usr.equals("USERNAME")&&!settings.md5Auth.equalsIgnoreCase(
                                "MD5AUTH"))){
                    // The md5Auth path needs a username and an md5Auth value, neither of which may
                    // be its placeholder. "MD5AUTH" is compared ignoring case, "USERNAME" is
                    // compared exactly.
                    if(settings.registerMode<=0) settings.registerMode=1;
                }
                else if(usr!=null && pwd!=null&&usr.length()>0&&pwd.length()>0
                        &&(!usr.equals("USERNAME")||!pwd.equals(
                        "PASSWORD"))){
                    // The condition uses OR on the placeholder test, so only the pair "USERNAME"
                    // and "PASSWORD" together blocks registration. For example, "USERNAME" with
                    // any other non-empty password still raises the mode to 1.
                    if(settings.registerMode<=0) settings.registerMode=1;
                }
                else if(settings.registerMode<2)
                    settings.registerMode=0;
            }

            phone.natKeepAlive = Boolean.valueOf(settings.getStringSetting("natkeepalive",
                    "false"));
        } catch(Throwable x) { }

        // One catch covers everything below. The first throwable skips every remaining key and
        // sets initState to 3.
        try{
            settings.wpApiCache = settings.getIntSetting("wpapicahche",settings.wpApiCache);
            settings.apiDestination = settings.getStringSetting("wpapiconnecttoaddress",
                    settings.apiDestination).trim();
            settings.apiHost = settings.getStringSetting("wpapilistenip",settings.apiHost);
            settings.listenPort = settings.getIntSetting("wpapilistenport",settings.listenPort);
            settings.tlsListenPort = settings.getIntSetting("wpapilistenporttls",settings.tlsListenPort);
            PhoneEngine.PE_WP_FORCETLS = settings.getIntSetting("wpapiforcetls",PhoneEngine.PE_WP_FORCETLS);
            settings.udpListenPort = settings.getIntSetting("wpapiudplistenport",settings.udpListenPort);
            settings.maxLogSize = settings.getLongSetting("maxlogsize",settings.maxLogSize);
            PhoneEngine.waveHeaderLen = settings.getIntSetting("waveheaderlen",PhoneEngine.waveHeaderLen);
            settings.connectPort = settings.getIntSetting("wpapiconnectport",settings.apiConnectPort);
            settings.canUseUdpNotifications = settings.getIntSetting("canuseudpnotifications",settings.canUseUdpNotifications);
            PhoneEngine.encryptConfig = settings.getIntSetting("encryptconfig",PhoneEngine.encryptConfig);
            settings.techPrefix = settings.getStringSetting("techprefix",
                    settings.techPrefix).trim();
            // The rewrite rules start from getDefaultFilters. Then filters, numpxrewrite and
            // numrewriterules are read in that order, each with the previous value as its default,
            // so the last stored key of the three decides.
            settings.numRewriteRules = settings.getDefaultFilters();

            settings.numRewriteRules = settings.getStringSetting("filters",
                    settings.numRewriteRules).trim();
            settings.numRewriteRules = settings.getStringSetting("numpxrewrite",
                    settings.numRewriteRules).trim();
            settings.numRewriteRules = settings.getStringSetting("numrewriterules",
                    settings.numRewriteRules).trim();
            settings.numRewriteRulesAdv = settings.getStringSetting("numrewriterulesadv",
                    settings.numRewriteRulesAdv).trim();
            // The rules are logged only at log level 5 or higher, and only when at least one rule
            // string is non-empty.
            if((settings.logLevel>=5)&&
                    (settings.numRewriteRules.length()>0|| settings.numRewriteRulesAdv.length()>0))
                phone.log(5, "EVENT, number rewrite rules: "+
                        settings.numRewriteRules+" / "+settings.numRewriteRulesAdv);
            settings.blacklist = settings.getStringSetting("blacklist",
                    settings.blacklist).trim();
            settings.whitelist = settings.getStringSetting("whitelist",
                    settings.whitelist).trim();

            settings.blockMode = settings.getIntSetting("blockmode",settings.blockMode);

            settings.mediaEncHext = settings.getStringSetting("mediaenchext",
                    settings.mediaEncHext).trim();

            // brandid must be read before applyBrandSettings runs. Any field that method sets and
            // that is read again further down takes the stored key instead.
            PhoneEngine.brandId = settings.getIntSetting("brandid",PhoneEngine.brandId);

            settings.applyBrandSettings();

            // An enablePresence of 3 or more is locked, and the stored key is ignored. A value of
            // -1 is mapped to 1 right after the read.
            if(PhoneEngine.enablePresence<3){
                PhoneEngine.enablePresence = settings.getIntSetting("enablepresence", PhoneEngine.enablePresence);
            }
            if(PhoneEngine.enablePresence==-1)
                PhoneEngine.enablePresence=1;

            PhoneEngine.enablePresenceSip = settings.getIntSetting("enablepresencesip", PhoneEngine.enablePresenceSip);
            // With presence at 1, a key named "enablepresencesip_" plus a platform suffix
            // overrides the generic enablepresencesip value read just above.
            if(PhoneEngine.enablePresence==1||PhoneEngine.enablePresence==-1)
                PhoneEngine.enablePresenceSip = settings.getIntSetting(
                        "enablepresencesip_"+PhoneEngine.toKeySuffix(settings.getPlatformInfo(75149)), PhoneEngine.enablePresenceSip);

            // As with presence, an enableBlf of 3 or more is not replaced by the stored key.
            if(PhoneEngine.enableBlf<3)
                PhoneEngine.enableBlf = settings.getIntSetting("enableblf",PhoneEngine.enableBlf);

            // systemusername is written back only when it is non-empty, differs from the current
            // value and is not the "USERNAME" placeholder. This avoids a storage write on every
            // load.
            String usernm=settings.getStringSetting("systemusername","").trim();
            if(usernm.length()>0&&!PhoneEngine.systemUsername.equals(usernm)&&
                    !usernm.equals("USERNAME")){
                PhoneEngine.systemUsername=usernm;
                settings.setSetting("systemusername",PhoneEngine.systemUsername);
            }

            settings.jTime =
                    settings.getStringSetting("jtime",settings.jTime);
            // jhour and jmin default to -1 rather than to their fields. scheduleJob runs only when
            // jmin is 0 or more, even if jhour is still -1.
            settings.jHour = settings.getIntSetting("jhour",-1);
            settings.jMin = settings.getIntSetting("jmin",-1);
            if(settings.jMin>=0){
                settings.scheduleJob();
            }
            // A positive fcmtest sets pushNotifications to 3 when it was 0. An fcmtest above 1
            // sets it to 3 whatever it was. The client id and gateway are filled only when empty,
            // and the fcmclientid and fcmgateway keys read just below still override them.
            PhoneEngine.fcmTest = settings.getIntSetting("fcmtest",PhoneEngine.fcmTest);
            if(PhoneEngine.fcmTest>0){
                if(PhoneEngine.pushNotifications==0||PhoneEngine.fcmTest>1)
                    PhoneEngine.pushNotifications=3;
                if(PhoneEngine.fcmClientId.length()<=0)
                    PhoneEngine.fcmClientId="h9h9h9h9h9h9h9";
                if(PhoneEngine.pushServerAddress.length()<=0)
                    PhoneEngine.pushServerAddress="fcm.pushgateway.example:35060";
            }

            PhoneEngine.packageName = settings.getStringSetting("packagename",PhoneEngine.packageName).trim();

            PhoneEngine.fcmClientId = settings.getStringSetting("fcmclientid",PhoneEngine.fcmClientId).trim();
            PhoneEngine.pushServerAddress = settings.getStringSetting("fcmgateway",PhoneEngine.pushServerAddress).trim();
            // -99 marks lastHasFcm as not yet known in this run. Once it holds any other value,
            // the stored key is not read again.
            if(PhoneEngine.lastHasFcm==-99)
                PhoneEngine.lastHasFcm = settings.getIntSetting("lasthasfcm", PhoneEngine.lastHasFcm);
            // The stored push setting is applied only when parameters override local config or no
            // local config was loaded.
            if(settings.paramsOverride||!settings.localConfigLoaded)
                settings.setPushNotifications(settings.getIntSetting(
                        "pushnotifications",PhoneEngine.pushNotifications),7);

            // brandname is read after brandnamestr, so it wins when both are stored.
            PhoneEngine.brandName = settings.getStringSetting("brandnamestr",PhoneEngine.brandName).trim();
            PhoneEngine.brandName = settings.getStringSetting("brandname",PhoneEngine.brandName).trim();

            PhoneEngine.tunnelServerAddress = settings.getStringSetting(
                    "tunnelserveraddress",PhoneEngine.tunnelServerAddress).trim();

            // This value is read after serverAddress already used preconfigServerAddress as its
            // fallback. A stored value here affects only later uses.
            PhoneEngine.preconfigServerAddress = settings.getStringSetting(
                    "preconfig_serveraddress",PhoneEngine.preconfigServerAddress).trim();

            settings.opusExt = settings.getStringSetting("opusext",
                    settings.opusExt).trim();

            settings.dropDuplicatePackets = settings.getIntSetting(
                    "dropduplicatepackets",settings.dropDuplicatePackets);

            {
                String presence =settings.getStringSetting(
                        "lastpresence",settings.lastPresence);
                if(presence.length()>0){
                    if(presence.equalsIgnoreCase("invisible"))
                        settings.invisibleSince = PhoneEngine.nowMillis();
                    else
                        settings.invisibleSince = 0L;
                }
            }

            settings.proxyUsername = settings.getStringSetting(
                    "proxyusername",settings.proxyUsername).trim();
            settings.proxyPassword = settings.getStringSetting(
                    "proxypassword",settings.proxyPassword).trim();

            settings.remoteProxyUsername = settings.getStringSetting(
                    "remoteproxyusername",settings.remoteProxyUsername).trim();
            settings.remoteProxyPassword = settings.getStringSetting(
                    "remoteproxypassword",settings.remoteProxyPassword).trim();

            settings.acceptText = settings.getStringSetting("accepttext",
                    settings.acceptText).trim();
            settings.rejectText = settings.getStringSetting("rejecttext",
                    settings.rejectText).trim();

            settings.sockLocalIpMode =
                    settings.getIntSetting("getsocklocalip",settings.sockLocalIpMode);

            // Each payload key is first probed with an empty default, so setCodecPayload runs only
            // for payloads that are explicitly configured. Each field is paired with its own fixed
            // negative constant, and the pairings must stay one-to-one.
            if(settings.getStringSetting(
                    "g7221payload","").length()>0){
                settings.g7221Payload =
                        settings.getIntSetting("g7221payload",settings.g7221Payload);
                settings.setCodecPayload(settings.g7221Payload, -1014);
            }

            if(settings.getStringSetting(
                    "g7221uwbpayload","").length()>0){
                settings.g7221UwbPayload =
                        settings.getIntSetting("g7221uwbpayload",settings.g7221UwbPayload);
                settings.setCodecPayload(settings.g7221UwbPayload, -1015);
            }

            if(settings.getStringSetting(
                    "ilbcpayload","").length()>0){
                settings.ilbcPayload =
                        settings.getIntSetting("ilbcpayload",settings.ilbcPayload);
                settings.setCodecPayload(settings.ilbcPayload, -108);
            }
            if(settings.getStringSetting(
                    "speexpayload","").length()>0){
                settings.speexPayload =
                        settings.getIntSetting("speexpayload",settings.speexPayload);
                settings.setCodecPayload(settings.speexPayload, -103);
            }

            if(settings.getStringSetting(
                    "speexwbpayload","").length()>0){
                settings.speexWbPayload =
                        settings.getIntSetting("speexwbpayload",settings.speexWbPayload);
                settings.setCodecPayload(settings.speexWbPayload, -104);
            }

            if(settings.getStringSetting(
                    "speexuwbpayload","").length()>0){
                settings.speexUwbPayload =
                        settings.getIntSetting("speexuwbpayload",settings.speexUwbPayload);
                settings.setCodecPayload(settings.speexUwbPayload, -105);
            }

            if(settings.getStringSetting(
                    "opuspayload","").length()>0){
                settings.opusPayload =
                        settings.getIntSetting("opuspayload",settings.opusPayload);
                settings.setCodecPayload(settings.opusPayload, -109);
            }

            if(settings.getStringSetting(
                    "opuswbpayload","").length()>0){
                settings.opusWbPayload =
                        settings.getIntSetting("opuswbpayload",settings.opusWbPayload);
                settings.setCodecPayload( settings.opusWbPayload, -1011);
            }

            if(settings.getStringSetting(
                    "opusuwbpayload","").length()>0){
                settings.opusUwbPayload =
                        settings.getIntSetting("opusuwbpayload",settings.opusUwbPayload);
                settings.setCodecPayload(settings.opusUwbPayload, -1013);
            }

            if(settings.getStringSetting(
                    "opusswbpayload","").length()>0){
                settings.opusSwbPayload =
                        settings.getIntSetting("opusswbpayload",settings.opusSwbPayload);
                settings.setCodecPayload(settings.opusSwbPayload, -1012);
            }
            // opusallpayload is applied after the per-opus setCodecPayload calls and does not call
            // setCodecPayload itself. With opuspayload 100 and opusallpayload 105, opusPayload
            // ends up 105 while setCodecPayload was given 100.
            int p=0;
            p=settings.getIntSetting("opusallpayload",p);
            if(p>0){
                settings.opusPayload = p;
                settings.opusWbPayload = p;
                settings.opusUwbPayload = p;
                settings.opusSwbPayload = p;
            }
            settings.opusChannels =
                    settings.getIntSetting("opuschannels",settings.opusChannels);

            settings.g7221Bitrate =
                    settings.getIntSetting("g7221bitrate",settings.g7221Bitrate);
            settings.g7221UwbBitrate =
                    settings.getIntSetting("g7221uwbbitrate",settings.g7221UwbBitrate);

            PhoneEngine.userAgent = settings.getStringSetting("useragent",
                    PhoneEngine.userAgent).trim();

            // The agent string must be rebuilt after useragent is read so the stored value is
            // used.
            PhoneEngine.updateUserAgent();

            // licenseInfo is rebuilt only when a contact is stored. With holder "A", version
            // "1.0", details "std" and contact "c", it becomes "A,1.0 std. c".
            if(settings.getStringSetting(
                    "licensecontact","").length()>0){

                settings.licenseContact = settings.getStringSetting(
                        "licensecontact",settings.licenseContact).trim();

                settings.licenseInfo = settings.licenseHolder+","+
                        PhoneEngine.productVersion+" "+
                        settings.licenseDetails+". "+settings.licenseContact;
            }

            PhoneEngine.sdpSessionName = settings.getStringSetting(
                    "sdpsessionname",PhoneEngine.sdpSessionName).trim();
            settings.rDeviceId = settings.getStringSetting(
                    "rdeviceid",settings.rDeviceId).trim();

            settings.supportList = settings.getStringSetting(
                    "supportlist",settings.supportList).trim();

            settings.requireList = settings.getStringSetting(
                    "requirelist",settings.requireList).trim();

            settings.deviceAddress = settings.getStringSetting(
                    "deviceaddress",settings.deviceAddress).trim();

            settings.email = settings.getStringSetting("email",
                    settings.email).trim();

            PhoneEngine.sipProto = settings.getStringSetting("sipproto",
                    PhoneEngine.sipProto).trim();
            // sipProto always ends with a colon when non-empty, so "sip" becomes "sip:". An empty
            // value stays empty.
            if(PhoneEngine.sipProto.length()>0){
                if(PhoneEngine.sipProto.charAt(PhoneEngine.sipProto.length()-1)!=':')
                    PhoneEngine.sipProto=PhoneEngine.sipProto+":";
            }

            // Either key's presence triggers this block. ims3gp is read first and ims3gpp second,
            // so ims3gpp wins. applyIms3gppSettings runs before the ims3gpp_ keys below, which
            // then override whatever fields they share with it.
            if(settings.getStringSetting(
                    "ims3gpp","").length()>0|| settings.getStringSetting(
                    "ims3gp","").length()>0){
                PhoneEngine.ims3gpp =
                        settings.getIntSetting("ims3gp",PhoneEngine.ims3gpp);
                PhoneEngine.ims3gpp =
                        settings.getIntSetting("ims3gpp", PhoneEngine.ims3gpp);
                settings.applyIms3gppSettings();
            }
            PhoneEngine.ims3gppMinPhoneLen =
                    settings.getIntSetting("ims3gpp_minphonelen", PhoneEngine.ims3gppMinPhoneLen);
            PhoneEngine.ims3gppPhoneNum =
                    settings.getIntSetting("ims3gpp_phonenum", PhoneEngine.ims3gppPhoneNum);
            PhoneEngine.ims3gppAuthUname =
                    settings.getIntSetting("ims3gpp_authuname", PhoneEngine.ims3gppAuthUname);
            PhoneEngine.ims3gppSms =
                    settings.getIntSetting("ims3gpp_sms", PhoneEngine.ims3gppSms);
            PhoneEngine.ims3gppSmsMultipart =
                    settings.getIntSetting("ims3gpp_sms_multipart",
                            PhoneEngine.ims3gppSmsMultipart);
            PhoneEngine.ims3gppSmsc = settings.getStringSetting("ims3gpp_smsc",
                    PhoneEngine.ims3gppSmsc);
            PhoneEngine.ims3gppUssd =
                    settings.getIntSetting("ims3gpp_ussd", PhoneEngine.ims3gppUssd);

            // With IMS SMS enabled, a negative composing flag and a negative offline chat value
            // default to 0 before their own keys are read. offlinechat itself is only read near
            // the end of this method.
            if(PhoneEngine.ims3gppSms>0&&PhoneEngine.sendChatIsComposing<0){
                PhoneEngine.sendChatIsComposing = 0;
            }

            if(PhoneEngine.ims3gppSms>0&&PhoneEngine.offlineChat<0){
                PhoneEngine.offlineChat = 0;
            }
            PhoneEngine.sendChatIsComposing =
                    settings.getIntSetting("sendchatiscomposing",
                            PhoneEngine.sendChatIsComposing);

            // enable_3pcc is read after 3pcc and wins.
            PhoneEngine.enable3pcc =
                    settings.getIntSetting("3pcc",
                            PhoneEngine.enable3pcc);

            PhoneEngine.enable3pcc =
                    settings.getIntSetting("enable_3pcc",
                            PhoneEngine.enable3pcc);
            // Values above 1 need licenseLevel 40 or more, otherwise they are capped at 1. The
            // warning is shown only when the "3pcc" key is set; setting only enable_3pcc caps
            // silently.
            if(PhoneEngine.enable3pcc>1&&PhoneEngine.licenseLevel<40){
                PhoneEngine.enable3pcc=1;
                if(settings.getStringSetting(
                        "3pcc","").length()>0)
                    settings.showWarning("WARNING, 3PCC "+settings.licenseUpgradeText);
            }

            settings.tlsVersion = settings.getStringSetting("tlsversion",
                    settings.tlsVersion).trim();

            // The string key takes precedence, with itransport as its fallback. settings.transport
            // stores the parsed value even when it is negative.
            int transport =
                    settings.parseTransport(
                            settings.getStringSetting("transport", ""),
                            settings.getIntSetting("itransport", settings.transport), true);
            settings.transport = transport;
            // fall back to a known transport when none was configured
            if(transport<0)
                transport = settings.preferredTransport;
            // activeTransport falls back from preferredTransport to the current activeTransport,
            // then to 0, so it is never negative after this point.
            if(transport<0)
                transport = settings.activeTransport;
            if(transport<0) transport=0;
            settings.activeTransport = transport;

            // isserver must be read before applyServerSettings runs.
            PhoneEngine.isServer =
                    settings.getIntSetting("isserver", PhoneEngine.isServer);
            settings.applyServerSettings();

            settings.localDomain = settings.getStringSetting("localdomain",
                    settings.localDomain);

            settings.registrar =
                    settings.getIntSetting("registrar", settings.registrar);

            settings.signalingPort =
                    settings.getIntSetting("signalingport", settings.signalingPort);
            settings.listenOnUdp =
                    settings.getIntSetting("listenonudp", settings.listenOnUdp);
            settings.listenOnTcp =
                    settings.getIntSetting("listenontcp", settings.listenOnTcp);
            settings.listenOnTls =
                    settings.getIntSetting("listenontls", settings.listenOnTls);

            settings.listenOnTest =
                    settings.getIntSetting("listenontest", settings.listenOnTest);

            settings.mediaEncryption =
                    settings.getIntSetting("mediaenc", settings.mediaEncryption);
            // mediaencryption wins over mediaenc. The initial copy below is taken after both
            // reads, so it reflects the final value.
            settings.mediaEncryption =
                    settings.getIntSetting("mediaencryption", settings.mediaEncryption);

            settings.mediaEncryptionInitial = settings.mediaEncryption;

            settings.strictSrtp =
                    settings.getIntSetting("strictsrtp", settings.strictSrtp);
            settings.permissiveSrtpDecode =
                    settings.getIntSetting("permissivesrtpdecode", settings.permissiveSrtpDecode);
            settings.srtpSuite =
                    settings.getStringSetting("srtp_suite", settings.srtpSuite);

            settings.multipleSigStreams =
                    settings.getIntSetting("multiplesigstreams", settings.multipleSigStreams);
            settings.udpPacketLoss1 =
                    settings.getIntSetting("autotransport_udppacketloss1",
                            settings.udpPacketLoss1);
            settings.udpPacketLoss2 =
                    settings.getIntSetting("autotransport_udppacketloss2",
                            settings.udpPacketLoss2);

            settings.translateMode =
                    settings.getIntSetting("translatemode", settings.translateMode);
            settings.udpReadTimeout =
                    settings.getIntSetting("udpreadtimeout", settings.udpReadTimeout);
            settings.tcpConnectTimeout =
                    settings.getIntSetting("tcpconnecttimeout", settings.tcpConnectTimeout);

            PhoneEngine.showServerInput =
                    settings.getIntSetting("showserverinput", PhoneEngine.showServerInput);
            PhoneEngine.autoProvisioning =
                    settings.getIntSetting("autoprovisioning", PhoneEngine.autoProvisioning);

            // A showServerInput of 1 is resolved here: 0 when a fixed server address exists, 2
            // otherwise. After this it never holds 1.
            if(PhoneEngine.showServerInput==1){
                if(PhoneEngine.fixedServerAddress.length()>0)
                    PhoneEngine.showServerInput = 0;
                else
                    PhoneEngine.showServerInput = 2;
            }

            PhoneEngine.autoTransportDetect =
                    settings.getBoolSetting("autotransportdetect", PhoneEngine.autoTransportDetect);

            {
                settings.canTransportSwitch =
                        settings.getBoolSetting("canstransportswitch", settings.canTransportSwitch);

                settings.canTryUdpDirectEp =
                        settings.getBoolSetting("cantryudpdirectep", settings.canTryUdpDirectEp);

                PhoneEngine.allowSimpleUdpEncrypt =
                        settings.getBoolSetting("allowsimpleudpencrypt", PhoneEngine.allowSimpleUdpEncrypt);

                // The ssid check runs only when PhoneEngine.ssidCode is non-empty. A
                // case-insensitive match sets ssidValid to 1. A different non-empty code shows a
                // warning and sets expiryDays to 355 if it was not positive. An empty key changes
                // nothing.
                if(PhoneEngine.ssidCode.length()>0){
                    String ssid_code=settings.getStringSetting("ssidcode","").trim();
                    if(ssid_code.equalsIgnoreCase(PhoneEngine.ssidCode)){
                        PhoneEngine.ssidValid = 1;
                    } else if(ssid_code.length()>0){
                        settings.showWarning(settings.licenseMessage+" 5");
                        if(settings.expiryDays<=0)
                            settings.expiryDays=355;
                    }
                }

                settings.autoTransportUdp =
                        settings.getBoolSetting("autotransport_udp", settings.autoTransportUdp);
                settings.autoTransportTcpDirect =
                        settings.getBoolSetting("autotransport_tcpdirect", settings.autoTransportTcpDirect);
                settings.autoTransportTcpDirect2 =
                        settings.getBoolSetting("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
                settings.autoTransportTcpProxy =
                        settings.getBoolSetting("autotransport_tcpproxy", settings.autoTransportTcpProxy);
                settings.autoTransportTcpProxySocks =
                        settings.getBoolSetting("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
                settings.autoTransportTcpRemoteProxySocks =
                        settings.getBoolSetting("autotransport_tcpremoteproxysocks",
                                settings.autoTransportTcpRemoteProxySocks);
                settings.autoTransportRemoteProxyConnect =
                        settings.getBoolSetting("autotransport_remoteproxyconnect",
                                settings.autoTransportRemoteProxyConnect);
                settings.autoTransportTls =
                        settings.getBoolSetting("autotransport_tls", settings.autoTransportTls);
                settings.autoTransportRemoteTunnel =
                        settings.getBoolSetting("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
                settings.autoTransportProxyConnect =
                        settings.getBoolSetting("autotransport_proxyconnect", settings.autoTransportProxyConnect);
                PhoneEngine.autoTransportHttp =
                        settings.getBoolSetting("autotransport_http", PhoneEngine.autoTransportHttp);
            }

            PhoneEngine.extraHeaders =
                    settings.getIntSetting("extraheaders", PhoneEngine.extraHeaders);

            PhoneEngine.directServerAddress = settings.getStringSetting(
                    "directserveraddress", PhoneEngine.directServerAddress).trim();

            PhoneEngine.directServerDomain = settings.getStringSetting(
                    "directserverdomain", PhoneEngine.directServerDomain).trim();

            PhoneEngine.backupServer = settings.getStringSetting(
                    "backupserver", PhoneEngine.backupServer).trim();
            PhoneEngine.backupServerDomain = settings.getStringSetting(
                    "backupserverdomain", PhoneEngine.backupServerDomain).trim();

            // The older serveraddressfirst key is used only when directserveraddress is still
            // empty after its own read.
            PhoneEngine.backupServerProto =
                    settings.getIntSetting("backupserverproto", PhoneEngine.backupServerProto);
            // old direct server address
            if(PhoneEngine.directServerAddress.length()<=0)
                PhoneEngine.directServerAddress = settings.getStringSetting(
                        "serveraddressfirst", "").trim();

            settings.audioDeviceIn = settings.getStringSetting("audiodevicein",
                    settings.audioDeviceIn).trim();
            settings.audioDeviceOut = settings.getStringSetting("audiodeviceout",
                    settings.audioDeviceOut).trim();
            settings.audioDeviceRing = settings.getStringSetting("audiodevicering",
                    settings.audioDeviceRing).trim();

            settings.profileStatusText = settings.getStringSetting("profilestatustext",
                    settings.profileStatusText).trim();

            settings.changeCodecForConf =
                    settings.getIntSetting("changecodecforconf",settings.changeCodecForConf);
            settings.allowRuntimeCodecChange =
                    settings.getIntSetting("allowruntimecodecchange",
                            settings.allowRuntimeCodecChange);

            // init server address related
            if((settings.getServerAddressType()==5||settings.getServerAddressType()==6||
                    settings.getServerAddressType()==7)
                    &&(PhoneEngine.directServerAddress.length()<=0)){

                // Address types 5 to 7 without a direct address force connect mode 2 and clear
                // useStun, unless useStun is 5 or more. The stun keys read below can still set it
                // again.
                settings.serverConnectMode=2;

                if(PhoneEngine.useStun<5)
                    PhoneEngine.useStun=0;
            }

            settings.useRport =
                    settings.getIntSetting("userport", settings.useRport);

            settings.useRport =
                    settings.getIntSetting("use_rport", settings.useRport);

            // Four alias keys are read in order, and the last stored one decides.
            PhoneEngine.useStun =
                    settings.getIntSetting("usestun", PhoneEngine.useStun);
            PhoneEngine.useStun =
                    settings.getIntSetting("use_stun", PhoneEngine.useStun);
            PhoneEngine.useStun =
                    settings.getIntSetting("use_fast_stun", PhoneEngine.useStun);
            PhoneEngine.useStun =
                    settings.getIntSetting("fast_stun", PhoneEngine.useStun);

            // Values above 5 collapse to 2, so 5 is the largest mode kept.
            if(PhoneEngine.useStun>5)
                PhoneEngine.useStun=2;

            // stun explicitly turned off also turns off rtp stun
            int stunCfg = phone.getIntParam("usestun", 1);
            // These read applet parameters through getIntParam, not stored settings, with 1 as the
            // starting default. Only when the last alias resolves to 0 or less is rtpStun cleared.
            // The rtpstun keys below can turn it back on.
            stunCfg = phone.getIntParam("use_stun", stunCfg);
            stunCfg = phone.getIntParam("use_fast_stun", stunCfg);
            if(phone.getIntParam("fast_stun", stunCfg)<=0)
                PhoneEngine.rtpStun=0;

            PhoneEngine.rtpStun =
                    settings.getIntSetting("rtpstun", PhoneEngine.rtpStun);

            PhoneEngine.rtpStun =
                    settings.getIntSetting("use_rtpstun", PhoneEngine.rtpStun);

            PhoneEngine.keepStunBinding =
                    settings.getIntSetting("keepstunbinding", PhoneEngine.keepStunBinding);

            // Only an rtpStun of exactly 1 is switched to -1, on a LAN address or when the
            // external address shares a subnet. Values set explicitly to 0 or to 2 and above are
            // left alone.
            if(PhoneEngine.rtpStun==1
                    &&settings.isLanAddress(settings.getPlatformInfo(45562))){
                PhoneEngine.rtpStun=-1;
                if(settings.logLevel>=5)
                    settings.log(5,
                            "EVENT, turn off rtp stun on lan a "+
                                    settings.getPlatformInfo(45562));

            } else  if(PhoneEngine.rtpStun==1
                    &&settings.isSameSubnet(
                    settings.getExternalAddress(settings.lookupAddress(settings.getPlatformInfo(45563))),settings.getPlatformInfo(45563) )){
                PhoneEngine.rtpStun=-1;
                if(settings.logLevel>=5)
                    settings.log(5,
                            "EVENT, turn off rtp stun on same subnet a "+settings.getExternalAddress(settings.lookupAddress(settings.getPlatformInfo(45563)))+" "+
                                    settings.getPlatformInfo(45563));
            }

            settings.dnsRecordTimeout =
                    settings.getIntSetting("dnsrecordtimeout",
                            settings.dnsRecordTimeout);

            PhoneEngine.p2pSignaling =
                    settings.getIntSetting("p2psignaling", PhoneEngine.p2pSignaling );

            PhoneEngine.p2pRtp =
                    settings.getIntSetting("p2prtp", PhoneEngine.p2pRtp );
            // fast_ice and use_fast_ice are later aliases and override p2prtp.
            PhoneEngine.p2pRtp =
                    settings.getIntSetting("fast_ice", PhoneEngine.p2pRtp );
            PhoneEngine.p2pRtp =
                    settings.getIntSetting("use_fast_ice", PhoneEngine.p2pRtp );

            PhoneEngine.p2pRtpEncrypt =
                    settings.getIntSetting("p2prtpencryt", PhoneEngine.p2pRtpEncrypt);

            if(PhoneEngine.p2pRtp<=0){
                settings.log(5, "EVENT, not using p2prtp");
            }

            settings.aqTest =
                    settings.getIntSetting("aqtest", settings.aqTest);

            // aqtest is read after all stun and p2p keys and forces both to 0, so it overrides
            // them.
            if(settings.aqTest>0){
                PhoneEngine.p2pRtp=0;
                PhoneEngine.useStun=0;
            }

            settings.waitForStun =
                    settings.getIntSetting("waitforstun", settings.waitForStun);

            settings.waitForMediaEnch =
                    settings.getIntSetting("waitformediaench", settings.waitForMediaEnch);

            PhoneEngine.enableMediaEnch=settings.getIntSetting("enablemediaench",
                    PhoneEngine.enableMediaEnch);
            // Disabling media enhancement clears useNativeAudio, but the usenativeaudio key read
            // further down can set it again.
            if(PhoneEngine.enableMediaEnch==0)
                settings.useNativeAudio=0;

            settings.doubleSendRtp =
                    settings.getIntSetting("doublesendrtp", settings.doubleSendRtp);
            settings.fixRtpSkew =
                    settings.getIntSetting("fixrtpskew", settings.fixRtpSkew);

            settings.fixRtpSkewBehind =
                    settings.getIntSetting("fixrtpskewbehind", settings.fixRtpSkewBehind);
            settings.disableNagle =
                    settings.getIntSetting("disablenagle", settings.disableNagle);

            settings.tcpSendCache =
                    settings.getIntSetting("tcpsendcache", settings.tcpSendCache);
            settings.allowShortPackets =
                    settings.getIntSetting("allowshortpackets", settings.allowShortPackets);
            settings.allowEcho =
                    settings.getIntSetting("allowecho", settings.allowEcho);

            settings.checkSystemHttpProxy = settings.getIntSetting("checksystemhttpproxy",
                    settings.checkSystemHttpProxy);

            settings.pastMaxCallCount = settings.getIntSetting("pastmaxcallcount",
                    settings.pastMaxCallCount);

            settings.multipleRtp = settings.getIntSetting("multiplertp",
                    settings.multipleRtp);
            settings.userDirType = settings.getIntSetting("userdirtype",
                    settings.userDirType);

            // Every codec group below reads alias keys in order, each with the previous value as
            // its default, so the last stored alias wins.
            settings.useGsm =
                    settings.getIntSetting("gsm", settings.useGsm);
            settings.useGsm =
                    settings.getIntSetting("usegsm", settings.useGsm);
            settings.useGsm =
                    settings.getIntSetting("use_gsm", settings.useGsm);

            settings.useIlbc=settings.getIntSetting("ilbc", settings.useIlbc);
            settings.useIlbc=settings.getIntSetting("useilbc", settings.useIlbc);
            settings.useIlbc=settings.getIntSetting("use_ilbc", settings.useIlbc);

            settings.useSpeex=settings.getIntSetting("speex", settings.useSpeex);
            settings.useSpeex=settings.getIntSetting("speexnb", settings.useSpeex);
            settings.useSpeex=settings.getIntSetting("usespeex", settings.useSpeex);
            settings.useSpeex=settings.getIntSetting("use_speex", settings.useSpeex);
            settings.useSpeex=settings.getIntSetting("usespeexnb", settings.useSpeex);
            settings.useSpeex=settings.getIntSetting("use_speexnb", settings.useSpeex);

            settings.useSpeexWb=settings.getIntSetting("speexwb", settings.useSpeexWb);
            settings.useSpeexWb=settings.getIntSetting("usespeexwb", settings.useSpeexWb);
            settings.useSpeexWb=settings.getIntSetting("use_speexwb", settings.useSpeexWb);

            settings.useSpeexUwb=settings.getIntSetting("speexuwb", settings.useSpeexUwb);
            settings.useSpeexUwb=settings.getIntSetting("usespeexuwb", settings.useSpeexUwb);
            settings.useSpeexUwb=settings.getIntSetting("use_speexuwb", settings.useSpeexUwb);

            settings.useOpusNb=settings.getIntSetting("opusnb", settings.useOpusNb);
            settings.useOpusNb=settings.getIntSetting("useopusnb", settings.useOpusNb);
            settings.useOpusNb=settings.getIntSetting("use_opusnb", settings.useOpusNb);

            settings.useOpus=settings.getIntSetting("opus", settings.useOpus);
            settings.useOpus=settings.getIntSetting("useopus", settings.useOpus);
            settings.useOpus=settings.getIntSetting("use_opus", settings.useOpus);

            // The opuswb aliases write to useOpus, the same field as the opus aliases, and are
            // read after them, so they take precedence.
            settings.useOpus=settings.getIntSetting("opuswb", settings.useOpus);
            settings.useOpus=settings.getIntSetting("useopuswb", settings.useOpus);
            settings.useOpus=settings.getIntSetting("use_opuswb", settings.useOpus);

            settings.useOpusUwb=settings.getIntSetting("opusuwb", settings.useOpusUwb);
            settings.useOpusUwb=settings.getIntSetting("useopusuwb", settings.useOpusUwb);
            settings.useOpusUwb=settings.getIntSetting("use_opusuwb", settings.useOpusUwb);

            settings.useOpusSwb=settings.getIntSetting("opusswb", settings.useOpusSwb);
            settings.useOpusSwb=settings.getIntSetting("useopusswb", settings.useOpusSwb);
            settings.useOpusSwb=settings.getIntSetting("use_opusswb", settings.useOpusSwb);

            settings.useG7221=settings.getIntSetting("g7221", settings.useG7221);
            settings.useG7221=settings.getIntSetting("g.722.1", settings.useG7221);
            settings.useG7221=settings.getIntSetting("useg7221", settings.useG7221);
            settings.useG7221=settings.getIntSetting("use_g7221", settings.useG7221);

            settings.useG7221Uwb=settings.getIntSetting("g7221uwb", settings.useG7221Uwb);
            settings.useG7221Uwb=settings.getIntSetting("useg7221uwb", settings.useG7221Uwb);
            settings.useG7221Uwb=settings.getIntSetting("use_g7221uwb", settings.useG7221Uwb);

            settings.fecOverride=settings.fecSetting=settings.getIntSetting("opus_cfg_fec", settings.fecOverride);

            settings.opusRateSend=settings.getIntSetting("opus_cfg_anyrate", settings.opusRateSend);
            settings.opusRateSend=settings.getIntSetting("opus_cfg_rate_send", settings.opusRateSend);

            settings.autoMode=settings.bandwidthLock=settings.getIntSetting("opus_autobiw", settings.autoMode);
            settings.autoMode=settings.bandwidthLock=settings.getIntSetting("opus_cfg_autobiw", settings.autoMode);

            settings.dtxOverride=settings.dtxSetting=settings.getIntSetting("opus_cfg_dtx", settings.dtxOverride);

            settings.vbrOverride=settings.vbrSetting=settings.getIntSetting("opus_cfg_vbr", settings.vbrOverride);

            settings.packetLossOverride=settings.lossOverride=settings.getIntSetting("opus_cfg_loss", settings.packetLossOverride);
            settings.complexityOverride=settings.getIntSetting("opus_cfg_complexity", settings.complexityOverride);

            settings.sampleRateOverride=settings.getIntSetting("opus_cfg_samplerate", settings.sampleRateOverride);
            settings.sampleRateOverride=settings.getIntSetting("opus_cfg_rate_force", settings.sampleRateOverride);

            settings.opusRateDef=settings.getIntSetting("opus_cfg_rate_def", settings.opusRateDef);

            settings.bitrateOverride=settings.bitrateOverrideKbps=settings.getIntSetting("opus_cfg_bitrate", settings.bitrateOverride);

            settings.bandwidthOverride=settings.getIntSetting("opus_cfg_bw", settings.bandwidthOverride);

            settings.reopenCount=settings.getIntSetting("opus_reopencount", settings.reopenCount);
            settings.reopenSampleRate=settings.getIntSetting("opus_reopenrate", settings.reopenSampleRate);

            settings.wrongPubRegDetected =
                    settings.getIntSetting("wrongpubregdetected", settings.wrongPubRegDetected);

            settings.strictIp =
                    settings.getBoolSetting("strictip",settings.strictIp);

            settings.needUnregister =
                    settings.getBoolSetting("needunregister",
                            settings.needUnregister);

            settings.showToasts =
                    settings.getBoolSetting("showtoasts",
                            settings.showToasts);

            settings.disableWbForPstn = settings.getIntSetting("disablewbforpstn",
                    settings.disableWbForPstn);

            settings.optimizeCodecOnConf = settings.getIntSetting("optimizecodeconconf",
                    settings.optimizeCodecOnConf);

            settings.detectLanPeers = settings.getIntSetting("detectlanpeers",
                    settings.detectLanPeers);

            settings.disableWbOnMac = settings.getIntSetting("disablewbonmac",
                    settings.disableWbOnMac);

            settings.releaseAfterWidebandCheck =
                    settings.getBoolSetting("releaseafterwidebandcheck",
                            settings.releaseAfterWidebandCheck);

            settings.reopenWithDifferentSampleRate = settings.getIntSetting("reopenwithdifferentsamplerate",
                    settings.reopenWithDifferentSampleRate);

            settings.callRetryOnReject = settings.getIntSetting("callretryonreject",
                    settings.callRetryOnReject);

            settings.canLoadG729 = settings.getIntSetting("canloadg729", settings.canLoadG729);
            settings.canLoadGsm = settings.getIntSetting("canloadgsm", settings.canLoadGsm);
            PhoneEngine.alwaysAllowLowCodec = settings.getIntSetting("alwaysallowlowcodec", PhoneEngine.alwaysAllowLowCodec);
            // Any explicitly listed codec key turns the low-codec fallback off. Only the keys in
            // this list count. For example, "g729", "pcma" and "usepcma" are not checked.
            if(PhoneEngine.alwaysAllowLowCodec==1){
                if(settings.getStringSetting(
                        "useg729","").length()>0||
                        settings.getStringSetting(
                                "use_g729","").length()>0||
                        settings.getStringSetting(
                                "use_pcmu","").length()>0||
                        settings.getStringSetting("usepcmu","").length()>0||
                        settings.getStringSetting("use_pcma","").length()>0||
                        settings.getStringSetting("use_opus","").length()>0||
                        settings.getStringSetting("use_opuswb","").length()>0||
                        settings.getStringSetting("use_opusuwb","").length()>0||
                        settings.getStringSetting("use_speexwb","").length()>0||
                        settings.getStringSetting("usespeex","").length()>0||
                        settings.getStringSetting("use_speexuwb","").length()>0||
                        settings.getStringSetting("use_gsm","").length()>0||
                        settings.getStringSetting("use_ilbc","").length()>0){
                    // explicit codec settings disable the low codec fallback
                    PhoneEngine.alwaysAllowLowCodec=0;
                }
            }

            settings.useG729=settings.getIntSetting("g729", settings.useG729);
            settings.useG729=settings.getIntSetting("g.729", settings.useG729);
            settings.useG729=settings.getIntSetting("useg729",
                    settings.useG729);
            settings.useG729=settings.getIntSetting("use_g729",
                    settings.useG729);

            settings.idleSeconds = settings.getLongSetting("idleseconds",
                    settings.idleSeconds);

            settings.usePcmu=settings.getIntSetting("pcmu", settings.usePcmu);
            settings.usePcmu=settings.getIntSetting("usepcmu", settings.usePcmu);
            settings.usePcmu=settings.getIntSetting("use_pcmu", settings.usePcmu);

            settings.usePcma=settings.getIntSetting("pcma", settings.usePcma);
            settings.usePcma=settings.getIntSetting("usepcma", settings.usePcma);
            settings.usePcma=settings.getIntSetting("use_pcma", settings.usePcma);

            settings.useH264=settings.getIntSetting("h264", settings.useH264);
            settings.useH264=settings.getIntSetting("use_h264", settings.useH264);

            settings.useH265=settings.getIntSetting("h265", settings.useH265);
            settings.useH265=settings.getIntSetting("use_h265", settings.useH265);

            settings.useH261=settings.getIntSetting("use_h261", settings.useH261);

            settings.useH263=settings.getIntSetting("h263", settings.useH263);
            settings.useH263=settings.getIntSetting("use_h263", settings.useH263);
            settings.useMpeg4=settings.getIntSetting("use_mpeg4", settings.useMpeg4);

            settings.useMpeg2=settings.getIntSetting("use_mpeg2", settings.useMpeg2);
            settings.useMpeg1=settings.getIntSetting("use_mpeg1", settings.useMpeg1);

            settings.useVp8=settings.getIntSetting("v8", settings.useVp8);
            settings.useVp8=settings.getIntSetting("use_v8", settings.useVp8);
            settings.useVp8=settings.getIntSetting("use_vp8", settings.useVp8);

            settings.useVp9=settings.getIntSetting("v9", settings.useVp9);
            settings.useVp9=settings.getIntSetting("use_v9", settings.useVp9);
            settings.useVp9=settings.getIntSetting("use_vp9", settings.useVp9);

            settings.useTheora=settings.getIntSetting("use_theora", settings.useTheora);

            settings.maxJitterPackets = settings.getIntSetting("maxjitterpackets",
                    settings.maxJitterPackets);

            settings.codecRetry =
                    settings.getBoolSetting("codecretry", settings.codecRetry);

            // redialonfail defaults to 2, which leaves allowRecall unchanged. 0 caps it at 1, and
            // 1 raises it to at least 3. The allowrecall key below overrides all of this.
            l = settings.getIntSetting("redialonfail",2);
            if(l==0){
                if(settings.allowRecall>1)
                    settings.allowRecall = 1;
            }
            else if(l==1){
                if(settings.allowRecall<3)
                    settings.allowRecall = 3;
            }

            settings.allowRecall = settings.getIntSetting("allowrecall",
                    settings.allowRecall);

            settings.jitterSize = settings.getIntSetting("jittersize",
                    settings.jitterSize);
            // A jitter size outside 0 to 6 falls back to 3.
            if(settings.jitterSize<0||
                    settings.jitterSize>6)
                settings.jitterSize=3;

            settings.allowSpeedup = settings.getIntSetting("allowspeedup",
                    settings.allowSpeedup);

            settings.allowFirstDrop = settings.getIntSetting("allowfirstdrop",
                    settings.allowFirstDrop);
            settings.rtpPort =
                    settings.getIntSetting("rtpport",settings.rtpPort);
            settings.lastRtpPortSaved =
                    settings.getIntSetting("lastrtpportsaved",settings.lastRtpPortSaved);

            settings.disableWriteToDesktop =
                    settings.getIntSetting("disablewritetodesktop",settings.disableWriteToDesktop);

            settings.natOpenPackets =
                    settings.getIntSetting("natopenpackets",settings.natOpenPackets);

            settings.streamSoundIsRtp =
                    settings.getIntSetting("streamsoundisrtp",settings.streamSoundIsRtp);

            // Streaming keys are read only when streaming is enabled. Otherwise a warning is shown
            // if any of three specific keys is set, and the values are ignored.
            if(PhoneEngine.streamingEnabled>0){

                settings.sendMediaMode =
                        settings.getIntSetting("sendmedia_mode",settings.sendMediaMode);
                // hdr media
                int type=settings.getIntSetting("sendmedia_mtype",-1);
                // sendmedia_mtype is a shortcut. 3 sets the header media flag and media 3. 4 maps
                // to media 3 without the flag. Other non-negative values copy through. The
                // explicit keys just below override it.
                if(type>=0){
                    settings.sendMediaHdrMedia=0;
                    if(type==3)
                        settings.sendMediaHdrMedia=1;
                    settings.sendMediaMedia=type;
                    if(type==4)
                        settings.sendMediaMedia=3;
                }
                settings.sendMediaMedia =
                        settings.getIntSetting("sendmedia_media",settings.sendMediaMedia);

                settings.sendMediaHdrMedia =
                        settings.getIntSetting("sendmedia_hdr_media",settings.sendMediaHdrMedia);

                settings.sendMediaDir=
                        settings.getIntSetting("sendmedia_dir",settings.sendMediaDir);

                settings.sendMediaDir=
                        settings.getIntSetting("sendmedia_direction",settings.sendMediaDir);

                settings.sendMediaHdrDirection=
                        settings.getIntSetting("sendmedia_hdr_direction",settings.sendMediaHdrDirection);

                int line;

                // sendmedia_line wins over sendmediaout_line. It selects a preset of header line,
                // call id and vad flags. Values above 4 leave those flags unchanged, and the
                // explicit hdr keys below override any preset.
                line=settings.getIntSetting("sendmediaout_line",-1);
                line=settings.getIntSetting("sendmedia_line",line);

                if(line>=0){
                    switch(line){
                        case 0:
                            settings.sendMediaHdrLine=0;settings.sendMediaHdrCallId=0;settings.sendMediaHdrVad=0;break;
                        case 1:
                            settings.sendMediaHdrLine=1;settings.sendMediaHdrCallId=0;settings.sendMediaHdrVad=0;break;
                        case 2:
                            settings.sendMediaHdrLine=1;settings.sendMediaHdrCallId=1;settings.sendMediaHdrVad=0;break;
                        case 3:
                            settings.sendMediaHdrLine=2;settings.sendMediaHdrCallId=0;settings.sendMediaHdrVad=0;break;
                        case 4:
                            settings.sendMediaHdrLine=2;settings.sendMediaHdrCallId=0;settings.sendMediaHdrVad=1;break;
                        default:
                            break;
                    }
                }

                settings.sendMediaHdrLine =
                        settings.getIntSetting("sendmedia_hdr_line",settings.sendMediaHdrLine);
                settings.sendMediaHdrCallId =
                        settings.getIntSetting("sendmedia_hdr_callid",settings.sendMediaHdrCallId);
                settings.sendMediaHdrVad =
                        settings.getIntSetting("sendmedia_hdr_vad",settings.sendMediaHdrVad);

                // sendmedia_aformat is read last of the three aliases and wins.
                settings.sendMediaType=
                        settings.getIntSetting("sendmedia_type",settings.sendMediaType);

                settings.sendMediaType=
                        settings.getIntSetting("sendmedia_atype",settings.sendMediaType);

                settings.sendMediaType=
                        settings.getIntSetting("sendmedia_aformat",settings.sendMediaType);
                settings.sendMediaHdrSidx=
                        settings.getIntSetting("sendmedia_hdr_sidx",settings.sendMediaHdrSidx);
                settings.sendMediaHdrRate=
                        settings.getIntSetting("sendmedia_hdr_rate",settings.sendMediaHdrRate);
                settings.sendMediaHdrSeq=
                        settings.getIntSetting("sendmedia_hdr_seq",settings.sendMediaHdrSeq);

                settings.sendMediaMarks =
                        settings.getIntSetting("sendmedia_marks",settings.sendMediaMarks);
                settings.sendMediaQueue =
                        settings.getIntSetting("sendmedia_queue",settings.sendMediaQueue);
                settings.sendMediaQueueDrop =
                        settings.getIntSetting("sendmedia_queue_dropp",settings.sendMediaQueueDrop);

                settings.sendMediaConf =
                        settings.getIntSetting("sendmedia_conf",settings.sendMediaConf);
                settings.sendMediaInTo =
                        settings.getIntSetting("sendmediain_to",settings.sendMediaInTo);
                settings.sendMediaOutTo =
                        settings.getIntSetting("sendmediaout_to",settings.sendMediaOutTo);
                settings.sendMediaFrom =
                        settings.getIntSetting("sendmedia_from",settings.sendMediaFrom);
                settings.sendMediaToIp =
                        settings.getStringSetting("sendmedia_to_ip",settings.sendMediaToIp);
            }else{
                if(settings.getStringSetting(
                        "sendmediain_to","").length()>0||
                        settings.getStringSetting(
                                "sendmediaout_to","").length()>0||
                        settings.getStringSetting(
                                "sendmedia_mode","").length()>0){
                    settings.showWarning("WARNING,streaming "+settings.licenseUpgradeText);
                }
            }

            settings.announcementFile =
                    settings.getStringSetting("announcement_file",settings.announcementFile);

            settings.announcementDir =
                    settings.getIntSetting("announcement_dir",settings.announcementDir);
            settings.announcementStart =
                    settings.getIntSetting("announcement_start",settings.announcementStart);

            settings.aiEnable =
                    settings.getIntSetting("ai_enable",settings.aiEnable);
            settings.aiDir =
                    settings.getIntSetting("ai_dir",settings.aiDir);
            settings.aiStartAt =
                    settings.getIntSetting("ai_start_at",settings.aiStartAt);
            settings.aiMediaDirIn =
                    settings.getIntSetting("ai_media_dir_in",settings.aiMediaDirIn);
            settings.aiMediaDirOut =
                    settings.getIntSetting("ai_media_dir_out",settings.aiMediaDirOut);
            settings.aiAudioDevice =
                    settings.getStringSetting("ai_audio_device",settings.aiAudioDevice);

            settings.aiMediaTypeIn =
                    settings.getIntSetting("ai_media_type_in",settings.aiMediaTypeIn);
            settings.aiMediaTypeOut =
                    settings.getIntSetting("ai_media_type_out",settings.aiMediaTypeOut);

            settings.aiProvider =
                    settings.getIntSetting("ai_provider",settings.aiProvider);
            settings.aiUrl =
                    settings.getStringSetting("ai_url",settings.aiUrl);
            settings.aiApiKey =
                    settings.getStringSetting("ai_api_key",settings.aiApiKey);
            settings.aiModel =
                    settings.getStringSetting("ai_model",settings.aiModel);

            settings.aiVoice =
                    settings.getStringSetting("ai_voice",settings.aiVoice);

            settings.aiLanguage =
                    settings.getStringSetting("ai_language",settings.aiLanguage);

            settings.aiAformat =
                    settings.getIntSetting("ai_aformat",settings.aiAformat);
            settings.aiAformatIn =
                    settings.getIntSetting("ai_aformat_in",settings.aiAformatIn);
            settings.aiAformatOut =
                    settings.getIntSetting("ai_aformat_out",settings.aiAformatOut);

            settings.aiSampleRate =
                    settings.getIntSetting("ai_samplerate",settings.aiSampleRate);
            settings.aiSampleRateIn =
                    settings.getIntSetting("ai_samplerate_in",settings.aiSampleRateIn);
            settings.aiSampleRateOut =
                    settings.getIntSetting("ai_samplerate_out",settings.aiSampleRateOut);

            settings.aiCancelOnSend =
                    settings.getIntSetting("ai_cancel_on_send",settings.aiCancelOnSend);
            settings.aiCancelOnMute =
                    settings.getIntSetting("ai_cancel_on_mute",settings.aiCancelOnMute);

            settings.aiTurnDetection =
                    settings.getIntSetting("ai_turn_detection",settings.aiTurnDetection);

            settings.aiAnswerOnConnect =
                    settings.getIntSetting("ai_answer_on_connect",settings.aiAnswerOnConnect);

            settings.aiSystemPrompt =
                    settings.getStringSetting("ai_system_prompt",settings.aiSystemPrompt);
            settings.aiSystemPromptFile =
                    settings.getStringSetting("ai_system_prompt_file",settings.aiSystemPromptFile);
            settings.aiSetupCmd =
                    settings.getStringSetting("ai_setup_cmd",settings.aiSetupCmd);
            settings.aiSessionExtra =
                    settings.getStringSetting("ai_session_extra",settings.aiSessionExtra);
            settings.aiStartCmd =
                    settings.getStringSetting("ai_start_cmd",settings.aiStartCmd);
            // transcriptions
            settings.aiTranscriptions =
                    settings.getIntSetting("ai_transcriptions",settings.aiTranscriptions);
            // transfer detect
            settings.aiTransferDetect =
                    settings.getIntSetting("ai_transfer_detect",settings.aiTransferDetect);
            settings.aiTransferNum =
                    settings.getStringSetting("ai_transfer_num",settings.aiTransferNum);
            settings.aiTransferPrompt =
                    settings.getStringSetting("ai_transfer_prompt",settings.aiTransferPrompt);
            settings.aiTransferPromptFile =
                    settings.getStringSetting("ai_transfer_prompt_file",settings.aiTransferPromptFile);
            settings.aiTransferSystemPrompt =
                    settings.getStringSetting("ai_transfer_system_prompt",settings.aiTransferSystemPrompt);
            settings.aiTransferSystemPromptFile =
                    settings.getStringSetting("ai_transfer_system_prompt_file",settings.aiTransferSystemPromptFile);
            // ai record
            settings.aiRecord =
                    settings.getIntSetting("ai_record",settings.aiRecord);

            settings.natOpenPacketType =
                    settings.getIntSetting("natopenpackettype",settings.natOpenPacketType);

            settings.rejectCallsFromUnknown =
                    settings.getIntSetting("rejectcallsfromunknown", settings.rejectCallsFromUnknown);

            settings.rejectCallTo =
                    settings.getIntSetting("rejectcallto", settings.rejectCallTo);
            settings.allowReinit =
                    settings.getIntSetting("allowreinit", settings.allowReinit);

            settings.setRinstance =
                    settings.getIntSetting("setrinstance", settings.setRinstance);

            settings.setInstanceId =
                    settings.getIntSetting("setinstanceid",
                            settings.setInstanceId);

            settings.setRoute =
                    settings.getIntSetting("setroute", settings.setRoute);

            settings.setPath =
                    settings.getIntSetting("setpath", settings.setPath);
            settings.addContentDisposition =
                    settings.getIntSetting("addcontentdisposition",
                            settings.addContentDisposition);

            settings.ciscoTest =
                    settings.getIntSetting("ciscotest", settings.ciscoTest);

            settings.contactParams =
                    settings.getStringSetting("contact_params",settings.contactParams);
            settings.contactUriParams =
                    settings.getStringSetting("contact_uri_params",settings.contactUriParams);
            settings.contactUsrParams =
                    settings.getStringSetting("contact_usr_params",settings.contactUsrParams);

            // Extra accounts need licenseLevel above 30. applyAccountString runs only for a
            // non-empty string, and runs on every load.
            if(PhoneEngine.licenseLevel>30){
                settings.extraRegisterAccounts =
                        settings.getStringSetting("extraregisteraccounts",
                                settings.extraRegisterAccounts);

                if(settings.extraRegisterAccounts.length()>0)
                    Accounts.applyAccountString(settings.extraRegisterAccounts);

                settings.oldFcmAccounts =
                        settings.getStringSetting("oldfcmaccounts",settings.oldFcmAccounts);
            }

            // get expires time
            settings.acceptSrvExpire = settings.getIntSetting("acceptsrvexpire",
                    settings.acceptSrvExpire);

            settings.registerInterval = settings.getLongSetting("registerinterval",
                    settings.registerInterval);

            settings.sendRegExpire = settings.getIntSetting("sendregexpire",
                    settings.sendRegExpire);

            settings.callWithOffer =
                    settings.getIntSetting("callwithoffer",settings.callWithOffer);

            settings.actualRegisterExpiresVal =
                    settings.getLongSetting("actualregisterexpires_val",settings.actualRegisterExpiresVal);

            // The divisor is parsed only when the key is present, with 2.0 as the fallback value
            // passed to toFloat.
            if(settings.getStringSetting(
                    "actualregisterexpires_div","").length()>0){
                settings.actualRegisterExpiresDiv =
                        PhoneEngine.toFloat(
                                settings.getStringSetting("actualregisterexpires_div",""),2.0f );
            }

            settings.allowList = settings.getStringSetting("allowlist",
                    settings.allowList);

            settings.blfUserList =
                    settings.getStringSetting("blfuserlist", settings.blfUserList);

            settings.presenceUserList =
                    settings.getStringSetting("presenceuserlist",
                            settings.presenceUserList);

            settings.exContactList =
                    settings.getStringSetting("excontactlist",
                            settings.exContactList);

            // fetch transfer options
            settings.authType =
                    settings.getIntSetting("authtype", settings.authType);
            settings.newDialogForRefer =
                    settings.getIntSetting("newdialogforrefer",
                            settings.newDialogForRefer);
            settings.useServerDomainForRefer =
                    settings.getIntSetting("useserverdomainforrefer",
                            settings.useServerDomainForRefer);
            settings.allowRecordRouteComma=
                    settings.getIntSetting("allowrecordroutecomma",
                            settings.allowRecordRouteComma);

            settings.rrOrder=
                    settings.getIntSetting("rrorder",
                            settings.rrOrder);
            // max
            settings.maxLines =
                    settings.getIntSetting("maxlines",
                            settings.maxLines);
            settings.maxLinesEx =
                    settings.getIntSetting("maxlinesex",
                            settings.maxLinesEx);
            // maxlineex is read after maxlinesex and wins.
            settings.maxLinesEx =
                    settings.getIntSetting("maxlineex",
                            settings.maxLinesEx);

            settings.maxSigStreams=
                    settings.getIntSetting("maxsigstreams",
                            settings.maxSigStreams);

            settings.discMode=
                    settings.getIntSetting("discmode",
                            settings.discMode);

            settings.checkLastSdpConnect =
                    settings.getIntSetting("checklastsdpconnect",
                            settings.checkLastSdpConnect);

            settings.transferType =
                    settings.getIntSetting("transfertype",
                            settings.transferType);
            settings.allowReplace =
                    settings.getIntSetting("allowreplace",
                            settings.allowReplace);
            settings.replaceType =
                    settings.getIntSetting("replacetype",
                            settings.replaceType);

            settings.enableDirectCalls =
                    settings.getIntSetting("enabledirectcalls",
                            settings.enableDirectCalls);

            settings.setServerFromTarget =
                    settings.getIntSetting("setserverfromtarget",
                            settings.setServerFromTarget);

            settings.targetCanBeRawAddress =
                    settings.getIntSetting("targetcanberawaddress",
                            settings.targetCanBeRawAddress);

            settings.enableTransferToOtherDomains =
                    settings.getIntSetting("enabletranfertootherdomains",
                            settings.enableTransferToOtherDomains);

            settings.sendRegisterNotifications =
                    settings.getIntSetting("sendregisternotifications",
                            settings.sendRegisterNotifications);

            settings.sendBlockNotifications =
                    settings.getIntSetting("sendblocknotifications",
                            settings.sendBlockNotifications);

            settings.fineTuneHistory =
                    settings.getStringSetting("finetunehistory", settings.fineTuneHistory);

            PhoneEngine.askForWhitelist =
                    settings.getIntSetting("askforwhitelist",
                            PhoneEngine.askForWhitelist);

            PhoneEngine.scheduledWakeupStarted =
                    settings.getIntSetting("scheduledwakeupstarted",
                            PhoneEngine.scheduledWakeupStarted);

            PhoneEngine.serviceClassName =
                    settings.getStringSetting("serviceclassname",
                            PhoneEngine.serviceClassName);

            PhoneEngine.operationMode =
                    settings.getIntSetting("operation_mode",
                            PhoneEngine.operationMode);

            PhoneEngine.runService =
                    settings.getIntSetting("runservice",
                            PhoneEngine.runService);
            PhoneEngine.scheduledWakeup =
                    settings.getIntSetting("scheduledwakeup",
                            PhoneEngine.scheduledWakeup);

            if(settings.getStringSetting(
                    "dtmfpayload","").length()>0){
                settings.dtmfPayload =
                        settings.getIntSetting("dtmfpayload",settings.dtmfPayload);
                settings.setCodecPayload(settings.dtmfPayload, -1030);
            }

            settings.viaAddress =
                    settings.getIntSetting("viaaddress",settings.viaAddress);
            settings.checkViaAddress =
                    settings.getIntSetting("checkviaaddress",settings.checkViaAddress);

            settings.audioBufferLength =
                    settings.getIntSetting("audiobufferlength",settings.audioBufferLength);

            settings.enableAudioStreams =
                    settings.getIntSetting("enableaudiostreams", settings.enableAudioStreams);
            settings.debugStreaming =
                    settings.getIntSetting("debugstreaming", settings.debugStreaming);

            PhoneEngine.hideDomainInput=
                    settings.getIntSetting("hidedomaininput",
                            PhoneEngine.hideDomainInput);

            settings.hideUsernamePwdInput =
                    settings.getBoolSetting("hideusernamepwdinput",settings.hideUsernamePwdInput);

            settings.transferDelay =  settings.getIntSetting("transferdelay",
                    settings.transferDelay);

            settings.transferWithReplace =settings.getIntSetting("transferwithreplace",
                    settings.transferWithReplace);
            // aliases
            settings.transferWithReplace =settings.getIntSetting("transfwithreplace",
                    settings.transferWithReplace);

            settings.retryTransfer = settings.getIntSetting("retrytransfer",
                    settings.retryTransfer);

            settings.inverseTransfer = settings.getIntSetting("inversetransfer",
                    settings.inverseTransfer);
            settings.inverseTransfer = settings.getIntSetting("referfrom",
                    settings.inverseTransfer);

            settings.disconIncomingRefer =
                    settings.getIntSetting("disconincomingrefer",
                            settings.disconIncomingRefer);

            settings.subscribeForTransfer =
                    settings.getIntSetting("subscribefortransfer",
                            settings.subscribeForTransfer);

            PhoneEngine.websocketUrl =
                    settings.getStringSetting("webrtcserveraddress", PhoneEngine.websocketUrl);
            PhoneEngine.websocketUrl =
                    settings.getStringSetting("websocketurl", PhoneEngine.websocketUrl);
            PhoneEngine.websocketConnectTimeout =
                    settings.getIntSetting("websocketconnecttimeout", PhoneEngine.websocketConnectTimeout);
            PhoneEngine.websocketSendCache =
                    settings.getIntSetting("websocketsendcache", PhoneEngine.websocketSendCache);

            settings.videoRecordPort =
                    settings.getIntSetting("video_record_port", settings.videoRecordPort);
            settings.videoPlaybackPort =
                    settings.getIntSetting("video_playback_port", settings.videoPlaybackPort);

            settings.holdOnTransfer =
                    settings.getIntSetting("holdontransfer", settings.holdOnTransfer);
            settings.unholdOnTransfer =
                    settings.getIntSetting("unholdontransfer", settings.unholdOnTransfer);
            settings.waitForTransferNotify =
                    settings.getIntSetting("waitfortransfernotify", settings.waitForTransferNotify);

            settings.musicOnHold =
                    settings.getIntSetting("musiconhold", settings.musicOnHold);
            settings.musicOnHoldFile =
                    settings.getStringSetting("musiconholdfile", settings.musicOnHoldFile);
            settings.holdType =
                    settings.getIntSetting("holdtypeonhold", settings.holdType);
            settings.holdType =
                    settings.getIntSetting("holdtype", settings.holdType);
            settings.muteOnHold =
                    settings.getIntSetting("muteonhold", settings.muteOnHold);
            settings.nullIpOnHold =
                    settings.getIntSetting("nulliponhold", settings.nullIpOnHold);
            settings.holdExplicit =
                    settings.getIntSetting("holdexplicite", settings.holdExplicit);
            settings.defMute =
                    settings.getIntSetting("defmute", settings.defMute);
            settings.defSetMuted =
                    settings.getIntSetting("defsetmuted", settings.defSetMuted);
            settings.defSetHolded =
                    settings.getIntSetting("defsetholded", settings.defSetHolded);
            settings.defSetHoldedVideo =
                    settings.getIntSetting("defsetholdedvideo", settings.defSetHoldedVideo);
            settings.keepVideoSdpOnHold =
                    settings.getIntSetting("keepvideosdponhold", settings.keepVideoSdpOnHold);

            PhoneEngine.allowCallRedirect =
                    settings.getIntSetting("allowcallredirect", PhoneEngine.allowCallRedirect);
            settings.diversion =
                    settings.getIntSetting("diversion", settings.diversion);
            settings.callForwardCode =
                    settings.getIntSetting("callforwardcode", settings.callForwardCode);
            settings.autoForwardReason =
                    settings.getStringSetting("autoforwardreason", settings.autoForwardReason);

            PhoneEngine.upnpNat =
                    settings.getIntSetting("upnpnat", PhoneEngine.upnpNat);
            PhoneEngine.checkVolumeLevel =
                    settings.getIntSetting("checkvolumelevel", PhoneEngine.checkVolumeLevel);

            int commDevice;
            // Comm device 0 selects focusAudio 1 and comm device 1 selects focusAudio 2. Other
            // values leave focusAudio unchanged, and the focusaudio key read later overrides both.
            PhoneEngine.useCommDevice = commDevice =
                    settings.getIntSetting("usecommdevice", PhoneEngine.useCommDevice);
            if(commDevice==0)
                settings.focusAudio=1;
            else if(commDevice==1)
                settings.focusAudio=2;

            PhoneEngine.disableSameCall =
                    settings.getIntSetting("disablesamecall", PhoneEngine.disableSameCall);
            // A negative value means unset. Clients with isServer 0 or less and deviceClass below
            // 3 default to 1, except in embedded mode outside service mode, where the default is
            // 0. Servers and higher device classes default to 0.
            if(PhoneEngine.disableSameCall<0){ // not set
                if(PhoneEngine.isServer<=0&&settings.deviceClass<3){
                    if(!PhoneEngine.serviceMode){
                        if(PhoneEngine.embeddedMode)
                            PhoneEngine.disableSameCall=0;
                        else
                            PhoneEngine.disableSameCall=1;
                    }else
                        PhoneEngine.disableSameCall=1;
                }else
                    PhoneEngine.disableSameCall=0;
            }

            settings.forceReregister =
                    settings.getIntSetting("forcereregister", settings.forceReregister);
            settings.updateOnReconnect =
                    settings.getIntSetting("updateonreconnect", settings.updateOnReconnect);
            settings.searchForLocalAddress =
                    settings.getIntSetting("searchforlocaladdress", settings.searchForLocalAddress);
            settings.acceptHoldChange =
                    settings.getIntSetting("acceptholdchange", settings.acceptHoldChange);
            settings.addContactToRoute =
                    settings.getIntSetting("addcontacttoroute", settings.addContactToRoute);
            settings.httpContentLength =
                    settings.getIntSetting("httpcontentlength", settings.httpContentLength);

            settings.playbackStreamFormat =
                    settings.getIntSetting("playbacksteamformat", settings.playbackStreamFormat);
            settings.playbackStreamFormat =
                    settings.getIntSetting("playbackstreamformat", settings.playbackStreamFormat);
            // Format 0 presets 8000 Hz and format 1 presets 16000 Hz. audioinput_samplerate read
            // next overrides either.
            if(settings.playbackStreamFormat==0)
                settings.audioInputSampleRate=8000;
            else if(settings.playbackStreamFormat==1)
                settings.audioInputSampleRate=16000;
            settings.audioInputSampleRate =
                    settings.getIntSetting("audioinput_samplerate", settings.audioInputSampleRate);
            settings.audioInputBitDepth =
                    settings.getIntSetting("audioinput_bitdepth", settings.audioInputBitDepth);
            settings.audioInputChannels =
                    settings.getIntSetting("audioinput_channels", settings.audioInputChannels);
            settings.realtimePlayback =
                    settings.getIntSetting("realtimeplayback", settings.realtimePlayback);

            settings.voiceRecBuffCapacity =
                    settings.getIntSetting("voicerecbuffcapacity", settings.voiceRecBuffCapacity);
            settings.voiceRecording =
                    settings.getIntSetting("voicerecording", settings.voiceRecording);
            // Recording needs licenseLevel 30 or more and recordingAllowed above 0. Otherwise it
            // is forced to 0 and a warning is shown.
            if(settings.voiceRecording>0&&(PhoneEngine.licenseLevel<30||PhoneEngine.recordingAllowed<=0)){
                settings.voiceRecording=0;
                settings.showWarning("WARNING,voice record "+settings.licenseUpgradeText);
            }
            // remember the last explicitly configured recording setting
            if(settings.getStringSetting("voicerecording","").length()>0){
                // The value is saved only when it changed, which avoids a storage write on every
                // load.
                if(settings.lastEpVoiceRecording!=settings.voiceRecording){
                    settings.lastEpVoiceRecording=settings.voiceRecording;
                    settings.setIntSetting("lastepvoicerecording",settings.lastEpVoiceRecording);
                }
            }else{
                // Without an explicit key, the remembered value is loaded. It is replaced by the
                // current value only when the remembered one is 0 or less. For example, remembered
                // 2 with current 0 stays 2, and remembered 0 with current 1 saves 1.
                settings.lastEpVoiceRecording =
                        settings.getIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
                if(settings.lastEpVoiceRecording<=0&&settings.lastEpVoiceRecording!=settings.voiceRecording){
                    settings.lastEpVoiceRecording=settings.voiceRecording;
                    settings.setIntSetting("lastepvoicerecording",settings.lastEpVoiceRecording);
                }
            }

            settings.keepRecFiles =
                    settings.getIntSetting("keeprecfiles", settings.keepRecFiles);

            String recUpload = settings.getStringSetting("voicerecupload","").trim();
            if(recUpload.length()>0)
                settings.setVoiceRecUpload(recUpload);

            settings.voiceRecFormat =
                    settings.getIntSetting("voicerecformat", settings.voiceRecFormat);
            // This runs before syncvoicerec is read, so a stored sync value still wins.
            if((settings.voiceRecFormat==1||settings.voiceRecFormat==4)&&settings.syncVoiceRec<0)
                settings.syncVoiceRec=0;
            settings.voiceRecSampleRate =
                    settings.getIntSetting("voicerecsamplerate", settings.voiceRecSampleRate);
            settings.syncVoiceRec =
                    settings.getIntSetting("syncvoicerec", settings.syncVoiceRec);
            settings.maxVoiceRecDiff =
                    settings.getIntSetting("maxvoicerecdiff", settings.maxVoiceRecDiff);
            // This runs after the key, so with enableAudioStreams below 3 even a stored negative
            // sync value becomes 0.
            if(settings.enableAudioStreams<3&&settings.syncVoiceRec<0)
                settings.syncVoiceRec=0;

            settings.voiceRecordingBuff =
                    settings.getIntSetting("voicerecordingbuff", settings.voiceRecordingBuff);
            settings.voiceRecFilename =
                    settings.getIntSetting("voicerecfilename", settings.voiceRecFilename);
            settings.voiceRecordingUploadSec =
                    settings.getIntSetting("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
            settings.uploadRetry =
                    settings.getIntSetting("ftpretry", settings.uploadRetry);
            settings.uploadRetry =
                    settings.getIntSetting("uploadretry", settings.uploadRetry);
            settings.httpUploadMode =
                    settings.getIntSetting("httpuploadmode", settings.httpUploadMode);
            settings.voiceRecFilenamePrefix =
                    settings.getStringSetting("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);
            settings.voiceRecFtpAddr =
                    settings.getStringSetting("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
            settings.voiceRecHttpAddr =
                    settings.getStringSetting("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
            settings.httpRecStreaming =
                    settings.getIntSetting("httprecstreaming", settings.httpRecStreaming);

            settings.waitForUnregister =
                    settings.getLongSetting("waitforunregister", settings.waitForUnregister);
            settings.unregExtraAccounts =
                    settings.getIntSetting("unregextraccounts", settings.unregExtraAccounts);
            settings.clearCredentialsOnUnreg =
                    settings.getIntSetting("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);
            settings.disconUnregister =
                    settings.getIntSetting("disconunregister", settings.disconUnregister);
            settings.callerIdDisplay =
                    settings.getIntSetting("calleriddisplay", settings.callerIdDisplay);
            PhoneEngine.autoUnregister =
                    settings.getLongSetting("autounregister", PhoneEngine.autoUnregister);
            settings.unregAll =
                    settings.getIntSetting("unregall", settings.unregAll);
            settings.unregOnIdle =
                    settings.getIntSetting("unregonidle", settings.unregOnIdle);
            settings.unregOnStart =
                    settings.getIntSetting("unregonstart", settings.unregOnStart);

            PhoneEngine.handleUsernameUri =settings.getIntSetting("handleusernameuri",
                    PhoneEngine.handleUsernameUri);
            PhoneEngine.handleSipUsernameUri =settings.getIntSetting("handlesipusernameuri",
                    PhoneEngine.handleSipUsernameUri);
            settings.rejectAction=
                    settings.getIntSetting("rejectaction",
                            settings.rejectAction);
            settings.useHttpProxy=
                    settings.getIntSetting("usehttpproxy",
                            settings.useHttpProxy);
            settings.useHttpProxy=
                    settings.getIntSetting("use_httpproxy",
                            settings.useHttpProxy);

            settings.httpMode =
                    settings.getIntSetting("httpmode",
                            settings.httpMode);

            settings.favorizeContactAddr =
                    settings.getIntSetting("favorizecontactaddr",
                            settings.favorizeContactAddr);
            settings.fixTheContactPort =
                    settings.getIntSetting("fixthecontactport",
                            settings.fixTheContactPort);

            settings.checkTargetBranch =
                    settings.getIntSetting("checktargetbranch",
                            settings.checkTargetBranch);

            PhoneEngine.autoSwitchMainAcc =
                    settings.getIntSetting("autoswitchmainacc",
                            PhoneEngine.autoSwitchMainAcc);

            PhoneEngine.accountNotification =
                    settings.getIntSetting("accountnotification",
                            PhoneEngine.accountNotification);

            settings.contactAddress =
                    settings.getIntSetting("contactaddress",
                            settings.contactAddress);

            settings.contactAddressTransport =
                    settings.getIntSetting("contactaddresstransport",
                            settings.contactAddressTransport);

            settings.contactAddressFailback =
                    settings.getIntSetting("contactaddressfailback",
                            settings.contactAddressFailback);

            settings.unbindBeforeReregister =
                    settings.getIntSetting("unbindbeforereregister",
                            settings.unbindBeforeReregister);

            settings.syncIncomingSignaling =
                    settings.getIntSetting("syncincomingsignaling",
                            settings.syncIncomingSignaling);

            settings.sendEarlyTrying =
                    settings.getIntSetting("sendearlytrying",
                            settings.sendEarlyTrying);
            settings.sendEarlyTryingThreshold =
                    settings.getIntSetting("sendearlytrying_treshold",
                            settings.sendEarlyTryingThreshold);

            settings.maxQueueSize =
                    settings.getIntSetting("audioqueuemaxsize",
                            settings.maxQueueSize);
            settings.audioRecThread =
                    settings.getIntSetting("audiorecthread",
                            settings.audioRecThread);
            settings.audioPlayThread =
                    settings.getIntSetting("audioplaythread",
                            settings.audioPlayThread);
            settings.audioPlayThread2 =
                    settings.getIntSetting("audioplaythread2",
                            settings.audioPlayThread2);

            settings.asyncAudioOpen =
                    settings.getIntSetting("asyncaudioopen",
                            settings.asyncAudioOpen);

            settings.disconOnTransfer =
                    settings.getIntSetting("discontransfer",
                            settings.disconOnTransfer);

            settings.transferOnDisc =
                    settings.getIntSetting("transferondisc",
                            settings.transferOnDisc);

            settings.maxWaitForTransfer = settings.getLongSetting(
                    "maxwaitfortransfer", settings.maxWaitForTransfer);

            settings.allowVendorServices =
                    settings.getIntSetting("allowmizuservices",settings.allowVendorServices);

            settings.networkChecks =
                    settings.getIntSetting("networkchecks",settings.networkChecks);
            settings.networkChecksDomain =
                    settings.getStringSetting( "networkchecksdomain",settings.networkChecksDomain);

            PhoneEngine.ppPhone =
                    settings.getIntSetting("ppphone",PhoneEngine.ppPhone);

            // The ppphone preset fixes the UI mode and flags, and sets portKnock and handleFeKey
            // to 1 only when they are negative. The portknock and handlefekey keys read next still
            // override them.
            if(PhoneEngine.ppPhone>0){
                PhoneEngine.ppPhoneUiMode=3;
                PhoneEngine.ppPhoneFlags=2;
                if(PhoneEngine.portKnock<0)
                    PhoneEngine.portKnock=1;
                if(PhoneEngine.handleFeKey<0)
                    PhoneEngine.handleFeKey=1;
            }
            PhoneEngine.portKnock =
                    settings.getIntSetting("portknock",
                            PhoneEngine.portKnock);
            PhoneEngine.handleFeKey =
                    settings.getIntSetting("handlefekey",
                            PhoneEngine.handleFeKey);

            phone.log(5,"EVENT, ppphone is "+PhoneEngine.intToString(
                    PhoneEngine.ppPhone)+"/"+
                    PhoneEngine.intToString(PhoneEngine.portKnock)+"/"+
                    PhoneEngine.intToString(PhoneEngine.handleFeKey));

            settings.checkSubscriptionState =
                    settings.getIntSetting("checksubscriptionstate",
                            settings.checkSubscriptionState);

            settings.ackForAuthRequest =
                    settings.getIntSetting("ackforauthrequest",
                            settings.ackForAuthRequest);

            settings.timer = settings.getLongSetting("timer",
                    settings.timer);
            settings.timer2 = settings.getLongSetting("timer2",
                    settings.timer2);
            settings.timer3 = settings.getLongSetting("timer3",
                    settings.timer3);
            // Timers below 1 become 10, and timer2 above 1000 also becomes 10. A non-default
            // timer2 sets idleTimeout to 12000 times timer2, so 5 gives 60000. The idletimeut key
            // read later overrides that.
            if(settings.timer<1)
                settings.timer=10;
            if(settings.timer3<1)
                settings.timer3=10;
            if(settings.timer2<1||settings.timer2>1000)
                settings.timer2=10;
            if(settings.timer2!=10)
                settings.idleTimeout = 12000L*settings.timer2;

            settings.mainLogicWaitMultiplier =
                    settings.getIntSetting("mainlogicwaitmultiplier",
                            settings.mainLogicWaitMultiplier);

            // low level audio
            settings.audioRecorder =
                    settings.getIntSetting("audiorecorder",
                            settings.audioRecorder);

            settings.useRoutingApi =
                    settings.getIntSetting("useroutingapi",
                            settings.useRoutingApi);
            settings.audioPlayer =
                    settings.getIntSetting("audioplayer",
                            settings.audioPlayer);

            settings.speakerphonePlayer =
                    settings.getIntSetting("speakerphoneplayer",
                            settings.speakerphonePlayer);
            settings.speakerphoneOutput =
                    settings.getIntSetting("speakerphoneoutput",
                            settings.speakerphoneOutput);

            PhoneEngine.audioManagerMode =
                    settings.getIntSetting("audiomanagermode",
                            PhoneEngine.audioManagerMode);

            PhoneEngine.audioPlayerUsage =
                    settings.getIntSetting("audioplayerusage",
                            PhoneEngine.audioPlayerUsage);

            settings.incomingCallAlert =
                    settings.getIntSetting("incomingcallalert",
                            settings.incomingCallAlert);

            settings.forceWifi =
                    settings.getIntSetting("forcewifi",
                            settings.forceWifi);

            settings.honorDataSaver =
                    settings.getIntSetting("honordatasaver",
                            settings.honorDataSaver);

            settings.honorDnd =
                    settings.getIntSetting("honordnd",
                            settings.honorDnd);

            settings.dndExceptions =
                    settings.getStringSetting("dndexceptions",
                            settings.dndExceptions);

            settings.honorAirplane =
                    settings.getIntSetting("honorairplan",
                            settings.honorAirplane);

            settings.aSpeakerMode=
                    settings.getIntSetting("aspeakermode",
                            settings.aSpeakerMode);

            settings.autoUseBluetooth =
                    settings.getIntSetting("autousebluetooth",
                            settings.autoUseBluetooth);

            settings.acceptHeader =
                    settings.getStringSetting("acceptheader", settings.acceptHeader);
            settings.allowEventsHeader =
                    settings.getStringSetting("alloweventsheader", settings.allowEventsHeader);

            PhoneEngine.charsetSip =
                    settings.getStringSetting("charset", PhoneEngine.charsetSip);
            PhoneEngine.charsetSip =
                    settings.getStringSetting("charset_sip", PhoneEngine.charsetSip);
            PhoneEngine.charsetBytes =
                    settings.getStringSetting("charset_bytes", PhoneEngine.charsetBytes);
            PhoneEngine.charsetMedia =
                    settings.getStringSetting("charset_media", PhoneEngine.charsetMedia);

            // An unsupported charset falls back to UTF-8. An unsupported "UTF-8" falls back to
            // ISO-8859-1. If that also fails, the value is cleared. Charset.isSupported throws for
            // illegal names; the catch logs the error and leaves the value unchanged.
            if(PhoneEngine.charsetSip.length()>0)
                try{
                    if(!Charset.isSupported(PhoneEngine.charsetSip)){
                        if(!PhoneEngine.charsetSip.equalsIgnoreCase(
                                "UTF-8"))
                            PhoneEngine.charsetSip = "UTF-8";
                        else
                            PhoneEngine.charsetSip = "ISO-8859-1";

                        if(!Charset.isSupported(PhoneEngine.charsetSip))
                            PhoneEngine.charsetSip = "";
                    }
                }catch(Throwable x){
                    settings.logTrace(5,
                            "phone.charset_sip not supported", x);
                }
            // Same fallback as for the SIP charset. charsetMedia is not checked.
            if(PhoneEngine.charsetBytes.length()>0)
                try{
                    if(!Charset.isSupported(PhoneEngine.charsetBytes)){
                        if(!PhoneEngine.charsetBytes.equalsIgnoreCase(
                                "UTF-8"))
                            PhoneEngine.charsetBytes = "UTF-8";
                        else
                            PhoneEngine.charsetBytes = "ISO-8859-1";

                        if(!Charset.isSupported(PhoneEngine.charsetBytes))
                            PhoneEngine.charsetBytes = "";
                    }
                }catch(Throwable x){
                    settings.logTrace(5,
                            "phone.charset_bytes not supported", x);
                }

            settings.focusAudio = settings.getIntSetting("focusaudio",settings.focusAudio);

            settings.speakerMode = settings.getIntSetting("speakermode",
                    settings.speakerMode);

            settings.enableRtcp = settings.getBoolSetting("enablertcp",
                    settings.enableRtcp);
            settings.enableRtcp = settings.getBoolSetting("rtcp",
                    settings.enableRtcp);

            settings.enablePrack =
                    settings.getIntSetting("enableprack",
                            settings.enablePrack);

            settings.enablePrack =
                    settings.getIntSetting("prack",
                            settings.enablePrack);

            settings.sendSessionId =
                    settings.getIntSetting("sessionid",
                            settings.sendSessionId);

            settings.sendSessionId =
                    settings.getIntSetting("sendsessionid",
                            settings.sendSessionId);

            settings.sendRegistrationEvent =
                    settings.getBoolSetting("sendregistrationevent",
                            settings.sendRegistrationEvent);

            PhoneEngine.alternateLocalPorts =
                    settings.getStringSetting("alternatelocalports",PhoneEngine.alternateLocalPorts);

            settings.hasConnect= settings.getBoolSetting("hasconnect",
                    settings.hasConnect);
            PhoneEngine.hasGui= settings.getBoolSetting("hasgui",
                    PhoneEngine.hasGui);

            settings.localAddrFromSock =
                    settings.getIntSetting("localaddrfromsock",
                            settings.localAddrFromSock);
            settings.udpConnect =
                    settings.getIntSetting("udpconnect",
                            settings.udpConnect);
            settings.optionsAnswer =
                    settings.getIntSetting("optionsanswer",
                            settings.optionsAnswer);
            settings.capabilityRequest =
                    settings.getIntSetting("capabilityrequest",
                            settings.capabilityRequest);
            settings.voicemail =
                    settings.getIntSetting("voicemail",
                            settings.voicemail);
            settings.voicemailFailed =
                    settings.getIntSetting("voicemailfailed",
                            settings.voicemailFailed);

            // This runs after the voicemail key, so a license below 30 overrides any stored value.
            if(PhoneEngine.licenseLevel<30)
                settings.voicemail=0;

            PhoneEngine.voicemailNum =
                    settings.getStringSetting("voicemailnum",PhoneEngine.voicemailNum);

            settings.mustConnect =
                    settings.getBoolSetting("mustconnect",settings.mustConnect);

            settings.preferUserSettings= settings.getBoolSetting("preferusersettings",
                    settings.preferUserSettings);

            settings.hasHold= settings.getBoolSetting("hashold",
                    settings.hasHold);

            settings.hasMute= settings.getBoolSetting("hasmute",
                    settings.hasMute);

            settings.checkSrvRecords =
                    settings.getIntSetting("checksrvrecords",
                            settings.checkSrvRecords);

            settings.applySrvDomain=
                    settings.getIntSetting("applysrvdomain",
                            settings.applySrvDomain);

            settings.applySrvPort=
                    settings.getIntSetting("applysrvport",
                            settings.applySrvPort);

            // The DNS cache setting is read only while no cache object exists. Once a cache
            // exists, reloads leave it unchanged.
            if(settings.dnsCache==null){
                settings.cacheDnsRecords =
                        settings.getIntSetting("cachednsrecords",
                                settings.cacheDnsRecords);
            }

            settings.checkMultiARecords =
                    settings.getIntSetting(
                            "checkmultiarecords",settings.checkMultiARecords);

            settings.dnsCanFailover =
                    settings.getIntSetting("dnscanfailower",
                            settings.dnsCanFailover);

            settings.dnsCanFailover =
                    settings.getIntSetting("srvcanfailower",
                            settings.dnsCanFailover);

            settings.srvAllWeight =
                    settings.getIntSetting("srvallweight",
                            settings.srvAllWeight);

            settings.hasRedial=
                    settings.getBoolSetting("hasredial", settings.hasRedial);

            settings.refreshMixers=
                    settings.getIntSetting("refreshmixers",
                            settings.refreshMixers);

            settings.mediaOpenRst=
                    settings.getIntSetting("mediaopenrst",
                            settings.mediaOpenRst);

            settings.mediaOpenTimeout =
                    settings.getLongSetting("mediaopentimeout",
                            settings.mediaOpenTimeout);

            settings.sockBuffSize =
                    settings.getIntSetting("sockbuffsize",
                            settings.sockBuffSize);
            settings.sockBuffSizeSig =
                    settings.getIntSetting("sockbuffsize_sig",
                            settings.sockBuffSizeSig);

            settings.audioPlayback =
                    settings.getIntSetting("audioplayback",
                            settings.audioPlayback);

            settings.useAudioDevicePlayback=
                    settings.getBoolSetting("useaudiodeviceplayback",
                            settings.useAudioDevicePlayback);

            settings.checkMicrophone =
                    settings.getIntSetting("checkmicrophone",
                            settings.checkMicrophone);

            // checkMicrophoneMode reads the same "checkmicrophone" key as checkMicrophone, with
            // its own field as the default.
            settings.checkMicrophoneMode=
                    settings.getIntSetting("checkmicrophone",
                            settings.checkMicrophoneMode);
            // Mode 2 implies device recording and mode -1 disables it. Other modes leave the flag
            // alone.
            if(settings.checkMicrophoneMode==2)
                settings.useAudioDeviceRecord=true;
            else if(settings.checkMicrophoneMode==-1)
                settings.useAudioDeviceRecord=false;

            // An explicit useaudiodevicerecord key is reconciled with the microphone mode below.
            // Strings that are neither boolean nor one of -1, 0, 1 or 2 only set the flag through
            // getBoolSetting.
            if(settings.getStringSetting(
                    "useaudiodevicerecord","").length()>0){
                settings.useAudioDeviceRecord=
                        settings.getBoolSetting("useaudiodevicerecord",
                                settings.useAudioDeviceRecord);
                String in = settings.getStringSetting(
                        "useaudiodevicerecord","");

                if(!in.equalsIgnoreCase("false")&&
                        !in.equalsIgnoreCase("true")){
                    if(in.equals("-1")||in.equals("0")||
                            in.equals("1")||in.equals("2")){
                        // Only the four listed strings reach this switch, so the -2 default of
                        // toInt never matches a case.
                        switch(PhoneEngine.toInt(in,-2)){
                            case -1:
                                settings.useAudioDeviceRecord=false;
                                settings.checkMicrophoneMode=0;
                                break;
                            case 0:
                                settings.useAudioDeviceRecord=true;
                                settings.checkMicrophoneMode=0;
                                break;
                            case 1:
                                settings.useAudioDeviceRecord=true;
                                settings.checkMicrophoneMode=1;
                                break;
                            case 2:
                                settings.useAudioDeviceRecord=true;
                                settings.checkMicrophoneMode=2;
                                break;
                            default:
                                break;
                        }
                    }
                }else{
                    // For a boolean key, true with mode -1 becomes mode 0, and false with mode 2
                    // becomes mode 1, keeping the flag and the mode consistent.
                    if(settings.useAudioDeviceRecord&&
                            settings.checkMicrophoneMode==-1)
                        settings.checkMicrophoneMode=0;
                    else if(!settings.useAudioDeviceRecord&&
                            settings.checkMicrophoneMode==2){
                        settings.checkMicrophoneMode=1;
                    }
                }
            }

            settings.hasHold=
                    settings.getBoolSetting("hasconference", settings.hasHold);

            settings.conferenceAddAllLines=
                    settings.getIntSetting(
                            "conference_addalllines",
                            settings.conferenceAddAllLines);

            settings.conferenceTrackLines=
                    settings.getIntSetting(
                            "conference_tracklines",
                            settings.conferenceTrackLines);

            settings.hasAudio= settings.getBoolSetting("hasaudio",
                    settings.hasAudio);

            PhoneEngine.logToConsole =
                    settings.getIntSetting("logtoconsole",
                            PhoneEngine.logToConsole);
            PhoneEngine.logcat=
                    settings.getBoolSetting("logcat",PhoneEngine.logcat);
            PhoneEngine.systemOut=
                    settings.getBoolSetting("systemout",PhoneEngine.systemOut);
            PhoneEngine.logQueSize =
                    settings.getIntSetting("logquesize",
                            PhoneEngine.logQueSize);

            settings.changeAudioDevImmediate=
                    settings.getBoolSetting("changeaudiodevimmediate",
                            settings.changeAudioDevImmediate);

            settings.autoAcceptPresenceRequests =
                    settings.getIntSetting("autoacceptpresencrequests",
                            settings.autoAcceptPresenceRequests);

            settings.forceGc =
                    settings.getIntSetting("forcegc",
                            settings.forceGc);

            settings.invRecordRoute=
                    settings.getBoolSetting("invrecordroute",
                            settings.invRecordRoute);

            settings.changeSpToRing =
                    settings.getIntSetting("changesptoring",
                            settings.changeSpToRing);

            settings.nextCallId=
                    settings.getStringSetting("nextcallid",
                            settings.nextCallId);
            // nextcallid is one-shot: it is cleared in storage right after it is read, so only
            // this load uses it.
            if(settings.nextCallId.length()>0){
                settings.setSetting("nextcallid","");
            }

            settings.ringCode =
                    settings.getIntSetting("ringcode",
                            settings.ringCode);
            PhoneEngine.sendSessionProgress =
                    settings.getIntSetting("sendsessionprogress",
                            PhoneEngine.sendSessionProgress);

            settings.discCode=
                    settings.getIntSetting("disccode",
                            settings.discCode);

            settings.disableLocalhostQuery =
                    settings.getIntSetting("disablelocalhostquery",
                            settings.disableLocalhostQuery);

            settings.userRejectDiscCode =
                    settings.getIntSetting("userrejectdisccode",
                            settings.userRejectDiscCode);

            settings.autoRejectDiscCode =
                    settings.getIntSetting("autorejectdisccode",
                            settings.autoRejectDiscCode);

            settings.blockRejectCode =
                    settings.getIntSetting("blockrejectcode",
                            settings.blockRejectCode);

            settings.keepAliveIval = settings.getLongSetting("keepaliveival",
                    settings.keepAliveIval);

            // sipkeepalive set to false zeroes the interval regardless of keepaliveival. An unset
            // key counts as true.
            if(!settings.getBoolSetting("sipkeepalive",true)){
                settings.keepAliveIval = 0L;
            }

            settings.rtpKeepAliveIval = settings.getLongSetting("rtpkeepaliveival",
                    settings.rtpKeepAliveIval);

            settings.rtpKeepAliveMultiplier = settings.getLongSetting(
                    "rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);

            settings.keepAliveType =
                    settings.getIntSetting("keepalivetype",
                            settings.keepAliveType);
            settings.reconnectOnNoKeepAlive =
                    settings.getIntSetting("reconnectonnokeepalive",
                            settings.reconnectOnNoKeepAlive);

            settings.presenceExpire =  settings.getLongSetting("presenceexpiresec",
                    settings.presenceExpire);
            settings.presenceExpire =  settings.getLongSetting("presenceexpire",
                    settings.presenceExpire);

            // values below 1000 are taken as seconds
            settings.ringTimeout =  settings.getLongSetting("ringtimeot",
                    settings.ringTimeout);
            settings.ringTimeout =  settings.getLongSetting("ringtimeout",
                    settings.ringTimeout);
            // For example, 30 becomes 30000 ms. Values of 1000 and above are kept as milliseconds,
            // and 0 is left unchanged.
            if(settings.ringTimeout>0&&settings.ringTimeout<1000)
                settings.ringTimeout*=1000;

            // call timeout
            settings.callTimeout =  settings.getLongSetting("calltimeout",
                    settings.callTimeout);
            // The same seconds rule as for ringTimeout applies, so 60 becomes 60000 ms.
            if(settings.callTimeout>0&&settings.callTimeout<1000)
                settings.callTimeout*=1000;

            // A call timeout below 1 means no limit from config, and the cap becomes 64800000 ms,
            // which is 18 hours.
            if(settings.callTimeout<1)
                settings.maxCallDuration = 64800000L;
            else
                settings.maxCallDuration = settings.callTimeout;

            settings.idleTimeout =  settings.getLongSetting("idletimeut",
                    settings.idleTimeout);

            settings.incomingCallPopup =  settings.getIntSetting("hasincomigcall",
                    settings.incomingCallPopup);
            settings.incomingCallPopup =  settings.getIntSetting("hasincomingcall",
                    settings.incomingCallPopup);
            settings.incomingCallPopup =  settings.getIntSetting("hasincomingcallpopup",
                    settings.incomingCallPopup);
            settings.incomingCallPopup =  settings.getIntSetting("incomingcallpopup",
                    settings.incomingCallPopup);

            settings.hasLogo= settings.getBoolSetting("haslogo",
                    settings.hasLogo);

            settings.stereoMode= settings.getBoolSetting("stereomode",
                    settings.stereoMode);

            settings.startRecordingFirst= settings.getBoolSetting("startrecordingfirst",
                    settings.startRecordingFirst);

            settings.enableAecOnMac= settings.getBoolSetting("enableaeconmac",
                    settings.enableAecOnMac);

            settings.opusOnMac32bit= settings.getBoolSetting("opusonmac32bit",
                    settings.opusOnMac32bit);

            settings.sendRtpOnMuted= settings.getBoolSetting("sendrtponmuted",
                    settings.sendRtpOnMuted);

            settings.checkHeadset= settings.getBoolSetting("checkheadset",
                    settings.checkHeadset);

            PhoneEngine.fcmSent  =
                    settings.getIntSetting("fcmsent",PhoneEngine.fcmSent);

            settings.calledDisplayName =  settings.getIntSetting(
                    "calleddisplayname",settings.calledDisplayName);

            settings.sendRtpOnFailed =  settings.getIntSetting(
                    "sendrtponfailed",settings.sendRtpOnFailed);

            settings.sendRtpOnDisabled =  settings.getIntSetting(
                    "sendrtpondisabled",settings.sendRtpOnDisabled);

            // showConfirmDialog is modal and blocks this thread until dismissed. The key is not
            // cleared, so the message appears on every load.
            String msg = settings.getStringSetting(
                    "messagedlg","");
            if(msg.length()>0){
                JOptionPane.showConfirmDialog(
                        null,msg, "Quarivia -Message",  JOptionPane.DEFAULT_OPTION );
            }

            settings.sendMac = settings.getBoolSetting("sendmac",
                    settings.sendMac);

            settings.sendSipLine = settings.getStringSetting(
                    "sendsipline",settings.sendSipLine);

            settings.ringtone = settings.getStringSetting("ringtone",settings.ringtone);
            // The sound is loaded only for a non-empty ringtone, so an empty value keeps the
            // current resource.
            if(settings.ringtone.length()>0){
                settings.currentRingtone=settings.ringtone;
                settings.ringtoneResource=PhoneEngine.loadSound(settings.ringtone);
            }

            settings.ringtoneOut = settings.getStringSetting(
                    "ringtoneout",settings.ringtoneOut);

            settings.noStopRing =  settings.getIntSetting(
                    "nostopring",settings.noStopRing);
            settings.stopRingBeforePlay =  settings.getIntSetting(
                    "stopringbeforeplay",settings.stopRingBeforePlay);
            settings.beepIncoming =  settings.getIntSetting(
                    "beepincoming",settings.beepIncoming);
            settings.beepIncoming =  settings.getIntSetting(
                    "beeponincoming",settings.beepIncoming);

            settings.playRing =  settings.getIntSetting("playring",
                    settings.playRing);
            settings.ringtonePlayerMode =  settings.getIntSetting(
                    "ringtoneplayermode",settings.ringtonePlayerMode);

            settings.ringInCall =  settings.getIntSetting("ringincall",
                    settings.ringInCall);
            settings.ringbackInCall =  settings.getIntSetting("ringbackincall",
                    settings.ringbackInCall);

            settings.beepType =  settings.getIntSetting("beeptype",
                    settings.beepType);
            settings.systemBeepType = settings.getIntSetting("systembeeptype",
                    settings.systemBeepType);
            settings.beepDuration =  settings.getIntSetting("beepduration",
                    settings.beepDuration);
            settings.beepFrequency =  settings.getIntSetting("beepfrequency",
                    settings.beepFrequency);

            settings.enableSounds =  settings.getIntSetting("enablesounds",
                    settings.enableSounds);

            settings.ringbackInCall =  settings.getIntSetting("ringbackincall",
                    settings.ringbackInCall);

            settings.playTone =  settings.getIntSetting(
                    "playtone",settings.playTone);

            settings.playToneType=  settings.getIntSetting(
                    "playtone_type",settings.playToneType);

            settings.playToneMode =  settings.getIntSetting(
                    "playtone_mode",settings.playToneMode);

            settings.playToneAudioDev=  settings.getStringSetting(
                    "playtone_audiodev",
                    settings.playToneAudioDev);

            settings.playToneHangup =  settings.getIntSetting(
                    "playtone_hangup",settings.playToneHangup);

            settings.playToneDisconnect =  settings.getIntSetting(
                    "playtone_disconnect",settings.playToneDisconnect);

            settings.playToneBusy =  settings.getIntSetting(
                    "playtone_busy",settings.playToneBusy);

            settings.playToneConnect =  settings.getIntSetting(
                    "beeponconnect",settings.playToneConnect);

            settings.playToneConnect =  settings.getIntSetting(
                    "playtone_connect",settings.playToneConnect);

            settings.playToneCallWait =  settings.getIntSetting(
                    "playtone_callwait",settings.playToneCallWait);

            settings.playToneHold =  settings.getIntSetting(
                    "playtone_hold",settings.playToneHold);

            settings.playToneResume =  settings.getIntSetting(
                    "playtone_resume",settings.playToneResume);

            settings.playToneChat =  settings.getIntSetting(
                    "playtone_chat",settings.playToneChat);

            settings.playToneError =  settings.getIntSetting(
                    "playtone_error",settings.playToneError);

            settings.playToneEvent =  settings.getIntSetting(
                    "playtone_event",settings.playToneEvent);

            settings.playToneDtmf =  settings.getIntSetting(
                    "playdtmfsound",settings.playToneDtmf);

            settings.playToneDtmf =  settings.getIntSetting(
                    "playtone_dtmf",settings.playToneDtmf);

            // phone.playtone specific
            settings.busyCodesOnReject=
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_busy_codes_onreject",
                            settings.busyCodesOnReject));

            settings.hangupCodesOnReject =
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_hangup_codes_onreject",
                            settings.hangupCodesOnReject));

            settings.errorCodesOnReject =
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_error_codes_onreject",
                            settings.errorCodesOnReject));

            settings.busyCodes =
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_busy_codes",
                            settings.busyCodes));

            settings.hangupCodes =
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_hangup_codes",
                            settings.hangupCodes));

            settings.errorCodes =
                    PhoneEngine.parseCodeList(settings.getStringSetting(
                            "playtone_error_codes",
                            settings.errorCodes));

            // check values
            settings.validatePlayToneSettings();

            PhoneEngine.geolocation =  settings.getIntSetting(
                    "geolocation",PhoneEngine.geolocation);
            PhoneEngine.geolocationType =  settings.getIntSetting(
                    "geolocation_type",PhoneEngine.geolocationType);
            PhoneEngine.geolocationPermission =  settings.getIntSetting(
                    "geolocation_permission",PhoneEngine.geolocationPermission);

            settings.altExternPublicIp = settings.getIntSetting("altexternpublicip",
                    settings.altExternPublicIp	);

            settings.extCheckLocalIp = settings.getIntSetting("extchecklocalip",
                    settings.extCheckLocalIp);

            settings.vadStatIval = settings.getLongSetting("vadstat_ival",
                    settings.vadStatIval);

            settings.enableNoMicVoiceWarning = settings.getIntSetting(
                    "enablenomicvoicewarning",settings.enableNoMicVoiceWarning);

            settings.vadStat = settings.getIntSetting(
                    "vadstat",settings.vadStat);
            // Statistics mode 1 upgrades to 2 on a network delay above 1500. Any mode above 1
            // raises vad to 4 unless vad is 1 or already 4 or more. The alwaysvad and vad keys
            // read next override this.
            if(settings.vadStat==1&&settings.getNetworkDelay()>1500)
                settings.vadStat = 2;

            if(settings.vadStat>1&&settings.vad<4&&
                    settings.vad!=1)
                settings.vad = 4;

            settings.vad = settings.getIntSetting(
                    "alwaysvad", settings.vad);

            settings.vad = settings.getIntSetting(
                    "vad", settings.vad);

            settings.forceVad = settings.getIntSetting(
                    "forcevad", settings.forceVad);

            settings.vadByLine = settings.getIntSetting(
                    "vadbyline", settings.vadByLine);

            settings.proximitySensor = settings.getIntSetting(
                    "proximitysensor", settings.proximitySensor);

            settings.plc = settings.getBoolSetting("plc",settings.plc);

            settings.aec = settings.getIntSetting("aec",
                    settings.aec);

            // aec2 defaults to 1. 0 or less turns fast AEC off, above 1 selects fast mode 2, and
            // above 2 also sets aecVolume 2. At exactly 1, mode 2 is used only when aec is above
            // 2.
            int aec2Value = settings.getIntSetting("aec2", 1);

            if(aec2Value<=0)
                settings.aecFast = 0;
            else if(aec2Value>1){
                settings.aecFast = 2;

                if(aec2Value>2)
                    settings.aecVolume=2;
            } else if(settings.aec>2)
                settings.aecFast = 2;

            // Fast mode 1 falls back to 2 when AEC is on but not supported.
            if(settings.aecFast==1&&settings.aec>0&&
                    !settings.isAecSupported()) {
                settings.aecFast=2;
            }

            // The aec_fast key overrides the derived value. The check below then runs after the
            // key, so with aec off a stored 1 still becomes 0.
            settings.aecFast = settings.getIntSetting("aec_fast",
                    settings.aecFast);

            settings.aecVolume = settings.getIntSetting("aec_volume",
                    settings.aecVolume);

            settings.aecVolumeChange = settings.getIntSetting(
                    "aecvolumechange",settings.aecVolumeChange);
            if(settings.aec<=0){
                if(settings.aecFast==1)
                    settings.aecFast=0;
            }

            settings.denoise = settings.getIntSetting("denoise",
                    settings.denoise);

            settings.silenceSupress = settings.getIntSetting(
                    "silencesupress",settings.silenceSupress);

            // -1 means automatic. It resolves to off, or to on when the network delay is above
            // 1000, no call is active and the force setting is not 0. The force value used here is
            // the one from before its key is read below.
            if(settings.silenceSupress==-1){
                settings.silenceSupress=0;
                if(settings.getNetworkDelay()>1000&&settings.getCallCount()<=0){
                    if(settings.silenceSupressForce!=0){
                        phone.log(5,
                                "EVENT, auto enable silence supress on slow network");
                        settings.silenceSupress = 1; // on if auto mode
                    }
                }
            }

            settings.silenceSupressForce = settings.getIntSetting(
                    "silencesupressforce",settings.silenceSupressForce);
            // This runs after the key: a force of 0 or 1 overrides whatever automatic mode chose.
            if(settings.silenceSupressForce==0)
                settings.silenceSupress=0;
            else if(settings.silenceSupressForce==1)
                settings.silenceSupress=1;

            // A network delay above 2000 raises the quality level to at least 3 and never lowers
            // it.
            if(PhoneEngine.networkQualityLevel<3&&
                    settings.getNetworkDelay()>2000)
                PhoneEngine.networkQualityLevel = 3;

            settings.agc = settings.getIntSetting("agc",
                    settings.agc);
            settings.denoise = settings.getIntSetting("denoise",
                    settings.denoise);
            // The fast variant defaults to the resolved silenceSupress value, not to its own
            // previous value.
            settings.silenceSupressFast = settings.getIntSetting("silencesupress_fast",
                    settings.silenceSupress);
            settings.agc = settings.getIntSetting("agc", settings.agc);
            settings.agcFast = settings.getIntSetting("agc_fast",
                    settings.agcFast);

            // AEC below 3 without platform support also disables denoise, silence suppression and
            // AGC. An AEC of 3 or more is kept even when unsupported. silenceSupressFast was
            // copied earlier and is not reset.
            if(settings.aec<3&&!settings.isAecSupported()){
                phone.log(5, "EVENT, aeccfg aec dis 0");

                settings.aec = 0;
                settings.denoise = 0; // disable denoise
                settings.silenceSupress = 0; // disable silence supress
                settings.agc = 0; // disable agc
            }

            // ptime
            settings.codecFrameCount =  settings.getIntSetting("codecframecount",
                    settings.codecFrameCount);

            settings.useLastRecvFrameCount =  settings.getIntSetting("uselastrecvframecount",
                    settings.useLastRecvFrameCount);

            settings.ptime =  settings.getIntSetting("ptime", settings.ptime);

            settings.incCodecFrameCount =  settings.getIntSetting("inccodecframecount",
                    settings.incCodecFrameCount);

            settings.incCodecFrameCountHttp =  settings.getIntSetting("inccodecframecounthttp",
                    settings.incCodecFrameCountHttp);

            settings.autoServerSelect = settings.getBoolSetting("autoserverselect",settings.autoServerSelect);

            settings.hasVolume = settings.getIntSetting("hasvolume",
                    settings.hasVolume);
            String dv = settings.getStringSetting(
                    "displayvolumecontrols","");
            // displayvolumecontrols set to "false" hides volume controls. "true" enables them only
            // if hasVolume was not already positive. Any other string changes nothing.
            if(dv.equalsIgnoreCase("false"))
                settings.hasVolume=0;
            else if(dv.equalsIgnoreCase("true")){
                if(settings.hasVolume<=0)
                    settings.hasVolume=1;
            }

            // -2 marks unset. textmessaging at -1 or above takes priority over haschat. haschat
            // values 0 to 4 map to messaging levels, and other values leave the level unchanged.
            l = settings.getIntSetting("haschat",-2);
            l1 = settings.getIntSetting("textmessaging",-2);
            if(l1>=-1){
                PhoneEngine.textMessaging = l1;
            }
            else if(l>=0){
                switch(l){
                    case 0: PhoneEngine.textMessaging = 0; break;
                    case 1: PhoneEngine.textMessaging = 3; break;
                    case 2: PhoneEngine.textMessaging = 5; break;
                    case 3: PhoneEngine.textMessaging = 6; break;
                    case 4: PhoneEngine.textMessaging = -1; break;
                    default: break;
                }
            }

            PhoneEngine.displayChat = settings.getIntSetting("displaychat",
                    PhoneEngine.displayChat);
            // A negative value means unset. With chat enabled by default it becomes 1. Without a
            // GUI, or with the GUI hidden, it becomes 0. Otherwise it stays negative.
            if(PhoneEngine.displayChat<0){ // not set
                if(PhoneEngine.chatEnabledByDefault){
                    PhoneEngine.displayChat = 1;
                }else if(!PhoneEngine.hasGui||PhoneEngine.hiddenGui){
                    PhoneEngine.displayChat = 0;
                }
            }

            settings.hasCall = settings.getIntSetting("hascall",
                    settings.hasCall);

            settings.volumeIcons =
                    settings.getIntSetting("volumeicons",
                            settings.volumeIcons);

            settings.pwdEncrypted=
                    settings.getIntSetting("pwdencrypted",
                            settings.pwdEncrypted);

            PhoneEngine.encryptionMethod=
                    settings.getIntSetting("encryptionmethod",
                            PhoneEngine.encryptionMethod);

            PhoneEngine.encryptionSeries=
                    settings.getIntSetting("encryptionseries",
                            PhoneEngine.encryptionSeries);
            // The series settings are applied only for series above 1, after encryptionmethod has
            // been read.
            if(PhoneEngine.encryptionSeries>1)
                settings.applyEncryptionSeries();

            settings.aecRecBuffCount=
                    settings.getIntSetting("aecrecbuffcount",
                            settings.aecRecBuffCount);

            settings.secondaryStatus =
                    settings.getIntSetting("secondarystatus",
                            settings.secondaryStatus);

            settings.stats =
                    settings.getIntSetting("stats",
                            settings.stats);

            settings.stats =
                    settings.getIntSetting("jsscripstats",
                            settings.stats);

            settings.stats2 =
                    settings.getIntSetting("stats2",
                            settings.stats2);

            settings.rtpStat =
                    settings.getIntSetting("rtpstat",
                            settings.rtpStat);

            settings.sipMsgNotifications =
                    settings.getIntSetting("sipmsgnotifications",
                            settings.sipMsgNotifications);

            settings.quariviaToJsMode =
                    settings.getIntSetting("webphonetojsmode",
                            settings.quariviaToJsMode);

            settings.keepDeviceAwakeInCall =
                    settings.getIntSetting("keepdeviceawakeincall",
                            settings.keepDeviceAwakeInCall);

            settings.httpSessionTimeout =
                    settings.getLongSetting("httpsessiontimeout",
                            settings.httpSessionTimeout);

            settings.aecFilterLength =
                    settings.getIntSetting("aecfilterlength",
                            settings.aecFilterLength);
            settings.playSideAec =
                    settings.getIntSetting("playsideaec",
                            settings.playSideAec);

            settings.checkIfSdpReceived =
                    settings.getIntSetting("checkifsdpreceived",
                            settings.checkIfSdpReceived);

            settings.autoCfgSave =
                    settings.getIntSetting("autocfgsave",
                            settings.autoCfgSave);

            settings.asyncFileSave =
                    settings.getIntSetting("asyncfilesave",
                            settings.asyncFileSave);

            // An autoCfgSave of 0 hides the auto-answer checkbox.
            if(settings.autoCfgSave==0){
                phone.autoAnswerBox.setVisible(false);
            }

            settings.unlockPhone = settings.getBoolSetting("unlockphone",
                    settings.unlockPhone);

            settings.hasLine= settings.getBoolSetting("multilinegui",
                    settings.hasLine);

            settings.handleAppletStop= settings.getBoolSetting(
                    "handleappletstop",settings.handleAppletStop);

            settings.cpuAlwaysPartialLock = settings.getBoolSetting(
                    "cpualwayspartiallock", settings.cpuAlwaysPartialLock);

            settings.cpuPartialLock= settings.getBoolSetting(
                    "cpupartiallock",settings.cpuPartialLock);

            settings.autoMute =  settings.getIntSetting("automute",
                    settings.autoMute);

            settings.disableTransferRequests =  settings.getIntSetting(
                    "disabletransferrequests",settings.disableTransferRequests);

            settings.strictLines =  settings.getIntSetting("strictlines",
                    settings.strictLines);

            settings.strictSsrc =  settings.getIntSetting("strictssrc",
                    settings.strictSsrc);

            settings.forceSdp =  settings.getIntSetting("forcesdp",
                    settings.forceSdp);

            settings.deferIncomingCall =  settings.getIntSetting(
                    "deferincomingcall",settings.deferIncomingCall);

            settings.acceptSettingsFromSip =  settings.getIntSetting(
                    "acceptsettingsfromsip",settings.acceptSettingsFromSip);

            // The legacy boolean autoaccept key is honored only when enableautoaccept is not set
            // and the value is a boolean string: true maps to 3 and false to 1. enableautoaccept
            // is read next and would override.
            if(settings.getStringSetting(
                    "autoaccept","").length()>0&&
                    settings.getStringSetting(
                            "enableautoaccept","").length()<=0){
                if(PhoneEngine.isBooleanString(
                        settings.getStringSetting("autoaccept",""))){
                    if(settings.getBoolSetting(
                            "autoaccept", false))
                        PhoneEngine.enableAutoAccept=3;
                    else
                        PhoneEngine.enableAutoAccept=1;
                }
            }

            PhoneEngine.enableAutoAccept = settings.getIntSetting("enableautoaccept",
                    PhoneEngine.enableAutoAccept);

            settings.autoAcceptDelay =  settings.getIntSetting("autoacceptdelay",
                    settings.autoAcceptDelay);

            // The header is lowercased with PhoneEngine.locale. autoacceptheader is read second
            // and wins.
            settings.autoAcceptHeader = settings.getStringSetting(
                    "autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(
                    PhoneEngine.locale);

            settings.autoAcceptHeader = settings.getStringSetting(
                    "autoacceptheader", settings.autoAcceptHeader).toLowerCase(
                    PhoneEngine.locale);

            settings.autoIgnore =  settings.getIntSetting("autoignore",
                    settings.autoIgnore);

            settings.checkNativeCall =  settings.getIntSetting(
                    "checknativecall", settings.checkNativeCall);

            PhoneEngine.nativeCallIntegration =  settings.getIntSetting(
                    "nativecallintegration", PhoneEngine.nativeCallIntegration);

            settings.hideAutoCalls =  settings.getIntSetting("hideautocalls",
                    settings.hideAutoCalls);
            settings.hideAutoCalls =  settings.getIntSetting("hideautocall",
                    settings.hideAutoCalls);

            settings.useNativeAudio =  settings.getIntSetting("usenativeaudio",
                    settings.useNativeAudio);
            settings.preinitWinAudio =  settings.getIntSetting(
                    "preinitwinaudio",settings.preinitWinAudio);

            PhoneEngine.checkVolumeSettings =  settings.getIntSetting(
                    "checkvolumesettings", PhoneEngine.checkVolumeSettings);

            PhoneEngine.separateChatDiag =  settings.getIntSetting("separatechatdiag", PhoneEngine.separateChatDiag);
            PhoneEngine.notifyChatId =  settings.getIntSetting("nitifychatid", PhoneEngine.notifyChatId);
            PhoneEngine.notifyChatId =  settings.getIntSetting("notifychatid", PhoneEngine.notifyChatId);

            settings.rejectOnPhoneBusy =  settings.getIntSetting("rejectonphonebusy",
                    settings.rejectOnPhoneBusy);

            // This runs only when the key is set. The default 3 means automatic: a network delay
            // below 770 rejects on busy. Any value other than 0 disables it. The rejectonbusy key
            // read later overrides the result.
            if(settings.getStringSetting("rejectonvoipbusy","").length()>0){
                l  = settings.getIntSetting("rejectonvoipbusy",3);
                if(l==3){
                    if(settings.getNetworkDelay()<770){
                        l=0;
                    }else{
                        l=1;
                    }
                }
                if(l==0)
                    settings.rejectOnBusy = true;
                else
                    settings.rejectOnBusy = false;
            }

            settings.callForwardOnBusy =  settings.getStringSetting("callforwardonbusy",
                    settings.callForwardOnBusy).trim();

            settings.callForwardAlways =  settings.getStringSetting("callforwardalways",
                    settings.callForwardAlways).trim();

            settings.callForwardOnNoAnswer =  settings.getStringSetting("callforwardonnoanswer",
                    settings.callForwardOnNoAnswer).trim();

            settings.callForwardOnNoAnswerTimeout =  settings.getIntSetting("callforwardonnoanswertimeout",
                    settings.callForwardOnNoAnswerTimeout);

            settings.allowTransferNotConnectedCalls = settings.getBoolSetting(
                    "allowtransfernotconnectedcalls",
                    settings.allowTransferNotConnectedCalls);

            settings.rejectOnBusy = settings.getBoolSetting(
                    "rejectonbusy", settings.rejectOnBusy);

            settings.maxSimCalls =  settings.getIntSetting("maxsimcalls",
                    settings.maxSimCalls);

            settings.autoHold =  settings.getIntSetting("autohold", settings.autoHold);

            settings.detectDtmf =  settings.getIntSetting("detectdtmf", settings.detectDtmf);

            //override
            l = settings.getIntSetting("autoanswer_forward",
                    settings.autoAnswerForward);

            // A negative value skips this block. Each mode rewrites the forward, ignore,
            // auto-answer and auto-accept fields together, after enableautoaccept was read, so it
            // overrides that key.
            if(l>=0){
                if(l==0){
                    settings.callForwardAlways = "";
                    settings.callForwardSecondary = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore  =0;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=1;
                }
                else if(l==1){
                    settings.callForwardAlways = "";
                    settings.callForwardSecondary = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore  =0;
                    settings.autoAnswer= true;
                    PhoneEngine.enableAutoAccept=3;
                }
                else if(l==6){
                    settings.callForwardAlways = "";
                    settings.callForwardSecondary = "";
                    settings.callForwardOnNoAnswer = "";
                    settings.autoIgnore  =0;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=2;
                }
                else if(l==2){
                    // The first non-empty of always, on busy, secondary and no answer becomes the
                    // always target.
                    if(settings.callForwardAlways.length()<=0)
                        settings.callForwardAlways = settings.callForwardOnBusy;
                    if(settings.callForwardAlways.length()<=0)
                        settings.callForwardAlways =settings.callForwardSecondary;
                    if(settings.callForwardAlways.length()<=0)
                        settings.callForwardAlways =settings.callForwardOnNoAnswer;
                    settings.callForwardSecondary = "";
                    settings.autoIgnore  =0;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=0;
                }

                else if(l==5){
                    // The secondary target takes the always target, or failing that the on-busy
                    // target, and the always target is then cleared.
                    if(settings.callForwardSecondary.length()<=0)
                        settings.callForwardSecondary = settings.callForwardAlways;
                    if(settings.callForwardSecondary.length()<=0)
                        settings.callForwardSecondary = settings.callForwardOnBusy;
                    settings.callForwardAlways = "";
                    settings.autoIgnore  =0;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=0;
                }
                else if(l==3){
                    // Modes 3 and 4 leave callForwardOnNoAnswer unchanged, unlike modes 0, 1 and
                    // 6.
                    settings.callForwardAlways = "";
                    settings.callForwardSecondary = "";
                    settings.autoIgnore  =1;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=0;
                }
                else if(l==4){
                    settings.callForwardAlways = "";
                    settings.callForwardSecondary = "";
                    settings.autoIgnore  =2;
                    settings.autoAnswer= false;
                    PhoneEngine.enableAutoAccept=0;
                }
            }
            //override done
            if((PhoneEngine.xDidChange= settings.getIntSetting("xdidchange",
                    PhoneEngine.xDidChange))>0){
                // A positive value counts down by one per load and is saved back. For example, 3
                // stays active for three loads and then reads 0.
                PhoneEngine.xDidChange--;
                settings.setIntSetting("xdidchange",PhoneEngine.xDidChange);
            }

            settings.recAudioBuffers =  settings.getIntSetting(
                    "recaudiobuffers",settings.recAudioBuffers);

            settings.recAudioMode =  settings.getIntSetting(
                    "recaudiomode", settings.recAudioMode );

            settings.polling =  settings.getIntSetting("polling",
                    settings.polling);
            settings.polling =  settings.getIntSetting("jsscriptpoll",
                    settings.polling);
            settings.polling =  settings.getIntSetting(
                    "notificationevents",settings.polling);
            // The initial copy is taken after all three polling aliases, so it holds the final
            // value.
            settings.pollingInitial = settings.polling;

            settings.events =  settings.getIntSetting("events",
                    settings.events);
            settings.events =  settings.getIntSetting("jsscriptevents",
                    settings.events);
            settings.events =  settings.getIntSetting("jsscriptevent",
                    settings.events);
            settings.events =  settings.getIntSetting("javascriptevents",
                    settings.events);

            settings.notificationsSingleton =  settings.getIntSetting(
                    "notificationssingleton",settings.notificationsSingleton);
            settings.notificationsSingleton =  settings.getIntSetting(
                    "reusenotificationevents",settings.notificationsSingleton);

            settings.notificationEventThread =  settings.getIntSetting(
                    "notificationeventthread",settings.notificationEventThread);

            settings.mainTimer =  settings.getIntSetting(
                    "maintimer",settings.mainTimer);

            settings.setFinalCodec =  settings.getIntSetting(
                    "setfinalcodec",settings.setFinalCodec);

            settings.autoDisableCodec =  settings.getIntSetting(
                    "autodisablecodec",settings.autoDisableCodec);

            settings.sendHighLoadNotifications =  settings.getIntSetting(
                    "sendhighloadnotifications",settings.sendHighLoadNotifications);

            PhoneEngine.checkPermissions =  settings.getIntSetting(
                    "checkpermissions", PhoneEngine.checkPermissions);

            settings.answerWithAllCodec =  settings.getIntSetting(
                    "answerwithallcodec",settings.answerWithAllCodec);

            settings.ignorePrevHoldState =  settings.getIntSetting(
                    "ignoreprevholdstate",settings.ignorePrevHoldState);

            settings.dtmfMode =  settings.getIntSetting("dtmfmode",
                    settings.dtmfMode );

            settings.dtmfWait =  settings.getIntSetting("dtmfwait",
                    settings.dtmfWait );

            settings.dtmfDuration =  settings.getIntSetting("dtmfduration",
                    settings.dtmfDuration );

            settings.callReceiver =  settings.getIntSetting(
                    "callreceiver", settings.callReceiver   );

            l = settings.getIntSetting(
                    "backgroundcalls", -2);
            // backgroundcalls defaults to -2, which leaves callReceiver alone. 0 sets callReceiver
            // to 1 unless it is already 0, 1 sets it to 2, and -1 sets it to -1.
            switch(l){
                default:
                    break;
                case 0:
                    if(settings.callReceiver!=0)
                        settings.callReceiver=1;
                    break;
                case 1:
                    settings.callReceiver=2;
                    break;
                case -1:
                    settings.callReceiver=-1;
                    break;
            }

            settings.pushType =
                    settings.getIntSetting("pushtype", settings.pushType );

            settings.infoContentType =  settings.getStringSetting(
                    "infocontenttype", settings.infoContentType);
            settings.infoContentType =  settings.getStringSetting(
                    "contenttype", settings.infoContentType);
            settings.infoContentType =  settings.getStringSetting(
                    "customcontenttype", settings.infoContentType);

            settings.sendEarlyDtmf =  settings.getIntSetting(
                    "sendearlydtmf", settings.sendEarlyDtmf);
            settings.sendEarlyDtmf =  settings.getIntSetting(
                    "earlydtmf", settings.sendEarlyDtmf);

            settings.pcmaEncMode =  settings.getIntSetting("pcmaencmode",settings.pcmaEncMode);

            settings.mediaTimeout =
                    settings.getLongSetting("mediatimeout",settings.mediaTimeout);

            // With no media timeout, the notify value is read as an int defaulting to 0,
            // discarding its current value. Otherwise it is read as a long, defaulting to the
            // current value.
            if(settings.mediaTimeout==0)
                settings.mediaTimeoutNotify =  settings.getIntSetting(
                        "mediatimeoutnotify",0);
            else
                settings.mediaTimeoutNotify =
                        settings.getLongSetting("mediatimeoutnotify",settings.mediaTimeoutNotify);

            // maxSipMessageSizeSet records that a size was explicitly configured, as distinct from
            // the default.
            if(settings.getStringSetting("maxsipmessagesize","").length()>0){
                settings.maxSipMessageSizeSet=true;
                settings.maxSipMessageSize =  settings.getIntSetting("maxsipmessagesize",settings.maxSipMessageSize);
            }

            settings.maxMaxSipMessageSize =  settings.getIntSetting("maxmaxsipmessagesize",
                    settings.maxMaxSipMessageSize);

            PhoneEngine.normalizeNumber =  settings.getIntSetting("normalizenumber",
                    PhoneEngine.normalizeNumber );

            settings.canCloseAudioLine =  settings.getIntSetting("cancloseaudioline",
                    settings.canCloseAudioLine );

            settings.singleAudioStream =  settings.getIntSetting("singleaudiostream",
                    settings.singleAudioStream );

            settings.forceSingleAudioStream =  settings.getIntSetting("forcesingleautiostream",
                    settings.forceSingleAudioStream );

            settings.strictAudioCheck =  settings.getIntSetting("strictaudiocheck",
                    settings.strictAudioCheck );

            settings.jsAsyncSend =  settings.getIntSetting("jsasyncsend",
                    settings.jsAsyncSend );

            settings.separateAudioPlayerForEp =  settings.getIntSetting("separateaudioplayerforep",
                    settings.separateAudioPlayerForEp );

            settings.dnsLookup =  settings.getIntSetting("dnslookup",
                    settings.dnsLookup );

            settings.saveDnsResults =  settings.getIntSetting("savednsresults",
                    settings.saveDnsResults );

            settings.waitForClose =  settings.getIntSetting("waitforclose",
                    settings.waitForClose );

            PhoneEngine.destroyMode =  settings.getIntSetting("destroymode",
                    PhoneEngine.destroyMode );

            PhoneEngine.shutdownHook =  settings.getIntSetting("shudownhook",
                    PhoneEngine.shutdownHook );

            settings.tlsPolicy =  settings.getIntSetting("tlspolicy",
                    settings.tlsPolicy );

            settings.tlsClientCertType =  settings.getStringSetting(
                    "tlsclientcerttype", settings.tlsClientCertType );

            settings.tlsClientCertFile =  settings.getStringSetting(
                    "tlsclientcertfile", settings.tlsClientCertFile );

            settings.tlsClientCertPass =  settings.getStringSetting(
                    "tlsclientcertpass", settings.tlsClientCertPass );

            settings.tlsServerCertType =  settings.getStringSetting(
                    "tlsservercerttype", settings.tlsServerCertType );

            settings.tlsServerCertFile =  settings.getStringSetting(
                    "tlsservercertfile", settings.tlsServerCertFile );

            settings.tlsServerCertPass =  settings.getStringSetting(
                    "tlsservercertpass", settings.tlsServerCertPass );

            settings.tlsContext =  settings.getStringSetting(
                    "tlscontext", settings.tlsContext );

            settings.sipDomain =  settings.getStringSetting(
                    "sipdomain", settings.sipDomain );

            PhoneEngine.ssidVal =  settings.getStringSetting(
                    "ssidval", PhoneEngine.ssidVal );

            settings.increasePriority = settings.getBoolSetting(
                    "increasepriority",settings.increasePriority);

            PhoneEngine.offlineChat =  settings.getIntSetting(
                    "offlinechat", PhoneEngine.offlineChat );

            // The same offlinechat key is read twice: once as a number for the mode and once as
            // text for the message.
            PhoneEngine.offlineChatText =  settings.getStringSetting(
                    "offlinechat", PhoneEngine.offlineChatText ).trim();

            PhoneEngine.chatAcceptAsOk =  settings.getIntSetting(
                    "chatacceptasok", PhoneEngine.chatAcceptAsOk );

            PhoneEngine.base64Chat =  settings.getIntSetting(
                    "base64chat", PhoneEngine.base64Chat );

            settings.nativeAudioTurnedOffAt =  settings.getIntSetting(
                    "usenativeaudioturnedoffat", settings.nativeAudioTurnedOffAt );

            settings.sendEarlyAck =  settings.getIntSetting(
                    "sendearlyack", settings.sendEarlyAck );

            settings.uriParsing =  settings.getIntSetting(
                    "uriparsing", settings.uriParsing );

            settings.preferLocalUsername =  settings.getIntSetting(
                    "preferlocalusername", settings.preferLocalUsername );

            {
                // "true" maps to 5 and "false" maps to 2. A numeric n above 0 maps to n+3, 0 stays
                // 0, and a negative or unset value leaves earlyMedia unchanged. For example, 2
                // gives 5, the same as "true". The earlymedia key read after this block overrides
                // all of these.
                String esset = settings.getStringSetting(
                        "sendearlymedia", "");
                if(esset.equals("true"))
                    settings.earlyMedia = 5;
                else if(esset.equals("false"))
                    settings.earlyMedia = 2;
                else{
                    int fnv=-1;
                    fnv =  settings.getIntSetting(
                            "sendearlymedia", fnv );
                    if(fnv>=0){
                        if(fnv>0)fnv+=3;
                        settings.earlyMedia = fnv;
                    }
                }
            }
            settings.earlyMedia =  settings.getIntSetting(
                    "earlymedia", settings.earlyMedia );

        }catch(Throwable x){
            // initState 3 marks a partial load. Every key after the throwing line kept its
            // previous value.
            settings.initState=3; // error
            settings.logError(3, "init 0",x);
        }

    }

    // ---- from SettingsLoader.4.java


    /**
     * Applies the settings in a fixed order: script interface and volumes, auto-call, upper server
     * list, server choice, autoprovisioning, websocket mode, gateway and proxy, then account
     * names. Each stage reads values fixed by the earlier ones.
     */
    private void initServer() {
        // step tells the exception log which call threw. A null phone ends the whole method, not
        // just this block.
        int step = 0;
        try {
            step = 1;
            if (phone == null) {
                step = 2;
                settings.log(1, "ERROR, wp is null on init");
                return;
            }
            step = 3;
            phone.loadJsInterface();
            step = 4;
            phone.loadVolumeSettings(true);
            phone.loadVolumeSettings(false);
        } catch (Throwable e) {
            settings.logException(3, "init 43434 ("
                    + PhoneEngine.codeName(step) + ")", e);
        }
        try {
            // A non-empty "call" setting beats "autocall". A failure here keeps the previous
            // pending value.
            if (settings.getSetting("call", "", true).length() > 0) {
                phone.autoCallPending = settings.getStringSetting("call", phone.autoCallPending);
            } else {
                phone.autoCallPending = settings.getStringSetting("autocall", phone.autoCallPending);
            }
        } catch (Throwable ignore) {
        }
        try {
            // The list grows only when it already exists, holds the "uppersrv" marker and lacks
            // the name. Commas wrap each added entry so it stays separable.
            if (settings.upperServer.length() > 0
                    && PhoneEngine.upperServerList.length() > 0
                    && PhoneEngine.upperServerList.indexOf(settings.upperServer) < 0
                    && PhoneEngine.upperServerList.indexOf("uppersrv") >= 0) {
                PhoneEngine.upperServerList += ","
                        + settings.upperServer.toLowerCase(PhoneEngine.locale) + ",";
            }
            if (PhoneEngine.upperServerDomain.length() > 0
                    && PhoneEngine.upperServerList.length() > 0
                    && PhoneEngine.upperServerList.indexOf(PhoneEngine.upperServerDomain) < 0
                    && PhoneEngine.upperServerList.indexOf("uppersrv") >= 0) {
                PhoneEngine.upperServerList += ","
                        + PhoneEngine.upperServerDomain.toLowerCase(PhoneEngine.locale) + ",";
            }
            String usrsrv = settings.getSetting("serveraddress_user", "", true).trim();
            String newServer = "";
            // The assignments inside the condition try serveraddress_orig first, then the
            // normalized serveraddress. usrsrv is used only when both come back empty.
            if ((newServer = settings.getSetting("serveraddress_orig", PhoneEngine.defaultServer, true).trim()).trim().length() <= 0
                    && (newServer = PhoneEngine.normalizeAddress(settings.getSetting("serveraddress", PhoneEngine.defaultServer, true).trim())).trim().length() <= 0) {
                newServer = usrsrv;
            }
            String gw = settings.getSetting("s63g45", newServer, true).trim();
            // The keyword in this check maps to the voip host under settings.domain.
            if (gw.length() > 0 && gw.equalsIgnoreCase("mizu")) {
                gw = "voip." + settings.domain;
            }
            // reject placeholder server addresses left in the configuration
            if (gw.equalsIgnoreCase("YOURSIPDOMAIN.COM")
                    || gw.equalsIgnoreCase("serveraddress")
                    || gw.equalsIgnoreCase("YOURSIPDOMAIN")
                    || gw.equalsIgnoreCase("mydomain.com")
                    || gw.indexOf("ENTER ") == 0
                    || gw.indexOf("SERVERADDRESS") == 0
                    || gw.equalsIgnoreCase("yoursipdomain.com")
                    || gw.equalsIgnoreCase("SERVER_ADDRESS")
                    || gw.equalsIgnoreCase("VOIPSERVER")
                    || gw.equalsIgnoreCase("SIPSERVER")) {
                // Clearing gw lets the fallbacks below still fill it.
                gw = "";
                settings.log(1,
                        "ERROR, the serveraddress is not configured");
                phone.logStatus("Serveraddress is not configured");
            }
            // an address without dot or colon is taken as an operator code
            int newStatus = 0;
            if (usrsrv.length() > 0 && usrsrv.indexOf(".") < 0
                    && usrsrv.indexOf(":") < 0) {
                newStatus = 1;
                settings.opcode = settings.buildOpcode(usrsrv, usrsrv);
            } else if (gw.length() > 0 && gw.indexOf(".") < 0
                    && gw.indexOf(":") < 0) {
                newStatus = 2;
                settings.opcode = settings.buildOpcode(gw, gw);
            } else if (settings.upperServer.length() > 0
                    && settings.upperServer.indexOf(".") < 0
                    && settings.upperServer.indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 3;
                settings.opcode = settings.buildOpcode(
                        settings.upperServer, settings.upperServer);
            } else if (PhoneEngine.upperServerDomain.length() > 0
                    && PhoneEngine.upperServerDomain.indexOf(".") < 0
                    && PhoneEngine.upperServerDomain.indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 4;
                settings.opcode = settings.buildOpcode(
                        PhoneEngine.upperServerDomain,
                        PhoneEngine.upperServerDomain);
            } else if (settings.getSetting("serveraddress").length() > 0
                    && settings.getSetting("serveraddress").indexOf(".") < 0
                    && settings.getSetting("serveraddress").indexOf(":") < 0) {
                newStatus = 5;
                String value = settings.getSetting("serveraddress");
                settings.opcode = settings.buildOpcode(value, value);
            } else if (settings.getSetting("upperserver").length() > 0
                    && settings.getSetting("upperserver").indexOf(".") < 0
                    && settings.getSetting("upperserver").indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 6;
                String value = settings.getSetting("upperserver");
                settings.opcode = settings.buildOpcode(value, value);
            } else if (settings.getSetting("upperserverdomain").length() > 0
                    && settings.getSetting("upperserverdomain").indexOf(".") < 0
                    && settings.getSetting("upperserverdomain").indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 7;
                String value = settings.getSetting("upperserverdomain");
                settings.opcode = settings.buildOpcode(value, value);
            } else if (usrsrv.length() > 0) {
                settings.opcode = settings.buildOpcode(usrsrv, usrsrv);
            } else if (gw.length() > 0) {
                settings.opcode = settings.buildOpcode(gw, gw);
            } else if (settings.upperServer.length() > 0) {
                settings.opcode = settings.buildOpcode(
                        settings.upperServer, settings.upperServer);
            } else if (PhoneEngine.upperServerDomain.length() > 0) {
                settings.opcode = settings.buildOpcode(
                        PhoneEngine.upperServerDomain,
                        PhoneEngine.upperServerDomain);
            }
            // usrsrv fills gw only when no usable server came from the settings above.
            if (!PhoneEngine.isSet(gw) && PhoneEngine.isSet(usrsrv)) {
                gw = usrsrv;
            }
            // overrideServer wins unless forceServer is set and a server has already been chosen.
            if (PhoneEngine.overrideServer.length() > 0
                    && (!settings.forceServer || gw.length() <= 0)) {
                gw = PhoneEngine.overrideServer;
            }
            if (!PhoneEngine.isSet(gw)
                    && PhoneEngine.isSet(PhoneEngine.defaultServer)) {
                gw = PhoneEngine.defaultServer;
            }
            // upperServerDomain is tried first. upperServer2 is used only when more than one upper
            // server is counted.
            if (settings.upperServerUser.length() > 0
                    && PhoneEngine.upperServerCount > 0) {
                if (!PhoneEngine.isSet(settings.upperServer)
                        && PhoneEngine.isSet(PhoneEngine.upperServerDomain)) {
                    settings.upperServer = PhoneEngine.upperServerDomain;
                    settings.log(5,
                            "EVENT, upper server set1 to "
                                    + settings.upperServer);
                } else if (!PhoneEngine.isSet(settings.upperServer)
                        && PhoneEngine.isSet(PhoneEngine.upperServer2)
                        && PhoneEngine.upperServerCount > 1) {
                    settings.upperServer = PhoneEngine.upperServer2;
                    settings.log(5,
                            "EVENT, upper server set2 to "
                                    + settings.upperServer);
                }
            }
            String upSrv = PhoneEngine.normalizeAddress(settings.getSetting(
                    "proxyaddress", PhoneEngine.proxyAddress, true)
                    .trim());
            // A bare operator code gets no provisioning from newStatus when a proxy address is set
            // whose dot or colon sits past position 0. The value -1 then leaves provisioning to
            // autoProvisionMode 2 or higher. Example: gw "acme" with proxyaddress
            // "sip.example.com" gives -1.
            if (newStatus > 0 && gw.length() > 0 && gw.indexOf(".") < 0
                    && gw.indexOf(":") < 0 && upSrv.length() > 0
                    && (upSrv.indexOf(".") > 0 || upSrv.indexOf(":") > 0)) {
                newStatus = -1;
            }
            // provisionState ends as 0 (none), 1 or 2 (light run) or 3 or 4 (full run). A
            // provisionLock of 1 always forces 0, whatever else holds.
            settings.provisionState = 0;
            if (PhoneEngine.autoProvisionMode > 0
                    && (newStatus > 0 || PhoneEngine.autoProvisionMode >= 2)) {
                settings.provisionState = 1;
                boolean mobileCli = PhoneEngine.autoFlag;
                if (settings.provisionLock == 1) {
                    settings.provisionState = 0;
                } else if (!PhoneEngine.isSet(gw)
                        && !PhoneEngine.isSet(upSrv)) {
                    settings.provisionState = 4;
                } else if (PhoneEngine.autoProvisionMode >= 3) {
                    settings.provisionState = 3;
                } else if (settings.upperServerUser.length() > 0
                        && PhoneEngine.upperServerCount > 1
                        && !PhoneEngine.isSet(settings.upperServer)) {
                    settings.provisionState = 3;
                } else if (settings.opcode.length() > 0) {
                    settings.lastOpcode = settings.getSetting("lastopcode");
                    if (settings.lastOpcode.length() > 0
                            && !settings.opcode.equals(settings.lastOpcode)) {
                        settings.provisionState = 3;
                    }
                }
                // With an upper server user, a state of 3 drops to 2, so only the no-server case
                // (4) still takes the full run.
                if (settings.provisionState == 3
                        && settings.upperServerUser.length() > 0) {
                    settings.provisionState = 2;
                }
                settings.log(
                        5,
                        "EVENT, autoprovisioning check "
                                + PhoneEngine.codeName(PhoneEngine.autoProvisionMode)
                                + " "
                                + PhoneEngine.codeName(settings.provisionState)
                                + " "
                                + PhoneEngine.codeName(newStatus) + " "
                                + gw + " " + settings.upperServer);
                // Only the full run reports failure on the status line. After success on either
                // path, the state falls to 1 and upperServerResult becomes the server.
                if (settings.provisionState >= 3) {
                    settings.provision(settings.opcode, true, false, 1);
                    if (settings.upperServerResult.length() > 0) {
                        if (settings.provisionState > 1) {
                            settings.provisionState = 1;
                        }
                        gw = settings.upperServerResult;
                        settings.log(5,
                                "EVENT, upperserver after autoprovisioning a is: "
                                        + gw);
                    } else {
                        settings.log(1, "ERROR, autoprovisioning failed");
                        phone.logStatus("Autoprovisioning failed");
                        settings.log(5,
                                "EVENT, upperserver after autoprovisioning b is: "
                                        + gw);
                    }
                } else if (settings.provisionState > 0) {
                    settings.provision(settings.opcode, false, true, 2);
                    if (settings.upperServerResult.length() > 0) {
                        if (settings.provisionState > 1) {
                            settings.provisionState = 1;
                        }
                        gw = settings.upperServerResult;
                        settings.log(5,
                                "EVENT, upperserver after autoprovisioning c is: "
                                        + gw);
                    } else {
                        settings.log(5,
                                "EVENT, upperserver after autoprovisioning d is: "
                                        + gw);
                    }
                }
            }
            // Provisioning, the override and the default can bring a placeholder back, so the
            // final value is checked again.
            if (gw.length() > 0
                    && (gw.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||

                    gw.equalsIgnoreCase("serveraddress")
                            || gw.equalsIgnoreCase("YOURSIPDOMAIN")
                            || gw.equalsIgnoreCase("mydomain.com")
                            || gw.indexOf("ENTER ") == 0 || gw
                            .indexOf("SERVERADDRESS") == 0)) {
                gw = "";
                settings.log(1,
                        "ERROR, the serveraddress is not configured correctly");
                phone.logStatus("Serveraddress is not configured correctly");
            }
            // For a server under settings.domain with websockets on, the port mode rises to 7
            // unless it is already 3 or more, and wsMin stays at 40 or above. Otherwise a port
            // mode of 7 goes back to wsDefault when that is not negative.
            if (gw.indexOf(settings.domain) >= 0 && PhoneEngine.wsEnabled) {
                if (PhoneEngine.wsPortMode < 3) {
                    PhoneEngine.wsPortMode = 7;
                }
                PhoneEngine.wsMode = 2;
                if (PhoneEngine.wsMin < 40) {
                    PhoneEngine.wsMin = 40;
                }
                if (settings.logLevel >= 5) {
                    settings.log(5,
                            "EVENT,set iswsptrt1 to "
                                    + PhoneEngine.codeName(PhoneEngine.wsPortMode));
                }
            } else if (PhoneEngine.wsPortMode == 7 && PhoneEngine.wsDefault >= 0) {
                PhoneEngine.wsPortMode = PhoneEngine.wsDefault;
                if (settings.logLevel >= 5) {
                    settings.log(5,
                            "EVENT,set iswsptrt2 to "
                                    + PhoneEngine.codeName(PhoneEngine.wsPortMode));
                }
            }
            // Each later key wins and takes the earlier value as its default, so the trough_ keys
            // take precedence.
            PhoneEngine.gatewayDomain = settings.getSetting("gateway",
                    PhoneEngine.gatewayDomain, true).trim();
            PhoneEngine.gatewayDomain = settings.getSetting(
                    "trough_serverdomainandport", PhoneEngine.gatewayDomain,
                    true).trim();
            PhoneEngine.gatewayAddr = settings.getSetting("gatewayaddr",
                    PhoneEngine.gatewayAddr, true).trim();
            PhoneEngine.gatewayAddr = settings.getSetting(
                    "trough_serveraddr", PhoneEngine.gatewayAddr, true)
                    .trim();
            PhoneEngine.proxyAddress = settings.getSetting(
                    "proxyaddress", PhoneEngine.proxyAddress, true)
                    .trim();
            PhoneEngine.proxyAddress = PhoneEngine.normalizeAddress(PhoneEngine.proxyAddress);
            // The raw proxyaddress comes first, then sipproxy, then the normalized proxyAddress.
            // Whichever is chosen is normalized afterwards.
            phone.transport = settings.getSetting("proxyaddress",
                    "", true).trim();
            if (phone.transport.length() <= 0) {
                phone.transport = settings.getSetting("sipproxy",
                        "", true).trim();
            }
            if (phone.transport.length() <= 0) {
                phone.transport = PhoneEngine.proxyAddress;
            }
            phone.transport = PhoneEngine.normalizeAddress(phone.transport);
            // callTo applies only when no call target is set yet.
            if (PhoneEngine.callTo.length() > 0 && phone.callTarget().length() <= 0) {
                phone.setCallTarget(PhoneEngine.callTo, true);
            }
            // With an override server set, the proxy becomes call URI and registrar only when it
            // matches proxyAddress, ignoring case.
            if (phone.transport.length() > 0
                    && (PhoneEngine.overrideServer.length() <= 0 || phone.transport
                            .equalsIgnoreCase(PhoneEngine.proxyAddress))) {
                phone.callUri = phone.transport;
                phone.registrar = phone.callUri;
            }
            // In transport mode 2, hosts that fail the reachability check are resolved. gw is
            // resolved only when no proxy is set.
            if (settings.transportMode == 2) {
                if (phone.transport.length() > 0
                        && !settings.isReachable(phone.transport, 3, 1)) {
                    phone.transport = settings.resolveHost(phone.transport,
                            settings.transportFor(settings.transportMode, -1));
                }
                if (phone.callUri.length() > 0
                        && !settings.isReachable(phone.callUri, 3, 1)) {
                    phone.callUri = settings.resolveHost(phone.callUri,
                            settings.transportFor(settings.transportMode, -1));
                }
                if (gw.length() > 0
                        && !settings.isReachable(gw, 3, 1)
                        && phone.transport.length() <= 0) {
                    gw = settings.resolveHost(gw,
                            settings.transportFor(settings.transportMode, -1));
                }
            }
            // An empty gw leaves the server set earlier untouched.
            if (gw.length() > 0) {
                phone.setServer(gw, true, 2);
            }
            if (settings.outboundProxy.length() > 0) {
                phone.applyValue(settings.outboundProxy);
            }
            String sipUsername = PhoneEngine.normalizeUser(settings.getSetting(
                    "username", "", true));
            String myUsername = PhoneEngine.normalizeUser(settings.getSetting(
                    "sipusername", "", true));
            String cachedUsername = settings.getSetting("oldusername",
                    "", true);
            String cachedSipUsername = settings.getSetting(
                    "oldsipusername", "", true);
            // Here username and sipusername disagree but the two cached copies agree. Whichever
            // current value still equals the cache is taken as stale and cleared with its cache.
            // Example: username "200", sipusername "100" and both caches "100" clear sipusername.
            if (sipUsername.length() > 0
                    && myUsername.length() > 0
                    && !sipUsername.equals(myUsername)
                    && cachedUsername.length() > 0
                    && cachedSipUsername.length() > 0
                    && cachedUsername.equals(cachedSipUsername)) {
                if (cachedUsername.equals(myUsername)) {
                    phone.log(5, "EVENT,clear old cached sipusername "
                            + myUsername);
                    settings.setValue("sipusername", "");
                    settings.setValue("oldsipusername", "");
                } else if (cachedUsername.equals(sipUsername)) {
                    phone.log(5, "EVENT,clear old cached username "
                            + sipUsername);
                    settings.setValue("username", "");
                    settings.setValue("oldusername", "");
                }
            }
            // Display name precedence runs from the user field text to callerid, then username,
            // then t47r41. The placeholder pair USERNAME/PASSWORD with no alternate password
            // clears it.
            String oldDisplayName = phone.userField.getText();
            String displayName = PhoneEngine.normalizeUser(settings.getSetting(
                    "callerid", oldDisplayName, true));
            displayName = PhoneEngine.normalizeUser(settings.getSetting(
                    "username", displayName, true));
            if ((displayName = settings.getSetting(
                    "t47r41", displayName, true).trim()).equals("USERNAME")
                    && settings.getSetting("password").equals("PASSWORD")
                    && settings.alternatePassword.length() <= 0) {
                displayName = "";
            }
            phone.applyValue(displayName);
            // sipusername defaults to the display name field text, and authusername overrides it.
            oldDisplayName = phone.displayNameField.getText();
            myUsername = PhoneEngine.normalizeUser(settings.getSetting(
                    "sipusername", oldDisplayName, true));
            String authUsername = PhoneEngine.normalizeUser(settings.getSetting(
                    "authusername", myUsername, true));
            oldDisplayName = displayName;
            // The placeholder auth name falls back to the display name.
            if (authUsername.equals("USERNAME")
                    && settings.getSetting("password").equals("PASSWORD")
                    && settings.alternatePassword.length() <= 0) {
                authUsername = displayName;
            }
            if (authUsername.equals("USERNAME")
                    && settings.getSetting("password").equals("PASSWORD")
                    && settings.alternatePassword.length() <= 0) {
                authUsername = "";
            }
            // a differing caller id moves the username over to authentication
            if ((authUsername.equals(oldDisplayName)
                    || authUsername.length() <= 0)
                    && settings.getSetting("callerid",
                            oldDisplayName, true).length() > 0) {
                String moreOld = PhoneEngine.normalizeUser(settings.getSetting( "callerid",
                                oldDisplayName, true));
                if (!moreOld.equals(oldDisplayName)) {
                    authUsername = oldDisplayName;
                    oldDisplayName = moreOld;
                    phone.applyValue(oldDisplayName);
                }
            }
            phone.setAuthUser(authUsername);
            settings.callState = -1;
            phone.log(5, "EVENT,sipusername (auth) is " + authUsername);
            phone.log(5, "EVENT,username (callerid) is " + oldDisplayName);
            phone.log(5, "EVENT,callto is " + PhoneEngine.callTo + " "
                    + phone.callTarget());
            // The displayname setting defaults to the input field text.
            phone.setDisplayName(settings.getSetting("displayname",
                    phone.inputField.getText(), true));
            return;
        } catch (Throwable ignore) {
            return;
        }
    }

    // ---- from SettingsLoader.5.java
    /*
 * Reads configuration values into the {@link PhoneEngine} and updates the
 * video related controls of the phone.
 */

    /**
     * Both fields must be set before applySettings2 runs. If either is null, each try block stops
     * at its first use of it and the exception is swallowed.
     */

    /**
     * Applies the configuration values to the engine.
     */
    private void applySettings2() {
        // The method runs four independent try blocks, each swallowing any Throwable. A failure
        // stops only the rest of its own block: fields it had not reached keep their previous
        // values, and the next block still runs. Keep dependent steps in the same block or after
        // the one they depend on.
        try {
            int configusetunneling = PhoneEngine.useTunneling;
            // This uses currTunneledCall as it was before the "currtunneledcall" key is read
            // below. A nonzero mode is turned off when that count is above 102 and tunneling is
            // not allowed. Otherwise any mode of 2 or more is capped at 2, so 4 becomes 2. The
            // result is only the fallback for "cfgusetunneling".
            if (configusetunneling != 0 && settings.currTunneledCall > 102
                    && !PhoneEngine.tunnelingAllowed())
                configusetunneling = 0;
            else if (PhoneEngine.useTunneling >= 2)
                configusetunneling = 2;

            // Mode 1 reads the flag from config, with the current value as the parse fallback.
            // Mode 0 forces it off and mode 2 forces it on. Any other mode leaves useEncryption
            // unchanged.
            if (settings.encryptionMode == 1) {
                String encryptionstr = settings.getConfigString("encrypt", "");
                // Unlike the alias chains further down, the first non-empty of these four keys
                // wins here.
                if (encryptionstr.length() <= 0)
                    encryptionstr = settings.getConfigString("encrypted", "");
                if (encryptionstr.length() <= 0)
                    encryptionstr = settings.getConfigString("useencryption", "");
                if (encryptionstr.length() <= 0)
                    encryptionstr = settings.getConfigString("use_encryption", "");
                encryptionstr = encryptionstr.toLowerCase(PhoneEngine.locale).trim();
                PhoneEngine.useEncryption = PhoneEngine.parseBool(encryptionstr,
                        PhoneEngine.useEncryption);
            } else if (settings.encryptionMode == 0) {
                PhoneEngine.useEncryption = false;
            } else if (settings.encryptionMode == 2) {
                PhoneEngine.useEncryption = true;
            }

            // The global attempt count is reset only while it is below 5; a count of 5 or more is
            // kept. This reads useEncryption as just decided above, so it must stay after the
            // encryption mode switch.
            if (PhoneEngine.useEncryption && PhoneEngine.tunnelAddress.length() <= 0
                    && PhoneEngine.globalTransportAttempts < 5)
                PhoneEngine.globalTransportAttempts = 0;

            settings.currTunneledCall = settings.getIntSetting("currtunneledcall",
                    settings.currTunneledCall);
            // "cfgusetunneling" is read before "usetunneling", so "usetunneling" wins when both
            // are set. A value from either key replaces the adjusted mode exactly as read.
            PhoneEngine.useTunneling = settings.getIntSetting("cfgusetunneling",
                    configusetunneling);
            PhoneEngine.allowSwitchToTunnel = settings.getIntSetting(
                    "allowswitchtotunnel", PhoneEngine.allowSwitchToTunnel);
            PhoneEngine.useTunneling = settings.getIntSetting("usetunneling",
                    PhoneEngine.useTunneling);

            // firstdt is written only when it is absent, so it keeps the time of the first run and
            // is not overwritten here.
            String firstdt = settings.getConfigString("firstdt", "");
            if (firstdt.length() <= 0) {
                firstdt = PhoneEngine.getDateTimeString();
                settings.setSetting("firstdt", firstdt);
            }

            // tunneling needs an address to connect to
            if (PhoneEngine.useTunneling == 1
                    && !(PhoneEngine.connectionType == 21 && PhoneEngine.useEncryption
                    && settings.encryptionKey.length() > 0)
                    && PhoneEngine.tunnelAddress.length() <= 0
                    && (phone.getServerAddress().length() <= 0
                    || phone.getTunnelHost().length() <= 0 && phone.getTunnelUrl().length() <= 0)) {
                // Only mode 1 is checked. Because && binds tighter than ||, the address counts as
                // missing when the server address is empty, or when the tunnel host and tunnel URL
                // are both empty. Tunneling stays on with connection type 21 plus encryption plus
                // a non-empty key, or with a set tunnelAddress.
                phone.log(5,"EVENT,disable tunneling 1");
                PhoneEngine.useTunneling = 0;
            }

        } catch (Throwable th) {
        }

        try {
            // A server address containing hostMarker, with matching enabled, raises serverMode to
            // 7 only when it is below 3; a mode of 3 or more is kept. It also sets serverKind to 2
            // and lifts licenseLevel to at least 40. That happens before the SIPREC license check
            // below, which therefore sees the raised level. Otherwise a mode of 7 is put back to
            // savedServerMode, but only when the saved mode is 0 or more.
            if (phone.getServerAddress().indexOf(settings.hostMarker) >= 0
                    && PhoneEngine.hostMatchEnabled) {
                if (PhoneEngine.serverMode < 3)
                    PhoneEngine.serverMode = 7;
                PhoneEngine.serverKind = 2;
                if (PhoneEngine.licenseLevel < 40)
                    PhoneEngine.licenseLevel = 40;
                if (settings.logLevel >= 5)
                    settings.log(5,"EVENT,set iswsptrt3 to "
                            + PhoneEngine.modeToString(PhoneEngine.serverMode));
            } else if (PhoneEngine.serverMode == 7
                    && PhoneEngine.savedServerMode >= 0) {
                PhoneEngine.serverMode = PhoneEngine.savedServerMode;
                if (settings.logLevel >= 5)
                    settings.log(5,"EVENT,set iswsptrt4 to "
                            + PhoneEngine.modeToString(PhoneEngine.serverMode));
            }

            // Protocols 5, 6 and 7 force encryptionMode to 2, but useEncryption was already
            // derived from encryptionMode in the first block. Within this call it keeps the value
            // set there, and the forced mode only takes effect the next time this method runs.
            // Both branches reset both attempt counters. The else branch does so without the
            // below-5 limit used in the first block.
            if (settings.getProtocol() == 5 || settings.getProtocol() == 6
                    || settings.getProtocol() == 7) {
                settings.encryptionMode = 2;
                PhoneEngine.globalTransportAttempts = 0;
                settings.transportAttempts = 0;
            } else if (PhoneEngine.useEncryption
                    && PhoneEngine.tunnelAddress.length() <= 0) {
                settings.transportAttempts = 0;
                PhoneEngine.globalTransportAttempts = 0;
            }


            // Here the "cfg" key is read second and wins over the plain key, the opposite of the
            // tunneling keys above. The same holds for cpu speed.
            settings.networkSpeed = settings.getIntSetting("networkspeed",
                    settings.networkSpeed);
            settings.networkSpeed = settings.getIntSetting("cfgnetworkspeed",
                    settings.networkSpeed);
            settings.cpuSpeed = settings.getIntSetting("cpuspeed",
                    settings.cpuSpeed);
            settings.cpuSpeed = settings.getIntSetting("cfgcpuspeed",
                    settings.cpuSpeed);
            settings.setQos = settings.getIntSetting("setqos",
                    settings.setQos);
        } catch (Throwable th) {
        }

        try {
            // This inner try means a failure while merging custom values does not skip the RTP,
            // SIPREC and other settings that follow.
            try {
                settings.sipUui = settings.getConfigString("sip_uui",
                        settings.sipUui);
                settings.keepOldCustomValues = settings.getIntSetting(
                        "keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getConfigString("lineseparator",
                        settings.lineSeparator);

                String custpval = settings.getConfigString("customsipheader",
                        "").trim();
                // The trimmed config value is used when it is non-empty. Short-circuit evaluation
                // means getParam is called only when config has no value. A parameter equal to
                // "null" in any case counts as absent, and the parameter value is not trimmed. The
                // value goes through mergeCustomValues together with the current field.
                if (custpval.length() > 0
                        || (custpval = phone.getParam(
                        "customsipheader", "null")) != null
                        && !custpval.equalsIgnoreCase("null"))
                    settings.customSipHeader = settings.mergeCustomValues(settings.customSipHeader, custpval, false);

                custpval = settings.getConfigString("customsdpfield",
                        "").trim();
                if (custpval.length() > 0
                        || (custpval = phone.getParam(
                        "customsdpfield", "null")) != null
                        && !custpval.equalsIgnoreCase("null"))
                    settings.customSdpField = settings.mergeCustomValues(settings.customSdpField, custpval, true);

                custpval = settings.getConfigString("customsdpmediafield",
                        "").trim();
                // This is the same rule as the two fields above, written as if/else. Both branches
                // pass true to mergeCustomValues.
                if (custpval.length() > 0)
                    settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, custpval, true);
                else if ((custpval = phone.getParam(
                        "customsdpmediafield", "null")) != null
                        && !custpval.equalsIgnoreCase("null"))
                    settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, custpval, true);

            } catch (Throwable th) {
            }
            // currentSendExtraHeaderOnMute is copied before "sendrtpextraheaderonmute" is read
            // below. It therefore takes the earlier value, not the one that key sets in this call.
            if (settings.getSetting("rtpextraheader").length() > 0) {
                settings.rtpExtraHeader = PhoneEngine
                        .parseRtpExtraHeader(settings.getSetting("rtpextraheader"));
                settings.currentSendExtraHeaderOnMute = settings.sendExtraHeaderOnMute;
            }

            settings.rtpExtraHeaderProfile = settings.getIntSetting(
                    "rtpextraheader_profile", settings.rtpExtraHeaderProfile);

            settings.rtpExtraHeaderNotify = settings.getIntSetting(
                    "rtpextraheadernotify", settings.rtpExtraHeaderNotify);

            // Only a present key changes the field. A value of 0 clears it, and a positive n is
            // stored as n + 1, so 1 becomes 2 and 3 becomes 4. A negative value, including the -1
            // fallback, leaves the field as it is.
            if (settings.getSetting("sendrtpextraheaderonmute").length() > 0) {
                int str_iSendExtraHeaderOnMute = settings.getIntSetting(
                        "sendrtpextraheaderonmute", -1);
                if (str_iSendExtraHeaderOnMute == 0) {
                    settings.sendExtraHeaderOnMute = 0;
                } else if (str_iSendExtraHeaderOnMute > 0) {
                    settings.sendExtraHeaderOnMute = str_iSendExtraHeaderOnMute + 1;
                }
            }

            settings.apiKey = settings.getConfigString("apikey",
                    settings.apiKey).trim();
            settings.serverApiKey = settings.getConfigString("serverapikey",
                    settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getConfigString("serverapiurl",
                    settings.serverApiUrl).trim();
            settings.archiveUrl = settings.getConfigString("archive",
                    settings.archiveUrl).trim();

            // Each read passes the previous value as its fallback, so the last key present wins.
            // "apiv2md5salt" beats "serverapisalt", which beats "serversalt".
            PhoneEngine.serverSalt = settings.getConfigString("serversalt",
                    PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("serverapisalt",
                    PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("apiv2md5salt",
                    PhoneEngine.serverSalt);
            // This falls back to an empty string rather than the current value, so a missing key
            // clears the address on every call. continuousCallTo and both STUN servers below
            // behave the same way.
            PhoneEngine.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();
            settings.bargeInHeader = settings.getConfigString("bargeinheader",
                    settings.bargeInHeader).trim();

            settings.siprecSrc = settings.getIntSetting("siprec_src",
                    settings.siprecSrc);
            settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri",
                    settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getIntSetting("siprec_src_start",
                    settings.siprecSrcStart);
            // This only acts when the key is present. The else belongs to the inner if: true sets
            // siprecSrs to 5, and false drops it to 1 only when it was 5. "siprec_srs" is read
            // afterwards and overrides both.
            if (settings.getConfigString("multimediastreams", "").length() > 0)
                if (settings.getBoolSetting("multimediastreams", false))
                    settings.siprecSrs = 5;
                else if (settings.siprecSrs == 5) settings.siprecSrs = 1;
            settings.siprecSrs = settings.getIntSetting("siprec_srs",
                    settings.siprecSrs);
            if (settings.siprecSrs > 1) {
                // siprecSrs above 1 needs licenseLevel 50 or more, or 40 or more with licenseExtra
                // above 0. Otherwise it falls back to 1 with a warning. startSiprec runs only on
                // the licensed path.
                if (PhoneEngine.licenseLevel >= 50 || PhoneEngine.licenseLevel >= 40
                        && PhoneEngine.licenseExtra > 0) {
                    settings.startSiprec();
                } else {
                    settings.siprecSrs = 1;
                    settings.displayWarning("WARNING, SIPREC "+settings.appName);
                }
            }
            settings.siprecSrsHide = settings.getIntSetting(
                    "siprec_srs_hide", settings.siprecSrsHide);

            // This condition is the exact negation of the license test above, and it also covers
            // siprecSrc. If siprecSrs was already cut to 1 there, this branch is entered again
            // only when siprecSrc is above 1. In that case the warning is shown twice in one call.
            if ((settings.siprecSrc > 1 || settings.siprecSrs > 1)
                    && (PhoneEngine.licenseLevel < 40
                    || PhoneEngine.licenseLevel < 50 && PhoneEngine.licenseExtra <= 0)) {
                if (settings.siprecSrc > 1)
                    settings.siprecSrc = 1;
                if (settings.siprecSrs > 1)
                    settings.siprecSrs = 1;
                settings.displayWarning("WARNING, SIPREC "+settings.appName);
            }

            settings.notificationPrefix = settings.getConfigString(
                    "wpnotificationprefix", settings.notificationPrefix).trim();

            settings.continuousCallTo = settings.getConfigString("continouscallto",
                    "").trim();
            PhoneEngine.stunServer1 = settings.getConfigString("stunserver",
                    "").trim();
            PhoneEngine.stunServer2 = settings.getConfigString("stunserver2",
                    "").trim();

            PhoneEngine.remoteHttpPort = settings.getIntSetting("remotehttpport",
                    PhoneEngine.remoteHttpPort);
            PhoneEngine.remoteTunnelTlsPort = settings.getIntSetting("remotetunneltlsport",
                    PhoneEngine.remoteTunnelTlsPort);
            // "mediatos" is read after "udptos" and wins when both are set.
            settings.mediaTos = settings.getIntSetting("udptos",
                    settings.mediaTos);
            settings.mediaTos = settings.getIntSetting("mediatos",
                    settings.mediaTos);
            settings.sigTos = settings.getIntSetting("sigtos",
                    settings.sigTos);
            // "aec_fast_manual" wins over "doaec_fast_manual".
            settings.aecFastManual = settings.getIntSetting(
                    "doaec_fast_manual", settings.aecFastManual);
            settings.aecFastManual = settings.getIntSetting("aec_fast_manual",
                    settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getIntSetting(
                    "sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunNotOkCount = settings.getIntSetting(
                    "stunisnotokcount", settings.stunNotOkCount);
            settings.stunNotOkCount2 = settings.getIntSetting(
                    "stunisnotokcount2", settings.stunNotOkCount2);
            settings.stunNotOkCount3 = settings.getIntSetting(
                    "stunisnotokcount3", settings.stunNotOkCount3);

            settings.vibrate = settings.getIntSetting("vibrate",
                    settings.vibrate);
            settings.vibrateOnCall = settings.getIntSetting("vibrateoncall",
                    settings.vibrateOnCall);

            settings.allCallCount = settings.getIntSetting("allcallcount",
                    settings.allCallCount);
            settings.allSuccCallCount = settings.getIntSetting("allsucccallcount",
                    settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getIntSetting("lastcodecused",
                    settings.lastCodecUsed);

            settings.audioDeviceHash = settings.getIntSetting("audiodevicehash",
                    settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getIntSetting("audiodevicehash2",
                    settings.audioDeviceHash2);

            settings.statJitterStart = settings.getIntSetting("stat_jitter_start",
                    settings.statJitterStart);
            settings.statJitterAll = settings.getIntSetting("stat_jitter_all",
                    settings.statJitterAll);

            settings.exitMethod = settings.getIntSetting("exitmethod",
                    settings.exitMethod);
            PhoneEngine.fastExit = settings.getIntSetting("fastexit",
                    PhoneEngine.fastExit);
            PhoneEngine.systemExit = settings.getIntSetting("systemexit",
                    PhoneEngine.systemExit);
            settings.exitUrl = settings.getConfigString("exiturl",
                    settings.exitUrl).trim();

            PhoneEngine.knownDomain = settings.getConfigString("knowndomain",
                    PhoneEngine.knownDomain).trim();
            PhoneEngine.knownIp = settings.getConfigString("knownip",
                    PhoneEngine.knownIp).trim();

            settings.skipAudioDevFail = settings.getBoolSetting(
                    "skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort = settings.getIntSetting("remotetcptunnelingrport",
                    settings.remoteTcpTunnelingPort);

            PhoneEngine.fileTransferUrl = settings.getConfigString("filetransferurl",
                    PhoneEngine.fileTransferUrl);
            PhoneEngine.fileTransferWeb = settings.getConfigString("filetransfer_web",
                    PhoneEngine.fileTransferWeb);
            // When only one of the two file transfer settings is set, it is copied to the other.
            // The copy happens before the trailing slash is added below, so fileTransferUrl does
            // not get the slash.
            if (PhoneEngine.fileTransferUrl.length() > 0 && PhoneEngine.fileTransferWeb.length() <= 0) {
                PhoneEngine.fileTransferWeb = PhoneEngine.fileTransferUrl;
            } else if (PhoneEngine.fileTransferWeb.length() > 0 && PhoneEngine.fileTransferUrl.length() <= 0) {
                PhoneEngine.fileTransferUrl = PhoneEngine.fileTransferWeb;
            }
            // The web path must end in a separator, so "files" becomes "files/". A value already
            // ending in '/' or '\' is left alone.
            if (PhoneEngine.fileTransferWeb.length() > 0
                    && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length() - 1) != '/'
                    && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length() - 1) != '\\')
                PhoneEngine.fileTransferWeb += "/";

            PhoneEngine.fileTransferFtp = settings.getConfigString("filetransfer_ftp",
                    PhoneEngine.fileTransferFtp);

            PhoneEngine.profilePicFtp = settings.getConfigString("profilepic_ftp",
                    PhoneEngine.profilePicFtp);

            PhoneEngine.profilePicDownloadUrl = settings.getConfigString("profilepic_download_url",
                    PhoneEngine.profilePicDownloadUrl);

            PhoneEngine.contactExportFtp = settings.getConfigString("contactexport_ftp",
                    PhoneEngine.contactExportFtp);

            PhoneEngine.quariviaForVideoUrl = settings.getConfigString("webphoneforvideo_url",
                    PhoneEngine.quariviaForVideoUrl);

            PhoneEngine.explicitIntentPackage = settings.getConfigString("explicitintent_package",
                    PhoneEngine.explicitIntentPackage);
            PhoneEngine.explicitIntentClass = settings.getConfigString("explicitintent_class",
                    PhoneEngine.explicitIntentClass);

            PhoneEngine.apiResultNotifications = settings.getIntSetting("apiresultnotifications",
                    PhoneEngine.apiResultNotifications);

            String lastUrl = "";

            int iExternAPIsWithoutUrl = 0;
            int iDefaultExternApiUsed = 0;
            // Index -1 reads the unsuffixed keys such as "externapi_url"; indexes 0 to 99 read
            // "externapi0_url" and so on. The scan stops after five entries in a row without a
            // usable URL, and each accepted entry resets that count. For example, with no default
            // URL and the unsuffixed entry plus 0 to 3 all empty, the loop stops after index 3.
            for (int apiIndex = -1; apiIndex < 100; apiIndex++) {
                String keyPrefix = "";
                if (apiIndex >= 0)
                    keyPrefix = PhoneEngine.intToString(apiIndex);

                String urlstr = settings.getConfigString("externapi"
                        + keyPrefix + "_url", "");
                String datastr = settings.getConfigString("externapi"
                        + keyPrefix + "_data", "");
                String eventStr = settings.getConfigString("externapi"
                        + keyPrefix + "_event", "");
                String filterStr = settings.getConfigString("externapi"
                        + keyPrefix + "_filter", "");
                int external_api_line = settings.getIntSetting("externapi"
                        + keyPrefix + "_line", -9);
                int external_api_dir = settings.getIntSetting("externapi"
                        + keyPrefix + "_dir", -9);
                // A literal "null" in any case counts as unset.
                if (urlstr.equalsIgnoreCase("null"))
                    urlstr = "";
                if (datastr.equalsIgnoreCase("null"))
                    datastr = "";
                if (eventStr.equalsIgnoreCase("null"))
                    eventStr = "";
                if (filterStr.equalsIgnoreCase("null"))
                    filterStr = "";
                // The prefix test is case-insensitive and also accepts https. Any other value is
                // treated as having no URL.
                if (!urlstr.toLowerCase().startsWith("http"))
                    urlstr = "";
                // an entry identical to the previous one is ignored
                String apiKey = urlstr + "_" + datastr + "_" + eventStr + "_" + filterStr + "_" + PhoneEngine.intToString(external_api_line) + "_" + PhoneEngine.intToString(external_api_dir);
                // lastUrl holds the composite key of the last accepted entry, so only back-to-back
                // duplicates are dropped. An identical entry that follows a different one is kept.
                if (apiKey.equalsIgnoreCase(lastUrl))
                    urlstr = "";

                // The default extern API fills the first slot whose own URL is empty or was
                // dropped, and only once per call. Filling that slot also resets the empty-entry
                // count.
                if (urlstr.length() <= 0
                        && iDefaultExternApiUsed == 0
                        && PhoneEngine.defaultExternApiUrl.length() > 0) {
                    iDefaultExternApiUsed = 1;
                    urlstr = PhoneEngine.defaultExternApiUrl;
                    datastr = PhoneEngine.defaultExternApiData;
                    eventStr = PhoneEngine.defaultExternApiEvent;
                    filterStr = PhoneEngine.defaultExternApiFilter;
                    external_api_line = PhoneEngine.defaultExternApiLine;
                    external_api_dir = PhoneEngine.defaultExternApiDir;
                }

                if (urlstr.length() > 0) {
                    iExternAPIsWithoutUrl = 0;
                    lastUrl = apiKey;
                    // apiIndex is passed as it is, including -1 for the unsuffixed entry.
                    PhoneEngine.ExternApi extapi = settings.getExternApi(apiIndex);

                    extapi.url = urlstr;
                    extapi.data = datastr;
                    extapi.event = eventStr;
                    extapi.filter = filterStr;
                    extapi.line = external_api_line;
                    extapi.direction = external_api_dir;
                } else {
                    iExternAPIsWithoutUrl++;
                    if (iExternAPIsWithoutUrl > 4)
                        break;
                }
            }

            // Both lists are reset to null on every call, so null means no conditional ringtones.
            // They are created together on the first condition found. Index k of one list belongs
            // to index k of the other.
            settings.ringtoneConditions = null;
            settings.ringtoneFiles = null;
            // The scan stops after three missing conditions in a row, but shorter gaps are
            // skipped. For example, conditions at 0 and 2 are both kept. A condition at 0 followed
            // by empty 1, 2 and 3 stops the scan at 3.
            int iRingsWithoutFile = 0;
            for (int i = 0; i < 100; i++) {
                String cond = settings.getConfigString(
                        "ringtone_cond" + PhoneEngine.intToString(i), "");
                int inputlen = cond.length();
                if (inputlen <= 0) {
                    iRingsWithoutFile++;
                    if (iRingsWithoutFile > 2)
                        break;
                } else {
                    iRingsWithoutFile = 0;
                    // Without its own file key, entry i uses "ring" + i + ".wav", for example
                    // "ring2.wav".
                    String file = settings.getConfigString(
                            "ringtone_file" + PhoneEngine.intToString(i),
                            "ring" + PhoneEngine.intToString(i) + ".wav");
                    if (settings.ringtoneConditions == null) {
                        settings.ringtoneConditions = new ArrayList();
                        settings.ringtoneFiles = new ArrayList();
                        if (settings.debugLevel >= 5)
                            phone.log(5,"EVENT,conditional ringtones found. first: "
                                    + cond + " / " + file);
                    }
                    settings.ringtoneConditions.add(cond);
                    settings.ringtoneFiles.add(file);
                }
            }
            if (settings.debugLevel >= 5 && settings.ringtoneConditions == null)
                phone.log(5,"EVENT,conditional ringtones not found");

            if (PhoneEngine.isVideoCapable()) {
                String has_videostr = settings.getConfigString("has_video", "");
                if (has_videostr.equalsIgnoreCase("true"))
                    PhoneEngine.setHasVideo(true);
                else if (has_videostr.equalsIgnoreCase("false"))
                    PhoneEngine.setHasVideo(false);

                int check_video_mode = -1;
                check_video_mode = phone.applyVideoMode(check_video_mode);

                // Video keys are read only when video is on, or when applyVideoMode, called with
                // -1, returns more than 2. "has_video" above may already have switched video on or
                // off.
                if (PhoneEngine.hasVideo()
                        || check_video_mode > 2) {
                    settings.videoPlatform = settings.getIntSetting("video_platform",
                            settings.videoPlatform);
                    // "video_module" wins over "video_platform".
                    settings.videoPlatform = settings.getIntSetting("video_module",
                            settings.videoPlatform);
                    settings.videoMultiInstance = settings.getIntSetting(
                            "video_multiinstance", settings.videoMultiInstance);
                    settings.videoSeparateExecutables = settings.getIntSetting(
                            "video_separateexecutables", settings.videoSeparateExecutables);
                    settings.videoStartPlay = settings.getIntSetting(
                            "video_startplay", settings.videoStartPlay);
                    settings.videoStopOnStop = settings.getIntSetting(
                            "video_stoponstop", settings.videoStopOnStop);
                    settings.videoHoldOnStop = settings.getIntSetting(
                            "video_holdonstop", settings.videoHoldOnStop);

                    settings.videoRecorderPath = settings.getConfigString(
                            "video_recorder_path", settings.videoRecorderPath);
                    settings.videoPlayerPath = settings.getConfigString(
                            "video_player_path", settings.videoPlayerPath);
                    settings.cmdVideoDevices = settings.getConfigString(
                            "cmd_video_devices", settings.cmdVideoDevices);
                    settings.cmdVideoPlay = settings.getConfigString(
                            "cmd_video_play", settings.cmdVideoPlay);
                    settings.cmdVideoPlaySelf = settings.getConfigString(
                            "cmd_video_play_self", settings.cmdVideoPlaySelf);
                    settings.cmdVideoPlaySelfStream = settings.getConfigString(
                            "cmd_video_play_self_stream", settings.cmdVideoPlaySelfStream);
                    settings.cmdVideoRecCamera = settings.getConfigString(
                            "cmd_video_rec_camera", settings.cmdVideoRecCamera);
                    settings.cmdVideoRecScreen = settings.getConfigString(
                            "cmd_video_rec_screen", settings.cmdVideoRecScreen);
                    settings.videoTestMode = settings.getIntSetting(
                            "video_testmode", settings.videoTestMode);
                    settings.videoTestPlay = settings.getIntSetting(
                            "video_testplay", settings.videoTestPlay);
                    settings.videoDownload = settings.getIntSetting(
                            "video_download", settings.videoDownload);
                    settings.ffmpegExeName = settings.getConfigString(
                            "ffmpegexename", settings.ffmpegExeName);
                    settings.ffplayExeName = settings.getConfigString(
                            "ffplayexename", settings.ffplayExeName);
                    settings.videoDownloadWin = settings.getConfigString(
                            "video_download_win", settings.videoDownloadWin);
                    settings.videoDownloadLin = settings.getConfigString(
                            "video_download_lin", settings.videoDownloadLin);
                    settings.videoDownloadOsx = settings.getConfigString(
                            "video_download_osx", settings.videoDownloadOsx);

                    settings.videoKeyframes = settings.getIntSetting(
                            "video_keyframes", settings.videoKeyframes);
                    settings.videoBorder = settings.getIntSetting(
                            "video_border", settings.videoBorder);
                    settings.videoAlwaysOnTop = settings.getIntSetting(
                            "video_alwaysontop", settings.videoAlwaysOnTop);
                    settings.videoPreviewAlwaysOnTop = settings.getIntSetting(
                            "video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);

                    settings.videoPreviewFWidth = settings.getIntSetting(
                            "video_preview_fwidth", settings.videoPreviewFWidth);
                    settings.videoPreviewFHeight = settings.getIntSetting(
                            "video_preview_fheight", settings.videoPreviewFHeight);

                    settings.videoLeft = settings.getIntSetting(
                            "video_left", settings.videoLeft);
                    settings.videoTop = settings.getIntSetting(
                            "video_top", settings.videoTop);
                    settings.videoPreviewLeft = settings.getIntSetting(
                            "video_preview_left", settings.videoPreviewLeft);
                    settings.videoPreviewTop = settings.getIntSetting(
                            "video_preview_top", settings.videoPreviewTop);

                    settings.videoTitleRemote = settings.getConfigString(
                            "video_title_remote", settings.videoTitleRemote);
                    settings.videoTitleLocalDirect = settings.getConfigString(
                            "video_title_local_direct", settings.videoTitleLocalDirect);
                    settings.videoTitleLocalStream = settings.getConfigString(
                            "video_title_local_stream", settings.videoTitleLocalStream);

                    settings.videoFakeInput = settings.getConfigString(
                            "video_fakeinput", settings.videoFakeInput);

                    settings.videoSendSdp = settings.getIntSetting(
                            "video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getIntSetting(
                            "video_autoaccept", settings.videoAutoAccept);

                    settings.videoAutoSendOnRec = settings.getIntSetting(
                            "video_autosendonrec", settings.videoAutoSendOnRec);

                    settings.videoAutoSend = settings.getIntSetting(
                            "video_autosend", settings.videoAutoSend);

                    settings.videoRecorderLaunchMode = settings.getIntSetting(
                            "video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getIntSetting(
                            "video_playerlaunchmode", settings.videoPlayerLaunchMode);

                    settings.videoDownloadMode = settings.getIntSetting(
                            "video_downloadmode", settings.videoDownloadMode);

                    settings.prepareVideoSettings();

                    // Each codec has two keys. setVideoPayload runs once for each key present, and
                    // the later key's value is the one left in the field.
                    if (settings.getConfigString("video_h264payload",
                            "").length() > 0) {
                        settings.h264Payload = settings.getIntSetting(
                                "video_h264payload", settings.h264Payload);
                        settings.setVideoPayload(settings.h264Payload, -1020);
                    }
                    if (settings.getConfigString("h264_payload",
                            "").length() > 0) {
                        settings.h264Payload = settings.getIntSetting(
                                "h264_payload", settings.h264Payload);
                        settings.setVideoPayload(settings.h264Payload, -1020);
                    }
                    if (settings.getConfigString("h265_payload",
                            "").length() > 0) {
                        settings.h265Payload = settings.getIntSetting(
                                "h265_payload", settings.h265Payload);
                        settings.setVideoPayload(settings.h265Payload, -1029);
                    }
                    if (settings.getConfigString("video_h265_payload",
                            "").length() > 0) {
                        settings.h265Payload = settings.getIntSetting(
                                "video_h265_payload", settings.h265Payload);
                        settings.setVideoPayload(settings.h265Payload, -1029);
                    }
                    if (settings.getConfigString("video_h263payload",
                            "").length() > 0) {
                        settings.h263Payload = settings.getIntSetting(
                                "video_h263payload", settings.h263Payload);
                        settings.setVideoPayload(settings.h263Payload, -1022);
                    }
                    if (settings.getConfigString("h263_payload",
                            "").length() > 0) {
                        settings.h263Payload = settings.getIntSetting(
                                "h263_payload", settings.h263Payload);
                        settings.setVideoPayload(settings.h263Payload, -1022);
                    }

                    if (settings.getConfigString("vp8_payload",
                            "").length() > 0) {
                        settings.vp8Payload = settings.getIntSetting(
                                "vp8_payload", settings.vp8Payload);
                        settings.setVideoPayload(settings.vp8Payload, -1025);
                    }
                    if (settings.getConfigString("video_vp8_payload",
                            "").length() > 0) {
                        settings.vp8Payload = settings.getIntSetting(
                                "video_vp8_payload", settings.vp8Payload);
                        settings.setVideoPayload(settings.vp8Payload, -1025);
                    }

                    if (settings.getConfigString("vp9_payload",
                            "").length() > 0) {
                        settings.vp9Payload = settings.getIntSetting(
                                "vp9_payload", settings.vp9Payload);
                        settings.setVideoPayload(settings.vp9Payload, -1028);
                    }
                    if (settings.getConfigString("video_vp9_payload",
                            "").length() > 0) {
                        settings.vp9Payload = settings.getIntSetting(
                                "video_vp9_payload", settings.vp9Payload);
                        settings.setVideoPayload(settings.vp9Payload, -1028);
                    }

                    if (settings.getConfigString("video_mpeg4payload",
                            "").length() > 0) {
                        settings.mpeg4Payload = settings.getIntSetting(
                                "video_mpeg4payload", settings.mpeg4Payload);
                        settings.setVideoPayload(settings.mpeg4Payload, -1021);
                    }
                    if (settings.getConfigString("mpeg4_payload",
                            "").length() > 0) {
                        settings.mpeg4Payload = settings.getIntSetting(
                                "mpeg4_payload", settings.mpeg4Payload);
                        settings.setVideoPayload(settings.mpeg4Payload, -1021);
                    }

                    settings.videoRelay = settings.getIntSetting(
                            "video_relay", settings.videoRelay);
                    settings.videoRelayOpenNat = settings.getIntSetting(
                            "video_relay_opennat", settings.videoRelayOpenNat);
                    settings.videoSuppressLocalRtp = settings.getIntSetting(
                            "video_suppresslocalrtp", settings.videoSuppressLocalRtp);

                    settings.videoQuality = settings.getIntSetting(
                            "video_quality", settings.videoQuality);
                    settings.videoExitMethod = settings.getIntSetting(
                            "video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getConfigString(
                            "video_exiturl", settings.videoExitUrl).trim();
                    settings.videoMuxer = settings.getConfigString(
                            "video_muxer", settings.videoMuxer);

                    settings.videoMlibDirPlay = settings.getConfigString(
                            "video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getConfigString(
                            "video_mlibdirrec", settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getConfigString(
                            "video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getConfigString(
                            "video_sdpfilename", settings.videoSdpFileName);
                    settings.videoVenc = settings.getConfigString(
                            "video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getIntSetting(
                            "video_caching", settings.videoCaching);

                    settings.videoFps = settings.getIntSetting(
                            "video_fps", settings.videoFps);

                    settings.videoLevel = settings.getConfigString(
                            "video_level", settings.videoLevel);
                    settings.videoProfile = settings.getConfigString(
                            "video_profile", settings.videoProfile);
                    settings.videoPixelFmt = settings.getConfigString(
                            "video_pixelfmt", settings.videoPixelFmt);

                    settings.videoVWidth = settings.getIntSetting(
                            "video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getIntSetting(
                            "video_vheight", settings.videoVHeight);
                    settings.videoWidth = settings.getIntSetting(
                            "video_width", settings.videoWidth);
                    // "video_fwidth" wins over "video_width", and "video_fheight" wins over
                    // "video_height".
                    settings.videoWidth = settings.getIntSetting(
                            "video_fwidth", settings.videoWidth);
                    settings.videoHeight = settings.getIntSetting(
                            "video_height", settings.videoHeight);
                    settings.videoHeight = settings.getIntSetting(
                            "video_fheight", settings.videoHeight);
                    settings.videoBitrate = settings.getIntSetting(
                            "video_bitrate", settings.videoBitrate);
                    settings.videoJitter = settings.getIntSetting(
                            "video_jitter", settings.videoJitter);

                    settings.videoRtpRewrite = settings.getIntSetting(
                            "video_rtprewrite", settings.videoRtpRewrite);

                    settings.videoPayloadRewrite = settings.getIntSetting(
                            "video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getIntSetting(
                            "video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getIntSetting(
                            "video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getIntSetting(
                            "video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getIntSetting(
                            "video_networkcache", settings.videoNetworkCache);
                    settings.videoPreview = settings.getIntSetting(
                            "video_preview", settings.videoPreview);

                    settings.videoPort = settings.getIntSetting(
                            "video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getIntSetting(
                            "video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getIntSetting(
                            "video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getIntSetting(
                            "video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getIntSetting(
                            "video_codec_use", settings.videoCodecUse);

                    settings.videoProfileLevelId = settings.getConfigString(
                            "profilelevelid", settings.videoProfileLevelId);

                    // The "video_" key wins over the plain one, here and for sprop below.
                    settings.videoProfileLevelId = settings.getConfigString(
                            "video_profilelevelid", settings.videoProfileLevelId);

                    settings.videoPacketizationMode = settings.getConfigString(
                            "video_packetizationmode", settings.videoPacketizationMode);
                    settings.videoFfConfig = settings.getConfigString(
                            "video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getConfigString(
                            "video_extraparams", settings.videoExtraParams);
                    settings.videoSprop = settings.getConfigString(
                            "sprop", settings.videoSprop);
                    settings.videoSprop = settings.getConfigString(
                            "video_sprop", settings.videoSprop);
                    settings.videoFfConfig = settings.getConfigString(
                            "video_ffconfig", settings.videoFfConfig);

                    // On video platform 1, a frame rate of 3 or more, or any configured level,
                    // forces sprop and ffconfig to "d". This overrides the keys read above, so
                    // these checks must stay after those reads.
                    if (settings.videoFps >= 3 && settings.videoPlatform == 1) {
                        settings.videoSprop = "d";
                        settings.videoFfConfig = "d";
                    }
                    if (settings.videoLevel.length() > 0 && settings.videoPlatform == 1) {
                        settings.videoSprop = "d";
                        settings.videoFfConfig = "d";
                    }

                    settings.videoRecordParams = settings.getConfigString(
                            "video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getConfigString(
                            "video_codecparams", settings.videoCodecParams);
                    settings.videoIp = settings.getConfigString(
                            "video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getConfigString(
                            "video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getConfigString(
                            "video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getConfigString(
                            "video_screen_ip", settings.videoScreenIp);
                    settings.videoHtmlPageName = settings.getConfigString(
                            "video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getConfigString(
                            "video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getConfigString(
                            "video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoDevice = settings.getConfigString(
                            "video_webcamname", settings.videoDevice);
                    settings.videoDevice = settings.getConfigString(
                            "video_device", settings.videoDevice);
                    // "video_device" wins over "video_webcamname". The name is normalized only
                    // when it is non-empty.
                    if (settings.videoDevice.length() > 0)
                        settings.videoDevice = PhoneEngine
                                .normalizeDeviceName(settings.videoDevice);
                    settings.videoMrl = settings.getConfigString(
                            "video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getConfigString(
                            "video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getConfigString(
                            "video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getConfigString(
                            "video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getConfigString(
                            "video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getConfigString(
                            "video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getConfigString(
                            "video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getConfigString(
                            "video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getConfigString(
                            "video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getConfigString(
                            "video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getConfigString(
                            "video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getConfigString(
                            "video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getConfigString(
                            "video_addparam3", settings.videoAddParam3);

                    settings.videoPlayerMrl = settings.getConfigString(
                            "video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getConfigString(
                            "video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getConfigString(
                            "video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getConfigString(
                            "video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getConfigString(
                            "video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getConfigString(
                            "video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getConfigString(
                            "video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getConfigString(
                            "video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getConfigString(
                            "video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getConfigString(
                            "video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getConfigString(
                            "video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getConfigString(
                            "video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getConfigString(
                            "video_player_addparam3", settings.videoPlayerAddParam3);
                    settings.videoRecMrl = settings.getConfigString(
                            "video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getConfigString(
                            "video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getConfigString(
                            "video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getConfigString(
                            "video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getConfigString(
                            "video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getConfigString(
                            "video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getConfigString(
                            "video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getConfigString(
                            "video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getConfigString(
                            "video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getConfigString(
                            "video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getConfigString(
                            "video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getConfigString(
                            "video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getConfigString(
                            "video_rec_addparam3", settings.videoRecAddParam3);

                    settings.videoScreenMrl = settings.getConfigString(
                            "video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getConfigString(
                            "video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getConfigString(
                            "video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getConfigString(
                            "video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getConfigString(
                            "video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getConfigString(
                            "video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getConfigString(
                            "video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getConfigString(
                            "video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getConfigString(
                            "video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getConfigString(
                            "video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getConfigString(
                            "video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getConfigString(
                            "video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getConfigString(
                            "video_screen_addparam3", settings.videoScreenAddParam3);
                }
            }

        } catch (Throwable th) {

        }

        try {
            // This block runs even when reading the video keys failed. Video is forced off on an
            // engine that is not video capable, before the buttons are set.
            if (!PhoneEngine.isVideoCapable())
                PhoneEngine.setHasVideo(false);

            if (!PhoneEngine.hasVideo()) {
                // answerButton and hangupButton are enabled and shown only when video is on.
                phone.answerButton.setEnabled(false);
                phone.answerButton.setVisible(false);
                phone.hangupButton.setEnabled(false);
                phone.hangupButton.setVisible(false);
            } else {
                phone.answerButton.setEnabled(true);
                phone.answerButton.setVisible(true);
                phone.hangupButton.setEnabled(true);
                phone.hangupButton.setVisible(true);
                // With video on, videoSendSdp is raised to at least 1. The auto-accept defaults of
                // 5 and 1 apply only when both values are 0 or less; if either is positive, both
                // are kept.
                if (settings.videoSendSdp <= 0)
                    settings.videoSendSdp = 1;
                if (settings.videoAutoAccept <= 0 && settings.videoAutoSend <= 0) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }

        } catch (Throwable th) {
        }
    }

    // ---- from SettingsLoader.6.java
    /*
 * Copies configured codec, audio processing and appearance values from the engine onto the phone
 * window.
 */


	/**
	 * Applies the codec, echo cancellation, denoise, agc and look and feel settings.
	 */
	private void applySettings3() {
		String ss, aecstatus;
        int aecAuto,aecOff,aecSoftware,aecHardware,aecFast,aecVolume;

		// Failures in this block are discarded, so the aec, denoise and agc steps still run.
		try {
			// The current value is passed as the default. An empty result leaves the selected
			// codecs unchanged.
			PhoneEngine.codecSetting = settings.getSetting("codec", PhoneEngine.codecSetting, true);
			if ( PhoneEngine.codecSetting.length() > 0 ) {
				phone.selectAudioCodecs(PhoneEngine.codecSetting);
			} // if

			PhoneEngine.prefCodecSetting = settings.getSetting("prefcodec", PhoneEngine.prefCodecSetting, true);
			if ( PhoneEngine.prefCodecSetting.length() > 0 ) {
				phone.setPrefCodec(PhoneEngine.prefCodecSetting);
			} // if
			
			PhoneEngine.videoCodecSetting = settings.getSetting("vcodec", PhoneEngine.videoCodecSetting, true);
			// video_codec is read with the vcodec result as its default, so it takes precedence
			// when both keys are given. The same holds for video_prefcodec below.
			PhoneEngine.videoCodecSetting = settings.getSetting("video_codec", PhoneEngine.videoCodecSetting, true);
			if ( PhoneEngine.videoCodecSetting.length() > 0 ) {
				phone.setVideoCodec(PhoneEngine.videoCodecSetting);
			} // if

			PhoneEngine.prefVideoCodecSetting = settings.getSetting("prefvcodec", PhoneEngine.prefVideoCodecSetting, true);
			PhoneEngine.prefVideoCodecSetting = settings.getSetting("video_prefcodec", PhoneEngine.prefVideoCodecSetting, true);
			if ( PhoneEngine.prefVideoCodecSetting.length() > 0 ) {
				phone.raiseCodecLevels(PhoneEngine.prefVideoCodecSetting);
			} // if

            // A codec mode of 0 is replaced by 2. Other values are kept.
            if ( settings.defaultCodecMode == 0 ) {
                settings.defaultCodecMode = 2;                
            } // if

		} catch (Throwable t) {
		} // try
                
		// This block must stay in order: aec first, then denoise, then agc, because each later
		// step reads the modes chosen before it.
		try {
               // The default of -1 means plc_orig is absent, so plcEnabled keeps its prior value.
               // 0 or below disables plc and anything above 0 enables it. plcActive always ends
               // equal to plcEnabled.
               settings.plcValue = settings.getIntSetting("plc_orig",-1);
               if ( settings.plcValue >= 0 ) {
                    if ( settings.plcValue <= 0 ) {
                       settings.plcEnabled = false;
                    } else {
                       settings.plcEnabled = true;
                    } // if
                } // if
                settings.plcActive = settings.plcEnabled;
                settings.denoiseLevel = settings.getIntSetting("denoise_orig",settings.denoiseLevel);
                settings.agcLevel = settings.getIntSetting("agc_orig",settings.agcLevel);
                settings.aecCalculated = settings.getIntSetting("doaeccalculated",settings.aecCalculated);
                settings.aecType = settings.getSetting("aec_orig");
                // aectype is read with the raw aec_orig value as its default and takes its place
                // when set.
                settings.aecType = settings.getSetting("aectype",settings.aecType,true);
                settings.hardwareMedia = settings.getIntSetting("hardwaremedia",settings.hardwareMedia);

                // An empty aec type leaves every aec field as it was before this call.
                if ( settings.aecType.length() > 0 ) {

                    // Wrapping the type in commas lets every token, first and last included, be
                    // matched as ",x," by whole token. For example, "auto,4" becomes ",auto,4,",
                    // which matches both auto and volume, while a token such as "10" never matches
                    // ",1,".
                    aecstatus = ","+settings.aecType+",";
                    // This logs aecMode as it stood before it is recomputed below.
                    phone.logEvent(5,"EVENT, selected aec is ("+PhoneEngine.levelName(settings.aecMode)+") "+aecstatus);

                    aecAuto = 0;
                    aecOff = 0;
                    aecFast = 0;
                    aecVolume = 0;
                    aecHardware = 0;
                    aecSoftware = 0;
                                  
                    if ( aecstatus.length() < 3 ) {
                         aecAuto = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",-1,") >= 0 ) ||
                         ( aecstatus.indexOf(",auto,") >= 0 ) ) { 
                         aecAuto = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",0,") >= 0 ) ||
                         ( aecstatus.indexOf(",none,") >= 0 ) ) { 
                         aecOff = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",1,") >= 0 ) ||
                         ( aecstatus.indexOf(",software,") >= 0 ) ) { 
                         aecSoftware = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",2,") >= 0 ) ||
                         ( aecstatus.indexOf(",hardware,") >= 0 ) ) { 
                         aecHardware = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",3,") >= 0 ) ||
                         ( aecstatus.indexOf(",fast,") >= 0 ) ) { 
                         aecFast = 1;
                    } // if
                    if ( ( aecstatus.indexOf(",4,") >= 0 ) ||
                         ( aecstatus.indexOf(",volume,") >= 0 ) ) { 
                         aecVolume = 1;
                    } // if

                    // A type with no recognised token falls back to auto.
                    if ( ( aecAuto != 1 ) && ( aecOff != 1 ) && ( aecSoftware != 1 ) && ( aecHardware != 1 ) &&
                         ( aecFast != 1 ) && ( aecVolume != 1 ) ) { 
                         aecAuto = 1;
                    } // if
                    
                    // Auto overrides every other token, so "auto,hardware" behaves exactly like
                    // "auto".
                    if ( aecAuto == 1 ) {
                         aecOff = 0;
                         aecSoftware = 0;
                         aecHardware = 0;
                         aecFast = 0;
                         aecVolume = 0;
                    } // if
                    
                    // Off is dropped when any other mode token is present, so "0,fast" is treated
                    // as fast alone.
                    if ( ( aecOff == 1 ) && ( ( aecAuto == 1 ) || ( aecSoftware == 1 ) || ( aecHardware == 1 ) || ( aecFast == 1 ) || ( aecVolume == 1 ) ) ) {
                         aecOff = 0;
                    } // if
                    
                    phone.logEvent(5,"EVENT, aeccfg aec dis 1");
                    // Both modes are reset before the token mapping. A type holding only hardware,
                    // fast or volume therefore leaves aecOrigMode at 0, and the chain below turns
                    // aecMode off. Those tokens only set the side flags.
                    settings.aecMode = 0;  
                    settings.aecOrigMode = 0;
                    
                    // Priority order is off, then software, then auto. Hardware, fast and volume
                    // do not set the mode here.
                    if ( aecOff == 1 ) {
                         settings.aecOrigMode = 0;
                         settings.aecMode = 0; 
                         phone.logEvent(5,"EVENT, aeccfg aec dis 2");                         
                    } else if ( aecSoftware == 1 ) {
                         settings.aecOrigMode = 2;
                         settings.aecMode = 2;                           
                    } else if ( aecAuto == 1 ) { 
                         settings.aecOrigMode = 1;
                         settings.aecMode = 1;
                    } // if
                    
                    // Off clears all three side flags. Fast and hardware exclusively set their
                    // flag to 2, and fast wins when both are given. Volume is set independently
                    // below.
                    if ( aecOff == 1 ) {
                         settings.aecFast = 0;
                         settings.aecNative = 0;
                         settings.aecVolume = 0;
                    } else if ( aecFast == 1 ) {
                         settings.aecFast = 2;
                    } else if ( aecHardware == 1 ) {
                         settings.aecNative = 2;
                    } // if

                    if ( aecVolume == 1 ) {
                         settings.aecVolume = 2;
                    } // if
                                         
                    // The first matching branch wins. Off (0) forces aecMode 0 and software (2)
                    // forces aecMode 1. Auto (1) decides from aecDelay, then aecCalculated, then
                    // measuredLevel. For example, with aecDelay 0 and aecCalculated 1 it stops at
                    // the next branch with aec off. With aecDelay -20 and aecCalculated 0 it falls
                    // through to the -18 test and turns aec on.
                    if ( settings.aecOrigMode <= 0 ) {
                        settings.aecMode = 0;
                        phone.logEvent(5,"EVENT, aeccfg aec dis 3");                        
                    } else if ( settings.aecOrigMode > 1 ) {
                        settings.aecMode = 1;                      
                    } else if ( ( settings.aecDelay >= 0 ) && ( settings.aecCalculated == 1 ) ) {
                        settings.aecMode = 0;    
                        phone.logEvent(5,"EVENT, aeccfg aec dis 4");                                                
                    } else if ( ( settings.aecDelay <= 0 ) && ( settings.aecCalculated == 2 ) ) {
                        settings.aecMode = 1;    
                    } else if ( settings.aecDelay <= -18 ) {
                        settings.aecMode = 1;   
					} else if ( settings.aecDelay >= 18 ) {
						settings.aecMode = 0;
                        phone.logEvent(5,"EVENT, aeccfg aec dis 5");                        
					} else if ( settings.aecCalculated == 1 ) {
						settings.aecMode = 0;
                        phone.logEvent(5,"EVENT, aeccfg aec dis 6");                        
					} else if ( settings.aecCalculated == 2 ) {
						settings.aecMode = 1;
					} else if ( settings.aecDelay <= -9 ) {
						settings.aecMode = 1;                           
					} else if ( settings.aecDelay >= 9 ) {
						settings.aecMode = 0;
                        phone.logEvent(5,"EVENT, aeccfg aec dis 7");                                                
					} else if ( ( settings.agcLevel > 1 ) || ( settings.denoiseLevel > 1 ) ) {
                        if ( settings.measuredLevel() > 850 ) {                
                            settings.aecMode = 1;
                        } else {
                            settings.aecMode = 0;
                            phone.logEvent(5,"EVENT, aeccfg aec dis 8");                                             
                        } // if                                    
                    } else {
                        if ( settings.measuredLevel() > 1150 ) {       
                            settings.aecMode = 1;
                        } else {
                            settings.aecMode = 0;
                            phone.logEvent(5,"EVENT, aeccfg aec dis 9");                                             
                        } // if                                    
                    } // if

                    // Values of 1 in aecFast and aecNative are not set in this method. Only auto
                    // mode resolves them here to 0 or 2 from the measured level.
                    if ( aecAuto == 1 ) {
                        if ( settings.aecFast == 1 ) {
                            // In practice the threshold is 1000 when aecMode is 1 and 750
                            // otherwise, because of the last clause. For example, a level of 900
                            // gives 0 with aecMode 1 and 2 with aecMode 0.
                            if ( ( ( settings.aecMode == 1 ) && ( settings.measuredLevel() < 1000 ) ) ||
                                 ( ( settings.aecMode > 1 ) && ( settings.measuredLevel() < 750 ) ) ||
                                 ( settings.measuredLevel() <= 750 ) ) {       
                                settings.aecFast = 0;
                            } else {
                                settings.aecFast = 2;
                            } // if                                    
                        } // if
                    
                        if ( settings.aecNative == 1 ) {
                            if ( settings.measuredLevel() > 550 ) {                
                                settings.aecNative = 2;
                            } else {
                                settings.aecNative = 0;
                            } // if
                        } // if
                    } // if
                } // if                

                /* denoise */
                if ( settings.getSetting("denoise_orig","",true).length() > 0 ) {				
				    // Denoise is recomputed only when denoise_orig is present. It must run after
				    // the aec step because level 1 depends on aecMode. Levels 2 and above are
				    // explicit, and denoiseMode2 follows them unless hardwareMedia is 1. Level 0
				    // or below clears both modes.
				    if ( settings.denoiseLevel <= 0 ) {
                        settings.denoiseMode = 0;
                        settings.denoiseMode2 = 0;  
					} else if ( settings.denoiseLevel > 2 ) {
                        settings.denoiseMode = 2;
                        if ( settings.hardwareMedia != 1 ) {
                           settings.denoiseMode2 = 2;
					    } // if
					} else if ( settings.denoiseLevel > 1 ) {
                        settings.denoiseMode = 1;
					    if ( settings.hardwareMedia != 1 ) {
                           settings.denoiseMode2 = 1;
					    } // if
					} else if ( ( settings.aecMode > 0 ) ||
                                ( settings.agcLevel > 1 ) ||
                                ( settings.agcLevel > 1 ) ) {
                        // With aec on, the thresholds are 1450 and 1250. Without it they are 1600
                        // and 1350. For example, a level of 1300 gives 1 with aec on and 0 with
                        // aec off.
                        if ( settings.measuredLevel() > 1450 ) {                
                            settings.denoiseMode = 2;
					    } else if ( settings.measuredLevel() > 1250 ) {
						    settings.denoiseMode = 1;
                        } else {
                           settings.denoiseMode = 0;
                        } // if
					} else {
					   if ( settings.measuredLevel() > 1600 ) {       
						 settings.denoiseMode = 2;
					   } else {
						 if ( settings.measuredLevel() > 1350 ) {       
						    settings.denoiseMode = 1;
					    } else {
						    settings.denoiseMode = 0;
					    } // if
					   } // if
					} // if
			   } // if                

				/* agc */
                if ( settings.getSetting("agc_orig","",true).length() > 0 ) {				               
				   // Agc is recomputed only when agc_orig is present. It runs after aec and
				   // denoise because level 1 reads aecMode. Levels 2 and above map directly to
				   // modes 1 and 2.
				   if ( settings.agcLevel <= 0 ) {
                      settings.agcMode = 0;
					} else if ( settings.agcLevel > 2 ) {
                      settings.agcMode = 2;
                    } else if ( settings.agcLevel > 1 ) {
                      settings.agcMode = 1;
                    } else if ( settings.aecMode > 0 ) {   
                      if ( ( settings.denoiseMode > 1 ) && ( settings.measuredLevel() > 1400  ) ) {       
                        	  settings.agcMode = 2;
    					} // if
                      // With aec on, level 1 gives 2 above 1550, 1 above 1100, and 0 otherwise.
                      if ( settings.measuredLevel() > 1550 ) {       
                             settings.agcMode = 2;
					    } else {
						   if ( settings.measuredLevel() > 1100 ) {       
							    settings.agcMode = 1;
						   } else {
					    	    settings.agcMode = 0;
						   } // if
					    } // if
					} else {
					   // With aec off, the middle threshold rises to 1300. For example, a level of
					   // 1200 gives agc 0 here but 1 with aec on.
					   if ( settings.measuredLevel() > 1550 ) {       
						  settings.agcMode = 2;
					   } else {
						  if ( settings.measuredLevel() > 1300 ) {       
						     settings.agcMode = 1;
					      } else {
						      settings.agcMode = 0;
					      } // if
					    } // if
					} // if
				} // if       

                phone.logEvent(5,"EVENT, autovalues aec: "+
                           PhoneEngine.levelName(settings.aecMode)+
                           ", aecfast: "+
                           PhoneEngine.levelName(settings.aecFast)+
                           ", aecvol: "+
                           PhoneEngine.levelName(settings.aecVolume)+
                           ", aecnative: "+
                           PhoneEngine.levelName(settings.aecNative)+
                           ", aecorig: "+
                           PhoneEngine.levelName(settings.aecOrigMode)+
                           ", agc: "+
                           PhoneEngine.levelName(settings.agcMode)+
                           ", denoise: "+
                           PhoneEngine.levelName(settings.denoiseMode)+
                           ", plc: "+
                           PhoneEngine.boolText(settings.plcEnabled));
		} catch (Throwable t) {
        } // try

        try {
		/* limit the secondary codecs to priority 1 */
		
			if ( ( ( settings.echoMode > 0 ) || ( ( settings.echoMode < 0 ) && ( PhoneEngine.autoEnable == true ) ) ) &&
				( ( ( settings.pcmuLevel > 1 ) || ( settings.pcmaLevel > 1 ) || settings.g722Level > 1 || 
				settings.g729Level > 1 || settings.ilbcLevel > 1 || settings.gsmLevel > 1 ||  
				settings.speexLevel > 1 ) ) &&
				( settings.isActive() == true ) ) {
				if ( ( settings.activeCalls > 0 ) ) {
					if ( settings.speexWbLevel > 1 ) {
						settings.speexWbLevel = 1;
					} // if
					if ( settings.speexUwbLevel > 1 ) {
						settings.speexUwbLevel = 1;
					} // if
					if ( settings.savedSpeexWbLevel > 1 ) {
						settings.savedSpeexWbLevel = 1;
					} // if
					if ( settings.savedSpeexUwbLevel > 1 ) {
						settings.savedSpeexUwbLevel = 1;
					} // if
					if ( settings.telephoneLevel > 1 ) {
						settings.telephoneLevel = 1;
					} // if
					if ( settings.dtmfLevel > 1 ) {
						settings.dtmfLevel = 1;
					} // if
					if ( settings.cngLevel > 1 ) {
						settings.cngLevel = 1;
					} // if
					if ( settings.savedTelephoneLevel > 1 ) {
						settings.savedTelephoneLevel = 1;
					} // if
					if ( settings.savedDtmfLevel > 1 ) {
						settings.savedDtmfLevel = 1;
					} // if
					if ( settings.savedCngLevel > 1 ) {
						settings.savedCngLevel = 1;
					} // if
					if ( settings.amrLevel > 1 ) {
						settings.amrLevel = 1;
					} // if
					if ( settings.amrWbLevel > 1 ) {
						settings.amrWbLevel = 1;
					} // if
				} // if
			} // if
			
			// When the engine is not ready, every audio processing mode set above is turned off,
			// including aecAutoMode.
			if ( settings.isReady() == false ) {
                phone.logEvent(5,"EVENT, aeccfg aec dis 10");                
				settings.aecMode = 0;
				settings.denoiseMode = 0;
                settings.aecAutoMode = 0;
				settings.agcMode = 0;
			} // if

			// When the phone domain does not contain the SIP domain, codecs are cut by
			// qualityScore. Below 30 g729 is cut. Below 40 speex wideband, ultra-wideband, pcmu
			// and conference are cut. At 20 or below ilbc, speex and video are cut. Telephone
			// events, dtmf, cng and gsm are cut only when pcCount is below 2.
			if ( phone.domainName.indexOf(settings.sipDomain) < 0 ) {
				if ( PhoneEngine.qualityScore < 30 ) {
					settings.g729Level = 0;	
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					settings.speexWbLevel = 0;
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					settings.speexUwbLevel = 0;
				} // if
				if ( PhoneEngine.qualityScore <= 20 ) {
					settings.ilbcLevel = 0;
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					if ( PhoneEngine.pcCount < 2 ) {
						settings.telephoneLevel = 0;
					} // if
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					if ( PhoneEngine.pcCount < 2 ) {
						settings.dtmfLevel = 0;
					} // if
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					if ( PhoneEngine.pcCount < 2 ) {
						settings.cngLevel = 0;
					} // if
				} // if
				if ( PhoneEngine.qualityScore <= 20 ) {
					if ( PhoneEngine.pcCount < 2 ) {
						settings.gsmLevel = 0;
					} // if
				} // if
				// This refresh runs before the speex, pcmu and video cuts that follow it.
				settings.refreshAudio();
				if ( PhoneEngine.qualityScore <= 20 ) {
					settings.speexLevel = 0;
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					settings.conferenceEnabled = false;
				} // if
				if ( PhoneEngine.qualityScore < 40 ) {
					settings.pcmuLevel = 0;
				} // if
				// pcmu is already 0 below 40, so this test can only apply for scores from 40 to
				// 49.
				if ( ( PhoneEngine.qualityScore < 50 ) && 
					( settings.pcmuLevel > 0 ) ) {
					if ( ( PhoneEngine.platformCode != 3 ) &&
						( PhoneEngine.platformVariant != 4 ) &&
						( PhoneEngine.productName.equalsIgnoreCase("mizudroid") != true ) &&
						( PhoneEngine.productName.equalsIgnoreCase("mizuphone") != true ) &&
						( settings.isLocalMode() != true ) ) {
						settings.pcmuLevel = 0;
					} // if
				} // if
				if ( PhoneEngine.qualityScore <= 20 ) {
					settings.videoCodecLevel = 0;
				} // if
				if ( ( PhoneEngine.outputLevel <= 0 ) ) {
					settings.videoEnabled = false;
				} // if
			} // if
			// The saved levels are taken after the quality cuts but before the unavailable-codec
			// cuts below. Only the codecs listed here get saved copies.
			settings.savedIlbcLevel = settings.ilbcLevel;
			settings.savedSpeexWbLevel = settings.speexWbLevel;
			settings.savedSpeexUwbLevel = settings.speexUwbLevel;
			settings.savedGsmLevel = settings.gsmLevel;
			settings.savedTelephoneLevel = settings.telephoneLevel;
			settings.savedDtmfLevel = settings.dtmfLevel;
			settings.savedCngLevel = settings.cngLevel;

			// Codecs whose id equals unavailableCode are disabled whatever their configured level.
			// A missing amr id disables both amr and amr wideband.
			if ( settings.g729Id == PhoneEngine.unavailableCode ) {
				phone.logEvent(3,"WARNING,disabling codec g729 because cannot load");
				settings.g729Level = 0;
			} // if	
			if ( settings.speexId == PhoneEngine.unavailableCode ) {
				settings.speexLevel = 0;
			} // if	
			if ( settings.amrId == PhoneEngine.unavailableCode ) {
				settings.amrLevel = 0;
				settings.amrWbLevel = 0;
			} // if	

			/* no codec left at full priority: fall back to g722, with pcma enabled */
			if ( ( settings.pcmuLevel < 2 ) && ( settings.pcmaLevel < 2 ) && ( settings.g722Level < 2 ) &&
				( settings.g729Level < 2 ) && ( settings.ilbcLevel < 2 ) && ( settings.speexLevel < 2 ) &&
				( settings.speexWbLevel < 2 ) && ( settings.speexUwbLevel < 2 ) && ( settings.gsmLevel < 2 ) &&
				( settings.telephoneLevel < 2 ) && ( settings.dtmfLevel < 2 ) && ( settings.cngLevel < 2 ) &&
				( settings.amrLevel < 2 ) && ( settings.amrWbLevel < 2 ) ) {
				// This ensures at least one codec at level 2. For example, when every codec is at
				// 1, g722 becomes 2 and pcma stays at 1. When pcma is 0 it is raised to 1.
				settings.g722Level = 2;
				if ( settings.pcmaLevel <= 0 ) {
					settings.pcmaLevel = 1;
				} // if
			} // if

		} catch (Throwable t) {
			// A failure anywhere in the codec limiting is logged. The later codec steps in this
			// block are then skipped.
			settings.log(3,"init 0002",t);  
		} // try
        // This runs outside the try blocks, so an exception from loadSettings reaches the caller.
        if ( settings.reloadRequested ) {
            phone.loadSettings();
        } // if
		// Every look and feel and color step has its own try, so one bad value does not skip the
		// others.
		if ( PhoneEngine.swingEnabled == true ) {
			try { 
				// Names are matched case-insensitively. An unknown name leaves the current look
				// and feel. "platform" and "system" both select the system look and feel.
				ss = settings.getSetting("lookandfeel","",true).trim();
				if ( ss.length() > 0 ) {
					if ( ss.equalsIgnoreCase("motif") ) {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					} else if ( ss.equalsIgnoreCase("nimbus") ) {
						// Nimbus is looked up among the installed look and feels. If it is not
						// installed, nothing changes.
						for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) { 
							if ("Nimbus".equals(info.getName())) { 
								UIManager.setLookAndFeel(info.getClassName()); 
								break; 
							} 
						} // for
					} else if ( ss.equalsIgnoreCase("metal") ) {
						UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					} else if ( ss.equalsIgnoreCase("windows") ) {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} else if ( ss.equalsIgnoreCase("mac") ) {
						UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
					} else if ( ss.equalsIgnoreCase("platform") ) {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} else if ( ss.equalsIgnoreCase("system") ) {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} // if
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_background","",true);
                phone.greeting = ss;
				// A black background switches the status text to white.
				if ( ( ss != null ) && ( ss.toLowerCase(PhoneEngine.locale).equalsIgnoreCase("black") == true ) ) {
                     phone.statusColor = Color.white;
                     phone.statusLabel2.setForeground(phone.statusColor);
                } // if
				if ( ss.length() > 0 ) {
					// The current color is passed to parseColor as the fallback.
					phone.setBackground(settings.parseColor(ss, phone.getBackground())); 
				} // if
			} catch (Throwable t) {
			} // try
			try { 	
				ss = settings.getSetting("color_foreground","",true);
				if ( ss.length() > 0 ) {
					phone.setForeground(settings.parseColor(ss, phone.getForeground())); 
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_label_background","",true);
                phone.subject = ss;
				if ( ss.length() > 0 ) {
                    phone.timeLabel.setBackground(settings.parseColor(ss, phone.timeLabel.getBackground()));
                    phone.statusLabel.setBackground(settings.parseColor(ss, phone.statusLabel.getBackground()));
                    phone.destinationLabel.setBackground(settings.parseColor(ss, phone.destinationLabel.getBackground()));
                    phone.callerLabel.setBackground(settings.parseColor(ss, phone.callerLabel.getBackground()));
                    phone.statusLabel2.setBackground(settings.parseColor(ss, phone.statusLabel2.getBackground()));
                    phone.copyrightLabel.setBackground(settings.parseColor(ss, phone.copyrightLabel.getBackground()));
					phone.codecLabel.setBackground(settings.parseColor(ss, phone.codecLabel.getBackground()));
                    phone.gainLabel.setBackground(settings.parseColor(ss, phone.gainLabel.getBackground()));
                    phone.copyrightLabel.setBackground(settings.parseColor(ss, phone.copyrightLabel.getBackground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_label_foreground","",true);
                phone.body = ss;
				if ( ss.length() > 0 ) {
                    phone.timeLabel.setForeground(settings.parseColor(ss, phone.timeLabel.getForeground()));
                    phone.statusLabel.setForeground(settings.parseColor(ss, phone.statusLabel.getForeground()));
                    phone.destinationLabel.setForeground(settings.parseColor(ss, phone.destinationLabel.getForeground()));
                    phone.callerLabel.setForeground(settings.parseColor(ss, phone.callerLabel.getForeground()));
                    phone.statusLabel2.setForeground(settings.parseColor(ss, phone.statusLabel2.getForeground()));
                    phone.copyrightLabel.setForeground(settings.parseColor(ss, phone.copyrightLabel.getForeground()));
                    phone.codecLabel.setForeground(settings.parseColor(ss, phone.codecLabel.getForeground()));
                    phone.gainLabel.setForeground(settings.parseColor(ss, phone.gainLabel.getForeground()));
                    phone.copyrightLabel.setForeground(settings.parseColor(ss, phone.copyrightLabel.getForeground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_edit_background","",true);
                phone.recipient = ss;
				if ( ss.length() > 0 ) {
					phone.userField.setBackground(settings.parseColor(ss, phone.userField.getBackground()));
					phone.serverCombo.setBackground(settings.parseColor(ss, phone.serverCombo.getBackground()));
                    phone.passwordField.setBackground(settings.parseColor(ss, phone.passwordField.getBackground()));
					phone.comboBox.setBackground(settings.parseColor(ss, phone.comboBox.getBackground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_edit_foreground","",true);
                phone.iconPath = ss;
				if ( ss.length() > 0 ) {
					phone.userField.setForeground(settings.parseColor(ss, phone.userField.getForeground()));
					phone.serverCombo.setForeground(settings.parseColor(ss, phone.serverCombo.getForeground()));
                    phone.passwordField.setForeground(settings.parseColor(ss, phone.passwordField.getForeground()));
					phone.comboBox.setForeground(settings.parseColor(ss, phone.comboBox.getForeground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_buton_background","",true);
                phone.mediaUrl = ss;
				if ( ss.length() > 0 ) {
                    phone.secondaryButton.setBackground(settings.parseColor(ss, phone.secondaryButton.getBackground()));
                    phone.callButton4.setBackground(settings.parseColor(ss, phone.callButton4.getBackground()));
                    phone.editButton.setBackground(settings.parseColor(ss, phone.editButton.getBackground()));
                    phone.audioButton.setBackground(settings.parseColor(ss, phone.audioButton.getBackground()));
                    phone.callButton.setBackground(settings.parseColor(ss, phone.callButton.getBackground()));
                    phone.line1Button.setBackground(settings.parseColor(ss, phone.line1Button.getBackground()));
                    phone.line2Button.setBackground(settings.parseColor(ss, phone.line2Button.getBackground()));
                    phone.line3Button.setBackground(settings.parseColor(ss, phone.line3Button.getBackground()));
                    phone.line4Button.setBackground(settings.parseColor(ss, phone.line4Button.getBackground()));
                    phone.applyButton.setBackground(settings.parseColor(ss, phone.applyButton.getBackground()));
                    phone.callButton2.setBackground(settings.parseColor(ss, phone.callButton2.getBackground()));
                    phone.muteButton.setBackground(settings.parseColor(ss, phone.muteButton.getBackground()));                    
                    phone.actionButton.setBackground(settings.parseColor(ss, phone.actionButton.getBackground()));
                    phone.answerButton3.setBackground(settings.parseColor(ss, phone.answerButton3.getBackground()));                                        
                    phone.redialButton.setBackground(settings.parseColor(ss, phone.redialButton.getBackground()));                                                            
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_buton_foreground","",true);
                phone.displayName = ss;
				if ( ss.length() > 0 ) {
                    phone.secondaryButton.setForeground(settings.parseColor(ss, phone.secondaryButton.getForeground()));
                    phone.callButton4.setForeground(settings.parseColor(ss, phone.callButton4.getForeground()));
                    phone.editButton.setForeground(settings.parseColor(ss, phone.editButton.getForeground()));
                    phone.audioButton.setForeground(settings.parseColor(ss, phone.audioButton.getForeground()));
                    phone.callButton.setForeground(settings.parseColor(ss, phone.callButton.getForeground()));
                    phone.line1Button.setForeground(settings.parseColor(ss, phone.line1Button.getForeground()));
                    phone.line2Button.setForeground(settings.parseColor(ss, phone.line2Button.getForeground()));
                    phone.line3Button.setForeground(settings.parseColor(ss, phone.line3Button.getForeground()));
                    phone.line4Button.setForeground(settings.parseColor(ss, phone.line4Button.getForeground()));
                    phone.applyButton.setForeground(settings.parseColor(ss, phone.applyButton.getForeground()));
                    phone.callButton2.setForeground(settings.parseColor(ss, phone.callButton2.getForeground()));
                    phone.muteButton.setForeground(settings.parseColor(ss, phone.muteButton.getForeground()));                    
                    phone.actionButton.setForeground(settings.parseColor(ss, phone.actionButton.getForeground()));
                    phone.answerButton3.setForeground(settings.parseColor(ss, phone.answerButton3.getForeground()));                                        
                    phone.redialButton.setForeground(settings.parseColor(ss, phone.redialButton.getForeground()));                                                            
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_buton_dial_background","",true);
				if ( ss.length() > 0 ) {
                    phone.dialButton.setBackground(settings.parseColor(ss, phone.dialButton.getBackground()));
                    phone.answerButton2.setBackground(settings.parseColor(ss, phone.answerButton2.getBackground()));
                    phone.dtmfButton.setBackground(settings.parseColor(ss, phone.dtmfButton.getBackground()));
                    phone.dialButton2.setBackground(settings.parseColor(ss, phone.dialButton2.getBackground()));
                    phone.conferenceButton2.setBackground(settings.parseColor(ss, phone.conferenceButton2.getBackground()));
                    phone.holdButton2.setBackground(settings.parseColor(ss, phone.holdButton2.getBackground()));                    
                    phone.cancelButton.setBackground(settings.parseColor(ss, phone.cancelButton.getBackground()));
                    phone.browseButton2.setBackground(settings.parseColor(ss, phone.browseButton2.getBackground()));                                        
                    phone.aboutButton.setBackground(settings.parseColor(ss, phone.aboutButton.getBackground()));
                    phone.disconnectButton.setBackground(settings.parseColor(ss, phone.disconnectButton.getBackground()));
                    phone.conferenceButton3.setBackground(settings.parseColor(ss, phone.conferenceButton3.getBackground()));                                        
                    phone.callButton3.setBackground(settings.parseColor(ss, phone.callButton3.getBackground()));
                    phone.dialButton.setBackground(settings.parseColor(ss, phone.dialButton.getBackground()));
                    phone.dialButton.setBackground(settings.parseColor(ss, phone.dialButton.getBackground()));
                    phone.dialButton.setBackground(settings.parseColor(ss, phone.dialButton.getBackground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_buton_dial_foreground","",true);
				if ( ss.length() > 0 ) {
                    phone.dialButton.setForeground(settings.parseColor(ss, phone.dialButton.getForeground()));
                    phone.answerButton2.setForeground(settings.parseColor(ss, phone.answerButton2.getForeground()));
                    phone.dtmfButton.setForeground(settings.parseColor(ss, phone.dtmfButton.getForeground()));
                    phone.dialButton2.setForeground(settings.parseColor(ss, phone.dialButton2.getForeground()));
                    phone.conferenceButton2.setForeground(settings.parseColor(ss, phone.conferenceButton2.getForeground()));
                    phone.holdButton2.setForeground(settings.parseColor(ss, phone.holdButton2.getForeground()));                    
                    phone.cancelButton.setForeground(settings.parseColor(ss, phone.cancelButton.getForeground()));
                    phone.browseButton2.setForeground(settings.parseColor(ss, phone.browseButton2.getForeground()));                                        
                    phone.aboutButton.setForeground(settings.parseColor(ss, phone.aboutButton.getForeground()));
                    phone.disconnectButton.setForeground(settings.parseColor(ss, phone.disconnectButton.getForeground()));
                    phone.conferenceButton3.setForeground(settings.parseColor(ss, phone.conferenceButton3.getForeground()));                                        
                    phone.callButton3.setForeground(settings.parseColor(ss, phone.callButton3.getForeground()));
                    phone.dialButton.setForeground(settings.parseColor(ss, phone.dialButton.getForeground()));
                    phone.dialButton.setForeground(settings.parseColor(ss, phone.dialButton.getForeground()));
                    phone.dialButton.setForeground(settings.parseColor(ss, phone.dialButton.getForeground()));
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_other_background","",true);
				if ( ss.length() > 0 ) {
                    phone.autoAnswerBox.setBackground(settings.parseColor(ss, phone.autoAnswerBox.getBackground()));
                    phone.micSlider.setBackground(settings.parseColor(ss, phone.micSlider.getBackground()));
                    phone.speakerSlider.setBackground(settings.parseColor(ss, phone.speakerSlider.getBackground()));                  
                    phone.altSpeakerSlider.setBackground(settings.parseColor(ss, phone.altSpeakerSlider.getBackground()));
                    phone.altMicSlider.setBackground(settings.parseColor(ss, phone.altMicSlider.getBackground()));                    
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				ss = settings.getSetting("color_other_foreground","",true);
                phone.address = ss;
				if ( ss.length() > 0 ) {
                    phone.autoAnswerBox.setForeground(settings.parseColor(ss, phone.autoAnswerBox.getForeground()));
                    phone.micSlider.setForeground(settings.parseColor(ss, phone.micSlider.getForeground()));
                    phone.speakerSlider.setForeground(settings.parseColor(ss, phone.speakerSlider.getForeground()));                  
                    phone.altSpeakerSlider.setForeground(settings.parseColor(ss, phone.altSpeakerSlider.getForeground()));
                    phone.altMicSlider.setForeground(settings.parseColor(ss, phone.altMicSlider.getForeground()));                    
				} // if
			} catch (Throwable t) {
			} // try
			try { 
				// This shares a try with the status color, so a failure here also skips the status
				// color.
				if ( PhoneEngine.isAdvancedMode() == true ) {
					phone.audioButton.setText("Settings");
					phone.audioButton.setToolTipText("Select audio and video device");
				} // if

				ss = settings.getSetting("color_status","",true);
				// Yellow is passed as the fallback and compared by reference. Only a color other
				// than that fallback object is applied to the status and account labels.
				Color sc = settings.parseColor(ss, Color.yellow);
				if ( sc != Color.yellow ) {
					phone.autoAnswer = false;
					phone.statusLabel2.setForeground(sc);
					phone.accountLabel.setForeground(sc);
				} // if
			} catch (Throwable t) {
            } // try
        } // if
    } // applySettings3

    // ---- from SettingsLoader.7.java
    /*
 * Applies startup parameters and builds the initial layout of quarivia_2 from PhoneEngine
 * settings. Most groups sit in their own try block, so a failure in one does not stop the later
 * groups.
 */


    /**
     * The order matters: the password and number are settled first, then visibility, then presets
     * that override both, and the polling timer last.
     */
    private void initialize() {
// Apply startup parameters, step by step
            try {
// WPhoneAppURL parameter
                PhoneEngine.wphoneAppURL =
                        settings.getSetting("wphoneappurl",
                                PhoneEngine.wphoneAppURL, true);
// Realm
                settings.realm = settings.getSetting("realm",
                        settings.realm, true);
// Privacy
                settings.privacy = settings.getSetting("privacy",
                        settings.privacy, true);
// P-Referred-Identity
                settings.pReferredIdentity = settings.getSetting("p_referred_identity",
                        settings.pReferredIdentity, true);
// P-Asserted-Identity
                settings.pAssertedIdentity = settings.getSetting("p_asserted_identity",
                        settings.pAssertedIdentity, true);
// Remote Party Id
                settings.remotePartyId = settings.getSetting("remote_party_id",
                        settings.remotePartyId, true);


// MD5 hash, the MD5AUTH placeholder means none
                settings.md5 = settings.getSetting("md5");
                // The check ignores case, so "md5auth" also counts as no hash.
                if (settings.md5.equalsIgnoreCase("MD5AUTH")) settings.md5 = "";
// Read the webphonetojs parameter
                settings.getSetting("webphonetojs",
                        "webphonetojs", true);

// If we have a predefined MD5 hash - go around the password
                if (settings.md5.length() > 0) {
                    // A preset MD5 hash replaces the password, so the password parameters are not
                    // read at all.
                    phone.setPassword("");
                } else
// Password
                {
                    // Each read uses the previous value as its default, so "f83bgg63sp" overrides
                    // "password" when present. For example, password=abc alone yields "abc".
                    String reString = settings.getSetting("password",
                            settings.passwordDefault, true);
                    reString = settings.getSetting("f83bgg63sp",
                            reString, true).trim();

// The placeholder username and password mean no password
                    if (reString != null && reString.equals("PASSWORD")) {
                        // The literal "PASSWORD" is cleared only when the username is also the
                        // "USERNAME" placeholder. With a real username it is kept as the password.
                        String tempString = settings.getSetting("username");

                        if (tempString.equals("USERNAME"))
                            reString = "";
                    }

// Trim and apply the configured password transform
                    if (reString != null) reString = reString.trim();
                    // The transform runs before the stored-password fallback, so a stored password
                    // is applied as is, untransformed.
                    if (settings.hashMode > 0) {
                        reString = settings.transformPassword(reString);
                    }

// Fall back to the phone's stored password
                    if (reString == null || reString.length() <= 0) {
                        reString = phone.getStoredPassword();
                    }
                    phone.setPassword(reString);
                }

            } catch(Throwable t) { }

// Call mode 1 becomes 2 with lines, otherwise 3
            try {
                // Mode 1 is always turned into 2 or 3 here, before the volume block below reads
                // callMode. That block handles only 0, 3 and everything else, so with no lines,
                // mode 1 ends up as 3 and gets the alternate sliders.
                if (settings.callMode == 1) {
                    if (settings.hasLine) settings.callMode = 2;
                    else settings.callMode = 3;
                }


// Start from the phone's current number
                String stemp = phone.getNumber();

// If we have a start number, use it
                if (settings.startNumber.length() > 0) stemp = settings.startNumber;

// The 'callto' parameter
                String ttemp = settings.getSetting("callto",
                        stemp, true);

// The 'destination' parameter
                ttemp = settings.getSetting("destination",
                        ttemp, true);

// The 'to' parameter
                ttemp = settings.getSetting("to",
                        ttemp, true);

                // Each destination parameter defaults to the one before it, so the last one
                // present wins. If none is given, startNumber is kept, or else the phone's current
                // number.
                ttemp = settings.getSetting("nwn7a3plgt",
                        ttemp, true);
                // Any non-empty destination marks credentials as required, including a number that
                // came only from startNumber or the phone.
                if (ttemp.length() > 0) phone.credentialsRequired = true;

// Show it in the UI now
                phone.setNumber(ttemp, true);
            } catch (Throwable t) { }

// Apply settings for buttons and links
            try {
// Disable the call control buttons if requested
                if (settings.hideCallControls) {
                    phone.callButton2.setEnabled(false);
                    phone.callButton4.setEnabled(false);
                    phone.applyButton.setEnabled(false);
                }


                // Compact mode also clears the auto-answer box, and the full layout sets it.
                // Either way its earlier state is discarded.
                if (phone.compactMode) {
                    phone.secondaryButton.setVisible(true);
                    phone.callButton4.setVisible(true);

                    phone.callerLabel.setVisible(false);
                    phone.serverCombo.setVisible(false);
                    phone.timeLabel.setVisible(false);
                    phone.passwordField.setVisible(false);

                    phone.autoAnswerBox.setSelected(false);
                    phone.statusLabel.setVisible(false);
                    phone.userField.setVisible(false);
                    phone.timeLabel.setVisible(false);
                    phone.passwordField.setVisible(false);
                    phone.displayNameLabel.setVisible(false);
                    phone.domainLabel.setVisible(false);
                    phone.inputField.setVisible(false);
                    phone.displayNameField.setVisible(false);
                } else {
                    phone.secondaryButton.setVisible(false);
                    phone.callButton4.setVisible(false);

                    phone.callerLabel.setVisible(true);
                    phone.serverCombo.setVisible(true);
                    phone.timeLabel.setVisible(true);
                    phone.passwordField.setVisible(true);

                    phone.autoAnswerBox.setSelected(true);

                    phone.statusLabel.setVisible(true);
                    phone.userField.setVisible(true);

                    phone.timeLabel.setVisible(true);
                    phone.passwordField.setVisible(true);
                }

// Show only as many line buttons as there are lines
                if (!settings.hasLine) {
                    phone.line1Button.setVisible(false);
                    phone.line2Button.setVisible(false);
                    phone.line3Button.setVisible(false);
                    phone.line4Button.setVisible(false);
                }
                else {
                    // The visible buttons follow maxLines: 0 or less hides all four, 2 shows
                    // line1 and line2, and 4 or more shows all four.
                    if (settings.maxLines <= 0) {
                        phone.line1Button.setVisible(false);
                        phone.line2Button.setVisible(false);
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    }
                    else if (settings.maxLines < 2) {
                        phone.line2Button.setVisible(false);
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    } else
                    if (settings.maxLines < 3) {
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    } else
                    if (settings.maxLines < 4) {
                        phone.line4Button.setVisible(false);
                    }
                }
            } catch (Throwable t) { }


// Layout mode 1 hides the caller label and the server box
            if (PhoneEngine.layoutMode == 1) {
                try {
                        phone.callerLabel.setVisible(false);
                        phone.serverCombo.setVisible(false);
                } catch (Throwable t) { }
            }


// Hide the account controls if requested
            if (settings.hideMiscButtons) {
                try {
                    phone.userField.setVisible(false);
                    phone.passwordField.setVisible(false);
                    phone.serverCombo.setVisible(false);
                    phone.autoAnswerBox.setVisible(false);
                    phone.statusLabel.setVisible(false);
                    phone.timeLabel.setVisible(false);
                } catch (Throwable t) { }
            }


// Set up which call control buttons we have
            try {
                if (settings.hasCall <= 0) phone.callButton.setVisible(false);
                if (!settings.showActionButton) phone.actionButton.setVisible(false);
                if (! settings.hasMute) phone.muteButton.setVisible(false);
                if (! settings.hasRedial) phone.redialButton.setVisible(false);
                if ( ! settings.hasAudio) phone.audioButton.setVisible(false);
                if (settings.answerMode == 0) phone.answerButton3.setVisible(false);
            } catch (Throwable t) { }

            // Mode 0 hides both slider sets and both icon buttons. Mode 3 hides the main sliders
            // and labels. Any other mode hides the alternate sliders and icon buttons.
            try {
// Volume controls depend on the call mode
                if (settings.callMode == 0) {
                    phone.micSlider.setVisible(false);
                    phone.speakerSlider.setVisible(false);
                    phone.codecLabel.setVisible(false);
                    phone.gainLabel.setVisible(false);

                    phone.altSpeakerSlider.setVisible(false);
                    phone.altMicSlider.setVisible(false);
                    phone.hiddenButton1.setVisible(false);
                    phone.nextButton.setVisible(false);

                } else if (settings.callMode == 3) {
                    phone.micSlider.setVisible(false);
                    phone.speakerSlider.setVisible(false);
                    phone.codecLabel.setVisible(false);
                    phone.gainLabel.setVisible(false);


                    // The icon buttons keep their prior visibility when volumeLevel is below 2 or
                    // icons are off. Only a load failure hides them here.
                    if (settings.volumeLevel >= 2 && PhoneEngine.iconsEnabled) {
// Set up the speaker and microphone icons
                        URL tempURL = null;
                        try {
                            ClassLoader clo = this.phone.getClass().
                                    getClassLoader();

                            // If a resource is missing, getResource returns null and new
                            // ImageIcon(null URL) throws. The catch then hides both icon buttons
                            // instead of leaving them blank.
                            tempURL = clo.getResource("quarivia/speaker.jpg");

                            URL tempURL2 = clo.getResource("quarivia/micro.jpg");

                            ImageIcon imageIcon = new ImageIcon(tempURL);
                            phone.hiddenButton1.
                                    setIcon(imageIcon);

                            ImageIcon imageIcon2 = new ImageIcon(tempURL2);
                            phone.nextButton.
                                    setIcon(imageIcon2);

                        } catch (Throwable t) {
                            settings.logError(4, "phone.icons", t);
                            phone.hiddenButton1.setVisible(false);

                            phone.nextButton.setVisible(false);
                        }
                    }


                } else
                {
                    phone.altSpeakerSlider.setVisible(false);
                    phone.altMicSlider.setVisible(false);
                    phone.hiddenButton1.setVisible(false);

                    phone.nextButton.setVisible(false);
                }


                if (PhoneEngine.regState != -1 && PhoneEngine.regState < 4) {
                    phone.callButton4.setVisible(false);

                    phone.applyButton.setVisible(false);

// Change the button text in case of SMS
                } else if (PhoneEngine.regState == 4 ||
                        PhoneEngine.regState == 5) {
                    phone.applyButton.setText("SMS");
                }


// If secondary level is not enabled - hide these buttons
                if (settings.secondaryLevel < 2) { phone.secondaryButton.setVisible(false);
                    phone.callButton2.setVisible(false);

                }


// Set up the logo image if required
                if (settings.hasLogo && PhoneEngine.iconsEnabled) {
                    URL tempURL = null;
                    try {
                        ClassLoader clo = this.phone.getClass().
                                getClassLoader();
                        tempURL = clo.getResource("quarivia/logo.jpg");
                        ImageIcon imageIcon = new ImageIcon(tempURL);
                        phone.browseButton.
                                setIcon(imageIcon);

                        phone.browseButton.
                                setVisible(true);
                    } catch (Throwable t) {
                        settings.logError(4, "phone.logo", t);
                        phone.browseButton.
                                setVisible(false);

                    }

                } else {
                    phone.browseButton.
                            setVisible(false);
                }

            } catch (Throwable t) { }

// Pass the slider values through the volume adjustment
            try {
                // Each value is written back through adjustVolume. A failure stops the remaining
                // sliders and is logged at level 2.
                phone.micSlider.setValue(PhoneEngine.adjustVolume(phone.micSlider.getValue()));
                phone.speakerSlider.setValue(PhoneEngine.adjustVolume(phone.speakerSlider.getValue()));
                phone.altSpeakerSlider.setValue(PhoneEngine.adjustVolume(phone.altSpeakerSlider.getValue()));
                phone.altMicSlider.setValue(PhoneEngine.adjustVolume(phone.altMicSlider.getValue()));
            } catch (Throwable t) {
                settings.logError(2, "phone.setvol", t);
            }


// If the log is disabled, hide the log area and its buttons
            if (settings.hasHold == false) {
                phone.logArea.setVisible(false);

                phone.conferenceButton.setVisible(false);
                phone.holdButton.setVisible(false);
                phone.hangupButton2.setVisible(false);
                phone.logArea.setVisible(false);
                phone.logScroll.setVisible(false);

            }


// Apply preset target, user name, password and numbers
            try {
                // In compact mode an existing target is kept. Otherwise the preset target replaces
                // it and the server box is locked.
                if (PhoneEngine.callTarget.length() > 0) {
                    if ( !settings.compact || phone.getTarget().length() <= 0) {
                        phone.setTarget(PhoneEngine.callTarget, true, 4);

                        phone.serverCombo.setEnabled(false);

                    }
                }


                // One preset name fills both the display name and the user name and locks both
                // fields.
                if (PhoneEngine.userName.length() > 0) {
                    phone.setDisplayName(PhoneEngine.userName);
                    phone.displayNameField.setEnabled(false);

                    phone.setUserName(PhoneEngine.userName);
                    phone.userField.setEnabled(false);

                }


                // A preset password overrides whatever the password block above set, including the
                // MD5 case that cleared it.
                if (PhoneEngine.passwordValue.length() > 0) {
                    phone.setPassword(PhoneEngine.passwordValue);
                    phone.passwordField.setEnabled(false);

                }


                // The preset send target overrides the number chosen from callto, destination and
                // to.
                if (PhoneEngine.sendTarget.length() > 0) {
                    phone.setNumber(PhoneEngine.sendTarget, true);
                }


                // This only fills an empty target, so a callTarget applied above takes precedence.
                if (PhoneEngine.autoCallTarget.length() > 0) {
                    if (phone.getTarget().length() <= 0) {
                        phone.setTarget(PhoneEngine.autoCallTarget, true, 5);
                    }
                }

            } catch (Throwable t) { }

// Show the app state component depending on the layout stage
            if (phone.appState != null && PhoneEngine.layoutStage > 1) {
                boolean show = true;
// Stage 2 shows it only if none of these conditions hold
                if (PhoneEngine.layoutStage <= 2) {
                    // For example, minLines of 2 hides it even when minCols is large.
                    if (settings.minLines <= 2 || settings.minCols <= 2) {
                        show = false;
                    }
                    else if (PhoneEngine.noSpeaker ||
                                    PhoneEngine.noMic ||
                                    PhoneEngine.noVideo) {
                        show = false;
                    }
                    else {
                        boolean alreadyShown = PhoneEngine.alreadyShown;
                        if (PhoneEngine.hidden) {
                            show = false;
                        }
                    }
                }
                if (show) {
                    try {
                        phone.appState.setVisible(true);
                    } catch (Throwable t) { }
                }
            }


// Start the polling timer
            try {
                // Each initStep value is written just before its step, so after a failure the last
                // value shows how far this block got.
                PhoneEngine.initStep = 630;

                // failCount is 1 until the timer has started and 2 afterwards.
                phone.failCount = 1;


                // Runs one tick right away, before blinkTimer exists, but only when autoRegister
                // is off.
                if ( ! phone.autoRegister) {
                    phone.onTimer();
                }


// Use the configured timer period, else a default one
                int intTemp = 0;
                // javax.swing.Timer takes milliseconds, so the default is a 40 ms tick with a ring
                // tone in ring mode 0, otherwise 100 ms. A positive configured period always wins.
                if (settings.configuredTimerPeriod > 0) {
                    intTemp = settings.configuredTimerPeriod;
                }
// Shorter period when ring mode is 0 and a ring tone is set
                else if (settings.ringMode == 0 &&
                        settings.ringTone != null) {
                    intTemp = 40;
                } else {
                    intTemp = 100;
                }

                PhoneEngine.initStep = 631;

                // The chosen period is stored in settings as well as passed to the timer, so both
                // hold the same value.
                settings.timerPeriod = intTemp;
                phone.blinkTimer =
                        new Timer(intTemp,
                                new PollTimerListener(this.phone));

                PhoneEngine.initStep = 632;

                phone.blinkTimer.start();


                phone.failCount = 2;

                if (PhoneEngine.iconsEnabled) { PhoneEngine.initStep = 633;
                    phone.loadImages();

                }


                PhoneEngine.initStep = 634;

            } catch (Throwable t) { }

// Start async task 46
            try {
                // No reference to the task is kept.
                new MAsyncTask(settings, 46);
            }
            catch (Throwable t) { }

// Log the end of initialization
            try {
                phone.log(3, "EVENT," + PhoneEngine.eventId +
                        " init finished2");


                // The module task runs when moduleStatus is outside 2 to 4.
                if (phone.moduleStatus < 2 ||
                        phone.moduleStatus >= 5) {
                    phone.spellModuleTaskAction(2, 31);
                }
            } catch (Throwable t) {
                settings.logError(2, "phone.autoactions", t);
            }

    }
}
