package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Copies configured codec, audio processing and appearance values from the engine onto the phone
 * window.
 */
public final class SettingsLoader {
	private quariviaMain phone = null;
	private PhoneEngine settings = null;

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
                settings.aecType = settings.getRawSetting("aec_orig");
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
					settings.videoLevel = 0;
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
					phone.userField.setForeground(settings.parseColor(ss, phone.userField.getBackground()));
					phone.serverCombo.setForeground(settings.parseColor(ss, phone.serverCombo.getBackground()));
                    phone.passwordField.setForeground(settings.parseColor(ss, phone.passwordField.getBackground()));
					phone.comboBox.setForeground(settings.parseColor(ss, phone.comboBox.getBackground()));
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
}
