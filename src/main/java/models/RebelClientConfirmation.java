package models;

import com.talnolio.ls.Constants;
import com.talnolio.ls.enums.RebelClientState;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.time.DateUtils;

import play.db.ebean.Model;

/**
 * Mail confirmation of a new client of a known user. The mail carries the token; the link is valid
 * for REBEL_CLIENT_CONFIRMATION_LIMIT minutes, and after confirming, the client has as long again
 * to fetch its lease.
 */
@Entity
public class RebelClientConfirmation extends KeyedEntity {

  @ManyToOne
  public RebelClient rebelClient;

  @Column(unique = true)
  public String token;

  public Date createdAt;

  public Date activatedAt;

  public static Model.Finder<Long, RebelClientConfirmation> find = new Model.Finder(Long.class, RebelClientConfirmation.class);

  /**
   * Creates and saves a confirmation with a new random token.
   */
  public static RebelClientConfirmation createFor(RebelClient client) {
    RebelClientConfirmation confirmation = new RebelClientConfirmation();
    confirmation.setRebelClient(client);
    confirmation.setToken(UUID.randomUUID().toString());
    confirmation.setCreatedAt(new Date());
    confirmation.save();
    return confirmation;
  }

  public static RebelClientConfirmation findByToken(String token) {
    if (token == null) {
      return null;
    }
    return find.where().eq("token", token).findUnique();
  }

  /**
   * The newest confirmation of the client, or null.
   */
  public static RebelClientConfirmation findLatest(RebelClient client) {
    List<RebelClientConfirmation> list = find.where().eq("rebelClient.id", client.getId())
      .orderBy("createdAt desc, id desc").setMaxRows(1).findList();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * True for a timed out client, and for a pending or activated one whose confirmation (or its
   * activation) is older than the limit. False for null, a client without confirmation and any
   * other state.
   */
  public static boolean isActivationExpired(RebelClient client) {
    if (client == null) {
      return false;
    }
    RebelClientState state = client.getState();
    if (RebelClientState.TIMED_OUT.equals(state)) {
      return true;
    }
    if (!RebelClientState.PENDING.equals(state) && !RebelClientState.ACTIVATED.equals(state)) {
      return false;
    }
    RebelClientConfirmation confirmation = findLatest(client);
    if (confirmation == null) {
      return false;
    }
    Date start = confirmation.getActivatedAt() != null ? confirmation.getActivatedAt() : confirmation.getCreatedAt();
    return isOlderThanLimit(start);
  }

  /**
   * Whether the mailed link is out of date.
   */
  public boolean isExpired() {
    return isOlderThanLimit(getCreatedAt());
  }

  private static boolean isOlderThanLimit(Date date) {
    return date == null || DateUtils.addMinutes(date, Constants.REBEL_CLIENT_CONFIRMATION_LIMIT).before(new Date());
  }

  public RebelClient getRebelClient() {
    return rebelClient;
  }

  public void setRebelClient(RebelClient rebelClient) {
    this.rebelClient = rebelClient;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getActivatedAt() {
    return activatedAt;
  }

  public void setActivatedAt(Date activatedAt) {
    this.activatedAt = activatedAt;
  }
}
