/*
 * Sends one plain-text mail per call by speaking SMTP directly over a socket. It reads the server
 * greeting, then sends HELO, MAIL FROM, one RCPT TO per comma-separated recipient, DATA with
 * headers and body, and QUIT. reply checks the code of each answer, and any failure is logged, so
 * the message is dropped.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import oracle.spatial.util.Logger;

//
// Mails the dispatcher's alerts to the administrators through an SMTP server.
//
public class Mailer {
  private static Logger log = Logger.getLogger("oracle.spatial.elocation.dispatcher.mailer");
  String host;
  int port;
  String from;
  String to; // one or more addresses, separated by commas

  public Mailer(String host, int port, String from, String to) {
    this.host = host;
    this.port = port;
    this.from = from;
    this.to = to;
  }

  // a message that cannot be sent is logged, not thrown
  public void send(String subject, String body) {
    try (Socket s = new Socket(host, port)) {
      // Reuses the agents' read timeout, so a server that stops answering makes readLine throw
      // instead of blocking forever.
      s.setSoTimeout(Agent.TIMEOUT);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
      // The server speaks first, so its 220 greeting must be read before any command is sent.
      reply(in, "220");
      command(out, in, "HELO " + InetAddress.getLocalHost().getHostName(), "250");
      command(out, in, "MAIL FROM:<" + from + ">", "250");
      // Recipients are split on commas with surrounding spaces removed; the expected code "25"
      // accepts any 25x answer, such as 250 or 251.
      for (String rcpt : to.split("\\s*,\\s*"))
        command(out, in, "RCPT TO:<" + rcpt + ">", "25");
      command(out, in, "DATA", "354");
      // Line ends are normalised to CRLF, and any line starting with "." gets a second dot so it
      // is not taken as the end of data. For example, "a\n.b" becomes "a\r\n..b". The trailing
      // "\r\n." plus command's own CRLF ends the DATA section.
      command(out, in, "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\n" +
              body.replace("\r\n", "\n").replace("\n", "\r\n").replace("\r\n.", "\r\n..") + "\r\n.", "250");
      command(out, in, "QUIT", "221");
    } catch (Exception e) {
      // Logging the exception object attaches its stack trace through Logger.write.
      log.error(e);
    }
  }

  private static void command(Writer out, BufferedReader in, String line, String code)
    throws IOException {
    out.write(line + "\r\n");
    out.flush();
    reply(in, code);
  }

  // reads a reply, all lines of it, and checks its code
  private static void reply(BufferedReader in, String code) throws IOException {
    // A multi-line reply such as "250-a" followed by "250 b" continues while the fourth character
    // is '-'. Every line must start with the code, and a closed connection (null) fails as well.
    String line;
    do {
      line = in.readLine();
      if (line == null || !line.startsWith(code))
        throw new IOException("mail server answered: " + line);
    } while (line.length() > 3 && line.charAt(3) == '-');
  }
}
