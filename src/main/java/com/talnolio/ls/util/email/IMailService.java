package com.talnolio.ls.util.email;

/**
 * Sends the License Server's mails. adminEmail is the administrator's address (from the
 * activation), named in the mail as the contact and used as its reply-to address.
 */
public interface IMailService {

    /** Returned by the sending methods when the mail was handed to the mail server. */
    String SUCCESS = "SUCCESS";

    /**
     * Tells a License Server user that a licence expires soon. A failure is logged, not thrown.
     */
    void sendExpirationNotification(String to, String licensee, String validUntil, String adminEmail);

    /**
     * Sends a group's token URL.
     *
     * @param emails recipients, separated by commas, semicolons or spaces
     * @return {@link #SUCCESS}, or the reason of the failure
     */
    String sendAccessToken(String emails, String token, String adminEmail);

    /**
     * Asks a rebel user to confirm that the managed seat may move to a new device.
     *
     * @param confirmationUrl absolute URL of the confirmation link
     * @return {@link #SUCCESS}, or the reason of the failure
     */
    String sendRebelClientConfirmation(String to, String confirmationUrl, String adminEmail);
}
