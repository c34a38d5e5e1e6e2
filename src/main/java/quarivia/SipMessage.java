package quarivia;

/** A parsed SIP message with its SDP body. */
public class SipMessage
{

    /** The port of the audio stream in the SDP body, -1 without one. */
    public int getSdpPort()
    {
        String[] m = sdpMedia("audio");
        return m == null ? -1 : num(m[1], -1);
    }

    String fmtp = "";
    String remoteId = "";

    /** The rtpmap of a payload ("PCMU/8000"); static payloads get their default name. Also sets fmtp. */
    public String describePayload(int payloadType)
    {
        fmtp = "";
        String found = "";
        boolean inMedia = false;
        for (String l : sdpLines())
        {
            if (l.startsWith("m=")) inMedia = true;
            if (!inMedia) continue;
            if (l.startsWith("a=rtpmap:" + payloadType + " ") && found.length() == 0) found = l.substring(l.indexOf(' ') + 1).trim();
            if (l.startsWith("a=fmtp:" + payloadType + " ") && fmtp.length() == 0) fmtp = l.substring(l.indexOf(' ') + 1).trim();
        }
        if (found.length() > 0) return found;
        switch (payloadType)
        {
            case 0: return "PCMU/8000";
            case 3: return "GSM/8000";
            case 8: return "PCMA/8000";
            case 9: return "G722/8000";
            case 18: return "G729/8000";
            default: return "";
        }
    }

    /** True for a request, false for a response. */
    boolean request = false;

    String method = "";

    String requestUri = "";

    int statusCode = 0;

    String reason = "";

    /** Header names and values in their order; names as received. */
    java.util.ArrayList<String[]> headers = new java.util.ArrayList<String[]>();

    String body = "";

    private static final String[][] COMPACT = {
        {"i", "Call-ID"}, {"f", "From"}, {"t", "To"}, {"v", "Via"}, {"m", "Contact"}, {"l", "Content-Length"},
        {"c", "Content-Type"}, {"e", "Content-Encoding"}, {"k", "Supported"}, {"s", "Subject"}, {"o", "Event"},
        {"r", "Refer-To"}, {"b", "Referred-By"}, {"u", "Allow-Events"}, {"x", "Session-Expires"}};

    private static String fullName(String name)
    {
        for (String[] c : COMPACT)
        {
            if (c[0].equalsIgnoreCase(name)) return c[1];
        }
        return name;
    }

    /** Parses one SIP message; returns null when the text is not SIP. */
    public static SipMessage parse(String text)
    {
        try
        {
            if (text == null) return null;
            int i = 0;
            while (i < text.length() && (text.charAt(i) == '\r' || text.charAt(i) == '\n')) i++;
            text = text.substring(i);
            int end = text.indexOf("\r\n\r\n");
            int sep = 4;
            if (end < 0)
            {
                end = text.indexOf("\n\n");
                sep = 2;
            }
            String head = end < 0 ? text : text.substring(0, end);
            SipMessage m = new SipMessage();
            m.body = end < 0 ? "" : text.substring(end + sep);
            String[] lines = head.split("\r?\n");
            String first = lines[0].trim();
            if (first.startsWith("SIP/2.0 "))
            {
                String[] p = first.split(" ", 3);
                m.statusCode = Integer.parseInt(p[1].trim());
                m.reason = p.length > 2 ? p[2] : "";
            }
            else
            {
                String[] p = first.split(" ");
                if (p.length < 3 || !p[2].startsWith("SIP/")) return null;
                m.request = true;
                m.method = p[0].toUpperCase();
                m.requestUri = p[1];
            }
            for (int k = 1; k < lines.length; k++)
            {
                String line = lines[k];
                if ((line.startsWith(" ") || line.startsWith("\t")) && m.headers.size() > 0)
                {
                    String[] last = m.headers.get(m.headers.size() - 1);
                    last[1] = last[1] + " " + line.trim();
                    continue;
                }
                int c = line.indexOf(':');
                if (c <= 0) continue;
                m.headers.add(new String[] {fullName(line.substring(0, c).trim()), line.substring(c + 1).trim()});
            }
            int len = num(m.get("Content-Length"), -1);
            if (len >= 0 && len < m.body.length())
            {
                byte[] b = m.body.getBytes("UTF-8");
                if (len < b.length) m.body = new String(b, 0, len, "UTF-8");
            }
            return m;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /** First value of a header (compact forms accepted), "" when absent. */
    public String get(String name)
    {
        name = fullName(name);
        for (String[] h : headers)
        {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return "";
    }

    /** Every value of a header, comma-separated values of one line split apart. */
    public java.util.List<String> getAll(String name)
    {
        name = fullName(name);
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        for (String[] h : headers)
        {
            if (!h[0].equalsIgnoreCase(name)) continue;
            int depth = 0, start = 0;
            String v = h[1];
            boolean quoted = false;
            for (int i = 0; i < v.length(); i++)
            {
                char ch = v.charAt(i);
                if (ch == '"') quoted = !quoted;
                else if (!quoted && ch == '<') depth++;
                else if (!quoted && ch == '>') depth--;
                else if (!quoted && depth == 0 && ch == ',' && !name.startsWith("WWW") && !name.startsWith("Proxy-Auth") && !name.equals("Authorization"))
                {
                    out.add(v.substring(start, i).trim());
                    start = i + 1;
                }
            }
            out.add(v.substring(start).trim());
        }
        return out;
    }

    public void set(String name, String value)
    {
        remove(name);
        headers.add(new String[] {name, value});
    }

    public void add(String name, String value)
    {
        headers.add(new String[] {name, value});
    }

    public void remove(String name)
    {
        name = fullName(name);
        for (int i = headers.size() - 1; i >= 0; i--)
        {
            if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
        }
    }

    public int getCSeq()
    {
        String v = get("CSeq").trim();
        int sp = v.indexOf(' ');
        return num(sp > 0 ? v.substring(0, sp) : v, 0);
    }

    public String getCSeqMethod()
    {
        String v = get("CSeq").trim();
        int sp = v.indexOf(' ');
        return sp > 0 ? v.substring(sp + 1).trim().toUpperCase() : "";
    }

    /** The message as it goes on the wire, with a Content-Length that fits the body. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (request) sb.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        else sb.append("SIP/2.0 ").append(statusCode).append(' ').append(reason).append("\r\n");
        for (String[] h : headers)
        {
            if (h[0].equalsIgnoreCase("Content-Length")) continue;
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        int len = 0;
        try { len = body.getBytes("UTF-8").length; } catch (Throwable e) {}
        sb.append("Content-Length: ").append(len).append("\r\n\r\n").append(body);
        return sb.toString();
    }

    /** The tag parameter of a From/To value. */
    public static String tagOf(String hdr)
    {
        return paramOf(hdr, "tag");
    }

    /** A ;name=value parameter outside the angle brackets of a name-addr. */
    public static String paramOf(String hdr, String name)
    {
        if (hdr == null) return "";
        int gt = hdr.lastIndexOf('>');
        String params = gt >= 0 ? hdr.substring(gt + 1) : hdr;
        for (String p : params.split(";"))
        {
            int eq = p.indexOf('=');
            String k = (eq >= 0 ? p.substring(0, eq) : p).trim();
            if (k.equalsIgnoreCase(name)) return eq >= 0 ? p.substring(eq + 1).trim().replace("\"", "") : "";
        }
        return "";
    }

    /** The URI of a name-addr ("Bob" <sip:b@h>;tag=1 gives sip:b@h). */
    public static String uriOf(String hdr)
    {
        if (hdr == null) return "";
        int lt = hdr.indexOf('<');
        if (lt >= 0)
        {
            int gt = hdr.indexOf('>', lt);
            return gt > lt ? hdr.substring(lt + 1, gt).trim() : hdr.substring(lt + 1).trim();
        }
        int semi = hdr.indexOf(';');
        return (semi >= 0 ? hdr.substring(0, semi) : hdr).trim();
    }

    /** The display name of a name-addr, without quotes. */
    public static String displayOf(String hdr)
    {
        if (hdr == null) return "";
        int lt = hdr.indexOf('<');
        if (lt <= 0) return "";
        return hdr.substring(0, lt).trim().replace("\"", "");
    }

    /** The user part of a SIP URI. */
    public static String userOf(String uri)
    {
        uri = uriOf(uri);
        int c = uri.indexOf(':');
        int at = uri.indexOf('@');
        if (at < 0) return "";
        return uri.substring(c >= 0 && c < at ? c + 1 : 0, at);
    }

    /** The host[:port] part of a SIP URI, without parameters. */
    public static String hostOf(String uri)
    {
        uri = uriOf(uri);
        int at = uri.indexOf('@');
        String h = at >= 0 ? uri.substring(at + 1) : uri.substring(uri.indexOf(':') + 1);
        int semi = h.indexOf(';');
        if (semi >= 0) h = h.substring(0, semi);
        int q = h.indexOf('?');
        if (q >= 0) h = h.substring(0, q);
        return h;
    }

    /** A parameter of the URI itself (inside the brackets), e.g. transport. */
    public static String uriParam(String uri, String name)
    {
        uri = uriOf(uri);
        String[] p = uri.split(";");
        for (int i = 1; i < p.length; i++)
        {
            int eq = p[i].indexOf('=');
            if ((eq >= 0 ? p[i].substring(0, eq) : p[i]).trim().equalsIgnoreCase(name)) return eq >= 0 ? p[i].substring(eq + 1) : "";
        }
        return "";
    }

    /** One digest challenge parameter: realm, nonce, opaque, qop, algorithm. */
    public static String authParam(String hdr, String name)
    {
        if (hdr == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[\\s,])" + name + "\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(hdr);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    /** The body part of a content type (of a multipart body, or the whole body of that type), "" when there is none. */
    public String part(String type)
    {
        String ct = get("Content-Type");
        if (ct.toLowerCase().startsWith(type)) return body;
        String boundary = paramOf(ct, "boundary");
        if (boundary.length() == 0) return "";
        for (String p : body.split("--" + java.util.regex.Pattern.quote(boundary)))
        {
            int end = p.indexOf("\r\n\r\n");
            if (end > 0 && p.substring(0, end).toLowerCase().matches("(?s).*content-type:\\s*" + java.util.regex.Pattern.quote(type) + ".*")) return p.substring(end + 4);
        }
        return "";
    }

    // ---- SDP body

    /** Lines of the SDP body. */
    java.util.List<String> sdpLines()
    {
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        if (body == null || body.indexOf("v=") < 0) return out;
        for (String l : body.split("\r?\n"))
        {
            if (l.trim().length() > 0) out.add(l.trim());
        }
        return out;
    }

    /** The audio (or given media) m= line fields, null when absent. */
    String[] sdpMedia(String media)
    {
        for (String l : sdpLines())
        {
            if (l.startsWith("m=" + media + " ")) return l.substring(2).split(" ");
        }
        return null;
    }

    /** The connection address for the audio stream (media-level c= wins over the session one). */
    public String getSdpAddress()
    {
        String addr = "";
        boolean inAudio = false;
        for (String l : sdpLines())
        {
            if (l.startsWith("m=")) inAudio = l.startsWith("m=audio ");
            if (l.startsWith("c=") && (inAudio || addr.length() == 0))
            {
                String[] p = l.substring(2).split(" ");
                if (p.length >= 3) addr = p[2];
                if (inAudio) break;
            }
        }
        return addr;
    }

    /** The payload numbers offered for audio, in order. */
    public java.util.List<Integer> getSdpPayloads()
    {
        java.util.ArrayList<Integer> out = new java.util.ArrayList<Integer>();
        String[] m = sdpMedia("audio");
        if (m == null) return out;
        for (int i = 3; i < m.length; i++)
        {
            int pt = num(m[i], -1);
            if (pt >= 0) out.add(pt);
        }
        return out;
    }

    /** An a= attribute of the audio section (or session), e.g. "ptime" gives "20"; "sendonly" gives "". null if absent. */
    public String getSdpAttribute(String name)
    {
        boolean inAudio = true;
        String found = null;
        for (String l : sdpLines())
        {
            if (l.startsWith("m=")) inAudio = l.startsWith("m=audio ");
            if (!inAudio || !l.startsWith("a=")) continue;
            String a = l.substring(2);
            if (a.equals(name)) found = "";
            else if (a.startsWith(name + ":")) found = a.substring(name.length() + 1).trim();
        }
        return found;
    }

    /** The media direction of the audio stream: sendrecv, sendonly, recvonly or inactive. */
    public String getSdpDirection()
    {
        String[] dirs = {"sendonly", "recvonly", "inactive", "sendrecv"};
        for (String d : dirs)
        {
            if (getSdpAttribute(d) != null) return d;
        }
        if (getSdpAddress().equals("0.0.0.0")) return "inactive";
        return "sendrecv";
    }

    /** A decimal number, or the fallback when the text is not one. */
    static int num(String s, int fallback)
    {
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return fallback; }
    }

    /** Sets the first header of that name in its place (appends when absent). */
    public void replace(String name, String value)
    {
        String full = fullName(name);
        for (String[] h : headers)
        {
            if (h[0].equalsIgnoreCase(full))
            {
                h[1] = value;
                return;
            }
        }
        headers.add(new String[] {name, value});
    }
}
