package quarivia;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Quarivia API channel: receives API requests (UDP and other transports),
 * extracts their parameters and formats the results sent back.
 */
public final class ApiListener {
    private PhoneEngine api = null;
    // Server sockets
    private ServerSocket serverSocket = null, serverSocket2 = null;
    private Socket clientSocket = null;
    DatagramSocket udpSocket = null;
    private volatile boolean stopped = false;
    /**
     * checkMode 3 disables the minimum-length wait in processReceived.
     */
    int checkMode = 0; private int retryCount = 0, errorCount = 0, connecting = 0;
    int lastStatus = 0; private int httpVersion = -1, connectionKind = -1, apiMode = -1, commandMode = -1;
    // Request accumulator and cached parameters
    private ConnectionInfo currentRequest = null;
    private ConcurrentHashMap<String, String> params = null;
    private String functionName = "", firstParam = "", secondParam = "";
    private int paramIndex = 0;
    long startTime = 0L; boolean connected = false;
    // Remote endpoint of the UDP channel
    String remoteAddress = ""; int connectPort = 19421;
    private int tlsConnectMode = 0, nonTlsConnectMode = 0, receivedCount = 0;
    public boolean connected2 = false;
    /**
     * The buffer is larger than the 19800 bytes read per datagram.
     */
    private byte[] receiveBuffer = new byte[21024];
    private MAsyncTask udpTask = null, sendTask = null, receiveTask = null, heartbeatTask = null;

    /** Runs the UDP API channel, receiving datagrams and dispatching commands until the API engine stops. */
    public final void runUdp() {
        int step = 0;
        try {
            long lastUdpActivityAt = PhoneEngine.nowMillis();
            DatagramPacket packet = null;
            int rxErrors = 0;
            while (!stopped && api != null && !api.shuttingDown && lastStatus >= 0) {
                try {
                    step = 2;
                    // Nothing received within 30 seconds: reset the UDP transport once
                    if (lastStatus < 2 && lastUdpActivityAt != 0L && !PhoneEngine.playbackActive && !PhoneEngine.recording
                            && PhoneEngine.nowMillis() - lastUdpActivityAt > 30000L) {
                        step = 201;
                        // Clearing the timestamp makes the reset fire at most once, since nothing
                        // in this loop sets it again. The check also stops applying once any
                        // datagram sets lastStatus to 2.
                        lastUdpActivityAt = 0L;
                        api.resetTransport("wpapi_udp");
                    }
                    if (packet == null) {
                        step = 202;
                        // A reused packet keeps the length of the last datagram it received. The
                        // length is therefore set back to 19800 before every receive; without
                        // this, one short datagram would cap the size of every later one. A
                        // datagram longer than 19800 bytes is cut to that length.
                        packet = new DatagramPacket(receiveBuffer, 19800);
                    } else {
                        step = 203;
                        packet.setData(receiveBuffer, 0, 19800);
                        packet.setLength(19800);
                    }
                    step = 3;
                    udpSocket.receive(packet);
                    step = 4;
                    if (stopped) break;
                    if (packet == null) {
                        step = 5;
                        PhoneEngine.sleepBackoff(rxErrors);
                        // The backoff counter stops at 10. It drops back to 0 after a datagram is
                        // processed without error.
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    if (packet.getLength() > 40002) {
                        step = 6;
                        PhoneEngine.sleepBackoff(rxErrors);
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    if (packet.getLength() <= 0) {
                        step = 7;
                        PhoneEngine.sleepBackoff(rxErrors);
                        if (++rxErrors > 10) rxErrors = 10;
                        continue;
                    }
                    step = 8;
                    String remoteHost = api.addressToString(packet.getAddress());
                    int remotePortNum = packet.getPort();
                    // Any datagram of acceptable length marks the channel active, even one whose
                    // sender is not allowed.
                    lastStatus = 2;
                    // The sender becomes the reply endpoint only if its port is above 2, its host
                    // is non-empty and differs from the current endpoint, and it passes
                    // isAllowedHost. Cached responses are then resent to it. The datagram's text
                    // is processed at the next step either way.
                    if (remotePortNum > 2 && remoteHost.length() > 0 && (remotePortNum != connectPort || !remoteHost.equals(remoteAddress))
                            && api.isAllowedHost(remoteHost)) {
                        step = 9;
                        remoteAddress = remoteHost; connectPort = remotePortNum; api.remotePort = connectPort;
                        logWpapi(5, "EVENT, wpapiconnectport set to f " + PhoneEngine.formatInt(api.remotePort));
                        logWpapi(5, "EVENT,wpapi remote address set to " + api.formatAddress(remoteAddress, connectPort));
                        connected2 = true;
                        resendCached(null, 3, 2);
                    }
                    // Only getLength() bytes are decoded, because the shared buffer still holds
                    // bytes from earlier, longer datagrams.
                    processReceived(null, 3, PhoneEngine.decodePacket(packet.getData(), packet.getLength()));
                    rxErrors = 0;
                } catch (Throwable ex) {
                    // After a stop, errors end the loop silently. Otherwise clients are closed and
                    // a short backoff runs before the next receive.
                    if (!stopped && api != null && !api.shuttingDown && lastStatus >= 0) {
                        if (api.logLevel >= 3) {
                            if (api.errorDetailLevel < 3) api.logError(4, "(wpapi) RunUDP (" + PhoneEngine.formatInt(step) + ")", ex);
                            else api.logMessage(5, "EVENT,ctch on (wpapi) RunUDP (" + PhoneEngine.formatInt(step) + ")");
                        }
                        closeClients(3, 16);
                        PhoneEngine.sleepBackoff(1L);
                    }
                }
            }
        } catch (Throwable ex) { api.logError(4, "(wpapi) RunUDPExtern (" + PhoneEngine.formatInt(step) + ")", ex); }
        // This runs on every exit, including a stop and an error outside the loop.
        closeConnections(3, 5);
    }

    /** Starts the API tasks for each channel that is enabled. */
    public final void startTasks() {
        try { if (stopped) return; startTime = PhoneEngine.nowMillis();
            // startApi runs only while no channel counter or status is set yet.
            if (retryCount <= 0 && errorCount <= 0 && connecting <= 0 && lastStatus <= 0) { startApi(); }
            tlsConnectMode = api.getIntSetting("tlscert_wsapitlsconnect", tlsConnectMode); nonTlsConnectMode = api.getIntSetting("tlscert_wsapinontlsconnect", nonTlsConnectMode);
            // One task is started per enabled channel, each told apart by its taskId.
            if (lastStatus > 0) { udpTask = new MAsyncTask(api); udpTask.taskId = 25; udpTask.start(); }
            if (retryCount > 0) { sendTask = new MAsyncTask(api); sendTask.taskId = 22; sendTask.start(); }
            if (errorCount > 0) { receiveTask = new MAsyncTask(api); receiveTask.taskId = 23; receiveTask.start(); }
            if (connecting > 0) { heartbeatTask = new MAsyncTask(api); heartbeatTask.taskId = 24; heartbeatTask.start(); }
            // startTime stays non-zero if startup throws before this line.
            startTime = 0L; connected = true;
        } catch (Throwable ex) { api.logError(4, "(wpapi) runExExtern", ex); }
    }

    /** Whether a connection's data can be processed now. */
    private boolean canProcess(ConnectionInfo connection, int kind) {
        if (stopped) { return false; }
        // Kind 3, the kind runUdp passes, is always processable. A null connection defers to
        // isReady.
        if (kind == 3) { return true; }
        if (connection == null) return isReady();
        if (connectionKind < 0) return false;
        if (connection.reader != null && connection.reader.state != 2) return false;
        if (connection.reader != null && connectionKind > 1) return true;
        if (connection.remotePort > 0) return false;
        if (connection.bytesOut <= 0 && connection.bytesIn <= 0) return false;
        return true;
    }

    /** Whether a source without a connection is ready to be processed. */
    final boolean isReady() {
        if (stopped) return false;
        if (lastStatus > 0) return true;
        if (connectionKind > 1) return true;
        if (httpVersion > 0) return false;
        return true;
    }

    /** Accumulates incoming text, then dispatches each complete command via processCommandExtern. */
    private void processReceived(ConnectionInfo connection, int kind, String text) { int step = 0; try {
            step = 1;
            // Empty text is ignored. Null text throws and is only logged by the catch below.
            if (text.length() <= 0) return;
            if (connection == null) {
                step = 2;
                // Without a connection, as on UDP, all received text goes into one shared
                // accumulator. Fragments from consecutive datagrams are joined into a single
                // request buffer.
                if (currentRequest == null) currentRequest = new ConnectionInfo(-1, null, null, null, null);
                connection = currentRequest;
            }
            step = 3;
            connection.label += text;
            // Poll, notification and keepalive traffic is logged only at level 6 and above.
            if (api.logLevel >= 5 && (api.logLevel >= 6 || (connection.label.indexOf("API_Poll") < 0 && connection.label.indexOf("API_GetNotifications") < 0 && connection.label.indexOf("API_HTTPKeepAlive") < 0))) {
                step = 4;
                logWpapi(6, "EVENT,wpapi receivedin (" + PhoneEngine.formatInt(connection.label.length()) + ") " + connection.label);
            }
            // Too short to hold a request: wait for more data
            if (connection.label.length() < 10 && checkMode != 3) {
                if (api.logLevel >= 5) { logWpapi(5, "EVENT,wpapi wait for more " + PhoneEngine.formatInt(connection.label.length()) + ": " + connection.label); }
                return;
            }
            if (!connected2) { connected2 = true; }
            if (connection != null) { receivedCount++; connection.bytesOut++; }
            if (api.sessionState == 1) { api.sessionState = 2; }
            step = 5;
            if (api.pendingState < 0) { boolean debugFlag = PhoneEngine.debugFlag; }
            step = 8;
            // At most 99 commands are handled per call. The loop stops early when
            // processCommandExtern returns false or the buffer becomes empty. Any remainder stays
            // buffered for the next call.
            for (int attempt = 0; attempt < 99 && processCommandExtern(connection, kind); attempt++) {
                if (connection.label.length() <= 0) return;
            }
    } catch (Throwable ex) { api.logError(4, "(wpapi) ProcessReceived (" + PhoneEngine.formatInt(step) + ")", ex); } }

    /** Extracts a named parameter from text using fallback marker strategies
     *  (XML tags, JSON, query strings, HTTP headers), caching param1/param2. */
    private String getParamEx(String input, String name) { String result = ""; try {
        String paramName = name.trim().toLowerCase(PhoneEngine.locale);
        // The BOFLINE marker is removed. For a non-function parameter, a second marker is also
        // removed when the text then starts with "function=".
        if (input.contains("BOFLINE")) {
            input = api.removeMarker(input, "BOFLINE", true);
            if (!paramName.equalsIgnoreCase("function") && input.indexOf("function=") == 0 && input.contains("BOFLINE"))
                input = api.removeMarker(input, "BOFLINE", true);
        }
        if (paramName.length() <= 0) return result;
        // The first non-empty match wins, so tagged and quoted forms are tried before loose ones.
        // For example, with "?line=2&x=1" and name "line", the "?line=" / "&" pattern gives "2".
        if (result.length() <= 0) result = api.extractValue(input, "<" + paramName + ">", "</" + paramName + ">", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ">", "<", false);
        if (result.length() <= 0) result = api.extractValue(input, "\"" + paramName + "\":\"", "\"", false);
        if (result.length() <= 0) result = api.extractValue(input, "&" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "/" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "?" + paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, "&" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, "name=\"" + paramName + "\" value=\"", "\"", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", "&", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", "\r", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ":", "\r", false);
        if (result.length() <= 0) result = api.extractValue(input, "?" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, "/" + paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + "=", " ", false);
        if (result.length() <= 0) result = api.extractValue(input, paramName + ":", " ", false);
        // A value that runs to the end of a request line loses its suffix: "2 HTTP/1.1" becomes
        // "2".
        if (result.indexOf(" HTTP/") >= 0) { result = result.substring(0, result.indexOf(" HTTP/")); }
        if (result.indexOf("CRLF") >= 0) { result = api.replaceToken(result, "CRLF", "\r\n", true); }
        result = result.trim();
        // One layer of quotes is removed, double before single, then a trailing semicolon. For
        // example, "\"abc\"" becomes abc.
        if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"') {
            result = result.substring(1, result.length() - 1); result = result.trim();
        }
        if (result.length() > 1 && result.charAt(0) == '\'' && result.charAt(result.length() - 1) == '\'') {
            result = result.substring(1, result.length() - 1); result = result.trim();
        }
        if (result.length() > 0 && result.charAt(result.length() - 1) == ';') {
            result = result.substring(0, result.length() - 1); result = result.trim();
        }
        result = api.normalizeValue(result);
        // Only the first non-empty value at positions 1 and 2 is cached; later values do not
        // replace it.
        if (result.length() > 0 && (!paramName.equalsIgnoreCase("function"))) { // cache the first two parameters
            if (paramIndex == 1 && firstParam.length() <= 0) firstParam = result;
            if (paramIndex == 2 && secondParam.length() <= 0) secondParam = result; return result;
        } if (result.length() > 0) {
            if (result.length() > 0 && paramName.equalsIgnoreCase("function") && api.logLevel >= 5 && functionName.length() > 0
                    && (!result.equalsIgnoreCase(functionName)))
                { logWpapi(5, "EVENT,cached function does not match: " + result + " / " + functionName); }
            return result;
        } if (paramName.equalsIgnoreCase("function")) { return functionName;
        } if (paramIndex == 1 && firstParam.length() > 0) { return firstParam;
        } if (paramIndex != 2 || secondParam.length() <= 0) { return result;
        } return secondParam;
    } catch (Throwable ex) { api.logError(4, "(wpapi) GetParamEx", ex); return result; } }

    /** Gets a parameter from the parsed parameter map or the request text, falling
     *  back to positional paramN names and the cached first/second parameters.
     *  Surrounding quotes are removed. */
    private String getParam(final String bufIn, String name, final String defaultIn) {
        String result = "";
        if (name == null) name = "";
        String paramName = name.trim().toLowerCase(PhoneEngine.locale);
        // paramIndex counts getParam calls since the last "function" lookup. Parameters must
        // therefore be requested in positional order. For example, function then line then number
        // gives line index 1 (param1) and number index 2 (param2).
        if (paramName.equalsIgnoreCase("function")) paramIndex = 0;
        else paramIndex++;
        // The parsed map takes priority over the raw request text.
        if (paramName.length() > 0 && params != null && !params.isEmpty()) result = params.get(paramName);
        if ((result == null || result.length() <= 0) && params != null && !params.isEmpty()) result = params.get("param" + PhoneEngine.formatInt(paramIndex));
        if ((result == null || result.length() <= 0) && paramName.length() > 0) result = getParamEx(bufIn, paramName);
        // A request with no function value but an "extcmd_" prefix yields a function name that
        // keeps that prefix.
        if ((result == null || result.length() <= 0) && paramName.length() > 0 && paramName.equals("function") && bufIn.contains("extcmd_")) {
            result = api.extractValue(bufIn, "extcmd_", "=", false).trim(); if (result.length() > 0) result = "extcmd_" + result; }
        if (result == null || result.length() <= 0) result = getParamEx(bufIn, "param" + PhoneEngine.formatInt(paramIndex));
        if (result == null || result.length() <= 0) { if (paramIndex == 1 && firstParam.length() > 0) { return firstParam; } if (paramIndex == 2 && secondParam.length() > 0) { return secondParam; } }
        if (result != null && result.length() > 0) {
            result = result.trim(); if (result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
                result = result.substring(1, result.length() - 1).trim(); if (result.length() > 1 && result.charAt(0) == '\'' && result.charAt(result.length() - 1) == '\'')
                result = result.substring(1, result.length() - 1).trim(); if (result == null || result.length() <= 0) return defaultIn;
            // The literal "undefined" becomes an empty string, not defaultIn.
            result = api.resolveValue(result, result); if (result.equalsIgnoreCase("undefined")) result = ""; return result;
        } else return defaultIn;
    }

    /** getParam parsed as an integer, returning defaultValue when missing or, for "line", out of range. */
    private int getIntParam(final String buf, final String name, final int defaultValue) {
        String stringValue = getParam(buf, name, "");
        if (stringValue.length() <= 0) return defaultValue;
        final int result = PhoneEngine.parseIntValue(stringValue, defaultValue);
        // A value is accepted if it lies in -3..maxParamIndex+1 or equals the default. Outside
        // that range only "line" falls back to the default; other names return the value
        // unchanged.
        if (result >= -3 && result <= api.maxParamIndex + 1 || result == defaultValue) return result;
        if (name.equalsIgnoreCase("line")) return defaultValue; return result;
    }

    /** getParam parsed as a boolean, defaulting to defaultValue when missing. */
    private boolean getBoolParam(final String buf, final String name, final boolean defaultValue) {
        final String stringValue = getParam(buf, name, ""); return PhoneEngine.parseBoolValue(stringValue, defaultValue);
    }

    /** getParam decoded into a byte array, or null if missing. */
    private byte[] getBytesParam(final String buf, final String name) {
        final String stringValue = getParam(buf, name, ""); if (stringValue.length() <= 0) return null; return PhoneEngine.decodeBytes(stringValue);
    }

    /** Formats a result for the API response, adding the request context (api/param1/param2) in api mode. */
    private String buildResultLog(final String apiName, final String logMessage) {
        // Plain mode (commandMode 0 and apiMode not 1) returns the message unchanged. Otherwise
        // the cached parameters are cut to 100 characters and to their first line.
        if (commandMode == 0 && apiMode != 1) { return logMessage; }
        String logParam1 = firstParam; if (logParam1.length() > 100) logParam1 = firstParam.substring(0, 100);
        if (logParam1.indexOf('\r') >= 0) logParam1 = logParam1.substring(0, logParam1.indexOf('\r')); String logParam2 = secondParam;
        if (logParam2.length() > 100) logParam2 = secondParam.substring(0, 100); if (logParam2.indexOf('\r') >= 0) logParam2 = logParam2.substring(0, logParam2.indexOf('\r'));
        // The markers are joined without separators, e.g. name Call, param1 123, empty param2
        // gives "APIREQUEST:CallRPARAM1:123RPARAM2:APIRESULT:" followed by the message.
        return "APIREQUEST:" + apiName + "RPARAM1:" + logParam1 + "RPARAM2:" + logParam2 + "APIRESULT:" + logMessage;
    }

    /** Builds an "OK/ERROR/APIREQUEST" result line for API commands that succeed or fail. */
    private String buildResultMessage(final String apiName, final boolean success) {
        String displayParam1 = firstParam; if (displayParam1.length() > 140) displayParam1 = firstParam.substring(0, 120);
        if (displayParam1.indexOf('\r') >= 0) displayParam1 = displayParam1.substring(0, displayParam1.indexOf('\r')); String displayParam2 = secondParam;
        if (displayParam2.length() > 100) displayParam2 = secondParam.substring(0, 100); if (displayParam2.indexOf('\r') >= 0) displayParam2 = displayParam2.substring(0, displayParam2.indexOf('\r'));
        if (commandMode == 0 && apiMode != 1) { String errorDetails = ""; if (displayParam1.length() > 0) {
                // The detail keeps param1 only up to its first comma. For example, param1 "5,x"
                // and param2 "y" give " (5,y)", as in "OK: Hangup succeed (5,y)".
                String details = " (" + displayParam1; if (details.indexOf(',') >= 0) details = details.substring(0, details.indexOf(','));
                if (displayParam2.length() > 0) details = details + "," + displayParam2; errorDetails = details + ")"; }
            if (success) { return "OK: " + apiName + " succeed" + errorDetails; } else return "ERROR: " + apiName + " failed" + errorDetails;
        } else if (!success) return "APIREQUEST:" + apiName + "RPARAM1:" + displayParam1 + "RPARAM2:" + displayParam2 + "APIRESULT:false"; else return "APIREQUEST:" + apiName + "RPARAM1:" + displayParam1 + "RPARAM2:" + displayParam2 + "APIRESULT:true";
    }

    /** Builds a result code string for the API response, or an APIREQUEST/RPARAM/APIRESULT line in api mode. */
    private String buildCodeMessage(final String apiName, final int code) {
        // Plain mode returns only the code digits.
        if (commandMode == 0 && apiMode != 1) { return PhoneEngine.formatInt(code); }
        String codeParam1 = firstParam; if (codeParam1.length() > 140) codeParam1 = firstParam.substring(0, 120);
        if (codeParam1.indexOf('\r') >= 0) codeParam1 = codeParam1.substring(0, codeParam1.indexOf('\r')); String codeParam2 = secondParam;
        if (codeParam2.length() > 100) codeParam2 = secondParam.substring(0, 100); if (codeParam2.indexOf('\r') >= 0) codeParam2 = codeParam2.substring(0, codeParam2.indexOf('\r'));
        return "APIREQUEST:" + apiName + "RPARAM1:" + codeParam1 + "RPARAM2:" + codeParam2 + "APIRESULT:" + PhoneEngine.formatInt(code);
    }
}
