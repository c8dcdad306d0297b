package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;
import java.util.List;

import models.AccessToken;
import models.RebelUser;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The 2.1.1 data migration: creates the total token that the charts and samplers sum into, and
 * gives every rebel client without a rebel user a user of its own. Both steps are repeatable, so
 * an interrupted migration is simply run again. The samplers wait until it is complete.
 */
public class MigrateTo211Job implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(MigrateTo211Job.class);
  private static final MigrateTo211Job instance = new MigrateTo211Job();

  private MigrateTo211Job() {
  }

  public static MigrateTo211Job getInstance() {
    return instance;
  }

  @Override
  public synchronized void run() {
    if (Configuration.isVersion211MigrationsComplete()) {
      return;
    }
    if (Configuration.isVersion211MigrationsStarted()) {
      log.warn("The migrations to 2.1.1 were started before but not completed; running them again");
    }
    log.info("Running MigrateTo211Job");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    Configuration.setVersion211MigrationsStarted();

    int users;
    Ebean.beginTransaction();
    try {
      AccessToken.getOrCreateTotalToken();
      users = createMissingRebelUsers();
      Ebean.commitTransaction();
    } finally {
      Ebean.endTransaction();
    }

    Configuration.setVersion211MigrationsComplete();
    log.info("MigrateTo211Job completed in {} ms; created {} rebel users for rebel clients without one",
        StopWatchUtil.stopAndGetTime(stopwatch), users);
  }

  private int createMissingRebelUsers() {
    List<SqlRow> clients = Ebean.createSqlQuery("SELECT id FROM rebel_client WHERE rebel_user_id IS NULL").findList();
    for (SqlRow client : clients) {
      RebelUser user = new RebelUser();
      user.setCreatedAt(new Date());
      user.setIsActive(true);
      user.save();
      Ebean.createSqlUpdate("UPDATE rebel_client SET rebel_user_id = :userId WHERE id = :clientId")
          .setParameter("userId", user.getId())
          .setParameter("clientId", client.getLong("id"))
          .execute();
    }
    return clients.size();
  }
}
