package com.talnolio.ls.jobs;

import com.talnolio.ls.dto.reporting.StatisticsEvent;

/**
 * Sends a fresh StatisticsEvent on every run. Like every message, it goes out only in prod mode
 * and when usage reporting is allowed (see EventMessengerJob#sendMessage).
 */
public class StatisticsEventMessengerJob extends EventMessengerJob {

  private static final StatisticsEventMessengerJob instance = new StatisticsEventMessengerJob();

  private StatisticsEventMessengerJob() {
  }

  public static StatisticsEventMessengerJob getInstance() {
    return instance;
  }

  @Override
  public String call() {
    return sendMessage(new StatisticsEvent());
  }
}
