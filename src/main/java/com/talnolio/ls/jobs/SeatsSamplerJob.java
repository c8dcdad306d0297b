/*
 * Samples seat usage into the seats_sample table for floating and managed tokens, one hour-aligned
 * window at a time. Each run of call() opens a transaction. It works out the floating span from
 * lease rows and the managed span from earlier samples and seat reservations, and passes each span
 * to SamplerTimeWindowCalculator. The resulting start, end and skip flag are stored in the
 * instance fields. doSample then reads those fields back to run one INSERT ... SELECT per kind and
 * to have TotalRowsCreatorService add total rows for the same window. While the floating end time
 * lags the current hour, the job schedules itself again ten minutes later.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.SamplerTimeWindowDto;
import com.talnolio.ls.dto.UnsampledDataTimeWindowDto;
import com.talnolio.ls.service.SamplerTimeWindowCalculator;
import com.talnolio.ls.service.TotalRowsCreatorService;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;
import com.talnolio.ls.util.VerboseRunnable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import models.AccessToken;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;

public class SeatsSamplerJob implements Runnable, Callable<Integer> {

  /**
   * Created eagerly, and the constructor is private, so this is the only instance. Because call()
   * is synchronized on it, scheduled runs and the self-rescheduled runs from doSample never
   * overlap.
   */
  private static final SeatsSamplerJob instance = new SeatsSamplerJob();
  private static final Logger log = LoggerFactory.getLogger(SeatsSamplerJob.class);

  /**
   * Every run overwrites these window bounds in the calculate methods, and doSample reads them
   * back right after, so they hold whatever the last run computed.
   */
  public Calendar samplingFloatStartTime;
  public Calendar samplingFloatEndTime;
  public Calendar samplingManagedStartTime;
  public Calendar samplingManagedEndTime;
  /**
   * Set from the calculator's result when it finds nothing new to sample. doSample then inserts
   * nothing for that kind, and the floating flag also suppresses rescheduling.
   */
  private boolean skipNextFloatSampling;
  private boolean skipNextManagedSampling;
  private final TotalRowsCreatorService sampleService = TotalRowsCreatorService.getInstance();

  private SeatsSamplerJob() {}

  public static SeatsSamplerJob getInstance() {
    return instance;
  }

  public boolean isSkipNextFloatSampling() {
    return skipNextFloatSampling;
  }

  /**
   * Searches for managed (without total) tokens that do not have data sampled. If no seats_sample
   * is present for a token then we use min(reserved) from seat reservation.
   *
   * @return the time window to sample
   */
  public UnsampledDataTimeWindowDto findManagedUnsampledDataTimeWindow() {
    // The ids of active floating tokens plus the total token are excluded, so MAX(created_at)
    // reflects managed tokens only. Because the total token id is always appended, the NOT IN list
    // is never empty.
    AccessToken totalToken = AccessToken.getTotalToken();
    List<AccessToken> floatingTokens = AccessToken.allActiveFloat();
    List<Long> floatingTokensIdList = new ArrayList<>();
    for (AccessToken accessToken : floatingTokens) {
      floatingTokensIdList.add(accessToken.getId());
    }
    floatingTokensIdList.add(totalToken.getId());

    Date latestSampleDate =
      Ebean.createSqlQuery(
          "SELECT MAX(created_at) AS lastSampleTime FROM seats_sample WHERE token_id NOT IN (:floatingIds)")
        .setParameter("floatingIds", floatingTokensIdList)
        .findUnique()
        .getTimestamp("lastSampleTime");

    // With no managed sample yet, the earliest seat reservation becomes the start, so the first
    // run covers all recorded reservations.
    if (latestSampleDate == null) {
      latestSampleDate =
        Ebean.createSqlQuery("select min(reserved_at) as lastSampleTime from seat_reservation")
          .findUnique()
          .getTimestamp("lastSampleTime");
    }

    // The start is floored to the hour, e.g. 14:37 becomes 14:00, and the end is always the
    // current time. A null start is passed on unchanged when neither table has data.
    Calendar latestSampleTime = CalendarUtil.fromDate(latestSampleDate);
    if (latestSampleTime != null) {
      latestSampleTime = CalendarUtil.truncateToHours(latestSampleTime);
    }

    return new UnsampledDataTimeWindowDto(latestSampleTime, Calendar.getInstance());
  }

  /**
   * Searches for floating (without total) tokens that do not have data sampled. If no seats_sample
   * is present for a token then we use min(created_at) from lease table (for float only license
   * type).
   *
   * @return the time window to sample
   */
  public UnsampledDataTimeWindowDto findFloatingUnsampledDataTimeWindow() {
    // Uses the managed search's exclusion scheme inverted: managed token ids plus the total token
    // are excluded, leaving only floating-token samples.
    AccessToken totalToken = AccessToken.getTotalToken();
    List<AccessToken> managedTokens = AccessToken.allActiveManaged();
    List<Long> managedTokenIdList = new ArrayList<>();
    for (AccessToken accessToken : managedTokens) {
      managedTokenIdList.add(accessToken.getId());
    }
    managedTokenIdList.add(totalToken.getId());

    // timestamp of the last entry in seats sample taken for all floating tokens without total token
    Date latestSampleDate =
      Ebean.createSqlQuery(
          "SELECT MAX(created_at) AS lastSampleTime FROM seats_sample WHERE token_id NOT IN (:managedIds)")
        .setParameter("managedIds", managedTokenIdList)
        .findUnique()
        .getTimestamp("lastSampleTime");

    Calendar latestSampleTime = CalendarUtil.fromDate(latestSampleDate);

    // startOfPotentiallyUnsampledData used to determine the lower bound for (unsampled) data
    // included in leases table
    // lease rows which were created or updated before it are considered sampled and not included
    // in the sampler
    Calendar startOfPotentiallyUnsampledData = null;
    // With no floating sample the bound stays null, and the lease query below then drops its lower
    // limit, so every floating lease row counts. Otherwise a row counts if it was updated since
    // the floored hour or is an offline activation still valid at it.
    if (latestSampleTime != null) {
      // Working on a copy keeps latestSampleTime unrounded for the comparison below, while the
      // hour-floored value bounds the lease query.
      startOfPotentiallyUnsampledData = (Calendar) latestSampleTime.clone();
      startOfPotentiallyUnsampledData =
        CalendarUtil.truncateToHours(startOfPotentiallyUnsampledData);
    }

    /* 1. Collect relevant information from the lease table:
       1.1. min(created_at) of all relevant rows which contain the date of the first unsampled lease row
       1.2. max(updated_at) of all relevant rows
       1.3. max(valid_until) of all relevant offline token activations
    */
    SqlRow row =
      Ebean.createSqlQuery(
          "SELECT MIN(created_at) as minimumCreatedTime, MAX(updated_at) as latestUpdateTime, MAX(valid_until)"
            + " AS latestOfflineTokenEnd "
            + " FROM lease  "
            + " WHERE lease.license_type = :license_type AND"
            + " (updated_at >= :startOfPotentiallyUnsampledData OR "
            + "   :startOfPotentiallyUnsampledData IS NULL OR "
            + "   (offline = 1 AND valid_until >= :startOfPotentiallyUnsampledData)"
            + ")")
        .setParameter(
          "startOfPotentiallyUnsampledData", CalendarUtil.toDate(startOfPotentiallyUnsampledData))
        .setParameter("license_type", LicenseType.LS_FLOATING.getCode())
        .findUnique();

    // (1.1) inclusive start of the first unsampled window
    Calendar minimumCreationTimeOfUnsampledRow =
      CalendarUtil.fromDate(row.getTimestamp("minimumCreatedTime"));
    // Floors the earliest creation time of a matching lease row to its hour, e.g. 09:40 becomes
    // 09:00.
    minimumCreationTimeOfUnsampledRow =
      CalendarUtil.truncateToHours(minimumCreationTimeOfUnsampledRow); // floor
    Calendar unsampledDataStart;
    // With no matching lease rows, MIN is null and so is the window start.
    if (minimumCreationTimeOfUnsampledRow == null) {
      unsampledDataStart = null;
    } else {
      unsampledDataStart = minimumCreationTimeOfUnsampledRow;

      // The last sample time wins when it is at or after the floored creation time. Example: last
      // sample 11:00 and earliest row created 09:40 (floored to 09:00) give a start of 11:00. With
      // the earliest row created at 12:15 (floored to 12:00), 11:00 is earlier and the start stays
      // 12:00.
      if (latestSampleTime != null
          && (latestSampleTime.after(unsampledDataStart)
              || latestSampleTime.equals(unsampledDataStart)) // handles the usual case
          ) {
        Calendar nextAvailableUnsampledTime = (Calendar) latestSampleTime.clone();
        unsampledDataStart = nextAvailableUnsampledTime;
      }
    }

    // (1.2)
    Calendar latestUpdateTime = CalendarUtil.fromDate(row.getTimestamp("latestUpdateTime"));

    // (1.3) get the latest expired time of activated offline floating tokens
    Calendar latestOfflineTokenEnd = CalendarUtil.fromDate(row.getTimestamp("latestOfflineTokenEnd"));

    // The end is the later of the newest lease update and the newest offline expiry, so an offline
    // activation keeps the span open until it expires.
    Calendar unsampledDataEnd = CalendarUtil.getLarger(latestUpdateTime, latestOfflineTokenEnd);
    return new UnsampledDataTimeWindowDto(unsampledDataStart, unsampledDataEnd);
  }

  @Override
  public void run() {
    // Scheduler entry point; the count returned by call() is discarded.
    call();
  }

  @Override
  public synchronized Integer call() {
    // Until the 2.1.1 migrations are complete, sampling is skipped and 0 is returned; test mode
    // always samples.
    if (Configuration.isVersion211MigrationsComplete() || Play.application().isTest()) {
      // All inserts of a run commit together: floating and managed samples plus their total rows.
      // If doSample throws, endTransaction runs without a commit, and Ebean rolls the whole run
      // back.
      Ebean.beginTransaction();
      try {
        int num = doSample();
        Ebean.commitTransaction();
        return num;
      } finally {
        Ebean.endTransaction();
      }
    }

    log.info("Skipping sampling until migrations to 2.1.1 are complete");
    return 0;
  }

  private Integer doSample() {
    log.info("Running SeatsSamplerJob");
    StopWatch sw = StopWatchUtil.createAndStartStopWatch();

    // Both windows must be computed first, because the samplers and the total-row service read
    // them back through the getters.
    calculateTimeWindowToSampleFloat();
    calculateTimeWindowToSampleManaged();

    int rowsFloat = 0;
    int rowsManaged = 0;

    // Each kind's total rows are created right after its own samples, over the same window and
    // inside the same transaction.
    if (!skipNextFloatSampling) {
      rowsFloat = createFloatSeatsSamples(getSamplingFloatStartTime(), getSamplingFloatEndTime());
      sampleService.createTotalRowsForSeatsSample(
          getSamplingFloatStartTime(), getSamplingFloatEndTime());
    } else {
      log.debug("Skipping floating SeatsSampler (there seems to be no new data to sample).");
    }

    if (!skipNextManagedSampling) {
      rowsManaged =
          createManagedSeatsSamples(getSamplingManagedStartTime(), getSamplingManagedEndTime());
      sampleService.createTotalRowsForSeatsSample(
          getSamplingManagedStartTime(), getSamplingManagedEndTime());
    } else {
      log.debug("Skipping managed SeatsSampler (there seems to be no new data to sample).");
    }

    log.info(
        "SeatsSamplerJob completed in {} ms; inserted {} float rows; inserted {} managed rows",
        StopWatchUtil.stopAndGetTime(sw),
        rowsFloat,
        rowsManaged);

    // Only the floating end time decides rescheduling. Example: a floating end of 12:00 at 15:20
    // differs by hour, so another run follows in ten minutes. Test mode never reschedules.
    final Calendar instance = Calendar.getInstance();
    if (!CalendarUtil.equalByHour(instance, getSamplingFloatEndTime())
        && !skipNextFloatSampling
        && !Play.application().isTest()) {
      log.debug("Seats samples are not calculated fully, continuing...");
      // sampling has not caught up with the current hour yet, run again later
      Global.scheduleOnce(new VerboseRunnable(this), 10, TimeUnit.MINUTES);
    }

    return rowsFloat + rowsManaged;
  }

  /**
   * Turns the managed unsampled span into the next window via SamplerTimeWindowCalculator against
   * the current time, then stores its start, end and skip flag.
   */
  private void calculateTimeWindowToSampleManaged() {
    final UnsampledDataTimeWindowDto unsampledDataTimeDto = findManagedUnsampledDataTimeWindow();
    final Calendar now = Calendar.getInstance();

    final SamplerTimeWindowDto window =
        SamplerTimeWindowCalculator.calculateSamplerTimeWindowImpl(unsampledDataTimeDto, now);

    setSamplingManagedStartTime(window.getSamplingStartTime());
    setSamplingManagedEndTime(window.getSamplingEndTime());
    skipNextManagedSampling = window.getSkipNextSampling();
  }

  /**
   * Floating counterpart of calculateTimeWindowToSampleManaged. It is public, so callers can
   * refresh the floating fields without sampling.
   */
  public void calculateTimeWindowToSampleFloat() {
    final UnsampledDataTimeWindowDto unsampledDataTimeDto = findFloatingUnsampledDataTimeWindow();
    final Calendar now = Calendar.getInstance();

    final SamplerTimeWindowDto window =
        SamplerTimeWindowCalculator.calculateSamplerTimeWindowImpl(unsampledDataTimeDto, now);

    setSamplingFloatStartTime(window.getSamplingStartTime());
    setSamplingFloatEndTime(window.getSamplingEndTime());
    skipNextFloatSampling = window.getSkipNextSampling();
  }

  /**
   * Inserts one row per floating token, stamped with the window end, whose value counts distinct
   * rebel_id values that held a lease in the window. The inner GROUP BY collapses repeated leases
   * of one client on one token: three leases from one client plus one from another give 2. A lease
   * counts if created before the end and either updated since the start, still active offline, or
   * expired but valid past the start. HAVING drops leases with no token. Returns the number of
   * rows inserted.
   */
  private int createFloatSeatsSamples(Calendar samplingStartTime, Calendar samplingEndTime) {
    log.info(
        "Running the SeatsSamplerJob float sampler ("
            + "sampleRecordTime = {} samplingFloatStartTime = {}, samplingFloatEndTime = {})",
        CalendarUtil.toStringWithTime(samplingEndTime),
        CalendarUtil.toStringWithTime(samplingStartTime),
        CalendarUtil.toStringWithTime(samplingEndTime));

    // results are grouped by tokens in both the subquery and the outer query
    String sql =
        "INSERT INTO seats_sample (created_at, token_id, value, interval) "
            + "SELECT :samplingFloatEndTime as sample_record_time, token_id, COUNT(*), :interval "
            + "FROM ("
            + " SELECT l.token_id as token_id, l.rebel_id FROM lease l"
            + " WHERE l.license_type = :license_type "
            + "  AND  l.created_at < :samplingFloatEndTime "
            + " AND ((l.updated_at"
            + " >= :samplingFloatStartTime) OR"
            + "    (l.expired = 0 AND l.offline = 1) OR "
            + "    (l.expired = 1 AND l.valid_until > :samplingFloatStartTime)"
            + "  ) GROUP BY l.rebel_id, l.token_id"
            + ")"
            + " GROUP BY token_id, sample_record_time"
            + " HAVING token_id IS NOT NULL";

    return Ebean.createSqlUpdate(sql)
        .setParameter("samplingFloatStartTime", CalendarUtil.toDate(samplingStartTime))
        .setParameter("samplingFloatEndTime", CalendarUtil.toDate(samplingEndTime))
        .setParameter("interval", 11)
        .setParameter("license_type", LicenseType.LS_FLOATING.getCode())
        .execute();
  }

  /**
   * Inserts one row per access token counting its seat reservations whose user was created before
   * the window end. The user must be either not deleted, or inactive and deleted after the window
   * start. The parameter names reuse the floating prefix but carry the managed window. Returns the
   * number of rows inserted.
   */
  private int createManagedSeatsSamples(Calendar samplingStartTime, Calendar samplingEndTime) {
    log.info(
        "Running the SeatsSamplerJob managed sampler ("
            + "sampleRecordTime = {} samplingFloatStartTime = {}, samplingFloatEndTime = {})",
        CalendarUtil.toStringWithTime(samplingEndTime),
        CalendarUtil.toStringWithTime(samplingStartTime),
        CalendarUtil.toStringWithTime(samplingEndTime));

    String sql =
        "INSERT INTO seats_sample (created_at, token_id, value, interval) "
            + "SELECT :samplingFloatEndTime as sample_record_time, access_token_id, COUNT(*), :interval "
            + "    FROM ( "
            + "        Select sr.access_token_id as access_token_id FROM seat_reservation sr "
            + "        JOIN rebel_user ru ON ru.id = sr.rebel_user_id "
            + "        WHERE ru.created_at < :samplingFloatEndTime "
            + "         AND ((ru.deleted_at > :samplingFloatStartTime AND ru.is_active = false) OR ru.deleted_at is null)"
            + "    ) "
            + " GROUP BY access_token_id";

    return Ebean.createSqlUpdate(sql)
        .setParameter("samplingFloatEndTime", CalendarUtil.toDate(samplingEndTime))
        .setParameter("samplingFloatStartTime", CalendarUtil.toDate(samplingStartTime))
        .setParameter("interval", 11)
        .execute();
  }

  public Calendar getSamplingFloatStartTime() {
    return samplingFloatStartTime;
  }

  public void setSamplingFloatStartTime(Calendar samplingFloatStartTime) {
    this.samplingFloatStartTime = samplingFloatStartTime;
  }

  public Calendar getSamplingFloatEndTime() {
    return samplingFloatEndTime;
  }

  public void setSamplingFloatEndTime(Calendar samplingFloatEndTime) {
    this.samplingFloatEndTime = samplingFloatEndTime;
  }

  public Calendar getSamplingManagedStartTime() {
    return samplingManagedStartTime;
  }

  public void setSamplingManagedStartTime(Calendar samplingManagedStartTime) {
    this.samplingManagedStartTime = samplingManagedStartTime;
  }

  public Calendar getSamplingManagedEndTime() {
    return samplingManagedEndTime;
  }

  public void setSamplingManagedEndTime(Calendar samplingManagedEndTime) {
    this.samplingManagedEndTime = samplingManagedEndTime;
  }
}
