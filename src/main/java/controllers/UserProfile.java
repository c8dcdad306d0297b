/*
 * Shows the current user's profile form and saves it. index prefills a ProfileForm with the stored
 * notification days and renders it. save binds the posted form and re-renders it on errors.
 * Otherwise it hashes any new password, copies the days value onto the user, saves, and redirects
 * back to index.
 */
package controllers;

import be.objectify.deadbolt.java.actions.SubjectPresent;

import models.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;

import views.html.users.profile;

/**
 * The logged-in user's own settings: password and licence expiry notification. Open to every
 * logged-in user, whatever their role.
 */
@SubjectPresent
public class UserProfile extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(UserProfile.class);

  /**
   * An empty password keeps the current one; empty days switch the expiry mails off.
   */
  public static class ProfileForm {
    public String password;

    public String confirmPassword;

    /**
     * Zero or negative days fail binding; a null value passes, which is how mails are switched
     * off.
     */
    @Constraints.Min(1)
    public Integer daysBeforeExpirForNotif;

    /**
     * Play calls this after binding and turns a non-null string into a form error. An empty
     * password skips the check entirely, so a mismatched confirmation alone is accepted.
     */
    public String validate() {
      if (StringUtils.isNotEmpty(password) && !password.equals(confirmPassword)) {
        return "Passwords do not match.";
      }
      return null;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getConfirmPassword() {
      return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
      this.confirmPassword = confirmPassword;
    }

    public Integer getDaysBeforeExpirForNotif() {
      return daysBeforeExpirForNotif;
    }

    public void setDaysBeforeExpirForNotif(Integer daysBeforeExpirForNotif) {
      this.daysBeforeExpirForNotif = daysBeforeExpirForNotif;
    }
  }

  public static Result index() {
    ProfileForm data = new ProfileForm();
    // Only the days are prefilled; the password fields start empty, so saving unchanged keeps the
    // password.
    data.setDaysBeforeExpirForNotif(getCurrentUser().getDaysBeforeExpirForNotif());
    return ok(profile.render(getCurrentUser(), Form.form(ProfileForm.class).fill(data)));
  }

  public static Result save() {
    LicenseServerUser user = getCurrentUser();
    Form<ProfileForm> form = Form.form(ProfileForm.class).bindFromRequest();
    if (form.hasErrors()) {
      // Re-renders the bound form, keeping input and errors, with status 400; nothing is saved.
      return badRequest(profile.render(user, form));
    }
    ProfileForm data = form.get();
    if (StringUtils.isNotEmpty(data.getPassword())) {
      // gensalt makes a fresh random salt, so the same password gives a different stored hash each
      // time.
      user.setPassword(BCrypt.hashpw(data.getPassword(), BCrypt.gensalt()));
      log.info("User {} changed their password.", user.getEmail());
    }
    // Copied even when null, so clearing the field turns notifications off.
    user.setDaysBeforeExpirForNotif(data.getDaysBeforeExpirForNotif());
    user.save();
    flash("success", "Profile saved.");
    // Redirects after the post, so reloading the page does not resubmit the form.
    return redirect(routes.UserProfile.index());
  }
}
