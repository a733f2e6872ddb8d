/*
 * Exercises the dispatcher's agents against a local component server. It covers sending a request
 * directly and through an HTTP proxy, the pool handing out agents in turn while skipping dead
 * ones, and its status report. It also covers the pool's daemon, which marks a dead component,
 * mails an alert through a minimal SMTP listener and can be stopped while a probe hangs.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import oracle.spatial.elocation.common.LBSException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.components.ComponentServer;

// forwarding to a component, the agent pool, and its monitor with the mail alert
class AgentTest {
  static InetAddress local = InetAddress.getLoopbackAddress();
  static ComponentServer components;
  static String live;
  static String dead;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the component server pick any free port.
    components = new ComponentServer(0);
    live = "http://127.0.0.1:" + components.getPort() + "/";
    // A port that was bound and then closed gives a URL where nothing listens, so connections to
    // it are usually refused.
    try (ServerSocket s = new ServerSocket(0, 1, local)) {
      dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
    }
  }

  @AfterAll
  static void stop() {
    components.stop();
  }

  @Test
  void forwardsDirectAndThroughProxy() throws Exception {
    // The test request goes in the form field xml_request.
    String reply = Agent.sendRequest(live, "xml_request=" + new GeocoderAgent(live).generateTestRequest());
    assertTrue(reply.contains("<output_address name=\"WHITE HOUSE\""), reply);

    // the proxy gets the whole target URL and the credentials
    HttpServer proxy = HttpServer.create(new InetSocketAddress(local, 0), 0);
    // The proxy echoes the request URI and the Proxy-Authorization header. Through a proxy the
    // request line carries the absolute target URL, so the URI it sees is the live URL.
    proxy.createContext("/", ex -> {
      byte[] b = (ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization")).getBytes();
      ex.getResponseHeaders().set("Content-Type", "text/plain");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    proxy.start();
    try {
      assertEquals(live + " Basic dXNlcjpwYXNz",
                   Agent.sendRequest(live, "127.0.0.1", proxy.getAddress().getPort(), "user", "pass", "<x/>"));
    } finally {
      // Stopping in finally frees the proxy's port even when the assertion fails.
      proxy.stop(0);
    }
  }

  @Test
  void poolChoosesInTurnSkipsTheDeadAndReports() throws Exception {
    // isAlive is true for the live server and false for the closed port.
    assertTrue(new MapperAgent(live).isAlive());
    assertTrue(new RouterAgent(live).isAlive());
    assertFalse(new RouterAgent(dead).isAlive());

    AgentPool pool = new AgentPool();
    // An empty pool has no agent to give, so getAgent throws.
    assertThrows(LBSException.class, () -> pool.getAgent());
    Agent down = new GeocoderAgent(dead), up = new GeocoderAgent(live), up2 = new GeocoderAgent(live);
    pool.addAgent(down);
    pool.addAgent(up);
    pool.addAgent(up2);
    // Agents come out in the order they were added, one per turn, including the one not yet found
    // dead.
    assertSame(down, pool.getAgent());
    assertSame(up, pool.getAgent());
    assertSame(up2, pool.getAgent());
    // After down is marked dead, the turn that would wrap back to it skips it and lands on up.
    down.markDead();
    assertSame(up, pool.getAgent());

    // There is one status element per agent, in the order added, and the dead one is reported
    // alive="false".
    assertArrayEquals(new String[] {
      "<status component_type=\"geocoder\" url=\"" + dead + "\" alive=\"false\" />",
      "<status component_type=\"geocoder\" url=\"" + live + "\" alive=\"true\" />",
      "<status component_type=\"geocoder\" url=\"" + live + "\" alive=\"true\" />" }, pool.reportAgentStatus());

    pool.removeAgent(up);
    pool.removeAgent(up2);
    // With only the dead agent left, getAgent fails with this message.
    LBSException none = assertThrows(LBSException.class, () -> pool.getAgent());
    assertEquals("could not find an active agent.", none.getMessage());
  }

  @Test
  void monitorMarksTheDeadMailsAndStopsMidPass() throws Exception {
    BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    ServerSocket smtp = new ServerSocket(0, 5, local);
    // A one-connection SMTP listener: it greets with 220, answers 354 to DATA and 250 to other
    // commands, and 221 to QUIT. It collects the data lines up to the lone "." and queues the
    // mail.
    Thread listener = new Thread(() -> {
      try (Socket s = smtp.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("220 ready\r\n");
        out.flush();
        StringBuilder mail = new StringBuilder();
        for (String line; (line = in.readLine()) != null; ) {
          if (line.equals("DATA")) {
            out.print("354 go on\r\n");
            out.flush();
            while (!(line = in.readLine()).equals("."))
              mail.append(line).append('\n');
            mails.add(mail.toString());
          }
          // After DATA, line holds the final ".", so the end of data is answered with 250.
          out.print((line.equals("QUIT") ? "221" : "250") + " ok\r\n");
          out.flush();
        }
      } catch (Exception e) {
      }
    });
    // A daemon thread cannot keep the JVM running if the mail never arrives.
    listener.setDaemon(true);
    listener.start();
    // Connections complete in the backlog but are never accepted, so a probe of this port waits
    // until it times out.
    ServerSocket silent = new ServerSocket(0, 5, local); // takes connections, never answers
    // The mailer is static and shared, so finally resets it to keep other tests from sending mail.
    Dispatcher.mailer = new Mailer(local.getHostAddress(), smtp.getLocalPort(), "dispatcher@localhost",
                                   "admin@localhost");
    try {
      AgentPool pool = new AgentPool();
      Agent up = new GeocoderAgent(live), down = new MapperAgent(dead);
      Agent hung = new RouterAgent("http://127.0.0.1:" + silent.getLocalPort() + "/");
      pool.addAgent(up);
      pool.addAgent(down);
      pool.addAgent(hung);
      pool.spawnDaemon();

      // The daemon's first pass probes all three agents; the test waits up to 20 seconds for the
      // alert.
      String mail = mails.poll(20, TimeUnit.SECONDS);
      assertNotNull(mail);
      assertTrue(mail.contains("Subject: [LBS ERROR] component(s) down\n"), mail);
      assertTrue(mail.contains("detected a dead component [" + dead + "]"), mail);
      assertEquals(Agent.STATUS_DEAD, down.getStatus());
      assertEquals(Agent.STATUS_IDLE, up.getStatus());

      // the daemon is still waiting on the hung component
      assertTimeoutPreemptively(Duration.ofSeconds(5), pool::destroy);
      // hung stays idle because its probe never finished.
      assertEquals(Agent.STATUS_IDLE, hung.getStatus());
      // destroy also empties the pool.
      assertEquals(0, pool.size());
    } finally {
      Dispatcher.mailer = null;
      silent.close();
      smtp.close();
    }
  }
}
