/*
 * Turns comma-split event lines from the phone engine into typed notification objects that callers
 * read through getters. The base class holds the state every kind shares: the raw line, the
 * numeric NOTIFICATION_ type code, an optional line number and the engine reference. Nearly every
 * nested subclass overrides Parse to read its fields from fixed positions in values, set
 * notification_type to its own constant and keep the raw string for toString; Media is instead
 * filled through public fields. Many parsers map text or numbers to constants and clamp
 * out-of-range codes, while keeping the raw value so the matching text getter can still show what
 * arrived.
 */
package quarivia;

/**
 * SIPNotification wrapper class
 */
public class SIPNotification
{

    /**
     * Engine this notification is bound to, set by every constructor. The VAD, Status, Answer and
     * Chat parsers call helper methods on it, so for those kinds it must not be null by the time
     * Parse runs, or the call throws a NullPointerException.
     */
    protected PhoneEngine common = null;

    /**
     * All notification types.
     */
    public static final int NOTIFICATION_ALL = -2;
    /**
     * Notification is not specified.
     */
    public static final int NOTIFICATION_INVALID = -1;
    /**
     * Status notification type (see SIPNotification.Status).
     */
    public static final int NOTIFICATION_STATUS = 0;
    /**
     * cdr notification type (see SIPNotification.CDR)
     */
    public static final int NOTIFICATION_CDR = 1;
    /**
     * Log message notification type (see SIPNotification.Log)
     */
    public static final int NOTIFICATION_LOG = 2;
    /**
     * Event notification type (see SIPNotification.Event)
     */
    public static final int NOTIFICATION_EVENT = 3;
    /**
     * Popup notification type (see SIPNotification.Popup)
     */
    public static final int NOTIFICATION_POPUP = 4;
    /**
     * Line type - (see SIPNotification.Line)
     */
    public static final int NOTIFICATION_LINE = 5;
    /**
     * Register notification type (see SIPNotification.Register)
     */
    public static final int NOTIFICATION_REGISTER = 6;
    /**
     * Presence notification type (see SIPNotification.Presence)
     */
    public static final int NOTIFICATION_PRESENCE = 7;
    /**
     * Busy Lamp Field notification type (see SIPNotification.BLF)
     */
    public static final int NOTIFICATION_BLF = 8;
    /**
     * DTMF notification type (see SIPNotification.DTMF)
     */
    public static final int NOTIFICATION_DTMF = 9;
    /**
     * Info type notification (see SIPNotification.INFO)
     */
    public static final int NOTIFICATION_INFO = 10;
    /**
     * USSD notification (see SIPNotification.USSD)
     */
    public static final int NOTIFICATION_USSD = 11;
    /**
     * Chat notification (see SIPNotification.Chat)
     */
    public static final int NOTIFICATION_CHAT = 12;
    /**
     * Chat report (see SIPNotification.ChatReport)
     */
    public static final int NOTIFICATION_CHATREPORT = 13;
    /**
     * Info about the remote party composing a message (see
     * SIPNotification.ChatComposing)
     */
    public static final int NOTIFICATION_CHATCOMPOSING = 14;
    /**
     * Start notification (see SIPNotification.Start)
     */
    public static final int NOTIFICATION_START = 15;
    /**
     * Stop notification (see SIPNotification.Stop)
     */
    public static final int NOTIFICATION_STOP = 16;
    /**
     * Should reset notification (see SIPNotification.ShouldReset)
     */
    public static final int NOTIFICATION_SHOULDRESET = 17;
    /**
     * Group notification (see SIPNotification.Group)
     */
    public static final int NOTIFICATION_GROUP = 18;
    /**
     * Voice recording notification (see SIPNotification.Vrec)
     */
    public static final int NOTIFICATION_VREC = 19;
    /**
     * Play ready notification (see SIPNotification.PlayReady)
     */
    public static final int NOTIFICATION_PLAYREADY = 20;
    /**
     * SIP message notification (see SIPNotification.SIP)
     */
    public static final int NOTIFICATION_SIP = 21;
    /**
     * Call block event
     */
    public static final int NOTIFICATION_BLOCK = 22;
    /**
     * Voice activity notification (see SIPNotification.VAD)
     */
    public static final int NOTIFICATION_VAD = 23;
    /**
     * RTP extension notification (see SIPNotification.RTPE)
     */
    public static final int NOTIFICATION_RTPE = 24;
    /**
     * RTPT notification (see SIPNotification.RTPT)
     */
    public static final int NOTIFICATION_RTPT = 25;
    /**
     * RTP Status - see RTPStat
     */
    public static final int NOTIFICATION_RTPSTAT = 26;
    /**
     * Credit notification (see SIPNotification.Credit)
     */
    public static final int NOTIFICATION_CREDIT = 27;
    /**
     * Rating notification (see SIPNotification.Rating)
     */
    public static final int NOTIFICATION_RATING = 28;
    /**
     * Message Waiting Indication - see SIPNotification.MWI
     */
    public static final int NOTIFICATION_MWI = 29;
    /**
     * Server contacts notification (see SIPNotification.ServerContacts)
     */
    public static final int NOTIFICATION_SERVERCONTACTS = 30;
    /**
     * New contact request on presence (see NewContact)
     */
    public static final int NOTIFICATION_NEWUSER = 31;
    /**
     * Answer received (see Answer)
     */
    public static final int NOTIFICATION_ANSWER = 32;
    /**
     * Info about video stream (see Video)
     */
    public static final int NOTIFICATION_VIDEO = 33;
    /**
     * SRS notification (see SRS)
     */
    public static final int NOTIFICATION_SRS = 34;
    /**
     * LicKey request - see LicKey
     */
    public static final int NOTIFICATION_LICKEY = 35;
    /**
     * API result - see APIResult
     */
    public static final int NOTIFICATION_APIRESULT = 36;
    /**
     * Account changes notification
     */
    public static final int NOTIFICATION_ACCOUNT = 37;
    /**
     * Media info.
     */
    public static final int NOTIFICATION_MEDIA = 38;

    /** AI session notification (see AI). */
    public static final int NOTIFICATION_AI = 39;

    /**
     * several notifications have a line property.
     */
    protected String notification_string = "";
    /**
     * Starts as NOTIFICATION_INVALID and changes only when a subclass Parse runs. A plain
     * SIPNotification, whose Parse is empty, therefore always reports -1. Media and its
     * resetToDefaults are the one exception that set the type without a Parse call.
     */
    protected int notification_type = NOTIFICATION_INVALID;
    /**
     * Shared line number, -1 by default. Not every kind writes it: Presence, BLF, SIP, Log and
     * others leave it at -1. Register falls back to 0 and VAD falls back to -2 when their field
     * does not parse.
     */
    protected int line = -1;

    /**
     * Returns the raw event line exactly as Parse stored it, so logging a notification shows the
     * source text. Before Parse runs it returns the empty string. Media overrides this and
     * rebuilds a line from its fields.
     */
    @Override
    public String toString()
    {
        return notification_string;
    }

    /**
     * @return type code for this notification (see NOTIFICATION_ settings)
     */
    public int getNotificationType()
    {
        return notification_type;
    }

    /**
     * Maps the type code to a fixed upper-case label. The switch has one case for every constant
     * from NOTIFICATION_ALL (-2) to NOTIFICATION_AI (39), so a code returned by
     * getNotificationType on a parsed object always finds its label here.
     */
    public String getNotificationTypeText()
    {
        switch (notification_type)
        {
            case NOTIFICATION_ALL:
                return "ALL";
            case NOTIFICATION_INVALID:
                return "INVALID";
            case NOTIFICATION_STATUS:
                return "STATUS";
            case NOTIFICATION_CDR:
                return "CDR";
            case NOTIFICATION_LOG:
                return "LOG";
            case NOTIFICATION_EVENT:
                return "EVENT";
            case NOTIFICATION_POPUP:
                return "POPUP";
            case NOTIFICATION_LINE:
                return "LINE";
            case NOTIFICATION_REGISTER:
                return "REGISTER";
            case NOTIFICATION_PRESENCE:
                return "PRESENCE";
            case NOTIFICATION_BLF:
                return "BLF";
            case NOTIFICATION_DTMF:
                return "DTMF";
            case NOTIFICATION_INFO:
                return "INFO";
            case NOTIFICATION_USSD:
                return "USSD";
            case NOTIFICATION_CHAT:
                return "CHAT";
            case NOTIFICATION_CHATREPORT:
                return "CHATREPORT";
            case NOTIFICATION_CHATCOMPOSING:
                return "CHATCOMPOSING";
            case NOTIFICATION_START:
                return "START";
            case NOTIFICATION_STOP:
                return "STOP";
            case NOTIFICATION_SHOULDRESET:
                return "SHOULDRESET";
            case NOTIFICATION_GROUP:
                return "GROUP";
            case NOTIFICATION_VREC:
                return "VREC";
            case NOTIFICATION_PLAYREADY:
                return "PLAYREADY";
            case NOTIFICATION_SIP:
                return "SIP";
            case NOTIFICATION_BLOCK:
                return "BLOCK";
            case NOTIFICATION_VAD:
                return "VAD";
            case NOTIFICATION_RTPE:
                return "RTPE";
            case NOTIFICATION_RTPT:
                return "RTPT";
            case NOTIFICATION_RTPSTAT:
                return "RTPSTAT";
            case NOTIFICATION_CREDIT:
                return "CREDIT";
            case NOTIFICATION_RATING:
                return "RATING";
            case NOTIFICATION_MWI:
                return "MWI";
            case NOTIFICATION_SERVERCONTACTS:
                return "SERVERCONTACTS";
            case NOTIFICATION_NEWUSER:
                return "NEWUSER";
            case NOTIFICATION_ANSWER:
                return "ANSWER";
            case NOTIFICATION_VIDEO:
                return "VIDEO";
            case NOTIFICATION_SRS:
                return "SRS";
            case NOTIFICATION_LICKEY:
                return "LICKEY";
            case NOTIFICATION_APIRESULT:
                return "APIRESULT";
            case NOTIFICATION_ACCOUNT:
                return "ACCOUNT";
            case NOTIFICATION_MEDIA:
                return "MEDIA";
            case NOTIFICATION_AI:
                return "AI";
        }
        // Any code outside -2..39 falls through to a fixed prefix followed by PhoneEngine.str of
        // the number, so an unexpected code still appears in the returned text.
        return "UNKNWON" + PhoneEngine.str(notification_type);
    }

    /* CONSTRUCTORS */
    protected SIPNotification()
    {
        // Binds the notification to whatever PhoneEngine.current returns. Each subclass
        // constructor that has no explicit super call runs this constructor first, so even the
        // engine-taking subclass constructors call PhoneEngine.current before they overwrite
        // common with the engine they were given.
        common = PhoneEngine.current();
    }

    protected SIPNotification(PhoneEngine engine)
    {
        // Binds the notification to the given engine instead of the current one. A null engine is
        // stored as it is; the kinds that call methods on common will then fail once Parse runs.
        common = engine;
    }

    /**
     * Reads an event line split at its commas (values[0] is its kind); each kind overrides this.
     */
    protected void Parse(String notification_string, String[] values)
    {
    }


    /**
     * USSD notification - see NOTIFICATION_USSD
     */
    public static class USSD extends SIPNotification
    {

        /**
         * USSD status codes. USSD_UNKNOWN (-1) is what status keeps when the status field is not a
         * number.
         */
        public static final int USSD_UNKNOWN = -1;
        public static final int USSD_FAILED = 0;
        public static final int USSD_SENT = 1;
        public static final int USSD_RECEIVED = 2;
        /**
         * GET functions
         */
        protected int status = USSD_UNKNOWN;

        public int getLine()
        {
            return line;
        }

        public int getStatus()
        {
            return status;
        }
        protected String statustext = "";

        public String getStatusText()
        {
            return statustext;
        }
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected USSD()
        {
            common = PhoneEngine.current();
        }

        protected USSD(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Expects at least four fields: the kind at index 0, then the line, a numeric status and
         * the message text. A shorter array throws ArrayIndexOutOfBoundsException when a fixed
         * index is read.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_USSD;
            this.notification_string = notification_string;
            // A line field that does not parse is read with -1 as the default, the same value the
            // base class uses for no line.
            line = PhoneEngine.toInt(values[1], -1);
            statustext = values[2];
            // The message is gathered by joinFrom over every field from index 3 onward, so a USSD
            // text that was itself cut at commas is not limited to its first piece.
            text = PhoneEngine.joinFrom(values, 3);
            // The status code is read from the same text that statustext keeps. For example "2"
            // gives USSD_RECEIVED, while a word such as "sent" is not a number and leaves
            // USSD_UNKNOWN, passed here as the default.
            status = PhoneEngine.toInt(statustext, USSD_UNKNOWN);
        }
    }

    /**
     * Info notification - see NOTIFICATION_INFO
     */
    public static class INFO extends SIPNotification
    {

        /**
         * INFO_ codes. Parse chooses one by matching the type word, and INFO_UNKNOWN (0) is both
         * the field default and the result for any word it does not know.
         */
        public static final int INFO_UNKNOWN = 0;
        public static final int INFO_ERROR = 1;
        public static final int INFO_WARNING = 2;
        public static final int INFO_OK = 3;
        public static final int INFO_REC = 4;
        /**
         * GET functions
         */
        protected int type = INFO_UNKNOWN;

        public int getLine()
        {
            return line;
        }

        public int getType()
        {
            return type;
        }
        protected String typetext = "";

        public String getTypeText()
        {
            return typetext;
        }
        protected String peername = "";

        public String getPeer()
        {
            return peername;
        }
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected INFO()
        {
            common = PhoneEngine.current();
        }

        protected INFO(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Field order differs from most kinds: the type word comes before the line number. At
         * least five fields are needed, with the text gathered from index 4 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_INFO;
            this.notification_string = notification_string;
            typetext = values[1];
            line = PhoneEngine.toInt(values[2], -1);
            peername = values[3];
            text = PhoneEngine.joinFrom(values, 4);
            // The type word is compared without regard to case, so "rec", "REC" and "Rec" all give
            // INFO_REC. Any other word, including an empty field, gives INFO_UNKNOWN, while
            // typetext keeps the word as it arrived.
            if (typetext.equalsIgnoreCase("REC"))
            {
                type = INFO_REC;
            }
            else
            if (typetext.equalsIgnoreCase("OK"))
            {
                type = INFO_OK;
            }
            else
            if (typetext.equalsIgnoreCase("WARNING"))
            {
                type = INFO_WARNING;
            }
            else
            if (typetext.equalsIgnoreCase("ERROR"))
            {
                type = INFO_ERROR;
            }
            else
            {
                type = INFO_UNKNOWN;
            }
        }
    }

    /**
     * DTMF message notification - see NOTIFICATION_DTMF
     */
    public static class DTMF extends SIPNotification
    {

        protected String msg = "";

        public int getLine()
        {
            return line;
        }

        public String getMsg()
        {
            return msg;
        }
        protected String callid = "";

        public String getCallID()
        {
            return callid;
        }

        protected DTMF()
        {
            common = PhoneEngine.current();
        }

        protected DTMF(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least four fields: line, message and call id. The message is a single field; it
         * is not joined with the fields after it.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_DTMF;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            msg = values[2];
            callid = values[3];
        }
    }

    /**
     * Busy Lamp Field status - see NOTIFICATION_BLF
     */
    public static class BLF extends SIPNotification
    {

        /**
         * Direction codes. Parse derives the direction from the "initiator" and "receiver" words,
         * and DIR_UNDEFINED covers every other value.
         */
        public static final int DIR_UNDEFINED = 0;
        public static final int DIR_OUT = 1;
        public static final int DIR_IN = 2;
        /**
         * Status codes in the order the dialog words are tested. STATUS_UNKNOWN (5) is the field
         * default and the result for any word that is not recognised.
         */
        public static final int STATUS_TRYING = 0;
        public static final int STATUS_PROCEEDING = 1;
        public static final int STATUS_EARLY = 2;
        public static final int STATUS_CONFIRMED = 3;
        public static final int STATUS_TERMINATED = 4;
        public static final int STATUS_UNKNOWN = 5;
        public static final int STATUS_FAILED = 6;
        /**
         * GETTERS ONLY
         */
        protected int status = STATUS_UNKNOWN;

        public int getStatus()
        {
            return status;
        }
        protected int direction = DIR_UNDEFINED;

        public int getDirection()
        {
            return direction;
        }

        /**
         * Returns the same direction field as getDirection.
         */
        public int getDirecton()
        {
            return direction;
        }
        protected String directiontext = "";

        public String getDirectionText()
        {
            return directiontext;
        }
        protected String statustext = "";

        public String getStatusText()
        {
            return statustext;
        }
        protected String peerusrname = "";

        public String getPeer()
        {
            return peerusrname;
        }
        protected String callid = "";

        public String getCallid()
        {
            return callid;
        }

        protected BLF()
        {
            common = PhoneEngine.current();
        }

        protected BLF(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Reads peer, direction word, status word and call id from indexes 1 to 4, so at least
         * five fields are needed. The line field is never written here and stays -1.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_BLF;
            this.notification_string = notification_string;
            peerusrname = values[1];
            directiontext = values[2];
            statustext = values[3];
            callid = values[4];
            // Word matching ignores case. For example "Confirmed" gives STATUS_CONFIRMED (3) and
            // "EARLY" gives STATUS_EARLY (2).
            if (statustext.equalsIgnoreCase("trying"))
            {
                status = STATUS_TRYING;
            }
            else
            if (statustext.equalsIgnoreCase("proceeding"))
            {
                status = STATUS_PROCEEDING;
            }
            else
            if (statustext.equalsIgnoreCase("early"))
            {
                status = STATUS_EARLY;
            }
            else
            if (statustext.equalsIgnoreCase("confirmed"))
            {
                status = STATUS_CONFIRMED;
            }
            else
            if (statustext.equalsIgnoreCase("terminated"))
            {
                status = STATUS_TERMINATED;
            }
            else
            if (!statustext.equalsIgnoreCase("unknown"))
            {
                // Reached for any word other than the five dialog states and "unknown". Only
                // "failed" gives STATUS_FAILED; any other text, such as "gone", ends in
                // STATUS_UNKNOWN, the same result as the word "unknown" itself.
                if (statustext.equalsIgnoreCase("failed"))
                {
                    status = STATUS_FAILED;
                }
                else
                {
                    status = STATUS_UNKNOWN;
                }
            }
            else
            {
                status = STATUS_UNKNOWN;
            }
            // "initiator" gives DIR_OUT and "receiver" gives DIR_IN, ignoring case. "undefined",
            // an empty field or any other word gives DIR_UNDEFINED, while directiontext keeps the
            // raw word.
            if (!directiontext.equalsIgnoreCase("undefined"))
            {
                if (directiontext.equalsIgnoreCase("initiator"))
                {
                    direction = DIR_OUT;
                }
                else
                if (directiontext.equalsIgnoreCase("receiver"))
                {
                    direction = DIR_IN;
                }
                else
                {
                    direction = DIR_UNDEFINED;
                }
            }
            else
            {
                direction = DIR_UNDEFINED;
            }
        }
    }

    /**
     * Presence notification (see NOTIFICATION_PRESENCE)
     */
    public static class Presence extends SIPNotification
    {

        /**
         * Presence codes returned by StringToPresence. PRESENCE_UNKNOWN (0) is both the default
         * and the result when neither text matches any keyword.
         */
        public static final int PRESENCE_UNKNOWN = 0;
        public static final int PRESENCE_OFFLINE = 1;
        public static final int PRESENCE_DND = 2;
        public static final int PRESENCE_AWAY = 3;
        public static final int PRESENCE_BUSY = 4;
        public static final int PRESENCE_ONLINE = 5;
        public static final int PRESENCE_PENDING = 6;
        public static final int PRESENCE_INVISIBLE = 7;
        public static final int PRESENCE_DISABLED = 8;
        protected int status = PRESENCE_UNKNOWN;

        public int getStatus()
        {
            return status;
        }
        protected String statustext = "";

        public String getStatusText()
        {
            return statustext;
        }
        protected String details = "";

        public String getDetails()
        {
            return details;
        }
        protected String peername = "";

        public String getPeer()
        {
            return peername;
        }
        protected String displayname = "";

        public String getPeerDisplayname()
        {
            return displayname;
        }
        protected String email = "";

        public String getEmail()
        {
            return email;
        }

        protected Presence()
        {
            common = PhoneEngine.current();
        }

        protected Presence(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least six fields: peer, status text, details, display name and email. The line
         * field is not read and stays -1.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_PRESENCE;
            this.notification_string = notification_string;
            // line has no sense
            peername = values[1];
            statustext = values[2];
            details = values[3];
            displayname = values[4];
            email = values[5];
            // The numeric status is derived from both the status text and the details text; see
            // StringToPresence for which one takes precedence.
            status = SIPNotification.Presence.StringToPresence(statustext, details);
            // A display name may arrive with an eight-character "_BASE64_" prefix. The prefix is
            // stripped before decoding, so if Base64.decodeUtf8 throws, displayname keeps the text
            // after the prefix rather than the full original field.
            if (displayname.startsWith("_BASE64_"))
            {
                displayname = displayname.substring(8);
                try
                {
                    displayname = Base64.decodeUtf8(displayname);
                }
                catch (Throwable ex)
                {
                    // nothing happens - using encoded content
                }
            }
        }

        /**
         * Classifies presence by checking the details before the status and exact keyword matches
         * before substring matches. The first rule that matches decides the result. For example,
         * status "online" with details "busy" gives PRESENCE_BUSY, because the details are tested
         * first.
         */
        public static int StringToPresence(String statustext,
                String detailstext)
        {
            String tmpstatus = statustext;
            String tmpdetails = detailstext;
            // Null inputs become empty strings, so callers may pass null for either argument
            // without a NullPointerException.
            if (tmpstatus == null)
            {
                tmpstatus = "";
            }
            if (tmpdetails == null)
            {
                tmpdetails = "";
            }
            // Both texts are lower-cased once up front, so every later equals and contains test
            // against lower-case keywords works regardless of the case that arrived.
            tmpstatus = tmpstatus.toLowerCase();
            tmpdetails = tmpdetails.toLowerCase();
            if (tmpdetails.equals("callme")
                    || tmpdetails.equals("available")
                    || tmpdetails.equals("online")
                    || tmpdetails.equals("call me")
                    || tmpdetails.equals("open")
                    || tmpdetails.equals("ready"))
            {
                // First tier: exact keyword matches on the details. Any details value in this
                // chain decides the result on its own, whatever the status says.
                return PRESENCE_ONLINE;
            }
            else
            if (tmpdetails.equals("pending")
                    || tmpdetails.equals("forwarding"))
            {
                return PRESENCE_PENDING;
            }
            else
            if (tmpdetails.equals("callforward")
                    || tmpdetails.equals("callsetup")
                    || tmpdetails.equals("speaking")
                    || tmpdetails.equals("busy"))
            {
                // Call-related details such as "speaking" or "callsetup" are treated as busy. For
                // example, details "Speaking" is lower-cased to "speaking" and gives
                // PRESENCE_BUSY.
                return PRESENCE_BUSY;
            }
            else
            if (tmpdetails.equals("idle")
                    || tmpdetails.equals("away"))
            {
                return PRESENCE_AWAY;
            }
            else
            if (tmpdetails.equals("donotdisturb")
                    || tmpdetails.equals("dnd"))
            {
                return PRESENCE_DND;
            }
            else
            if (tmpdetails.equals("offline")
                    || tmpdetails.equals("closed")
                    || tmpdetails.equals("close")
                    || tmpdetails.equals("unregistered")
                    || tmpdetails.equals("unregister")
                    || tmpdetails.equals("unreacheable")
                    || tmpdetails.equals("unreachable"))
            {
                // Closed, unregistered and unreachable details all count as offline. Both
                // spellings of unreachable are listed so either one matches.
                return PRESENCE_OFFLINE;
            }
            else
            if (tmpdetails.equals("reacheable") || tmpdetails.equals("reachable"))
            {
                return PRESENCE_ONLINE;
            }
            else
            if (tmpdetails.equals("registered"))
            {
                // "registered" and "exists" details count as online, in the same way as the
                // reachable keywords above.
                return PRESENCE_ONLINE;
            }
            else
            if (tmpdetails.equals("invisible"))
            {
                return PRESENCE_INVISIBLE;
            }
            else
            if (tmpdetails.equals("exists"))
            {
                return PRESENCE_ONLINE;
            }
            else
            if (tmpdetails.equals("disable presence"))
            {
                // Two spellings of the disabled marker both give PRESENCE_DISABLED.
                return PRESENCE_DISABLED;
            }
            else
            if (tmpdetails.equals("disabled"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if (tmpstatus.equals("callme")
                    || tmpstatus.equals("available")
                    || tmpstatus.equals("online")
                    || tmpstatus.equals("call me")
                    || tmpstatus.equals("open")
                    || tmpstatus.equals("ready"))
            {
                // Second tier: the status text is checked against the same exact keyword table. It
                // is reached only when the details matched none of the exact keywords, for example
                // when the details are empty.
                return PRESENCE_ONLINE;
            }
            else
            if (tmpstatus.equals("pending")
                    || tmpstatus.equals("forwarding"))
            {
                return PRESENCE_PENDING;
            }
            else
            if (tmpstatus.equals("callforward")
                    || tmpstatus.equals("callsetup")
                    || tmpstatus.equals("speaking")
                    || tmpstatus.equals("busy"))
            {
                return PRESENCE_BUSY;
            }
            else
            if (tmpstatus.equals("idle")
                    || tmpstatus.equals("away"))
            {
                return PRESENCE_AWAY;
            }
            else
            if (tmpstatus.equals("donotdisturb")
                    || tmpstatus.equals("dnd"))
            {
                return PRESENCE_DND;
            }
            else
            if (tmpstatus.equals("offline")
                    || tmpstatus.equals("closed")
                    || tmpstatus.equals("close")
                    || tmpstatus.equals("unregistered")
                    || tmpstatus.equals("unregister")
                    || tmpstatus.equals("unreacheable")
                    || tmpstatus.equals("unreachable"))
            {
                // Exact offline words in the status text. They give PRESENCE_OFFLINE only when no
                // details keyword matched earlier.
                return PRESENCE_OFFLINE;
            }
            else
            if (tmpstatus.equals("reacheable") || tmpstatus.equals("reachable"))
            {
                return PRESENCE_ONLINE;
            }
            else
            if (tmpstatus.equals("registered"))
            {
                return PRESENCE_ONLINE;
            }
            else
            if (tmpstatus.equals("invisible"))
            {
                return PRESENCE_INVISIBLE;
            }
            else
            if (tmpstatus.equals("exists"))
            {
                return PRESENCE_ONLINE;
            }
            else
            if (tmpstatus.equals("disable presence"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if (tmpstatus.equals("disabled"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if ((tmpdetails.equals("other")
                    || tmpdetails.equals("notexists")
                    || tmpdetails.equals("not exists")
                    || tmpdetails.equals("unknown")
                    || tmpdetails.equals("not set")
                    || tmpdetails.equals("undefined"))
                    && (tmpstatus.length() == 0
                    || tmpstatus.equals("other")
                    || tmpstatus.equals("notexists")
                    || tmpstatus.equals("not exists")
                    || tmpstatus.equals("unknown")
                    || tmpstatus.equals("not set")
                    || tmpstatus.equals("undefined")))
            {
                // Placeholder details paired with an empty or placeholder status stop the search
                // here with PRESENCE_UNKNOWN. For example, status "" with details "not set", or
                // status "Unknown" with details "undefined", never reaches the substring tiers.
                return PRESENCE_UNKNOWN;
            }
            else
            if ((tmpstatus.equals("other")
                    || tmpstatus.equals("notexists")
                    || tmpstatus.equals("not exists")
                    || tmpstatus.equals("unknown")
                    || tmpstatus.equals("not set")
                    || tmpstatus.equals("undefined"))
                    && (tmpdetails.length() == 0
                    || tmpdetails.equals("other")
                    || tmpdetails.equals("notexists")
                    || tmpdetails.equals("not exists")
                    || tmpdetails.equals("unknown")
                    || tmpdetails.equals("not set")
                    || tmpdetails.equals("undefined")))
            {
                // Mirror of the previous rule with the roles swapped: a placeholder status paired
                // with empty or placeholder details is also unknown.
                return PRESENCE_UNKNOWN;
            }
            else
            if (tmpstatus.contains("callme")
                    || tmpstatus.contains("available")
                    || tmpstatus.contains("online")
                    || tmpstatus.contains("call me")
                    || tmpstatus.contains("open")
                    || tmpstatus.contains("ready"))
            {
                // Third tier: substring search inside the status text. Order matters here. For
                // example, "busy (idle)" contains both "busy" and "idle", but the busy test comes
                // first, so it gives PRESENCE_BUSY.
                return PRESENCE_ONLINE;
            }
            else
            if (tmpstatus.contains("pending")
                    || tmpstatus.contains("forwarding"))
            {
                return PRESENCE_PENDING;
            }
            else
            if (tmpstatus.contains("callforward")
                    || tmpstatus.contains("callsetup")
                    || tmpstatus.contains("speaking")
                    || tmpstatus.contains("busy"))
            {
                return PRESENCE_BUSY;
            }
            else
            if (tmpstatus.contains("idle"))
            {
                // "idle" is tested before the dnd keywords, while "away" is tested after them. So
                // "away - dnd" gives PRESENCE_DND, but "idle, dnd" gives PRESENCE_AWAY.
                return PRESENCE_AWAY;
            }
            else
            if (tmpstatus.contains("donotdisturb")
                    || tmpstatus.contains("dnd"))
            {
                return PRESENCE_DND;
            }
            else
            if (tmpstatus.contains("away"))
            {
                return PRESENCE_AWAY;
            }
            else
            if (tmpstatus.contains("invisible"))
            {
                return PRESENCE_INVISIBLE;
            }
            else
            if (tmpstatus.contains("offline")
                    || tmpstatus.contains("closed")
                    || tmpstatus.contains("close")
                    || tmpstatus.contains("unregistered")
                    || tmpstatus.contains("unregister")
                    || tmpstatus.contains("unreacheable")
                    || tmpstatus.contains("unreachable"))
            {
                // Offline-like substrings come after the online, busy, away and invisible
                // substrings in this tier, so a status that contains an earlier keyword never
                // reaches this test.
                return PRESENCE_OFFLINE;
            }
            else
            if (tmpstatus.contains("disable presence"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if (tmpstatus.contains("disabled"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if (tmpdetails.contains("callme")
                    || tmpdetails.contains("available")
                    || tmpdetails.contains("online")
                    || tmpdetails.contains("call me")
                    || tmpdetails.contains("open")
                    || tmpdetails.contains("ready"))
            {
                // Fourth tier: the same substring search on the details, used only when the status
                // text contained no keyword at all. For example, status "custom" with details "on
                // a call, busy" gives PRESENCE_BUSY.
                return PRESENCE_ONLINE;
            }
            else
            if (tmpdetails.contains("pending")
                    || tmpdetails.contains("forwarding"))
            {
                return PRESENCE_PENDING;
            }
            else
            if (tmpdetails.contains("callforward")
                    || tmpdetails.contains("callsetup")
                    || tmpdetails.contains("speaking")
                    || tmpdetails.contains("busy"))
            {
                return PRESENCE_BUSY;
            }
            else
            if (tmpdetails.contains("idle"))
            {
                return PRESENCE_AWAY;
            }
            else
            if (tmpdetails.contains("donotdisturb")
                    || tmpdetails.contains("dnd"))
            {
                return PRESENCE_DND;
            }
            else
            if (tmpdetails.contains("away"))
            {
                return PRESENCE_AWAY;
            }
            else
            if (tmpdetails.contains("invisible"))
            {
                return PRESENCE_INVISIBLE;
            }
            else
            if (tmpdetails.contains("offline")
                    || tmpdetails.contains("closed")
                    || tmpdetails.contains("close")
                    || tmpdetails.contains("unregistered")
                    || tmpdetails.contains("unregister")
                    || tmpdetails.contains("unreacheable")
                    || tmpdetails.contains("unreachable"))
            {
                return PRESENCE_OFFLINE;
            }
            else
            if (tmpdetails.contains("disable presence"))
            {
                return PRESENCE_DISABLED;
            }
            else
            if (tmpdetails.contains("disabled"))
            {
                return PRESENCE_DISABLED;
            }
            // Nothing matched in any tier, for example status "xyz" with empty details, so the
            // presence is unknown.
            return PRESENCE_UNKNOWN;
        }
    }

    /**
     * Register notification - see NOTIFICATION_REGISTER
     */
    public static class Register extends SIPNotification
    {

        /**
         * These four codes have the same values as Status.STATUS_REGISTER (5), STATUS_REGISTERED
         * (6), STATUS_REGISTERFAILED (7) and STATUS_UNREGISTER (8), so a register status can be
         * compared directly with a status code.
         */
        public static final int STATUS_INPROGRESS = 5;
        public static final int STATUS_SUCCESS = 6;
        public static final int STATUS_FAILED = 7;
        public static final int STATUS_UNREGISTERED = 8;
        /**
         * @see getFcm
         */
        public static final int FCM_NO = 0;
        /**
         * @see getFcm
         */
        public static final int FCM_MAIN = 1;
        /**
         * @see getFcm
         */
        public static final int FCM_SECONDARY = 2;
        /**
         * @see getFcm
         */
        public static final int FCM_UNREG = 3;
        /**
         * GETTERS
         */
        protected int status = STATUS_INPROGRESS;

        public int getLine()
        {
            return line;
        }

        public int getStatus()
        {
            return status;
        }
        protected String text = "";

        public String getText()
        {
            return text;
        }
        /**
         * Defaults to true, and Parse also passes true as the default when it reads the flag.
         */
        protected boolean main = true;

        public boolean getIsMain()
        {
            return main;
        }
        protected int fcm = FCM_NO;

        /**
         * Flag for FCM information. Values: FCM_NO, FCM_MAIN, FCM_SECONDARY,
         * FCM_UNREG
         */
        public int getFcm()
        {
            return fcm;
        }
        protected String user = "";

        public String getUser()
        {
            return user;
        }
        protected String reason = "";

        public String getReason()
        {
            return reason;
        }
        /**
         * Reason code, -1 when it is absent. Parse passes the current value as the default, so a
         * fresh object keeps -1 when the field does not parse.
         */
        protected int code = -1;

        public int getReasonCode()
        {
            return code;
        }

        protected Register()
        {
            common = PhoneEngine.current();
        }

        protected Register(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Reads nine fields, indexes 0 to 8: line, status, text, main flag, FCM flag, user, reason
         * and reason code. A shorter array throws ArrayIndexOutOfBoundsException.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_REGISTER;
            this.notification_string = notification_string;
            // Unlike most kinds, a line that does not parse is read with 0 as the default, not -1.
            line = PhoneEngine.toInt(values[1], 0);
            status = PhoneEngine.toInt(values[2], STATUS_INPROGRESS);
            // codes below STATUS_INPROGRESS are mapped to the STATUS_ values
            if (status < STATUS_INPROGRESS)
            {
                // Short codes 0 to 3 are moved into the 5..8 range. For example "1" becomes
                // STATUS_SUCCESS (6) and "3" becomes STATUS_UNREGISTERED (8). Values 5 to 8 are
                // kept as they are, while 4 or a negative number matches no case and stays
                // unchanged.
                switch (status)
                {
                    case 0:
                        status = STATUS_INPROGRESS;
                        break;
                    case 1:
                        status = STATUS_SUCCESS;
                        break;
                    case 2:
                        status = STATUS_FAILED;
                        break;
                    case 3:
                        status = STATUS_UNREGISTERED;
                        break;
                }
            }
            text = values[3];
            // The main flag is read with true as the default, matching the field's initial value.
            main = PhoneEngine.toBool(values[4], true);
            fcm = PhoneEngine.toInt(values[5], FCM_NO);
            user = values[6];
            // The reason is overwritten only by a non-empty field, so a Register object that is
            // parsed a second time keeps its earlier reason when the new line has none.
            if (values[7].length() > 0)
            {
                reason = values[7];
            }
            code = PhoneEngine.toInt(values[8], code);
        }
    }

    /**
     * Line notification - see NOTIFICATION_LINE
     */
    public static class Line extends SIPNotification
    {

        /**
         * GETTERS
         *
         */
        public int getLine()
        {
            return line;
        }

        protected Line()
        {
            common = PhoneEngine.current();
        }

        protected Line(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs two fields, the kind and the line. Only the line number is extracted.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_LINE;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
        }
    }

    /**
     * SIP message notification - see NOTIFICATION_SIP
     *
     */
    public static class SIP extends SIPNotification
    {

        /**
         * The same numbering as the CDR and Status direction constants: 0 unknown, 1 out, 2 in.
         */
        public static final int DIRECTION_UNKNOWN = 0;
        public static final int DIRECTION_OUT = 1;
        public static final int DIRECTION_IN = 2;
        /**
         * GETTERS
         *
         */
        protected int direction = DIRECTION_UNKNOWN;

        public int getDirection()
        {
            return direction;
        }
        protected String direction_text = "";

        public String getDirectionText()
        {
            return direction_text;
        }
        protected String address = "";

        public String getAddress()
        {
            return address;
        }
        protected String message = "";

        public String getMessage()
        {
            return message;
        }

        protected SIP()
        {
            common = PhoneEngine.current();
        }

        protected SIP(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least three fields. The direction word and address are single fields; the SIP
         * message text is gathered by joinFrom from index 3 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_SIP;
            this.notification_string = notification_string;
            direction_text = values[1];
            address = values[2];
            message = PhoneEngine.joinFrom(values, 3);
            // "in" and "out" are matched without regard to case. Any other word gives
            // DIRECTION_UNKNOWN, while direction_text keeps the word as it arrived.
            if (direction_text.equalsIgnoreCase("in"))
            {
                direction = DIRECTION_IN;
            }
            else
            if (direction_text.equalsIgnoreCase("out"))
            {
                direction = DIRECTION_OUT;
            }
            else
            {
                direction = DIRECTION_UNKNOWN;
            }
        }
    }

    /**
     * CDR (call details record) notification - see NOTIFICATION_CDR
     */
    public static class CDR extends SIPNotification
    {

        /**
         * Direction values with the same numbering as SIP and Status. Parse stores the endpoint
         * type without clamping it to this range.
         */
        public static final int DIRECTION_UNKNOWN = 0;
        public static final int DIRECTION_OUT = 1;
        public static final int DIRECTION_IN = 2;
        /**
         * Event not set
         */
        public static final int DISCBY_NOTSET = 0;
        /**
         * Call was disconnected by local user
         */
        public static final int DISCBY_LOCAL = 1;
        /**
         * Call was disconnected by remote user
         */
        public static final int DISCBY_REMOTE = 2;
        /**
         * Call was disconnected by timeout
         */
        public static final int DISCBY_TIMEOUT = 3;
        /**
         * Disconnect reason is unknown
         */
        public static final int DISCBY_UNKNOWN = 4;
        /**
         * GET ONLY
         *
         */
        protected String peername = "";

        public int getLine()
        {
            return line;
        }

        public String getPeer()
        {
            return peername;
        }
        protected String caller = "";

        public String getCaller()
        {
            return caller;
        }
        protected String called = "";

        public String getCalled()
        {
            return called;
        }

        /**
         * Picks the remote user from the call direction: the caller for an incoming call and the
         * called party for an outgoing one. With an unknown or other direction, called wins when
         * it is non-empty. For example, endpointtype 0, caller "100" and called "" gives "100".
         */
        public String getPeerUsername()
        {
            if (endpointtype == CDR.DIRECTION_IN)
            {
                return caller;
            }
            if (endpointtype == CDR.DIRECTION_OUT)
            {
                return called;
            }
            if (called.length() > 0)
            {
                return called;
            }
            return caller;
        }

        /**
         * Prefers the display name sent in the record and otherwise falls back to getPeerUsername,
         * so the result is empty only when the display name, caller and called fields are all
         * empty.
         */
        public String getPeerDisplayname()
        {
            if (peerdisplayname.length() > 0)
            {
                return peerdisplayname;
            }
            return getPeerUsername();
        }
        protected String peeraddress = "";

        public String getPeerAddress()
        {
            return peeraddress;
        }
        protected long connecttime = 0;

        public long getConnectTime()
        {
            return connecttime;
        }
        protected long duration = 0;

        public long getDuration()
        {
            return duration;
        }
        /**
         * Stored as parsed, without clamping, so getEndpointTypeText can return its "other" form
         * for codes outside 0..2.
         */
        protected int endpointtype = 0;

        public int getEndpointType()
        {
            return endpointtype;
        }
        protected int discparty = 0;

        public int getDiscParty()
        {
            return discparty;
        }
        protected String discreason = "";

        public String getDiscReason()
        {
            return discreason;
        }
        protected int code = -1;

        public int getReasonCode()
        {
            return code;
        }
        protected String callid = "";

        public String getCallID()
        {
            return callid;
        }
        /**
         * Raw disconnect-party field, kept so getDiscPartyText can show a code it does not
         * recognise.
         */
        protected String discparty_orig = "";
        protected String peerdisplayname = "";
        /**
         * @return text representation of the disconnecting party (see DISCBY_
         * values)
         */
        public String getDiscPartyText()
        {
            // Labels the five DISCBY_ codes. Because Parse passes DISCBY_NOTSET as the default, a
            // non-numeric field shows "not set", while a numeric field outside 0..4, such as "7",
            // returns the raw text "7".
            switch (discparty)
            {
                case DISCBY_NOTSET:
                    return "not set";
                case DISCBY_LOCAL:
                    return "local";
                case DISCBY_REMOTE:
                    return "remote";
                case DISCBY_TIMEOUT:
                    return "timeout";
                case DISCBY_UNKNOWN:
                    return "unknown";
            }
            return discparty_orig;
        }

        public String getEndpointTypeText()
        {
            switch (endpointtype)
            {
                case 0: // UNKNOWN
                    return "unknown";
                case 1: // OUT
                    return "out";
                case 2: // IN
                    return "in";
            }
            // Any other code is reported as "other" followed by PhoneEngine.str of the number.
            return "other" + PhoneEngine.str(endpointtype);
        }

        /**
         * CDR constructor
         */
        protected CDR()
        {
            common = PhoneEngine.current();
        }

        /**
         * CDR constructor
         *
         * @param engine
         */
        protected CDR(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Fixed layout of fourteen fields, indexes 0 to 13. The peer display name is the last
         * field, so a shorter record throws ArrayIndexOutOfBoundsException before any later field
         * is read.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_CDR;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            peername = values[2];
            caller = values[3];
            called = values[4];
            peeraddress = values[5];
            // Connect time and duration are read as longs with 0 as the default.
            connecttime = PhoneEngine.toLong(values[6], 0);
            duration = PhoneEngine.toLong(values[7], 0);
            discparty_orig = values[8];
            // The numeric party is derived from the raw text, which is kept alongside it in
            // discparty_orig.
            discparty = PhoneEngine.toInt(discparty_orig, DISCBY_NOTSET);
            discreason = values[9];
            callid = values[10];
            endpointtype = PhoneEngine.toInt(values[11], DIRECTION_UNKNOWN);
            code = PhoneEngine.toInt(values[12], -1);
            peerdisplayname = values[13];
        }
    }

    /**
     * Start notification - see NOTIFICATION_START
     */
    public static class Start extends SIPNotification
    {

        /**
         * API START
         */
        public static final int START_API = 0;
        /**
         * SIP START
         */
        public static final int START_SIP = 1;
        /**
         * Always 0 or 1 once Parse has run, because unrecognised values are folded into START_API.
         */
        protected int what = START_API;

        public int getWhat()
        {
            return what;
        }
        /**
         * Raw value of the first field, used as the text fallback.
         */
        protected String whattext_orig = "";
        protected String whattext = "";

        /**
         * Since Parse leaves what at 0 or 1, a parsed object always returns "api" or "sip" here.
         */
        public String getWhatText()
        {
            switch (what)
            {
                case START_API:
                    return "api";
                case START_SIP:
                    return "sip";
            }
            return whattext_orig;
        }

        protected Start()
        {
            common = PhoneEngine.current();
        }

        protected Start(PhoneEngine engine)
        {
            common = engine;
        }

        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_START;
            this.notification_string = notification_string;
            whattext_orig = values[1];
            // Accepts either a word or a number. "api" and "sip" are matched ignoring case;
            // anything else goes through the numeric branch below.
            if (whattext_orig.equalsIgnoreCase("api"))
            {
                what = START_API;
            }
            else
            if (whattext_orig.equalsIgnoreCase("sip"))
            {
                what = START_SIP;
            }
            else
            {
                // A numeric "1" gives START_SIP. Any other number, such as "3", or non-numeric
                // text, which is read with 0 as the default, ends as START_API.
                what = PhoneEngine.toInt(whattext_orig, 0);
                if (what != START_API && what != START_SIP)
                {
                    what = START_API;
                }
            }
        }
    }

    /**
     * Stop notification - see NOTIFICATION_STOP
     */
    public static class Stop extends SIPNotification
    {

        /**
         * API STOP
         */
        public static final int STOP_API = 0;
        /**
         * SIP STOP
         */
        public static final int STOP_SIP = 1;
        /**
         * Always 0 or 1 once Parse has run, because unrecognised values are folded into STOP_API.
         */
        protected int what = STOP_API;

        public int getWhat()
        {
            return what;
        }
        protected String whattext_orig = "";
        protected String whattext = "";

        /**
         * Since Parse leaves what at 0 or 1, a parsed object always returns "api" or "sip" here.
         */
        public String getWhatText()
        {
            switch (what)
            {
                case STOP_API:
                    return "api";
                case STOP_SIP:
                    return "sip";
            }
            return whattext_orig;
        }

        protected Stop()
        {
            common = PhoneEngine.current();
        }

        protected Stop(PhoneEngine engine)
        {
            common = engine;
        }

        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_STOP;
            this.notification_string = notification_string;
            whattext_orig = values[1];
            // The same word-or-number rule as Start: "api" and "sip" are matched ignoring case,
            // and any other value goes through the numeric branch.
            if (whattext_orig.equalsIgnoreCase("api"))
            {
                what = STOP_API;
            }
            else
            if (whattext_orig.equalsIgnoreCase("sip"))
            {
                what = STOP_SIP;
            }
            else
            {
                // A numeric "1" gives STOP_SIP. Any other number or text ends as STOP_API.
                what = PhoneEngine.toInt(whattext_orig, 0);
                if (what != STOP_API && what != STOP_SIP)
                {
                    what = STOP_API;
                }
            }
        }
    }

    /**
     * SIP client should reset notification - see NOTIFICATION_SHOULDRESET
     */
    public static class ShouldReset extends SIPNotification
    {

        protected String reason = "";

        public String getReason()
        {
            return reason;
        }

        protected ShouldReset()
        {
            common = PhoneEngine.current();
        }

        protected ShouldReset(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs two fields. The reason is a single field and is not joined with any later fields.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_SHOULDRESET;
            this.notification_string = notification_string;
            reason = values[1];
        }
    }

    /**
     * Group notification - see NOTIFICATION_GROUP
     */
    public static class Group extends SIPNotification
    {

        protected String peers = "";

        public int getLine()
        {
            return line;
        }

        public String getPeers()
        {
            return peers;
        }

        protected Group()
        {
            common = PhoneEngine.current();
        }

        protected Group(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs three fields. The peer list is taken as one field exactly as it arrived; it is not
         * split into names here.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_GROUP;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            peers = values[2];
        }
    }

    /**
     * Account changes notification - see NOTIFICATION_ACCOUNT
     */
    public static class Account extends SIPNotification
    {

        /**
         * unknown reason
         */
        public static final int ACCOUNT_UNKNOWN = 0;
        /**
         * account change to main one
         */
        public static final int ACCOUNT_CHANGE_MAIN = 1;
        /**
         * GET ONLY
         */
        protected int change = ACCOUNT_UNKNOWN;

        public int getLine()
        {
            return line;
        }

        public int getChange()
        {
            return change;
        }
        protected String uri = "";

        public String getAccount()
        {
            return uri;
        }
        protected String display = "";

        public String getDisplay()
        {
            return display;
        }

        /**
         * Labels only codes 0 and 1, since Parse stores the change code without clamping it.
         */
        public String getChangeText()
        {
            switch (change)
            {
                case 0: // UNKNOWN
                    return "unknown";
                case 1: // MAIN
                    return "main";
            }
            // Any other code gives "unknown" followed by PhoneEngine.str of the number, so an
            // out-of-range change stays visible in the text.
            return "unknown" + PhoneEngine.str(change);
        }

        protected Account()
        {
            common = PhoneEngine.current();
        }

        protected Account(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs five fields: line, change code, account URI and display name. The change is stored
         * as parsed, with ACCOUNT_UNKNOWN as the default.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_ACCOUNT;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            change = PhoneEngine.toInt(values[2], ACCOUNT_UNKNOWN);
            uri = values[3];
            display = values[4];
        }
    }

    /**
     * Voice recording notification (see NOTIFICATION_VREC). The numeric stage and type getters
     * return clamped values, while the text getters work from the raw codes kept in the _orig
     * fields.
     */
    public static class Vrec extends SIPNotification
    {

        /**
         * stage
         */
        public static final int STAGE_DISABLED = 0;

        /**
         * stage
         */
        public static final int STAGE_INIT = 1;

        /**
         * stage
         */
        public static final int STAGE_SAVING = 2;

        /**
         * stage
         */
        public static final int STAGE_SAVED = 3;

        /**
         * stage
         */
        public static final int STAGE_SAVED_WAV = 5;

        /**
         * stage
         */
        public static final int STAGE_FAILED = 4;

        /**
         * stage
         */
        public static final int STAGE_UNKNWON = 6;
        /**
         * type
         */
        public static final int TYPE_UNKNOWN = 0;

        /**
         * type
         */
        public static final int TYPE_FILE = 1;

        /**
         * type
         */
        public static final int TYPE_FTP = 2;

        /**
         * type
         */
        public static final int TYPE_HTTP = 3;

        /**
         * type
         */
        public static final int TYPE_SERVER = 4;

        /**
         * type
         */
        public static final int TYPE_SIPREC = 5;
        /**
         * source
         */
        public static final int SOURCE_USER = 0;

        /**
         * source
         */
        public static final int SOURCE_SIPREC = 1;

        /**
         * source
         */
        public static final int SOURCE_AUTO = 2;

        /**
         * source
         */
        public static final int SOURCE_UNKNOWN = 3;
        /**
         * Stage of recording process - see STAGE_ variable (like STAGE_INIT,
         * STAGE_SAVING and so on). You can use getStatusText for text
         * representation of status.
         */
        protected int stage = STAGE_UNKNWON;
        /**
         * Raw stage code, kept so getStatusText can label a code that the clamped stage has folded
         * into STAGE_UNKNWON.
         */
        protected int stage_orig = STAGE_UNKNWON;

        public int getLine()
        {
            return line;
        }

        /**
         * Returns the clamped stage, always within 0..6 after Parse. The stage codes are not in
         * process order: STAGE_FAILED is 4 and STAGE_SAVED_WAV is 5.
         */
        public int getStatus()
        {
            return stage;
        }

        /**
         * get status of recording - possible values are: disabled/init/saving/
         * saved/failed/notconverted/unknown
         */
        public String getStatusText()
        {
            // Switches on the raw stage, so an out-of-range code, such as 9, appears as "unknown"
            // followed by PhoneEngine.str of the code instead of plain "unknown".
            switch (stage_orig)
            {
                case STAGE_DISABLED:
                    return "disabled";
                case STAGE_INIT:
                    return "init";
                case STAGE_SAVING:
                    return "saving";
                case STAGE_SAVED:
                    return "saved";
                case STAGE_SAVED_WAV:
                    return "notconverted";
                case STAGE_FAILED:
                    return "failed";
                case STAGE_UNKNWON:
                    return "unknown";
            }
            return "unknown" + PhoneEngine.str(stage_orig);
        }

        /**
         * The clamped type returned by getType; type_orig keeps the raw code for getTypeText.
         */
        protected int type = TYPE_UNKNOWN;
        protected int type_orig = TYPE_UNKNOWN;

        public int getType()
        {
            return type;
        }

        public String getTypeText()
        {
            switch (type_orig)
            {
                case TYPE_UNKNOWN:
                    return "unknown";
                case TYPE_FILE:
                    return "file";
                case TYPE_FTP:
                    return "ftp";
                case TYPE_HTTP:
                    return "http";
                case TYPE_SERVER:
                    return "server";
                case TYPE_SIPREC:
                    return "siprec";
            }
            return "unknown" + PhoneEngine.str(type_orig);
        }
        protected String path = "";

        public String getPath()
        {
            return path;
        }
        protected String reason = "";

        public String getReason()
        {
            return reason;
        }
        protected int source = SOURCE_UNKNOWN;
        protected String source_text = "";

        public int getSource()
        {
            return source;
        }

        public String getSourceText()
        {
            return source_text;
        }
        protected String callid = "";

        public String getCallID()
        {
            return callid;
        }

        protected Vrec()
        {
            common = PhoneEngine.current();
        }

        protected Vrec(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs eight fields: line, stage, type, path, reason, source word and call id. Each is a
         * single field, so a path containing commas would be cut at its first comma.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_VREC;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            stage_orig = PhoneEngine.toInt(values[2], STAGE_UNKNWON);
            type_orig = PhoneEngine.toInt(values[3], TYPE_UNKNOWN);
            path = values[4];
            reason = values[5];
            source_text = values[6];
            callid = values[7];
            // The stage is clamped to 0..6, which covers every STAGE_ constant. For example, raw 9
            // becomes STAGE_UNKNWON (6), while stage_orig keeps 9.
            stage = stage_orig;
            if (stage < STAGE_DISABLED || stage > STAGE_UNKNWON)
            {
                stage = STAGE_UNKNWON;
            }
            // The type is clamped to TYPE_UNKNOWN..TYPE_SIPREC (0..5). For example, raw 7 gives
            // type 0, while getTypeText still reports the 7.
            type = type_orig;
            if (type < TYPE_UNKNOWN || type > TYPE_SIPREC)
            {
                type = TYPE_UNKNOWN;
            }
            // The source word is matched ignoring case. Any other word gives SOURCE_UNKNOWN, while
            // source_text keeps what arrived.
            if (source_text.equalsIgnoreCase("USER"))
            {
                source = SOURCE_USER;
            }
            else
            if (source_text.equalsIgnoreCase("SIPREC"))
            {
                source = SOURCE_SIPREC;
            }
            else
            if (source_text.equalsIgnoreCase("AUTO"))
            {
                source = SOURCE_AUTO;
            }
            else
            {
                source = SOURCE_UNKNOWN;
            }
        }
    }

    /**
     * Play Ready notification - see NOTIFICATION_PLAYREADY
     */
    public static class PlayReady extends SIPNotification
    {

        /**
         * GET ONLY
         */
        protected String callid = "";

        public int getLine()
        {
            return line;
        }

        public String getCallID()
        {
            return callid;
        }
        protected boolean islocal = false;

        public boolean isLocal()
        {
            return islocal;
        }

        protected PlayReady()
        {
            common = PhoneEngine.current();
        }

        protected PlayReady(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs four fields: line, call id and the local flag.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_PLAYREADY;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            callid = values[2];
            // The flag is read with its current value as the default, which is false on a new
            // object.
            islocal = PhoneEngine.toBool(values[3], islocal);
        }
    }

    /**
     * VAD notification - see NOTIFICATION_VAD
     */
    public static class VAD extends SIPNotification
    {

        protected String str = "";

        protected VAD()
        {
            common = PhoneEngine.current();
        }

        protected VAD(PhoneEngine engine)
        {
            common = engine;
        }

        public int getLine()
        {
            return line;
        }

        public String getParameters()
        {
            return str;
        }
        /* !!! BE CAREFULL - LIKELY BOTH CAN BE VALID - LOCAL/REMOTE CAN SPEAK SIMULATENOSY */
        protected boolean local_vad = false;

        public boolean getLocalValid()
        {
            return local_vad;
        }
        protected long local_avg = -1;

        public long getLocalAvg()
        {
            return local_avg;
        }
        protected long local_max = -1;

        public long getLocalMax()
        {
            return local_max;
        }
        protected boolean local_speaking = false;

        public boolean getLocalSpeaking()
        {
            return local_speaking;
        }
        protected boolean remote_vad = false;

        public boolean getRemoteValid()
        {
            return remote_vad;
        }
        protected long remote_avg = -1;

        public long getRemoteAvg()
        {
            return remote_avg;
        }
        protected long remote_max = -1;

        public long getRemoteMax()
        {
            return remote_max;
        }
        protected boolean remote_speaking = false;

        public boolean getRemoteSpeaking()
        {
            return remote_speaking;
        }

        /**
         * values[1] carries a single text of "name: value" pairs separated by spaces. Each value
         * is found by asking common.between for the text after its label up to the next space, and
         * is then trimmed and converted.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_VAD;
            this.notification_string = notification_string;
            // values[1] holds space delimited "name: value" pairs
            char sep = ' ';
            // A trailing space is appended so that the last pair in the text is also followed by
            // the separator that between is told to stop at.
            String tmp = values[1] + sep;
            line = PhoneEngine.toInt(common.between(tmp, "line: ", sep + "", false).trim(), -2);
            local_vad = PhoneEngine.toBool(common.between(tmp, "local_vad: ", sep + "", false).trim(), false);
            // Averages and maximums use -1 as the default, so -1 means the pair was not read as a
            // number.
            local_avg = PhoneEngine.toLong(common.between(tmp, "local_avg: ", sep
                    + "", false).trim(), -1);
            local_max = PhoneEngine.toLong(common.between(tmp, "local_max: ", sep
                    + "", false).trim(), -1);
            local_speaking = PhoneEngine.toBool(common.between(tmp, "local_speaking: ", sep + "", false).trim(), false);
            // remote
            remote_vad = PhoneEngine.toBool(common.between(tmp, "remote_vad: ", sep + "", false).trim(), false);
            remote_avg = PhoneEngine.toLong(common.between(tmp, "remote_avg: ", sep
                    + "", false).trim(), -1);
            remote_max = PhoneEngine.toLong(common.between(tmp, "remote_max: ", sep
                    + "", false).trim(), -1);
            remote_speaking = PhoneEngine.toBool(common.between(tmp, "remote_speaking: ", sep + "", false).trim(), false);
        }
    }

    /**
     * SIPNotification RTPT notification - see NOTIFICATION_RTPT
     */
    public static class RTPT extends SIPNotification
    {

        /**
         * Push-to-talk codes from -1 to 4. Parse clamps the type into this range, while type_orig
         * keeps the raw code.
         */
        public static final int PTT_UNKNOWN = -1;
        public static final int PTT_OFF = 0;
        public static final int PTT_ON = 1;
        public static final int PTT_ON_COUPLING = 2;
        public static final int PTT_ON_PRIORITY = 3;
        public static final int PTT_ON_EMERGENCY = 4;
        protected int type = PTT_UNKNOWN;
        protected int type_orig = PTT_UNKNOWN;

        protected RTPT()
        {
            common = PhoneEngine.current();
        }

        protected RTPT(PhoneEngine engine)
        {
            common = engine;
        }

        public int getLine()
        {
            return line;
        }

        public int getType()
        {
            return type;
        }

        /**
         * get type of RTPT message - possible values are:
         *
         * unknown/OFF/ON/COUPLING/PRIORITY/EMERGENCY
         */
        public String getTypeText()
        {
            // Switches on the raw code, so a clamped value still shows the number that arrived.
            // For example, raw 9 gives "unknown" followed by PhoneEngine.str(9).
            switch (type_orig)
            {
                case PTT_UNKNOWN:
                    return "unknown";
                case PTT_OFF:
                    return "OFF";
                case PTT_ON:
                    return "ON";
                case PTT_ON_COUPLING:
                    return "COUPLING";
                case PTT_ON_PRIORITY:
                    return "PRIORITY";
                case PTT_ON_EMERGENCY:
                    return "EMERGENCY";
            }
            return "unknown" + PhoneEngine.str(type_orig);
        }
        protected boolean SQU = false;

        public boolean getSQU()
        {
            return SQU;
        }
        protected int id = 0;

        public int getID()
        {
            return id;
        }
        protected String sfield = "";
        protected boolean SCT = false;

        public boolean getSCT()
        {
            return SCT;
        }
        protected boolean VF = false;

        public boolean getVF()
        {
            return VF;
        }
        protected String extension = "";

        public String getExtension()
        {
            return extension;
        }

        /**
         * Needs at least seven fields: line, type, three flags and an id. Everything from index 7
         * onward is gathered by joinFrom into the extension text.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_RTPT;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            type_orig = PhoneEngine.toInt(values[2], PTT_UNKNOWN);
            // The SQU, SCT and VF flags are each converted by PhoneEngine.toFlag from a single
            // field.
            SQU = PhoneEngine.toFlag(values[3]);
            id = PhoneEngine.toInt(values[4], 0);
            SCT = PhoneEngine.toFlag(values[5]);
            VF = PhoneEngine.toFlag(values[6]);
            extension = PhoneEngine.joinFrom(values, 7);
            // The type is clamped to -1..4. For example, raw 7 gives PTT_UNKNOWN, while
            // getTypeText still reports the 7.
            type = type_orig;
            if (type < PTT_UNKNOWN || type > PTT_ON_EMERGENCY)
            {
                type = PTT_UNKNOWN;
            }
        }
    }

    /**
     * SIPNotification RTPE notification - see NOTIFICATION_RTPE
     */
    public static class RTPE extends SIPNotification
    {

        protected int profile = 0;

        public int getLine()
        {
            return line;
        }

        public int getProfile()
        {
            return profile;
        }
        protected String extension = "";

        public String getExtension()
        {
            return extension;
        }

        protected RTPE()
        {
            common = PhoneEngine.current();
        }

        protected RTPE(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least three fields. The profile is read with 0 as the default, and the
         * extension gathers every field from index 3 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_RTPE;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            profile = PhoneEngine.toInt(values[2], 0);
            extension = PhoneEngine.joinFrom(values, 3);
        }
    }

    /**
     * Call block notification (see NOTIFICATION_BLOCK). It carries a list type and the message
     * that came with it.
     */
    public static class Block extends SIPNotification
    {

        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_BLACKLIST = 1;
        public static final int TYPE_WHITELIST = 2;
        protected int type = TYPE_UNKNOWN;
        protected int type_orig = TYPE_UNKNOWN;

        public int getType()
        {
            return type;
        }
        protected String typetext = "";

        /**
         * Labels the raw type code, so a clamped code such as 5 shows "unknown" followed by
         * PhoneEngine.str(5).
         */
        public String getTypeText()
        {
            switch (type_orig)
            {
                case TYPE_UNKNOWN:
                    return "unknown";
                case TYPE_BLACKLIST:
                    return "blacklist";
                case TYPE_WHITELIST:
                    return "whitelist";
            }
            return "unknown" + PhoneEngine.str(type_orig);
        }
        protected String message = "";

        public String getMessage()
        {
            return message;
        }

        /**
         * Block constructor
         */
        protected Block()
        {
            common = PhoneEngine.current();
        }

        /**
         * Block constructor
         *
         * @param engine
         */
        protected Block(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least two fields. The message gathers every field from index 2 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_BLOCK;
            this.notification_string = notification_string;
            type_orig = PhoneEngine.toInt(values[1], TYPE_UNKNOWN);
            message = PhoneEngine.joinFrom(values, 2);
            type = type_orig;
            // The type is clamped to 0..2. Out-of-range codes give TYPE_UNKNOWN, while type_orig
            // keeps them for the text getter.
            if (type < TYPE_UNKNOWN || type > TYPE_WHITELIST)
            {
                type = TYPE_UNKNOWN;
            }
        }
    }

    /**
     * Popup notification (see NOTIFICATION_POPUP).
     */
    public static class Popup extends SIPNotification
    {

        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected Popup()
        {
            common = PhoneEngine.current();
        }

        protected Popup(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Only values[1] is stored as the text. Unlike Log or Event, later fields are not joined
         * into it.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_POPUP;
            this.notification_string = notification_string;
            text = values[1];
        }
    }

    /**
     * Log message notification (see NOTIFICATION_LOG)
     */
    public static class Log
            extends SIPNotification
    {

        /**
         * Log priority
         */
        public int level = 5;
        /**
         * LOG Type EVENT - see getType
         */
        public static final int TYPE_EVENT = 0;
        /**
         * LOG Type WARNING - see getType
         */
        public static final int TYPE_WARNING = 1;
        /**
         * LOG Type ERROR - see getType
         */
        public static final int TYPE_ERROR = 2;
        /**
         * LOG Type CRITICAL - see getType
         */
        public static final int TYPE_CRITICAL = 3;
        /**
         * LOG Type RTP - see getType
         */
        public static final int TYPE_RTP = 4;
        /**
         * Starts as TYPE_EVENT and remains TYPE_EVENT for any type word that Parse does not
         * recognise.
         */
        protected int type = TYPE_EVENT;

        /**
         * getType return log message type - possible values: TYPE_EVENT,
         * TYPE_ERROR and so on. Use getTypeText to get real type string.
         */
        public int getType()
        {
            return type;
        }
        protected String typetext = "";
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected Log()
        {
            common = PhoneEngine.current();
        }

        protected Log(PhoneEngine engine)
        {
            common = engine;
        }

        public int getLevel()
        {
            return level;
        }

        /**
         * return log message type - tis can be returned values: EVENT, WARNING
         * and so on.
         */
        public String getTypeText()
        {
            return typetext;
        }

        /**
         * Needs at least two fields. The type word is at index 1 and the message is gathered from
         * index 2 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_LOG;
            this.notification_string = notification_string;
            typetext = values[1];
            // The type word is matched ignoring case. For example "rtp" gives TYPE_RTP. "EVENT",
            // an empty field or any unknown word all give TYPE_EVENT, while typetext keeps the raw
            // word.
            if (!typetext.equalsIgnoreCase("EVENT"))
            {
                if (typetext.equalsIgnoreCase("WARNING"))
                {
                    type = TYPE_WARNING;
                }
                else
                if (typetext.equalsIgnoreCase("ERROR"))
                {
                    type = TYPE_ERROR;
                }
                else
                if (typetext.equalsIgnoreCase("CRITICAL"))
                {
                    type = TYPE_CRITICAL;
                }
                else
                if (typetext.equalsIgnoreCase("RTP"))
                {
                    type = TYPE_RTP;
                }
                else
                {
                    type = TYPE_EVENT;
                }
            }
            else
            {
                type = TYPE_EVENT;
            }
            text = PhoneEngine.joinFrom(values, 2);
        }
    }

    /**
     * Event notification type (see NOTIFICATION_EVENT)
     */
    public static class Event extends SIPNotification
    {

        /**
         * EVENT type - see getType
         */
        public static final int TYPE_EVENT = 0;
        /**
         * WARNING type - see getType
         */
        public static final int TYPE_WARNING = 1;
        /**
         * ERROR type - see getType
         */
        public static final int TYPE_ERROR = 2;
        /**
         * CRITICAL type - see getType
         */
        public static final int TYPE_CRITICAL = 3;
        /**
         * Starts as TYPE_EVENT, which is also the result when the first field is not a known type
         * word.
         */
        protected int type = TYPE_EVENT;

        /**
         * getType return event type - possible values: TYPE_EVENT, TYPE_ERROR
         * and so on. You can use getTypeText to get real type string.
         */
        public int getType()
        {
            return type;
        }

        /**
         * return event text type - this can be returned values: EVENT, WARNING
         * and so on.
         */
        protected String typetext = "";

        public String getTypeText()
        {
            return typetext;
        }
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected Event()
        {
            common = PhoneEngine.current();
        }

        protected Event(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * The first field is optional: when it is a type word the text starts at index 2,
         * otherwise the text starts at index 1 and the type is EVENT.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_EVENT;
            this.notification_string = notification_string;
            typetext = values[1];
            // k is false when values[1] is not a type but already part of the text
            boolean k = true;
            if (typetext.equalsIgnoreCase("EVENT"))
            {
                k = true;
                type = TYPE_EVENT;
            }
            else
            if (typetext.equalsIgnoreCase("WARNING"))
            {
                type = TYPE_WARNING;
            }
            else
            if (typetext.equalsIgnoreCase("ERROR"))
            {
                type = TYPE_ERROR;
            }
            else
            if (typetext.equalsIgnoreCase("CRITICAL"))
            {
                type = TYPE_CRITICAL;
            }
            else
            {
                type = TYPE_EVENT;
                k = false;
                // typetext is normalised to "EVENT" here, so getTypeText never returns the
                // non-type word that was folded into the text.
                typetext = "EVENT";
                text = PhoneEngine.joinFrom(values, 1);
            }
            if (k)
            {
                text = PhoneEngine.joinFrom(values, 2);
            }
        }
    }

    /**
     * SIPNotification status notification type (see NOTIFICATION_STATUS)
     */
    public static class Status extends SIPNotification
    {

        /**
         * no call is running - and software is not working
         */
        public static final int STATUS_UNKNOWN = 0;
        /**
         * software is not working
         */
        public static final int STATUS_NOTREADY = 1;
        /**
         * software is initializing
         */
        public static final int STATUS_INITIALIZING = 2;
        /**
         * initialized but not yet registered
         */
        public static final int STATUS_READY = 3;
        /**
         * Outband state
         */
        public static final int STATUS_OUTBAND = 4;
        /**
         * Call is in registration process
         */
        public static final int STATUS_REGISTER = 5;
        /**
         * Call is registered
         */
        public static final int STATUS_REGISTERED = 6;
        /**
         * Registration failed
         */
        public static final int STATUS_REGISTERFAILED = 7;
        /**
         * Unregistered properly
         */
        public static final int STATUS_UNREGISTER = 8;
        /**
         * in subscribe state
         */
        public static final int STATUS_SUBSCRIBE = 9;
        /**
         * Chat
         */
        public static final int STATUS_MESSAGE = 10;
        /**
         * Calling
         */
        public static final int STATUS_CALL_SETUP = 11;
        /**
         * Call - progress
         */
        public static final int STATUS_CALL_PROGRESS = 13;
        /**
         * Call - Session progress
         */
        public static final int STATUS_CALL_SESSIONPROGRESS = 14;
        /**
         * Call - ringing
         */
        public static final int STATUS_CALL_RINGING = 15;
        /**
         * Call - connect
         */
        public static final int STATUS_CALL_CONNECT = 16;
        /**
         * Call - speaking
         */
        public static final int STATUS_CALL_SPEAKING = 17;
        /**
         * Call - midcall
         */
        public static final int STATUS_CALL_MIDCALL = 18;
        /**
         * Call - muted
         */
        public static final int STATUS_CALL_MUTE = 19;
        /**
         * Call - hold
         */
        public static final int STATUS_CALL_HOLD = 20;
        /**
         * Call - finishing
         */
        public static final int STATUS_CALL_FINISHING = 21;
        /**
         * Call - finished
         */
        public static final int STATUS_CALL_FINISHED = 22;
        /**
         * Call - deletable
         */
        public static final int STATUS_DELETABLE = 23;
        /**
         * Error
         */
        public static final int STATUS_ERROR = 24;

        /**
         * Call direction is unknown
         */
        public static final int DIRECTION_UNKNOWN = 0;
        /**
         * Line was started by user - calling
         */
        public static final int DIRECTION_OUT = 1;
        /**
         * Line is for incoming call - receiving
         */
        public static final int DIRECTION_IN = 2;

        /**
         * Network state is unknown
         */
        public static final int NETWORK_STATE_UNKNOWN = -1;
        /**
         * SIP is offline - there is no network connection
         */
        public static final int NETWORK_STATE_OFFLINE = 0;
        /**
         * SIP is online - works
         */
        public static final int NETWORK_STATE_ONLINE = 1;

        /**
         * Register state is unknown
         */
        public static final int REGISTER_STATE_UNKNOWN = 0;
        /**
         * Registration is not needed
         */
        public static final int REGISTER_STATE_NOTNEEDED = 1;
        /**
         * Registered
         */
        public static final int REGISTER_STATE_YES = 2;
        /**
         * Registration is in progress, expected to succeed
         */
        public static final int REGISTER_STATE_WORKING_YES = 3;
        /**
         * Registration is in progress, result is not known
         */
        public static final int REGISTER_STATE_WORKING_UNKNOWN = 4;
        /**
         * Registration is in progress, expected to fail
         */
        public static final int REGISTER_STATE_WORKING_NO = 5;
        /**
         * Unregistered
         */
        public static final int REGISTER_STATE_UNREGISTERED = 6;
        /**
         * registration failed
         */
        public static final int REGISTER_STATE_FAILED = 7;

        /**
         * Maximal value of registration state (values >= this one mean failed
         * registration)
         */
        public static final int REGISTER_STATE_MAX = 8;

        /**
         * UNKNOWN state is set
         */
        public static final int CALL_STATE_UNKNOWN = -1;
        /**
         * NOTINCALL - there is no call
         */
        public static final int CALL_STATE_NO = 0;
        /**
         * CONNECTING - call is being connected */
        public static final int CALL_STATE_CONNECTING = 1;
        /**
         * INCALL - call is connected
         */
        public static final int CALL_STATE_CONNECTED = 2;

        /**
         * NOT MUTED
         */
        public static final int MUTE_STATE_NO = 0;
        /**
         * MUTE FLAG - FLAG CAN BE UNKNOWN
         */
        public static final int MUTE_STATE_UNKNOWN = 1;
        /**
         * PLAYBACK MUTED
         */
        public static final int MUTE_STATE_PLAY = 2;
        /**
         * RECORD MUTED
         */
        public static final int MUTE_STATE_REC = 3;
        /**
         * PLAY AND RECORD MUTED
         */
        public static final int MUTE_STATE_BOTH = 4;

        /**
         * Hold state - active - sendrecv
         */
        public static final int HOLD_STATE_NO = 0;
        /**
         * hold state is not known
         */
        public static final int HOLD_STATE_UNKNOWN = 1;
        /**
         * SENDONLY - HOLD
         */
        public static final int HOLD_STATE_SENDONLY = 2;
        /**
         * RECVONLY - HOLD
         */
        public static final int HOLD_STATE_RECVONLY = 3;
        /**
         * inactive - both directions on HOLD
         */
        public static final int HOLD_STATE_BOTH = 4;

        /**
         * Encryption state is unknown
         */
        public static final int ENCRYPTION_STATE_UNKNOWN = -1;
        /**
         * call is not encrypted
         */
        public static final int ENCRYPTION_STATE_NO = 0;
        /**
         * weak encrypted media
         */
        public static final int ENCRYPTION_STATE_YES_WEAK = 1;
        /**
         * normal encrypted media
         */
        public static final int ENCRYPTION_STATE_YES = 2;
        /**
         * strong encrypted media
         */
        public static final int ENCRYPTION_STATE_YES_STRONG = 3;

        /**
         * Video state is unknown
         */
        public static final int VIDEO_STATE_UNKNOWN = -1;
        /**
         * Video is disabled
         */
        public static final int VIDEO_STATE_NO = 0;
        /**
         * Video is initialized
         */
        public static final int VIDEO_STATE_INITIALIZED = 1;
        /**
         * Video is offered
         */
        public static final int VIDEO_STATE_OFFERED = 2;
        /**
         * Video is ready
         */
        public static final int VIDEO_STATE_RTPREADY = 3;
        /**
         * Video instance is active
         */
        public static final int VIDEO_STATE_STARTED = 4;
        /**
         * Video stream is used
         */
        public static final int VIDEO_STATE_STREAMING = 5;

        /**
         * Raw status word, kept as it arrived; ParseStatus derives the numeric status from it.
         */
        protected String statustext = "";

        public int getLine()
        {
            return line;
        }

        public String getStatusText()
        {
            return statustext;
        }
        /**
         * return current SipSDK working state (or call states if incall).
         * Possible values are STATUS_ values, so, yu can check it by if
         * (getStatus()==Status.STATUS_REGISTERFAILED) . You can use
         * getStatusText if you want to get the text status.
         */
        protected int status = STATUS_UNKNOWN;

        public int getStatus()
        {
            return status;
        }
        protected String peername = "";

        public String getPeer()
        {
            return peername;
        }
        protected String localname = "";

        public String getLocalname()
        {
            return localname;
        }
        /**
         * Clamped by Parse to 0..2, so getEndpointTypeText on a parsed object returns one of its
         * three labels.
         */
        protected int endpointtype = SIPNotification.Status.DIRECTION_UNKNOWN;

        public int getEndpointType()
        {
            return endpointtype;
        }
        protected String peerdisplayname = "";

        public String getPeerDisplayname()
        {
            return peerdisplayname;
        }
        protected String callid = "";

        public String getCallID()
        {
            return callid;
        }
        /**
         * is connection to server available - see NETWORK_STATE_ values
         */
        protected int online = NETWORK_STATE_UNKNOWN;

        public int getOnline()
        {
            return online;
        }
        /**
         * register state - see SIPNotification.Status.REGISTER_STATE_ values
         */
        protected int registered = REGISTER_STATE_UNKNOWN;
        /**
         * Raw registration code. getRegisteredText reads this value, while getRegistered returns
         * the clamped copy.
         */
        protected int registered_orig = REGISTER_STATE_UNKNOWN;

        public int getRegistered()
        {
            return registered;
        }
        /**
         * incall state - -1 is UNKNOWN, 0 is no call, 1 is connecting, 2 is
         * connected
         */
        protected int incall = CALL_STATE_UNKNOWN;

        public int getIncall()
        {
            return incall;
        }
        protected int encrypted = ENCRYPTION_STATE_UNKNOWN;

        /**
         * get flag if is call encrypted for this call. You can check
         * getEncrypted - if (getEncrypted==Status.ENCRYPTION_STATE_NO) .
         * Possible values are SIPNotification.Status.ENCRYPTION_STATE_, so, you
         * can use getEncryptedText() if you want to get text status (call is
         * encrypted).
         */
        public int getEncrypted()
        {
            return encrypted;
        }
        /**
         * mute state - 0 is NOT MUTED, 1 is 'unknown' state of mute (muted is
         * possible but not set), 2 is 'playback muted' 3 is 'record' muted 4 is
         * 'muted' (both directions)
         */
        protected int mute = MUTE_STATE_UNKNOWN;

        public int getMute()
        {
            return mute;
        }
        /**
         * hold state - 0 is sendrecv, 1 is unknown, 2 is sendonly, 3 is
         * recvonly, 4 is inactive
         */
        protected int hold = HOLD_STATE_UNKNOWN;

        public int getHold()
        {
            return hold;
        }
        /**
         * video state - see VIDEO_STATE_ values
         */
        protected int video = VIDEO_STATE_UNKNOWN;

        public int getVideo()
        {
            return video;
        }
        protected String group = "";

        public String getGroup()
        {
            return group;
        }
        /**
         * RTP status - packets sent
         */
        protected long rtpsent = -1;

        public long getRtpsent()
        {
            return rtpsent;
        }
        /**
         * RTP status - packets received
         */
        protected long rtprec = -1;

        public long getRtprec()
        {
            return rtprec;
        }
        /**
         * RTP status - loss detected
         */
        protected long rtploss = -1;

        public long getRtploss()
        {
            return rtploss;
        }
        /**
         * RTP status - loss percent
         */
        protected int rtplosspercent = -1;

        public int getRtplosspercent()
        {
            return rtplosspercent;
        }
        /**
         * Video hold state - 0 is sendrecv, 1 is unknown, 2 is sendonly, 3 is
         * recvonly, 4 is inactive
         */
        protected int video_hold = HOLD_STATE_UNKNOWN;

        public int getVideoHold()
        {
            return video_hold;
        }
        /**
         * Video: RTP status - packets sent
         */
        protected long video_rtpsent = -1;

        public long getVideoRtpsent()
        {
            return video_rtpsent;
        }
        /**
         * Video: RTP status - packets received
         */
        protected long video_rtprec = -1;

        public long getVideoRtprec()
        {
            return video_rtprec;
        }
        protected String serverstats = "";

        public String getServerstats()
        {
            return serverstats;
        }

        protected Status()
        {
            common = PhoneEngine.current();
        }

        protected Status(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Text representation of endpoint type - "unknown","out" or "in"
         */
        public String getEndpointTypeText()
        {
            // Labels the direction. Values outside 0..2 would give "other" followed by the number,
            // but Parse clamps the field before it gets here.
            switch (endpointtype)
            {
                case Status.DIRECTION_UNKNOWN:
                    return "unknown";
                case Status.DIRECTION_OUT:
                    return "out";
                case Status.DIRECTION_IN:
                    return "in";
            }
            return "other" + PhoneEngine.str(endpointtype);
        }

        /**
         * text representation of online state of SIP client. Returned values:
         * unknown, offline, online...
         */
        public String getOnlineText()
        {
            // Parse clamps online to -1..1, so these three labels cover every parsed value.
            switch (online)
            {
                case 0:
                    return "offline";
                case 1:
                    return "online";
                case -1:
                    return "unknown";
            }
            return "other" + PhoneEngine.str(online);
        }

        /**
         * return state of registration - unknown, not needed, registered,
         * unregistered, fail...
         */
        public String getRegisteredText()
        {
            // Codes at or above REGISTER_STATE_MAX (8) are all reported as failures with the code
            // appended. For example, raw 12 gives "failed" followed by PhoneEngine.str(12), while
            // getRegistered returns 7.
            if (registered_orig >= Status.REGISTER_STATE_MAX)
            {
                return "failed" + PhoneEngine.str(registered_orig);
            }
            else
            {
                switch (registered_orig)
                {
                    case Status.REGISTER_STATE_UNKNOWN:
                        return "unknown";
                    case Status.REGISTER_STATE_NOTNEEDED:
                        return "not needed";
                    case Status.REGISTER_STATE_YES:
                        return "registered";
                    case Status.REGISTER_STATE_UNREGISTERED:
                        return "unregistered";
                    case Status.REGISTER_STATE_FAILED:
                        return "failed";
                    case Status.REGISTER_STATE_WORKING_UNKNOWN:
                        return "working";
                    case Status.REGISTER_STATE_WORKING_YES:
                        return "working-yes";
                    case Status.REGISTER_STATE_WORKING_NO:
                        return "working-no";
                }
                // A negative raw code matches no case and gives "other" followed by the number;
                // getRegistered returns 0 for it.
                return "other" + PhoneEngine.str(registered_orig);
            }
        }

        /**
         * return state of incall - unknown, no, connecting, connected
         */
        public String getIncallText()
        {
            // Parse clamps incall to -1..2, so a parsed object always gets one of these four
            // labels.
            switch (incall)
            {
                case Status.CALL_STATE_UNKNOWN:
                    return "unknown";
                case Status.CALL_STATE_CONNECTED:
                    return "connected";
                case Status.CALL_STATE_CONNECTING:
                    return "connecting";
                case Status.CALL_STATE_NO:
                    return "no";
            }
            return "other" + PhoneEngine.str(incall);
        }

        /**
         * get mute state - no, unknown, playback muted, record muted, muted
         */
        public String getMuteText()
        {

            // Parse clamps mute to 0..4 and uses MUTE_STATE_UNKNOWN (1) for anything else, so
            // these labels cover every parsed value.
            switch (mute)
            {
                case Status.MUTE_STATE_BOTH:
                    return "muted";
                case Status.MUTE_STATE_PLAY:
                    return "playback muted";
                case Status.MUTE_STATE_REC:
                    return "record muted";
                case Status.MUTE_STATE_UNKNOWN:
                    return "unknown";
                case Status.MUTE_STATE_NO:
                    return "no";
            }
            return "other" + PhoneEngine.str(mute);
        }

        public String getHoldText()
        {
            // HOLD
            switch (hold)
            {
                // Maps the hold code to SDP-style direction words. HOLD_STATE_NO means media flows
                // both ways, so it is reported as "sendrecv".
                case Status.HOLD_STATE_NO:
                    return "sendrecv";
                case Status.HOLD_STATE_BOTH:
                    return "inactive";
                case Status.HOLD_STATE_RECVONLY:
                    return "recvonly";
                case Status.HOLD_STATE_SENDONLY:
                    return "sendonly";
                case Status.HOLD_STATE_UNKNOWN:
                    return "unknown";
            }
            return "other" + PhoneEngine.str(hold);
        }

        /**
         * get text representation (description) of encryption state. Values are
         * no, yes (weak), yes, yes (strong), unknown
         */
        public String getEncryptedText()
        {
            // Encrypted
            switch (encrypted)
            {
                // Parse clamps encrypted to -1..3, so one of these five labels applies after
                // parsing.
                case Status.ENCRYPTION_STATE_NO:
                    return "no";
                case Status.ENCRYPTION_STATE_YES_WEAK:
                    return "yes (weak)";
                case Status.ENCRYPTION_STATE_YES:
                    return "yes";
                case Status.ENCRYPTION_STATE_YES_STRONG:
                    return "yes (strong)";
                case Status.ENCRYPTION_STATE_UNKNOWN:
                    return "unknown";
            }
            return "other" + PhoneEngine.str(encrypted);
        }

        /**
         * get text representation of video state. Values can be: no, unknown,
         * initialized, offered, ready, started, streaming
         */
        public String getVideodText()
        {
            // Video
            switch (video)
            {
                // Parse clamps video to -1..5, covering each VIDEO_STATE_ label here.
                case Status.VIDEO_STATE_NO:
                    return "no";
                case Status.VIDEO_STATE_INITIALIZED:
                    return "initialized";
                case Status.VIDEO_STATE_OFFERED:
                    return "offered";
                case Status.VIDEO_STATE_RTPREADY:
                    return "ready";
                case Status.VIDEO_STATE_STARTED:
                    return "started";
                case Status.VIDEO_STATE_STREAMING:
                    return "streaming";
                case Status.VIDEO_STATE_UNKNOWN:
                    return "unknown";
            }
            return "other" + PhoneEngine.str(video);
        }

        /**
         * Uses the same direction words as getHoldText but for video_hold. video_hold stays
         * HOLD_STATE_UNKNOWN when Parse skipped the RTP block.
         */
        public String getVideoHoldText()
        {
            // HOLD
            switch (video_hold)
            {
                case Status.HOLD_STATE_NO:
                    return "sendrecv";
                case Status.HOLD_STATE_BOTH:
                    return "inactive";
                case Status.HOLD_STATE_RECVONLY:
                    return "recvonly";
                case Status.HOLD_STATE_SENDONLY:
                    return "sendonly";
                case Status.HOLD_STATE_UNKNOWN:
                    return "unknown";
            }
            return "other" + PhoneEngine.str(hold);
        }

        /**
         * Reads fixed positions 1 to 16 and, unless values[16] starts with "CFROM", also positions
         * 17 to 22 plus text from index 23. A line with fewer fields throws
         * ArrayIndexOutOfBoundsException before the later fields are read.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_STATUS;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            statustext = values[2];
            // The word is classified by ParseStatus, and statustext keeps the word unchanged for
            // display.
            status = ParseStatus(statustext);
            peername = values[3];
            localname = values[4];
            // The direction is clamped to 0..2, so a raw 5 or a non-numeric field both end as
            // DIRECTION_UNKNOWN.
            endpointtype = PhoneEngine.toInt(values[5], DIRECTION_UNKNOWN);
            if (endpointtype < DIRECTION_UNKNOWN || endpointtype > DIRECTION_IN)
            {
                endpointtype = DIRECTION_UNKNOWN;
            }
            peerdisplayname = values[6];
            callid = values[7];
            // A call id wrapped in brackets, such as "[abc@host]", is unwrapped through
            // common.extractBetween. The length check skips a lone "[" and ids that do not start
            // with a bracket.
            if (callid.length() > 1 && callid.charAt(0) == '[')
            {
                callid = common.extractBetween(callid, "[", "]");
            }
            // The network state is clamped to -1..1; for example, raw 3 becomes
            // NETWORK_STATE_UNKNOWN.
            online = PhoneEngine.toInt(values[8], NETWORK_STATE_UNKNOWN);
            if (online < NETWORK_STATE_UNKNOWN || online > NETWORK_STATE_ONLINE)
            {
                online = NETWORK_STATE_UNKNOWN;
            }
            // The registration code is kept raw here and only clamped into registered at the end
            // of Parse.
            registered_orig = PhoneEngine.toInt(values[9], REGISTER_STATE_UNKNOWN);
            // The call state is clamped to -1..2, covering each CALL_STATE_ constant.
            incall = PhoneEngine.toInt(values[10], CALL_STATE_UNKNOWN);
            if (incall < CALL_STATE_UNKNOWN || incall > CALL_STATE_CONNECTED)
            {
                incall = CALL_STATE_UNKNOWN;
            }
            // The mute state is clamped to 0..4. The fallback MUTE_STATE_UNKNOWN is 1, which lies
            // inside that range, not outside it.
            mute = PhoneEngine.toInt(values[11], MUTE_STATE_UNKNOWN);
            if (mute < MUTE_STATE_NO || mute > MUTE_STATE_BOTH)
            {
                mute = MUTE_STATE_UNKNOWN;
            }
            // The hold state is clamped to 0..4 with HOLD_STATE_UNKNOWN (1) as the fallback.
            hold = PhoneEngine.toInt(values[12], HOLD_STATE_UNKNOWN);
            if (hold < HOLD_STATE_NO || hold > HOLD_STATE_BOTH)
            {
                hold = HOLD_STATE_UNKNOWN;
            }
            // The encryption state is clamped to -1..3, covering each ENCRYPTION_STATE_ constant.
            encrypted = PhoneEngine.toInt(values[13], ENCRYPTION_STATE_UNKNOWN);
            if (encrypted < ENCRYPTION_STATE_UNKNOWN || encrypted > ENCRYPTION_STATE_YES_STRONG)
            {
                encrypted = ENCRYPTION_STATE_UNKNOWN;
            }
            // The video state is clamped to -1..5, covering each VIDEO_STATE_ constant.
            video = PhoneEngine.toInt(values[14], VIDEO_STATE_UNKNOWN);
            if (video < VIDEO_STATE_UNKNOWN || video > VIDEO_STATE_STREAMING)
            {
                video = VIDEO_STATE_UNKNOWN;
            }
            group = values[15];
            // RTP statistics are present only when the field is not a CFROM field
            if (!values[16].startsWith("CFROM"))
            {
                // RTP counters use -1 as their default, so -1 means either no statistics block or
                // a field that did not parse.
                rtpsent = PhoneEngine.toLong(values[16], -1);
                rtprec = PhoneEngine.toLong(values[17], -1);
                // The loss count is read through toInt and widened into the long field.
                rtploss = PhoneEngine.toInt(values[18], -1);
                rtplosspercent = PhoneEngine.toInt(values[19], -1);
                // The video hold state is clamped to 0..4 in the same way as the audio hold state.
                video_hold = PhoneEngine.toInt(values[20], HOLD_STATE_UNKNOWN);
                if (video_hold < HOLD_STATE_NO || video_hold > HOLD_STATE_BOTH)
                {
                    video_hold = HOLD_STATE_UNKNOWN;
                }
                video_rtpsent = PhoneEngine.toLong(values[21], -1);
                video_rtprec = PhoneEngine.toLong(values[22], -1);
                // Every field from index 23 onward is gathered into serverstats by joinFrom.
                serverstats = PhoneEngine.joinFrom(values, 23);
            }
            // The registration state is clamped to 0..7, so raw -3 gives REGISTER_STATE_UNKNOWN
            // and raw 12 gives REGISTER_STATE_FAILED, while registered_orig keeps the raw code.
            registered = registered_orig;
            if (registered < REGISTER_STATE_UNKNOWN)
            {
                registered = REGISTER_STATE_UNKNOWN;
            }
            else
            if (registered > REGISTER_STATE_FAILED)
            {
                registered = REGISTER_STATE_FAILED;
            }
            // The same "_BASE64_" handling as Presence: the eight-character prefix is stripped,
            // and if decoding throws, the stripped text is kept.
            if (peerdisplayname.startsWith("_BASE64_"))
            {
                peerdisplayname = peerdisplayname.substring(8);
                try
                {
                    peerdisplayname = Base64.decodeUtf8(peerdisplayname);
                }
                catch (Throwable ex)
                {
                    // nothing happens - using encoded content
                }
            }
        }

        /**
         * Classifies a status word by walking one long chain where the first match wins. Exact
         * matches ignore case, but the startsWith tests at the end are case-sensitive. A null text
         * throws a NullPointerException, and a word that matches nothing returns STATUS_UNKNOWN.
         */
        protected static int ParseStatus(String text)
        {
            // STATUS_UNKNOWN is returned when no branch below matches.
            int newstate = STATUS_UNKNOWN;
            if (text.equalsIgnoreCase("Unknown"))
            {
                newstate = STATUS_UNKNOWN;
            }
            else
            if (text.equalsIgnoreCase("Init"))
            {
                newstate = STATUS_INITIALIZING;
            }
            else
            if (text.equalsIgnoreCase("Ready"))
            {
                newstate = STATUS_READY;
            }
            else
            if (text.equalsIgnoreCase("Outband"))
            {
                newstate = STATUS_OUTBAND;
            }
            else
            if (text.equalsIgnoreCase("Register"))
            {
                newstate = STATUS_REGISTER;
            }
            else
            if (text.equalsIgnoreCase("Unregister")
                    || text.equalsIgnoreCase("UnRegistered")
                    || text.equalsIgnoreCase("Unregistered.")
                    || text.equalsIgnoreCase("Unregistered")
                    || text.equalsIgnoreCase("Unregistering")
                    || text.equalsIgnoreCase("Unregister..."))
            {
                // Several spellings of unregistering, including trailing dots, all map to
                // STATUS_UNREGISTER.
                newstate = STATUS_UNREGISTER;
            }
            else
            if (text.equalsIgnoreCase("Subscribe"))
            {
                newstate = STATUS_SUBSCRIBE;
            }
            else
            if (text.equalsIgnoreCase("Chat"))
            {
                newstate = STATUS_MESSAGE;
            }
            else
            if (text.equalsIgnoreCase("CallSetup")
                    || text.equalsIgnoreCase("Setup"))
            {
                newstate = STATUS_CALL_SETUP;
            }
            else
            if (text.equalsIgnoreCase("Calling")
                    || text.equalsIgnoreCase("InProgress")
                    || text.equalsIgnoreCase("Routed"))
            {
                // "Calling" is matched here as STATUS_CALL_PROGRESS (13), before the later
                // branches are tried.
                newstate = STATUS_CALL_PROGRESS;
            }
            else
            if (text.equalsIgnoreCase("Ringing"))
            {
                newstate = STATUS_CALL_RINGING;
            }
            else
            if (text.equalsIgnoreCase("CallConnect")
                    || text.equalsIgnoreCase("InCall"))
            {
                // "InCall" without a space gives STATUS_CALL_CONNECT, while "In Call" with a space
                // reaches a later branch and gives STATUS_CALL_SPEAKING.
                newstate = STATUS_CALL_CONNECT;
            }
            else
            if (text.equalsIgnoreCase("Muted"))
            {
                newstate = STATUS_CALL_MUTE;
            }
            else
            if (text.equalsIgnoreCase("Hold"))
            {
                newstate = STATUS_CALL_HOLD;
            }
            else
            if (text.equalsIgnoreCase("Speaking"))
            {
                newstate = STATUS_CALL_SPEAKING;
            }
            else
            if (text.equalsIgnoreCase("Midcall"))
            {
                newstate = STATUS_CALL_MIDCALL;
            }
            else
            if (text.equalsIgnoreCase("CallDisconnect")
                    || text.equalsIgnoreCase("Finishing"))
            {
                newstate = STATUS_CALL_FINISHING;
            }
            else
            if (text.equalsIgnoreCase("Finished"))
            {
                newstate = STATUS_CALL_FINISHED;
            }
            else
            if (text.equalsIgnoreCase("Deletable")
                    || text.equalsIgnoreCase("Stop"))
            {
                newstate = STATUS_DELETABLE;
            }
            else
            if (text.equalsIgnoreCase("Error"))
            {
                newstate = STATUS_ERROR;
            }
            else
            if (text.equalsIgnoreCase("Starting")
                    || text.equalsIgnoreCase("Starting...")
                    || text.equalsIgnoreCase("Start"))
            {
                // Start-up words count as initializing. "Starting Call" is not one of them, so it
                // falls through to a later branch and gives STATUS_CALL_SETUP.
                newstate = STATUS_INITIALIZING;
            }
            else
            if (text.equalsIgnoreCase("Idle")
                    || text.equalsIgnoreCase("Idle.")
                    || text.equalsIgnoreCase("Listening")
                    || text.equalsIgnoreCase("Not Registered"))
            {
                // Idle and listening words, and also "Not Registered", give STATUS_READY.
                newstate = STATUS_READY;
            }
            else
            if (text.equalsIgnoreCase("Ready")
                    || text.equalsIgnoreCase("Initialized"))
            {
                newstate = STATUS_READY;
            }
            else
            if (text.equalsIgnoreCase("Connecting")
                    || text.equalsIgnoreCase("Connecting..."))
            {
                newstate = STATUS_INITIALIZING;
            }
            else
            if (text.equalsIgnoreCase("Securing"))
            {
                // "Securing" is treated as part of registration.
                newstate = STATUS_REGISTER;
            }
            else
            if (text.equalsIgnoreCase("Register")
                    || text.equalsIgnoreCase("Register...")
                    || text.equalsIgnoreCase("Registering")
                    || text.equalsIgnoreCase("Registering..."))
            {
                newstate = STATUS_REGISTER;
            }
            else
            if (text.equalsIgnoreCase("Register Failed")
                    || text.equalsIgnoreCase("No network")
                    || text.equalsIgnoreCase("Server address unreachable"))
            {
                // Network failures are reported as a failed registration, in the same way as
                // "Register Failed".
                newstate = STATUS_REGISTERFAILED;
            }
            else
            if (text.equalsIgnoreCase("Registered") || text.equalsIgnoreCase("Registered."))
            {
                newstate = STATUS_REGISTERED;
            }
            else
            if (text.equalsIgnoreCase("Accept"))
            {
                // "Accept" counts as call connect, the same result as "CallConnect".
                newstate = STATUS_CALL_CONNECT;
            }
            else
            if (text.equalsIgnoreCase("Starting Call")
                    || text.equalsIgnoreCase("Call")
                    || text.equalsIgnoreCase("Call Initiated"))
            {
                newstate = STATUS_CALL_SETUP;
            }
            else
            if (text.equalsIgnoreCase("Calling")
                    || text.equalsIgnoreCase("Calling..."))
            {
                newstate = STATUS_CALL_PROGRESS;
            }
            else
            if (text.equalsIgnoreCase("Ringing")
                    || text.equalsIgnoreCase("Ringing...")
                    || text.equalsIgnoreCase("Incoming")
                    || text.equalsIgnoreCase("Incoming..."))
            {
                newstate = STATUS_CALL_RINGING;
            }
            else
            if (text.equalsIgnoreCase("In Call"))
            {
                // Exact "In Call" (any case) gives STATUS_CALL_SPEAKING.
                newstate = STATUS_CALL_SPEAKING;
            }
            else
            if (text.equalsIgnoreCase("Hangup"))
            {
                newstate = STATUS_CALL_FINISHING;
            }
            else
            if (text.equalsIgnoreCase("Call Finished"))
            {
                newstate = STATUS_CALL_FINISHED;
            }
            else
            if (text.equalsIgnoreCase("Chat")
                    || text.equalsIgnoreCase("Messaging"))
            {
                newstate = STATUS_MESSAGE;
            }
            else
            if (text.equalsIgnoreCase("Not started")
                    || text.equalsIgnoreCase("Connect Failed"))
            {
                // "Not started" and "Connect Failed" both mean the software is not working,
                // STATUS_NOTREADY (1).
                newstate = STATUS_NOTREADY;
            }
            else
            if (text.equalsIgnoreCase("Waiting for network...")
                    || text.equalsIgnoreCase("Verifying..."))
            {
                newstate = STATUS_INITIALIZING;
            }
            else
            if (text.startsWith("In Call"))
            {
                // Prefix rules start here and are case-sensitive. For example, "In Call 00:42"
                // gives STATUS_CALL_SPEAKING, while "in call 00:42" matches nothing and gives
                // STATUS_UNKNOWN.
                newstate = STATUS_CALL_SPEAKING;
            }
            else
            if (text.startsWith("Speaking"))
            {
                newstate = STATUS_CALL_SPEAKING;
            }
            else
            if (text.startsWith("Muted"))
            {
                newstate = STATUS_CALL_MUTE;
            }
            else
            if (text.startsWith("Hold"))
            {
                newstate = STATUS_CALL_HOLD;
            }
            else
            if (text.startsWith("Transfer"))
            {
                // Any text beginning "Transfer" counts as a mid-call state.
                newstate = STATUS_CALL_MIDCALL;
            }
            else
            if (text.startsWith("Regist"))
            {
                // Registration text that is not matched exactly, such as "Registration timeout",
                // gives STATUS_REGISTER. "Register Failed" was matched exactly earlier and gives
                // STATUS_REGISTERFAILED.
                newstate = STATUS_REGISTER;
            }
            else
            if (text.startsWith("Unreg"))
            {
                newstate = STATUS_UNREGISTER;
            }
            else
            if (text.startsWith("Start"))
            {
                newstate = STATUS_INITIALIZING;
            }
            else
            if (text.startsWith("Call"))
            {
                // The last prefix rule: text such as "Call to 100" gives STATUS_CALL_SETUP.
                newstate = STATUS_CALL_SETUP;
            }
            return newstate;
        }

        /**
         * Converter from obsolete epstate values to status values
         *
         * @param epState program status based on epstate struct
         * @return program status
         */
        protected static int EpStateToState(int epState)
        {
            // Maps the old 0..17 codes onto STATUS_ values. Both 8 and 9 map to
            // STATUS_CALL_PROGRESS. Any other input, such as 18 or -1, gives STATUS_ERROR.
            switch (epState)
            {
                case 0:
                    return SIPNotification.Status.STATUS_UNKNOWN;
                case 1:
                    return SIPNotification.Status.STATUS_NOTREADY;
                case 2:
                    return SIPNotification.Status.STATUS_READY;
                case 3:
                    return SIPNotification.Status.STATUS_OUTBAND;
                case 4:
                    return SIPNotification.Status.STATUS_REGISTER;
                case 5:
                    return SIPNotification.Status.STATUS_SUBSCRIBE;
                case 6:
                    return SIPNotification.Status.STATUS_MESSAGE;
                case 7:
                    return SIPNotification.Status.STATUS_CALL_SETUP;
                case 8:
                    return SIPNotification.Status.STATUS_CALL_PROGRESS;
                case 9:
                    return SIPNotification.Status.STATUS_CALL_PROGRESS;
                case 10:
                    return SIPNotification.Status.STATUS_CALL_SESSIONPROGRESS;
                case 11:
                    return SIPNotification.Status.STATUS_CALL_RINGING;
                case 12:
                    return SIPNotification.Status.STATUS_CALL_CONNECT;
                case 13:
                    return SIPNotification.Status.STATUS_CALL_SPEAKING;
                case 14:
                    return SIPNotification.Status.STATUS_CALL_MIDCALL;
                case 15:
                    return SIPNotification.Status.STATUS_CALL_FINISHING;
                case 16:
                    return SIPNotification.Status.STATUS_CALL_FINISHED;
                case 17:
                    return SIPNotification.Status.STATUS_DELETABLE;
            }
            return SIPNotification.Status.STATUS_ERROR;
        }
    }

    /**
     * New contact request on presence (see NOTIFICATION_NEWUSER), carrying the requesting user's
     * name and display name.
     */
    public static class NewContact extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected String username = "";

        public String getUsername()
        {
            return username;
        }
        protected String displayname = "";

        public String getDisplayname()
        {
            return displayname;
        }

        protected NewContact()
        {
            common = PhoneEngine.current();
        }

        protected NewContact(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least two fields. The display name gathers every field from index 2 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_NEWUSER;
            this.notification_string = notification_string;
            username = values[1];
            displayname = PhoneEngine.joinFrom(values, 2);
            // Base64 detection runs on the joined display name. As elsewhere, the "_BASE64_"
            // prefix is removed before decoding, and a decode failure keeps the stripped text.
            if (displayname.startsWith("_BASE64_"))
            {
                displayname = displayname.substring(8);
                try
                {
                    displayname = Base64.decodeUtf8(displayname);
                }
                catch (Throwable ex)
                {
                    // nothing happens - using encoded content
                }
            }
        }
    }

    /**
     * Message waiting indication (see NOTIFICATION_MWI) with a waiting flag, voicemail number,
     * target, count and message text.
     */
    public static class MWI extends SIPNotification
    {

        public static final int ENUM_VAL1 = 0;
        public static final int ENUM_VAL2 = 1;
        /**
         * Flag if you have any message waiting.
         */
        protected boolean has = false;

        /**
         * Flag if you have any message waiting.
         */
        public boolean getHasMessage()
        {
            return has;
        }
        protected String vmnumber = "";

        public String getVMNumber()
        {
            return vmnumber;
        }
        protected String to = "";

        public String getTo()
        {
            return to;
        }
        /**
         * message count
         */
        protected int count = 0;

        /**
         * Count of new messages.
         */
        public int getCount()
        {
            return count;
        }
        protected String message = "";

        public String getMessage()
        {
            return message;
        }

        protected MWI()
        {
            common = PhoneEngine.current();
        }

        protected MWI(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least five fields: flag, voicemail number, target and count. The message
         * gathers every field from index 5 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_MWI;
            this.notification_string = notification_string;
            // The waiting flag is read with false as the default.
            has = PhoneEngine.toBool(values[1], false);
            vmnumber = values[2];
            to = values[3];
            // The count is read with 0 as the default.
            count = PhoneEngine.toInt(values[4], 0);
            message = PhoneEngine.joinFrom(values, 5);
        }
    }

    public static class ServerContacts extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected ServerContacts()
        {
            common = PhoneEngine.current();
        }

        protected ServerContacts(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Keeps every field after the kind, gathered by joinFrom, as one text.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_SERVERCONTACTS;
            this.notification_string = notification_string;
            // The text is stored as joined; no contact entries are split out here.
            text = PhoneEngine.joinFrom(values, 1);
        }
    }

    public static class Rating extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected Rating()
        {
            common = PhoneEngine.current();
        }

        protected Rating(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Keeps every field after the kind, gathered by joinFrom, as the rating text.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_RATING;
            this.notification_string = notification_string;
            text = PhoneEngine.joinFrom(values, 1);
        }
    }

    public static class Credit extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected String text = "";

        public String getText()
        {
            return text;
        }

        protected Credit()
        {
            common = PhoneEngine.current();
        }

        protected Credit(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Keeps every field after the kind, gathered by joinFrom, as the credit text.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_CREDIT;
            this.notification_string = notification_string;
            text = PhoneEngine.joinFrom(values, 1);
        }
    }

    /**
     * RTP statistics notification - see NOTIFICATION_RTPSTAT
     */
    public static class RTPStat extends SIPNotification
    {

        /**
         * Quality codes from -1 to 5. Parse clamps into this range, while quality_orig keeps the
         * raw code.
         */
        public static final int QUALITY_UNKNOWN = -1;
        public static final int QUALITY_NO = 0;
        public static final int QUALITY_LOWEST = 1;
        public static final int QUALITY_LOW = 2;
        public static final int QUALITY_MEDIUM = 3;
        public static final int QUALITY_HIGH = 4;
        public static final int QUALITY_HIGHEST = 5;
        protected int quality = QUALITY_UNKNOWN;
        protected int quality_orig = QUALITY_UNKNOWN;
        protected long sent = 0;
        protected long rec = 0;
        protected long issues = 0;
        protected long loss = 0;

        protected RTPStat()
        {
            common = PhoneEngine.current();
        }

        protected RTPStat(PhoneEngine engine)
        {
            common = engine;
        }

        public int getQuality()
        {
            return quality;
        }

        public String getQualityText()
        {
            // Labels the raw code, so a clamped value such as 8 shows "unknown" followed by
            // PhoneEngine.str(8).
            switch (quality_orig)
            {
                case QUALITY_UNKNOWN:
                    return "unknown";
                case QUALITY_NO:
                    return "no";
                case QUALITY_LOWEST:
                    return "very bad";
                case QUALITY_LOW:
                    return "bad";
                case QUALITY_MEDIUM:
                    return "medium";
                case QUALITY_HIGH:
                    return "good";
                case QUALITY_HIGHEST:
                    return "excellent";
            }
            return "unknown" + PhoneEngine.str(quality_orig);
        }

        public long getSent()
        {
            return sent;
        }

        public long getRec()
        {
            return rec;
        }

        public long getIssues()
        {
            return issues;
        }

        public long getLoss()
        {
            return loss;
        }

        /**
         * Needs six fields: quality, then the sent, received, issue and loss counters. The
         * counters are read as longs with 0 as the default.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_RTPSTAT;
            this.notification_string = notification_string;
            quality_orig = PhoneEngine.toInt(values[1], QUALITY_UNKNOWN);
            sent = PhoneEngine.toLong(values[2], 0);
            rec = PhoneEngine.toLong(values[3], 0);
            issues = PhoneEngine.toLong(values[4], 0);
            loss = PhoneEngine.toLong(values[5], 0);
            quality = quality_orig;
            // The quality is clamped to -1..5; for example, raw 9 gives QUALITY_UNKNOWN.
            if (quality < QUALITY_UNKNOWN || quality > QUALITY_HIGHEST)
            {
                quality = QUALITY_UNKNOWN;
            }
        }
    }

    /**
     * SRS notification - see NOTIFICATION_SRS
     */
    public static class SRS extends SIPNotification
    {

        /**
         * Session and call ids, followed by two parallel sets of fields with the suffixes 1 and 2.
         * Parse fills each set from four consecutive fields.
         */
        protected String session_id = "";
        protected String sip_callid = "";
        protected String sipsessionid1 = "";
        protected String userid1 = "";
        protected String aor1 = "";
        protected String name1 = "";
        protected String sipsessionid2 = "";
        protected String userid2 = "";
        protected String aor2 = "";
        protected String name2 = "";
        protected String codec = "";
        protected boolean isupdate = false;

        protected SRS()
        {
            common = PhoneEngine.current();
        }

        protected SRS(PhoneEngine engine)
        {
            common = engine;
        }

        public int getLine()
        {
            return line;
        }

        public String getSessionID()
        {
            return session_id;
        }

        public String getCallID()
        {
            return sip_callid;
        }

        public String getSIPSessionID1()
        {
            return sipsessionid1;
        }

        public String getUserID1()
        {
            return userid1;
        }

        public String getAOR1()
        {
            return aor1;
        }

        public String getName1()
        {
            return name1;
        }

        public String getSIPSessionID2()
        {
            return sipsessionid2;
        }

        public String getUserID2()
        {
            return userid2;
        }

        public String getAOR2()
        {
            return aor2;
        }

        public String getName2()
        {
            return name2;
        }

        public String getCodec()
        {
            return codec;
        }

        public boolean getIsUpdate()
        {
            return isupdate;
        }

        /**
         * Fixed layout of fourteen fields, indexes 0 to 13. The update flag is read last with
         * false as the default.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_SRS;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            session_id = values[2];
            sip_callid = values[3];
            sipsessionid1 = values[4];
            userid1 = values[5];
            aor1 = values[6];
            name1 = values[7];
            sipsessionid2 = values[8];
            userid2 = values[9];
            aor2 = values[10];
            name2 = values[11];
            codec = values[12];
            isupdate = PhoneEngine.toBool(values[13], false);
        }
    }

    /**
     * Video stream notification (see NOTIFICATION_VIDEO) carrying the start or stop state, stream
     * type, endpoint, codec and format details.
     */
    public static class Video extends SIPNotification
    {

        /**
         * Video start/stop state is unknown
         * */
        public static final int VIDEO_UNKNOWN = 0;
        /**
         * The start and stop codes. VIDEO_UNKNOWN (0) is used for any other word.
         */
        public static final int VIDEO_START = 1;
        public static final int VIDEO_STOP = 2;
        /**
         * Video type is unknown
         * */
        public static final int TYPE_UNKNOWN = 0;
        /**
         * Stream type codes 0..6. Parse clamps the type into this range.
         */
        public static final int TYPE_CACHE = 1;
        public static final int TYPE_PLAY = 2;
        public static final int TYPE_REC = 3;
        public static final int TYPE_SCREEN = 4;
        public static final int TYPE_PREVIEW_DIRECT = 5;
        public static final int TYPE_PREVIEW_STREAM = 6;
        /**
         * Get state of video streaming - started/stopped
         */
        protected int startstop = 0;

        public int getStartOrStop()
        {
            return startstop;
        }
        protected String startstop_text = "";

        public String getStartOrStopText()
        {
            return startstop_text;
        }
        /**
         * Get type of video streaming - play/record/cache/preview
         */
        protected int type = TYPE_UNKNOWN;
        protected int type_orig = TYPE_UNKNOWN;

        public int getType()
        {
            return type;
        }

        /**
         * Labels the raw type. Because a missing type field is read with -1 as the default, it
         * shows "unknown" followed by PhoneEngine.str(-1), even though getType returns
         * TYPE_UNKNOWN.
         */
        public String getTypeText()
        {
            switch (type_orig)
            {
                case TYPE_CACHE:
                    return "caching";
                case TYPE_PLAY:
                    return "playback";
                case TYPE_PREVIEW_DIRECT:
                    return "preview_direct";
                case TYPE_PREVIEW_STREAM:
                    return "preview_stream";
                case TYPE_SCREEN:
                    return "record_screen";
                case TYPE_REC:
                    return "record";
                case TYPE_UNKNOWN:
                    return "unknown";
            }
            return "unknown" + PhoneEngine.str(type_orig);
        }

        public int getLine()
        {
            return line;
        }
        /**
         * Reason of stop
         */
        protected String reason = "";

        public String getReason()
        {
            return reason;
        }
        /**
         * Remote IP
         */
        protected String ip = "";

        public String getIp()
        {
            return ip;
        }
        /**
         * Remote port
         */
        protected int port = -1;

        public int getPort()
        {
            return port;
        }
        /**
         * Codec
         */
        protected String codec = "";

        public String getCodec()
        {
            return codec;
        }
        /**
         * Payload type
         */
        protected int payload = -1;

        public int getPayload()
        {
            return payload;
        }
        /**
         * Streaming quality
         */
        protected int quality = -1;

        public int getQuality()
        {
            return quality;
        }
        /**
         * bw
         */
        protected int bw = -1;

        public int getBw()
        {
            return bw;
        }
        /**
         * max bw
         */
        protected int max_bw = -1;

        public int getMaxBw()
        {
            return max_bw;
        }
        /**
         * fps
         */
        protected int fps = -1;

        public int getFps()
        {
            return fps;
        }
        /**
         * max fps
         */
        protected int max_fps = -1;

        public int getMaxFps()
        {
            return max_fps;
        }
        /**
         * width
         */
        protected int width = -1;

        public int getWidth()
        {
            return width;
        }
        /**
         * height
         */
        protected int height = -1;

        public int getHeight()
        {
            return height;
        }
        /**
         * profile level id
         */
        protected int profilelevelid = -1;

        public int getProfilelevelid()
        {
            return profilelevelid;
        }
        /**
         * profile
         */
        protected String profile = "";

        public String getProfile()
        {
            return profile;
        }
        /**
         * pixelfmt
         */
        protected String pixelfmt = "";

        public String getPixelfmt()
        {
            return pixelfmt;
        }
        /**
         * level
         */
        protected String level = "";

        public String getLevel()
        {
            return level;
        }
        /**
         * pm
         */
        protected String pm = "";

        public String getPm()
        {
            return pm;
        }
        /**
         * sprop
         */
        protected String sprop = "";

        public String getSprop()
        {
            return sprop;
        }
        /**
         * srtp_alg
         */
        protected String srtp_alg = "";

        public String getSrtpAlg()
        {
            return srtp_alg;
        }
        /**
         * srtp_key
         */
        protected String srtp_key = "";

        public String getSrtpKey()
        {
            return srtp_key;
        }
        /**
         * srtp_remotekey
         */
        protected String srtp_remotekey = "";

        public String getSrtpRemoteKey()
        {
            return srtp_remotekey;
        }
        /**
         * device
         */
        protected String device = "";

        public String getDevice()
        {
            return device;
        }
        /**
         * fmtp
         */
        protected String fmtp = "";

        public String getFmtp()
        {
            return fmtp;
        }

        protected Video()
        {
            common = PhoneEngine.current();
        }

        protected Video(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Fixed layout of twenty-seven fields, indexes 0 to 26. Numeric fields use -1 as their
         * default, and the string fields are copied as they arrived.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_VIDEO;
            this.notification_string = notification_string;
            startstop_text = values[1];
            // The raw type is read with -1 as the default, which is below TYPE_UNKNOWN, so the
            // clamp further down turns it into 0.
            type_orig = PhoneEngine.toInt(values[2], -1);
            line = PhoneEngine.toInt(values[3], -1);
            reason = values[4];
            ip = values[5];
            port = PhoneEngine.toInt(values[6], -1);
            codec = values[7];
            payload = PhoneEngine.toInt(values[8], -1);
            quality = PhoneEngine.toInt(values[9], -1);
            bw = PhoneEngine.toInt(values[10], -1);
            max_bw = PhoneEngine.toInt(values[11], -1);
            fps = PhoneEngine.toInt(values[12], -1);
            max_fps = PhoneEngine.toInt(values[13], -1);
            width = PhoneEngine.toInt(values[14], -1);
            height = PhoneEngine.toInt(values[15], -1);
            profilelevelid = PhoneEngine.toInt(values[16], -1);
            profile = values[17];
            pixelfmt = values[18];
            level = values[19];
            pm = values[20];
            sprop = values[21];
            srtp_alg = values[22];
            srtp_key = values[23];
            srtp_remotekey = values[24];
            device = values[25];
            fmtp = values[26];
            // The start or stop word is matched ignoring case. Any other word gives VIDEO_UNKNOWN,
            // while startstop_text keeps it.
            if (startstop_text.equalsIgnoreCase("START"))
            {
                startstop = VIDEO_START;
            }
            else
            if (startstop_text.equalsIgnoreCase("STOP"))
            {
                startstop = VIDEO_STOP;
            }
            else
            {
                startstop = VIDEO_UNKNOWN;
            }
            // The type is clamped to 0..6; for example, raw 9 gives TYPE_UNKNOWN.
            type = type_orig;
            if (type < TYPE_UNKNOWN || type > TYPE_PREVIEW_STREAM)
            {
                type = TYPE_UNKNOWN;
            }
        }
    }

    /**
     * Answer notification (see NOTIFICATION_ANSWER). Parse pulls a result and a request out of a
     * single free-form text.
     */
    public static class Answer extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected String text = "";

        public String getText()
        {
            return text;
        }
        protected String request = "";

        public String getRequest()
        {
            return request;
        }
        protected String answer = "";

        public String getResult()
        {
            return answer;
        }

        protected Answer()
        {
            common = PhoneEngine.current();
        }

        protected Answer(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * The whole payload after the kind is joined into text. The result and the request are
         * then cut out of that text using the RESULT:, REQUEST: and EOFANSWER markers.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_ANSWER;
            this.notification_string = notification_string;
            text = PhoneEngine.joinFrom(values, 1);
            // When a RESULT: marker is present, the answer is the text after ",RESULT:". For
            // example, "x,RESULT: 200 OK, REQUEST: dial 100,EOFANSWER" gives "200 OK, REQUEST:
            // dial 100,EOFANSWER" here.
            if (text.contains("RESULT:"))
            {
                answer = common.substringAfter(text, ",RESULT:").trim();
                // The answer is trimmed at the first REQUEST marker that is present, trying the
                // most specific form first. The example above becomes "200 OK". Without any
                // REQUEST marker, it is cut at the first ", ".
                if (answer.contains(", REQUEST:"))
                {
                    answer = common.substringBefore(answer, ", REQUEST:").trim();
                }
                else
                if (answer.contains(", REQUEST"))
                {
                    answer = common.substringBefore(answer, ", REQUEST").trim();
                }
                else
                if (answer.contains("REQUEST"))
                {
                    answer = common.substringBefore(answer, "REQUEST").trim();
                }
                else
                if (answer.contains(", "))
                {
                    answer = common.substringBefore(answer, ", ").trim();
                }
            }
            else
            {
                // With no RESULT: marker, the whole trimmed text is taken as the answer.
                answer = text.trim();
            }
            // The request is the text after ", REQUEST:". In the example that is "dial
            // 100,EOFANSWER", which the EOFANSWER cut then reduces to "dial 100".
            if (text.contains(", REQUEST:"))
            {
                request = common.substringAfter(text, ", REQUEST:").trim();
                if (request.contains(",EOFANSWER"))
                {
                    request = common.substringBefore(request, ",EOFANSWER").trim();
                    // The request is final once the end marker has been removed.
                    return;
                }
                else
                if (request.contains("EOFANSWER"))
                {
                    request = common.substringBefore(request, "EOFANSWER").trim();
                    return;
                }
                else
                {
                    if (request.contains(","))
                    {
                        // With no end marker, the request stops at the first comma, so a request
                        // text that contains commas keeps only its first part.
                        request = common.substringBefore(request, ",").trim();
                    }
                }
            }
            else
            if (text.contains("REQUEST:"))
            {
                // The same trimming as above, for a REQUEST: marker that is not preceded by ", ".
                request = common.substringAfter(text, "REQUEST:").trim();
                if (request.contains(",EOFANSWER"))
                {
                    request = common.substringBefore(request, ",EOFANSWER").trim();
                    return;
                }
                else
                if (request.contains("EOFANSWER"))
                {
                    request = common.substringBefore(request, "EOFANSWER").trim();
                    return;
                }
                else
                {
                    if (request.contains(","))
                    {
                        request = common.substringBefore(request, ",").trim();
                    }
                }
            }
            else
            {
                // No REQUEST marker is present, so the request is empty.
                request = "";
            }
        }
    }

    public static class APIResult extends SIPNotification
    {

        /**
         * GETTERS
         */
        protected int id = -1;

        public int getId()
        {
            return id;
        }
        protected String function = "";

        public String getFunction()
        {
            return function;
        }
        protected String resulttext = "";

        public String getResult()
        {
            return resulttext;
        }

        protected APIResult()
        {
            common = PhoneEngine.current();
        }

        protected APIResult(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs at least three fields: a numeric id, read with -1 as the default, a function name
         * and the result gathered from index 3 onward.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_APIRESULT;
            this.notification_string = notification_string;
            id = PhoneEngine.toInt(values[1], -1);
            function = values[2];
            resulttext = PhoneEngine.joinFrom(values, 3);
        }
    }

    /**
     * License key status notification (see NOTIFICATION_LICKEY) carrying one status code.
     */
    public static class LicKey extends SIPNotification
    {

        /**
         * unknown code
         */
        public static final int LICKEY_UNKNOWN = -1;
        /**
         * key is not needed
         */
        public static final int LICKEY_NOTNEEDED = 0;
        /**
         * show key request
         */
        public static final int LICKEY_SHOW = 1;
        /**
         * key will be entered
         */
        public static final int LICKEY_SHOW_MUST_INTERN = 2;
        /**
         * key must be entered
         */
        public static final int LICKEY_SHOW_MUST_EXTERN = 3;
        /**
         * temporary accepted
         */
        public static final int LICKEY_OK_ACCEPTED_TMP = 4;
        /**
         * accepted
         */
        public static final int LICKEY_OK_ACCEPTED = 5;
        /**
         * temporary failed
         */
        public static final int LICKEY_FAIL_TMP = 6;
        /**
         * rejected
         */
        public static final int LICKEY_FAIL_REJECTED = 7;
        /**
         * key is banned
         */
        public static final int LICKEY_FAIL_BANNED = 8;
        /**
         * key was disabled
         */
        public static final int LICKEY_FAIL_DISABLED = 9;
        /**
         * key was not found
         */
        public static final int LICKEY_FAIL_NOTFOUND = 10;
        /**
         * key is used elsewhere
         */
        public static final int LICKEY_FAIL_USED = 11;
        /**
         * too many requests
         */
        public static final int LICKEY_FAIL_TOOMANY = 12;
        /**
         * key is expired
         */
        public static final int LICKEY_FAIL_EXPIRED = 13;
        /**
         * obtained status code - use getStatusText to get text representation
         */
        protected int status = -1;

        public int getLine()
        {
            return line;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * Labels codes 0..13. The default -1, or any code outside that range, gives "unknown".
         */
        public String getStatusText()
        {
            switch (status)
            {
                case 0:
                    return "not needed";
                case 1:
                    return "show";
                case 2:
                    return "will enter";
                case 3:
                    return "must enter";
                case 4:
                    return "temporary accepted";
                case 5:
                    return "accepted";
                case 6:
                    return "failed";
                case 7:
                    return "rejected";
                case 8:
                    return "banned";
                case 9:
                    return "disabled";
                case 10:
                    return "not found";
                case 11:
                    return "used elsewhere";
                case 12:
                    return "exceeded";
                case 13:
                    return "expired";
            }
            return "unknown";
        }

        protected LicKey()
        {
            common = PhoneEngine.current();
        }

        protected LicKey(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs two fields. The status is read with -1 as the default and is not clamped.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_LICKEY;
            this.notification_string = notification_string;
            status = PhoneEngine.toInt(values[1], -1);
            // Only status 7 (LICKEY_FAIL_REJECTED) is passed to PhoneEngine.fixRejected, and its
            // result replaces the status. Every other code is kept as parsed.
            if (status == LicKey.LICKEY_FAIL_REJECTED)
            {
                status = PhoneEngine.fixRejected(status);
            }
        }
    }

    /**
     * Incoming chat message (see NOTIFICATION_CHAT). The message text may carry a Base64 wrapper
     * and GROUP: and MULTIPART: prefixes, which Parse peels off in that order.
     */
    public static class Chat extends SIPNotification
    {

        /**
         * GETTERS
         *
         */
        protected String peername = "";

        public int getLine()
        {
            return line;
        }

        public String getPeer()
        {
            return peername;
        }
        protected String text = "";

        public String getText()
        {
            return text;
        }
        protected String msg = "";

        public String getMsg()
        {
            return msg;
        }
        protected String group = "";

        public String getGroup()
        {
            return group;
        }
        /**
         * Stays -1, with a total of 0, when the message has no MULTIPART: prefix.
         */
        protected int multipart_current = -1;

        public int getMultipartCurrent()
        {
            return multipart_current;
        }
        protected int multipart_total = 0;

        public int getMultipartTotal()
        {
            return multipart_total;
        }

        /**
         * Returns the same value as getMultipartCurrent.
         */
        public int getMultiparCurrent()
        {
            return multipart_current;
        }

        public int getMultiparTotal()
        {
            return multipart_total;
        }
        protected int id = -1;

        public int getID()
        {
            return id;
        }
        protected String callid = "";

        public String getCallID()
        {
            return callid;
        }

        protected Chat()
        {
            common = PhoneEngine.current();
        }

        protected Chat(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * The field layout depends on the static PhoneEngine.parseLevel. At level 0 it is [kind,
         * line, peer, text]; at level 1 an id follows the line; at level 2 or above a call id
         * follows the id as well.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_CHAT;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            // number of optional fields (id, callid) before the peer name
            int tmpi = 0;
            // tmpi counts the optional fields present, so the peer and text indexes shift by it.
            // For example, at parseLevel 2 the peer is read from index 4 and the text from index
            // 5.
            if (PhoneEngine.parseLevel > 0)
            {
                id = PhoneEngine.toInt(values[2], -1);
                tmpi++;
                if (PhoneEngine.parseLevel > 1)
                {
                    callid = values[3];
                    tmpi++;
                }
            }
            peername = values[2 + tmpi];
            // text keeps the raw field exactly as it arrived. Only msg is trimmed, decoded and
            // stripped of prefixes.
            text = values[3 + tmpi];
            msg = text.trim();
            // The same "_BASE64_" handling as the other kinds: the prefix is removed, and a decode
            // failure keeps the stripped text.
            if (msg.startsWith("_BASE64_"))
            {
                msg = msg.substring(8);
                try
                {
                    msg = Base64.decodeUtf8(msg);
                }
                catch (Throwable ex)
                {
                    // nothing happens - using encoded content
                }
            }
            // The group prefix is checked before the multipart prefix, so a message carrying both
            // must have GROUP: first. The group name is the text before the next colon, and the
            // remainder becomes msg.
            if (msg.startsWith("GROUP:"))
            {
                msg = msg.substring(6);
                group = common.before(msg, ":", false).trim();
                msg = common.after(msg, ":", false).trim();
            }
            // The multipart marker holds current/total before a colon. For example,
            // "MULTIPART:2/5:hello" gives a current part of 2, a total of 5 and msg "hello".
            if (msg.startsWith("MULTIPART:"))
            {
                msg = msg.substring(10);
                String allstr = common.before(msg, ":", false).trim();
                msg = common.after(msg, ":", false).trim();
                String currstr = common.before(allstr, "/", false).trim();
                String totalstr = common.after(allstr, "/", false).trim();
                // A part number that does not parse is read with -1 as the default, and a total
                // that does not parse with 0.
                multipart_current = PhoneEngine.toInt(currstr, -1);
                multipart_total = PhoneEngine.toInt(totalstr, 0);
            }
        }
    }

    public static class ChatComposing extends SIPNotification
    {

        /**
         * Composing state codes. Parse stores the number without clamping, so other values can
         * occur.
         */
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_TYPING = 1;
        public static final int STATUS_IDLE = 2;
        /**
         * GETTERS
         *
         */
        protected int status = STATUS_UNKNOWN;

        public int getLine()
        {
            return line;
        }

        public int getStatus()
        {
            return status;
        }
        protected String peername = "";

        public String getPeer()
        {
            return peername;
        }
        protected String statustext = "";
        protected String statustext_orig = "";

        /**
         * For codes outside 0..2, the raw field is returned. For example, "5" returns "5", while a
         * word such as "typing" is not a number, leaves status at 0 and returns "unknown".
         */
        public String getStatusText()
        {
            switch (status)
            {
                case STATUS_UNKNOWN:
                    return "unknown";
                case STATUS_TYPING:
                    return "typing";
                case STATUS_IDLE:
                    return "idle";
            }
            return statustext_orig;
        }

        protected ChatComposing()
        {
            common = PhoneEngine.current();
        }

        protected ChatComposing(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs four fields: line, peer and the composing state code.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_CHATCOMPOSING;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            peername = values[2];
            statustext_orig = values[3];
            status = PhoneEngine.toInt(statustext_orig, STATUS_UNKNOWN);
        }
    }

    public static class ChatReport extends SIPNotification
    {

        /**
         * Delivery states 0..4. Parse folds any other code into STATUS_UNKNOWN (-1).
         */
        public static final int STATUS_UNKNOWN = -1;
        /**
         * Message is created
         */
        public static final int STATUS_INIT = 0;
        /**
         * Message is being sent
         */
        public static final int STATUS_SENDING = 1;
        /**
         * Message is sent
         */
        public static final int STATUS_SENT = 2;
        /**
         * Message sending failed
         */
        public static final int STATUS_FAILED = 3;
        /**
         * Message is queued for sending
         */
        public static final int STATUS_QUEUED = 4;
        /**
         * GETTERS
         *
         */
        protected int status = STATUS_UNKNOWN;

        public int getLine()
        {
            return line;
        }

        public int getStatus()
        {
            return status;
        }
        protected String statustext = "";

        public String getStatusText()
        {
            return statustext;
        }
        protected String peername = "";

        public String getPeer()
        {
            return peername;
        }
        protected String group = "";

        public String getGroup()
        {
            return group;
        }
        protected String md5 = "";

        public String getMD5()
        {
            return md5;
        }
        protected int id = -1;

        public int getID()
        {
            return id;
        }

        protected ChatReport()
        {
            common = PhoneEngine.current();
        }

        protected ChatReport(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs eight fields: line, peer, status code, status text, group, md5 and id.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_CHATREPORT;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            peername = values[2];
            status = PhoneEngine.toInt(values[3], STATUS_UNKNOWN);
            statustext = values[4];
            group = values[5];
            md5 = values[6];
            id = PhoneEngine.toInt(values[7], -1);
            // The status code is clamped into 0..4; for example, raw 9 gives STATUS_UNKNOWN, while
            // statustext still keeps its own field.
            if (status < STATUS_INIT || status > STATUS_QUEUED)
            {
                status = STATUS_UNKNOWN;
            }
        }
    }

    /**
     * Media data notification (see NOTIFICATION_MEDIA). Unlike the other kinds it has no Parse;
     * its public fields are filled directly, and toString rebuilds a comma line from them.
     */
    public static class Media extends SIPNotification
    {

        /**
         * unknown stream type (not audio, not video)
         */
        public static final int TYPE_UNKNOWN = 0;
        /**
         * audio stream
         */
        public static final int TYPE_AUDIO = 1;
        /**
         * video stream
         */
        public static final int TYPE_VIDEO = 2;
        /**
         * unknown data format
         */
        public static final int AFORMAT_UNKNOWN = -1;
        /**
         * the data are raw RTP packets
         */
        public static final int AFORMAT_RTP = 1;
        /**
         * the data are RTP payload
         */
        public static final int AFORMAT_RTPPAYLOAD = 4;
        /**
         * the data are plain/raw PCM with default line rate
         */
        public static final int AFORMAT_PCM = 0;
        /**
         * the data are plain/raw PCM with 8KHz rate
         */
        public static final int AFORMAT_PCM_8K = 2;
        /**
         * the data are plain/raw PCM with 16KHz rate
         */
        public static final int AFORMAT_PCM_16K = 3;
        /**
         * the data are plain/raw PCM (16KB variant)
         */
        public static final int AFORMAT_PCM_16KB = 5;
        /**
         * custom format
         */
        public static final int AFORMAT_PCM_CUST = 7;
        /**
         * stream direction is uknown
         */
        public static final int DIRECTION_UNKNOWN = 0;
        /**
         * incoming stream
         */
        public static final int DIRECTION_IN = 1;
        /**
         * outgoing stream
         */
        public static final int DIRECTION_OUT = 2;
        /**
         * stream used for AI
         */
        public static final int DIRECTION_AI = 3;
        /**
         * unknown VAD state (not known, ignoring or not interested)
         */
        public static final int VAD_UNKNOWN = 0;
        /**
         * no voice - silence detected
         */
        public static final int VAD_SILENCE = 1;
        /**
         * speaking detected - someone is talking
         */
        public static final int VAD_SPEAKING = 2;
        /**
         * type of stream
         */
        public int type = TYPE_UNKNOWN;

        /**
         * Format of stream data. For audio: AFORMAT_RTP/AFORMAT_RTPPAYLOAD or
         * AFORMAT_PCM(_8K/_16K/_16KB/_CUST)
         */
        public int format = AFORMAT_UNKNOWN;

        /**
         * Sample rate of the data, -1 when not set.
         */
        public int samplerate = -1;

        /**
         * stream direction
         */
        public int direction = DIRECTION_UNKNOWN;

        /**
         * Stream index and label identify the stream within the call; the index is -1 and the
         * label empty until they are set.
         */
        public int stream_index = -1;

        public String stream_label = "";

        public String callid = "";

        public int vad = VAD_UNKNOWN;

        /**
         * Sequence number of this chunk, -1 when not set.
         */
        public int sequencenumber = -1;

        /**
         * true if this notification marks the end of the stream
         */
        public boolean iseof = false;

        /**
         * number of data bytes in current notification
         */
        public int len = 0;

        /**
         * data
         *
         */
        public byte[] data = null;

        public int getLine()
        {
            return line;
        }

        public String getCallID()
        {
            return callid;
        }

        public int getType()
        {
            return type;
        }

        public int getFormat()
        {
            return format;
        }

        public int getRate()
        {
            return samplerate;
        }

        public int getVAD()
        {
            return vad;
        }

        public int getDirection()
        {
            return direction;
        }

        public int getStreamIndex()
        {
            return stream_index;
        }

        public String getStreamLabel()
        {
            return stream_label;
        }

        public int getSeq()
        {
            return sequencenumber;
        }

        /**
         * Returns the data array itself rather than a copy, so changes through either reference
         * are seen by both.
         */
        public byte[] getData()
        {
            return data;
        }

        public int getLength()
        {
            return len;
        }

        public boolean isEof()
        {
            return iseof;
        }

        /**
         * Rebuilds a comma-separated line in a fixed field order: line, call id, direction, type,
         * format, rate, VAD, stream index, label, sequence number, length and EOF flag. The data
         * bytes are not included.
         */
        @Override
        public String toString()
        {
            return "MEDIA,"
                    + PhoneEngine.str(line) + ","
                    + callid + ","
                    + PhoneEngine.str(direction) + ","
                    + PhoneEngine.str(type) + ","
                    + PhoneEngine.str(format) + ","
                    + PhoneEngine.str(samplerate) + ","
                    + PhoneEngine.str(vad) + ","
                    + PhoneEngine.str(stream_index) + ","
                    + stream_label + ","
                    + PhoneEngine.str(sequencenumber) + ","
                    + PhoneEngine.str(len) + ","
                    + PhoneEngine.str(iseof)
                    + "";
        }

        /**
         * CTOR
         */
        protected Media()
        {
            common = PhoneEngine.current();
            // Marks the object as NOTIFICATION_MEDIA with no line and an empty raw string, so it
            // reports its type even though Parse is never run for it.
            resetToDefaults("", null);
        }

        protected Media(PhoneEngine engine)
        {
            common = engine;
            resetToDefaults("", null);
        }

        /**
         * Sets the inherited line number directly, since Media has no Parse to read one.
         */
        public void SetLine_Internal(int line)
        {
            this.line = line;
        }

        /**
         * Both arguments are ignored. The method always resets the type to NOTIFICATION_MEDIA,
         * clears the raw string and sets the line to -1.
         */
        private void resetToDefaults(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_MEDIA;
            this.notification_string = "";
            line = -1;
        }
    }

    /**
     * AI session notification - see NOTIFICATION_AI
     */
    public static class AI extends SIPNotification
    {

        /**
         * AI session states 0..11. Parse stores the code without clamping it.
         */
        public static final int STATUS_NOTSET = 0;
        public static final int STATUS_INIT = 1;
        public static final int STATUS_CONNECTING = 2;
        public static final int STATUS_CONNECTED = 3;
        public static final int STATUS_SETUP = 4;
        public static final int STATUS_SENT = 5;
        public static final int STATUS_RECEIVED = 6;
        public static final int STATUS_SENDRECV = 7;
        public static final int STATUS_TRANSFER = 8;
        public static final int STATUS_DISCONNECTED = 9;
        public static final int STATUS_ERROR = 10;
        public static final int STATUS_UNKNOWN = 11;
        protected String callid = "";
        protected String peer = "";
        protected int status = STATUS_NOTSET;
        protected int stat_sent_audio_packets = 0;
        protected int stat_recv_audio_packets = 0;
        protected int stat_sent_txt_packets = 0;
        protected int stat_recv_txt_packets = 0;
        protected String stat_transfer = "";

        protected AI()
        {
            common = PhoneEngine.current();
        }

        protected AI(PhoneEngine engine)
        {
            common = engine;
        }

        public int getLine()
        {
            return line;
        }

        public String getCallID()
        {
            return callid;
        }

        public String getPeer()
        {
            return peer;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * The text comes from AiSession.stateName for the stored code.
         */
        public String getStatusText()
        {
            return AiSession.stateName(status);
        }

        public int getStatAudioSent()
        {
            return stat_sent_audio_packets;
        }

        public int getStatAudioRec()
        {
            return stat_recv_audio_packets;
        }

        public int getStatTxtSent()
        {
            return stat_sent_txt_packets;
        }

        public int getStatTxtRec()
        {
            return stat_recv_txt_packets;
        }

        public String isTransferred()
        {
            return stat_transfer;
        }

        /**
         * Needs ten fields: line, call id, peer, status, four packet counters and the transfer
         * text.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_AI;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            callid = values[2];
            peer = values[3];
            // Each numeric field uses the field's current value as its default, so on a fresh
            // object a non-numeric status stays STATUS_NOTSET and a non-numeric counter stays 0.
            status = PhoneEngine.toInt(values[4], status);
            stat_sent_audio_packets = PhoneEngine.toInt(values[5], stat_sent_audio_packets);
            stat_recv_audio_packets = PhoneEngine.toInt(values[6], stat_recv_audio_packets);
            stat_sent_txt_packets = PhoneEngine.toInt(values[7], stat_sent_txt_packets);
            stat_recv_txt_packets = PhoneEngine.toInt(values[8], stat_recv_txt_packets);
            // The transfer field is stored as a string and is returned by isTransferred unchanged.
            stat_transfer = values[9];
        }
    }

    /**
     * Package-private kind that reads a line and one string field and reports itself as
     * NOTIFICATION_INVALID.
     */
    static class Anotification extends SIPNotification
    {

        public static final int ENUM_VAL1 = 0;
        public static final int ENUM_VAL2 = 1;
        /**
         * internal value
         */
        protected int ifield = 0;
        protected String sfield = "";

        public int getLine()
        {
            return line;
        }

        public int getIField()
        {
            return ifield;
        }

        public String getSField()
        {
            return sfield;
        }

        protected Anotification()
        {
            common = PhoneEngine.current();
        }

        protected Anotification(PhoneEngine engine)
        {
            common = engine;
        }

        /**
         * Needs three fields. The type is set to NOTIFICATION_INVALID, and ifield is not read
         * here, so it stays 0.
         */
        protected void Parse(String notification_string, String[] values)
        {
            notification_type = NOTIFICATION_INVALID;
            this.notification_string = notification_string;
            line = PhoneEngine.toInt(values[1], -1);
            sfield = values[2];
        }
    }
}
