package controllers;

import models.LicenseServerUser;

import play.mvc.Controller;

/**
 * Superclass of the GUI controllers. It asks for no login by itself: actions are guarded by
 * {@link com.talnolio.ls.security.Restrict}, or look at the current user themselves.
 */
public class BaseController extends Controller {

  /**
   * @return the GUI user whose email is in the session, or null when nobody is logged in
   */
  public static LicenseServerUser getCurrentUser() {
    String email = session("email");
    return email == null ? null : LicenseServerUser.findByEmail(email);
  }
}
