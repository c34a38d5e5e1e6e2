package quarivia;

import java.util.*;

/**
 * The messaging side of the SIP stack: MESSAGE out and in (chat, SMS, is-composing, delivery
 * reports), presence (PUBLISH, SUBSCRIBE/NOTIFY), busy lamps (dialog-event SUBSCRIBE), the local
 * contact list kept with the settings and the block and allow lists. One per engine
 * (PhoneEngine.messaging()); the requests go out through Endpoint.sendOutOfDialog with the
 * identity of the main registration, their answers come back through Endpoint.answerHandler.
 */
public class Messaging
{
    /** Gets the final answer of a request (r is null on a time-out); true when it was handled. */
    interface AnswerHandler
    {
        boolean onAnswer(Endpoint ep, int code, String reason, SipMessage r);
    }

    /** One presence or dialog subscription. */
    static final class Sub
    {
        String user = "";
        String event = "";
        Endpoint ep;
        long expires = 3600;
        boolean ending = false;
    }

    final PhoneEngine engine;

    /** Subscriptions by event + ":" + user. */
    final Map<String, Sub> subs = Collections.synchronizedMap(new LinkedHashMap<String, Sub>());

    /** The last presence each watched user reported: {basic status, details}. */
    final Map<String, String[]> presence = Collections.synchronizedMap(new HashMap<String, String[]>());

    /** The entity tag of our published presence (SIP-If-Match of the refresh). */
    String publishEtag = "";

    private final Timer timer = new Timer("messaging", true);

    private TimerTask publishRefresh;

    private int chatId = 0;

    ChatWindow chatWindow;

    Messaging(PhoneEngine engine)
    {
        this.engine = engine;
        if (engine.contactListText.length() == 0) engine.contactListText = engine.getSetting("contacts");
    }

    // ---- the account the requests go out with

    private MainThread stack()
    {
        MainThread mt = engine.mainThread;
        if (mt == null && engine.mainWindow != null) mt = engine.mainWindow.sipStack();
        return mt != null && mt.isRunning() ? mt : null;
    }

    /** The main registration endpoint (its identity, credentials and server), null without one. */
    private Endpoint account(MainThread mt)
    {
        Endpoint reg = mt == null ? null : mt.GetEpRegister();
        if (reg == null) engine.log(3, "WARNING,messaging needs an account (register first)");
        return reg;
    }

    static String[] split(String list)
    {
        ArrayList<String> out = new ArrayList<String>();
        if (list == null) return new String[0];
        for (String s : list.split("[,;\\s]+"))
        {
            if (s.trim().length() > 0) out.add(s.trim());
        }
        return out.toArray(new String[0]);
    }

    /** The user part of a URI or address ("sip:bob@h" and "bob@h" give bob; a plain name stays). */
    static String userPart(String address)
    {
        String u = SipMessage.userOf(address.indexOf(':') < 0 && address.indexOf('@') > 0 ? "sip:" + address : address);
        return u.length() > 0 ? u : address.replaceFirst("^sips?:", "");
    }

    /** A notification field: text with a comma or line break (or with base64chat set) goes as _BASE64_. */
    static String field(String text, boolean base64)
    {
        if (base64 || text.indexOf(',') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) return "_BASE64_" + Base64.encodeUtf8(text);
        return text;
    }

    // ---- chat and SMS out

    /**
     * Sends a MESSAGE to peer (a user, user@host or SIP URI; empty: the peer of the call on line).
     * CHATREPORT events follow it: 1 sending, then 2 sent or 3 failed.
     */
    boolean sendChat(int line, String peer, String group, String text, int msgId, boolean sms)
    {
        MainThread mt = stack();
        Endpoint reg = account(mt);
        if (reg == null || text == null) return false;
        String to = peer == null ? "" : peer.trim();
        if (to.length() == 0)
        {
            Endpoint call = line > 0 ? mt.GetLineEp(line, true) : mt.GetLineEpEx(-1, true);
            if (call == null) return false;
            to = call.remoteUriStr;
        }
        if (to.length() == 0) return false;
        String target = reg.targetUri(to);
        String g = group == null ? "" : group.trim();
        String body = g.length() > 0 ? "GROUP:" + g + ":" + text : text;
        String md5 = Endpoint.md5(text);
        String user = userPart(to);
        String report = "CHATREPORT," + line + "," + user + ",";
        String tail = "," + plain(g) + "," + md5 + "," + msgId;
        engine.chatCount++;
        engine.lastChatTime = (int) (System.currentTimeMillis() & 0x7fffffff);
        engine.log(3, "EVENT," + (sms ? "sms" : "chat") + " to " + target);
        engine.sendEvent(report + "1,sending" + tail, line, 0);
        Endpoint ep = Endpoint.sendOutOfDialog(mt, reg, "MESSAGE", target, sms ? "sms" : "chat", "Content-Type: text/plain;charset=UTF-8", body);
        ep.answerHandler = new AnswerHandler()
        {
            public boolean onAnswer(Endpoint e, int code, String reason, SipMessage r)
            {
                e.attemptCount = 1;
                e.deletable = true;
                if (code >= 200 && code < 300) engine.sendEvent(report + "2,sent" + tail, line, 0);
                else
                {
                    engine.log(3, "WARNING,message to " + target + " failed: " + code + " " + reason);
                    engine.sendEvent(report + "3," + plain(code + " " + reason) + tail, line, 0);
                }
                return true;
            }
        };
        if (chatWindow != null) showChat("", "me", body);
        return true;
    }

    /** RFC 3994 is-composing (state active) to peer. */
    boolean sendComposing(int line, String peer)
    {
        MainThread mt = stack();
        Endpoint reg = account(mt);
        if (reg == null) return false;
        String to = peer == null ? "" : peer.trim();
        if (to.length() == 0)
        {
            Endpoint call = line > 0 ? mt.GetLineEp(line, true) : null;
            if (call == null) return false;
            to = call.remoteUriStr;
        }
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">\r\n<state>active</state>\r\n<contenttype>text/plain</contenttype>\r\n<refresh>60</refresh>\r\n</isComposing>\r\n";
        Endpoint ep = Endpoint.sendOutOfDialog(mt, reg, "MESSAGE", reg.targetUri(to), "composing", "Content-Type: application/im-iscomposing+xml", body);
        ep.answerHandler = new AnswerHandler()
        {
            public boolean onAnswer(Endpoint e, int code, String reason, SipMessage r)
            {
                e.attemptCount = 1;
                e.deletable = true;
                return true;
            }
        };
        return true;
    }

    // ---- chat in

    /** A MESSAGE outside a dialog: refused when blocked, else answered and reported (CHAT or CHATCOMPOSING). */
    void onMessage(SipMessage msg, int transport, String host, int port, Object conn)
    {
        MainThread mt = engine.mainThread;
        int blocked = blockedBy(msg.get("From"));
        if (blocked > 0)
        {
            refuse(msg, blocked, "chat", transport, host, port, conn);
            return;
        }
        String type = msg.get("Content-Type").toLowerCase();
        if (type.length() > 0 && !type.startsWith("text/") && !type.contains("im-iscomposing"))
        {
            mt.reply(msg, 415, "Unsupported Media Type", transport, host, port, conn, "Accept: text/plain, application/im-iscomposing+xml");
            return;
        }
        mt.reply(msg, 200, "OK", transport, host, port, conn, null);
        onMessage(msg, -1);
    }

    /** Reports a MESSAGE (received on line, -1 outside a call) as CHAT, or CHATCOMPOSING for is-composing. */
    void onMessage(SipMessage msg, int line)
    {
        String peer = userPart(SipMessage.uriOf(msg.get("From")));
        String type = msg.get("Content-Type").toLowerCase();
        if (type.contains("im-iscomposing"))
        {
            String state = between(msg.body, "<state>", "</state>").trim();
            engine.sendEvent("CHATCOMPOSING," + line + "," + peer + "," + (state.equalsIgnoreCase("active") ? 1 : 2), line, 0);
            return;
        }
        String text = msg.body;
        engine.lastIncomingChatTime = PhoneEngine.nowMillis();
        engine.chatCount++;
        chatId++;
        String ids = PhoneEngine.parseLevel > 0 ? chatId + "," + (PhoneEngine.parseLevel > 1 ? msg.get("Call-ID") + "," : "") : "";
        engine.log(3, "EVENT,chat from " + peer);
        engine.sendEvent("CHAT," + line + "," + ids + peer + "," + field(text, PhoneEngine.base64Chat > 0), line, 0);
        engine.playEventTone(engine.playToneChat, 24, line);
        if (engine.mainWindow != null && (chatWindow != null || PhoneEngine.displayChat > 0)) showChat(peer, peer, text);
    }

    /** Opens the chat window with peer (empty: keeps its peer) and adds the line who: text (none when text is null). */
    void showChat(String peer, String who, String text)
    {
        quariviaMain window = engine.mainWindow;
        if (window == null || java.awt.GraphicsEnvironment.isHeadless()) return;
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (chatWindow == null) chatWindow = new ChatWindow(window, peer);
            else if (peer.length() > 0) chatWindow.peerField.setText(peer);
            String t = text != null && text.startsWith("GROUP:") && text.indexOf(':', 6) > 0 ? "[" + text.substring(6, text.indexOf(':', 6)) + "] " + text.substring(text.indexOf(':', 6) + 1) : text;
            if (t != null) chatWindow.history.append(who + ": " + t + "\n");
            chatWindow.setVisible(true);
        });
    }

    /** Text for one notification field: commas and line breaks become spaces. */
    static String plain(String s)
    {
        return s.replace(",", " ").replace("\r", " ").replace("\n", " ");
    }

    static String between(String text, String a, String b)
    {
        int i = text.indexOf(a);
        if (i < 0) return "";
        int j = text.indexOf(b, i + a.length());
        return j < 0 ? text.substring(i + a.length()) : text.substring(i + a.length(), j);
    }

    // ---- block and allow lists

    /** 1 when the caller (a From value) is on the blacklist, 2 when the allow mode lets only the whitelist in, else 0. */
    int blockedBy(String from)
    {
        String uri = SipMessage.uriOf(from);
        String user = SipMessage.userOf(uri);
        String[] keys = {user, user + "@" + SipMessage.hostOf(uri), uri.replaceFirst("^sips?:", "")};
        if (listed(engine.whitelist, keys)) return 0;
        if (listed(engine.blacklist, keys)) return 1;
        return engine.blockMode > 0 && split(engine.whitelist).length > 0 ? 2 : 0;
    }

    static boolean listed(String list, String[] keys)
    {
        for (String e : split(list))
        {
            String n = e.replaceFirst("^sips?:", "");
            for (String k : keys)
            {
                if (k.length() > 0 && k.equalsIgnoreCase(n)) return true;
            }
        }
        return false;
    }

    /** Refuses a blocked request (blockrejectcode, else 603) and sends the BLOCK event. */
    void refuse(SipMessage req, int list, String what, int transport, String host, int port, Object conn)
    {
        int code = engine.blockRejectCode >= 400 && engine.blockRejectCode < 700 ? engine.blockRejectCode : 603;
        engine.mainThread.reply(req, code, code == 603 ? "Decline" : code == 486 ? "Busy Here" : "Forbidden", transport, host, port, conn, null);
        String peer = SipMessage.uriOf(req.get("From"));
        engine.log(2, "EVENT,blocked " + what + " from " + peer + " (" + (list == 1 ? "blacklist" : "whitelist") + ")");
        if (engine.sendBlockNotifications > 0) engine.sendEvent("BLOCK," + list + "," + what + " from " + userPart(peer), -1, 0);
    }

    /** An incoming call from a blocked caller is refused here: true when it was. */
    boolean blockCall(SipMessage invite, int transport, String host, int port, Object conn)
    {
        int list = blockedBy(invite.get("From"));
        if (list == 0) return false;
        refuse(invite, list, "call", transport, host, port, conn);
        return true;
    }

    /** Adds entries to a list text (no duplicates); the new list. */
    static String addTo(String list, String entries)
    {
        StringBuilder sb = new StringBuilder(list == null ? "" : list.trim());
        for (String e : split(entries))
        {
            if (listed(sb.toString(), new String[] {e.replaceFirst("^sips?:", "")})) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(e);
        }
        return sb.toString();
    }

    // ---- presence: our own status

    /** Publishes status (PIDF: basic open, closed for offline/invisible, the status as note) and keeps it as lastpresence. */
    boolean setPresence(String status)
    {
        String st = status == null ? "" : status.trim();
        engine.lastPresence = st;
        engine.saveSetting("lastpresence", st);
        return publish(st, false);
    }

    private boolean publish(String status, boolean refresh)
    {
        MainThread mt = stack();
        Endpoint reg = account(mt);
        if (reg == null) return false;
        String lower = status.toLowerCase();
        boolean closed = lower.equals("offline") || lower.equals("invisible") || lower.equals("closed");
        String uri = reg.getLocalUri();
        long exp = engine.presenceExpire > 0 ? engine.presenceExpire : 3600;
        String headers = "Event: presence\r\nExpires: " + exp;
        if (publishEtag.length() > 0) headers += "\r\nSIP-If-Match: " + publishEtag;
        String body = "";
        if (!refresh || publishEtag.length() == 0)
        {
            headers += "\r\nContent-Type: application/pidf+xml";
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + uri + "\">\r\n"
                + "<tuple id=\"t" + Endpoint.randomToken(6) + "\"><status><basic>" + (closed ? "closed" : "open") + "</basic></status><contact>" + uri + "</contact>"
                + "<note>" + xml(status) + "</note><timestamp>" + STAMP.format(java.time.Instant.now()) + "</timestamp></tuple>\r\n</presence>\r\n";
        }
        engine.log(3, "EVENT,presence publish " + status + (refresh ? " (refresh)" : ""));
        Endpoint ep = Endpoint.sendOutOfDialog(mt, reg, "PUBLISH", uri, "presence publish", headers, body);
        ep.answerHandler = new AnswerHandler()
        {
            public boolean onAnswer(Endpoint e, int code, String reason, SipMessage r)
            {
                if (code >= 200 && code < 300 && r != null)
                {
                    publishEtag = r.get("SIP-ETag");
                    schedulePublish(SipMessage.num(r.get("Expires"), (int) exp));
                }
                else if (code == 412)
                {
                    // the server no longer knows our entity tag: publish afresh
                    publishEtag = "";
                    publish(engine.lastPresence, false);
                }
                if (!refresh && code != 412) return false;
                e.attemptCount = 1;
                e.deletable = true;
                return true;
            }
        };
        return true;
    }

    private synchronized void schedulePublish(long seconds)
    {
        if (publishRefresh != null) publishRefresh.cancel();
        publishRefresh = new TimerTask()
        {
            public void run()
            {
                publish(engine.lastPresence, true);
            }
        };
        timer.schedule(publishRefresh, Math.max(seconds * 850L, 1000L));
    }

    static final java.time.format.DateTimeFormatter STAMP = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s)
    {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---- subscriptions: presence of others and busy lamps

    /** Subscribes to event ("presence" or "dialog") of each user in the list; false without an account. */
    boolean subscribe(String users, String event)
    {
        MainThread mt = stack();
        Endpoint reg = account(mt);
        if (reg == null) return false;
        boolean any = false;
        for (String u : split(users))
        {
            Sub old = subs.get(event + ":" + u);
            if (old != null && !old.ending && old.ep != null && !old.ep.isDeletable() && old.ep.remoteTag.length() > 0)
            {
                // asked again: the refresh brings the current state in a new NOTIFY
                refresh(old, old.ep, old.expires);
                any = true;
                continue;
            }
            Sub s = new Sub();
            s.user = u;
            s.event = event;
            s.expires = engine.presenceExpire > 0 ? engine.presenceExpire : 3600;
            subs.put(event + ":" + u, s);
            any |= sendSubscribe(mt, reg, s);
        }
        return any;
    }

    private boolean sendSubscribe(MainThread mt, Endpoint reg, Sub s)
    {
        engine.log(3, "EVENT,subscribe " + s.event + " of " + s.user);
        s.ep = Endpoint.sendOutOfDialog(mt, reg, "SUBSCRIBE", reg.targetUri(s.user), s.event + " subscribe", "Event: " + s.event + "\r\nAccept: " + accept(s.event) + "\r\nExpires: " + s.expires, "");
        s.ep.answerHandler = new AnswerHandler()
        {
            public boolean onAnswer(Endpoint e, int code, String reason, SipMessage r)
            {
                onSubscribeAnswer(s, e, code, reason, r);
                return true;
            }
        };
        return true;
    }

    void onSubscribeAnswer(Sub s, Endpoint ep, int code, String reason, SipMessage r)
    {
        ep.attemptCount = 1;
        if (code >= 200 && code < 300 && r != null)
        {
            if (s.ending)
            {
                ep.deletable = true;
                return;
            }
            long exp = SipMessage.num(r.get("Expires"), (int) s.expires);
            if (exp <= 0)
            {
                ep.deletable = true;
                subs.remove(s.event + ":" + s.user, s);
                return;
            }
            engine.log(3, "EVENT," + s.event + " subscription of " + s.user + " active (" + exp + " s)");
            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    refresh(s, ep, s.expires);
                }
            }, Math.max(exp * 850L, 1000L));
            return;
        }
        ep.deletable = true;
        if (s.ending) return;
        if (code == 481 && ep.remoteTag.length() > 0 && subs.get(s.event + ":" + s.user) == s)
        {
            MainThread mt = stack();
            Endpoint reg = account(mt);
            if (reg != null) sendSubscribe(mt, reg, s);
            return;
        }
        subs.remove(s.event + ":" + s.user, s);
        engine.log(3, "WARNING," + s.event + " subscription of " + s.user + " failed: " + code + " " + reason);
        String why = plain(code + " " + reason);
        if (s.event.equals("dialog")) engine.sendEvent("BLF," + s.user + ",undefined,failed,", -1, 0);
        else engine.sendEvent("PRESENCE," + s.user + ",unknown," + why + "," + contactNameOf(s.user) + ",", -1, 0);
    }

    /** Sends the subscription's SUBSCRIBE again inside its dialog (expires 0 ends it). */
    void refresh(Sub s, Endpoint ep, long expires)
    {
        MainThread mt = ep.mainThread;
        if (mt == null || !mt.isRunning() || ep.isDeletable() || expires > 0 && subs.get(s.event + ":" + s.user) != s) return;
        mt.post(new Runnable()
        {
            public void run()
            {
                if (ep.isDeletable()) return;
                SipMessage m = ep.newRequest("SUBSCRIBE", ep.remoteTarget.length() > 0 ? ep.remoteTarget : ep.remoteUriStr);
                m.add("Contact", "<" + ep.contactUri() + ">");
                m.add("Event", s.event);
                m.add("Accept", accept(s.event));
                m.add("Expires", String.valueOf(expires));
                ep.authTries = 0;
                ep.sendRequest(m);
            }
        });
    }

    /** Ends every subscription the phone made: presence, dialog and the voicemail (message-summary) ones. */
    void unsubscribeAll()
    {
        unsubscribe("", "presence");
        unsubscribe("", "dialog");
        MainThread mt = stack();
        for (Endpoint ep : mt == null ? new Endpoint[0] : mt.eplist.toArray(new Endpoint[0]))
        {
            if (ep.endpointType != Endpoint.TYPE_SUBSCRIBE || ep.answerHandler != null || ep.remoteTag.length() == 0) continue;
            Sub s = new Sub();
            s.event = "message-summary";
            s.ending = true;
            refresh(s, ep, 0);
        }
    }

    /** The Accept header of a subscription to event. */
    static String accept(String event)
    {
        return event.equals("dialog") ? "application/dialog-info+xml" : event.equals("message-summary") ? "application/simple-message-summary" : "application/pidf+xml";
    }

    /** Ends the subscriptions of event for the users in the list (all of that event when empty). */
    boolean unsubscribe(String users, String event)
    {
        List<String> list = Arrays.asList(split(users));
        boolean any = false;
        for (Sub s : subs.values().toArray(new Sub[0]))
        {
            if (!s.event.equals(event) || !list.isEmpty() && !list.contains(s.user)) continue;
            subs.remove(s.event + ":" + s.user, s);
            s.ending = true;
            any = true;
            engine.log(3, "EVENT,unsubscribe " + s.event + " of " + s.user);
            if (s.ep != null && s.ep.remoteTag.length() > 0) refresh(s, s.ep, 0);
            else if (s.ep != null) s.ep.deletable = true;
        }
        return any;
    }

    /** A NOTIFY of a presence or dialog subscription: PRESENCE or BLF events. */
    void onNotify(SipMessage msg)
    {
        String ev = msg.get("Event").toLowerCase();
        String body = msg.body;
        String user = userPart(SipMessage.uriOf(msg.get("From")));
        if (msg.get("Subscription-State").toLowerCase().startsWith("terminated"))
        {
            engine.log(3, "EVENT," + ev + " subscription of " + user + " ended");
            return;
        }
        if (ev.startsWith("presence"))
        {
            String entity = attr(body, "presence", "entity");
            if (entity.length() > 0) user = userPart(entity);
            if (body.trim().length() == 0)
            {
                presence.put(user, new String[] {"unknown", ""});
                engine.sendEvent("PRESENCE," + user + ",unknown,," + contactNameOf(user) + ",", -1, 0);
                return;
            }
            // several publications of the user (devices, or an earlier run) come as several
            // tuples: the newest timestamp wins, else the last one
            String tuple = body;
            String newest = "";
            for (String t : body.split("<(?:[\\w-]+:)?tuple[\\s>]"))
            {
                String ts = element(t, "timestamp").trim();
                if (t.indexOf("basic>") < 0 || ts.compareTo(newest) < 0) continue;
                tuple = t;
                newest = ts;
            }
            String basic = element(tuple, "basic").trim();
            String note = unxml(element(tuple, "note").trim());
            if (note.length() == 0) note = unxml(element(body, "note").trim());
            if (note.length() == 0) note = activity(body);
            presence.put(user, new String[] {basic, note});
            engine.log(3, "EVENT,presence of " + user + ": " + basic + " " + note);
            engine.sendEvent("PRESENCE," + user + "," + plain(basic) + "," + plain(note) + "," + field(contactNameOf(user), false) + ",", -1, 0);
            return;
        }
        if (ev.startsWith("dialog"))
        {
            String entity = attr(body, "dialog-info", "entity");
            if (entity.length() > 0) user = userPart(entity);
            if (body.trim().length() == 0) return;
            int i = body.indexOf("<dialog ");
            if (i < 0) i = body.indexOf("<dialog>");
            if (i < 0)
            {
                engine.sendEvent("BLF," + user + ",undefined,terminated,", -1, 0);
                return;
            }
            while (i >= 0)
            {
                int end = body.indexOf("</dialog>", i);
                String d = end < 0 ? body.substring(i) : body.substring(i, end);
                String dir = attr(d, "dialog", "direction");
                dir = dir.equals("recipient") ? "receiver" : dir.equals("initiator") ? "initiator" : "undefined";
                String state = element(d, "state").trim();
                String callId = attr(d, "dialog", "call-id");
                engine.log(3, "EVENT,blf " + user + " " + dir + " " + state);
                engine.sendEvent("BLF," + user + "," + dir + "," + state + "," + plain(callId), -1, 0);
                i = end < 0 ? -1 : body.indexOf("<dialog ", end);
            }
        }
    }

    /** The text of the first element named name (any namespace prefix), "" when absent. */
    static String element(String xml, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static String attr(String xml, String element, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?" + element + "\\s[^>]*?\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The first RPID activity (<rpid:away/> gives away), "" when none. */
    static String activity(String xml)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?activities>\\s*<(?:[\\w-]+:)?([\\w-]+)").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The presence code (SIPNotification.Presence) and text of a user or contact. */
    String[] presenceOf(String nameOrUser)
    {
        String[] c = contact(nameOrUser);
        return presence.get(c != null && c[1].length() > 0 ? userPart(c[1]) : userPart(nameOrUser));
    }

    // ---- contacts: lines of name,sip,phone,speeddial kept in the setting "contacts"; a line break or a
    // semicolon ends a line, so a semicolon in a field (URI parameters) is kept as %3B

    synchronized List<String[]> contacts()
    {
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (String l : engine.contactListText.split("\r?\n|;"))
        {
            if (l.trim().length() == 0) continue;
            String[] f = (l.trim() + ",,,,").replace("%3B", ";").split(",", -1);
            out.add(new String[] {f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim()});
        }
        return out;
    }

    synchronized void saveContacts(List<String[]> list)
    {
        StringBuilder sb = new StringBuilder();
        for (String[] c : list)
        {
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(String.join(",", c).replace(";", "%3B"));
        }
        engine.contactListText = sb.toString();
        engine.saveSetting("contacts", engine.contactListText);
    }

    /** The contact with this name (else with this SIP user or phone number), null when none. */
    String[] contact(String name)
    {
        if (name == null) return null;
        String n = name.trim();
        List<String[]> list = contacts();
        for (String[] c : list) if (c[0].equalsIgnoreCase(n)) return c;
        for (String[] c : list) if (c[1].length() > 0 && (c[1].equalsIgnoreCase(n) || userPart(c[1]).equalsIgnoreCase(userPart(n)))) return c;
        for (String[] c : list) if (c[2].length() > 0 && c[2].equals(n)) return c;
        return null;
    }

    String contactNameOf(String user)
    {
        String[] c = contact(user);
        return c == null ? "" : c[0];
    }

    /** Sets field (0 name, 1 sip, 2 phone, 3 speed dial) of the contact name, creating it when missing. */
    synchronized boolean setContactField(String name, int field, String value)
    {
        if (name == null || name.trim().length() == 0) return false;
        String v = value == null ? "" : plain(value.trim());
        List<String[]> list = contacts();
        String[] found = null;
        for (String[] c : list) if (c[0].equalsIgnoreCase(name.trim())) found = c;
        if (found == null)
        {
            found = new String[] {name.trim(), "", "", ""};
            list.add(found);
        }
        found[field] = v;
        if (found[0].length() == 0) return false;
        saveContacts(list);
        return true;
    }

    /** Sets a contact from "name,sip,phone,speeddial" (or "sip,phone,speeddial" for the given name). */
    synchronized boolean setContact(String name, String params)
    {
        String[] f = ((params == null ? "" : params.trim()) + ",,,,").split(",", -1);
        boolean named = name == null || name.trim().length() == 0 || params != null && params.split(",", -1).length >= 4;
        String[] c = named ? new String[] {f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim()} : new String[] {name.trim(), f[0].trim(), f[1].trim(), f[2].trim()};
        if (c[0].length() == 0) return false;
        List<String[]> list = contacts();
        String key = name != null && name.trim().length() > 0 ? name.trim() : c[0];
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i)[0].equalsIgnoreCase(key) || list.get(i)[0].equalsIgnoreCase(c[0]))
            {
                if (replaced) list.remove(i--);
                else list.set(i, c);
                replaced = true;
            }
        }
        if (!replaced) list.add(c);
        saveContacts(list);
        return true;
    }

    synchronized boolean delContact(String name)
    {
        List<String[]> list = contacts();
        boolean gone = list.removeIf(c -> c[0].equalsIgnoreCase(name == null ? "" : name.trim()));
        if (gone) saveContacts(list);
        return gone;
    }

    synchronized boolean setContacts(String text)
    {
        engine.contactListText = text == null ? "" : text.trim();
        saveContacts(contacts());
        return true;
    }

    /** Subscribes to the presence of every contact with a SIP address (MainThread action 27). */
    void subscribeContacts()
    {
        StringBuilder users = new StringBuilder();
        for (String[] c : contacts())
        {
            if (c[1].length() > 0) users.append(c[1].replaceFirst("^sips?:", "")).append(',');
        }
        if (users.length() > 0) subscribe(users.toString(), "presence");
    }

    /**
     * Asks the provider's contact API (serverapiurl, task 5) which of the users have an account;
     * the answer comes as the SERVERCONTACTS event and fills contactsSeen / contactsMissing.
     */
    boolean pushContactList(String userlist)
    {
        String list = String.join(",", split(userlist));
        if (list.length() == 0) return false;
        engine.contactsAnswer = list;
        new MAsyncTask(engine, MAsyncTask.MATASK_APIREQ, "numexists=" + java.net.URLEncoder.encode(list, java.nio.charset.StandardCharsets.UTF_8));
        return true;
    }
}
