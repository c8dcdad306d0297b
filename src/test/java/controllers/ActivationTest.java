/*
 * Drives the activation flow through routed fake requests with the activation check switched on.
 * Unactivated GUI requests are redirected to the activation page. The online and offline forms
 * reject bad input with 400 and leave the store unactivated. Once details are stored, the
 * first-administrator form creates a login that opens the root page. Every form post goes through
 * assertRefused, which expects a 400 page containing a given message.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import com.talnolio.ls.commons.ActivationStore;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class ActivationTest extends AppTest {

  @Override
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = super.config();
    // Setting the flag false is what makes unactivated requests land on /activation in these
    // tests.
    conf.put("rebel.ls.test.activationDisabled", false);
    return conf;
  }

  @Test
  public void guiRequestBeforeActivationGoesToActivationPage() {
    Result result = route(fakeRequest(GET, "/"));
    assertEquals(SEE_OTHER, status(result));
    assertEquals("/activation", header(LOCATION, result));

    Result page = route(fakeRequest(GET, "/activation"));
    assertEquals(OK, status(page));
    assertTrue(contentAsString(page).contains("name=\"email\""));
    assertTrue(contentAsString(page).contains("action=\"/activation\""));
  }

  @Test
  public void onlineActivationChecksItsFormAndPointsToOfflineWhenTheVendorIsUnreachable() {
    // Each call gets one thing wrong: no firstName, an email without '@', or no terms. The last
    // form is complete, so its only refusal is that the vendor cannot be reached, and the page
    // suggests offline activation.
    assertRefused("/activation", "This field is required", "lastName", "Lee", "email", "ann@co.example", "company", "Co", "terms", "true");
    assertRefused("/activation", "Valid email required", "firstName", "Ann", "lastName", "Lee", "email", "ann", "company", "Co", "terms", "true");
    assertRefused("/activation", "Please accept the license agreement.", "firstName", "Ann", "lastName", "Lee", "email", "ann@co.example", "company", "Co");
    assertRefused("/activation", "Please try offline activation", "firstName", "Ann", "lastName", "Lee", "email", "ann@co.example", "company", "Co", "terms", "true");
    assertFalse(ActivationStore.isActivated());
  }

  @Test
  public void offlineActivationRefusesEmptyAndUnverifiedCodes() {
    assertRefused("/activation/offline", "This field is required", "code", "");
    // A non-empty code that does not verify gets its own message, distinct from the empty-field
    // one.
    assertRefused("/activation/offline", "Invalid activation code.", "code", "rO0ABXNyABBqYXZhLmxhbmcuU3RyaW5n");
    assertFalse(ActivationStore.isActivated());
  }

  @Test
  public void firstAdministratorIsCreatedAfterActivation() throws IOException {
    // With activation stored but no administrator account, /activation sends the user on to admin
    // creation, so the fixture admin is removed first.
    admin.delete();
    ActivationStore.store("Ann", "Lee", "ann@co.example", "Co");
    assertEquals("/activation/admin", header(LOCATION, route(fakeRequest(GET, "/activation"))));
    // The admin form is prefilled with the email given at activation.
    assertTrue(contentAsString(route(fakeRequest(GET, "/activation/admin"))).contains("value=\"ann@co.example\""));

    assertRefused("/activation/admin", "This field is required", "email", "ann@co.example");
    assertRefused("/activation/admin", "Passwords do not match.", "email", "ann@co.example", "password", "a", "confirmPassword", "b");
    Result created = postWithoutLogin("/activation/admin", "email", "ann@co.example", "password", "pw", "confirmPassword", "pw");
    assertEquals("/", header(LOCATION, created));
    assertTrue(ActivationStore.isValid());
    // The creation response's session carries the new admin's email, so the root page opens
    // without a separate login.
    assertEquals(OK, status(route(fakeRequest(GET, "/").withSession("email", session(created).get("email")))));
    // Once an administrator exists, the admin-creation page redirects home.
    assertEquals("/", header(LOCATION, route(fakeRequest(GET, "/activation/admin"))));
  }

  /**
   * Posts without a session and expects 400 with the message; the body is the assertion text so a
   * miss shows what was rendered.
   */
  private static void assertRefused(String uri, String message, String... fields) {
    Result result = postWithoutLogin(uri, fields);
    assertEquals(BAD_REQUEST, status(result));
    assertTrue(contentAsString(result), contentAsString(result).contains(message));
  }
}
