/*
 * Covers the admin group pages through form posts. One test follows a group from creation through
 * edit, token regeneration and deletion, with the event each step logs. Another checks the
 * validation messages for bad create and edit values. A third mails a group's token, which is
 * refused until SMTP settings exist and then delivered to a local GreenMail server.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnolio.ls.commons.ActivationStore;

import models.AccessToken;
import models.AccessTokenUrl;
import models.Event;
import models.EventType;
import models.Setting;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class GroupsTest extends AppTest {

  static int events(EventType type) {
    return Event.getAllEventsOfType(type).size();
  }

  @Test
  public void groupIsCreatedEditedRegeneratedAndDeleted() {
    Result created = post("/groups", "name", "Team", "licenseType", "1", "restrictToken", "true", "maxUsers", "3",
        "submitButton", "sendAndCreate");
    assertEquals("/groups", header(LOCATION, created));
    AccessToken team = AccessToken.getFind().where().eq("name", "Team").findUnique();
    assertEquals(team.getId().toString(), flash(created).get("sendTokenId"));
    assertTrue(contentAsString(route(asAdmin(GET, "/groups"))).contains(team.getAuthToken()));

    // The update call answers with the group as JSON.
    Result edited = post("/groups/" + team.getId() + "/update", "name", "Team B", "maxUsers", "4", "subnetMask", "10.0.0.0/8");
    assertTrue(contentAsString(edited).contains("\"name\":\"Team B\""));
    assertTrue(contentAsString(route(asAdmin(GET, "/groups/" + team.getId() + "/ip-restrictions"))).contains("10.0.0.0/8"));

    String oldToken = team.getAuthToken();
    // The old token is kept as an AccessTokenUrl row with its reason, listed on the groups page
    // and deletable on its own.
    post("/groups/" + team.getId() + "/regenerate", "reason", "leaked");
    AccessTokenUrl old = AccessTokenUrl.find.where().eq("authToken", oldToken).findUnique();
    assertEquals("leaked", old.getReason());
    assertFalse(oldToken.equals(AccessToken.findById(team.getId()).getAuthToken()));
    assertTrue(contentAsString(route(asAdmin(GET, "/groups"))).contains("leaked"));
    post("/groups/old/" + old.getId() + "/delete");
    assertNull(AccessTokenUrl.find.byId(old.getId()));

    // After deletion findById no longer returns the group, but the row remains with isDeleted set,
    // as the direct Ebean find shows.
    post("/groups/" + team.getId() + "/delete");
    assertNull(AccessToken.findById(team.getId()));
    assertTrue(com.avaje.ebean.Ebean.find(AccessToken.class, team.getId()).getIsDeleted());
    assertEquals(1, events(EventType.ACCESS_TOKEN_CREATION));
    assertEquals(1, events(EventType.ACCESS_TOKEN_REGENERATION));
    assertEquals(1, events(EventType.ACCESS_TOKEN_REMOVAL));
  }

  @Test
  public void createAndEditRefuseBadValues() {
    // restrictToken without maxUsers is refused, and the message is HTML-escaped in the page.
    assertTrue(contentAsString(post("/groups", "name", "X", "licenseType", "1", "restrictToken", "true")).contains("Can&#x27;t be empty"));
    assertTrue(contentAsString(post("/groups", "name", "X", "licenseType", "5")).contains("Unknown license type"));
    assertTrue(contentAsString(post("/groups", "name", "", "licenseType", "0")).contains("This field is required"));
    // A /33 prefix is longer than a 32-bit address allows.
    Result badSubnet = post("/groups", "name", "X", "licenseType", "0", "subnetMask", "10.0.0.0/33");
    assertEquals(BAD_REQUEST, status(badSubnet));
    assertTrue(contentAsString(badSubnet).contains("Invalid IP address range"));
    assertEquals(BAD_REQUEST, status(post("/groups/1/update", "name", "Floating group", "subnetMask", "a.b.c.d")));
    // None of the refused forms saved a group.
    assertEquals(0, AccessToken.getFind().where().eq("name", "X").findRowCount());
  }

  @Test
  public void tokenIsSentByMailOnceTheMailServiceIsSet() throws Exception {
    // Before SMTP is configured, the refusal links to the mail settings page.
    Result refused = post("/groups/send", "token", "http://ls/floating-token", "email", "dev@example.com");
    assertEquals(BAD_REQUEST, status(refused));
    assertTrue(contentAsString(refused).contains("href='/settings/mail'"));

    ActivationStore.store("Ann", "Admin", ADMIN_EMAIL, "Test Co");
    // Port 0 lets GreenMail pick a free port, which is then saved as the SMTP port.
    GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    mail.start();
    try {
      Setting.setValue(Setting.SMTP_HOST, "127.0.0.1");
      Setting.setValue(Setting.SMTP_PORT, String.valueOf(mail.getSmtp().getPort()));
      assertEquals(OK, status(post("/groups/send", "token", "http://ls/floating-token", "email", "dev@example.com")));
      assertEquals(1, mail.getReceivedMessages().length);
      assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("http://ls/floating-token"));
      assertEquals(1, events(EventType.ACCESS_TOKEN_EMAIL_SENT));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      mail.stop();
    }
  }
}
