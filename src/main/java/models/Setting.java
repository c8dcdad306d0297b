/*
 * Persists server settings as unique name and value rows and exposes them as typed values.
 * getValue and setValue are the only paths to the table. Every typed getter and setter here calls
 * one of them. A null value is never stored, because setValue deletes the row instead, so "unset"
 * and "removed" look the same to readers. setValue and getLsGuid are static synchronized on the
 * class, so within one JVM a read-then-insert of a name cannot interleave with another.
 */
package models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;

import play.db.ebean.Model;

/**
 * Server settings, stored as name and value pairs.
 */
@Entity
public class Setting extends KeyedEntity {

  /**
   * Only SMTP_HOST decides isSmtpConfigured; the other SMTP keys are read with getValue.
   */
  public static final String SMTP_HOST = "smtp.host";
  public static final String SMTP_PORT = "smtp.port";
  public static final String SMTP_USERNAME = "smtp.username";
  public static final String SMTP_PASSWORD = "smtp.password";
  public static final String SMTP_FROM = "smtp.from";
  /**
   * "true" or "false".
   */
  public static final String SMTP_TLS = "smtp.tls";
  /**
   * Comma separated subnets (CIDR) allowed to use the web interface.
   */
  public static final String IP_RESTRICTION_SUBNETS = "ip.restriction.subnets";
  /**
   * Both are read through getBoolean into MiscSettings, so an unset key stays null there.
   */
  public static final String FORBID_OFFLINE_TOKENS = "misc.forbidOfflineTokens";
  public static final String ALLOW_USAGE_REPORTING = "misc.allowUsageReporting";
  /**
   * Set only on a failover server: the primary it stands in for.
   */
  public static final String PRIMARY_URL = "failover.primaryUrl";
  /**
   * This class has no typed getter for it; it is read with getValue.
   */
  public static final String PRIMARY_TOKEN = "failover.primaryToken";
  /**
   * Set on a primary server: the failover that registered with it.
   */
  public static final String FAILOVER_URL = "failover.failoverUrl";

  /**
   * Private keys, used only by getLsGuid and the migration flag methods below.
   */
  private static final String LS_GUID = "ls.guid";
  private static final String VERSION_211_MIGRATIONS_STARTED = "migration.v211.started";
  private static final String VERSION_211_MIGRATIONS_COMPLETE = "migration.v211.complete";
  private static final String VERSION_3_MIGRATIONS_COMPLETE = "migration.v3.complete";

  /**
   * The unique name lets the findUnique lookups below expect at most one row.
   */
  @Column(unique = true, nullable = false)
  public String name;

  /**
   * The column length caps a stored value at 4000 characters.
   */
  @Column(length = 4000)
  public String value;

  public static Model.Finder<Long, Setting> find = new Model.Finder(Long.class, Setting.class);

  /**
   * The stored value, or null when the setting is not set.
   */
  public static String getValue(String name) {
    // findUnique yields null when no row has this name.
    Setting setting = find.where().eq("name", name).findUnique();
    return setting == null ? null : setting.getValue();
  }

  /**
   * Stores the value; null removes the setting.
   */
  public static synchronized void setValue(String name, String value) {
    // Holding the class lock across the find and the save stops two threads from both inserting a
    // new name and breaking the unique constraint.
    Setting setting = find.where().eq("name", name).findUnique();
    // Deleting a setting that does not exist is a no-op; either way getValue then returns null.
    if (value == null) {
      if (setting != null) {
        setting.delete();
      }
      return;
    }
    // A new row is made only when the name is absent; otherwise the existing row is updated.
    if (setting == null) {
      setting = new Setting();
      setting.setName(name);
    }
    setting.setValue(value);
    setting.save();
  }

  /**
   * The identifier of this server, created on first use.
   */
  public static synchronized String getLsGuid() {
    // Being static synchronized, this shares the class lock with setValue, which it re-enters. Two
    // first callers in one JVM cannot store different GUIDs, and every later call returns the
    // stored one.
    String guid = getValue(LS_GUID);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      setValue(LS_GUID, guid);
    }
    return guid;
  }

  public static List<String> getIpRestrictionSubnets() {
    List<String> subnets = new ArrayList<String>();
    for (String subnet : StringUtils.split(StringUtils.defaultString(getValue(IP_RESTRICTION_SUBNETS)), ",")) {
      if (StringUtils.isNotBlank(subnet)) {
        subnets.add(subnet.trim());
      }
    }
    return subnets;
  }

  public static MiscSettings getMiscSettings() {
    return new MiscSettings(getBoolean(FORBID_OFFLINE_TOKENS), getBoolean(ALLOW_USAGE_REPORTING));
  }

  public static String getFailoverUrl() {
    // trimToNull makes a blank stored value read as unset.
    return StringUtils.trimToNull(getValue(FAILOVER_URL));
  }

  public static void saveFailoverUrl(String failoverUrl) {
    // Null or blank input becomes null, which makes setValue delete the row.
    setValue(FAILOVER_URL, StringUtils.trimToNull(failoverUrl));
  }

  /**
   * Null unless this server is a failover.
   */
  public static String getPrimaryUrl() {
    return StringUtils.trimToNull(getValue(PRIMARY_URL));
  }

  public static boolean isSmtpConfigured() {
    return StringUtils.isNotBlank(getValue(SMTP_HOST));
  }

  public static boolean isMailServiceConfigured() {
    // Gives the same answer as isSmtpConfigured.
    return isSmtpConfigured();
  }

  public static Boolean getVersion211MigrationsStarted() {
    // Boolean.valueOf(null) is false, so an unset flag reads as false; only "true", in any case,
    // reads as true.
    return Boolean.valueOf(getValue(VERSION_211_MIGRATIONS_STARTED));
  }

  public static void setVersion211MigrationsStarted() {
    setValue(VERSION_211_MIGRATIONS_STARTED, "true");
  }

  public static Boolean getVersion211MigrationsComplete() {
    return Boolean.valueOf(getValue(VERSION_211_MIGRATIONS_COMPLETE));
  }

  public static void setVersion211MigrationsComplete() {
    setValue(VERSION_211_MIGRATIONS_COMPLETE, "true");
  }

  public static Boolean getVersion3MigrationsComplete() {
    return Boolean.valueOf(getValue(VERSION_3_MIGRATIONS_COMPLETE));
  }

  public static void setVersion3MigrationsComplete() {
    setValue(VERSION_3_MIGRATIONS_COMPLETE, "true");
  }

  /**
   * "true" or "false" as a Boolean, null when not set.
   */
  private static Boolean getBoolean(String name) {
    String value = getValue(name);
    // Unlike the migration getters, an unset value stays null so callers can tell it apart from
    // false; any text other than "true" gives false, for example "yes".
    return value == null ? null : Boolean.valueOf(value);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The miscellaneous switches; null means not set.
   */
  public static class MiscSettings {
    private final Boolean forbidOfflineTokens;
    private final Boolean allowUsageReporting;

    public MiscSettings(Boolean forbidOfflineTokens, Boolean allowUsageReporting) {
      this.forbidOfflineTokens = forbidOfflineTokens;
      this.allowUsageReporting = allowUsageReporting;
    }

    public Boolean getForbidOfflineTokens() {
      return forbidOfflineTokens;
    }

    public Boolean getAllowUsageReporting() {
      return allowUsageReporting;
    }
  }
}
