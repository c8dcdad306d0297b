/*
 * Cleans the license table and records expiry events in four passes run in a fixed order. It drops
 * duplicate uids, drops licenses whose stored data no longer matches their signed raw license, and
 * drops evaluation licenses once real licenses exist. It then adds a LICENSE_EXPIRE event for each
 * expired license that has none yet. Each pass returns a count, and any deletion triggers
 * Global.sendIdentifyMessage. Deduplicating first means the per-license integrity pass loads fewer
 * rows.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionFactory;
import com.avaje.ebean.SqlRow;
import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.Global;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.Event;
import models.EventType;
import models.License;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInvalidatorJob implements Runnable {

  private final static Logger log = LoggerFactory.getLogger(LicenseInvalidatorJob.class);
  private static final LicenseInvalidatorJob instance = new LicenseInvalidatorJob();

  public static LicenseInvalidatorJob getInstance() {
    return instance;
  }

  private LicenseInvalidatorJob() { }

  @Override
  public void run() {

    log.info("Running LicenseInvalidatorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    int deletedDuplicateLicenses = deleteDuplicateLicenses();
    int deletedInvalidLicenses = deleteLicensesFailingIntegrityCheck();
    int deletedUnallowedEvals = deleteUnallowedEvaluationLicenses();
    int licenseExpirationEvents = createEventsForExpiredLicenses();
    // Expiry events alone do not trigger the identify message, since they delete no license rows.
    if (deletedDuplicateLicenses > 0 || deletedInvalidLicenses > 0 || deletedUnallowedEvals > 0 ){
        Global.sendIdentifyMessage();
    }

    log.info("LicenseInvalidatorJob completed in {} ms; deleted {} duplicate licenses, {} invalid licenses, {} unallowed" +
            " evaluation licenses; created {} license expiration events.",
        StopWatchUtil.stopAndGetTime(stopwatch), deletedDuplicateLicenses, deletedInvalidLicenses,
        deletedUnallowedEvals, licenseExpirationEvents
    );
  }

    private int deleteDuplicateLicenses() {
        // only the license with the lowest id is kept for each uid
        int duplicates = Ebean.createSqlUpdate(
                "DELETE FROM License WHERE id NOT IN (" +
                        "  SELECT MIN(id) FROM License GROUP BY uid" +
                        ")").execute();
        if (duplicates > 0) {
            log.error(String.format("Deleted %d duplicate licenses.", duplicates));
        }

      return duplicates;
    }


  private int deleteLicensesFailingIntegrityCheck() {
    int deletedLicenses = 0;
    List<License> licenses = License.find.all();
    License mirror = null;

    for(License license: licenses) {
      try{
        if(license.isValid()) {
          // The mirror is rebuilt from the stored raw license, loaded with the public key, and the
          // row's own fields are then compared against it.
          mirror = new License(UserLicense.loadInstance(license.getRawLicense(), JRebelPublicKey.getPublicKey()));

          if(!license.checkIntegrityAgainst(mirror)) {
            log.warn("License didn't pass the integrity check.. deleting it");
            log.info("(License loaded from database : " + license.toString() + ")");
            log.info("(License mirror: " + mirror.toString() + ")");
            license.delete();
            deletedLicenses++;
          }
        }
        else {
          log.warn("License didn't pass the integrity check.. deleting it (license.id={}, license.uid={})", license.getId(), license.getUid());
          // Perpetual licenses get a removal event before deletion. If reloading the raw license
          // throws here, the catch below deletes the row without that event.
          if(License.isPerpetual(UserLicense.loadInstance(license.getRawLicense(), JRebelPublicKey.getPublicKey()))) {
              Event.add(EventType.LICENSE_PERPETUAL_REMOVAL, null, license);
          }
          license.delete();
          deletedLicenses++;
        }
      }
      catch (LicenseFileException e) {
        log.warn("Exception while re-loading license to check license integrity: ", e);
        license.delete();
        deletedLicenses++;
      }
    }
    return deletedLicenses;
  }

  private int deleteUnallowedEvaluationLicenses(){
      int evals;
      List<License> licenses = License.find.all();
      // Evaluation licenses are kept while there is at most one license or no enterprise seats.
      // Otherwise every row flagged as evaluation is deleted in one statement.
      if (licenses.size() <= 1 || License.getTotalEnterpriseSeatsCount() <= 0){
          return 0;
      }
      evals = Ebean.createSqlUpdate("DELETE FROM License WHERE evaluation = 1").execute();
      return evals;
  }
    public int createEventsForExpiredLicenses() {
    List<SqlRow> licenseExpiryEvents = Ebean.createSqlQuery("SELECT DISTINCT(reference_id) AS referenceId " +
      "  FROM event " +
      " WHERE type = :type")
      .setParameter("type", EventType.LICENSE_EXPIRE)
      .findList();

    // Collects the ids of licenses already referenced by a LICENSE_EXPIRE event, so that the query
    // below does not give those licenses another one.
    List<Long> idsOfLicensesAlreadyHavingEvents = new ArrayList<>();
    for (SqlRow row : licenseExpiryEvents) {
      Long referencedId = row.getLong("referenceId");
      idsOfLicensesAlreadyHavingEvents.add(referencedId);
    }
    final ExpressionFactory ef = Ebean.find(License.class).getExpressionFactory();

    // A license counts as expired when validUntil is at or before now. A null validUntil is
    // excluded explicitly.
    List<License> expiredLicensesNotHavingExpirationEvents = License.find.where().le("validUntil", new Date())
      .isNotNull("validUntil")
      .not(
        ef.in("id", idsOfLicensesAlreadyHavingEvents)
      )
      .findList();

    for (License license : expiredLicensesNotHavingExpirationEvents) {
      Event.add(EventType.LICENSE_EXPIRE, null, license);
    }
    return expiredLicensesNotHavingExpirationEvents.size();
  }
}
