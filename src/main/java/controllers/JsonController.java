package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.ls.commons.Version;

import play.libs.Json;
import play.mvc.Result;

/**
 * Superclass of the controllers that answer rebel clients with JSON.
 */
public class JsonController extends BaseController {

  /**
   * Builds a JSON error reply with the given HTTP status. Like every other reply to the clients, it
   * carries the server and protocol versions.
   *
   * @param status  HTTP status, e.g. 404
   * @param message short message, e.g. "License lease expired."
   * @param detail  the reason in more words
   * @return the error result
   */
  public static Result error(int status, String message, String detail) {
    ObjectNode json = Json.newObject();
    json.put("status", status);
    json.put("msg", message);
    json.put("statusMessage", detail);
    json.put("serverVersion", Version.getVersion());
    json.put("serverProtocolVersion", Version.getProtocolVersion());
    return status(status, json);
  }
}
