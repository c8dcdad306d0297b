/*
 * Serves the REST API for access tokens as JSON: a paged list, aggregate counts, and lookup by id.
 * Both list and getById build token objects through serialize, so every response that holds tokens
 * has the same field layout. Requests pass through ApiAuthentication, as the class annotation
 * declares, and the controller keeps no state between calls.
 */
package controllers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import models.AccessToken;

import play.data.DynamicForm;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Rest API controller for access tokens.
 */
@With( ApiAuthentication.class )
public class RestAccessTokens extends RestApiController
{
    /**
     * These are the key names of the JSON written by serialize and status, so changing a value
     * changes the response that clients read.
     */
    public static final String JSON_KEY_ID                     = "id";
    public static final String JSON_KEY_CREATED_AT             = "createdAt";
    public static final String JSON_KEY_NAME                   = "name";
    public static final String JSON_KEY_CODE                   = "code";
    public static final String JSON_KEY_EXPIRED                = "expired";
    public static final String JSON_KEY_NETMASK                = "netmask";
    public static final String JSON_KEY_SEATS                  = "seats";
    public static final String JSON_KEY_ITEMS                  = "items";
    public static final String JSON_KEY_ACTIVE_TOKENS_COUNT    = "activeAccessTokensCount";
    public static final String JSON_KEY_TOTAL_TOKENS_COUNT     = "totalAccessTokensCount";


    /**
     * Returns tokens wrapped as {"items": [...]}. The offset defaults to 0, and a missing limit
     * leaves the number of rows unbounded.
     */
    public static Result list()
    {
        int offset = 0;
        Integer limit = null;
        DynamicForm params = new DynamicForm().bindFromRequest();
        if(params.get("offset") != null)
        {
            try
            {
                // Integer.valueOf rejects text such as "abc" and values past int range such as
                // "3000000000"; either case ends the request with 400 before any query runs.
                offset = Integer.valueOf(params.get("offset"));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Malformed offset.");
            }
        }
        if(params.get("limit") != null)
        {
            try
            {
                limit = Integer.valueOf(params.get("limit"));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Malformed limit.");
            }
        }

        // Only rows whose isTotalToken is false are read. The first offset rows are skipped, and
        // then limit, if given, caps how many follow.
        com.avaje.ebean.Query<models.AccessToken> query = AccessToken.getFind()
        .where()
            .eq("isTotalToken", false)
        .setFirstRow(offset);

        if(limit != null)
        {
            query = query.setMaxRows(limit);
        }

        final List<models.AccessToken> tokens = query.findList();
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for(models.AccessToken token : tokens)
        {
            items.add(serialize(token));
        }

        return ok(result);
    }


    public static Result status()
    {
        // Reports two figures taken straight from the model in one object; no paging parameters
        // apply here.
        final ObjectNode result = Json.newObject();
        result.put(JSON_KEY_ACTIVE_TOKENS_COUNT, AccessToken.getActiveAccessTokensCount());
        result.put(JSON_KEY_TOTAL_TOKENS_COUNT, AccessToken.getTotalCount());

        return ok(result);
    }


    public static Result getById(Long id)
    {
        final models.AccessToken token = models.AccessToken.findById(id);
        // An unknown id gives 404 with a message rather than an empty body.
        if(token == null)
        {
            return error(NOT_FOUND, "Token not found.");
        }

        return ok(serialize(token));
    }


    /**
     * Maps one token to JSON. createdAt becomes the number from Date.getTime, code carries the
     * auth token, seats carries the user limit, and expired is the inverse of the active flag, so
     * an active token shows expired=false.
     */
    private static JsonNode serialize(models.AccessToken token)
    {
        final ObjectNode node = Json.newObject();
        node.put(JSON_KEY_ID, token.getId());
        node.put(JSON_KEY_CREATED_AT, token.getCreatedAt().getTime());
        node.put(JSON_KEY_NAME, token.getName());
        node.put(JSON_KEY_CODE, token.getAuthToken());
        node.put(JSON_KEY_EXPIRED, !token.getIsActive());
        node.put(JSON_KEY_NETMASK, token.getSubnetMask());
        node.put(JSON_KEY_SEATS, token.getMaxUsers());
        return node;
    }
}
