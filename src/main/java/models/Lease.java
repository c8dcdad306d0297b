package models;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.json.JSONStatuses;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.time.DateUtils;

import play.db.ebean.Model;
import play.libs.Json;

/**
 * A seat handed out to a client through an access token. Online leases live while the client keeps
 * updating them; offline leases are valid until validUntil. A lease is active until it is marked
 * expired.
 */
@Entity
public class Lease extends KeyedEntity {

  @ManyToOne
  @JsonManagedReference
  public AccessToken token;

  @ManyToOne
  @JsonIgnore
  public RebelClient rebel;

  /**
   * Code of the LicenseType of the token when the lease was given.
   */
  public Integer licenseType;

  public boolean expired;

  public boolean offline;

  public Calendar createdAt;

  public Calendar updatedAt;

  public Calendar validFrom;

  public Calendar validUntil;

  public Calendar redeployedAt;

  /**
   * Client clock minus server clock, in milliseconds, when the lease was given.
   */
  public long timeDifference;

  public static Model.Finder<Long, Lease> find = new Model.Finder(Long.class, Lease.class);

  public Lease() {
    setCreatedAt(Calendar.getInstance());
  }

  /**
   * Marks the lease expired, which frees its seat.
   */
  public static void deleteLease(Lease lease) {
    lease.setExpired(true);
    lease.save();
  }

  public static List<Lease> findAllActive() {
    return find.where().eq("expired", false).findList();
  }

  public static List<Lease> findAllActiveByRebel(Long rebelId) {
    return find.where().eq("rebel.id", rebelId).eq("expired", false).orderBy("id").findList();
  }

  /**
   * The newest active lease of the client on the token, or null.
   */
  public static Lease findUniqueActiveByRebelClientAndAccessToken(Long rebelId, Long tokenId) {
    return first(find.where().eq("rebel.id", rebelId).eq("token.id", tokenId).eq("expired", false)
      .orderBy("id desc").setMaxRows(1).findList());
  }

  /**
   * The newest active lease of the client, or null.
   */
  public static Lease findUniqueActiveByRebel(Long rebelId) {
    return first(find.where().eq("rebel.id", rebelId).eq("expired", false).orderBy("id desc").setMaxRows(1).findList());
  }

  public static Lease findActiveByIdAndRebel(Long id, Long rebelId) {
    return find.where().idEq(id).eq("rebel.id", rebelId).eq("expired", false).findUnique();
  }

  public static int getActiveLeasesCount(LicenseType licenseType) {
    return find.where().eq("expired", false).eq("licenseType", licenseType.getCode()).findRowCount();
  }

  public static Integer getActiveLeasesCountForToken(Long tokenId) {
    return find.where().eq("expired", false).eq("token.id", tokenId).findRowCount();
  }

  public static Integer getActiveFloatingLeasesCount() {
    return getActiveLeasesCount(LicenseType.LS_FLOATING);
  }

  public static Integer getActiveManagedLeasesCount() {
    return getActiveLeasesCount(LicenseType.LS_MANAGED);
  }

  public static Integer getActiveOfflineLeasesCount() {
    return find.where().eq("expired", false).eq("offline", true).findRowCount();
  }

  public static Integer getTotalCount() {
    return find.findRowCount();
  }

  public static Integer getUniqueActiveUsersLastWeek() {
    return getUniqueActiveUsersSince(DateUtils.addDays(new Date(), -7));
  }

  public static Integer getUniqueActiveUsersLastYear() {
    return getUniqueActiveUsersSince(DateUtils.addYears(new Date(), -1));
  }

  /**
   * Counts the users whose clients held a lease updated at or after the given time.
   */
  private static Integer getUniqueActiveUsersSince(Date since) {
    return Ebean.createSqlQuery("SELECT COUNT(DISTINCT rc.rebel_user_id) AS count FROM lease l"
        + " JOIN rebel_client rc ON rc.id = l.rebel_id WHERE l.updated_at >= :since")
      .setParameter("since", since)
      .findUnique().getInteger("count");
  }

  private static Lease first(List<Lease> leases) {
    return leases.isEmpty() ? null : leases.get(0);
  }

  /**
   * An offline lease is valid from now for the given number of days.
   */
  public void prepareOfflineLease(int days) {
    Calendar now = Calendar.getInstance();
    Calendar until = (Calendar) now.clone();
    until.add(Calendar.DATE, days);
    setOffline(true);
    setValidFrom(now);
    setValidUntil(until);
  }

  /**
   * An online lease is valid from now with no end; it lives while the client updates it.
   */
  public void prepareOnlineLease() {
    setOffline(false);
    setValidFrom(Calendar.getInstance());
    setValidUntil(null);
  }

  /**
   * The reply to a lease request, echoing the client's randomness.
   */
  public JsonNode toLeaseCreateJson(String clientRandomness) {
    ObjectNode json = toLeaseJson();
    json.put("clientRandomness", clientRandomness);
    return json;
  }

  /**
   * The reply to a lease update.
   */
  public JsonNode toLeaseUpdateJson() {
    return toLeaseJson();
  }

  /**
   * Validity times are given in the client's clock, in epoch milliseconds; an open end is null.
   */
  private ObjectNode toLeaseJson() {
    ObjectNode json = Json.newObject();
    json.put("statusCode", JSONStatuses.STATUS_CODE_SUCCESS);
    json.put("serverVersion", Version.getVersion());
    json.put("serverProtocolVersion", Version.getProtocolVersion());
    json.put("id", getId());
    json.put("licenseType", licenseType);
    json.put("offline", getOffline());
    json.put("validFrom", toClientTime(getValidFrom()));
    json.put("validUntil", toClientTime(getValidUntil()));
    return json;
  }

  private Long toClientTime(Calendar time) {
    return time == null ? null : time.getTimeInMillis() + getTimeDifference();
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

  public LicenseType getLicenseType() {
    return LicenseType.fromCode(licenseType);
  }

  public void setLicenseType(Integer licenseType) {
    this.licenseType = licenseType;
  }

  public boolean getExpired() {
    return expired;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public boolean getOffline() {
    return offline;
  }

  public void setOffline(boolean offline) {
    this.offline = offline;
  }

  public Calendar getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Calendar createdAt) {
    this.createdAt = createdAt;
  }

  public Calendar getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Calendar updatedAt) {
    this.updatedAt = updatedAt;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public Calendar getRedeployedAt() {
    return redeployedAt;
  }

  public void setRedeployedAt(Calendar redeployedAt) {
    this.redeployedAt = redeployedAt;
  }

  public long getTimeDifference() {
    return timeDifference;
  }

  public void setTimeDifference(long timeDifference) {
    this.timeDifference = timeDifference;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", getId())
      .append("licenseType", getLicenseType())
      .append("offline", getOffline())
      .append("expired", getExpired())
      .toString();
  }
}
