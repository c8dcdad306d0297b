/*
 * Tests the settings pages against protocol servers run inside the test: a GreenMail SMTP server
 * for the mail settings and sending a group URL, and an UnboundID in-memory directory for LDAP
 * domain login, plus local user management and the profile form. Requests go through AppTest's
 * post as the logged-in administrator, except logins, which go without a session through login.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talnolio.ls.commons.ActivationStore;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import models.LdapDomain;
import models.LicenseServerUser;
import models.Role;
import models.Setting;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class SettingsTest extends AppTest {

  /**
   * Logins must go without a session, since the point is to check the credentials.
   */
  private static Result login(String... keysAndValues) {
    return postWithoutLogin("/login", keysAndValues);
  }

  @Test
  public void savedMailServiceSendsGroupUrl() throws Exception {
    ActivationStore.store("Ann", "Owner", "owner@test.example", "Test Co");
    // With no mail settings saved, sending is refused with 400 and the page points to
    // /settings/mail.
    Result notConfigured = post("/groups/send", "token", "http://ls/floating-token", "email", "dev@test.example");
    assertEquals(BAD_REQUEST, status(notConfigured));
    assertTrue(contentAsString(notConfigured).contains("/settings/mail"));
    // Port 70000 is above 65535, so the form is refused and nothing is saved.
    assertEquals(BAD_REQUEST, status(post("/settings/mail", "host", "127.0.0.1", "port", "70000")));
    assertFalse(Setting.isMailServiceConfigured());

    // dynamicPort picks a free port, read back from getSmtp().getPort().
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      assertEquals(SEE_OTHER, status(post("/settings/mail", "host", "127.0.0.1", "port", "" + smtp.getSmtp().getPort())));
      assertEquals(OK, status(post("/groups/send", "token", "http://ls/floating-token", "email", "dev@test.example")));
      // Exactly one mail arrives, and its body carries the token URL.
      assertEquals(1, smtp.getReceivedMessages().length);
      assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("http://ls/floating-token"));
    } finally {
      smtp.stop();
    }
  }

  @Test
  public void ldapDomainLetsDirectoryUserLogIn() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 makes the directory listen on a free loopback port, read back with getListenPort().
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
    // The true argument clears the directory before the LDIF entries are imported.
    directory.importFromLDIF(true, "stubs/users.ldif");
    directory.startListening();
    try {
      // A domain with only a name, without url and baseDn, is refused.
      assertEquals(BAD_REQUEST, status(post("/settings/ldap", "name", "Corp")));
      assertEquals(SEE_OTHER, status(post("/settings/ldap", "name", "Corp", "url", "ldap://127.0.0.1:" + directory.getListenPort(),
          "baseDn", "ou=people,dc=example,dc=com")));
      // findUnique expects exactly one stored domain.
      String id = LdapDomain.find.findUnique().getId().toString();
      assertTrue(contentAsString(route(fakeRequest(GET, "/login"))).contains(">Corp</option>"));

      // A wrong directory password gives 400 with the authentication message; the right one logs
      // in, sets the session email and creates a local user on first login.
      Result refused = login("email", "alice@example.com", "password", "wrong", "domain.id", id);
      assertEquals(BAD_REQUEST, status(refused));
      assertTrue(contentAsString(refused).contains("Authentication failed."));
      Result accepted = login("email", "alice@example.com", "password", "alice-pass", "domain.id", id);
      assertEquals(SEE_OTHER, status(accepted));
      assertEquals("alice@example.com", session(accepted).get("email"));
      assertNotNull(LicenseServerUser.findByEmail("alice@example.com"));

      assertEquals(SEE_OTHER, status(post("/settings/ldap/" + id + "/delete")));
      // Deleting the domain leaves no domain rows.
      assertEquals(0, LdapDomain.find.findRowCount());
    } finally {
      // shutDown(true) also closes open client connections.
      directory.shutDown(true);
    }
  }

  @Test
  public void newUserLogsInAndDuplicateOrMismatchIsRefused() {
    String role = Role.findByName("Administrator").getId().toString();
    assertEquals(SEE_OTHER, status(post("/settings/users", "email", "new@test.example", "password", "pw1", "confirmPassword", "pw1", "roleId", role)));
    assertEquals(SEE_OTHER, status(login("email", "new@test.example", "password", "pw1")));
    // A second user with the same email is refused, and so is a form whose confirmation does not
    // match; the latter stores nothing.
    assertEquals(BAD_REQUEST, status(post("/settings/users", "email", "new@test.example", "password", "pw1", "confirmPassword", "pw1", "roleId", role)));
    assertEquals(BAD_REQUEST, status(post("/settings/users", "email", "other@test.example", "password", "pw1", "confirmPassword", "pw2", "roleId", role)));
    assertNull(LicenseServerUser.findByEmail("other@test.example"));

    assertEquals(SEE_OTHER, status(post("/settings/users/" + LicenseServerUser.findByEmail("new@test.example").getId() + "/delete")));
    // Once the user is deleted, the same credentials no longer log in.
    assertEquals(BAD_REQUEST, status(login("email", "new@test.example", "password", "pw1")));
  }

  @Test
  public void profileChangesPasswordAndExpiryNotice() {
    // Mismatched password and confirmation are refused.
    assertEquals(BAD_REQUEST, status(post("/settings/profile", "password", "new-secret", "confirmPassword", "other")));
    assertEquals(SEE_OTHER, status(post("/settings/profile", "password", "new-secret", "confirmPassword", "new-secret",
        "daysBeforeExpirForNotif", "14")));
    // After the change the old password fails and the new one works.
    assertEquals(BAD_REQUEST, status(login("email", ADMIN_EMAIL, "password", ADMIN_PASSWORD)));
    assertEquals(SEE_OTHER, status(login("email", ADMIN_EMAIL, "password", "new-secret")));
    assertEquals(Integer.valueOf(14), LicenseServerUser.findByEmail(ADMIN_EMAIL).getDaysBeforeExpirForNotif());

    // An empty value clears the notice days to null; the form carries no password, and the login
    // below shows the password is left as it was.
    assertEquals(SEE_OTHER, status(post("/settings/profile", "daysBeforeExpirForNotif", "")));
    assertNull(LicenseServerUser.findByEmail(ADMIN_EMAIL).getDaysBeforeExpirForNotif());
    assertEquals(SEE_OTHER, status(login("email", ADMIN_EMAIL, "password", "new-secret")));
  }
}
