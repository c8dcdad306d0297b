/*
 * Takes a fresh server through first-time setup: activation online or offline, then creation of
 * the first admin user. Both activation paths pass a code to activate, which Base64-decodes it,
 * loads it as a signed license checked against a public key, and stores the holder's name, email
 * and organization. Failures come back as errors on the same form. Two action wrappers route each
 * request by the activation store's state, so only the step that fits that state can be reached.
 */
package controllers;

import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.reporting.ActivationEvent;
import com.talnolio.ls.util.ValidatorUtil;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import models.LicenseServerUser;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSRequestHolder;
import play.libs.ws.WSResponse;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.mvc.With;

import views.html.activation.create;
import views.html.activation.index;
import views.html.activation.offline;
import views.html.info;

public class Activation extends PrettyController {
  private static final Logger log = LoggerFactory.getLogger(Activation.class);

  public static final String ACTIVATION_URL = "http://update.licensevendor.example/license-server/registration/v2/";

  @With(ValidActivationAction.class)
  public static Result index() {
    return ok(index.render(Form.form(OnlineForm.class)));
  }

  @With(ValidActivationAction.class)
  public static Result offline() {
    return ok(offline.render(Form.form(OfflineForm.class)));
  }

  @With(ValidActivationAction.class)
  public static Result activateOnline() throws Exception {
    final Form<OnlineForm> form = Form.form(OnlineForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(index.render(form));
    } else {
      OnlineForm data = form.get();

      // Each setQueryParameter result is chained into the next call. The registration service gets
      // the form's identity fields plus the server version, and its response body is then used as
      // the activation code.
      WSRequestHolder holder = WS.url(ACTIVATION_URL);
      final WSRequestHolder holder1 = holder.setQueryParameter("email", data.getEmail());
      final WSRequestHolder holder2 = holder1.setQueryParameter("first_name", data.getFirstName());
      final WSRequestHolder holder3 = holder2.setQueryParameter("last_name", data.getLastName());
      final WSRequestHolder holder4 = holder3.setQueryParameter("organization", data.getCompany());
      final WSRequestHolder holder5 = holder4.setQueryParameter("version", Version.getVersion());

      final F.Promise<WSResponse> wsResponse = holder5.get();
      // Runs once the response arrives. The body goes through the same activate path as an offline
      // code, and success redirects to admin creation.
      final F.Promise<Result> result = wsResponse.map(new F.Function<WSResponse, Result>() {
        @Override
        public Result apply(final WSResponse wsResponse) {
          final Form<OnlineForm> f = activate(form, wsResponse.getBody());
          if (f.hasErrors()) {
            return Results.badRequest(index.render(f));
          } else {
            return Results.redirect(routes.Activation.createAdmin());
          }
        }
      });

      // Turns any failure of the request or of the mapping step into a form error with an empty
      // key. That makes it a form-wide message, shown on the online page with a hint to use
      // offline activation.
      final F.Promise<Result> resultWithExceptionHandling = result.recover(
          new F.Function<Throwable, Result>() {
            @Override
            public Result apply(Throwable t) throws Throwable {
              log.error("Unable to activate at LicenseVendor.", t.getCause());
              ValidatorUtil.error(form, "",  "Unable to reach LicenseVendor. Please try offline activation (press button below).");
              return Results.badRequest(index.render(form));
            }
          }
      );

      // Wait at most 20 seconds for the activation response
      try {
        // Blocks for up to 20000 ms. A timeout returns a 200 info page that links to offline
        // activation rather than a bad request. Any other exception is rethrown.
        return resultWithExceptionHandling.get(20000L);
      } catch (Exception ex) {
        if (ex instanceof TimeoutException) {
          log.error("Detected timeout for activation request ", ex);
          return Results.ok(info.render("Online activation failed.", "Cannot reach licensevendor.example. Please use <a href=\"./activation/offline\">offline activation.</a>"));
        }
        throw ex;
      }
    }
  }

  @With(ValidActivationAction.class)
  public static Result activateOffline() {
    Form<OfflineForm> form = Form.form(OfflineForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(offline.render(form));
    } else {
      OfflineForm data = form.get();
      // Only CRLF pairs are removed from the pasted code, so a lone line feed stays in the string
      // handed to the decoder.
      form = activate(form, data.getCode().replaceAll("\\r\\n", ""));
      if (form.hasErrors()) {
        return badRequest(offline.render(form));
      } else {
        return redirect(routes.Activation.createAdmin());
      }
    }
  }

  @With(ValidAdminAction.class)
  public static Result createAdmin() {
    // Uses the email stored by activation to prefill the admin form, so the first admin account
    // starts with the activating person's address.
    final ActivationData activationData = ActivationStore.loadAndValidate();
    final LicenseServerUsers.UserForm userForm = new LicenseServerUsers.UserForm();
    userForm.setEmail(activationData.getEmail());
    final Form<LicenseServerUsers.UserForm> form = Form.form(LicenseServerUsers.UserForm.class).fill(userForm);
    return ok(create.render(form));
  }

  @With(ValidAdminAction.class)
  public static Result saveAdmin() {
    Form<LicenseServerUsers.UserForm> form = Form.form(LicenseServerUsers.UserForm.class).bindFromRequest();
    // Any existing user with the submitted email blocks creation. The empty key makes this a
    // form-wide error, not one on the email field.
    if (LicenseServerUser.find.where().eq("email", form.field("email").value()).findRowCount() > 0) {
      ValidatorUtil.error(form, "", "User already exists.");
    }
    // Empty password fields are checked here by hand, each adding its own field error, and all
    // errors are collected before the single hasErrors check.
    if (ValidatorUtil.isFieldEmpty(form, "password")) {
      ValidatorUtil.error(form, "password", "This field is required");
    }
    if (ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }
    if (form.hasErrors()) {
      return badRequest(create.render(form));
    } else {
      LicenseServerUser user = form.get().toUser();
      // The user's token is generated before the first save, so the stored row already has it.
      user.generateToken();
      user.save();
      Http.Session session = session();
      // Putting the email in the session logs the new admin in before the redirect to the
      // dashboard.
      session.put("email", user.getEmail());
      return redirect(routes.Dashboard.index());
    }
  }

  /**
   * Generic over the form type so the online and offline forms share it. It returns the form it
   * was given, with a form-wide error added on failure. An IOException from any step is reported
   * as a storage failure. Any other exception, such as bad Base64, a failed license load or a
   * failed cast of a data value, is reported as an invalid code.
   */
  private static <T> Form<T> activate(Form<T> form, String code) {
    try {
      byte[] bytes = Base64.decode(code);
      final UserLicense lic = UserLicense.loadInstance(bytes, JRebelPublicKey.getPublicKey());
      // License data keys are read exactly as written, with differing capitalisation, and a
      // missing key yields null.
      final String firstName = (String) lic.getData().get("firstName");
      final String lastName = (String) lic.getData().get("lastName");
      final String email = (String) lic.getData().get("Email");
      final String organization = (String) lic.getData().get("Organization");
      ActivationStore.store(firstName, lastName, email, organization);
      // The tracking event is sent only after the store call returns without throwing.
      Global.sendTrackingMessage(new ActivationEvent());
    } catch (IOException e) {
      ValidatorUtil.error(form, "", "Unable to store activation information.");
      log.error("Unable to store activation information.", e);
    } catch (Exception e) {
      ValidatorUtil.error(form, "", "Invalid activation code.");
      log.error("Unable to store activation information (unknown exception).", e);
    }
    return form;
  }

  public static class OfflineForm {
    @Constraints.Required
    public String code;

    public String getCode() {
      return code;
    }

    public void setCode(String code) {
      this.code = code;
    }
  }

  public static class OnlineForm {
    @Constraints.Required
    public String firstName;

    @Constraints.Required
    public String lastName;

    @Constraints.Email
    @Constraints.Required
    public String email;

    @Constraints.Required
    public String company;

    public boolean terms;

    /**
     * Play calls this after field constraints pass. Returning null means valid, and the string
     * becomes a form-wide error when the terms box is unchecked.
     */
    public String validate() {
      return this.getTerms() ? null : "Please accept the license agreement.";
    }

    public String getFirstName() {
      return firstName;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    public String getLastName() {
      return lastName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public String getCompany() {
      return company;
    }

    public void setCompany(String company) {
      this.company = company;
    }

    public boolean getTerms() {
      return terms;
    }

    public void setTerms(boolean terms) {
      this.terms = terms;
    }
  }

  /**
   * Guards the activation pages. A valid store goes to the dashboard, an activated but not valid
   * store goes to admin creation, and only an unactivated one reaches the wrapped action.
   */
  public static class ValidActivationAction extends Action.Simple {
    @Override
    public F.Promise<Result> call(Http.Context ctx) throws Throwable {
      if (ActivationStore.isValid()) {
        return F.Promise.pure(redirect(routes.Dashboard.index()));
      } else if (ActivationStore.isActivated()) {
        return F.Promise.pure(redirect(routes.Activation.createAdmin()));
      } else {
        return delegate.call(ctx);
      }
    }
  }

  /**
   * Guards admin creation as the reverse of the activation guard. A valid store goes to the
   * dashboard, an unactivated one goes back to activation, and only the activated but not valid
   * state reaches the wrapped action.
   */
  public static class ValidAdminAction extends Action.Simple {
    @Override
    public F.Promise<Result> call(Http.Context ctx) throws Throwable {
      if (ActivationStore.isValid()) {
        return F.Promise.pure(redirect(routes.Dashboard.index()));
      } else if (!ActivationStore.isActivated()) {
        return F.Promise.pure(redirect(routes.Activation.index()));
      } else {
        return delegate.call(ctx);
      }
    }
  }
}
