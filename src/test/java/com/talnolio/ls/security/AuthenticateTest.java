/*
 * Checks the refusal codes for client lease requests, one rule per test. The leases helper reduces
 * a reply to "LEASES" when leases are granted and to the error code otherwise. Some tests first
 * register a client or user with one request, then change its state through the models and repeat
 * the request. The failover test starts a local HTTP server as the primary and forces status
 * checks so the outcome follows that server's state. It restores the failover manager in a finally
 * block.
 */
package com.talnolio.ls.security;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.service.FailoverManager;

import java.net.InetSocketAddress;

import models.AccessToken;
import models.RebelClient;
import models.RebelUser;
import models.Setting;

import org.junit.Test;

import support.ClientApiTest;

/**
 * The refusals Authenticate answers client requests with, grouped by rule.
 */
public class AuthenticateTest extends ClientApiTest {

  /**
   * A JSON array reply means leases were granted; any other reply is reduced to its error code.
   */
  private static String leases(String... params) throws Exception {
    JsonNode reply = call(GET, "/jrebel/leases", params);
    return reply.isArray() ? "LEASES" : code(reply);
  }

  @Test
  public void credentialsMustBeGivenAndKnown() throws Exception {
    // A token without a guid, a guid without a token, and an unknown token all get the same code.
    assertEquals("INVALID_CREDENTIALS", leases("token", "floating-token"));
    assertEquals("INVALID_CREDENTIALS", leases("guid", "g1"));
    assertEquals("INVALID_CREDENTIALS", leases("token", "no-such-token", "guid", "g1"));
    assertEquals("LEASES", leases("token", "floating-token", "guid", "g1"));
  }

  @Test
  public void emailIsRequiredForManagedTokensAndMustBeValid() throws Exception {
    // A managed token without definedUserId is refused. The floating token accepts a missing
    // address but rejects a malformed one.
    assertEquals("EMAIL_REQUIRED", leases("token", "managed-token", "guid", "g1"));
    assertEquals("INVALID_EMAIL", leases("token", "floating-token", "guid", "g1", "definedUserId", "ann.example.com"));
  }

  @Test
  public void requestMustComeFromTheGroupsSubnet() throws Exception {
    AccessToken group = AccessToken.findByToken("floating-token");
    group.setSubnetMask("10.0.0.0/8");
    group.save();
    assertEquals("INVALID_SUBNET", leases("token", "floating-token", "guid", "g1"));
    group.setSubnetMask("127.0.0.0/8");
    group.save();
    assertEquals("LEASES", leases("token", "floating-token", "guid", "g1"));
  }

  @Test
  public void pendingClientsAndBlockedOrRenamedManagedUsersAreRefused() throws Exception {
    // The first request registers client p1, so its state can then be forced to PENDING.
    leases("token", "floating-token", "guid", "p1");
    RebelClient.findByGUID("p1").updateState(RebelClientState.PENDING);
    assertEquals("REBEL_CLIENT_PENDING", leases("token", "floating-token", "guid", "p1"));

    String[] ann = { "token", "managed-token", "guid", "m1", "definedUserId", "ann@example.com" };
    leases(ann);
    RebelUser.block(RebelUser.findByEmail("ann@example.com").getId());
    JsonNode blocked = call(GET, "/jrebel/leases", ann);
    assertEquals("REBEL_USER_BLOCKED", code(blocked));
    // The blocked refusal carries the user's email in msg.
    assertEquals("ann@example.com", blocked.get("msg").asText());

    RebelUser user = RebelUser.findByEmail("ann@example.com", false);
    user.setRenamedTo("anna@example.com");
    user.save();
    assertEquals("STATUS_CODE_REBEL_USER_RENAMED", leases(ann));
    // On the managed token, the same guid with a different email is refused. The floating token
    // serves that pair, so the email match applies to managed tokens only.
    assertEquals("EMAILS_DONT_MATCH", leases("token", "managed-token", "guid", "m1", "definedUserId", "bob@example.com"));
    assertEquals("LEASES", leases("token", "floating-token", "guid", "m1", "definedUserId", "bob@example.com"));
  }

  @Test
  public void aUserMayHaveThreeActiveClients() throws Exception {
    // Five seats, so the seat count is not what stops a fourth client.
    addLicense("floating", 5);
    for (String guid : new String[] { "c1", "c2", "c3" }) {
      // POST registers c1 to c3 as ann's clients.
      call(POST, "/jrebel/leases", "token", "floating-token", "guid", guid, "clientTime", "0", "definedUserId", "ann@example.com");
    }
    assertEquals("REBEL_CLIENTS_LIMIT_EXCEEDED", leases("token", "floating-token", "guid", "c4", "definedUserId", "ann@example.com"));
    // A client that is already registered is still served once the limit is reached.
    assertEquals("LEASES", leases("token", "floating-token", "guid", "c1", "definedUserId", "ann@example.com"));
  }

  @Test
  public void failoverServesOnlyWhileItsPrimaryIsDown() throws Exception {
    // Port 0 picks a free port; the handler answers 200 with no body, since -1 means no response
    // body.
    HttpServer primary = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    primary.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    primary.start();
    try {
      Setting.setValue(Setting.PRIMARY_URL, "http://127.0.0.1:" + primary.getAddress().getPort());
      // Forces a status check so the next request sees the primary as up.
      FailoverManager.getInstance().doCheckPrimaryStatus();
      assertEquals("FAILOVER_UNALLOWED", leases("token", "floating-token", "guid", "g1"));
      primary.stop(0);
      // With the primary stopped, the recheck lets the failover serve leases.
      FailoverManager.getInstance().doCheckPrimaryStatus();
      assertEquals("LEASES", leases("token", "floating-token", "guid", "g1"));
    } finally {
      // The primary is stopped on every path, and the failover manager is told the configuration
      // changed.
      primary.stop(0);
      FailoverManager.getInstance().afterFailoverConfigured();
    }
  }
}
