package quarivia;

public final class SettingsLoader {
    private quariviaMain phone = null;
    private PhoneEngine  settings    = null;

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
            } else if (settings.getValue("serveraddress").length() > 0
                    && settings.getValue("serveraddress").indexOf(".") < 0
                    && settings.getValue("serveraddress").indexOf(":") < 0) {
                newStatus = 5;
                String value = settings.getValue("serveraddress");
                settings.opcode = settings.buildOpcode(value, value);
            } else if (settings.getValue("upperserver").length() > 0
                    && settings.getValue("upperserver").indexOf(".") < 0
                    && settings.getValue("upperserver").indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 6;
                String value = settings.getValue("upperserver");
                settings.opcode = settings.buildOpcode(value, value);
            } else if (settings.getValue("upperserverdomain").length() > 0
                    && settings.getValue("upperserverdomain").indexOf(".") < 0
                    && settings.getValue("upperserverdomain").indexOf(":") < 0
                    && PhoneEngine.upperServerCount > 0) {
                newStatus = 7;
                String value = settings.getValue("upperserverdomain");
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
                    settings.lastOpcode = settings.getValue("lastopcode");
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
                    && settings.getValue("password").equals("PASSWORD")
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
                    && settings.getValue("password").equals("PASSWORD")
                    && settings.alternatePassword.length() <= 0) {
                authUsername = displayName;
            }
            if (authUsername.equals("USERNAME")
                    && settings.getValue("password").equals("PASSWORD")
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
}
