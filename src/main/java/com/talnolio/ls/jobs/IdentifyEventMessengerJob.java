package com.talnolio.ls.jobs;

import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.dto.reporting.IdentifyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a fresh IdentifyEvent on every run. Like every message, it goes out only in prod mode
 * and when usage reporting is allowed (see EventMessengerJob#sendMessage).
 */
public class IdentifyEventMessengerJob extends EventMessengerJob {

  private static final Logger log = LoggerFactory.getLogger(IdentifyEventMessengerJob.class);
  private static final IdentifyEventMessengerJob instance = new IdentifyEventMessengerJob();

  private IdentifyEventMessengerJob() {
  }

  public static IdentifyEventMessengerJob getInstance() {
    return instance;
  }

  @Override
  public String call() {
    // The identity is made of the activation data, so there is nothing to send before activation.
    if (!ActivationStore.isActivated()) {
      log.debug("Skipping the identify message: the server is not activated");
      return null;
    }
    return sendMessage(new IdentifyEvent());
  }
}
