/*
 * Asks an HTTP endpoint for the newest version string, passing the running version as a query
 * parameter. It logs a notice when the trimmed reply is non-empty and differs from
 * Version.getVersion(). run() relies on fetchLatestVersion() to throw an IOException for a non-200
 * status, a timeout or a network error, and logs that as a warning instead of rethrowing it.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.commons.Version;
import com.talnolio.ls.util.StopWatchUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the vendor's update server for the latest License Server version and logs when it differs
 * from the running one. A failed check is logged and retried on the next run.
 */
public class LatestVersionCheckerJob implements Runnable {

  public static final String LATEST_VERSION_URL = "http://update.licensevendor.example/license-server/latest-version";
  /**
   * Used for both the connect and the read phase, so each can block a run for up to ten seconds.
   */
  private static final int TIMEOUT_MS = 10000;

  private static final Logger log = LoggerFactory.getLogger(LatestVersionCheckerJob.class);

  public LatestVersionCheckerJob() {
  }

  @Override
  public void run() {
    log.info("Running LatestVersionCheckerJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    try {
      String latest = fetchLatestVersion();
      // Only equality is tested, so an older version string from the server is also reported as
      // available. A whitespace-only body trims to empty and is not reported.
      if (!latest.isEmpty() && !latest.equals(Version.getVersion())) {
        log.info("License Server version {} is available (running version {}).", latest, Version.getVersion());
      }
      log.info("LatestVersionCheckerJob completed in {} ms; latest version is {}", StopWatchUtil.stopAndGetTime(stopwatch), latest);
    } catch (IOException e) {
      log.warn("LatestVersionCheckerJob could not check for a newer version in {} ms: {}", StopWatchUtil.stopAndGetTime(stopwatch), e.toString());
    }
  }

  private String fetchLatestVersion() throws IOException {
    // Form encoding leaves "3.0.0" unchanged but would turn a space into '+'.
    URL url = new URL(LATEST_VERSION_URL + "?version=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // Thrown inside the outer try, so disconnect() still runs on a bad status.
        throw new IOException("update server responded " + connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      InputStream in = connection.getInputStream();
      try {
        return IOUtils.toString(in, "UTF-8").trim();
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
