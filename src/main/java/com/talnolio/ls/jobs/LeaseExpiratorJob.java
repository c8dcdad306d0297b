/*
 * Marks leases as expired through three bulk SQL updates and logs how many rows each one changed.
 * Every update only touches rows with expired = 0, so a lease is flagged at most once. Rerunning
 * the job on unchanged data changes nothing.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that expires online and offline leases:
 *  <ul>
 *  <li> online leases that have not been updated for a while</li>
 *  <li> offline leases have been already expired by system time</li>
 *  <li> offline leases without an end date</li>
 *  </ul>
 */
public class LeaseExpiratorJob implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(LeaseExpiratorJob.class);
    private static final LeaseExpiratorJob instance = new LeaseExpiratorJob();

    public static LeaseExpiratorJob getInstance() {
        return instance;
    }

    private LeaseExpiratorJob() { }

    @Override
    public void run() {
        log.info("Running LeaseExpiratorJob");
        StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

        int onlineLeasesExpired = expireOnlineLeasesForDisconnectedClients();
        int offlineLeasesExpired = expireEndedOfflineLeases();
        int faultyOfflineLeases = expireFaultyOfflineLeases();

        log.info("LeaseExpiratorJob completed in {} ms; expired {} online leases, {} offline leases, {} faulty offline leases.",
                StopWatchUtil.stopAndGetTime(stopwatch), onlineLeasesExpired, offlineLeasesExpired, faultyOfflineLeases
        );
    }

    private int expireOnlineLeasesForDisconnectedClients() {
        // Online leases count as dead when updated_at is two or more minutes old. For example, a
        // lease last updated 3 minutes ago gives a difference of 3 and is expired, while one
        // updated 1 minute ago is kept.
        String onlineLeasesSql = "UPDATE Lease " +
                "SET expired = 1 " +
                "  WHERE expired = 0 " +
                "   AND offline = 0 " +
                "   AND DATEDIFF('MINUTE', updated_at, NOW()) >= 2.0";
        int count = Ebean.createSqlUpdate(onlineLeasesSql).execute();
        return count;
    }

    private int expireEndedOfflineLeases() {
        // Compares valid_until with the database's current time, not the JVM's. A null valid_until
        // never satisfies this comparison, which is why those rows are handled by the separate
        // update below.
        String offlineLeasesSQL = "UPDATE Lease " +
                "SET expired = 1 " +
                "  WHERE expired = 0 " +
                "    AND offline = 1 " +
                "    AND valid_until < NOW()";
        int count = Ebean.createSqlUpdate(offlineLeasesSQL).execute();
        return count;
    }

    private int expireFaultyOfflineLeases() {
        String sql = "UPDATE Lease " +
                "SET expired = 1 " +
                "  WHERE expired = 0 " +
                "    AND offline = 1 " +
                "    AND valid_until IS NULL";
        return Ebean.createSqlUpdate(sql).execute();
    }
}
