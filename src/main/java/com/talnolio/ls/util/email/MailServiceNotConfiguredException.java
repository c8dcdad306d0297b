package com.talnolio.ls.util.email;

/**
 * No mail server is configured; the message is shown to the user.
 */
public class MailServiceNotConfiguredException extends Exception {

    private static final long serialVersionUID = 1L;

    public MailServiceNotConfiguredException(String message) {
        super(message);
    }
}
