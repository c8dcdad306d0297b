package controllers;

import com.talnolio.ls.security.Restrict;

import models.LdapDomain;
import models.Permission;
import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;

import views.html.settings.ldap;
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
    data.setPort(StringUtils.isNumeric(port) && !port.isEmpty() ? Integer.valueOf(port) : null);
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
    String username = StringUtils.trimToNull(data.getUsername());
    Setting.setValue(Setting.SMTP_HOST, StringUtils.trimToNull(data.getHost()));
    Setting.setValue(Setting.SMTP_PORT, data.getPort() == null ? null : data.getPort().toString());
    Setting.setValue(Setting.SMTP_USERNAME, username);
    if (username == null) {
      Setting.setValue(Setting.SMTP_PASSWORD, null);
    } else if (StringUtils.isNotEmpty(data.getPassword())) {
      Setting.setValue(Setting.SMTP_PASSWORD, data.getPassword());
    }
    Setting.setValue(Setting.SMTP_FROM, StringUtils.trimToNull(data.getFrom()));
    Setting.setValue(Setting.SMTP_TLS, String.valueOf(data.getTls()));
    log.info("Mail service settings saved by {} (host {}).", session("email"), data.getHost());
    flash("success", "Mail service settings saved.");
    return redirect(routes.SettingsController.smtpIndex());
  }

  public static Result ldapIndex() {
    return ok(ldap.render(LdapDomain.find.orderBy("name").findList(), Form.form(LdapDomain.class)));
  }

  public static Result saveLdap() {
    Form<LdapDomain> form = Form.form(LdapDomain.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(ldap.render(LdapDomain.find.orderBy("name").findList(), form));
    }
    LdapDomain domain = form.get();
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
}
