/*
 * Sends one plain-text email over a raw SMTP socket, and is meant to run on its own thread. Send
 * only stores the message and connection settings in fields and returns true; start then makes run
 * pass them to SendInner. SendInner fills empty settings with defaults built from the engine's
 * server domain, connects, and walks the SMTP dialogue through sendCommand. Each sendCommand
 * writes one line and reads one reply, which is only logged, so a failure shows only as an
 * exception, logged with the step number reached.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SMTPClient
        extends Thread
{

  /**
   * Socket writer created in SendInner; stays null until then, so sendCommand must not run before
   * a connection exists.
   */
  private PrintWriter oos = null;
  /**
   * Taken from PhoneEngine.getInstance() on the first SendInner if not set; sendCommand logs only
   * while it is non-null.
   */
  private PhoneEngine engine = null;
  private BufferedReader br = null;
  private String subject = "";
  private String body = "";
  private String to = "";
  private String from = "";
  private String u = "";
  private String p = "";
  private String smtphost = "";
  /**
   * -1 means unset; SendInner replaces any value of zero or below.
   */
  private int smtpport = -1;

  public SMTPClient()
  {
    this.setName("SMTPClient");
  }

  private void sendCommand(String command)
          throws IOException
  {
    sendCommand(command, false);
  }

  // a secret command is masked in the log
  private void sendCommand(String command, boolean secret)
          throws IOException
  {
    if (engine != null)
    {
      engine.log(5, "EVENT, SMTP send: " + (secret ? "***" : command), false);
    }
    // A null command sends nothing and only reads, which takes in the server's greeting line.
    // One reply is read per call, and it is only logged.
    if (command != null)
    {
      oos.println(command);
      oos.flush();
    }
    String response = br.readLine();
    // a reply of several lines (EHLO) goes on while its code is followed by '-'
    while (response != null && response.length() > 3 && response.charAt(3) == '-')
    {
      response = br.readLine();
    }
    if (engine != null)
    {
      engine.log(5, "EVENT, SMTP rec: " + response, false);
    }
  }

  /**
   * Leaves sender, login, password and host empty and the port at -1, so SendInner later picks
   * every default from the engine's server domain.
   */
  public boolean Send(String subject, String body, String to)
  {
    return Send(subject, body, to, "", "", "", "", -1);
  }

  /**
   * Nothing is sent here and the result is always true; the real outcome comes from SendInner,
   * whose result run drops.
   */
  public boolean Send(String subject, String body, String to, String from,
                      String u, String p, String smtphost, int smtpport)
  {
    this.subject = subject;
    this.body = body;
    this.to = to;
    this.from = from;
    this.u = u;
    this.p = p;
    this.smtphost = smtphost;
    this.smtpport = smtpport;

    return true;
  }

  public void run()
  {
    SendInner(subject, body, to, from, u, p, smtphost, smtpport);
  }

  public boolean SendInner(String subject, String body, String to,
                           String from, String u, String p, String smtphost, int smtpport)
  {

    // Records how far the send got, so the catch block can log the failing stage.
    int step = 0;
    Socket socket = null;
    try
    {
      final int securityMessageId = 1;

      step = 2;
      if (engine == null)
      {
        engine = PhoneEngine.getInstance();
      }

      engine.traceModule("SMTPClient");
      engine.traceStep("ftp9");

      if (engine == null)
      {
        return false;
      }
      // Gives up only when both subject and body are empty; either one alone is enough.
      if ( (subject.length() <= 0) && (body.length() <= 0))
      {
        engine.log(5, "WARNING, SMTP no subjecjt ");
        return false;
      }

      step = 3;
      engine.log(5, "EVENT, SMTP begin");

      // With neither a login nor a sender, both become the autosender address of the server
      // domain, with its preset password.
      if ( (u.length() <= 0) && (from.length() <= 0))
      {
        step = 4;
        u = "autosender@" + engine.serverDomain;
        from = "autosender@" + engine.serverDomain;
        p = "SMTP_PASSWORD_PLACEHOLDER";
      }

      step = 5;
      // Sender and login each fill in from the other, so one of them is enough: from "a@x" and an
      // empty login gives login "a@x".
      if (from.length() <= 0)
      {
        from = u;
      }
      if (u.length() <= 0)
      {
        u = from;
      }
      // Only the autosender login gets a default password; any other login with an empty password
      // skips AUTH below.
      if ( (p.length() <= 0) &&
           u.equals("autosender@" + engine.serverDomain))
      {
        p = "SMTP_PASSWORD_PLACEHOLDER";
      }

      if (to.length() <= 0)
      {
        to = "support@" + engine.serverDomain;
      }

      // An empty host means the server domain on port 2025, replacing any port passed in; a host
      // given with port -1 gets port 25 instead.
      if (smtphost.length() <= 0)
      {
        smtphost = engine.serverDomain;
        smtpport = 2025;
      }
      if (smtpport <= 0)
      {
        smtpport = 25;
      }

      step = 6;
      socket = new Socket(smtphost, smtpport);

      step = 7;
      // A server silent for 5000 ms makes readLine throw, which ends the send as a failure.
      socket.setSoTimeout(5000);
      step = 71;

      // SMTP ends every line with CRLF, whatever the platform's line separator is
      oos = new PrintWriter(socket.getOutputStream())
      {
        public void println()
        {
          write("\r\n");
        }
      };
      step = 8;
      br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      step = 9;
      if ( (oos == null) || (br == null))
      {
        engine.log(5, "WARNING, SMTP cannot get connection");
        return false;
      }

      step = 10;

      engine.log(5, "EVENT, SMTP start to sent");

      step = 11;
      sendCommand(null);

      step = 12;
      engine.updateActivity();

      try
      {
        InetAddress.getLocalHost().getHostName();
      }
      catch (Throwable t)
      {
      }

      step = 13;
      sendCommand("EHLO " + "mail." + engine.serverDomain);

      // Login name and password go base64 encoded, one reply read after each.
      if (p.length() > 0)
      {
        step = 14;
        sendCommand("AUTH LOGIN");
        sendCommand(Base64.encode(u));
        sendCommand(Base64.encode(p), true);
      }

      step = 15;
      sendCommand("MAIL FROM: " + from);

      sendCommand("RCPT TO: " + to);
      // After DATA the headers and body are written without reading any reply; the reply to the
      // final "." answers for the whole message.
      sendCommand("DATA");

      step = 16;
      engine.log(6, "EVENT, SMTP send: Subject: " + subject);
      oos.println("Subject:" + subject);
      oos.println("From:" + from);
      oos.println("To:" + to);
      oos.println("Content-Type: text/plain");

      // The empty line separates the headers from the body.
      oos.println("");

      step = 17;

      // Bodies over 15 characters are logged by their first 10 only.
      if (body.length() > 15)
      {
        engine.log(6, "EVENT, SMTP send body: " + body.substring(0, 10) + "...");
      }
      else
      {
        engine.log(6, "EVENT, SMTP send body: " + body);
      }

      // A line of the body that starts with "." gets a second "." so it cannot end the DATA section.
      oos.println(body.replaceAll("(?m)^\\.", ".."));

      // println has already ended the body with CRLF, so the lone "." forms its own line and
      // closes the message.
      sendCommand(".");

      step = 18;
      socket.close();
      step = 19;
      engine.log(5, "EVENT, SMTP finished");

    }

    catch (Throwable t)
    {
      // Uses getInstance because engine may still be null if the failure came before it was set.
      PhoneEngine.getInstance()
              .log
              (5, "EVENT, SMTP send (" + PhoneEngine.intToStr( (step)) + ") ", t);
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException e)
        {
        }
      }
      return false;
    }
    return true;

  }

}
