package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Applies startup parameters and builds the initial layout of quarivia_2 from PhoneEngine
 * settings. Most groups sit in their own try block, so a failure in one does not stop the later
 * groups.
 */
public final class SettingsLoader {
    private quariviaMain phone = null;
    private PhoneEngine settings = null;

    /**
     * The order matters: the password and number are settled first, then visibility, then presets
     * that override both, and the polling timer last.
     */
    private void initialize() {
// Apply startup parameters, step by step
            try {
// WPhoneAppURL parameter
                PhoneEngine.wphoneAppURL =
                        settings.readParameter("wphoneappurl",
                                PhoneEngine.wphoneAppURL, true);
// Realm
                settings.realm = settings.readParameter("realm",
                        settings.realm, true);
// Privacy
                settings.privacy = settings.readParameter("privacy",
                        settings.privacy, true);
// P-Referred-Identity
                settings.pReferredIdentity = settings.readParameter("p_referred_identity",
                        settings.pReferredIdentity, true);
// P-Asserted-Identity
                settings.pAssertedIdentity = settings.readParameter("p_asserted_identity",
                        settings.pAssertedIdentity, true);
// Remote Party Id
                settings.remotePartyId = settings.readParameter("remote_party_id",
                        settings.remotePartyId, true);


// MD5 hash, the MD5AUTH placeholder means none
                settings.md5 = settings.getParameter("md5");
                // The check ignores case, so "md5auth" also counts as no hash.
                if (settings.md5.equalsIgnoreCase("MD5AUTH")) settings.md5 = "";
// Read the webphonetojs parameter
                settings.readParameter("webphonetojs",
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
                    String reString = settings.readParameter("password",
                            settings.passwordDefault, true);
                    reString = settings.readParameter("f83bgg63sp",
                            reString, true).trim();

// The placeholder username and password mean no password
                    if (reString != null && reString.equals("PASSWORD")) {
                        // The literal "PASSWORD" is cleared only when the username is also the
                        // "USERNAME" placeholder. With a real username it is kept as the password.
                        String tempString = settings.getParameter("username");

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
                String ttemp = settings.readParameter("callto",
                        stemp, true);

// The 'destination' parameter
                ttemp = settings.readParameter("destination",
                        ttemp, true);

// The 'to' parameter
                ttemp = settings.readParameter("to",
                        ttemp, true);

                // Each destination parameter defaults to the one before it, so the last one
                // present wins. If none is given, startNumber is kept, or else the phone's current
                // number.
                ttemp = settings.readParameter("nwn7a3plgt",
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
                    // The visible buttons follow lineCount: 0 or less hides all four, 2 shows
                    // line1 and line2, and 4 or more shows all four.
                    if (settings.lineCount <= 0) {
                        phone.line1Button.setVisible(false);
                        phone.line2Button.setVisible(false);
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    }
                    else if (settings.lineCount < 2) {
                        phone.line2Button.setVisible(false);
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    } else
                    if (settings.lineCount < 3) {
                        phone.line3Button.setVisible(false);
                        phone.line4Button.setVisible(false);
                    } else
                    if (settings.lineCount < 4) {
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
                if (!settings.showCallButton) phone.callButton.setVisible(false);
                if (!settings.showActionButton) phone.actionButton.setVisible(false);
                if (! settings.showMute) phone.muteButton.setVisible(false);
                if (! settings.showRedial) phone.redialButton.setVisible(false);
                if ( ! settings.showAudio) phone.audioButton.setVisible(false);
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


                if (PhoneEngine.regState != -1 && PhoneEngine.regState <= 4) {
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
                if (settings.logoEnabled && PhoneEngine.iconsEnabled) {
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
            if (PhoneEngine.logVisible == false) {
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
