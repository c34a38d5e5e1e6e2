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
    public String acceptText = "";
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
    public int aiAformat = 0;
    public int aiAformatIn = 0;
    public int aiAformatOut = 0;
    public int aiAnswerOnConnect = 0;
    public String aiApiKey = "";
    public String aiAudioDevice = "";
    public int aiAudioFormat = 0;
    public int aiAudioFormatIn = 0;
    public int aiAudioFormatOut = 0;
    public int aiBargeIn = 0;
    public int aiCancelOnMute = 0;
    public int aiCancelOnSend = 0;
    public int aiDir = 0;
    public int aiEnable = 0;
    public int aiEnabled = 0;
    public long aiLabel = 0;
    public String aiLanguage = "";
    public int aiMediaDirIn = 0;
    public int aiMediaDirOut = 0;
    public int aiMediaTypeIn = 0;
    public int aiMediaTypeOut = 0;
    public int aiMode = 0;
    public String aiModel = "";
    public int aiPlayBuffOption = 0;
    public int aiProvider = 0;
    public int aiRecord = 0;
    public int aiRecordMode = 0;
    public int aiSampleRate = 0;
    public int aiSampleRateIn = 0;
    public int aiSampleRateOut = 0;
    public String aiSessionExtra = "";
    public String aiSetupCmd = "";
    public int aiStartAt = 0;
    public String aiStartCmd = "";
    public String aiSystemPrompt = "";
    public String aiSystemPromptFile = "";
    public String aiSystemPromptSource = "";
    public int aiTranscriptions = 0;
    public int aiTransferDetect = 0;
    public String aiTransferNum = "";
    public String aiTransferPrompt = "";
    public String aiTransferPromptFile = "";
    public String aiTransferPromptSource = "";
    public String aiTransferSystemPrompt = "";
    public String aiTransferSystemPromptFile = "";
    public int aiTurnDetection = 0;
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
    public static String appName = "";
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
    public int audioQueueMaxSize = 0;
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
    public int bandwidthOverride = 0;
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
    public int bitrateOverride = 0;
    public int bitrateOverrideKbps = 0;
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
    public static Locale caseLocale;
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
    public Object chatClient;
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
    public boolean cmdVideoDevices = false;
    public boolean cmdVideoPlay = false;
    public boolean cmdVideoPlaySelf = false;
    public boolean cmdVideoPlaySelfStream = false;
    public boolean cmdVideoRecCamera = false;
    public boolean cmdVideoRecScreen = false;
    public int cngLevel = 0;
    public int codecFrameCount = 0;
    public int codecMode = 0;
    public boolean codecRetry = false;
    public static String codecSetting = "";
    public boolean compact = false;
    public int complexityOverride = 0;
    public int conferenceAddAllLines = 0;
    public boolean conferenceEnabled = false;
    public String conferenceTarget = "";
    public int conferenceTrackLines = 0;
    public static String configFile = "";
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
    public float[] cpuHistory;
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
    public Hashtable<String, String> defaultCache;
    public static int defaultCanLoadG729 = 0;
    public static String defaultChatPeer = "";
    public int defaultCodecMode = 0;
    public static String defaultExternApiData = "";
    public static int defaultExternApiDir = 0;
    public static String defaultExternApiEvent = "";
    public static String defaultExternApiFilter = "";
    public static int defaultExternApiLine = 0;
    public static String defaultExternApiUrl = "";
    public String defaultIp = "";
    public static Locale defaultLocale;
    public String defaultNumber = "";
    public int defaultRetries = 0;
    public Hashtable<String, String> defaults;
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
    public String domain = "";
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
    public int dtxOverride = 0;
    public int dtxSetting = 0;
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
    public int extraCodecPayloadType = 0;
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
    public static String fcmGateway = "";
    public static int fcmSent = 0;
    public static int fcmTest = 0;
    public static int featureLevel = 0;
    public int fecOverride = 0;
    public int fecSetting = 0;
    public boolean ffmpegExeName = false;
    public Object ffmpegLock;
    public String ffmpegTemplate = "";
    public String ffmpegTemplateAlt = "";
    public String ffplayDirectTemplate = "";
    public boolean ffplayExeName = false;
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
    public int flushLevel = 0;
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
    public int frameCodec16kPayloadType = 0;
    public int frameCodec32kEnabled = 0;
    public int frameCodec32kPayloadType = 0;
    public int frameCodec8kEnabled = 0;
    public int frameCodec8kPayloadType = 0;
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
    public int gopLength = 0;
    public String gpLabel = "";
    public int gsmEnabled = 0;
    public int gsmLevel = 0;
    public int h263Payload = 0;
    public String h264LevelOverride = "";
    public int h264Payload = 0;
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
    public boolean hasConference = false;
    public boolean hasConnect = false;
    public static boolean hasGui = false;
    public int hashMode = 0;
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
    public String hostMarker = "";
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
    public static boolean iconsEnabled = false;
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
    public int incomingCallPopup = 0;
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
    public int inputVolume = 0;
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
    public int lineCount = 0;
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
    public static Locale locale;
    public static boolean localeFlagA = false;
    public String localIp = "";
    public int localPort = 0;
    public String localSdpIp = "";
    public int localSdpPort = 0;
    public long localSsrc = 0;
    public Object lock;
    public StringBuffer logBuffer;
    public static int logBufferScale = 0;
    public static boolean logcat = false;
    public int logDisplayLevel = 0;
    public static boolean logEnabled = false;
    public static int loggerState = 0;
    public int logLevel = 0;
    public int logLevelDetail = 0;
    public boolean logoEnabled = false;
    public String logPath = "";
    public long logPending = 0;
    public int logPolling = 0;
    public static int logQueSize = 0;
    public int logThreshold = 0;
    public static int logToConsole = 0;
    public int logToFile = 0;
    public static int logView = 0;
    public static boolean logVisible = false;
    public static int logWindowState = 0;
    public Writer logWriter;
    public static boolean longWait = false;
    public int lossOverride = 0;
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
    public int maxLines = 0;
    public int maxLinesEx = 0;
    public static int maxLogLevel = 0;
    public long maxLogSize = 0;
    public int maxMaxSipMessageSize = 0;
    public int maxPacketSize = 0;
    public int maxParamIndex = 0;
    public int maxQueueSize = 0;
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
    public boolean multiLine = false;
    public boolean multilineGui = false;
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
    public int oldWebSocketType = 0;
    public String opcode = "";
    public static int operationMode = 0;
    public int optimizeCodecOnConf = 0;
    public int optionsAnswer = 0;
    public int opusAutoBiw = 0;
    public int opusBitrate = 0;
    public int opusBw = 0;
    public int opusChannels = 0;
    public int opusComplexity = 0;
    public int opusDtx = 0;
    public String opusExt = "";
    public int opusFec = 0;
    public int opusLoss = 0;
    public int opusMainEnabled = 0;
    public int opusMainPayloadType = 0;
    public boolean opusOnMac32bit = false;
    public int opusPayload = 0;
    public int opusRateDef = 0;
    public int opusRateForce = 0;
    public int opusRateSend = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    public String opusSource = "";
    public long opusState = 0;
    public int opusSwbPayload = 0;
    public int opusUwbPayload = 0;
    public int opusVbr = 0;
    public int opusVoice1Enabled = 0;
    public int opusVoice1PayloadType = 0;
    public int opusVoice2Enabled = 0;
    public int opusVoice2PayloadType = 0;
    public int opusVoice3Enabled = 0;
    public int opusVoice3PayloadType = 0;
    public int opusWbPayload = 0;
    public static int osType = 0;
    public String outboundProxy = "";
    public int outgoingVideoMode = 0;
    public static int outputLevel = 0;
    public int outputVolume = 0;
    public static int overflowBase = 0;
    public static String overrideServer = "";
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public static String packageName = "";
    public int packetLossOverride = 0;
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
    public int playRing = 0;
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
    public static String productName = "";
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
    public boolean redialEnabled = false;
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
    public String rejectText = "";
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
    public static int resultLogLevel = 0;
    public static boolean retainLocale = false;
    public int retryLevel = 0;
    public int retryTransfer = 0;
    public String rewriteHistory = "";
    public int ringbackInCall = 0;
    public int ringCode = 0;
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
    public int sampleRateOverride = 0;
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
    public int sendBlockNotifications = 0;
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
    public Hashtable<String, String> settingsCache;
    public Hashtable<String, String> settingsMap;
    public String shortUserDirectory = "";
    public boolean showActionButton = false;
    public boolean showAudio = false;
    public boolean showCallButton = false;
    public boolean showMute = false;
    public boolean showRedial = false;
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
    public boolean siprecSrsUri = false;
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
    public static String stunServer = "";
    public static String stunServer1 = "";
    public static String stunServer2 = "";
    public static int stunUsage = 0;
    public int stunYear = 0;
    public String subsContact = "";
    public int subsCount = 0;
    public int subscribeForTransfer = 0;
    public Object subscriptionHandler;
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
    public Object transportManager;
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
    public static String unavailableCode = "";
    public int unbindBeforeReregister = 0;
    public static UncaughtExceptionLogger uncaughtHandler;
    public int unholdOnTransfer = 0;
    public boolean unlockPhone = false;
    public int unregAll = 0;
    public int unregExtraAccounts = 0;
    public static boolean unregisterOnExit = false;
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
    public int useG7221 = 0;
    public int useG7221Uwb = 0;
    public int useG729 = 0;
    public int useGsm = 0;
    public int useH261 = 0;
    public int useH263 = 0;
    public int useH264 = 0;
    public int useH265 = 0;
    public int useHttpProxy = 0;
    public int useIlbc = 0;
    public int useLastRecvFrameCount = 0;
    public static int useLoggerThread = 0;
    public int useMpeg1 = 0;
    public int useMpeg2 = 0;
    public int useMpeg4 = 0;
    public int useNativeAudio = 0;
    public int useOpus = 0;
    public int useOpusNb = 0;
    public static boolean useOpusNew = false;
    public int useOpusSwb = 0;
    public int useOpusUwb = 0;
    public int usePcma = 0;
    public int usePcmu = 0;
    public boolean useProxy = false;
    public static String userAgent = "";
    public String userDirectory = "";
    public int userDirType = 0;
    public static String userName = "";
    public int useRoutingApi = 0;
    public int useRport = 0;
    public int userRejectDiscCode = 0;
    public int useServerDomainForRefer = 0;
    public int useSpeex = 0;
    public int useSpeexUwb = 0;
    public int useSpeexWb = 0;
    public static int useStun = 0;
    public int useTheora = 0;
    public static int useToolkit = 0;
    public static int useTunneling = 0;
    public int useVp8 = 0;
    public int useVp9 = 0;
    public boolean useX32 = false;
    public int vad = 0;
    public int vadByLine = 0;
    public int vadStat = 0;
    public long vadStatIval = 0;
    public Hashtable<String, String> valueCache;
    public int vbrOverride = 0;
    public int vbrSetting = 0;
    public static boolean verboseDebug = false;
    public static int verboseLevel = 0;
    public int verbosity = 0;
    public static int version = 0;
    public static int versionCode = 0;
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
    public boolean videoPacketizationMode = false;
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
    public boolean videoPlayerPath = false;
    public int videoPlayerPort = 0;
    public int videoPort = 0;
    public int videoPreview = 0;
    public int videoPreviewAlwaysOnTop = 0;
    public int videoPreviewFHeight = 0;
    public int videoPreviewFWidth = 0;
    public int videoPreviewLeft = 0;
    public int videoPreviewTop = 0;
    public boolean videoProfile = false;
    public boolean videoProfileLevelId = false;
    public int videoQuality = 0;
    public boolean videoRecAddParam1 = false;
    public boolean videoRecAddParam2 = false;
    public boolean videoRecAddParam3 = false;
    public boolean videoRecIp = false;
    public boolean videoRecMrl = false;
    public int videoRecorderLaunchMode = 0;
    public boolean videoRecorderPath = false;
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
    public boolean videoSdpFilePath = false;
    public int videoSendSdp = 0;
    public int videoSeparateExecutables = 0;
    public int videoSeparateJvm = 0;
    public String videoSprop = "";
    public int videoStartPlay = 0;
    public int videoStopOnStop = 0;
    public int videoSuppressLocalRtp = 0;
    public int videoTestMode = 0;
    public int videoTestPlay = 0;
    public boolean videoTitleLocalDirect = false;
    public boolean videoTitleLocalStream = false;
    public boolean videoTitleRemote = false;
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
    public int volumeOut = 0;
    public int vp8Payload = 0;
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
    public int wb16kPayloadType = 0;
    public int wb32kEnabled = 0;
    public int wb32kParam = 0;
    public int wb32kPayloadType = 0;
    public LinkedList<String> webcamNames;
    public String webLoadUrl = "";
    public static int websocketConnectTimeout = 0;
    public int webSocketOpcodeMode = 0;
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
    public int wpApiConnectPort = 0;
    public String wpApiConnectToAddress = "";
    public static int wpApiForceTls = 0;
    public String wpApiListenIp = "";
    public int wpApiListenPort = 0;
    public int wpApiListenPortTls = 0;
    public int wpapiMode = 0;
    public int wpApiUdpListenPort = 0;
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

    public static String baseName(String p0) {
        missing("PhoneEngine.baseName");
        return "";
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

    public static String boolText(boolean p0) {
        missing("PhoneEngine.boolText");
        return "";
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

    public static byte[] buildFastEncryptKey(String p0) {
        missing("PhoneEngine.buildFastEncryptKey");
        return null;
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

    public static String cleanName(String p0) {
        missing("PhoneEngine.cleanName");
        return "";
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

    public static String describeVolume(int p0) {
        missing("PhoneEngine.describeVolume");
        return "";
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

    public static String encodeMedia(String p0) {
        missing("PhoneEngine.encodeMedia");
        return "";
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

    public static String formatThreadId(long p0) {
        missing("PhoneEngine.formatThreadId");
        return "";
    }

    public static String formatTime(long p0) {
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

    public String getAppName() {
        missing("PhoneEngine.getAppName");
        return "";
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

    public String getExternalAddress(String p0) {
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

    public int getLoadLevel() {
        missing("PhoneEngine.getLoadLevel");
        return -1;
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

    public VideoInterface getMediaChannel(int p0) {
        missing("PhoneEngine.getMediaChannel");
        return null;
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

    public String getPlatformInfo(int p0) {
        missing("PhoneEngine.getPlatformInfo");
        return "";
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

    public static boolean hasValue(String p0) {
        missing("PhoneEngine.hasValue");
        return false;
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

    public boolean isLanAddress(String p0) {
        missing("PhoneEngine.isLanAddress");
        return false;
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

    public boolean isSameSubnet(String p0, String p1) {
        missing("PhoneEngine.isSameSubnet");
        return false;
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

    public static boolean isWebLoad(String p0) {
        missing("PhoneEngine.isWebLoad");
        return false;
    }

    public static boolean isWebUrl(String p0) {
        missing("PhoneEngine.isWebUrl");
        return false;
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

    public static String loadSound(String p0) {
        missing("PhoneEngine.loadSound");
        return "";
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

    public String lookupA(String p0, boolean p1, int p2) {
        missing("PhoneEngine.lookupA");
        return "";
    }

    public String lookupAddress(String p0, int p1, int p2, boolean p3) {
        missing("PhoneEngine.lookupAddress");
        return "";
    }

    public String lookupAddress(String p0) {
        missing("PhoneEngine.lookupAddress");
        return "";
    }

    public String lookupAPlain(String p0, boolean p1, int p2) {
        missing("PhoneEngine.lookupAPlain");
        return "";
    }

    public String lookupDefault(Hashtable<String, String> p0, String p1) {
        missing("PhoneEngine.lookupDefault");
        return "";
    }

    public String lookupString(int p0, boolean p1) {
        missing("PhoneEngine.lookupString");
        return "";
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

    public static int mediaMode(int p0) {
        missing("PhoneEngine.mediaMode");
        return -1;
    }

    public String mergeCustomValues(String p0, String p1, boolean p2) {
        missing("PhoneEngine.mergeCustomValues");
        return "";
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

    public static String normalizeDeviceName(String p0) {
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

    public static int nowStamp() {
        missing("PhoneEngine.nowStamp");
        return -1;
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

    public static int parseMode(String p0) {
        missing("PhoneEngine.parseMode");
        return -1;
    }

    public static int parseNumber(String p0) {
        missing("PhoneEngine.parseNumber");
        return -1;
    }

    public int parsePort(String p0) {
        missing("PhoneEngine.parsePort");
        return -1;
    }

    public static String parseRtpExtraHeader(String p0) {
        missing("PhoneEngine.parseRtpExtraHeader");
        return "";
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

    public byte[] randomBytes(int p0) {
        missing("PhoneEngine.randomBytes");
        return null;
    }

    public int randomInt(int p0, int p1) {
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

    public String readSetting(int p0, boolean p1) {
        missing("PhoneEngine.readSetting");
        return "";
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

    public InetAddress resolveAddress(String p0) {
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

    public String resolveHost(String p0, int p1) {
        missing("PhoneEngine.resolveHost");
        return "";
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

    public static String sanitizeHost(String p0) {
        missing("PhoneEngine.sanitizeHost");
        return "";
    }

    public static String sanitizeName(String p0) {
        missing("PhoneEngine.sanitizeName");
        return "";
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

    public static String serverNameOf(String p0) {
        missing("PhoneEngine.serverNameOf");
        return "";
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

    public void stopProcess(Process p0, String p1, String p2) {
        missing("PhoneEngine.stopProcess");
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

    public static String stripPath(String p0) {
        missing("PhoneEngine.stripPath");
        return "";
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

    public static String timestampString() {
        missing("PhoneEngine.timestampString");
        return "";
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

    public static float toFloat(String p0, float p1) {
        missing("PhoneEngine.toFloat");
        return 0;
    }

    public static int toInt(String p0, int p1) {
        missing("PhoneEngine.toInt");
        return -1;
    }

    public static String toKeySuffix(String p0) {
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

    public int transportFor(int p0, int p1) {
        missing("PhoneEngine.transportFor");
        return -1;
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

    public long uptime() {
        missing("PhoneEngine.uptime");
        return -1;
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

    public static String volumePercent(int p0) {
        missing("PhoneEngine.volumePercent");
        return "";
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

    public int parsePort(String p0, int p1, int p2) {
        missing("PhoneEngine.parsePort");
        return -1;
    }

    public static byte[] encodeString(String p0, String p1) {
        missing("PhoneEngine.encodeString");
        return null;
    }

    public int resolvePayloadType(String p0) {
        missing("PhoneEngine.resolvePayloadType");
        return -1;
    }

    public int resolveCodecId(String p0) {
        missing("PhoneEngine.resolveCodecId");
        return -1;
    }

    public static String toPercent(int p0) {
        missing("PhoneEngine.toPercent");
        return "";
    }

    /** Marks a member whose part of the program is not written yet: logs and lets the caller fail. */
    static void missing(String what) {
        System.err.println("ERROR, not available in this build: " + what);
    }
}
