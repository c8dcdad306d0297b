package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Global;
import com.talnolio.ls.enums.ChartType;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes data that has served its purpose:
 *  <ul>
 *  <li>hour samples older than {@link #HOUR_SAMPLES_KEPT_DAYS} days whose day has been aggregated
 *  (the charts show such periods from the day samples)</li>
 *  <li>statistics older than {@link #STATISTICS_KEPT_DAYS} days that the redeploys sampler has
 *  already counted (the weekly figures read only the last 7 days)</li>
 *  <li>expired leases not updated for {@link #EXPIRED_LEASES_KEPT_DAYS} days (the yearly active
 *  users figure reads the last year)</li>
 *  </ul>
 */
public class DataPurgerJob implements Runnable {

  public static final int HOUR_SAMPLES_KEPT_DAYS = 92;
  public static final int STATISTICS_KEPT_DAYS = 31;
  public static final int EXPIRED_LEASES_KEPT_DAYS = 366;

  private static final Logger log = LoggerFactory.getLogger(DataPurgerJob.class);
  private static final Logger perfLog = Global.getPerformanceLogger();
  private static final DataPurgerJob instance = new DataPurgerJob();

  private DataPurgerJob() {}

  public static DataPurgerJob getInstance() {
    return instance;
  }

  @Override
  public void run() {
    log.info("Running DataPurgerJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    int redeploySamples = purgeHourSamples(ChartType.REDEPLOYS_CHART.getTableName());
    int seatSamples = purgeHourSamples(ChartType.SEATS_CHART.getTableName());
    int statistics = purgeSampledStatistics();
    int leases = purgeExpiredLeases();

    log.info("DataPurgerJob completed in {} ms; deleted {} redeploys hour samples, {} seats hour samples, {} statistics rows, {} expired leases.",
        StopWatchUtil.stopAndGetTime(stopwatch), redeploySamples, seatSamples, statistics, leases);
  }

  private int purgeHourSamples(String table) {
    StopWatch sw = StopWatchUtil.createAndStartStopWatch();
    // Hour samples up to the start of the newest day sample belong to finished, aggregated days.
    // With no day sample yet the subquery is NULL and nothing is deleted.
    int rows = Ebean.createSqlUpdate("DELETE FROM " + table
        + " WHERE interval = :hour AND created_at < :cutoff"
        + "   AND created_at < (SELECT MAX(created_at) FROM " + table + " WHERE interval = :day)")
        .setParameter("hour", 11)
        .setParameter("day", 5)
        .setParameter("cutoff", daysAgo(HOUR_SAMPLES_KEPT_DAYS))
        .execute();
    perfLog.debug("deleted {} hour samples of {} in {} ms", rows, table, StopWatchUtil.stopAndGetTime(sw));
    return rows;
  }

  private int purgeSampledStatistics() {
    // Statistics before the newest redeploys hour sample are counted in the samples already.
    return Ebean.createSqlUpdate("DELETE FROM statistics WHERE created_at < :cutoff"
        + " AND created_at < (SELECT MAX(created_at) FROM redeploys_sample WHERE interval = :hour)")
        .setParameter("cutoff", daysAgo(STATISTICS_KEPT_DAYS))
        .setParameter("hour", 11)
        .execute();
  }

  private int purgeExpiredLeases() {
    return Ebean.createSqlUpdate("DELETE FROM lease WHERE expired = 1 AND updated_at < :cutoff")
        .setParameter("cutoff", daysAgo(EXPIRED_LEASES_KEPT_DAYS))
        .execute();
  }

  private static Date daysAgo(int days) {
    return CalendarUtil.toDate(CalendarUtil.getNowPlusTimeInterval(Calendar.DAY_OF_MONTH, -days));
  }
}
