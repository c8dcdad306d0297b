/*
 * Persists an audit log of typed events, each with an optional user, an optional id of a related
 * entity and a description stored as JSON text. The static add methods serialize an object to
 * JSON, build an Event and save it through doSave, which logs it first. addIfPreviousOlderThan
 * first checks the newest event of its type. Read methods list events by type, return the newest
 * ones, page them by a checked sort column, and count recent user removals with raw SQL.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.Page;
import com.avaje.ebean.SqlQuery;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.db.ebean.Model;

@Entity
public class Event extends KeyedEntity {
  private static final Logger log = LoggerFactory.getLogger(Event.class);

  /**
   * Accepts only a plain identifier such as created_at, so a space, dot or quote makes the match
   * fail before page puts the value into its ORDER BY.
   */
  private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  @Enumerated(EnumType.STRING)
  public EventType type;

  /**
   * Set only by the constructor, and only when it is given a non-null reference object.
   */
  public Long referenceId;

  private String description;

  /**
   * Left out of inserts, so the database side supplies this value. No code here sets the field; it
   * is only read.
   */
  @Column(insertable = false)
  @Temporal(TemporalType.TIMESTAMP)
  public Date createdAt;

  @ManyToOne
  public LicenseServerUser user;

  public static Model.Finder<Long, Event> find = new Model.Finder(Long.class, Event.class);

  public Event(EventType type, String description, LicenseServerUser user, KeyedEntity referenceObject) {
    setType(type);
    this.description = description;
    setUser(user);
    if (referenceObject != null) setReferenceId(referenceObject.getId());
  }

  public Event() {
  }

  /**
   * Parses the stored text into a JSON tree on every call. Returns null when nothing was stored
   * and throws IOException if the text is not valid JSON.
   */
  public JsonNode getDescription() throws IOException {
    if (description == null) return null;

    ObjectMapper objectMapper = new ObjectMapper();
    JsonFactory factory = objectMapper.getJsonFactory();
    JsonParser jp = factory.createJsonParser(description);

    return objectMapper.readTree(jp);
  }

  public void doSave() {
    log.debug("Recorded event : " + this);
    save();
  }

  @Override
  public String toString() {
    ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("type", getType())
      .append("referenceId", getReferenceId())
      .append("description", description);
    if (getUser() != null)
      toStringBuilder.append("user", getUser().getEmail());

    return toStringBuilder.toString();
  }

  /**
   * Stores the object only as JSON and leaves referenceId null. The overload is chosen by the
   * argument's declared type, so a KeyedEntity held in an Object variable lands here.
   */
  public static void add(EventType type, LicenseServerUser user, Object referenceObject) {
    Event event = new Event(type, asJson(referenceObject), user, null);
    event.doSave();
  }

  /**
   * Records an event unless an event of the same type was created at or after the given time limit
   *
   * @param type      type of recorded event
   * @param user      user
   * @param data      data specified here will be put into description field as json
   * @param timeLimit the latest event of this type must be older than this for a new one to be recorded
   */
  public static void addIfPreviousOlderThan(EventType type, LicenseServerUser user, Object data, Date timeLimit) {
    Date latestEventCreationTime = getLatestEventCreationTime(type);
    // Equal times do not count as older: if the newest event was created at 10:00 and timeLimit is
    // 10:00, before returns false and nothing is saved. When no event of this type exists yet, one
    // is always recorded.
    if (latestEventCreationTime == null || latestEventCreationTime.before(timeLimit)) {
      Event event = new Event(type, asJson(data), user, null);
      event.doSave();
    }
  }

  public static void add(EventType type, LicenseServerUser user, KeyedEntity referenceObject) {
    // Unlike the Object overload, this also records the entity's id as referenceId.
    Event event = new Event(type, asJson(referenceObject), user, referenceObject);
    event.doSave();
  }

  private static String asJson(Object referenceObject) {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    try {
      return objectMapper.writeValueAsString(referenceObject);
    } catch (IOException expected) {
      log.error("Can't serialize to json");
      // A serialization failure reaches callers of add as a RuntimeException, and no event is
      // saved.
      throw new RuntimeException(expected);
    }
  }

  public static List<Event> getAllLicenseExpirationEvents() {
    return getAllEventsOfType(EventType.LICENSE_EXPIRE);
  }

  public static List<Event> getAllEventsOfType(EventType type) {
    return find.where().eq("type", type).findList();
  }

  private static Date getLatestEventCreationTime(EventType type) {
    List<Event> events = find.where().eq("type", type).orderBy("created_at desc").setMaxRows(1).findList();

    if (events.size() > 0) {
      return events.get(0).getCreatedAt();
    }

    return null;
  }

  public static Page<Event> page(int page, int pageSize, String sortBy, String order) {
    if (sortBy == null || !COLUMN_NAME.matcher(sortBy).matches()) {
      throw new IllegalArgumentException("Invalid sort column: " + sortBy);
    }
    // Any order other than desc, compared ignoring case, sorts ascending, and that includes null.
    // The t0 prefix makes the column refer to the event table rather than the fetched user.
    String direction = "desc".equalsIgnoreCase(order) ? "desc" : "asc";
    return find.where().orderBy("t0." + sortBy + " " + direction).fetch("user").findPagingList(pageSize).getPage(page);
  }

  public static List<Event> latest(int limit) {
    return find.orderBy("created_at desc").setMaxRows(limit).findList();
  }

  public static int getRebelUserRemovedCount() {
    // Counts removal events whose day difference from now is at most 30, so an event from 30 days
    // ago still counts. The count alias is then read back by name from the single result row.
    SqlQuery sqlQuery = Ebean.createSqlQuery("SELECT count(1) AS count FROM event WHERE type = :type AND DATEDIFF('DAY', created_at, NOW()) <= :days")
      .setParameter("type", EventType.REBEL_USER_REMOVAL)
      .setParameter("days", 30);

    return sqlQuery.findUnique().getInteger("count");
  }

  public EventType getType() {
    return type;
  }

  public void setType(EventType type) {
    this.type = type;
  }

  public Long getReferenceId() {
    return referenceId;
  }

  public void setReferenceId(Long referenceId) {
    this.referenceId = referenceId;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public LicenseServerUser getUser() {
    return user;
  }

  public void setUser(LicenseServerUser user) {
    this.user = user;
  }
}
