/*
 * Bundles one socket connection with its streams, owning task, WebSocket reader, ports and
 * counters; the constructor fills only id, task, socket and streams, and the remaining fields keep
 * their defaults until set.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class ConnectionInfo
{
	public int id = 0;
	public MAsyncTask task = null;
	public Socket socket = null;
	public InputStream input = null;
	public OutputStream output = null;
	public WebSocketChannel reader = null;
	public int localPort = -1;
	public int remotePort = -1;
	public String label = "";
	int bytesIn = 0;
	int bytesOut = 0;
	int errorCount = 0;
	int readyState = 0;
	int wsExpected = 0;

	public ConnectionInfo(int id, MAsyncTask task, Socket sock, InputStream inp, OutputStream outp)
	{
		this.id = id;
		this.task = task;
		this.socket = sock;
		this.input = inp;
		this.output = outp;
	}
}
