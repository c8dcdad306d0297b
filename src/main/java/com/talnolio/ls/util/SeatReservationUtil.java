package com.talnolio.ls.util;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Constants;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.email.IMailService;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import controllers.routes;

import java.util.Date;

import models.AccessToken;
import models.Lease;
import models.License;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;

/**
 * Managed seats: each rebel user holds at most one active seat reservation, bound to one of the
 * user's rebel clients (devices).
 * <ul>
 * <li>No reservation yet: a free seat is reserved for the requesting client.</li>
 * <li>Reservation of the requesting client: it is refreshed.</li>
 * <li>Reservation of another client: a client whose move was confirmed by mail (ACTIVATED) takes
 * the seat over. Otherwise the first request of a lease or validation is answered "seat reserved"
 * and the client may ask to move the seat with a separate reserve request. The seat moves only
 * when it was reserved at least {@link Constants#MINIMAL_SEAT_RESERVATION_TIME} ago and the other
 * client holds no offline lease; then a confirmation mail goes to the user and the client waits
 * (PENDING) until the link in it is followed.</li>
 * </ul>
 */
public class SeatReservationUtil {

    private static final Logger log = LoggerFactory.getLogger(SeatReservationUtil.class);

    /**
     * @param isFirstReserveRequest true when called while creating a lease or validating the
     *                              connection, false for the client's explicit reserve request
     * @return status SUCCESS when the seat is reserved for this client, otherwise the reason
     */
    public static SimpleJsonResponse prepareAndReserveSeat(boolean isFirstReserveRequest, AccessToken accessToken, RebelClient rebelClient) {
        RebelUser rebelUser = rebelClient.getRebelUser();
        if (rebelUser == null || StringUtils.isBlank(rebelUser.getEmail())) {
            log.info("Refusing managed seat for rebel client {}: no user email", rebelClient.getId());
            return SimpleJsonResponse.getMissingCredentialsResponse();
        }

        SeatReservation reservation = SeatReservation.findActive(rebelUser);
        Date now = new Date();
        if (reservation == null) {
            if (License.getFreeSeatsCount(LicenseType.LS_MANAGED) <= 0 || accessToken.countUnusedSeats() <= 0) {
                log.info("Refusing managed seat for {}: no free seats", rebelUser.getEmail());
                return SimpleJsonResponse.getSeatsExhaustedResponse();
            }
            reservation = new SeatReservation();
            reservation.setAccessToken(accessToken);
            reservation.setRebelUser(rebelUser);
            reservation.setRebelClient(rebelClient);
            reservation.setIsActive(true);
            reservation.setReservedAt(now);
            reservation.setUpdatedAt(now);
            reservation.save();
            log.info("Reserved a managed seat for {} (rebel client {})", rebelUser.getEmail(), rebelClient.getId());
            return SimpleJsonResponse.getSuccessResponse();
        }

        if (rebelClient.getId().equals(reservation.getRebelClient().getId())) {
            reservation.setUpdatedAt(now);
            reservation.save();
            return SimpleJsonResponse.getSuccessResponse();
        }

        // The seat is reserved on another device of the same user.
        if (RebelClientState.ACTIVATED.equals(rebelClient.getState())) {
            log.info("Moving the managed seat of {} from rebel client {} to confirmed rebel client {}",
                    rebelUser.getEmail(), reservation.getRebelClient().getId(), rebelClient.getId());
            reservation.setRebelClient(rebelClient);
            reservation.setReservedAt(now);
            reservation.setUpdatedAt(now);
            reservation.save();
            return SimpleJsonResponse.getSuccessResponse();
        }
        if (isFirstReserveRequest) {
            return SimpleJsonResponse.getSeatReservedResponse();
        }
        if (reservation.getReservedAt() != null
                && now.getTime() - reservation.getReservedAt().getTime() < Constants.MINIMAL_SEAT_RESERVATION_TIME) {
            return SimpleJsonResponse.getSeatReservedLessThanHourAgoResponse();
        }
        Lease otherLease = Lease.findUniqueActiveByRebel(reservation.getRebelClient().getId());
        if (otherLease != null && otherLease.getOffline()) {
            return SimpleJsonResponse.getSeatReservedOfflineLeaseExistsResponse();
        }
        return sendConfirmationMail(rebelUser, rebelClient);
    }

    /**
     * Mails the user a link that allows the seat to move to the client, and puts the client in
     * PENDING state.
     */
    private static SimpleJsonResponse sendConfirmationMail(RebelUser rebelUser, RebelClient rebelClient) {
        ActivationData activationData = ActivationStore.loadAndValidate();
        String adminEmail = activationData != null ? activationData.getEmail() : null;
        try {
            IMailService mailService = MailServiceFactory.getService();
            RebelClientConfirmation confirmation = RebelClientConfirmation.createFor(rebelClient);
            String link = routes.RebelUsers.activateRebelClient(confirmation.getToken()).absoluteURL(Http.Context.current().request());
            String result = mailService.sendRebelClientConfirmation(rebelUser.getEmail(), link, adminEmail);
            if (!IMailService.SUCCESS.equals(result)) {
                log.warn("Confirmation mail to {} failed: {}", rebelUser.getEmail(), result);
                return SimpleJsonResponse.getConfirmationMailFailed(adminEmail);
            }
        } catch (MailServiceNotConfiguredException e) {
            log.warn("Confirmation mail to {} not sent: {}", rebelUser.getEmail(), e.getMessage());
            return SimpleJsonResponse.getConfirmationMailFailed(adminEmail);
        }
        rebelClient.updateState(RebelClientState.PENDING);
        log.info("Sent new device confirmation mail to {} (rebel client {})", rebelUser.getEmail(), rebelClient.getId());
        return SimpleJsonResponse.getRebelClientNewResponse();
    }
}
