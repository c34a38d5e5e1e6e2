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
    public static String brand = "";
    public static int edition = 0;
    /** When the recorded-file upload last stored or saved its state. */
    public static class UploadState
    {
        public long lastSaved;
        public int stamp;
    }

    /** One external API hook from the externapi settings: the URL called with its data on an event. */
    public static class ExternApi
    {
        public String url = "", data = "", event = "", filter = "";
        public int line, direction;
    }

    public boolean aborting = false;
    public String acceptHeader = "";
    public int acceptHoldChange = 0;
    public int acceptSettingsFromSip = 0;
    public int acceptSrvExpire = 0;
    public String acceptText = "Accept";
    public int accountChangeType = 0;
    public Accounts accountManager;
    public static int accountMode = 0;
    public static int accountNotification = 0;
    public boolean accountReady = false;
    public Accounts accounts;
    public int accountStatus = 0;
    public static boolean accountSwitched = false;
    public static int accountVerifyLevel = 0;
    public int ackBranch = 0;
    public int ackForAuthRequest = 0;
    public boolean ackSentTime = false;
    public int activeCalls = 0;
    public Object activeClip;
    public int activeLogLevel = 0;
    public int activeRegistrations = 0;
    public int activeSessions = 0;
    public int activeTransport = 0;
    public float actualRegisterExpiresDiv = 0;
    public long actualRegisterExpiresVal = 0;
    public int addContactToRoute = 0;
    public int addContentDisposition = 0;
    public int aDone = 0;
    public int aec = 0;
    public int aecAutoMode = 0;
    public int aecCalculated = 0;
    public int aecDelay = 0;
    public boolean aecEnabled = false;
    public int aecFast = 0;
    public int aecFastManual = 0;
    public int aecFilterLength = 0;
    public int aecLevel = 0;
    public int aecMode = 0;
    public int aecNative = 0;
    public boolean aecOff = false;
    public int aecOrigMode = 0;
    public int aecRecBuffCount = 0;
    public int aecState = 0;
    public String aecType = "";
    public long aecUntil = 0;
    public int aecVolume = 0;
    public int aecVolumeChange = 0;
    public int agc = 0;
    public int agcFast = 0;
    public int agcLevel = 0;
    public int agcMode = 0;
    public String agLabel = "";
    public int aiAformat = -1;
    public int aiAformatIn = -1;
    public int aiAformatOut = -1;
    public int aiAnswerOnConnect = -1;
    public String aiApiKey = "";
    public String aiAudioDevice = "";
    public int aiBargeIn = -1;
    public int aiCancelOnMute = 0;
    public int aiCancelOnSend = -1;
    public int aiDir = 0;
    public int aiEnable = 0;
    public int aiEnabled = 0;
    public String aiLanguage = "";
    public int aiMediaDirIn = 0;
    public int aiMediaDirOut = 0;
    public int aiMediaTypeIn = 0;
    public int aiMediaTypeOut = -1;
    public int aiMode = 0;
    public String aiModel = "";
    public int aiPlayBuffOption = 0;

    // ---- AI session (AiSession) and SIPREC (SiprecSession) ----

    /** AI settings: -1 (or "") = not set, so AiSession.configure fills in its own defaults. */
    public int aiProvider = -1;
    public int aiRecord = -1;
    public int aiSampleRate = -1;
    public int aiSampleRateIn = -1;
    public int aiSampleRateOut = -1;
    public String aiSessionExtra = "";
    public String aiSetupCmd = "";
    public int aiStartAt = 0;
    public String aiStartCmd = "";
    public String aiSystemPrompt = "";
    public String aiSystemPromptFile = "";
    public int aiTranscriptions = -1;
    public int aiTransferDetect = -1;
    public String aiTransferNum = "";
    public String aiTransferPrompt = "";
    public String aiTransferPromptFile = "";
    public String aiTransferSystemPrompt = "";
    public String aiTransferSystemPromptFile = "";
    public int aiTurnDetection = -1;
    public String aiUrl = "";
    public String aiVoice = "";
    public int allCallCount = 0;
    public static int allowCallRedirect = 0;
    public int allowEcho = 0;
    public String allowEventsHeader = "";
    public int allowFirstDrop = 0;
    public boolean allowHttpUserInteraction = false;
    public String allowList = "";
    public int allowMultiple = 0;
    public int allowRecall = 0;
    public int allowRecordRouteComma = 0;
    public int allowReinit = 0;
    public int allowReplace = 0;
    public int allowRuntimeCodecChange = 0;
    public int allowShortPackets = 0;
    public static boolean allowSimpleUdpEncrypt = false;
    public int allowSpeedup = 0;
    public static int allowSwitchToTunnel = 0;
    public boolean allowTransferNotConnectedCalls = false;
    public int allowVendorServices = 0;
    public int allSuccCallCount = 0;
    public static boolean alreadyShown = false;
    public String altDirectory = "";
    public static String alternateLocalPorts = "";
    public String alternatePassword = "";
    public int altExternPublicIp = 0;
    public int altUrlCount = 0;
    public static int alwaysAllowLowCodec = 0;
    public int alwaysOnTop = 0;
    public int alwaysOnTopDirect = 0;
    public String amrId = "";
    public int amrLevel = 0;
    public int amrWbLevel = 0;
    public int announcementDir = 0;
    public String announcementFile = "";
    public int announcementStart = 0;
    public boolean answerFlag = false;
    public int answerMode = 0;
    public int answerWithAllCodec = 0;
    public int aPending = 0;
    public static boolean apiBusyFlag = false;
    public boolean apiConnected = false;
    public int apiConnectPort = 0;
    public String apiDestination = "";
    public String apiHost = "";
    public String apiKey = "";
    public int apiLaunchMode = 0;
    public static int apiLevel = 0;
    public int apiPort = 0;
    public static int apiResultNotifications = 0;
    public int apiSecondaryPort = 0;
    public ApiListener apiServer;
    public int apiState = 0;
    public String appDir = "";
    public int applySrvDomain = 0;
    public int applySrvPort = 0;
    public static String appName = "Quarivia";
    public static String appTag = "";
    public String appVersion = "";
    public int aqTest = 0;
    public String archiveUrl = "";
    public static int askForWhitelist = 0;
    public int aSpeakerMode = 0;
    public int asyncAudioOpen = 0;
    public int asyncFileSave = 0;
    public boolean asyncInitDone = false;
    public int audioBufferLength = 0;
    public int audioDeviceHash = 0;
    public int audioDeviceHash2 = 0;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public int audioInputBitDepth = 0;
    public int audioInputChannels = 0;
    public int audioInputSampleRate = 0;
    public static int audioManagerMode = 0;
    public int audioOutMode = 0;
    public int audioPlayback = 0;
    public int audioPlayer = 0;
    public static int audioPlayerUsage = 0;
    public int audioPlayThread = 0;
    public int audioPlayThread2 = 0;
    public int audioRecorder = 0;
    public int audioRecThread = 0;
    public int authType = 0;
    public int autoAcceptDelay = 0;
    public String autoAcceptHeader = "";
    public int autoAcceptPresenceRequests = 0;
    public boolean autoAnswer = false;
    public int autoAnswerForward = 0;
    public static String autoCallTarget = "";
    public int autoCfgSave = 0;
    public int autoDisableCodec = 0;
    public static boolean autoEnable = false;
    public static boolean autoFlag = false;
    public String autoForwardReason = "";
    public int autoHold = 0;
    public int autoIgnore = 0;
    public int autoMode = 0;
    public int autoMute = 0;
    public static int autoProvisioning = 0;
    public static int autoProvisionMode = 0;
    public boolean autoRegister = false;
    public int autoRejectDiscCode = 0;
    public boolean autoServerSelect = false;
    public static int autoSwitchMainAcc = 0;
    public static boolean autoTransportDetect = false;
    public static boolean autoTransportHttp = false;
    public boolean autoTransportProxyConnect = false;
    public boolean autoTransportRemoteProxyConnect = false;
    public boolean autoTransportRemoteTunnel = false;
    public boolean autoTransportTcpDirect = false;
    public boolean autoTransportTcpDirect2 = false;
    public boolean autoTransportTcpProxy = false;
    public boolean autoTransportTcpProxySocks = false;
    public boolean autoTransportTcpRemoteProxySocks = false;
    public boolean autoTransportTls = false;
    public boolean autoTransportUdp = false;
    public static long autoUnregister = 0;
    public int autoUseBluetooth = 0;
    public static boolean backupDisabled = false;
    public static int backupMode = 0;
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public static int backupServerProto = 0;
    public String backupWebUrl = "";
    public int bandwidthLock = 0;
    public int bandwidthOverride = -1;
    public String bargeInHeader = "";
    public static int base64Chat = 0;
    public String baseUrl = "";
    public int beepDuration = 0;
    public int beepFrequency = 0;
    public int beepIncoming = 0;
    public int beepType = 0;
    public String bindAddress = "";
    public String bindIp = "";
    public int bindToLocalIp = 0;
    public int bitrateOverride = -1;
    public int bitrateOverrideKbps = -1;
    public String blacklist = "";
    public String blfUserList = "";
    public int blockIncoming = 0;
    public int blockMode = 0;
    public int blockNetwork = 0;
    public int blockRejectCode = 0;
    public boolean boostPlayback = false;
    public boolean boostRecord = false;
    public static int bootStage = 0;
    public int borderless = 0;
    public static int brandId = 0;
    public static String brandName = "";
    public boolean browserFlag = false;
    public boolean busy = false;
    public String busyCodes = "";
    public String busyCodesOnReject = "";
    public static int bytesSent = 0;
    public String cacheDir = "";
    public String cachedLocalUsername = "";
    public StringBuilder cachedNotifications;
    public int cacheDnsRecords = 0;
    public int cacheIndex = 0;
    public int cacheLoadLevel = 0;
    public int cacheVersion = 0;
    public boolean callButton4 = false;
    public int calledDisplayName = 0;
    public int callerIdDisplay = 0;
    public String callForwardAlways = "";
    public int callForwardCode = 0;
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public int callForwardOnNoAnswerTimeout = 0;
    public String callForwardSecondary = "";
    public int callMode = 0;
    public int callReceiver = 0;
    public int callRetryOnReject = 0;
    public int callState = 0;
    public static String callTarget = "";
    public long callTimeout = 0;
    public static String callTo = "";
    public int callWithOffer = 0;
    public int canCloseAudioLine = 0;
    public int canLoadG729 = 0;
    public int canLoadGsm = 0;
    public boolean canTransportSwitch = false;
    public boolean canTryUdpDirectEp = false;
    public int canUseUdpNotifications = 0;
    public int capabilityRequest = 0;
    public static Locale caseLocale = Locale.ENGLISH;
    public String certFilePath = "";
    public String certFilePathAlt = "";
    public static String certHost = "";
    public int certLoadFlag = 0;
    public String certName = "";
    public String certNameAlt = "";
    public int certSourceOffset = 0;
    public int cfgFileVersion = 0;
    public boolean changeAudioDevImmediate = false;
    public int changeCodecForConf = 0;
    public int changeSpToRing = 0;
    public static int changeSystemSettings = 0;
    public static String charsetBytes = "";
    public static String charsetMedia = "";
    public static String charsetSip = "";
    public static int chatAcceptAsOk = 0;
    public int chatCount = 0;
    public static boolean chatEnabledByDefault = false;
    public static int chatSubIds = 0;
    public String checkedHosts = "";
    public boolean checkHeadset = false;
    public int checkIfSdpReceived = 0;
    public int checkLastSdpConnect = 0;
    public int checkMicrophone = 0;
    public int checkMicrophoneMode = 0;
    public int checkMultiARecords = 0;
    public int checkNativeCall = 0;
    public boolean checkPending = false;
    public static int checkPermissions = 0;
    public int checkSrvRecords = 0;
    public int checkSubscriptionState = 0;
    public int checkSystemHttpProxy = 0;
    public int checkTargetBranch = 0;
    public int checkViaAddress = 0;
    public static int checkVolumeLevel = 0;
    public static int checkVolumeSettings = 0;
    public static String cipherKey = "";
    public int ciscoTest = 0;
    public int clearCredentialsOnUnreg = 0;
    public String clientCertPassword = "";
    public String clientCertPath = "";
    public String clientCertType = "";
    public String cmdVideoDevices = "";
    public String cmdVideoPlay = "";
    public String cmdVideoPlaySelf = "";
    public String cmdVideoPlaySelfStream = "";
    public String cmdVideoRecCamera = "";
    public String cmdVideoRecScreen = "";
    public int cngLevel = 0;
    public int codecFrameCount = 0;
    public int codecMode = 0;
    public boolean codecRetry = false;
    public static String codecSetting = "";
    public boolean compact = false;
    public int complexityOverride = -1;
    public int conferenceAddAllLines = 0;
    public boolean conferenceEnabled = false;
    public String conferenceTarget = "";
    public int conferenceTrackLines = 0;
    public static String configFile = "wpcfg.ini";
    public String configFileName = "";
    public String configFileNameEx = "";
    public int configuredTimerPeriod = 0;
    public static int configVersion = 0;
    public boolean connectFailed = false;
    public int connectionMode = 0;
    public static int connectionType = 0;
    public int connectPhase = 0;
    public int connectPort = 0;
    public long connectRequestTime = 0;
    public int connectTimeout = 0;
    public static boolean consoleLogEnabled = false;
    public int contactAddress = 0;
    public int contactAddressFailback = 0;
    public int contactAddressTransport = 0;
    public static boolean contactExportFtp = false;
    public String contactListText = "";
    public String contactParams = "";
    public String contactsAnswer = "";
    public String contactsMissing = "";
    public String contactsSeen = "";
    public String contactUriParams = "";
    public String contactUsrParams = "";
    public String continuousCallTo = "";
    public static int copyrightMode = 0;
    public static String copyrightText = "";
    public PhoneEngine core;
    public boolean cpuAlwaysPartialLock = false;
    public float[] cpuHistory = new float[10];
    public int cpuIndex = 0;
    public boolean cpuPartialLock = false;
    public int cpuSpeed = 0;
    public static boolean crashLogEnabled = false;
    public int credentialCheckState = 0;
    public boolean cropIpv6ScopeId = false;
    public static PhoneEngine current;
    public String currentRingtone = "";
    public int currentSendExtraHeaderOnMute = 0;
    public MAsyncTask currentTask;
    public int currTunneledCall = 0;
    public int customBitrate = 0;
    public String customSdpField = "";
    public String customSdpMediaField = "";
    public String customSipHeader = "";
    public int dbLevel = 0;
    public static boolean debug = false;
    public static boolean debugFlag = false;
    public static int debugFlags = 0;
    public static int debugLevel = 0;
    public boolean debugMenuItem = false;
    public int debugState = 0;
    public int debugStreaming = 0;
    public int decodedCount = 0;
    public Hashtable<String, String> defaultCache = new Hashtable<String, String>();
    public static int defaultCanLoadG729 = 0;
    public static String defaultChatPeer = "";
    public int defaultCodecMode = 0;
    public static String defaultExternApiData = "";
    public static int defaultExternApiDir = 0;
    public static String defaultExternApiEvent = "";
    public static String defaultExternApiFilter = "";
    public static int defaultExternApiLine = 0;
    public static String defaultExternApiUrl = "";
    public String defaultIp = "127.0.0.1";
    public static Locale defaultLocale = Locale.ROOT;
    public String defaultNumber = "";
    public int defaultRetries = 0;
    public Hashtable<String, String> defaults = new Hashtable<String, String>();
    public static String defaultServer = "";
    public String defaultTarget = "";
    public String defaultTlsProtocol = "";
    public int defaultTransport = 0;
    public String defaultUrl = "";
    public static String defaultWsUrl = "";
    public int deferIncomingCall = 0;
    public int defMute = 0;
    public int defPtt = 0;
    public int defSetHolded = 0;
    public int defSetHoldedVideo = 0;
    public int defSetMuted = 0;
    public int demoActive = 0;
    public int denoise = 0;
    public int denoiseLevel = 0;
    public int denoiseMode = 0;
    public int denoiseMode2 = 0;
    public static int destroyMode = 0;
    public static boolean destroyPrevious = false;
    public static int destroyRef = 0;
    public int detectDtmf = 0;
    public String detectedPublicIp = "";
    public int detectedPublicPort = 0;
    public int detectLanPeers = 0;
    public String deviceAddress = "";
    public int deviceClass = 0;
    public String dialNumber = "";
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public int disableLocalhostQuery = 0;
    public int disableNagle = 0;
    public static int disableSameCall = 0;
    public int disableTransferRequests = 0;
    public int disableWbForPstn = 0;
    public int disableWbOnMac = 0;
    public int disableWriteToDesktop = 0;
    public int discCode = 0;
    public int discMode = 0;
    public int disconEd137RtpTimeout = 0;
    public int disconIncomingRefer = 0;
    public int disconOnTransfer = 0;
    public int disconUnregister = 0;
    public static int displayChat = 0;
    public boolean displayDisplayName = false;
    public int displayLogLevel = 0;
    public boolean displaySipUsername = false;
    public int diversion = 0;
    public String dndExceptions = "";
    public Hashtable<String, String> dnsCache;
    public int dnsCanFailover = 0;
    public String dnsHistory = "";
    public int dnsLookup = 0;
    public int dnsRecordTimeout = 0;
    public int dnsSrvPending = 0;
    public String domain = "phonevendor.example";
    public String domainName = "";
    public int doubleSendMode = 0;
    public int doubleSendRtp = 0;
    public int dropDuplicatePackets = 0;
    public int dtmfDuration = 0;
    public int dtmfLevel = 0;
    public int dtmfMode = 0;
    public int dtmfPayload = 0;
    public int dtmfPayloadType = 0;
    public int dtmfWait = 0;
    public int dtxEnabled = 0;
    public int dtxFallback = 0;
    public int dtxOverride = -1;
    public int dtxSetting = -1;
    public int earlyMedia = 0;
    public int echoMode = 0;
    public int ed137 = 0;
    public String email = "";
    public static boolean embeddedMode = false;
    public static int enable3pcc = 0;
    public boolean enableAecOnMac = false;
    public int enableAudioStreams = 0;
    public static int enableAutoAccept = 0;
    public static int enableBlf = 0;
    public int enableDirectCalls = 0;
    public static int enableMediaEnch = 0;
    public int enableNoMicVoiceWarning = 0;
    public int enablePrack = 0;
    public static int enablePresence = 0;
    public static int enablePresenceSip = 0;
    public boolean enableRtcp = false;
    public int enableSounds = 0;
    public int enableTransferToOtherDomains = 0;
    public static int encryptConfig = 0;
    public String encryptionKey = "";
    public static int encryptionMethod = 0;
    public int encryptionMode = 0;
    public static int encryptionSeries = 0;
    public boolean encV2 = false;
    public int encV2ProxyMode = 0;
    public int encV2TMode = 0;
    public int endCode = 0;
    public int enhanceA = 0;
    public int enhanceB = 0;
    public int enhanceC = 0;
    public int enhanceD = 0;
    public int enhanceStateA = 0;
    public int enhanceStateB = 0;
    public int enhanceStateC = 0;
    public String errorCodes = "";
    public String errorCodesOnReject = "";
    public int errorDetailLevel = 0;
    public int errorReportCount = 0;
    public static String eventId = "";
    public int eventLevel = 0;
    public int eventLogLevel = 0;
    public int events = 0;
    public String exContactList = "";
    public int exitMethod = 0;
    public String exitUrl = "";
    public int expiryDays = 0;
    public static boolean explicitIntentClass = false;
    public static boolean explicitIntentPackage = false;
    public int extCheckLocalIp = 0;
    public static int extClockDiff = 0;
    public static int extendedHeader = 0;
    public String extraAccounts = "";
    public int extraCodecEnabled = 0;

    /** Payload types of the dynamic codecs (their usual numbers; settings such as ilbcpayload change them through setCodecPayload). */
    public int extraCodecPayloadType = 97;
    public static int extraHeaders = 0;
    public String extraRegisterAccounts = "";
    public String failedHosts = "";
    public String fallbackDir = "";
    public int fallbackRetries = 0;
    public String fallbackTarget = "";
    public String fallbackUrl = "";
    public boolean fastEncrypt = false;
    public static String fastEncryptKey = "";
    public byte[] fastEncryptKeyBytes;
    public static int fastExit = 0;
    public boolean fastPoll = false;
    public boolean fastPolling = false;
    public boolean fastStart = false;
    public int fAutoProvisioning = 0;
    public String favLocalIp = "";
    public int favorizeContactAddr = 0;
    public static String fcmClientId = "";
    public static int fcmSent = 0;
    public static int fcmTest = 0;
    public static int featureLevel = 0;

    /** Opus settings (opus_cfg_*): -1 = not set, so Opus and OpusNew keep their own values. */
    public int fecOverride = -1;
    public int fecSetting = -1;
    public String ffmpegExeName = "";
    public Object ffmpegLock;
    public String ffmpegTemplate = "";
    public String ffmpegTemplateAlt = "";
    public String ffplayDirectTemplate = "";
    public String ffplayExeName = "";
    public String ffplayRemoteTemplate = "";
    public String ffplayStreamTemplate = "";
    public static boolean fileLogEnabled = false;
    public String fileSep = "";
    public String fileSeparator = "";
    public static boolean fileTransferFtp = false;
    public static String fileTransferUrl = "";
    public static String fileTransferWeb = "";
    public String fineTuneHistory = "";
    public long firstConnectTime = 0;
    public long firstSwitchTime = 0;
    public static String fixedServerAddress = "";
    public int fixRtpSkew = 0;
    public int fixRtpSkewBehind = 0;
    public int fixTheContactPort = 0;
    public boolean flushing = false;
    public int flushLevel = 2;
    public int focusAudio = 0;
    public String forcedServer = "";
    public int forceGc = 0;
    public int forceReregister = 0;
    public int forceSdp = 0;
    public boolean forceServer = false;
    public int forceSingleAudioStream = 0;
    public int forceVad = 0;
    public int forceWifi = 0;
    public int frameCodec16kEnabled = 0;
    public int frameCodec16kPayloadType = 105;
    public int frameCodec32kEnabled = 0;
    public int frameCodec32kPayloadType = 106;
    public int frameCodec8kEnabled = 0;
    public int frameCodec8kPayloadType = 104;
    public static int frameCodecSetting = 0;
    public static boolean fromExe = false;
    public String ftpAddr = "";
    public int ftpAuthLevel = 0;
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int ftpMode = 0;
    public int g7221Bitrate = 0;
    public int g7221Payload = 0;
    public int g7221UwbBitrate = 0;
    public int g7221UwbPayload = 0;
    public int g722Level = 0;
    public int g729Enabled = 0;
    public static boolean g729Flag = false;
    public String g729Id = "";
    public int g729Level = 0;
    public int g729Mode = 0;
    public static int g729Selected = 0;
    public static int g729Type = 0;
    public static String gatewayAddr = "";
    public static String gatewayDomain = "";
    public static int geolocation = 0;
    public static int geolocationPermission = 0;
    public static int geolocationType = 0;
    public static int globalTransportAttempts = 0;
    public static int glVersion = 0;

    /** The keyframe interval in frames given to ffmpeg (-g); below 0 ffmpeg chooses. */
    public int gopLength = 30;
    public String gpLabel = "";
    public int gsmEnabled = 0;
    public int gsmLevel = 0;
    public int h263Payload = 0;
    public String h264LevelOverride = "";
    public int h264Payload = 96;
    public String h264PixelOverride = "";
    public int h264ProfileCode = 0;
    public String h264ProfileOverride = "";
    public int h265Payload = 0;
    public boolean handleAppletStop = false;
    public static int handleExceptions = 0;
    public static int handleFeKey = 0;
    public int handleSipAlg = 0;
    public static int handleSipUsernameUri = 0;
    public static int handleUsernameUri = 0;
    public String hangupCodes = "";
    public String hangupCodesOnReject = "";
    public static boolean hangupFlag = false;
    public int hardwareMedia = 0;
    public boolean hasAudio = false;
    public int hasCall = 0;
    public boolean hasCaptureDevice = false;
    public boolean hasConnect = false;
    public static boolean hasGui = true;
    public int hashMode = 0;
    /** hashold, then hasconference: shows Hold, Conference, End call and the log area. */
    public boolean hasHold = false;
    public boolean hasLine = false;
    public boolean hasLogo = false;
    public boolean hasMute = false;
    public boolean hasPlayDevice = false;
    public boolean hasRedial = false;
    public static boolean hasSubscriptions = false;
    public int hasVolume = 0;
    public byte headerKeyFirst = 0;
    public byte headerKeyFourth = 0;
    public byte headerKeySecond = 0;
    public byte headerKeyThird = 0;
    public byte headerMarker = 0;
    public int heightOverride = 0;
    public static boolean hidden = false;
    public static boolean hiddenGui = false;
    public int hideAutoCalls = 0;
    public boolean hideCallControls = false;
    public static int hideDomainInput = 0;
    public boolean hideMiscButtons = false;
    public boolean hideUsernamePwdInput = false;
    public int holdExplicit = 0;
    public int holdOnTransfer = 0;
    public int holdType = 0;
    public String homeDir = "";
    public int honorAirplane = 0;
    public int honorDataSaver = 0;
    public int honorDnd = 0;
    public String hostMarker = "\u0000";
    public static boolean hostMatchEnabled = false;
    public String hostName = "";
    public String httpAddr = "";
    public int httpContentLength = 0;
    public int httpMode = 0;
    public int httpRecStreaming = 0;
    public static String httpServerAddress = "";
    public long httpSessionTimeout = 0;
    public static int httpsModeOverride = 0;
    public int httpUploadMode = 0;
    /** The window shows the images of the jar (logo, volume icons); no setting turns them off. */
    public static boolean iconsEnabled = true;
    public long idleSeconds = 0;
    public long idleTimeout = 0;
    public int ignorePrevHoldState = 0;
    public int ilbcLevel = 0;
    public int ilbcPayload = 0;
    public static int ims3gpp = 0;
    public static int ims3gppAuthUname = 0;
    public static int ims3gppMinPhoneLen = 0;
    public static int ims3gppPhoneNum = 0;
    public static int ims3gppSms = 0;
    public static String ims3gppSmsc = "";
    public static int ims3gppSmsMultipart = 0;
    public static int ims3gppUssd = 0;
    public int incCodecFrameCount = 0;
    public int incCodecFrameCountHttp = 0;
    public int incomingCallAlert = 0;
    public int incomingCallFlag = 0;

    /** The incoming-call popup: 1 shown (default), 0 not shown (settings hasincomingcallpopup, incomingcallpopup). */
    public int incomingCallPopup = 1;
    public boolean increasePriority = false;
    public static int indentLogs = 0;
    public int inet = 0;
    public String infoContentType = "";
    public int infoLevel = 0;
    public int initCount = 0;
    public boolean initDone = false;
    public boolean initFailed = false;
    public int initState = 0;
    public static int initStep = 0;
    public long initThreadId = 0;
    public int inputVolume = 50;
    public static boolean instanceStopped = false;
    public int inverseTransfer = 0;
    public long invisibleSince = 0;
    public boolean invRecordRoute = false;
    public boolean ipv4Checked = false;
    public boolean ipv4Enabled = false;
    public boolean ipv6Checked = false;
    public boolean ipv6Enabled = false;
    public static boolean ipv6Supported = false;
    public int ipvCheckState = 0;
    public boolean ipvDualStack = false;
    public static boolean isBackgroundHost = false;
    public static boolean isDesktop = false;
    public static boolean isEmbeddedApp = false;
    public static boolean isHeadless = false;
    public static boolean isLinux = false;
    public static boolean isMac = false;
    public boolean isRegistered = false;
    public static boolean isSdk = false;
    public static int isServer = 0;
    public static boolean isService = false;
    public static boolean isUnixService = false;
    public static boolean isWeb = false;
    public int jHour = 0;
    public int jitterSize = 0;
    public int jMin = 0;
    public int jsAsyncSend = 0;
    public String jTime = "";
    public long keepAliveIval = 0;
    public int keepAliveType = 0;
    public int keepConfig = 0;
    public int keepDeviceAwakeInCall = 0;
    public static boolean keepLocale = false;
    public int keepOldCustomValues = 0;
    public int keepRecFiles = 0;
    public static int keepStunBinding = 0;
    public int keepVideoSdpOnHold = 0;
    public static String keyLabel = "";
    public static int knockPort1 = 0;
    public static int knockPort2 = 0;
    public static int knockPort3 = 0;
    public TUDP knockSocket;
    public static String knownDomain = "";
    public static String knownIp = "";
    public int lanDetected = 0;
    public static String languageCode = "";
    public static int languageIndex = 0;
    public long lastActivity = 0;
    public long lastActivityMillis = 0;
    public long lastActivityTime = 0;
    public String lastAHost = "";
    public String lastAResult = "";
    public long lastCallTime = 0;
    public int lastChatTime = 0;
    public int lastCheck = 0;
    public int lastCodecUsed = 0;
    public long lastCommandTime = 0;
    public long lastDelayTime = 0;
    public String lastDeleted = "";
    public int lastEpVoiceRecording = 0;
    public long lastFailMillis = 0;
    public long lastFlushTime = 0;
    public static int lastHasFcm = 0;
    public long lastIncomingChatTime = 0;
    public long lastKeepAliveReceived = 0;
    public int lastLineCheck = 0;
    public int lastLineSwitch = 0;
    public int lastLocalPort = 0;
    public String lastMainAccountKey = "";
    public long lastMainChange = 0;
    public long lastNetworkError = 0;
    public long lastOkMillis = 0;
    public String lastOpcode = "";
    public String lastPresence = "";
    public int lastProbe = 0;
    public long lastReceiveTime = 0;
    public long lastRegisterTime = 0;
    public String lastRemovedPath = "";
    public int lastRtpPortSaved = 0;
    public long lastSelectTime = 0;
    public long lastSessionMillis = 0;
    public long lastSignalingReceive = 0;
    public long lastSignalingSend = 0;
    public int lastSipReply = 0;
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public long lastStatusTime = 0;
    public static int lastStep = 0;
    public long lastSync = 0;
    public long lastTime = 0;
    public String lastTlsVersion = "";
    public int lastUploadStamp = 0;
    public long lastVerifyTime = 0;
    public static int layoutMode = 0;
    public static int layoutStage = 0;
    public static int libMode = 0;
    public String libSuffix = "";
    public String licenseContact = "";
    public String licenseDetails = "";
    public static int licenseExtra = 0;
    public String licenseHolder = "";
    public static String licenseId = "";
    public String licenseInfo = "";
    public static String licenseKey = "";
    public static int licenseLevel = 0;
    public String licenseMessage = "";
    public String licenseParamName = "";
    public String licenseParamNameAlt = "";
    public int licenseState = 0;
    public String licenseUpgradeText = "";
    public boolean limitKeepAlive = false;
    public boolean lineSeparator = false;
    public boolean listenOnIpv6 = false;
    public int listenOnTcp = 0;
    public int listenOnTest = 0;
    public int listenOnTls = 0;
    public int listenOnUdp = 0;
    public int listenPort = 0;
    public int loadContacts = 0;
    public boolean loaded = false;
    public int loadFlagA = 0;
    public int loadFlagB = 0;
    public int loadFlagC = 0;
    public int loadFlagD = 0;
    public String localAddr = "";
    public int localAddrFromSock = 0;
    public int localAddrPending = 0;
    public boolean localConfigLoaded = false;
    public String localDomain = "";
    public static Locale locale = Locale.ROOT;
    public static boolean localeFlagA = false;
    public String localIp = "";
    public int localPort = 0;
    public String localSdpIp = "";
    public int localSdpPort = 0;
    public long localSsrc = 0;

    /** Guards native library loading (Opus, Mediaench, webcamlister). */
    public Object lock = new Object();
    public StringBuffer logBuffer;
    public static int logBufferScale = 1;
    public static boolean logcat = false;
    public int logDisplayLevel = 0;
    public static boolean logEnabled = false;
    public static int loggerState = 1;
    public int logLevel = 3;
    public int logLevelDetail = 0;
    public String logPath = "";
    public long logPending = 0;
    public int logPolling = 0;
    public static int logQueSize = 0;
    public int logThreshold = 0;
    public static int logToConsole = 0;
    public int logToFile = 1;
    public static int logView = 0;
    public static int logWindowState = 0;
    public Writer logWriter;
    public static boolean longWait = false;
    public int lossOverride = -1;
    public int lostPackets = 0;
    public int mainLogicWaitMultiplier = 0;
    public int mainPhase = 0;
    public StringBuffer mainPlayer;
    public boolean mainSwitchPending = false;
    public MainThread mainThread;
    public static long mainThreadId = 0;
    public int mainTimer = 0;
    public quariviaMain mainWindow;
    public byte markerByte = 0;
    public byte maskFirst = 0;
    public byte maskFourth = 0;
    public byte maskSecond = 0;
    public byte maskThird = 0;
    public long maxCallDuration = 0;
    public int maxForwards = 0;
    public int maxJitterPackets = 0;
    public int maxLines = 9;
    public int maxLinesEx = 0;
    public static int maxLogLevel = 0;
    public long maxLogSize = 0;
    public int maxMaxSipMessageSize = 0;
    public int maxPacketSize = 0;
    public int maxQueueSize = 30;
    public int maxSigStreams = 0;
    public int maxSimCalls = 0;
    public int maxSipMessageSize = 0;
    public boolean maxSipMessageSizeSet = false;
    public int maxVoiceRecDiff = 0;
    public long maxWaitForTransfer = 0;
    public String md5 = "";
    public String md5Auth = "";
    public Mediaench mediaench;
    public String mediaEncHext = "";
    public int mediaenchWaitTime = 0;
    public int mediaEncryption = 0;
    public int mediaEncryptionInitial = 0;
    public int mediaLogLevel = 0;
    public int mediaOpenRst = 0;
    public long mediaOpenTimeout = 0;
    public int mediaTimeout = 0;
    public int mediaTimeoutNotify = 0;
    public int mediaTos = 0;
    public String memoryBuffer = "";
    public long memoryMode = 0;
    public int minCols = 0;
    public int minLines = 0;
    public static int minLogLevel = 0;
    public boolean mobileMode = false;
    public int modeA = 0;
    public int modeB = 0;
    public static int modeFlag = 0;
    public String movieFile = "";
    public int movieMode = 0;
    public int mpeg4Payload = 0;
    public int multipleRtp = 0;
    public int multipleSigStreams = 0;
    public int musicOnHold = 0;
    public String musicOnHoldFile = "";
    public boolean mustConnect = false;
    public int muteOnHold = 0;
    public int natcheckBindPort = 0;
    public int natcheckPort = 0;
    public long natcheckStarted = 0;
    public int natcheckState = 0;
    public Thread natcheckThread;
    public static int natDetectMode = 0;
    public int nativeAudioTurnedOffAt = 0;
    public static int nativeCallIntegration = 0;
    public int nativeFails = 0;
    public String nativeLibUrl = "";
    public int nativeOffReason = 0;
    public String nativeUrl = "";
    public int natMatch = 0;
    public int natOpenPackets = 0;
    public int natOpenPacketType = 0;
    public String natServer = "";
    public boolean needRestart = false;
    public boolean needUnregister = false;
    public int networkChecks = 0;
    public String networkChecksDomain = "";
    public static boolean networkNotPermitted = false;
    public static int networkQualityLevel = 0;
    public int networkSpeed = 0;
    public int networkState = 0;
    public int networkUnreachable = 0;
    public int newDialogForRefer = 0;
    public String nextCallId = "";
    public int nodelay = 0;
    public static boolean noMic = false;
    public static int normalizeNumber = 0;
    public static boolean noSpeaker = false;
    public int noStopRing = 0;
    public int notificationEventThread = 0;
    public String notificationPrefix = "";
    public int notificationsSingleton = 0;
    public boolean notifyApiStart = false;
    public static int notifyChatId = 0;
    public static boolean noVideo = false;
    public int nullIpOnHold = 0;
    public String numRewriteRules = "";
    public String numRewriteRulesAdv = "";
    public static int offlineChat = 0;
    public static String offlineChatText = "";
    public String oldFcmAccounts = "";
    public int oldWebSocketType = -2;
    public String opcode = "";
    public static int operationMode = 0;
    public int optimizeCodecOnConf = 0;
    public int optionsAnswer = 0;
    public int opusChannels = 0;
    public String opusExt = "";
    public int opusMainEnabled = 0;
    public int opusMainPayloadType = 110;
    public boolean opusOnMac32bit = false;
    public int opusPayload = 0;
    public int opusRateDef = 0;
    public int opusRateSend = 0;
    public String opusSource = "";
    public long opusState = 0;
    public int opusSwbPayload = 0;
    public int opusUwbPayload = 0;
    public int opusVoice1Enabled = 0;
    public int opusVoice1PayloadType = 111;
    public int opusVoice2Enabled = 0;
    public int opusVoice2PayloadType = 112;
    public int opusVoice3Enabled = 0;
    public int opusVoice3PayloadType = 113;
    public int opusWbPayload = 0;
    public static int osType = 0;
    public String outboundProxy = "";
    public int outgoingVideoMode = 0;
    public static int outputLevel = 0;
    public int outputVolume = 50;
    public static int overflowBase = 0;
    public static String overrideServer = "";
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public static String packageName = "";
    public int packetLossOverride = -1;
    public int packetsLost = 0;
    public int packetsReceived = 0;
    public int packetsSent = 0;
    public boolean paramsOverride = false;
    public static int parseLevel = 0;
    public String pAssertedIdentity = "";
    public static String passPhrase = "";
    public String passwordDefault = "";
    public static String passwordValue = "";
    public int pastMaxCallCount = 0;
    public static int pcCount = 0;
    public int pcmaEncMode = 0;
    public int pcmaLevel = 0;
    public int pcmuLevel = 0;
    public static int PE_WP_FORCETLS = 0;
    public Process pendingKill;
    public String pendingQueue = "";
    public int pendingRegistrations = 0;
    public int pendingReload = 0;
    public int pendingState = 0;
    public UploadState pendingStore = new UploadState();
    public String pendingUploads = "";
    public int permissiveSrtpDecode = 0;
    public int placementMode = 0;
    public static String platform = "";
    public static int platformCode = 0;
    public String platformSuffix = "";
    public static int platformVariant = 0;
    public static boolean playbackActive = false;
    public int playbackStreamFormat = 0;
    public int playHandle = 0;
    public int playLevel = 0;
    public Mediaench playOwner;
    public int playRing = 1;
    public int playSideAec = 0;
    public int playTone = 0;
    public String playToneAudioDev = "";
    public int playToneBusy = 0;
    public int playToneCallWait = 0;
    public int playToneChat = 0;
    public int playToneConnect = 0;
    public int playToneDisconnect = 0;
    public int playToneDtmf = 0;
    public int playToneError = 0;
    public int playToneEvent = 0;
    public int playToneHangup = 0;
    public int playToneHold = 0;
    public int playToneMode = 0;
    public int playToneResume = 0;
    public int playToneType = 0;
    public boolean plc = false;
    public boolean plcActive = false;
    public boolean plcEnabled = false;
    public int plcValue = 0;
    public int pollDelay = 0;
    public int polling = 0;
    public int pollingInitial = 0;
    public int pollInterval = 0;
    public int pollMode = 0;
    public String pollSource = "";
    public int port = 0;
    public static int portKnock = 0;
    public boolean portKnockDone = false;
    public static int ppPhone = 0;
    public static int ppPhoneFlags = 0;
    public static int ppPhoneUiMode = 0;
    public static boolean precheckFlag = false;
    public int precheckMode = 0;
    public static String preconfigServerAddress = "";
    public static String prefCodecSetting = "";
    public int preferIpv = 0;
    public int preferLocalUsername = 0;
    public String pReferredIdentity = "";
    public int preferredPort = 0;
    public int preferredTransport = 0;
    public boolean preferUserSettings = false;
    public static String prefVideoCodecSetting = "";
    public boolean preInitMain = false;
    public int preinitWinAudio = 0;
    public long presenceExpire = 0;
    public String presenceUserList = "";
    public String presenceUsers = "";
    public static int prevConfigVersion = 0;
    public BufferedReader previewDirectErr;
    public BufferedReader previewDirectOut;
    public Process previewDirectProc;
    public int previewDirectState = 0;
    public String previewDirectTitle = "";
    public String previewDirectTitleOverride = "";
    public String previewRemoteTitle = "";
    public BufferedReader previewStreamErr;
    public BufferedReader previewStreamOut;
    public Process previewStreamProc;
    public int previewStreamState = 0;
    public String previewStreamTitle = "";
    public String previewStreamTitleOverride = "";
    public String privacy = "";
    public int processMutedRtp = 0;
    public static String productName = "Quarivia";
    public static String productVersion = "";
    public static boolean profilePicDownloadUrl = false;
    public static boolean profilePicFtp = false;
    public String profileStatusText = "";
    public int provisionLock = 0;
    public int provisionState = 0;
    public int proximitySensor = 0;
    public Proxy proxy;
    public static String proxyAddress = "";
    public String proxyAuthHeader = "";
    public int proxyAuthPromptLevel = 0;
    public int proxyDefaultPort = 0;
    public String proxyList = "";
    public String proxyPassword = "";
    public boolean proxyPreferred = false;
    public int proxyTargetPort = 0;
    public String proxyUser = "";
    public String proxyUsername = "";
    public int ptime = 0;
    public int pttId = 0;
    public String publicIp = "";
    public int publicPort = 0;
    public static int pushNotifications = 0;
    public static String pushServerAddress = "";
    public int pushType = 0;
    public int pwdEncrypted = 0;
    public static int qualityScore = 0;
    public static boolean quariviaForVideoUrl = false;
    public int quariviaToJsMode = 0;
    public int[] queueAverages;
    public int queuedPackets = 0;
    public int queueLevel = 0;
    public boolean quietMode = false;
    public static boolean quietUrlErrors = false;
    public boolean quitting = false;
    public Random random;
    public boolean randomLocalPort = false;
    public static String rawParameters = "";
    public String rDeviceId = "";
    public String realm = "";
    public int realtimePlayback = 0;
    public int reasonCode = 0;
    public int recAudioBuffers = 0;
    public int recAudioMode = 0;
    public int receiveTimeoutCount = 0;
    public int recHandle = 0;
    public int recLevel = 0;
    public int reconnectOnNoKeepAlive = 0;
    public static boolean recording = false;
    public static int recordingAllowed = 0;
    public Mediaench recOwner;
    public int refreshMixers = 0;
    public int registerCheckState = 0;
    public boolean registering = false;
    public long registerInterval = 0;
    public int registerMode = 0;
    public int registrar = 0;
    public static int regState = 0;
    public int rejectAction = 0;
    public int rejectCallsFromUnknown = 0;
    public int rejectCallTo = 0;
    public boolean rejectOnBusy = false;
    public int rejectOnPhoneBusy = 0;
    public String rejectText = "Reject";
    public boolean releaseAfterWidebandCheck = false;
    public boolean reloadRequested = false;
    public boolean rememberProxyPassword = false;
    public static int remoteHttpPort = 0;
    public String remotePartyId = "";
    public int remotePort = 0;
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public int remoteTcpTunnelingPort = 0;
    public String remoteTitleOverride = "";
    public static int remoteTunnelTlsPort = 0;
    public int reopenCount = 0;
    public int reopenSampleRate = 0;
    public int reopenWithDifferentSampleRate = 0;
    public int replaceType = 0;
    public String requireList = "";
    public int reRegisterCount = 0;
    public boolean reRegisterOnReconnect = false;
    public static int resetFlag = 0;
    public int resetOnChange = 0;
    public boolean resetRetries = false;
    public int resetSettingsOnConfigChange = 0;
    public int resetSettingsOnVersionChange = 0;
    public static String resolvedAddress = "";
    public static String resolvedAddressAlt = "";
    public static String resolvedDomain = "";
    public long restartCount = 0;
    public long restartDelay = 0;
    public long restartTime = 0;
    public boolean restartWpapi = false;
    public static boolean retainLocale = false;
    public int retryLevel = 0;
    public int retryTransfer = 0;
    public String rewriteHistory = "";
    public int ringbackInCall = 0;
    public int ringCode = 0;
    /** True when the ring tone is off (playring 0): task 18 then stops instead of ringing. */
    public boolean ringEnabled = false;
    public int ringInCall = 0;
    public int ringing = 0;
    public int ringMode = 0;
    public boolean ringSuppressed = false;
    public int ringTimeout = 0;
    public String ringTone = "";
    public String ringtone = "";
    public ArrayList ringtoneConditions;
    public ArrayList ringtoneFiles;
    public String ringtoneOut = "";
    public int ringtonePlayerMode = 0;
    public String ringtoneResource = "";
    public int rrOrder = 0;
    public String rtpBindIp = "";
    public int rtpBytesReceived = 0;
    public int rtpBytesSent = 0;
    public String rtpExtraHeader = "";
    public int rtpExtraHeaderNotify = 0;
    public int rtpExtraHeaderProfile = 0;
    public long rtpKeepAliveIval = 0;
    public long rtpKeepAliveMultiplier = 0;
    public int rtpPacketsReceived = 0;
    public int rtpPacketsSent = 0;
    public int rtpPort = 0;
    public int rtpStat = 0;
    public static int rtpStun = 0;
    public static int runService = 0;
    public boolean rxFlag = false;
    public int rxLevelCount = 0;
    public int rxLevelMax = 0;
    public int rxLevelSum = 0;
    public int sampleRateOverride = -1;
    public int savedCngLevel = 0;
    public int savedDtmfLevel = 0;
    public int savedGsmLevel = 0;
    public int savedIlbcLevel = 0;
    public String saveDirectory = "";
    public int savedLocalPort = 0;
    public int saveDnsResults = 0;
    public String savedNumber = "";
    public static int savedServerMode = 0;
    public int savedSpeexUwbLevel = 0;
    public int savedSpeexWbLevel = 0;
    public int savedTelephoneLevel = 0;
    public static int scheduledWakeup = 0;
    public static int scheduledWakeupStarted = 0;
    public static int screenShareLimit = 0;
    public String scriptDir = "";
    public static String sdpSessionName = "";
    public int searchForLocalAddress = 0;
    public int secondaryLevel = 0;
    public int secondaryStatus = 0;
    public static String secondConfigFile = "";
    public String secretSeed = "";
    public int sendBlockNotifications = 1;
    public int sendCacheLimit = 0;
    public static int sendChatIsComposing = 0;
    public int sendEarlyAck = 0;
    public int sendEarlyDtmf = 0;
    public int sendEarlyTrying = 0;
    public int sendEarlyTryingThreshold = 0;
    public int sendExtraHeaderOnMute = 0;
    public int sendHighLoadNotifications = 0;
    public byte sendKey = 0;
    public boolean sendMac = false;
    public int sendMediaConf = 0;
    public int sendMediaDir = 0;
    public int sendMediaFrom = 0;
    public int sendMediaHdrCallId = 0;
    public int sendMediaHdrDirection = 0;
    public int sendMediaHdrLine = 0;
    public int sendMediaHdrMedia = 0;
    public int sendMediaHdrRate = 0;
    public int sendMediaHdrSeq = 0;
    public int sendMediaHdrSidx = 0;
    public int sendMediaHdrVad = 0;
    public int sendMediaInTo = 0;
    public int sendMediaMarks = 0;
    public int sendMediaMedia = 0;
    public int sendMediaMode = 0;
    public int sendMediaOutTo = 0;
    public int sendMediaQueue = 0;
    public int sendMediaQueueDrop = 0;
    public String sendMediaToIp = "";
    public int sendMediaType = 0;
    public int sendRegExpire = 0;
    public int sendRegisterNotifications = 0;
    public boolean sendRegistrationEvent = false;
    public int sendReinviteOnNoAudio = 0;
    public int sendRtpOnDisabled = 0;
    public int sendRtpOnFailed = 0;
    public boolean sendRtpOnMuted = false;
    public int sendSessionId = 0;
    public static int sendSessionProgress = 0;
    public String sendSipLine = "";
    public int sendState = 0;
    public static String sendTarget = "";
    public int separateAudioPlayerForEp = 0;
    public static int separateChatDiag = 0;
    public static String serverAddress = "";
    public static String serverAddressOrig = "";
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public int serverConnectMode = 0;
    public String serverDomain = "";
    public String serverHost = "";
    public static int serverKind = 0;
    public static int serverMode = 0;
    public int serverPort = 0;
    public static boolean serverSalt = false;
    public static String serviceClassName = "";
    public static boolean serviceMode = false;
    public boolean sessionActive = false;
    public boolean sessionBusy = false;
    public int sessionCounter = 0;
    public boolean sessionLocked = false;
    public boolean sessionOpen = false;
    public long sessionStartMillis = 0;
    public int sessionState = 0;
    public int setFinalCodec = 0;
    public int setInstanceId = 0;
    public int setPath = 0;
    public int setQos = 0;
    public int setRinstance = 0;
    public int setRoute = 0;
    public int setServerFromTarget = 0;
    public Hashtable<String, String> settingsCache = new Hashtable<String, String>();
    public Hashtable<String, String> settingsMap = new Hashtable<String, String>();
    public String shortUserDirectory = "";
    public boolean showActionButton = false;
    public static int showServerInput = 0;
    public boolean showToasts = false;
    public static int shutdownHook = 0;
    public static boolean shuttingDown = false;
    public int signalingPort = 0;
    public int sigTos = 0;
    public int silenceSupress = 0;
    public int silenceSupressFast = 0;
    public int silenceSupressForce = 0;
    public int singleAudioStream = 0;
    public static boolean singleInstance = false;
    public String sipDomain = "";
    public int sipMsgNotifications = 0;
    public int sipNotifyMode = 0;
    public static String sipProto = "";
    public boolean sipReady = false;
    public int siprecSrc = 0;
    public int siprecSrcStart = 0;
    public int siprecSrs = 0;
    public int siprecSrsHide = 0;
    /** The recorder (SRS) a recording client sends its recording sessions to (siprec_srs_uri). */
    public String siprecSrsUri = "";
    public boolean sipUui = false;
    public boolean skipAudioDevFail = false;
    public static boolean skipDocParams = false;
    public boolean skipWait = false;
    public static boolean slowNetwork = false;
    public int sockBuffSize = 0;
    public int sockBuffSizeSig = 0;
    public boolean socketAccessDenied = false;
    public static int socketCount = 0;
    public int sockLocalIpMode = 0;
    public int speakerMode = 0;
    public int speakerphoneOutput = 0;
    public int speakerphonePlayer = 0;
    public String speexId = "";
    public int speexLevel = 0;
    public int speexPayload = 0;
    public int speexUwbLevel = 0;
    public int speexUwbPayload = 0;
    public int speexWbLevel = 0;
    public int speexWbPayload = 0;
    public String srtpSuite = "";
    public int srvAllWeight = 0;
    public int srvDone = 0;
    public static String ssidCode = "";
    public static String ssidVal = "";
    public static int ssidValid = 0;
    public int stage = 0;
    public String startCause = "";
    public int startedState = 0;
    public String startNumber = "";
    public boolean startRecordingFirst = false;
    public static int startSipStack = 0;
    public long startTime = 0;
    public int startTimeMs = 0;
    public int statJitterAll = 0;
    public int statJitterStart = 0;
    public int stats = 0;
    public int stats2 = 0;
    public int status = 0;
    public String statusNoun = "";
    public String statusSuffix = "";
    public String statusTitle = "";
    public String statusValue = "";
    public boolean stereo = false;
    public boolean stereoMode = false;
    public String stopArgsA = "";
    public String stopArgsB = "";
    public boolean stopping = false;
    public int stopRingBeforePlay = 0;
    public String storageDir = "";
    public String storedPassword = "";
    public static int streamingEnabled = 0;
    public int streamSoundIsRtp = 0;
    public int strictAudioCheck = 0;
    public boolean strictIp = false;
    public int strictLines = 0;
    public int strictSrtp = 0;
    public int strictSsrc = 0;
    public long stunDateCheckTime = 0;
    public int stunDay = 0;
    public String stunIp = "";
    public int stunNotOkCount = 0;
    public int stunNotOkCount2 = 0;
    public int stunNotOkCount3 = 0;
    public int stunPort = 0;
    public static int stunPort1 = 0;
    public static int stunPort2 = 0;
    public static String stunServer1 = "";
    public static String stunServer2 = "";
    public static int stunUsage = 0;
    public int stunYear = 0;
    public String subsContact = "";
    public int subsCount = 0;
    public int subscribeForTransfer = 0;
    public boolean subscriptionsActive = false;
    public int subsFailCount = 0;
    public int subsIndex = 0;
    public int subsMode = 0;
    public int subsPending = 0;
    public int subsReceived = 0;
    public String subsResponse = "";
    public int subsSent = 0;
    public String subsTarget = "";
    public String successTlsVersion = "";
    public String succTlsVersion = "";
    public String supportList = "";
    public boolean suppressErrors = false;
    public static boolean swingEnabled = false;
    public long switchTime = 0;
    public int syncIncomingSignaling = 0;
    public int syncVoiceRec = 0;
    public int systemBeepType = 0;
    public static int systemExit = 0;
    public static boolean systemOut = false;
    public static String systemUsername = "";
    public int targetCanBeRawAddress = 0;
    public String taskLog = "";
    public int tcpConnectTimeout = 0;
    public int tcpEncryption = 0;
    public int tcpNoDelay = 0;
    public int tcpPacketReceived = 0;
    public int tcpParseMode = 0;
    public CharSequence tcpRemote;
    public int tcpSendCache = 0;
    public Socket tcpSocket;
    public String techPrefix = "";
    public int telephoneLevel = 0;
    public String tempDir = "";
    public String tempSubdir = "";
    public boolean terminating = false;
    public static int textMessaging = 0;
    public int threadDepth = 0;
    public int timer = 0;
    public int timer2 = 0;
    public int timer3 = 0;
    public int timerPeriod = 0;
    public String tlsCertReason = "";
    public String tlsClientCertFile = "";
    public String tlsClientCertPass = "";
    public String tlsClientCertType = "";
    public String tlsContext = "";
    public int tlsFailureCount = 0;
    public String tlsKeyStorePassword = "";
    public String tlsKeyStorePath = "";
    public String tlsKeyStorePathDefault = "";
    public String tlsKeyStoreType = "";
    public String tlsKeyStoreTypeDefault = "";
    public int tlsListenPort = 0;
    public int tlsPolicy = 0;
    public String tlsServerCertFile = "";
    public String tlsServerCertPass = "";
    public String tlsServerCertType = "";
    public int tlsTrustLevel = 0;
    public int tlsVerifyLevel = 0;
    public String tlsVersion = "";
    public String tlsVersionSetting = "";
    public String tmpDirOverride = "";
    public static boolean traceEnabled = false;
    public int traceLevel = 0;
    public int transferDelay = 0;
    public int transferOnDisc = 0;
    public int transferType = 0;
    public int transferWithReplace = 0;
    public int translateMode = 0;
    public int transport = 0;
    public int transportAttempts = 0;
    public int transportMode = 0;
    public SSLContext trustedSslContext;
    public TTunnel tunnel;
    public static String tunnelAddress = "";
    public static String tunnelServerAddress = "";
    public boolean txFlag = false;
    public int txLevelCount = 0;
    public int txLevelMax = 0;
    public int txLevelSum = 0;
    public int udpConnect = 0;
    public int udpListenPort = 0;
    public int udpPacketLoss1 = 0;
    public int udpPacketLoss2 = 0;
    public int udpReadTimeout = 0;
    public int uiMode = 0;
    public int uiState = 0;

    /** g729Id/speexId/amrId are set to this marker when that coder cannot be loaded; the settings then switch the codec off. */
    public static String unavailableCode = "unavailable";
    public int unbindBeforeReregister = 0;
    public static UncaughtExceptionLogger uncaughtHandler;
    public int unholdOnTransfer = 0;
    public boolean unlockPhone = false;
    public int unregAll = 0;
    public int unregExtraAccounts = 0;
    public static boolean unregisterOnExit = true;
    public int unregOnIdle = 0;
    public int unregOnStart = 0;
    public String unsupportedNote = "";
    public int updateOnReconnect = 0;
    public static int uploadCounter = 0;
    public int uploadRetry = 0;
    public UploadState uploadState = new UploadState();
    public static int upnpMode = 0;
    public static int upnpNat = 0;
    public static String upperProxy = "";
    public String upperServer = "";
    public static String upperServer2 = "";
    public static int upperServerCount = 0;
    public static String upperServerDomain = "";
    public static String upperServerIp = "";
    public static String upperServerList = "";
    public String upperServerResult = "";
    public static int upperServerTransport = 0;
    public String upperServerUser = "";
    public int uriParsing = 0;
    public int useAlt = 0;
    public boolean useAudioDevicePlayback = false;
    public boolean useAudioDeviceRecord = false;
    public int useBackupWeb = 0;
    public static int useCommDevice = 0;
    public String usedBy = "";
    public static boolean useEncryption = false;
    public boolean useFcm = false;
    /** The codec switches (use_pcmu, use_gsm, use_vp8, ...): 0 leaves the codec out of offer and answer, 1 brings it in, -1 (not set) leaves it to the codec settings. */
    public int useG7221 = -1;
    public int useG7221Uwb = -1;
    public int useG729 = -1;
    public int useGsm = -1;
    public int useH261 = 0;
    public int useH263 = -1;
    public int useH264 = -1;
    public int useH265 = 0;
    public int useHttpProxy = 0;
    public int useIlbc = -1;
    public int useLastRecvFrameCount = 0;
    public static int useLoggerThread = 1;
    public int useMpeg1 = 0;
    public int useMpeg2 = 0;
    public int useMpeg4 = 0;
    public int useNativeAudio = 0;
    public int useOpus = -1;
    public int useOpusNb = -1;
    public static boolean useOpusNew = false;
    public int useOpusSwb = -1;
    public int useOpusUwb = -1;
    public int usePcma = -1;
    public int usePcmu = -1;
    public boolean useProxy = false;
    public static String userAgent = "";
    public String userDirectory = "";
    public int userDirType = 0;
    public static String userName = "";
    public int useRoutingApi = 0;
    public int useRport = 0;
    public int userRejectDiscCode = 0;
    public int useServerDomainForRefer = 0;
    public int useSpeex = -1;
    public int useSpeexUwb = -1;
    public int useSpeexWb = -1;
    public static int useStun = 0;
    public int useTheora = 0;
    public static int useToolkit = 0;
    public static int useTunneling = 0;
    public int useVp8 = -1;
    public int useVp9 = -1;
    public boolean useX32 = false;
    public int vad = 0;
    public int vadByLine = 0;
    public int vadStat = 0;
    public long vadStatIval = 0;
    public Hashtable<String, String> valueCache = new Hashtable<String, String>();
    public int vbrOverride = -1;
    public int vbrSetting = -1;
    public static boolean verboseDebug = false;
    public static int verboseLevel = 0;
    public int verbosity = 3;
    public static int version = 1;
    public static int versionCode = 1;
    public int viaAddress = 0;
    public int vibrate = 0;
    public int vibrateOnCall = 0;
    public boolean videoAddParam1 = false;
    public boolean videoAddParam2 = false;
    public boolean videoAddParam3 = false;
    public int videoAlwaysOnTop = 0;
    public int videoAutoAccept = 0;
    public int videoAutoSend = 0;
    public int videoAutoSendOnRec = 0;
    public int videoBitrate = 0;
    public int videoBorder = 0;
    public int videoCaching = 0;
    public boolean videoCodecParams = false;
    public static String videoCodecSetting = "";
    public int videoCodecUse = 0;
    public String videoDevice = "";
    public String videoDevices = "";
    public int videoDownload = 0;
    public boolean videoDownloadLin = false;
    public int videoDownloadMode = 0;
    public boolean videoDownloadOsx = false;
    public boolean videoDownloadWin = false;
    public boolean videoEnabled = false;
    public int videoExitMethod = 0;
    public String videoExitUrl = "";
    public int videoExternal = 0;
    public boolean videoExtraParams = false;
    public boolean videoFakeInput = false;
    public String videoFfConfig = "";
    public int videoFps = 0;
    public int videoHandling = 0;
    public int videoHeight = 0;
    public int videoHoldOnStop = 0;
    public boolean videoHtmlPageMode = false;
    public boolean videoHtmlPageName = false;
    public boolean videoHtmlPageNameRec = false;
    public boolean videoIp = false;
    public int videoJitter = 0;
    public int videoKeyframes = 0;
    public int videoLeft = 0;
    public String videoLevel = "";
    public int videoLiveCache = 0;
    public boolean videoMlibDirPlay = false;
    public boolean videoMlibDirRec = false;
    public static int videoMode = 0;
    public boolean videoMrl = false;
    public int videoMultiInstance = 0;
    public boolean videoMuxer = false;
    public int videoNetworkCache = 0;
    public String videoPacketizationMode = "";
    public boolean videoParam1 = false;
    public boolean videoParam2 = false;
    public boolean videoParam3 = false;
    public boolean videoParam4 = false;
    public boolean videoParam5 = false;
    public boolean videoParam6 = false;
    public boolean videoParam7 = false;
    public boolean videoParam8 = false;
    public boolean videoParam9 = false;
    public int videoPayloadRewrite = 0;
    public int videoPayloadRewriteRtp = 0;
    public boolean videoPixelFmt = false;
    public int videoPlatform = 0;
    public int videoCodecLevel = 0;
    public int videoPlaybackPort = 0;
    public boolean videoPlayerAddParam1 = false;
    public boolean videoPlayerAddParam2 = false;
    public boolean videoPlayerAddParam3 = false;
    public boolean videoPlayerIp = false;
    public int videoPlayerLaunchMode = 0;
    public boolean videoPlayerMrl = false;
    public boolean videoPlayerParam1 = false;
    public boolean videoPlayerParam2 = false;
    public boolean videoPlayerParam3 = false;
    public boolean videoPlayerParam4 = false;
    public boolean videoPlayerParam5 = false;
    public boolean videoPlayerParam6 = false;
    public boolean videoPlayerParam7 = false;
    public boolean videoPlayerParam8 = false;
    public boolean videoPlayerParam9 = false;
    public String videoPlayerPath = "";
    public int videoPlayerPort = 0;
    public int videoPort = 0;
    public int videoPreview = 0;
    public int videoPreviewAlwaysOnTop = 0;
    public int videoPreviewFHeight = 0;
    public int videoPreviewFWidth = 0;
    public int videoPreviewLeft = 0;
    public int videoPreviewTop = 0;
    public boolean videoProfile = false;
    public String videoProfileLevelId = "";
    public int videoQuality = 0;
    public boolean videoRecAddParam1 = false;
    public boolean videoRecAddParam2 = false;
    public boolean videoRecAddParam3 = false;
    public boolean videoRecIp = false;
    public boolean videoRecMrl = false;
    public int videoRecorderLaunchMode = 0;
    public String videoRecorderPath = "";
    public boolean videoRecordParams = false;
    public int videoRecordPort = 0;
    public boolean videoRecParam1 = false;
    public boolean videoRecParam2 = false;
    public boolean videoRecParam3 = false;
    public boolean videoRecParam4 = false;
    public boolean videoRecParam5 = false;
    public boolean videoRecParam6 = false;
    public boolean videoRecParam7 = false;
    public boolean videoRecParam8 = false;
    public boolean videoRecParam9 = false;
    public int videoRecPort = 0;
    public int videoRelay = 0;
    public int videoRelayOpenNat = 0;
    public int videoRtpRewrite = 0;
    public boolean videoScreenAddParam1 = false;
    public boolean videoScreenAddParam2 = false;
    public boolean videoScreenAddParam3 = false;
    public boolean videoScreenIp = false;
    public boolean videoScreenMrl = false;
    public boolean videoScreenParam1 = false;
    public boolean videoScreenParam2 = false;
    public boolean videoScreenParam3 = false;
    public boolean videoScreenParam4 = false;
    public boolean videoScreenParam5 = false;
    public boolean videoScreenParam6 = false;
    public boolean videoScreenParam7 = false;
    public boolean videoScreenParam8 = false;
    public boolean videoScreenParam9 = false;
    public int videoScreenPort = 0;
    public boolean videoSdpFileName = false;
    public String videoSdpFilePath = "";
    public int videoSendSdp = 0;
    public int videoSeparateExecutables = 0;
    public int videoSeparateJvm = 0;
    public String videoSprop = "";
    public int videoStartPlay = 0;
    public int videoStopOnStop = 0;
    public int videoSuppressLocalRtp = 0;
    public int videoTestMode = 0;
    public int videoTestPlay = 0;
    public String videoTitleLocalDirect = "";
    public String videoTitleLocalStream = "";
    public String videoTitleRemote = "";
    public int videoTop = 0;
    public boolean videoVenc = false;
    public int videoVHeight = 0;
    public int videoVWidth = 0;
    public int videoWidth = 0;
    public int voicemail = 0;
    public int voicemailFailed = 0;
    public static String voicemailNum = "";
    public int voiceRecBuffCapacity = 0;
    public int voiceRecFilename = 0;
    public String voiceRecFilenamePrefix = "";
    public int voiceRecFormat = 0;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public int voiceRecording = 0;
    public int voiceRecordingBuff = 0;
    public int voiceRecordingUploadSec = 0;
    public int voiceRecSampleRate = 0;
    public static int volumeCheckMode = 0;
    public int volumeIcons = 0;
    public int volumeLevel = 0;
    public int volumeOut = 50;
    public int vp8Payload = 97;
    public int vp9Payload = 0;
    public static int waitBeforeSendMode = 0;
    public int waitForClose = 0;
    public int waitForMediaEnch = 0;
    public boolean waitForStop = false;
    public int waitForStun = 0;
    public int waitForTransferNotify = 0;
    public long waitForUnregister = 0;
    public boolean waitingMain = false;
    public boolean wakeRequested = false;
    public int warnCount = 0;
    public int wasVideoCall = 0;
    public static int waveHeaderLen = 0;
    public int wb16kEnabled = 0;
    public int wb16kParam = 0;
    public int wb16kPayloadType = 114;
    public int wb32kEnabled = 0;
    public int wb32kParam = 0;
    public int wb32kPayloadType = 115;
    public LinkedList<String> webcamNames;
    public String webLoadUrl = "";
    public static int websocketConnectTimeout = 0;
    public int webSocketOpcodeMode = -1;
    public static int websocketSendCache = 0;
    public static String websocketUrl = "";
    public String whitelist = "";
    public boolean wideLocalPortRange = false;
    public static boolean wideLocalPortRangeGlobal = false;
    public int widthOverride = 0;
    public int winLeft = 0;
    public int winLeftDirect = 0;
    public int winTop = 0;
    public int winTopDirect = 0;
    public int winX = 0;
    public int winXDirect = 0;
    public int winY = 0;
    public int winYDirect = 0;
    public int wpApiCache = 0;
    public int wpapiMode = 0;
    public static String wphoneAppURL = "";
    public int wrongPubRegDetected = 0;
    public static int wsConnectWaitMs = 0;
    public static int wsDefault = 0;
    public static boolean wsEnabled = false;
    public static int wsMin = 0;
    public static int wsMode = 0;
    public static int wsPortMode = 0;
    public static int xDidChange = 0;
    public static int xorEnabled = 0;
    public static int xorKeyOffset = 0;

    public void addAddress(String addr) {
        addPublicAddress(addr);
    }

    /** Keeps a note (a small value about this machine) in the stored settings. */
    public void addNote(String key, Object value) {
        setSetting(key, String.valueOf(value));
    }

    public void addPublicAddress(String addr) {
        if (addr != null && addr.length() > 0 && !publicAddresses.contains(addr)) publicAddresses.add(addr);
    }

    public String addressToHost(InetSocketAddress address) {
        if (address == null) return "";
        return address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
    }

    public String addressToStr(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    public String addressToString(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }

    public static int adjustVolume(int value) {
        return value < 0 ? 0 : (value > 100 ? 100 : value);
    }

    public String after(String text, String separator, boolean last) {
        return substringAfter(text, separator, last);
    }

    public String afterFirst(String text, String sep) {
        if (text == null) return "";
        int i = text.indexOf(sep);
        return i < 0 ? "" : text.substring(i + sep.length());
    }

    /**
     * Where the AI's answers go (setting ai_media_dir_out): 0 into the call (streamData), 1 to the API
     * clients (API_StreamSoundBuff) and the text as chat, 2 played locally (API_PlayBuff) and the text
     * to the window's chat, 3 the call and the API, 4 all of them.
     */
    public int aiAudioDirection() {
        return aiMediaDirOut;
    }

    /** UPnP port mapping is only in the native library: no port to map without it. */
    public int allocPort(int kind) {
        return localPort > 0 ? localPort : -1;
    }

    public void allowHttps() {
        prepareHttps();
    }

    /** No second address is known for a host. */
    public String alternateIp(String host) {
        return "";
    }

    /**
     * A request to the provider's contact API (MAsyncTask task 5): GET serverapiurl with the
     * request (name=value) and the key (serverapikey) as query. The answer text ("user:..." entries
     * for the users that exist), "" without a URL or on failure.
     */
    public String apiRequest(String request) {
        if (serverApiUrl == null || serverApiUrl.length() <= 0) {
            log(3, "WARNING,no serverapiurl for the contact api request");
            return "";
        }
        String url = serverApiUrl + (serverApiUrl.indexOf('?') >= 0 ? "&" : "?") + request;
        if (serverApiKey != null && serverApiKey.length() > 0) url += "&key=" + java.net.URLEncoder.encode(serverApiKey, java.nio.charset.StandardCharsets.UTF_8);
        return httpRequest(url, "").trim();
    }

    /**
     * Appends the received bytes src[0..srcLen) to dest after its first destLen bytes and gives back
     * the new length (as much as fits; -1 when there is no buffer). The stream the TLS/TCP reader
     * hands over is already plain here: the xor key was taken off before.
     */
    public int appendDecoded(byte[] dest, int destLen, byte[] src, int srcLen) {
        if (dest == null || src == null) return -1;
        if (destLen < 0) destLen = 0;
        int n = Math.min(Math.min(srcLen, src.length), dest.length - destLen);
        if (n <= 0) return destLen;
        System.arraycopy(src, 0, dest, destLen, n);
        return destLen + n;
    }

    public void applyBrandSettings() {
        if (brandName.length() > 0) brand = brandName;
    }

    // ---- settings the loader hands on

    public void applyEncryptionSeries() {
    }

    public void applyIms3gppSettings() {
    }

    // ---- logging: lines at or below logLevel go to the log window buffer, and through the Logger thread
    // to the log file in the user directory (or logPath).

    public void applyLogLevel() {
        if (logLevel < 0) logLevel = 0;
        verbosity = logLevel;
        activeLogLevel = logLevel;
    }

    /** Puts the key=value lines of a config file into the config values; gives back the server details found. */
    public String applyParams(String content, int mode) {
        String server = "";
        if (content == null) return server;
        String[] lines = content.split("\r\n|\n|\r");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int pos = line.indexOf('=');
            if (line.length() < 3 || pos <= 0 || line.charAt(0) == '#' || line.charAt(0) == '/' || line.charAt(0) == ';' || line.charAt(0) == '[') continue;
            String key = line.substring(0, pos).trim().toLowerCase(Locale.ENGLISH);
            String value = line.substring(pos + 1).trim();
            if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') value = value.substring(1, value.length() - 1);
            if (value.equals("NULL")) value = "";
            valueCache.put(key, value);
            if (key.equals("serveraddress") || key.equals("proxyaddress") || key.equals("sipproxy")) server = server + value.toLowerCase(Locale.ENGLISH);
        }
        log(5, "EVENT,config applied (" + mode + "): " + lines.length + " lines");
        return server;
    }

    public void applyServerAddress() {
    }

    public void applyServerSettings() {
    }

    /** TCP options of a TLS socket: no delay and keep-alive; a read time-out for the blocking reader when short. */
    public void applySocketOptions(SSLSocket socket, boolean shortTimeout) {
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
        } catch (Throwable e) {
            logExceptionQuiet(5, "applySocketOptions", e);
        }
    }

    public void applyStyle(JLabel label) {
    }

    public void applyStyle(JCheckBox box) {
    }

    public void applyStyle(JButton button) {
    }

    public float avgCpu() {
        float sum = 0;
        for (int i = 0; i < cpuHistory.length; i++) sum += cpuHistory[i];
        return sum / cpuHistory.length;
    }

    public static String baseName(String path) {
        if (path == null) return "";
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** The Proxy-Authorization header line answering a Basic challenge. */
    public String basicAuth(String challenge, String user, String password) {
        if (user == null || user.length() <= 0) return "";
        String token = java.util.Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return "Proxy-Authorization: Basic " + token;
    }

    public String before(String text, String separator, boolean last) {
        return substringBefore(text, separator, last);
    }

    public String beforeFirst(String text, String sep) {
        if (text == null) return "";
        int i = text.indexOf(sep);
        return i < 0 ? text : text.substring(0, i);
    }

    public String between(String text, String start, String end, boolean matchCase) {
        return textBetween(text, start, end, matchCase);
    }

    public String between(String text, String start, String end) {
        return textBetween(text, start, end, true);
    }

    public static String boolText(boolean value) {
        return value ? "yes" : "no";
    }

    public static String boolToStr(boolean flag) {
        return boolToString(flag);
    }

    public static String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    public void boostPriority(String where) {
        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if (logLevel >= 5) log(5, "EVENT,thread priority raised for " + where);
        } catch (Throwable e) {
        }
    }

    public String buildCodecTag(int codecId, int flags) {
        return formatInt(codecId);
    }

    /** The key bytes of the fast (XOR) encryption: the key text as UTF-8. */
    public static byte[] buildFastEncryptKey(String key) {
        try {
            return key == null ? new byte[0] : key.getBytes("UTF-8");
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    /** The address a port-knock datagram goes to: the server's IP address, or "" when the name does not resolve. */
    public String buildKnockPayload(String server, int id) {
        if (server == null || server.length() <= 0) return "";
        try {
            return InetAddress.getByName(server).getHostAddress();
        } catch (Throwable t) {
            if (logLevel >= 5) log(5, "EVENT,(portknock) cannot resolve " + server);
            return "";
        }
    }

    public String buildOpcode(String user, String server) {
        return "";
    }

    /** The rtp:// target of ffmpeg: host:port (IPv6 in brackets). */
    public CharSequence buildTargetAddress(String host, int port) {
        String h = host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return h + ":" + formatInt(port);
    }

    public static long bytesToMb(long bytes) {
        return bytes / (1024 * 1024);
    }

    /** Unsigned big-endian number in data[start..end) (network order, at most 4 bytes). */
    public static int bytesToNumber(byte[] data, int start, int end) {
        if (data == null || start < 0) return 0;
        end = Math.min(Math.min(end, data.length), start + 4);
        int value = 0;
        for (int i = start; i < end; i++) value = (value << 8) | (data[i] & 0xff);
        return value;
    }

    /** Bytes as Latin-1 characters, one char per byte. */
    public static String bytesToRawString(byte[] data, int offset, int len) {
        if (data == null || len <= 0 || offset < 0 || offset >= data.length) return "";
        return new String(data, offset, Math.min(len, data.length - offset), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static String bytesToStr(byte[] data, int offset, int length) {
        return decodeRange(data, offset, length, "UTF-8");
    }

    public static String bytesToString(byte[] data, int len) {
        return bytesToText(data, 0, len);
    }

    public static String bytesToString(byte[] data, int offset, int len) {
        return bytesToText(data, offset, len);
    }

    public static String bytesToText(byte[] data, int len) {
        return bytesToText(data, 0, len);
    }

    public static String bytesToText(byte[] data, int offset, int len) {
        if (data == null || len <= 0 || offset < 0 || offset >= data.length) return "";
        return new String(data, offset, Math.min(len, data.length - offset), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * May the user be asked for proxy credentials? Then the window shows its proxy login dialog
     * as soon as TTLS asks for it (maxRetries 1).
     */
    public boolean canAskProxyCredentials() {
        final quariviaMain w = mainWindow;
        if (w == null || proxyAuthPromptLevel < 0 || java.awt.GraphicsEnvironment.isHeadless()) return false;
        final javax.swing.Timer timer = new javax.swing.Timer(100, null);
        final long start = nowMillis();
        timer.addActionListener(e -> {
            if (w.checkProxyAuthRequest() || nowMillis() - start > 5000L) timer.stop();
        });
        timer.start();
        return true;
    }

    // ---- native library loader (Mediaench): absent here, so it fails cleanly ----

    public boolean canLoadNative() {
        return libMode > 0 && !shuttingDown;
    }

    /** The backup server is used only when one is configured. */
    public boolean canUseBackup(boolean strict) {
        return backupServer != null && backupServer.length() > 2 && !backupDisabled;
    }

    /** Mediaench is tried only when native libraries may be loaded at all (libmode). */
    public boolean canUseMediaench() {
        return libMode > 0 && canLoadNative();
    }

    /** The first label once a start cause is known, the second on the first start. */
    public static String causeLabel(Object cause, String known, String first) {
        return cause != null && cause.toString().length() > 0 ? known : first;
    }

    /** Takes the new address of a server host into the cache. */
    public void changeServer(String host, String address, String extra, int port, int transport) {
        if (address != null && address.length() > 0) dnsTable().put(getDomain(host, 0).toLowerCase(Locale.ENGLISH), address);
        log(2, "EVENT,server " + host + " now at " + address);
    }

    /** Nothing here answers a country look-up: the check only logs. */
    public void checkGeoCountry(int mode) {
        if (logLevel >= 5) log(5, "EVENT,geo country check skipped (" + formatInt(mode) + "): no service");
    }

    /** True when host (port allowed) is a domain name rather than an IP address. */
    public boolean checkHost(String host, int kind, int flags) {
        String h = getDomain(host, 0);
        return h.length() > 0 && !Endpoint.isIp(h) && isValidDomain(h);
    }

    /** Probes the check address; returns true when it answers, and records the time. */
    public boolean checkInternet(boolean first) {
        String target = internetCheckTarget();
        if (target.length() <= 0) return false;
        boolean ok = probe(stripPort(target, 0), extractPort(target, 5060, 0), first ? 5000 : 3000);
        if (ok) {
            lastOkMillis = nowMillis();
            networkUnreachable = 0;
        } else {
            lastFailMillis = nowMillis();
            networkUnreachable++;
        }
        if (logLevel >= 5 || ok != isOnline()) log(ok ? 5 : 3, (ok ? "EVENT" : "WARNING") + ",internet check " + target + (ok ? " reachable" : " not reachable"));
        return ok;
    }

    // ---- licence: the phone is unlicensed, no key is taken and every check refuses

    public void checkLicense(String key) {
        log(3, "WARNING,licence check refused: no licence");
    }

    /** With singleinstance set, a second phone on the same user directory is reported. */
    public void checkSingleInstance() {
        if (!singleInstance) return;
        try {
            java.nio.channels.FileChannel ch = new RandomAccessFile(userDirectory + "wplock", "rw").getChannel();
            if (ch.tryLock() == null) log(2, "WARNING,another instance runs on " + userDirectory);
        } catch (Throwable e) {
            log(2, "WARNING,another instance runs on " + userDirectory);
        }
    }

    public void checkState() {
        updateState();
    }

    public void checkTraffic() {
    }

    /** Keeps letters, digits and . _ - of a file name; other characters become '_'. */
    public static String cleanName(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        return sb.toString();
    }

    public String cleanValue(String value, String def) {
        if (value == null) return def == null ? "" : def;
        return value.trim();
    }

    public static long clockMillis() {
        return System.currentTimeMillis();
    }

    public static String codeName(int code) {
        return Integer.toString(code);
    }

    public static String codeToStr(int code) {
        return formatInt(code);
    }

    public void configureIpVersions(String inet, String ipv4, String ipv6, String prefer, String a, String b, String c, String d) {
        log(6, "EVENT,ip versions " + inet + " " + ipv4 + " " + ipv6 + " " + prefer);
    }

    /** True when addr (host:port, [v6]:port) carries a port. */
    public boolean containsPort(String addr, int minLen, int flags) {
        if (addr == null || addr.length() < minLen) return false;
        if (addr.startsWith("[")) return addr.indexOf("]:") > 0;
        int i = addr.lastIndexOf(':');
        return i > 0 && addr.indexOf(':') == i && parseInt(addr.substring(i + 1), -1) > 0;
    }

    /** The host as the SIP side uses it (trimmed, lower case). */
    public String convertHost(String host, int tag, boolean keepPort) {
        if (host == null) return "";
        String h = host.trim().toLowerCase(Locale.ENGLISH);
        return keepPort ? h : getDomain(h, 0);
    }

    // ---- files and folders ----

    public boolean copyFile(String from, String to) {
        try {
            java.nio.file.Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable t) {
            logError(4, "copyfile " + from + " to " + to, t);
            return false;
        }
    }

    /** A CPU speed score: the cpuspeed setting when given, else 2000 per processor. */
    public int cpuScore() {
        if (cpuSpeed > 0) return cpuSpeed;
        return Runtime.getRuntime().availableProcessors() * 2000;
    }

    public static PhoneEngine create() {
        return current();
    }

    public void createDirectory(String dir) {
        try {
            if (dir != null && dir.length() > 0) new File(dir).mkdirs();
        } catch (Throwable t) {
        }
    }

    public static PhoneEngine createEngine(quariviaMain window) {
        PhoneEngine engine = new PhoneEngine();
        engine.mainWindow = window;
        engine.core = engine;
        engine.createdAt = nowMillis();
        engine.logBuffer = new StringBuffer();
        engine.mainPlayer = engine.logBuffer;
        String home = System.getProperty("user.home", ".");
        engine.homeDir = engine.normalizePath(home);
        engine.appDir = engine.normalizePath(new File("").getAbsolutePath());
        engine.setUserDirectory(System.getProperty("quarivia.userdir", home + File.separator + ".quarivia"));
        engine.isHeadless = java.awt.GraphicsEnvironment.isHeadless();
        shuttingDown = false;
        engine.loadStoredSettings();
        if (window != null) window.engine = engine;
        current = engine;
        if (useLoggerThread > 0) {
            engine.logThread = new Logger(engine);
            engine.logThread.setDaemon(true);
            engine.logThread.start();
        }
        return engine;
    }

    public static PhoneEngine createInstance() {
        return createEngine(null);
    }

    /** An http, https, ftp or file URL from text, or null when the text is not one. */
    public URL createUrl(String url, int flags) {
        try {
            if (url == null || url.indexOf("://") <= 0) return null;
            return new URL(url.trim());
        } catch (Throwable e) {
            logError(4, "createUrl " + url, e);
            return null;
        }
    }

    /** A field of a comma separated notification: commas and line breaks become spaces. */
    public static String csvField(String text) {
        if (text == null) return "";
        return text.replace(',', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /** A number as a notification field. */
    public static String csvInt(int value) {
        return formatInt(value);
    }

    /** A text as one notification field (commas and line breaks become spaces). */
    public static String csvStr(String text) {
        return csvField(text);
    }

    public static PhoneEngine current() {
        if (current == null) createInstance();
        return current;
    }

    /** Text before the first marker; all of s when the marker is missing and keepAll is set, else "". */
    public String cutBefore(String s, String marker, boolean keepAll) {
        if (s == null) return "";
        int i = s.indexOf(marker);
        if (i < 0) return keepAll ? s : "";
        return s.substring(0, i);
    }

    public String cutBetween(String s, String start, String end, boolean matchCase) {
        return extractBetween(s, start, end, matchCase);
    }

    public static String dateOnly() {
        return dateStamp();
    }

    /** Date of the DATE token: yyyyMMdd. */
    public static String dateStamp() {
        return stamp("yyyyMMdd");
    }

    /** Date and time of the DATETIME token: yyyyMMdd_HHmmss. */
    public static String dateTimeStamp() {
        return stamp("yyyyMMdd_HHmmss");
    }

    public String decode(String text, String def) {
        if (text == null) return def == null ? "" : def;
        return decode(text);
    }

    /** Hidden strings ("encrypted__...") give "" and are never decoded; other text is given back as it is. */
    public String decode(String text) {
        if (text == null) return "";
        return text.startsWith("encrypted__") ? "" : text;
    }

    public static String decodeBytes(byte[] data, int offset, int len) {
        return bytesToText(data, offset, len);
    }

    /** Base64 text (binary parameters of the text API) as bytes; null when it does not decode. */
    public static byte[] decodeBytes(String s) {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (Throwable t) {
            return null;
        }
    }

    /** A device list the native library wrote: zero-separated UTF-8 names, given back comma-separated. */
    public static String decodeList(byte[] data, int length) {
        String all = decodeRange(data, 0, length, "UTF-8");
        StringBuilder sb = new StringBuilder();
        for (String name : all.split("\u0000")) {
            if (name.trim().length() <= 0) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(name.trim());
        }
        return sb.toString();
    }

    public static String decodePacket(byte[] data, int len) {
        if (data == null || len <= 0) return "";
        return new String(data, 0, Math.min(len, data.length), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String decodeValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Decrypts the API's encrypted__ request form with key: encrypted__BASE64, where the
     * Base64 bytes are the UTF-8 text XORed with the UTF-8 bytes of key, repeated. "" on failure.
     */
    public String decrypt(String text, String key) {
        try {
            if (text == null || key == null || key.length() <= 0) return "";
            String data = text.trim();
            if (data.startsWith("encrypted__")) data = data.substring(11);
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(data);
            byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) bytes[i] ^= k[i % k.length];
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable t) {
            log(3, "WARNING,cannot decrypt: " + t);
            return "";
        }
    }

    public String decryptText(String text) {
        return "";
    }

    /** Name used when a path gives none: "file_" and the date and time, with the path's extension. */
    public static String defaultName(String path) {
        String ext = "";
        if (path != null && path.lastIndexOf('.') > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')))
            ext = path.substring(path.lastIndexOf('.'));
        return "file_" + dateTimeStamp() + cleanName(ext);
    }

    /** The host name a TLS client checks when none is known: the configured server's domain. */
    public String defaultTlsHost(int port, boolean withDomain) {
        return getDomain(getAddressSetting(0), 0);
    }

    public void deleteFile(String path) {
        try {
            if (path != null && path.length() > 0 && new File(path).isFile() && new File(path).delete())
                log(5, "EVENT, deleted file " + path);
        } catch (Throwable t) {
            logError(4, "deletefile", t);
        }
    }

    /** The device list for a log line: the entries (separated by sep) joined with joiner. */
    public String describeDevice(String list, String sep, String joiner, boolean skipEmpty) {
        StringBuilder sb = new StringBuilder();
        if (list == null) return "";
        for (String n : list.split(java.util.regex.Pattern.quote(sep))) {
            if (skipEmpty && n.trim().length() <= 0) continue;
            if (sb.length() > 0) sb.append(joiner);
            sb.append(n.trim());
        }
        return sb.toString();
    }

    public static String describeVolume(int volume) {
        return "(gain " + String.format(Locale.ROOT, "%.2f", volume / 50.0) + ")";
    }

    /** The encrypted-tunnel key header is not used (transports 6 and 7 only): none found. */
    public int detectKeyHeader(byte[] data, int length) {
        return 0;
    }

    /** A Digest answer for an HTTP proxy: user, password, realm, nonce, method:uri. */
    public String digestAuth(String user, String password, String realm, String nonce, String methodUri) {
        String ha1 = Endpoint.md5(user + ":" + realm + ":" + password);
        String ha2 = Endpoint.md5(methodUri);
        int c = methodUri.indexOf(':');
        String uri = c >= 0 ? methodUri.substring(c + 1) : methodUri;
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + Endpoint.md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
    }

    public void displayLicenseError() {
        log(2, "WARNING,unlicensed");
    }

    public void displayWarning(String text) {
        log(2, text);
    }

    /** Fetches the text API's TLS key store (wpcert.dat) from the certificate host into the user folder as mwphonedata. */
    public void downloadTlsCert(boolean force) {
        if (certHost.length() <= 0) {
            if (logLevel >= 5) log(5, "EVENT,tls cert download skipped: no certificate host");
            return;
        }
        File target = new File(userDirectory + "mwphonedata");
        if (target.isFile() && !force) return;
        try (InputStream in = URI.create("https://" + certHost + "wpcert.dat").toURL().openStream()) {
            java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            log(3, "EVENT,tls cert downloaded from " + certHost);
        } catch (Throwable t) {
            logError(3, "tls cert download", t);
        }
    }

    /** The work of the maintenance thread (ThreadTemplate): a pause, then the log written out. */
    public void doWork() {
        sleepQuietly(1000);
        try {
            synchronized (this) {
                if (logWriter != null && !flushing) logWriter.flush();
                flushing = true;
            }
        } catch (Throwable t) {
        }
    }

    /** RFC 2833 event code to its key: 0-9, *, #, A-D, and 16 (flash) as "F". */
    public static String dtmfToString(byte event, boolean lower) {
        String keys = "0123456789*#ABCDF";
        if (event < 0 || event >= keys.length()) return "";
        String s = keys.substring(event, event + 1);
        return lower ? s.toLowerCase() : s;
    }

    public String encodeHost(Object host, int index) {
        return "";
    }

    /** API_GetMedia's text goes out as it is. */
    public static String encodeMedia(String media) {
        return media == null ? "" : media;
    }

    /** Writes len bytes of src into dest at pos, XORed with the fast encryption key (copied as they are when no key is set); returns len. */
    public int encrypt(byte[] dest, int pos, byte[] src, int len) {
        byte[] key = fastEncryptKeyBytes;
        for (int i = 0; i < len; i++)
            dest[pos + i] = key == null || key.length == 0 ? src[i] : (byte) (src[i] ^ key[i % key.length]);
        return len;
    }

    public void enterActive(String where) {
        onBusy(where);
    }

    public void enterStep(String where) {
        markActivity(where);
    }

    public void enterThread(String name) {
        registerThread(name);
    }

    /** A notification field: commas and line breaks become blanks. */
    public static String escape(String text) {
        return csvField(text);
    }

    /** Chat text as the CHAT notification's text field: with a comma or line break (or base64chat set) as _BASE64_. */
    public static String escapeChat(String text) {
        return Messaging.field(text == null ? "" : text, base64Chat > 0);
    }

    public static String escapeField(String text) {
        return csvField(text);
    }

    /** Commas and semicolons as %2C and %3B, so a field of the account line stays one field. */
    public static String escapeSeparators(String text) {
        if (text == null) return "";
        return text.replace(",", "%2C").replace(";", "%3B");
    }

    public String expandPath(String path) {
        if (path == null) return "";
        if (path.startsWith("~")) path = System.getProperty("user.home", "") + path.substring(1);
        return path;
    }

    /** File name extension of a native library here: so, dll or dylib. */
    public String extension() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.startsWith("windows") ? "dll" : os.startsWith("mac") ? "dylib" : "so";
    }

    /** The text between start and end (to the end when end is missing), "" when start is missing. matchCase false (LEAD decision): the markers are found ignoring letter case. */
    public String extractBetween(String s, String start, String end, boolean matchCase) {
        return textBetween(s, start, end, matchCase);
    }

    public String extractBetween(String s, String start, String end) {
        return extractBetween(s, start, end, false);
    }

    /** The display name of a "Name" <uri> value, else def. */
    public String extractDisplayName(String value, String def) {
        if (value == null) return def;
        String d = SipMessage.displayOf(value);
        return d.length() > 0 ? d : def;
    }

    public String extractHost(String address, int defaultPort, boolean stripPort) {
        return parseHost(address);
    }

    public int extractPort(String addr, int def, int flags) {
        if (!containsPort(addr, 1, flags)) return def;
        return parseInt(addr.substring(addr.lastIndexOf(':') + 1), def);
    }

    /** The server part of user[:password]@host[:port][;params]: host[:port]. */
    public String extractServer(String value, String def) {
        if (value == null) return def;
        String v = value.trim();
        int at = v.lastIndexOf('@');
        if (at >= 0) v = v.substring(at + 1);
        else if (!isValidHost(v)) return def;
        int semi = v.indexOf(';');
        if (semi >= 0) v = v.substring(0, semi);
        return v.length() > 0 ? v : def;
    }

    /** The text before the first marker (all of s when it is missing), trimmed. */
    public String extractUntil(String s, String marker, boolean ignoreCase, int from) {
        if (s == null) return "";
        int i = indexOfText(s, marker, 0, !ignoreCase);
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    /** The user part (user or user:password) before the '@' of an address; def when there is none. */
    public String extractUser(String address, String def) {
        if (address == null) return def;
        String s = address.trim();
        int at = s.lastIndexOf('@');
        if (at <= 0) return def;
        s = s.substring(0, at).trim();
        int blank = s.lastIndexOf(' ');
        if (blank >= 0) s = s.substring(blank + 1);
        s = normalizeUser(s);
        return s.length() > 0 ? s : def;
    }

    /** The text after start; "" when start is missing. */
    public String extractValue(String s, String start) {
        return extractBetween(s, start, "", false);
    }

    /** The text after start up to end (to the end when end is missing); "" when start is missing. */
    public String extractValue(String s, String start, String end, boolean matchCase) {
        return extractBetween(s, start, end, matchCase);
    }

    public static String fallbackName(String path) {
        return defaultName(path);
    }

    /** GMT yyyy-MM-ddTHHmmss without SimpleDateFormat, for when that fails; the epoch seconds as a last resort. */
    public static String fallbackTimestamp() {
        try {
            java.time.ZonedDateTime t = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
            return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d%02d%02d", t.getYear(), t.getMonthValue(),
                    t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
        } catch (Throwable t) {
            return Long.toString(System.currentTimeMillis() / 1000L);
        }
    }

    public static void fatal(String text) {
        System.err.println(text);
        if (current != null) current.log(1, "ERROR," + text);
    }

    public static void fatalLog(String text) {
        fatal(text);
    }

    /** Task 14: the local address the route to the SIP server (else to the internet) leaves from; no packet is sent. */
    public String fetchLocalAddr() {
        String target = getDomain(getAddressSetting(0), 0);
        if (target.length() <= 0) target = "192.0.2.1";
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.connect(InetAddress.getByName(target), 5060);
            InetAddress a = s.getLocalAddress();
            if (a != null && !a.isAnyLocalAddress()) return a.getHostAddress();
        } catch (Throwable e) {
            if (logLevel >= 5) log(5, "EVENT,local address not found: " + e.getMessage());
        }
        return "";
    }

    public boolean fileExists(String name) {
        return name != null && name.length() > 0 && new File(name).isFile();
    }

    public long fileSize(String path) {
        try {
            File f = new File(path);
            return f.isFile() ? f.length() : -1L;
        } catch (Throwable t) {
            return -1L;
        }
    }

    /** The call in progress on the window's current line, else the first call in progress, else null. */
    public Endpoint findActiveEndpoint() {
        if (mainThread == null) return null;
        Endpoint ep = mainWindow != null ? mainThread.GetLineEp(mainWindow.activeLine > 0 ? mainWindow.activeLine : mainWindow.defaultLine, true) : null;
        if (ep != null && ep.callState2 > 0 && ep.callState2 < 15) return ep;
        return mainThread.GetEPWithCall(-1, false);
    }

    /** The Java Sound mixer of that name (exact, then ignoring case, then the first whose name starts with it), or null. */
    public Mixer findMixer(String name) {
        if (name == null || name.length() <= 0) return null;
        try {
            javax.sound.sampled.Mixer.Info[] infos = javax.sound.sampled.AudioSystem.getMixerInfo();
            for (int pass = 0; pass < 3; pass++) {
                for (javax.sound.sampled.Mixer.Info mi : infos) {
                    String n = mi.getName();
                    if (pass == 0 ? n.equals(name) : pass == 1 ? n.equalsIgnoreCase(name) : n.toLowerCase().startsWith(name.toLowerCase())) return javax.sound.sampled.AudioSystem.getMixer(mi);
                }
            }
        } catch (Throwable e) {
            logError(4, "findMixer " + name, e);
        }
        return null;
    }

    public void finishInstance(InstanceHolder holder) {
        if (holder != null) holder.release();
    }

    public String firstToken(String text, String sep, boolean trim) {
        String t = beforeFirst(text, sep);
        return trim ? t.trim() : t;
    }

    /** A refused licence key stays refused. */
    public static int fixRejected(int status) {
        return status;
    }

    public static String flagToStr(boolean flag) {
        return boolToString(flag);
    }

    public void flushChat(String peer) {
        log(5, "EVENT,flush chat " + peer);
    }

    public String formatAddress(String host, int port) {
        return (host == null ? "" : host) + ":" + intToString(port);
    }

    /** A byte count (or a payload number) as plain digits: the SRS notification carries it as a field. */
    public static String formatBytes(long bytes) {
        return formatNumber(bytes);
    }

    public static String formatCount(int value) {
        return Integer.toString(value);
    }

    public static String formatDuration(long value) {
        return Long.toString(value);
    }

    public static String formatFlag(boolean value) {
        return value ? "1" : "0";
    }

    public static String formatFloat(float value) {
        return String.format(Locale.ENGLISH, "%.1f", value);
    }

    public static String formatIndex(int index) {
        return formatInt(index);
    }

    public static String formatInt(int value) {
        return Integer.toString(value);
    }

    public static String formatLevel(int level) {
        return Integer.toString(level);
    }

    public static String formatLong(long value) {
        return formatNumber(value);
    }

    public static String formatNumber(long n) {
        return Long.toString(n);
    }

    public static String formatStage(int stage) {
        return Integer.toString(stage);
    }

    public static String formatThreadId(long id) {
        return Long.toString(id);
    }

    /** A duration in milliseconds as h:mm:ss. */
    public static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    public static String formatValue(int value) {
        return Integer.toString(value);
    }

    public static String formatValue(boolean value) {
        return value ? "true" : "false";
    }

    /** The gain that keeps the loudness when count streams are averaged into one (SIPREC mix): the square root of count. */
    public static float gainForCount(int count) {
        return count > 1 ? (float) Math.sqrt(count) : 1.0F;
    }

    /** The configured SIP server (setting serveraddress). The tag only names the caller. */
    public String getAddressSetting(int tag) {
        String s = getSetting("serveraddress", null, true);
        if (s == null) s = serverAddress == null ? "" : serverAddress;
        return normalizeAddress(s.trim());
    }

    public String getApiValue(String key) {
        if (key == null) return "";
        String val = apiValues.get(key.toLowerCase(Locale.ENGLISH));
        return val == null ? "" : val;
    }

    public String getAppLabel() {
        return productName();
    }

    public String getAppName() {
        return appName;
    }

    /** Where native libraries may also be fetched from: the baseurl setting, "" when unset. */
    public String getBaseUrl(boolean forWeb) {
        return baseUrl == null ? "" : baseUrl.trim();
    }

    public boolean getBool(String key, boolean def) {
        return getBoolSetting(key, def);
    }

    public boolean getBoolSetting(String key, boolean def) {
        return parseBool(getSetting(key, "", true), def);
    }

    /** Where native libraries are cached: the cachedir setting, else the user folder (the temp folder without one) plus the temp sub folder. */
    public String getCacheDir() {
        if (cacheDir.length() > 0) return cacheDir;
        return (userDirectory.length() > 0 ? userDirectory : System.getProperty("java.io.tmpdir", "")) + tempSubdir;
    }

    public int getCallCount() {
        return allCallCount;
    }

    /**
     * The URL the program was loaded from: the folder that holds the jar (or the classes), or the jar
     * itself when jarItself is set. "" when it cannot be told.
     */
    public String getCodeBase(boolean jarItself) {
        try {
            String s = PhoneEngine.class.getProtectionDomain().getCodeSource().getLocation().toString();
            if (!jarItself && !s.endsWith("/")) s = s.substring(0, s.lastIndexOf('/') + 1);
            return s;
        } catch (Throwable t) {
            return "";
        }
    }

    /** Bytes of 16-bit PCM that one frame of the codec takes. */
    public int getCodecFrameBytes(int codec) {
        switch (codec) {
            case 105: case 111: case 114: return 640;
            case 106: case 115: return 1280;
            default: return 16 * getCodecFrameMs(codec);
        }
    }

    /** Milliseconds of one frame of the codec. */
    public int getCodecFrameMs(int codec) {
        switch (codec) {
            case 18: return 10;
            case 97: return 30;
            default: return 20;
        }
    }

    // ---- hidden strings: numbered look-ups and encrypted texts give back "" and are not decoded

    public String getConfig(int id) {
        return "";
    }

    public String getConfigRaw(int id) {
        return "";
    }

    public String getConfigString(int id, boolean raw) {
        return "";
    }

    public String getConfigString(String key, String def) {
        return getSetting(key, def, true);
    }

    public boolean getConfigString(String key, boolean def) {
        return getBoolSetting(key, def);
    }

    public int getConfigString(String key, int def) {
        return getIntSetting(key, def);
    }

    public static String getDateTimeString() {
        return timestampString();
    }

    public String getDefaultFilters() {
        return "";
    }

    /** The TLS mode a TCP listener takes when none is set: 0, plain TCP. */
    public int getDefaultTransportMode() {
        return 0;
    }

    public URL getDocumentUrl() {
        return null;
    }

    /** The host of an address (scheme, user, port and parameters removed), lower case. */
    public String getDomain(String address, int flags) {
        if (address == null) return "";
        String h = normalizeAddress(address);
        int at = h.lastIndexOf('@');
        if (at >= 0) h = h.substring(at + 1);
        if (h.startsWith("[")) return h.substring(1, Math.max(1, h.indexOf(']'))).toLowerCase(Locale.ENGLISH);
        int c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(':') == c) h = h.substring(0, c);
        return h.toLowerCase(Locale.ENGLISH);
    }

    /** Milliseconds since the engine was created. */
    public int getElapsed() {
        return (int)(nowMillis() - createdAt);
    }

    public String getExternalAddress(String address) {
        return address == null ? "" : address;
    }

    public ExternApi getExternApi(int index) {
        ExternApi api = externApis.get(index);
        if (api == null) {
            api = new ExternApi();
            externApis.put(index, api);
        }
        return api;
    }

    public String getHostPart(String url, boolean keepUser, boolean lower) {
        return hostFromUrl(url, keepUser, lower);
    }

    public static PhoneEngine getInstance() {
        return current();
    }

    public int getIntSetting(String key, int def) {
        String val = getSetting(key, "", true).trim();
        if (val.equalsIgnoreCase("true")) return 1;
        if (val.equalsIgnoreCase("false")) return 0;
        return parseInt(val, def);
    }

    public String getLibDir() {
        return getSetting("libdir", "", true).trim();
    }

    public String getLibExtension() {
        return extension();
    }

    public String getLibSuffix() {
        return isWindows() ? "dll" : isMacOs() ? "dylib" : "so";
    }

    public String getLibSuffixAlt() {
        return getLibSuffix();
    }

    public int getLicenseMode() {
        return 0;
    }

    public VideoInterface getLineVideoSession(int caller) {
        synchronized (this) {
            if (lineVideoSession == null) lineVideoSession = new VideoInterface(this, null);
            return lineVideoSession;
        }
    }

    public String getLoadDir(boolean jarItself) {
        return getCodeBase(jarItself);
    }

    /** Load of the engine as seen by the tunnel sender: 1 while calls are up, else 0. */
    public int getLoadLevel() {
        return activeCalls > 0 ? 1 : 0;
    }

    /** This phone's address for media descriptions (localSdpIp, localIp, else defaultIp). */
    public String getLocalAddress() {
        if (localSdpIp.length() > 0) return localSdpIp;
        if (localIp.length() > 0) return localIp;
        return defaultIp;
    }

    /** This machine's address (the localip setting, else the address the SIP server is reached from). */
    public String getLocalIp() {
        return getLocalIp(true, false, 0);
    }

    public String getLocalIp(boolean allowCached, boolean publicOne, int flags) {
        if (publicOne && publicIp != null && publicIp.length() > 2) return publicIp;
        if (allowCached && localIp != null && localIp.length() > 2) return localIp;
        String ip = fetchLocalAddr();
        if (ip.length() > 0 && allowCached) localIp = ip;
        return ip.length() > 0 ? ip : defaultIp;
    }

    public int getLongSetting(String key, long def) {
        return (int)parseLong(getSetting(key, "", true).trim(), def);
    }

    public VideoInterface getMediaChannel(int caller) {
        synchronized (this) {
            if (rtspChannel == null) rtspChannel = new VideoInterface(this, null);
            return rtspChannel;
        }
    }

    public float getMemUsage() {
        Runtime rt = Runtime.getRuntime();
        return (rt.totalMemory() - rt.freeMemory()) * 100f / rt.maxMemory();
    }

    public String getMirror(boolean jarItself) {
        return getCodeBase(jarItself);
    }

    public int getNetworkDelay() {
        return 0;
    }

    /** The SIP password of the global account: setting password, the stored one, else the login field. */
    public String getOutboundRoute() {
        String p = getSetting("password", "", true);
        if (p.length() <= 0) p = storedPassword == null ? "" : storedPassword;
        if (p.length() <= 0 && mainWindow != null && mainWindow.passwordField != null) p = new String(mainWindow.passwordField.getPassword());
        return p;
    }

    /** The path of a ws/http URL after the host (without the leading '/'), "" when there is none. */
    public String getPathPart(String url) {
        if (url == null) return "";
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        int slash = s.indexOf('/');
        return slash < 0 ? "" : s.substring(slash + 1);
    }

    public String getPlatformInfo(int id) {
        return "";
    }

    public int getPort(String address, int def, int flags) {
        return parsePort(address, def, flags);
    }

    public int getPort(String address, int def) {
        return parsePort(address, def, 0);
    }

    /** The stream preview's port on defaultIp (the relay copies the recorder's packets to it). */
    public int getPreviewPort() {
        if (previewPort <= 0) previewPort = freeUdpPortPair();
        return previewPort;
    }

    /** The transport in use (0 UDP, 1 TCP, 2 TLS, ...; 5-7 the encrypted ones). */
    public int getProtocol() {
        return activeTransport;
    }

    public int getRandom(int min, int max) {
        return randomInt(min, max);
    }

    // ---- NAT check, internet check ----

    public int getRandomPort(int from, int to) {
        if (to <= from) return from;
        return from + new Random().nextInt(to - from);
    }

    /** The ring tone file or URL the settings name (ringtone), or "" when the built-in tone is used. */
    public String getRingFile() {
        return ringtone == null ? "" : ringtone.trim();
    }

    /** 2 while the SIP stack runs, 0 before. */
    public static int getRunState() {
        PhoneEngine e = current;
        return e != null && e.mainThread != null && e.mainThread.isRunning() ? 2 : 0;
    }

    public int getServerAddressType() {
        return 0;
    }

    public String getSetting(String key, String def, boolean ignoreCase) {
        if (key == null || key.length() <= 0) return def;
        if (ignoreCase) key = key.toLowerCase(Locale.ENGLISH);
        String val = apiValues.get(key);
        if (val == null) val = settingsCache.get(key);
        if (val == null) val = settingsMap.get(key);
        if (val == null) val = valueCache.get(key);
        return val == null ? def : val;
    }

    public String getSetting(String key) {
        return getSetting(key, "", true);
    }

    /** 0: the system's socket buffer sizes are kept. */
    public int getSocketBufferSize(boolean send, int kind, int route) {
        return 0;
    }

    public int getStatInt(String key, int def) {
        Integer v = statInts.get(key);
        return v == null ? getIntSetting(key, def) : v;
    }

    public String getStringSetting(String key, String def) {
        return getSetting(key, def, true);
    }

    public boolean getStringSetting(String key, boolean def) {
        return getBoolSetting(key, def);
    }

    public static String getSystemProp(String name) {
        return getSystemProperty(name);
    }

    // ---- system ----

    public static String getSystemProperty(String name) {
        try {
            return System.getProperty(name, "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static long getTickCount() {
        return nowMillis();
    }

    /** The timeout of a media session in ms (setting mediatimeout). */
    public int getTimeoutSetting() {
        return mediaTimeout;
    }

    /** A number no other call of this run gets. */
    public long getUniqueId() {
        return uniqueIds.incrementAndGet();
    }

    /** The configured SIP user name (setting username). */
    public String getUsername(boolean withFallback) {
        String u = getSetting("username", "", true).trim();
        if (u.length() <= 0 && userName != null) u = userName;
        if (u.length() <= 0 && withFallback) u = getSetting("sipusername", "", true).trim();
        return u;
    }

    public void handleException(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public boolean hasActiveCall() {
        return mainThread != null && mainThread.HasEpInCall();
    }

    public boolean hasActiveCalls() {
        return hasActiveCall() || activeCalls > 0;
    }

    public boolean hasAlternateNetwork() {
        return false;
    }

    public String hashString(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /** Notifications wait in the API's send cache. */
    public boolean hasPendingWork() {
        return cachedNotifications != null && cachedNotifications.length() > 0;
    }

    /** True when host:port carries a port (the numbers name the caller). */
    public boolean hasPort(String host, int kind, int flags) {
        return parsePort(host, -1, 0) > 0;
    }

    /** True when host is the SIP server in use (so a new address of it means a restart). */
    public boolean hasServerChanged(String host) {
        String h = getDomain(host, 0);
        if (mainThread != null) {
            for (Endpoint ep : mainThread.eplist.toArray(new Endpoint[0])) {
                if (ep.endpointType == Endpoint.TYPE_REGISTER && (h.equalsIgnoreCase(ep.serverHost) || h.equalsIgnoreCase(ep.remoteAddress))) return true;
            }
        }
        return h.equalsIgnoreCase(getDomain(getAddressSetting(0), 0));
    }

    public static boolean hasValue(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean hasVideo() {
        return videoOn;
    }

    public void holdThread(String name) {
        lastStage = name;
    }

    /** host[:port] of a URL such as wss://host:8443/path. */
    public String hostFromUrl(String url, boolean keepUser, boolean lower) {
        if (url == null) return "";
        String u = url.trim();
        int s = u.indexOf("://");
        if (s >= 0) u = u.substring(s + 3);
        int slash = u.indexOf('/');
        if (slash >= 0) u = u.substring(0, slash);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (!keepUser) {
            int at = u.lastIndexOf('@');
            if (at >= 0) u = u.substring(at + 1);
        }
        return lower ? u.toLowerCase(Locale.ENGLISH) : u;
    }

    /** host:port, with brackets around an IPv6 address. */
    public String hostPort(String host, int port) {
        if (host == null) host = "";
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        return port > 0 ? host + ":" + port : host;
    }

    public String hostWithoutPort(String host, int flags) {
        if (host == null) return "";
        String h = host.trim();
        if (h.startsWith("[")) return h.substring(1, Math.max(1, h.indexOf(']')));
        int c = h.lastIndexOf(':');
        return c > 0 && h.indexOf(':') == c ? h.substring(0, c) : h;
    }

    /** Sends a GET (a POST when data is given) and gives back the answer's body; "" on failure. */
    public String httpRequest(String url, String data) {
        HttpURLConnection conn = null;
        try {
            if (url == null || url.trim().length() <= 0) return "";
            url = url.trim();
            if (url.indexOf("://") < 0) url = "http://" + url;
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (data != null && data.length() > 0) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                log(3, "WARNING,http request to " + url + " answered " + intToString(code));
                return "";
            }
            InputStream in = conn.getInputStream();
            String answer = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            in.close();
            return answer;
        } catch (Throwable t) {
            log(3, "ERROR,http request to " + url + " failed: " + t);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public boolean httpsTestEnabled() {
        return false;
    }

    public void initCommon() {
        log(5, "EVENT,common init");
    }

    public void initEd137() {
        log(6, "EVENT,ed137 init");
    }

    public void initFrame(ProxyAuthDialog dialog, Object parent) {
        if (mainWindow != null) dialog.setLocationRelativeTo(mainWindow);
    }

    // ---- the main loop and the process

    public void initialize(String name) {
        log(5, "EVENT,initialize " + name);
    }

    /** Nothing to prepare on Java 17: the TLS providers are built in. */
    public void initSecurity() {
    }

    public void initThread(String name) {
        lastStage = name;
    }

    public void initWindow(IncomingCallFrame frame, Object parent) {
        if (mainWindow != null) frame.setLocationRelativeTo(mainWindow);
    }

    /** No extra trusted certificates are installed (the trust level decides). */
    public void installTrustedCerts() {
    }

    public static PhoneEngine instance() {
        return current();
    }

    public static int intOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    public static String intToHex(int value) {
        return Integer.toHexString(value);
    }

    public static String intToStr(int value) {
        return formatInt(value);
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String ipvToString(int ipv) {
        return "ipv" + ipv;
    }

    /** A 32-bit Java (the native library to load must match the JVM, not the OS). */
    public static boolean is32Bit() {
        String model = getSystemProperty("sun.arch.data.model");
        if (model.length() > 0) return model.equals("32");
        return getSystemProperty("os.arch").indexOf("64") < 0;
    }

    public static boolean is64Bit() {
        return !is32Bit();
    }

    // ---- engine state ----

    /** A call is in progress. */
    public boolean isActive() {
        return hasActiveCalls();
    }

    /** The video device can be chosen too (the audio button then says "Settings"). */
    public static boolean isAdvancedMode() {
        return videoMode > 0;
    }

    public boolean isAecSupported() {
        return false;
    }

    /**
     * Whether a UDP sender may become the reply address: this machine always, others when the API
     * listens on every interface or on that address, or when they are the configured destination.
     */
    public boolean isAllowedHost(String host) {
        try {
            if (host == null || host.length() <= 0) return false;
            InetAddress a = InetAddress.getByName(host);
            if (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null) return true;
            if (apiHost.equalsIgnoreCase("all") || apiHost.equals("*") || apiHost.equals(host)) return true;
            return apiDestination.length() > 0 && parseHost(apiDestination).equals(host);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isBooleanString(String s) {
        return parseBool(s, true) == parseBool(s, false);
    }

    public boolean isBrowserBusy() {
        return sessionBusy;
    }

    public boolean isBusy() {
        return busySince != 0L;
    }

    public boolean isBusyLocal() {
        return busy;
    }

    public boolean isCommUsed() {
        return useCommDevice > 0;
    }

    public boolean isDebug() {
        return logLevel >= 10;
    }

    /** True for a host name (not an IP address), as the TLS server name wants. */
    public boolean isDomainName(String host) {
        if (host == null) return false;
        String h = hostWithoutPort(host, 0);
        return h.length() > 0 && !Endpoint.isIp(h) && isValidDomain(h);
    }

    /** True when the file is missing or has no bytes. */
    public boolean isEmptyFile(String path) {
        try {
            File f = new File(path);
            return !f.isFile() || f.length() <= 0;
        } catch (Throwable t) {
            return true;
        }
    }

    /** A cached download is used for 7 days; a missing file counts as expired. */
    public boolean isFileExpired(String path) {
        try {
            File f = new File(path);
            if (!f.isFile()) return true;
            return nowMillis() - f.lastModified() > 7L * 24L * 3600L * 1000L;
        } catch (Throwable t) {
            return true;
        }
    }

    public boolean isHostUsable(String host, int kind, boolean strict) {
        return isValidHost(host);
    }

    /** No peer address is ignored. */
    public boolean isIgnoredAddress(String address) {
        return false;
    }

    /** A user sits at the program: a window is shown on a display. */
    public static boolean isInteractive() {
        return hasGui && !hiddenGui && !isHeadless && !java.awt.GraphicsEnvironment.isHeadless();
    }

    public boolean isIpAddress(String host) {
        return host != null && Endpoint.isIp(hostWithoutPort(host, 0));
    }

    public boolean isKnownHost(String host) {
        return false;
    }

    public boolean isKnownIp(String ip) {
        return ip != null && (publicAddresses.contains(ip) || ip.equals(publicIp) || isLocalIp(ip));
    }

    /**
     * True when host is the configured SIP server or proxy: the same address (host:port), or with
     * byDomain the same domain.
     */
    public boolean isKnownServer(String host, boolean byDomain) {
        if (host == null || host.trim().length() <= 0) return false;
        String[] known = {getAddressSetting(0), normalizeAddress(getSetting("proxyaddress", proxyAddress == null ? "" : proxyAddress, true))};
        for (String k : known) {
            if (k.length() <= 0) continue;
            if (normalizeAddress(host).equalsIgnoreCase(k)) return true;
            if (byDomain && getDomain(host, 0).equalsIgnoreCase(getDomain(k, 0))) return true;
        }
        return false;
    }

    public boolean isLanAddress(String address) {
        try {
            InetAddress a = InetAddress.getByName(address);
            return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isLinux() {
        return getSystemProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("linux") >= 0;
    }

    /** Loopback, any-local, or an address of one of this machine's interfaces. */
    public boolean isLocalIp(String ip) {
        if (!isValidIp(ip)) return false;
        InetAddress a = literal(ip);
        try {
            return a != null && (a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The SIP server is on the local network (codec limits for slow links do not apply). */
    public boolean isLocalMode() {
        String host = serverAddress.trim();
        if (host.startsWith("[")) host = between(host, "[", "]");
        else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) host = host.substring(0, host.indexOf(':'));
        return host.length() > 0 && (isPrivateIp(host) || isLocalIp(host));
    }

    /** True when another writer holds the file (its lock cannot be taken). A missing file is not locked. */
    public boolean isLocked(String path) {
        try {
            File f = new File(path);
            if (!f.isFile()) return false;
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw");
                 java.nio.channels.FileLock lock = raf.getChannel().tryLock()) {
                return lock == null;
            }
        } catch (Throwable t) {
            return true;
        }
    }

    public boolean isLoggedIn() {
        return isRegistered();
    }

    public static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    }

    /**
     * Whether media of that type (1 audio) may flow that way (1 received from, 2 sent into the calls):
     * true when a call's audio runs in that direction (not held sendonly/recvonly/inactive against it).
     */
    public boolean isMediaEnabled(int mediaType, int direction) {
        if (mediaType != 1) return false;
        for (Endpoint ep : mediaEndpoints) {
            int d = ep.mediaDirection;
            if (direction == 2 ? d == 0 || d == 1 : d == 0 || d == 2) return true;
        }
        return false;
    }

    /** Whether native libraries can be loaded on this system (a known OS on x86 or Arm). */
    public static boolean isNativeSupported() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean knownOs = os.startsWith("linux") || os.startsWith("windows") || os.startsWith("mac");
        return knownOs && (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64") || arch.equals("arm64") || arch.equals("x86") || arch.startsWith("i386") || arch.startsWith("i686"));
    }

    public boolean isOnline() {
        return isOnline(false);
    }

    /** True when a network interface other than loopback is up. */
    public boolean isOnline(boolean quick) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (ni.isUp() && !ni.isLoopback()) return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /** A 64-bit OS, also under a 32-bit Java on 64-bit Windows. */
    public static boolean isOs64Bit() {
        if (getSystemProperty("os.arch").indexOf("64") >= 0) return true;
        try {
            return System.getenv("PROCESSOR_ARCHITEW6432") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean isPaused() {
        return shuttingDown;
    }

    public static boolean isPosix() {
        return !getSystemProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    /** True when host is the configured SIP server. */
    public boolean isPrimaryHost(String host) {
        return host != null && getDomain(host, 0).equalsIgnoreCase(getDomain(getAddressSetting(0), 0));
    }

    /** RFC 1918, carrier-grade NAT, link-local and unique-local addresses. */
    public boolean isPrivateIp(String ip) {
        if (!isValidIp(ip)) return false;
        InetAddress a = literal(ip);
        if (a == null) return false;
        byte[] b = a.getAddress();
        if (b.length == 4 && (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64) return true;
        if (b.length == 16 && (b[0] & 0xfe) == 0xfc) return true;
        return a.isSiteLocalAddress() || a.isLinkLocalAddress();
    }

    /** True when no 16-bit little-endian sample in data[offset..offset+length) is louder than threshold. */
    public static boolean isQuietBlock(byte[] data, int offset, int length, int threshold) {
        if (data == null || offset < 0) return false;
        int end = Math.min(data.length - 1, offset + length);
        if (end <= offset) return false;
        for (int i = offset; i + 1 <= end; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            if (Math.abs(sample) > threshold) return false;
        }
        return true;
    }

    /**
     * Reachable without a look-up: addr (at least minLength long) is a literal IP address, with or
     * without a port (SettingsLoader resolves the addresses for which this is false).
     */
    public boolean isReachable(String addr, int minLength, int flags) {
        if (addr == null || addr.trim().length() < minLength) return false;
        String a = addr.trim();
        if (a.toLowerCase(Locale.ENGLISH).startsWith("sip:")) a = a.substring(4);
        return isValidIp(stripPort(a, flags));
    }

    /** The last internet check succeeded and is newer than the last failure. */
    public boolean isReachable() {
        return lastOkMillis != 0L && lastOkMillis >= lastFailMillis;
    }

    public boolean isReady() {
        return initDone;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public boolean isRunning(Process p) {
        return p != null && p.isAlive();
    }

    public boolean isSameSubnet(String a, String b) {
        return a != null && b != null && a.length() > 0 && substringBefore(a, ".", true).equals(substringBefore(b, ".", true));
    }

    public boolean isSecondaryHost(String host) {
        return false;
    }

    /** True for a text with content other than spaces and "NULL". */
    public static boolean isSet(String s) {
        return s != null && s.trim().length() > 0 && !s.trim().equals("NULL");
    }

    /** True when every 16-bit little-endian sample in data[offset..offset+length) is zero. */
    public static boolean isSilentBlock(byte[] data, int offset, int length) {
        return isQuietBlock(data, offset, length, 0);
    }

    /** True when the text starts like a SIP request or response. */
    public static boolean isSipMessage(String text, boolean strict) {
        if (text == null) return false;
        String t = text.trim();
        if (t.startsWith("SIP/2.0 ")) return true;
        int nl = t.indexOf('\n');
        String first = (nl >= 0 ? t.substring(0, nl) : t).trim();
        return first.endsWith("SIP/2.0") && first.indexOf(' ') > 0;
    }

    public boolean isSpeaking() {
        return mainThread != null && mainThread.HasCallInSpeaking();
    }

    /** An IP address or a host name. */
    public boolean isValidAddress(String address) {
        if (address == null) return false;
        String s = address.trim();
        if (s.length() <= 0 || s.length() > 253 || s.equals("0.0.0.0")) return false;
        return s.matches("[0-9A-Za-z.:\\-\\[\\]%_]+");
    }

    public boolean isValidDomain(String host) {
        if (host == null) return false;
        String h = host.trim();
        return h.equalsIgnoreCase("localhost") || Endpoint.isIp(h) || h.matches("(?i)[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+\\.?");
    }

    /** host[:port] with a usable host (name, IPv4 or [IPv6]). */
    public static boolean isValidHost(String host) {
        if (host == null) return false;
        String h = normalizeAddress(host);
        if (h.length() < 2 || h.indexOf(' ') >= 0 || h.indexOf('@') >= 0) return false;
        if (h.startsWith("[")) return h.indexOf(']') > 1;
        int c = h.lastIndexOf(':');
        if (c > 0) {
            try {
                int p = Integer.parseInt(h.substring(c + 1));
                if (p <= 0 || p > 65535) return false;
            } catch (Throwable e) {
                return false;
            }
            h = h.substring(0, c);
        }
        return h.equalsIgnoreCase("localhost") || h.matches("(?i)[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*\\.?");
    }

    /** A literal IPv4 or IPv6 address (not a host name). */
    public boolean isValidIp(String ip) {
        if (ip == null || ip.length() < 2) return false;
        if (ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String p : ip.split("\\.")) if (Integer.parseInt(p) > 255) return false;
            return true;
        }
        return ip.indexOf(':') >= 0 && ip.matches("[0-9a-fA-F:.]+");
    }

    public static boolean isValidServer(String server) {
        return server != null && server.trim().length() > 2 && isValidHost(server);
    }

    /** A desktop runs its video through ffmpeg and ffplay. */
    public static boolean isVideoCapable() {
        return true;
    }

    public static boolean isVideoEnabled() {
        return videoOn;
    }

    public static boolean isVideoSupported() {
        return videoOn;
    }

    public static boolean isWebLoad(String url) {
        if (url == null) return false;
        String s = url.trim().toLowerCase(Locale.ENGLISH);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public static boolean isWebUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** values[from..] joined with commas. */
    public static String joinFrom(String[] values, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(from, 0); values != null && i < values.length; i++) {
            if (i > from) sb.append(',');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public String joinHostPort(String host, int port) {
        if (host == null || host.length() <= 0) return "";
        return port > 0 ? host + ":" + port : host;
    }

    /** The keep-alive period of the main loop: with natkeepalive on, the NAT keep-alive to the main registration's next hop. */
    public void keepAlive() {
        log(6, "EVENT,keepalive");
        if (mainWindow != null && mainWindow.natKeepAlive) mainWindow.API_NATKeepAlive("");
    }

    /** Kills the processes this program started under that name (left-over ffmpeg or ffplay). */
    public void killProcessByName(String name) {
        for (ProcessHandle h : childrenNamed(name, false)) {
            log(5, "EVENT,kill process " + name + " " + h.pid());
            h.destroyForcibly();
        }
    }

    /** OpusNew sets the encoder complexity from this (10 at 3200 or more), so it follows the CPU score. */
    public int latencyMs() {
        return cpuScore();
    }

    public void leaveActive(String where) {
        onIdle(where);
    }

    public static String levelName(int level) {
        return Integer.toString(level);
    }

    public String libExtension() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.startsWith("win")) return "dll";
        if (os.startsWith("mac")) return "dylib";
        return "so";
    }

    /**
     * The video devices, CRLF separated ("" none). refresh: asks webcamlister (native webcamenum)
     * and ffmpeg again, else the last list. The configured stand-in device (video_devicetype with
     * video_device) is listed too.
     */
    public String listDevices(int kind, boolean refresh) {
        LinkedList<String> names = webcamNames;
        if (refresh || names == null) {
            names = new LinkedList<String>();
            try {
                webcamlister lister = webcamLister;
                if (lister == null || !lister.isAlive()) {
                    webcamLister = lister = new webcamlister(this);
                    lister.start();
                }
                lister.join(5000);
            } catch (Throwable e) {
                logError(4, "webcamlister", e);
            }
            LinkedList<String> found = webcamNames;
            if (found != null) {
                for (String n : found) {
                    if (!n.equals("NoWebcamFound") && !names.contains(n)) names.add(n);
                }
            }
            for (String n : probeDeviceNames()) {
                if (!names.contains(n)) names.add(n);
            }
            webcamNames = names;
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(n).append("\r\n");
        if (videoDeviceType.length() > 0 && videoDevice.length() > 0 && !names.contains(videoDevice)) sb.append(videoDevice).append("\r\n");
        return sb.toString();
    }

    /** System.loadLibrary(name): true when the library is now loaded. */
    public boolean loadFromSystem(String name) {
        try {
            System.loadLibrary(name);
            log(5, "EVENT,native library loaded: " + name);
            return true;
        } catch (Throwable e) {
            logError(5, "loadFromSystem " + name, e);
            return false;
        }
    }

    /** Loads the library from the folders of LD_LIBRARY_PATH, the working folder and its native folder. */
    public boolean loadFromSystemPath(String name) {
        String file = System.mapLibraryName(name);
        String env = System.getenv("LD_LIBRARY_PATH");
        String dir = System.getProperty("user.dir", ".");
        String dirs = (env == null ? "" : env + File.pathSeparator) + dir + File.pathSeparator + dir + File.separator + "native";
        for (String d : dirs.split(File.pathSeparator)) {
            File f = new File(d, file);
            if (d.length() == 0 || !f.isFile()) continue;
            try {
                System.load(f.getAbsolutePath());
                log(5, "EVENT,native library loaded: " + f.getAbsolutePath());
                return true;
            } catch (Throwable e) {
                logError(5, "loadFromSystemPath " + f, e);
            }
        }
        return false;
    }

    /**
     * Loads a JKS key store with the built-in password: from the user folder when inUserDir is set,
     * else from the path as given, else as a class-path resource.
     */
    public boolean loadKeyStore(KeyStore ks, String name, boolean inUserDir) {
        if (ks == null || name == null || name.length() <= 0) return false;
        InputStream in = null;
        try {
            File f = new File(inUserDir ? userDirectory + name : name);
            if (f.isFile()) in = new FileInputStream(f);
            else if (!inUserDir) in = PhoneEngine.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            if (in == null) return false;
            ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
            return true;
        } catch (Throwable t) {
            log(5, "EVENT,cannot load key store " + name + ": " + t);
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String loadSound(String name) {
        return name == null ? "" : name;
    }

    /** The address to bind to: the bindaddress setting, else any. */
    public InetAddress localAddress() {
        return resolveAddress(bindAddress);
    }

    public String localHost() {
        return "127.0.0.1";
    }

    public String localize(String text, boolean always) {
        return text;
    }

    public String localize(String text) {
        return text;
    }

    public void log(int level, String text) {
        log(level, text, false);
    }

    public void log(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    /** direct: the line is already formatted and is written now (the Logger thread passes true). */
    public void log(int level, String text, boolean direct) {
        try {
            if (text == null) return;
            if (direct) {
                writeLogLine(text);
                return;
            }
            if (level > logLevel) return;
            String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + intToString(level) + " " + text;
            if (mainPlayer != null) {
                synchronized (mainPlayer) {
                    if (mainPlayer.length() > 200000) mainPlayer.delete(0, 100000);
                    mainPlayer.append(line).append("\n");
                }
            }
            if (logToConsole > 0) System.out.println(line);
            if (logThread != null && logThread.isAlive() && !shuttingDown) {
                ProxyRecord rec = new ProxyRecord();
                rec.index = level;
                rec.name = line;
                rec.enabled = true;
                logThread.AddData(rec);
            } else {
                writeLogLine(line);
                if (logWriter != null) logWriter.flush();
            }
        } catch (Throwable t) {
        }
    }

    public void logDebug(int level, String text, Throwable t) {
        log(level, "ERROR," + text + ": " + t, t);
    }

    public void logDetailed(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logEntry(int level, String text, boolean direct) {
        log(level, text, direct);
    }

    public void logError(int level, String text, Throwable e) {
        log(level, "ERROR," + text + (e != null ? " " + e : ""));
        if (e != null && level <= logLevel && logLevel >= 5) log(level, stackTraceText(e));
    }

    public void logEvent(int level, String text, boolean show) {
        log(level, tagged(text));
    }

    public void logEvent(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logEvent(int level, String text, int code, boolean show) {
        log(level, tagged(text) + " (" + code + ")");
    }

    public static void logException(int level, String text, Throwable e) {
        if (current != null) current.logError(level, text, e);
    }

    public static void logException(String text, Throwable e) {
        logException(1, text, e);
    }

    public void logExceptionQuiet(int level, String text, Throwable t) {
        if (level <= logLevel) log(level, "WARNING," + text + ": " + t);
    }

    public static void logFatal(String text) {
        fatal(text);
    }

    public void logInfo(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    /** Writes a line that must be seen even without an engine. */
    public static void logLine(String text) {
        if (current != null) current.log(1, text);
        else System.err.println(text);
    }

    public void logMessage(int level, String text, boolean direct) {
        log(level, text);
    }

    public void logMessage(int level, String text) {
        log(level, text);
    }

    /** A VREC (or other) notification line of an upload or service thread. */
    public void logRecord(String line, int level, int where) {
        log(5, "EVENT, " + line);
        sendNotification(line, level, where);
    }

    public void logTaskQuiet(String name) {
        log(7, "EVENT,task " + name);
    }

    public void logTaskStart(String name) {
        log(5, "EVENT,task start " + name);
    }

    public void logThrowable(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logThrown(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logTrace(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logWarn(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void logWarning(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public static String longToStr(long value) {
        return formatNumber(value);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    /** True when the text is printable (no control bytes other than CR, LF and TAB). */
    public static boolean looksLikeText(String text, boolean strict) {
        if (text == null || text.length() <= 0) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 32 && c != '\r' && c != '\n' && c != '\t') return false;
        }
        return true;
    }

    public String lookupA(String host, boolean forced, int flags) {
        return lookupAPlain(host, forced, flags);
    }

    /** Resolves host again (task 45) and gives the new address; the cache keeps the old one until changeServer. */
    public String lookupAddress(String host, int flags, int mode, boolean forced) {
        String h = getDomain(host, 0);
        if (Endpoint.isIp(h)) return h;
        String old = dnsTable().remove(h.toLowerCase(Locale.ENGLISH));
        String ip = lookupAPlain(h, true, flags);
        if (old != null && old.length() > 0) dnsTable().put(h.toLowerCase(Locale.ENGLISH), old);
        return ip;
    }

    public String lookupAddress(String host) {
        return lookupAddress(host, 0, 0, true);
    }

    /** An A look-up through the system resolver (or setting dnsserver), cached; "" on failure. */
    public String lookupAPlain(String host, boolean forced, int flags) {
        if (host == null || host.length() <= 0) return "";
        String h = getDomain(host, 0);
        if (Endpoint.isIp(h)) return h;
        String key = h.toLowerCase(Locale.ENGLISH);
        String cached = dnsTable().get(key);
        if (cached != null && cached.length() > 0 && !forced) return cached;
        String ip = "";
        String server = getSetting("dnsserver", "", true).trim();
        try {
            if (server.length() > 0 && !h.equalsIgnoreCase("localhost")) {
                Hashtable<String, String> env = new Hashtable<String, String>();
                env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                env.put("java.naming.provider.url", "dns://" + server);
                javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
                javax.naming.directory.Attribute a = ctx.getAttributes(h, new String[] {"A"}).get("A");
                if (a != null && a.size() > 0) ip = a.get(0).toString().trim();
                ctx.close();
            } else {
                for (java.net.InetAddress a : java.net.InetAddress.getAllByName(h)) {
                    if (a instanceof java.net.Inet4Address) {
                        ip = a.getHostAddress();
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            if (logLevel >= 4) log(4, "WARNING,dns cannot resolve " + h + ": " + e.getMessage());
        }
        if (ip.length() > 0) dnsTable().put(key, ip);
        return ip;
    }

    public String lookupDefault(Hashtable<String, String> table, String key) {
        if (table == null || key == null) return null;
        return table.get(key.toLowerCase(Locale.ENGLISH));
    }

    public String lookupString(int id, boolean raw) {
        return "";
    }

    /** OpusNew's network level: 0 cuts the bitrate most, 1 less, 2 keeps the defaults. */
    public int lossLevel() {
        return networkQualityLevel >= 4 ? 0 : networkQualityLevel == 3 ? 1 : 2;
    }

    /** An http(s) URL, or null when text is none (so nothing is fetched from a relative name). */
    public URL makeUrl(String text, int flags) {
        try {
            if (text == null || !text.toLowerCase(Locale.ENGLISH).matches("https?://[^/]+.*")) return null;
            return new URL(text);
        } catch (Throwable t) {
            return null;
        }
    }

    public void markActivity(String where) {
        lastActivity = nowMillis();
        lastStage = where;
    }

    public void markHostFailed(String host) {
        if (logLevel >= 4) log(4, "WARNING,connection to " + host + " failed");
    }

    public void markPhase(String name) {
        log(6, "EVENT,phase " + name);
    }

    public void markThread(String name) {
        setThreadName(name);
    }

    public static boolean matchesNames(String a, String b) {
        return a != null && b != null && a.trim().length() > 0 && a.trim().equalsIgnoreCase(b.trim());
    }

    public int measuredLevel() {
        return 0;
    }

    public static int mediaMode(int mode) {
        return mode;
    }

    public String mergeCustomValues(String old, String add, boolean sdp) {
        if (old == null || old.length() <= 0) return add;
        if (add == null || add.length() <= 0) return old;
        return old + "\r\n" + add;
    }

    public static String modeToString(int mode) {
        return Integer.toString(mode);
    }

    /** True when a process this program started under that name still runs. */
    public boolean needsKill(String name) {
        return !childrenNamed(name, false).isEmpty();
    }

    /** On stop: waits up to ms for the ffmpeg and ffplay of this program to end (the hang-ups stop them), then kills those left. */
    public void endVideoProcesses(long ms) {
        long end = nowMillis() + ms;
        while (nowMillis() < end && childrenNamed("ffmpeg", true).size() + childrenNamed("ffplay", true).size() > 0) sleepQuiet(100);
        for (String name : new String[] {"ffmpeg", "ffplay"})
            for (ProcessHandle h : childrenNamed(name, true)) h.destroyForcibly();
    }

    /** No STATUS has been sent yet. */
    public boolean needsStatusUpdate() {
        return lastStatusTime == 0L;
    }

    /** 0: no mobile or metered network is known. */
    public int networkType() {
        return 0;
    }

    /** A random first RTP sequence number (RFC 3550), 1..65000. */
    public static int newSequenceNumber() {
        return 1 + sharedRandom.nextInt(65000);
    }

    /** A random 32-bit RTP synchronisation source. */
    public static long newSsrc() {
        PhoneEngine e = current();
        if (e.random == null) e.random = new Random();
        return e.random.nextInt() & 0xFFFFFFFFL;
    }

    /** An address without scheme, parameters and trailing slash: [user@]host[:port]. */
    public static String normalizeAddress(String address) {
        if (address == null) return "";
        String a = address.trim();
        String lower = a.toLowerCase(Locale.ENGLISH);
        for (String s : new String[] {"sips:", "sip:", "udp:", "tcp:", "tls:", "wss:", "ws:", "https://", "http://", "wss://", "ws://"}) {
            if (lower.startsWith(s)) {
                a = a.substring(s.length());
                break;
            }
        }
        while (a.startsWith("/")) a = a.substring(1);
        int semi = a.indexOf(';');
        if (semi >= 0) a = a.substring(0, semi);
        while (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        return a.trim();
    }

    /** A device name from the settings: blanks and surrounding quotes taken off. */
    public static String normalizeDeviceName(String name) {
        if (name == null) return "";
        String s = name.trim();
        if (s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') s = s.substring(1, s.length() - 1).trim();
        return s;
    }

    /** A folder with the separators made uniform and one trailing separator; "" stays "". */
    public String normalizeDir(String dir) {
        String s = normalizePath(dir);
        if (s.length() > 0 && !s.endsWith("/") && !s.endsWith(File.separator)) s = s + File.separator;
        return s;
    }

    public String normalizeHost(String host) {
        return getDomain(host, 0);
    }

    public String normalizeHost(String host, int flags) {
        return getDomain(host, flags);
    }

    /** A folder path with a separator at its end ("" stays ""). */
    public String normalizePath(String path) {
        if (path == null) return "";
        path = path.trim();
        if (path.length() > 0 && !path.endsWith("/") && !path.endsWith(File.separator) && new File(path).isDirectory()) path = path + File.separator;
        return path;
    }

    public String normalizeUri(String uri, int flags, boolean lower) {
        String u = normalizeAddress(uri);
        return lower ? u.toLowerCase(Locale.ENGLISH) : u;
    }

    public static String normalizeUser(String user, String def) {
        String s = normalizeUser(user);
        return s.length() > 0 ? s : (def == null ? "" : def);
    }

    /** A user name without spaces around it and without a sip: or sips: in front. */
    public static String normalizeUser(String user) {
        if (user == null) return "";
        user = user.trim();
        if (user.toLowerCase(Locale.ENGLISH).startsWith("sip:")) user = user.substring(4);
        else if (user.toLowerCase(Locale.ENGLISH).startsWith("sips:")) user = user.substring(5);
        return user;
    }

    /** A request value with the XML entities of the XML and SOAP forms resolved. */
    public String normalizeValue(String s) {
        if (s == null) return "";
        if (s.indexOf('&') < 0) return s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public void notifyEvent(String ev, int line, int where) {
        sendEvent(ev, line, where);
    }

    // ---- the helpers the start and the store need

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    // ---- clocks and sleeps (wall clock milliseconds) ----

    public static long nowMs() {
        return nowMillis();
    }

    /** Seconds since the epoch, to mark when a pending list changed. */
    public static int nowStamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String numberToString(int value) {
        return Integer.toString(value);
    }

    public static String numToStr(int value) {
        return formatInt(value);
    }

    public void onBusy(String where) {
        if (logLevel >= 6) log(6, "EVENT,busy " + where);
    }

    /** A DTMF key received as RFC 2833 (the DTMF notification is sent by the decoder). */
    public void onDtmfReceived(byte event, Endpoint ep) {
        if (logLevel >= 5) log(5, "EVENT,dtmf received " + dtmfToString(event, false) + " on line " + formatInt(ep != null ? ep.lineId : -1));
    }

    public void onIdle(String where) {
        if (logLevel >= 6) log(6, "EVENT,idle " + where);
    }

    public void onInvalidExpiry(boolean main, boolean fcm) {
        if (logLevel >= 5) log(5, "EVENT,no register interval set, 3600 used");
    }

    public void onServerChanged(String host) {
        log(3, "EVENT,server changed from " + host);
    }

    public static void onThreadStart(String name) {
        setThreadNameStatic(name);
    }

    public static boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ENGLISH);
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) return false;
        return def;
    }

    public static boolean parseBoolValue(String s, boolean def) {
        return parseBool(s, def);
    }

    /** A list of SIP codes ("486; 600 603") as ",486,600,603," so a caller can look for ",code,"; "" when none. */
    public static String parseCodeList(String list) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String code : list.split("[,; \t]+")) {
            code = code.trim();
            if (code.length() <= 0 || !code.matches("[0-9]+")) continue;
            if (sb.length() <= 0) sb.append(',');
            sb.append(code).append(',');
        }
        return sb.toString();
    }

    public Color parseColor(String text, Color def) {
        try {
            if (text == null || text.trim().length() <= 0) return def;
            return Color.decode(text.trim().startsWith("#") ? text.trim() : "#" + text.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /** The host of host[:port] (an IPv6 address in brackets loses them). */
    public String parseHost(String address) {
        if (address == null) return "";
        String s = address.trim();
        if (s.indexOf("://") > 0) s = s.substring(s.indexOf("://") + 3);
        if (s.indexOf('/') > 0) s = s.substring(0, s.indexOf('/'));
        if (s.startsWith("[") && s.indexOf(']') > 0) return s.substring(1, s.indexOf(']'));
        if (s.indexOf(':') > 0 && s.indexOf(':') == s.lastIndexOf(':')) return s.substring(0, s.indexOf(':'));
        return s;
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    // ---- parsing ----

    public static int parseIntOr(String text, int def) {
        return parseInt(text, def);
    }

    public static int parseIntValue(String s, int def) {
        return parseInt(s, def);
    }

    public static int parseLine(String s, int def) {
        return parseInt(s, def);
    }

    /** The lookup mode of a DNS task: "forced" is 1, a number is itself, anything else 0. */
    public static int parseMode(String text) {
        if (text == null) return 0;
        if (text.trim().equalsIgnoreCase("forced")) return 1;
        return parseInt(text, 0);
    }

    public static int parseNumber(String text) {
        return parseInt(text, 0);
    }

    /** The port of host:port, 0 when none is given. */
    public int parsePort(String address) {
        return parsePort(address, 0, 0);
    }

    /** The rtpextraheader setting (RTP header extension data) as hex digits (spaces, ':' and a 0x prefix dropped); "" when it is not hex. */
    public static String parseRtpExtraHeader(String s) {
        String h = s == null ? "" : s.trim().replaceFirst("^0[xX]", "").replaceAll("[\\s:]", "");
        return h.matches("([0-9a-fA-F]{2})*") ? h : "";
    }

    /** udp 0, tcp 1, tls 2, ws 3, wss 4, http 5, https 6, proxy 7; a number is taken as it is; else def. */
    public int parseTransport(String text, int def, boolean log) {
        if (text == null) return def;
        String t = text.trim().toLowerCase(Locale.ENGLISH);
        if (t.length() <= 0) return def;
        String[] names = {"udp", "tcp", "tls", "ws", "wss", "http", "https", "proxy"};
        for (int i = 0; i < names.length; i++) if (t.equals(names[i])) return i;
        if (t.equals("sips")) return 2;
        if (t.equals("auto")) return -1;
        try {
            return Integer.parseInt(t);
        } catch (Throwable e) {
            if (log) log(3, "WARNING,unknown transport " + text);
            return def;
        }
    }

    public void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public void pauseTask(String name) {
        log(6, "EVENT,task pause " + name);
    }

    /** The codec of an RTP payload type: the static types stand for themselves, the dynamic ones map to the codec configured for them. */
    public int payloadTypeToCodec(int pt, boolean strict) {
        if (pt == 0 || pt == 8 || pt == 3 || pt == 18 || pt == 9 || pt == 13) return pt;
        if (pt == extraCodecPayloadType || pt == 97) return 97;
        if (pt == frameCodec8kPayloadType || pt == 104) return 104;
        if (pt == frameCodec16kPayloadType || pt == 105) return 105;
        if (pt == frameCodec32kPayloadType || pt == 106) return 106;
        if (pt == opusMainPayloadType || pt == opusVoice1PayloadType || pt == opusVoice2PayloadType || pt == opusVoice3PayloadType || (pt >= 110 && pt <= 113)) return 111;
        if (pt == wb16kPayloadType || pt == 114) return 114;
        if (pt == wb32kPayloadType || pt == 115) return 115;
        return strict ? -1 : 0;
    }

    /** Task 58: a short beep to the local user (beepfrequency Hz, beepduration ms; kind 1 is a double beep). */
    public void playBeep(int kind) {
        int f = beepFrequency > 0 ? beepFrequency : 800;
        int ms = beepDuration > 0 ? beepDuration : 150;
        byte[] pcm = kind == 1 ? makeTone(f, 0, 3 * ms, ms, ms, 6000) : makeTone(f, 0, ms, ms, 0, 6000);
        AudioPlayer.applyGain(pcm, 0, pcm.length, outputVolume);
        playLocalPcm(mediaEndpoint(-1), pcm, pcm.length, audioDeviceOut);
    }

    /**
     * Task 57: plays a tone to the local user. tone 0..15 is the DTMF key of that RFC 2833 code
     * (0-9, *, #, A-D), 20 ringback, 21 hold, 22 busy, 23 error (fast busy), 24 a short beep; line -1
     * is the line whose audio runs.
     */
    public void playTone(int tone, int line) {
        Endpoint ep = mediaEndpoint(line);
        byte[] pcm;
        if (tone >= 0 && tone < 16) {
            DtmfTone d = new DtmfTone(this, dtmfToString((byte) tone, false));
            int ms = dtmfDuration > 0 ? dtmfDuration : 160;
            pcm = new byte[16 * ms];
            for (int i = 0; i < 8 * ms; i++) ByteUtil.writeSample((short) (d.nextSample(8000d) / 4), pcm, 2 * i);
        } else if (tone == 20) {
            pcm = makeTone(425, 0, 1000, 1000, 0, 6000);
        } else if (tone == 21) {
            pcm = makeTone(425, 0, 600, 200, 200, 6000);
        } else if (tone == 22) {
            pcm = makeTone(425, 0, 2000, 500, 500, 6000);
        } else if (tone == 23) {
            pcm = makeTone(425, 0, 1500, 250, 250, 6000);
        } else if (tone == 24) {
            pcm = makeTone(425, 0, 200, 200, 0, 6000);
        } else {
            log(3, "WARNING,unknown tone " + formatInt(tone));
            return;
        }
        AudioPlayer.applyGain(pcm, 0, pcm.length, outputVolume);
        playLocalPcm(ep, pcm, pcm.length, audioDeviceOut);
    }

    public void pollEvents() {
    }

    public int portFor(String host, int def) {
        return parsePort(host, def, 0);
    }

    public int portFromUrl(String url, int def, int flags) {
        return parsePort(hostFromUrl(url, false, false), def, flags);
    }

    /** The port of host:port, or def. */
    public int portOf(String address, int def) {
        if (address == null) return def;
        String s = address.trim();
        if (s.indexOf("://") > 0) s = s.substring(s.indexOf("://") + 3);
        if (s.indexOf('/') > 0) s = s.substring(0, s.indexOf('/'));
        int i = s.lastIndexOf(':');
        if (i < 0 || (s.indexOf(':') != i && s.indexOf("]:") < 0)) return def;
        try {
            int port = Integer.parseInt(s.substring(i + 1).trim());
            return port > 0 && port < 65536 ? port : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String portToString(int port) {
        return Integer.toString(port);
    }

    public boolean preferHttp() {
        return false;
    }

    public boolean preferShortTimeouts() {
        return false;
    }

    public void prepare() {
        markPhase("prepare");
    }

    /** Before an https download: lets the JDK use TLS 1.2 and 1.3. */
    public void prepareHttps() {
        if (System.getProperty("https.protocols") == null) System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
    }

    /** Nothing to prepare: System.loadLibrary searches java.library.path by itself. */
    public static void prepareNativeLoad() {
    }

    /** The video keys were read: the command templates, titles and the stand-in device type join the names the video tasks read. */
    public void prepareVideoSettings() {
        if (cmdVideoRecCamera.length() > 0) ffmpegTemplate = cmdVideoRecCamera;
        if (cmdVideoRecScreen.length() > 0) ffmpegTemplateAlt = cmdVideoRecScreen;
        if (cmdVideoPlay.length() > 0) ffplayRemoteTemplate = cmdVideoPlay;
        if (cmdVideoPlaySelf.length() > 0) ffplayDirectTemplate = cmdVideoPlaySelf;
        if (cmdVideoPlaySelfStream.length() > 0) ffplayStreamTemplate = cmdVideoPlaySelfStream;
        if (videoTitleRemote.length() > 0) remoteTitleOverride = videoTitleRemote;
        if (videoTitleLocalDirect.length() > 0) previewDirectTitleOverride = videoTitleLocalDirect;
        if (videoTitleLocalStream.length() > 0) previewStreamTitleOverride = videoTitleLocalStream;
        videoDeviceType = getConfigString("video_devicetype", videoDeviceType).trim();
        int port = getIntSetting("video_rtspport", 0);
        if (port > 0) {
            rtspPort = port;
            startRtspServer();
        }
        log(6, "EVENT,video settings " + (videoOn ? "on" : "off") + " device " + videoDeviceType + " " + videoDevice);
    }

    /**
     * Checks the ffmpeg binary (ffmpeg -version, kept in ffmpegVersion). withDevices: also lists the
     * video devices and returns that list (CRLF separated); otherwise returns the version line, ""
     * when ffmpeg cannot be run.
     */
    public String probeVideoDevices(boolean withDevices, boolean quiet) {
        String exe = findVideoProgram(true);
        String out = runProgram(new String[] { exe, "-hide_banner", "-version" }, 10000);
        ffmpegVersion = out.startsWith("ffmpeg version") ? firstToken(out, "\n", true) : "";
        if (!quiet || logLevel >= 5) log(ffmpegVersion.length() > 0 ? 5 : 2, ffmpegVersion.length() > 0 ? "EVENT,video " + exe + ": " + ffmpegVersion : "WARNING,video: ffmpeg not found (" + exe + ")");
        if (!withDevices) return ffmpegVersion;
        return ffmpegVersion.length() > 0 ? listDevices(1, true) : "";
    }

    /** Task 41: the device list (webcamlister's native enumeration, then ffmpeg probing) into webcamNames. */
    public void probeVideoDevicesList() {
        listDevices(1, true);
    }

    public String productName() {
        return productName.length() > 0 ? productName : appName;
    }

    public void provision(String opcode, boolean first, boolean again, int step) {
        log(5, "EVENT,no auto provisioning server (" + step + ")");
    }

    /**
     * Fetches file from the FTP server ftp_addr (FTPDownload) and gives back its text, "" when that
     * fails: kind FTP_CONTACTS in memory (memoryMode), FTP_ANY into the user folder.
     */
    public String ftpFetch(String file, int kind) {
        String local = userDirectory + new File(file).getName();
        deleteFile(local);
        memoryBuffer = "";
        memoryMode = kind;
        new FTPDownload(this, "", file, local, 0).run();
        return kind == FTPDownload.FTP_CONTACTS ? memoryBuffer : readFileText(local, false);
    }

    /** Host of the HTTP proxy (def: a configured proxy address) to reach target through. */
    public String proxyHost(String def, String target) {
        String p = httpProxy(def);
        return p.length() <= 0 ? "" : stripPort(p, 0);
    }

    /** Port of the HTTP proxy, 8080 when its address has none; def when there is no proxy. */
    public int proxyPort(int def, String target) {
        String p = httpProxy("");
        if (p.length() <= 0) return def;
        return extractPort(p, def > 0 ? def : 8080, 0);
    }

    public void putLog(int level, String text, boolean flag) {
        if (logLevel >= level) log(level, text, flag);
    }

    /** Records a command line parameter as given. */
    public void putValue(String key, String value) {
        rawParameters = rawParameters + key + "=" + value + "\r\n";
    }

    public boolean queueAction(int line, int action) {
        log(5, "EVENT,action " + action + " on " + line);
        if (action == 18 || action == 191 || action == 192) {
            resetSettings(line, action);
            return true;
        }
        return false;
    }

    public long randomBetween(int min, int max) {
        return randomInt(min, max);
    }

    public byte[] randomBytes(int count) {
        byte[] b = new byte[Math.max(count, 0)];
        new java.security.SecureRandom().nextBytes(b);
        return b;
    }

    /** A random number from min up to, not including, max. */
    public int randomInt(int min, int max) {
        if (max <= min) return min;
        return min + new Random().nextInt(max - min);
    }

    public String readFile(String name, boolean logErrors) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), "UTF-8");
        } catch (Throwable e) {
            if (logErrors) logError(3, "read file " + name, e);
            return "";
        }
    }

    public String readFileText(String path, boolean logErrors) {
        try {
            File f = new File(path);
            if (!f.isFile()) return "";
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable t) {
            if (logErrors) log(3, "ERROR,cannot read " + path + ": " + t);
            return "";
        }
    }

    /** The text of a file ("" when missing); inUserDir: the name is in the user folder. */
    public String readSdpFile(String path, boolean inUserDir) {
        try {
            File f = new File(inUserDir ? userDirectory + path : path);
            if (!f.isFile()) return "";
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Throwable e) {
            logError(4, "readSdpFile " + path, e);
            return "";
        }
    }

    public String readSetting(String key, String def, boolean ignoreCase) {
        return getSetting(key, def, ignoreCase);
    }

    public String readSetting(int id, boolean raw) {
        return "";
    }

    public String readString(String text) {
        return "";
    }

    /** Keeps a TLS milestone of the API (tlscert_wsapitlsconnect, ...) in the settings. */
    public void recordCertEvent(String name, int value) {
        setIntSetting(name, value);
    }

    public void refreshAudio() {
        log(6, "EVENT,refresh audio");
    }

    public void refreshSettings() {
        logLevel = getIntSetting("loglevel", logLevel);
        applyLogLevel();
    }

    /** Marks a check as due when the last result is older than 30 s. */
    public void refreshState() {
        long last = Math.max(lastOkMillis, lastFailMillis);
        if (last == 0L || nowMillis() - last > 30000L || nowMillis() < last) checkPending = true;
    }

    /** Opens a downloaded file with the desktop's program for it, when there is a desktop. */
    public void registerDownload(String path) {
        try {
            log(5, "EVENT, downloaded " + path);
            if (!java.awt.GraphicsEnvironment.isHeadless() && java.awt.Desktop.isDesktopSupported())
                java.awt.Desktop.getDesktop().open(new File(path));
        } catch (Throwable t) {
            logError(4, "open download", t);
        }
    }

    public void registerThread(String name) {
        lastStage = name;
        if (logLevel >= 5) log(5, "EVENT,thread start " + name);
    }

    public void releaseInstance(InstanceHolder holder, int line, int reason) {
        if (holder != null) holder.release();
    }

    /** Reads the stored settings again (after a reset). */
    public void reloadConfig() {
        loadStoredSettings();
    }

    /** Drops everything up to and including the first marker (trimmed when trim is set). */
    public String removeMarker(String s, String marker, boolean trim) {
        if (s == null) return "";
        int i = s.indexOf(marker);
        if (i < 0) return s;
        s = s.substring(i + marker.length());
        return trim ? s.trim() : s;
    }

    public String replaceChars(String text, String from, String to, boolean all) {
        return replaceToken(text, from, to, all);
    }

    /** Replaces every placeholder by the value (null as ""). */
    public String replaceParam(String text, String placeholder, String value, boolean matchCase) {
        if (text == null) return "";
        if (placeholder == null || placeholder.length() <= 0) return text;
        if (value == null) value = "";
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int pos;
        while ((pos = indexOfText(text, placeholder, from, matchCase)) >= 0) {
            sb.append(text, from, pos).append(value);
            from = pos + placeholder.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    /** Puts value between the first start marker and the next end marker (to the end when that is missing). */
    public String replaceSection(String text, String start, String end, String value) {
        if (text == null) return "";
        if (start == null || start.length() <= 0) return text;
        int pos = text.indexOf(start);
        if (pos < 0) return text;
        pos += start.length();
        int stop = end == null || end.length() <= 0 ? -1 : text.indexOf(end, pos);
        return text.substring(0, pos) + (value == null ? "" : value) + (stop < 0 ? "" : text.substring(stop));
    }

    public String replaceText(String text, String from, String to, boolean all) {
        if (text == null) return "";
        if (from == null || from.length() <= 0) return text;
        if (all) return text.replace(from, to == null ? "" : to);
        int i = text.indexOf(from);
        return i < 0 ? text : text.substring(0, i) + (to == null ? "" : to) + text.substring(i + from.length());
    }

    /** Replaces every occurrence of token in text. */
    public String replaceToken(String text, String token, String value) {
        if (text == null) return "";
        if (token == null || token.length() <= 0) return text;
        return text.replace(token, value == null ? "" : value);
    }

    public String replaceToken(String text, String token, String value, boolean all) {
        if (text == null) return "";
        if (all) return replaceToken(text, token, value);
        int i = text.indexOf(token);
        return i < 0 ? text : text.substring(0, i) + value + text.substring(i + token.length());
    }

    public void reportConnectFailure() {
        if (logLevel >= 4) log(4, "WARNING,cannot connect to the server");
    }

    public static void reportError(String text, Throwable e) {
        logException(1, text, e);
    }

    public static void reportError(String text, String detail, boolean show) {
        logLine("ERROR," + text + " " + detail);
    }

    public void reportException(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public static void reportFatal(String text) {
        fatal(text);
    }

    /** Raises the certificate fallback level; true when that changes anything. */
    public boolean requestFallback(int level) {
        if (tlsCertLevel >= level) return false;
        tlsCertLevel = level;
        tlsCertReason = "fallback " + intToString(level);
        log(3, "EVENT,wpapi tls certificate fallback " + intToString(level));
        return true;
    }

    /**
     * 16-bit little-endian mono PCM from inRate to outRate (linear interpolation): inLen bytes of in
     * from inOff into out from outOff (as far as out has room). Returns the bytes written.
     */
    public static int resample(byte[] in, int inOff, int inLen, byte[] out, int outOff, int inRate, int outRate) {
        if (in == null || out == null || inOff < 0 || outOff < 0) return 0;
        int n = Math.min(inLen, in.length - inOff) / 2;
        if (n <= 0) return 0;
        int m = Math.min(resampledLength(n * 2, inRate, outRate) / 2, (out.length - outOff) / 2);
        if (inRate <= 0 || outRate <= 0 || inRate == outRate) {
            System.arraycopy(in, inOff, out, outOff, m * 2);
            return m * 2;
        }
        for (int i = 0; i < m; i++) {
            long pos = (long) i * inRate;
            int j = (int) (pos / outRate);
            int a = ByteUtil.readSample(in, inOff + 2 * j);
            int b = j + 1 < n ? ByteUtil.readSample(in, inOff + 2 * j + 2) : a;
            ByteUtil.writeSample((short) (a + (b - a) * (pos % outRate) / outRate), out, outOff + 2 * i);
        }
        return m * 2;
    }

    /** The byte length of len bytes of 16-bit PCM at inRate after resampling to outRate. */
    public static int resampledLength(int len, int inRate, int outRate) {
        if (len <= 1) return 0;
        if (inRate <= 0 || outRate <= 0 || inRate == outRate) return len & ~1;
        return (int) ((long) (len / 2) * outRate / inRate) * 2;
    }

    /** Wipes the stored settings, in memory and in the user directory. */
    public void resetSettings(int mode, int reason) {
        log(3, "EVENT,reset settings " + mode + " (" + reason + ")");
        settingsMap.clear();
        apiValues.clear();
        new File(settingsFile()).delete();
        pendingReload = reason;
    }

    public void resetTransport(String name) {
        log(5, "EVENT,transport reset: " + name);
    }

    /** An address to bind or connect to; null (any local address) for "", "all" and "*" or when it does not resolve. */
    public InetAddress resolveAddress(String address) {
        if (address == null) return null;
        String a = address.trim();
        if (a.length() <= 0 || a.equalsIgnoreCase("all") || a.equals("*")) return null;
        try {
            return InetAddress.getByName(hostWithoutPort(a, 0));
        } catch (Throwable e) {
            if (logLevel >= 4) log(4, "WARNING,cannot resolve " + address);
            return null;
        }
    }

    /** A file name as given when it is absolute or exists, else found in the user folder or the program folder. */
    public File resolveFile(String name) {
        File f = new File(name == null ? "" : name);
        if (f.isAbsolute() || f.exists()) return f;
        for (String dir : new String[] { userDirectory, appDir }) {
            if (dir == null || dir.length() <= 0) continue;
            File g = new File(dir, name);
            if (g.exists()) return g;
        }
        return f;
    }

    /** Resolves host to an IPv4 address (A record) into the cache; DNSThread runs this. */
    public void resolveHost(String host, boolean forced, boolean store, int tag) {
        lookupAPlain(host, forced, tag);
    }

    /** The cached address of host ("" when it was not resolved yet); an IP address gives itself. */
    public String resolveHost(String host, int tag, boolean cachedOnly) {
        if (host == null || host.length() <= 0) return "";
        if (Endpoint.isIp(host)) return host;
        String ip = dnsTable().get(host.toLowerCase(Locale.ENGLISH));
        if ((ip == null || ip.length() <= 0) && !cachedOnly) ip = lookupAPlain(host, false, tag);
        return ip == null ? "" : ip;
    }

    public String resolveHost(String host, int tag) {
        return resolveHost(host, tag, false);
    }

    /** The address host resolved to last time ("" when never). */
    public String resolveText(String host) {
        String ip = dnsTable().get(getDomain(host, 0).toLowerCase(Locale.ENGLISH));
        return ip == null ? "" : ip;
    }

    /** The text a source names: an http(s)/file URL or a file (as given, else in the user or program folder); "" when it cannot be read. */
    public String resolveText(String source, boolean logErrors) {
        if (source == null || source.trim().length() <= 0) return "";
        source = source.trim();
        try {
            if (source.startsWith("http:") || source.startsWith("https:") || source.startsWith("file:")) {
                try (java.io.InputStream in = new URL(source).openStream()) {
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
                }
            }
            return readFileText(resolveFile(source).getPath(), logErrors).trim();
        } catch (Throwable e) {
            if (logErrors) logError(3, "resolveText " + source, e);
            return "";
        }
    }

    /** A URL-encoded request value, decoded; def when it does not decode. */
    public String resolveValue(String value, String def) {
        if (value == null) return def;
        if (value.indexOf('%') < 0) return value;
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Throwable t) {
            return def;
        }
    }

    /** The host of a host:port media address (def when empty). */
    public String resolveVideoHost(String address, String def) {
        if (address == null || address.length() <= 0) return def;
        int c = address.lastIndexOf(':');
        return c > 0 && address.indexOf(']') < c ? address.substring(0, c) : address;
    }

    /** The port of a host:port media address (def when none). */
    public int resolveVideoPort(String address, int def) {
        if (address == null) return def;
        int c = address.lastIndexOf(':');
        return c > 0 && address.indexOf(']') < c ? parseInt(address.substring(c + 1), def) : def;
    }

    public String rest(String text, String sep, boolean trim) {
        String t = afterFirst(text, sep);
        return trim ? t.trim() : t;
    }

    public void restartService(String name) {
        log(3, "EVENT,restarting " + name);
    }

    /** No route table: the route stays as it is. */
    public int routeIdFor(String host, int current) {
        return current;
    }

    /** One check of the Inetcheck loop: 2 reachable, 1 not reachable (after a retry when asked). */
    public int runCheck(boolean first, boolean retry) {
        checkPending = false;
        boolean ok = checkInternet(first);
        if (!ok && retry) {
            pause(500L);
            ok = checkInternet(false);
        }
        return ok ? 2 : 1;
    }

    public boolean sameServer(String a, String b) {
        return a != null && b != null && a.length() > 0 && getDomain(a, 0).equalsIgnoreCase(getDomain(b, 0)) && parsePort(a, 0, 0) == parsePort(b, 0, 0);
    }

    /** Host part of a server address: no scheme, user, port or parameters. */
    public static String sanitizeHost(String address) {
        if (address == null) return "";
        String s = address.trim();
        if (s.indexOf("://") >= 0) s = s.substring(s.indexOf("://") + 3);
        if (s.toLowerCase(Locale.ENGLISH).startsWith("sip:")) s = s.substring(4);
        if (s.indexOf('@') >= 0) s = s.substring(s.lastIndexOf('@') + 1);
        for (char c : new char[] {';', '/', '?'}) if (s.indexOf(c) >= 0) s = s.substring(0, s.indexOf(c));
        if (s.startsWith("[")) return s.indexOf(']') > 0 ? s.substring(1, s.indexOf(']')) : s;
        if (s.indexOf(':') == s.lastIndexOf(':') && s.indexOf(':') > 0) s = s.substring(0, s.indexOf(':'));
        return s;
    }

    public static String sanitizeName(String name) {
        return cleanName(name);
    }

    /** Writes text to a file (appended when append is set). */
    public void saveFile(String text, String path, boolean append) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f, append);
            out.write((text == null ? "" : text).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.close();
        } catch (Throwable t) {
            log(3, "ERROR,cannot write " + path + ": " + t);
        }
    }

    public void saveFile(byte[] data, int len, String path) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            if (data != null) out.write(data, 0, Math.min(Math.max(len, 0), data.length));
            out.close();
        } catch (Throwable t) {
            log(3, "ERROR,cannot write " + path + ": " + t);
        }
    }

    public void saveFileData(String text, String path) {
        saveFile(text, path, false);
    }

    public void saveNote(String key, int value) {
        setIntSetting(key, value);
    }

    public void saveSetting(String key, String value) {
        setSetting(key, value);
    }

    public void saveSetting(String key, int value) {
        setSetting(key, intToString(value));
    }

    public void saveSettings() {
        try {
            Properties props = new Properties();
            props.putAll(settingsMap);
            createDirectory(userDirectory);
            OutputStream out = new FileOutputStream(settingsFile());
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            logError(3, "save settings", e);
        }
    }

    public void scheduleJob() {
        log(6, "EVENT,schedule job");
    }

    public String secretAt(Object seed, int index) {
        return "";
    }

    public void sendApiReply(String ev, int where) {
        sendEvent(ev, 0, where);
    }

    public void sendApiResult(String ev, int where) {
        sendEvent(ev, 0, where);
    }

    /**
     * The one way out for every event: queued for API_Poll and pushed to the connected API clients.
     */
    public void sendEvent(String ev, int line, int where) {
        if (ev == null || ev.length() <= 0) return;
        String text = (notificationPrefix.length() > 0 ? notificationPrefix : "WPNOTIFICATION,") + ev + ",NEOL \r\n";
        if (ev.startsWith("STATUS,")) {
            String[] values = ev.split(",", 3);
            if (values.length > 2) lineStatus.put(values[1].trim(), ev);
            lineStatus.put("-1", ev);
        }
        if (ev.startsWith("CDR,")) {
            lineStatus.put("CDR," + ev.split(",", 3)[1].trim(), ev);
            lineStatus.put("CDR", ev);
        }
        synchronized (eventQueue) {
            // An unpolled backlog is dropped whole once it passes 90000 characters, as the API's
            // send cache does.
            if (eventQueue.length() > 90000) eventQueue.setLength(0);
            eventQueue.append(text);
            eventQueue.notifyAll();
        }
        if (logLevel >= 6) log(6, "EVENT,notification (" + intToString(where) + ") " + ev);
        ApiListener server = apiServer;
        // -2: only to clients that canProcess lets through (not to HTTP connections, whose answers it would break)
        if (server != null) server.send(null, -2, text, true);
        SIPNotificationListener listener = notificationListener;
        if (listener != null) {
            try {
                notifyListener(listener, ev);
            } catch (Throwable e) {
                logError(3, "notification listener", e);
            }
        }
    }

    /** Builds the typed notification of an event and hands it to the listener's onAll and to the on* of its kind. */
    private void notifyListener(SIPNotificationListener l, String ev) {
        String[] v = ev.split(",", -1);
        switch (v[0].trim().toUpperCase(Locale.ROOT)) {
            case "STATUS": l.onStatus(parsed(l, new SIPNotification.Status(this), ev, v)); break;
            case "CDR": l.onCDR(parsed(l, new SIPNotification.CDR(this), ev, v)); break;
            case "LOG": l.onLog(parsed(l, new SIPNotification.Log(this), ev, v)); break;
            case "EVENT": l.onEvent(parsed(l, new SIPNotification.Event(this), ev, v)); break;
            case "POPUP": l.onPopup(parsed(l, new SIPNotification.Popup(this), ev, v)); break;
            case "LINE": l.onLine(parsed(l, new SIPNotification.Line(this), ev, v)); break;
            case "REGISTER": l.onRegister(parsed(l, new SIPNotification.Register(this), ev, v)); break;
            case "PRESENCE": l.onPresence(parsed(l, new SIPNotification.Presence(this), ev, v)); break;
            case "BLF": l.onBLF(parsed(l, new SIPNotification.BLF(this), ev, v)); break;
            case "DTMF": l.onDTMF(parsed(l, new SIPNotification.DTMF(this), ev, v)); break;
            case "INFO": l.onINFO(parsed(l, new SIPNotification.INFO(this), ev, v)); break;
            case "USSD": l.onUSSD(parsed(l, new SIPNotification.USSD(this), ev, v)); break;
            case "CHAT": l.onChat(parsed(l, new SIPNotification.Chat(this), ev, v)); break;
            case "CHATREPORT": l.onChatReport(parsed(l, new SIPNotification.ChatReport(this), ev, v)); break;
            case "CHATCOMPOSING": l.onChatComposing(parsed(l, new SIPNotification.ChatComposing(this), ev, v)); break;
            case "START": l.onStart(parsed(l, new SIPNotification.Start(this), ev, v)); break;
            case "STOP": l.onStop(parsed(l, new SIPNotification.Stop(this), ev, v)); break;
            case "SHOULDRESET": l.onShouldReset(parsed(l, new SIPNotification.ShouldReset(this), ev, v)); break;
            case "GROUP": l.onGroup(parsed(l, new SIPNotification.Group(this), ev, v)); break;
            case "ACCOUNT": l.onAccount(parsed(l, new SIPNotification.Account(this), ev, v)); break;
            case "VREC": l.onVrec(parsed(l, new SIPNotification.Vrec(this), ev, v)); break;
            case "PLAYREADY": l.onPlayReady(parsed(l, new SIPNotification.PlayReady(this), ev, v)); break;
            case "SIP": l.onSIP(parsed(l, new SIPNotification.SIP(this), ev, v)); break;
            case "BLOCK": l.onBlock(parsed(l, new SIPNotification.Block(this), ev, v)); break;
            case "VAD": l.onVAD(parsed(l, new SIPNotification.VAD(this), ev, v)); break;
            case "RTPE": l.onRTPE(parsed(l, new SIPNotification.RTPE(this), ev, v)); break;
            case "RTPT": l.onRTPT(parsed(l, new SIPNotification.RTPT(this), ev, v)); break;
            case "RTPSTAT": l.onRTPStat(parsed(l, new SIPNotification.RTPStat(this), ev, v)); break;
            case "CREDIT": l.onCredit(parsed(l, new SIPNotification.Credit(this), ev, v)); break;
            case "RATING": l.onRating(parsed(l, new SIPNotification.Rating(this), ev, v)); break;
            case "MWI": l.onMWI(parsed(l, new SIPNotification.MWI(this), ev, v)); break;
            case "SERVERCONTACTS": l.onServerContacts(parsed(l, new SIPNotification.ServerContacts(this), ev, v)); break;
            case "NEWUSER": l.onNewContact(parsed(l, new SIPNotification.NewContact(this), ev, v)); break;
            case "ANSWER": l.onAnswer(parsed(l, new SIPNotification.Answer(this), ev, v)); break;
            case "VIDEO": l.onVideo(parsed(l, new SIPNotification.Video(this), ev, v)); break;
            case "SRS": l.onSRS(parsed(l, new SIPNotification.SRS(this), ev, v)); break;
            case "LICKEY": l.onLicKey(parsed(l, new SIPNotification.LicKey(this), ev, v)); break;
            case "APIRESULT": l.onAPIResult(parsed(l, new SIPNotification.APIResult(this), ev, v)); break;
            case "AI": l.onAI(parsed(l, new SIPNotification.AI(this), ev, v)); break;
            default: break;
        }
    }

    /** Parses the event into n (a line shorter than its kind reads gets empty fields added) and hands it to onAll. */
    private <T extends SIPNotification> T parsed(SIPNotificationListener l, T n, String ev, String[] values) {
        for (String[] v = values; ; v = Arrays.copyOf(v, v.length + 1)) {
            if (v[v.length - 1] == null) v[v.length - 1] = "";
            try {
                n.Parse(ev, v);
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (v.length > values.length + 40) throw e;
            }
        }
        l.onAll(n);
        return n;
    }

    public void sendMessage(String text, int line, int reason) {
        sendEvent(text, line, reason);
    }

    public void sendNotification(String text, int line, int where) {
        sendEvent(text, line, where);
    }

    public void sendStatusLine(String ev, int line, int where) {
        sendEvent(ev, line, where);
    }

    public static String serverNameOf(String address) {
        return sanitizeHost(address);
    }

    public void setBrandingCode(int code) {
        if (code > 0) log(5, "EVENT,branding code " + code);
    }

    /** Sets the payload type of a codec id: -108 iLBC, -103/-104/-105 speex 8/16/32 kHz, -109/-1011/-1013/-1012 the opus coders, -1014/-1015 G.722.1 16/32 kHz, -1030 telephone events. */
    public void setCodecPayload(int payload, int codec) {
        log(6, "EVENT,codec " + codec + " payload " + payload);
        if (payload < 0 || payload > 127) return;
        switch (codec) {
            case -108: extraCodecPayloadType = payload; break;
            case -103: frameCodec8kPayloadType = payload; break;
            case -104: frameCodec16kPayloadType = payload; break;
            case -105: frameCodec32kPayloadType = payload; break;
            case -109: opusMainPayloadType = payload; break;
            case -1011: opusVoice1PayloadType = payload; break;
            case -1013: opusVoice2PayloadType = payload; break;
            case -1012: opusVoice3PayloadType = payload; break;
            case -1014: wb16kPayloadType = payload; break;
            case -1015: wb32kPayloadType = payload; break;
            case -1030: dtmfPayloadType = payload; break;
            default: break;
        }
    }

    public void setCurrentTask(String name) {
        log(7, "EVENT,current task " + name);
    }

    public static void setHasVideo(boolean on) {
        videoOn = on;
    }

    public void setIntSetting(String key, int value) {
        setSetting(key, intToString(value));
    }

    public void setLanguage(String name) {
        if (name != null && name.length() > 0) languageCode = name;
    }

    public void setLocale(String name) {
        if (name == null || name.length() <= 0) return;
        locale = Locale.forLanguageTag(name.replace('_', '-'));
    }

    public void setLocalIp(String ip) {
        if (ip != null && ip.length() > 0) log(5, "EVENT,local ip " + ip);
    }

    public void setOption(String key, String value, boolean overwrite, int source, boolean ignoreit) {
        setValue(key, value, overwrite, source, ignoreit);
    }

    public void setProgress(int step) {
        log(6, "EVENT,progress " + step);
    }

    /** The public address told by UPnP: kept unless the NAT check already set one. */
    public void setPublicAddress(String ip) {
        if (ip == null || ip.length() <= 0) return;
        if (publicIp.length() < 3) publicIp = ip;
        detectedPublicIp = ip;
    }

    /** pushnotifications (or fcmtest) above 0: the main account registers at the push gateway too. */
    public void setPushNotifications(int mode, int reason) {
        pushNotifications = mode;
        useFcm = mode > 0;
        log(6, "EVENT,push notifications " + mode + " (" + reason + ")");
    }

    /** A line button (Line 1..4) selects its line in the window. */
    public void setSelectMode(int mode, int where, boolean show) {
        if (logLevel >= 5) log(5, "EVENT,select mode " + formatInt(mode) + " (" + formatInt(where) + ")");
        if (mainWindow != null) mainWindow.API_SetLine(mode);
    }

    public void setServicePorts() {
        apiPort = getIntSetting("wpapiport", 18522);
        apiSecondaryPort = apiPort;
        apiConnectPort = getIntSetting("wpapiconnectport", 18521);
    }

    /** Stores a setting in the user directory. */
    public void setSetting(String key, String value) {
        if (key == null || key.length() <= 0) return;
        key = key.toLowerCase(Locale.ENGLISH);
        if (value == null) value = "";
        settingsMap.put(key, value);
        if (settingsCache.containsKey(key)) settingsCache.put(key, value);
        saveSettings();
    }

    public void setStage(String stage) {
        lastStage = stage;
    }

    public void setStat(String key, int value) {
        setStatInt(key, value);
    }

    public void setStatInt(String key, int value) {
        statInts.put(key, value);
        setSetting(key, intToString(value));
    }

    public void setStatus(int status, boolean show) {
        log(5, "EVENT,status " + status);
    }

    public void setStep(String stage) {
        lastStage = stage;
    }

    public static boolean setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public void setTaskSilencer(String name) {
        log(7, "EVENT,task silencer " + name);
    }

    public void setThreadName(String name) {
        setThreadNameStatic(name);
    }

    public static void setThreadNameStatic(String name) {
        try {
            Thread.currentThread().setName(name);
        } catch (Throwable t) {
        }
    }

    public void setThreadPriority(AudioQueue queue, String where) {
        try {
            queue.setPriority(Thread.MAX_PRIORITY - 1);
            if (logLevel >= 5) log(5, "EVENT,thread priority set for " + where);
        } catch (Throwable e) {
        }
    }

    public void setTlsState(int state) {
        tlsApiState = state;
    }

    /** Sets the folder of the stored settings and the log; it is created if missing. */
    public void setUserDirectory(String dir) {
        dir = expandPath(dir).trim();
        if (dir.length() <= 0) return;
        createDirectory(dir);
        dir = normalizePath(dir);
        if (!dir.endsWith("/") && !dir.endsWith(File.separator)) dir = dir + File.separator;
        userDirectory = dir;
        // the data folder (.wpd files of the text API) is the user folder
        saveDirectory = dir;
        if (shortUserDirectory.length() <= 0 || createdAt == 0 || !loaded) shortUserDirectory = dir;
    }

    public void setValue(String key, String value) {
        setValue(key, value, true, 0, false);
    }

    /** Sets a value: 777 (the command line) for this run only, any other source into the stored settings. */
    public void setValue(String key, String value, boolean overwrite, int source, boolean ignoreit) {
        if (key == null || key.length() <= 0) return;
        key = key.toLowerCase(Locale.ENGLISH);
        if (value == null) value = "";
        if (source == 777) {
            if (overwrite || !settingsCache.containsKey(key)) settingsCache.put(key, value);
            if (key.equals("loglevel")) {
                logLevel = parseInt(value, logLevel);
                applyLogLevel();
            }
            return;
        }
        if (overwrite || getSetting(key, null, true) == null) {
            settingsMap.put(key, value);
            if (settingsCache.containsKey(key)) settingsCache.put(key, value);
        }
    }

    /** Chooses the index-th listed device as the camera (video_device). */
    public void setVideoDeviceIndex(int index) {
        String[] names = listDevices(1, false).split("\r\n");
        if (index >= 0 && index < names.length && names[index].trim().length() > 0) {
            videoDevice = names[index].trim();
            log(5, "EVENT,video device set to " + videoDevice);
        }
    }

    public void setVideoPayload(int payload, int codec) {
        log(6, "EVENT,video codec " + codec + " payload " + payload);
    }

    /** "voicerecupload": an ftp: or http(s): target for the recorded files. */
    public void setVoiceRecUpload(String target) {
        if (target == null) return;
        target = target.trim();
        if (target.toLowerCase(Locale.ENGLISH).startsWith("ftp")) voiceRecFtpAddr = target;
        else if (target.toLowerCase(Locale.ENGLISH).startsWith("http")) voiceRecHttpAddr = target;
    }

    public void showFrame(LogFrame frame, Object parent) {
        PhoneEngine.logWindowState = 1;
        frame.setVisible(true);
        if (mainWindow != null) mainWindow.logFrame = frame;
    }

    public void showLicenseInput(String text) {
        log(3, "WARNING,licence key input not available");
    }

    public void showLicenseMessage(String text) {
        log(2, "WARNING," + text);
        if (mainWindow != null) mainWindow.showMessage(false, text);
    }

    public void showWarning(String text) {
        log(2, text);
    }

    public static void skipSystemSettings() {
        changeSystemSettings = 0;
    }

    public static void sleep(long millis) {
        try {
            if (millis > 0) Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Sleeps count tenths of a second, at least 10 ms, so a failing loop never spins. */
    public static void sleepBackoff(long count) {
        try {
            Thread.sleep(Math.max(10L, count * 100L));
        } catch (InterruptedException e) {
        }
    }

    /** Sleeps count tenths of a second. */
    public static void sleepFor(long count) {
        try {
            if (count > 0) Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
        }
    }

    public static void sleepMillis(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sleeps; false when the sleep was interrupted. */
    public static boolean sleepMs(long millis) {
        try {
            Thread.sleep(Math.max(0L, millis));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static void sleepQuiet(long millis) {
        sleepMs(millis);
    }

    public static void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable t) {
        }
    }

    /** 0: the system's socket buffer sizes are kept. */
    public int socketBufferSize(boolean send, int kind, int route) {
        return 0;
    }

    /** A command line split on blanks; double quotes group words and are removed. */
    public static String[] splitCommand(String command) {
        List<String> parts = new ArrayList<String>();
        if (command == null) return new String[0];
        StringBuilder sb = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (any) parts.add(sb.toString());
                sb.setLength(0);
                any = false;
            } else {
                sb.append(c);
                any = true;
            }
        }
        if (any) parts.add(sb.toString());
        return parts.toArray(new String[0]);
    }

    /** The first SRV target of name (e.g. _sip._udp.example.org) as host:port, "" when none. */
    public String srvLookup(String name, boolean forced, int flags) {
        if (name == null || name.length() <= 0) return "";
        String key = "srv:" + name.toLowerCase(Locale.ENGLISH);
        String cached = dnsTable().get(key);
        if (cached != null && !forced) return cached;
        String result = "";
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            String server = getSetting("dnsserver", "", true).trim();
            env.put("java.naming.provider.url", server.length() > 0 ? "dns://" + server : "dns:");
            env.put("com.sun.jndi.dns.timeout.initial", "1500");
            env.put("com.sun.jndi.dns.timeout.retries", "2");
            javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
            javax.naming.directory.Attribute a = ctx.getAttributes(name, new String[] {"SRV"}).get("SRV");
            int best = Integer.MAX_VALUE;
            if (a != null) {
                for (int i = 0; i < a.size(); i++) {
                    String[] p = a.get(i).toString().trim().split("\\s+");
                    if (p.length < 4) continue;
                    int prio = Integer.parseInt(p[0]);
                    if (prio < best) {
                        best = prio;
                        String target = p[3].endsWith(".") ? p[3].substring(0, p[3].length() - 1) : p[3];
                        result = target + ":" + p[2];
                    }
                }
            }
            ctx.close();
        } catch (Throwable e) {
            if (logLevel >= 5) log(5, "EVENT,dns srv " + name + ": " + e.getMessage());
        }
        dnsTable().put(key, result);
        return result;
    }

    public static String stackTraceText(Throwable e) {
        if (e == null) return "";
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** SIPREC is on (the licensed branch of the settings, with siprec_srs above 1): SiprecSession takes recording sessions, and with siprec_src above 1 opens them. */
    public void startSiprec() {
        log(3, "EVENT,siprec started: recorder level " + siprecSrs + ", client level " + siprecSrc + (siprecSrsUri.length() > 0 ? " to " + siprecSrsUri : ""));
    }

    public void startTask(String name) {
        log(6, "EVENT,task start " + name);
    }

    public void stopCheck() {
        log(5, "EVENT,stop check");
    }

    /** Stops ffmpeg/ffplay: asks it to end, then kills it after 2 s. */
    public void stopProcess(Process process, String stopArgs, String path) {
        if (process == null) return;
        log(5, "EVENT,stop process " + path + " " + stopArgs);
        try {
            process.destroy();
            if (!process.waitFor(2000, java.util.concurrent.TimeUnit.MILLISECONDS)) process.destroyForcibly();
        } catch (Throwable e) {
            process.destroyForcibly();
        }
    }

    public void stopProcess(Process process, boolean force) {
        if (process == null) return;
        if (force) process.destroyForcibly();
        else process.destroy();
    }

    public void stopTask(String name) {
        log(6, "EVENT,task stop " + name);
    }

    public static String str(int value) {
        return Integer.toString(value);
    }

    public static String str(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Streams media into a call (mediaType 1: 16-bit PCM at sampleRate Hz): direction 2 (out) sends it to
     * the peer mixed into the microphone audio, direction 1 (in) plays it to the local user. The three
     * bytes "EOF" end a stream and carry no audio. where only names the caller in the log.
     */
    public void streamData(int mediaType, Endpoint ep, int direction, byte[] data, int len, Object label, int sampleRate, int where) {
        if (data == null || len <= 0 || mediaType != 1) return;
        if (len == 3 && data[0] == 'E' && data[1] == 'O' && data[2] == 'F') {
            if (logLevel >= 9) log(9, "EVENT,stream data end " + formatInt(where));
            return;
        }
        if (ep == null) ep = mediaEndpoint(-1);
        byte[] pcm = resample8k(data, Math.min(len, data.length), sampleRate > 0 ? sampleRate : 8000);
        if (direction == 1) {
            playLocalPcm(ep, pcm, pcm.length, audioDeviceOut);
            return;
        }
        if (ep == null || ep.mediaRecorder == null) {
            if (logLevel >= 5) log(5, "WARNING,stream data without call audio " + formatInt(where));
            return;
        }
        ep.mediaRecorder.remoteFifo.add(pcm, pcm.length);
    }

    public static byte[] stringToBytes(String s, String charset) {
        return encodeString(s, charset);
    }

    public static byte[] stringToBytes(String s) {
        return toBytes(s);
    }

    public static byte[] stringToRawBytes(String text) {
        return stringToBytes(text, "ISO-8859-1");
    }

    public static String stripPath(String path) {
        return baseName(path);
    }

    public String stripPort(String addr, int flags) {
        if (!containsPort(addr, 1, flags)) return addr == null ? "" : addr;
        String s = addr.substring(0, addr.lastIndexOf(':'));
        return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
    }

    public static byte[] strToBytes(String text) {
        return stringToBytes(text, "UTF-8");
    }

    public static int strToInt(String text, int def) {
        return parseInt(text, def);
    }

    public String substringAfter(String s, String sep, boolean last) {
        if (s == null) return "";
        int pos = last ? s.lastIndexOf(sep) : s.indexOf(sep);
        return pos < 0 ? "" : s.substring(pos + sep.length());
    }

    public String substringAfter(String s, String sep) {
        return substringAfter(s, sep, false);
    }

    public String substringBefore(String s, String sep, boolean last) {
        if (s == null) return "";
        int pos = last ? s.lastIndexOf(sep) : s.indexOf(sep);
        return pos < 0 ? s : s.substring(0, pos);
    }

    public String substringBefore(String s, String sep) {
        return substringBefore(s, sep, false);
    }

    public String substringBetween(String text, String start, String end, boolean matchCase) {
        return textBetween(text, start, end, matchCase);
    }

    public String substringBetween(String text, String start, String end) {
        return textBetween(text, start, end, true);
    }

    public void switchLine(int line, int reason, boolean show) {
        if (mainWindow != null) mainWindow.API_SetLine(line);
    }

    /** Text after the first marker; "" when it is missing. */
    public String textAfter(String s, String marker, boolean ignoreCase) {
        if (s == null) return "";
        int i = indexOfText(s, marker, 0, !ignoreCase);
        return i < 0 ? "" : s.substring(i + marker.length());
    }

    /** Text before the first marker; all of s when it is missing. */
    public String textBefore(String s, String marker, boolean ignoreCase) {
        if (s == null) return "";
        int i = indexOfText(s, marker, 0, !ignoreCase);
        return i < 0 ? s : s.substring(0, i);
    }

    public void threadStarted(String name) {
        registerThread(name);
    }

    public static long tickCount() {
        return nowMillis();
    }

    public static String timeOnly() {
        return timeStamp();
    }

    /** Time of the TIME token: HHmmss. */
    public static String timeStamp() {
        return stamp("HHmmss");
    }

    public static String timestampString() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public int tlsCertSource(int offset) {
        return tlsCertLevel + offset;
    }

    /** The name a TLS client sends (SNI): the domain, unless it is an IP address. */
    public String tlsServerName(String domain, String fallback) {
        String d = hostWithoutPort(normalizeAddress(domain), 0);
        if (isDomainName(d)) return d;
        return fallback == null ? "" : hostWithoutPort(normalizeAddress(fallback), 0);
    }

    public static boolean toBool(String text, boolean def) {
        return parseBool(text, def);
    }

    public static boolean toBoolean(String s, boolean def) {
        return parseBool(s, def);
    }

    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s, String charset) {
        return encodeString(s, charset);
    }

    public static String toConfigFileNameEx(String name) {
        int pos = name.lastIndexOf('.');
        return (pos > 0 ? name.substring(0, pos) : name) + "_ex" + (pos > 0 ? name.substring(pos) : "");
    }

    public String toDirPath(String dir) {
        return normalizeDir(dir);
    }

    public static boolean toFlag(String text) {
        return parseBool(text, false);
    }

    public static float toFloat(String text, float def) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    /** A setting key suffix made of the lower-case letters and digits of the text. */
    public static String toKeySuffix(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ENGLISH).toCharArray())
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        return sb.toString();
    }

    public static long toLong(String text, int def) {
        try {
            return Long.parseLong(text.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    public static String toStr(int value) {
        return Integer.toString(value);
    }

    public static String toText(long value) {
        return Long.toString(value);
    }

    public static String toText(boolean value) {
        return value ? "true" : "false";
    }

    public URL toUrl(String url, int flags) {
        return createUrl(url, flags);
    }

    /** Percent of a slider (0..100) to the engine's volume scale, where 50 leaves the samples as they are. */
    public static int toVolume(int percent) {
        return percent < 0 ? 0 : percent > 100 ? 100 : percent;
    }

    public static int toVolumeOut(int percent) {
        return toVolume(percent);
    }

    public void traceEnd(String where) {
        lastStage = where;
    }

    public void traceException(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void traceModule(String where) {
        markActivity(where);
    }

    public void traceStart(String where) {
        lastStage = where;
    }

    public void traceStep(String stage) {
        lastStage = stage;
    }

    public void traceThread(String name) {
    }

    public void traceThreadHttps(String name) {
    }

    public String transformPassword(String password) {
        return password;
    }

    /** No translations: the text as given. */
    public String translate(String text, boolean always) {
        return text;
    }

    public int transportFor(int mode, int def) {
        return mode;
    }

    public static String transportName(int transport) {
        String[] names = {"UDP", "TCP", "TLS", "WS", "WSS", "HTTP", "HTTPS", "PROXY"};
        return transport >= 0 && transport < names.length ? names[transport] : "AUTO";
    }

    /**
     * The list without its first entry: the text after the first separator ("" when there is none).
     * A list written ",a,b," has an empty first entry (task 5 walks it with firstToken, which gives
     * that empty entry first), so it gives "a,b,".
     */
    public String trimList(String list, String separator, boolean matchCase) {
        if (list == null || separator == null || separator.length() <= 0) return "";
        int stop = indexOfText(list, separator, 0, matchCase);
        return stop < 0 ? "" : list.substring(stop + separator.length());
    }

    /** Text up to the first occurrence of mark; matchCase false finds mark ignoring letter case. */
    public String truncateAt(String text, String mark, boolean matchCase) {
        if (text == null) return "";
        int i = indexOfText(text, mark, 0, matchCase);
        return i < 0 ? text : text.substring(0, i);
    }

    public static boolean tunnelingAllowed() {
        return false;
    }

    public static String unescapeSeparators(String text) {
        if (text == null) return "";
        return text.replace("%2C", ",").replace("%2c", ",").replace("%3B", ";").replace("%3b", ";");
    }

    public void updateActivity() {
        lastActivity = nowMillis();
    }

    /** Learns this machine's address from a connected socket. */
    public void updateLocalAddress(Socket socket, boolean force) {
        if (socket == null || socket.getLocalAddress() == null || socket.getLocalAddress().isAnyLocalAddress()) return;
        if (force || localIp == null || localIp.length() <= 2) localIp = socket.getLocalAddress().getHostAddress();
    }

    public void updateState() {
        if (activeCalls <= 0) busySince = 0L;
        else if (busySince == 0L) busySince = nowMillis();
    }

    public static void updateUserAgent() {
    }

    public long uptime() {
        return nowMillis() - createdAt;
    }

    /** Checks the tone settings: refusals 486, 600 and 603 sound busy unless playtone_busy_codes_onreject names others; playring 0 turns the ring tone off. */
    public void validatePlayToneSettings() {
        if (busyCodesOnReject.length() <= 0) busyCodesOnReject = ",486,600,603,";
        ringEnabled = playRing <= 0;
    }

    /** True when an event's tone setting (playtone_hangup, _busy, ...) is on, or is left at 0 and playtone turns all of them on. */
    public boolean toneOn(int setting) {
        return setting > 0 || (setting == 0 && playTone > 0);
    }

    /** Task 57 with the event's tone on line when its setting is on (see toneOn); true when started. */
    public boolean playEventTone(int setting, int tone, int line) {
        if (!toneOn(setting)) return false;
        new MAsyncTask(this, MAsyncTask.MATASK_PLAYTONE, tone, line);
        return true;
    }

    public static String valueToString(int value) {
        return Integer.toString(value);
    }

    public static boolean videoAvailable() {
        return videoOn;
    }

    public static String volumeDescription(int volume) {
        return describeVolume(volume);
    }

    public static String volumePercent(int percent) {
        return formatInt(toVolume(percent));
    }

    public static long volumeSnapshot() {
        return nowMillis();
    }

    public void waitForEvent(int ms) {
        sleepQuietly(ms);
    }

    /** Waits (at most maxWait ms) until the file exists and its size stays the same for 200 ms. */
    public void waitForFile(String path, long maxWait) {
        long start = nowMillis();
        long last = -2;
        try {
            while (nowMillis() - start < maxWait && !shuttingDown) {
                long size = fileSize(path);
                if (size >= 0 && size == last) return;
                last = size;
                Thread.sleep(200L);
            }
        } catch (Throwable t) {
        }
    }

    public static String withExtension(String path, String ext) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) return path + "." + ext;
        return path.substring(0, dot + 1) + ext;
    }

    public void write(int level, String text, Throwable e) {
        logError(level, text, e);
    }

    public void write(int level, String text) {
        log(level, text);
    }

    /** The tunnel key header is not written (transports 6 and 7 only). */
    public int writeKeyHeader(byte[] data, byte key, boolean trailer) {
        return 0;
    }

    public void writeLog(int level, String text, boolean direct) {
        log(level, text);
    }

    public void writeRecord(String line, int level, int where) {
        logRecord(line, level, where);
    }

    public void writeSdpFile(String text, String path, boolean inUserDir) {
        try {
            File f = new File(inUserDir ? userDirectory + path : path);
            java.nio.file.Files.write(f.toPath(), (text == null ? "" : text).getBytes("UTF-8"));
        } catch (Throwable e) {
            logError(3, "writeSdpFile " + path, e);
        }
    }

    public int parsePort(String address, int def, int flags) {
        String a = normalizeAddress(address);
        int at = a.lastIndexOf('@');
        if (at >= 0) a = a.substring(at + 1);
        int c = a.lastIndexOf(':');
        if (c <= 0 || a.lastIndexOf(']') > c) return def;
        try {
            int p = Integer.parseInt(a.substring(c + 1).trim());
            return p > 0 && p < 65536 ? p : def;
        } catch (Throwable e) {
            return def;
        }
    }

    public static byte[] encodeString(String s, String charset) {
        if (s == null) return new byte[0];
        try {
            return s.getBytes(charset);
        } catch (Throwable t) {
            return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The payload type of a codec given as an rtpmap value ("96 H264/90000"), else the configured one for its name. */
    public int resolvePayloadType(String codec) {
        String c = codec == null ? "" : codec.trim();
        if (c.length() > 0 && Character.isDigit(c.charAt(0))) return parseInt(firstToken(c, " ", true), -1);
        switch (resolveCodecId(c)) {
            case -1020: return h264Payload > 0 ? h264Payload : 96;
            case -1025: return vp8Payload > 0 ? vp8Payload : 97;
            case -1028: return vp9Payload > 0 ? vp9Payload : 98;
            case -1029: return h265Payload > 0 ? h265Payload : 99;
            case -1022: return h263Payload > 0 ? h263Payload : 34;
            case -1021: return mpeg4Payload > 0 ? mpeg4Payload : 100;
            default: return -1;
        }
    }

    /** The video codec id (-1020 H264 ... -1029 H265) of an rtpmap value or codec name, -1 unknown. */
    public int resolveCodecId(String codec) {
        String c = codec == null ? "" : codec.trim().toUpperCase(Locale.ENGLISH);
        if (c.length() > 0 && Character.isDigit(c.charAt(0))) c = c.indexOf(' ') > 0 ? c.substring(c.indexOf(' ') + 1) : "";
        if (c.indexOf('/') >= 0) c = c.substring(0, c.indexOf('/'));
        if (c.equals("H264")) return -1020;
        if (c.equals("MP4V-ES")) return -1021;
        if (c.startsWith("H263")) return -1022;
        if (c.equals("H261")) return -1023;
        if (c.equals("THEORA")) return -1024;
        if (c.equals("VP8")) return -1025;
        if (c.equals("MPV")) return -1027;
        if (c.equals("VP9")) return -1028;
        if (c.equals("H265") || c.equals("HEVC")) return -1029;
        return -1;
    }

    /** The volumes are kept on the 0..100 scale already. */
    public static String toPercent(int volume) {
        return formatInt(toVolume(volume));
    }

    /** Values set through the API (API_SetParameter); they win over the command line. */
    public Hashtable<String, String> apiValues = new Hashtable<String, String>();

    /** The Logger thread that writes the queued log lines. */
    public Logger logThread;

    /** The log file the writer is open on. */
    public String logFileName = "";

    /** When the engine was created. */
    public long createdAt = 0;

    // ---- the settings store: stored values (settingsMap) are kept in wpsettings.cfg in the user directory;
    // a value is looked up in the API values, then the command line (settingsCache), then the stored
    // settings, then the config files (valueCache).

    public String settingsFile() {
        return userDirectory + "wpsettings.cfg";
    }

    /** Reads the stored settings back from the user directory. */
    public void loadStoredSettings() {
        settingsMap.clear();
        try {
            if (!fileExists(settingsFile())) return;
            Properties props = new Properties();
            InputStream in = new FileInputStream(settingsFile());
            try {
                props.load(in);
            } finally {
                in.close();
            }
            for (String key : props.stringPropertyNames()) settingsMap.put(key, props.getProperty(key));
            log(5, "EVENT,stored settings loaded from " + settingsFile() + " (" + settingsMap.size() + ")");
        } catch (Throwable e) {
            logError(3, "load settings", e);
        }
    }

    /** Writes one line to the log file, opening it (again) when the log folder has changed. */
    synchronized void writeLogLine(String line) {
        if (logToFile <= 0) return;
        try {
            String name = (logPath.length() > 0 ? normalizePath(logPath) : userDirectory) + "wplog.txt";
            if (logWriter == null || !name.equals(logFileName)) {
                if (logWriter != null) logWriter.close();
                createDirectory(new File(name).getParent());
                logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(name, true), "UTF-8"));
                logFileName = name;
            }
            logWriter.write(line);
            logWriter.write("\r\n");
            flushing = false;
        } catch (Throwable t) {
            logWriter = null;
        }
    }

    /** Ends the Logger thread after it has written what is queued, and closes the log file. */
    public void closeLog() {
        try {
            if (logThread != null) {
                logThread.Terminate();
                logThread.join(3000);
            }
            synchronized (this) {
                if (logWriter != null) logWriter.close();
                logWriter = null;
            }
        } catch (Throwable t) {
        }
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    // ---- services: uploads, downloads, NAT and internet checks, native loader, tunnel ----

    public TunnelSender tunnelSender;

    public Inetcheck inetcheck;

    /** Public addresses learned by the NAT check or UPnP, as "ip" or "ip:port". */
    public final List<String> publicAddresses = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** The step a service thread reached last, for the logs. */
    public volatile String lastStage = "";

    /** Address (host:port) the internet check probes; empty: the SIP server. */
    public String internetCheckAddress = "";

    private final Map<String, Integer> statInts = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    private static String stamp(String format) {
        return new java.text.SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    // ---- recorded files upload (voicerecftp_addr, voicerechttp_addr, uploadretry, keeprecfiles) ----

    /** Copies the upload settings into the fields FTPUpload, HTTPFileUpload and FTPDownload read. */
    private void applyUploadSettings() {
        if (voiceRecFtpAddr.length() > 0) defaultTarget = voiceRecFtpAddr;
        if (voiceRecHttpAddr.length() > 0) defaultUrl = voiceRecHttpAddr;
        dbLevel = uploadRetry;
        queueLevel = uploadRetry;
        keepConfig = keepRecFiles;
    }

    /**
     * Uploads a finished recording to the configured FTP and HTTP targets. keeprecfiles 0 removes
     * the local file after a successful upload (mode 2), other values keep it (mode 3).
     */
    public boolean uploadRecording(String path, String callId, String user, String caller, String called) {
        try {
            applyUploadSettings();
            int mode = keepRecFiles > 0 ? 3 : 2;
            boolean ftp = defaultTarget.length() > 0, http = defaultUrl.length() > 0;
            if (!ftp && !http) {
                log(5, "EVENT, no upload target for " + path);
                return false;
            }
            // with both targets, only the second may remove the file
            if (ftp) new FTPUpload(path, "", this, http ? 3 : mode, callId, user, caller, called).start();
            if (http) new HTTPFileUpload(path, "", this, mode, callId, user, caller, called).start();
            return true;
        } catch (Throwable t) {
            logError(2, "uploadRecording", t);
            return false;
        }
    }

    /** Starts the upload again of every file left in the pending lists after a failure. */
    public int retryUploads() {
        int n = 0;
        try {
            applyUploadSettings();
            String[] ftp = pendingUploads.split(",");
            pendingUploads = "";
            for (int i = 0; i + 1 < ftp.length; i += 2) {
                if (!new File(ftp[i + 1]).isFile()) continue;
                new FTPUpload(ftp[i + 1], ftp[i], this, keepRecFiles > 0 ? 3 : 2).start();
                n++;
            }
            String[] http;
            synchronized (this) { http = pendingQueue.split(","); pendingQueue = ""; }
            for (int i = 0; i + 1 < http.length; i += 2) {
                if (!new File(http[i + 1]).isFile()) continue;
                new HTTPFileUpload(http[i + 1], http[i], this, keepRecFiles > 0 ? 3 : 2, false).start();
                n++;
            }
            log(5, "EVENT, upload retry started for " + n + " files");
        } catch (Throwable t) {
            logError(2, "retryUploads", t);
        }
        return n;
    }

    private static InetAddress literal(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Starts the NAT check (Natcheck) unless one runs. The servers come from the setting
     * "natserver" and from "stunserver" and "stunserver2" (host or host:port, read with the
     * settings), the mode from "natdetectmode".
     */
    public boolean startNatcheck() {
        try {
            if (natcheckThread != null && natcheckThread.isAlive()) return false;
            natServer = getSetting("natserver", natServer, true).trim();
            natDetectMode = getIntSetting("natdetectmode", natDetectMode);
            // Natcheck logs above level 1 only up to displayLogLevel, which nothing else sets
            if (displayLogLevel < logLevel) displayLogLevel = logLevel;
            if (stunPort1 <= 0) stunPort1 = 3478;
            if (stunPort2 <= 0) stunPort2 = 3478;
            Natcheck nc = new Natcheck(this);
            natcheckThread = nc;
            nc.start();
            return true;
        } catch (Throwable t) {
            logError(2, "startNatcheck", t);
            return false;
        }
    }

    /** The probed address: "internetcheckaddress", else the SIP server (port 5060 when none). */
    private String internetCheckTarget() {
        String a = getSetting("internetcheckaddress", internetCheckAddress, true).trim();
        if (a.length() <= 0) a = serverAddress.length() > 0 ? serverAddress : serverDomain;
        if (a.toLowerCase(Locale.ENGLISH).startsWith("sip:")) a = a.substring(4);
        return a;
    }

    /** Starts the internet-reachability loop (Inetcheck) once. */
    public boolean startInetcheck() {
        if (inetcheck != null && inetcheck.isAlive()) return false;
        checkPending = true;
        inetcheck = new Inetcheck(this, true);
        inetcheck.setName("Inetcheck");
        inetcheck.setDaemon(true);
        inetcheck.start();
        return true;
    }

    // ---- tunnel (tunnelserveraddress) ----

    private long busySince = 0L;

    /**
     * Connects the tunnel when "usetunneling" is on and "tunnelserveraddress" (host:port) is set, and starts its sender. SIP
     * and RTP sends then go through engine.tunnel (TTunnel.send) when it is connected.
     */
    public boolean startTunnel() {
        try {
            if (useTunneling <= 0 || tunnelServerAddress.length() <= 0) return false;
            if (tunnel != null && tunnel.isConnected()) return true;
            if (random == null) random = new Random();
            TTunnel t = new TTunnel(this);
            if (!t.connect(tunnelServerAddress)) {
                log(2, "ERROR,tunnel cannot connect to " + tunnelServerAddress);
                return false;
            }
            tunnel = t;
            tunnelSender = new TunnelSender(this);
            tunnelSender.setDaemon(true);
            tunnelSender.start();
            log(3, "EVENT,tunnel connected to " + tunnelServerAddress);
            return true;
        } catch (Throwable t) {
            logError(2, "startTunnel", t);
            return false;
        }
    }

    public void stopTunnel() {
        try {
            if (tunnelSender != null) tunnelSender.Terminate();
            if (tunnel != null) tunnel.close();
        } catch (Throwable t) {
        }
        tunnelSender = null;
        tunnel = null;
    }

    /** The poll queue of the text API: events in the form WPNOTIFICATION,event,NEOL, drained by takeEvents. */
    private final StringBuilder eventQueue = new StringBuilder();

    /** How far the TLS certificate search falls back (2: the download is tried first); see requestFallback. */
    public int tlsCertLevel = 0;

    /** 1 once the text API's TLS listener is being set up. */
    public int tlsApiState = 0;

    /**
     * Starts the text API from the listen-port settings, once, after the settings are loaded. Nothing
     * is started when no channel is configured.
     */
    public void startApiServer() {
        try {
            if (apiServer != null || mainWindow == null) return;
            if (listenPort <= 1 && tlsListenPort <= 1 && udpListenPort <= 1 && apiDestination.length() <= 2 && PE_WP_FORCETLS <= 0) return;
            wpapiMode = 1;
            apiServer = new ApiListener(this);
            apiServer.startTasks();
        } catch (Throwable t) {
            logError(3, "start wpapi", t);
        }
    }

    /** Gives back and clears the queued events, waiting up to waitMillis for the first one. */
    public String takeEvents(long waitMillis) {
        synchronized (eventQueue) {
            long until = nowMillis() + waitMillis;
            try {
                while (eventQueue.length() <= 0 && nowMillis() < until) eventQueue.wait(Math.max(1L, until - nowMillis()));
            } catch (InterruptedException e) {
            }
            String events = eventQueue.toString();
            eventQueue.setLength(0);
            return events;
        }
    }

    /** The external API hooks of the externapi settings, by their index. */
    public Hashtable<Integer, ExternApi> externApis = new Hashtable<Integer, ExternApi>();

    /** HTTP proxy for TLS signalling (transport 7), host:port: setting "httpproxy". */
    public String httpProxyAddress = "";

    private String httpProxy(String def) {
        String p = getSetting("httpproxy", httpProxyAddress, true).trim();
        if (p.length() <= 0 && def != null) p = def.trim();
        if (p.length() <= 0 && System.getProperty("https.proxyHost", "").length() > 0)
            p = System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort", "8080");
        if (p.toLowerCase(Locale.ENGLISH).startsWith("http://")) p = p.substring(7);
        return p;
    }

    /** Whether this run offers video (set from the video settings). */
    public static boolean videoOn = false;

    /** Volume of the ring device (0..100, 50 = unchanged), as API_SetVolume(2,..) sets it. */
    public int ringVolume = 50;

    /** The clip of the ring tone or ringback while it plays (task 18), and of API_PlaySound. */
    public AudioClipPlayer ringClip;

    public AudioClipPlayer soundClip;

    /** Receives the Media notifications (raw call audio) when set. */
    public SIPMediaListener mediaListener;

    /** Receives every event as its typed SIPNotification when set (quariviaMain.main hands it in). */
    public SIPNotificationListener notificationListener;

    /** Media notifications waiting for API_GetMedia. */
    public final java.util.concurrent.LinkedBlockingDeque<SIPNotification.Media> mediaQueue = new java.util.concurrent.LinkedBlockingDeque<SIPNotification.Media>(500);

    /** Media notifications are collected until this time (API_GetMedia sets it). */
    public volatile long mediaWantedUntil = 0;

    /** Endpoints whose audio is running (startMedia adds, stopMedia removes). */
    public final java.util.List<Endpoint> mediaEndpoints = new java.util.concurrent.CopyOnWriteArrayList<Endpoint>();

    /** The files written by voice recording in this run (API_RecFiles_Del removes them). */
    public final java.util.List<String> recordedFiles = new java.util.concurrent.CopyOnWriteArrayList<String>();

    // ---- tones -----------------------------------------------------------------------------------

    /** 8 kHz 16-bit PCM of one or two sine frequencies, ms long, on/off cadenced (offMs 0: continuous). */
    public static byte[] makeTone(double f1, double f2, int ms, int onMs, int offMs, int amplitude) {
        int n = 8 * ms;
        byte[] b = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            int t = i / 8;
            if (offMs > 0 && t % (onMs + offMs) >= onMs) continue;
            double v = Math.sin(2 * Math.PI * f1 * i / 8000.0) + (f2 > 0 ? Math.sin(2 * Math.PI * f2 * i / 8000.0) : 0);
            ByteUtil.writeSample((short) (v * (f2 > 0 ? amplitude / 2 : amplitude)), b, 2 * i);
        }
        return b;
    }

    /** Plays PCM to the local user: mixed into the call's playback when its audio runs, else on the playback device. */
    public void playLocalPcm(Endpoint ep, byte[] pcm, int len, String device) {
        if (ep != null && ep.mediaPlayer != null && ep.mediaPlayer.running) {
            ep.mediaPlayer.localFifo.add(pcm, len);
            return;
        }
        final byte[] data = Arrays.copyOf(pcm, len);
        final Endpoint line = ep;
        Thread t = new Thread("LocalSound") {
            public void run() {
                javax.sound.sampled.SourceDataLine l = AudioPlayer.openPlayback(PhoneEngine.this, device, 8000, 3200);
                try {
                    if (l != null) {
                        l.write(data, 0, data.length);
                        l.drain();
                        l.close();
                    }
                } catch (Throwable e) {
                    logError(4, "local sound", e);
                }
                sendEvent("PLAYREADY," + formatInt(line != null ? line.lineId : -1) + "," + (line != null ? line.callId : "") + ",true", 0, 802);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Writes the built-in ring tone (incoming) or ringback (outgoing) as a WAV file in the temp folder, scaled by ringVolume. */
    public String makeRingFile(boolean outgoing) {
        try {
            byte[] pcm = outgoing ? makeTone(425, 0, 5000, 1000, 4000, 6000) : makeTone(440, 480, 6000, 2000, 4000, 8000);
            AudioPlayer.applyGain(pcm, 0, pcm.length, ringVolume);
            int[] frames = new int[pcm.length / 2];
            for (int i = 0; i < frames.length; i++) frames[i] = ByteUtil.readSample(pcm, 2 * i);
            File f = File.createTempFile(outgoing ? "quarivia-ringback" : "quarivia-ring", ".wav");
            f.deleteOnExit();
            WavFile w = WavFile.newWavFile(this, f, 1, frames.length, 16, 8000, false);
            try {
                w.writeFrames(frames, frames.length);
            } finally {
                w.close();
            }
            return f.getAbsolutePath();
        } catch (Throwable e) {
            logError(3, "ring tone", e);
            return "";
        }
    }

    /** Task 18: starts (loops) or stops the ring tone, or the ringback of an outgoing call, on the ring device. */
    public void setRinging(boolean on, int line, boolean outgoing) {
        AudioClipPlayer old = ringClip;
        ringClip = null;
        if (old != null) new MAsyncTask(this, MAsyncTask.MATASK_STOPAUDIOCLIP, old);
        if (!on) {
            log(5, "EVENT,ring stopped");
            return;
        }
        // the call of that line stopped ringing before this start ran (the tasks run in parallel)
        if (line > 0 && ringing != line) return;
        String file = outgoing ? "" : getRingFile();
        if (file.length() <= 0) file = makeRingFile(outgoing);
        AudioClipPlayer clip = new AudioClipPlayer(this, 18);
        clip.deviceName = outgoing ? audioDeviceOut : (audioDeviceRing.length() > 0 ? audioDeviceRing : audioDeviceOut);
        clip.gain = ringVolume;
        boolean loaded = file.startsWith("http:") || file.startsWith("https:") || file.startsWith("file:") ? loadClipUrl(clip, file) : clip.loadFile(file);
        clip.loopCount = -1;
        if (loaded && clip.playLoop()) {
            ringClip = clip;
            log(2, "EVENT,ring " + (outgoing ? "back " : "") + "started on line " + formatInt(line) + ": " + file);
        }
    }

    private boolean loadClipUrl(AudioClipPlayer clip, String url) {
        try {
            return clip.loadUrl(new URL(url));
        } catch (Throwable e) {
            logError(3, "sound url " + url, e);
            return false;
        }
    }

    /**
     * Plays a WAV file or URL: locally on the device (the ring device when isRing) with the clip
     * player, or into the call toward the peer. looping > 0 repeats until stopped. start 0 stops.
     */
    public boolean playSound(int start, String file, int looping, boolean async, boolean local, boolean toPeer, int line, String device, boolean isRing) {
        if (start <= 0) {
            AudioClipPlayer old = soundClip;
            soundClip = null;
            if (old != null) new MAsyncTask(this, MAsyncTask.MATASK_STOPAUDIOCLIP, old);
            Endpoint ep = mediaEndpoint(line);
            if (ep != null && ep.mediaRecorder != null) ep.mediaRecorder.remoteFifo.clear();
            return old != null || ep != null;
        }
        if (file == null || file.length() <= 0) return false;
        boolean ok = false;
        if (toPeer) {
            Endpoint ep = mediaEndpoint(line);
            byte[] pcm = readPcm8k(file);
            if (ep != null && ep.mediaRecorder != null && pcm != null) {
                ep.mediaRecorder.remoteFifo.add(pcm, pcm.length);
                ok = true;
            }
        }
        if (local || !toPeer) {
            AudioClipPlayer old = soundClip;
            if (old != null) new MAsyncTask(this, MAsyncTask.MATASK_STOPAUDIOCLIP, old);
            AudioClipPlayer clip = new AudioClipPlayer(this, 54);
            clip.deviceName = device != null && device.length() > 0 ? device : isRing && audioDeviceRing.length() > 0 ? audioDeviceRing : audioDeviceOut;
            clip.gain = isRing ? ringVolume : outputVolume;
            clip.loopCount = looping > 0 ? -1 : 0;
            boolean loaded = file.startsWith("http:") || file.startsWith("https:") || file.startsWith("file:") ? loadClipUrl(clip, file) : clip.loadFile(file);
            if (loaded && (looping > 0 ? clip.playLoop() : clip.play())) {
                soundClip = clip;
                ok = true;
            }
        }
        log(2, "EVENT,play sound " + file + (ok ? " started" : " failed"));
        return ok;
    }

    /** A WAV file (or URL) as 8 kHz mono 16-bit little-endian PCM, or null. */
    public byte[] readPcm8k(String file) {
        javax.sound.sampled.AudioInputStream in = null;
        try {
            in = file.startsWith("http:") || file.startsWith("https:") || file.startsWith("file:") ? javax.sound.sampled.AudioSystem.getAudioInputStream(new URL(file)) : javax.sound.sampled.AudioSystem.getAudioInputStream(resolveMediaFile(file));
            javax.sound.sampled.AudioFormat f = in.getFormat();
            javax.sound.sampled.AudioFormat pcm = new javax.sound.sampled.AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
            if (!f.matches(pcm)) in = javax.sound.sampled.AudioSystem.getAudioInputStream(pcm, in);
            byte[] b = in.readAllBytes();
            in.close();
            int ch = pcm.getChannels();
            if (ch > 1) {
                byte[] m = new byte[b.length / ch];
                for (int i = 0; i < m.length / 2; i++) ByteUtil.writeSample(ByteUtil.readSample(b, 2 * ch * i), m, 2 * i);
                b = m;
            }
            int rate = (int) f.getSampleRate();
            if (rate != 8000) b = resample8k(b, b.length, rate);
            return b;
        } catch (Throwable e) {
            logError(3, "read sound " + file, e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException closeError) {
            }
        }
    }

    private File resolveMediaFile(String file) {
        File f = new File(file);
        if (!f.isAbsolute() && !f.exists() && userDirectory.length() > 0) f = new File(userDirectory, file);
        return f;
    }

    /** Linear-interpolated resampling of 16-bit PCM to 8000 Hz. */
    public static byte[] resample8k(byte[] in, int len, int rate) {
        if (rate == 8000 || rate <= 0) return Arrays.copyOf(in, len);
        int n = len / 2;
        int m = (int) ((long) n * 8000 / rate);
        byte[] out = new byte[2 * m];
        for (int i = 0; i < m; i++) {
            double pos = (double) i * rate / 8000;
            int k = (int) pos;
            double fr = pos - k;
            int a = ByteUtil.readSample(in, 2 * Math.min(k, n - 1));
            int b = ByteUtil.readSample(in, 2 * Math.min(k + 1, n - 1));
            ByteUtil.writeSample((short) (a + (b - a) * fr), out, 2 * i);
        }
        return out;
    }

    // ---- lines, recording, VAD, raw media ---------------------------------------------------------

    /** The endpoint of that line whose audio runs (-1, -2 or 0: the first running one), else the line's endpoint from the SIP thread, or null. */
    public Endpoint mediaEndpoint(int line) {
        for (Endpoint ep : mediaEndpoints) if (line <= 0 || ep.lineId == line) return ep;
        try {
            if (mainThread != null) {
                Endpoint ep = line > 0 ? mainThread.GetLineEp(line, false) : mainThread.GetEpInCall(false);
                if (ep != null) return ep;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /** The recording licence gate (settings voicerecording): refuses unless licenseLevel >= 30 and recording is allowed. */
    public boolean canRecordVoice() {
        return licenseLevel >= 30 && recordingAllowed > 0;
    }

    /** The WAV path of a recording as the settings name it (voicerecfilenameprefix, voicerecfilename), or the given name. */
    public String recordFileName(Endpoint ep, String name) {
        String dir = (userDirectory.length() > 0 ? userDirectory : System.getProperty("java.io.tmpdir")) + File.separator + "recordings";
        if (name != null && name.length() > 0) {
            if (!name.toLowerCase().endsWith(".wav")) name = name + ".wav";
            return new File(name).isAbsolute() ? name : new File(dir, name).getPath();
        }
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String prefix = voiceRecFilenamePrefix.length() > 0 ? voiceRecFilenamePrefix : "rec_";
        String callId = ep.callId == null ? "" : ep.callId.replaceAll("[^A-Za-z0-9._-]", "_");
        String base;
        switch (voiceRecFilename) {
            case 1: base = callId; break;
            case 2: base = stamp + "_" + callId; break;
            default: base = stamp + "_" + formatInt(ep.lineId); break;
        }
        return new File(dir, prefix + base + ".wav").getPath();
    }

    /** Starts recording the call's audio (both directions) into a WAV; false when the licence gate refuses or there is no call. */
    public boolean startVoiceRecord(Endpoint ep, String name) {
        if (!canRecordVoice()) {
            log(2, "WARNING,voice record " + licenseUpgradeText);
            if (ep != null) sendEvent("VREC," + formatInt(ep.lineId) + ",0,1,,not allowed,USER," + ep.callId, 0, 803);
            return false;
        }
        if (ep == null) return false;
        if (ep.mediaRecorder == null) {
            ep.recordFile = name == null || name.length() <= 0 ? "-" : name;
            return true;
        }
        String path = recordFileName(ep, "-".equals(name) ? "" : name);
        ep.mediaRecorder.startRecording(path);
        ep.recordFile = "";
        sendEvent("VREC," + formatInt(ep.lineId) + ",1,1," + path + ",,USER," + ep.callId, 0, 804);
        return true;
    }

    /** Stops a recording and writes its file; false when none ran. */
    public boolean stopVoiceRecord(Endpoint ep) {
        if (ep == null) return false;
        boolean pending = ep.recordFile.length() > 0;
        ep.recordFile = "";
        String path = ep.mediaRecorder != null ? ep.mediaRecorder.stopRecording() : null;
        return path != null || pending;
    }

    /** The VAD state of a line in the form of the VAD notification ("line: 1 local_vad: true ..."). */
    public String vadText(Endpoint ep) {
        AudioRecorder rec = ep != null ? ep.mediaRecorder : null;
        AudioPlayer pl = ep != null ? ep.mediaPlayer : null;
        boolean lv = rec != null && rec.vad != null, rv = pl != null && pl.vad != null;
        long lavg = rxLevelCount > 0 ? rxLevelSum / rxLevelCount : 0;
        long ravg = pl != null && pl.stats.levelCount > 0 ? pl.stats.levelSum / pl.stats.levelCount : 0;
        return "line: " + formatInt(ep != null ? ep.lineId : -1)
                + " local_vad: " + lv + " local_avg: " + lavg + " local_max: " + rxLevelMax + " local_speaking: " + (lv && rec.vad.getStatus() > 0)
                + " remote_vad: " + rv + " remote_avg: " + ravg + " remote_max: " + (pl != null ? pl.stats.levelMax : 0) + " remote_speaking: " + (rv && pl.vad.getStatus() > 0);
    }

    /** Sends the VAD notification when the local or remote talk state of the call changes. */
    public void checkVad(Endpoint ep) {
        AudioRecorder rec = ep.mediaRecorder;
        AudioPlayer pl = ep.mediaPlayer;
        if (rec == null || pl == null || rec.vad == null || pl.vad == null) return;
        int state = (rec.vad.getStatus() > 0 ? 1 : 0) | (pl.vad.getStatus() > 0 ? 2 : 0);
        if (state == rec.vadState) return;
        rec.vadState = state;
        String text = vadText(ep);
        if (logLevel >= 5) log(5, "EVENT,vad " + text);
        sendEvent("VAD," + text, 0, 805);
    }

    /** Hands a frame of call audio to the SIPMediaListener and to API_GetMedia while one is interested. */
    public void offerMedia(Endpoint ep, int direction, byte[] pcm, int len, int rate, VadDetector vad, int seq) {
        if (mediaListener == null && nowMillis() > mediaWantedUntil) return;
        SIPNotification.Media m = new SIPNotification.Media(this);
        m.SetLine_Internal(ep.lineId);
        m.callid = ep.callId;
        m.direction = direction;
        m.type = SIPNotification.Media.TYPE_AUDIO;
        m.format = rate == 8000 ? SIPNotification.Media.AFORMAT_PCM_8K : rate == 16000 ? SIPNotification.Media.AFORMAT_PCM_16K : SIPNotification.Media.AFORMAT_PCM;
        m.samplerate = rate;
        m.vad = vad == null ? SIPNotification.Media.VAD_UNKNOWN : vad.getStatus() > 0 ? SIPNotification.Media.VAD_SPEAKING : SIPNotification.Media.VAD_SILENCE;
        m.stream_index = direction == SIPNotification.Media.DIRECTION_IN ? 0 : 1;
        m.stream_label = direction == SIPNotification.Media.DIRECTION_IN ? "in" : "out";
        m.sequencenumber = seq;
        m.len = len;
        m.data = Arrays.copyOf(pcm, len);
        SIPMediaListener listener = mediaListener;
        if (listener != null) {
            try {
                listener.onMedia(m);
            } catch (Throwable e) {
                logError(3, "media listener", e);
            }
        }
        if (nowMillis() <= mediaWantedUntil) {
            while (!mediaQueue.offerLast(m)) mediaQueue.pollFirst();
        }
    }

    /** The last STATUS event of each line (key: the line; "-1": the last of any line), for API_GetStatus; the last CDR event of each line (key "CDR,line"; "CDR": of any line), for API_GetLastCallDetails and API_GetDiscReasonText. */
    public final Hashtable<String, String> lineStatus = new Hashtable<String, String>();

    // ---- bytes and text: UTF-8, "raw" means one byte per char (ISO-8859-1) ----

    private static String decodeRange(byte[] data, int offset, int length, String charset) {
        if (data == null || offset < 0 || offset >= data.length || length <= 0) return "";
        length = Math.min(length, data.length - offset);
        try {
            return new String(data, offset, length, charset);
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- text search and replace. matchCase false searches ignoring case ----

    private static int indexOfText(String text, String part, int from, boolean matchCase) {
        if (matchCase) return text.indexOf(part, from);
        return text.toLowerCase(Locale.ENGLISH).indexOf(part.toLowerCase(Locale.ENGLISH), from);
    }

    /** The text between start and end: "" when start is missing, the rest of the text when end is. */
    private static String textBetween(String text, String start, String end, boolean matchCase) {
        if (text == null || start == null) return "";
        int pos = indexOfText(text, start, 0, matchCase);
        if (pos < 0) return "";
        pos += start.length();
        int stop = end == null || end.length() <= 0 ? -1 : indexOfText(text, end, pos, matchCase);
        return stop < 0 ? text.substring(pos) : text.substring(pos, stop);
    }

    // ---- random numbers and ids ----

    private static final Random sharedRandom = new Random();

    private static final java.util.concurrent.atomic.AtomicLong uniqueIds = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    // ---- DNS: SRV and A look-ups (setting dnsserver, host[:port], names the resolver; else the system's)

    private Hashtable<String, String> dnsTable() {
        if (dnsCache == null) dnsCache = new Hashtable<String, String>();
        return dnsCache;
    }

    /** The Java Sound devices (mixers) that can capture (dev 0) or play (1, 2), comma separated. */
    public String audioDeviceNames(int dev) {
        StringBuilder sb = new StringBuilder();
        try {
            javax.sound.sampled.Line.Info want = new javax.sound.sampled.Line.Info(dev == 0 ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class);
            for (javax.sound.sampled.Mixer.Info mi : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                if (!javax.sound.sampled.AudioSystem.getMixer(mi).isLineSupported(want)) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(mi.getName());
            }
        } catch (Throwable e) {
            logError(4, "audio device list", e);
        }
        return sb.toString();
    }

    /** The device name a choice stands for: "" for the default ("" or "Default"), the listed name for a name or list number; null when unknown. */
    public String chooseAudioDevice(int dev, String name) {
        if (name == null) return null;
        name = name.trim();
        if (name.length() <= 0 || name.equalsIgnoreCase("default")) return "";
        String list = audioDeviceNames(dev);
        String[] names = list.length() > 0 ? list.split(",") : new String[0];
        int index = parseInt(name, -1);
        if (index >= 0 && name.matches("[0-9]+")) return index < names.length ? names[index] : null;
        Mixer m = findMixer(name);
        if (m == null) return null;
        for (String n : names) if (n.equals(m.getMixerInfo().getName())) return n;
        return null;
    }

    /** The text with "EVENT," in front unless it already starts with a tag. */
    static String tagged(String text) {
        if (text == null) return "EVENT,";
        if (text.startsWith("EVENT,") || text.startsWith("WARNING,") || text.startsWith("ERROR,")) return text;
        return "EVENT," + text;
    }

    /** Results of isCodecLoadable, by "NAME/rate". */
    private final Hashtable<String, Boolean> codecLoadable = new Hashtable<String, Boolean>();

    /**
     * Whether the coder of an SDP codec (encoding name, clock rate) can be loaded here, so that
     * the offer and the answer leave out one that cannot. Names it does not own give true.
     */
    public boolean isCodecLoadable(String name, int clockRate) {
        String key = name.trim().toUpperCase() + "/" + clockRate;
        Boolean known = codecLoadable.get(key);
        if (known != null) return known;
        boolean ok = true;
        int mode = clockRate >= 32000 ? 2 : clockRate >= 16000 ? 1 : 0;
        try {
            if (key.startsWith("G729/")) {
                ok = new g9main(this).init(false);
            } else if (key.startsWith("ILBC/")) {
                ok = new codec.extra.ExtraCodec(this).init(false);
            } else if (key.startsWith("SPEEX/")) {
                ok = new codec.frame.FrameCodec().init(mode, 3) && new codec.frame.RateConverter().init(mode, clockRate);
            } else if (key.startsWith("OPUS/")) {
                ok = useOpusNew ? new selnerio.OpusNew().Init(this, false, -109) : !opusInitFailed && opusLibraryLoaded();
            } else if (key.startsWith("G7221/")) {
                G7221Codec probe = new G7221Codec(this);
                ok = probe.init(0, clockRate >= 32000 ? wb32kParam : wb16kParam, clockRate);
                probe.destroy();
            }
        } catch (Throwable e) {
            logError(4, "isCodecLoadable " + key, e);
            ok = false;
        }
        codecLoadable.put(key, ok);
        if (!ok && key.startsWith("G729/")) g729Id = unavailableCode;
        if (!ok && key.startsWith("SPEEX/")) speexId = unavailableCode;
        if (!ok) log(2, "WARNING,codec " + key + " cannot be loaded here and is not offered");
        return ok;
    }

    /** Loads the Opus JNI library under the name Opus.loadLibrary uses; true when it answers. */
    private boolean opusLibraryLoaded() {
        try {
            return org.jitsi.impl.neomedia.codec.audio.opus.Opus.get_version() > 0;
        } catch (UnsatisfiedLinkError notYet) {
            String name = isOs64Bit() ? "opx64" : "opx32";
            if (!loadFromSystem(name) && !loadFromSystemPath(name)) return false;
            return org.jitsi.impl.neomedia.codec.audio.opus.Opus.get_version() > 0;
        }
    }

    /** True when host:port answers a TCP connect within timeout ms, by accepting or refusing it. */
    private boolean probe(String host, int port, int timeout) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (ConnectException e) {
            return e.getMessage() != null && e.getMessage().toLowerCase(Locale.ENGLISH).indexOf("refused") >= 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Set when the Opus JNI library failed to load or start, so Opus is not tried again (Opus.java). */
    public boolean opusInitFailed = false;

    // ---- video: sessions, devices, ffmpeg/ffplay processes, SDP files, RTSP server

    /** The engine's video session for video outside a call (preview, recorder without a call). */
    public VideoInterface lineVideoSession;

    /** The stream the RTSP server hands to its client (getMediaChannel). */
    public VideoInterface rtspChannel;

    public TCPServer rtspServer;

    /** video_rtspport: first port the RTSP server tries (it tries 60 ports up from it). */
    public int rtspPort = 8554;

    /** video_devicetype: the ffmpeg input format of the camera (VDEVICETYPE, e.g. lavfi, v4l2); "" = the platform's. With it the camera is "-i VDEVICENAME" = video_device. */
    public String videoDeviceType = "";

    /** The stream preview's port (getPreviewPort). */
    public int previewPort = 0;

    public boolean videoRecordPortUsed = false;

    public boolean videoPlaybackPortUsed = false;

    /** ffmpeg -version of the last binary check (probeVideoDevices). */
    public String ffmpegVersion = "";

    private webcamlister webcamLister;

    /** Starts the RTSP server (TCPServer type rtspvideo) once; returns its port, 0 on failure. */
    public int startRtspServer() {
        synchronized (this) {
            if (rtspServer != null && rtspServer.listenPort > 0) return rtspServer.listenPort;
            TCPServer server = new TCPServer(TCPServer.tcpRTSPVideo, this, 1, null);
            if (server.Init(rtspPort) <= 0) return 0;
            rtspServer = server;
            return server.listenPort;
        }
    }

    /** Stops the RTSP server and the relays of the video sessions. */
    public void stopVideoServices() {
        TCPServer server = rtspServer;
        rtspServer = null;
        if (server != null) {
            server.Terminate();
            server.Close();
        }
        if (rtspChannel != null) rtspChannel.close();
        if (lineVideoSession != null) lineVideoSession.close();
    }

    /** The default video codec as an rtpmap value: "96 H264/90000". */
    public String defaultVideoCodec() {
        return formatInt(h264Payload > 0 ? h264Payload : 96) + " H264/90000";
    }

    /** A free even UDP port whose next port is free too (RTP and RTCP). */
    public static int freeUdpPortPair() {
        for (int i = 0; i < 50; i++) {
            int p;
            try (java.net.DatagramSocket a = new java.net.DatagramSocket(0)) {
                p = a.getLocalPort() & ~1;
            } catch (Throwable e) {
                continue;
            }
            if (p < 1024) continue;
            try (java.net.DatagramSocket b = new java.net.DatagramSocket(p); java.net.DatagramSocket c = new java.net.DatagramSocket(p + 1)) {
                return p;
            } catch (Throwable busy) {
            }
        }
        return 0;
    }

    /** True when both name the same address. */
    public boolean sameHost(String a, String b) {
        try {
            return java.net.InetAddress.getByName(a).equals(java.net.InetAddress.getByName(b));
        } catch (Throwable e) {
            return a != null && a.equalsIgnoreCase(b);
        }
    }

    /** ffmpeg (true) or ffplay: video_recorder_path / video_player_path, else the exe name found on PATH, else the plain name. */
    public String findVideoProgram(boolean ffmpeg) {
        String path = ffmpeg ? videoRecorderPath : videoPlayerPath;
        if (path.length() > 0 && new File(path).isFile()) return path;
        String name = ffmpeg ? ffmpegExeName : ffplayExeName;
        if (name.length() <= 0) name = ffmpeg ? "ffmpeg" : "ffplay";
        if (isWindows() && !name.toLowerCase(Locale.ENGLISH).endsWith(".exe")) name += ".exe";
        if (name.indexOf(File.separatorChar) >= 0) return name;
        String dirs = System.getenv("PATH");
        if (dirs != null) {
            for (String d : dirs.split(File.pathSeparator)) {
                if (d.length() > 0 && new File(d, name).isFile()) return new File(d, name).getPath();
            }
        }
        return name;
    }

    /** Runs a program and returns its output (stdout and stderr), waiting at most ms. */
    public String runProgram(String[] cmd, long ms) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            p.getOutputStream().close();
            final java.io.InputStream in = p.getInputStream();
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            Thread reader = new Thread("VideoProbe") {
                public void run() {
                    byte[] b = new byte[4096];
                    int n;
                    try {
                        while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    } catch (Throwable e) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS)) stopProcess(p, true);
            reader.join(1000);
            return out.toString("UTF-8");
        } catch (Throwable e) {
            log(3, "WARNING,video cannot run " + cmd[0] + ": " + e);
            if (p != null) p.destroyForcibly();
            return "";
        }
    }

    /** Devices ffmpeg reports (cmd_video_devices, else v4l2 sources, dshow or avfoundation list). */
    private List<String> probeDeviceNames() {
        List<String> out = new ArrayList<String>();
        String exe = findVideoProgram(true);
        String cmd = cmdVideoDevices;
        if (cmd.length() <= 0) {
            if (isWindows()) cmd = "FFMPEGPATH -hide_banner -list_devices true -f dshow -i dummy";
            else if (isMacOs()) cmd = "FFMPEGPATH -hide_banner -f avfoundation -list_devices true -i \"\"";
            else cmd = "FFMPEGPATH -hide_banner -sources v4l2";
        }
        String text = runProgram(splitCommand(cmd.replace("FFMPEGPATH", exe)), 10000);
        boolean audioSection = false;
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.indexOf("audio devices") >= 0) audioSection = true;
            if (l.indexOf("video devices") >= 0) audioSection = false;
            int q = l.indexOf('"');
            if (l.endsWith("(video)") && q >= 0 && l.indexOf('"', q + 1) > q) {
                out.add(l.substring(q + 1, l.indexOf('"', q + 1)));
            } else if ((l.startsWith("* /dev/") || l.startsWith("/dev/")) && !audioSection) {
                out.add(firstToken(l.replace("* ", ""), " ", true));
            } else if (isMacOs() && !audioSection && l.matches(".*\\] \\[\\d+\\] .*")) {
                out.add(l.substring(l.lastIndexOf("] ") + 2).trim());
            }
        }
        log(5, "EVENT,video devices probed: " + out);
        return out;
    }

    /** Descendants of this program whose executable is named like name; without driven only the left-over ones that no video session or preview holds. */
    private List<ProcessHandle> childrenNamed(String name, boolean driven) {
        List<ProcessHandle> out = new ArrayList<ProcessHandle>();
        if (name == null || name.trim().length() <= 0) return out;
        final Set<Long> busy = new HashSet<Long>();
        List<Process> held = new ArrayList<Process>(Arrays.asList(previewDirectProc, previewStreamProc));
        for (VideoInterface s : VideoInterface.all) {
            held.add(s.getVideoState().proc);
            held.add(s.process);
        }
        for (Process p : held) {
            if (p != null) busy.add(p.pid());
        }
        String want = new File(name.trim()).getName().toLowerCase(Locale.ENGLISH);
        if (want.endsWith(".exe")) want = want.substring(0, want.length() - 4);
        final String w = want;
        ProcessHandle.current().descendants().forEach(h -> {
            String cmd = h.info().command().orElse("");
            String base = new File(cmd).getName().toLowerCase(Locale.ENGLISH);
            if (base.endsWith(".exe")) base = base.substring(0, base.length() - 4);
            if (base.equals(w) && h.isAlive() && (driven || !busy.contains(h.pid()))) out.add(h);
        });
        return out;
    }

    /** The messaging part (chat, presence, busy lamps, contacts, block lists); made on first use. */
    Messaging messagingPart;

    public synchronized Messaging messaging() {
        if (messagingPart == null) messagingPart = new Messaging(this);
        return messagingPart;
    }
}
