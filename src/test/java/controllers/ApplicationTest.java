/*
 * Exercises login, remember-me, logout, the shutdown route's address check and the not-found
 * handler against an app whose activation check is on. Activation is stored before every test.
 * Requests are routed in process as fake requests. The login test captures the controller's log
 * with an attached list appender. The shutdown test swaps the fake request's remote address by
 * reflection.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.talnolio.ls.commons.ActivationStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import play.mvc.Http;
import play.mvc.Result;
import play.test.FakeRequest;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;
import support.AppTest;

/**
 * Login, remember-me cookie, logout, shutdown refusal and unknown paths, behind a stored activation.
 */
public class ApplicationTest extends AppTest {

  @Override
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = super.config();
    conf.put("rebel.ls.test.activationDisabled", false);
    return conf;
  }

  @Before
  public void activate() throws IOException {
    // Runs before each test so guarded pages are served instead of redirecting to activation.
    ActivationStore.store("Ann", "Lee", "ann@co.example", "Co");
  }

  @Test
  public void loginRememberMeAndLogout() {
    Logger log = (Logger) LoggerFactory.getLogger(Application.class);
    ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();
    // The appender records only after start. It is attached just around the failed login, so
    // list.get(0) is that attempt's line.
    logged.start();
    log.addAppender(logged);
    log.setLevel(Level.INFO);
    Result wrong = postWithoutLogin("/login", "email", ADMIN_EMAIL, "password", "wrong");
    log.detachAppender(logged);
    assertEquals(BAD_REQUEST, status(wrong));
    assertTrue(contentAsString(wrong).contains("Invalid email or password"));
    // The logged form values show the password masked, not in clear.
    assertTrue(logged.list.get(0).getFormattedMessage().contains("password='*****'"));

    Result login = postWithoutLogin("/login", "email", ADMIN_EMAIL, "password", ADMIN_PASSWORD, "remember", "true");
    assertEquals("/", header(LOCATION, login));
    assertEquals(ADMIN_EMAIL, session(login).get("email"));
    Http.Cookie remember = cookie("remember", login);
    assertNull(remember.maxAge());
    assertEquals(OK, status(route(fakeRequest(GET, "/").withCookies(remember))));
    // A cookie holding the admin email plus a made-up suffix must not log in, so the server checks
    // more than the email part of the value.
    Http.Cookie forged = new Http.Cookie("remember", ADMIN_EMAIL + "-0123", null, "/", null, false, false);
    assertEquals("/login", header(LOCATION, route(fakeRequest(GET, "/").withCookies(forged))));
    assertEquals("/", header(LOCATION, route(asAdmin(GET, "/login"))));

    Result logout = route(asAdmin(GET, "/logout").withCookies(remember));
    assertEquals("/login", header(LOCATION, logout));
    // Logout answers with a remember cookie whose max age is negative, which tells the browser to
    // drop it.
    assertTrue(cookie("remember", logout).maxAge() < 0);
    assertEquals("You've been logged out", flash(logout).get("success"));
    // Logging out with no session still redirects to the login page.
    assertEquals("/login", header(LOCATION, route(fakeRequest(GET, "/logout"))));
  }

  @Test
  public void shutdownFromAnotherAddressIsRefused() throws Exception {
    FakeRequest request = fakeRequest(GET, "/shutdown");
    Field field = FakeRequest.class.getDeclaredField("fake");
    field.setAccessible(true);
    play.api.test.FakeRequest<?> f = (play.api.test.FakeRequest<?>) field.get(request);
    field.set(request, play.api.test.FakeRequest.apply(f.method(), f.uri(), f.headers(), f.body(), "192.0.2.7", f.version(), f.id(), f.tags(), f.secure()));
    // From a non-local address shutdown is not carried out and the request is redirected home.
    assertEquals("/", header(LOCATION, route(request)));
  }

  @Test
  public void unknownPathShowsTheTokenPageOrNotFound() throws Exception {
    // The floating group's token used as a path gives the token page, while a path matching
    // nothing gives 404.
    Result token = unmatched("/floating-token");
    assertEquals(OK, status(token));
    assertTrue(contentAsString(token).contains("group URL"));
    assertEquals(NOT_FOUND, status(unmatched("/no-such-page")));
  }

  /**
   * What the server answers when no route matches the path.
   */
  private static Result unmatched(String path) throws Exception {
    // Calls the global settings' not-found handler directly with the wrapped Scala request and
    // blocks up to 10 seconds for its future.
    play.api.mvc.Result result = Await.result(play.api.Play.current().global().onHandlerNotFound(fakeRequest(GET, path).getWrappedRequest()),
        Duration.create(10, TimeUnit.SECONDS));
    // The lambda adapts the Scala result to the Java Result type so status and contentAsString can
    // read it.
    return () -> result;
  }
}
