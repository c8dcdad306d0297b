/*
 * Ebean entity that ties a RebelUser, an AccessToken and a RebelClient together with an active
 * flag and two timestamps. The static methods read and write reservations in two ways. findActive
 * and findAllActive go through the Finder. getReservedSeatCount and updateAccessToken run raw SQL
 * against the seat_reservation table. Because updateAccessToken writes the column directly, a
 * SeatReservation object already in memory keeps its old accessToken field after the call.
 */
package models;

import com.avaje.ebean.Ebean;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import play.db.ebean.Model;

/**
 * A managed seat held by a RebelUser in an access token, taken through one of the user's clients.
 */
@Entity
public class SeatReservation extends KeyedEntity {

  @ManyToOne
  public AccessToken accessToken;

  @ManyToOne
  public RebelUser rebelUser;

  @ManyToOne
  public RebelClient rebelClient;

  public boolean isActive;

  public Date reservedAt;

  public Date updatedAt;

  /**
   * Finder keyed by the Long id; findActive and findAllActive build their queries on it.
   */
  public static Model.Finder<Long, SeatReservation> find = new Model.Finder(Long.class, SeatReservation.class);

  /**
   * The user's active reservation, or null.
   */
  public static SeatReservation findActive(RebelUser rebelUser) {
    // A null user yields null without querying, since getId could not be called on it.
    if (rebelUser == null) {
      return null;
    }
    // If a user has more than one active row, ordering by id descending with one row keeps the
    // highest id; active ids 4 and 9 give 9.
    List<SeatReservation> list = find.where().eq("rebelUser.id", rebelUser.getId()).eq("isActive", true)
      .orderBy("id desc").setMaxRows(1).findList();
    return list.isEmpty() ? null : list.get(0);
  }

  public static List<SeatReservation> findAllActive() {
    // Unlike getReservedSeatCount, this also returns active reservations whose user is inactive.
    return find.where().eq("isActive", true).findList();
  }

  /**
   * Active reservations of active users.
   */
  public static Integer getReservedSeatCount() {
    // COUNT(*) always yields one row, so findUnique has a row to read. The inner join with
    // rebel_user keeps only active users: three active reservations, one of them for an inactive
    // user, give 2.
    return Ebean.createSqlQuery("SELECT COUNT(*) AS count FROM seat_reservation sr"
        + " JOIN rebel_user ru ON ru.id = sr.rebel_user_id WHERE sr.is_active = true AND ru.is_active = true")
      .findUnique().getInteger("count");
  }

  /**
   * Moves the reservation to another token; returns the number of rows updated.
   */
  public static Integer updateAccessToken(SeatReservation seatReservation, AccessToken accessToken) {
    // Both arguments must be non-null because getId is called on each; an id with no matching row
    // updates 0 rows.
    return Ebean.createSqlUpdate("UPDATE seat_reservation SET access_token_id = :tokenId WHERE id = :id")
      .setParameter("tokenId", accessToken.getId())
      .setParameter("id", seatReservation.getId())
      .execute();
  }

  public AccessToken getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(AccessToken accessToken) {
    this.accessToken = accessToken;
  }

  public RebelUser getRebelUser() {
    return rebelUser;
  }

  public void setRebelUser(RebelUser rebelUser) {
    this.rebelUser = rebelUser;
  }

  public RebelClient getRebelClient() {
    return rebelClient;
  }

  public void setRebelClient(RebelClient rebelClient) {
    this.rebelClient = rebelClient;
  }

  public boolean getIsActive() {
    return isActive;
  }

  public void setIsActive(boolean isActive) {
    this.isActive = isActive;
  }

  public Date getReservedAt() {
    return reservedAt;
  }

  public void setReservedAt(Date reservedAt) {
    this.reservedAt = reservedAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  @Override
  public String toString() {
    // Only id, flag and dates are printed; the related user, token and client are left out.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", getId())
      .append("isActive", getIsActive())
      .append("reservedAt", getReservedAt())
      .append("updatedAt", getUpdatedAt())
      .toString();
  }
}
