/*
 * Tests the expiring-license mail job against an in-memory GreenMail SMTP server on a free port,
 * wired in through the SMTP settings. With a 30-day notice window, a license 10 days from expiry
 * falls inside the window and one 60 days away falls outside it. Running the job twice must send
 * exactly one mail, to the admin, and record exactly one sent event.
 */
package com.talnolio.ls.jobs;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talnolio.ls.commons.ActivationStore;

import java.util.Date;

import models.Event;
import models.EventType;
import models.License;
import models.Setting;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import support.AppTest;

public class ExpiringLicenseMailerJobTest extends AppTest {

  /**
   * Valid since 100 days ago and until daysLeft days from now.
   */
  private static void storeLicense(String uid, int daysLeft) {
    License license = new License();
    license.setUid(uid);
    license.setLicensee("Licensee " + uid);
    license.setValidFrom(DateUtils.addDays(new Date(), -100));
    license.setValidUntil(DateUtils.addDays(new Date(), daysLeft));
    license.save();
  }

  @Test
  public void licenseInsideTheWindowIsMailedOnce() throws Exception {
    ActivationStore.store("Ann", "Owner", "owner@test.example", "Test Co");
    // A dynamic port avoids clashing with a fixed SMTP port already in use.
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      Setting.setValue(Setting.SMTP_HOST, "127.0.0.1");
      Setting.setValue(Setting.SMTP_PORT, "" + smtp.getSmtp().getPort());
      admin.setDaysBeforeExpirForNotif(30);
      admin.save();
      // 10 days left is inside the 30-day window; 60 days left is outside it.
      storeLicense("soon", 10);
      storeLicense("later", 60);

      new ExpiringLicenseMailerJob().run();
      // The second run checks that an already mailed license is not mailed again.
      new ExpiringLicenseMailerJob().run();

      assertEquals(1, smtp.getReceivedMessages().length);
      assertEquals(admin.getEmail(), smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
      assertEquals(1, Event.getAllEventsOfType(EventType.LICENSE_EXPIRE_EMAIL_SENT).size());
    } finally {
      // The mail server is stopped even when an assertion fails.
      smtp.stop();
    }
  }
}
