package com.talnolio.ls.util;

import com.talnolio.ls.dto.reporting.IdentifyEvent;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.EventMessengerJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the usage reporting service outside prod mode: each message is built and logged
 * instead of being sent. A message that cannot be built is logged as a warning and never reaches
 * the caller.
 */
public class MockMessenger {

    private static final Logger log = LoggerFactory.getLogger(MockMessenger.class);

    private static final MockMessenger instance = new MockMessenger();

    private MockMessenger() {
    }

    public static MockMessenger getInstance() {
        return instance;
    }

    public void sendIdentifyMessage() {
        sendEventMessage(new IdentifyEvent());
    }

    public void sendEventMessage(ReportMessage message) {
        try {
            log.info("Usage report (not sent outside prod mode) {}: {}", message.getName(), EventMessengerJob.marshal(message));
        } catch (RuntimeException e) {
            log.warn("Unable to build usage report " + message.getClass().getSimpleName(), e);
        }
    }
}
