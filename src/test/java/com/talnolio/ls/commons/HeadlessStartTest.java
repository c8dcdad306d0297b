/*
 * Starts the application with the headless system property and the activation check switched on,
 * then exercises the development data through the web layer and the models. The property is set
 * before the class's tests and cleared after them. The test logs in as the development admin and
 * sees a development token on the dashboard. It then checks the stored activation and the clients
 * of one token. Finally it compares row counts before and after a second loadDevelopment call,
 * showing that the data is loaded only once.
 */
package com.talnolio.ls.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;

import java.io.IOException;
import java.util.Map;

import models.AccessToken;
import models.Lease;
import models.License;
import models.LicenseServerUser;
import models.RebelClient;
import models.Role;
import models.Statistics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/**
 * The start with -Dls.headless=true loads the development data, behind the activation gate.
 */
public class HeadlessStartTest extends AppTest {

  @BeforeClass
  public static void headless() {
    // Set before any test of the class runs, so the application each test starts sees it.
    System.setProperty("ls.headless", "true");
  }

  @AfterClass
  public static void notHeadless() {
    // Cleared so test classes that run later in the same JVM start non-headless.
    System.clearProperty("ls.headless");
  }

  @Override
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = super.config();
    // Keeps the activation check on, so the login and dashboard below run behind it.
    conf.put("rebel.ls.test.activationDisabled", false);
    return conf;
  }

  @Test
  public void headlessStartLoadsTheDevelopmentDataOnce() {
    Result login = postWithoutLogin("/login", "email", "admin@devco.example", "password", "demo");
    // A successful login answers with a redirect to "/".
    assertEquals("/", header(LOCATION, login));
    Result dashboard = route(fakeRequest(GET, "/").withSession("email", "admin@devco.example"));
    assertEquals(OK, status(dashboard));
    assertTrue(contentAsString(dashboard).contains("dev-managed-token"));
    assertEquals("jane.doe@devco.example", ActivationStore.loadAndValidate().getEmail());
    assertEquals(2, AccessToken.findByToken("dev-floating-token").getRebels().size());
    // Expected table sizes after the headless start has loaded the data.
    String counts = "1 roles, 2 users, 2 tokens, 3 clients, 3 connections, 2 leases, 2 statistics, 0 licenses";
    assertEquals(counts, counts());
    // A second load must add nothing, so the same counts string has to come back.
    DefaultData.loadDevelopment();
    assertEquals(counts, counts());
  }

  private static String counts() {
    // Connections are counted by raw SQL on the access_token_rebel_client join table, as no finder
    // is used for it here.
    return Role.find.findRowCount() + " roles, " + LicenseServerUser.getTotalCount() + " users, " + AccessToken.getFind().findRowCount()
        + " tokens, " + RebelClient.find.findRowCount() + " clients, "
        + Ebean.createSqlQuery("SELECT COUNT(*) AS n FROM access_token_rebel_client").findUnique().getInteger("n") + " connections, "
        + Lease.find.findRowCount() + " leases, " + Statistics.find.findRowCount() + " statistics, " + License.find.findRowCount() + " licenses";
  }
}
