package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file from ftp server.<br><br>
 */
public class FTPDownload extends Thread 
{

	public static final int FTP_ANY = 0;
	public static final int FTP_CONTACTS = 1;
	
	private PhoneEngine app = null;
	private String url = "";
	private String fileName = "";
	private String localPath = "";
	private int openAfter = 0;
	
	
	/**
	 * General constructor.
	 */
	public FTPDownload(PhoneEngine app, String url, String fileName, String localPath, int openAfter)
	{
		this.app = app;
		this.url = url;
		this.fileName = fileName;
		this.localPath = localPath;
		this.openAfter = openAfter;
	}
	
	
	/**
	 * Constructor for legacy interface.
	 */
	public FTPDownload(String fileName, String localPath)
	{
		app = PhoneEngine.getInstance();
		this.fileName = fileName;
		this.localPath = localPath;
	}
	
	
	/**
	 * Hides the user info part of an url for logging.
	 */
	private static String maskCredentials(final String address)
	{
		final int start = address.indexOf("://");
		if (start < 0) return address;
		int end = address.indexOf('/', start + 3);
		if (end < 0) end = address.length();
		final int at = address.lastIndexOf('@', end - 1);
		if (at <= start + 3) return address;
		return address.substring(0, start + 3) + "***" + address.substring(at);
	}
	
	
	@Override
	public void run()
	{
		// Records the last stage reached, and every error log includes it.
		int step = 0;
		
		try
		{
			int size = 0;
			
			try
			{			
				step = 1;
				app.enterThread("FTPDownload");
				app.registerThread("ftp8");
				step = 2;
				
				// make missing parameters ready
				
				if (fileName.length() <= 0) 
				{
					if (url.length() > 0 && url.lastIndexOf(app.fileSeparator) >= 0) 
					{
						fileName = url.substring(url.lastIndexOf(app.fileSeparator) + 1);
					}
					else
					{
						fileName = url;	
					}
				}
				
				// The local path is the part of the file name after the last separator, so the
				// file is saved under that relative name.
				if (localPath.length() <= 0) 
				{
					if (fileName.length() > 0 && fileName.lastIndexOf(app.fileSeparator) >= 0) 
					{
						localPath = fileName.substring(fileName.lastIndexOf(app.fileSeparator) + 1);
					}
					else
					{ 
						localPath = fileName;
					}
				}

				// The default url is applied only after both names are derived, so neither comes
				// from it.
				if (url.length() <= 0) url = app.ftpAddr;
				
				// generate default url
				
				if (url.length() <= 0 && app.ftpMode >= 2)
				{
					final String password = app.readString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
					url = app.readString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + password + "@" + app.encodeHost(app.hostName, 27) + "/FILENAME";
				}
				
				// replace filename macro in the url
				
				int i1;

				if ((i1 = url.indexOf("FILENAME")) > 0) 
				{
					step = 5;
					url = url.substring(0, i1) + fileName + url.substring(i1 + 8);
				} 
				else if (url.length() > 0) 
				{ 
					url += "/" + fileName; 
				} 
				else
				{ 
					url = fileName; 
				}

				// ';type=i' requests a binary transfer. It is not added when the url already names
				// a type.
				if (url.indexOf("type=") <= 0) 
				{
					url += ";type=i"; // binary transfer
				}

				app.log(app.infoLevel, "EVENT, ftp download from: " + maskCredentials(url) + " to file: " + localPath);
				
				// download the file
				
				step = 6;
				InputStream in = null;
				OutputStream out = null;

				try
				{
					step = 7;
					final URL myUrl = new URL(url);
					
					step = 8;
					final URLConnection conn = myUrl.openConnection();
					
					step = 9;
					// Ten-second timeouts keep a stalled server from blocking this thread
					// indefinitely.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setAllowUserInteraction(false);
					
					step = 10;
					in = new BufferedInputStream(conn.getInputStream());
					
					step = 11;
					
					// When memoryMode is set, no file is opened. The bytes are appended to
					// memoryBuffer as text instead.
					if (app.memoryMode == 0L)
					{
						out = new FileOutputStream(localPath);
					}
					
					step = 12;
					final byte[] buf = new byte[1024]; // kb
					int n;
					
					while ((n = in.read(buf)) >= 0)
					{
						if (app.memoryMode != 0L)
						{
							app.memoryBuffer += PhoneEngine.bytesToText(buf, n);
						}
						else
						{
							if (out != null) out.write(buf, 0, n);
						}
						
						// Counts the bytes received in either mode. Only this count decides
						// success below, so an empty download counts as a failure.
						size += n;
					}

					step = 13;
				}
				catch (final Throwable t1) 
				{ 
					app.log(2, "ftp dowload error A (" + PhoneEngine.formatInt(step) + ")", t1); 
				}

				// Streams are closed even after a failed transfer, because the inner catch
				// swallows the error.
				try
				{
					if (out != null) out.close();
					if (in != null) in.close();
				}
				catch (final Throwable t) {}
	
				// Cleared after every attempt, both here and below, so the next download writes to
				// a file unless memoryMode is set again.
				app.memoryMode = 0L;
				
				if (size > 0) 
				{
					app.log(app.infoLevel, "EVENT, ftp download finished successfully " + PhoneEngine.formatInt(size) + " bytes from " + maskCredentials(url) + " to file: " + localPath);
				}
				else
				{
					app.log(2, "WARNING, ftp download failed from " + maskCredentials(url) + " to file: " + localPath);
				}
				
				if (size > 0 && openAfter == 1) app.registerDownload(localPath);
			}
			catch (final Throwable t1) 
			{ 
				app.log(2, "ftp dowload error B (" + PhoneEngine.formatInt(step) + ")", t1); 
			}
	
			try
			{
				app.memoryMode = 0L;
	
				// This runs even after error B, so every failed download is reported with its
				// local path.
				if (size <= 0) app.reportError("ERROR: download failed", localPath, false);
			}
			catch (final Throwable t1) 
			{ 
				app.log(2, "ftp dowload error BB (" + PhoneEngine.formatInt(step) + ")", t1); 
			}
		}
		catch (final Throwable t) { PhoneEngine.fatalLog("FATALCATCH: hv99955aadsd"); }
	}

  
}
