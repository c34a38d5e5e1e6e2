package quarivia;
import java.util.ArrayList;

/**
 * Reads configuration values into the {@link PhoneEngine} and updates the
 * video related controls of the phone.
 */
public final class SettingsLoader {
    /**
     * Both fields must be set before applySettings2 runs. If either is null, each try block stops
     * at its first use of it and the exception is swallowed.
     */
    private quariviaMain phone = null;
    private PhoneEngine settings = null;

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

            settings.currTunneledCall = settings.getConfigInt("currtunneledcall",
                    settings.currTunneledCall);
            // "cfgusetunneling" is read before "usetunneling", so "usetunneling" wins when both
            // are set. A value from either key replaces the adjusted mode exactly as read.
            PhoneEngine.useTunneling = settings.getConfigInt("cfgusetunneling",
                    configusetunneling);
            PhoneEngine.allowSwitchToTunnel = settings.getConfigInt(
                    "allowswitchtotunnel", PhoneEngine.allowSwitchToTunnel);
            PhoneEngine.useTunneling = settings.getConfigInt("usetunneling",
                    PhoneEngine.useTunneling);

            // firstdt is written only when it is absent, so it keeps the time of the first run and
            // is not overwritten here.
            String firstdt = settings.getConfigString("firstdt", "");
            if (firstdt.length() <= 0) {
                firstdt = PhoneEngine.getDateTimeString();
                settings.setConfigString("firstdt", firstdt);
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
            settings.networkSpeed = settings.getConfigInt("networkspeed",
                    settings.networkSpeed);
            settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed",
                    settings.networkSpeed);
            settings.cpuSpeed = settings.getConfigInt("cpuspeed",
                    settings.cpuSpeed);
            settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed",
                    settings.cpuSpeed);
            settings.setQos = settings.getConfigInt("setqos",
                    settings.setQos);
        } catch (Throwable th) {
        }

        try {
            // This inner try means a failure while merging custom values does not skip the RTP,
            // SIPREC and other settings that follow.
            try {
                settings.sipUui = settings.getConfigString("sip_uui",
                        settings.sipUui);
                settings.keepOldCustomValues = settings.getConfigInt(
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
            if (settings.getConfigValue("rtpextraheader").length() > 0) {
                settings.rtpExtraHeader = PhoneEngine
                        .parseRtpExtraHeader(settings.getConfigValue("rtpextraheader"));
                settings.currentSendExtraHeaderOnMute = settings.sendExtraHeaderOnMute;
            }

            settings.rtpExtraHeaderProfile = settings.getConfigInt(
                    "rtpextraheader_profile", settings.rtpExtraHeaderProfile);

            settings.rtpExtraHeaderNotify = settings.getConfigInt(
                    "rtpextraheadernotify", settings.rtpExtraHeaderNotify);

            // Only a present key changes the field. A value of 0 clears it, and a positive n is
            // stored as n + 1, so 1 becomes 2 and 3 becomes 4. A negative value, including the -1
            // fallback, leaves the field as it is.
            if (settings.getConfigValue("sendrtpextraheaderonmute").length() > 0) {
                int str_iSendExtraHeaderOnMute = settings.getConfigInt(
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

            settings.siprecSrc = settings.getConfigInt("siprec_src",
                    settings.siprecSrc);
            settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri",
                    settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getConfigInt("siprec_src_start",
                    settings.siprecSrcStart);
            // This only acts when the key is present. The else belongs to the inner if: true sets
            // siprecSrs to 5, and false drops it to 1 only when it was 5. "siprec_srs" is read
            // afterwards and overrides both.
            if (settings.getConfigString("multimediastreams", "").length() > 0)
                if (settings.getConfigBool("multimediastreams", false))
                    settings.siprecSrs = 5;
                else if (settings.siprecSrs == 5) settings.siprecSrs = 1;
            settings.siprecSrs = settings.getConfigInt("siprec_srs",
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
            settings.siprecSrsHide = settings.getConfigInt(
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
            PhoneEngine.stunServer = settings.getConfigString("stunserver",
                    "").trim();
            PhoneEngine.stunServer2 = settings.getConfigString("stunserver2",
                    "").trim();

            PhoneEngine.remoteHttpPort = settings.getConfigInt("remotehttpport",
                    PhoneEngine.remoteHttpPort);
            PhoneEngine.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport",
                    PhoneEngine.remoteTunnelTlsPort);
            // "mediatos" is read after "udptos" and wins when both are set.
            settings.mediaTos = settings.getConfigInt("udptos",
                    settings.mediaTos);
            settings.mediaTos = settings.getConfigInt("mediatos",
                    settings.mediaTos);
            settings.sigTos = settings.getConfigInt("sigtos",
                    settings.sigTos);
            // "aec_fast_manual" wins over "doaec_fast_manual".
            settings.aecFastManual = settings.getConfigInt(
                    "doaec_fast_manual", settings.aecFastManual);
            settings.aecFastManual = settings.getConfigInt("aec_fast_manual",
                    settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getConfigInt(
                    "sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunNotOkCount = settings.getConfigInt(
                    "stunisnotokcount", settings.stunNotOkCount);
            settings.stunNotOkCount2 = settings.getConfigInt(
                    "stunisnotokcount2", settings.stunNotOkCount2);
            settings.stunNotOkCount3 = settings.getConfigInt(
                    "stunisnotokcount3", settings.stunNotOkCount3);

            settings.vibrate = settings.getConfigInt("vibrate",
                    settings.vibrate);
            settings.vibrateOnCall = settings.getConfigInt("vibrateoncall",
                    settings.vibrateOnCall);

            settings.allCallCount = settings.getConfigInt("allcallcount",
                    settings.allCallCount);
            settings.allSuccCallCount = settings.getConfigInt("allsucccallcount",
                    settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getConfigInt("lastcodecused",
                    settings.lastCodecUsed);

            settings.audioDeviceHash = settings.getConfigInt("audiodevicehash",
                    settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getConfigInt("audiodevicehash2",
                    settings.audioDeviceHash2);

            settings.statJitterStart = settings.getConfigInt("stat_jitter_start",
                    settings.statJitterStart);
            settings.statJitterAll = settings.getConfigInt("stat_jitter_all",
                    settings.statJitterAll);

            settings.exitMethod = settings.getConfigInt("exitmethod",
                    settings.exitMethod);
            PhoneEngine.fastExit = settings.getConfigInt("fastexit",
                    PhoneEngine.fastExit);
            PhoneEngine.systemExit = settings.getConfigInt("systemexit",
                    PhoneEngine.systemExit);
            settings.exitUrl = settings.getConfigString("exiturl",
                    settings.exitUrl).trim();

            PhoneEngine.knownDomain = settings.getConfigString("knowndomain",
                    PhoneEngine.knownDomain).trim();
            PhoneEngine.knownIp = settings.getConfigString("knownip",
                    PhoneEngine.knownIp).trim();

            settings.skipAudioDevFail = settings.getConfigBool(
                    "skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort = settings.getConfigInt("remotetcptunnelingrport",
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

            PhoneEngine.apiResultNotifications = settings.getConfigInt("apiresultnotifications",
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
                int external_api_line = settings.getConfigInt("externapi"
                        + keyPrefix + "_line", -9);
                int external_api_dir = settings.getConfigInt("externapi"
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
                    settings.videoPlatform = settings.getConfigInt("video_platform",
                            settings.videoPlatform);
                    // "video_module" wins over "video_platform".
                    settings.videoPlatform = settings.getConfigInt("video_module",
                            settings.videoPlatform);
                    settings.videoMultiInstance = settings.getConfigInt(
                            "video_multiinstance", settings.videoMultiInstance);
                    settings.videoSeparateExecutables = settings.getConfigInt(
                            "video_separateexecutables", settings.videoSeparateExecutables);
                    settings.videoStartPlay = settings.getConfigInt(
                            "video_startplay", settings.videoStartPlay);
                    settings.videoStopOnStop = settings.getConfigInt(
                            "video_stoponstop", settings.videoStopOnStop);
                    settings.videoHoldOnStop = settings.getConfigInt(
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
                    settings.videoTestMode = settings.getConfigInt(
                            "video_testmode", settings.videoTestMode);
                    settings.videoTestPlay = settings.getConfigInt(
                            "video_testplay", settings.videoTestPlay);
                    settings.videoDownload = settings.getConfigInt(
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

                    settings.videoKeyframes = settings.getConfigInt(
                            "video_keyframes", settings.videoKeyframes);
                    settings.videoBorder = settings.getConfigInt(
                            "video_border", settings.videoBorder);
                    settings.videoAlwaysOnTop = settings.getConfigInt(
                            "video_alwaysontop", settings.videoAlwaysOnTop);
                    settings.videoPreviewAlwaysOnTop = settings.getConfigInt(
                            "video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);

                    settings.videoPreviewFWidth = settings.getConfigInt(
                            "video_preview_fwidth", settings.videoPreviewFWidth);
                    settings.videoPreviewFHeight = settings.getConfigInt(
                            "video_preview_fheight", settings.videoPreviewFHeight);

                    settings.videoLeft = settings.getConfigInt(
                            "video_left", settings.videoLeft);
                    settings.videoTop = settings.getConfigInt(
                            "video_top", settings.videoTop);
                    settings.videoPreviewLeft = settings.getConfigInt(
                            "video_preview_left", settings.videoPreviewLeft);
                    settings.videoPreviewTop = settings.getConfigInt(
                            "video_preview_top", settings.videoPreviewTop);

                    settings.videoTitleRemote = settings.getConfigString(
                            "video_title_remote", settings.videoTitleRemote);
                    settings.videoTitleLocalDirect = settings.getConfigString(
                            "video_title_local_direct", settings.videoTitleLocalDirect);
                    settings.videoTitleLocalStream = settings.getConfigString(
                            "video_title_local_stream", settings.videoTitleLocalStream);

                    settings.videoFakeInput = settings.getConfigString(
                            "video_fakeinput", settings.videoFakeInput);

                    settings.videoSendSdp = settings.getConfigInt(
                            "video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getConfigInt(
                            "video_autoaccept", settings.videoAutoAccept);

                    settings.videoAutoSendOnRec = settings.getConfigInt(
                            "video_autosendonrec", settings.videoAutoSendOnRec);

                    settings.videoAutoSend = settings.getConfigInt(
                            "video_autosend", settings.videoAutoSend);

                    settings.videoRecorderLaunchMode = settings.getConfigInt(
                            "video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getConfigInt(
                            "video_playerlaunchmode", settings.videoPlayerLaunchMode);

                    settings.videoDownloadMode = settings.getConfigInt(
                            "video_downloadmode", settings.videoDownloadMode);

                    settings.prepareVideoSettings();

                    // Each codec has two keys. setVideoPayload runs once for each key present, and
                    // the later key's value is the one left in the field.
                    if (settings.getConfigString("video_h264payload",
                            "").length() > 0) {
                        settings.h264Payload = settings.getConfigInt(
                                "video_h264payload", settings.h264Payload);
                        settings.setVideoPayload(settings.h264Payload, -1020);
                    }
                    if (settings.getConfigString("h264_payload",
                            "").length() > 0) {
                        settings.h264Payload = settings.getConfigInt(
                                "h264_payload", settings.h264Payload);
                        settings.setVideoPayload(settings.h264Payload, -1020);
                    }
                    if (settings.getConfigString("h265_payload",
                            "").length() > 0) {
                        settings.h265Payload = settings.getConfigInt(
                                "h265_payload", settings.h265Payload);
                        settings.setVideoPayload(settings.h265Payload, -1029);
                    }
                    if (settings.getConfigString("video_h265_payload",
                            "").length() > 0) {
                        settings.h265Payload = settings.getConfigInt(
                                "video_h265_payload", settings.h265Payload);
                        settings.setVideoPayload(settings.h265Payload, -1029);
                    }
                    if (settings.getConfigString("video_h263payload",
                            "").length() > 0) {
                        settings.h263Payload = settings.getConfigInt(
                                "video_h263payload", settings.h263Payload);
                        settings.setVideoPayload(settings.h263Payload, -1022);
                    }
                    if (settings.getConfigString("h263_payload",
                            "").length() > 0) {
                        settings.h263Payload = settings.getConfigInt(
                                "h263_payload", settings.h263Payload);
                        settings.setVideoPayload(settings.h263Payload, -1022);
                    }

                    if (settings.getConfigString("vp8_payload",
                            "").length() > 0) {
                        settings.vp8Payload = settings.getConfigInt(
                                "vp8_payload", settings.vp8Payload);
                        settings.setVideoPayload(settings.vp8Payload, -1028);
                    }
                    if (settings.getConfigString("video_vp8_payload",
                            "").length() > 0) {
                        settings.vp8Payload = settings.getConfigInt(
                                "video_vp8_payload", settings.vp8Payload);
                        settings.setVideoPayload(settings.vp8Payload, -1028);
                    }

                    if (settings.getConfigString("vp9_payload",
                            "").length() > 0) {
                        settings.vp9Payload = settings.getConfigInt(
                                "vp9_payload", settings.vp9Payload);
                        settings.setVideoPayload(settings.vp9Payload, -1028);
                    }
                    if (settings.getConfigString("video_vp9_payload",
                            "").length() > 0) {
                        settings.vp9Payload = settings.getConfigInt(
                                "video_vp9_payload", settings.vp9Payload);
                        settings.setVideoPayload(settings.vp9Payload, -1028);
                    }

                    if (settings.getConfigString("video_mpeg4payload",
                            "").length() > 0) {
                        settings.mpeg4Payload = settings.getConfigInt(
                                "video_mpeg4payload", settings.mpeg4Payload);
                        settings.setVideoPayload(settings.mpeg4Payload, -1021);
                    }
                    if (settings.getConfigString("mpeg4_payload",
                            "").length() > 0) {
                        settings.mpeg4Payload = settings.getConfigInt(
                                "mpeg4_payload", settings.mpeg4Payload);
                        settings.setVideoPayload(settings.mpeg4Payload, -1021);
                    }

                    settings.videoRelay = settings.getConfigInt(
                            "video_relay", settings.videoRelay);
                    settings.videoRelayOpenNat = settings.getConfigInt(
                            "video_relay_opennat", settings.videoRelayOpenNat);
                    settings.videoSuppressLocalRtp = settings.getConfigInt(
                            "video_suppresslocalrtp", settings.videoSuppressLocalRtp);

                    settings.videoQuality = settings.getConfigInt(
                            "video_quality", settings.videoQuality);
                    settings.videoExitMethod = settings.getConfigInt(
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
                    settings.videoCaching = settings.getConfigInt(
                            "video_caching", settings.videoCaching);

                    settings.videoFps = settings.getConfigInt(
                            "video_fps", settings.videoFps);

                    settings.videoLevel = settings.getConfigString(
                            "video_level", settings.videoLevel);
                    settings.videoProfile = settings.getConfigString(
                            "video_profile", settings.videoProfile);
                    settings.videoPixelFmt = settings.getConfigString(
                            "video_pixelfmt", settings.videoPixelFmt);

                    settings.videoVWidth = settings.getConfigInt(
                            "video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getConfigInt(
                            "video_vheight", settings.videoVHeight);
                    settings.videoWidth = settings.getConfigInt(
                            "video_width", settings.videoWidth);
                    // "video_fwidth" wins over "video_width", and "video_fheight" wins over
                    // "video_height".
                    settings.videoWidth = settings.getConfigInt(
                            "video_fwidth", settings.videoWidth);
                    settings.videoHeight = settings.getConfigInt(
                            "video_height", settings.videoHeight);
                    settings.videoHeight = settings.getConfigInt(
                            "video_fheight", settings.videoHeight);
                    settings.videoBitrate = settings.getConfigInt(
                            "video_bitrate", settings.videoBitrate);
                    settings.videoJitter = settings.getConfigInt(
                            "video_jitter", settings.videoJitter);

                    settings.videoRtpRewrite = settings.getConfigInt(
                            "video_rtprewrite", settings.videoRtpRewrite);

                    settings.videoPayloadRewrite = settings.getConfigInt(
                            "video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getConfigInt(
                            "video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getConfigInt(
                            "video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getConfigInt(
                            "video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getConfigInt(
                            "video_networkcache", settings.videoNetworkCache);
                    settings.videoPreview = settings.getConfigInt(
                            "video_preview", settings.videoPreview);

                    settings.videoPort = settings.getConfigInt(
                            "video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getConfigInt(
                            "video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getConfigInt(
                            "video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getConfigInt(
                            "video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getConfigInt(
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

}
