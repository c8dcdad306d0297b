/*
 * Serves the REST API for leases as JSON: a paged and date-filtered list, the active leases, lease
 * and seat counts, and lookup by id. The methods list, listActive and getById all share serialize,
 * so every lease object has the same shape, including nested rebel and token references by id. The
 * status figures are gathered from the Lease, License and SeatReservation models and split between
 * floating and managed license types. Each call reads its request parameters afresh, and nothing
 * is shared between calls.
 */
package controllers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.licensing.LicenseType;

import java.util.List;

import models.Lease;

import play.data.DynamicForm;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Rest API controller for leases.
 */
@With( ApiAuthentication.class )
public class RestLeases extends RestApiController
{
    /**
     * Several of these keys hold the same string "id", which is used at the top level and inside
     * the nested rebel and token objects.
     */
    public static final String JSON_KEY_ITEMS                        = "items";
    public static final String JSON_KEY_ID                           = "id";
    public static final String JSON_KEY_CREATED_AT                   = "createdAt";
    public static final String JSON_KEY_EXPIRED_AT                   = "expiredAt";
    public static final String JSON_KEY_EXPIRED_AT_DEPRECATED        = "expired_at";
    public static final String JSON_KEY_TOKEN                        = "token";
    public static final String JSON_KEY_TOKEN_ID                     = "id";
    public static final String JSON_KEY_REBEL                        = "rebel";
    public static final String JSON_KEY_REBEL_ID                     = "id";
    public static final String JSON_KEY_TOTAL_SEATS_FLOATING_COUNT   = "totalSeatsFloatingCount";
    public static final String JSON_KEY_TOTAL_SEATS_MANAGED_COUNT    = "totalSeatsManagedCount";
    public static final String JSON_KEY_FREE_SEATS_FLOATING_COUNT    = "freeSeatsFloatingCount";
    public static final String JSON_KEY_FREE_SEATS_MANAGED_COUNT     = "freeSeatsManagedCount";
    public static final String JSON_KEY_TOTAL_LEASES_COUNT           = "totalLeasesCount";
    public static final String JSON_KEY_ACTIVE_FLOATING_LEASES_COUNT = "activeFloatingLeasesCount";
    public static final String JSON_KEY_ACTIVE_MANAGED_LEASES_COUNT  = "activeManagedLeasesCount";
    public static final String JSON_KEY_ACTIVE_MANAGED_USERS_COUNT   = "activeManagedusersCount";


    /**
     * As in the other list endpoints, offset defaults to 0 and limit is optional; the optional
     * "from" and "until" parameters narrow the rows by date.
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

        com.avaje.ebean.ExpressionList<models.Lease> expressionList = Lease.find.where();
        if(params.get("from") != null)
        {
            try
            {
                 // "from" is read as epoch milliseconds. For example, from=86400000 keeps leases
                 // whose created_at is at or after one day past the epoch. A value that does not
                 // parse as a long gives 400.
                 expressionList.ge("created_at", new java.util.Date(Long.valueOf(params.get("from"))));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Incorrect 'from'.");
            }
        }

        if(params.get("until") != null)
        {
            try
            {
                 // "until" bounds updated_at, the column that serialize reports as expiredAt. With
                 // both bounds given, a lease must start at or after from and end at or before
                 // until.
                 expressionList.le("updated_at", new java.util.Date(Long.valueOf(params.get("until"))));
            }
            catch(NumberFormatException e)
            {
                return error(400, "Incorrect 'until'.");
            }
        }

        // Paging is applied after the date filters, so offset and limit count only the matching
        // leases.
        com.avaje.ebean.Query<models.Lease> query = expressionList.setFirstRow(offset);

        if(limit != null)
        {
            query = query.setMaxRows(limit);
        }

        final List<models.Lease> leases = query.findList();
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for(models.Lease lease : leases)
        {
            items.add(serialize(lease));
        }

        return ok(result);
    }


    public static Result listActive()
    {
        // Returns every lease that Lease.findAllActive yields; no paging or date parameters are
        // read.
        final List<models.Lease> leases = Lease.findAllActive();
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for(models.Lease lease : leases)
        {
            items.add(serialize(lease));
        }

        return ok(result);
    }


    public static Result status()
    {
        final ObjectNode result = Json.newObject();
        // Floating and managed figures are reported separately. Free seats come from License by
        // LicenseType, and the managed-user figure is the number of seats reserved in
        // SeatReservation.
        result.put(JSON_KEY_TOTAL_LEASES_COUNT,               Lease.getTotalCount());
        result.put(JSON_KEY_ACTIVE_FLOATING_LEASES_COUNT,     Lease.getActiveFloatingLeasesCount());
        result.put(JSON_KEY_FREE_SEATS_FLOATING_COUNT,        models.License.getFreeSeatsCount(LicenseType.LS_FLOATING));
        result.put(JSON_KEY_TOTAL_SEATS_FLOATING_COUNT,       models.License.getTotalFloatingSeatsCount());
        result.put(JSON_KEY_FREE_SEATS_MANAGED_COUNT,         models.License.getFreeSeatsCount(LicenseType.LS_MANAGED));
        result.put(JSON_KEY_ACTIVE_MANAGED_LEASES_COUNT,      Lease.getActiveManagedLeasesCount());
        result.put(JSON_KEY_ACTIVE_MANAGED_USERS_COUNT,       models.SeatReservation.getReservedSeatCount());
        result.put(JSON_KEY_TOTAL_SEATS_MANAGED_COUNT,        models.License.getTotalManagedSeatsCount());
        return ok(result);
    }


    public static Result getById(Long id)
    {
        final models.Lease lease = Lease.find.byId(id);
        if(lease == null)
        {
            // An unknown id gives 404 with a message.
            return error(NOT_FOUND, "Lease not found.");
        }

        return ok(serialize(lease));
    }


    private static JsonNode serialize(models.Lease lease)
    {
        final ObjectNode node = Json.newObject();
        node.put(JSON_KEY_ID, lease.getId());
        // A missing createdAt is written as an explicit JSON null instead of omitting the key, so
        // the field is present in every lease object.
        if(lease.getCreatedAt() != null)
        {
            node.put(JSON_KEY_CREATED_AT, lease.getCreatedAt().getTime().getTime());
        }
        else
        {
            node.putNull(JSON_KEY_CREATED_AT);
        }
        if(lease.getUpdatedAt() != null)
        {
            // expiredAt is taken from updatedAt and written under both expiredAt and expired_at,
            // so both keys carry the same number. The null branch likewise keeps both keys
            // present.
            node.put(JSON_KEY_EXPIRED_AT, lease.getUpdatedAt().getTime().getTime());
            node.put(JSON_KEY_EXPIRED_AT_DEPRECATED, lease.getUpdatedAt().getTime().getTime());
        }
        else
        {
            node.putNull(JSON_KEY_EXPIRED_AT);
            node.putNull(JSON_KEY_EXPIRED_AT_DEPRECATED);
        }
        // The nested rebel and token objects each carry only the referenced id, and both use the
        // key "id" whichever constant names it.
        ObjectNode rebelNode = node.putObject(JSON_KEY_REBEL);
        rebelNode.put(JSON_KEY_TOKEN_ID, lease.getRebel().getId());

        ObjectNode tokenNode = node.putObject(JSON_KEY_TOKEN);
        tokenNode.put(JSON_KEY_REBEL_ID, lease.getToken().getId());

        return node;
    }
}
