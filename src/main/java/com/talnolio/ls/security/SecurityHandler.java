/*
 * Supplies Deadbolt with session handling for the web UI, where the session's "email" entry
 * identifies the logged-in user. getSubject first restores that entry from a "remember" cookie
 * whose value is the username plus its Play Crypto signature, joined by "-", and then loads the
 * user by email. beforeAuthCheck redirects to login when there is no session email. onAuthFailure
 * sends the visitor to activation, login or the dashboard, depending on activation state and
 * whether a subject resolves.
 */
package com.talnolio.ls.security;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.AbstractDeadboltHandler;
import be.objectify.deadbolt.java.DynamicResourceHandler;

import com.talnolio.ls.commons.ActivationStore;

import controllers.routes;

import models.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;

import play.api.libs.Crypto;
import play.core.enhancers.PropertiesEnhancer;
import play.libs.F;
import play.mvc.Http;
import play.mvc.Result;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class SecurityHandler extends AbstractDeadboltHandler {

  @Override
  public F.Promise<Result> beforeAuthCheck(Http.Context context) {
    String username = context.session().get("email");
    if (username == null) {
      return F.Promise.pure((Result)redirect(routes.Application.login()));
    }

    // Returning null lets Deadbolt continue with its normal authorization check.
    return null;
  }

  /**
   * @return A valid user, if it exists. Otherwise, null
   */
  @Override
  public Subject getSubject(Http.Context context) {

    // check to see if client has a cookie. if so, validate and set session's username based on correct value
    Http.Cookie remember = context.request().cookies().get("remember");
    if (remember != null) {
      final Cookie cookie = new Cookie(remember.value());
      if (cookie.isValid()) {
        // Only a cookie whose signature verifies overwrites the session email; an invalid cookie
        // is ignored.
        context.session().put("email", cookie.getUsername());
      }
    }

    String username = context.session().get("email");

    if (username == null) {
      return null;
    }

    context.request().setUsername(username);
    return LicenseServerUser.findByEmail(username);
  }

  @Override
  public DynamicResourceHandler getDynamicResourceHandler(Http.Context context) {
    return null;
  }

  @Override
  public F.Promise<play.mvc.Result> onAuthFailure(Http.Context context, String content) {
    boolean valid = ActivationStore.isValid();

    if (!valid) {
      return F.Promise.<Result>pure(redirect(routes.Activation.index()));
    } else {
      // This call may also restore the session from the remember cookie as a side effect.
      if (getSubject(context) == null) {
        return F.Promise.<Result>pure(redirect(routes.Application.login()));
      } else {
        return F.Promise.<Result>pure(redirect(routes.Dashboard.index()));
      }
    }
  }

  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  public static class Cookie {
    private String content;
    public Cookie(String signature)
    {
      this.content = signature;
    }
    
    public static Cookie makeCookie(String username) {
        return new Cookie(username + "-" + Crypto.sign(username));
    }
    
    public boolean isValid() {
        // StringUtils.split drops empty tokens, so the value must yield exactly two non-empty
        // parts; a username containing "-" yields more parts and never validates.
        String[] parts = StringUtils.split(this.content, "-");
       if (parts.length != 2) {
          return false;
       }
        return Crypto.sign(parts[0]).equals(parts[1]);
    }

    public String getUsername() {
        // Returns the first "-"-separated token; callers check isValid first.
        return StringUtils.split(this.content, "-")[0];
    }
    @Override public String toString() { return content; }
  }
}
