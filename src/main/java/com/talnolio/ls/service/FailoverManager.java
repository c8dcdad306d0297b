/*
 * Tracks the link between a primary server and its failover server through one shared instance
 * from getInstance. Whether this node is the failover or has one follows from the primary and
 * failover URLs in Setting. On a failover node, doCheckPrimaryStatus asks FailoverHttpClient for
 * the primary's status. updatePrimaryStatus then stores it, records events on UP/DOWN transitions
 * and stamps lastCheckTime, which throttles the rechecks made by isPrimaryDownWithRechecking. On a
 * primary node, recordHeartbeatFromFailover stamps the time that isFailoverUp compares against.
 */
package com.talnolio.ls.service;

import static com.talnolio.ls.enums.ServerStatus.DOWN;
import static com.talnolio.ls.enums.ServerStatus.UNKNOWN;
import static com.talnolio.ls.enums.ServerStatus.UP;
import static models.EventType.FAILOVER_PRIMARY_DOWN;
import static models.EventType.FAILOVER_PRIMARY_UP;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.FailoverEventDto;
import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.enums.ServerStatus;

import java.util.Calendar;

import lombok.extern.slf4j.Slf4j;

import models.Event;
import models.Setting;

@Slf4j
public class FailoverManager {

    /**
     * isFailoverUp adds a 10 second grace to this, so a heartbeat older than 70 seconds makes it
     * return false.
     */
    public static final int FAILOVER_SERVER_HEARTBEAT_INTERVAL_SECONDS = 60;
    /**
     * Minimum gap between checks triggered from isPrimaryDownWithRechecking; direct calls to
     * doCheckPrimaryStatus are not limited by it.
     */
    private static final int DONT_CHECK_PRIMARY_MORE_OFTEN_THAN_SECONDS = 5;

    private FailoverHttpClient failoverHttpClient;

    /**
     * Starts as UNKNOWN, which isPrimaryDownWithRechecking reports as down until a real check has
     * run.
     */
    private ServerStatus lastPrimaryServerStatus = UNKNOWN;
    private Calendar lastCheckTime;
    private Calendar lastHeartbeatFromFailover;

    public static boolean isFailoverEnabled() {
        return Configuration.showFailover() || amIFailover() || doIHaveFailover();
    }

    public static boolean amIFailover() {
        return Setting.getPrimaryUrl() != null;
    }

    public static boolean doIHaveFailover() {
        String failoverAddress = getFailoverAddress();
        return failoverAddress != null && !"".equals(failoverAddress);
    }

    /**
     * Only a cached UP status triggers a fresh check, at most once per 5 seconds. DOWN or UNKNOWN
     * is returned as down without contacting the primary, so it changes only when
     * doCheckPrimaryStatus is called elsewhere.
     */
    public boolean isPrimaryDownWithRechecking() {
        if (!amIFailover()) {
            throw new IllegalStateException("FailoverManager#isPrimaryDown() can not be called if this is not a failover!");
        }

        if (lastPrimaryServerStatus.isUp()) {
            if (canRecheckPrimary()) {
                log.debug("Making ex prompt re-check of the primary server status..");
                doCheckPrimaryStatus();
            } else {
                log.debug("(it is too soon to check the status of primary server again!!");
            }
        }
        return lastPrimaryServerStatus.isDown() || lastPrimaryServerStatus.isUnknown();
    }

    public boolean isPrimaryDownCached() {
        return lastPrimaryServerStatus.isDown();
    }

    /**
     * Example: with the last heartbeat at 12:00:00, the failover counts as up while now is before
     * 12:01:10. The clone keeps the stored heartbeat unchanged by add.
     */
    public boolean isFailoverUp() {
        if (lastHeartbeatFromFailover == null) {
            return false;
        }
        Calendar nextHeartbeatAtLatest = (Calendar) lastHeartbeatFromFailover.clone();
        nextHeartbeatAtLatest.add(Calendar.SECOND, FAILOVER_SERVER_HEARTBEAT_INTERVAL_SECONDS + 10);

        Calendar now = Calendar.getInstance();
        return now.before(nextHeartbeatAtLatest);
    }

    public static String getPrimaryAddress() {
        return Setting.getPrimaryUrl();
    }

    public static String getFailoverAddress() {
        return Setting.getFailoverUrl();
    }

    /**
     * Refused on a failover node, so only a primary stores the URL that doIHaveFailover reads.
     */
    public void registerFailoverServer(String failoverUrl) {
        if (amIFailover()) {
            throw new IllegalStateException("FailoverManager#registerFailoverServer can only be called on a primary server!");
        }

        Setting.saveFailoverUrl(failoverUrl);
    }

    /**
     * Checks the status of failover's primary server and updates it
     */
    public synchronized void doCheckPrimaryStatus() {
        // On a primary node this returns without touching the stored status or lastCheckTime.
        if (!amIFailover()) {
            return;
        }

        ServerStatus newStatus = failoverHttpClient.checkPrimaryStatus(getPrimaryAddress());
        updatePrimaryStatus(newStatus);
    }

    /**
     * Imports data from the primary server
     */
    public void doImportDataFromPrimary() {
        failoverHttpClient.importDataFromPrimary(getPrimaryAddress());
    }

    /**
     * Performs test connection with the supplied details (used from the UI connection testing functionality)
     */
    public PrimaryConnectionTestResult doTestConnectionToPrimary(String url, String token) {
        return failoverHttpClient.testConnectionToPrimary(url, token);
    }


    /**
     * Records that we have just received a heartbeat call from the failover server
     */
    public void recordHeartbeatFromFailover() {
        lastHeartbeatFromFailover = Calendar.getInstance();
    }

    /**
     * Resets some internal state variables, required after the settings for failover are updated from UI
     */
    public void afterFailoverConfigured() {
        // lastCheckTime is kept, so the next transition out of UNKNOWN records no event.
        this.lastPrimaryServerStatus = UNKNOWN;
    }

    private void updatePrimaryStatus(ServerStatus newStatus) {
        // The first check writes no event, and neither does any change to or from UNKNOWN; only UP
        // to DOWN and DOWN to UP do.
        if (lastCheckTime != null && lastPrimaryServerStatus != null) {
            FailoverEventDto dto = new FailoverEventDto(Setting.getPrimaryUrl());
            if (lastPrimaryServerStatus == UP && newStatus == DOWN) {
                Event.add(FAILOVER_PRIMARY_DOWN, null, dto);
            } else if (lastPrimaryServerStatus == DOWN && newStatus == UP) {
                Event.add(FAILOVER_PRIMARY_UP, null, dto);
            }
        }
        lastPrimaryServerStatus = newStatus;
        lastCheckTime = Calendar.getInstance();

        log.debug("Primary server status is now: " + newStatus);
    }

    private boolean canRecheckPrimary() {
        if (lastCheckTime == null) {
            return true;
        }
        Calendar isAllowedToRecheckSince = (Calendar) lastCheckTime.clone();
        isAllowedToRecheckSince.add(Calendar.SECOND, DONT_CHECK_PRIMARY_MORE_OFTEN_THAN_SECONDS);

        Calendar now = Calendar.getInstance();
        // Example: a check at 12:00:00 allows the next one only after 12:00:05.
        return now.after(isAllowedToRecheckSince);
    }

    private FailoverManager() {
        this.failoverHttpClient = FailoverHttpClient.getInstance();
    }

    private static FailoverManager instance;

    /**
     * NB: remember synchronization
     */
    public static synchronized FailoverManager getInstance() {
        if (instance == null) {
            instance = new FailoverManager();
        }
        return instance;
    }
}
