package com.talnolio.ls.jobs;

import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job run on a failover server: asks the primary for its status (which is also the failover's
 * heartbeat to the primary) and records it in the FailoverManager.
 */
public class FailoverCheckPrimaryStatusJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(FailoverCheckPrimaryStatusJob.class);
  private static final FailoverCheckPrimaryStatusJob instance = new FailoverCheckPrimaryStatusJob();

  private FailoverCheckPrimaryStatusJob() {
  }

  public static FailoverCheckPrimaryStatusJob getInstance() {
    return instance;
  }

  @Override
  public void run() {
    // A primary has nothing to check.
    if (!FailoverManager.amIFailover()) {
      return;
    }
    log.info("Running FailoverCheckPrimaryStatusJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    FailoverManager.getInstance().doCheckPrimaryStatus();
    log.info("FailoverCheckPrimaryStatusJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }
}
