/*
 * Calls the client API through ClientApiTest's call helper and checks the JSON replies. It covers
 * creating, reusing, listing, renewing and deleting floating leases, and seat limits from licences
 * and from the group. It also covers offline leases, managed seat reservations, connection
 * validation across email changes, license status, the failover URL and statistics uploads. lease
 * posts a lease request with the standard parameters plus any extra pairs. Licences are added
 * before the seat-limited calls.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.enums.RebelClientState;

import java.io.UnsupportedEncodingException;

import models.AccessToken;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

import support.ClientApiTest;

public class LeasesTest extends ClientApiTest {

  /**
   * One day, 86400000 ms.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  private static JsonNode lease(String token, String guid, String... more) throws UnsupportedEncodingException {
    // The reply echoes randomness as clientRandomness, so deriving it from the guid ties each
    // reply to its request.
    return call(POST, "/jrebel/leases", ArrayUtils.addAll(new String[] { "token", token, "guid", guid,
        "clientTime", String.valueOf(System.currentTimeMillis()), "randomness", "r-" + guid }, more));
  }

  @Test
  public void floatingLeaseIsCreatedReusedListedUpdatedAndDeleted() throws Exception {
    addLicense("floating", 1);
    JsonNode lease = lease("floating-token", "g1");
    assertEquals("SUCCESS", code(lease));
    assertEquals("r-g1", lease.get("clientRandomness").asText());
    assertEquals(Version.getProtocolVersion(), lease.get("serverProtocolVersion").asText());
    assertFalse(lease.get("offline").asBoolean());
    String id = lease.get("id").asText();
    // A second request from the same client gets the same lease id back.
    assertEquals(id, lease("floating-token", "g1").get("id").asText());

    String[] auth = { "token", "floating-token", "guid", "g1" };
    assertEquals(id, call(GET, "/jrebel/leases", auth).get(0).get("id").asText());
    assertEquals(id, call(PUT, "/jrebel/leases/" + id, auth).get("id").asText());
    assertEquals("SUCCESS", code(call(DELETE, "/jrebel/leases/" + id, auth)));
    // After deletion, a renewal is answered LEASE_EXPIRED and a second delete gets 404.
    assertEquals("LEASE_EXPIRED", code(call(PUT, "/jrebel/leases/" + id, auth)));
    assertEquals(404, call(DELETE, "/jrebel/leases/" + id, auth).get("status").asInt());
  }

  @Test
  public void seatsRunOutInTheLicenceAndInTheGroup() throws Exception {
    addLicense("floating", 1);
    assertEquals("SUCCESS", code(lease("floating-token", "g1")));
    // With one floating seat, the second client is refused.
    assertEquals("SEATS_EXHAUSTED", code(lease("floating-token", "g2")));

    addLicense("floating", 5);
    AccessToken group = AccessToken.findByToken("floating-token");
    group.setMaxUsers(2);
    group.save();
    // With more licence seats, the group's maxUsers of 2 becomes the limit: g1 and g2 hold leases
    // and g3 is refused.
    assertEquals("SUCCESS", code(lease("floating-token", "g2")));
    assertEquals("SEATS_EXHAUSTED", code(lease("floating-token", "g3")));

    addLicense("managed", 1);
    // Managed leases are counted per user given in definedUserId.
    assertEquals("SUCCESS", code(lease("managed-token", "m1", "definedUserId", "ann@example.com")));
    assertEquals("SEATS_EXHAUSTED", code(lease("managed-token", "m2", "definedUserId", "bob@example.com")));
  }

  @Test
  public void offlineLeaseLastsTheRequestedDaysUnlessForbidden() throws Exception {
    addLicense("floating", 2);
    JsonNode lease = lease("floating-token", "g1", "offline", "true", "offlineDays", "3");
    assertTrue(lease.get("offline").asBoolean());
    // Three days make 259200000 ms, and the 3600000 ms tolerance allows for a one-hour clock
    // shift.
    assertEquals(3 * DAY, lease.get("validUntil").asLong() - lease.get("validFrom").asLong(), 3600000); // DST

    // Restored in finally so the forbidden flag does not carry into other tests.
    Configuration.updateOfflineTokensDisallowed(true);
    try {
      assertEquals("OFFLINE_LEASES_FORBIDDEN", code(lease("floating-token", "g2", "offline", "true")));
    } finally {
      Configuration.updateOfflineTokensDisallowed(false);
    }
  }

  @Test
  public void managedLeaseReservesTheUsersSeatOnOneDevice() throws Exception {
    addLicense("managed", 2);
    String[] ann = { "token", "managed-token", "definedUserId", "Ann@example.com" };
    // licenseType 1 is the managed type here. The capitalised email is found lowercased, so users
    // are looked up in lower case.
    assertEquals(1, lease("managed-token", "m1", "definedUserId", "Ann@example.com").get("licenseType").asInt());
    assertNotNull(SeatReservation.findActive(RebelUser.findByEmail("ann@example.com")));
    // The device already holding the seat may claim it again, while a second device within the
    // hour is refused.
    assertEquals("SUCCESS", code(call(POST, "/jrebel/leases/managed-seat", ArrayUtils.addAll(ann, "guid", "m1"))));
    assertEquals("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO",
        code(call(POST, "/jrebel/leases/managed-seat", ArrayUtils.addAll(ann, "guid", "m2"))));
  }

  @Test
  public void validateConnectionFollowsEmailChangeAndRefusesRenamedEmail() throws Exception {
    String[] client = { "token", "floating-token", "guid", "v1", "definedUserId" };
    assertEquals("SUCCESS", code(call(POST, "/jrebel/validate-connection", ArrayUtils.add(client, "old@example.com"))));
    assertEquals("SUCCESS", code(call(POST, "/jrebel/validate-connection", ArrayUtils.add(client, "new@example.com"))));
    // Switching definedUserId on the same client marks the old user as renamed to the new email.
    // Reusing the old email then gets STATUS_CODE_REBEL_USER_RENAMED with the new address in msg.
    assertEquals("new@example.com", RebelUser.findByEmail("old@example.com", false).getRenamedTo());

    JsonNode renamed = call(POST, "/jrebel/validate-connection", ArrayUtils.add(client, "old@example.com"));
    assertEquals("STATUS_CODE_REBEL_USER_RENAMED", code(renamed));
    assertEquals("new@example.com", renamed.get("msg").asText());
  }

  @Test
  public void licenseStatusTellsTheClientState() throws Exception {
    String[] client = { "token", "floating-token", "guid", "s1" };
    assertEquals("SUCCESS", code(call(POST, "/jrebel/license-status", client)));
    RebelClient rebel = RebelClient.findByGUID("s1");
    rebel.updateState(RebelClientState.ACTIVATED);
    // A new client gets SUCCESS, and once its state is ACTIVATED the status says so.
    assertEquals("REBEL_CLIENT_ACTIVATED", code(call(POST, "/jrebel/license-status", client)));
  }

  @Test
  public void failoverUrlIsToldOnceConfigured() throws Exception {
    String[] client = { "token", "floating-token", "guid", "f1" };
    // Until a failover URL is saved, clients are told it is not configured.
    assertEquals("FAILOVER_NOT_CONFIGURED", code(call(GET, "/jrebel/failover", client)));
    Setting.saveFailoverUrl("http://failover.test.example:8080");
    JsonNode reply = call(GET, "/jrebel/failover", client);
    assertEquals("SUCCESS", code(reply));
    assertEquals("http://failover.test.example:8080", reply.get("failoverUrl").asText());
  }

  @Test
  public void statisticsNeedALeaseAndNumbers() throws Exception {
    addLicense("floating", 1);
    String[] client = { "token", "floating-token", "guid", "g1", "redeploys", "4", "duration" };
    // Without a lease for g1, statistics get 409. With one they are stored, and a non-numeric
    // duration gets 400, leaving one row.
    assertEquals(409, call(POST, "/jrebel/statistics", ArrayUtils.add(client, "2")).get("status").asInt());
    lease("floating-token", "g1");
    assertEquals("SUCCESS", code(call(POST, "/jrebel/statistics", ArrayUtils.add(client, "2"))));
    assertEquals(400, call(POST, "/jrebel/statistics", ArrayUtils.add(client, "2s")).get("status").asInt());
    assertEquals(1, Statistics.getTotalCount());
  }
}
