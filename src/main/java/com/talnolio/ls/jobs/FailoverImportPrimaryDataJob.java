package com.talnolio.ls.jobs;

import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job run on a failover server: copies the groups, licenses and rebel users of the primary into
 * this server's database, so it can serve the clients while the primary is down.
 */
public class FailoverImportPrimaryDataJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(FailoverImportPrimaryDataJob.class);
  private static final FailoverImportPrimaryDataJob instance = new FailoverImportPrimaryDataJob();

  private FailoverImportPrimaryDataJob() {
  }

  public static FailoverImportPrimaryDataJob getInstance() {
    return instance;
  }

  @Override
  public void run() {
    if (!FailoverManager.amIFailover()) {
      return;
    }
    log.info("Running FailoverImportPrimaryDataJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    FailoverManager.getInstance().doImportDataFromPrimary();
    log.info("FailoverImportPrimaryDataJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }
}
