/*
 * Serves the settings pages for mail, failover, LDAP domains, web interface subnets, miscellaneous
 * switches and database backup, and the class carries @Restrict with the role-management
 * permission. Most pages pair an index action, which fills a form from Setting or Configuration,
 * with a save action. The save action binds the posted form, writes the values back through
 * Setting.setValue and redirects to the index with a flash message. Values are stored as text:
 * blank inputs become null, and numbers and flags are stored as their string form. The
 * miscellaneous switches are also pushed into the cached Configuration values, and saving the
 * failover settings notifies the failover manager.
 */
package controllers;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.DatabaseBackupResultDto;
import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.DatabaseBackupService;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.validation.IPAddressRange;

import java.util.List;

import models.LdapDomain;
import models.Permission;
import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;

import views.html.settings.backup;
import views.html.settings.failover;
import views.html.settings.ipRestrictions;
import views.html.settings.ldap;
import views.html.settings.misc;
import views.html.settings.smtp;

/**
 * Configuration pages. The mail service (SMTP) settings are read by the mail service when it sends
 * access tokens, confirmation and expiry mails.
 */
@Restrict(Permission.MANAGE_ROLES)
public class SettingsController extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(SettingsController.class);

  /**
   * Mail service form. An empty host switches the mail service off; an empty password keeps the
   * stored one.
   */
  public static class SmtpForm {
    public String host;

    /**
     * Play rejects ports outside 1 to 65535 before saveSmtp runs. An empty port binds to null and
     * is stored as no value, which the mail service reads as 25.
     */
    @Constraints.Min(1)
    @Constraints.Max(65535)
    public Integer port;

    public String username;

    public String password;

    @Constraints.Email
    public String from;

    public boolean tls;

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public Integer getPort() {
      return port;
    }

    public void setPort(Integer port) {
      this.port = port;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getFrom() {
      return from;
    }

    public void setFrom(String from) {
      this.from = from;
    }

    public boolean getTls() {
      return tls;
    }

    public void setTls(boolean tls) {
      this.tls = tls;
    }
  }

  public static Result smtpIndex() {
    SmtpForm data = new SmtpForm();
    data.setHost(Setting.getValue(Setting.SMTP_HOST));
    String port = Setting.getValue(Setting.SMTP_PORT);
    // Only an all-digit stored port is shown, and anything else leaves the field empty.
    data.setPort(StringUtils.isNumeric(port) && !port.isEmpty() ? Integer.valueOf(port) : null);
    // The password is never put into the form, so the page does not reveal it. This is also why
    // saveSmtp treats an empty password as keeping the stored one.
    data.setUsername(Setting.getValue(Setting.SMTP_USERNAME));
    data.setFrom(Setting.getValue(Setting.SMTP_FROM));
    data.setTls(Boolean.parseBoolean(Setting.getValue(Setting.SMTP_TLS)));
    return ok(smtp.render(Form.form(SmtpForm.class).fill(data)));
  }

  public static Result saveSmtp() {
    Form<SmtpForm> form = Form.form(SmtpForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(smtp.render(form));
    }
    SmtpForm data = form.get();
    // Blank inputs are trimmed to null, so clearing a field removes its value instead of storing
    // spaces.
    String username = StringUtils.trimToNull(data.getUsername());
    Setting.setValue(Setting.SMTP_HOST, StringUtils.trimToNull(data.getHost()));
    // The bound Integer is stored as its text, for example 587 becomes "587", which fromSettings
    // parses back.
    Setting.setValue(Setting.SMTP_PORT, data.getPort() == null ? null : data.getPort().toString());
    Setting.setValue(Setting.SMTP_USERNAME, username);
    // Removing the username also drops the stored password. With a username, an empty password
    // field keeps the stored password, so saving only a new host does not erase it.
    if (username == null) {
      Setting.setValue(Setting.SMTP_PASSWORD, null);
    } else if (StringUtils.isNotEmpty(data.getPassword())) {
      Setting.setValue(Setting.SMTP_PASSWORD, data.getPassword());
    }
    Setting.setValue(Setting.SMTP_FROM, StringUtils.trimToNull(data.getFrom()));
    // Stored as "true" or "false", the text fromSettings and smtpIndex parse back with
    // Boolean.parseBoolean.
    Setting.setValue(Setting.SMTP_TLS, String.valueOf(data.getTls()));
    log.info("Mail service settings saved by {} (host {}).", session("email"), data.getHost());
    flash("success", "Mail service settings saved.");
    return redirect(routes.SettingsController.smtpIndex());
  }

  /**
   * Failover form: the primary server's URL and failover token, and the URL of this server that
   * the primary tells its clients. An empty primary URL makes this server a primary again.
   */
  public static class FailoverForm {
    public String primaryUrl;

    public String primaryToken;

    public String failoverUrl;

    public String getPrimaryUrl() {
      return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
      this.primaryUrl = primaryUrl;
    }

    public String getPrimaryToken() {
      return primaryToken;
    }

    public void setPrimaryToken(String primaryToken) {
      this.primaryToken = primaryToken;
    }

    public String getFailoverUrl() {
      return failoverUrl;
    }

    public void setFailoverUrl(String failoverUrl) {
      this.failoverUrl = failoverUrl;
    }
  }

  public static Result failoverIndex() {
    FailoverForm data = new FailoverForm();
    data.setPrimaryUrl(Setting.getPrimaryUrl());
    data.setPrimaryToken(Setting.getValue(Setting.PRIMARY_TOKEN));
    // On a primary the failover URL setting holds the URL of its failover, not its own.
    data.setFailoverUrl(FailoverManager.amIFailover() ? Setting.getFailoverUrl() : "http://" + request().host());
    // A null message means the page shows no connection test result.
    return ok(failover.render(Form.form(FailoverForm.class).fill(data), null));
  }

  public static Result testFailoverConnection() {
    Form<FailoverForm> form = Form.form(FailoverForm.class).bindFromRequest();
    FailoverForm data = form.get();
    // Tests with the posted values before anything is saved, and renders the same form back so the
    // entries survive the test.
    PrimaryConnectionTestResult result = FailoverManager.getInstance().doTestConnectionToPrimary(data.getPrimaryUrl(), data.getPrimaryToken());
    return ok(failover.render(form, result.getMessage()));
  }

  public static Result saveFailover() {
    FailoverForm data = Form.form(FailoverForm.class).bindFromRequest().get();
    String primaryUrl = StringUtils.trimToNull(data.getPrimaryUrl());
    // The failover URL is stored only when a primary URL is given, that is, when this server is to
    // act as a failover.
    if (primaryUrl != null) {
      Setting.saveFailoverUrl(data.getFailoverUrl());
    } else if (FailoverManager.amIFailover()) {
      // A former failover has no failover of its own.
      Setting.saveFailoverUrl(null);
    }
    // An empty primary URL is stored as null, and the token is cleared with it.
    Setting.setValue(Setting.PRIMARY_URL, primaryUrl);
    Setting.setValue(Setting.PRIMARY_TOKEN, primaryUrl == null ? null : StringUtils.trimToNull(data.getPrimaryToken()));
    // Called after the URL and token are written, so the manager can read the new values from
    // Setting.
    FailoverManager.getInstance().afterFailoverConfigured();
    log.info("Failover settings saved by {} (primary server {}).", session("email"), primaryUrl);
    flash("success", primaryUrl == null ? "This server is a primary server." : "Failover settings saved.");
    return redirect(routes.SettingsController.failoverIndex());
  }

  public static Result ldapIndex() {
    return ok(ldap.render(LdapDomain.find.orderBy("name").findList(), Form.form(LdapDomain.class)));
  }

  public static Result saveLdap() {
    // LdapDomain itself is the form object, so its own constraints decide whether binding has
    // errors.
    Form<LdapDomain> form = Form.form(LdapDomain.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(ldap.render(LdapDomain.find.orderBy("name").findList(), form));
    }
    LdapDomain domain = form.get();
    // Each valid post inserts a new domain; existing domains are not edited here.
    domain.save();
    log.info("LDAP domain {} ({}) added by {}.", domain.getName(), domain.getUrl(), session("email"));
    flash("success", "LDAP domain " + domain.getName() + " added.");
    return redirect(routes.SettingsController.ldapIndex());
  }

  public static Result deleteLdap(Long id) {
    LdapDomain domain = LdapDomain.find.byId(id);
    if (domain == null) {
      flash("error", "LDAP domain does not exist.");
    } else {
      domain.delete();
      log.info("LDAP domain {} deleted by {}.", domain.getName(), session("email"));
      flash("success", "LDAP domain " + domain.getName() + " deleted.");
    }
    return redirect(routes.SettingsController.ldapIndex());
  }

  /**
   * A subnet allowed to use the web interface, checked by the rule of the groups' IP restrictions.
   */
  public static class SubnetForm {
    /**
     * Required rejects an empty subnet, which the IPAddressRange validator alone would let
     * through.
     */
    @Constraints.Required
    @IPAddressRange
    public String subnet;

    public String getSubnet() {
      return subnet;
    }

    public void setSubnet(String subnet) {
      this.subnet = subnet;
    }
  }

  public static Result ipRestrictionsIndex() {
    return ok(ipRestrictions.render(Setting.getIpRestrictionSubnets(), Form.form(SubnetForm.class)));
  }

  public static Result addIpRestriction() {
    Form<SubnetForm> form = Form.form(SubnetForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(ipRestrictions.render(Setting.getIpRestrictionSubnets(), form));
    }
    List<String> subnets = Setting.getIpRestrictionSubnets();
    subnets.add(form.get().getSubnet().trim());
    Setting.setValue(Setting.IP_RESTRICTION_SUBNETS, StringUtils.join(subnets, ","));
    log.info("IP restriction {} added by {}.", form.get().getSubnet(), session("email"));
    flash("success", "Subnet " + form.get().getSubnet() + " added.");
    return redirect(routes.SettingsController.ipRestrictionsIndex());
  }

  public static Result deleteIpRestriction(String subnet) {
    List<String> subnets = Setting.getIpRestrictionSubnets();
    // Removal matches the exact text. A subnet not in the list leaves it unchanged, and an emptied
    // list is stored as null.
    subnets.remove(subnet);
    Setting.setValue(Setting.IP_RESTRICTION_SUBNETS, subnets.isEmpty() ? null : StringUtils.join(subnets, ","));
    log.info("IP restriction {} removed by {}.", subnet, session("email"));
    flash("success", "Subnet " + subnet + " removed.");
    return redirect(routes.SettingsController.ipRestrictionsIndex());
  }

  public static class MiscForm {
    /**
     * An unchecked box sends no value, so the field keeps its default of false.
     */
    public boolean forbidOfflineTokens;

    public boolean allowUsageReporting;

    public boolean getForbidOfflineTokens() {
      return forbidOfflineTokens;
    }

    public void setForbidOfflineTokens(boolean forbidOfflineTokens) {
      this.forbidOfflineTokens = forbidOfflineTokens;
    }

    public boolean getAllowUsageReporting() {
      return allowUsageReporting;
    }

    public void setAllowUsageReporting(boolean allowUsageReporting) {
      this.allowUsageReporting = allowUsageReporting;
    }
  }

  public static Result miscIndex() {
    MiscForm data = new MiscForm();
    // The form starts from the cached Configuration values, which saveMisc keeps in step with
    // Setting.
    data.setForbidOfflineTokens(Configuration.isOfflineTokensForbidden());
    data.setAllowUsageReporting(Configuration.isUsageReportingAllowed());
    return ok(misc.render(Form.form(MiscForm.class).fill(data)));
  }

  public static Result saveMisc() {
    MiscForm data = Form.form(MiscForm.class).bindFromRequest().get();
    // Stored as "true" or "false" text, alongside the cached update below.
    Setting.setValue(Setting.FORBID_OFFLINE_TOKENS, String.valueOf(data.getForbidOfflineTokens()));
    Setting.setValue(Setting.ALLOW_USAGE_REPORTING, String.valueOf(data.getAllowUsageReporting()));
    // The cached values are replaced, so the switches act at once.
    Configuration.updateOfflineTokensDisallowed(data.getForbidOfflineTokens());
    Configuration.updateUsageReportingAllowed(data.getAllowUsageReporting());
    log.info("Miscellaneous settings saved by {} (forbid offline leases {}, usage reporting {}).", session("email"),
        data.getForbidOfflineTokens(), data.getAllowUsageReporting());
    flash("success", "Settings saved.");
    return redirect(routes.SettingsController.miscIndex());
  }

  public static Result backupIndex() {
    // A null result renders the page with no backup outcome shown.
    return ok(backup.render(null));
  }

  public static Result backupDatabase() {
    DatabaseBackupResultDto result = new DatabaseBackupService().backupDatabase();
    // A failed backup renders the same page with its result but with HTTP status 500.
    return result.isSuccess() ? ok(backup.render(result)) : internalServerError(backup.render(result));
  }
}
