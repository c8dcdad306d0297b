/*
 * Shows the stored licenses with the newest upload first, and accepts one uploaded license file at
 * a time. upload reads the multipart part named license and loads it with the vendor public key.
 * It wraps the result in a License and lets the license judge itself before saving. After the save
 * it adds a default group and sends tracking and identify messages. Each refusal and the success
 * end in a redirect to the list with a flash message, while an IOException from reading the file
 * propagates.
 */
package controllers;

import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.DefaultData;
import com.talnolio.ls.dto.reporting.LicenseUploadedEvent;
import com.talnolio.ls.security.Restrict;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import models.License;
import models.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;
import play.mvc.Result;

import views.html.licenses.index;

/**
 * The stored licenses and the upload of a license file. A license adds its seats once its
 * signature verifies against the vendor's public key.
 */
public class Licenses extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(Licenses.class);

  @Restrict(Permission.VIEW_ACCESS_TOKENS)
  public static Result index() {
    return ok(index.render(License.find.orderBy("uploadedAt desc").findList()));
  }

  @Restrict(Permission.MANAGE_ACCESS_TOKENS)
  public static Result upload() throws IOException {
    Http.MultipartFormData body = request().body().asMultipartFormData();
    // A request that is not multipart has no form data and is treated the same as a missing file
    // part.
    Http.MultipartFormData.FilePart part = body == null ? null : body.getFile("license");
    if (part == null) {
      flash("error", "Please choose a license file.");
      return redirect(routes.Licenses.index());
    }
    License license;
    try {
      // The whole file is read into memory. The loader's refusal comes as LicenseFileException,
      // whose message is shown to the user.
      UserLicense userLicense = UserLicense.loadInstance(Files.readAllBytes(part.getFile().toPath()), JRebelPublicKey.getPublicKey());
      license = new License(userLicense);
    } catch (LicenseFileException e) {
      log.info("Uploaded file {} was refused: {}", part.getFilename(), e.getMessage());
      flash("error", part.getFilename() + " was refused. " + e.getMessage());
      return redirect(routes.Licenses.index());
    } catch (ClassCastException e) {
      log.info("Uploaded file {} is not a license file: {}", part.getFilename(), e.getMessage());
      flash("error", part.getFilename() + " is not a license file.");
      return redirect(routes.Licenses.index());
    }
    // null means the license may be stored; any other value is the message to show.
    String error = license.validateForUpload();
    if (error != null) {
      flash("error", error);
      return redirect(routes.Licenses.index());
    }
    license.save();
    // Runs only after save, so the default group refers to a stored license.
    DefaultData.addDefaultGroup(license);
    log.info("License {} uploaded by {}.", license.getUid(), session("email"));
    Global.sendTrackingMessage(new LicenseUploadedEvent(license));
    Global.sendIdentifyMessage();
    flash("success", "License uploaded.");
    return redirect(routes.Licenses.index());
  }
}
