/*
 * Sends plain-text mails over SMTP with Apache Commons Email, building one SimpleEmail per call.
 * fromSettings reads the connection values from Setting once into final fields, so a service built
 * before the settings change keeps the old values. Each public method only composes a subject and
 * body and passes them to send. send applies the connection values, picks the sender and reply-to,
 * splits the recipient list and turns an EmailException into a failure text. The expiration notice
 * logs that text, while the other two methods return it to their callers.
 */
package com.talnolio.ls.util.email;

import java.time.Duration;

import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends plain-text mails through an SMTP server.
 */
public class SmtpMailService implements IMailService {

    private static final Logger log = LoggerFactory.getLogger(SmtpMailService.class);

    /**
     * Used by fromSettings when the stored port is missing or not a whole number: a null or "abc"
     * port gives 25.
     */
    private static final int DEFAULT_PORT = 25;

    /**
     * Applies to both the connect wait and the read wait, so a silent mail server makes a send
     * fail after 20 seconds instead of holding the caller.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String from;
    private final boolean tls;

    /**
     * @param username no authentication when blank
     * @param from     sender address; when blank the administrator's address is used
     * @param tls      use STARTTLS when the server offers it
     */
    public SmtpMailService(String host, int port, String username, String password, String from, boolean tls) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.from = from;
        this.tls = tls;
    }

    /**
     * Builds the service from the SMTP values stored in {@link Setting} (port 25 when unset).
     */
    public static SmtpMailService fromSettings() {
        // The port is trimmed before parsing, so " 587 " gives 587. TLS is on only when the stored
        // text is "true", ignoring case; null or any other text turns it off.
        return new SmtpMailService(Setting.getValue(Setting.SMTP_HOST),
                NumberUtils.toInt(StringUtils.trim(Setting.getValue(Setting.SMTP_PORT)), DEFAULT_PORT),
                Setting.getValue(Setting.SMTP_USERNAME), Setting.getValue(Setting.SMTP_PASSWORD),
                Setting.getValue(Setting.SMTP_FROM), Boolean.parseBoolean(Setting.getValue(Setting.SMTP_TLS)));
    }

    @Override
    public void sendExpirationNotification(String to, String licensee, String validUntil, String adminEmail) {
        String result = send(to, adminEmail, "License expiration notice",
                "Hello,\n\nThe license of " + licensee + " expires on " + validUntil + ".\n"
                        + "Please renew it in time to keep your seats available.\n\n"
                        + "License Server administrator: " + adminEmail + "\n");
        // The method returns nothing, so the log is the only place a failed expiration notice
        // shows up.
        if (!SUCCESS.equals(result)) {
            log.error("Expiration notification to {} failed: {}", to, result);
        }
    }

    @Override
    public String sendAccessToken(String emails, String token, String adminEmail) {
        return send(emails, adminEmail, "Your License Server group URL",
                "Hello,\n\nUse this License Server URL to activate your license:\n\n" + token + "\n\n"
                        + "If you have questions, contact your License Server administrator (" + adminEmail + ").\n");
    }

    @Override
    public String sendRebelClientConfirmation(String to, String confirmationUrl, String adminEmail) {
        return send(to, adminEmail, "Confirm your new device",
                "Hello,\n\nYour seat is reserved on another device. To move it to your new device, open this link:\n\n"
                        + confirmationUrl + "\n\n"
                        + "Then activate on the new device within 10 minutes. If you did not ask for this, ignore this mail"
                        + " or contact your License Server administrator (" + adminEmail + ").\n");
    }

    /**
     * @return {@link #SUCCESS}, or the reason of the failure
     */
    private String send(String recipients, String adminEmail, String subject, String body) {
        // A blank recipient list is refused before any connection is made, and the caller gets
        // this text instead of SUCCESS.
        if (StringUtils.isBlank(recipients)) {
            return "No recipient given.";
        }
        try {
            SimpleEmail email = new SimpleEmail();
            email.setHostName(host);
            email.setSmtpPort(port);
            email.setSocketConnectionTimeout(TIMEOUT);
            email.setSocketTimeout(TIMEOUT);
            // Without a username no authentication is set up, and the stored password is not used.
            if (StringUtils.isNotBlank(username)) {
                email.setAuthentication(username, password);
            }
            email.setStartTLSEnabled(tls);
            email.setCharset("UTF-8");
            // The configured sender wins, and the administrator's address is only the fallback.
            email.setFrom(StringUtils.isNotBlank(from) ? from : adminEmail);
            if (StringUtils.isNotBlank(adminEmail)) {
                email.addReplyTo(adminEmail);
            }
            for (String recipient : StringUtils.split(recipients, ",; \t\r\n")) {
                email.addTo(recipient);
            }
            email.setSubject(subject);
            email.setMsg(body);
            email.send();
            log.info("Sent mail '{}' to {}", subject, recipients);
            return SUCCESS;
        } catch (EmailException e) {
            log.error("Unable to send mail '" + subject + "' to " + recipients, e);
            // The cause's message is appended to the outer one, so an outer message "M" with cause
            // "C" returns "M: C".
            return e.getCause() != null ? e.getMessage() + ": " + e.getCause().getMessage() : e.getMessage();
        }
    }
}
