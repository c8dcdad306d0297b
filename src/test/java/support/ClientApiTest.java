package support;

import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import models.License;

import org.apache.commons.lang3.time.DateUtils;

import play.libs.Json;

/**
 * Calls the rebel client API (test mode skips the client signature) on licence rows stored here.
 */
public abstract class ClientApiTest extends AppTest {

  /**
   * Calls the client API with name/value parameters in the query string and returns the JSON reply.
   */
  protected static JsonNode call(String method, String path, String... params) throws UnsupportedEncodingException {
    StringBuilder uri = new StringBuilder(path);
    for (int i = 0; i < params.length; i += 2) {
      uri.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    return Json.parse(contentAsString(route(fakeRequest(method, uri.toString()))));
  }

  protected static String code(JsonNode json) {
    return json.get("statusCode").asText();
  }

  /**
   * Stores a licence row valid since yesterday; type is "floating" or "managed".
   */
  protected static void addLicense(String type, int seats) {
    License license = new License();
    license.setType(type);
    license.setSeats(seats);
    license.setValidFrom(DateUtils.addDays(new Date(), -1));
    license.save();
  }
}
