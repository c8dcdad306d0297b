package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Global;
import com.talnolio.ls.enums.ChartType;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolls the hour samples (interval 11) into day samples (interval 5), which the charts show by
 * default. A day sample is stamped with the start of its day; an hour sample belongs to the day
 * its hour started in (it is stamped with the hour's end). Time saved is summed over the day,
 * seats in use take the day's peak. The newest day, which may still be growing, is rewritten on
 * every run.
 */
public class SampleAggregatorJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(SampleAggregatorJob.class);
  private static final Logger perfLog = Global.getPerformanceLogger();
  private static final SampleAggregatorJob instance = new SampleAggregatorJob();

  private SampleAggregatorJob() {}

  public static SampleAggregatorJob getInstance() {
    return instance;
  }

  @Override
  public synchronized void run() {
    log.info("Running SampleAggregatorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    Ebean.beginTransaction();
    try {
      int redeployDays = aggregateDays(ChartType.REDEPLOYS_CHART.getTableName(), "SUM");
      int seatDays = aggregateDays(ChartType.SEATS_CHART.getTableName(), "MAX");
      Ebean.commitTransaction();
      log.info("SampleAggregatorJob completed in {} ms; wrote {} redeploys day rows, {} seats day rows",
          StopWatchUtil.stopAndGetTime(stopwatch), redeployDays, seatDays);
    } finally {
      Ebean.endTransaction();
    }
  }

  /**
   * Rewrites the day rows from the newest existing day on (all days when there is none yet).
   *
   * @return the day rows written
   */
  private int aggregateDays(String table, String aggregate) {
    StopWatch sw = StopWatchUtil.createAndStartStopWatch();
    Date lastDay = Ebean.createSqlQuery("SELECT MAX(created_at) AS lastDay FROM " + table + " WHERE interval = :day")
        .setParameter("day", 5)
        .findUnique()
        .getTimestamp("lastDay");
    if (lastDay == null) {
      lastDay = new Date(0);
    }

    Ebean.createSqlUpdate("DELETE FROM " + table + " WHERE interval = :day AND created_at >= :lastDay")
        .setParameter("day", 5)
        .setParameter("lastDay", lastDay)
        .execute();

    // An hour sample stamped 00:00 covers 23:00-24:00 of the previous day, hence the hour back.
    int rows = Ebean.createSqlUpdate(
        "INSERT INTO " + table + " (created_at, token_id, value, interval) "
            + "SELECT CAST(DATEADD('HOUR', -1, created_at) AS DATE) AS sample_day, token_id, " + aggregate + "(value), :day "
            + "  FROM " + table
            + " WHERE interval = :hour AND created_at > :lastDay "
            + " GROUP BY sample_day, token_id")
        .setParameter("day", 5)
        .setParameter("hour", 11)
        .setParameter("lastDay", lastDay)
        .execute();

    perfLog.debug("Aggregated {} day rows of {} in {} ms", rows, table, StopWatchUtil.stopAndGetTime(sw));
    return rows;
  }
}
