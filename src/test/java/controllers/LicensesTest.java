/*
 * Checks the licence pages through the routed application: a licence row saved directly appears in
 * the admin list with an expiry warning, and two bad uploads are each refused with a flash error
 * while the stored row count stays at one. The upload helper builds a multipart body by hand and
 * routes it through the Scala-level route with a pass-through Writeable, so the controller
 * receives exactly these bytes.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import models.License;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import play.api.http.Writeable;
import play.test.FakeRequest;
import scala.Option;
import scala.concurrent.Future;
import scala.runtime.AbstractFunction1;
import support.AppTest;

public class LicensesTest extends AppTest {

  /**
   * Posts the file as a browser does (multipart) and returns the flash error.
   */
  private static String upload(byte[] file) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The boundary "B" written here must match the boundary declared in the Content-Type header
    // set on the request below.
    body.write(("--B\r\nContent-Disposition: form-data; name=\"license\"; filename=\"seats.lic\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    body.write(file);
    // The closing delimiter ends with two dashes, which marks the end of the whole multipart body.
    body.write("\r\n--B--\r\n".getBytes(StandardCharsets.US_ASCII));
    // the Java helpers send bytes as application/octet-stream, so the body goes through as it is
    Writeable<byte[]> asIs = new Writeable<byte[]>(new AbstractFunction1<byte[], byte[]>() {
      public byte[] apply(byte[] bytes) {
        return bytes;
      }
    }, Option.<String>apply(null));
    FakeRequest request = asAdmin(POST, "/licenses").withHeader(CONTENT_TYPE, "multipart/form-data; boundary=B");
    Future<play.api.mvc.Result> result = play.api.test.Helpers.route(request.getWrappedRequest(), body.toByteArray(), asIs).get();
    // A refused upload answers with a 303 redirect and carries its message in the flash; the final
    // get() fails the test if the flash has no "error" key.
    assertEquals(SEE_OTHER, play.api.test.Helpers.status(result, play.api.test.Helpers.defaultAwaitTimeout()));
    return play.api.test.Helpers.flash(result, play.api.test.Helpers.defaultAwaitTimeout()).get("error").get();
  }

  @Test
  public void listShowsStoredLicensesAndUploadRefusesUnverifiedFiles() throws Exception {
    License license = new License();
    license.setUid("uid-1");
    license.setLicensee("Stored Licensee");
    license.setSeats(5);
    license.setValidFrom(DateUtils.addDays(new Date(), -10));
    // An end date three days from now is what the list is expected to mark as "expiring soon".
    license.setValidUntil(DateUtils.addDays(new Date(), 3));
    license.save();
    String page = contentAsString(route(asAdmin(GET, "/licenses")));
    assertTrue(page.contains("Stored Licensee"));
    assertTrue(page.contains("expiring soon"));

    // Bytes that are not a licence container fail before verification, with the access error
    // prefixed by the uploaded file name.
    assertEquals("seats.lic was refused. Problem accessing license file", upload("not a license".getBytes(StandardCharsets.US_ASCII)));
    // A well-formed container with an empty serialized map as payload and a 256-byte all-zero
    // signature, which the upload must reject at verification.
    UserLicense unsigned = new UserLicense();
    unsigned.setLicense(SerializationUtils.serialize(new HashMap<String, String>()));
    unsigned.setSignature(new byte[256]);
    assertTrue(upload(unsigned.toBytes()).endsWith("License verification failed."));
    // Only the row saved at the start remains, so neither refused upload stored anything.
    assertEquals(1, License.find.findRowCount());
  }
}
