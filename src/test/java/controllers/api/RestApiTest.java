/*
 * Tests the REST API with the administrator's API token from AppTest, sent in the X-Api-Token
 * header. api sends the request, json also requires 200 and parses the body, and assertError
 * checks the status and the JSON "message" field. The tests cover authentication, paging with
 * offset and limit, counts, time-window filters, lookups by id, and the 400 and 404 replies.
 */
package controllers.api;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import support.ClientApiTest;

public class RestApiTest extends ClientApiTest {

  private Result api(String uri) {
    return route(fakeRequest(GET, uri).withHeader("X-Api-Token", admin.getToken()));
  }

  private JsonNode json(String uri) {
    Result result = api(uri);
    assertEquals(uri, OK, status(result));
    return Json.parse(contentAsString(result));
  }

  private void assertError(int status, String message, String uri) {
    Result result = api(uri);
    assertEquals(uri, status, status(result));
    assertEquals(message, Json.parse(contentAsString(result)).get("message").asText());
  }

  @Test
  public void apiAnswersOnlyAGuiUsersToken() {
    // No header, or a client token in place of a user's, is answered with 401; the status endpoint
    // also accepts the user's token as a query parameter.
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/tokens"))));
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/tokens").withHeader("X-Api-Token", "floating-token"))));
    assertEquals(OK, status(route(fakeRequest(GET, "/api/tokens/status?token=" + admin.getToken()))));
    assertEquals(OK, status(api("/api/tokens")));
  }

  @Test
  public void tokensLeasesAndRebelsAreListedCountedAndFound() throws Exception {
    // A floating licence with 3 seats, then one lease taken through the client API by user "ann".
    addLicense("floating", 3);
    call(POST, "/jrebel/leases", "token", "floating-token", "guid", "g1", "clientTime", "0", "username", "ann");
    long now = System.currentTimeMillis();

    // offset=1 with limit=1 returns only the second of the two test tokens, managed-token.
    JsonNode tokens = json("/api/tokens?offset=1&limit=1").get("items");
    assertEquals(1, tokens.size());
    assertEquals("managed-token", tokens.get(0).get("code").asText());
    assertEquals(2, json("/api/tokens/status").get("totalAccessTokensCount").asInt());
    assertEquals("floating-token", json("/api/tokens/1").get("code").asText());

    // A window of 60 s either side of now holds the new lease; a window that starts 60 s in the
    // future holds none.
    JsonNode lease = json("/api/leases?from=" + (now - 60000) + "&until=" + (now + 60000)).get("items").get(0);
    assertEquals(1, lease.get("token").get("id").asInt());
    assertEquals(0, json("/api/leases?from=" + (now + 60000)).get("items").size());
    assertEquals(1, json("/api/leases/active").get("items").size());
    JsonNode leases = json("/api/leases/status");
    assertEquals(1, leases.get("activeFloatingLeasesCount").asInt());
    // 3 seats minus 1 active lease leaves 2 free.
    assertEquals(2, leases.get("freeSeatsFloatingCount").asInt());
    // Looking up the listed id returns the same lease.
    assertEquals(lease.get("id"), json("/api/leases/" + lease.get("id")).get("id"));

    // ann's client was active within the last day, so it is listed.
    JsonNode rebel = json("/api/rebels?lastActiveWithinDays=1").get("items").get(0);
    assertEquals("ann", rebel.get("name").asText());
    assertEquals(1, json("/api/rebels/status").get("jrebelClientsCount").asInt());
    assertEquals("ann", json("/api/rebels/" + rebel.get("id")).get("name").asText());
  }

  @Test
  public void malformedParametersAndUnknownIdsAreRefused() {
    assertError(BAD_REQUEST, "Malformed offset.", "/api/tokens?offset=x");
    // 1.5 is not a whole number, so it is refused as a limit.
    assertError(BAD_REQUEST, "Malformed limit.", "/api/leases?limit=1.5");
    assertError(BAD_REQUEST, "Incorrect 'from'.", "/api/leases?from=yesterday");
    assertError(BAD_REQUEST, "Incorrect 'until'.", "/api/leases?until=now");
    assertError(BAD_REQUEST, "Malformed value for argument 'lastActiveWithinDays'.", "/api/rebels?lastActiveWithinDays=week");
    // Id 99 exists in no table, so each lookup answers 404 with its own message.
    assertError(NOT_FOUND, "Token not found.", "/api/tokens/99");
    assertError(NOT_FOUND, "Lease not found.", "/api/leases/99");
    assertError(NOT_FOUND, "RebelClient not found.", "/api/rebels/99");
  }
}
