package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The engine: settings store, logging, licence state, the static helpers and every config value
 * the loader copies out of the settings.
 */
public class PhoneEngine
{
    boolean aborting = false;
    String acceptHeader = "";
    int acceptHoldChange = 0;
    int acceptSettingsFromSip = 0;
    int acceptSrvExpire = 0;
    String acceptText = "";
    int accountChangeType = 0;
    Accounts accountManager;
    static int accountMode = 0;
    static int accountNotification = 0;
    boolean accountReady = false;
    Accounts accounts;
    int accountStatus = 0;
    static boolean accountSwitched = false;
    static int accountVerifyLevel = 0;
    int ackBranch = 0;
    int ackForAuthRequest = 0;
    boolean ackSentTime = false;
    int activeCalls = 0;
    Object activeClip;
    int activeLogLevel = 0;
    int activeRegistrations = 0;
    int activeSessions = 0;
    int activeTransport = 0;
    int actualRegisterExpiresDiv = 0;
    long actualRegisterExpiresVal = 0;
    int addContactToRoute = 0;
    int addContentDisposition = 0;
    int aDone = 0;
    int aec = 0;
    int aecAutoMode = 0;
    int aecCalculated = 0;
    int aecDelay = 0;
    boolean aecEnabled = false;
    int aecFast = 0;
    int aecFastManual = 0;
    int aecFilterLength = 0;
    int aecLevel = 0;
    int aecMode = 0;
    int aecNative = 0;
    boolean aecOff = false;
    int aecOrigMode = 0;
    int aecRecBuffCount = 0;
    int aecState = 0;
    String aecType = "";
    long aecUntil = 0;
    int aecVolume = 0;
    int aecVolumeChange = 0;
    int agc = 0;
    int agcFast = 0;
    int agcLevel = 0;
    int agcMode = 0;
    String agLabel = "";
    int aiAformat = 0;
    int aiAformatIn = 0;
    int aiAformatOut = 0;
    int aiAnswerOnConnect = 0;
    String aiApiKey = "";
    String aiAudioDevice = "";
    int aiAudioFormat = 0;
    int aiAudioFormatIn = 0;
    int aiAudioFormatOut = 0;
    int aiBargeIn = 0;
    int aiCancelOnMute = 0;
    int aiCancelOnSend = 0;
    int aiDir = 0;
    int aiEnable = 0;
    int aiEnabled = 0;
    long aiLabel = 0;
    String aiLanguage = "";
    int aiMediaDirIn = 0;
    int aiMediaDirOut = 0;
    int aiMediaTypeIn = 0;
    int aiMediaTypeOut = 0;
    int aiMode = 0;
    String aiModel = "";
    int aiPlayBuffOption = 0;
    int aiProvider = 0;
    int aiRecord = 0;
    int aiRecordMode = 0;
    int aiSampleRate = 0;
    int aiSampleRateIn = 0;
    int aiSampleRateOut = 0;
    String aiSessionExtra = "";
    String aiSetupCmd = "";
    int aiStartAt = 0;
    String aiStartCmd = "";
    String aiSystemPrompt = "";
    String aiSystemPromptFile = "";
    String aiSystemPromptSource = "";
    int aiTranscriptions = 0;
    int aiTransferDetect = 0;
    String aiTransferNum = "";
    String aiTransferPrompt = "";
    String aiTransferPromptFile = "";
    String aiTransferPromptSource = "";
    String aiTransferSystemPrompt = "";
    String aiTransferSystemPromptFile = "";
    int aiTurnDetection = 0;
    String aiUrl = "";
    String aiVoice = "";
    int allCallCount = 0;
    static int allowCallRedirect = 0;
    int allowEcho = 0;
    String allowEventsHeader = "";
    int allowFirstDrop = 0;
    boolean allowHttpUserInteraction = false;
    String allowList = "";
    int allowMultiple = 0;
    int allowRecall = 0;
    int allowRecordRouteComma = 0;
    int allowReinit = 0;
    int allowReplace = 0;
    int allowRuntimeCodecChange = 0;
    int allowShortPackets = 0;
    static boolean allowSimpleUdpEncrypt = false;
    int allowSpeedup = 0;
    static int allowSwitchToTunnel = 0;
    boolean allowTransferNotConnectedCalls = false;
    int allowVendorServices = 0;
    int allSuccCallCount = 0;
    static boolean alreadyShown = false;
    String altDirectory = "";
    static String alternateLocalPorts = "";
    String alternatePassword = "";
    int altExternPublicIp = 0;
    int altUrlCount = 0;
    static int alwaysAllowLowCodec = 0;
    int alwaysOnTop = 0;
    int alwaysOnTopDirect = 0;
    String amrId = "";
    int amrLevel = 0;
    int amrWbLevel = 0;
    int announcementDir = 0;
    String announcementFile = "";
    int announcementStart = 0;
    boolean answerFlag = false;
    int answerMode = 0;
    int answerWithAllCodec = 0;
    int aPending = 0;
    static boolean apiBusyFlag = false;
    boolean apiConnected = false;
    int apiConnectPort = 0;
    String apiDestination = "";
    String apiHost = "";
    String apiKey = "";
    int apiLaunchMode = 0;
    static int apiLevel = 0;
    int apiPort = 0;
    static int apiResultNotifications = 0;
    int apiSecondaryPort = 0;
    ApiListener apiServer;
    int apiState = 0;
    String appDir = "";
    int applySrvDomain = 0;
    int applySrvPort = 0;
    static String appName = "";
    static String appTag = "";
    String appVersion = "";
    int aqTest = 0;
    boolean archiveUrl = false;
    static int askForWhitelist = 0;
    int aSpeakerMode = 0;
    int asyncAudioOpen = 0;
    int asyncFileSave = 0;
    boolean asyncInitDone = false;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    int audioInputBitDepth = 0;
    int audioInputChannels = 0;
    int audioInputSampleRate = 0;
    static int audioManagerMode = 0;
    int audioOutMode = 0;
    int audioPlayback = 0;
    int audioPlayer = 0;
    static int audioPlayerUsage = 0;
    int audioPlayThread = 0;
    int audioPlayThread2 = 0;
    int audioQueueMaxSize = 0;
    int audioRecorder = 0;
    int audioRecThread = 0;
    int authType = 0;
    int autoAcceptDelay = 0;
    String autoAcceptHeader = "";
    int autoAcceptPresenceRequests = 0;
    boolean autoAnswer = false;
    int autoAnswerForward = 0;
    static String autoCallTarget = "";
    int autoCfgSave = 0;
    int autoDisableCodec = 0;
    static boolean autoEnable = false;
    static boolean autoFlag = false;
    String autoForwardReason = "";
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMode = 0;
    int autoMute = 0;
    static int autoProvisioning = 0;
    static int autoProvisionMode = 0;
    boolean autoRegister = false;
    int autoRejectDiscCode = 0;
    boolean autoServerSelect = false;
    static int autoSwitchMainAcc = 0;
    static boolean autoTransportDetect = false;
    static boolean autoTransportHttp = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    static long autoUnregister = 0;
    int autoUseBluetooth = 0;
    static boolean backupDisabled = false;
    static int backupMode = 0;
    static String backupServer = "";
    static String backupServerDomain = "";
    static int backupServerProto = 0;
    String backupWebUrl = "";
    int bandwidthLock = 0;
    int bandwidthOverride = 0;
    boolean bargeInHeader = false;
    static int base64Chat = 0;
    String baseUrl = "";
    int beepDuration = 0;
    int beepFrequency = 0;
    int beepIncoming = 0;
    int beepType = 0;
    String bindAddress = "";
    String bindIp = "";
    int bindToLocalIp = 0;
    int bitrateOverride = 0;
    int bitrateOverrideKbps = 0;
    String blacklist = "";
    String blfUserList = "";
    int blockIncoming = 0;
    int blockMode = 0;
    int blockNetwork = 0;
    int blockRejectCode = 0;
    boolean boostPlayback = false;
    boolean boostRecord = false;
    static int bootStage = 0;
    int borderless = 0;
    static int brandId = 0;
    static String brandName = "";
    boolean browserFlag = false;
    boolean busy = false;
    String busyCodes = "";
    String busyCodesOnReject = "";
    static int bytesSent = 0;
    String cacheDir = "";
    String cachedLocalUsername = "";
    StringBuilder cachedNotifications;
    int cacheDnsRecords = 0;
    int cacheIndex = 0;
    int cacheLoadLevel = 0;
    int cacheVersion = 0;
    boolean callButton4 = false;
    int calledDisplayName = 0;
    int callerIdDisplay = 0;
    String callForwardAlways = "";
    int callForwardCode = 0;
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout = 0;
    String callForwardSecondary = "";
    int callMode = 0;
    int callReceiver = 0;
    int callRetryOnReject = 0;
    int callState = 0;
    static String callTarget = "";
    long callTimeout = 0;
    static String callTo = "";
    int callWithOffer = 0;
    int canCloseAudioLine = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    int canUseUdpNotifications = 0;
    int capabilityRequest = 0;
    static Locale caseLocale;
    String certFilePath = "";
    String certFilePathAlt = "";
    static String certHost = "";
    int certLoadFlag = 0;
    String certName = "";
    String certNameAlt = "";
    int certSourceOffset = 0;
    int cfgFileVersion = 0;
    boolean changeAudioDevImmediate = false;
    int changeCodecForConf = 0;
    int changeSpToRing = 0;
    static int changeSystemSettings = 0;
    static String charsetBytes = "";
    static String charsetMedia = "";
    static String charsetSip = "";
    static int chatAcceptAsOk = 0;
    Object chatClient;
    int chatCount = 0;
    static boolean chatEnabledByDefault = false;
    static int chatSubIds = 0;
    String checkedHosts = "";
    boolean checkHeadset = false;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkMicrophone = 0;
    int checkMicrophoneMode = 0;
    int checkMultiARecords = 0;
    int checkNativeCall = 0;
    boolean checkPending = false;
    static int checkPermissions = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkTargetBranch = 0;
    int checkViaAddress = 0;
    static int checkVolumeLevel = 0;
    static int checkVolumeSettings = 0;
    static String cipherKey = "";
    int ciscoTest = 0;
    int clearCredentialsOnUnreg = 0;
    String clientCertPassword = "";
    String clientCertPath = "";
    String clientCertType = "";
    boolean cmdVideoDevices = false;
    boolean cmdVideoPlay = false;
    boolean cmdVideoPlaySelf = false;
    boolean cmdVideoPlaySelfStream = false;
    boolean cmdVideoRecCamera = false;
    boolean cmdVideoRecScreen = false;
    int cngLevel = 0;
    int codecFrameCount = 0;
    int codecMode = 0;
    boolean codecRetry = false;
    static String codecSetting = "";
    boolean compact = false;
    int complexityOverride = 0;
    int conferenceAddAllLines = 0;
    boolean conferenceEnabled = false;
    String conferenceTarget = "";
    int conferenceTrackLines = 0;
    static String configFile = "";
    String configFileName = "";
    String configFileNameEx = "";
    int configuredTimerPeriod = 0;
    static int configVersion = 0;
    boolean connectFailed = false;
    int connectionMode = 0;
    static int connectionType = 0;
    int connectPhase = 0;
    int connectPort = 0;
    long connectRequestTime = 0;
    int connectTimeout = 0;
    static boolean consoleLogEnabled = false;
    int contactAddress = 0;
    int contactAddressFailback = 0;
    int contactAddressTransport = 0;
    static boolean contactExportFtp = false;
    String contactListText = "";
    String contactParams = "";
    String contactsAnswer = "";
    String contactsMissing = "";
    String contactsSeen = "";
    String contactUriParams = "";
    String contactUsrParams = "";
    String continuousCallTo = "";
    static int copyrightMode = 0;
    static String copyrightText = "";
    PhoneEngine core;
    boolean cpuAlwaysPartialLock = false;
    float[] cpuHistory;
    int cpuIndex = 0;
    boolean cpuPartialLock = false;
    int cpuSpeed = 0;
    static boolean crashLogEnabled = false;
    int credentialCheckState = 0;
    boolean cropIpv6ScopeId = false;
    static PhoneEngine current;
    String currentRingtone = "";
    int currentSendExtraHeaderOnMute = 0;
    MAsyncTask currentTask;
    int currTunneledCall = 0;
    int customBitrate = 0;
    String customSdpField = "";
    String customSdpMediaField = "";
    String customSipHeader = "";
    int dbLevel = 0;
    static boolean debug = false;
    static boolean debugFlag = false;
    static int debugFlags = 0;
    static int debugLevel = 0;
    boolean debugMenuItem = false;
    int debugState = 0;
    int debugStreaming = 0;
    int decodedCount = 0;
    Hashtable<String, String> defaultCache;
    static int defaultCanLoadG729 = 0;
    static String defaultChatPeer = "";
    int defaultCodecMode = 0;
    static String defaultExternApiData = "";
    static int defaultExternApiDir = 0;
    static String defaultExternApiEvent = "";
    static String defaultExternApiFilter = "";
    static int defaultExternApiLine = 0;
    static String defaultExternApiUrl = "";
    String defaultIp = "";
    static Locale defaultLocale;
    String defaultNumber = "";
    int defaultRetries = 0;
    Hashtable<String, String> defaults;
    static String defaultServer = "";
    String defaultTarget = "";
    String defaultTlsProtocol = "";
    int defaultTransport = 0;
    String defaultUrl = "";
    static String defaultWsUrl = "";
    int deferIncomingCall = 0;
    int defMute = 0;
    int defPtt = 0;
    int defSetHolded = 0;
    int defSetHoldedVideo = 0;
    int defSetMuted = 0;
    int demoActive = 0;
    int denoise = 0;
    int denoiseLevel = 0;
    int denoiseMode = 0;
    int denoiseMode2 = 0;
    static int destroyMode = 0;
    static boolean destroyPrevious = false;
    static int destroyRef = 0;
    int detectDtmf = 0;
    String detectedPublicIp = "";
    int detectedPublicPort = 0;
    int detectLanPeers = 0;
    String deviceAddress = "";
    int deviceClass = 0;
    String dialNumber = "";
    static String directServerAddress = "";
    static String directServerDomain = "";
    int disableLocalhostQuery = 0;
    int disableNagle = 0;
    static int disableSameCall = 0;
    int disableTransferRequests = 0;
    int disableWbForPstn = 0;
    int disableWbOnMac = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int disconEd137RtpTimeout = 0;
    int disconIncomingRefer = 0;
    int disconOnTransfer = 0;
    int disconUnregister = 0;
    static int displayChat = 0;
    boolean displayDisplayName = false;
    int displayLogLevel = 0;
    boolean displaySipUsername = false;
    int diversion = 0;
    String dndExceptions = "";
    Hashtable<String, String> dnsCache;
    int dnsCanFailover = 0;
    String dnsHistory = "";
    int dnsLookup = 0;
    int dnsRecordTimeout = 0;
    int dnsSrvPending = 0;
    String domain = "";
    String domainName = "";
    int doubleSendMode = 0;
    int doubleSendRtp = 0;
    int dropDuplicatePackets = 0;
    int dtmfDuration = 0;
    int dtmfLevel = 0;
    int dtmfMode = 0;
    int dtmfPayload = 0;
    int dtmfPayloadType = 0;
    int dtmfWait = 0;
    int dtxEnabled = 0;
    int dtxFallback = 0;
    int dtxOverride = 0;
    int dtxSetting = 0;
    int earlyMedia = 0;
    int echoMode = 0;
    int ed137 = 0;
    String email = "";
    static boolean embeddedMode = false;
    static int enable3pcc = 0;
    boolean enableAecOnMac = false;
    int enableAudioStreams = 0;
    static int enableAutoAccept = 0;
    static int enableBlf = 0;
    int enableDirectCalls = 0;
    static int enableMediaEnch = 0;
    int enableNoMicVoiceWarning = 0;
    int enablePrack = 0;
    static int enablePresence = 0;
    static int enablePresenceSip = 0;
    boolean enableRtcp = false;
    int enableSounds = 0;
    int enableTransferToOtherDomains = 0;
    static int encryptConfig = 0;
    String encryptionKey = "";
    static int encryptionMethod = 0;
    int encryptionMode = 0;
    static int encryptionSeries = 0;
    boolean encV2 = false;
    int encV2ProxyMode = 0;
    int encV2TMode = 0;
    int endCode = 0;
    int enhanceA = 0;
    int enhanceB = 0;
    int enhanceC = 0;
    int enhanceD = 0;
    int enhanceStateA = 0;
    int enhanceStateB = 0;
    int enhanceStateC = 0;
    String errorCodes = "";
    String errorCodesOnReject = "";
    int errorDetailLevel = 0;
    int errorReportCount = 0;
    static String eventId = "";
    int eventLevel = 0;
    int eventLogLevel = 0;
    int events = 0;
    String exContactList = "";
    int exitMethod = 0;
    boolean exitUrl = false;
    int expiryDays = 0;
    static boolean explicitIntentClass = false;
    static boolean explicitIntentPackage = false;
    int extCheckLocalIp = 0;
    static int extClockDiff = 0;
    static int extendedHeader = 0;
    String extraAccounts = "";
    int extraCodecEnabled = 0;
    int extraCodecPayloadType = 0;
    static int extraHeaders = 0;
    String extraRegisterAccounts = "";
    String failedHosts = "";
    String fallbackDir = "";
    int fallbackRetries = 0;
    String fallbackTarget = "";
    String fallbackUrl = "";
    boolean fastEncrypt = false;
    static String fastEncryptKey = "";
    byte[] fastEncryptKeyBytes;
    static int fastExit = 0;
    boolean fastPoll = false;
    boolean fastPolling = false;
    boolean fastStart = false;
    int fAutoProvisioning = 0;
    String favLocalIp = "";
    int favorizeContactAddr = 0;
    static String fcmClientId = "";
    static String fcmGateway = "";
    static int fcmSent = 0;
    static int fcmTest = 0;
    static int featureLevel = 0;
    int fecOverride = 0;
    int fecSetting = 0;
    boolean ffmpegExeName = false;
    Object ffmpegLock;
    String ffmpegTemplate = "";
    String ffmpegTemplateAlt = "";
    String ffplayDirectTemplate = "";
    boolean ffplayExeName = false;
    String ffplayRemoteTemplate = "";
    String ffplayStreamTemplate = "";
    static boolean fileLogEnabled = false;
    String fileSep = "";
    String fileSeparator = "";
    static boolean fileTransferFtp = false;
    static String fileTransferUrl = "";
    static String fileTransferWeb = "";
    String fineTuneHistory = "";
    long firstConnectTime = 0;
    long firstSwitchTime = 0;
    static String fixedServerAddress = "";
    int fixRtpSkew = 0;
    int fixRtpSkewBehind = 0;
    int fixTheContactPort = 0;
    boolean flushing = false;
    int flushLevel = 0;
    int focusAudio = 0;
    String forcedServer = "";
    int forceGc = 0;
    int forceReregister = 0;
    int forceSdp = 0;
    boolean forceServer = false;
    int forceSingleAudioStream = 0;
    int forceVad = 0;
    int forceWifi = 0;
    int frameCodec16kEnabled = 0;
    int frameCodec16kPayloadType = 0;
    int frameCodec32kEnabled = 0;
    int frameCodec32kPayloadType = 0;
    int frameCodec8kEnabled = 0;
    int frameCodec8kPayloadType = 0;
    static int frameCodecSetting = 0;
    static boolean fromExe = false;
    String ftpAddr = "";
    int ftpAuthLevel = 0;
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    int ftpMode = 0;
    int g7221Bitrate = 0;
    int g7221Payload = 0;
    int g7221UwbBitrate = 0;
    int g7221UwbPayload = 0;
    int g722Level = 0;
    int g729Enabled = 0;
    static boolean g729Flag = false;
    String g729Id = "";
    int g729Level = 0;
    int g729Mode = 0;
    static int g729Selected = 0;
    static int g729Type = 0;
    static String gatewayAddr = "";
    static String gatewayDomain = "";
    static int geolocation = 0;
    static int geolocationPermission = 0;
    static int geolocationType = 0;
    static int globalTransportAttempts = 0;
    static int glVersion = 0;
    int gopLength = 0;
    String gpLabel = "";
    int gsmEnabled = 0;
    int gsmLevel = 0;
    int h263Payload = 0;
    String h264LevelOverride = "";
    int h264Payload = 0;
    String h264PixelOverride = "";
    int h264ProfileCode = 0;
    String h264ProfileOverride = "";
    int h265Payload = 0;
    boolean handleAppletStop = false;
    static int handleExceptions = 0;
    static int handleFeKey = 0;
    int handleSipAlg = 0;
    static int handleSipUsernameUri = 0;
    static int handleUsernameUri = 0;
    String hangupCodes = "";
    String hangupCodesOnReject = "";
    static boolean hangupFlag = false;
    int hardwareMedia = 0;
    boolean hasAudio = false;
    int hasCall = 0;
    boolean hasCaptureDevice = false;
    boolean hasConference = false;
    boolean hasConnect = false;
    static boolean hasGui = false;
    int hashMode = 0;
    boolean hasHold = false;
    boolean hasLine = false;
    boolean hasLogo = false;
    boolean hasMute = false;
    boolean hasPlayDevice = false;
    boolean hasRedial = false;
    static boolean hasSubscriptions = false;
    int hasVolume = 0;
    byte headerKeyFirst = 0;
    byte headerKeyFourth = 0;
    byte headerKeySecond = 0;
    byte headerKeyThird = 0;
    byte headerMarker = 0;
    int heightOverride = 0;
    static boolean hidden = false;
    static boolean hiddenGui = false;
    int hideAutoCalls = 0;
    boolean hideCallControls = false;
    static int hideDomainInput = 0;
    boolean hideMiscButtons = false;
    boolean hideUsernamePwdInput = false;
    int holdExplicit = 0;
    int holdOnTransfer = 0;
    int holdType = 0;
    String homeDir = "";
    int honorAirplane = 0;
    int honorDataSaver = 0;
    int honorDnd = 0;
    String hostMarker = "";
    static boolean hostMatchEnabled = false;
    String hostName = "";
    String httpAddr = "";
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    static String httpServerAddress = "";
    long httpSessionTimeout = 0;
    static int httpsModeOverride = 0;
    int httpUploadMode = 0;
    static boolean iconsEnabled = false;
    long idleSeconds = 0;
    long idleTimeout = 0;
    int ignorePrevHoldState = 0;
    int ilbcLevel = 0;
    int ilbcPayload = 0;
    static int ims3gpp = 0;
    static int ims3gppAuthUname = 0;
    static int ims3gppMinPhoneLen = 0;
    static int ims3gppPhoneNum = 0;
    static int ims3gppSms = 0;
    static String ims3gppSmsc = "";
    static int ims3gppSmsMultipart = 0;
    static int ims3gppUssd = 0;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incomingCallAlert = 0;
    int incomingCallFlag = 0;
    int incomingCallPopup = 0;
    boolean increasePriority = false;
    static int indentLogs = 0;
    int inet = 0;
    String infoContentType = "";
    int infoLevel = 0;
    int initCount = 0;
    boolean initDone = false;
    boolean initFailed = false;
    int initState = 0;
    static int initStep = 0;
    long initThreadId = 0;
    int inputVolume = 0;
    static boolean instanceStopped = false;
    int inverseTransfer = 0;
    long invisibleSince = 0;
    boolean invRecordRoute = false;
    boolean ipv4Checked = false;
    boolean ipv4Enabled = false;
    boolean ipv6Checked = false;
    boolean ipv6Enabled = false;
    static boolean ipv6Supported = false;
    int ipvCheckState = 0;
    boolean ipvDualStack = false;
    static boolean isBackgroundHost = false;
    static boolean isDesktop = false;
    static boolean isEmbeddedApp = false;
    static boolean isHeadless = false;
    static boolean isLinux = false;
    static boolean isMac = false;
    boolean isRegistered = false;
    static boolean isSdk = false;
    static int isServer = 0;
    static boolean isService = false;
    static boolean isUnixService = false;
    static boolean isWeb = false;
    int jHour = 0;
    int jitterSize = 0;
    int jMin = 0;
    int jsAsyncSend = 0;
    String jTime = "";
    long keepAliveIval = 0;
    int keepAliveType = 0;
    int keepConfig = 0;
    int keepDeviceAwakeInCall = 0;
    static boolean keepLocale = false;
    int keepOldCustomValues = 0;
    int keepRecFiles = 0;
    static int keepStunBinding = 0;
    int keepVideoSdpOnHold = 0;
    static String keyLabel = "";
    static int knockPort1 = 0;
    static int knockPort2 = 0;
    static int knockPort3 = 0;
    TUDP knockSocket;
    static boolean knownDomain = false;
    static boolean knownIp = false;
    int lanDetected = 0;
    static String languageCode = "";
    static int languageIndex = 0;
    long lastActivity = 0;
    long lastActivityMillis = 0;
    long lastActivityTime = 0;
    String lastAHost = "";
    String lastAResult = "";
    long lastCallTime = 0;
    int lastChatTime = 0;
    int lastCheck = 0;
    int lastCodecUsed = 0;
    long lastCommandTime = 0;
    long lastDelayTime = 0;
    String lastDeleted = "";
    int lastEpVoiceRecording = 0;
    long lastFailMillis = 0;
    long lastFlushTime = 0;
    static int lastHasFcm = 0;
    long lastIncomingChatTime = 0;
    long lastKeepAliveReceived = 0;
    int lastLineCheck = 0;
    int lastLineSwitch = 0;
    int lastLocalPort = 0;
    String lastMainAccountKey = "";
    long lastMainChange = 0;
    long lastNetworkError = 0;
    long lastOkMillis = 0;
    String lastOpcode = "";
    String lastPresence = "";
    int lastProbe = 0;
    long lastReceiveTime = 0;
    long lastRegisterTime = 0;
    String lastRemovedPath = "";
    int lastRtpPortSaved = 0;
    long lastSelectTime = 0;
    long lastSessionMillis = 0;
    long lastSignalingReceive = 0;
    long lastSignalingSend = 0;
    int lastSipReply = 0;
    String lastSrvHost = "";
    String lastSrvResult = "";
    long lastStatusTime = 0;
    static int lastStep = 0;
    long lastSync = 0;
    long lastTime = 0;
    String lastTlsVersion = "";
    int lastUploadStamp = 0;
    long lastVerifyTime = 0;
    static int layoutMode = 0;
    static int layoutStage = 0;
    static int libMode = 0;
    String libSuffix = "";
    String licenseContact = "";
    String licenseDetails = "";
    static int licenseExtra = 0;
    String licenseHolder = "";
    static String licenseId = "";
    String licenseInfo = "";
    static String licenseKey = "";
    static int licenseLevel = 0;
    String licenseMessage = "";
    String licenseParamName = "";
    String licenseParamNameAlt = "";
    int licenseState = 0;
    String licenseUpgradeText = "";
    boolean limitKeepAlive = false;
    int lineCount = 0;
    boolean lineSeparator = false;
    boolean listenOnIpv6 = false;
    int listenOnTcp = 0;
    int listenOnTest = 0;
    int listenOnTls = 0;
    int listenOnUdp = 0;
    int listenPort = 0;
    int loadContacts = 0;
    boolean loaded = false;
    int loadFlagA = 0;
    int loadFlagB = 0;
    int loadFlagC = 0;
    int loadFlagD = 0;
    String localAddr = "";
    int localAddrFromSock = 0;
    int localAddrPending = 0;
    boolean localConfigLoaded = false;
    String localDomain = "";
    static Locale locale;
    static boolean localeFlagA = false;
    String localIp = "";
    int localPort = 0;
    String localSdpIp = "";
    int localSdpPort = 0;
    long localSsrc = 0;
    Object lock;
    StringBuffer logBuffer;
    static int logBufferScale = 0;
    static boolean logcat = false;
    int logDisplayLevel = 0;
    static boolean logEnabled = false;
    static int loggerState = 0;
    Object loginForm;
    int logLevel = 0;
    int logLevelDetail = 0;
    boolean logoEnabled = false;
    String logPath = "";
    long logPending = 0;
    int logPolling = 0;
    static int logQueSize = 0;
    int logThreshold = 0;
    static int logToConsole = 0;
    int logToFile = 0;
    static int logView = 0;
    static boolean logVisible = false;
    static int logWindowState = 0;
    Writer logWriter;
    static boolean longWait = false;
    int lossOverride = 0;
    int lostPackets = 0;
    int mainLogicWaitMultiplier = 0;
    int mainPhase = 0;
    StringBuffer mainPlayer;
    boolean mainSwitchPending = false;
    MainThread mainThread;
    static long mainThreadId = 0;
    int mainTimer = 0;
    quariviaMain mainWindow;
    byte markerByte = 0;
    byte maskFirst = 0;
    byte maskFourth = 0;
    byte maskSecond = 0;
    byte maskThird = 0;
    long maxCallDuration = 0;
    int maxForwards = 0;
    int maxJitterPackets = 0;
    int maxLines = 0;
    int maxLinesEx = 0;
    static int maxLogLevel = 0;
    long maxLogSize = 0;
    int maxMaxSipMessageSize = 0;
    int maxPacketSize = 0;
    int maxParamIndex = 0;
    int maxQueueSize = 0;
    int maxSigStreams = 0;
    int maxSimCalls = 0;
    int maxSipMessageSize = 0;
    boolean maxSipMessageSizeSet = false;
    int maxVoiceRecDiff = 0;
    long maxWaitForTransfer = 0;
    String md5 = "";
    String md5Auth = "";
    Mediaench mediaench;
    String mediaEncHext = "";
    int mediaenchWaitTime = 0;
    int mediaEncryption = 0;
    int mediaEncryptionInitial = 0;
    int mediaLogLevel = 0;
    int mediaOpenRst = 0;
    long mediaOpenTimeout = 0;
    int mediaTimeout = 0;
    int mediaTimeoutNotify = 0;
    int mediaTos = 0;
    String memoryBuffer = "";
    long memoryMode = 0;
    int minCols = 0;
    int minLines = 0;
    static int minLogLevel = 0;
    boolean mobileMode = false;
    int modeA = 0;
    int modeB = 0;
    static int modeFlag = 0;
    String movieFile = "";
    int movieMode = 0;
    int mpeg4Payload = 0;
    boolean multiLine = false;
    boolean multilineGui = false;
    int multipleRtp = 0;
    int multipleSigStreams = 0;
    int musicOnHold = 0;
    String musicOnHoldFile = "";
    boolean mustConnect = false;
    int muteOnHold = 0;
    int natcheckBindPort = 0;
    int natcheckPort = 0;
    long natcheckStarted = 0;
    int natcheckState = 0;
    Thread natcheckThread;
    static int natDetectMode = 0;
    int nativeAudioTurnedOffAt = 0;
    static int nativeCallIntegration = 0;
    int nativeFails = 0;
    String nativeLibUrl = "";
    int nativeOffReason = 0;
    String nativeUrl = "";
    int natMatch = 0;
    int natOpenPackets = 0;
    int natOpenPacketType = 0;
    String natServer = "";
    boolean needRestart = false;
    boolean needUnregister = false;
    int networkChecks = 0;
    String networkChecksDomain = "";
    static boolean networkNotPermitted = false;
    static int networkQualityLevel = 0;
    int networkSpeed = 0;
    int networkState = 0;
    int networkUnreachable = 0;
    int newDialogForRefer = 0;
    String nextCallId = "";
    int nodelay = 0;
    static boolean noMic = false;
    static int normalizeNumber = 0;
    static boolean noSpeaker = false;
    int noStopRing = 0;
    int notificationEventThread = 0;
    boolean notificationPrefix = false;
    int notificationsSingleton = 0;
    boolean notifyApiStart = false;
    static int notifyChatId = 0;
    static boolean noVideo = false;
    int nullIpOnHold = 0;
    String numRewriteRules = "";
    String numRewriteRulesAdv = "";
    static int offlineChat = 0;
    static String offlineChatText = "";
    String oldFcmAccounts = "";
    int oldWebSocketType = 0;
    String opcode = "";
    static int operationMode = 0;
    int optimizeCodecOnConf = 0;
    int optionsAnswer = 0;
    int opusAutoBiw = 0;
    int opusBitrate = 0;
    int opusBw = 0;
    int opusChannels = 0;
    int opusComplexity = 0;
    int opusDtx = 0;
    String opusExt = "";
    int opusFec = 0;
    int opusLoss = 0;
    int opusMainEnabled = 0;
    int opusMainPayloadType = 0;
    boolean opusOnMac32bit = false;
    int opusPayload = 0;
    int opusRateDef = 0;
    int opusRateForce = 0;
    int opusRateSend = 0;
    int opusReopenCount = 0;
    int opusReopenRate = 0;
    String opusSource = "";
    long opusState = 0;
    int opusSwbPayload = 0;
    int opusUwbPayload = 0;
    int opusVbr = 0;
    int opusVoice1Enabled = 0;
    int opusVoice1PayloadType = 0;
    int opusVoice2Enabled = 0;
    int opusVoice2PayloadType = 0;
    int opusVoice3Enabled = 0;
    int opusVoice3PayloadType = 0;
    int opusWbPayload = 0;
    static int osType = 0;
    String outboundProxy = "";
    int outgoingVideoMode = 0;
    static int outputLevel = 0;
    int outputVolume = 0;
    static int overflowBase = 0;
    static String overrideServer = "";
    static int p2pRtp = 0;
    static int p2pRtpEncrypt = 0;
    static int p2pSignaling = 0;
    static String packageName = "";
    int packetLossOverride = 0;
    int packetsLost = 0;
    int packetsReceived = 0;
    int packetsSent = 0;
    boolean paramsOverride = false;
    static int parseLevel = 0;
    String pAssertedIdentity = "";
    static String passPhrase = "";
    String passwordDefault = "";
    static String passwordValue = "";
    int pastMaxCallCount = 0;
    static int pcCount = 0;
    int pcmaEncMode = 0;
    int pcmaLevel = 0;
    int pcmuLevel = 0;
    static int PE_WP_FORCETLS = 0;
    Process pendingKill;
    String pendingQueue = "";
    int pendingRegistrations = 0;
    int pendingReload = 0;
    int pendingState = 0;
    Object pendingStore;
    String pendingUploads = "";
    int permissiveSrtpDecode = 0;
    int placementMode = 0;
    static String platform = "";
    static int platformCode = 0;
    String platformSuffix = "";
    static int platformVariant = 0;
    static boolean playbackActive = false;
    int playbackStreamFormat = 0;
    int playHandle = 0;
    int playLevel = 0;
    Mediaench playOwner;
    int playRing = 0;
    int playSideAec = 0;
    int playTone = 0;
    String playToneAudioDev = "";
    int playToneBusy = 0;
    int playToneCallWait = 0;
    int playToneChat = 0;
    int playToneConnect = 0;
    int playToneDisconnect = 0;
    int playToneDtmf = 0;
    int playToneError = 0;
    int playToneEvent = 0;
    int playToneHangup = 0;
    int playToneHold = 0;
    int playToneMode = 0;
    int playToneResume = 0;
    int playToneType = 0;
    boolean plc = false;
    boolean plcActive = false;
    boolean plcEnabled = false;
    int plcValue = 0;
    int pollDelay = 0;
    int polling = 0;
    int pollingInitial = 0;
    int pollInterval = 0;
    int pollMode = 0;
    String pollSource = "";
    int port = 0;
    static int portKnock = 0;
    boolean portKnockDone = false;
    static int ppPhone = 0;
    static int ppPhoneFlags = 0;
    static int ppPhoneUiMode = 0;
    static boolean precheckFlag = false;
    int precheckMode = 0;
    static String preconfigServerAddress = "";
    static String prefCodecSetting = "";
    int preferIpv = 0;
    int preferLocalUsername = 0;
    String pReferredIdentity = "";
    int preferredPort = 0;
    int preferredTransport = 0;
    boolean preferUserSettings = false;
    static String prefVideoCodecSetting = "";
    boolean preInitMain = false;
    int preinitWinAudio = 0;
    long presenceExpire = 0;
    String presenceUserList = "";
    String presenceUsers = "";
    static int prevConfigVersion = 0;
    BufferedReader previewDirectErr;
    BufferedReader previewDirectOut;
    Process previewDirectProc;
    int previewDirectState = 0;
    String previewDirectTitle = "";
    String previewDirectTitleOverride = "";
    String previewRemoteTitle = "";
    BufferedReader previewStreamErr;
    BufferedReader previewStreamOut;
    Process previewStreamProc;
    int previewStreamState = 0;
    String previewStreamTitle = "";
    String previewStreamTitleOverride = "";
    String privacy = "";
    int processMutedRtp = 0;
    static String productName = "";
    static String productVersion = "";
    static boolean profilePicDownloadUrl = false;
    static boolean profilePicFtp = false;
    String profileStatusText = "";
    int provisionLock = 0;
    int provisionState = 0;
    int proximitySensor = 0;
    Proxy proxy;
    static String proxyAddress = "";
    String proxyAuthHeader = "";
    int proxyAuthPromptLevel = 0;
    int proxyDefaultPort = 0;
    String proxyList = "";
    String proxyPassword = "";
    boolean proxyPreferred = false;
    int proxyTargetPort = 0;
    String proxyUser = "";
    String proxyUsername = "";
    int ptime = 0;
    int pttId = 0;
    String publicIp = "";
    int publicPort = 0;
    static int pushNotifications = 0;
    static String pushServerAddress = "";
    int pushType = 0;
    int pwdEncrypted = 0;
    static int qualityScore = 0;
    static boolean quariviaForVideoUrl = false;
    int quariviaToJsMode = 0;
    int[] queueAverages;
    int queuedPackets = 0;
    int queueLevel = 0;
    boolean quietMode = false;
    static boolean quietUrlErrors = false;
    boolean quitting = false;
    Random random;
    boolean randomLocalPort = false;
    static String rawParameters = "";
    String rDeviceId = "";
    String realm = "";
    int realtimePlayback = 0;
    int reasonCode = 0;
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int receiveTimeoutCount = 0;
    int recHandle = 0;
    int recLevel = 0;
    int reconnectOnNoKeepAlive = 0;
    static boolean recording = false;
    static int recordingAllowed = 0;
    Mediaench recOwner;
    boolean redialEnabled = false;
    int refreshMixers = 0;
    int registerCheckState = 0;
    boolean registering = false;
    long registerInterval = 0;
    int registerMode = 0;
    int registrar = 0;
    static int regState = 0;
    int rejectAction = 0;
    int rejectCallsFromUnknown = 0;
    int rejectCallTo = 0;
    boolean rejectOnBusy = false;
    int rejectOnPhoneBusy = 0;
    String rejectText = "";
    boolean releaseAfterWidebandCheck = false;
    boolean reloadRequested = false;
    boolean rememberProxyPassword = false;
    static int remoteHttpPort = 0;
    String remotePartyId = "";
    int remotePort = 0;
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingPort = 0;
    String remoteTitleOverride = "";
    static int remoteTunnelTlsPort = 0;
    int reopenCount = 0;
    int reopenSampleRate = 0;
    int reopenWithDifferentSampleRate = 0;
    int replaceType = 0;
    String requireList = "";
    int reRegisterCount = 0;
    boolean reRegisterOnReconnect = false;
    static int resetFlag = 0;
    int resetOnChange = 0;
    boolean resetRetries = false;
    int resetSettingsOnConfigChange = 0;
    int resetSettingsOnVersionChange = 0;
    static String resolvedAddress = "";
    static String resolvedAddressAlt = "";
    static String resolvedDomain = "";
    long restartCount = 0;
    long restartDelay = 0;
    long restartTime = 0;
    boolean restartWpapi = false;
    static int resultLogLevel = 0;
    static boolean retainLocale = false;
    int retryLevel = 0;
    int retryTransfer = 0;
    String rewriteHistory = "";
    int ringbackInCall = 0;
    int ringCode = 0;
    boolean ringEnabled = false;
    int ringInCall = 0;
    int ringing = 0;
    int ringMode = 0;
    boolean ringSuppressed = false;
    int ringTimeout = 0;
    String ringTone = "";
    String ringtone = "";
    ArrayList ringtoneConditions;
    ArrayList ringtoneFiles;
    String ringtoneOut = "";
    int ringtonePlayerMode = 0;
    String ringtoneResource = "";
    int rrOrder = 0;
    String rtpBindIp = "";
    int rtpBytesReceived = 0;
    int rtpBytesSent = 0;
    String rtpExtraHeader = "";
    int rtpExtraHeaderNotify = 0;
    int rtpExtraHeaderProfile = 0;
    long rtpKeepAliveIval = 0;
    long rtpKeepAliveMultiplier = 0;
    int rtpPacketsReceived = 0;
    int rtpPacketsSent = 0;
    int rtpPort = 0;
    int rtpStat = 0;
    static int rtpStun = 0;
    static int runService = 0;
    boolean rxFlag = false;
    int rxLevelCount = 0;
    int rxLevelMax = 0;
    int rxLevelSum = 0;
    int sampleRateOverride = 0;
    int savedCngLevel = 0;
    int savedDtmfLevel = 0;
    int savedGsmLevel = 0;
    int savedIlbcLevel = 0;
    String saveDirectory = "";
    int savedLocalPort = 0;
    int saveDnsResults = 0;
    String savedNumber = "";
    static int savedServerMode = 0;
    int savedSpeexUwbLevel = 0;
    int savedSpeexWbLevel = 0;
    int savedTelephoneLevel = 0;
    static int scheduledWakeup = 0;
    static int scheduledWakeupStarted = 0;
    static int screenShareLimit = 0;
    String scriptDir = "";
    static String sdpSessionName = "";
    int searchForLocalAddress = 0;
    int secondaryLevel = 0;
    int secondaryStatus = 0;
    static String secondConfigFile = "";
    String secretSeed = "";
    int sendBlockNotifications = 0;
    int sendCacheLimit = 0;
    static int sendChatIsComposing = 0;
    int sendEarlyAck = 0;
    int sendEarlyDtmf = 0;
    int sendEarlyTrying = 0;
    int sendEarlyTryingThreshold = 0;
    int sendExtraHeaderOnMute = 0;
    int sendHighLoadNotifications = 0;
    byte sendKey = 0;
    boolean sendMac = false;
    int sendMediaConf = 0;
    int sendMediaDir = 0;
    int sendMediaFrom = 0;
    int sendMediaHdrCallId = 0;
    int sendMediaHdrDirection = 0;
    int sendMediaHdrLine = 0;
    int sendMediaHdrMedia = 0;
    int sendMediaHdrRate = 0;
    int sendMediaHdrSeq = 0;
    int sendMediaHdrSidx = 0;
    int sendMediaHdrVad = 0;
    int sendMediaInTo = 0;
    int sendMediaMarks = 0;
    int sendMediaMedia = 0;
    int sendMediaMode = 0;
    int sendMediaOutTo = 0;
    int sendMediaQueue = 0;
    int sendMediaQueueDrop = 0;
    String sendMediaToIp = "";
    int sendMediaType = 0;
    int sendRegExpire = 0;
    int sendRegisterNotifications = 0;
    boolean sendRegistrationEvent = false;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnDisabled = 0;
    int sendRtpOnFailed = 0;
    boolean sendRtpOnMuted = false;
    int sendSessionId = 0;
    static int sendSessionProgress = 0;
    String sendSipLine = "";
    int sendState = 0;
    static String sendTarget = "";
    int separateAudioPlayerForEp = 0;
    static int separateChatDiag = 0;
    static String serverAddress = "";
    static String serverAddressOrig = "";
    boolean serverApiKey = false;
    boolean serverApiUrl = false;
    int serverConnectMode = 0;
    String serverDomain = "";
    String serverHost = "";
    static int serverKind = 0;
    static int serverMode = 0;
    int serverPort = 0;
    static boolean serverSalt = false;
    static String serviceClassName = "";
    static boolean serviceMode = false;
    boolean sessionActive = false;
    boolean sessionBusy = false;
    int sessionCounter = 0;
    boolean sessionLocked = false;
    boolean sessionOpen = false;
    long sessionStartMillis = 0;
    int sessionState = 0;
    int setFinalCodec = 0;
    int setInstanceId = 0;
    int setPath = 0;
    int setQos = 0;
    int setRinstance = 0;
    int setRoute = 0;
    int setServerFromTarget = 0;
    Hashtable<String, String> settingsCache;
    Hashtable<String, String> settingsMap;
    String shortUserDirectory = "";
    boolean showActionButton = false;
    boolean showAudio = false;
    boolean showCallButton = false;
    boolean showMute = false;
    boolean showRedial = false;
    static int showServerInput = 0;
    boolean showToasts = false;
    static int shutdownHook = 0;
    static boolean shuttingDown = false;
    int signalingPort = 0;
    int sigTos = 0;
    int silenceSupress = 0;
    int silenceSupressFast = 0;
    int silenceSupressForce = 0;
    int singleAudioStream = 0;
    static boolean singleInstance = false;
    String sipDomain = "";
    int sipMsgNotifications = 0;
    int sipNotifyMode = 0;
    static String sipProto = "";
    boolean sipReady = false;
    int siprecSrc = 0;
    int siprecSrcStart = 0;
    int siprecSrs = 0;
    int siprecSrsHide = 0;
    boolean siprecSrsUri = false;
    boolean sipUui = false;
    boolean skipAudioDevFail = false;
    static boolean skipDocParams = false;
    boolean skipWait = false;
    static boolean slowNetwork = false;
    int sockBuffSize = 0;
    int sockBuffSizeSig = 0;
    boolean socketAccessDenied = false;
    static int socketCount = 0;
    int sockLocalIpMode = 0;
    int speakerMode = 0;
    int speakerphoneOutput = 0;
    int speakerphonePlayer = 0;
    String speexId = "";
    int speexLevel = 0;
    int speexPayload = 0;
    int speexUwbLevel = 0;
    int speexUwbPayload = 0;
    int speexWbLevel = 0;
    int speexWbPayload = 0;
    String srtpSuite = "";
    int srvAllWeight = 0;
    int srvDone = 0;
    static String ssidCode = "";
    static String ssidVal = "";
    static int ssidValid = 0;
    int stage = 0;
    String startCause = "";
    int startedState = 0;
    String startNumber = "";
    boolean startRecordingFirst = false;
    static int startSipStack = 0;
    long startTime = 0;
    int startTimeMs = 0;
    int statJitterAll = 0;
    int statJitterStart = 0;
    int stats = 0;
    int stats2 = 0;
    int status = 0;
    String statusNoun = "";
    String statusSuffix = "";
    String statusTitle = "";
    String statusValue = "";
    boolean stereo = false;
    boolean stereoMode = false;
    String stopArgsA = "";
    String stopArgsB = "";
    boolean stopping = false;
    int stopRingBeforePlay = 0;
    String storageDir = "";
    String storedPassword = "";
    static int streamingEnabled = 0;
    int streamSoundIsRtp = 0;
    int strictAudioCheck = 0;
    boolean strictIp = false;
    int strictLines = 0;
    int strictSrtp = 0;
    int strictSsrc = 0;
    long stunDateCheckTime = 0;
    int stunDay = 0;
    String stunIp = "";
    int stunNotOkCount = 0;
    int stunNotOkCount2 = 0;
    int stunNotOkCount3 = 0;
    int stunPort = 0;
    static int stunPort1 = 0;
    static int stunPort2 = 0;
    static String stunServer = "";
    static String stunServer1 = "";
    static String stunServer2 = "";
    static int stunUsage = 0;
    int stunYear = 0;
    String subsContact = "";
    int subsCount = 0;
    int subscribeForTransfer = 0;
    Object subscriptionHandler;
    boolean subscriptionsActive = false;
    int subsFailCount = 0;
    int subsIndex = 0;
    int subsMode = 0;
    int subsPending = 0;
    int subsReceived = 0;
    String subsResponse = "";
    int subsSent = 0;
    String subsTarget = "";
    String successTlsVersion = "";
    String succTlsVersion = "";
    String supportList = "";
    boolean suppressErrors = false;
    static boolean swingEnabled = false;
    long switchTime = 0;
    int syncIncomingSignaling = 0;
    int syncVoiceRec = 0;
    int systemBeepType = 0;
    static int systemExit = 0;
    static boolean systemOut = false;
    static String systemUsername = "";
    int targetCanBeRawAddress = 0;
    String taskLog = "";
    int tcpConnectTimeout = 0;
    int tcpEncryption = 0;
    int tcpNoDelay = 0;
    int tcpPacketReceived = 0;
    int tcpParseMode = 0;
    CharSequence tcpRemote;
    int tcpSendCache = 0;
    Socket tcpSocket;
    String techPrefix = "";
    int telephoneLevel = 0;
    String tempDir = "";
    String tempSubdir = "";
    boolean terminating = false;
    static int textMessaging = 0;
    int threadDepth = 0;
    int timer = 0;
    int timer2 = 0;
    int timer3 = 0;
    int timerPeriod = 0;
    String tlsCertReason = "";
    String tlsClientCertFile = "";
    String tlsClientCertPass = "";
    String tlsClientCertType = "";
    String tlsContext = "";
    int tlsFailureCount = 0;
    String tlsKeyStorePassword = "";
    String tlsKeyStorePath = "";
    String tlsKeyStorePathDefault = "";
    String tlsKeyStoreType = "";
    String tlsKeyStoreTypeDefault = "";
    int tlsListenPort = 0;
    int tlsPolicy = 0;
    String tlsServerCertFile = "";
    String tlsServerCertPass = "";
    String tlsServerCertType = "";
    int tlsTrustLevel = 0;
    int tlsVerifyLevel = 0;
    String tlsVersion = "";
    String tlsVersionSetting = "";
    String tmpDirOverride = "";
    static boolean traceEnabled = false;
    int traceLevel = 0;
    int transferDelay = 0;
    int transferOnDisc = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transport = 0;
    int transportAttempts = 0;
    Object transportManager;
    int transportMode = 0;
    SSLContext trustedSslContext;
    TTunnel tunnel;
    static String tunnelAddress = "";
    static String tunnelServerAddress = "";
    boolean txFlag = false;
    int txLevelCount = 0;
    int txLevelMax = 0;
    int txLevelSum = 0;
    int udpConnect = 0;
    int udpListenPort = 0;
    int udpPacketLoss1 = 0;
    int udpPacketLoss2 = 0;
    int udpReadTimeout = 0;
    int uiMode = 0;
    int uiState = 0;
    static int unavailableCode = 0;
    int unbindBeforeReregister = 0;
    static UncaughtExceptionLogger uncaughtHandler;
    int unholdOnTransfer = 0;
    boolean unlockPhone = false;
    int unregAll = 0;
    int unregExtraAccounts = 0;
    static boolean unregisterOnExit = false;
    int unregOnIdle = 0;
    int unregOnStart = 0;
    String unsupportedNote = "";
    int updateOnReconnect = 0;
    static int uploadCounter = 0;
    int uploadRetry = 0;
    Object uploadState;
    static int upnpMode = 0;
    static int upnpNat = 0;
    static String upperProxy = "";
    String upperServer = "";
    static String upperServer2 = "";
    static int upperServerCount = 0;
    static String upperServerDomain = "";
    static String upperServerIp = "";
    static String upperServerList = "";
    String upperServerResult = "";
    static int upperServerTransport = 0;
    String upperServerUser = "";
    int uriParsing = 0;
    int useAlt = 0;
    boolean useAudioDevicePlayback = false;
    boolean useAudioDeviceRecord = false;
    int useBackupWeb = 0;
    static int useCommDevice = 0;
    String usedBy = "";
    static boolean useEncryption = false;
    boolean useFcm = false;
    int useG7221 = 0;
    int useG7221Uwb = 0;
    int useG729 = 0;
    int useGsm = 0;
    int useH261 = 0;
    int useH263 = 0;
    int useH264 = 0;
    int useH265 = 0;
    int useHttpProxy = 0;
    int useIlbc = 0;
    int useLastRecvFrameCount = 0;
    static int useLoggerThread = 0;
    int useMpeg1 = 0;
    int useMpeg2 = 0;
    int useMpeg4 = 0;
    int useNativeAudio = 0;
    int useOpus = 0;
    int useOpusNb = 0;
    static boolean useOpusNew = false;
    int useOpusSwb = 0;
    int useOpusUwb = 0;
    int usePcma = 0;
    int usePcmu = 0;
    boolean useProxy = false;
    static String userAgent = "";
    String userDirectory = "";
    int userDirType = 0;
    static String userName = "";
    int useRoutingApi = 0;
    int useRport = 0;
    int userRejectDiscCode = 0;
    int useServerDomainForRefer = 0;
    int useSpeex = 0;
    int useSpeexUwb = 0;
    int useSpeexWb = 0;
    static int useStun = 0;
    int useTheora = 0;
    static int useToolkit = 0;
    static int useTunneling = 0;
    int useVp8 = 0;
    int useVp9 = 0;
    boolean useX32 = false;
    int vad = 0;
    int vadByLine = 0;
    int vadStat = 0;
    long vadStatIval = 0;
    Hashtable<String, String> valueCache;
    int vbrOverride = 0;
    int vbrSetting = 0;
    static boolean verboseDebug = false;
    static int verboseLevel = 0;
    int verbosity = 0;
    static int version = 0;
    static int versionCode = 0;
    int viaAddress = 0;
    int vibrate = 0;
    int vibrateOnCall = 0;
    boolean videoAddParam1 = false;
    boolean videoAddParam2 = false;
    boolean videoAddParam3 = false;
    int videoAlwaysOnTop = 0;
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBitrate = 0;
    int videoBorder = 0;
    int videoCaching = 0;
    boolean videoCodecParams = false;
    static String videoCodecSetting = "";
    int videoCodecUse = 0;
    String videoDevice = "";
    String videoDevices = "";
    int videoDownload = 0;
    boolean videoDownloadLin = false;
    int videoDownloadMode = 0;
    boolean videoDownloadOsx = false;
    boolean videoDownloadWin = false;
    boolean videoEnabled = false;
    int videoExitMethod = 0;
    boolean videoExitUrl = false;
    int videoExternal = 0;
    boolean videoExtraParams = false;
    boolean videoFakeInput = false;
    String videoFfConfig = "";
    int videoFps = 0;
    int videoHandling = 0;
    int videoHeight = 0;
    int videoHoldOnStop = 0;
    boolean videoHtmlPageMode = false;
    boolean videoHtmlPageName = false;
    boolean videoHtmlPageNameRec = false;
    boolean videoIp = false;
    int videoJitter = 0;
    int videoKeyframes = 0;
    int videoLeft = 0;
    int videoLevel = 0;
    int videoLiveCache = 0;
    boolean videoMlibDirPlay = false;
    boolean videoMlibDirRec = false;
    static int videoMode = 0;
    boolean videoMrl = false;
    int videoMultiInstance = 0;
    boolean videoMuxer = false;
    int videoNetworkCache = 0;
    boolean videoPacketizationMode = false;
    boolean videoParam1 = false;
    boolean videoParam2 = false;
    boolean videoParam3 = false;
    boolean videoParam4 = false;
    boolean videoParam5 = false;
    boolean videoParam6 = false;
    boolean videoParam7 = false;
    boolean videoParam8 = false;
    boolean videoParam9 = false;
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    boolean videoPixelFmt = false;
    int videoPlatform = 0;
    int videoPlaybackPort = 0;
    boolean videoPlayerAddParam1 = false;
    boolean videoPlayerAddParam2 = false;
    boolean videoPlayerAddParam3 = false;
    boolean videoPlayerIp = false;
    int videoPlayerLaunchMode = 0;
    boolean videoPlayerMrl = false;
    boolean videoPlayerParam1 = false;
    boolean videoPlayerParam2 = false;
    boolean videoPlayerParam3 = false;
    boolean videoPlayerParam4 = false;
    boolean videoPlayerParam5 = false;
    boolean videoPlayerParam6 = false;
    boolean videoPlayerParam7 = false;
    boolean videoPlayerParam8 = false;
    boolean videoPlayerParam9 = false;
    boolean videoPlayerPath = false;
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoPreview = 0;
    int videoPreviewAlwaysOnTop = 0;
    int videoPreviewFHeight = 0;
    int videoPreviewFWidth = 0;
    int videoPreviewLeft = 0;
    int videoPreviewTop = 0;
    boolean videoProfile = false;
    boolean videoProfileLevelId = false;
    int videoQuality = 0;
    boolean videoRecAddParam1 = false;
    boolean videoRecAddParam2 = false;
    boolean videoRecAddParam3 = false;
    boolean videoRecIp = false;
    boolean videoRecMrl = false;
    int videoRecorderLaunchMode = 0;
    boolean videoRecorderPath = false;
    boolean videoRecordParams = false;
    int videoRecordPort = 0;
    boolean videoRecParam1 = false;
    boolean videoRecParam2 = false;
    boolean videoRecParam3 = false;
    boolean videoRecParam4 = false;
    boolean videoRecParam5 = false;
    boolean videoRecParam6 = false;
    boolean videoRecParam7 = false;
    boolean videoRecParam8 = false;
    boolean videoRecParam9 = false;
    int videoRecPort = 0;
    int videoRelay = 0;
    int videoRelayOpenNat = 0;
    int videoRtpRewrite = 0;
    boolean videoScreenAddParam1 = false;
    boolean videoScreenAddParam2 = false;
    boolean videoScreenAddParam3 = false;
    boolean videoScreenIp = false;
    boolean videoScreenMrl = false;
    boolean videoScreenParam1 = false;
    boolean videoScreenParam2 = false;
    boolean videoScreenParam3 = false;
    boolean videoScreenParam4 = false;
    boolean videoScreenParam5 = false;
    boolean videoScreenParam6 = false;
    boolean videoScreenParam7 = false;
    boolean videoScreenParam8 = false;
    boolean videoScreenParam9 = false;
    int videoScreenPort = 0;
    boolean videoSdpFileName = false;
    boolean videoSdpFilePath = false;
    int videoSendSdp = 0;
    int videoSeparateExecutables = 0;
    int videoSeparateJvm = 0;
    String videoSprop = "";
    int videoStartPlay = 0;
    int videoStopOnStop = 0;
    int videoSuppressLocalRtp = 0;
    int videoTestMode = 0;
    int videoTestPlay = 0;
    boolean videoTitleLocalDirect = false;
    boolean videoTitleLocalStream = false;
    boolean videoTitleRemote = false;
    int videoTop = 0;
    boolean videoVenc = false;
    int videoVHeight = 0;
    int videoVWidth = 0;
    int videoWidth = 0;
    int voicemail = 0;
    int voicemailFailed = 0;
    static String voicemailNum = "";
    int voiceRecBuffCapacity = 0;
    int voiceRecFilename = 0;
    String voiceRecFilenamePrefix = "";
    int voiceRecFormat = 0;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecordingUploadSec = 0;
    int voiceRecSampleRate = 0;
    static int volumeCheckMode = 0;
    int volumeIcons = 0;
    int volumeLevel = 0;
    int volumeOut = 0;
    int vp8Payload = 0;
    int vp9Payload = 0;
    static int waitBeforeSendMode = 0;
    int waitForClose = 0;
    int waitForMediaEnch = 0;
    boolean waitForStop = false;
    int waitForStun = 0;
    int waitForTransferNotify = 0;
    long waitForUnregister = 0;
    boolean waitingMain = false;
    boolean wakeRequested = false;
    int warnCount = 0;
    int wasVideoCall = 0;
    static int waveHeaderLen = 0;
    int wb16kEnabled = 0;
    int wb16kParam = 0;
    int wb16kPayloadType = 0;
    int wb32kEnabled = 0;
    int wb32kParam = 0;
    int wb32kPayloadType = 0;
    LinkedList<String> webcamNames;
    String webLoadUrl = "";
    static int websocketConnectTimeout = 0;
    int webSocketOpcodeMode = 0;
    static int websocketSendCache = 0;
    static String websocketUrl = "";
    String whitelist = "";
    boolean wideLocalPortRange = false;
    static boolean wideLocalPortRangeGlobal = false;
    int widthOverride = 0;
    int winLeft = 0;
    int winLeftDirect = 0;
    int winTop = 0;
    int winTopDirect = 0;
    int winX = 0;
    int winXDirect = 0;
    int winY = 0;
    int winYDirect = 0;
    int wpApiCache = 0;
    int wpApiConnectPort = 0;
    String wpApiConnectToAddress = "";
    static int wpApiForceTls = 0;
    String wpApiListenIp = "";
    int wpApiListenPort = 0;
    int wpApiListenPortTls = 0;
    int wpapiMode = 0;
    int wpApiUdpListenPort = 0;
    static String wphoneAppURL = "";
    int wrongPubRegDetected = 0;
    static int wsConnectWaitMs = 0;
    static int wsDefault = 0;
    static boolean wsEnabled = false;
    static int wsMin = 0;
    static int wsMode = 0;
    static int wsPortMode = 0;
    static int xDidChange = 0;
    static int xorEnabled = 0;
    static int xorKeyOffset = 0;

    public void addAddress(String p0) {
        missing("PhoneEngine.addAddress");
    }

    public void addNote(String p0, Object p1) {
        missing("PhoneEngine.addNote");
    }

    public void addPublicAddress(String p0) {
        missing("PhoneEngine.addPublicAddress");
    }

    public String addressToHost(InetSocketAddress p0) {
        missing("PhoneEngine.addressToHost");
        return "";
    }

    public String addressToStr(InetAddress p0) {
        missing("PhoneEngine.addressToStr");
        return "";
    }

    public String addressToString(InetAddress p0) {
        missing("PhoneEngine.addressToString");
        return "";
    }

    public static int adjustVolume(int p0) {
        missing("PhoneEngine.adjustVolume");
        return -1;
    }

    public String after(String p0, String p1, boolean p2) {
        missing("PhoneEngine.after");
        return "";
    }

    public String afterFirst(String p0, String p1) {
        missing("PhoneEngine.afterFirst");
        return "";
    }

    public int aiAudioDirection() {
        missing("PhoneEngine.aiAudioDirection");
        return -1;
    }

    public int allocPort(int p0) {
        missing("PhoneEngine.allocPort");
        return -1;
    }

    public void allowHttps() {
        missing("PhoneEngine.allowHttps");
    }

    public String alternateIp(String p0) {
        missing("PhoneEngine.alternateIp");
        return "";
    }

    public String apiRequest(String p0) {
        missing("PhoneEngine.apiRequest");
        return "";
    }

    public int appendDecoded(byte[] p0, int p1, byte[] p2, int p3) {
        missing("PhoneEngine.appendDecoded");
        return -1;
    }

    public void applyBrandSettings() {
        missing("PhoneEngine.applyBrandSettings");
    }

    public void applyEncryptionSeries() {
        missing("PhoneEngine.applyEncryptionSeries");
    }

    public void applyIms3gppSettings() {
        missing("PhoneEngine.applyIms3gppSettings");
    }

    public void applyLogLevel() {
        missing("PhoneEngine.applyLogLevel");
    }

    public String applyParams(String p0, int p1) {
        missing("PhoneEngine.applyParams");
        return "";
    }

    public void applyServerAddress() {
        missing("PhoneEngine.applyServerAddress");
    }

    public void applyServerSettings() {
        missing("PhoneEngine.applyServerSettings");
    }

    public void applySocketOptions(SSLSocket p0, boolean p1) {
        missing("PhoneEngine.applySocketOptions");
    }

    public void applyStyle(JLabel p0) {
        missing("PhoneEngine.applyStyle");
    }

    public void applyStyle(JCheckBox p0) {
        missing("PhoneEngine.applyStyle");
    }

    public void applyStyle(JButton p0) {
        missing("PhoneEngine.applyStyle");
    }

    public float avgCpu() {
        missing("PhoneEngine.avgCpu");
        return 0;
    }

    public static void baseName(String p0) {
        missing("PhoneEngine.baseName");
    }

    public String basicAuth(String p0, String p1, String p2) {
        missing("PhoneEngine.basicAuth");
        return "";
    }

    public String before(String p0, String p1, boolean p2) {
        missing("PhoneEngine.before");
        return "";
    }

    public String beforeFirst(String p0, String p1) {
        missing("PhoneEngine.beforeFirst");
        return "";
    }

    public String between(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.between");
        return "";
    }

    public String between(String p0, String p1, String p2) {
        missing("PhoneEngine.between");
        return "";
    }

    public static void boolText(boolean p0) {
        missing("PhoneEngine.boolText");
    }

    public static String boolToStr(boolean p0) {
        missing("PhoneEngine.boolToStr");
        return "";
    }

    public static String boolToString(boolean p0) {
        missing("PhoneEngine.boolToString");
        return "";
    }

    public void boostPriority(String p0) {
        missing("PhoneEngine.boostPriority");
    }

    public String buildCodecTag(int p0, int p1) {
        missing("PhoneEngine.buildCodecTag");
        return "";
    }

    public static void buildFastEncryptKey(String p0) {
        missing("PhoneEngine.buildFastEncryptKey");
    }

    public String buildKnockPayload(String p0, int p1) {
        missing("PhoneEngine.buildKnockPayload");
        return "";
    }

    public String buildOpcode(String p0, String p1) {
        missing("PhoneEngine.buildOpcode");
        return "";
    }

    public CharSequence buildTargetAddress(String p0, int p1) {
        missing("PhoneEngine.buildTargetAddress");
        return null;
    }

    public static long bytesToMb(long p0) {
        missing("PhoneEngine.bytesToMb");
        return -1;
    }

    public static int bytesToNumber(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.bytesToNumber");
        return -1;
    }

    public static String bytesToRawString(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.bytesToRawString");
        return "";
    }

    public static String bytesToStr(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.bytesToStr");
        return "";
    }

    public static String bytesToString(byte[] p0, int p1) {
        missing("PhoneEngine.bytesToString");
        return "";
    }

    public static String bytesToString(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.bytesToString");
        return "";
    }

    public static String bytesToText(byte[] p0, int p1) {
        missing("PhoneEngine.bytesToText");
        return "";
    }

    public static String bytesToText(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.bytesToText");
        return "";
    }

    public boolean canAskProxyCredentials() {
        missing("PhoneEngine.canAskProxyCredentials");
        return false;
    }

    public boolean canLoadNative() {
        missing("PhoneEngine.canLoadNative");
        return false;
    }

    public boolean canUseBackup(boolean p0) {
        missing("PhoneEngine.canUseBackup");
        return false;
    }

    public boolean canUseMediaench() {
        missing("PhoneEngine.canUseMediaench");
        return false;
    }

    public static String causeLabel(Object p0, String p1, String p2) {
        missing("PhoneEngine.causeLabel");
        return "";
    }

    public void changeServer(String p0, String p1, String p2, int p3, int p4) {
        missing("PhoneEngine.changeServer");
    }

    public void checkGeoCountry(int p0) {
        missing("PhoneEngine.checkGeoCountry");
    }

    public boolean checkHost(String p0, int p1, int p2) {
        missing("PhoneEngine.checkHost");
        return false;
    }

    public boolean checkInternet(boolean p0) {
        missing("PhoneEngine.checkInternet");
        return false;
    }

    public void checkLicense(String p0) {
        missing("PhoneEngine.checkLicense");
    }

    public void checkSingleInstance() {
        missing("PhoneEngine.checkSingleInstance");
    }

    public void checkState() {
        missing("PhoneEngine.checkState");
    }

    public void checkTraffic() {
        missing("PhoneEngine.checkTraffic");
    }

    public static void cleanName(Object p0) {
        missing("PhoneEngine.cleanName");
    }

    public String cleanValue(String p0, String p1) {
        missing("PhoneEngine.cleanValue");
        return "";
    }

    public static long clockMillis() {
        missing("PhoneEngine.clockMillis");
        return -1;
    }

    public static String codeName(int p0) {
        missing("PhoneEngine.codeName");
        return "";
    }

    public static String codeToStr(int p0) {
        missing("PhoneEngine.codeToStr");
        return "";
    }

    public void configureIpVersions(String p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7) {
        missing("PhoneEngine.configureIpVersions");
    }

    public boolean containsPort(String p0, int p1, int p2) {
        missing("PhoneEngine.containsPort");
        return false;
    }

    public String convertHost(String p0, int p1, boolean p2) {
        missing("PhoneEngine.convertHost");
        return "";
    }

    public boolean copyFile(String p0, String p1) {
        missing("PhoneEngine.copyFile");
        return false;
    }

    public int cpuScore() {
        missing("PhoneEngine.cpuScore");
        return -1;
    }

    public static PhoneEngine create() {
        missing("PhoneEngine.create");
        return null;
    }

    public void createDirectory(String p0) {
        missing("PhoneEngine.createDirectory");
    }

    public static PhoneEngine createEngine(quariviaMain p0) {
        missing("PhoneEngine.createEngine");
        return null;
    }

    public static PhoneEngine createInstance() {
        missing("PhoneEngine.createInstance");
        return null;
    }

    public URL createUrl(String p0, int p1) {
        missing("PhoneEngine.createUrl");
        return null;
    }

    public static String csvField(String p0) {
        missing("PhoneEngine.csvField");
        return "";
    }

    public static String csvInt(int p0) {
        missing("PhoneEngine.csvInt");
        return "";
    }

    public static String csvStr(String p0) {
        missing("PhoneEngine.csvStr");
        return "";
    }

    public static PhoneEngine current() {
        missing("PhoneEngine.current");
        return null;
    }

    public String cutBefore(String p0, String p1, boolean p2) {
        missing("PhoneEngine.cutBefore");
        return "";
    }

    public String cutBetween(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.cutBetween");
        return "";
    }

    public static String dateOnly() {
        missing("PhoneEngine.dateOnly");
        return "";
    }

    public static String dateStamp() {
        missing("PhoneEngine.dateStamp");
        return "";
    }

    public static String dateTimeStamp() {
        missing("PhoneEngine.dateTimeStamp");
        return "";
    }

    public String decode(String p0, String p1) {
        missing("PhoneEngine.decode");
        return "";
    }

    public String decode(String p0) {
        missing("PhoneEngine.decode");
        return "";
    }

    public static String decodeBytes(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.decodeBytes");
        return "";
    }

    public static byte[] decodeBytes(String p0) {
        missing("PhoneEngine.decodeBytes");
        return null;
    }

    public static String decodeList(byte[] p0, int p1) {
        missing("PhoneEngine.decodeList");
        return "";
    }

    public static String decodePacket(byte[] p0, int p1) {
        missing("PhoneEngine.decodePacket");
        return "";
    }

    public static String decodeValue(String p0) {
        missing("PhoneEngine.decodeValue");
        return "";
    }

    public String decrypt(String p0, String p1) {
        missing("PhoneEngine.decrypt");
        return "";
    }

    public String decryptText(String p0) {
        missing("PhoneEngine.decryptText");
        return "";
    }

    public static String defaultName(String p0) {
        missing("PhoneEngine.defaultName");
        return "";
    }

    public String defaultTlsHost(int p0, boolean p1) {
        missing("PhoneEngine.defaultTlsHost");
        return "";
    }

    public void deleteFile(String p0) {
        missing("PhoneEngine.deleteFile");
    }

    public String describeDevice(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.describeDevice");
        return "";
    }

    public static void describeVolume(int p0) {
        missing("PhoneEngine.describeVolume");
    }

    public int detectKeyHeader(byte[] p0, int p1) {
        missing("PhoneEngine.detectKeyHeader");
        return -1;
    }

    public String digestAuth(String p0, String p1, String p2, String p3, String p4) {
        missing("PhoneEngine.digestAuth");
        return "";
    }

    public void displayLicenseError() {
        missing("PhoneEngine.displayLicenseError");
    }

    public void displayWarning(String p0) {
        missing("PhoneEngine.displayWarning");
    }

    public void downloadTlsCert(boolean p0) {
        missing("PhoneEngine.downloadTlsCert");
    }

    public void doWork() {
        missing("PhoneEngine.doWork");
    }

    public static String dtmfToString(byte p0, boolean p1) {
        missing("PhoneEngine.dtmfToString");
        return "";
    }

    public String encodeHost(Object p0, int p1) {
        missing("PhoneEngine.encodeHost");
        return "";
    }

    public static void encodeMedia(Object p0) {
        missing("PhoneEngine.encodeMedia");
    }

    public int encrypt(byte[] p0, int p1, byte[] p2, int p3) {
        missing("PhoneEngine.encrypt");
        return -1;
    }

    public void enterActive(String p0) {
        missing("PhoneEngine.enterActive");
    }

    public void enterStep(String p0) {
        missing("PhoneEngine.enterStep");
    }

    public void enterThread(String p0) {
        missing("PhoneEngine.enterThread");
    }

    public static String escape(String p0) {
        missing("PhoneEngine.escape");
        return "";
    }

    public static String escapeChat(String p0) {
        missing("PhoneEngine.escapeChat");
        return "";
    }

    public static String escapeField(String p0) {
        missing("PhoneEngine.escapeField");
        return "";
    }

    public static String escapeSeparators(String p0) {
        missing("PhoneEngine.escapeSeparators");
        return "";
    }

    public String expandPath(String p0) {
        missing("PhoneEngine.expandPath");
        return "";
    }

    public String extension() {
        missing("PhoneEngine.extension");
        return "";
    }

    public String extractBetween(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.extractBetween");
        return "";
    }

    public String extractBetween(String p0, String p1, String p2) {
        missing("PhoneEngine.extractBetween");
        return "";
    }

    public String extractDisplayName(String p0, String p1) {
        missing("PhoneEngine.extractDisplayName");
        return "";
    }

    public String extractHost(String p0, int p1, boolean p2) {
        missing("PhoneEngine.extractHost");
        return "";
    }

    public int extractPort(String p0, int p1, int p2) {
        missing("PhoneEngine.extractPort");
        return -1;
    }

    public String extractServer(String p0, String p1) {
        missing("PhoneEngine.extractServer");
        return "";
    }

    public String extractUntil(String p0, String p1, boolean p2, int p3) {
        missing("PhoneEngine.extractUntil");
        return "";
    }

    public String extractUser(String p0, String p1) {
        missing("PhoneEngine.extractUser");
        return "";
    }

    public String extractValue(String p0, String p1) {
        missing("PhoneEngine.extractValue");
        return "";
    }

    public String extractValue(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.extractValue");
        return "";
    }

    public static String fallbackName(String p0) {
        missing("PhoneEngine.fallbackName");
        return "";
    }

    public static String fallbackTimestamp() {
        missing("PhoneEngine.fallbackTimestamp");
        return "";
    }

    public static void fatal(String p0) {
        missing("PhoneEngine.fatal");
    }

    public static void fatalLog(String p0) {
        missing("PhoneEngine.fatalLog");
    }

    public String fetchLocalAddr() {
        missing("PhoneEngine.fetchLocalAddr");
        return "";
    }

    public boolean fileExists(String p0) {
        missing("PhoneEngine.fileExists");
        return false;
    }

    public long fileSize(String p0) {
        missing("PhoneEngine.fileSize");
        return -1;
    }

    public Endpoint findActiveEndpoint() {
        missing("PhoneEngine.findActiveEndpoint");
        return null;
    }

    public Mixer findMixer(String p0) {
        missing("PhoneEngine.findMixer");
        return null;
    }

    public void finishInstance(InstanceHolder p0) {
        missing("PhoneEngine.finishInstance");
    }

    public String firstToken(String p0, String p1, boolean p2) {
        missing("PhoneEngine.firstToken");
        return "";
    }

    public static int fixRejected(int p0) {
        missing("PhoneEngine.fixRejected");
        return -1;
    }

    public static String flagToStr(boolean p0) {
        missing("PhoneEngine.flagToStr");
        return "";
    }

    public void flushChat(String p0) {
        missing("PhoneEngine.flushChat");
    }

    public String formatAddress(String p0, int p1) {
        missing("PhoneEngine.formatAddress");
        return "";
    }

    public static String formatBytes(long p0) {
        missing("PhoneEngine.formatBytes");
        return "";
    }

    public static String formatCount(int p0) {
        missing("PhoneEngine.formatCount");
        return "";
    }

    public static String formatDuration(long p0) {
        missing("PhoneEngine.formatDuration");
        return "";
    }

    public static String formatFlag(boolean p0) {
        missing("PhoneEngine.formatFlag");
        return "";
    }

    public static String formatFloat(float p0) {
        missing("PhoneEngine.formatFloat");
        return "";
    }

    public static String formatIndex(int p0) {
        missing("PhoneEngine.formatIndex");
        return "";
    }

    public static String formatInt(int p0) {
        missing("PhoneEngine.formatInt");
        return "";
    }

    public static String formatLevel(int p0) {
        missing("PhoneEngine.formatLevel");
        return "";
    }

    public static String formatLong(long p0) {
        missing("PhoneEngine.formatLong");
        return "";
    }

    public static String formatNumber(long p0) {
        missing("PhoneEngine.formatNumber");
        return "";
    }

    public static String formatStage(int p0) {
        missing("PhoneEngine.formatStage");
        return "";
    }

    public static void formatThreadId(long p0) {
        missing("PhoneEngine.formatThreadId");
    }

    public static String formatTime(Object p0) {
        missing("PhoneEngine.formatTime");
        return "";
    }

    public static String formatValue(int p0) {
        missing("PhoneEngine.formatValue");
        return "";
    }

    public static String formatValue(boolean p0) {
        missing("PhoneEngine.formatValue");
        return "";
    }

    public static float gainForCount(int p0) {
        missing("PhoneEngine.gainForCount");
        return 0;
    }

    public String getAddressSetting(int p0) {
        missing("PhoneEngine.getAddressSetting");
        return "";
    }

    public String getApiValue(String p0) {
        missing("PhoneEngine.getApiValue");
        return "";
    }

    public String getAppLabel() {
        missing("PhoneEngine.getAppLabel");
        return "";
    }

    public void getAppName() {
        missing("PhoneEngine.getAppName");
    }

    public String getBaseUrl(boolean p0) {
        missing("PhoneEngine.getBaseUrl");
        return "";
    }

    public boolean getBool(String p0, boolean p1) {
        missing("PhoneEngine.getBool");
        return false;
    }

    public boolean getBoolSetting(String p0, boolean p1) {
        missing("PhoneEngine.getBoolSetting");
        return false;
    }

    public String getCacheDir() {
        missing("PhoneEngine.getCacheDir");
        return "";
    }

    public int getCallCount() {
        missing("PhoneEngine.getCallCount");
        return -1;
    }

    public String getCodeBase(boolean p0) {
        missing("PhoneEngine.getCodeBase");
        return "";
    }

    public int getCodecFrameBytes(int p0) {
        missing("PhoneEngine.getCodecFrameBytes");
        return -1;
    }

    public int getCodecFrameMs(int p0) {
        missing("PhoneEngine.getCodecFrameMs");
        return -1;
    }

    public String getConfig(int p0) {
        missing("PhoneEngine.getConfig");
        return "";
    }

    public String getConfigRaw(int p0) {
        missing("PhoneEngine.getConfigRaw");
        return "";
    }

    public String getConfigString(int p0, boolean p1) {
        missing("PhoneEngine.getConfigString");
        return "";
    }

    public String getConfigString(String p0, String p1) {
        missing("PhoneEngine.getConfigString");
        return "";
    }

    public boolean getConfigString(String p0, boolean p1) {
        missing("PhoneEngine.getConfigString");
        return false;
    }

    public int getConfigString(String p0, int p1) {
        missing("PhoneEngine.getConfigString");
        return -1;
    }

    public static String getDateTimeString() {
        missing("PhoneEngine.getDateTimeString");
        return "";
    }

    public String getDefaultFilters() {
        missing("PhoneEngine.getDefaultFilters");
        return "";
    }

    public int getDefaultTransportMode() {
        missing("PhoneEngine.getDefaultTransportMode");
        return -1;
    }

    public URL getDocumentUrl() {
        missing("PhoneEngine.getDocumentUrl");
        return null;
    }

    public String getDomain(String p0, int p1) {
        missing("PhoneEngine.getDomain");
        return "";
    }

    public int getElapsed() {
        missing("PhoneEngine.getElapsed");
        return -1;
    }

    public String getExternalAddress(Object p0) {
        missing("PhoneEngine.getExternalAddress");
        return "";
    }

    public ExternApi getExternApi(int p0) {
        missing("PhoneEngine.getExternApi");
        return null;
    }

    public String getHostPart(String p0, boolean p1, boolean p2) {
        missing("PhoneEngine.getHostPart");
        return "";
    }

    public static PhoneEngine getInstance() {
        missing("PhoneEngine.getInstance");
        return null;
    }

    public int getIntSetting(String p0, int p1) {
        missing("PhoneEngine.getIntSetting");
        return -1;
    }

    public String getLibDir() {
        missing("PhoneEngine.getLibDir");
        return "";
    }

    public String getLibExtension() {
        missing("PhoneEngine.getLibExtension");
        return "";
    }

    public String getLibSuffix() {
        missing("PhoneEngine.getLibSuffix");
        return "";
    }

    public String getLibSuffixAlt() {
        missing("PhoneEngine.getLibSuffixAlt");
        return "";
    }

    public int getLicenseMode() {
        missing("PhoneEngine.getLicenseMode");
        return -1;
    }

    public VideoInterface getLineVideoSession(int p0) {
        missing("PhoneEngine.getLineVideoSession");
        return null;
    }

    public String getLoadDir(boolean p0) {
        missing("PhoneEngine.getLoadDir");
        return "";
    }

    public void getLoadLevel() {
        missing("PhoneEngine.getLoadLevel");
    }

    public String getLocalAddress() {
        missing("PhoneEngine.getLocalAddress");
        return "";
    }

    public String getLocalIp() {
        missing("PhoneEngine.getLocalIp");
        return "";
    }

    public String getLocalIp(boolean p0, boolean p1, int p2) {
        missing("PhoneEngine.getLocalIp");
        return "";
    }

    public int getLongSetting(String p0, long p1) {
        missing("PhoneEngine.getLongSetting");
        return -1;
    }

    public void getMediaChannel(int p0) {
        missing("PhoneEngine.getMediaChannel");
    }

    public float getMemUsage() {
        missing("PhoneEngine.getMemUsage");
        return 0;
    }

    public String getMirror(boolean p0) {
        missing("PhoneEngine.getMirror");
        return "";
    }

    public int getNetworkDelay() {
        missing("PhoneEngine.getNetworkDelay");
        return -1;
    }

    public String getOutboundRoute() {
        missing("PhoneEngine.getOutboundRoute");
        return "";
    }

    public String getPathPart(String p0) {
        missing("PhoneEngine.getPathPart");
        return "";
    }

    public void getPlatformInfo(int p0) {
        missing("PhoneEngine.getPlatformInfo");
    }

    public int getPort(String p0, int p1, int p2) {
        missing("PhoneEngine.getPort");
        return -1;
    }

    public int getPort(String p0, int p1) {
        missing("PhoneEngine.getPort");
        return -1;
    }

    public int getPreviewPort() {
        missing("PhoneEngine.getPreviewPort");
        return -1;
    }

    public int getProtocol() {
        missing("PhoneEngine.getProtocol");
        return -1;
    }

    public int getRandom(int p0, int p1) {
        missing("PhoneEngine.getRandom");
        return -1;
    }

    public int getRandomPort(int p0, int p1) {
        missing("PhoneEngine.getRandomPort");
        return -1;
    }

    public String getRingFile() {
        missing("PhoneEngine.getRingFile");
        return "";
    }

    public static int getRunState() {
        missing("PhoneEngine.getRunState");
        return -1;
    }

    public int getServerAddressType() {
        missing("PhoneEngine.getServerAddressType");
        return -1;
    }

    public String getSetting(String p0, String p1, boolean p2) {
        missing("PhoneEngine.getSetting");
        return "";
    }

    public String getSetting(String p0) {
        missing("PhoneEngine.getSetting");
        return "";
    }

    public int getSocketBufferSize(boolean p0, int p1, int p2) {
        missing("PhoneEngine.getSocketBufferSize");
        return -1;
    }

    public int getStatInt(String p0, int p1) {
        missing("PhoneEngine.getStatInt");
        return -1;
    }

    public String getStringSetting(String p0, String p1) {
        missing("PhoneEngine.getStringSetting");
        return "";
    }

    public boolean getStringSetting(String p0, boolean p1) {
        missing("PhoneEngine.getStringSetting");
        return false;
    }

    public static String getSystemProp(String p0) {
        missing("PhoneEngine.getSystemProp");
        return "";
    }

    public static String getSystemProperty(String p0) {
        missing("PhoneEngine.getSystemProperty");
        return "";
    }

    public static long getTickCount() {
        missing("PhoneEngine.getTickCount");
        return -1;
    }

    public int getTimeoutSetting() {
        missing("PhoneEngine.getTimeoutSetting");
        return -1;
    }

    public long getUniqueId() {
        missing("PhoneEngine.getUniqueId");
        return -1;
    }

    public String getUsername(boolean p0) {
        missing("PhoneEngine.getUsername");
        return "";
    }

    public void handleException(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.handleException");
    }

    public boolean hasActiveCall() {
        missing("PhoneEngine.hasActiveCall");
        return false;
    }

    public boolean hasActiveCalls() {
        missing("PhoneEngine.hasActiveCalls");
        return false;
    }

    public boolean hasAlternateNetwork() {
        missing("PhoneEngine.hasAlternateNetwork");
        return false;
    }

    public String hashString(String p0) {
        missing("PhoneEngine.hashString");
        return "";
    }

    public boolean hasPendingWork() {
        missing("PhoneEngine.hasPendingWork");
        return false;
    }

    public boolean hasPort(String p0, int p1, int p2) {
        missing("PhoneEngine.hasPort");
        return false;
    }

    public boolean hasServerChanged(String p0) {
        missing("PhoneEngine.hasServerChanged");
        return false;
    }

    public static void hasValue(Object p0) {
        missing("PhoneEngine.hasValue");
    }

    public static boolean hasVideo() {
        missing("PhoneEngine.hasVideo");
        return false;
    }

    public void holdThread(String p0) {
        missing("PhoneEngine.holdThread");
    }

    public String hostFromUrl(String p0, boolean p1, boolean p2) {
        missing("PhoneEngine.hostFromUrl");
        return "";
    }

    public String hostPort(String p0, int p1) {
        missing("PhoneEngine.hostPort");
        return "";
    }

    public String hostWithoutPort(String p0, int p1) {
        missing("PhoneEngine.hostWithoutPort");
        return "";
    }

    public String httpRequest(String p0, String p1) {
        missing("PhoneEngine.httpRequest");
        return "";
    }

    public boolean httpsTestEnabled() {
        missing("PhoneEngine.httpsTestEnabled");
        return false;
    }

    public void initCommon() {
        missing("PhoneEngine.initCommon");
    }

    public void initEd137() {
        missing("PhoneEngine.initEd137");
    }

    public void initFrame(ProxyAuthDialog p0, Object p1) {
        missing("PhoneEngine.initFrame");
    }

    public void initialize(String p0) {
        missing("PhoneEngine.initialize");
    }

    public void initSecurity() {
        missing("PhoneEngine.initSecurity");
    }

    public void initThread(String p0) {
        missing("PhoneEngine.initThread");
    }

    public void initWindow(IncomingCallFrame p0, Object p1) {
        missing("PhoneEngine.initWindow");
    }

    public void installTrustedCerts() {
        missing("PhoneEngine.installTrustedCerts");
    }

    public static PhoneEngine instance() {
        missing("PhoneEngine.instance");
        return null;
    }

    public static int intOrDefault(String p0, int p1) {
        missing("PhoneEngine.intOrDefault");
        return -1;
    }

    public static String intToHex(int p0) {
        missing("PhoneEngine.intToHex");
        return "";
    }

    public static String intToStr(int p0) {
        missing("PhoneEngine.intToStr");
        return "";
    }

    public static String intToString(int p0) {
        missing("PhoneEngine.intToString");
        return "";
    }

    public static String ipvToString(int p0) {
        missing("PhoneEngine.ipvToString");
        return "";
    }

    public static boolean is32Bit() {
        missing("PhoneEngine.is32Bit");
        return false;
    }

    public static boolean is64Bit() {
        missing("PhoneEngine.is64Bit");
        return false;
    }

    public boolean isActive() {
        missing("PhoneEngine.isActive");
        return false;
    }

    public static boolean isAdvancedMode() {
        missing("PhoneEngine.isAdvancedMode");
        return false;
    }

    public boolean isAecSupported() {
        missing("PhoneEngine.isAecSupported");
        return false;
    }

    public boolean isAllowedHost(String p0) {
        missing("PhoneEngine.isAllowedHost");
        return false;
    }

    public static boolean isBooleanString(String p0) {
        missing("PhoneEngine.isBooleanString");
        return false;
    }

    public boolean isBrowserBusy() {
        missing("PhoneEngine.isBrowserBusy");
        return false;
    }

    public boolean isBusy() {
        missing("PhoneEngine.isBusy");
        return false;
    }

    public boolean isBusyLocal() {
        missing("PhoneEngine.isBusyLocal");
        return false;
    }

    public boolean isCommUsed() {
        missing("PhoneEngine.isCommUsed");
        return false;
    }

    public boolean isDebug() {
        missing("PhoneEngine.isDebug");
        return false;
    }

    public boolean isDomainName(String p0) {
        missing("PhoneEngine.isDomainName");
        return false;
    }

    public boolean isEmptyFile(String p0) {
        missing("PhoneEngine.isEmptyFile");
        return false;
    }

    public boolean isFileExpired(String p0) {
        missing("PhoneEngine.isFileExpired");
        return false;
    }

    public boolean isHostUsable(String p0, int p1, boolean p2) {
        missing("PhoneEngine.isHostUsable");
        return false;
    }

    public boolean isIgnoredAddress(String p0) {
        missing("PhoneEngine.isIgnoredAddress");
        return false;
    }

    public static boolean isInteractive() {
        missing("PhoneEngine.isInteractive");
        return false;
    }

    public boolean isIpAddress(String p0) {
        missing("PhoneEngine.isIpAddress");
        return false;
    }

    public boolean isKnownHost(String p0) {
        missing("PhoneEngine.isKnownHost");
        return false;
    }

    public boolean isKnownIp(String p0) {
        missing("PhoneEngine.isKnownIp");
        return false;
    }

    public boolean isKnownServer(String p0, boolean p1) {
        missing("PhoneEngine.isKnownServer");
        return false;
    }

    public void isLanAddress(Object p0) {
        missing("PhoneEngine.isLanAddress");
    }

    public static boolean isLinux() {
        missing("PhoneEngine.isLinux");
        return false;
    }

    public boolean isLocalIp(String p0) {
        missing("PhoneEngine.isLocalIp");
        return false;
    }

    public boolean isLocalMode() {
        missing("PhoneEngine.isLocalMode");
        return false;
    }

    public boolean isLocked(String p0) {
        missing("PhoneEngine.isLocked");
        return false;
    }

    public boolean isLoggedIn() {
        missing("PhoneEngine.isLoggedIn");
        return false;
    }

    public boolean isMacOs() {
        missing("PhoneEngine.isMacOs");
        return false;
    }

    public boolean isMediaEnabled(int p0, int p1) {
        missing("PhoneEngine.isMediaEnabled");
        return false;
    }

    public static boolean isNativeSupported() {
        missing("PhoneEngine.isNativeSupported");
        return false;
    }

    public boolean isOnline() {
        missing("PhoneEngine.isOnline");
        return false;
    }

    public boolean isOnline(boolean p0) {
        missing("PhoneEngine.isOnline");
        return false;
    }

    public static boolean isOs64Bit() {
        missing("PhoneEngine.isOs64Bit");
        return false;
    }

    public boolean isPaused() {
        missing("PhoneEngine.isPaused");
        return false;
    }

    public static boolean isPosix() {
        missing("PhoneEngine.isPosix");
        return false;
    }

    public boolean isPrimaryHost(String p0) {
        missing("PhoneEngine.isPrimaryHost");
        return false;
    }

    public boolean isPrivateIp(String p0) {
        missing("PhoneEngine.isPrivateIp");
        return false;
    }

    public static boolean isQuietBlock(byte[] p0, int p1, int p2, int p3) {
        missing("PhoneEngine.isQuietBlock");
        return false;
    }

    public boolean isReachable(String p0, int p1, int p2) {
        missing("PhoneEngine.isReachable");
        return false;
    }

    public boolean isReachable() {
        missing("PhoneEngine.isReachable");
        return false;
    }

    public boolean isReady() {
        missing("PhoneEngine.isReady");
        return false;
    }

    public boolean isRegistered() {
        missing("PhoneEngine.isRegistered");
        return false;
    }

    public boolean isRunning(Process p0) {
        missing("PhoneEngine.isRunning");
        return false;
    }

    public void isSameSubnet(Object p0, Object p1) {
        missing("PhoneEngine.isSameSubnet");
    }

    public boolean isSecondaryHost(String p0) {
        missing("PhoneEngine.isSecondaryHost");
        return false;
    }

    public static boolean isSet(String p0) {
        missing("PhoneEngine.isSet");
        return false;
    }

    public static boolean isSilentBlock(byte[] p0, int p1, int p2) {
        missing("PhoneEngine.isSilentBlock");
        return false;
    }

    public static boolean isSipMessage(String p0, boolean p1) {
        missing("PhoneEngine.isSipMessage");
        return false;
    }

    public boolean isSpeaking() {
        missing("PhoneEngine.isSpeaking");
        return false;
    }

    public boolean isValidAddress(String p0) {
        missing("PhoneEngine.isValidAddress");
        return false;
    }

    public boolean isValidDomain(String p0) {
        missing("PhoneEngine.isValidDomain");
        return false;
    }

    public static boolean isValidHost(String p0) {
        missing("PhoneEngine.isValidHost");
        return false;
    }

    public boolean isValidIp(String p0) {
        missing("PhoneEngine.isValidIp");
        return false;
    }

    public static boolean isValidServer(String p0) {
        missing("PhoneEngine.isValidServer");
        return false;
    }

    public static boolean isVideoCapable() {
        missing("PhoneEngine.isVideoCapable");
        return false;
    }

    public static boolean isVideoEnabled() {
        missing("PhoneEngine.isVideoEnabled");
        return false;
    }

    public static boolean isVideoSupported() {
        missing("PhoneEngine.isVideoSupported");
        return false;
    }

    public static void isWebLoad(Object p0) {
        missing("PhoneEngine.isWebLoad");
    }

    public static void isWebUrl(Object p0) {
        missing("PhoneEngine.isWebUrl");
    }

    public static boolean isWindows() {
        missing("PhoneEngine.isWindows");
        return false;
    }

    public static String joinFrom(String[] p0, int p1) {
        missing("PhoneEngine.joinFrom");
        return "";
    }

    public String joinHostPort(String p0, int p1) {
        missing("PhoneEngine.joinHostPort");
        return "";
    }

    public void keepAlive() {
        missing("PhoneEngine.keepAlive");
    }

    public void killProcessByName(String p0) {
        missing("PhoneEngine.killProcessByName");
    }

    public int latencyMs() {
        missing("PhoneEngine.latencyMs");
        return -1;
    }

    public void leaveActive(String p0) {
        missing("PhoneEngine.leaveActive");
    }

    public static String levelName(int p0) {
        missing("PhoneEngine.levelName");
        return "";
    }

    public String libExtension() {
        missing("PhoneEngine.libExtension");
        return "";
    }

    public String listDevices(int p0, boolean p1) {
        missing("PhoneEngine.listDevices");
        return "";
    }

    public boolean loadFromSystem(String p0) {
        missing("PhoneEngine.loadFromSystem");
        return false;
    }

    public boolean loadFromSystemPath(String p0) {
        missing("PhoneEngine.loadFromSystemPath");
        return false;
    }

    public boolean loadKeyStore(KeyStore p0, String p1, boolean p2) {
        missing("PhoneEngine.loadKeyStore");
        return false;
    }

    public static void loadSound(String p0) {
        missing("PhoneEngine.loadSound");
    }

    public InetAddress localAddress() {
        missing("PhoneEngine.localAddress");
        return null;
    }

    public String localHost() {
        missing("PhoneEngine.localHost");
        return "";
    }

    public String localize(String p0, boolean p1) {
        missing("PhoneEngine.localize");
        return "";
    }

    public String localize(String p0) {
        missing("PhoneEngine.localize");
        return "";
    }

    public void log(int p0, String p1) {
        missing("PhoneEngine.log");
    }

    public void log(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.log");
    }

    public void log(int p0, String p1, boolean p2) {
        missing("PhoneEngine.log");
    }

    public void logDebug(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logDebug");
    }

    public void logDetailed(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logDetailed");
    }

    public void logEntry(int p0, String p1, boolean p2) {
        missing("PhoneEngine.logEntry");
    }

    public void logError(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logError");
    }

    public void logEvent(int p0, String p1, boolean p2) {
        missing("PhoneEngine.logEvent");
    }

    public void logEvent(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logEvent");
    }

    public void logEvent(int p0, String p1, int p2, boolean p3) {
        missing("PhoneEngine.logEvent");
    }

    public static void logException(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logException");
    }

    public static void logException(String p0, Throwable p1) {
        missing("PhoneEngine.logException");
    }

    public void logExceptionQuiet(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logExceptionQuiet");
    }

    public static void logFatal(String p0) {
        missing("PhoneEngine.logFatal");
    }

    public void logInfo(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logInfo");
    }

    public static void logLine(String p0) {
        missing("PhoneEngine.logLine");
    }

    public void logMessage(int p0, String p1, boolean p2) {
        missing("PhoneEngine.logMessage");
    }

    public void logMessage(int p0, String p1) {
        missing("PhoneEngine.logMessage");
    }

    public void logRecord(String p0, int p1, int p2) {
        missing("PhoneEngine.logRecord");
    }

    public void logTaskQuiet(String p0) {
        missing("PhoneEngine.logTaskQuiet");
    }

    public void logTaskStart(String p0) {
        missing("PhoneEngine.logTaskStart");
    }

    public void logThrowable(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logThrowable");
    }

    public void logThrown(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logThrown");
    }

    public void logTrace(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logTrace");
    }

    public void logWarn(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logWarn");
    }

    public void logWarning(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.logWarning");
    }

    public static String longToStr(long p0) {
        missing("PhoneEngine.longToStr");
        return "";
    }

    public static String longToString(long p0) {
        missing("PhoneEngine.longToString");
        return "";
    }

    public static boolean looksLikeText(String p0, boolean p1) {
        missing("PhoneEngine.looksLikeText");
        return false;
    }

    public void lookupA(String p0, boolean p1, int p2) {
        missing("PhoneEngine.lookupA");
    }

    public void lookupAddress(String p0, int p1, Object p2, boolean p3) {
        missing("PhoneEngine.lookupAddress");
    }

    public void lookupAddress(Object p0) {
        missing("PhoneEngine.lookupAddress");
    }

    public void lookupAPlain(String p0, boolean p1, int p2) {
        missing("PhoneEngine.lookupAPlain");
    }

    public void lookupDefault(Object p0, String p1) {
        missing("PhoneEngine.lookupDefault");
    }

    public void lookupString(int p0, boolean p1) {
        missing("PhoneEngine.lookupString");
    }

    public int lossLevel() {
        missing("PhoneEngine.lossLevel");
        return -1;
    }

    public URL makeUrl(String p0, int p1) {
        missing("PhoneEngine.makeUrl");
        return null;
    }

    public void markActivity(String p0) {
        missing("PhoneEngine.markActivity");
    }

    public void markHostFailed(String p0) {
        missing("PhoneEngine.markHostFailed");
    }

    public void markPhase(String p0) {
        missing("PhoneEngine.markPhase");
    }

    public void markThread(String p0) {
        missing("PhoneEngine.markThread");
    }

    public static boolean matchesNames(String p0, String p1) {
        missing("PhoneEngine.matchesNames");
        return false;
    }

    public int measuredLevel() {
        missing("PhoneEngine.measuredLevel");
        return -1;
    }

    public static void mediaMode(int p0) {
        missing("PhoneEngine.mediaMode");
    }

    public void mergeCustomValues(Object p0, String p1, boolean p2) {
        missing("PhoneEngine.mergeCustomValues");
    }

    public static String modeToString(int p0) {
        missing("PhoneEngine.modeToString");
        return "";
    }

    public boolean needsKill(String p0) {
        missing("PhoneEngine.needsKill");
        return false;
    }

    public boolean needsStatusUpdate() {
        missing("PhoneEngine.needsStatusUpdate");
        return false;
    }

    public int networkType() {
        missing("PhoneEngine.networkType");
        return -1;
    }

    public static int newSequenceNumber() {
        missing("PhoneEngine.newSequenceNumber");
        return -1;
    }

    public static long newSsrc() {
        missing("PhoneEngine.newSsrc");
        return -1;
    }

    public static String normalizeAddress(String p0) {
        missing("PhoneEngine.normalizeAddress");
        return "";
    }

    public String normalizeDeviceName(String p0) {
        missing("PhoneEngine.normalizeDeviceName");
        return "";
    }

    public String normalizeDir(String p0) {
        missing("PhoneEngine.normalizeDir");
        return "";
    }

    public String normalizeHost(String p0) {
        missing("PhoneEngine.normalizeHost");
        return "";
    }

    public String normalizeHost(String p0, int p1) {
        missing("PhoneEngine.normalizeHost");
        return "";
    }

    public String normalizePath(String p0) {
        missing("PhoneEngine.normalizePath");
        return "";
    }

    public String normalizeUri(String p0, int p1, boolean p2) {
        missing("PhoneEngine.normalizeUri");
        return "";
    }

    public static String normalizeUser(String p0, String p1) {
        missing("PhoneEngine.normalizeUser");
        return "";
    }

    public static String normalizeUser(String p0) {
        missing("PhoneEngine.normalizeUser");
        return "";
    }

    public String normalizeValue(String p0) {
        missing("PhoneEngine.normalizeValue");
        return "";
    }

    public void notifyEvent(String p0, int p1, int p2) {
        missing("PhoneEngine.notifyEvent");
    }

    public static long nowMillis() {
        missing("PhoneEngine.nowMillis");
        return -1;
    }

    public static long nowMs() {
        missing("PhoneEngine.nowMs");
        return -1;
    }

    public static void nowStamp() {
        missing("PhoneEngine.nowStamp");
    }

    public static String numberToString(int p0) {
        missing("PhoneEngine.numberToString");
        return "";
    }

    public static String numToStr(int p0) {
        missing("PhoneEngine.numToStr");
        return "";
    }

    public void onBusy(String p0) {
        missing("PhoneEngine.onBusy");
    }

    public void onDtmfReceived(byte p0, Endpoint p1) {
        missing("PhoneEngine.onDtmfReceived");
    }

    public void onIdle(String p0) {
        missing("PhoneEngine.onIdle");
    }

    public void onInvalidExpiry(boolean p0, boolean p1) {
        missing("PhoneEngine.onInvalidExpiry");
    }

    public void onServerChanged(String p0) {
        missing("PhoneEngine.onServerChanged");
    }

    public static void onThreadStart(String p0) {
        missing("PhoneEngine.onThreadStart");
    }

    public static boolean parseBool(String p0, boolean p1) {
        missing("PhoneEngine.parseBool");
        return false;
    }

    public static boolean parseBoolValue(String p0, boolean p1) {
        missing("PhoneEngine.parseBoolValue");
        return false;
    }

    public static String parseCodeList(String p0) {
        missing("PhoneEngine.parseCodeList");
        return "";
    }

    public Color parseColor(String p0, Color p1) {
        missing("PhoneEngine.parseColor");
        return null;
    }

    public String parseHost(String p0) {
        missing("PhoneEngine.parseHost");
        return "";
    }

    public static int parseInt(String p0, int p1) {
        missing("PhoneEngine.parseInt");
        return -1;
    }

    public static int parseInt(String p0) {
        missing("PhoneEngine.parseInt");
        return -1;
    }

    public static int parseIntOr(String p0, int p1) {
        missing("PhoneEngine.parseIntOr");
        return -1;
    }

    public static int parseIntValue(String p0, int p1) {
        missing("PhoneEngine.parseIntValue");
        return -1;
    }

    public static int parseLine(String p0, int p1) {
        missing("PhoneEngine.parseLine");
        return -1;
    }

    public static void parseMode(String p0) {
        missing("PhoneEngine.parseMode");
    }

    public static int parseNumber(String p0) {
        missing("PhoneEngine.parseNumber");
        return -1;
    }

    public int parsePort(String p0) {
        missing("PhoneEngine.parsePort");
        return -1;
    }

    public void parseRtpExtraHeader(String p0) {
        missing("PhoneEngine.parseRtpExtraHeader");
    }

    public int parseTransport(String p0, int p1, boolean p2) {
        missing("PhoneEngine.parseTransport");
        return -1;
    }

    public void pause(long p0) {
        missing("PhoneEngine.pause");
    }

    public void pauseTask(String p0) {
        missing("PhoneEngine.pauseTask");
    }

    public int payloadTypeToCodec(int p0, boolean p1) {
        missing("PhoneEngine.payloadTypeToCodec");
        return -1;
    }

    public void playBeep(int p0) {
        missing("PhoneEngine.playBeep");
    }

    public void playTone(int p0, int p1) {
        missing("PhoneEngine.playTone");
    }

    public void pollEvents() {
        missing("PhoneEngine.pollEvents");
    }

    public int portFor(String p0, int p1) {
        missing("PhoneEngine.portFor");
        return -1;
    }

    public int portFromUrl(String p0, int p1, int p2) {
        missing("PhoneEngine.portFromUrl");
        return -1;
    }

    public int portOf(String p0, int p1) {
        missing("PhoneEngine.portOf");
        return -1;
    }

    public static String portToString(int p0) {
        missing("PhoneEngine.portToString");
        return "";
    }

    public boolean preferHttp() {
        missing("PhoneEngine.preferHttp");
        return false;
    }

    public boolean preferShortTimeouts() {
        missing("PhoneEngine.preferShortTimeouts");
        return false;
    }

    public void prepare() {
        missing("PhoneEngine.prepare");
    }

    public void prepareHttps() {
        missing("PhoneEngine.prepareHttps");
    }

    public static void prepareNativeLoad() {
        missing("PhoneEngine.prepareNativeLoad");
    }

    public void prepareVideoSettings() {
        missing("PhoneEngine.prepareVideoSettings");
    }

    public String probeVideoDevices(boolean p0, boolean p1) {
        missing("PhoneEngine.probeVideoDevices");
        return "";
    }

    public void probeVideoDevicesList() {
        missing("PhoneEngine.probeVideoDevicesList");
    }

    public String productName() {
        missing("PhoneEngine.productName");
        return "";
    }

    public void provision(String p0, boolean p1, boolean p2, int p3) {
        missing("PhoneEngine.provision");
    }

    public String proxyHost(String p0, String p1) {
        missing("PhoneEngine.proxyHost");
        return "";
    }

    public int proxyPort(int p0, String p1) {
        missing("PhoneEngine.proxyPort");
        return -1;
    }

    public void putLog(int p0, String p1, boolean p2) {
        missing("PhoneEngine.putLog");
    }

    public void putValue(String p0, String p1) {
        missing("PhoneEngine.putValue");
    }

    public boolean queueAction(int p0, int p1) {
        missing("PhoneEngine.queueAction");
        return false;
    }

    public long randomBetween(int p0, int p1) {
        missing("PhoneEngine.randomBetween");
        return -1;
    }

    public void randomBytes(int p0) {
        missing("PhoneEngine.randomBytes");
    }

    public long randomInt(int p0, int p1) {
        missing("PhoneEngine.randomInt");
        return -1;
    }

    public String readFile(String p0, boolean p1) {
        missing("PhoneEngine.readFile");
        return "";
    }

    public String readFileText(String p0, boolean p1) {
        missing("PhoneEngine.readFileText");
        return "";
    }

    public String readSdpFile(String p0, boolean p1) {
        missing("PhoneEngine.readSdpFile");
        return "";
    }

    public String readSetting(String p0, String p1, boolean p2) {
        missing("PhoneEngine.readSetting");
        return "";
    }

    public void readSetting(int p0, boolean p1) {
        missing("PhoneEngine.readSetting");
    }

    public String readString(String p0) {
        missing("PhoneEngine.readString");
        return "";
    }

    public void recordCertEvent(String p0, int p1) {
        missing("PhoneEngine.recordCertEvent");
    }

    public void refreshAudio() {
        missing("PhoneEngine.refreshAudio");
    }

    public void refreshSettings() {
        missing("PhoneEngine.refreshSettings");
    }

    public void refreshState() {
        missing("PhoneEngine.refreshState");
    }

    public void registerDownload(String p0) {
        missing("PhoneEngine.registerDownload");
    }

    public void registerThread(String p0) {
        missing("PhoneEngine.registerThread");
    }

    public void releaseInstance(InstanceHolder p0, int p1, int p2) {
        missing("PhoneEngine.releaseInstance");
    }

    public void reloadConfig() {
        missing("PhoneEngine.reloadConfig");
    }

    public String removeMarker(String p0, String p1, boolean p2) {
        missing("PhoneEngine.removeMarker");
        return "";
    }

    public String replaceChars(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.replaceChars");
        return "";
    }

    public String replaceParam(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.replaceParam");
        return "";
    }

    public String replaceSection(String p0, String p1, String p2, String p3) {
        missing("PhoneEngine.replaceSection");
        return "";
    }

    public String replaceText(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.replaceText");
        return "";
    }

    public String replaceToken(String p0, String p1, String p2) {
        missing("PhoneEngine.replaceToken");
        return "";
    }

    public String replaceToken(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.replaceToken");
        return "";
    }

    public void reportConnectFailure() {
        missing("PhoneEngine.reportConnectFailure");
    }

    public static void reportError(String p0, Throwable p1) {
        missing("PhoneEngine.reportError");
    }

    public static void reportError(String p0, String p1, boolean p2) {
        missing("PhoneEngine.reportError");
    }

    public void reportException(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.reportException");
    }

    public static void reportFatal(String p0) {
        missing("PhoneEngine.reportFatal");
    }

    public boolean requestFallback(int p0) {
        missing("PhoneEngine.requestFallback");
        return false;
    }

    public static int resample(byte[] p0, int p1, int p2, byte[] p3, int p4, int p5, int p6) {
        missing("PhoneEngine.resample");
        return -1;
    }

    public static int resampledLength(int p0, int p1, int p2) {
        missing("PhoneEngine.resampledLength");
        return -1;
    }

    public void resetSettings(int p0, int p1) {
        missing("PhoneEngine.resetSettings");
    }

    public void resetTransport(String p0) {
        missing("PhoneEngine.resetTransport");
    }

    public Object resolveAddress(String p0) {
        missing("PhoneEngine.resolveAddress");
        return null;
    }

    public File resolveFile(String p0) {
        missing("PhoneEngine.resolveFile");
        return null;
    }

    public void resolveHost(String p0, boolean p1, boolean p2, int p3) {
        missing("PhoneEngine.resolveHost");
    }

    public String resolveHost(String p0, int p1, boolean p2) {
        missing("PhoneEngine.resolveHost");
        return "";
    }

    public void resolveHost(String p0, Object p1) {
        missing("PhoneEngine.resolveHost");
    }

    public String resolveText(String p0) {
        missing("PhoneEngine.resolveText");
        return "";
    }

    public String resolveText(String p0, boolean p1) {
        missing("PhoneEngine.resolveText");
        return "";
    }

    public String resolveValue(String p0, String p1) {
        missing("PhoneEngine.resolveValue");
        return "";
    }

    public String resolveVideoHost(String p0, String p1) {
        missing("PhoneEngine.resolveVideoHost");
        return "";
    }

    public int resolveVideoPort(String p0, int p1) {
        missing("PhoneEngine.resolveVideoPort");
        return -1;
    }

    public String rest(String p0, String p1, boolean p2) {
        missing("PhoneEngine.rest");
        return "";
    }

    public void restartService(String p0) {
        missing("PhoneEngine.restartService");
    }

    public int routeIdFor(String p0, int p1) {
        missing("PhoneEngine.routeIdFor");
        return -1;
    }

    public int runCheck(boolean p0, boolean p1) {
        missing("PhoneEngine.runCheck");
        return -1;
    }

    public boolean sameServer(String p0, String p1) {
        missing("PhoneEngine.sameServer");
        return false;
    }

    public static void sanitizeHost(Object p0) {
        missing("PhoneEngine.sanitizeHost");
    }

    public static void sanitizeName(Object p0) {
        missing("PhoneEngine.sanitizeName");
    }

    public void saveFile(String p0, String p1, boolean p2) {
        missing("PhoneEngine.saveFile");
    }

    public void saveFile(byte[] p0, int p1, String p2) {
        missing("PhoneEngine.saveFile");
    }

    public void saveFileData(String p0, String p1) {
        missing("PhoneEngine.saveFileData");
    }

    public void saveNote(String p0, int p1) {
        missing("PhoneEngine.saveNote");
    }

    public void saveSetting(String p0, String p1) {
        missing("PhoneEngine.saveSetting");
    }

    public void saveSetting(String p0, int p1) {
        missing("PhoneEngine.saveSetting");
    }

    public void saveSettings() {
        missing("PhoneEngine.saveSettings");
    }

    public void scheduleJob() {
        missing("PhoneEngine.scheduleJob");
    }

    public String secretAt(Object p0, int p1) {
        missing("PhoneEngine.secretAt");
        return "";
    }

    public void sendApiReply(String p0, int p1) {
        missing("PhoneEngine.sendApiReply");
    }

    public void sendApiResult(String p0, int p1) {
        missing("PhoneEngine.sendApiResult");
    }

    public void sendEvent(String p0, int p1, int p2) {
        missing("PhoneEngine.sendEvent");
    }

    public void sendMessage(String p0, int p1, int p2) {
        missing("PhoneEngine.sendMessage");
    }

    public void sendNotification(String p0, int p1, int p2) {
        missing("PhoneEngine.sendNotification");
    }

    public void sendStatusLine(String p0, int p1, int p2) {
        missing("PhoneEngine.sendStatusLine");
    }

    public static void serverNameOf(Object p0) {
        missing("PhoneEngine.serverNameOf");
    }

    public void setBrandingCode(int p0) {
        missing("PhoneEngine.setBrandingCode");
    }

    public void setCodecPayload(int p0, int p1) {
        missing("PhoneEngine.setCodecPayload");
    }

    public void setCurrentTask(String p0) {
        missing("PhoneEngine.setCurrentTask");
    }

    public static void setHasVideo(boolean p0) {
        missing("PhoneEngine.setHasVideo");
    }

    public void setIntSetting(String p0, int p1) {
        missing("PhoneEngine.setIntSetting");
    }

    public void setLanguage(String p0) {
        missing("PhoneEngine.setLanguage");
    }

    public void setLocale(String p0) {
        missing("PhoneEngine.setLocale");
    }

    public void setLocalIp(String p0) {
        missing("PhoneEngine.setLocalIp");
    }

    public void setOption(String p0, String p1, boolean p2, int p3, boolean p4) {
        missing("PhoneEngine.setOption");
    }

    public void setProgress(int p0) {
        missing("PhoneEngine.setProgress");
    }

    public void setPublicAddress(String p0) {
        missing("PhoneEngine.setPublicAddress");
    }

    public void setPushNotifications(int p0, int p1) {
        missing("PhoneEngine.setPushNotifications");
    }

    public void setSelectMode(int p0, int p1, boolean p2) {
        missing("PhoneEngine.setSelectMode");
    }

    public void setServicePorts() {
        missing("PhoneEngine.setServicePorts");
    }

    public void setSetting(String p0, String p1) {
        missing("PhoneEngine.setSetting");
    }

    public void setStage(String p0) {
        missing("PhoneEngine.setStage");
    }

    public void setStat(String p0, int p1) {
        missing("PhoneEngine.setStat");
    }

    public void setStatInt(String p0, int p1) {
        missing("PhoneEngine.setStatInt");
    }

    public void setStatus(int p0, boolean p1) {
        missing("PhoneEngine.setStatus");
    }

    public void setStep(String p0) {
        missing("PhoneEngine.setStep");
    }

    public static boolean setSystemProperty(String p0, String p1) {
        missing("PhoneEngine.setSystemProperty");
        return false;
    }

    public void setTaskSilencer(String p0) {
        missing("PhoneEngine.setTaskSilencer");
    }

    public void setThreadName(String p0) {
        missing("PhoneEngine.setThreadName");
    }

    public static void setThreadNameStatic(String p0) {
        missing("PhoneEngine.setThreadNameStatic");
    }

    public void setThreadPriority(AudioQueue p0, String p1) {
        missing("PhoneEngine.setThreadPriority");
    }

    public void setTlsState(int p0) {
        missing("PhoneEngine.setTlsState");
    }

    public void setUserDirectory(String p0) {
        missing("PhoneEngine.setUserDirectory");
    }

    public void setValue(String p0, String p1) {
        missing("PhoneEngine.setValue");
    }

    public void setValue(String p0, String p1, boolean p2, int p3, boolean p4) {
        missing("PhoneEngine.setValue");
    }

    public void setVideoDeviceIndex(int p0) {
        missing("PhoneEngine.setVideoDeviceIndex");
    }

    public void setVideoPayload(int p0, int p1) {
        missing("PhoneEngine.setVideoPayload");
    }

    public void setVoiceRecUpload(String p0) {
        missing("PhoneEngine.setVoiceRecUpload");
    }

    public void showFrame(LogFrame p0, Object p1) {
        missing("PhoneEngine.showFrame");
    }

    public void showLicenseInput(String p0) {
        missing("PhoneEngine.showLicenseInput");
    }

    public void showLicenseMessage(String p0) {
        missing("PhoneEngine.showLicenseMessage");
    }

    public void showWarning(String p0) {
        missing("PhoneEngine.showWarning");
    }

    public static void skipSystemSettings() {
        missing("PhoneEngine.skipSystemSettings");
    }

    public static void sleep(long p0) {
        missing("PhoneEngine.sleep");
    }

    public static void sleepBackoff(long p0) {
        missing("PhoneEngine.sleepBackoff");
    }

    public static void sleepFor(long p0) {
        missing("PhoneEngine.sleepFor");
    }

    public static void sleepMillis(long p0) {
        missing("PhoneEngine.sleepMillis");
    }

    public static boolean sleepMs(long p0) {
        missing("PhoneEngine.sleepMs");
        return false;
    }

    public static void sleepQuiet(long p0) {
        missing("PhoneEngine.sleepQuiet");
    }

    public static void sleepQuietly(int p0) {
        missing("PhoneEngine.sleepQuietly");
    }

    public int socketBufferSize(boolean p0, int p1, int p2) {
        missing("PhoneEngine.socketBufferSize");
        return -1;
    }

    public static String[] splitCommand(String p0) {
        missing("PhoneEngine.splitCommand");
        return null;
    }

    public String srvLookup(String p0, boolean p1, int p2) {
        missing("PhoneEngine.srvLookup");
        return "";
    }

    public static String stackTraceText(Throwable p0) {
        missing("PhoneEngine.stackTraceText");
        return "";
    }

    public void startSiprec() {
        missing("PhoneEngine.startSiprec");
    }

    public void startTask(String p0) {
        missing("PhoneEngine.startTask");
    }

    public void stopCheck() {
        missing("PhoneEngine.stopCheck");
    }

    public void stopProcess(Process p0, boolean p1) {
        missing("PhoneEngine.stopProcess");
    }

    public void stopTask(String p0) {
        missing("PhoneEngine.stopTask");
    }

    public static String str(int p0) {
        missing("PhoneEngine.str");
        return "";
    }

    public static String str(boolean p0) {
        missing("PhoneEngine.str");
        return "";
    }

    public void streamData(int p0, Endpoint p1, int p2, byte[] p3, int p4, Object p5, int p6, int p7) {
        missing("PhoneEngine.streamData");
    }

    public static byte[] stringToBytes(String p0, String p1) {
        missing("PhoneEngine.stringToBytes");
        return null;
    }

    public static byte[] stringToBytes(String p0) {
        missing("PhoneEngine.stringToBytes");
        return null;
    }

    public static byte[] stringToRawBytes(String p0) {
        missing("PhoneEngine.stringToRawBytes");
        return null;
    }

    public static void stripPath(String p0) {
        missing("PhoneEngine.stripPath");
    }

    public String stripPort(String p0, int p1) {
        missing("PhoneEngine.stripPort");
        return "";
    }

    public static byte[] strToBytes(String p0) {
        missing("PhoneEngine.strToBytes");
        return null;
    }

    public static int strToInt(String p0, int p1) {
        missing("PhoneEngine.strToInt");
        return -1;
    }

    public String substringAfter(String p0, String p1, boolean p2) {
        missing("PhoneEngine.substringAfter");
        return "";
    }

    public String substringAfter(String p0, String p1) {
        missing("PhoneEngine.substringAfter");
        return "";
    }

    public String substringBefore(String p0, String p1, boolean p2) {
        missing("PhoneEngine.substringBefore");
        return "";
    }

    public String substringBefore(String p0, String p1) {
        missing("PhoneEngine.substringBefore");
        return "";
    }

    public String substringBetween(String p0, String p1, String p2, boolean p3) {
        missing("PhoneEngine.substringBetween");
        return "";
    }

    public String substringBetween(String p0, String p1, String p2) {
        missing("PhoneEngine.substringBetween");
        return "";
    }

    public void switchLine(int p0, int p1, boolean p2) {
        missing("PhoneEngine.switchLine");
    }

    public String textAfter(String p0, String p1, boolean p2) {
        missing("PhoneEngine.textAfter");
        return "";
    }

    public String textBefore(String p0, String p1, boolean p2) {
        missing("PhoneEngine.textBefore");
        return "";
    }

    public void threadStarted(String p0) {
        missing("PhoneEngine.threadStarted");
    }

    public static long tickCount() {
        missing("PhoneEngine.tickCount");
        return -1;
    }

    public static String timeOnly() {
        missing("PhoneEngine.timeOnly");
        return "";
    }

    public static String timeStamp() {
        missing("PhoneEngine.timeStamp");
        return "";
    }

    public static void timestampString() {
        missing("PhoneEngine.timestampString");
    }

    public int tlsCertSource(int p0) {
        missing("PhoneEngine.tlsCertSource");
        return -1;
    }

    public String tlsServerName(String p0, String p1) {
        missing("PhoneEngine.tlsServerName");
        return "";
    }

    public static boolean toBool(String p0, boolean p1) {
        missing("PhoneEngine.toBool");
        return false;
    }

    public static boolean toBoolean(String p0, boolean p1) {
        missing("PhoneEngine.toBoolean");
        return false;
    }

    public static byte[] toBytes(String p0) {
        missing("PhoneEngine.toBytes");
        return null;
    }

    public static byte[] toBytes(String p0, String p1) {
        missing("PhoneEngine.toBytes");
        return null;
    }

    public static String toConfigFileNameEx(String p0) {
        missing("PhoneEngine.toConfigFileNameEx");
        return "";
    }

    public String toDirPath(String p0) {
        missing("PhoneEngine.toDirPath");
        return "";
    }

    public static boolean toFlag(String p0) {
        missing("PhoneEngine.toFlag");
        return false;
    }

    public static void toFloat(String p0, float p1) {
        missing("PhoneEngine.toFloat");
    }

    public static int toInt(String p0, int p1) {
        missing("PhoneEngine.toInt");
        return -1;
    }

    public static String toKeySuffix(Object p0) {
        missing("PhoneEngine.toKeySuffix");
        return "";
    }

    public static long toLong(String p0, int p1) {
        missing("PhoneEngine.toLong");
        return -1;
    }

    public static String toStr(int p0) {
        missing("PhoneEngine.toStr");
        return "";
    }

    public static String toText(long p0) {
        missing("PhoneEngine.toText");
        return "";
    }

    public static String toText(boolean p0) {
        missing("PhoneEngine.toText");
        return "";
    }

    public URL toUrl(String p0, int p1) {
        missing("PhoneEngine.toUrl");
        return null;
    }

    public static int toVolume(int p0) {
        missing("PhoneEngine.toVolume");
        return -1;
    }

    public static int toVolumeOut(int p0) {
        missing("PhoneEngine.toVolumeOut");
        return -1;
    }

    public void traceEnd(String p0) {
        missing("PhoneEngine.traceEnd");
    }

    public void traceException(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.traceException");
    }

    public void traceModule(String p0) {
        missing("PhoneEngine.traceModule");
    }

    public void traceStart(String p0) {
        missing("PhoneEngine.traceStart");
    }

    public void traceStep(String p0) {
        missing("PhoneEngine.traceStep");
    }

    public void traceThread(String p0) {
        missing("PhoneEngine.traceThread");
    }

    public void traceThreadHttps(String p0) {
        missing("PhoneEngine.traceThreadHttps");
    }

    public String transformPassword(String p0) {
        missing("PhoneEngine.transformPassword");
        return "";
    }

    public String translate(String p0, boolean p1) {
        missing("PhoneEngine.translate");
        return "";
    }

    public void transportFor(int p0, int p1) {
        missing("PhoneEngine.transportFor");
    }

    public static String transportName(int p0) {
        missing("PhoneEngine.transportName");
        return "";
    }

    public String trimList(String p0, String p1, boolean p2) {
        missing("PhoneEngine.trimList");
        return "";
    }

    public String truncateAt(String p0, String p1, boolean p2) {
        missing("PhoneEngine.truncateAt");
        return "";
    }

    public static boolean tunnelingAllowed() {
        missing("PhoneEngine.tunnelingAllowed");
        return false;
    }

    public static String unescapeSeparators(String p0) {
        missing("PhoneEngine.unescapeSeparators");
        return "";
    }

    public void updateActivity() {
        missing("PhoneEngine.updateActivity");
    }

    public void updateLocalAddress(Socket p0, boolean p1) {
        missing("PhoneEngine.updateLocalAddress");
    }

    public void updateState() {
        missing("PhoneEngine.updateState");
    }

    public static void updateUserAgent() {
        missing("PhoneEngine.updateUserAgent");
    }

    public void uptime() {
        missing("PhoneEngine.uptime");
    }

    public void validatePlayToneSettings() {
        missing("PhoneEngine.validatePlayToneSettings");
    }

    public static String valueToString(int p0) {
        missing("PhoneEngine.valueToString");
        return "";
    }

    public static boolean videoAvailable() {
        missing("PhoneEngine.videoAvailable");
        return false;
    }

    public static String volumeDescription(int p0) {
        missing("PhoneEngine.volumeDescription");
        return "";
    }

    public static void volumePercent(int p0) {
        missing("PhoneEngine.volumePercent");
    }

    public static long volumeSnapshot() {
        missing("PhoneEngine.volumeSnapshot");
        return -1;
    }

    public void waitForEvent(int p0) {
        missing("PhoneEngine.waitForEvent");
    }

    public void waitForFile(String p0, long p1) {
        missing("PhoneEngine.waitForFile");
    }

    public static String withExtension(String p0, String p1) {
        missing("PhoneEngine.withExtension");
        return "";
    }

    public void write(int p0, String p1, Throwable p2) {
        missing("PhoneEngine.write");
    }

    public void write(int p0, String p1) {
        missing("PhoneEngine.write");
    }

    public int writeKeyHeader(byte[] p0, byte p1, boolean p2) {
        missing("PhoneEngine.writeKeyHeader");
        return -1;
    }

    public void writeLog(int p0, String p1, boolean p2) {
        missing("PhoneEngine.writeLog");
    }

    public void writeRecord(String p0, int p1, int p2) {
        missing("PhoneEngine.writeRecord");
    }

    public void writeSdpFile(String p0, String p1, boolean p2) {
        missing("PhoneEngine.writeSdpFile");
    }

    /** Marks a member whose part of the program is not written yet: logs and lets the caller fail. */
    static void missing(String what) {
        System.err.println("ERROR, not available in this build: " + what);
    }
}
