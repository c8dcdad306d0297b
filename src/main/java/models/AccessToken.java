/*
 * Persists an access point as a database row, holding its auth token, optional IP mask, optional
 * user limit, license type code and soft-delete flag, and offers static queries over those rows.
 * Nearly every query starts from getFind, which leaves out soft-deleted rows; all() and findById
 * apply the same filter in their own way. One row can be flagged as the total token;
 * getOrCreateTotalToken makes it under a free name and the chart helpers list it first. Seat
 * counting runs raw SQL against lease rows for floating tokens, or against seat reservations
 * joined to users for any other type. Public getters and setters go through the _ebean_ accessors,
 * which report each read and write to the bean intercept, while the index-based methods map
 * positions 0 to 14 onto the same fields.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.bean.BeanCollection;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanList;
import com.avaje.ebean.common.BeanSet;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.util.MiscUtil;
import com.talnolio.ls.validation.IPAddressRange;

import controllers.routes;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.validation.Constraints;
import play.db.ebean.Model;
import play.libs.F;
import play.mvc.Http;

/**
 * Access point to Licensing Server.
 *
 * Clients use the access point through its auth token.
 *
 * If "maxUsers" attribute is null or non-positive, then there's no additional
 * restriction on number of users using the access point.
 */
@Entity

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class AccessToken extends KeyedEntity implements EntityBean {

  /**
   * Shared logger; used here only to record when a total token is created.
   */
  private static final Logger log = LoggerFactory.getLogger(AccessToken.class);
  /**
   * Base name for the total token; when it is taken, getOrCreateTotalToken appends "$" and a
   * counter.
   */
  private static final String DEFAULT_TOTAL_TOKEN_NAME = "__total";

  /**
   * Display name. It is also the key that isTokenNameFree checks when the total token is named.
   */
  @Constraints.Required
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String name;

  /**
   * When a client requests license, they present auth token, which
   * must be matching this value.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String authToken;

  /**
   * If there's a mask defined, then the IP address of the requester has to
   * match the mask as well, otherwise a license is denied. If subnetMask is
   * null or empty, then no additional checks are needed.
   */
  @IPAddressRange
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String subnetMask;

  /**
   * Limit number of users holding a license via this access point.
   * If neither null nor non-positive, then the limit is applied.
   */
  @Constraints.Min(1)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Integer maxUsers;

  /**
   * If access token is active, allow to get licenses against this token.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isActive;

  /**
   * Deleted tokens are left out of the finder queries.
   */
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isDeleted;

  /**
   * Stores the LicenseType code, not the enum. getLicenseType turns it back into an enum, and the
   * raw value is compared with LicenseType codes in queries and in countUnusedSeats.
   */
  @Column
  @PropertiesEnhancer.GeneratedSetAccessor
  public Integer licenseType;

  /**
   * Marks the single aggregate row shown as "Total" in charts. It is left inactive, so the
   * active-token queries skip it.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isTotalToken;

  /**
   * insertable = false keeps the column out of INSERT statements, so the database supplies the
   * value. A token that was never reloaded after save may therefore still have a null createdAt.
   */
  @Column(insertable = false)
  @Temporal(TemporalType.TIMESTAMP)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Date createdAt;

  /**
   * Clients linked through a join table, returned with the most recently active first. Left out of
   * JSON output, and cascade ALL passes every persist operation on to them.
   */
  @JsonIgnore
  @ManyToMany(cascade = CascadeType.ALL)
  @OrderBy("lastActiveAt DESC")
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public List<RebelClient> rebels;

  /**
   * Child rows tied to this token by the non-null token_id column. JsonBackReference keeps them
   * out of this side's serialization.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "token_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<Statistics> statistics;

  /**
   * Child URL rows joined on token_id. As with the other child sets, every cascade type applies.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "token_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<AccessTokenUrl> accessTokenUrls;

  /**
   * Lease rows of this token. countUnusedSeats counts them with its own SQL instead of loading
   * this set.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "token_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<Lease> leases;

  /**
   * Finder keyed by the Long id. Only all(), findById and getFind use it directly; every other
   * query goes through getFind.
   */
  private static Model.Finder<Long, AccessToken> find = new Model.Finder<Long, AccessToken>(Long.class, AccessToken.class);
  /**
   * Identifying string that _ebean_getMarker returns.
   */
  private static String _EBEAN_MARKER = "models.AccessToken";

  /**
   * No-arg form used by the persistence layer and by _ebean_newInstance. It sets active, not
   * deleted and not total, and leaves the auth token and license type null.
   */
  public AccessToken() {
    setIsActive(true);
    setIsDeleted(false);
    setIsTotalToken(false);
  }

  /**
   * Generates the auth token at once, so building a token this way runs a database query and needs
   * a live connection.
   */
  public AccessToken(String name, LicenseType licenseType) {
    setIsActive(true);
    setIsDeleted(false);
    setIsTotalToken(false);
    setName(name);
    setLicenseType(licenseType.getCode());
    generateAuthToken();
  }

  /**
   * Charts label the aggregate row "Total" instead of its stored name, which may carry a "$n"
   * suffix.
   */
  public String getNameForCharts() {
    if (getIsTotalToken()) { return "Total"; }
    return getName();
  }

  /**
   * Shared base for most queries. Adding further conditions keeps soft-deleted rows out.
   */
  public static ExpressionList<AccessToken> getFind() {
    return find.where().eq("is_deleted", false);
  }

  /**
   * Returns all non-deleted access tokens, ordered by created_at DESC.
   */
  public static List<AccessToken> all() {
    // Fetches rebels in the same query, so reading each token's clients afterwards does not start
    // another query per token.
    return find.fetch("rebels").where().eq("is_deleted", false).order("created_at desc").findList();
  }

  public static AccessToken findById(Long id) {
    // byId doesn't filter out deleted tokens, so check it here
    AccessToken unverified = find.byId(id);
    if (unverified != null && unverified.getIsDeleted()) {
      return null;
    }
    return unverified;
  }

  /**
   * Returns active tokens of the floating type, newest first. getFirstAvailableFloatingToken
   * depends on that order.
   */
  public static List<AccessToken> allActiveFloat() {
    return getFind().where().eq("is_active", true).eq("license_type", LicenseType.LS_FLOATING.getCode()).order("created_at desc").findList();
  }

  /**
   * Same as allActiveFloat, but for the managed license type code.
   */
  public static List<AccessToken> allActiveManaged() {
    return getFind().where().eq("is_active", true).eq("license_type", LicenseType.LS_MANAGED.getCode()).order("created_at desc").findList();
  }

  /**
   * Covers every license type. The total token is inactive, so it never appears here.
   */
  public static List<AccessToken> allActive() {
    return getFind().where().eq("is_active", true).order("created_at desc").findList();
  }

  /**
   * Deleted tokens are not matched, so a deleted token's auth token no longer resolves. Returns
   * null when nothing matches.
   */
  public static AccessToken findByToken(String authToken) {
    return getFind().where().eq("authToken", authToken).findUnique();
  }

  /**
   * Both null and values of zero or less mean no limit. For example, maxUsers 0 gives false and 3
   * gives true.
   */
  public boolean hasMaxUsersRestriction() {
    return getMaxUsers() != null && getMaxUsers() > 0;
  }

  /**
   * Both null and "" count as no mask.
   */
  public boolean hasSubnetMask() {
    return StringUtils.isNotEmpty(getSubnetMask());
  }

  /**
   * Draws random UUID strings until one is not already used by a non-deleted token. A repeat is
   * very unlikely, so the loop almost always runs once, with one count query.
   */
  public void generateAuthToken() {
    String newToken;
    do {
      newToken = UUID.randomUUID().toString();
    } while (containsAuthToken(newToken));
    setAuthToken(newToken);
  }

  /**
   * Soft delete. The row and its children stay in the database, only the flag changes, and the
   * finder queries stop returning it.
   */
  @Override public void delete() {
    setIsDeleted(true);
    save();
  }

  private boolean containsAuthToken(String token) {
    // Counts matching rows instead of loading them. Rows flagged as deleted are not counted.
    return getFind().where().eq("auth_token", token).findRowCount() > 0;
  }

  public String getAccessUrl() {
    // Builds an absolute URL from the current request, so it only works while a Play request
    // context is bound to the calling thread.
    String baseUrl = routes.Dashboard.index().absoluteURL(Http.Context.current().request());
    return MiscUtil.createTokenUrl(baseUrl, getAuthToken());
  }

  /**
   * Picks the first row of allActiveFloat, which is the newest active floating token. It throws
   * IllegalStateException rather than returning null when there is none.
   */
  public static AccessToken getFirstAvailableFloatingToken() {
    List<AccessToken> allActiveFloating = allActiveFloat();
    AccessToken token = allActiveFloating.isEmpty() ? null : allActiveFloating.get(0);
    if(token == null) {
      throw new IllegalStateException("no active access tokens!");
    }
    return token;
  }

  /**
   * Two tokens are equal only when the superclass check passes and their auth tokens match as
   * strings.
   */
  @Override public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    AccessToken that = (AccessToken) o;

    // Calls equals on this token's auth token, so this token must have a non-null one when the
    // check is reached.
    if (!getAuthToken().equals(that.getAuthToken())) { return false; }

    return true;
  }

  /**
   * Adds the auth token's hash to the superclass hash, and falls back to the superclass hash alone
   * while the token is null.
   */
  @Override public int hashCode() {
    if (getAuthToken() == null) { return super.hashCode(); }
    int result = super.hashCode();
    result = result + getAuthToken().hashCode();
    return result;
  }

  /**
   * Returns 1 when there is no user limit, meaning a seat is free. Otherwise it returns maxUsers
   * minus the seats in use, which is zero or less once usage reaches the limit.
   */
  public long countUnusedSeats() {
    if (!hasMaxUsersRestriction()) {
      return 1;
    }

    // calculate using max users restriction
    long seatsLeft;
    // Compares the stored code with the floating code. A null or other code takes the managed
    // branch below.
    if (LicenseType.LS_FLOATING.getCode().equals(_ebean_get_licenseType())) {
      final String COUNT_FIELD = "lease_count";
      // Counts this token's floating leases whose expired column is 0, meaning still running. For
      // example, maxUsers 5 with 3 such leases leaves 2.
      SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(*) AS " + COUNT_FIELD + " FROM lease WHERE token_id = :token_id AND expired = 0 AND license_type = :license_type");
      SqlRow countRow = query.setParameter("token_id", getId()).setParameter("license_type", LicenseType.LS_FLOATING.getCode()).findUnique();
      // Treats a missing count value as no leases in use, so the full maxUsers is returned.
      if (countRow.get(COUNT_FIELD) == null) {
        seatsLeft = getMaxUsers();
      } else {
        Long occupiedCount = countRow.getLong(COUNT_FIELD);
        seatsLeft = getMaxUsers() - occupiedCount;
      }
    } else {
      // Managed seats are counted from active reservations of active users, not from leases.
      Integer occupiedCount = findActiveManagedUsersCount(getId());
      seatsLeft = getMaxUsers() - occupiedCount;
    }
    return seatsLeft;
  }

  public LicenseType getLicenseType() {
    // Turns the stored integer back into the enum, which the public getter exposes in place of the
    // raw Integer.
    return LicenseType.fromCode(_ebean_get_licenseType());
  }

  /**
   * Counts seat reservations of the given token where both the reservation and its user are
   * active. The token id is bound as a parameter, not joined into the SQL string.
   */
  public static Integer findActiveManagedUsersCount(Long tokenId) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT count(1) as activeCount FROM access_token at ").append(
        "JOIN seat_reservation sr ON sr.access_token_id = at.id ").append(
        "JOIN rebel_user ru ON ru.id = sr.rebel_user_id ").append(
        "WHERE sr.is_active = true AND ru.is_active = true AND at.id = :tokenId ");
    SqlRow countRow = Ebean.createSqlQuery(sql.toString()).setParameter("tokenId", tokenId).findUnique();
    return countRow.getInteger("activeCount");
  }

  @Override public String toString() {
    // Prints only id, name and auth token. Collections are left out, so printing a token never
    // loads its related rows.
    ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
    tsb.append("id", getId());
    tsb.append("name", getName());
    tsb.append("authToken", getAuthToken());
    return tsb.toString();
  }

  /**
   * Returns the existing total token if one exists. Otherwise it finds a free name, such as
   * "__total$1" when "__total" and "__total$0" are both taken, then saves a new row.
   */
  public static AccessToken getOrCreateTotalToken() {
    AccessToken total = getTotalToken();
    if (total != null) { return total; }
    else {
      String name = DEFAULT_TOTAL_TOKEN_NAME;
      int suffix = 0;
      while (!isTokenNameFree(name)) {
        name = DEFAULT_TOTAL_TOKEN_NAME + "$" + suffix;
        suffix++;
      }
      log.info("Creating a total AccessToken with name " + name);
      total = new AccessToken();
      total.setName(name);
      // Inactive, so active-token queries and floating-token selection never pick the aggregate
      // row.
      total.setIsActive(false);
      total.setIsTotalToken(true);
      // A fixed placeholder auth token instead of generateAuthToken, so no random token is drawn
      // for this row.
      total.setAuthToken(".");
      total.setLicenseType(LicenseType.LS_FLOATING.getCode());
      total.save();
    }
    return total;
  }

  public static AccessToken getTotalToken() {
    // Looks only among non-deleted rows. Returns null when no total token exists.
    return getFind().where().eq("isTotalToken", true).findUnique();
  }

  public static List<AccessToken> getAccessTokenListForCharts() {
    // Loads every non-deleted token, in no particular order, and re-adds all except the total one
    // after it.
    List<AccessToken> total = getFind().findList();
    List<AccessToken> prepared = new ArrayList<AccessToken>();
    // Puts the total token first. When none exists, the first element is the null that
    // getTotalToken returns.
    prepared.add(getTotalToken());
    for (AccessToken t : total) {
      if (!t.getIsTotalToken()) {
        prepared.add(t);
      }
    }
    return prepared;
  }

  public static int getActiveAccessTokensCount() {
    // Counts rows in the database without loading them. A soft-deleted row is not counted, even
    // when active.
    return getFind().where().eq("isActive", true).findRowCount();
  }

  public static int getTotalCount() {
    // Counts all non-deleted rows, including the inactive total token.
    return getFind().findRowCount();
  }

  /**
   * True when no non-deleted token has this exact name. Deleted tokens do not block a name.
   */
  private static boolean isTokenNameFree(String name) {
    AccessToken token = getFind().where().eq("name", name).findUnique();
    return token == null;
  }

  /**
   * Like every public accessor below, it goes through the matching _ebean_ method, so reads can
   * trigger lazy loading and writes are tracked as changes.
   */
  @PropertiesEnhancer.GeneratedAccessor public String getName() {
    return _ebean_get_name();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setName(String arg1) {
    _ebean_set_name(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public String getAuthToken() {
    return _ebean_get_authToken();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setAuthToken(String arg1) {
    _ebean_set_authToken(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public String getSubnetMask() {
    return _ebean_get_subnetMask();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setSubnetMask(String arg1) {
    _ebean_set_subnetMask(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public Integer getMaxUsers() {
    return _ebean_get_maxUsers();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setMaxUsers(Integer arg1) {
    _ebean_set_maxUsers(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsActive() {
    return _ebean_get_isActive();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setIsActive(boolean arg1) {
    _ebean_set_isActive(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsDeleted() {
    return _ebean_get_isDeleted();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setIsDeleted(boolean arg1) {
    _ebean_set_isDeleted(arg1);
  }

  /**
   * Takes the raw code. The getter with the same name returns the enum.
   */
  @PropertiesEnhancer.GeneratedAccessor public void setLicenseType(Integer arg1) {
    _ebean_set_licenseType(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsTotalToken() {
    return _ebean_get_isTotalToken();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setIsTotalToken(boolean arg1) {
    _ebean_set_isTotalToken(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public Date getCreatedAt() {
    return _ebean_get_createdAt();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setCreatedAt(Date arg1) {
    _ebean_set_createdAt(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public List<RebelClient> getRebels() {
    return _ebean_get_rebels();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setRebels(List<RebelClient> arg1) {
    _ebean_set_rebels(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public Set<Statistics> getStatistics() {
    return _ebean_get_statistics();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setStatistics(Set<Statistics> arg1) {
    _ebean_set_statistics(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public Set<AccessTokenUrl> getAccessTokenUrls() {
    return _ebean_get_accessTokenUrls();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setAccessTokenUrls(Set<AccessTokenUrl> arg1) {
    _ebean_set_accessTokenUrls(arg1);
  }

  @PropertiesEnhancer.GeneratedAccessor public Set<Lease> getLeases() {
    return _ebean_get_leases();
  }

  @PropertiesEnhancer.GeneratedAccessor public void setLeases(Set<Lease> arg1) {
    _ebean_set_leases(arg1);
  }

  /**
   * Returns the identifying string held in _EBEAN_MARKER.
   */
  public String _ebean_getMarker() {
    return _EBEAN_MARKER;
  }

  /**
   * Calls preGetter first, so an unloaded property can be fetched before the field is read.
   */
  protected String _ebean_get_name() {
    _ebean_intercept.preGetter("name");
    return this.name;
  }

  /**
   * Reads the old value through the intercepting getter, then announces the change before and
   * after the field write, so the change is tracked for the next save.
   */
  protected void _ebean_set_name(String val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "name", _ebean_get_name(), val);
    this.name = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  /**
   * Reads the field directly, with no intercept call and no lazy loading. The index-based getField
   * uses this form.
   */
  protected String _ebean_getni_name() {
    return this.name;
  }

  /**
   * Writes the field with no change event, so the write is not marked as a change.
   */
  protected void _ebean_setni_name(String val) {
    this.name = val;
  }

  protected String _ebean_get_authToken() {
    _ebean_intercept.preGetter("authToken");
    return this.authToken;
  }

  protected void _ebean_set_authToken(String val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "authToken", _ebean_get_authToken(), val);
    this.authToken = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected String _ebean_getni_authToken() {
    return this.authToken;
  }

  protected void _ebean_setni_authToken(String val) {
    this.authToken = val;
  }

  protected String _ebean_get_subnetMask() {
    _ebean_intercept.preGetter("subnetMask");
    return this.subnetMask;
  }

  protected void _ebean_set_subnetMask(String val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "subnetMask", _ebean_get_subnetMask(), val);
    this.subnetMask = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected String _ebean_getni_subnetMask() {
    return this.subnetMask;
  }

  protected void _ebean_setni_subnetMask(String val) {
    this.subnetMask = val;
  }

  protected Integer _ebean_get_maxUsers() {
    _ebean_intercept.preGetter("maxUsers");
    return this.maxUsers;
  }

  protected void _ebean_set_maxUsers(Integer val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "maxUsers", _ebean_get_maxUsers(), val);
    this.maxUsers = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Integer _ebean_getni_maxUsers() {
    return this.maxUsers;
  }

  protected void _ebean_setni_maxUsers(Integer val) {
    this.maxUsers = val;
  }

  protected boolean _ebean_get_isActive() {
    _ebean_intercept.preGetter("isActive");
    return this.isActive;
  }

  protected void _ebean_set_isActive(boolean val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "isActive", _ebean_get_isActive(), val);
    this.isActive = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected boolean _ebean_getni_isActive() {
    return this.isActive;
  }

  protected void _ebean_setni_isActive(boolean val) {
    this.isActive = val;
  }

  protected boolean _ebean_get_isDeleted() {
    _ebean_intercept.preGetter("isDeleted");
    return this.isDeleted;
  }

  protected void _ebean_set_isDeleted(boolean val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "isDeleted", _ebean_get_isDeleted(), val);
    this.isDeleted = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected boolean _ebean_getni_isDeleted() {
    return this.isDeleted;
  }

  protected void _ebean_setni_isDeleted(boolean val) {
    this.isDeleted = val;
  }

  protected Integer _ebean_get_licenseType() {
    _ebean_intercept.preGetter("licenseType");
    return this.licenseType;
  }

  protected void _ebean_set_licenseType(Integer val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "licenseType", _ebean_get_licenseType(), val);
    this.licenseType = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Integer _ebean_getni_licenseType() {
    return this.licenseType;
  }

  protected void _ebean_setni_licenseType(Integer val) {
    this.licenseType = val;
  }

  protected boolean _ebean_get_isTotalToken() {
    _ebean_intercept.preGetter("isTotalToken");
    return this.isTotalToken;
  }

  protected void _ebean_set_isTotalToken(boolean val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "isTotalToken", _ebean_get_isTotalToken(), val);
    this.isTotalToken = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected boolean _ebean_getni_isTotalToken() {
    return this.isTotalToken;
  }

  protected void _ebean_setni_isTotalToken(boolean val) {
    this.isTotalToken = val;
  }

  protected Date _ebean_get_createdAt() {
    _ebean_intercept.preGetter("createdAt");
    return this.createdAt;
  }

  protected void _ebean_set_createdAt(Date val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(true, "createdAt", _ebean_get_createdAt(), val);
    this.createdAt = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Date _ebean_getni_createdAt() {
    return this.createdAt;
  }

  protected void _ebean_setni_createdAt(Date val) {
    this.createdAt = val;
  }

  /**
   * Replaces a null list with an empty BeanList that reports every add and remove, so callers
   * never get null.
   */
  protected List _ebean_get_rebels() {
    _ebean_intercept.preGetter("rebels");
    if (this.rebels == null) {
      this.rebels = new BeanList();
      ((BeanCollection) this.rebels).setModifyListening(BeanCollection.ModifyListenMode.ALL);
    }
    return this.rebels;
  }

  protected void _ebean_set_rebels(List val) {
    // The false first argument, passed for every collection property, differs from the true used
    // for plain fields.
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetterMany(false, "rebels", _ebean_get_rebels(), val);
    this.rebels = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected List _ebean_getni_rebels() {
    return this.rebels;
  }

  protected void _ebean_setni_rebels(List val) {
    this.rebels = val;
  }

  /**
   * Swaps a null set for an empty BeanSet. Unlike rebels, it does not turn on modify listening
   * here.
   */
  protected Set _ebean_get_statistics() {
    _ebean_intercept.preGetter("statistics");
    if (this.statistics == null) {
      this.statistics = new BeanSet();
    }
    return this.statistics;
  }

  protected void _ebean_set_statistics(Set val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetterMany(false, "statistics", _ebean_get_statistics(), val);
    this.statistics = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Set _ebean_getni_statistics() {
    return this.statistics;
  }

  protected void _ebean_setni_statistics(Set val) {
    this.statistics = val;
  }

  /**
   * Same lazy empty-set rule as statistics.
   */
  protected Set _ebean_get_accessTokenUrls() {
    _ebean_intercept.preGetter("accessTokenUrls");
    if (this.accessTokenUrls == null) {
      this.accessTokenUrls = new BeanSet();
    }
    return this.accessTokenUrls;
  }

  protected void _ebean_set_accessTokenUrls(Set val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetterMany(false, "accessTokenUrls", _ebean_get_accessTokenUrls(), val);
    this.accessTokenUrls = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Set _ebean_getni_accessTokenUrls() {
    return this.accessTokenUrls;
  }

  protected void _ebean_setni_accessTokenUrls(Set val) {
    this.accessTokenUrls = val;
  }

  /**
   * Same lazy empty-set rule. leases is the last property, at index 14.
   */
  protected Set _ebean_get_leases() {
    _ebean_intercept.preGetter("leases");
    if (this.leases == null) {
      this.leases = new BeanSet();
    }
    return this.leases;
  }

  protected void _ebean_set_leases(Set val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetterMany(false, "leases", _ebean_get_leases(), val);
    this.leases = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Set _ebean_getni_leases() {
    return this.leases;
  }

  protected void _ebean_setni_leases(Set val) {
    this.leases = val;
  }

  /**
   * Copies every field to a new instance. The collection fields share the same objects instead of
   * copying them. The constructor's defaults are overwritten by the copied values.
   */
  public Object _ebean_createCopy() {
    AccessToken p = new AccessToken();
    p._ebean_setni_id(_ebean_getni_id());
    p.name = this.name;
    p.authToken = this.authToken;
    p.subnetMask = this.subnetMask;
    p.maxUsers = this.maxUsers;
    p.isActive = this.isActive;
    p.isDeleted = this.isDeleted;
    p.licenseType = this.licenseType;
    p.isTotalToken = this.isTotalToken;
    p.createdAt = this.createdAt;
    p.rebels = this.rebels;
    p.statistics = this.statistics;
    p.accessTokenUrls = this.accessTokenUrls;
    p.leases = this.leases;
    return p;
  }

  /**
   * Positions follow _ebean_getFieldNames: 0 and 1 belong to the superclass, 2 to 14 are this
   * class's fields. Fields are read directly, and any other index throws.
   */
  public Object _ebean_getField(int _ebean_fieldIndex, Object _ebean_bean) {
    AccessToken _ebean_newObj = (AccessToken) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        return _ebean_newObj._ebean_getni__idGetSet();
      case 1:
        return _ebean_newObj._ebean_getni_id();
      case 2:
        return _ebean_newObj.name;
      case 3:
        return _ebean_newObj.authToken;
      case 4:
        return _ebean_newObj.subnetMask;
      case 5:
        return _ebean_newObj.maxUsers;
      case 6:
        return _ebean_newObj.isActive;
      case 7:
        return _ebean_newObj.isDeleted;
      case 8:
        return _ebean_newObj.licenseType;
      case 9:
        return _ebean_newObj.isTotalToken;
      case 10:
        return _ebean_newObj.createdAt;
      case 11:
        return _ebean_newObj.rebels;
      case 12:
        return _ebean_newObj.statistics;
      case 13:
        return _ebean_newObj.accessTokenUrls;
      case 14:
        return _ebean_newObj.leases;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  /**
   * Same index mapping, but each read goes through the intercepting getter, so lazy loading can
   * happen.
   */
  public Object _ebean_getFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean) {
    AccessToken _ebean_newObj = (AccessToken) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        return _ebean_newObj._ebean_get__idGetSet();
      case 1:
        return _ebean_newObj._ebean_get_id();
      case 2:
        return _ebean_newObj._ebean_get_name();
      case 3:
        return _ebean_newObj._ebean_get_authToken();
      case 4:
        return _ebean_newObj._ebean_get_subnetMask();
      case 5:
        return _ebean_newObj._ebean_get_maxUsers();
      case 6:
        return _ebean_newObj._ebean_get_isActive();
      case 7:
        return _ebean_newObj._ebean_get_isDeleted();
      case 8:
        return _ebean_newObj._ebean_get_licenseType();
      case 9:
        return _ebean_newObj._ebean_get_isTotalToken();
      case 10:
        return _ebean_newObj._ebean_get_createdAt();
      case 11:
        return _ebean_newObj._ebean_get_rebels();
      case 12:
        return _ebean_newObj._ebean_get_statistics();
      case 13:
        return _ebean_newObj._ebean_get_accessTokenUrls();
      case 14:
        return _ebean_newObj._ebean_get_leases();
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  /**
   * Writes fields directly, with no change events. Boolean positions unbox the value, so they need
   * a non-null Boolean.
   */
  public void _ebean_setField(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
    AccessToken _ebean_newObj = (AccessToken) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        _ebean_newObj._ebean_setni__idGetSet((F.Tuple) _ebean_value);
        return;
      case 1:
        _ebean_newObj._ebean_setni_id((Long) _ebean_value);
        return;
      case 2:
        _ebean_newObj.name = (String) _ebean_value;
        return;
      case 3:
        _ebean_newObj.authToken = (String) _ebean_value;
        return;
      case 4:
        _ebean_newObj.subnetMask = (String) _ebean_value;
        return;
      case 5:
        _ebean_newObj.maxUsers = (Integer) _ebean_value;
        return;
      case 6:
        _ebean_newObj.isActive = ((Boolean) _ebean_value).booleanValue();
        return;
      case 7:
        _ebean_newObj.isDeleted = ((Boolean) _ebean_value).booleanValue();
        return;
      case 8:
        _ebean_newObj.licenseType = (Integer) _ebean_value;
        return;
      case 9:
        _ebean_newObj.isTotalToken = ((Boolean) _ebean_value).booleanValue();
        return;
      case 10:
        _ebean_newObj.createdAt = (Date) _ebean_value;
        return;
      case 11:
        _ebean_newObj.rebels = (List) _ebean_value;
        return;
      case 12:
        _ebean_newObj.statistics = (Set) _ebean_value;
        return;
      case 13:
        _ebean_newObj.accessTokenUrls = (Set) _ebean_value;
        return;
      case 14:
        _ebean_newObj.leases = (Set) _ebean_value;
        return;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  /**
   * Same mapping as _ebean_setField, but through the intercepting setters, so each write is
   * tracked as a change.
   */
  public void _ebean_setFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
    AccessToken _ebean_newObj = (AccessToken) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        _ebean_newObj._ebean_set__idGetSet((F.Tuple) _ebean_value);
        return;
      case 1:
        _ebean_newObj._ebean_set_id((Long) _ebean_value);
        return;
      case 2:
        _ebean_newObj._ebean_set_name((String) _ebean_value);
        return;
      case 3:
        _ebean_newObj._ebean_set_authToken((String) _ebean_value);
        return;
      case 4:
        _ebean_newObj._ebean_set_subnetMask((String) _ebean_value);
        return;
      case 5:
        _ebean_newObj._ebean_set_maxUsers((Integer) _ebean_value);
        return;
      case 6:
        _ebean_newObj._ebean_set_isActive(((Boolean) _ebean_value).booleanValue());
        return;
      case 7:
        _ebean_newObj._ebean_set_isDeleted(((Boolean) _ebean_value).booleanValue());
        return;
      case 8:
        _ebean_newObj._ebean_set_licenseType((Integer) _ebean_value);
        return;
      case 9:
        _ebean_newObj._ebean_set_isTotalToken(((Boolean) _ebean_value).booleanValue());
        return;
      case 10:
        _ebean_newObj._ebean_set_createdAt((Date) _ebean_value);
        return;
      case 11:
        _ebean_newObj._ebean_set_rebels((List) _ebean_value);
        return;
      case 12:
        _ebean_newObj._ebean_set_statistics((Set) _ebean_value);
        return;
      case 13:
        _ebean_newObj._ebean_set_accessTokenUrls((Set) _ebean_value);
        return;
      case 14:
        _ebean_newObj._ebean_set_leases((Set) _ebean_value);
        return;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  /**
   * The order here defines the indexes used by the four field-access methods above. Reordering it
   * without them would mix up fields.
   */
  public String[] _ebean_getFieldNames() {
    return new String[]{ "_idGetSet", "id", "name", "authToken", "subnetMask", "maxUsers", "isActive", "isDeleted", "licenseType", "isTotalToken", "createdAt", "rebels", "statistics", "accessTokenUrls", "leases" };
  }

  /**
   * Does nothing, since this class declares no embedded properties.
   */
  public void _ebean_setEmbeddedLoaded() {
  }

  /**
   * Always false, for the same reason: there is no embedded property that could be new or dirty.
   */
  public boolean _ebean_isEmbeddedNewOrDirty() {
    return false;
  }

  /**
   * Returns a new token with the no-arg constructor's defaults.
   */
  public Object _ebean_newInstance() {
    return new AccessToken();
  }
}
