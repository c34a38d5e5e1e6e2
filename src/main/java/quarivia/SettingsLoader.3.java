package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies configuration values into the QuariviaCore statics, the settings object and the applet's
 * widgets. Most values are read with the current field as the default, so a key that is not stored
 * leaves the value already in place.
 */
public final class SettingsLoader {

	private quariviaMain phone = null;
	private PhoneEngine settings  = null;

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
            // autoCallPending follows compactMode, except in embedded mode, where it is always
            // cleared.
            phone.autoCallPending=phone.compactMode;
            if(PhoneEngine.embeddedMode)
                phone.autoCallPending=false;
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
            QuariviaCore.debug = settings.getBoolSetting("debug",PhoneEngine.debug);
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

            phone.fullscreen = Boolean.valueOf(settings.getStringSetting("natkeepalive",
                    "false"));
        } catch(Throwable x) { }

        // One catch covers everything below. The first throwable skips every remaining key and
        // sets initState to 3.
        try{
            settings.wpApiCache = settings.getIntSetting("wpapicahche",settings.wpApiCache);
            settings.wpApiConnectToAddress = settings.getStringSetting("wpapiconnecttoaddress",
                    settings.wpApiConnectToAddress).trim();
            settings.wpApiListenIp = settings.getStringSetting("wpapilistenip",settings.wpApiListenIp);
            settings.wpApiListenPort = settings.getIntSetting("wpapilistenport",settings.wpApiListenPort);
            settings.wpApiListenPortTls = settings.getIntSetting("wpapilistenporttls",settings.wpApiListenPortTls);
            PhoneEngine.wpApiForceTls = settings.getIntSetting("wpapiforcetls",PhoneEngine.wpApiForceTls);
            settings.wpApiUdpListenPort = settings.getIntSetting("wpapiudplistenport",settings.wpApiUdpListenPort);
            settings.maxLogSize = settings.getLongSetting("maxlogsize",settings.maxLogSize);
            PhoneEngine.waveHeaderLen = settings.getIntSetting("waveheaderlen",PhoneEngine.waveHeaderLen);
            settings.wpApiConnectPort = settings.getIntSetting("wpapiconnectport",settings.wpApiConnectPort);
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
            QuariviaCore.brandId = settings.getIntSetting("brandid",PhoneEngine.brandId);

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
                settings.saveStringSetting("systemusername",PhoneEngine.systemUsername);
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
            QuariviaCore.fcmTest = settings.getIntSetting("fcmtest",PhoneEngine.fcmTest);
            if(PhoneEngine.fcmTest>0){
                if(PhoneEngine.pushNotifications==0||PhoneEngine.fcmTest>1)
                    PhoneEngine.pushNotifications=3;
                if(PhoneEngine.fcmClientId.length()<=0)
                    PhoneEngine.fcmClientId="h9h9h9h9h9h9h9";
                if(PhoneEngine.fcmGateway.length()<=0)
                    PhoneEngine.fcmGateway="fcm.pushgateway.example:35060";
            }

            PhoneEngine.packageName = settings.getStringSetting("packagename",PhoneEngine.packageName).trim();

            PhoneEngine.fcmClientId = settings.getStringSetting("fcmclientid",PhoneEngine.fcmClientId).trim();
            PhoneEngine.fcmGateway = settings.getStringSetting("fcmgateway",PhoneEngine.fcmGateway).trim();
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
            QuariviaCore.brandName = settings.getStringSetting("brandnamestr",PhoneEngine.brandName).trim();
            PhoneEngine.brandName = settings.getStringSetting("brandname",PhoneEngine.brandName).trim();

            PhoneEngine.tunnelServerAddress = settings.getStringSetting(
                    "tunnelserveraddress",PhoneEngine.tunnelServerAddress).trim();

            // This value is read after serverAddress already used preconfigServerAddress as its
            // fallback. A stored value here affects only later uses.
            QuariviaCore.preconfigServerAddress = settings.getStringSetting(
                    "preconfig_serveraddress",PhoneEngine.preconfigServerAddress).trim();

            settings.opusExt = settings.getStringSetting("opusext",
                    settings.opusExt).trim();

            settings.dropDuplicatePackets = settings.getIntSetting(
                    "dropduplicatepackets",settings.dropDuplicatePackets);

            {
                String presence =settings.getStringSetting(
                        "lastpresence",settings.lastPresence);
                if(presence.length()>0){
                    if(settings.lastPresence.equalsIgnoreCase("invisible"))
                        settings.invisibleSince = PhoneEngine.now();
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
            QuariviaCore.updateUserAgent();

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
            QuariviaCore.enable3pcc =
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
            QuariviaCore.isServer =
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

                // The ssid check runs only when QuariviaCore.ssidCode is non-empty. A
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
            QuariviaCore.backupServerProto =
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
            QuariviaCore.useStun =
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
            QuariviaCore.p2pRtp =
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

            settings.opusFec=settings.getIntSetting("opus_cfg_fec", settings.opusFec);

            settings.opusRateSend=settings.getIntSetting("opus_cfg_anyrate", settings.opusRateSend);
            settings.opusRateSend=settings.getIntSetting("opus_cfg_rate_send", settings.opusRateSend);

            settings.opusAutoBiw=settings.getIntSetting("opus_autobiw", settings.opusAutoBiw);
            settings.opusAutoBiw=settings.getIntSetting("opus_cfg_autobiw", settings.opusAutoBiw);

            settings.opusDtx=settings.getIntSetting("opus_cfg_dtx", settings.opusDtx);

            settings.opusVbr=settings.getIntSetting("opus_cfg_vbr", settings.opusVbr);

            settings.opusLoss=settings.getIntSetting("opus_cfg_loss", settings.opusLoss);
            settings.opusComplexity=settings.getIntSetting("opus_cfg_complexity", settings.opusComplexity);

            settings.opusRateForce=settings.getIntSetting("opus_cfg_samplerate", settings.opusRateForce);
            settings.opusRateForce=settings.getIntSetting("opus_cfg_rate_force", settings.opusRateForce);

            settings.opusRateDef=settings.getIntSetting("opus_cfg_rate_def", settings.opusRateDef);

            settings.opusBitrate=settings.getIntSetting("opus_cfg_bitrate", settings.opusBitrate);

            settings.opusBw=settings.getIntSetting("opus_cfg_bw", settings.opusBw);

            settings.opusReopenCount=settings.getIntSetting("opus_reopencount", settings.opusReopenCount);
            settings.opusReopenRate=settings.getIntSetting("opus_reopenrate", settings.opusReopenRate);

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
                    settings.disableWbForPstn);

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
            QuariviaCore.useCommDevice = commDevice =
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
                    settings.saveIntSetting("lastepvoicerecording",settings.lastEpVoiceRecording);
                }
            }else{
                // Without an explicit key, the remembered value is loaded. It is replaced by the
                // current value only when the remembered one is 0 or less. For example, remembered
                // 2 with current 0 stays 2, and remembered 0 with current 1 saves 1.
                settings.lastEpVoiceRecording =
                        settings.getIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
                if(settings.lastEpVoiceRecording<=0&&settings.lastEpVoiceRecording!=settings.voiceRecording){
                    settings.lastEpVoiceRecording=settings.voiceRecording;
                    settings.saveIntSetting("lastepvoicerecording",settings.lastEpVoiceRecording);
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

            settings.audioQueueMaxSize =
                    settings.getIntSetting("audioqueuemaxsize",
                            settings.audioQueueMaxSize);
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

            settings.hasConference=
                    settings.getBoolSetting("hasconference", settings.hasConference);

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
                settings.saveStringSetting("nextcallid","");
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

            settings.multilineGui= settings.getBoolSetting("multilinegui",
                    settings.multilineGui);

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

            // The header is lowercased with QuariviaCore.locale. autoacceptheader is read second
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
                QuariviaCore.xDidChange--;
                settings.saveIntSetting("xdidchange",PhoneEngine.xDidChange);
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
            QuariviaCore.offlineChatText =  settings.getStringSetting(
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

}
