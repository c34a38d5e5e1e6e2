package quarivia;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiListener 
{
    private ServerSocket serverSocket = null;
    private ServerSocket secondaryServerSocket = null;
    private Socket clientSocket = null;
    DatagramSocket udpSocket = null;
    private java.io.OutputStream outputStream = null;
    private WebSocketChannel webSocketChannel = null;
    private volatile boolean bBuildConnection = false;
    int connectionState = 0;
    private int recvCounter = 0;
    private int sendCounter = 0;
    private int retryCounter = 0;
    int activeConnections = 0;
    private int listenPort = -1;
    private int wsPort = -1;
    private int udpPort = -1;
    private int remotePort = -1;
    private ConnectionInfo currentConnection = null;
   
    public boolean connected = false;
    
    

    private byte[] recvData = new byte[21024];
    
    
    private java.util.concurrent.ConcurrentHashMap<String, String> httpHeaderData = null;
    private String functionName = "";
    private String functionParam = "";
    private String authToken = "";
    private int requestCount = 0;
    private int lastRequestId = -1;
    long startTime = 0L;
    boolean initialized = false;
    String peerAddress = "";
    // default port, replaced by the engine's port in the constructor
    int connectPort = 19421;
    private int retryCount = 0;
    private String pendingCommand = "";
    private String pendingResponse = "";
    private int rxPackets = 0;
    private int txPackets = 0;
    private int rxBytes = 0;
    private int txBytes = 0;
    private int heartbeatCount = 0;
    private int timeoutCount = 0;
    private int reconnectCount = 0;
   
    private boolean running = true;
    private boolean acceptConnections = true;
    private List clients = null;
    private boolean firstRun = true;
    private List pendingMessages = null;
    private static boolean staticInitDone = false;



    
    
    
    private PhoneEngine phoneEngine = null;
    
    /**
     * Drops the message unless an engine is set and logLevel is within the engine's logLevel, so a
     * null engine never throws here.
     */
    private void logWpapi(int logLevel, String logText)
    {
        if (phoneEngine != null && logLevel<=phoneEngine.logLevel)
        {
            // Levels 0 and 1 are logged plain while the engine's logLevel is 5 or lower; otherwise
            // " [wpapi]" is appended. For example, level 1 at engine level 3 is plain, and level 3
            // or engine level 6 adds the tag.
            if (logLevel<2 && phoneEngine.logLevel<=5)
                phoneEngine.logMessage(logLevel, logText, true);
            else
                phoneEngine.logMessage(logLevel, logText+" [wpapi]", true);           
        }
    }
    
    /**
     * phoneEngine must not be null, since its port and apiOwner are read directly.
     */
    public ApiListener(PhoneEngine phoneEngine) 
    {
        this.phoneEngine = phoneEngine;
       
        
        startTime = PhoneEngine.clockMillis();

        connectPort = this.phoneEngine.port; 
        // Registers this listener on the engine's apiOwner, so a second instance replaces the
        // first there.
        this.phoneEngine.apiOwner.apiListener = this;
        // Runs after phoneEngine is assigned; earlier, logWpapi would drop the message.
        logWpapi(5,"EVENT, wpapiconnectport set to g0 "+PhoneEngine.portToString(this.phoneEngine.port)+" "+PhoneEngine.portToString(connectPort));
    }
        
    
    
    
    
    
    
    private MAsyncTask asyncUDP = null;
    private MAsyncTask asyncSend = null;
    private MAsyncTask asyncRecv = null;
    private MAsyncTask asyncHB = null;
    private MAsyncTask asyncAccept = null;

    private boolean mFatalError = false;   
}
