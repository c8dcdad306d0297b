package com.talnolio.ls.service;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.SqlUpdate;
import com.avaje.ebean.annotation.Transactional;
import com.talnolio.ls.Global;
import com.talnolio.ls.enums.ChartType;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;

import lombok.extern.slf4j.Slf4j;

import models.AccessToken;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * A service that is tasked with creating total sample rows for sample groups that don't have a dedicated total token id
 * in use (yet?).
 *
 * Every sample group shloudn't have it's own total token associated, as it requires an extra additional query every time
 * a client wants to perform a chart query.
 *
 * That is why only the very basic group - hourly redeploy times, have been given the a total token - all the other redeploy related
 * charts don't need it - they would just get summed up on demand - probably it is still good to have a caching
 * for these as well, as adding a totalToke for all the charts would require every user
 * that has some usage data on to recompute a lot of token data.
 */
@Slf4j
public class TotalRowsCreatorService {

    private static final Logger perfLog = Global.getPerformanceLogger();

    /**
     * Created lazily on first getInstance call.
     */
    private static TotalRowsCreatorService instance;

    private TotalRowsCreatorService() {
    }

    public static TotalRowsCreatorService getInstance() {
        if (instance == null) {
            instance = new TotalRowsCreatorService();
        }
        return instance;
    }

    /**
     * @param fromTime which point of time to start processing data from
     * @param untilTime until which point (that is included) the data needs to be processed; this is also
     *                  taken as the sampleRecordTime of the samples (the "created_at" field), as the real data happened in
     *                  (tickTime - 1 hour), but the row timestamp will indicated the end of that period.
     */
    public void createTotalRedeployRowsForPeriod(Calendar fromTime, Calendar untilTime) {
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();

        ChartType chartType = ChartType.REDEPLOYS_CHART;

        // A null fromTime means the epoch, so all rows up to untilTime are covered.
        if (fromTime == null) {
            fromTime = Calendar.getInstance();
            fromTime.setTimeInMillis(0);
        }

        log.debug("Creating totalRows for chartType {} for period [sampleRecordTime = {} startTime = {}, endTime = {}]",
                chartType.toString(), CalendarUtil.toStringWithTime(untilTime), CalendarUtil.toStringWithTime(fromTime),
                CalendarUtil.toStringWithTime(untilTime));

        // Rows of the total token itself are left out of the sum, so existing totals are never
        // added into a new one.
        AccessToken totalToker = AccessToken.getTotalToken();

        // Any total row in the window, real or zero, marks the period as done. Repeated calls then
        // insert nothing.
        if (!verifyNoExistingTokensForPeriod(chartType, totalToker, fromTime, untilTime)) {
            log.debug("We already have total-token-rows for that period! Skipping!");
            return;
        }

        String table = chartType.getTableName();

        // this can be done maybe a lot better - using UNION or maybe there is a special H2 specific Ebean way of doing it ..
        SqlUpdate updateStatement = Ebean.createSqlUpdate(
                "INSERT INTO " + table + " (created_at, token_id, value, interval) " +
                        "  ( " +
                        "    SELECT :untilTime as tickTime, :totalTokenId, SUM(value), :interval " +
                        "      FROM " + table +
                        "      WHERE interval = :interval " +
                        "        AND created_at >= DATEADD('HOUR', 1, :fromTime) " +
                        "        AND created_at < DATEADD('HOUR', 1, :untilTime) " +
                        "        AND token_id != :totalTokenId " +
                        "      GROUP BY tickTime" +
                        "  )");

        updateStatement.setParameter("totalTokenId", totalToker.getId());
        updateStatement.setParameter("fromTime", fromTime.getTime());
        updateStatement.setParameter("untilTime", untilTime.getTime());
        // The interval value must match in the insert, the zero row and the check query. Otherwise
        // the guard would look at different rows than those written.
        updateStatement.setParameter("interval", 11);

        int rowsAffected = updateStatement.execute();

        // Without this marker row an empty period would be recomputed on every run.
        if (rowsAffected == 0) {
            log.debug("0 total-rows inserted. Inserting a zero-total-row to make sure that this period is skipped next time (table " + table + ")");

            SqlUpdate createZeroRowStatement = Ebean.createSqlUpdate(
                "INSERT INTO " + table + "(created_at, token_id, value, interval)" +
                "  VALUES (:tickTime, :totalTokenId, 0, :interval);");

            // Stamped untilTime like a real total. The check window contains untilTime only when
            // untilTime is at least fromTime+1h.
            createZeroRowStatement.setParameter("tickTime", untilTime.getTime());
            createZeroRowStatement.setParameter("totalTokenId", totalToker.getId());
            createZeroRowStatement.setParameter("interval", 11);
            createZeroRowStatement.execute();
        }

        perfLog.info("TotalRowsCreatorService completed in {} ms (for charttype {}; inserted rows {}).",
            StopWatchUtil.stopAndGetTime(sw), chartType.toString(), rowsAffected);
    }

    /**
     * Checks if total-rows have already exist for a specific period. That is used to determine if this period
     * should be skipped entirely.
     * @return true, if the period is ok to be processed - no total-rows exist for that time-peried
     */
    private boolean verifyNoExistingTokensForPeriod(ChartType chartType, AccessToken totalToken, Calendar fromTime, Calendar untilTime) {
        String table = chartType.getTableName();

        SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(*) AS rowsCount" +
                "   FROM " + table +
                "  WHERE interval = :interval " +
                "    AND created_at >= DATEADD('HOUR', 1, :fromTime) " +
                "    AND created_at < DATEADD('HOUR', 1, :untilTime) " +
                "    AND token_id = :totalTokenId "
        );

        query.setParameter("totalTokenId", totalToken.getId());
        query.setParameter("fromTime", fromTime.getTime());
        query.setParameter("untilTime", untilTime.getTime());
        query.setParameter("interval", 11);

        // COUNT(*) always returns exactly one row, even for an empty window.
        SqlRow result = query.findUnique();

        int rows = result.getInteger("rowsCount");

        boolean noExistingRows = rows == 0;

        if (!noExistingRows) {
            log.warn("Weird state! Tried to create total-rows, but already found them!");
        }

        return noExistingRows;
    }

    /**
     * This uses special H2 syntax so one can't re-use the stuff above for total rows.. but maybe it can also be a much quicker for the seats chart,
     * as there is an index on created_at field for that table, and one is forced to use _all_ indices during the execution of a MERGE INTO statement
     *
     * NB: KEY(created_at, token_id, interval) is quite important here then!
     */
    @Transactional
    public void createTotalRowsForSeatsSample(Calendar fromTime, Calendar untilTime) {
        // No pre-check is needed here. MERGE on KEY(created_at, token_id, interval) replaces an
        // existing total instead of adding a second one.
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();

        ChartType chartType = ChartType.SEATS_CHART;

        if (fromTime == null) {
            fromTime = Calendar.getInstance();
            fromTime.setTimeInMillis(0);
        }

        log.debug("Creating totalRows for chartType {} for period [sampleRecordTime = {} startTime = {}, endTime = {}]",
                chartType.toString(), CalendarUtil.toStringWithTime(untilTime), CalendarUtil.toStringWithTime(fromTime),
                CalendarUtil.toStringWithTime(untilTime));

        AccessToken totalToker = AccessToken.getTotalToken();

        // Uses the same window rule as the redeploy totals. IFNULL writes 0 when no rows match, so
        // exactly one row is always written. The scalar subquery groups by created_at, so the
        // window may hold only one distinct created_at value. Several values give several rows,
        // which H2 rejects for a scalar subquery.
        SqlUpdate updateStatement = Ebean.createSqlUpdate(
                "MERGE INTO seats_sample (created_at, token_id, value, interval) " +
                    "KEY (created_at, token_id, interval) " +
                    "VALUES( " +
                    "  :untilTime, " +
                    "  :totalTokenId, " +
                    "  IFNULL( " +
                    "    (SELECT SUM(value) " +
                    "       FROM   seats_sample " +
                    "       WHERE interval = :interval " +
                    "           AND created_at >= DATEADD('HOUR', 1, :fromTime) " +
                    "           AND created_at < DATEADD('HOUR', 1, :untilTime) " +
                    "           AND token_id != :totalTokenId " +
                    "       GROUP BY created_at), " +
                    "     0), " +
                    "  :interval " +
                    ")");

        updateStatement.setParameter("totalTokenId", totalToker.getId());
        updateStatement.setParameter("fromTime", fromTime.getTime());
        updateStatement.setParameter("untilTime", untilTime.getTime());
        // The same interval value is used for the summed rows and the written total.
        updateStatement.setParameter("interval", 11);

        int rowsAffected = updateStatement.execute();

        perfLog.info("TotalRowsCreatorService completed in {} ms (for charttype {}; rows affected {}).",
                StopWatchUtil.stopAndGetTime(sw), chartType.toString(), rowsAffected);
    }

}
