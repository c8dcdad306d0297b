package support;

import static play.test.Helpers.*;

import com.talnolio.ls.commons.DefaultData;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import models.LicenseServerUser;
import models.Role;

import org.junit.After;
import org.junit.Before;

import play.mvc.Result;
import play.test.FakeApplication;
import play.test.FakeRequest;

/**
 * Starts the application in test mode (in-memory database, a data folder of its own) with the
 * test data of DefaultData.loadTest() and an administrator, and stops it after each test.
 */
public abstract class AppTest {

  public static final String ADMIN_EMAIL = "admin@test.example";
  public static final String ADMIN_PASSWORD = "secret";

  protected FakeApplication app;
  protected LicenseServerUser admin;

  /**
   * Configuration of the test application; subclasses add their own settings.
   */
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = new HashMap<String, Object>(inMemoryDatabase());
    conf.put("rebel.ls.dataDir", Files.createTempDirectory("ls-test").toString());
    return conf;
  }

  @Before
  public void startApp() throws IOException {
    app = fakeApplication(config());
    start(app);
    DefaultData.loadTest();
    admin = new LicenseServerUser(ADMIN_EMAIL, ADMIN_PASSWORD, Role.findByName("Administrator"));
    admin.generateToken();
    admin.save();
  }

  @After
  public void stopApp() {
    stop(app);
  }

  /**
   * A request from the logged-in administrator.
   */
  protected static FakeRequest asAdmin(String method, String uri) {
    return fakeRequest(method, uri).withSession("email", ADMIN_EMAIL);
  }

  /**
   * A form body from alternating keys and values.
   */
  protected static Map<String, String> form(String... keysAndValues) {
    Map<String, String> form = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      form.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return form;
  }

  /**
   * Posts a form as the logged-in administrator.
   */
  protected static Result post(String uri, String... keysAndValues) {
    return route(asAdmin(POST, uri).withFormUrlEncodedBody(form(keysAndValues)));
  }

  /**
   * Posts a form without a session.
   */
  protected static Result postWithoutLogin(String uri, String... keysAndValues) {
    return route(fakeRequest(POST, uri).withFormUrlEncodedBody(form(keysAndValues)));
  }
}
