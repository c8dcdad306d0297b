/*
 * Tracks whether the failover server is reachable and records an event only when that reachability
 * changes between runs. One lazily created instance keeps the last observed status across runs.
 * The job must therefore be scheduled through getInstance for the comparison to work. A server
 * that is itself the failover skips the check.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.dto.FailoverEventDto;
import com.talnolio.ls.enums.ServerStatus;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;

import models.Event;
import models.EventType;
import models.Setting;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that monitors the online status of the failover server if there is any, creates events if status changes.
 */
public class FailoverStatusMonitorJob implements Runnable {

  private static FailoverStatusMonitorJob instance;
  private static final Logger log = LoggerFactory.getLogger(FailoverStatusMonitorJob.class);

  private FailoverManager failoverManager;

  /**
   * Null until the first non-failover run, then holds the status seen on the previous run.
   */
  private ServerStatus lastStatus;

  private FailoverStatusMonitorJob() {
  }

  public static FailoverStatusMonitorJob getInstance() {
    if (instance == null) {
      instance = new FailoverStatusMonitorJob();
      instance.failoverManager = FailoverManager.getInstance();
    }
    return instance;
  }

  @Override
  public void run() {

    if (FailoverManager.amIFailover()) {
      return;
    }

    log.info("Running FailoverStatusMonitorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    if (lastStatus == null) {
      // The first run only records a baseline, so no event is raised for the initial status.
      lastStatus = getCurrentStatus();
    } else {
      ServerStatus newStatus = getCurrentStatus();

      if (lastStatus != newStatus) {

        String failoverUrl = Setting.getFailoverUrl();

        FailoverEventDto dto = new FailoverEventDto(failoverUrl);

        // Example: UP last run and DOWN now raises FAILOVER_DOWN carrying the configured failover
        // URL, while two DOWN runs in a row raise nothing.
        if (newStatus.isDown()) {
          Event.add(EventType.FAILOVER_DOWN, null, dto);
        } else {
          Event.add(EventType.FAILOVER_UP, null, dto);
        }
      }
      lastStatus = newStatus;
    }

    log.info("FailoverStatusMonitorJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));

  }

  private ServerStatus getCurrentStatus() {
    if (failoverManager.isFailoverUp()) {
      return ServerStatus.UP;
    }
    return ServerStatus.DOWN;
  }
}
