/*
 * Ebean entity recording redeploy counts and the duration of one redeploy for a token and client.
 * Each new instance stamps createdAt in its constructor. The weekly aggregates use raw SQL over
 * rows whose created_at is at most seven days before the call, and they return 0 when no row
 * matches. Jackson treats token as the managed side of a reference pair and skips rebel entirely.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.time.DateUtils;

import play.db.ebean.Model;

/**
 * Redeploys a client reported through a token: how many, and how long one redeploy takes.
 */
@Entity
public class Statistics extends KeyedEntity {

  /**
   * As the managed side of a managed/back reference pair, token is written out by Jackson, and the
   * back side is skipped to avoid a cycle.
   */
  @ManyToOne
  @JsonManagedReference
  public AccessToken token;

  /**
   * rebel is left out of JSON output.
   */
  @ManyToOne
  @JsonIgnore
  public RebelClient rebel;

  public Long redeploys;

  /**
   * Time of one redeploy, in seconds.
   */
  public Long duration;

  public Date createdAt;

  public static Model.Finder<Long, Statistics> find = new Model.Finder(Long.class, Statistics.class);

  /**
   * Each new instance gets the current time; setCreatedAt can replace it before saving.
   */
  public Statistics() {
    setCreatedAt(new Date());
  }

  /**
   * Counts every row, not just the last week.
   */
  public static int getTotalCount() {
    return find.findRowCount();
  }

  public static Long getRedeploysLastWeek() {
    SqlRow row = Ebean.createSqlQuery("SELECT SUM(redeploys) AS total FROM statistics WHERE created_at >= :since")
      .setParameter("since", DateUtils.addDays(new Date(), -7))
      .findUnique();
    // SUM over no rows is NULL, which maps to 0; the window moves with each call.
    return row.get("total") == null ? 0L : row.getLong("total");
  }

  /**
   * Hours saved in the last week: redeploys times their duration.
   */
  public static double getTimeSavedLastWeek() {
    SqlRow row = Ebean.createSqlQuery("SELECT SUM(redeploys * duration) AS total FROM statistics WHERE created_at >= :since")
      .setParameter("since", DateUtils.addDays(new Date(), -7))
      .findUnique();
    // Seconds are turned into hours, so 36 redeploys of 100 s give 3600 / 3600.0 = 1.0. A row with
    // a null redeploys or duration gives a NULL product, and SUM skips it.
    return row.get("total") == null ? 0 : row.getLong("total") / 3600.0;
  }

  public AccessToken getToken() {
    return token;
  }

  public void setToken(AccessToken token) {
    this.token = token;
  }

  public RebelClient getRebel() {
    return rebel;
  }

  public void setRebel(RebelClient rebel) {
    this.rebel = rebel;
  }

  public Long getRedeploys() {
    return redeploys;
  }

  public void setRedeploys(Long redeploys) {
    this.redeploys = redeploys;
  }

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }
}
