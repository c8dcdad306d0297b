/*
 * Stores a user of the web interface and REST API and hands it to Deadbolt as a Subject. The
 * three-argument constructor hashes its plain password with BCrypt, while setPassword stores
 * whatever it gets, so callers hash first. authenticate checks a plain password against that hash.
 * Lookups by email or token return null for null input and expect at most one row. The single role
 * supplies both getRoles and getPermissions.
 */
package models;

import be.objectify.deadbolt.core.models.Subject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.mindrot.jbcrypt.BCrypt;

import play.db.ebean.Model;

/**
 * A user of the web interface and of the REST API.
 */
@Entity
public class LicenseServerUser extends KeyedEntity implements Subject {

  /**
   * findByEmail uses findUnique, which expects at most one matching row; the unique column keeps
   * it so.
   */
  @Column(unique = true)
  public String email;

  /**
   * BCrypt hash of the password.
   */
  @JsonIgnore
  public String password;

  @ManyToOne
  public Role role;

  /**
   * Token authenticating REST API calls.
   */
  @JsonIgnore
  public String token;

  /**
   * How many days before a licence expires the user is mailed about it. Null means no mail.
   */
  public Integer daysBeforeExpirForNotif;

  public Date lastNotifiedAt;

  public static Model.Finder<Long, LicenseServerUser> find = new Model.Finder(Long.class, LicenseServerUser.class);

  public LicenseServerUser() {
  }

  public LicenseServerUser(String email, String password, Role role) {
    setEmail(email);
    // Hashes here, unlike setPassword, which stores its argument unchanged.
    setPassword(BCrypt.hashpw(password, BCrypt.gensalt()));
    setRole(role);
  }

  /**
   * Returns the user when the password matches the stored hash, otherwise null.
   */
  public static LicenseServerUser authenticate(String email, String password) {
    LicenseServerUser user = findByEmail(email);
    // A user with no stored hash can never log in this way, and a null password is refused before
    // checkpw is reached.
    if (user == null || user.getPassword() == null || password == null) {
      return null;
    }
    // checkpw takes the salt from the stored hash, hashes the candidate with it and compares the
    // results.
    return BCrypt.checkpw(password, user.getPassword()) ? user : null;
  }

  public static LicenseServerUser findByEmail(String email) {
    if (email == null) {
      return null;
    }
    return find.where().eq("email", email).findUnique();
  }

  /**
   * Only null is screened out here; ApiAuthentication also skips blank tokens before calling.
   */
  public static LicenseServerUser findByToken(String token) {
    if (token == null) {
      return null;
    }
    return find.where().eq("token", token).findUnique();
  }

  public static int getTotalCount() {
    return find.findRowCount();
  }

  /**
   * Gives the user a new random API token. The caller saves the user.
   */
  public void generateToken() {
    // A random UUID string; once the user is saved, the old token no longer matches findByToken.
    setToken(UUID.randomUUID().toString());
  }

  @Override
  public String getIdentifier() {
    // The e-mail, the same value ApiAuthentication sets as the request's username.
    return getEmail();
  }

  @Override
  public List<Role> getRoles() {
    // A list of one role, or empty without a role; a new list on each call.
    List<Role> roles = new ArrayList<Role>();
    if (getRole() != null) {
      roles.add(getRole());
    }
    return roles;
  }

  @Override
  public List<Permission> getPermissions() {
    // Role builds its list anew from the comma-separated names on every call.
    return getRole() == null ? new ArrayList<Permission>() : getRole().getPermissions();
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Role getRole() {
    return role;
  }

  public void setRole(Role role) {
    this.role = role;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Integer getDaysBeforeExpirForNotif() {
    return daysBeforeExpirForNotif;
  }

  public void setDaysBeforeExpirForNotif(Integer daysBeforeExpirForNotif) {
    this.daysBeforeExpirForNotif = daysBeforeExpirForNotif;
  }

  public Date getLastNotifiedAt() {
    return lastNotifiedAt;
  }

  public void setLastNotifiedAt(Date lastNotifiedAt) {
    this.lastNotifiedAt = lastNotifiedAt;
  }

  @Override
  public String toString() {
    // Shows the role by name only, "none" without one, and leaves the password hash and token out.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", getId())
      .append("email", getEmail())
      .append("role", Role.toStringShort(getRole()))
      .toString();
  }
}
