/*
 * Serves the REST API for JRebel clients as JSON: a paged list that can be limited to clients
 * active within recent days, a count of unique clients, and lookup by id. Both list and getById
 * share serialize, so every client object has the same id, name, ip and version fields.
 */
package controllers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.List;

import models.RebelClient;

import play.data.DynamicForm;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Rest API controller for JRebel clients.
 */
@With( ApiAuthentication.class )
public class RestRebels extends RestApiController
{
    /**
     * These are the request parameter names read by list; lastActiveWithinDays counts whole days
     * back from the moment of the request.
     */
    private static final String PARAM_OFFSET   = "offset";
    private static final String PARAM_LIMIT    = "limit";
    private static final String PARAM_LAST_ACTIVE_WITHIN_DAYS = "lastActiveWithinDays";
    public static final String JSON_KEY_ITEMS = "items";
    public static final String JSON_KEY_ID    = "id";
    public static final String JSON_KEY_NAME  = "name";
    public static final String JSON_KEY_IP    = "ip";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_JREBEL_CLIENTS_COUNT = "jrebelClientsCount";


    /**
     * Parses offset, limit and lastActiveWithinDays in that order; the first malformed one ends
     * the request with 400, and no query runs.
     */
    public static Result list()
    {
        int offset = 0;
        Integer limit = null;
        Integer lastActiveWithinDays = null;
        DynamicForm params = new DynamicForm().bindFromRequest();
        if(params.get(PARAM_OFFSET) != null)
        {
            try
            {
                offset = Integer.valueOf(params.get(PARAM_OFFSET));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Malformed offset.");
            }
        }
        if(params.get(PARAM_LIMIT) != null)
        {
            try
            {
                limit = Integer.valueOf(params.get(PARAM_LIMIT));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Malformed limit.");
            }
        }

        if(params.get(PARAM_LAST_ACTIVE_WITHIN_DAYS) != null)
        {
            try
            {
                lastActiveWithinDays = Integer.valueOf(params.get(PARAM_LAST_ACTIVE_WITHIN_DAYS));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Malformed value for argument \'" + PARAM_LAST_ACTIVE_WITHIN_DAYS + "\'.");
            }
        }

        com.avaje.ebean.ExpressionList<RebelClient> rebelsExpressionList = RebelClient.find.where();
        if(lastActiveWithinDays != null)
        {
            // The cutoff is now minus N days. With lastActiveWithinDays=7, a request at noon keeps
            // clients whose lastActiveAt is at or after noon seven days earlier. A value of 0
            // makes the cutoff now, and a negative value moves it into the future.
            final Calendar lastActiveAt = Calendar.getInstance();
            lastActiveAt.add(Calendar.DAY_OF_MONTH, (-1) * lastActiveWithinDays);
            rebelsExpressionList = rebelsExpressionList.ge("lastActiveAt", lastActiveAt.getTime());
        }

        // Paging applies to the filtered rows, so offset and limit count only clients that passed
        // the activity cutoff.
        com.avaje.ebean.Query<models.RebelClient> query = rebelsExpressionList.setFirstRow(offset);

        if(limit != null)
        {
            query = query.setMaxRows(limit);
        }

        final List<models.RebelClient> rebels = query.findList();
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for(models.RebelClient rebel : rebels)
        {
            items.add(serialize(rebel));
        }

        return ok(result);
    }


    public static Result status()
    {
        final ObjectNode result = Json.newObject();
        // The count comes from RebelClient.getUniqueRebelsCount and ignores the filters and paging
        // that list uses.
        result.put(JSON_KEY_JREBEL_CLIENTS_COUNT, RebelClient.getUniqueRebelsCount());
        return ok(result);
    }


    public static Result getById(Long id)
    {
        final models.RebelClient rebel = RebelClient.find.byId(id);
        // An unknown id gives 404 with a message instead of an empty object.
        if(rebel == null)
        {
            return error(NOT_FOUND, "RebelClient not found.");
        }

        return ok(serialize(rebel));
    }


    private static JsonNode serialize(models.RebelClient jrebelClient)
    {
        final ObjectNode node = Json.newObject();
        node.put(JSON_KEY_ID, jrebelClient.getId());
        // The name key carries the client's username.
        node.put(JSON_KEY_NAME, jrebelClient.getUsername());
        node.put(JSON_KEY_IP, jrebelClient.getIp());
        node.put(JSON_KEY_VERSION, jrebelClient.getVersion());
        return node;
    }
}
