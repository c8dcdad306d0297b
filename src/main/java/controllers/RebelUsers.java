/*
 * Backs the JRebel user pages and the device activation flow. populateUsers merges active floating
 * leases and active seat reservations into RebelUserModel rows, which users renders sorted by
 * recent activity and optionally filtered to one access token. blockUser and unBlockUser change a
 * user's active state and redirect back to the same filtered list; blocking is capped by a removal
 * count derived from managed seats. getRebelClientState reports a client's state as JSON, and
 * activateRebelClient uses a mail confirmation token to move a PENDING client to ACTIVATED, or to
 * TIMED_OUT when the token has expired.
 */
package controllers;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.reporting.RebelUserRevokedEvent;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.util.DateUtil;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import models.AccessToken;
import models.Event;
import models.EventType;
import models.Lease;
import models.License;
import models.Permission;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.mvc.Result;

import views.html.rebel_users.groups;
import views.html.rebel_users.users;

public class RebelUsers extends BaseController {
	private static final Logger log = LoggerFactory.getLogger(RebelUsers.class);

	/**
	 * One display row for a user seat, built from either a lease or a seat reservation; its string
	 * fields are preformatted for the view, and lastActiveAtTime holds the epoch milliseconds used
	 * for sorting.
	 */
	public static class RebelUserModel implements Comparable<RebelUserModel> {
		@Getter @Setter public Long id;
		@Getter @Setter public String group;
		@Getter @Setter public String seatType;
		@Getter @Setter public String ip;
		@Getter @Setter public String expireAt;
		@Getter @Setter public String expireAtWithTime;
		@Getter @Setter public String lastActiveAt;
		@Getter @Setter public Long lastActiveAtTime;
		@Getter @Setter public String email;
		@Getter @Setter public String name;
		public boolean isActive;

		/**
		 * Shared constructor; the lease may be null, and seatReservation is null when the row is
		 * built from a lease.
		 */
		private RebelUserModel(final SeatReservation seatReservation, final RebelUser rebelUser, final RebelClient rebelClient,
				final AccessToken accessToken, Lease lease) {
			setId(rebelUser.getId());
			setEmail(rebelUser.getEmail());
			setIsActive(rebelUser.getIsActive());
			setIp(rebelClient.getIp());

			// A lease held by another user's client is ignored for this reservation
			if (seatReservation != null && rebelUser != null && lease != null && lease.getRebel() != null &&
				!rebelUser.equals(lease.getRebel().getRebelUser())) {
				log.debug("lease is not for this RebelUser");
				lease = null;
				// With the lease dropped, the text and the sort time come from the reservation's
				// update time, and a missing update time sorts as 0.
				setLastActiveAt(lease != null ? "now" : DateUtil.toUiDateFormat(seatReservation.getUpdatedAt()));
				setLastActiveAtTime(seatReservation.getUpdatedAt() == null ? 0 : seatReservation.getUpdatedAt().getTime());
			}
			else {
				// An existing lease is shown as "now"; otherwise the client's last activity date
				// is shown.
				setLastActiveAt(lease != null ? "now" : DateUtil.toUiDateFormat(rebelClient.getLastActiveAt()));
				setLastActiveAtTime(getLastActiveAtTime(seatReservation, rebelClient, lease));
			}
			log.trace("RebelUserModel. RU.id={} lease={}\nRC lastActiveAt={}\nlease is offline {}, lastActiveAtTime={}",
					rebelUser.getId(), lease, rebelClient.getLastActiveAt(), lease != null && lease.getOffline(), getLastActiveAtTime() );

			setGroup(accessToken.getName());
			// License type 0 shows the client's username and other types leave the name null; type
			// 1 is labelled managed and every other type floating.
			setName( (accessToken.licenseType == 0 ? rebelClient.getUsername() : null) );
			setSeatType(accessToken.licenseType == 1 ? "managed" : "floating");
			// Expiry is filled only for offline leases, from their validUntil; online leases and
			// rows without a lease keep both expiry fields null.
			if (lease != null) {
				setExpireAt(lease.getOffline() ? DateUtil.toUiDateFormat(lease.getValidUntil().getTime()) : null);
				setExpireAtWithTime(lease.getOffline() ? DateUtil.toUiDateTimeFormat(lease.getValidUntil().getTime()) : null);
			}
		}

		public RebelUserModel(final Lease lease) {
			this(null, lease.getRebel().getRebelUser(),
					lease.getRebel(), lease.getToken(), lease);
		}

		public RebelUserModel( SeatReservation seatReservation ) {
			// Looks up the active lease for the reservation's client and token; the constructor
			// accepts a null result.
			this(seatReservation, seatReservation.getRebelUser(),
					seatReservation.getRebelClient(), seatReservation.getAccessToken(),
					Lease.findUniqueActiveByRebelClientAndAccessToken(seatReservation.getRebelClient().getId(), seatReservation.getAccessToken().getId()));
		}

		/**
		 * Sorts by lastActiveAtTime in descending order, so a row with time 200 comes before one
		 * with 100, and rows with offline leases (Long.MAX_VALUE) come first.
		 */
		@Override
		public int compareTo( RebelUserModel rebelUserModel ) {
			return rebelUserModel.getLastActiveAtTime().compareTo( this.getLastActiveAtTime() );
		}

		/**
		 * Offline leases rank above everything else; otherwise the reservation's update time is
		 * used ahead of the client's last activity, and a missing date gives 0.
		 */
		private Long getLastActiveAtTime(final SeatReservation seatReservation, final RebelClient rebelClient, final Lease lease) {
			if (lease != null && lease.getOffline()) {
				return Long.MAX_VALUE;
			}
			if (seatReservation != null && seatReservation.getUpdatedAt() != null) {
				return seatReservation.getUpdatedAt().getTime();
			} else {
				return rebelClient.getLastActiveAt() == null ? 0 : rebelClient.getLastActiveAt().getTime();
			}
		}

		public String toStringTest() {
			StringBuilder sb = new StringBuilder();
			sb.append("id=").append(getId()).append(", ");
			sb.append("group=").append(getGroup()).append(", ");
			sb.append("seatType=").append(getSeatType()).append(", ");
			sb.append("ip=").append(getIp()).append(", ");
			sb.append("expireAt=").append(getExpireAt()).append(", ");
			sb.append("expireAtWithTime=").append(getExpireAtWithTime()).append(", ");
			sb.append("lastActiveAt=").append(getLastActiveAt()).append(", ");
			sb.append("lastActiveAtTime=").append(getLastActiveAtTime()).append(", ");
			sb.append("email=").append(getEmail()).append(", ");
			sb.append("name=").append(getName()).append(", ");
			sb.append("isActive=").append(getIsActive()).append(", ");
			return sb.toString();
		}

		public boolean getIsActive() {
			return isActive;
		}

		public void setIsActive(boolean isActive) {
			this.isActive = isActive;
		}
	}

	@Restrict( Permission.VIEW_ACCESS_TOKENS )
	public static Result groups() {
		// Renders an empty AccessToken form together with all tokens and flags for whether
		// floating and managed licenses are uploaded.
		return ok(groups.render(Form.form(AccessToken.class), AccessToken.all(),
								License.isFloatingLicenseUploaded(),
								License.isManagedLicenseUploaded()));
	}

	@Restrict( Permission.VIEW_ACCESS_TOKENS )
	public static Result users(String filter) {
		// A numeric filter is taken as an access token id; any other filter leaves the id null, so
		// all tokens are shown. A digit string too large for a long makes Long.valueOf throw.
		Long accessTokenId = null;
		if (StringUtils.isNumeric( filter ))
			accessTokenId = Long.valueOf(filter);
		return ok(users.render(populateUsers(accessTokenId), AccessToken.allActive(), accessTokenId));
	}

	@Restrict( Permission.MANAGE_REBEL_USERS )
	public static Result blockUser(Long rebelUserId, String groupId) {
		// The limit is checked before blocking, so when it is reached nothing changes and only the
		// error is flashed.
		if (isRemoveLimitExceeded()) {
			flash("error", "Unable to deactivate user - monthly revocation limit is exceeded.");
			return redirect(routes.RebelUsers.users(groupId));
		}
		RebelUser rebeluser = RebelUser.block(rebelUserId);
		// The tracking message and the event both use the user returned by block.
		Global.sendTrackingMessage( new RebelUserRevokedEvent( rebeluser.getEmail() ) );
		Event.add(EventType.REBEL_USER_REMOVAL, getCurrentUser(), rebeluser);
		return redirect(routes.RebelUsers.users(groupId));
	}

	@Restrict( Permission.MANAGE_REBEL_USERS )
	public static Result unBlockUser(Long rebelUserId, String groupId) {
		// Each missing-seat exception becomes a flash error, and the page redirects to the same
		// list in every case.
		try {
			RebelUser.unBlock(rebelUserId);
		} catch (NoFreeSeatLicenseException e) {
			flash("error", "Can't activate user: no free managed seats available");
		} catch (NoFreeSeatTokenException e) {
			flash("error", "Can't activate user: no free seats available in the token.");
		}
		return redirect(routes.RebelUsers.users(groupId));
	}

	public static Result getRebelClientState(String guid) {
		RebelClient rc = RebelClient.findByGUID(guid);

		if (rc == null) {
			return notFound("Rebel client is not found.");
		} else {
			log.debug("getRebelClientState. current state=" + rc.getState());

			// NEW gets the same response as CONFIRMED; any state not matched below, such as
			// PENDING, gets the pending response.
			if (RebelClientState.CONFIRMED.equals(rc.getState()) || RebelClientState.NEW.equals(rc.getState())) {
				SimpleJsonResponse resp = SimpleJsonResponse.getRebelClientConfirmedResponse();
				return ok(resp.toJson());
			}

			if (RebelClientState.TIMED_OUT.equals(rc.getState())) {
				SimpleJsonResponse resp = SimpleJsonResponse.getRebelClientTimedout();
				return ok(resp.toJson());
			}
			if (RebelClientState.ACTIVATED.equals(rc.getState())) {
				SimpleJsonResponse resp = SimpleJsonResponse.getRebelClientActivatedResponse();
				return ok(resp.toJson());
			}
			SimpleJsonResponse resp = SimpleJsonResponse.getRebelClientPendingResponse();
			return ok(resp.toJson());
		}

	}

	public static Result activateRebelClient(String mailConfirmationToken) {
		log.debug("got activate rebel client request. token '{}'", mailConfirmationToken);

		RebelClientConfirmation rcc = RebelClientConfirmation.findByToken(mailConfirmationToken);

		// An unknown token skips all changes and flashes nothing.
		if (rcc != null) {
			RebelClient rebelClient = rcc.getRebelClient();
			// Expiry is checked first, so an expired token times out the client whatever state it
			// is in.
			if (rcc.isExpired()) {
				rebelClient.updateState( RebelClientState.TIMED_OUT );
				flash("error", "Mail confirmation token is expired. You will need to re-activate JRebel again on your new device.");
				log.warn("Mail confirmation token '{}' is expired, rebel client id = '{}'", mailConfirmationToken, rebelClient.getId());
			}  else if(!RebelClientState.PENDING.equals(rebelClient.getState())) {
				flash("error", "Error while allowing JRebel activation on your new device. Did you click on the link more than once?");
				log.warn("rebel client '{}' state is not 'PENDING'", rebelClient.getId());
			} else {
				// The activation time is saved on the confirmation before the client state changes
				// to ACTIVATED.
				rcc.setActivatedAt(new Date());
				rcc.save();
				rebelClient.updateState( RebelClientState.ACTIVATED );
				flash("success", "Confirmation successful. Please activate JRebel on your new device within 10 minutes.");
			}
		}
		// The dashboard is rendered directly in this request rather than through a redirect.
		return Dashboard.index();
	}

	/**
	 * Builds rows from active leases of the LS_FLOATING type and from all active seat
	 * reservations. A null accessTokenId keeps rows for every token; otherwise only rows for that
	 * token are kept. The result is sorted with compareTo, most recent first.
	 */
	public static List<RebelUserModel> populateUsers( Long accessTokenId) {
		List<RebelUserModel> result = new ArrayList<RebelUserModel>();

		List<Lease> leases = Lease.findAllActive();
		for( Lease lease : leases ) {
			// Leases of other license types are not listed by this loop.
			if (lease.licenseType == LicenseType.LS_FLOATING.getCode()) {
				if ((accessTokenId == null) || accessTokenId.equals(lease.getToken().getId())) {
					result.add(new RebelUserModel(lease));
				}
			}
		}
		List<SeatReservation> seatReservations = SeatReservation.findAllActive();
		for( SeatReservation seatReservation : seatReservations ) {
			if ((accessTokenId == null) || accessTokenId.equals(seatReservation.getAccessToken().getId()))
				result.add( new RebelUserModel( seatReservation ) );
		}
		Collections.sort( result );

		return result;
	}

	private static boolean isRemoveLimitExceeded() {
		int amountOfRemovedUsers = Event.getRebelUserRemovedCount();
		// The limit equals the total managed seat count, rounded, with a floor of 1: 5 seats allow
		// 5 removals, and 0 seats still allow 1. The check reports the limit as exceeded once the
		// count from Event.getRebelUserRemovedCount reaches it, for example 5 of 5.
		int maxAmountOfRemovedUsers = Math.round(License.getTotalManagedSeatsCount().intValue() * 1.0F);
		maxAmountOfRemovedUsers = maxAmountOfRemovedUsers > 0 ? maxAmountOfRemovedUsers : 1; // always allow 1

		return amountOfRemovedUsers >= maxAmountOfRemovedUsers;
	}
}
