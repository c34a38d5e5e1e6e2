/*
 * Keeps one SIPREC recording session, either as the recording client (role 1) that copies a
 * connected call to a recorder, or as the recorder (role 2) that takes such a session and writes a
 * mixed file. On the client, record() builds a second endpoint with two RTP streams, offer() puts
 * their SDP and buildXml()'s metadata into a multipart INVITE, start() takes the recorder's ports
 * from its answer, and forward() relays the call's packets. On the recorder, take() parses the
 * offered metadata and streams, start() opens the file and one receive thread per stream, and
 * those threads buffer, mix and record audio under the session's lock. end() closes the streams
 * and writes what is left of the mix. The synchronized stream list, the counters and two 4-second
 * lookup caches are shared by these paths.
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public final class SiprecSession {
    private PhoneEngine engine;
    private Endpoint endpoint;
    /**
     * The ChannelInfo streams in creation order, held in a synchronized list; position n is the
     * stream whose index is n+1, and forward() addresses streams by position.
     */
    List streams;
    private String sessionId;
    String sipSessionId;
    private String remoteSipSessionId;
    private String participantId;
    private String remoteParticipantId;
    private String aor;
    private String remoteAor;
    private String displayName;
    private String remoteDisplayName;
    private String streamId;
    private String remoteStreamId;
    private String dateTime;
    private String callId;
    /**
     * On the recording client this is the call being recorded, and init() and sdp() take their
     * values from it; on the recorder it stays null.
     */
    Endpoint peerEndpoint;
    /**
     * Role code as decoded by roleName(): 0 none, 1 recording client, 2 recorder, 3 recorded call
     * side; other values print as UNKNOWN.
     */
    int role;
    int sentCount;
    int recvCount;
    /**
     * Rate reported by the endpoint for the recording; it stays 0 until the first appendAudio()
     * call sets it.
     */
    int sampleRate;
    /**
     * Last metadata handed to sendSrsNotification(); an identical document is skipped. It starts
     * as "-" so that any first document, even an empty one, is processed.
     */
    private String lastXml;
    /**
     * The next four fields cache the last findStream() answer for up to 4000 ms, keyed by socket
     * and flag; a null answer is cached too.
     */
    private TUDP cachedUdp;
    private ChannelInfo cachedStream;
    private long cachedTime;
    private boolean cachedFlag;
    /**
     * Cached result of findFirstActiveStream(); an activeTime of 0 means there is no cached value.
     */
    private ChannelInfo activeStream;
    private long activeTime;

    /**
     * Every field gets its default before the try block, so a failure while wiring the endpoint
     * still leaves no field undefined. The stream list is synchronized because receive threads and
     * the call thread both walk it.
     */
    public SiprecSession(int sessionRole, Endpoint callEndpoint) {
        role = 0;
        engine = null;
        endpoint = null;
        peerEndpoint = null;
        sentCount = 0;
        recvCount = 0;
        streams = null;
        sessionId = "";
        sipSessionId = "";
        remoteSipSessionId = "";
        participantId = "";
        remoteParticipantId = "";
        aor = "";
        remoteAor = "";
        displayName = "";
        remoteDisplayName = "";
        streamId = "";
        remoteStreamId = "";
        dateTime = "";
        callId = "";
        lastXml = "-";
        cachedUdp = null;
        cachedStream = null;
        cachedTime = 0L;
        cachedFlag = false;
        activeStream = null;
        activeTime = 0L;
        sampleRate = 0;
        try {
            role = sessionRole;
            endpoint = callEndpoint;
            engine = endpoint.engine;
            streams = Collections.synchronizedList(new ArrayList<>());
        } catch (Throwable throwable) {
            engine.log(1, "siprec ctor", throwable);
        }
    }

    /**
     * Short role label used in warnings and in describe().
     */
    private String roleName() {
        switch(role) {
        case 0:
            return "NOT";
        case 1:
            return "SRC";
        case 2:
            return "SRS";
        case 3:
            return "CS";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Fills each empty identity field once and never overwrites a value already set, for example
     * by parseXml(), so repeated calls are harmless and buildXml() can call it every time. Role 3
     * reads its own endpoint; other roles read peerEndpoint when there is one. Fields with nothing
     * to copy get random UUID-based values. The step counter records how far the method got, for
     * the error log.
     */
    final void init() {
        int step = 0;
        try {
            step = 1;
            if(engine.logLevel >= 7)
                engine.log(7, "EVENT, siprec init");
            if(endpoint == null) {
                if(engine.logLevel >= 3)
                    engine.log(3, "WARNING, siprec no ep at init");
                return;
            }
            step = 2;
            // Generated session, participant and stream ids are the Base64 of a UUID's text, while
            // the fallback sipSessionId below is the plain UUID text.
            if(sessionId.length() <= 0)
                sessionId = Base64.encodeUtf8(UUID.randomUUID().toString());
            step = 3;
            if(sipSessionId.length() <= 0 && role == 3)
                sipSessionId = endpoint.sessionId;
            if(sipSessionId.length() <= 0 && role != 3 && peerEndpoint != null)
                sipSessionId = peerEndpoint.sessionId;
            if(sipSessionId.length() <= 0)
                sipSessionId = UUID.randomUUID().toString();
            step = 4;
            // Only roles 3 and 1 (the latter with a peer) get a remote SIP session id; otherwise
            // it stays empty and the metadata carries an empty value after ";remote=".
            if(remoteSipSessionId.length() <= 0 && role == 3)
                remoteSipSessionId = endpoint.sessionValue.remoteId;
            if(remoteSipSessionId.length() <= 0 && role == 1 && peerEndpoint != null)
                remoteSipSessionId = peerEndpoint.sessionValue.remoteId;
            step = 5;
            if(aor.length() <= 0 && role == 3)
                aor = endpoint.getLocalUri();
            if(aor.length() <= 0 && role != 3 && peerEndpoint != null)
                aor = peerEndpoint.getLocalUri();
            step = 6;
            if(remoteAor.length() <= 0 && role == 3)
                remoteAor = endpoint.getRemoteUriString();
            if(remoteAor.length() <= 0 && role != 3 && peerEndpoint != null)
                remoteAor = peerEndpoint.getRemoteUriString();
            step = 7;
            if(displayName.length() <= 0 && role == 3)
                displayName = endpoint.getLocalPartyDisplayName(false);
            if(displayName.length() <= 0 && role != 3 && peerEndpoint != null)
                displayName = peerEndpoint.getLocalPartyDisplayName(false);
            step = 8;
            if(remoteDisplayName.length() <= 0 && role == 3)
                remoteDisplayName = endpoint.getOtherPartyFullDisplay();
            if(remoteDisplayName.length() <= 0 && role != 3 && peerEndpoint != null)
                remoteDisplayName = peerEndpoint.getOtherPartyFullDisplay();
            step = 9;
            if(participantId.length() <= 0)
                participantId = Base64.encodeUtf8(UUID.randomUUID().toString());
            if(remoteParticipantId.length() <= 0)
                remoteParticipantId = Base64.encodeUtf8(UUID.randomUUID().toString());
            step = 10;
            if(streamId.length() <= 0)
                streamId = Base64.encodeUtf8(UUID.randomUUID().toString());
            if(remoteStreamId.length() <= 0)
                remoteStreamId = Base64.encodeUtf8(UUID.randomUUID().toString());
            step = 11;
            if(dateTime.length() <= 0)
                dateTime = currentTimestamp();
            step = 12;
            // The recorded call's Call-ID (peerEndpoint) before the session's own; callId may still
            // be empty when neither endpoint has one.
            if(callId.length() <= 0 && peerEndpoint != null)
                callId = peerEndpoint.callId;
            if(callId.length() <= 0)
                callId = endpoint.callId;
            if(engine.logLevel >= 9)
                engine.log(9, (new StringBuilder("EVENT, siprec initialized. SESSIONID: ")).append(sessionId).append(", SIPSESSIONID: ").append(sipSessionId).append(", REMOTE_SIPSESSIONID: ").append(remoteSipSessionId).append(", PARTICIPANTID: ").append(participantId).append(", REMOTE_PARTICIPANTID: ").append(remoteParticipantId).append(", AOR: ").append(aor).append(", REMOTE_AOR: ").append(remoteAor).append(", DISPLAYNAME: ").append(displayName).append(", REMOTE_DISPLAYNAME: ").append(remoteDisplayName).append(", STREAMID: ").append(streamId).append(", REMOTE_STREAMID: ").append(remoteStreamId).append(", CALLID: ").append(callId).toString());
        } catch (Throwable throwable) {
            engine.log(1, (new StringBuilder("siprec Init ")).append(PhoneEngine.formatNumber(step)).toString(), throwable);
        }
    }

    /**
     * Builds a GMT stamp of the form yyyy-MM-dd, then "T", then HHmmss: six digits without colons.
     * Any failure returns the engine's fallback stamp instead.
     */
    private static String currentTimestamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            java.util.Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
            String s = dateFormat.format(now);
            String time = timeFormat.format(now);
            return (new StringBuilder()).append(s).append("T").append(time).toString();
        } catch (Throwable throwable) {
            return PhoneEngine.fallbackTimestamp();
        }
    }

    /**
     * Produces the recording metadata from a fixed template whose PARAM_ placeholders are replaced
     * by the session's fields. The warning for a role other than SRC, or for engine status 5, does
     * not stop the method. init() runs first so that every field has a value, and status 5 then
     * returns an empty string. Any exception is logged and also gives an empty string.
     */
    final String buildXml() {
        String result = "";
        try {
            if((role != 1 || engine.status == 5) && engine.logLevel >= 3)
                engine.log(3, (new StringBuilder("WARNING, siprec get xml not for SRC ")).append(roleName()).append(" ").append(PhoneEngine.formatValue(engine.status)).toString());
            init();
            if(engine.status == 5)
                return "";
            String s = result;
            s = s + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
            s = s + "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
            s = s + "\t<datamode>complete</datamode>\r\n";
            s = s + "\t<session session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
            s = s + "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n";
            s = s + "\t</session>\r\n";
            s = s + "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            s = s + "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
            s = s + "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n";
            s = s + "\t\t</nameID>\r\n";
            s = s + "\t</participant>\r\n";
            s = s + "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            s = s + "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
            s = s + "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
            s = s + "\t\t</nameID>\r\n";
            s = s + "\t</participant>\r\n";
            // The stream labels 1 and 2 match the labels that record() gives its two streams,
            // which sdp() repeats in each a=label line; that is how the metadata streams map to
            // the m=audio lines.
            s = s + "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<label>1</label>\r\n";
            s = s + "\t</stream>\r\n";
            s = s + "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<label>2</label>\r\n";
            s = s + "\t</stream>\r\n";
            s = s + "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            s = s + "\t</sessionrecordingassoc>\r\n";
            s = s + "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            s = s + "\t</participantsessionassoc>\r\n";
            s = s + "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            s = s + "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            s = s + "\t</participantsessionassoc>\r\n";
            // The local participant sends streamId and receives remoteStreamId; the second
            // association below states the reverse for the remote participant.
            s = s + "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            s = s + "\t\t<send>PARAM_STREAMID</send>\r\n";
            s = s + "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
            s = s + "\t</participantstreamassoc>\r\n";
            s = s + "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            s = s + "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n";
            s = s + "\t\t<recv>PARAM_STREAMID</recv>\r\n";
            s = s + "\t</participantstreamassoc>\r\n";
            s = s + "</recording>\r\n";
            result = engine.replaceParam(s, "PARAM_DATETIME", dateTime, true);
            result = engine.replaceParam(result, "PARAM_REMOTE_STREAMID", remoteStreamId, true);
            result = engine.replaceParam(result, "PARAM_STREAMID", streamId, true);
            result = engine.replaceParam(result, "PARAM_REMOTE_DISPLAYNAME", remoteDisplayName, true);
            result = engine.replaceParam(result, "PARAM_DISPLAYNAME", displayName, true);
            result = engine.replaceParam(result, "PARAM_REMOTE_PARTICIPANTID", remoteParticipantId, true);
            result = engine.replaceParam(result, "PARAM_PARTICIPANTID", participantId, true);
            result = engine.replaceParam(result, "PARAM_REMOTE_SIPSESSIONID", remoteSipSessionId, true);
            result = engine.replaceParam(result, "PARAM_SIPSESSIONID", sipSessionId, true);
            result = engine.replaceParam(result, "PARAM_SESSIONID", sessionId, true);
            result = engine.replaceParam(result, "PARAM_REMOTE_AOR", remoteAor, true);
            result = engine.replaceParam(result, "PARAM_AOR", aor, true);
            result = engine.replaceParam(result, "PARAM_CALLID", callId, true);
        } catch (Throwable throwable) {
            engine.log(1, "siprec GetXML", throwable);
            result = "";
        }
        return result;
    }

    // Looks up key as an attribute (key=...) or element (<key>...</) after the given section marker.
    private String extractValue(String text, String section, String key, String fallback) {
        // Tries three forms in turn: " key=" up to the next ">", then "<key>" up to "</", then a
        // key at the start of a line. Attribute values are cut at the first space and lose one
        // quote mark at each end. Element text keeps its spaces, so a name such as Front Desk
        // survives whole. For example, a raw attribute match of "abc" x="1" is cut to "abc" and
        // then stripped to abc. Empty input, a missing section or no match returns the fallback,
        // so callers keep their current value.
        if(text.length() <= 0)
            return fallback;
        if(section.length() > 0)
            text = engine.substringAfter(text, section, false);
        if(text.length() <= 0)
            return fallback;
        String raw = "";
        raw = engine.extractBetween(text, " " + key + "=", ">", false).trim();
        boolean element = false;
        if(raw.length() <= 0) {
            raw = engine.extractBetween(text, "<" + key + ">", "</", false).trim();
            element = raw.length() > 0;
        }
        if(raw.length() <= 0)
            raw = engine.extractBetween(text, "\n" + key + "=", ">", false).trim();
        if(raw.length() <= 0)
            return fallback;
        String value = raw.trim();
        if(!element && value.indexOf(" ") > -1)
            value = engine.substringBefore(value, " ", false);
        if(value.length() > 0 && (value.charAt(0) == '\'' || value.charAt(0) == '"'))
            value = value.substring(1);
        if(value.length() > 0 && (value.charAt(value.length() - 1) == '\'' || value.charAt(value.length() - 1) == '"'))
            value = value.substring(0, value.length() - 1);
        value = value.trim();
        if(value.length() <= 0)
            return fallback;
        return value;
    }

    /**
     * Copies values from received metadata into the session's fields, passing each field's current
     * value as the fallback, so entries missing from the document leave the fields unchanged.
     * Wrong-role warnings are only logged; only a document that fails isValidXml() stops the
     * parse. Stream ids are not read from the document.
     */
    private void parseXml(String xml) {
        try {
            String localPart = "";
            if(role != 2 && role != 1) {
                if(engine.logLevel >= 3)
                    engine.log(3, "EVENT, (warn) siprec parse xml not for RS");
            }
            if(role == 2 && engine.reasonCode == 5 || role == 1 && engine.status == 5) {
                if(engine.logLevel >= 5)
                    engine.log(5, "EVENT, (warn) siprec parse xml for fake RS");
            }
            if(!isValidXml(xml)) {
                if(engine.logLevel >= 5)
                    engine.log(5, "EVENT, (warn) siprec ignore parse invalid xml");
                return;
            }
            sessionId = extractValue(xml, "<session", "session_id", sessionId);
            String idValue = extractValue(xml, "<session", "sipSessionID", sipSessionId);
            // A sipSessionID in the form "local;remote=other" sets both ids, and an empty side
            // leaves its field as it was. Without the marker the whole value becomes sipSessionId.
            if(idValue.indexOf(";remote=") > -1) {
                String part = engine.substringBefore(idValue, ";remote=", false).trim();
                if(part.length() > 0)
                    sipSessionId = part;
                part = engine.substringAfter(idValue, ";remote=", false).trim();
                if(part.length() > 0)
                    remoteSipSessionId = part;
            } else
            if(idValue.length() > 0)
                sipSessionId = idValue;
            // The first participant element is taken as the local party, and the text after its
            // closing tag is searched for the remote one.
            String firstParticipant = engine.extractBetween(xml, "<participant", "</participant>", false);
            // The leading space lets extractValue()'s " key=" lookup match an attribute at the
            // very start of the block.
            localPart = " " + firstParticipant;
            participantId = extractValue(localPart, "", "participant_id", participantId);
            aor = extractValue(localPart, "<nameID", "aor", aor);
            displayName = extractValue(localPart, "<nameID", "name", displayName);
            String remotePart = engine.substringAfter(xml, "</participant>", false);
            remoteParticipantId = extractValue(remotePart, "", "participant_id", remoteParticipantId);
            // If the second lookup returned the same id as the first, the remote block is searched
            // again: first the text after a bare "<participant>", then after "<participant ", and
            // if neither is found, the participant id after the last stream association is tried.
            if(remoteParticipantId.equalsIgnoreCase(participantId)) {
                String candidate = engine.substringAfter(xml, "<participant>", false);
                if(candidate.length() <= 0)
                    candidate = engine.substringAfter(xml, "<participant ", false);
                if(candidate.length() <= 0) {
                    remotePart = engine.substringAfter(xml, "</participantstreamassoc>", true);
                    remoteParticipantId = extractValue(remotePart, "", "participant_id", remoteParticipantId);
                    if(remoteParticipantId.equalsIgnoreCase(participantId)) {
                        candidate = engine.substringAfter(xml, "<participant participant_id", false);
                        if(candidate.length() > 0)
                            remotePart = "<participant participant_id" + candidate;
                    }
                } else {
                    remotePart = candidate;
                }
            } else {
                // In the usual case the remote block is the second participant element, with the
                // same leading space as the local block.
                remotePart = " " + engine.extractBetween(remotePart, "<participant", "</participant>", false);
            }
            remoteParticipantId = extractValue(remotePart, "", "participant_id", remoteParticipantId);
            remoteAor = extractValue(remotePart, "<nameID", "aor", remoteAor);
            remoteDisplayName = extractValue(remotePart, "<nameID", "name", remoteDisplayName);
            // Only the part of sipCallID before any ";remote=" is kept.
            idValue = extractValue(xml, "", "sipCallID", callId);
            if(idValue.indexOf(";remote=") > -1) {
                String callPart = engine.substringBefore(idValue, ";remote=", false).trim();
                if(callPart.length() > 0)
                    callId = callPart;
            } else
            if(idValue.length() > 0)
                callId = idValue;
            dateTime = extractValue(xml, "", "associate-time", dateTime);
            if(engine.logLevel >= 9)
                engine.log(9, (new StringBuilder("EVENT, siprec xml parsed. SESSIONID: ")).append(sessionId).append(", SIPSESSIONID: ").append(sipSessionId).append(", REMOTE_SIPSESSIONID: ").append(remoteSipSessionId).append(", PARTICIPANTID: ").append(participantId).append(", REMOTE_PARTICIPANTID: ").append(remoteParticipantId).append(", AOR: ").append(aor).append(", REMOTE_AOR: ").append(remoteAor).append(", DISPLAYNAME: ").append(displayName).append(", REMOTE_DISPLAYNAME: ").append(remoteDisplayName).append(", STREAMID: ").append(streamId).append(", REMOTE_STREAMID: ").append(remoteStreamId).append(", CALLID: ").append(callId).toString());
        } catch (Throwable throwable) {
            engine.log(1, "siprec ParseXML", throwable);
        }
    }

    /**
     * A document counts as metadata only when it is longer than 10 characters and contains both a
     * recording and a session element; this is a text check, not an XML parse.
     */
    private static boolean isValidXml(String s) {
        return s != null && s.length() > 10 && s.indexOf("<recording") >= 0 && s.indexOf("<session") >= 0;
    }

    /**
     * Runs only on the recorder (role 2) with an endpoint. lastXml is updated even for a document
     * that fails validation, and the notification is still sent in that case, built from the
     * fields as they already stand.
     */
    final void sendSrsNotification(String xml, boolean option) {
        if(role != 2)
            return;
        if(endpoint == null)
            return;
        boolean valid = isValidXml(xml);
        if(lastXml.equals(xml))
            return;
        try {
            lastXml = xml;
            if(valid)
                parseXml(xml);
            // Comma-separated fields in a fixed order that the receiver relies on. Keep the order
            // when adding fields; a comma in a display name becomes a space.
            String notification = (new StringBuilder("SRS,")).append(PhoneEngine.formatNumber(endpoint.lineId)).append(",").append(sessionId).append(",").append(callId).append(",").append(sipSessionId).append(",").append(participantId).append(",").append(aor).append(",").append(displayName.replace(",", " ")).append(",").append(remoteSipSessionId).append(",").append(remoteParticipantId).append(",").append(remoteAor).append(",").append(remoteDisplayName.replace(",", " ")).append(",").append(engine.formatBytes(endpoint.getPayload(true))).append(",").append(PhoneEngine.formatFlag(option)).toString();
            engine.sendNotification(notification, 0, 1350);
        } catch (Throwable throwable) {
            engine.log(1, "siprec SendSRSNotification", throwable);
        }
    }

    /**
     * The send and receive counters are shown only for the client and recorder roles.
     */
    final String describe() {
        if(role == 2 || role == 1)
            return (new StringBuilder("SIPREC: ")).append(roleName()).append(",sent: ").append(PhoneEngine.formatNumber(sentCount)).append(",recv: ").append(PhoneEngine.formatNumber(recvCount)).toString();
        else
            return (new StringBuilder("SIPREC: ")).append(roleName()).toString();
    }

    /**
     * Returns the first stream's remote RTCP port if it is above 7, otherwise that stream's remote
     * RTP port; values 0 to 7 count as unset, and -1 means no stream has a usable port.
     */
    final int getActivePort() {
        if(streams.size() <= 0)
            return -1;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            if(stream != null) {
                if(stream.remoteRtcpPort > 7)
                    return stream.remoteRtcpPort;
                if(stream.remotePort > 7)
                    return stream.remotePort;
            }
        }
        return -1;
    }

    /**
     * Finds the stream bound to the given socket. Unless includeAll is set, the stream must have a
     * positive index and the socket must not be the endpoint's udpTransport. The cache is checked
     * before the list, so a result up to 4000 ms old is returned even if the list has changed
     * since.
     */
    final ChannelInfo findStream(TUDP udp, boolean includeAll) {
        if(udp == null)
            return null;
        if(cachedUdp == udp && cachedFlag == includeAll && PhoneEngine.nowMillis() - cachedTime < 4000L)
            return cachedStream;
        if(streams.size() <= 0)
            return null;
        ChannelInfo found = null;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo candidate = (ChannelInfo)iterator.next();
            if(candidate != null && candidate.socket == udp && (includeAll || candidate.index > 0 && udp != endpoint.udpTransport)) {
                found = candidate;
                break;
            }
        }
        cachedUdp = udp;
        cachedStream = found;
        cachedFlag = includeAll;
        cachedTime = PhoneEngine.nowMillis();
        return found;
    }

    /**
     * Returns the first stream with a positive index, cached for 4000 ms. Every stream made by
     * addStream() has an index of 1 or more, so this is normally the first stream. An empty list
     * returns null without touching the cache.
     */
    private ChannelInfo findFirstActiveStream() {
        if(activeTime != 0L && PhoneEngine.nowMillis() - activeTime < 4000L)
            return activeStream;
        if(streams.size() <= 0)
            return null;
        activeStream = null;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            if(stream != null && stream.index > 0) {
                activeStream = stream;
                break;
            }
        }
        activeTime = PhoneEngine.nowMillis();
        return activeStream;
    }

    /**
     * A stream matching both the remote port and the index wins at once; otherwise the first port
     * match is used, then the first index match, and null when neither matches.
     */
    final TUDP findUdpByPorts(int port, int index) {
        if(streams.size() <= 0)
            return null;
        TUDP byPort = null;
        TUDP byIndex = null;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            if(stream != null && stream.socket != null) {
                if(stream.remotePort == port && index == stream.index)
                    return stream.socket;
                if(byPort == null && stream.remotePort == port)
                    byPort = stream.socket;
                if(byIndex == null && stream.index == index)
                    byIndex = stream.socket;
            }
        }

        if(byPort != null)
            return byPort;
        else
            return byIndex;
    }

    /**
     * With includeAll, returns the first stream's socket. Otherwise a socket must differ from the
     * endpoint's udpTransport, belong to a stream with a nonzero index, and have a bound local
     * port.
     */
    final TUDP findAnyUdp(boolean includeAll) {
        if(streams.size() <= 0)
            return null;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            if(stream != null && stream.socket != null && (includeAll || stream.socket != endpoint.udpTransport && stream.index != 0 && stream.socket.localport > 0))
                return stream.socket;
        }

        return null;
    }

    /**
     * Clearing cachedUdp means no non-null socket can match the findStream() cache, and an
     * activeTime of 0 disables the active-stream cache, so both lookups scan the list on their
     * next call.
     */
    final void resetUdpCache() {
        cachedUdp = null;
        activeTime = 0L;
    }

    final int getStreamCount() {
        return streams.size();
    }

    /**
     * Appends decoded audio to the stream's 10000-byte buffer, in which bufferOffset is the write
     * end. A chunk must be 1 to 9999 bytes long. The buffer is emptied, dropping any audio not yet
     * mixed, when the write end has passed 5000 bytes or the chunk would reach 10000. For example,
     * at offset 4800 a 320-byte chunk fits and ends at 5120, and the next call then resets to 0
     * before it copies.
     */
    final void appendAudio(ChannelInfo stream, byte[] data, int length) {
        if(stream == null || data == null || length <= 0 || length >= 10000)
            return;
        if(stream.content == null)
            stream.content = new byte[10000];
        // The rate is fetched once per session: the recorder asks getRecordingRate(false) and
        // other roles ask getRecordingRate(true).
        if(sampleRate <= 0) {
            if(role == 2)
                sampleRate = endpoint.getRecordingRate(false);
            else
                sampleRate = endpoint.getRecordingRate(true);
            if(engine.logLevel >= 5)
                engine.log(5, (new StringBuilder("EVENT, (siprec) samplerate set to ")).append(PhoneEngine.formatValue(sampleRate)).toString(), false);
        }
        if(stream.bufferOffset > 5000 || stream.bufferOffset + length >= 10000) {
            if(engine.logLevel >= 8)
                engine.log(4, (new StringBuilder("WARNING,(siprec) buff reset ")).append(PhoneEngine.formatValue(stream.bufferOffset)).append(" ").append(PhoneEngine.formatValue(length)).append(" ").append(stream.describe()).toString(), false);
            stream.bufferOffset = 0;
            stream.bufferLength = 0;
        }
        System.arraycopy(data, 0, stream.content, stream.bufferOffset, length);
        stream.bufferOffset += length;
    }

    /**
     * Decides whether the receive thread should mix now, and records the given stream's receive
     * time. It returns true at once when that stream holds at least 2000 bytes (1000 two-byte
     * samples). Otherwise it needs some buffered data and no empty stream that received within the
     * last 1000 ms, so that a stream about to deliver is waited for. The early return leaves any
     * later streams unexamined.
     */
    final boolean isBufferReady(ChannelInfo stream) {
        if(streams == null || streams.size() <= 0)
            return false;
        if(stream != null)
            stream.lastReceiveTime = PhoneEngine.nowMillis();
        boolean hasData = false;
        boolean allIdle = true;
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo other = (ChannelInfo)iterator.next();
            if(other == null)
                continue;
            if(other.bufferOffset >= 2000) {
                hasData = true;
                if(other == stream)
                    return true;
            } else
            if(other.bufferOffset > 0)
                hasData = true;
            else
            if(other.lastReceiveTime != 0L && PhoneEngine.nowMillis() - other.lastReceiveTime < 1000L)
                allIdle = false;
        }

        return hasData && allIdle;
    }

    /**
     * Mixes all stream buffers into out as 16-bit samples and returns the number of bytes written.
     * Each frame reads one sample from every stream with unread data, averages the samples, boosts
     * the average when more than one stream was mixed, and clamps it to the short range. For
     * example, samples 1000 and 3000 average to 2000 before gain. Each buffer holds fewer than
     * 10000 bytes, so out needs at most about 10000 bytes. The method is synchronized on the
     * session, the same lock that receive() and forward() take.
     */
    final synchronized int mixAudio(byte[] out) {
        int written = 0;
        float gain = 1.0F;
        int count = streams.size();
        for(int frame = 0; frame < 10000; frame++) {
            int active = 0;
            float sum = 0.0F;
            for(int n = 0; n < count; n++) {
                ChannelInfo stream = (ChannelInfo)streams.get(n);
                if(stream == null || stream.bufferOffset <= 0)
                    continue;
                // bufferLength serves as the read position while mixing. A stream whose unread
                // data is used up ends this frame's pass, so streams after it in the list add
                // nothing to this frame.
                if(stream.bufferLength >= stream.bufferOffset)
                    break;
                sum += (float)ByteUtil.readSample(stream.content, stream.bufferLength);
                stream.bufferLength += 2;
                active++;
            }

            if(active <= 0)
                break;
            // average the samples of all streams, boosted when several are mixed
            sum /= active;
            // The gain is fixed from the number of streams active in the first frame and is
            // applied only when it exceeds 1.1.
            if(frame == 0 && active > 1)
                gain = PhoneEngine.gainForCount(active);
            if(gain > 1.1F)
                sum *= gain;
            short sample;
            if(sum > 32767F)
                sample = 32767;
            else
            if(sum < -32768F)
                sample = -32768;
            else
                sample = (short)Math.round(sum);
            ByteUtil.writeSample(sample, out, written);
            written += 2;
        }

        // keep any unread bytes at the start of each stream buffer
        for(int n = 0; n < count; n++) {
            ChannelInfo stream = (ChannelInfo)streams.get(n);
            if(stream == null)
                continue;
            if(stream.bufferLength < stream.bufferOffset) {
                System.arraycopy(stream.content, stream.bufferLength, stream.content, 0, stream.bufferOffset - stream.bufferLength);
                // For example, with 3000 bytes written and 2000 mixed, the last 1000 bytes move to
                // the front and the write end becomes 1000; the read position then returns to 0.
                stream.bufferOffset -= stream.bufferLength;
            } else {
                stream.bufferOffset = 0;
            }
            stream.bufferLength = 0;
        }

        return written;
    }

    /**
     * Moves the first active stream's remote port to the SDP port of the message when they differ;
     * a missing or non-positive port changes nothing.
     */
    final void setSdpPort(SipMessage message) {
        if(streams == null || message == null)
            return;
        int port = message.getSdpPort();
        if(port <= 0)
            return;
        ChannelInfo stream = findFirstActiveStream();
        if(stream != null && stream.remotePort != port) {
            if(engine.logLevel >= 7)
                engine.log(7, (new StringBuilder("EVENT, siprec set sdpport2 from: ")).append(PhoneEngine.formatValue(stream.remotePort)).append(" to: ").append(PhoneEngine.formatValue(port)).toString(), false);
            stream.remotePort = port;
        }
    }

    // ---- joined to calls: the recording client opens a session, the recorder takes one

    /** The recorder's mix is written through a recorder of its own (not started: it only keeps and writes). */
    private AudioRecorder recorder;

    /**
     * Multipart boundary for offer()'s body; it must not occur inside the SDP or metadata parts.
     */
    private static final String BOUNDARY = "quarivia-siprec";

    /**
     * Recording client: the connected call goes to the recorder siprec_srs_uri as a recording
     * session of two streams, 1 what the call sends and 2 what it receives, with the metadata of
     * buildXml. It is kept out of the lines and calls.
     */
    static void record(Endpoint call) {
        // A separate endpoint of type TYPE_SIPREC carries the recording session, with the recorded
        // call's account and line but the configured recorder URI as its target.
        Endpoint rs = new Endpoint(Endpoint.TYPE_SIPREC, null, call.mainThread, call.serverAddress, call.accountUser, call.password, 1);
        rs.copyAccount(call);
        rs.lineId = call.lineId;
        rs.remoteUriStr = rs.targetUri(call.engine.siprecSrsUri);
        rs.remoteTarget = rs.remoteUriStr;
        rs.callState2 = 1;
        rs.callState = 1;
        // Both streams are made before the INVITE, so that sdp() can list their bound ports and
        // the first one becomes the new endpoint's RTP socket. Both endpoints share the session,
        // and end() uses peerEndpoint to tell which of them ended.
        SiprecSession s = new SiprecSession(1, rs);
        s.peerEndpoint = call;
        s.addStream("1");
        s.addStream("2");
        rs.siprec = s;
        call.siprec = s;
        call.mainThread.AddToEpList(rs);
        rs.sendInvite();
    }

    /**
     * Recorder (siprec_srs above 1): an INVITE with recording metadata is taken at once, its
     * metadata parsed into the SRS event, one stream for each m=audio of the offer. With
     * siprec_srs_hide it is kept out of the lines and calls. False for any other INVITE.
     */
    static boolean take(Endpoint ep, SipMessage req) {
        // Metadata is looked for only when siprecSrs is above 1; otherwise the empty string makes
        // this an ordinary INVITE.
        String xml = ep.engine.siprecSrs > 1 ? req.part("application/rs-metadata+xml") : "";
        if(xml.length() <= 0)
            return false;
        SiprecSession s = new SiprecSession(2, ep);
        ep.siprec = s;
        if(ep.engine.siprecSrsHide > 0)
            ep.endpointType = Endpoint.TYPE_SIPREC;
        // the client only sends: that is no hold
        ep.holdState = 0;
        // Streams and their remote ports come from the offer before the notification is sent, so
        // the recorder's session is built before accept().
        s.setStreams(req);
        s.sendSrsNotification(xml, false);
        ep.callState2 = 5;
        ep.accept(-1);
        return true;
    }

    /** A stream on an RTP socket of its own; the first one is also the endpoint's RTP socket. */
    private ChannelInfo addStream(String label) {
        // The index is the list position plus one, and the stream gets its own RTP socket,
        // initialised with Init(0). The endpoint's RTP socket and local port are taken from the
        // first stream only when the endpoint has none yet.
        ChannelInfo stream = new ChannelInfo();
        stream.owner = endpoint;
        stream.label = label;
        stream.index = streams.size() + 1;
        stream.socket = new TUDP(engine);
        stream.socket.channelKind = TUDP.KIND_RTP;
        stream.socket.endpoint = endpoint;
        stream.socket.Init(0);
        if(endpoint.rtpSocket == null) {
            endpoint.rtpSocket = stream.socket;
            endpoint.rtpLocalPort = stream.socket.localport;
        }
        streams.add(stream);
        return stream;
    }

    /** The m=audio sections of an SDP in their order: each one's port and label go to its stream, made when missing. */
    private void setStreams(SipMessage message) {
        // The nth m=audio line goes to the nth stream, and a new stream labelled n+1 is made when
        // the list is shorter. Any other m= line sets stream to null, so its a=label lines are
        // ignored. For example, "m=audio 40002 RTP/AVP 0" gives the stream remote port 40002 from
        // the second space-separated token. A later a=label line replaces the stream's label.
        ChannelInfo stream = null;
        int n = 0;
        for(String line : message.sdpLines()) {
            if(line.startsWith("m=")) {
                stream = !line.startsWith("m=audio ") ? null : n < streams.size() ? (ChannelInfo)streams.get(n) : addStream(PhoneEngine.formatInt(n + 1));
                if(stream != null) {
                    n++;
                    stream.remotePort = SipMessage.num(line.split(" ")[1], -1);
                }
            } else
            if(stream != null && line.startsWith("a=label:"))
                stream.label = line.substring(8).trim();
        }
    }

    /** The SDP of the streams, one m=audio each with its label, in the codec of the recorded call (client) or of the offer (recorder). */
    final String sdp(String direction) {
        // Every m=audio line uses the same payload type and rtpmap as the source call: the peer on
        // the client, the endpoint itself on the recorder. The port is each stream's own local
        // socket port. The origin version is the current time in seconds.
        Endpoint call = peerEndpoint != null ? peerEndpoint : endpoint;
        String pt = PhoneEngine.formatInt(call.rtpPayload);
        String ip = endpoint.sdpIp();
        String s = "v=0\r\no=quarivia " + PhoneEngine.nowMillis() / 1000L + " 1 IN IP4 " + ip + "\r\ns=SIPREC\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n";
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            s = s + "m=audio " + stream.socket.localport + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + call.remoteSdp.describePayload(call.rtpPayload) + "\r\na=label:" + stream.label + "\r\na=" + direction + "\r\n";
        }
        return s;
    }

    /** The client's INVITE: the streams' SDP and the metadata as a multipart body, Require: siprec, +sip.src in the Contact. */
    final void offer(SipMessage m) {
        // The Contact gains the +sip.src feature tag, and the body carries the sendonly SDP and
        // the metadata as two parts. Both parts end in CRLF, so each boundary line starts on a
        // line of its own, and the final boundary closes with "--".
        m.replace("Contact", m.get("Contact") + ";+sip.src");
        m.add("Require", "siprec");
        m.set("Content-Type", "multipart/mixed;boundary=" + BOUNDARY);
        m.body = "--" + BOUNDARY + "\r\nContent-Type: application/sdp\r\n\r\n" + sdp("sendonly")
                + "--" + BOUNDARY + "\r\nContent-Type: application/rs-metadata+xml\r\nContent-Disposition: recording-session\r\n\r\n" + buildXml()
                + "--" + BOUNDARY + "--\r\n";
    }

    /**
     * The session is connected (instead of the call audio): the client takes the recorder's ports
     * of its streams; the recorder receives each stream and keeps their mix for its file.
     */
    final int start() {
        // On both sides, the remote SDP sets each stream's remote port; on the client these are
        // the recorder's ports for the streams that forward() uses. The recorder part runs only
        // once, guarded by recorder being null: it opens the file and starts one daemon receive
        // thread per stream that exists at that moment.
        setStreams(endpoint.remoteSdp);
        if(role == 2 && recorder == null) {
            recorder = new AudioRecorder(engine, endpoint);
            recorder.recordType = 5;
            recorder.recordSource = "SIPREC";
            recorder.startRecording(engine.recordFileName(endpoint, ""));
            for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
                ChannelInfo stream = (ChannelInfo)iterator.next();
                Thread thread = new Thread(() -> receive(stream), "SiprecReceive");
                thread.setDaemon(true);
                thread.start();
            }
        }
        logStreams();
        return 1;
    }

    /** Recorder: decodes a stream's RTP (at 8000 Hz) into its buffer and, once the buffers are ready, mixes them into the recording. */
    private void receive(ChannelInfo stream) {
        // Blocks on the stream's socket until that socket closes. Each packet is decoded,
        // resampled to 8000 Hz and appended under the session lock, so appending, the readiness
        // check and mixing never interleave between the stream threads. Packets that decode to
        // nothing are skipped. Once the socket is closed, errors are no longer logged and the loop
        // exits.
        java.net.DatagramSocket socket = stream.socket.socket;
        CodecEnDec codec = new CodecEnDec(endpoint);
        byte[] packet = new byte[2048];
        byte[] pcm = new byte[20000];
        byte[] mixed = new byte[20000];
        while(socket != null && !socket.isClosed()) {
            try {
                java.net.DatagramPacket datagram = new java.net.DatagramPacket(packet, packet.length);
                socket.receive(datagram);
                int length = codec.decode(endpoint, packet, datagram.getLength(), pcm, 0, false);
                if(length <= 0)
                    continue;
                stream.receivedCount++;
                byte[] linear = PhoneEngine.resample8k(pcm, length, codec.sampleRate);
                synchronized(this) {
                    recvCount++;
                    appendAudio(stream, linear, linear.length);
                    if(isBufferReady(stream))
                        recorder.record(mixed, mixAudio(mixed), true);
                }
            } catch (Throwable throwable) {
                if(!socket.isClosed())
                    engine.log(3, "siprec receive", throwable);
            }
        }
    }

    /** Recording client: an RTP packet the recorded call sent (stream 0) or received (stream 1) goes on to the recorder as it is. */
    final void forward(int index, byte[] data, int length) {
        // Relays only while callState2 is between 7 and 14 and the index names an existing stream.
        // Index 0 is the stream labelled 1. Nothing is sent until start() has given the stream a
        // remote port. Only successful sends are counted, and the session-wide counter is raised
        // under the same lock that receive() holds for recvCount.
        if(endpoint.callState2 < 7 || endpoint.callState2 >= 15 || index >= streams.size())
            return;
        ChannelInfo stream = (ChannelInfo)streams.get(index);
        if(stream.remotePort > 0 && stream.socket.Send(endpoint.rtpRemoteHost, stream.remotePort, data, length)) {
            stream.sentCount++;
            synchronized(this) {
                sentCount++;
            }
        }
    }

    /**
     * The call ep has ended: the recorded call ends its recording session; a recording session
     * closes its streams, and the recorder writes the rest of the mix and its file.
     */
    final void end(Endpoint ep) {
        // When the recorded call ends, only the recording session is hung up and its streams stay
        // open here. The session's own end closes every stream socket, which also stops the
        // receive threads. The recorder then calls mixAudio() until it returns 0, without waiting
        // for buffer readiness, and closes the file.
        if(ep == peerEndpoint) {
            endpoint.hangup("recorded call ended");
            return;
        }
        for(Iterator iterator = streams.iterator(); iterator.hasNext();)
            ((ChannelInfo)iterator.next()).socket.Terminate();
        engine.log(2, "EVENT,siprec ended, " + describe());
        if(recorder == null)
            return;
        byte[] mixed = new byte[20000];
        for(int n; (n = mixAudio(mixed)) > 0;)
            recorder.record(mixed, n, true);
        recorder.stopRecording();
    }

    /**
     * Logs one tab-indented line per stream, and only at log level 5 or above.
     */
    final void logStreams() {
        if(engine.logLevel < 5)
            return;
        if(streams == null)
            return;
        String s = "";
        for(Iterator iterator = streams.iterator(); iterator.hasNext();) {
            ChannelInfo stream = (ChannelInfo)iterator.next();
            if(stream != null)
                s = s + "\t" + stream.describe() + "\r\n";
        }

        engine.log(5, "EVENT, siprec rtp streams:\r\n" + s, false);
    }

}
