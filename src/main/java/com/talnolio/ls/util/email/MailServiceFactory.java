/*
 * Checks the stored mail settings before building an SMTP service from them, so callers get a
 * checked exception with a user-facing message instead of a service with no server.
 */
package com.talnolio.ls.util.email;

import models.Setting;

/**
 * Builds the mail service from the current mail settings.
 */
public class MailServiceFactory {

    public static IMailService getService() throws MailServiceNotConfiguredException {
        if (!Setting.isMailServiceConfigured()) {
            throw new MailServiceNotConfiguredException("Mail Service is not configured. Please set up the SMTP server in the configuration.");
        }
        return SmtpMailService.fromSettings();
    }
}
