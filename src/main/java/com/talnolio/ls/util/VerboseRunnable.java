package com.talnolio.ls.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a job and logs whatever it throws instead of passing it on, so that a scheduled executor
 * keeps running the job at its next time.
 */
public class VerboseRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(VerboseRunnable.class);

    private final Runnable runnable;

    public VerboseRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            log.error("Job " + runnable.getClass().getSimpleName() + " failed", t);
        }
    }
}
