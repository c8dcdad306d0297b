package controllers;

import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.FailoverManager;

import models.Permission;
import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;

import views.html.settings.failover;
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
    return ok(failover.render(Form.form(FailoverForm.class).fill(data), null));
  }

  public static Result testFailoverConnection() {
    Form<FailoverForm> form = Form.form(FailoverForm.class).bindFromRequest();
    FailoverForm data = form.get();
    PrimaryConnectionTestResult result = FailoverManager.getInstance().doTestConnectionToPrimary(data.getPrimaryUrl(), data.getPrimaryToken());
    return ok(failover.render(form, result.getMessage()));
  }

  public static Result saveFailover() {
    FailoverForm data = Form.form(FailoverForm.class).bindFromRequest().get();
    String primaryUrl = StringUtils.trimToNull(data.getPrimaryUrl());
    if (primaryUrl != null) {
      Setting.saveFailoverUrl(data.getFailoverUrl());
    } else if (FailoverManager.amIFailover()) {
      // A former failover has no failover of its own.
      Setting.saveFailoverUrl(null);
    }
    Setting.setValue(Setting.PRIMARY_URL, primaryUrl);
    Setting.setValue(Setting.PRIMARY_TOKEN, primaryUrl == null ? null : StringUtils.trimToNull(data.getPrimaryToken()));
    FailoverManager.getInstance().afterFailoverConfigured();
    log.info("Failover settings saved by {} (primary server {}).", session("email"), primaryUrl);
    flash("success", primaryUrl == null ? "This server is a primary server." : "Failover settings saved.");
    return redirect(routes.SettingsController.failoverIndex());
  }
}
