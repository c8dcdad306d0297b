/*
 * Acts as a Play action wrapper that admits a licensing client request only after a chain of
 * checks and then hands it to the wrapped action. The request form must carry guid and token, the
 * access token must exist, the email must meet the license type's rules, failover must permit
 * serving, the subnet must match and, outside test mode, the client signature must verify. It then
 * resolves or creates the user and client records, which may block, time out or hit a client
 * limit. The token, client and email are placed in ctx.args for the delegate, which is retried on
 * optimistic locking errors; most rejections are HTTP 200 with a JSON error body.
 */
package com.talnolio.ls.security;

import com.avaje.ebean.Ebean;
import com.talnolio.licensing.JRebelToLicenseServer2PublicKey;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.ByteUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.MiscUtil;

import java.util.Date;

import javax.persistence.OptimisticLockException;

import models.AccessToken;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.api.PlayException;
import play.api.mvc.Headers;
import play.core.enhancers.PropertiesEnhancer;
import play.data.DynamicForm;
import play.data.Form;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import scala.collection.Iterator;
import scala.collection.immutable.List;

/**
 * Be careful what you use here and how often requests hit this. High throughput operations should avoid anything
 * that does I/O, even if it's using a cache that happens to have very high ratio of cache-miss (i.e. it effectively
 * ends up doing the I/O operation a lot).
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Authenticate extends Action.Simple {

  private static final Logger log = LoggerFactory.getLogger(Authenticate.class);

  @Override
  public F.Promise<Result> call(Http.Context ctx) throws Throwable {

    // Header dumping only happens when trace is enabled and the configuration flag is set, though
    // the lines themselves are written at debug level.
    if (Authenticate.log.isTraceEnabled() && Configuration.isLogHttpRequests()) {
      Headers headers = ctx._requestHeader().headers();
      List<String> headerKeys = headers.keys().toList();
      Iterator<String> iterator = headerKeys.iterator();
      log.debug("request.host : " + ctx.request().host());
      log.debug("request.remoteAddress : " + ctx.request().remoteAddress());

      while (iterator.hasNext()) {
        String key = iterator.next();
        String val = headers.get(key).get();
        log.debug("request-header " + key + " : " + val);
      }
    }

    // Form.form().bindFromRequest() and the later Http.Context.current() calls read the thread's
    // current context, so it must be set before binding.
    Http.Context.current.set(ctx);

    DynamicForm data = Form.form().bindFromRequest();
    String tokenParam = data.get("token");
    String installationGuid = data.get("guid");
    if (installationGuid == null || tokenParam == null) {
      log.info("Unauthorized request from ip {} - installationGuid or token is null!", ctx.request().remoteAddress());
      return F.Promise.<Result>pure(ok(SimpleJsonResponse.getInvalidCredentialsResponse().toJson()));
    }

    AccessToken accessToken = AccessToken.findByToken(tokenParam);
    if (accessToken == null) {
      log.info("Unauthorized request from ip {} - access token {} not found!", ctx.request().remoteAddress(), tokenParam);
      return F.Promise.<Result>pure(ok(SimpleJsonResponse.getInvalidCredentialsResponse().toJson()));
    }

    // The email comes from the definedUserId field and is lowercased, so lookups by email are
    // case-insensitive on the client side.
    String definedUserId = getUserEmail(data);
    log.debug("DefinedUserId (email) {}", definedUserId);
    LicenseType licenseType = LicenseType.fromCode(accessToken.licenseType);
    // Managed licenses require an email; other license types may omit it, but any email that is
    // sent must still be valid.
    if(LicenseType.LS_MANAGED.equals(licenseType) && definedUserId == null) {
      log.info("Unauthorized request from ip {} - Email required for Managed token {}", ctx.request().remoteAddress(), accessToken);
      return F.Promise.<Result>pure(ok(SimpleJsonResponse.getEmailRequiredResponse().toJson()));
    }
    if(definedUserId != null && !EmailValidator.getInstance().isValid(definedUserId)) {
      log.info("Unauthorized request from ip {} - Email {} invalid!", ctx.request().remoteAddress(), definedUserId);
      return F.Promise.<Result>pure(ok(SimpleJsonResponse.getInvalidEmailResponse().toJson()));
    }

    if(!isFailoverAllowedToServeRequests()) {
      log.info("Unauthorized request from ip {} - Failover not allwed to serve requests!", ctx.request().remoteAddress());
      return F.Promise.<Result>pure(ok(SimpleJsonResponse.getFailoverNotAllowedResponse().toJson()));
    }

    //Lets check if the subnet went ok
    String remoteAddress = Http.Context.current().request().remoteAddress();
    // test the token's subnet mask against the raw remote address
    String subnetCidr = accessToken.getSubnetMask();
    // A null or blank subnet on the token means no address restriction.
    if (subnetCidr != null && !subnetCidr.trim().isEmpty()) {
      if (!IpUtil.isIpInRange(remoteAddress, subnetCidr)) {
        log.info("Unauthorized request from ip {} - Invalid subnet for token {}", ctx.request().remoteAddress(), accessToken);
        return F.Promise.<Result>pure(ok(SimpleJsonResponse.getInvalidSubnetResponse().toJson()));
      }
    }

    String nowString = data.get("clientTime");
    String signatureBase64 = data.get("signature");

    // signature check is skipped in test mode
    if (Play.application().isTest() == false) {
      // A missing clientTime or guid still builds the signed string, so the check fails unless the
      // signature matches that exact text.
      if (!validateClientSignature(installationGuid, nowString, signatureBase64)) {
        log.error("Unauthorized request from ip {} - Client signature validation failed!", ctx.request().remoteAddress());
        return F.Promise.<Result>pure(ok(SimpleJsonResponse.getSignatureErrorResponse().toJson()));
      }
    }

    // accessToken and installationGuid are both non-null at this point. So the next step is to get or create a user.

    String username = data.get("username");
    String version = data.get("rebelVersion");

    RebelUser rebelUser = null;

    if (definedUserId != null) {
      rebelUser = RebelUser.findByEmail(definedUserId);
    }
    RebelClient rebel = RebelClient.findByGUID(installationGuid);
      
    // A client still pending confirmation is answered before any user record is touched or
    // created.
    if(rebel != null && RebelClientState.PENDING.equals(rebel.getState())) {
      SimpleJsonResponse response = SimpleJsonResponse.getRebelClientPendingResponse();
      return F.Promise.<Result>pure(ok(response.toJson()));
    }
    
    // Without an email this is "", so an inactive managed user whose stored email is non-null gets
    // the emails-don't-match response at the check below.
    String requestEmail = definedUserId != null ? definedUserId : "";
    
    if(rebel != null) {
      RebelUser rebelClientRebelUser = rebel.getRebelUser();
      if(rebelClientRebelUser == null) {
        log.error("Unauthorized request from ip {} - The database migration is not finished!", ctx.request().remoteAddress());
        return F.Promise.<Result>pure(internalServerError("The database migration is not finished"));
      }

      // When the email points to a different user than the one attached to the client, the client
      // is moved to the email's user and the old user is deactivated and marked deleted.
      if (rebelUser != null && !rebelClientRebelUser.equals(rebelUser)) {
        log.warn("rebel user [id='{}'] found by email is not equal to one [id='{}'] in the rebel client",
            rebelClientRebelUser.getId(), rebelUser.getId());
        rebel.setRebelUser(rebelUser);
        rebelClientRebelUser.setIsActive(false);
        rebelClientRebelUser.setDeletedAt(new Date());
        rebel.save();
        rebelClientRebelUser.save();
      }
    }

    // Without an email match, the user already attached to the client is used.
    if (rebel != null && rebelUser == null) {
      rebelUser = rebel.getRebelUser();
    }

    // A new user is created even when no email was given, in which case its email stays null until
    // a later request supplies one.
    if (rebelUser == null) {
      rebelUser = new RebelUser();
      rebelUser.setCreatedAt(new Date());
      rebelUser.setIsActive(true);
      rebelUser.setEmail(definedUserId);
      rebelUser.save();
    } else {
      // Inactive users are rejected only for managed licenses; the response distinguishes an email
      // mismatch, a renamed user (pointing at the new email) and a blocked user.
      if (!rebelUser.getIsActive() && licenseType.equals(LicenseType.LS_MANAGED)) {
        SimpleJsonResponse response;
        if (requestEmail != null && !requestEmail.equals(rebelUser.getEmail())) {
          response = SimpleJsonResponse.getRebelUserEmailsDontMatchResponse(rebelUser.getEmail());
        }
        else {
          if(rebelUser.isRenamed()) {
            response = SimpleJsonResponse.getRebelUserRenamedResponse(rebelUser.getRenamedTo());
          } else {
            response = SimpleJsonResponse.getRebelUserBlockedResponse(rebelUser.getEmail());
          }
        }
        log.info("Unauthorized request from ip {} - {}", ctx.request().remoteAddress(), response.toString());
        return F.Promise.<Result>pure(ok(response.toJson()));
      }

      //check if the client has timed out
      if (RebelClientConfirmation.isActivationExpired(rebel)) {
        rebel.updateState(RebelClientState.TIMED_OUT);
        SimpleJsonResponse response = SimpleJsonResponse.getRebelClientTimedout();
        log.info("Unauthorized request from ip {} - {}", ctx.request().remoteAddress(), response.toString());
        return F.Promise.<Result>pure(ok(response.toJson()));
      }

      // The limit applies only when no client record exists yet for this guid, i.e. a new
      // installation joining an existing user.
      if (isRebelClientLimitExceeded(rebelUser, rebel)) {
        SimpleJsonResponse response = SimpleJsonResponse.getRebelClientsLimitExceeded();
        log.info("Unauthorized request from ip {} - {}", ctx.request().remoteAddress(), response.toString());
        return F.Promise.<Result>pure(ok(response.toJson()));
      }
      // Users created earlier without an email get it filled in from the first request that
      // carries one.
      if (rebelUser.getEmail() == null) {
        rebelUser.setEmail(definedUserId);
        rebelUser.save();
      }
    }

    // no rebel token entry (from our database) found, lets go ahead and create one
    if (rebel == null) {
      // A failed save is logged and swallowed; the unsaved client object still goes into ctx.args
      // and the request continues.
      try {
        rebel = new RebelClient();
        rebel.setInstallationGuid(installationGuid);
        rebel.setIp(remoteAddress);
        rebel.setUsername(username);
        rebel.setVersion(version);
        rebel.setRebelUser(rebelUser);
        rebel.setState(RebelClientState.NEW.getCode());

        log.info("Trying to create and save new RebelClient client [installationGuid = {}]",
                installationGuid);
        rebel.save();
      }
      catch (Exception jrex) {
        log.info("Caught exception while trying to create a new rebel_client during authentication. Trying to proceed. Exception-class = {}; installationGuid = {}; exception: {}",
                jrex.getClass().getName(), installationGuid, jrex.toString());
        // catch exception and continue 
      }
    } else {

      // Check if at least one of the fields is different in request data,
      // otherwise don't write to the database.
      boolean hasChangesToRebelFields = false;
      // Only non-null request values that differ from the stored ones count as changes, so an
      // unchanged client causes no database write.
      if (username != null && !username.equals(rebel.getUsername()))
        hasChangesToRebelFields = true;
      if (version  != null && !version.equals(rebel.getVersion()))
        hasChangesToRebelFields = true;
      if (remoteAddress != null && !remoteAddress.equals(rebel.getIp()))
        hasChangesToRebelFields = true;

      if (hasChangesToRebelFields) {
        log.debug("Updating rebel_client row due to changes in data (installationGuid = {}, rebel.id = {}, username = {}, version = {}, ip = {}",
                rebel.getInstallationGuid(), rebel.getId(), username, version, remoteAddress);
        try {
          // The direct SQL update writes all three columns by id, bypassing the entity, so the
          // loaded client object keeps its old values; a null username or version is written as
          // NULL when another field triggered the update.
          Ebean.createSqlUpdate("UPDATE rebel_client SET username = :username, version = :version, ip = :ip WHERE id = :rebelId")
              .setParameter("username", username)
              .setParameter("version", version)
              .setParameter("ip", remoteAddress)
              .setParameter("rebelId", rebel.getId())
              .execute();
        }
        catch (Exception jrex) {
          log.info("Caught exception while trying to do low-level update rebel's fields during authentication. Trying to proceed. Exception-class = {}; installationGuid = {}; rebel.id = {}, exception: {}",
                  jrex.getClass().getName(), installationGuid, rebel.getId(), jrex.toString());
        }
      }
    }

    // Downstream actions read these three keys from ctx.args.
    ctx.args.put("token", accessToken);
    ctx.args.put("rebel", rebel);
    ctx.args.put("definedUserId", definedUserId);

    return callWithOptimisticLockRecovery(ctx);
  }

  private String getUserEmail(DynamicForm data) {
    String email = data.get("definedUserId");
    if (email != null) {
      email = email.toLowerCase();
    }

    return email;
  }

  /**
   * A non-null client means an existing installation, which never counts against the limit; for a
   * new one, 2 active clients passes and 3 or more is rejected.
   */
  private boolean isRebelClientLimitExceeded(RebelUser rebelUser, RebelClient rebel) {
    if (rebel != null)  //existing client (not creating new one) -> will not exceed limit regardless of actual limit size
      return false;
      
    int count = RebelClient.findActiveCount(rebelUser.getId());
    log.debug("isRebelClientLimitExceeded - RebelUser {} - RebelClient {} - Active clients last 30 days {}", rebelUser, rebel, count);
    if (count < 3)
      return false;
    else
      return true;
  }

  /**
   * Retries the delegate on OptimisticLockException, thrown either directly or as the cause of a
   * Play ExceptionSource, for at most five attempts in total. After a failed attempt the finally
   * block either sleeps 100 to 599 ms (RandomUtils.nextInt(500) yields 0 to 499) and loops, or on
   * the fifth failure returns the JSON locking-error response. Any other Play exception is
   * rethrown.
   */
  private F.Promise<Result> callWithOptimisticLockRecovery(Http.Context ctx) throws Throwable {
    int counter = 0;
    boolean gotException = false;
    while(true) {

      try {
        // Resetting the flag on each attempt keeps the finally block from sleeping or returning
        // after a success or after the rethrow of an unrelated exception that follows an earlier
        // failed attempt.
        gotException = false;
        return delegate.call(ctx);
      } catch(OptimisticLockException e) {
        counter ++;
        gotException = true;
        // lease_id is whatever the delegate put in ctx.args and is used only for logging; it may
        // be null.
        Long leaseId = (Long) ctx.args.get("lease_id");
        String path = ctx._requestHeader().path();
        log.info("callWithOptimisticLockRecovery ended with unwrapped OptimisticLockException; will try again (lease.id = {}; path = {}; consecutive exception # {})",
            leaseId, path, counter);
        log.debug("callWithOptimisticLockRecovery exception (lease.id = " + leaseId + ") stack trace: ", e);
      } catch(PlayException.ExceptionSource ex) {
        // The cause's class must be exactly OptimisticLockException; subclasses fall through to
        // the rethrow branch.
        if (ex.cause != null && ex.cause.getClass().equals(OptimisticLockException.class)) {
          counter ++;
          gotException = true;
          Long leaseId = (Long) ctx.args.get("lease_id");
          String path = ctx._requestHeader().path();
          log.info("callWithOptimisticLockRecovery ended with OptimisticLockException wrapped by Play; will try again (lease.id = {}; path = {}; consecutive exception # {})",
              leaseId, path, counter);
          log.debug("callWithOptimisticLockRecovery exception was: {} ; wrapped exception is: {}", ex.toString(), ex.cause.toString());
          log.debug("callWithOptimisticLockRecovery exception (lease.id = " + leaseId + ") stack trace: ", ex.cause);
        } else {
          log.info("callWithOptimisticLockRecovery ended with wrapped Play exception: ", ex.cause);
          log.debug("Exception within callWithOptimisticLockRecovery:", ex);
          throw(ex);
        }
      } finally {
        if (gotException) {
          if (counter >= 5) {
            log.info("Permanent server-side optimistic locking error.. giving up");
            log.debug("Permanent server-side optimistic locking error - stack trace: ", new Exception("/synthetic exception for showing stack trace/"));
            return F.Promise.<Result>pure(ok(SimpleJsonResponse.getOptimisticLockingExceptionResponse().toJson()));
          } else {
            int sleepMilliseconds = 100 + RandomUtils.nextInt(500);
            log.debug("Optimistic locking exception for request from " + Http.Context.current().request().remoteAddress() +
                " .. trying again in " + sleepMilliseconds);
            MiscUtil.sleep(sleepMilliseconds);
          }
        }
      }
    }
  }

  /**
   * A primary instance always serves; a failover instance serves only while FailoverManager
   * reports the primary as down.
   */
  private boolean isFailoverAllowedToServeRequests() {
    if(FailoverManager.getInstance().amIFailover()) {
      return FailoverManager.getInstance().isPrimaryDownWithRechecking();
    }
    return true;
  }

  /**
   * The client is expected to have signed "guid;clientTime", e.g. guid "abc" and time "123" give
   * "abc;123", which is checked against the decoded signature with the class's public key.
   */
  protected static boolean validateClientSignature(String installationGuid, String nowString, String signatureBase64) {
    String clientSignedString = installationGuid + ";" + nowString;
    byte[] signature = ByteUtil.base64ToBytes(signatureBase64);
    log.debug("String probably signed by the client : " + clientSignedString);
    return JRebelToLicenseServer2PublicKey.validateSignature(clientSignedString, signature);
  }

}
