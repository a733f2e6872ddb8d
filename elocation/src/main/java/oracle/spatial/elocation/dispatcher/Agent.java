package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import oracle.spatial.util.Logger;

import java.util.Base64;

//
// A base class for LBS agents; defines the interfaces driving the HTTP communication with a
// component; and also provides the ability to test the proper functioning of that agent.
//
public abstract class Agent {
  private static Logger log = Logger.getLogger("oracle.spatial.elocation.dispatcher.agent");
  public static final int STATUS_INUSE = 0;
  public static final int STATUS_IDLE = 1;
  public static final int STATUS_DEAD = 2;
  /**
   * Milliseconds. isAlive() waits at most this long for the test thread.
   */
  public static final int TIMEOUT   = 10000; // 10 seconds

  public abstract String generateTestRequest(); // returns a request that has a response
  public abstract boolean testResponseIsValid(String resp); // tests if a response is valid
  abstract String getAgentType();

  int timeout = TIMEOUT; // assume 10 seconds
  String url;
  int status = STATUS_IDLE;

  public Agent() {}

  public void markAlive() {
    status = STATUS_IDLE;
  }

  public void markDead() {
    status = STATUS_DEAD;
  }

  public int getStatus() {
    return status;
  }

  public String getURL() {
      return url; 
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  // checks the agent and returns its status as an XML element
  public String getServerStatus() {
    // A status report also updates status, so calling it can mark an agent dead or idle again.
    boolean alive = isAlive();
    if (alive)
      status = STATUS_IDLE;
    else
      status = STATUS_DEAD;
    return "<status component_type=\"" + getAgentType() + "\" url=\"" + url +
           "\" alive=\"" + alive + "\" />";
  }

  //
  // NOTE: Consider opening the connection, send the request; leaving it open; and do
  // some waiting on the server response. When the server passes a timeout, close the
  // connection and return. Currently, the code waits for the next read() call, which
  // may not be a timeout or data.
  //
  public static String sendRequest(String urlStr, String xmlRequest) throws Exception 
  {
    return sendRequest(urlStr, null,0,null,null, xmlRequest);
  }

  public static String sendRequest(String urlStr, String proxyHost, 
             int proxyPort, String proxyUsername, String proxyPass,
             String xmlRequest) throws Exception {
    URL url = null;
    URLConnection conn = null;

    try {
      // With a proxy, the whole target URL becomes the path of a plain http URL on the proxy host.
      if (proxyHost == null)
        url = new URL(urlStr);
      else
        url = new URL("http",proxyHost,proxyPort,urlStr);

      conn = url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);

      conn.setRequestProperty("Content-Type",
             "application/x-www-form-urlencoded");
      if (proxyUsername != null) {
        String auth = proxyUsername+":" + proxyPass;
        conn.setRequestProperty("Proxy-Authorization", "Basic " +
         Base64.getEncoder().encodeToString(auth.getBytes()));      
      }

      DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
      // Strip the prefix so it is not sent twice. 12 is the length of "xml_request=".
      if (xmlRequest.startsWith("xml_request="))
        xmlRequest = xmlRequest.substring(12);

      try {
          // If encoding throws, the unencoded text is sent.
          xmlRequest = URLEncoder.encode(xmlRequest,"UTF-8");
      } catch (Exception e) {}

      // writeBytes keeps only the low byte of each char. After URL encoding every char is ASCII,
      // so nothing is lost.
      dos.writeBytes("xml_request="+xmlRequest);
      dos.flush();
      dos.close();
    } catch (IOException e) {
      log.error(e);
      throw e;
    }

    int bytesRead = 0;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    DataInputStream dis = null;

    try {
      final int  READSZ   = 100;
      dis = new DataInputStream(conn.getInputStream());
      byte[] buf = new byte[READSZ];
      // Reads in 100-byte chunks into a buffer that starts at 4096 bytes and grows as needed. The
      // loop stops when read() returns -1 at end of stream.
      while ((bytesRead = dis.read(buf,0,READSZ)) > 0)
        baos.write(buf,0,bytesRead);
    } catch (EOFException e) {
    } catch (IOException e) {
      e.printStackTrace();
      log.error(e);
      throw e;
    } finally {
      if (dis != null) try { dis.close(); } catch (IOException e) {}
    }

    // the response is decoded in the charset the server reports, UTF-8 if it reports none
    String charsetName = "UTF-8";
    String contentType = String.valueOf(conn.getContentType()).toUpperCase();
    int i = contentType.indexOf("CHARSET=");
    if (i > 0) {
        charsetName = contentType.substring(i+8);
    }

    return new String(baos.toByteArray(),charsetName);
  }

  // isAlive sends a test request to the agent in a separate thread and waits
  // at most timeout milliseconds for a valid response.
  public boolean isAlive() {
    // If the wait times out, the thread keeps running in the background. A success that arrives
    // later is not seen by this call, which returns false.
    ConnectThread t = new ConnectThread(url);

    t.start();
    try {
      t.join(timeout);
    } catch (Exception e) {
      return false;
    }

    if (t.isSuccessful()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An inner class, so run() can call the enclosing agent's generateTestRequest() and
   * testResponseIsValid().
   */
  public class ConnectThread extends Thread {
    boolean success = false;
    Exception ex = null;
    String url = null;

    public ConnectThread(String url) {
        this.url = url;
    }

    public void run()
    {
      success = false;
      String resp = null;
      try {
        // Any exception, like an invalid response, leaves success false.
        resp = Agent.sendRequest(url,generateTestRequest());
        if (testResponseIsValid(resp))
          success = true;
        else
          success = false;
      } catch (Exception e) {
        ex = e;
        log.error(e);
        success = false;
      }
   }

   public boolean isSuccessful() {
     return success;
   }

   public Exception getException() {
     return ex;
   }
 }
}
