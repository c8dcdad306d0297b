package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.enums.ServerStatus;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.service.FailoverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * The primary server's endpoints for its failover server (see FailoverHttpClient). Both need this
 * server's failover token in the X-Failover-Token header, answer 401 without it and 409 when this
 * server is a failover itself.
 */
public class Failover extends Controller {

  private static final Logger log = LoggerFactory.getLogger(Failover.class);

  /**
   * Status of this primary. With the url query parameter the call is the failover's heartbeat,
   * and a non-empty url is saved as the failover's URL (told to the clients).
   */
  public static Result status() {
    Result refusal = checkCaller();
    if (refusal != null) {
      return refusal;
    }
    String url = request().getQueryString("url");
    if (url != null) {
      FailoverManager manager = FailoverManager.getInstance();
      manager.recordHeartbeatFromFailover();
      if ((url.startsWith("http://") || url.startsWith("https://")) && !url.equals(FailoverManager.getFailoverAddress())) {
        log.info("Registering failover server {} (request from {})", url, request().remoteAddress());
        manager.registerFailoverServer(url);
      }
    }
    ObjectNode result = Json.newObject();
    result.put("status", ServerStatus.UP.name());
    result.put("version", Version.getVersion());
    return ok(result);
  }

  /**
   * The data the failover imports.
   */
  public static Result export() {
    Result refusal = checkCaller();
    if (refusal != null) {
      return refusal;
    }
    log.info("Failover data export requested from {}", request().remoteAddress());
    return ok(FailoverDBExport.getExport()).as("application/json");
  }

  private static Result checkCaller() {
    if (!FailoverDBExport.isValidToken(request().getHeader(FailoverDBExport.TOKEN_HEADER))) {
      log.warn("Failover request with an invalid token from {}", request().remoteAddress());
      return unauthorized("Invalid failover token");
    }
    if (FailoverManager.amIFailover()) {
      return status(CONFLICT, "This server is a failover server");
    }
    return null;
  }
}
