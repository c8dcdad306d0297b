package com.talnolio.ls.security;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.utils.PluginUtils;
import be.objectify.deadbolt.java.utils.RequestUtils;

import com.talnolio.ls.commons.ActivationStore;

import controllers.routes;

import models.LicenseServerUser;
import models.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Runs the action of a {@link Restrict} annotation. Without a valid activation the request goes to
 * the activation page, without a logged-in user to the login page, and a user whose role lacks the
 * permission goes back to the dashboard with an error message (an AJAX call gets 403 instead).
 */
public class RestrictAction extends Action<Restrict> {

  private static final Logger log = LoggerFactory.getLogger(RestrictAction.class);

  @Override
  public F.Promise<Result> call(Http.Context ctx) throws Throwable {
    if (!ActivationStore.isValid() && !ActivationStore.isDisabledForTest()) {
      return F.Promise.pure(redirect(routes.Activation.index()));
    }
    // The handler also accepts a valid "remember" cookie and copies its user into the session.
    Subject subject = RequestUtils.getSubject(PluginUtils.getDeadboltHandler(), ctx);
    if (subject == null) {
      return F.Promise.pure(redirect(routes.Application.login()));
    }
    Role role = ((LicenseServerUser) subject).getRole();
    if (role != null && role.getPermissions().contains(configuration.value())) {
      return delegate.call(ctx);
    }
    log.info("User {} lacks permission {} for {} {}", subject.getIdentifier(), configuration.value(), ctx.request().method(), ctx.request().path());
    if ("XMLHttpRequest".equals(ctx.request().getHeader("X-Requested-With"))) {
      return F.Promise.pure((Result) forbidden("You don't have permission to do this."));
    }
    ctx.flash().put("error", "You don't have permission to access this page.");
    return F.Promise.pure(redirect(routes.Dashboard.index()));
  }
}
