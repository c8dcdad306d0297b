package controllers;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.util.ValidatorUtil;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import java.util.Date;
import java.util.HashMap;

import models.AccessToken;
import models.AccessTokenUrl;
import models.Event;
import models.EventType;
import models.Lease;
import models.License;
import models.Permission;
import models.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.libs.Json;
import play.mvc.Result;

import views.html.rebel_users.groups;
import views.html.tokens.subnetMaskPopup;
import views.html.tokens.uniqueUsersPopup;

/**
 * Access Token CRUD.
 */
@Restrict(Permission.MANAGE_ACCESS_TOKENS)
public class AccessTokens extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(AccessTokens.class);

  /**
   * Creates a new token based on form submission.
   *
   * @return Rebel users page with new token.
   */
  public static Result save() {
    Form<AccessToken> form = Form.form(AccessToken.class).bindFromRequest();

    // User Limit must be filled in if the token is restricted
    if (ValidatorUtil.isFieldNotEmpty(form, "restrictToken") && ValidatorUtil.isFieldEmpty(form, "maxUsers")) {
      ValidatorUtil.error(form, "maxUsers", "Can't be empty");
    }

    String licenseType = "licenseType";
    String value = form.field(licenseType).value();
    if (!LicenseType.getCodes().contains(Integer.valueOf(value))) {
      ValidatorUtil.error(form, licenseType, "Unknown license type");
    }
    if (form.hasErrors()) {
      return badRequest(groups.render(form, AccessToken.all(), License.isFloatingLicenseUploaded(), License.isManagedLicenseUploaded()));
    }

    AccessToken accessToken = form.get();
    // set authToken at the moment of saving
    accessToken.generateAuthToken();
    accessToken.save();
    if ("sendAndCreate".equals(form.field("submitButton").value())) {
      flash("sendTokenId", accessToken.getId().toString());
    }
    Event.add(EventType.ACCESS_TOKEN_CREATION, getCurrentUser(), accessToken);
    log.info("{} was created.", accessToken.toString());
    FailoverDBExport.clearCache();
    return redirect(routes.RebelUsers.groups());
  }

  /**
   * Deletes token based on id.
   *
   * @param id Token's id.
   * @return Rebel users page with updated tokens list or error message.
   */
  public static Result delete(Long id) {
    AccessToken token = AccessToken.findById(id);
    if (token == null) {
      flash("error", "Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    } else {
      token.delete();
      Event.add(EventType.ACCESS_TOKEN_REMOVAL, getCurrentUser(), token);
      log.info("{} was deleted.", token.toString());
      flash("success", "Group deleted.");
      FailoverDBExport.clearCache();
      return redirect(routes.RebelUsers.groups());
    }
  }

  /**
   * Deletes an expired token based on id.
   *
   * @param id Token's id.
   * @return Rebel users page with updated expired tokens list or error message.
   */
  public static Result deleteOldToken(Long id) {
    AccessTokenUrl tokenUrl = AccessTokenUrl.find.byId(id);
    if (tokenUrl == null) {
      flash("error", "Old Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    } else {
      flash("success", "Deactivated Group deleted.");
      tokenUrl.delete();
      return redirect(routes.RebelUsers.groups());
    }
  }

  /**
   * Updates token based on ajax callback.
   *
   * @param id Token's id.
   * @return Ajax Response: success - token, failure - errors.
   */
  public static Result ajaxUpdate(Long id) {
    AccessToken token = AccessToken.findById(id);
    if (token == null) {
      flash("error", "Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    } else {
      Form<AccessToken> form = Form.form(AccessToken.class).bindFromRequest();
      log.debug("ajaxUpdate: " + form);
      if (form.hasErrors()) {
        return badRequest(form.errorsAsJson());
      }

      AccessToken accessToken = form.get();

      // User Limit must not be less than already used
      if (accessToken.getMaxUsers() != null) {
        final Integer inUse;
        if (LicenseType.LS_MANAGED.equals(token.getLicenseType())) {
          inUse = AccessToken.findActiveManagedUsersCount(token.getId());
        } else {
          inUse = Lease.getActiveLeasesCountForToken(token.getId());
        }
        if (accessToken.getMaxUsers() < inUse) {
          form.reject("maxUsers", "Limit can't be less than currently active users");
          return badRequest(form.errorsAsJson());
        }
      }

      token.setName(accessToken.getName());
      token.setMaxUsers(accessToken.getMaxUsers());
      token.setSubnetMask(accessToken.getSubnetMask());
      token.save();
      return ok(Json.toJson(token));
    }
  }

  /**
   * Show popup with currently used unique users
   *
   * @param id Token's Id
   * @return Ajax response of the popup.
   */
  public static Result ajaxUniqueUsersPopup(Long id) {
    AccessToken token = AccessToken.findById(id);
    if (token == null) {
      flash("error", "Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    }
    return ok(uniqueUsersPopup.render(token.getRebels(), token));
  }

  /**
   * Show popup with currently used ip restrictions
   *
   * @param id Token's Id
   * @return Ajax response of the popup.
   */
  public static Result ajaxIpRestrictionsPopup(Long id) {
    AccessToken token = AccessToken.findById(id);
    if (token == null) {
      flash("error", "Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    }
    return ok(subnetMaskPopup.render(token));
  }

  /**
   * Update authtoken (access token) for indicated token without changing its id.
   *
   * @param id Token's id.
   * @return `All Rebel users` page or error message.
   */
  public static Result regenerate(Long id) {
    AccessToken token = AccessToken.findById(id);
    if (token == null) {
      flash("error", "Access Token not found.");
      return redirect(routes.RebelUsers.groups());
    }

    // Retrieve a reason for regeneration
    DynamicForm form = new DynamicForm().bindFromRequest();
    Date now = new Date();

    // Store a link to the old access token
    AccessTokenUrl prevToken = new AccessTokenUrl();
    prevToken.setToken(token);
    prevToken.setCreatedAt(token.getCreatedAt());
    prevToken.setExpiredAt(now);
    prevToken.setAuthToken(token.getAuthToken());
    prevToken.setReason(form.get("reason"));
    prevToken.save();

    Event.add(EventType.ACCESS_TOKEN_REGENERATION, getCurrentUser(), token);
    log.info("{} was regenerated.", token.toString());
    token.generateAuthToken();
    token.setCreatedAt(now);
    token.save();
    return redirect(routes.RebelUsers.groups());
  }

  /**
   * Sends email with token value to indicated email address.
   *
   * @return Ajax Response: success - empty OK, failure - error message.
   */
  public static Result sendToken() {
    if (!Setting.isMailServiceConfigured()) {
      return badRequest("Mail Service not configured. Please head over to the <a href='" + routes.SettingsController.smtpIndex().url() + "'>configuration page</a> for setup.");
    }
    DynamicForm data = Form.form().bindFromRequest();
    String token = data.get("token");
    final String emails = data.get("email");
    String result;
    try {
      result = MailServiceFactory.getService().sendAccessToken(emails, token, ActivationStore.loadAndValidate().getEmail());
    } catch (MailServiceNotConfiguredException e) {
      return badRequest(e.getMessage());
    }
    if ("SUCCESS".equals(result)) {
      Event.add(EventType.ACCESS_TOKEN_EMAIL_SENT, getCurrentUser(), new HashMap<String, String>() {{
        put("email", emails);
        put("token", token);
      }});
      return ok();
    } else {
      return badRequest("Failed to send email(s): " + emails
          + ".</br></br>Please head over to the <a href='"
          + routes.SettingsController.smtpIndex().url() + "'>configuration page</a> for setup.");
    }
  }

}
