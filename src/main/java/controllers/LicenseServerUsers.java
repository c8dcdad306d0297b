/*
 * Lists, creates and deletes the users of the web interface, and the class carries @Restrict with
 * the role-management permission. create binds a UserForm and adds its own errors for a taken
 * email, missing passwords and a missing or unknown role. Only when no error is left does it
 * build, token and save the user. index and a failed create both render through usersPage, so the
 * page always gets the user and role lists with the form. delete detaches the user's events before
 * removing the user.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.util.ValidatorUtil;

import models.LicenseServerUser;
import models.Permission;
import models.Role;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;
import play.twirl.api.Html;

import views.html.users.index;

/**
 * GUI users: list, create and delete. Managing users takes the same permission as managing roles.
 */
@Restrict(Permission.MANAGE_ROLES)
public class LicenseServerUsers extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(LicenseServerUsers.class);

  /**
   * Form of a new GUI user, also used for the first administrator at activation. Empty passwords
   * are reported by the actions; the form itself checks that both passwords match.
   */
  public static class UserForm {
    @Constraints.Required
    @Constraints.Email
    public String email;

    public String password;

    public String confirmPassword;

    /** Role of the user; none means the Administrator role (the first administrator). */
    public Long roleId;

    /**
     * Play calls this after field binding and turns the returned text into a form-wide error. The
     * check is skipped when either password is empty, because create reports empty passwords
     * itself.
     */
    public String validate() {
      if (StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(confirmPassword) && !password.equals(confirmPassword)) {
        return "Passwords do not match.";
      }
      return null;
    }

    /**
     * @return a new, unsaved user with the BCrypt hash of the password
     */
    public LicenseServerUser toUser() {
      // A null roleId picks the role named Administrator. An id that matches no role gives a null
      // role.
      Role role = roleId == null ? Role.findByName("Administrator") : Role.find.byId(roleId);
      return new LicenseServerUser(email, password, role);
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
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

    public Long getRoleId() {
      return roleId;
    }

    public void setRoleId(Long roleId) {
      this.roleId = roleId;
    }
  }

  public static Result index() {
    return ok(usersPage(Form.form(UserForm.class)));
  }

  public static Result create() {
    Form<UserForm> form = Form.form(UserForm.class).bindFromRequest();
    String email = form.field("email").value();
    // Checks the raw field value, so a taken email is reported even when other fields failed to
    // bind.
    if (StringUtils.isNotEmpty(email) && LicenseServerUser.findByEmail(email) != null) {
      ValidatorUtil.error(form, "email", "User already exists.");
    }
    if (ValidatorUtil.isFieldEmpty(form, "password")) {
      ValidatorUtil.error(form, "password", "This field is required");
    }
    if (ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }
    // form.get() may only be called on a form without errors, so the role check runs last. A form
    // that already failed shows no role error until it is posted again.
    if (!form.hasErrors() && (form.get().getRoleId() == null || Role.find.byId(form.get().getRoleId()) == null)) {
      ValidatorUtil.error(form, "roleId", "Please choose a role.");
    }
    if (form.hasErrors()) {
      return badRequest(usersPage(form));
    }
    LicenseServerUser user = form.get().toUser();
    // generateToken is called before save so that what it sets is part of the first insert.
    user.generateToken();
    user.save();
    log.info("GUI user {} was created by {}.", user.getEmail(), session("email"));
    flash("success", "User " + user.getEmail() + " created.");
    // The redirect after the post keeps a browser reload from creating the user twice, and the
    // flash message survives it.
    return redirect(routes.LicenseServerUsers.index());
  }

  public static Result delete(Long id) {
    LicenseServerUser user = LicenseServerUser.find.byId(id);
    if (user == null) {
      flash("error", "User does not exist.");
    } else if (user.getEmail().equals(session("email"))) {
      flash("error", "You cannot delete yourself.");
    } else {
      // The user's events stay in the history without their author.
      Ebean.createSqlUpdate("UPDATE event SET user_id = NULL WHERE user_id = :id").setParameter("id", id).execute();
      user.delete();
      log.info("GUI user {} was deleted by {}.", user.getEmail(), session("email"));
      flash("success", "User " + user.getEmail() + " deleted.");
    }
    return redirect(routes.LicenseServerUsers.index());
  }

  private static Html usersPage(Form<UserForm> form) {
    // Users are sorted by email and roles by name for the list and the role choice.
    return index.render(LicenseServerUser.find.orderBy("email").findList(), Role.find.orderBy("name").findList(), form);
  }
}
