/*
 * Tests both sides of failover. A local HTTP server on a free port answers every path with
 * primaryStatus and a fixed export. The first test plays the primary: status calls register the
 * failover URL, and the monitor job raises up and down events as heartbeats come and go. The
 * second test plays the failover: it saves the primary settings, imports the export, and lets
 * clients in only while the primary check fails. A system property is set before each test and
 * cleared after it.
 */
package controllers;

import static controllers.ChartsTest.count;
import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.ls.jobs.FailoverCheckPrimaryStatusJob;
import com.talnolio.ls.jobs.FailoverImportPrimaryDataJob;
import com.talnolio.ls.jobs.FailoverStatusMonitorJob;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.service.FailoverManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Calendar;

import models.AccessToken;
import models.RebelClient;
import models.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class FailoverTest extends AppTest {

  /**
   * The export holds one group, primary-token, and one user with client guid-1, which the import
   * test looks up.
   */
  private static final String EXPORT = "{\"tokens\":[{\"name\":\"Primary group\",\"authToken\":\"primary-token\",\"isActive\":true,"
      + "\"licenseType\":0}],\"licenses\":[],\"users\":[{\"email\":\"dev@test.example\",\"isActive\":true,\"clients\":[{\"guid\":\"guid-1\"}]}]}";

  /** The primary as the failover sees it: every path answers primaryStatus and the export. */
  private HttpServer primary;
  /**
   * The value is volatile because the server's handler thread reads it while the test thread
   * changes it.
   */
  private volatile int primaryStatus = OK;

  @Before
  public void startPrimary() throws Exception {
    // Cleared in stopPrimary so it does not carry into other test classes.
    System.setProperty("rebel.ls.failoverShow", "true");
    // Port 0 asks for a free port, read back later through getAddress.
    primary = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    primary.createContext("/", exchange -> {
      // The string length serves as the content length because the JSON is plain ASCII, one byte
      // per character.
      exchange.sendResponseHeaders(primaryStatus, EXPORT.length());
      exchange.getResponseBody().write(EXPORT.getBytes("UTF-8"));
      exchange.close();
    });
    primary.start();
  }

  @After
  public void stopPrimary() {
    System.clearProperty("rebel.ls.failoverShow");
    primary.stop(0);
  }

  private static int events(String type) {
    // The type is spliced into the SQL, so callers pass only fixed event names.
    return count("SELECT COUNT(*) c FROM event WHERE type = '" + type + "'");
  }

  private static Result statusCall(String url) {
    // Carries the failover token header. Without it the status endpoint answers 401, as the first
    // assertion shows.
    return route(fakeRequest(GET, "/api/failover/status" + url).withHeader(FailoverDBExport.TOKEN_HEADER, FailoverDBExport.getFailoverToken()));
  }

  @Test
  public void primaryRecordsHeartbeatsRegistersItsFailoverAndRaisesEventsOnChange() throws Exception {
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/failover/status"))));
    // The url parameter of a status call becomes the stored failover address, which clients asking
    // for failover are then given.
    assertEquals(OK, status(statusCall("?url=http://failover.test.example:9100")));
    assertEquals("http://failover.test.example:9100", Setting.getFailoverUrl());
    assertTrue(contentAsString(route(fakeRequest(GET, "/jrebel/failover?token=floating-token&guid=g"))).contains("failover.test.example:9100"));
    assertTrue(contentAsString(route(fakeRequest(GET, "/api/failover/export").withHeader(FailoverDBExport.TOKEN_HEADER,
        FailoverDBExport.getFailoverToken()))).contains("\"authToken\":\"managed-token\""));

    FailoverStatusMonitorJob monitor = FailoverStatusMonitorJob.getInstance();
    monitor.run();
    // Kept as a baseline because the first run may already have recorded an up event.
    int up = events("FAILOVER_UP");
    // No heartbeat for 71 s: the failover is down; one event for the change.
    Field heartbeat = FailoverManager.class.getDeclaredField("lastHeartbeatFromFailover");
    heartbeat.setAccessible(true);
    ((Calendar) heartbeat.get(FailoverManager.getInstance())).add(Calendar.SECOND, -71);
    assertFalse(FailoverManager.getInstance().isFailoverUp());
    monitor.run();
    // Two runs without a change still record only one down event.
    monitor.run();
    assertEquals(1, events("FAILOVER_DOWN"));
    // A fresh status call brings the failover back up, so the next run adds exactly one up event.
    statusCall("?url=http://failover.test.example:9100");
    monitor.run();
    assertEquals(up + 1, events("FAILOVER_UP"));
  }

  private static String client() {
    return contentAsString(route(fakeRequest(GET, "/jrebel/leases?token=primary-token&guid=guid-1")));
  }

  @Test
  public void failoverImportsThePrimarysGroupsAndServesClientsOnlyWhileThePrimaryIsDown() throws Exception {
    String url = "http://127.0.0.1:" + primary.getAddress().getPort();
    ImmutableMap<String, String> form = ImmutableMap.of("primaryUrl", url, "primaryToken", "t", "failoverUrl", "http://failover.test.example");
    // A 401 from the primary makes the connection test report that the token was refused.
    primaryStatus = UNAUTHORIZED;
    assertTrue(contentAsString(route(asAdmin(POST, "/settings/failover/test").withFormUrlEncodedBody(form))).contains("refused the token"));
    primaryStatus = OK;
    assertTrue(contentAsString(route(asAdmin(POST, "/settings/failover/test").withFormUrlEncodedBody(form))).contains("succeeded"));
    assertEquals(SEE_OTHER, status(route(asAdmin(POST, "/settings/failover").withFormUrlEncodedBody(form))));
    assertTrue(contentAsString(route(asAdmin(GET, "/settings/failover"))).contains(url));

    // After import the failover holds the primary's group and no longer finds its own
    // floating-token group.
    FailoverImportPrimaryDataJob.getInstance().run();
    assertNull(AccessToken.findByToken("floating-token"));
    assertNotNull(AccessToken.findByToken("primary-token"));
    assertEquals("dev@test.example", RebelClient.findByGUID("guid-1").getRebelUser().getEmail());

    // The check saw the primary up, so client lease requests are refused with FAILOVER_UNALLOWED.
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertTrue(client().contains("FAILOVER_UNALLOWED"));
    // The primary goes down: a client request rechecks it, but not within 5 s of the last check.
    primaryStatus = SERVICE_UNAVAILABLE;
    assertTrue(client().contains("FAILOVER_UNALLOWED"));
    // Sleeping just past 5 s lets the next client request recheck the primary, see 503 and serve
    // the client.
    Thread.sleep(5100);
    assertFalse(client().contains("FAILOVER_UNALLOWED"));
    // The job records one primary-down event. After the primary answers OK again, there is one
    // primary-up event and clients are refused again.
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertEquals(1, events("FAILOVER_PRIMARY_DOWN"));
    primaryStatus = OK;
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertEquals(1, events("FAILOVER_PRIMARY_UP"));
    assertTrue(client().contains("FAILOVER_UNALLOWED"));
  }
}
