package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.List;

import models.LicenseServerUser;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The 3.0 data migration, for rows written before 3.0 brought client states and the REST API:
 * clients without a state become CONFIRMED (they have taken leases before; the lease actions
 * need a state), and GUI users without an API token get one. Both steps only touch rows that
 * still lack the value.
 */
public class MigrateTo3Job implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(MigrateTo3Job.class);
  private static final MigrateTo3Job instance = new MigrateTo3Job();

  private MigrateTo3Job() {
  }

  public static MigrateTo3Job getInstance() {
    return instance;
  }

  @Override
  public synchronized void run() {
    if (Configuration.isVersion3MigrationsComplete()) {
      return;
    }
    log.info("Running MigrateTo3Job");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    int clients;
    List<LicenseServerUser> usersWithoutToken;
    Ebean.beginTransaction();
    try {
      clients = Ebean.createSqlUpdate("UPDATE rebel_client SET state = :confirmed WHERE state IS NULL")
          .setParameter("confirmed", RebelClientState.CONFIRMED.getCode())
          .execute();

      usersWithoutToken = LicenseServerUser.find.where().isNull("token").findList();
      for (LicenseServerUser user : usersWithoutToken) {
        user.generateToken();
        user.save();
      }
      Ebean.commitTransaction();
    } finally {
      Ebean.endTransaction();
    }

    Configuration.setVersion3MigrationsComplete();
    log.info("MigrateTo3Job completed in {} ms; set the state of {} rebel clients and the API token of {} users",
        StopWatchUtil.stopAndGetTime(stopwatch), clients, usersWithoutToken.size());
  }
}
