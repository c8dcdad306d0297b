package controllers.api;

import com.fasterxml.jackson.databind.node.ObjectNode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * Superclass of the REST API controllers.
 */
public class RestApiController extends Controller
{
    /**
     * Builds a JSON error reply, e.g. {"status":400,"message":"Malformed offset."}.
     *
     * @param status  HTTP status
     * @param message what went wrong
     * @return the error result
     */
    public static Result error(int status, String message)
    {
        ObjectNode json = Json.newObject();
        json.put("status", status);
        json.put("message", message);
        return status(status, json);
    }
}
