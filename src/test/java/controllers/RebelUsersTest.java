/*
 * Tests the user list, blocking and unblocking, group seat limits, mailed confirmation of new
 * clients and confirmation timeout. Static helpers build rows directly: client reuses or creates a
 * RebelUser by email and attaches a new RebelClient, seated gives that client a floating lease or
 * a managed seat reservation and links it to the token, and managedSeats adds a managed licence
 * row. The tests then drive the controllers and read results back through active, which reloads
 * the user, and state, which asks the client state endpoint.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.jobs.RebelClientConfirmationExpiratorJob;

import java.util.Date;

import models.AccessToken;
import models.Event;
import models.EventType;
import models.Lease;
import models.License;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;
import models.Setting;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class RebelUsersTest extends AppTest {

  /**
   * One hour in milliseconds: 3600 × 1000 = 3,600,000.
   */
  static final long HOUR = 3600 * 1000;

  static RebelClient client(String email, String guid, RebelClientState state) {
    RebelUser user = RebelUser.findByEmail(email);
    if (user == null) {
      user = new RebelUser();
      user.setEmail(email);
      user.setIsActive(true);
      user.save();
    }
    RebelClient client = new RebelClient();
    client.setInstallationGuid(guid);
    client.setRebelUser(user);
    // The username is built from the guid, e.g. "laptop" gives "os-laptop".
    client.setUsername("os-" + guid);
    // The state is stored as its numeric code, not as the enum.
    client.setState(state.getCode());
    client.save();
    return client;
  }

  /** A client holding a seat: a floating lease, or a managed seat reserved two hours ago. */
  static RebelClient seated(String email, long tokenId) {
    RebelClient client = client(email, email, RebelClientState.CONFIRMED);
    // Token id 1 takes the floating-lease path; every other id gets a managed seat reservation.
    if (tokenId == 1) {
      Lease lease = new Lease();
      lease.setToken(AccessToken.findById(tokenId));
      lease.setRebel(client);
      lease.setLicenseType(0);
      lease.prepareOnlineLease();
      lease.save();
    } else {
      SeatReservation seat = new SeatReservation();
      seat.setAccessToken(AccessToken.findById(tokenId));
      seat.setRebelUser(client.getRebelUser());
      seat.setRebelClient(client);
      seat.setIsActive(true);
      seat.setReservedAt(new Date(System.currentTimeMillis() - 2 * HOUR));
      seat.save();
    }
    // The token-to-client link is written straight into the join table with SQL, token id first
    // and client id second.
    Ebean.createSqlUpdate("INSERT INTO access_token_rebel_client VALUES (:token, :client)")
        .setParameter("token", tokenId).setParameter("client", client.getId()).execute();
    return client;
  }

  static void managedSeats(int seats) {
    License license = new License();
    license.setType("managed");
    license.setSeats(seats);
    // A valid-from of the epoch puts the licence in force at once; no end date is set.
    license.setValidFrom(new Date(0));
    license.save();
  }

  static boolean active(RebelClient client) {
    // Reloads the user by id rather than reading the object held by the client, so changes made by
    // block and unblock requests are seen.
    return RebelUser.get(client.getRebelUser().getId()).getIsActive();
  }

  @Test
  public void usersAreListedByGroupBlockedAndUnblocked() {
    managedSeats(5);
    RebelClient floating = seated("float@example.com", 1);
    RebelClient managed = seated("managed@example.com", 2);
    String all = contentAsString(route(asAdmin(GET, "/users")));
    // A floating user is listed but gets no block link.
    assertTrue(all.contains("float@example.com") && !all.contains("/users/" + floating.getRebelUser().getId() + "/block"));
    // filter=2 limits the list to users of token 2, so the floating user drops out.
    String filtered = contentAsString(route(asAdmin(GET, "/users?filter=2")));
    assertTrue(filtered.contains("managed@example.com") && !filtered.contains("float@example.com"));
    assertTrue(contentAsString(route(asAdmin(GET, "/groups/1/users"))).contains("float@example.com"));

    Long id = managed.getRebelUser().getId();
    // Passing groupId makes the block redirect back to the list filtered by that group.
    assertEquals("/users?filter=2", header(LOCATION, post("/users/" + id + "/block?groupId=2")));
    assertFalse(active(managed));
    // Blocking logs one user-removed event.
    assertEquals(1, Event.getRebelUserRemovedCount());
    assertTrue(contentAsString(route(asAdmin(GET, "/users"))).contains("/users/" + id + "/unblock"));
    post("/users/" + id + "/unblock");
    assertTrue(active(managed));
  }

  @Test
  public void blockUnblockAndEditRefuseWhenSeatsRunOut() {
    managedSeats(1);
    RebelClient first = seated("first@example.com", 2);
    RebelClient second = seated("second@example.com", 2);
    String firstId = first.getRebelUser().getId().toString();
    // With one managed seat, blocking the first user succeeds, but blocking the second runs into
    // the monthly revocation limit and leaves that user active.
    post("/users/" + firstId + "/block");
    Result overLimit = post("/users/" + second.getRebelUser().getId() + "/block");
    assertTrue(flash(overLimit).get("error").contains("monthly revocation limit"));
    assertTrue(active(second));

    // The second user holds the only managed seat, so the first cannot be unblocked.
    assertTrue(flash(post("/users/" + firstId + "/unblock")).get("error").contains("no free managed seats"));
    // Five more seats lift the licence limit, but a group limit of one user then blocks the
    // unblock with a token message.
    managedSeats(5);
    post("/groups/2/update", "name", "Managed group", "maxUsers", "1");
    assertTrue(flash(post("/users/" + firstId + "/unblock")).get("error").contains("in the token"));
    assertFalse(active(first));

    seated("a@example.com", 1);
    seated("b@example.com", 1);
    // Two floating leases are active, so a group limit of one is refused on the page, while a
    // limit of zero on the managed group is a 400.
    Result belowLeases = post("/groups/1/update", "name", "Floating group", "maxUsers", "1");
    assertTrue(contentAsString(belowLeases).contains("less than currently active users"));
    assertEquals(BAD_REQUEST, status(post("/groups/2/update", "name", "Managed group", "maxUsers", "0")));
  }

  static Result reserveSeat(String guid) {
    return route(fakeRequest(POST, "/jrebel/leases/managed-seat").withFormUrlEncodedBody(
        com.google.common.collect.ImmutableMap.of("token", "managed-token", "guid", guid, "definedUserId", "dev@example.com")));
  }

  static String state(String guid) {
    return contentAsString(route(fakeRequest(GET, "/jrebel/rebel-client/state?guid=" + guid)));
  }

  @Test
  public void newClientIsConfirmedThroughTheMailedLink() {
    managedSeats(5);
    seated("dev@example.com", 2);
    // No SMTP server is configured yet, so the reservation reports that the confirmation mail
    // failed.
    assertTrue(contentAsString(reserveSeat("laptop")).contains("CONFIRMATION_EMAIL_FAILED"));
    // Port 0 lets the system choose a free port, read back below through getSmtp().getPort().
    GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    mail.start();
    try {
      Setting.setValue(Setting.SMTP_HOST, "127.0.0.1");
      Setting.setValue(Setting.SMTP_PORT, String.valueOf(mail.getSmtp().getPort()));
      Setting.setValue(Setting.SMTP_FROM, "ls@example.com");
      assertTrue(contentAsString(reserveSeat("laptop")).contains("REBEL_CLIENT_NEW"));
      String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
      // The link runs from "/confirm/" up to the first whitespace in the mail body.
      String link = body.substring(body.indexOf("/confirm/")).split("\\s")[0];
      assertTrue(state("laptop").contains("REBEL_CLIENT_PENDING"));

      // The first visit confirms and activates the client; a second visit to the same link is
      // refused as used more than once.
      assertTrue(flash(route(fakeRequest(GET, link))).get("success").contains("Confirmation successful"));
      assertTrue(state("laptop").contains("REBEL_CLIENT_ACTIVATED"));
      assertTrue(flash(route(fakeRequest(GET, link))).get("error").contains("more than once"));
    } finally {
      // Stopping in finally frees the server port even when an assertion fails.
      mail.stop();
    }
  }

  /**
   * Creates a PENDING client and its confirmation, with createdAt moved back by age milliseconds.
   */
  static RebelClientConfirmation pending(String guid, long age) {
    RebelClientConfirmation link = RebelClientConfirmation.createFor(client("dev@example.com", guid, RebelClientState.PENDING));
    link.setCreatedAt(new Date(System.currentTimeMillis() - age));
    link.save();
    return link;
  }

  @Test
  public void confirmationsTimeOut() {
    // A one-hour-old link is refused as expired when followed, and the client moves to timed out.
    String expired = pending("old", HOUR).getToken();
    assertTrue(flash(route(fakeRequest(GET, "/confirm/" + expired))).get("error").contains("expired"));
    assertTrue(state("old").contains("REBEL_CLIENT_TIMED_OUT"));

    // After the job runs, the eleven-minute-old confirmation is timed out and the new one is still
    // pending.
    pending("late", 11 * 60 * 1000);
    pending("fresh", 0);
    RebelClientConfirmationExpiratorJob.getInstance().run();
    assertTrue(state("late").contains("REBEL_CLIENT_TIMED_OUT"));
    assertTrue(state("fresh").contains("REBEL_CLIENT_PENDING"));
    client("dev@example.com", "desk", RebelClientState.CONFIRMED);
    assertTrue(state("desk").contains("REBEL_CLIENT_CONFIRMED"));
    // An unknown guid answers with a "not found" message.
    assertTrue(state("nobody").contains("not found"));
  }
}
