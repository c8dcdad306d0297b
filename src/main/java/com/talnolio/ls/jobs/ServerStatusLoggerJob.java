/*
 * Writes a status report to the log: version, group, user and client counts, stored row counts,
 * managed and floating seat figures, offline leases, the newest hourly seat sample, Java version,
 * database file size and JVM memory. run() reads a few values up front and computes the rest
 * inline as arguments to one info message. When debug logging is on, it also logs a table of
 * active leases. Large counts and byte sizes use German digit grouping, e.g. 1234567 prints as
 * 1.234.567.
 */
package com.talnolio.ls.jobs;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Constants;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.SeatsSampleDto;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import models.AccessToken;
import models.Lease;
import models.License;
import models.LicenseServerUser;
import models.RebelClient;
import models.RedeploysSample;
import models.SeatReservation;
import models.SeatsSample;
import models.Statistics;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStatusLoggerJob implements Runnable, Constants {

  private static final Logger log = LoggerFactory.getLogger(ServerStatusLoggerJob.class);
  /**
   * One static formatter serves run() and the database-size helper.
   */
  private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.GERMANY);

  /**
   * Created lazily on the first getInstance call.
   */
  private static ServerStatusLoggerJob instance;
  private Runtime runtime = Runtime.getRuntime();

  private ServerStatusLoggerJob() {}

  public static ServerStatusLoggerJob getInstance() {
    if (instance == null) {
      instance = new ServerStatusLoggerJob();
    }
    return instance;
  }

  @Override
  public void run() {
    log.info("Running ServerStatusLoggerJob");
    final StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    // The newest hourly sample's time and its seat sum both come from this one DTO.
    final SeatsSampleDto sampleDto = SeatsSample.getSumOfNewestHourSample();
    final int seatsInUseInLastSeatsSample = sampleDto.getSeatsSum();
    // All three are in bytes: totalMemory is the heap the JVM currently holds, maxMemory the most
    // it may grow to, and freeMemory the unused part of totalMemory.
    final long totalMemory = runtime.totalMemory();
    final long maxMemory = runtime.maxMemory();
    final long freeMemory = runtime.freeMemory();

    final int leasesCount = Lease.getTotalCount();
    final int statisticsRowsCount = Statistics.getTotalCount();
    final int seatsSamplesCount = SeatsSample.getTotalCount();
    final int redeploySamplesCount = RedeploysSample.getTotalCount();

    log.info(
        "\n======================================================================= \n"
            + "==  Outputting info on License Server's current status \n"
            + "==  \n"
            + // just to align all the output values
            "==  License Server version : {}\n"
            + "==  number of groups : {}\n"
            + "==  number of signed up users : {}\n"
            + "==  number of distinct JRebel clients seen : {}\n"
            + "==  number of leases : {}\n"
            + "==  number of statisticsRows : {}\n"
            + "==  number of seatsSamples : {}\n"
            + "==  number of redeploySamples : {}\n"
            + "==  overall managed seats : {}\n"
            + "==  active managed leases : {}\n"
            + "==  occupied managed seats : {}\n"
            + "==  free managed seats : {}\n"
            + "==  overall floating seats : {}\n"
            + "==  occupied (active) floating seats : {}\n"
            + "==  free floating seats : {}\n"
            + "==  active offline leases : {}\n"
            + "==  newest seats-sample hour-rows time : {}\n"
            + "==  newest seats-sample hour-rows seats sum : {}\n"
            + "==  Java version : {} {}\n"
            + "==  database size : {}\n"
            + "==  total memory : {} bytes \n"
            + "==  max memory : {} bytes \n"
            + "==  free memory : {} bytes \n"
            + "======================================================================= \n",
        Version.getVersion(),
        AccessToken.getActiveAccessTokensCount(),
        LicenseServerUser.getTotalCount(),
        RebelClient.getUniqueRebelsCount(),
        numberFormat.format(leasesCount),
        numberFormat.format(statisticsRowsCount),
        numberFormat.format(seatsSamplesCount),
        numberFormat.format(redeploySamplesCount),
        License.getTotalSeatsCount(LicenseType.LS_MANAGED),
        Lease.getActiveManagedLeasesCount(),
        SeatReservation.getReservedSeatCount(),
        License.getFreeSeatsCount(LicenseType.LS_MANAGED),
        License.getTotalSeatsCount(LicenseType.LS_FLOATING),
        Lease.getActiveFloatingLeasesCount(),
        License.getFreeSeatsCount(LicenseType.LS_FLOATING),
        Lease.getActiveOfflineLeasesCount(),
        CalendarUtil.toStringWithTime(sampleDto.getSampleTime()),
        seatsInUseInLastSeatsSample,
        System.getProperty("java.version"),
        System.getProperty("java.vendor"),
        getDatabaseSizeString(),
        numberFormat.format(totalMemory),
        numberFormat.format(maxMemory),
        numberFormat.format(freeMemory));

    // The lease table loads every active lease, so it is built only when debug output would
    // actually be written.
    if (log.isDebugEnabled()) {
      logSeatsInfo();
    }

    log.info("ServerStatusLoggerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }

  private static void logSeatsInfo() {
    List<Lease> activeLeases = Lease.findAllActive();

    // With no active leases, a single info line replaces the table.
    if (activeLeases.size() == 0) {
      log.info("There are currently 0 active leases.. nothing to show");
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("Leases currently active: \n");
    // Each %-Ns pads its value to N characters, left-aligned; a longer value is not cut and shifts
    // the later columns right.
    String formatString = "| %-10s| %-18s| %-22s| %-25s| %-10s| %-21s|\n";
    sb.append(
        "-----------------------------------------------------------------------------------------------------------------------\n");
    sb.append(
        String.format(formatString, "lease.id", "ip", "username", "token.name", "offline", "expiresAt"));
    sb.append(
        "-----------------------------------------------------------------------------------------------------------------------\n");
    for (Lease lease : activeLeases) {
      // The expiry column is filled only for offline leases; online ones leave it empty.
      String expiresAtStr = "";
      if (lease.getOffline()) {
        expiresAtStr = CalendarUtil.toStringWithTime(lease.getValidUntil());
      }

      sb.append(
          String.format(
              formatString,
              lease.getId(),
              lease.getRebel().getIp(),
              lease.getRebel().getUsername(),
              lease.getToken().getName(),
              lease.getOffline(),
              expiresAtStr));
    }

    sb.append(
        "-----------------------------------------------------------------------------------------------------------------------\n");
    log.debug("\n" + sb.toString());
  }

  private static String getDatabaseSizeString() {
    Long size = getDatabaseSize();

    // A missing database file shows as "?" in the report instead of a size.
    if (size == null) {
      return "?";
    }

    return numberFormat.format(size) + " bytes";
  }

  private static Long getDatabaseSize() {
    // The size is the byte length of the file at the configured path, or null when no such file
    // exists.
    File databaseFile = new File(Configuration.getDatabaseFilePath());
    if (databaseFile.exists()) {
      return databaseFile.length();
    }

    return null; // Cannot determine database size, probably non-existent DB file
  }
}
