package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Constants;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that times out new-device confirmations: a PENDING client whose confirmation mail is older
 * than {@link Constants#REBEL_CLIENT_CONFIRMATION_LIMIT} minutes, and an ACTIVATED client that has
 * not taken a lease within that many minutes after its link was followed, become TIMED_OUT.
 */
public class RebelClientConfirmationExpiratorJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(RebelClientConfirmationExpiratorJob.class);
  private static final RebelClientConfirmationExpiratorJob instance = new RebelClientConfirmationExpiratorJob();

  public static RebelClientConfirmationExpiratorJob getInstance() {
    return instance;
  }

  private RebelClientConfirmationExpiratorJob() { }

  @Override
  public void run() {
    log.info("Running RebelClientConfirmationExpiratorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

    Date limit = CalendarUtil.toDate(
        CalendarUtil.getNowPlusTimeInterval(Calendar.MINUTE, -Constants.REBEL_CLIENT_CONFIRMATION_LIMIT));
    int pending = timeOut(RebelClientState.PENDING, "created_at", limit);
    int activated = timeOut(RebelClientState.ACTIVATED, "activated_at", limit);

    log.info("RebelClientConfirmationExpiratorJob completed in {} ms; timed out {} pending and {} activated clients.",
        StopWatchUtil.stopAndGetTime(stopwatch), pending, activated);
  }

  /**
   * Times out the clients in the given state that have no confirmation whose time column is newer
   * than the limit.
   */
  private int timeOut(RebelClientState state, String timeColumn, Date limit) {
    return Ebean.createSqlUpdate("UPDATE rebel_client SET state = :timedOut"
        + " WHERE state = :state"
        + "   AND NOT EXISTS (SELECT 1 FROM rebel_client_confirmation c"
        + "                    WHERE c.rebel_client_id = rebel_client.id AND c." + timeColumn + " >= :limit)")
        .setParameter("timedOut", RebelClientState.TIMED_OUT.getCode())
        .setParameter("state", state.getCode())
        .setParameter("limit", limit)
        .execute();
  }
}
