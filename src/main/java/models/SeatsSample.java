package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.dto.SeatsSampleDto;
import com.talnolio.ls.util.CalendarUtil;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Queries over the seats_sample table, which the samplers fill with raw SQL: seats in use per token
 * at a time, for an interval given as a Calendar field (11 = hour, 5 = day).
 */
public class SeatsSample {

  private static final int HOUR = 11;

  /**
   * The highest hourly total of the last week, 0 without samples.
   */
  public static Integer getMaxSeatsUsedLastWeek() {
    SqlRow row = Ebean.createSqlQuery("SELECT MAX(s.value) AS maxValue FROM seats_sample s"
        + " JOIN access_token t ON t.id = s.token_id"
        + " WHERE t.is_total_token = true AND s.interval = :interval AND s.created_at >= :since")
      .setParameter("interval", HOUR)
      .setParameter("since", DateUtils.addDays(new Date(), -7))
      .findUnique();
    return row.get("maxValue") == null ? 0 : row.getInteger("maxValue");
  }

  /**
   * The newest hourly sample time and the seats of all tokens at that time. Without samples the
   * time is null and the sum 0.
   */
  public static SeatsSampleDto getSumOfNewestHourSample() {
    SqlRow row = Ebean.createSqlQuery("SELECT s.created_at AS sampleTime, SUM(s.value) AS seatsSum FROM seats_sample s"
        + " WHERE s.interval = :interval"
        + " AND s.token_id NOT IN (SELECT id FROM access_token WHERE is_total_token = true)"
        + " AND s.created_at = (SELECT MAX(created_at) FROM seats_sample WHERE interval = :interval)"
        + " GROUP BY s.created_at")
      .setParameter("interval", HOUR)
      .findUnique();
    if (row == null) {
      return new SeatsSampleDto(null, 0);
    }
    return new SeatsSampleDto(CalendarUtil.fromDate(row.getTimestamp("sampleTime")), row.getInteger("seatsSum"));
  }

  public static int getTotalCount() {
    return Ebean.createSqlQuery("SELECT COUNT(*) AS count FROM seats_sample").findUnique().getInteger("count");
  }
}
