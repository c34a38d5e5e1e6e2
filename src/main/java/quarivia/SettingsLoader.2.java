package quarivia;

/**
 * Applies startup parameters from PhoneEngine to static engine state and to the settings object,
 * in two passes.
 */
public final class SettingsLoader {
	private quariviaMain		phone				= null;
	private PhoneEngine				settings			= null;
	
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
			if((PhoneEngine.handleExceptions=settings.getInt("handleexceptions", PhoneEngine.handleExceptions))<0)
			{
				PhoneEngine.handleExceptions=1;
			}
			
			if((PhoneEngine.changeSystemSettings=settings.getInt("changesystemsettings", PhoneEngine.changeSystemSettings))==0)
			{
				PhoneEngine.skipSystemSettings();
			}
				
			String configFile=settings.normalizePath(settings.getParam("configfilename","",true));
			// Both config file names change only when configfilename is given. The extended name
			// defaults to one derived from it.
			if(configFile.length()>0)
			{
				settings.configFileName= configFile;
				settings.configFileNameEx=settings.normalizePath(settings.getParam("configfilenameex",PhoneEngine.toConfigFileNameEx(configFile),true));
			}
		
			PhoneEngine.singleInstance=settings.getBool("singleinstance", PhoneEngine.singleInstance);
			
			// Runs after singleinstance is read so the parameter takes effect.
			settings.checkSingleInstance();
		
			settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
			
			if(!fullLoad) {
				return;
			}
			
			// Reset reason code passed to resetSettings: 20 by default, 201 for a configversion
			// change, 288 for a stored cfg file version change.
			int i=20;
			boolean b=PhoneEngine.parseBool(settings.getParam("resetsettings","",true),false);
		
			PhoneEngine.configVersion = settings.getInt("configversion", PhoneEngine.configVersion);
			PhoneEngine.prevConfigVersion = settings.getInt("prevconfigversion", PhoneEngine.prevConfigVersion);
			settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
			settings.resetSettingsOnConfigChange = settings.getInt("resetsettingsonconfigchange", settings.resetSettingsOnConfigChange);
			if(PhoneEngine.prevConfigVersion!=PhoneEngine.configVersion)
			{
				if(PhoneEngine.configVersion>0 && !b && settings.resetSettingsOnVersionChange>1)
				{
					b=true;
					i=201;
				}
				
				// The new version is stored as prevconfigversion, so the reset fires once per
				// version change and not on every load.
				settings.storeInt("prevconfigversion", PhoneEngine.configVersion);
			}
			
			int ploading = PhoneEngine.parseInt(settings.getStoredValue("lastcfgfileversion"),0);
			if(settings.resetSettingsOnVersionChange>1)
			{
				if(ploading!=settings.cfgFileVersion)
				{
					// A reset needs a stored version in 1..999999999. On a first run the stored
					// value parses to 0, so it is only overwritten and no reset happens.
					if(ploading>0 && ploading<=999999999)
					{
						settings.storeInt("lastcfgfileversion", settings.cfgFileVersion);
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
							settings.storeInt("lastcfgfileversion", settings.cfgFileVersion);
						}
					}
				}
			}
			else
			{
				if(ploading!=settings.cfgFileVersion)
				{
					settings.storeInt("lastcfgfileversion", settings.cfgFileVersion);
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
		PhoneEngine.passPhrase=settings.getParam("passPhrase",
				PhoneEngine.passPhrase, true);

		// An empty result keeps the current user directory.
		String spath=settings.normalizePath(settings.expandPath(settings.getParam("userdirectory",
				settings.userDirectory, true)));
		if(spath.length()>0) {
			settings.setUserDirectory(spath);
		}
		spath=settings.normalizePath(settings.expandPath(settings.getParam("shortuserdirectory",
				"", true)));
		if(spath.length()>0) {
			settings.shortUserDirectory=settings.normalizePath(settings.expandPath(spath));
		}
		settings.storageDir=settings.normalizePath(settings.expandPath(settings.getParam("storagedir",
				settings.storageDir, true)));
		// Directories are created only for non-empty paths.
		if(settings.storageDir.length()>0) {
			settings.createDirectory(settings.storageDir);
		}
		settings.logPath=settings.normalizePath(settings.expandPath(settings.getParam("logpath",
				settings.logPath, true)));
		if(settings.logPath.length()>0) {
			settings.createDirectory(settings.logPath);
		}
		try
		{
			PhoneEngine.logView=settings.getInt("canopenlogview", PhoneEngine.logView);
			// logview is read after canopenlogview, so it wins when both are given.
			PhoneEngine.logView=settings.getInt("logview", PhoneEngine.logView);
			
			PhoneEngine.maxLogLevel=settings.getInt("maxloglevel", PhoneEngine.maxLogLevel);
			PhoneEngine.minLogLevel=settings.getInt("minloglevel", PhoneEngine.minLogLevel);
			settings.logLevel=settings.getInt("loglevel", settings.logLevel);
			PhoneEngine.useLoggerThread=settings.getInt("useloggerthread", PhoneEngine.useLoggerThread);
			PhoneEngine.indentLogs=settings.getInt("indentlogs", PhoneEngine.indentLogs);
			PhoneEngine.useToolkit=settings.getInt("usetoolkit", PhoneEngine.useToolkit);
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
			
			settings.logPolling=settings.getInt("logpolling", settings.logPolling);
			settings.refreshSettings();
			
			PhoneEngine.extClockDiff=settings.getLong("extclockdiff", PhoneEngine.extClockDiff);
			PhoneEngine.fromExe=settings.getBool("fromexe", PhoneEngine.fromExe);
			
			// An unrecognized platform is still stored but leaves isWeb and isDesktop unchanged.
			String strpl=settings.getParam("platform","",true).toLowerCase(PhoneEngine.caseLocale).trim();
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
			
			settings.encV2ProxyMode=settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
			settings.encV2TMode=settings.getInt("encv2_tmode", settings.encV2TMode);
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
			
			phone.generatedHKeys=PhoneEngine.parseInt(settings.getParam("generatedhkeys","",true),0);
			
			settings.logToFile=settings.getInt("logtofile", settings.logToFile);
			settings.logToFile=settings.getInt("canlogtofile", settings.logToFile);
			
			String hCurrStr=settings.getParam(settings.licenseParamName, "", true).trim();
			
			// A non-empty alternate license parameter overrides the primary one.
			hCurrStr=settings.getParam(settings.licenseParamNameAlt, hCurrStr, true).trim();		
			
			if(hCurrStr.length()>0&&!hCurrStr.equals(settings.licenseKey))
			{
				settings.licenseKey=hCurrStr;
				
				if(settings.licenseState==0) {
					if(settings.licenseKey.length()>0) {
						// The license state is raised only when the key came from raw parameters
						// and matches neither stored value.
						if(PhoneEngine.rawParameters.contains(settings.licenseParamName+"=")) {
						
							if(!settings.licenseKey.equals(settings.getStoredValue("hlcka")) && !settings.licenseKey.equals(settings.getStoredValue("hlckf"))) {
			
								settings.licenseState=1;
							} 
						}
					} 
				}
			}

			PhoneEngine.licenseId=settings.getParam("licenseid", PhoneEngine.licenseId, true).trim();
			int hMagicTmp=settings.getInt("adbtlc", 0);
			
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
			settings.setLocale(settings.getParam("locale", "", true));
			settings.setLanguage(settings.getParam("language", "", true));
			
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
		settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
		
		phone.log(3, "EVENT,"+PhoneEngine.appName +" init (from  "+PhoneEngine.formatInt(phone.retryCount)+" loglevel is "+PhoneEngine.formatInt(settings.logLevel)+")");
		

		// Address precedence is serveraddress_orig (defaulting to the stored original), then
		// serveraddress_user, then serveraddress.
		String iCurrStr=settings.getParam("serveraddress_orig",PhoneEngine.serverAddressOrig, true);
		if(iCurrStr.length()<=0) {
			iCurrStr=settings.getParam("serveraddress_user","", true);		
		}
		if(iCurrStr.length()<=0) {
			iCurrStr=settings.getParam("serveraddress","", true);		
		}
		if(iCurrStr.length() > 0) {
			String st=PhoneEngine.normalizeAddress(iCurrStr);
			phone.setServerAddress(st, true, 1);
			
			settings.applyServerAddress();
		}
	
		settings.upperServer = settings.getParam("upperserveraddress", settings.upperServer, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		// upperserver is read after upperserveraddress, so it wins.
		settings.upperServer = settings.getParam("upperserver", settings.upperServer, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		PhoneEngine.upperServerDomain = settings.getParam("upperserverdomain", PhoneEngine.upperServerDomain, true).toLowerCase(PhoneEngine.caseLocale).trim();
		
		
		PhoneEngine.upperServerIp = settings.getParam("upperserverip", PhoneEngine.upperServerIp, true).toLowerCase(PhoneEngine.caseLocale).trim();
		PhoneEngine.upperProxy = settings.getParam("upperproxy", PhoneEngine.upperProxy, true).toLowerCase(PhoneEngine.caseLocale).trim();
		PhoneEngine.upperServerTransport=settings.getInt("upperservertransport", PhoneEngine.upperServerTransport);
		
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
		
		
		settings.favLocalIp=settings.getParam("fawlocalip", settings.favLocalIp, true).trim();
		// favlocalip is read after fawlocalip and overrides it.
		settings.favLocalIp=settings.getParam("favlocalip", settings.favLocalIp, true).trim();
		
		settings.localSdpIp=settings.getParam("localsdpip", settings.localSdpIp, true);
		settings.localSdpPort=settings.getInt("localsdpport", settings.localSdpPort);
		
		settings.localIp=settings.getParam("localip",
				settings.localIp, true).trim();
		settings.setLocalIp(settings.localIp);
		
		settings.bindToLocalIp=settings.getInt("bindtolocalip",
				settings.bindToLocalIp);
		settings.bindIp=settings.getParam("bindip", settings.bindIp, true);
		settings.rtpBindIp=settings.getParam("rtpbindip", settings.rtpBindIp, true);

		settings.handleSipAlg=settings.getInt("handlesipalg",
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
	
		settings.inet=settings.getInt("inet",settings.inet);
		settings.ipv6Enabled=settings.getBool("enableipv6", settings.ipv6Enabled);
		settings.ipv6Enabled=settings.getBool("hasipv6", settings.ipv6Enabled);
		settings.ipv4Enabled=settings.getBool("hasipv4", settings.ipv4Enabled);
		settings.preferIpv=settings.getInt("preferipv",
				settings.preferIpv);
		settings.listenOnIpv6=settings.getBool("listenonipv6", settings.listenOnIpv6);
		settings.ipvDualStack=settings.getBool("ipvdualstack", settings.ipvDualStack);
		settings.cropIpv6ScopeId=settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);
		
		// The check flags are cleared before configureIpVersions so the IP versions are evaluated
		// again on this init.
		settings.ipv4Checked=false;
		settings.ipv6Checked=false;
		
		settings.ipvCheckState=2;
		settings.configureIpVersions(settings.getParam("inet", PhoneEngine.intToString(settings.inet), true), settings.getParam("hasipv4", "", true), settings.getParam("hasipv6", "", true), settings.getParam("preferipv", "", true), settings.getParam("listenonipv6", "", true), settings.getParam("bindip", "", true)
				, settings.getParam("serveraddress", phone.getServerAddress(), true), settings.getParam("proxyaddress", PhoneEngine.proxyAddress, true));
		
		if(settings.activeLogLevel>=5) {
			settings.logEvent(5, "EVENT,ipv inet: "+PhoneEngine.intToString(settings.inet)+", ipv4: "+PhoneEngine.boolToString(settings.ipv4Enabled)+", ipv6: "+PhoneEngine.boolToString((PhoneEngine.ipv6Supported && settings.ipv6Enabled))+", preferipv: "+PhoneEngine.ipvToString(settings.preferIpv)+", listenipv6: "+PhoneEngine.boolToString(settings.listenOnIpv6)+", cropscope: "+PhoneEngine.boolToString(settings.cropIpv6ScopeId)+", bindip: "+settings.bindIp, false);
		}
		
		// The async init task is started only until asyncInitDone is set.
		if(!settings.asyncInitDone)
		{
			new MAsyncTask(settings, 9);
		}
		
		settings.ftpAutoProvisioning=settings.getParam("ftp_autoprovisioning", "", true).trim();
		settings.ftpAddr=settings.getParam("ftp_addr", settings.ftpAddr, true).trim();
		settings.httpAddr=settings.getParam("http_addr", settings.httpAddr, true).trim();
		settings.ftpContacts=settings.getParam("ftp_contacts", settings.ftpContacts, true).trim();
		settings.fAutoProvisioning=settings.getInt("fautoprovisioning", settings.fAutoProvisioning);
		settings.loadContacts=settings.getInt("loadcontacts", settings.loadContacts);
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
		// Settings are refreshed again after the provisioning and contact modes are normalized.
		settings.refreshSettings();
	
		settings.ed137=settings.getInt("ed137", settings.ed137);
		// Reads ed137 before initializing with it.
		settings.initEd137();
		
		settings.maxForwards=settings.getInt("maxforwards",
				settings.maxForwards);
		settings.defPtt=settings.getInt("defptt",
				settings.defPtt);
		settings.processMutedRtp=settings.getInt("processmutedrtp",
				settings.processMutedRtp);
		settings.pttId=settings.getInt("pttid",
				settings.pttId);
		settings.disconEd137RtpTimeout=settings.getInt("disconed137rtptimeout",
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
				if(settings.subscriptionsActive && settings.subscriptionHandler!=null) {
					settings.subscriptionHandler.reset();
				}
				phone.bytesSent2=PhoneEngine.now();
				
			}
		
			// Maintenance starts after the counter reset. A failure in either step is logged under
			// the same tag.
			phone.startMaintenance();
		} catch(Throwable e) {
			settings.logException(1, "jbinit", e);
		}
	}
	
	
}
