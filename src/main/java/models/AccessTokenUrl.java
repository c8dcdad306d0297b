/*
 * Persistent record of a link built from an access token, holding the reason it was sent, its auth
 * token string and its creation and expiry times. Each record belongs to one AccessToken, and the
 * listing query loads that token and puts the latest expiry first.
 */
package models;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.talnolio.ls.util.MiscUtil;

import controllers.routes;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.db.ebean.Model;
import play.mvc.Http;

/**
 * Url generated for an access token, with the reason it was sent and its expiry
 *
 */
@Entity
public class AccessTokenUrl extends KeyedEntity {

  @ManyToOne
  @JsonManagedReference
  public AccessToken token;
  public String reason;

  public String authToken;

  public Date createdAt;
  public Date expiredAt;

  public static Model.Finder<Long, AccessTokenUrl> find = new Model.Finder(Long.class, AccessTokenUrl.class);

  public String getAccessUrl() {
    // Builds the absolute dashboard address from the current HTTP request, so this works only
    // while a Play request context exists, then combines that address with authToken.
    return MiscUtil.createTokenUrl(routes.Dashboard.index().absoluteURL(Http.Context.current().request()), authToken);
  }

  public static List<AccessTokenUrl> all() {
    // The t0 alias names this entity's own table, so rows sort by expiry descending while the
    // token relation is loaded in the same query.
    return find.fetch("token").order("t0.expired_at desc").findList();
  }

  public AccessToken getToken() {
    return token;
  }

  public void setToken(AccessToken token) {
    this.token = token;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getExpiredAt() {
    return expiredAt;
  }

  public void setExpiredAt(Date expiredAt) {
    this.expiredAt = expiredAt;
  }
}
