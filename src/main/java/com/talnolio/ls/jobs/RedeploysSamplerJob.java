package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.SamplerTimeWindowDto;
import com.talnolio.ls.dto.UnsampledDataTimeWindowDto;
import com.talnolio.ls.service.SamplerTimeWindowCalculator;
import com.talnolio.ls.service.TotalRowsCreatorService;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import models.AccessToken;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;

/**
 * Singleton job that writes the time saved per token and hour into redeploys_sample (interval 11),
 * summed from the statistics the clients submit, followed by the total row of the same hour.
 * Each call() samples at most one hour; run() repeats it until the samples have caught up.
 */
public class RedeploysSamplerJob implements Runnable, Callable<Integer> {

  private static final RedeploysSamplerJob instance = new RedeploysSamplerJob();
  private static final Logger log = LoggerFactory.getLogger(RedeploysSamplerJob.class);

  /**
   * Time saved in ms by one statistics row: the redeploys avoided times the seconds one redeploy
   * takes (duration; DataMigratorJob's default for it is 146).
   */
  private static final String TIME_SAVED_MS = "SUM(redeploys * duration) * 1000";

  private final TotalRowsCreatorService sampleService = TotalRowsCreatorService.getInstance();

  private RedeploysSamplerJob() {}

  public static RedeploysSamplerJob getInstance() {
    return instance;
  }

  @Override
  public void run() {
    // A backlog (a long pause or imported statistics) is worked off at once, one hour per call.
    int rows;
    do {
      rows = call();
    } while (rows > 0);
  }

  /**
   * @return the rows written for the sampled hour (the total row counts as one), 0 when there is
   *     nothing left to sample
   */
  @Override
  public synchronized Integer call() {
    // Without the 2.1.1 migrations there is no total token yet, so nothing is sampled.
    if (Configuration.isVersion211MigrationsComplete() || Play.application().isTest()) {
      // A caller's transaction (DataMigratorJob) is joined, so its import and the samples commit
      // or roll back together.
      if (Ebean.currentTransaction() != null) {
        return doSample();
      }
      Ebean.beginTransaction();
      try {
        int num = doSample();
        Ebean.commitTransaction();
        return num;
      } finally {
        Ebean.endTransaction();
      }
    }

    log.info("Skipping redeploys sampling until migrations to 2.1.1 are complete");
    return 0;
  }

  /**
   * The unsampled statistics start at the newest hour sample (every sample is stamped with the end
   * of its hour) or, with no sample yet, at the oldest statistics row. They end at the newest row.
   */
  public UnsampledDataTimeWindowDto findUnsampledDataTimeWindow() {
    Date latestSampleDate =
        Ebean.createSqlQuery(
                "SELECT MAX(created_at) AS lastSampleTime FROM redeploys_sample WHERE interval = :interval")
            .setParameter("interval", 11)
            .findUnique()
            .getTimestamp("lastSampleTime");
    Date newestStatistics =
        Ebean.createSqlQuery("SELECT MAX(created_at) AS newest FROM statistics")
            .findUnique()
            .getTimestamp("newest");
    // No statistics (all purged or none submitted yet): nothing to sample.
    if (newestStatistics == null) {
      return new UnsampledDataTimeWindowDto(null, null);
    }
    if (latestSampleDate == null) {
      latestSampleDate =
          Ebean.createSqlQuery("SELECT MIN(created_at) AS oldest FROM statistics")
              .findUnique()
              .getTimestamp("oldest");
    }
    return new UnsampledDataTimeWindowDto(
        CalendarUtil.fromDate(latestSampleDate), CalendarUtil.fromDate(newestStatistics));
  }

  private int doSample() {
    log.info("Running RedeploysSamplerJob");
    StopWatch sw = StopWatchUtil.createAndStartStopWatch();

    SamplerTimeWindowDto window =
        SamplerTimeWindowCalculator.calculateSamplerTimeWindowImpl(
            findUnsampledDataTimeWindow(), Calendar.getInstance());
    if (window.getSkipNextSampling()) {
      log.debug("Skipping RedeploysSampler (there seems to be no new data to sample).");
      return 0;
    }
    Calendar start = window.getSamplingStartTime();
    Calendar end = window.getSamplingEndTime();

    int rows = createRedeploysSamples(start, end);
    sampleService.createTotalRedeployRowsForPeriod(start, end);
    addStatisticsWithoutToken(start, end);

    log.info(
        "RedeploysSamplerJob completed in {} ms; inserted {} rows (samplingStartTime = {}, samplingEndTime = {})",
        StopWatchUtil.stopAndGetTime(sw),
        rows,
        CalendarUtil.toStringWithTime(start),
        CalendarUtil.toStringWithTime(end));
    return rows + 1;
  }

  /**
   * Each token gets one row with the time saved by the statistics of [start, end), stamped with
   * the window end.
   */
  private int createRedeploysSamples(Calendar start, Calendar end) {
    String sql =
        "INSERT INTO redeploys_sample (created_at, token_id, value, interval) "
            + "SELECT :samplingEndTime AS sample_record_time, token_id, " + TIME_SAVED_MS + ", :interval "
            + "  FROM statistics "
            + " WHERE created_at >= :samplingStartTime AND created_at < :samplingEndTime "
            + "   AND token_id IS NOT NULL "
            + " GROUP BY token_id";

    return Ebean.createSqlUpdate(sql)
        .setParameter("samplingStartTime", CalendarUtil.toDate(start))
        .setParameter("samplingEndTime", CalendarUtil.toDate(end))
        .setParameter("interval", 11)
        .execute();
  }

  /**
   * Statistics imported from an export have no token. Their time saved is added to the total row
   * of the hour, so it shows in the total chart.
   */
  private void addStatisticsWithoutToken(Calendar start, Calendar end) {
    Ebean.createSqlUpdate(
            "UPDATE redeploys_sample SET value = value + IFNULL(("
                + "  SELECT " + TIME_SAVED_MS + " FROM statistics "
                + "   WHERE token_id IS NULL AND created_at >= :samplingStartTime AND created_at < :samplingEndTime"
                + "), 0) "
                + " WHERE token_id = :totalTokenId AND interval = :interval AND created_at = :samplingEndTime")
        .setParameter("samplingStartTime", CalendarUtil.toDate(start))
        .setParameter("samplingEndTime", CalendarUtil.toDate(end))
        .setParameter("totalTokenId", AccessToken.getTotalToken().getId())
        .setParameter("interval", 11)
        .execute();
  }
}
