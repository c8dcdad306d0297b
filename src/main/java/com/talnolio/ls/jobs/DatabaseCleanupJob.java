/*
 * Thins the interval-11 rows of SEATS_SAMPLE once they grow large. run times one cleanup pass. The
 * pass counts those rows and does nothing below 100000. Otherwise it finds each created_at whose
 * row count exceeds ten times the number of ACCESS_TOKEN rows and deletes every interval-11 row at
 * that timestamp. getInstance creates the single instance lazily.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.Global;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Responsible for cleaning up un-needed data samples.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class DatabaseCleanupJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(DatabaseCleanupJob.class);
  private static final Logger perfLog = Global.getPerformanceLogger();
  private static DatabaseCleanupJob instance;

  private DatabaseCleanupJob() {
  }

  /**
   * Creates the instance on the first call and returns that same instance on every later call.
   */
  public static DatabaseCleanupJob getInstance() {
    if (instance == null) {
      instance = new DatabaseCleanupJob();
    }
    return instance;
  }

  @Override
  public void run() {
    log.info("Running DatabaseCleanupJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    cleanExcessiveSeatsSampleHourSamples();
    log.info("DatabaseCleanupJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }

  private void cleanExcessiveSeatsSampleHourSamples() {
    // count number of hour samples
    SqlRow sampleCount = Ebean.createSqlQuery("SELECT COUNT(*) AS count FROM SEATS_SAMPLE where interval = :interval")
        .setParameter("interval", 11)
        .findUnique();
    Integer numberOfSamples = sampleCount.getInteger("count");

    log.debug("number of hour samples: {}", numberOfSamples);

    // Example: 99999 rows returns here; 100000 or more goes on to the duplicate search.
    if (numberOfSamples < 100000) {
      // nothing to do
      return;
    }

    // delete all seats sample rows sharing one created_at where the number of rows is bigger than 10 x number of access tokens (groups)
    List<SqlRow> tooMany = Ebean.createSqlQuery("SELECT created_at, val FROM (SELECT created_at, count(*) AS val FROM SEATS_SAMPLE where interval = :interval group by created_at) WHERE val > 10 * (SELECT count(*) as number_of_tokens FROM ACCESS_TOKEN) order by val")
        .setParameter("interval", 11)
        .findList();

    // With 3 access tokens, any created_at with more than 30 rows qualifies. With no access tokens
    // the limit is 0, so every created_at that has interval-11 rows qualifies. Rows arrive in
    // ascending order of count.
    if (tooMany.size() > 0) {
      for (SqlRow row : tooMany) {
        Calendar sampleTime = Calendar.getInstance();
        sampleTime.setTime(row.getDate("created_at"));

        // Every row at that timestamp is removed, not only the rows above the limit.
        deleteSeatsSamplesCreatedAt(sampleTime);
      }
    } else {
      log.info("didn't find any rows matching criteria.");
    }
  }

  private void deleteSeatsSamplesCreatedAt(Calendar date) {
    log.debug("Deleting duplicate seats samples for date = {}", date.getTime().toString());

    StopWatch sw = StopWatchUtil.createAndStartStopWatch();
    int rowsDeleted = Ebean.createSqlUpdate("DELETE FROM SEATS_SAMPLE where created_at = :created_at AND interval = :interval")
        .setParameter("created_at", date.getTime())
        .setParameter("interval", 11)
        .execute();
    perfLog.debug("deleted {} duplicate rows in {} ms", rowsDeleted, StopWatchUtil.stopAndGetTime(sw));
  }
}
