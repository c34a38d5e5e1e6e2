package quarivia;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

////////////////////////////////////////////////////////////////////////////////
// ApiListener: incoming API/WebSocket handling
////////////////////////////////////////////////////////////////////////////////
public final class ApiListener {

    private PhoneEngine      api                = null;
    private ServerSocket     serverSocket2      = null;
    private OutputStream     outputStream       = null;

    private WebSocketChannel connection         = null;
    private volatile boolean running            = false;
    int                      checkMode          = 0;

    private int              retryCount         = 0;
    private int              errorCount         = 0;
    private int              httpVersion        = -1;
    // -1=auto 0=raw 1=http 2=http1.0
    private int              connectionKind     = -1;
    private int              apiMode            = -1;
    private int              commandMode        = -1;
    private ConnectionInfo   currentRequest     = null;
    private ConcurrentHashMap<String, String> params             = null;
    private String           functionName       = "";
    private String           firstParam         = "";
    private String           authToken          = "";
    private int              bytesMark          = -1;
    private int              attempts           = 0;
    private int              headerSize         = 0;
    private int              nonTlsConnectMode  = 0;
    private int              bodyLength         = 0;
    private int              nonTlsConnected    = 0;

    private int              receivedCount      = 0;
    private boolean          errorFlag          = false;

    // Extern command processing over HTTP, SOAP, WebSocket or raw connections
    private boolean processCommandExtern(ConnectionInfo info, final int switchTo) {

        // Step marker reported on failure
        int dummy = 0;
        boolean continueOn = false;

        try {

            // First step
            dummy = 1;

            // Use the shared request buffer if none passed
            if (info == null) {
                if (this.currentRequest == null) {
                    this.currentRequest = new ConnectionInfo(-1, null, null, null, null);
                }
                info = this.currentRequest;
            }

            // Ensure processing is ready
            dummy = 101;
            if (info.label.length() < 10) {
                dummy = 102;
                if (this.api.logLevel >= 5) {
                    this.logWpapi(5, "EVENT,wpapi wait for moreb " + PhoneEngine.toStr(info.label.length()) + ": " + info.label);
                }
                return false;
            }

            int apiMode2 = this.connectionKind;
            int httpVersion2 = this.httpVersion;
            if (info != null) {
                dummy = 103;
                if (info.reader == null) {
                    apiMode2 = 0;
                } else {
                    apiMode2 = 2;
                }
                if (info.localPort >= 0) {
                    this.commandMode = info.localPort;
                }
                if (info.remotePort >= 0) {
                    httpVersion2 = info.remotePort;
                    this.httpVersion = info.remotePort;
                }
            }

            // Get command format; 1=command, 0=legacy
            if (this.apiMode < 0) {
                dummy = 2;
                if (info.label.indexOf("BOFCOMMAND") >= 0) {
                    this.apiMode = 1;
                    this.commandMode = this.apiMode;
                } else if (info.label.indexOf("API_") >= 0) {
                    // Command from legacy
                    if (info.label.indexOf("BOFLINE") >= 0) {
                        this.apiMode = 1;
                    } else {
                        this.apiMode = 0;
                    }
                    this.commandMode = this.apiMode;
                } else if (info.label.length() > 1250 || info.label.length() > 250 && !info.label.contains("API_SetParameters")) {
                    this.apiMode = 0;
                    this.commandMode = this.apiMode;
                }
            } else if (info.label.indexOf("BOFCOMMAND") >= 0) {
                this.apiMode = 1;
                this.commandMode = this.apiMode;
            } else if (info.label.indexOf("API_") >= 0) {
                // Command from legacy
                if (info.label.indexOf("BOFLINE") >= 0) {
                    this.apiMode = 1;
                } else {
                    this.apiMode = 0;
                }
                this.commandMode = this.apiMode;
            }

            // Get argument type
            if (this.bytesMark < 0) {
                dummy = 3;
                if (info.label.indexOf("function=") >= 0) {
                    this.bytesMark = 1;
                } else if (info.label.indexOf("API_") >= 0) {
                    if (info.label.indexOf("function=") >= 0) {
                        this.bytesMark = 1;
                    } else {
                        this.bytesMark = 0;
                    }
                } else if (info.label.length() > 250) {
                    this.bytesMark = 0;
                }
            }

            // Force raw mode upon internal commands
            dummy = 4;
            if (switchTo == 3) {
                httpVersion2 = 0;
            } else if (switchTo != 3) {
                // Get HTTP mode if undefined
                if (info.label.indexOf("GET ") == 0) {
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (info.label.indexOf("POST ") == 0) {
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (info.label.indexOf("PUT ") == 0) {
                    this.httpVersion = 1;
                    httpVersion2 = 1;
                } else if (this.httpVersion < 0) {
                    this.httpVersion = 0;
                }
                if (httpVersion2 < 0) {
                    httpVersion2 = 0;
                }
                // Indicate HTTP 1.0 down level
                if (this.httpVersion > 0 && info.label.indexOf("HTTP/1.0") >= 0 && info.label.indexOf("HTTP/1.1") < 0) {
                    this.httpVersion = 2;
                    httpVersion2 = 2;
                }
            }

            if (info != null) {
                if (switchTo == 3) {
                    info.localPort = 0;
                    info.remotePort = 0;
                    httpVersion2 = 0;
                } else {
                    if (this.commandMode >= 0) {
                        info.localPort = this.commandMode;
                    }
                    if (httpVersion2 >= 0) {
                        info.remotePort = httpVersion2;
                    }
                }
            }

            // Wait for more...
            dummy = 5;
            int eofsy;
            String eofsv;
            if ((eofsy = info.label.indexOf("EOFCOMMAND")) < 0) {

                dummy = 6;
                if (this.apiMode > 0) {
                    if (this.commandMode <= 0 && apiMode2 <= 0 && info.label.contains("extcmd_")) {
                        // Switch when polling
                        if (info.label.contains("extcmd_poll")) {
                            this.apiMode = -1;
                            this.commandMode = 0;
                            if (info != null) {
                                info.localPort = 0;
                            }
                            if (this.api.logLevel >= 5) {
                                this.logWpapi(5, "EVENT,wpapi switch to clear on poll");
                            }
                        } else if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
                        }
                    } else if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for EOFCOMMAND " + info.label);
                    }
                    if (!info.label.contains("extcmd_")) {
                        return false;
                    }
                }

                // Wait for end of line
                if (info.label.indexOf("\r\n") < 0 && switchTo != 3 && apiMode2 <= 0) {
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for eol " + info.label);
                    }
                    return false;
                }

                // Require full HTTP request
                if (httpVersion2 > 0 && info.label.indexOf("\r\n\r\n") < 0 && apiMode2 <= 0) {
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi wait for http eol " + info.label);
                    }
                    return false;
                }

                eofsv = info.label + "\r\n";
                info.label = "";

            } else {
                // Process BOFCOMMAND...EOFCOMMAND type stream
                dummy = 7;
                this.apiMode = 1;
                if (eofsy < info.label.length() - 11) {
                    // Keep the rest for the next round
                    eofsv = info.label.substring(0, eofsy + 10);
                    info.label = info.label.substring(eofsy + 10);
                    continueOn = true;
                } else {
                    eofsv = info.label + "\r\n";
                    info.label = "";
                }
            }

            dummy = 8;
            this.functionName = "";
            if (this.api.logLevel >= 5 && (this.api.logLevel >= 6 || !eofsv.contains("API_Poll") && !eofsv.contains("API_GetNotifications") && !eofsv.contains("extcmd_poll"))) {
                this.logWpapi(6, "EVENT,wpapi process ext (" + PhoneEngine.toStr(eofsv.length()) + ") " + eofsv);
            }

            // Initialize
            String htxt = "";
            int rcode = 0;
            int hcode = 0;
            String otxt = "";
            int rawOut = 0;

            // Process extras
            dummy = 9;
            if (eofsv.indexOf("/favicon.ico") > 0 && eofsv.indexOf("BOFCOMMAND") < 0) {
                rcode = 404;
                hcode = 404;
                htxt = "No favicon here";
                otxt += "No favicon here\r\n";
            } else if (eofsv.contains("extcmd_test") && !eofsv.contains("BOFCOMMAND")) {
                otxt += "OK: extcmd_test version: " + PhoneEngine.toStr(PhoneEngine.version) + " eov from jv\r\n";
            } else if (eofsv.contains("extcmd_version") && !eofsv.contains("BOFCOMMAND")) {
                otxt += "OK: version: " + PhoneEngine.toStr(PhoneEngine.version) + " eov fron jv\r\n";
            } else if (eofsv.contains("extcmd_poll") && !eofsv.contains("BOFCOMMAND") && this.api.engineApi != null) {
                otxt += this.api.engineApi.API_Poll();
            } else if (eofsv.contains("extcmd_reset") && !eofsv.contains("BOFCOMMAND") && this.api.engineApi != null) {
                if (this.api.engineApi.API_ReStart()) {
                    otxt += "OK: extcmd_reset initiated from jv\r\n";
                } else {
                    otxt += "ERROR: extcmd_reset failed from jv\r\n";
                }
            } else if (eofsv.indexOf("crossdomain.xml") > 0 && !eofsv.contains("BOFCOMMAND")) {
                dummy = 10;
                rawOut = 1;
                otxt += "<?xml version=\"1.0\"?>\r\n";
                otxt += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                otxt += "<cross-domain-policy>\r\n";
                otxt += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                otxt += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                otxt += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                otxt += "</cross-domain-policy>\r\n";
                otxt += "\r\n";
            }

            // Process if nothing above
            if (otxt.length() <= 0) {

                // Decrypt; no padding
                dummy = 11;
                if (eofsv.indexOf("encrypted__") == 0) {
                    eofsv = this.api.decrypt(eofsv, eofsv) + "\r\n";
                }

                // Process command
                if (eofsv.contains("BOFCOMMAND") && eofsv.indexOf("EOFCOMMAND") > 0) {

                    // Extract command content; exit here if failed
                    dummy = 12;
                    if ((eofsv = this.api.cutBetween(eofsv, "BOFCOMMAND", "EOFCOMMAND", false)).length() <= 0) {
                        if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT,wpapi no command content " + eofsv);
                        }
                        return false;
                    }

                    // Decrypt; no padding
                    if (eofsv.indexOf("encrypted__") == 0) {
                        eofsv = this.api.decrypt(eofsv, eofsv);
                    }

                    // Process merge
                    if (this.params == null) {
                        this.params = new ConcurrentHashMap<>();
                    }
                    this.params.clear();

                    int eofsi = 0;
                    this.firstParam = "";
                    this.authToken = "";
                    dummy = 13;

                    // Add sentinel
                    String eofData = eofsv + "EOFLINE";
                    for (int eofs = 0; eofs < 100; eofs++) {

                        // Skip past found argument
                        int eofx = eofData.indexOf("BOFLINE");
                        int eofy;
                        if ((eofy = eofData.indexOf("EOFLINE")) >= 0 && eofy < eofx) {
                            eofData = this.api.textAfter(eofData, "EOFLINE", false);
                        } else {
                            eofData = this.api.textAfter(eofData, "BOFLINE", false);
                        }
                        if (eofData.length() <= 0) {
                            break;
                        }

                        // Take the next line
                        eofx = eofData.indexOf("EOFLINE");
                        String eofx2;
                        if ((eofy = eofData.indexOf("BOFLINE")) >= 0 && eofy < eofx) {
                            eofx2 = this.api.extractUntil(eofData, "BOFLINE", false, -1);
                        } else {
                            eofx2 = this.api.extractUntil(eofData, "EOFLINE", false, -1);
                        }
                        if (eofx2.length() > 0) {

                            // Parse function
                            String eofx3;
                            String eofx4;
                            if (eofx2.indexOf('=') < 0) {
                                // Intentionally generate function if empty
                                if (eofsi == 0 && this.functionName.length() <= 0) {
                                    eofx3 = "function";
                                } else {
                                    eofx3 = "param" + PhoneEngine.toStr(eofsi);
                                }
                                eofx4 = eofx2.trim();
                            } else {
                                eofx3 = this.api.textBefore(eofx2, "=", false).trim();
                                eofx4 = this.api.textAfter(eofx2, "=", false).trim();
                            }
                            if (eofx3.length() > 0 && !eofx3.equalsIgnoreCase("requestid")) {
                                this.params.put(eofx3.trim().toLowerCase(PhoneEngine.locale), eofx4);
                                if (eofx3.indexOf("param") != 0 && eofx3.indexOf("function") != 0) {
                                    if (eofsi == 0 && this.functionName.length() <= 0) {
                                        eofx3 = "function";
                                    } else {
                                        eofx3 = "param" + PhoneEngine.toStr(eofsi);
                                    }
                                    this.params.put(eofx3.trim().toLowerCase(PhoneEngine.locale), eofx4);
                                }
                                if (eofsi == 0) {
                                    this.functionName = eofx4;
                                }
                                if (eofsi == 1) {
                                    this.firstParam = eofx4;
                                } else if (eofsi == 2) {
                                    this.authToken = eofx4;
                                }
                            }
                            eofsi++;
                        }
                    }

                    if (this.params.isEmpty() && this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi no command content b " + eofsv);
                    }

                } else if (this.apiMode == 0) {

                    // Skip html command encapsulation
                    dummy = 14;
                    if (eofsv.indexOf("GET ") == 0) {
                        eofsv = this.api.cutBetween(eofsv, "GET ", " HTTP/", true) + "\r\n";
                    }
                    if (eofsv.indexOf("encrypted__") == 0) {
                        eofsv = this.api.decrypt(eofsv, eofsv) + "\r\n";
                    }
                    if (eofsv.indexOf("/?&") == 0) {
                        eofsv = eofsv.substring(3);
                    } else if (eofsv.indexOf("/&") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("?&") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("/?") == 0) {
                        eofsv = eofsv.substring(2);
                    } else if (eofsv.indexOf("/") == 0) {
                        eofsv = eofsv.substring(1);
                    } else if (eofsv.indexOf("?") == 0) {
                        eofsv = eofsv.substring(1);
                    } else if (eofsv.indexOf("&") == 0) {
                        eofsv = eofsv.substring(1);
                    }

                    // Process merge
                    if (this.params == null) {
                        this.params = new ConcurrentHashMap<>();
                    }
                    this.params.clear();

                    int eofsi2 = 0;
                    this.firstParam = "";
                    this.authToken = "";

                    // Pick the argument separator
                    String eofx5 = ",";
                    if (httpVersion2 > 0 && (eofsv.contains("&") || !eofsv.contains(",")) || httpVersion2 <= 0 && eofsv.contains("&") && !eofsv.contains(",")) {
                        eofx5 = "&";
                    }
                    String eofRest = eofsv + eofx5;
                    for (int eofs2 = 0; eofs2 < 100 && eofRest.length() > 0; eofs2++) {

                        // Find arg end
                        String eofx6 = this.api.textBefore(eofRest, eofx5, false);
                        eofRest = this.api.textAfter(eofRest, eofx5, false);
                        if (eofx6.length() > 0) {

                            // Parse variables
                            String eofx7;
                            String eofx8;
                            if (eofx6.indexOf('=') >= 0 && (!this.functionName.equalsIgnoreCase("API_SetParameters")
                                    && !this.functionName.equalsIgnoreCase("API_SetParameter") || eofx6.contains("parameters=")
                                    || eofx6.contains("param=") || eofx6.contains("value="))) {
                                eofx7 = this.api.textBefore(eofx6, "=", false).trim();
                                eofx8 = this.api.textAfter(eofx6, "=", false).trim();
                            } else {
                                // Intentionally generate function if empty
                                if (eofsi2 == 0 && this.functionName.length() <= 0) {
                                    eofx7 = "function";
                                } else {
                                    eofx7 = "param" + PhoneEngine.toStr(eofsi2);
                                }
                                eofx8 = eofx6.trim();
                            }
                            if (eofx7.length() > 0 && !eofx7.equalsIgnoreCase("requestid")) {
                                // String filtering/mapping
                                if (eofx8.indexOf("CRLF") >= 0) {
                                    eofx8 = this.api.replaceToken(eofx8, "CRLF", "\r\n", true);
                                }

                                this.params.put(eofx7.trim().toLowerCase(PhoneEngine.locale), eofx8);
                                if (eofx7.indexOf("param") != 0 && eofx7.indexOf("function") != 0) {
                                    if (eofsi2 == 0 && this.functionName.length() <= 0) {
                                        eofx7 = "function";
                                    } else {
                                        eofx7 = "param" + PhoneEngine.toStr(eofsi2);
                                    }
                                    this.params.put(eofx7.trim().toLowerCase(PhoneEngine.locale), eofx8);
                                }
                                if (eofsi2 == 0) {
                                    this.functionName = eofx8;
                                } else if (eofsi2 == 1) {
                                    this.firstParam = eofx8;
                                } else if (eofsi2 == 2) {
                                    this.authToken = eofx8;
                                }
                            }
                            eofsi2++;
                        }
                    }

                    if (this.params.isEmpty() && this.api.logLevel >= 5) {
                        this.logWpapi(5, "EVENT,wpapi no command content b " + eofsv);
                    }
                }

                // Respond with test api or info
                otxt = this.processCommand(eofsv, info);
            }

            // Remember successful TLS / non-TLS connections
            dummy = 15;
            if (otxt == null) {
                otxt = "";
            }
            if (switchTo == 4 && this.bodyLength < 2 && otxt.length() > 0 && otxt.indexOf("ERROR") != 0) {
                this.bodyLength = 2;
                if (this.headerSize < 2) {
                    this.headerSize = 2;
                    this.api.setIntSetting("tlscert_wsapitlsconnect", this.headerSize);
                }
            } else if (switchTo != 4 && this.nonTlsConnected < 2 && otxt.length() > 0 && otxt.indexOf("ERROR") != 0) {
                this.nonTlsConnected = 2;
                if (this.nonTlsConnectMode < 2) {
                    this.nonTlsConnectMode = 2;
                    this.api.setIntSetting("tlscert_wsapinontlsconnect", this.nonTlsConnectMode);
                }
            }

            // Set defaults
            final String ev = eofsv.toLowerCase(PhoneEngine.locale);
            String answer = otxt;
            if (rcode <= 0) {
                if (answer.length() > 0 && answer.indexOf("ERROR") != 0) {
                    rcode = 200;
                } else {
                    rcode = 499;
                }
            }
            String mime = "text/plain";
            if (rcode != 200 && this.errorFlag) {
                if (hcode <= 0) {
                    hcode = 404;
                }
                if (htxt.length() <= 0) {
                    htxt = "Not found";
                }
            }
            if (htxt.length() <= 0) {
                htxt = "OK";
            }
            if (hcode <= 0) {
                hcode = 200;
            }

            // Wrap the answer depending on the request type
            dummy = 16;
            if (rawOut != 0) {
                // Crossdomain policy is sent as is
                mime = "text/xml";
            } else if (ev.indexOf("/soap+xml") < 0 && ev.indexOf("soapaction") < 0 || ev.indexOf("</") < 0
                    || ev.indexOf('>') < 0) {
                if (ev.indexOf("/xml") >= 0 && ev.indexOf("</") >= 0 && ev.indexOf('>') >= 0
                        || ev.indexOf("</rdf:") >= 0 && ev.indexOf('>') >= 0) {
                    // Template for xml
                    answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<mvapianswer>\r\n" + "  <code>"
                            + PhoneEngine.toStr(rcode) + "</code>\r\n" + "  <text>" + otxt + "</text>\r\n" + "  <frequest>"
                            + this.functionName + "</frequest>\r\n" + "</mvapianswer>\r\n";
                    mime = "text/xml";
                } else if (ev.indexOf("/json") >= 0 && ev.indexOf("{") >= 0 && ev.indexOf(':') >= 0
                        && ev.indexOf("\"") >= 0) {
                    // Template for json
                    answer = "{\r\n" + "  \"code\": " + PhoneEngine.toStr(rcode) + ",\r\n" + "  \"text\": \"" + otxt + "\"\r\n"
                            + "  \"frequest\": \"" + this.functionName + "\"\r\n" + "}\r\n";
                    mime = "application/json";
                }
            } else {
                // Template for soap
                answer = "<?xml version=\"1.0\"?>\r\n" + "<soap:Envelope\r\n" + "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n"
                        + "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n"
                        + "<soap:Body xmlns:m=\"http://www." + this.api.domain + "/mvapi\">\r\n" + "  <m:mvapianswer>\r\n" + "\t<m:code>"
                        + PhoneEngine.toStr(rcode) + "</m:code>\r\n" + "\t<m:text>" + otxt + "</m:text>\r\n" + "\t<m:frequest>" + this.functionName
                        + "</m:frequest>\r\n" + "  </m:mvapianswer>\r\n" + "</soap:Body>\r\n" + "</soap:Envelope>\r\n";
                mime = "application/soap+xml";
            }

            // Process websocket
            dummy = 17;
            if (apiMode2 > 0) {

                byte[] buffer;
                if ((buffer = PhoneEngine.toBytes(answer, "UTF-8")) != null && buffer.length > 0) {
                    this.sendToClients(info, switchTo, buffer, buffer.length);
                } else {
                    // Log warning only
                    if (this.api.logLevel >= 5) {
                        this.logWpapi(5, "WARNING, (websocket) cannot convert send buff");
                    }
                    this.send(info, switchTo, answer + "\r\n", false);
                }

            } else if (httpVersion2 > 0) {

                // Build the HTTP answer
                dummy = 18;
                String answr;
                if (httpVersion2 == 2) {
                    answr = "HTTP/1.0 " + PhoneEngine.toStr(hcode) + " " + htxt + "\r\n";
                } else {
                    answr = "HTTP/1.1 " + PhoneEngine.toStr(hcode) + " " + htxt + "\r\n";
                }
                answr += "Server: ExampleVoice\r\n";

                // Add date header
                try {
                    final Calendar dar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    final String dateText = gmtDateFormat.format(dar.getTime());
                    answr += "Date: " + dateText + " GMT\r\n";
                } catch (final Throwable tb) {
                }

                answr += "Access-Control-Allow-Origin: *\r\n";
                String mux;
                if (hcode == 404) {
                    answr += "Content-Length: 0\r\n";
                    mux = answr + "\r\n";

                    // Log result
                    if (this.api.logLevel >= 6) {
                        this.logWpapi(5, "EVENT,wpapi answer http: \r\n" + mux);
                    }
                } else {
                    answr += "Content-Type: " + mime + "\r\n";
                    answr += "Content-Length: " + PhoneEngine.toStr(answer.length()) + "\r\n";
                    answr += "\r\n";
                    mux = answr + answer;

                    // Log result
                    if (this.api.logLevel >= 6) {
                        this.logWpapi(5, "EVENT,wpapi answer http: \r\n" + mux);
                    }
                }

                dummy = 19;
                this.send(info, switchTo, mux, false);

            } else {

                // Raw command
                dummy = 20;
                if (this.api.logLevel >= 6) {
                    this.logWpapi(5, "EVENT,wpapi answer raw: " + otxt);
                }
                this.send(info, switchTo, answer + "\r\n", false);
            }

            if (this.attempts == 10) {
                this.attempts = 20;
                try {

                    if (this.api != null && (this.api.lastSessionMillis == 0L || PhoneEngine.nowMillis() - this.api.lastSessionMillis >= 7000L)) {

                        if (this.api.logLevel >= 5) {
                            this.logWpapi(5, "EVENT, new browser session detectedX");
                        }

                        // If last connection was much before then assume new session
                        this.api.sessionStartMillis = PhoneEngine.nowMillis();
                        this.api.lastSessionMillis = PhoneEngine.nowMillis();
                        this.api.sessionActive = false;
                        this.api.sessionCounter = 0;

                        if (this.api.sessionState == 2) {
                            this.api.sessionState = 1;
                        }

                        // Reset last message
                        if (this.api.engineApi != null) {
                            this.api.engineApi.lastResult = "";
                            this.api.engineApi.pollPending = true;
                        }

                        if (PhoneEngine.nowMillis() - this.api.lastActivityMillis < 11000L || this.api.isBrowserBusy() || this.api.hasPendingWork()) {
                            this.resendCached(null, 0, 4);
                        }

                        if (this.api.logLevel >= 5 && this.api.engineApi != null) {
                            this.api.engineApi.flush();
                        }
                    }
                } catch (final Throwable tb) {
                    this.api.logError(4, "wpapi OnNewBrowserSession", tb);
                }
            } else if (this.attempts == 11) {
                this.attempts = 20;
                this.resendCached(null, 0, 3);
            }

            return continueOn;

        } catch (final Throwable tb) {

            // Drop the unprocessed data
            if (info != null) {
                try {
                    info.label = "";
                } catch (final Throwable tb2) {
                }
            }

            this.api.logError(4, "(wpapi) ProcessCommandExtern (" + PhoneEngine.toStr(dummy) + ")", tb);
            return false;
        }
    }
}
