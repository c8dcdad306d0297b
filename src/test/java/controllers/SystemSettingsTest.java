/*
 * Tests the IP restriction, miscellaneous and backup settings. The config override moves the
 * default database to a file in the test's data folder. from changes a request's remote address by
 * using reflection to replace the Scala request wrapped inside the Java FakeRequest, copying every
 * other field.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.ls.Configuration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipFile;

import models.Setting;

import org.junit.Test;

import play.mvc.Result;
import play.test.FakeRequest;
import support.AppTest;

public class SystemSettingsTest extends AppTest {

  @Override
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = super.config();
    // BACKUP TO needs a database file
    conf.put("db.default.url", "jdbc:h2:" + conf.get("rebel.ls.dataDir") + "/db/db;MVCC=TRUE");
    return conf;
  }

  /**
   * The request as if it came from the given address.
   */
  private static FakeRequest from(String address, FakeRequest request) throws Exception {
    // The wrapped request sits in the private field "fake", so reflection is the way in.
    Field field = FakeRequest.class.getDeclaredField("fake");
    field.setAccessible(true);
    play.api.test.FakeRequest<?> r = (play.api.test.FakeRequest<?>) field.get(request);
    // Every field of the old request is copied except the remote address, which is replaced.
    field.set(request, new play.api.test.FakeRequest<>(r.method(), r.uri(), r.headers(), r.body(), address, r.version(), r.id(), r.tags(), r.secure()));
    return request;
  }

  @Test
  public void ipRestrictionClosesGuiToOtherAddresses() throws Exception {
    // The octet 300 makes the subnet invalid, so it is refused with 400.
    assertEquals(BAD_REQUEST, status(post("/settings/ip-restrictions", "subnet", "10.0.0.300/8")));
    assertEquals(SEE_OTHER, status(post("/settings/ip-restrictions", "subnet", "192.0.2.0/24")));
    assertEquals("[192.0.2.0/24]", Setting.getIpRestrictionSubnets().toString());

    // An address outside the stored subnet gets 403 with a plain text body, one inside it is let
    // through, and so is a request left at its default address.
    Result outside = route(from("198.51.100.7", asAdmin(GET, "/settings/ip-restrictions")));
    assertEquals(FORBIDDEN, status(outside));
    assertEquals("Unaccepted IP address", contentAsString(outside));
    assertEquals(OK, status(route(from("192.0.2.9", asAdmin(GET, "/settings/ip-restrictions")))));
    assertEquals(OK, status(route(asAdmin(GET, "/settings/ip-restrictions"))));
    // A call to the API with the token header is still answered from the outside address.
    assertEquals(OK, status(route(from("198.51.100.7", fakeRequest(GET, "/api/tokens").withHeader("X-Api-Token", admin.getToken())))));

    assertEquals(SEE_OTHER, status(post("/settings/ip-restrictions/delete?subnet=192.0.2.0/24")));
    // With the only subnet deleted, the outside address is let in again.
    assertEquals(OK, status(route(from("198.51.100.7", asAdmin(GET, "/settings/ip-restrictions")))));
  }

  @Test
  public void miscSettingsActAtOnce() {
    // The flags take effect in Configuration at once and are stored in the settings.
    assertEquals(SEE_OTHER, status(post("/settings/misc", "forbidOfflineTokens", "true", "allowUsageReporting", "true")));
    assertTrue(Configuration.isOfflineTokensForbidden());
    assertTrue(Configuration.isUsageReportingAllowed());
    assertEquals(Boolean.TRUE, Setting.getMiscSettings().getForbidOfflineTokens());
    // A form without the fields turns both flags off, since an unchecked box is not sent at all.
    assertEquals(SEE_OTHER, status(post("/settings/misc")));
    assertFalse(Configuration.isOfflineTokensForbidden());
    assertEquals(Boolean.FALSE, Setting.getMiscSettings().getAllowUsageReporting());
  }

  @Test
  public void backupButtonWritesRestorableZip() throws Exception {
    // The backup is answered with a 200 page that names the new file.
    Result result = post("/settings/backup");
    assertEquals(OK, status(result));
    File[] backups = Configuration.getBackupDir().listFiles();
    // The backup folder holds exactly one file, named db-….zip, which contains the database file
    // db.h2.db.
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().matches("db-.*\\.zip"));
    assertTrue(contentAsString(result).contains(backups[0].getName()));
    try (ZipFile zip = new ZipFile(backups[0])) {
      assertNotNull(zip.getEntry("db.h2.db"));
    }
  }
}
