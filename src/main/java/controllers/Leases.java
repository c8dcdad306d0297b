/*
 * Serves the license lease endpoints: acquiring, refreshing and releasing a client's lease,
 * reserving managed seats, and answering connection, status, failover and statistics requests.
 * Every action reads the authenticated client, its access token and the request email from the
 * request context args under the HTTP_CONTEXT_PARAM keys, through the private getters. create and
 * update check seat counts per license type and may delete leases to stay within them; managed
 * licenses also reserve a seat through SeatReservationUtil. Refusals are returned as HTTP 200 with
 * a status in the JSON body; only delete and submitStatistics use error codes. Lease writes mix
 * ORM saves with raw SQL updates keyed on the client id.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlUpdate;
import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.json.FailoverUrlResponse;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.json.ValidateConnectionDto;
import com.talnolio.ls.dto.reporting.NewRebelClientConfirmedEvent;
import com.talnolio.ls.dto.reporting.OfflineSeatAcquiredEvent;
import com.talnolio.ls.dto.reporting.SeatAcquiredEvent;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.security.Authenticate;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.SeatReservationUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.AccessToken;
import models.Event;
import models.EventType;
import models.Lease;
import models.License;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.db.ebean.Transactional;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * Each action runs behind Authenticate; the getters below cast context args and return null when
 * an arg is absent, and most actions dereference the client and token without checking.
 */
@With(Authenticate.class)
public class Leases extends JsonController {

    private static final Logger log = LoggerFactory.getLogger(Leases.class);

    /**
     * Request parameter names read from the bound form; the public ones are shared as constants
     * outside this class.
     */
    public static final String REQUEST_PARAM_USERNAME = "username";
    public static final String REQUEST_PARAM_INSTALLATION_GUID = "guid";
    public static final String REQUEST_PARAM_CLIENT_TIME = "clientTime";
    public static final String REQUEST_PARAM_TOKEN = "token";

    /**
     * Read only by submitStatistics; both must parse as longs or the request is refused with 400.
     */
    private static final String REQUEST_PARAM_REDEPLOY_TIME = "duration";
    private static final String REQUEST_PARAM_REDEPLOYS_COUNT = "redeploys";

    /**
     * The randomness value is passed unchanged into the lease JSON; the offline parameter counts
     * in create by its presence alone, while update parses its value.
     */
    private static final String REQUEST_PARAM_RANDOMNESS = "randomness";
    private static final String REQUEST_PARAM_OFFLINE = "offline";
    private static final String REQUEST_PARAM_OFFLINE_DAYS = "offlineDays";
    public static final String REQUEST_PARAM_REBEL_VERSION = "rebelVersion";
    private static final String REQUEST_PARAM_CLIENT_PROTOCOL_VERSION = "clientProtocolVersion";
    public static final String REQUEST_PARAM_DEFINED_USER_ID = "definedUserId";

    public static final String REQUEST_PARAM_SIGNATURE = "signature";

    /**
     * Keys of values in Http.Context args; DEFINED_USER_ID holds the email the request asks for,
     * read by getRequestEmail.
     */
    public static final String HTTP_CONTEXT_PARAM_REBEL = "rebel";
    public static final String HTTP_CONTEXT_PARAM_TOKEN = "token";
    /**
     * Written by storeLeaseIdInContext whenever an action finds a lease.
     */
    public static final String HTTP_CONTEXT_PARAM_LEASE_ID = "lease_id";
    public static final String HTTP_CONTEXT_PARAM_DEFINED_USER_ID = "definedUserId";

// ------------------------------------------------------------------------
// API
// ------------------------------------------------------------------------

    public static Result all() {
        // Lists every active lease of the calling client as JSON, whatever token it belongs to.
        return ok(Json.toJson(Lease.findAllActiveByRebel(getRebel().getId())));
    }

    /**
     * Runs in an Ebean transaction, so the deletions and writes made here are committed together
     * when the action completes normally.
     */
    @Transactional
    public static Result create() {

        //we have to perform a lot of checks for here, so better measure performance
        final StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        String remoteAddress = request().remoteAddress();
        log.debug("Incoming request for lease create from " + remoteAddress);

        //use existing rebel client (safe)
        RebelClient rebel = getRebel();
        // Reloads the client from the database so the state and user checks below see current
        // values rather than those loaded during authentication.
        rebel.refresh();
        List<Lease> allRebelsLeases = Lease.findAllActiveByRebel(rebel.getId());
        AccessToken token = getToken();

        //try to get a lease which is linked with the rebel client and the token
        Lease lease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.getId(), token.getId());


        // Only LS_FLOATING and LS_MANAGED are handled below; any other type fails canGetNewSeat
        // and so cannot get a new lease.
        LicenseType licenseType = LicenseType.fromCode(token.licenseType);

        String requestEmail = getRequestEmail();

        SimpleJsonResponse resp = null;
        // A managed email mismatch is answered before any lease is deleted or written.
        resp = checkForManagedEmailChange(rebel, requestEmail, licenseType);
        if (resp != null) {
            return ok(resp.toJson());
        }

        Lease activeManagedSeatLease = null;

        // For a managed user with a reservation, the lease held by the reserving client is
        // remembered; it can belong to a different client of the same user and is deleted once
        // this request reserves the seat.
        SeatReservation activeSeatReservation = null;
        RebelUser rebelUser = rebel.getRebelUser();
        if (rebelUser != null) {
            activeSeatReservation = SeatReservation.findActive(rebelUser);
            if (activeSeatReservation != null) {
                log.debug("Seat reservation exists for {} ", rebelUser.getEmail());
                activeManagedSeatLease = Lease.findUniqueActiveByRebel(activeSeatReservation.getRebelClient().getId());
            }
        }

        // Only an existing lease has an id at this point; for a new lease the arg stays unset.
        storeLeaseIdInContext(lease);


        // A floating token is refused while the same active user holds a managed seat reservation.
        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Create lease failed: rebel user emails dont match: {}", rebel.toString());
            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }

        // A managed request whose token differs from the one on the user's reservation is refused
        // instead of moving the reservation, unlike validateConnection.
        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            if (isUsingAnotherToken(token, activeSeatReservation)) {
                log.info("is using another token while creating lease");
                return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse().toJson());
            }
        }

        // Removes every other active lease of this client, so at most the token-matching lease
        // survives; e.g. leases A (token 1) and B (token 2) with a token 1 request leave only A.
        // This runs after the refusals above, so refused requests keep their leases.
        for (Lease aLease : allRebelsLeases) {

            if (!aLease.equals(lease)) {
                log.debug("Will delete a non-unique active lease discovered by Leases#create (id = {})", aLease.getId());
                Lease.deleteLease(aLease);
            }
        }

        // isExisting decides both the seat check here and, later, whether the lease is inserted or
        // updated with raw SQL.
        boolean isExisting = lease != null;

        //try to read the request parameters
        DynamicForm data = Form.form().bindFromRequest();

        //create a new lease if necessary
        if (isExisting == false) {

            // Seats are counted only for new leases; an existing lease goes through the
            // over-subscription check instead.
            if (hasFreeSeats(rebel, token, licenseType, activeSeatReservation) == false) {
                log.info("Refusing to give out new lease - no free seats! (ip = {}, os_username = {})", remoteAddress, rebel.getUsername());
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            //create a new lease
            lease = new Lease();

            //save the time difference
            long clientTimeLong = Long.parseLong(data.get(REQUEST_PARAM_CLIENT_TIME));
            // Stores client clock minus server clock; e.g. client 1,000,500 ms and server
            // 1,000,000 ms gives +500. A missing or non-numeric clientTime makes Long.parseLong
            // throw.
            lease.setTimeDifference(clientTimeLong - System.currentTimeMillis());

            //set the rebel client and token references
            lease.setRebel(rebel);
            lease.setToken(token);

            // The lease keeps the license type code so later seat checks can count per type.
            lease.setLicenseType(licenseType.getCode());

        } else {

            //the license might be over-subscribed
            // => check that the used seat count is OK, and if not - kill the old lease so that the new one
            //    can be acquired
            if (hasValidLicenseForLeaseUpdate(lease) == false) {
                // hasValidLicenseForLeaseUpdate has already deleted the lease when it returns
                // false, so the client gets seats-exhausted and must create again.
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            log.debug("Re-using existing lease (id = {})", lease.getId());
        }

        // Any value, even "false", makes the request offline because only presence is tested.
        boolean isOfflineRequest = false;
        if (data.get(REQUEST_PARAM_OFFLINE) != null) {
            isOfflineRequest = true;
        }

        //update the timestamp - mark that the user has been doing something with the token
        final Calendar now = Calendar.getInstance();
        // The new timestamp is only set on the in-memory lease here; it reaches the database
        // through the save or the raw UPDATE below.
        lease.setUpdatedAt(now);


        // Marks the client active with raw SQL; this runs before the offline and managed-seat
        // refusals, so a refused request still updates last_active_at.
        Ebean.createSqlUpdate("UPDATE rebel_client SET last_active_at = :lastActiveAt WHERE id = :rebelId")
                .setParameter("lastActiveAt", now.getTime())
                .setParameter("rebelId", rebel.getId())
                .execute();

        if (isOfflineRequest) {
            if (Configuration.isOfflineTokensForbidden()) {
                log.info("Refusing to give out an offline lease - offline leases are forbidden for this server!");
                return ok(SimpleJsonResponse.getOfflineLeaseForbiddenResponse().toJson());
            }

            // Offline days default to 1; an unparsable value silently keeps 1, and no range is
            // applied before prepareOfflineLease.
            int days = 1;
            String daysParam = data.get(REQUEST_PARAM_OFFLINE_DAYS);
            if (daysParam != null) {
                try {
                    days = Integer.valueOf(daysParam);
                } catch (NumberFormatException e) {
                }
            }
            lease.prepareOfflineLease(days);

            // Offline acquisitions are tracked on every call, whereas online acquisitions are
            // tracked only for new leases.
            Global.sendTrackingMessage(new OfflineSeatAcquiredEvent(lease, days, rebelUser.getEmail()));
        } else {
            lease.prepareOnlineLease();
        }

        // For Managed Licenses we need to mark seat as used on our server too
        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            // true marks this as a first reservation request; any status other than SUCCESS is
            // returned as is, before the lease is saved or updated.
            SimpleJsonResponse reserveSeatResp = reserveManagedSeat(true);
            if (!reserveSeatResp.getStatusCode().equals("SUCCESS")) {
                return ok(reserveSeatResp.toJson());
            } else {
                //if managed seat gets reserved in this request, we will delete other leases of this rebelclient
                if (activeManagedSeatLease != null && !activeManagedSeatLease.equals(lease)) {
                    // The seat has moved to this request, so the reserving client's old lease is
                    // removed unless it is the same lease.
                    Lease.deleteLease(activeManagedSeatLease);
                }
            }
        }

        //an ACTIVATED client calling /create is a new confirmed client => tell the tracking system
        if (RebelClientState.ACTIVATED.equals(rebel.getState())) {
            //tell the reporting system that we just confirmed (used) a new client!
            Global.sendTrackingMessage(new NewRebelClientConfirmedEvent(rebelUser.getEmail(), rebel));
        }

        //since we are creating a new lease, the client is confirmed for sure!
        rebel.updateState(RebelClientState.CONFIRMED);

        // A new lease is inserted through the ORM; an existing one is written with a raw UPDATE on
        // every non-expired lease of this client, which after the cleanup loop is only this lease.
        if (isExisting == false) {

            //let's go for the extra performance - use raw SQL to insert a record if it's not already there
            //because we want to ignore already inserted entries (might be conflicting).
            //We are still certain that the rebel client ID and the token ID are valid and exist as records.
            lease.save();
            // MERGE with a KEY clause inserts the token-client link only if that pair is absent,
            // so repeated creates do not fail on a duplicate row.
            Ebean.createSqlUpdate("MERGE INTO access_token_rebel_client(access_token_id, rebel_client_id) KEY(access_token_id, rebel_client_id)   VALUES(:tokenId, :rebelId)")
                    .setParameter("tokenId", token.getId())
                    .setParameter("rebelId", rebel.getId())
                    .execute();

            // Only new online leases are tracked here; offline ones were tracked when prepared.
            if (isOfflineRequest == false) {
                //tell the reporting system that we just got a ONLINE seat from a rebel!
                Global.sendTrackingMessage(new SeatAcquiredEvent(lease, rebelUser.getEmail()));
            }

        } else {

            //update the lease data
            Ebean.createSqlUpdate("UPDATE lease "
                    + "  SET updated_at = :updatedAt, offline = :offline, "
                    + "valid_from = :validFrom, valid_until = :validUntil "
                    + "  WHERE expired = 0 AND rebel_id = :rebelId")
                    .setParameter("updatedAt", CalendarUtil.toDate(lease.getUpdatedAt()))
                    .setParameter("offline", lease.getOffline())
                    .setParameter("validFrom", CalendarUtil.toDate(lease.getValidFrom()))
                    .setParameter("validUntil", CalendarUtil.toDate(lease.getValidUntil()))
                    .setParameter("rebelId", rebel.getId())
                    .execute();
        }

        // May be null when the client sends no randomness; it is handed to the JSON builder as is.
        String clientRandomness = data.get(REQUEST_PARAM_RANDOMNESS);

        JsonNode jsonResponse = lease.toLeaseCreateJson(clientRandomness);

        stopwatch.stop();

        if (isExisting) {
            log.info("Leases#create is re-using an existing lease (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)",
                    lease.getId(), rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
        } else {
            log.info("Giving out a new lease (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)",
                    lease.getId(), rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
        }
        // The JSON is built from the in-memory lease, which holds the validity window set by
        // prepareOnlineLease or prepareOfflineLease.
        return ok(jsonResponse);
    }

    /**
     * Checks free seats first in the global license for the type, then in the token, each through
     * canGetNewSeat. A refusal at either step logs and records a NO_MORE_SEATS event; the token
     * count is not read if the global check fails.
     */
    private static boolean hasFreeSeats(RebelClient rebel, AccessToken token, LicenseType licenseType, SeatReservation activeSeatReservation) {


        final boolean hasSeatReservation = activeSeatReservation != null;
        final long freeSeatsInGlobalLicense = License.getFreeSeatsCount(licenseType);
        if (!canGetNewSeat(licenseType, hasSeatReservation, freeSeatsInGlobalLicense)) {
            log.info("Refused lease acquire request: seats exhausted! (requester ip = {}, os-username = {})", rebel.getIp(), rebel.getUsername());
            addNoMoreSeatsEvent(licenseType);
            return false;
        }

        long freeSeatsInToken = token.countUnusedSeats();
        if (!canGetNewSeat(licenseType, hasSeatReservation, freeSeatsInToken)) {
            // also check the free seats in this token
            log.info("Refused lease acquire request: seats for token {} exhausted!  (requester ip = {}, os-username = {})", token.getName(), rebel.getIp(), rebel.getUsername());
            addNoMoreSeatsEvent(licenseType);
            return false;
        }

        return true;
    }

    private static void addNoMoreSeatsEvent(LicenseType licenseType) {
        // Passes the total seat count and a cutoff one hour before now to
        // Event.addIfPreviousOlderThan.
        Event.addIfPreviousOlderThan(EventType.NO_MORE_SEATS, getCurrentUser(), License.getTotalSeatsCount(licenseType), DateTime.now().minusHours(1).toDate());
    }

    /**
     * Endpoint form of the reservation: passes false, so it is not treated as the first
     * reservation request.
     */
    @Transactional
    public static Result reserveManagedSeat() {

        return ok(reserveManagedSeat(false).toJson());
    }

    /**
     * Reads token and client from the context and refreshes the client before delegating, so the
     * reservation sees current client data.
     */
    private static SimpleJsonResponse reserveManagedSeat(boolean isFirstReserveReq) {
        log.debug("Incoming request for reserve seat. should reserve? = {}", isFirstReserveReq);
        final AccessToken accessToken = getToken();
        final RebelClient rebelClient = getRebel();
        rebelClient.refresh();

        return SeatReservationUtil.prepareAndReserveSeat(isFirstReserveReq, accessToken, rebelClient);
    }

    /**
     * Floating needs at least one free seat. Managed allows zero free seats when the user already
     * holds a reservation, and needs at least one otherwise; e.g. managed with a reservation and 0
     * free gives true, without one gives false. Other types always give false.
     */
    private static boolean canGetNewSeat(LicenseType licenseType, boolean hasSeatReservation, long freeSeatCount) {
        boolean result;
        switch (licenseType) {
            case LS_FLOATING:
                result = freeSeatCount > 0;
                break;
            case LS_MANAGED:
                result = hasSeatReservation ? freeSeatCount >= 0 : freeSeatCount > 0;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Not transactional, so each raw UPDATE commits on its own.
     */
    public static Result update(Long id) {

        //we might need to perform a lot of checks for here, so better measure performance
        final StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        String remoteAddress = request().remoteAddress();

        log.debug("Incoming request for lease update " + remoteAddress);

        RebelClient rebel = getRebel();
        rebel.refresh();
        // no active lease with this id means it has expired
        Lease lease = Lease.findActiveByIdAndRebel(id, rebel.getId());
        if (lease == null) {
            log.info("Unable to update, lease is already expired (leaseId = {}; ip =  {})", id, remoteAddress);
            return ok(SimpleJsonResponse.getLeaseExpiredResponse().toJson());
        }

        // On over-subscription the lease is deleted inside the check and seats-exhausted is
        // returned.
        if (hasValidLicenseForLeaseUpdate(lease) == false) {
            return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
        }

        storeLeaseIdInContext(lease);

        //try to read the request parameters
        DynamicForm data = Form.form().bindFromRequest();

        Date now = new Date();
        String offline = data.get(REQUEST_PARAM_OFFLINE);
        if (offline != null) {
            // Boolean.valueOf yields true only for "true" in any case, so any other value stores
            // false. The UPDATE targets every non-expired lease of the client, not only the lease
            // with this id.
            Ebean.createSqlUpdate("UPDATE lease SET updated_at = :updatedAt, offline = :offline "
                    + "WHERE expired = 0 AND rebel_id = :rebelId")
                    .setParameter("updatedAt", now)
                    .setParameter("offline", Boolean.valueOf(offline))
                    .setParameter("rebelId", rebel.getId()).execute();
        } else {
            Ebean.createSqlUpdate("UPDATE lease SET updated_at = :updatedAt WHERE expired = 0 AND rebel_id = :rebelId").setParameter("updatedAt", now).setParameter("rebelId", rebel.getId()).execute();
        }

        // Built from the lease loaded before the raw UPDATE, since that SQL does not change the
        // loaded object.
        JsonNode jsonResponse = lease.toLeaseUpdateJson();

        stopwatch.stop();

        log.debug("Updated a lease (lease.id = {}; ip = {}; time spent = {} ms)", id, remoteAddress, stopwatch.getTime());

        return ok(jsonResponse);
    }

    public static Result delete(Long id) {
        log.debug("Incoming request for deleting lease (id={}) from address {}", id, Http.Context.current().request().remoteAddress());
        RebelClient rebel = getRebel();
        rebel.refresh();
        Lease lease = Lease.findActiveByIdAndRebel(id, rebel.getId());
        // Called before the null check; with a null lease it stores nothing.
        storeLeaseIdInContext(lease);
        if (lease == null) {
            return error(404, "License lease expired.", "Lease not found. It might have expired.");
        }

        // Only an active lease of the calling client can be deleted; other ids get 404.
        Lease.deleteLease(lease);

        return ok(SimpleJsonResponse.getSuccessResponse().toJson());
    }

    public static Result getFailover() {

        log.debug("Incoming request for failover URL from " + Http.Context.current().request().remoteAddress());

        String failoverUrl = Setting.getFailoverUrl();

        // An unset or empty setting counts as not configured.
        if ((failoverUrl == null) || "".equals(failoverUrl)) {

            //failover has not been configured
            return ok(SimpleJsonResponse.getFailoverNotConfiguredResponse().toJson());

        } else {
            FailoverUrlResponse response = new FailoverUrlResponse(failoverUrl);
            return ok(Json.toJson(response));
        }

    }

    public static Result submitStatistics() {

        log.info("Incoming usage statistics from " + Http.Context.current().request().remoteAddress());

        RebelClient rebel = getRebel();
        rebel.refresh();
        // Statistics are accepted only while the client holds an active lease for the request's
        // token; otherwise 409.
        Lease lease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.getId(), getToken().getId());

        //must check if we have a lease
        if (lease == null) {
            return error(409, "License lease expired.", "No active leases.");
        }

        storeLeaseIdInContext(lease);

        Date now = new Date();
        // redeployed_at is written before the numbers are parsed, so a later 400 still leaves it
        // updated.
        Ebean.createSqlUpdate("UPDATE lease SET redeployed_at = ? WHERE id = ?").setParameter(1, now).setParameter(2, lease.getId()).execute();

        DynamicForm data = Form.form().bindFromRequest();

        //Logging statistics only if the sent values are properly parsed to numbers
        Statistics stats = new Statistics();
        try {
            // Long.valueOf throws NumberFormatException for a missing parameter as well as a
            // malformed one, so both give 400.
            stats.setRedeploys(Long.valueOf(data.get(REQUEST_PARAM_REDEPLOYS_COUNT)));
            stats.setDuration(Long.valueOf(data.get(REQUEST_PARAM_REDEPLOY_TIME)));
        } catch (NumberFormatException e) {
            return error(400, "Statistics not updated.", "Malformed redeploys or duration.");
        }
        stats.setRebel(rebel);
        stats.setToken(getToken());
        stats.save();
        return ok(SimpleJsonResponse.getSuccessResponse().toJson());

    }

    /**
     * Handles a change of request email, then for managed tokens checks seats and reserves one,
     * then applies the floating-token rule. A token differing from the reservation's is moved onto
     * the reservation rather than refused.
     */
    public static Result validateConnection() {

        log.debug("Connection validation request from " + Http.Context.current().request().remoteAddress());

        // the available authentication token, already verified
        AccessToken token = getToken();
        RebelClient rebel = getRebel();

        String requestEmail = getRequestEmail();

        log.debug("rebel user is blocked? " + !rebel.getRebelUser().getIsActive());
        String rebelUserEmail = rebel.getRebelUser().getEmail();

        // An absent request email keeps the current user; only a different email starts the rename
        // handling.
        if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
            log.debug("different email");

            RebelUser newRebelUser = RebelUser.findByEmail(requestEmail, false);

            // If the requested email belongs to a user already renamed away, the client is told
            // the current email instead of creating another user.
            if (newRebelUser != null && newRebelUser.isRenamed()) {
                log.info("renamed to {}", rebelUserEmail);
                return ok(SimpleJsonResponse.getRebelUserRenamedResponse(rebelUserEmail).toJson());
            }

            // Keep track of the renaming of a user:

            // 1. Create a new RebelUser with the new email
            RebelUser rebelUserWithNewEmail = new RebelUser();
            rebelUserWithNewEmail.setEmail(requestEmail);
            rebelUserWithNewEmail.setCreatedAt(new Date());
            rebelUserWithNewEmail.setIsActive(true);
            rebelUserWithNewEmail.save();

            // 2. Mark the current RebelUser as inactive and renamed to the new email
            rebel.getRebelUser().setIsActive(false);
            rebel.getRebelUser().setRenamedTo(requestEmail);
            rebel.getRebelUser().save();

            // 3. Associate the current RebelClient with new RebelUser
            rebel.setRebelUser(rebelUserWithNewEmail);
            rebel.save();

        }
        // Looked up after the possible rename, so it uses the client's current user.
        SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser());
        LicenseType licenseType = LicenseType.fromCode(token.licenseType);
        if (LicenseType.LS_MANAGED.equals(licenseType)) {

            if (hasFreeSeats(rebel, token, licenseType, activeSeatReservation) == false) {
                log.info("won't reserve a seat: no seats available");
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            // Reserves with isFirstReserveReq true; any non-SUCCESS status is returned to the
            // client.
            SimpleJsonResponse reserveSeatResp = reserveManagedSeat(true);
            if (!reserveSeatResp.getStatusCode().equals("SUCCESS")) {
                return ok(reserveSeatResp.toJson());
            }
        }

        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Validate connection Failed: Rebel User Emails Dont Match: {}", rebel);
            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }

        if (isUsingAnotherToken(token, activeSeatReservation)) {
            log.info("is using another token while activating");
            // Points the existing reservation at the request's token; the returned row count is
            // only logged.
            Integer count = SeatReservation.updateAccessToken(activeSeatReservation, token);
            log.debug("updated {} rows", count);
        }

        //everything ok
        final ValidateConnectionDto dto = new ValidateConnectionDto();
        return ok(Json.toJson(dto));
    }


    /**
     * Polled by clients waiting for approval; the client is found by the guid form field, not by
     * the authenticated client. An unknown guid still returns the ok DTO.
     */
    public static Result licenseStatus() {

        log.debug("License status request from " + Http.Context.current().request().remoteAddress());


        DynamicForm data = Form.form().bindFromRequest();

        String guid = data.get("guid");

        log.debug("guid " + guid);

        //validating again because the client has polled the status again, it might have not been approved initially

        //fetch the rebel client by using the GUID
        RebelClient rc = RebelClient.findByGUID(guid);

        if (rc != null) {


            log.debug("current state "+rc.getState());

            SimpleJsonResponse response = null;
            // TIMED_OUT, ACTIVATED and PENDING each end the request with their own response; any
            // other state falls through to the email and token checks.
            switch (rc.getState()) {
                case TIMED_OUT:
                    response = SimpleJsonResponse.getRebelClientTimedout();
                    break;
                case ACTIVATED:
                    response = SimpleJsonResponse.getRebelClientActivatedResponse();
                    break;
                case PENDING:
                    response = SimpleJsonResponse.getRebelClientPendingResponse();
                    break;
            }

            if (response == null) {

                AccessToken token = getToken();
                LicenseType licenseType = LicenseType.fromCode(token.licenseType);
                // The email check uses the client found by guid, while the token check below uses
                // the authenticated client from the context.
                response = checkForManagedEmailChange(rc, getRequestEmail(), licenseType);
            }
            if (response != null) {
                return ok(response.toJson());
            }

            AccessToken token = getToken();
            RebelClient rebel = getRebel();
            SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser());
            if (isUsingAnotherToken(token, activeSeatReservation)) {
                log.info("is using another token while checking license status");
                return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse().toJson());
            }

        } else {
            log.debug("Rebel client is not found.");

        }

        //everything ok
        final ValidateConnectionDto dto = new ValidateConnectionDto();
        return ok(Json.toJson(dto));

    }

// ------------------------------------------------------------------------
// Private methods
// ------------------------------------------------------------------------

    private static RebelClient getRebel() {
        // Values set in the context by the authentication step; each getter returns null when its
        // arg is missing.
        return (RebelClient) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_REBEL);
    }

    private static AccessToken getToken() {
        return (AccessToken) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_TOKEN);
    }

    private static String getRequestEmail() {
        return (String) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_DEFINED_USER_ID);
    }

    /**
     * A null lease leaves any earlier lease id in the context unchanged.
     */
    private static void storeLeaseIdInContext(Lease lease) {
        if (lease != null) {
            Http.Context.current().args.put(HTTP_CONTEXT_PARAM_LEASE_ID, lease.getId());
        }
    }

    /**
     * Compares the count of active leases of the lease's type with the total seats of that type;
     * equality passes. E.g. 10 seats with 11 active leases fails, and the given lease is then
     * deleted before returning false.
     */
    private static boolean hasValidLicenseForLeaseUpdate(Lease lease) {

        long totalSeatsCount = License.getTotalSeatsCount(lease.getLicenseType()).intValue();
        int activeSeats = Lease.getActiveLeasesCount(lease.getLicenseType());

        log.debug("totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);

        boolean canUpdate = (activeSeats <= totalSeatsCount);

        if (canUpdate == false) {
            log.info("can't update lease - totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);
            //delete the lease in this case to stay consistent/up-to-date
            Lease.deleteLease(lease);
        }

        return canUpdate;
    }

    /**
     * True only for a floating token when the user has an active managed reservation and is
     * active; a blocked user is let through.
     */
    private static boolean shouldPreventUsingFloatingToken(RebelClient rebel, SeatReservation activeSeatReservation, LicenseType licenseType) {
        if (LicenseType.LS_FLOATING.equals(licenseType)) {
            log.debug("type=LS_FLOATING, activeSeatReservation={}, blocked={}", activeSeatReservation, !rebel.getRebelUser().getIsActive());
            if (activeSeatReservation != null) {
                //Rebel user has active seat reservation and we also have seats with this user's email in floating LS -> error
                if (rebel.getRebelUser().getIsActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing reservation never counts as another token; otherwise AccessToken.equals decides.
     */
    private static boolean isUsingAnotherToken(AccessToken tokenFromRequest, SeatReservation activeSeatReservation) {
        if (activeSeatReservation != null && !tokenFromRequest.equals(activeSeatReservation.getAccessToken())) {
            log.info("request token {}, current token  {}", tokenFromRequest.getName(), activeSeatReservation.getAccessToken().getName());
            log.info("current token {}", activeSeatReservation.getAccessToken().getName());
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns null when there is nothing to report: a non-managed type, no request email, the same
     * email, or no active reservation for the current user. Otherwise it returns a renamed
     * response when the request email's user has been renamed, or an emails-mismatch response,
     * both carrying the current email. The current user's email is read before the license type is
     * checked.
     */
    private static SimpleJsonResponse checkForManagedEmailChange(RebelClient rebel, String requestEmail, LicenseType licenseType) {

        String rebelUserEmail = rebel.getRebelUser().getEmail();

        log.debug("rebel user is blocked={}, isRenamed={}", !rebel.getRebelUser().getIsActive(), rebel.getRebelUser().isRenamed());

        if (!LicenseType.LS_MANAGED.equals(licenseType)) {
            log.debug("is not managed");
            return null;
        } else {

            if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
                log.info("emails don't match");
                // user is trying to activate with other email that the one that is reserved
                SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser());
                log.debug("activeSeatReservation " + activeSeatReservation);

                if (activeSeatReservation == null) {
                    return null;
                }

                RebelUser rebelUserRenamed = RebelUser.findByEmail(requestEmail, false);

                if (rebelUserRenamed != null && rebelUserRenamed.isRenamed()) {
                    log.info("request email is renamed to {}", requestEmail);
                    return SimpleJsonResponse.getRebelUserRenamedResponse(rebelUserEmail);
                } else {
                    return SimpleJsonResponse.getRebelUserEmailsDontMatchResponse(rebelUserEmail);
                }
            } else {
                return null;
            }
        }

    }
}
