/*
 * Runs one call's conversation with a realtime AI service over a websocket. configure merges
 * app-level settings with per-call and per-argument override text and fills in defaults, connect
 * opens the socket, and the listener callbacks drive everything after that. Once connected, a
 * setup message is sent and the state reaches SETUP; sendAudio and sendText require that state
 * before they wrap base64 audio or text in provider-specific JSON. OnRead matches incoming frames
 * by substring and routes them to onAudioReceived, onTextReceived, onTranscription or a call
 * transfer, which pass audio and chat on to the call and the engine. The volatile state field
 * changes only through setState, which reports each change as a status event; disconnect writes
 * any recorded AI audio to a WAV file and sends an end-of-stream marker.
 */
package quarivia;

import java.io.File;

/**
 * AI session. Streams call audio and text to an AI service (ChatGPT or Gemini) over a websocket.
 */
public final class AiSession {

    /**
     * Session states, listed in order of progress. sendAudio and sendText compare them numerically
     * and accept only SETUP through TRANSFER, so the relative order of these values matters.
     */
    static final int AISTATE_NOTSET = 0;
    static final int AISTATE_INIT = 1;
    static final int AISTATE_CONNECTING = 2;
    static final int AISTATE_CONNECTED = 3;
    static final int AISTATE_SETUP = 4;
    static final int AISTATE_SENT = 5;
    static final int AISTATE_RECV = 6;
    static final int AISTATE_SENDRECV = 7;
    static final int AISTATE_TRANSFER = 8;
    static final int AISTATE_DISCONNECTED = 9;
    static final int AISTATE_ERROR = 10;
    static final int AISTATE_UNKNOWN = 11;

    /**
     * Provider codes. -1 means undecided; configure then guesses the provider from the url and
     * model, but only when an API key is present.
     */
    static final int AIPROVIDER_UNKNOWN = -1;
    static final int AIPROVIDER_CHATGPT = 1;
    static final int AIPROVIDER_GEMINI = 2;

    /**
     * Engine that owns this session, taken from the call in the constructor. Every log, event,
     * stream and UI call goes through it.
     */
    PhoneEngine app = null;
    Endpoint call = null;
    /**
     * Websocket transport. It is null before connect and after disconnect, and every send path
     * checks for that first.
     */
    private TTLS socket = null;
    /**
     * Shared by all sessions and incremented for each outgoing event id. configure reseeds it
     * randomly when it is below 100 or above 9999999.
     */
    private static int idSeed = 0;

    /**
     * Changed through setState from socket callbacks and from the send paths. It is volatile so
     * each read sees the latest write from any thread.
     */
    volatile int state = AISTATE_NOTSET;
    int provider = AIPROVIDER_UNKNOWN;
    private String apiKey = "";
    private String url = "";
    private String openAiUrl = "wss://api.openai.com/v1/realtime";
    private String openAiTranslateUrl = "wss://api.openai.com/v1/translations";
    private String geminiUrl = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    private String model = "";
    private String defaultOpenAiModel = "gpt-realtime";
    private String defaultGeminiModel = "gemini-live-2.5-flash-native-audio";
    /**
     * From here on, -1 or an empty string means unset. configure fills these fields from app
     * fields, then from config text, and then applies defaults.
     */
    private int mediaTypeOut = -1;
    private int audioFormat = -1;
    private int audioFormatIn = -1;
    private int audioFormatOut = -1;
    private int sampleRate = -1;
    private int sampleRateIn = -1;
    /**
     * Rate of the audio coming from the AI. OnRead also updates it when a Gemini frame announces a
     * rate= value between 8000 and 48000.
     */
    public int sampleRateOut = -1;
    private String voice = "";
    private String language = "";
    private int cancelOnSend = -1;
    /**
     * 0 disables barge-in and 2 always cancels. Other positive values cancel in more talk states,
     * and negative values cancel automatically with a 10-second hold-off. Only the app field sets
     * it.
     */
    public int bargeInMode = -1;
    private int turnDetection = -1;
    public int answerOnConnect = -1;
    private String systemPrompt = "";
    /**
     * Used when no system prompt is configured. configure may append the greeting to it.
     */
    private String defaultSystemPrompt = "You are a helpful and concise voice assistant handling a phone call. " +
            "Speak clearly and naturally, as in a real phone conversation made by a human. " +
            "Keep responses short and to the point. " +
            "Avoid long explanations unless explicitly requested. Handle interruptions gracefully.";
    /**
     * Appended to the default prompt only when the session answers on connect, so the first reply
     * requested in OnConnected starts with this line.
     */
    private String greeting = "Start the conversation by saying: \"Hello, how can I help you?\"";
    public String setupCmd = "";
    private String sessionExtra = "";
    public String startCmd = "";
    public int transcriptions = -1;
    public int transferDetect = -1;
    public String transferNumber = "";
    /**
     * Sent as the description of the call_transfer tool in the ChatGPT setup when transfer
     * detection is on.
     */
    private String transferPrompt = "Call this when the user wants to talk to a human operator, agent, manager, or requests call forwarding";
    /**
     * Added to the ChatGPT instructions when transfer detection is on, unless both prompts already
     * mention forwarding or transfer.
     */
    private String transferSystemPrompt = "If the user asks to talk to a human, operator, agent, or manager, or requests call forwarding, call the function call_transfer instead of responding normally.";
    private int recordMode = -1;
    /**
     * Counters for frames sent and received, reported by statsString and statusString.
     */
    private int audioSendCount = 0;
    private int audioRecvCount = 0;
    private int textSendCount = 0;
    private int textRecvCount = 0;
    public String transferTarget = "";

    private boolean configured = false;
    /**
     * Set after the first successful Send. From then on, socket.CanSend is no longer consulted
     * before sending.
     */
    private boolean sentOnce = false;
    private byte[] resampleBuf = null;
    private boolean loggedFirstSend = false;
    /**
     * True when audio has been appended since the last commit. requestResponse commits that audio
     * before asking for a reply.
     */
    private boolean audioPending = false;
    private long lastTextTime = 0;
    /**
     * Together with lastCancelTime this throttles cancels: none while one is pending (arriving AI
     * audio clears it), and at most one every 3 seconds.
     */
    private boolean cancelPending = false;
    private long lastCancelTime = 0;
    private boolean firstAudioLogged = false;
    /**
     * Set when AI audio was streamed into the call, so that disconnect sends a single
     * end-of-stream marker.
     */
    private boolean eofPending = false;
    private byte[] resampleOut = null;
    /**
     * Static, so chat sub ids keep rising across all sessions.
     */
    private static int textEventCounter = 0;
    /**
     * Time of the last chat this session produced. Automatic barge-in in checkBargeIn is held off
     * for 10 seconds after it.
     */
    private long lastChatTime = 0;
    /**
     * AI audio kept for the WAV file. The buffer is allocated at recordCapacity bytes and doubles
     * when full; recordLength counts the bytes used.
     */
    private byte[] recordBuf = null;
    private int recordCapacity = 1000000;
    private int recordLength = 0;
    /**
     * Text that parseConfigValue searches. It is set only inside configure's override loop and
     * cleared right after it.
     */
    private String configText = "";

    /**
     * Binds the session to its call and the call's engine and moves to INIT. No socket exists
     * until connect.
     */
    public AiSession(Endpoint c)
    {
        call = c;
        app = call.engine;
        if (app.logLevel >= 7) log(7, "EVENT, (AI) ctor");
        setState(AISTATE_INIT, 2);
    }

    /**
     * Builds the effective settings in three layers, each of which overrides the one before only
     * where it supplies a value: app fields, then the call's aiExtra text, then cfg. It then picks
     * the provider, completes the url and model, and derives defaults. It returns false without
     * setting configured when the provider is unknown or the key is missing, so a later connect
     * calls it again.
     */
    public final boolean configure(String cfg) {
        try {
            if (app.logLevel >= 5) log(5, "EVENT, (AI) configure " + cfg);

            // Keeps event ids in a bounded range. Any later ++idSeed continues from the new seed.
            if (idSeed < 100 || idSeed > 9999999) idSeed = app.randomInt(1000, 10000);
            idSeed++;

            // Each prompt file is resolved once. A non-empty result replaces the app prompt, and
            // clearing the file field makes later sessions use the loaded text instead of reading
            // the file again.
            if (app.aiSystemPromptFile.length() > 0) {
                String vResult = app.resolveText(app.aiSystemPromptFile, false);
                if (vResult.length() > 0) app.aiSystemPrompt = vResult;
                app.aiSystemPromptFile = "";
            }

            if (app.aiTransferPromptFile.length() > 0) {
                String vResult = app.resolveText(app.aiTransferPromptFile, false);
                if (vResult.length() > 0) app.aiTransferPrompt = vResult;
                app.aiTransferPromptFile = "";
            }

            if (app.aiTransferSystemPromptFile.length() > 0) {
                String vResult = app.resolveText(app.aiTransferSystemPromptFile, false);
                if (vResult.length() > 0) app.aiTransferSystemPrompt = vResult;
                app.aiTransferSystemPromptFile = "";
            }

            // An app field counts only when it is set (a non-negative number or a non-empty
            // string), so -1 or empty leaves this session's own default in place.
            if (app.aiProvider >= 0) provider = app.aiProvider;
            if (app.aiApiKey.length() > 0) apiKey = app.aiApiKey;
            if (app.aiUrl.length() > 0) url = app.aiUrl;
            if (app.aiModel.length() > 0) model = app.aiModel;
            if (app.aiMediaTypeOut >= 0) mediaTypeOut = app.aiMediaTypeOut;
            if (app.aiAformat >= 0) audioFormat = app.aiAformat;
            if (app.aiAformatIn >= 0) audioFormatIn = app.aiAformatIn;
            if (app.aiAformatOut >= 0) audioFormatOut = app.aiAformatOut;
            if (app.aiSampleRate >= 0) sampleRate = app.aiSampleRate;
            if (app.aiSampleRateIn >= 0) sampleRateIn = app.aiSampleRateIn;
            if (app.aiSampleRateOut >= 0) sampleRateOut = app.aiSampleRateOut;
            if (app.aiVoice.length() > 0) voice = app.aiVoice;
            if (app.aiLanguage.length() > 0) language = app.aiLanguage;
            if (app.aiCancelOnSend >= 0) cancelOnSend = app.aiCancelOnSend;
            if (app.aiBargeIn >= 0) bargeInMode = app.aiBargeIn;
            if (app.aiTurnDetection >= 0) turnDetection = app.aiTurnDetection;
            if (app.aiAnswerOnConnect >= 0) answerOnConnect = app.aiAnswerOnConnect;
            if (app.aiSystemPrompt.length() > 0) systemPrompt = app.aiSystemPrompt;
            if (app.aiSetupCmd.length() > 0) setupCmd = app.aiSetupCmd;
            if (app.aiSessionExtra.length() > 0) sessionExtra = app.aiSessionExtra;
            if (app.aiStartCmd.length() > 0) startCmd = app.aiStartCmd;
            if (app.aiTranscriptions >= 0) transcriptions = app.aiTranscriptions;
            if (app.aiTransferDetect >= 0) transferDetect = app.aiTransferDetect;
            if (app.aiTransferNum.length() > 0) transferNumber = app.aiTransferNum;
            if (app.aiTransferPrompt.length() > 0) transferPrompt = app.aiTransferPrompt;
            if (app.aiTransferSystemPrompt.length() > 0) transferSystemPrompt = app.aiTransferSystemPrompt;
            // bargeInMode and recordMode are read only from these app fields; the text loop below
            // never touches them.
            if (app.aiRecord >= 0) recordMode = app.aiRecord;

            // Pass 0 parses the call's aiExtra and pass 1 the cfg argument, so cfg wins on any key
            // both define; an empty source is skipped. The appended CRLF marks the end of the last
            // value.
            for (int i=0; i < 2; i++) {
                if (i == 0 && call != null && call.aiExtra.length() > 0) {
                    configText = call.aiExtra + "\r\n";
                } else if (i == 1 && cfg.length() > 0) {
                    configText = cfg + "\r\n";
                } else {
                    continue;
                }

                // Each getter returns the value passed in when the key is absent, so keys missing
                // from this text keep the value from the earlier layer.
                provider = getConfigInt("ai_provider", provider);
                apiKey = getConfigString("ai_api_key", apiKey);
                url = getConfigString("ai_url", url);
                model = getConfigString("ai_model", model);
                mediaTypeOut = getConfigInt("ai_media_type_out", mediaTypeOut);
                audioFormat = getConfigInt("ai_aformat", audioFormat);
                audioFormatIn = getConfigInt("ai_aformat_in", audioFormatIn);
                audioFormatOut = getConfigInt("ai_aformat_out", audioFormatOut);
                sampleRate = getConfigInt("ai_samplerate", sampleRate);
                sampleRateIn = getConfigInt("ai_samplerate_in", sampleRateIn);
                sampleRateOut = getConfigInt("ai_samplerate_out", sampleRateOut);
                voice = getConfigString("ai_voice", voice);
                language = getConfigString("ai_language", language);
                cancelOnSend = getConfigInt("ai_cancel_on_send", cancelOnSend);
                turnDetection = getConfigInt("ai_turn_detection", turnDetection);
                answerOnConnect = getConfigInt("ai_answer_on_connect", answerOnConnect);
                systemPrompt = getConfigString("ai_system_prompt", systemPrompt);
                setupCmd = getConfigString("ai_setup_cmd", setupCmd);
                sessionExtra = getConfigString("ai_session_extra", sessionExtra);
                startCmd = getConfigString("ai_start_cmd", startCmd);
                transcriptions = getConfigInt("ai_transcriptions", transcriptions);
                transferDetect = getConfigInt("ai_transfer_detect", transferDetect);
                transferNumber = getConfigString("ai_transfer_num", transferNumber);
                transferPrompt = getConfigString("ai_transfer_prompt", transferPrompt);
                transferSystemPrompt = getConfigString("ai_transfer_system_prompt", transferSystemPrompt);
            }
            configText = "";

            // try detecting chatgpt or gemini
            if (provider < 0 && apiKey.length() > 0) {
                String t1 = url.toLowerCase(), t2 = model.toLowerCase();
                if (t1.contains("openai") || t1.contains("chatgpt"))
                    provider = AIPROVIDER_CHATGPT;
                else if (t1.contains("google") || t1.contains("gemini"))
                    provider = AIPROVIDER_GEMINI;
                else if (t2.contains("gpt") || t2.contains("openai"))
                    provider = AIPROVIDER_CHATGPT;
                else if (t2.contains("gemini") || t2.contains("google"))
                    provider = AIPROVIDER_GEMINI;
                else
                    provider = AIPROVIDER_CHATGPT;
            }

            if (provider == AIPROVIDER_CHATGPT) {
                // chatgpt
                if (model.length() <= 0) model = defaultOpenAiModel;
                // With no url configured, the translation endpoint is chosen when the model name
                // contains translate or the system prompt is exactly translate (any case).
                if (url.length() <= 0) {
                    if (model.contains("translate") || systemPrompt.equalsIgnoreCase("translate"))
                        url = openAiTranslateUrl;
                    else
                        url = openAiUrl;
                }
                // Adds the model as a query parameter unless the url already has one. base becomes
                // base?model=m, base? becomes base?model=m, and base?x=1 becomes base?x=1&model=m.
                if (!url.contains("model=")) {
                    if (!url.contains("?")) url += "?";
                    else if (!url.endsWith("?") && !url.endsWith("&")) url += "&";
                    url += "model=" + model;
                }
                // The key is checked after the url is built, so a failed configure still leaves
                // url and model filled in.
                if (apiKey.length() <= 0) {
                    if (app.logLevel >= 3) log(3, "EVENT, (AI) missing API key for ChatGPT");
                    return false;
                }
            } else if (provider == AIPROVIDER_GEMINI) {
                // gemini
                if (url.length() <= 0) url = geminiUrl;
                if (model.length() <= 0) model = defaultGeminiModel;
                if (apiKey.length() <= 0) {
                    if (app.logLevel >= 3) log(3, "EVENT, (AI) missing API key for Gemini");
                    return false;
                }
            } else {
                if (app.logLevel >= 3) log(3, "EVENT, (AI) invalid configuration. provider: " + PhoneEngine.toStr(provider)
                        + ", url: " + url + ", model: " + model);
                return false;
            }

            // 3 selects semantic_vad in the ChatGPT setup; 1 sends null and 2 selects server_vad.
            if (turnDetection < 0) turnDetection = 3;
            // Only ChatGPT speaks first by default, through requestResponse in OnConnected.
            if (answerOnConnect < 0) answerOnConnect = provider == AIPROVIDER_CHATGPT ? 1 : 0;

            // The greeting is added only to the default prompt; a configured prompt is used
            // unchanged.
            if (systemPrompt.length() <= 0) {
                systemPrompt = defaultSystemPrompt;
                if (answerOnConnect > 0) systemPrompt += " " + greeting;
            }

            // Defaults to on only when the app-level transfer number is set. A number given only
            // in override text leaves detection off unless ai_transfer_detect is also given.
            if (transferDetect < 0) {
                if (app.aiTransferNum.length() > 0) transferDetect = 1;
                else transferDetect = 0;
            }

            if (transcriptions < 0) transcriptions = 0;

            // The shared format falls back to the in format, then the out format, then 0. The two
            // directions then default to it, so setting only ai_aformat_in=1 makes all three 1.
            if (audioFormat < 0) {
                if (audioFormatIn >= 0) audioFormat = audioFormatIn;
                else if (audioFormatOut >= 0) audioFormat = audioFormatOut;
                else audioFormat = 0;
            }

            if (audioFormatIn < 0) audioFormatIn = audioFormat;
            if (audioFormatOut < 0) audioFormatOut = audioFormat;

            // v1 and v2 read the configured originals. v3 falls back to the already resolved v2,
            // so the in and out rates match unless one of them is set explicitly.
            int v1 = sampleRate;
            int v2 = sampleRateIn;
            int v3 = sampleRateOut;

            // Example: nothing set and format 0 gives 24000 for all three. Format 1 with no rates
            // gives 8000 for all three, and only ai_samplerate_in=16000 gives 16000 for all three.
            if (v1 < 0) {
                if (sampleRateIn > 0) v1 = sampleRateIn;
                else if (sampleRateOut > 0) v1 = sampleRateOut;
                else if (audioFormat > 0) v1 = 8000;
                else v1 = 24000;
            }

            if (v2 < 0) {
                if (sampleRate > 0) v2 = sampleRate;
                else if (v3 > 0) v2 = v3;
                else if (audioFormatIn > 0) v2 = 8000;
                else v2 = 24000;
            }

            // v2 is positive here unless the in rate was configured as 0, so the last two branches
            // run only in that case.
            if (v3 < 0) {
                if (sampleRate > 0) v3 = sampleRate;
                else if (v2 > 0) v3 = v2;
                else if (audioFormatIn > 0) v3 = 8000;
                else v3 = 24000;
            }

            sampleRate = v1;
            sampleRateIn = v2;
            sampleRateOut = v3;

            // Set only on success, so connect skips reconfiguring only after a full, valid
            // configuration.
            configured = true;

            return true;
        } catch (Throwable e) {
            // Any exception fails the configuration without changing state.
            app.logException(2, "(AI) config (" + PhoneEngine.formatInt(0) + ")", e);
            return false;
        }
    }

    /**
     * Opens the websocket to the resolved url, with the API key as a bearer header for both
     * providers. It returns true once the socket has started; the session reaches CONNECTED and
     * sends its setup only when the listener reports onConnected.
     */
    public final boolean connect() {
        try {
            // Configures lazily with no extra text when configure has not yet succeeded.
            if (!configured) {
                if (!configure("")) return false;
            }

            if (app.logLevel >= 3) log(3, "EVENT, (AI) connecting to (" + PhoneEngine.formatInt(provider) + ") " + url);

            // Set before the socket exists, so the status event already shows the connecting state
            // if the websocket init fails.
            setState(AISTATE_CONNECTING, 3);

            socket = new TTLS(app);
            socket.streamType = 1;
            // The listener only forwards to the private handlers, so connection, close and data
            // all follow the same state rules as the rest of the session.
            socket.SetListener(new TTLS.TtlsListener() {
                @Override
                public final void onConnected() {
                    OnConnected();
                }

                @Override
                public final void onDisconnected() {
                    OnDisconnected();
                }

                @Override
                public final void onData(byte[] buf, int len) {
                    OnRead(buf, len);
                }
            });

            String header = "Authorization: Bearer " + apiKey;
            // A negative init result means the socket did not start. The state then stays
            // CONNECTING and the socket field keeps the unstarted object.
            if (socket.InitAsWebsocket(true, url, header) < 0)
                return false;

            return true;
        } catch (Throwable e) {
            app.logException(2, "(AI) connect failed", e);
            return false;
        }
    }

    /**
     * Closes the socket, writes the recorded AI audio to ai_answer.wav when recording is on, sends
     * the end-of-stream marker if AI audio reached the call, and releases the buffers. Exceptions
     * are only traced.
     */
    public final void disconnect() {
        try {
            if (app.logLevel >= 3) log(3, "EVENT, (AI) disconnect (" + stateName(state) + " " + PhoneEngine.formatInt(recordMode) + ")");

            // DISCONNECTED is set before Terminate so that OnDisconnected, which turns any other
            // state into ERROR, treats this close as a normal one.
            setState(AISTATE_DISCONNECTED, 4);

            if (socket != null) socket.Terminate();
            socket = null;

            // A failure while writing is logged, and recordLength is reset either way, so a second
            // disconnect does not write the same audio again.
            if (recordMode > 0) {
                try {
                    if (app.logLevel >= 12) log(12, "EVENT, (AI) try storing audio to ai_answer.wav (" +
                            PhoneEngine.toStr(recordLength) + " bytes. samplerate: " + PhoneEngine.toStr(sampleRateOut) + ")");

                    if (recordBuf != null && recordLength > 0) {
                        if (app.logLevel >= 5) log(5, "EVENT, (AI) storing audio to ai_answer.wav (" +
                                PhoneEngine.toStr(recordLength) + " bytes. samplerate: " + PhoneEngine.toStr(sampleRateOut) + ")");

                        // Recorded bytes are at the AI output rate, and a rate below 8000 is
                        // treated as 24000. The audio is converted to 8000 Hz, and the resample
                        // buffer then becomes recordBuf.
                        int inSR = sampleRateOut;
                        if (inSR < 8000) inSR = 24000;
                        int outLength = PhoneEngine.resampledLength(recordLength, inSR, 8000);
                        if (resampleOut == null || resampleOut.length < outLength) resampleOut = new byte[outLength]; // no need to clear
                        recordLength = PhoneEngine.resample(recordBuf, 0, recordLength, resampleOut, 0, inSR, 8000);
                        recordBuf = resampleOut;

                        // The audio is 16-bit mono, so two bytes make one sample: 16000 bytes give
                        // 8000 samples, one second at 8000 Hz.
                        long numSamples = recordLength / 2L;
                        // A relative path, so the file lands in the process working directory and
                        // replaces the previous session's file.
                        WavFile w = WavFile.newWavFile(app, new File("ai_answer.wav"), 1, numSamples, 16, 8000L, false);
                        int[] buffer = new int[2];
                        try {
                            // Each sample is read at byte offset i<<1 and written as a single
                            // one-channel frame.
                            for (int i = 0; i < numSamples; i++) {
                                int s = ByteUtil.readSample(recordBuf, i << 1);
                                buffer[0] = s;
                                w.writeFrames(buffer, 1);
                            }
                        } finally {
                            // Closed in finally so a write failure still releases the file.
                            w.close();
                        }
                    }
                } catch (Throwable ex) {
                    app.logException(5, "(AI) WriteWaveFile", ex);
                }
                recordLength = 0;
            }

            // eofPending is set only when onAudioReceived streamed audio into the call. The three
            // bytes E, O, F are sent through the same stream path with source id 89.
            if (eofPending) {
                if (app.logLevel >= 9)
                    log(9, "EVENT, sent streaming audio EOF packet from AI");
                eofPending = false;
                final int msglen = 3;
                byte[] endOfStreamMessage = new byte[msglen];
                endOfStreamMessage[0] = (byte) 'E';
                endOfStreamMessage[1] = (byte) 'O';
                endOfStreamMessage[2] = (byte) 'F';
                app.streamData(1, call, 2,
                        endOfStreamMessage, msglen, null, 0, 89);
            }

            // Dropped so that a finished session holds no audio memory.
            resampleOut = null;
            resampleBuf = null;
            recordBuf = null;
        } catch (Throwable e) {
            app.traceException(5, "(AI) disconnect failed", e);
        }
    }

    /**
     * Synchronized with the other senders on this object, so only one frame is handed to the
     * socket at a time. quiet suppresses the level-12 logs and returns false when there is no
     * socket or the socket cannot send yet.
     */
    public final synchronized boolean sendMessage(String s, boolean quiet) {
        // CanSend is checked only until the first successful Send; after that, success depends
        // only on Send itself.
        if (socket == null || !sentOnce && !socket.CanSend()) {
            if (app.logLevel >= 12 && !quiet) log(12, "WARNING, (AI) cannot Send: " + s);
            return false;
        }
        if (app.logLevel >= 12 && !quiet) log(12, "EVENT, (AI) Send: " + s);
        if (!socket.Send(s)) return false;
        sentOnce = true;
        return true;
    }

    /**
     * Sends one chunk of caller audio. It requires a socket and a state from SETUP through
     * TRANSFER, converts the chunk to the configured input rate, wraps it as base64 in the
     * provider's JSON, and updates the state and counters only when the frame was sent.
     */
    public final synchronized boolean sendAudio(byte[] bytes, int len, int samplerate) {
        try {
            if (bytes == null || len <= 0) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send audio because invalid input " + PhoneEngine.toStr(len) + " " + stateName(state));
                return false;
            }

            if (socket == null) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send audio because no socket " + PhoneEngine.toStr(len) + " " + stateName(state));
                return false;
            }

            // Numeric window 4 to 8: audio before the setup is sent, or after a close or an error,
            // is dropped.
            if (state < AISTATE_SETUP || state >= AISTATE_DISCONNECTED) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send audio because not connected " + PhoneEngine.toStr(len) + " " + stateName(state));
                return false;
            }

            if (!sentOnce && !socket.CanSend()) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send audio because cannot " + PhoneEngine.toStr(len) + " " + stateName(state));
                return false;
            }

            if (app.logLevel >= 5 && !loggedFirstSend) {
                loggedFirstSend = true;
                log(12, "EVENT, (AI) send audio first " + PhoneEngine.toStr(len) + " " + PhoneEngine.toStr(0) + " " + PhoneEngine.toStr(samplerate) + " " + PhoneEngine.toStr(sampleRateIn));
            }

            // With cancelOnSend on, outgoing audio cancels the current reply, but not while a
            // cancel is pending and at most once every 3 seconds; for example, audio 2 seconds
            // after the last cancel sends none.
            if (cancelOnSend > 0 && !cancelPending && (lastCancelTime == 0 || PhoneEngine.nowMillis() - lastCancelTime > 3000))
                cancelResponse();

            // Converts only when both rates are real (above 1000) and differ; for example, 8000 Hz
            // call audio with an input rate of 24000 is converted up before encoding.
            if (samplerate != sampleRateIn && samplerate > 1000 && sampleRateIn > 1000) {
                // Allocated once per session with 40000 bytes and reused for every chunk.
                if (resampleBuf == null) resampleBuf = new byte[1000 * 40];
                len = PhoneEngine.resample(bytes, 0, len, resampleBuf, 0, samplerate, sampleRateIn);
                bytes = resampleBuf;
            }

            String encAudio = Base64.encodeToString(bytes, len);

            String cmd = "";
            if (provider == AIPROVIDER_CHATGPT) {
                // ChatGPT appends the audio to the server input buffer; the event id uses the
                // prefix aud_ and the shared idSeed counter.
                cmd = "{\"type\":\"input_audio_buffer.append\",\"event_id\":\"aud_"
                        + PhoneEngine.toStr(++idSeed) + "\",\"audio\":\"" +
                        encAudio + "\"} ";
            } else if (provider == AIPROVIDER_GEMINI) {
                // Gemini frames state the rate in the MIME type, using sampleRateIn, the rate the
                // audio was just converted to.
                String mimetype = "\"audio/pcm;rate=" + PhoneEngine.toStr(sampleRateIn) + "\"";
                cmd = "{\"realtimeInput\":{\"audio\":{\"data\":\"" + encAudio + "\",\"mimeType\":" + mimetype + "}}}";
            } else {
                return false;
            }

            // audioPending marks audio that requestResponse must commit. The state moves from
            // anything below SENT to SENT, or from RECV to SENDRECV.
            if (sendMessage(cmd, false)) {
                audioPending = true;
                audioSendCount++;
                if (state < AISTATE_SENT) setState(AISTATE_SENT, 5);
                else if (state == AISTATE_RECV) setState(AISTATE_SENDRECV, 6);
            }

            return true;
        } catch (Throwable e) {
            app.logException(5, "(AI) SendAudio failed", e);
            return false;
        }
    }

    /**
     * Sends text to the AI with the same socket and state checks as sendAudio, and records when
     * text was last sent for checkBargeIn.
     */
    public final synchronized boolean sendText(String texts, int mode) {
        try {
            if (app.logLevel >= 12) log(12, "EVENT, (AI) send text (" + PhoneEngine.toStr(-1) + "): " + texts);

            if (socket == null) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send text because no socket " + PhoneEngine.toStr(texts.length()) + " " + stateName(state));
                return false;
            }

            if (state < AISTATE_SETUP || state >= AISTATE_DISCONNECTED) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send text because not connected " + PhoneEngine.toStr(texts.length()) + " " + stateName(state));
                return false;
            }

            if (!sentOnce && !socket.CanSend()) {
                if (app.logLevel >= 12) log(12, "EVENT, (AI) (warn) ignore send text because cannot " + PhoneEngine.toStr(texts.length()) + " " + stateName(state));
                return false;
            }

            String s = "";
            if (provider == AIPROVIDER_CHATGPT) {
                // With no output media type configured, the request is always text-only, whatever
                // mode was passed.
                if (mediaTypeOut < 0) mode = 2;
                String outmode = mode == 2 ? "\"modalities\":[\"text\"]," : "";
                // The text goes out as the instructions of a response.create request, with escaped
                // quotes, backslashes and line breaks, so each call asks the service for a new
                // reply.
                s = "{\"type\":\"response.create\",\"event_id\":\"txt_" +
                        PhoneEngine.toStr(++idSeed) + "\",\"response\":{" + outmode + "\"instructions\":\"" +
                        escapeJson(texts) + "\"}}";
            } else if (provider == AIPROVIDER_GEMINI) {
                // Gemini receives the text as realtime input inside the same stream as the audio.
                s = "{\"realtimeInput\":{\"text\":\"" + escapeJson(texts) + "\"}}";
            } else {
                return false;
            }

            if (!sendMessage(s, false)) return false;

            // lastTextTime holds off automatic barge-in for 10 seconds, so the reply to this text
            // is not cancelled at once.
            lastTextTime = PhoneEngine.nowMillis();
            textSendCount++;

            if (state < AISTATE_SENT) setState(AISTATE_SENT, 7);
            else if (state == AISTATE_RECV) setState(AISTATE_SENDRECV, 8);

            return true;
        } catch (Throwable e) {
            app.logException(5, "(AI) SendText failed", e);
            return false;
        }
    }

    /**
     * For ChatGPT, commits any pending audio and then asks for a reply with response.create; the
     * commit is sent before the request. For Gemini it sends nothing and returns false.
     */
    public final synchronized boolean requestResponse() {
        try {
            if (audioPending) commitAudio();

            if (provider == AIPROVIDER_CHATGPT) {
                if (app.logLevel >= 8) log(8, "EVENT, (AI) GetResponse " + PhoneEngine.toStr(-1));
                String cmd = "{\"type\":\"response.create\",\"event_id\":\"gts_" +
                        PhoneEngine.toStr(++idSeed) + "\"}";
                return sendMessage(cmd, false);
            }

            return false;
        } catch (Throwable e) {
            app.logException(5, "(AI) GetResponse failed", e);
            return false;
        }
    }

    /**
     * Clears audioPending before the provider check, so a Gemini session drops the flag without
     * sending anything.
     */
    private synchronized boolean commitAudio() {
        try {
            if (!audioPending) return false;
            audioPending = false;

            if (provider == AIPROVIDER_CHATGPT) {
                if (app.logLevel >= 8) log(8, "EVENT, (AI) CommitAudio");
                String cmd = "{\"type\":\"input_audio_buffer.commit\",\"event_id\":\"com_" +
                        PhoneEngine.toStr(++idSeed) + "\"}";
                return sendMessage(cmd, false);
            }

            return false;
        } catch (Throwable e) {
            app.logException(5, "(AI) CommitAudio failed", e);
            return false;
        }
    }

    /**
     * The pending flag and the time are set before the provider check, so any call, including one
     * for Gemini, starts a new 3-second cancel throttle.
     */
    public final synchronized boolean cancelResponse() {
        try {
            cancelPending = true;
            lastCancelTime = PhoneEngine.nowMillis();

            if (provider == AIPROVIDER_CHATGPT) {
                if (app.logLevel >= 8) log(8, "EVENT, (AI) CancelResponse");

                String cmd = "{\"type\":\"response.cancel\",\"event_id\":\"cnl_" +
                        PhoneEngine.toStr(++idSeed) + "\"}";

                return sendMessage(cmd, false);
            }

            return false;
        } catch (Throwable e) {
            app.logException(5, "(AI) CancelResponse failed", e);
            return false;
        }
    }

    /**
     * Runs when the websocket opens. It sends the setup, then the optional start command, then for
     * ChatGPT an optional first reply request, and finally moves to SETUP, which enables sendAudio
     * and sendText.
     */
    private void OnConnected() {
        try {
            setState(AISTATE_CONNECTED, 9);

            if (app.logLevel >= 3) log(3, "EVENT, (AI) connected");

            // A configured setup command replaces the generated one entirely. An unknown provider
            // sends an empty string.
            String scmd1 = setupCmd.length() > 0 ? setupCmd : (provider == AIPROVIDER_CHATGPT ? GetSetupCmd_ChatGPT() : (provider == AIPROVIDER_GEMINI ? GetSetupCmd_Gemini() : ""));
            sendMessage(scmd1, false);

            // The start command is sent raw, after the setup, so it acts on the configured
            // session.
            if (startCmd.length() > 0) sendMessage(startCmd, false);

            // requestResponse can run here before SETUP because sendMessage does not check the
            // session state.
            if (answerOnConnect > 0 && provider == AIPROVIDER_CHATGPT)
                requestResponse();

            // Only moves forward, so a state already past SETUP is not set back.
            if (state < AISTATE_SETUP) setState(AISTATE_SETUP, 10);
        } catch (Throwable e) {
            app.logException(5, "(AI) OnConnected", e);
        }
    }

    /**
     * Any close not started by disconnect, which sets DISCONNECTED first, counts as an error.
     */
    private void OnDisconnected() {
        if (app.logLevel >= 3) log(3, "EVENT, (AI) disconnected");
        if (state != AISTATE_DISCONNECTED) setState(AISTATE_ERROR, 11);
    }

    /**
     * Classifies each incoming frame with substring tests rather than JSON parsing; the first
     * branch that matches handles the frame and returns. A value is cut from its start tag up to
     * the next double quote, and an empty value is logged as a warning. Frames that no branch
     * handles fall through to a level-7 log.
     */
    private void OnRead(byte[] bytes, int len) {
        try {
            if (bytes != null && len > 0) {
                final String s = PhoneEngine.bytesToString(bytes, len);

                if (app.logLevel >= 10) log(10, "EVENT, (AI) OnRead begin (" + PhoneEngine.toStr(s.length()) + "): " + s);

                if (provider == AIPROVIDER_CHATGPT) {
                    // An audio delta is handled only when the frame does not also contain the
                    // conversation.item.added type.
                    if (!s.contains("\"type\":\"conversation.item.added\"") && s.contains("\"type\":\"response.output_audio.delta\"")) {
                        // Base64 contains no double quote, so the next quote ends the audio data.
                        String data64 = extractBetween(s, "\"delta\":\"", "\"");
                        if (app.logLevel >= 10) log(10, "EVENT, (AI) xxxx audio read A (" + PhoneEngine.toStr(data64.length()) + "): " + data64);
                        if (data64 != null && data64.length() > 0) {
                            byte[] audioBytes = Base64.decodeToBytes(data64);
                            if (app.logLevel >= 10) log(10, "EVENT, (AI) xxxx audio read B (" + PhoneEngine.toStr(audioBytes.length) + ")");
                            onAudioReceived(audioBytes, audioBytes.length);
                            return;
                        }
                        else {
                            if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract audio data OnRead:\r\n" + s);
                            return;
                        }
                    } else if (s.contains("\"type\":\"response.output_text.delta\"")) {
                        String v = extractBetween(s, "\"delta\":\"", "\"");
                        if (v != null && v.length() > 0) {
                            onTextReceived(v);
                            return;
                        }
                        else {
                            if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract text data OnRead:\r\n" + s);
                            return;
                        }
                    } else if (transferDetect > 0 && s.contains("\"type\":\"response.tool_call\"") && s.contains("\"name\":\"call_transfer\"")) {
                        if (app.logLevel >= 3) log(3, "EVENT, (AI) call transfer requested " + transferNumber);

                        // Set before setState because the TRANSFER status event includes
                        // transferTarget, so that event already carries the number.
                        transferTarget = transferNumber;
                        setState(AISTATE_TRANSFER, 12);

                        // Only bargeInMode 0 leaves the current speech running during a transfer.
                        if (bargeInMode != 0) cancelResponse(); // stop any ongoing speech

                        // The peer line is passed only when the call is in states 12 to 14 and has
                        // a positive line; otherwise -1.
                        int index = -1;
                        if (call != null && call.callState >= 12
                                && call.callState < 15 && call.peerLine > 0) index = call.peerLine;

                        // transferTarget stays set only when the engine accepts the transfer, so
                        // statusString shows an empty target after a refusal.
                        if (!app.mainWindow.API_Transfer(index, transferNumber)) transferTarget = "";
                        else transferTarget = transferNumber;

                        return;
                    } else if (transcriptions > 0) {
                        if (s.contains("\"type\":\"input_audio_transcription.completed\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, false, true);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract full user transcription OnRead:\r\n" + s);
                                return;
                            }
                        } else if (s.contains("\"type\":\"input_audio_transcription.partial\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, false, false);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract partial user transcription OnRead:\r\n" + s);
                                return;
                            }
                        } else if (s.contains("\"type\":\"output_audio_transcription.completed\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, true, true);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract full AI transcription OnRead:\r\n" + s);
                                return;
                            }
                        } else if (s.contains("\"type\":\"output_audio_transcription.partial\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, true, false);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract partial AI transcription OnRead:\r\n" + s);
                                return;
                            }
                        }
                    }
                    // Errors are logged at level 3 whatever the content; the log method itself
                    // still applies the level filter.
                    if (s.contains("\"type\":\"error\"")) {
                        log(3, "WARNING, (AI) API error: " + s);
                        return;
                    }
                }
                else if (provider == AIPROVIDER_GEMINI) {
                    // The announced rate is applied before the audio below is handled, so audio in
                    // the same frame already plays at the new rate.
                    if (s.contains("rate=")) {
                        String rate64 = extractBetween(s, "rate=", "\"");
                        if (rate64 != null && rate64.length() > 0) {
                            int samplerate = PhoneEngine.parseInt(rate64);
                            if (samplerate >= 8000 && samplerate <= 48000) sampleRateOut = samplerate;
                        }
                    }

                    // Audio is taken from the first data field in the frame.
                    if (s.contains("\"audio_pcm\"") || s.contains("\"audio\":")) {
                        String data64 = extractBetween(s, "\"data\":\"", "\"");
                        if (data64 != null && data64.length() > 0) {
                            byte[] audioBytes = Base64.decodeToBytes(data64);
                            onAudioReceived(audioBytes, audioBytes.length);
                            return;
                        }
                        else {
                            if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract audio data OnRead:\r\n" + s);
                            return;
                        }
                    } else if (s.contains("\"text\"") && !(transcriptions > 0
                            && (s.contains("\"inputTranscription\"") || s.contains("\"outputTranscription\"")))) {
                        String v = extractBetween(s, "\"text\":\"", "\"");
                        if (v != null && v.length() > 0) {
                            onTextReceived(v);
                            return;
                        }
                        else {
                            if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract text data OnRead:\r\n" + s);
                            return;
                        }
                    } else if (transferDetect > 0 && s.contains("\"functionCall\"") && s.contains("\"name\":\"call_transfer\"")) {
                        if (app.logLevel >= 3) log(3, "EVENT, (AI) call transfer requested " + transferNumber);

                        transferTarget = transferNumber;
                        setState(AISTATE_TRANSFER, 13);

                        if (bargeInMode != 0) cancelResponse(); // stop any ongoing speech

                        int index = -1;
                        if (call != null && call.callState >= 12
                                && call.callState < 15 && call.peerLine > 0) index = call.peerLine;

                        if (!app.mainWindow.API_Transfer(index, transferNumber)) transferTarget = "";
                        else transferTarget = transferNumber;

                        return;
                    } else if (transcriptions > 0) {
                        if (s.contains("\"inputTranscription\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, false, true);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract user transcription OnRead:\r\n" + s);
                                return;
                            }
                        } else if (s.contains("\"outputTranscription\"")) {
                            String v = extractBetween(s, "\"text\":\"", "\"");
                            if (v != null && v.length() > 0) {
                                onTranscription(v, true, true);
                                return;
                            }
                            else {
                                if (app.logLevel >= 3) log(3, "WARNING, (AI) failed to extract AI transcription OnRead:\r\n" + s);
                                return;
                            }
                        }
                    }
                }

                // Includes any frame from a provider other than ChatGPT or Gemini.
                if (app.logLevel >= 7) log(7, "EVENT, (AI) OnRead (unhandled): " + s);
            }
        } catch (Throwable e) {
            app.logException(5, "(AI) OnWebSocketRead", e);
        }
    }

    /**
     * Builds the Gemini setup message with only the model, the response modalities, the system
     * instruction and the transcription flags. On any exception it returns an empty string, and
     * OnConnected then sends that empty string.
     */
    final String GetSetupCmd_Gemini() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"setup\":{"); // beginSetup
            builder.append("\"model\":\"" + model + "\",");                             // session.model
            builder.append("\"generationConfig\":{");                                   // session.generationConfig
            {
                // mediaTypeOut 0 sends an empty generationConfig; 2 asks for TEXT; 3 or above asks
                // for AUDIO and TEXT; 1 or unset (-1) asks for AUDIO.
                if (mediaTypeOut != 0) {
                    builder.append("\"response_modalities\":[");
                    if (mediaTypeOut != 2) builder.append("\"AUDIO\"");
                    if (mediaTypeOut >= 2) {
                        if (mediaTypeOut != 2) builder.append(",");
                        builder.append("\"TEXT\"");
                    }
                    builder.append("]");
                }
            }
            builder.append("},");
            if (systemPrompt.length() > 0) builder.append("\"systemInstruction\":\"" +
                    escapeJson(systemPrompt) + "\",");                                  // session.systemInstruction
            // transcriptions 1 enables input transcription, 2 output transcription, and 3 both.
            if (transcriptions == 1 || transcriptions == 3) builder.append("\"inputAudioTranscription\":{}," // session.inputAudioTranscription
                    );
            if (transcriptions == 2 || transcriptions == 3) builder.append("\"outputAudioTranscription\":{}," // session.outputAudioTranscription
                    );
            // the members above each end with a comma: drop the last one (JSON allows none before })
            if (builder.charAt(builder.length() - 1) == ',') builder.setLength(builder.length() - 1);
            builder.append("}}");                                                       // endSetup
            return builder.toString();
        } catch (Throwable e) {
            app.logException(5, "(AI) GetSetupCmd_Gemini", e);
            return "";
        }
    }

    /**
     * Builds the ChatGPT session.update message: output modalities, the optional transfer tool,
     * the instructions, the raw session extra, and an audio block with formats, rates, turn
     * detection, transcription, voice and language. It returns an empty string on any exception.
     */
    final String GetSetupCmd_ChatGPT() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("{");                                                    // beginSetup
            builder.append("\"type\":\"session.update\",");
            // The event id uses the prefix ses_ and the shared idSeed counter.
            builder.append("\"event_id\":\"ses_" + PhoneEngine.toStr(++idSeed) + "\",");
            builder.append("\"session\":{");                                        // session

            builder.append("\"type\":\"realtime\",");                               // session.type

            // Same mapping as for Gemini: 2 gives text, 3 or above gives audio and text, 1 or -1
            // gives audio, and 0 leaves the key out.
            if (mediaTypeOut != 0) {
                builder.append("\"output_modalities\":[");
                if (mediaTypeOut != 2) builder.append("\"audio\"");
                if (mediaTypeOut >= 2) {
                    if (mediaTypeOut != 2) builder.append(",");
                    builder.append("\"text\"");
                }
                builder.append("],");                                               // session.output_modalities
            }

            String instructions = systemPrompt;
            // Declares one function tool named call_transfer with no parameters; OnRead matches a
            // tool_call frame on that name.
            if (transferDetect > 0) {
                builder.append("\"tools\":[");                                      // session.tools
                builder.append("{");                                                // tool[1]

                builder.append("\"type\":\"function\",");

                builder.append("\"name\":\"call_transfer\",");
                builder.append("\"description\":\"" + escapeJson(transferPrompt) + "\",");

                builder.append("\"parameters\":{");                                 // session.parameters
                builder.append("\"type\":\"object\",");
                builder.append("\"properties\":{},");
                builder.append("\"required\":[]");
                builder.append("}");                                                // session.parameters

                builder.append("}");                                                // tool[1]
                builder.append("],");                                               // session.tools

                // append call forward prompt
                if (transferSystemPrompt.length() > 0) {
                    // The transfer instruction is skipped when both it and the system prompt
                    // mention forward or transfer, so the instructions do not say the same thing
                    // twice.
                    boolean addext = true;
                    if ((transferSystemPrompt.toLowerCase().contains("forward") || transferSystemPrompt.toLowerCase().contains("transfer")) &&
                            (instructions.toLowerCase().contains("forward") || instructions.toLowerCase().contains("transfer")))
                        addext = false;
                    if (addext) instructions += "\r\n" + transferSystemPrompt;
                }
            }

            // Written only when a system prompt exists, and then it includes any appended transfer
            // instruction.
            if (systemPrompt.length() > 0) builder.append("\"instructions\":\"" +
                    escapeJson(instructions) + "\",");                                 // session.instructions
            // Inserted verbatim as one or more JSON members, so it must be valid without a
            // trailing comma.
            if (sessionExtra.length() > 0) builder.append(sessionExtra + ",");           // session.sessionextra

            // The audio block is left out for media type 0 and 1 and included for every other
            // value, including unset -1.
            if (mediaTypeOut != 0 && mediaTypeOut != 1) {
                String fmtin = "audio/pcm";
                // Format 1 maps to mu-law, 2 to A-law, and anything else to linear PCM; the out
                // format follows the same mapping.
                switch (audioFormatIn) {
                    case 1:
                        fmtin = "audio/pcmu";
                        break;
                    case 2:
                        fmtin = "audio/pcma";
                        break;
                }
                String fmtout = "audio/pcm";
                switch (audioFormatOut) {
                    case 1:
                        fmtout = "audio/pcmu";
                        break;
                    case 2:
                        fmtout = "audio/pcma";
                        break;
                }
                builder.append("\"audio\":{");                                      // session.audio

                builder.append("\"input\":{");                                      // session.audio.input
                builder.append("\"format\":{\"type\":\"" + fmtin + "\"");           // session.audio.input.format
                // A rate of 0 leaves the rate key out.
                if (sampleRateIn > 0) builder.append(",\"rate\":" + sampleRateIn);  // session.audio.input.format.rate
                builder.append("}");                                                // session.audio.input.format
                // 1 sends null to switch server turn detection off. Values other than 1, 2 or 3
                // leave the key out.
                switch (turnDetection) {
                    case 1:
                        builder.append(",\"turn_detection\":null");                 // session.audio.input.turn_detection
                        break;
                    case 2:
                        builder.append(",\"turn_detection\":{\"type\":\"server_vad\"}"); // session.audio.input.turn_detection
                        break;
                    case 3:
                        builder.append(",\"turn_detection\":{\"type\":\"semantic_vad\"}"); // session.audio.input.turn_detection
                        break;
                }
                // Both transcription kinds use the same fixed transcription model.
                if (transcriptions == 1 || transcriptions == 3) {
                    builder.append(",\"input_audio_transcription\":{");             // session.audio.input.input_audio_transcription
                    builder.append("\"model\":\"gpt-4o-transcribe\"");              // session.audio.input.input_audio_transcription.model
                    builder.append("}");                                            // session.audio.input.input_audio_transcription
                }
                if (transcriptions == 2 || transcriptions == 3) {
                    builder.append(",\"output_audio_transcription\":{");            // session.audio.input.output_audio_transcription
                    builder.append("\"model\":\"gpt-4o-transcribe\"");              // session.audio.input.output_audio_transcription.model
                    builder.append("}");                                            // session.audio.input.output_audio_transcription
                }
                builder.append("},");                                               // session.audio.input

                // Voice and language are added only when set.
                builder.append("\"output\":{");                                     // session.audio.output
                builder.append("\"format\":{\"type\":\"" + fmtout + "\"");          // session.audio.output.format
                if (sampleRateOut > 0) builder.append(",\"rate\":" + sampleRateOut); // session.audio.output.format.rate
                builder.append("}");                                                // session.audio.output.format
                if (voice.length() > 0) builder.append(",\"voice\":\"" + voice + "\""); // session.audio.output.voice
                if (language.length() > 0) builder.append(",\"language\":\"" + language + "\""); // session.audio.output.language
                builder.append("}");                                                // session.audio.output

                builder.append("}");                                                // session.audio
            }

            // without the audio block the last member ends with a comma: drop it (JSON allows none before })
            if (builder.charAt(builder.length() - 1) == ',') builder.setLength(builder.length() - 1);
            builder.append("}");                                                    // session
            builder.append("}");                                                    // endSetup

            return builder.toString();
        } catch (Throwable e) {
            app.logException(5, "(AI) GetSetupCmd_ChatGPT", e);
            return "";
        }
    }

    /**
     * Handles one decoded chunk of AI audio: updates the state and counters, then, depending on
     * the engine's audio direction, plays it into the call at a rate the output mode needs,
     * streams it to the API, plays it as a buffer, and records it when recording is on.
     */
    final void onAudioReceived(byte[] bytes, int len) {
        try {
            if (len <= 0 || bytes == null) {
                if (app.logLevel >= 7) log(7, "EVENT, (AI) invalid audio received " + PhoneEngine.toStr(len));
                return;
            }

            // AI audio means the last cancel has been handled, which lets sendAudio and
            // checkBargeIn cancel again.
            cancelPending = false;
            audioRecvCount++;

            // SENT becomes SENDRECV, and states below RECV become RECV; SENDRECV and TRANSFER are
            // left as they are.
            if (state == AISTATE_SENT) setState(AISTATE_SENDRECV, 14);
            else if (state < AISTATE_RECV) setState(AISTATE_RECV, 15);

            // Direction 0 plays into the call, 1 streams to the API, and 2 plays a buffer.
            // Direction 3 does the first two and direction 4 does all three.
            int mode = app.aiAudioDirection();

            if (!firstAudioLogged) {
                if (app.logLevel >= 5) log(5, "EVENT, (AI) first audio packet received from AI. len: "
                        + PhoneEngine.toStr(len) + ", dir: " + PhoneEngine.toStr(mode) + ", rec: " + PhoneEngine.toStr(recordMode));
                firstAudioLogged = true;
            }

            // play audio
            if ((mode == 0 || (mode >= 3)) && app.isMediaEnabled(1, 2)) {
                // Output mode 2 takes 8000 Hz, so audio above 9000 Hz is converted down.
                if (app.audioOutMode == 2 && sampleRateOut > 9000) {
                    if (resampleOut == null || resampleOut.length < len) resampleOut = new byte[len];
                    int outLen = PhoneEngine.resample(bytes, 0, len, resampleOut, 0, sampleRateOut, 8000);
                    app.streamData(1, call, 2,
                            resampleOut, outLen, null, 8000, 81);
                } else if (app.audioOutMode == 3 || app.audioOutMode == 6) {
                    if (sampleRateOut < 9000 || sampleRateOut > 17000) {
                        int resampledLength = PhoneEngine.resampledLength(len, sampleRateOut, 16000);
                        if (resampleOut == null || resampleOut.length < resampledLength) resampleOut = new byte[resampledLength];
                        int outLen = PhoneEngine.resample(bytes, 0, len, resampleOut, 0, sampleRateOut, 16000);
                        app.streamData(1, call, 2,
                                resampleOut, outLen, null, 16000, 82);
                    } else {
                        app.streamData(1, call, 2,
                                bytes, len, null, sampleRateOut, 85);
                    }
                } else if (app.audioOutMode >= 8000 && sampleRateOut > 6000 && sampleRateOut != app.audioOutMode) {
                    // resample to the output rate
                    int resampledLength = PhoneEngine.resampledLength(len, sampleRateOut, app.audioOutMode);
                    // For example, output mode 16000 with 24000 Hz AI audio converts the chunk to
                    // 16000 Hz before streaming.
                    if (resampleOut == null || resampleOut.length < resampledLength) resampleOut = new byte[resampledLength];
                    int outLen = PhoneEngine.resample(bytes, 0, len, resampleOut, 0, sampleRateOut, app.audioOutMode);
                    app.streamData(1, call, 2,
                            resampleOut, outLen, null, app.audioOutMode, 83);
                } else if (app.audioOutMode == 5) {
                    // Mode 5 always copies into resampleOut first, so convertSamples rewrites a
                    // copy and never the decoded chunk the later branches still use.
                    int resampledLength = PhoneEngine.resampledLength(len, sampleRateOut, 16000);
                    if (resampleOut == null || resampleOut.length < resampledLength) resampleOut = new byte[resampledLength];
                    int outLen = len;
                    if (sampleRateOut < 9000 || sampleRateOut > 17000) {
                        outLen = PhoneEngine.resample(bytes, 0, len, resampleOut, 0, sampleRateOut, 16000);
                    } else {
                        System.arraycopy(bytes, 0, resampleOut, 0, len);
                    }
                    // convertSamples takes a sample count, two bytes per sample.
                    ByteUtil.convertSamples(resampleOut, outLen / 2);
                    app.streamData(1, call, 2,
                            resampleOut, outLen, null, 16000, 84);
                } else {
                    // All other modes get the audio at its own rate.
                    app.streamData(1, call, 2,
                            bytes, len, null, sampleRateOut, 85);
                }
                // Set only on this path, so disconnect sends the end-of-stream marker only when
                // audio was played into the call.
                eofPending = true;
            }

            // stream audio buffer to the api
            if ((mode == 1 || mode >= 3) && app.mainWindow != null) {
                // -1 when the call has no positive peer line.
                int index = -1;
                if (call != null && call.peerLine > 0) index = call.peerLine;
                app.mainWindow.API_StreamSoundBuff(1, index, bytes, len, sampleRateOut, true);
            }

            // play audio buffer
            if ((mode == 2 || mode == 4) && app.mainWindow != null) {
                // The buffer plays with the app-level play option at the AI output rate.
                app.mainWindow.API_PlayBuff(true, bytes, len, false, app.aiPlayBuffOption, sampleRateOut, 0);
            }

            // record audio
            if (recordMode > 0) {
                if (recordBuf == null) recordBuf = new byte[recordCapacity];
                // Grows by doubling when the chunk would reach capacity; for example, 999000 used
                // bytes plus a 2000-byte chunk moves to a 2000000-byte buffer, keeping the data
                // already recorded.
                if ((recordLength + len) >= recordCapacity) {
                    byte[] buf2 = new byte[recordLength];
                    System.arraycopy(recordBuf, 0, buf2, 0, recordLength);
                    recordCapacity <<= 1; // Double the capacity
                    recordBuf = new byte[recordCapacity];
                    System.arraycopy(buf2, 0, recordBuf, 0, recordLength);
                }
                System.arraycopy(bytes, 0, recordBuf, recordLength, len);
                recordLength += len;
            }
        } catch (Throwable e) {
            app.logException(5, "(AI) OnAudioReceived", e);
        }
    }

    /**
     * Decides whether to cancel the AI's current reply. Mode 0 or no call does nothing, mode 2
     * always cancels, and otherwise the cancel depends on the call's error and retry counts and
     * the audio direction, within the 3-second throttle.
     */
    public final void checkBargeIn() {
        if (bargeInMode == 0 || call == null) return;
        // Automatic mode stays quiet for text-only output and for 10 seconds after any chat or
        // text, so replies to typed input are not cut off.
        if (bargeInMode <= 0) {
            if (app.aiMediaTypeOut == 2) return;
            if (lastChatTime != 0 && PhoneEngine.nowMillis() - lastChatTime < 10000) return;
            if (lastTextTime != 0 && PhoneEngine.nowMillis() - lastTextTime < 10000) return;
        }
        // Mode 2 skips the throttle and the pending check.
        if (bargeInMode == 2 /* always cancel */) {
            cancelResponse();
            return;
        }

        // cancel the AI response depending on the call's talk state and the audio direction
        if (!cancelPending && (lastCancelTime == 0 || PhoneEngine.nowMillis() - lastCancelTime >= 3000)) {

            // With either count at 3 or more, direction 1 cancels, and so does any direction other
            // than 2 with a positive mode. Otherwise, when either count is 2, direction 2 cancels,
            // and so does any direction other than 1 with a positive mode.
            int mode = app.aiAudioDirection();
            if (call.errorCount >= 3 || call.retryCount2 >= 3) {
                if (mode == 1 || (bargeInMode > 0 && mode != 2)) cancelResponse();

            } else if (call.errorCount == 2 || call.retryCount2 == 2 || call.errorCount == 4 || call.retryCount2 == 4) {

                if (mode == 2 || (bargeInMode > 0 && mode != 1)) cancelResponse();
            }
        }
    }

    /**
     * Reports AI text as a CHAT event and, depending on the audio direction, sends it to the other
     * party or passes it to the incoming-chat handler, updating lastChatTime on each path.
     */
    public final void onTextReceived(String text) {

        if (text == null || text.length() <= 0) return;

        textRecvCount++;

        if (state == AISTATE_SENT) setState(AISTATE_SENDRECV, 16);
        else if (state < AISTATE_RECV) setState(AISTATE_RECV, 17);

        if (app.logLevel >= 5) log(5, "EVENT, (AI) text received: " + text);

        // -3 is sent as the peer line when the call has no positive line.
        int peerline = -3;
        if (call != null && call.peerLine > 0) peerline = call.peerLine;

        int mode = app.aiAudioDirection();

        // With sub ids on, each event gets the next shared counter value, such as
        // CHAT,2,17,AI,text.
        boolean addsubid = PhoneEngine.chatSubIds > 0;
        if (addsubid) {
            ++textEventCounter;
            app.sendEvent("CHAT," +  PhoneEngine.toStr(peerline) + "," + PhoneEngine.toStr(textEventCounter) +
                            ",AI," + PhoneEngine.escapeChat(text), 0,
                    182);
        } else {
            app.sendEvent("CHAT," +  PhoneEngine.toStr(peerline) + ",AI," + PhoneEngine.escapeChat(text), 0,
                    183);
        }
        lastChatTime = PhoneEngine.nowMillis();

        if ((mode == 1 || mode >= 3) && app.mainWindow != null) {

            String address = "";
            // Without a call, the engine's default chat peer is used; an empty address sends
            // nothing.
            if (call != null) address = call.getOtherPartyUsername(true);
            else address = PhoneEngine.defaultChatPeer;
            if (address.length() > 0) {
                // Without sub ids, the counter is advanced only here, so each outgoing chat still
                // gets a fresh id.
                if (!addsubid) ++textEventCounter;
                app.mainWindow.API_SendChat(peerline, address, "AI", text, textEventCounter);
                lastChatTime = PhoneEngine.nowMillis();
            }
        }

        // lastChatTime changes only when the handler reports success.
        if ((mode == 2 || mode >= 3) && app.mainWindow != null && call != null) {
            app.lastIncomingChatTime = PhoneEngine.nowMillis();
            boolean result = app.mainWindow.IncomingChat(call, text);
            if (result) lastChatTime = PhoneEngine.nowMillis();
        }
    }

    /**
     * Reports a transcription as a CHAT event labelled TRANSCRIPTION_OUT for AI speech or
     * TRANSCRIPTION_IN for user speech, with _PARTIAL added for partial text.
     */
    public final void onTranscription(String text, boolean aitext, boolean full) {

        if (text == null || text.length() <= 0) return;

        // Partial text is reported only when transcriptions is 4 or more; full text needs any
        // positive value.
        if (transcriptions <= 0 || (!full && transcriptions < 4)) return;

        if (app.logLevel >= 5) log(5, "EVENT, (AI) transcription received from " + (aitext ? "AI" : "USER") +
                (full ? " (full)" : " (partial)") + ": " + text);

        int peerline = -3;
        if (call != null && call.peerLine > 0) peerline = call.peerLine;

        boolean addsubid = PhoneEngine.chatSubIds > 0;
        if (addsubid) {
            ++textEventCounter;
            app.sendEvent("CHAT," +  PhoneEngine.toStr(peerline) + "," + PhoneEngine.toStr(textEventCounter) +
                            ",TRANSCRIPTION_" + (aitext ? "OUT" : "IN") + (full ? "" : "_PARTIAL") +
                            "," + PhoneEngine.escapeChat(text), 0,
                    182);
        } else {
            app.sendEvent("CHAT," +  PhoneEngine.toStr(peerline) + ",TRANSCRIPTION_" + (aitext ? "OUT" : "IN") +
                    (full ? "" : "_PARTIAL") + "," + PhoneEngine.escapeChat(text), 0,
                    183);
        }
    }

    /**
     * Returns a readable name for logs; values outside the table return unknown followed by the
     * number.
     */
    public static String stateName(int s) {
        switch (s) {
            case AISTATE_NOTSET: return "notset";
            case AISTATE_INIT: return "init";
            case AISTATE_CONNECTING: return "connecting";
            case AISTATE_CONNECTED: return "connected";
            case AISTATE_SETUP: return "setup";
            case AISTATE_SENT: return "sent";
            case AISTATE_RECV: return "recv";
            case AISTATE_SENDRECV: return "sendrecv";
            case AISTATE_TRANSFER: return "transfer";
            case AISTATE_DISCONNECTED: return "disconnected";
            case AISTATE_ERROR: return "error";
            case AISTATE_UNKNOWN: return "unknown";
            default: return "unknown" + PhoneEngine.toStr(s);
        }
    }

    /**
     * Comma-separated state and the four counters, with the text receive count listed twice.
     */
    public final String statsString() {
        return PhoneEngine.toStr(state) + "," + PhoneEngine.toStr(audioSendCount) + ","
                + PhoneEngine.toStr(audioRecvCount) + "," + PhoneEngine.toStr(textSendCount) + ","
                + PhoneEngine.toStr(textRecvCount) + "," + textRecvCount;
    }

    /**
     * CSV status line: AI, peer line (-1 without a call), call id, other party, state, the four
     * counters and the transfer target. setState sends it on every change.
     */
    public final String statusString() {
        int peerline = -1;
        String callid = "";
        String contactID = "";
        if (call != null) {
            peerline = call.peerLine;
            callid = call.callId;
            contactID = call.getOtherPartyUsername(true);
        }

        return "AI," + PhoneEngine.csvInt(peerline) + ","
                + PhoneEngine.csvStr(callid) + ","
                + PhoneEngine.csvStr(contactID) + ","
                + PhoneEngine.csvInt(state) + ","
                + PhoneEngine.csvInt(audioSendCount) + ","
                + PhoneEngine.csvInt(audioRecvCount) + ","
                + PhoneEngine.csvInt(textSendCount) + ","
                + PhoneEngine.csvInt(textRecvCount) + ","
                + PhoneEngine.csvStr(transferTarget);
    }

    /**
     * Does nothing when the state is unchanged, so each change is logged and reported exactly
     * once. srcid identifies the calling site in the log.
     */
    final void setState(int newstate, int srcid) {
        if (state == newstate) return;

        if (app.logLevel >= 5) log(5, "EVENT, (AI) status change from " + stateName(state) + " to " +
                stateName(newstate) + " (from: " + PhoneEngine.toStr(srcid) + ")");

        state = newstate;

        app.sendEvent(statusString(), 0, 264);
    }

    /**
     * Delegates to the engine with the final flag false; OnRead treats a null or empty result as a
     * failed extraction.
     */
    final String extractBetween(String v, String startTag, String endTag) {
        return app.substringBetween(v, startTag, endTag, false);
    }

    /**
     * Escapes only backslash, double quote, newline and carriage return, and returns the input
     * unchanged when none of them is present. Backslashes go first so the ones added later are not
     * doubled.
     */
    private static String escapeJson(String value) {
        if (value == null) return "";
        if (!(value.contains("\\") || value.contains("\"") || value.contains("\r") || value.contains("\n")))
            return value;

        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Checks the level before building the message; writes to the call's log when there is a call,
     * otherwise to the engine's log.
     */
    final void log(int level, String s) {
        if (app.logLevel < level) return;

        if (call != null) call.logMessage(level, s);
        else app.writeLog(level, s, false);
    }

    // config override methods (ai_*=<value> lines)

    private String parseConfigValue(String key) {
        // Only the first occurrence of the key is examined.
        int i = configText.indexOf(key + "=");
        if (i < 0) return "";
        // The key must start the text or follow a line break, a space or a tab; a key such as
        // xai_model= returns empty even if a proper ai_model= line comes later.
        if (!(i == 0 || configText.charAt(i - 1) == '\n' || configText.charAt(i - 1) == '\r'
                || configText.charAt(i - 1) == ' ' || configText.charAt(i - 1) == '\t')) return "";
        // The value runs to the first space, CR, LF, tab or '=', so ai_url=a?b=c yields a?b.
        String result = configText.substring(i + key.length() + 1).trim();
        i = result.indexOf(' ');
        if (i > 0) result = result.substring(0, i);
        i = result.indexOf('\r');
        if (i > 0) result = result.substring(0, i);
        i = result.indexOf('\n');
        if (i > 0) result = result.substring(0, i);
        i = result.indexOf('\t');
        if (i > 0) result = result.substring(0, i);
        i = result.indexOf('=');
        if (i > 0) result = result.substring(0, i);
        result = result.trim();
        // Surrounding quotes are removed last, after the cut at the first space, so quotes cannot
        // carry a value that contains spaces.
        if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
            result = result.substring(1, result.length() - 1).trim();
        return result;
    }

    /**
     * An empty or missing value keeps preval, so text cannot set a string setting to empty.
     */
    private String getConfigString(String key, String preval) {
        String val = parseConfigValue(key);
        return val.length() > 0 ? val : preval;
    }

    /**
     * A negative result keeps preval, so text cannot set a numeric setting back to -1.
     */
    private int getConfigInt(String key, int preval) {
        int val = PhoneEngine.parseIntOr(parseConfigValue(key), preval);
        return val >= 0 ? val : preval;
    }

}
