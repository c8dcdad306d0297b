package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;

/**
 * Queries over the redeploys_sample table, which the redeploys sampler fills with raw SQL: time
 * saved (in milliseconds) per token and interval.
 */
public class RedeploysSample {

  private static final int DAY = 5;

  /**
   * Hours saved over all day samples of the total token (the data purger deletes old hour samples
   * once their days are aggregated).
   */
  public static double getTimeSavedTotal() {
    SqlRow row = Ebean.createSqlQuery("SELECT SUM(s.value) AS total FROM redeploys_sample s"
        + " JOIN access_token t ON t.id = s.token_id"
        + " WHERE t.is_total_token = true AND s.interval = :interval")
      .setParameter("interval", DAY)
      .findUnique();
    return row.get("total") == null ? 0 : row.getLong("total") / 3600000.0;
  }

  public static int getTotalCount() {
    return Ebean.createSqlQuery("SELECT COUNT(*) AS count FROM redeploys_sample").findUnique().getInteger("count");
  }
}
