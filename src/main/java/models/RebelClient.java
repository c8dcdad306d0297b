package models;

import com.avaje.ebean.annotation.ConcurrencyMode;
import com.avaje.ebean.annotation.EntityConcurrencyMode;
import com.talnolio.ls.Constants;
import com.talnolio.ls.enums.RebelClientState;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.time.DateUtils;

import play.db.ebean.Model;

/**
 * One installation of the client, known by its installation GUID, used by a RebelUser.
 *
 * Requests update some columns with plain SQL (last activity, user name, version, address) while
 * holding the loaded client, so saves go by id alone instead of comparing every loaded column.
 */
@Entity
@EntityConcurrencyMode(ConcurrencyMode.NONE)
public class RebelClient extends KeyedEntity {

  @Column(unique = true)
  public String installationGuid;

  public String ip;

  /**
   * The operating system user name reported by the client.
   */
  public String username;

  public String version;

  @ManyToOne
  public RebelUser rebelUser;

  public Date lastActiveAt;

  /**
   * Code of a RebelClientState.
   */
  public Integer state;

  public static Model.Finder<Long, RebelClient> find = new Model.Finder(Long.class, RebelClient.class);

  public RebelClient() {
  }

  public static RebelClient findByGUID(String installationGuid) {
    if (installationGuid == null) {
      return null;
    }
    return find.where().eq("installationGuid", installationGuid).findUnique();
  }

  /**
   * Counts the user's clients that were active within the last MAX_CLIENTS_CHECK_PERIOD days.
   */
  public static int findActiveCount(Long rebelUserId) {
    Date since = DateUtils.addDays(new Date(), -Constants.MAX_CLIENTS_CHECK_PERIOD);
    return find.where().eq("rebelUser.id", rebelUserId).ge("lastActiveAt", since).findRowCount();
  }

  /**
   * Every client row is one installation, so this is the number of clients ever seen.
   */
  public static int getUniqueRebelsCount() {
    return find.findRowCount();
  }

  public RebelClientState getState() {
    return RebelClientState.fromCode(state);
  }

  public void setState(Integer state) {
    this.state = state;
  }

  /**
   * Sets the state and saves the client.
   */
  public void updateState(RebelClientState newState) {
    setState(newState.getCode());
    save();
  }

  public String getInstallationGuid() {
    return installationGuid;
  }

  public void setInstallationGuid(String installationGuid) {
    this.installationGuid = installationGuid;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public RebelUser getRebelUser() {
    return rebelUser;
  }

  public void setRebelUser(RebelUser rebelUser) {
    this.rebelUser = rebelUser;
  }

  public Date getLastActiveAt() {
    return lastActiveAt;
  }

  public void setLastActiveAt(Date lastActiveAt) {
    this.lastActiveAt = lastActiveAt;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", getId())
      .append("installationGuid", getInstallationGuid())
      .append("username", getUsername())
      .append("ip", getIp())
      .append("state", getState())
      .toString();
  }
}
