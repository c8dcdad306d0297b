/*
 * Emails each user who set a notification lead time about each license that is still valid but
 * expires within that many days. Users and unexpired licenses are loaded once per run. Each user
 * then gets their own database transaction, which covers the events added for their mails and the
 * update of their last-notified time. A license is skipped when it already fell inside the window
 * measured from the user's previous notification. If the mail service turns out to be
 * unconfigured, that user's transaction is rolled back and the loop moves on to the next user.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.util.DateUtil;
import com.talnolio.ls.util.StopWatchUtil;
import com.talnolio.ls.util.email.IMailService;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import models.Event;
import models.EventType;
import models.License;
import models.LicenseServerUser;
import models.Setting;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpiringLicenseMailerJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ExpiringLicenseMailerJob.class);

    @Override
    public void run() {

        // Checked up front so that, without SMTP settings, no users or licenses are queried at
        // all.
        if (!Setting.isSmtpConfigured()) {
            log.info("SMTP is not configured - ExpiringLicenseMailerJob will not proceed.");
            return;
        }
        log.info("Running ExpiringLicenseMailerJob");
        StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

        // Only users with a non-null lead time are considered, and licenses already past
        // validUntil are filtered out here, so every candidate expires in the future.
        List<LicenseServerUser> users = LicenseServerUser.find.where().isNotNull("daysBeforeExpirForNotif").findList();
        List<License> notExpiredLicenses = License.find.where().gt("validUntil", new Date()).findList();

        Date currentDate = new Date();
        for (LicenseServerUser user : users) {
            Ebean.beginTransaction();
            try {

                log.debug("User " + user + " who wants notifications " + user.getDaysBeforeExpirForNotif() + " days before expiration");
                IMailService mailService = MailServiceFactory.getService();

                for (License license : notExpiredLicenses) {
                    log.debug("License " + license);

                    // Example: a lead time of 7 days and a license valid until 5 days from now put
                    // now+7 after validUntil, so the license is inside the window and a mail is
                    // due.
                    Date date = DateUtils.addDays(currentDate, user.getDaysBeforeExpirForNotif());

                    if (date.after(license.getValidUntil())) {
                        // check lastNotifiedAt
                        if (user.getLastNotifiedAt() != null) {

                            Date lastNotifiedAt = user.getLastNotifiedAt();
                            // With a 7-day lead time, a last notification 1 day ago and a license
                            // expiring in 5 days, lastNotifiedAt+7 is 6 days from now, after
                            // validUntil, so the license was already in the window at that
                            // notification and is skipped.
                            Date date1 = DateUtils.addDays(lastNotifiedAt, user.getDaysBeforeExpirForNotif());
                            if (date1.after(license.getValidUntil())) {
                                continue;
                            }
                        }

                        mailService.sendExpirationNotification(user.getEmail(), license.getLicensee(),
                                DateUtil.toString(license.getValidUntil()),
                                ActivationStore.loadAndValidate().getEmail());

                        log.info("Sent out an email about license " + license.getUid() + " expiration to " + user.getEmail());
                        Event.add(EventType.LICENSE_EXPIRE_EMAIL_SENT, user,
                                new HashMap<String, String>()
                                {{
                                        put("email", user.getEmail());
                                        put("licensee", license.getLicensee());
                                        put("validUntil", license.getValidUntil().toString());
                                    }});
                    }
                }
                // Stamped once per user after all licenses are processed, and committed in the
                // same transaction as the events added above.
                user.setLastNotifiedAt(new Date());
                user.update();
                Ebean.commitTransaction();
            } catch (MailServiceNotConfiguredException e) {
                log.error("SMTP service is not configured");
                Ebean.rollbackTransaction();
            }
        }
        log.info("ExpiringLicenseMailerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
    }
}
