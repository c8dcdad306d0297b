package controllers;

import be.objectify.deadbolt.java.actions.SubjectNotPresent;
import be.objectify.deadbolt.java.actions.SubjectPresent;

import com.talnolio.ls.security.SecurityHandler;
import com.talnolio.ls.service.LdapService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import models.LdapDomain;
import models.LicenseServerUser;
import models.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.Form;
import play.libs.F;
import play.mvc.Result;

import views.html.login;

/**
 * Initial application controller which contains logic for incoming requests related to login, logout, shutdown etc.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Application extends PrettyController {

  /*
   * The private logger instance.
   */
  private static final Logger log = LoggerFactory.getLogger(Application.class);

  /**
   * Class representing a login form.
   */
  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  public static class Login {

    /** User email. */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String email;

    /** User password. */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String password;

    /** Selected LDAP domain. */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public LdapDomain domain;

    /** Remember me. */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public boolean remember;

    /**
     * Validate login form input.
     *
     * @return error message or null.
     */
    public String validate() {
      // LDAP login
      if (domain != null && domain.getId() != null) {
        // Play calls validate() while binding the form, and a non-null return becomes a global
        // form error that authenticate() sees through hasErrors(). A domain with an id selects
        // LDAP login, and local credentials are never checked on that path.
        LdapDomain ldapDomain = LdapDomain.find.byId(domain.getId());
        LdapService ldapService = LdapService.createForDomain(ldapDomain);
        LicenseServerUser user = ldapService.loginLdapUser(email, password);
        if (user != null) {
          // validate() runs during binding on the request thread, so request() here is the login
          // request being bound.
          log.info("User {} from LDAP domain {} successfully logged in into License Server GUI with role {} and IP {}", getEmail(), ldapDomain.getName(), Role.toStringShort(user.getRole()), request().remoteAddress());
          return null;
        }
        // LDAP authentication failed!
        return "Authentication failed.";
      }
      // Local login
      if (LicenseServerUser.authenticate(email, password) == null) {
        // The password goes into the log only as asterisks, one per character.
        log.info("GUI login failed: wrong username/password! (username='{}', password='{}', IP={})", getEmail(), toAsterisks(getPassword()), request().remoteAddress());
        return "Invalid email or password";
      }
      log.info("User {} successfully logged in into License Server GUI with IP {}", getEmail(), request().remoteAddress());
      return null;
    }

    /**
     * Method for replacing password with asterisks
     * @param str the password to mask
     * @return replaced string 
     */
    private static String toAsterisks(String str) {
      // Null gives an empty string so the log call still works. Otherwise "abc" becomes "***".
      if (str == null) {
        return "";
      }
      int length = str.length();
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < length; i++) {
        buf.append("*");
      }
      return buf.toString();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getEmail() {
      return email;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setEmail(String email) {
      this.email = email;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getPassword() {
      return password;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setPassword(String password) {
      this.password = password;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public LdapDomain getDomain() {
      return domain;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setDomain(LdapDomain domain) {
      this.domain = domain;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public boolean getRemember() {
      return remember;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRemember(boolean remember) {
      this.remember = remember;
    }
  }

  /**
   * Logout action.
   */
  @SubjectPresent
  public static Result logout() {
    // The cookie name must match the one set in authenticate(). Flash data survives the redirect
    // to the login page.
    response().discardCookie("remember");
    session().clear();
    flash("success", "You've been logged out");
    return redirect(routes.Application.login());
  }

  /**
   * Login page.
   */
  @SubjectNotPresent
  public static Result login() {
    return ok(login.render(Form.form(Login.class)));
  }

  /**
   * Handle login form submission.
   */
  @SubjectNotPresent
  public static Result authenticate() {
    Form<Login> loginForm = Form.form(Login.class).bindFromRequest();
    if (loginForm.hasErrors()) {
      return badRequest(login.render(loginForm));
    }
    // validate() has already accepted the credentials during binding, so only a lookup by email is
    // left here.
    LicenseServerUser u = LicenseServerUser.findByEmail(loginForm.get().getEmail());
    boolean keepLogged = loginForm.get().getRemember();

    // Set "remember me" cookie if requested by user
    if (keepLogged) {
      // logout() discards this cookie by the same name "remember", so keep the two names in step.
      // A null max age makes it last until the browser closes (a negative one expires it at once).
      response().setCookie("remember", SecurityHandler.Cookie.makeCookie(u.getEmail()).toString(), null);
    }

    session("email", u.getEmail());
    return redirect(routes.Dashboard.index());
  }

  /**
   * Shut down the application.
   */
  public static Result shutdown() {
    String remoteAddress = request().remoteAddress();
    try {
      // remoteAddress is an IP literal, so getByName parses it without a name lookup. Only
      // wildcard and loopback addresses pass. UnknownHostException falls through to the refusal
      // below.
      InetAddress inet = InetAddress.getByName(remoteAddress);
      if (inet.isAnyLocalAddress() || inet.isLoopbackAddress()) {
        // The exit runs in a promise rather than inline, so this action can still return its
        // "Shutdown" response.
        F.Promise.promise(new F.Function0<Void>() {
          @Override
          public Void apply() throws Exception {
            System.exit(0);
            return null;
          }
        });
        
        return ok("Shutdown");
      }
    } catch (UnknownHostException e) {
      //ignore
    }
    log.error("Unauthorized shutdown from " + remoteAddress);
    return redirect(routes.Dashboard.index());
  }
}
