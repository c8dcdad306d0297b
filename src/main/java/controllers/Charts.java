/*
 * Serves chart pages, JSON series and CSV downloads built from two sample tables, seats_sample and
 * redeploys_sample, plus actions that run background jobs on demand. Page actions and Ajax actions
 * build a date range, truncate it with the interval value, and pass it to the two static series
 * builders, which Dashboard also calls. CSV actions query several tokens at once and write
 * fixed-width comma-separated rows. The same interval integer serves as the DateUtils truncation
 * field and is matched against the interval column of stored samples.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.talnolio.ls.jobs.DataPurgerJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;
import com.talnolio.ls.jobs.RedeploysSamplerJob;
import com.talnolio.ls.jobs.SampleAggregatorJob;
import com.talnolio.ls.jobs.SeatsSamplerJob;
import com.talnolio.ls.jobs.ServerStatusLoggerJob;
import com.talnolio.ls.security.Restrict;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import models.AccessToken;
import models.Permission;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Result;

import views.html.charts.timeSaved;
import views.html.charts.usageHistory;

/**
 * Charts controller for displaying different statistics charts.
 */
@Restrict(Permission.VIEW_REPORTS)
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Charts extends PrettyController {

  /*
   * The private logger instance.
   */
  private static final Logger log = LoggerFactory.getLogger(Charts.class);

  /**
   * Time saved chart.
   */
  public static Result timeSaved() {
    // The default interval 5 is both the field that DateUtils.truncate cuts the current time to
    // and the interval column value the series query matches, so the page shows samples stored
    // under that interval.
    Integer interval = 5;
    Date to = DateUtils.truncate(new Date(), interval);
    // The window is always fourteen days back from the truncated end, whatever the interval.
    Date from = DateUtils.addDays(to, -14);
    List<AccessToken> tokens = AccessToken.getAccessTokenListForCharts();
    AccessToken total = AccessToken.getTotalToken();
    // The series is built for the total token's id; the token list and that id are passed to the
    // view as well.
    ObjectNode series = getTimeSavedSeries(total.getId(), interval, from, to);
    return ok(timeSaved.render(tokens, series, from, to, interval, total.getId()));
  }

  /**
   * Usage history chart.
   */
  public static Result usageHistory() {
    Integer interval = 5;
    Date to = DateUtils.truncate(new Date(), interval);
    Date from = DateUtils.addDays(to, -14);
    List<AccessToken> tokens = AccessToken.getAccessTokenListForCharts();
    AccessToken total = AccessToken.getTotalToken();
    // Same range and total-token choice as timeSaved, but reads seats_sample through
    // getSeatsInUseSeries.
    ObjectNode series = getSeatsInUseSeries(total.getId(), interval, from, to);
    return ok(usageHistory.render(tokens, series, from, to, interval, total.getId()));
  }

  /**
   * Get time saved series via Ajax.
   * <p>
   * Returns Flot JSON string that represents time saved statistics.
   * </p>
   */
  public static Result getTimeSavedSeries() {
    // All four query parameters are required: a missing or non-numeric value makes valueOf throw
    // NumberFormatException, which this method does not catch. from and to are epoch milliseconds.
    Long id = Long.valueOf(request().getQueryString("id"));
    Date from = new Date(Long.valueOf(request().getQueryString("from")));
    Date to = new Date(Long.valueOf(request().getQueryString("to")));
    int interval = Integer.valueOf(request().getQueryString("interval"));

    // Both ends are truncated using interval as the DateUtils field, so a field value that
    // truncate does not support makes it throw IllegalArgumentException.
    from = DateUtils.truncate(from, interval);
    to = DateUtils.truncate(to, interval);

    // For 11 and 12 the end moves forward one day less one minute, e.g. a truncated end of 10:00
    // becomes 09:59 the next day, so samples after the truncated end stay in range.
    if (interval == 12 || interval == 11) { // extend the range by one day, minus one minute
      to = DateUtils.addMinutes(DateUtils.addDays(to, 1), -1);
    }

    // Returns the series object from the static overload as the JSON response body.
    return ok(getTimeSavedSeries(id, interval, from, to));
  }

  /**
   * Get seats in use series via Ajax.
   * <p>
   * Returns Flot JSON string that represents seats in use statistics.
   * </p>
   */
  public static Result getSeatsInUseSeries() {
    // Parsed, truncated and extended exactly as in getTimeSavedSeries; only the sample table read
    // by the overload differs.
    Long id = Long.valueOf(request().getQueryString("id"));
    Date from = new Date(Long.valueOf(request().getQueryString("from")));
    Date to = new Date(Long.valueOf(request().getQueryString("to")));
    int interval = Integer.valueOf(request().getQueryString("interval"));

    from = DateUtils.truncate(from, interval);
    to = DateUtils.truncate(to, interval);

    if (interval == 12 || interval == 11) { // extend the range by one day, minus one minute
      to = DateUtils.addMinutes(DateUtils.addDays(to, 1), -1);
    }

    return ok(getSeatsInUseSeries(id, interval, from, to));
  }

  /**
   * Get seats in use series via Ajax in CSV format.
   * <p>
   * Returns comma-separated values that represent seats in use statistics.
   * </p>
   */
  public static Result getSeatsInUseSeriesCSV() {
    // ids is a comma-separated list of token ids; StringUtils.split drops empty pieces, so "1,,2"
    // yields two ids, and any non-numeric piece throws NumberFormatException.
    String[] tokens = StringUtils.split(request().getQueryString("ids"), ",");
    List<Long> ids = Lists.newArrayList();
    for (int i=0; i<tokens.length; i++) {
      ids.add(Long.valueOf(tokens[i]));
    }
    Date from = new Date(Long.valueOf(request().getQueryString("from")));
    Date to = new Date(Long.valueOf(request().getQueryString("to")));
    int interval = Integer.valueOf(request().getQueryString("interval"));

    from = DateUtils.truncate(from, interval);
    to = DateUtils.truncate(to, interval);

    if (interval == 12 || interval == 11) { // extend the range by one day, minus one minute
      to = DateUtils.addMinutes(DateUtils.addDays(to, 1), -1);
    }

    List<SqlRow> rows = Lists.newArrayList();
    // The query runs only when at least one id was given, so an empty IN list never reaches the
    // database; with no ids the response holds just the header line.
    if (!ids.isEmpty()) {
      // The LEFT JOIN keeps samples whose token row is missing, in which case name comes back
      // null; rows are ordered by time only, so the samples of several tokens interleave.
      rows.addAll(Ebean.createSqlQuery(
      "SELECT t.id AS token_id, t.name, s.created_at, s.value "
        + " FROM seats_sample s "
        + " LEFT JOIN access_token t ON t.id = token_id "
        + "  WHERE s.interval = :interval "
        + "   AND s.token_id IN (:tokens) "
        + "   AND s.created_at >= :minDate "
        + "   AND s.created_at <= :maxDate "
        + "  ORDER BY s.created_at ASC")
        .setParameter("interval", interval)
        .setParameter("tokens", ids)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList());
    }

    // init formatter
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder res = new StringBuilder();
    // Each field is left-justified and padded to a fixed width before its comma, so columns line
    // up but values carry trailing spaces; a longer value is not cut.
    String format = "%-16s, %-20s, %-20s, %-10s\n";

    AccessToken total = AccessToken.getTotalToken();
    res.append(String.format(format, "Token ID", "Token Name", "Time", "Seats in Use")); // header

    // The column name read here must match the token_id alias in the query above.
    for (SqlRow row : rows) {
      Long tokenId = row.getLong("token_id");
      String tokenIdString = String.valueOf(tokenId);
      String tokenName;
      // Objects.equals tolerates a null token id; rows of the total token get the fixed label
      // instead of their stored name.
      if (Objects.equals(total.getId(), tokenId)) {
        tokenName = "[total sum]";
      } else {
        tokenName = row.getString("name");
      }

      // created_at is read as epoch milliseconds and formatted by the pattern above in the
      // server's default time zone.
      res.append(String.format(format, tokenIdString, tokenName, f.format(row.getLong("created_at")), row.getLong("value")));
    }

    // Content-Disposition makes the browser save the body as seats-in-use.csv instead of showing
    // it.
    response().setHeader("Content-Disposition", "attachment; filename=seats-in-use.csv");
    return ok(res.toString()).as("text/csv");
  }

  /**
   * Get time saved series via Ajax in CSV format.
   * <p>
   * Returns comma-separated values that represent time saved statistics.
   * </p>
   */
  public static Result getTimeSavedSeriesCSV() {
    // Parsed like getSeatsInUseSeriesCSV, but the query below reads redeploys_sample and returns
    // the token id under its plain name id.
    String[] tokens = StringUtils.split(request().getQueryString("ids"), ",");
    List<Long> ids = Lists.newArrayList();
    for (int i=0; i<tokens.length; i++) {
      ids.add(Long.valueOf(tokens[i]));
    }
    Date from = new Date(Long.valueOf(request().getQueryString("from")));
    Date to = new Date(Long.valueOf(request().getQueryString("to")));
    int interval = Integer.valueOf(request().getQueryString("interval"));

    from = DateUtils.truncate(from, interval);
    to = DateUtils.truncate(to, interval);

    if (interval == 12 || interval == 11) { // extend the range by one day, minus one minute
      to = DateUtils.addMinutes(DateUtils.addDays(to, 1), -1);
    }

    List<SqlRow> rows = Lists.newArrayList();
    if (!ids.isEmpty()) {
      rows.addAll(Ebean.createSqlQuery(
      "SELECT t.id, t.name, s.created_at, s.value AS value "
        + " FROM redeploys_sample s "
        + " LEFT JOIN access_token t ON t.id = token_id "
        + "  WHERE s.interval = :interval "
        + "   AND s.token_id IN (:tokens) "
        + "   AND s.created_at >= :minDate "
        + "   AND s.created_at <= :maxDate "
        + "  ORDER BY s.created_at ASC")
        .setParameter("interval", interval)
        .setParameter("tokens", ids)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList());
    }

    // init formatter
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder res = new StringBuilder();
    String format = "%-16s, %-20s, %-20s, %-10s\n";

    res.append(String.format(format, "Token ID", "Token Name", "Time", "Time Saved (s)")); // header
    AccessToken total = AccessToken.getTotalToken();

    for (SqlRow row : rows) {
      // Reads id, not token_id, because this query does not alias t.id.
      Long tokenId = row.getLong("id");
      String tokenIdString = String.valueOf(tokenId);
      String tokenName;
      if (Objects.equals(total.getId(), tokenId)) {
        tokenName = "[total sum]";
      } else {
        tokenName = row.getString("name");
      }
      // The header labels this column in seconds, so the value is divided by 1000 with integer
      // division: 2500 becomes 2 and 999 becomes 0.
      long value = row.getLong("value");
      String valueStr = String.valueOf(value / 1000);

      res.append(String.format(format, tokenIdString, tokenName, f.format(row.getLong("created_at")), valueStr));
    }

    response().setHeader("Content-Disposition", "attachment; filename=time-saved.csv");
    return ok(res.toString()).as("text/csv");
  }

  /**
   * Get seats in use series.
   *
   * @param accessTokenId  token for which to show series
   * @param interval       time interval for which to group samples
   * @param from           shows series from this date
   * @param to             shows series up to this date
   * @return               Flot JSON string that represents statistics
   */
  public static ObjectNode getSeatsInUseSeries(Long accessTokenId, Integer interval, Date from, Date to) {
    // Null arguments get defaults: to becomes now, interval becomes 5, and from becomes 14 units
    // of the interval field before to, so from needs interval to be filled first.
    if (to == null) {
      to = new Date();
    }
    if (interval == null) {
      interval = 5;
    }
    if (from == null) {
      from = DateUtils.add(to, interval, -14);
    }

    // Builds the Flot series object: label and color both hold the token id, and data is a list of
    // [created_at millis, value] pairs.
    ObjectNode series = new ObjectMapper().createObjectNode();
    series.put("label", accessTokenId);
    series.put("color", accessTokenId);
    // Both range ends are inclusive, and samples come back sorted by time, ascending.
    List<SqlRow> rows = Ebean.createSqlQuery(
        "SELECT created_at, value "
        + " FROM seats_sample "
        + "  WHERE interval = :interval "
        + "   AND token_id = :token "
        + "   AND created_at >= :minDate "
        + "   AND created_at <= :maxDate "
        + "  ORDER BY created_at ASC")
        .setParameter("interval", interval)
        .setParameter("token", accessTokenId)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList();
    ArrayNode points = series.putArray("data");
    // An empty result still yields an empty data array rather than leaving out the key.
    for (SqlRow row : rows) {
      ArrayNode point = points.addArray();
      point.add(row.getLong("created_at"));
      point.add(row.getLong("value"));
    }
    return series;
  }

  /**
   * Get time saved series.
   * <p>
   * Returns Flot JSON string that represents statistics.
   * </p>
   * @param accessTokenId  token for which to show series
   * @param interval       time interval for which to group samples
   * @param from           shows series from this date
   * @param to             shows series up to this date
   * @return               Flot JSON string that represents statistics
   */
  public static ObjectNode getTimeSavedSeries(Long accessTokenId, Integer interval, Date from, Date to) {
    // Same defaults, series shape and query as getSeatsInUseSeries, but reads redeploys_sample
    // instead of seats_sample.
    if (to == null) {
      to = new Date();
    }
    if (interval == null) {
      interval = 5;
    }
    if (from == null) {
      from = DateUtils.add(to, interval, -14);
    }

    ObjectNode series = new ObjectMapper().createObjectNode();
    series.put("label", accessTokenId);
    series.put("color", accessTokenId);
    List<SqlRow> rows = Ebean.createSqlQuery(
        "SELECT created_at, value "
        + " FROM redeploys_sample "
        + "  WHERE interval = :interval "
        + "   AND token_id = :token "
        + "   AND created_at >= :minDate "
        + "   AND created_at <= :maxDate "
        + "  ORDER BY created_at ASC")
        .setParameter("interval", interval)
        .setParameter("token", accessTokenId)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList();
    ArrayNode points = series.putArray("data");
    for (SqlRow row : rows) {
      ArrayNode point = points.addArray();
      point.add(row.getLong("created_at"));
      point.add(row.getLong("value"));
    }
    return series;
  }

  /**
   * Runs the job's single instance on the request thread and answers with an empty 200 once run
   * returns; the exec actions below do the same for their jobs.
   */
  public static Result execSeatsSampler() {
    SeatsSamplerJob.getInstance().run();
    return ok();
  }

  public static Result execRedeploysSampler() {
    RedeploysSamplerJob.getInstance().run();
    return ok();
  }

  public static Result execSampleAggreagtor() {
    SampleAggregatorJob.getInstance().run();
    return ok();
  }

  public static Result execLicenseInvalidator() {
    LicenseInvalidatorJob.getInstance().run();
    return ok();
  }

  public static Result execDataPurger() {
    DataPurgerJob.getInstance().run();
    return ok();
  }

  /**
   * An exception thrown by run is not caught here and ends this request instead of the 200.
   */
  public static Result execServerStatus() {
    ServerStatusLoggerJob.getInstance().run();
    return ok();
  }
}
