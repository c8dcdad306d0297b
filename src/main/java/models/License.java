/*
 * Stores uploaded licenses and answers the license server's questions about them: whether one may
 * be accepted, whether it is active or near expiry, and how many seats exist and are free. The
 * UserLicense constructor copies the decoded data map into columns and fills defaults for missing
 * dates and seats. isValid later decodes the stored raw bytes again with the public key to
 * classify the license, and validateForUpload combines that result with a duplicate-uid check.
 * Static helpers classify a decoded data map and run SQL sums and counts over the License table.
 * Each persistent property is read and written through interceptor methods, and the index-based
 * field methods at the end share one fixed field order.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.Expr;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.bean.EntityBean;
import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseType;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.util.DateUtil;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.format.Formats;
import play.db.ebean.Model;
import play.db.ebean.Transactional;
import play.libs.F;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class License extends KeyedEntity implements EntityBean {
	
	/**
	 * Keys looked up in the decoded license's data map. They are matched exactly as written, so
	 * changing a spelling changes which entry is read.
	 */
	private static final String KEY_NAME = "Name";
	private static final String KEY_EMAIL = "Email";
	private static final String KEY_UID = "uid";
	private static final String KEY_ORGANIZATION = "Organization";
	private static final String KEY_TYPE = "Type";
	/**
	 * Only the presence of this key matters to isEnterprise and isEvaluation; its value is never
	 * read.
	 */
	private static final String KEY_LIMITED = "limited";
	private static final String KEY_ENTERPRISE = "enterprise";
	private static final String KEY_COMMERCIAL = "commercial";
	/**
	 * Values compared against the Type entry. The evaluation and managed strings are also written
	 * literally into the SQL of getTotalSeatsCount and isFloatingLicenseUploaded, so they must be
	 * changed together.
	 */
	private static final String VALUE_EVALUATION = "evaluation";
	private static final String VALUE_MANAGED = "managed";
	private static final String VALUE_DEDICATED = "dedicated";
	/**
	 * Read as a string, so only the text "true" (any case) turns the override on.
	 */
	private static final String KEY_OVERRIDE = "override";
	private static final String KEY_SEATS = "Seats";
	private static final String KEY_LIMITED_UNTIL = "limitedUntil";
	private static final String KEY_LIMITED_FROM = "limitedFrom";
	private static final String KEY_VALID_FROM = "validFrom";
	private static final String KEY_VALID_UNTIL = "validUntil";
	private static final String KEY_VALID_DAYS = "validDays";
	private static final String KEY_ORDER_ID = "OrderId";
	private static final String KEY_PRODUCT = "Product";

	private static final Logger log = LoggerFactory.getLogger(License.class);
	
	/**
	 * validateForUpload rejects a second upload whose uid already exists in the table.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String uid;
	
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String licensee ;

	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String licenseeEmail;
	
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String organization;
	
	/**
	 * Set to 1 by the constructor when the Seats entry is missing or not numeric. The seat-count
	 * queries sum this column.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public int seats;
	
	/**
	 * Set to the construction time; getLatestLicenseOrderID sorts by it.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Date uploadedAt;
	
	/**
	 * Never null after the UserLicense constructor, which matters because isActive and
	 * isNotYetActive dereference it without a check.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Date validFrom;
	
	/**
	 * Null means no end date: isExpired and isExpireSoon return false, and isActive does not end
	 * the license.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Date validUntil;
	
	/**
	 * A null type is shown as "floating" by getTypeAsString and is counted in the floating seat
	 * total.
	 */
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String type;

	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public boolean evaluation;
	
	/**
	 * Holds the complete license bytes, so isValid can decode and classify the license again
	 * instead of relying on the column values.
	 */
	@Lob
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public byte[] rawLicense;
	
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String orderId;
	
	/**
	 * Not persisted. isValid writes it on failure and validateForUpload returns it, so it only
	 * carries a meaningful value after a failed isValid call on this same instance.
	 */
	@Transient
	private String invalidityErrorMessage;
	
	/**
	 * The data map of the UserLicense passed to the constructor. It is not persisted, so instances
	 * loaded through find hold null here.
	 */
	@Transient
	private Map __licenseData;
	
	/**
	 * Not stored, so rows loaded from the database read false until it is set again. Unlike the
	 * persistent fields, its accessors bypass the interceptor.
	 */
	@Transient
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public boolean managed;

	/**
	 * Used by find, _ebean_newInstance and _ebean_createCopy; it leaves every field at its
	 * default.
	 */
	public License() {
		super();
	}
	
	/**
	 * The casts assume String entries for the text keys, Integer for validDays and Date for the
	 * date keys. An entry of another type throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public License(final UserLicense userlicense) {
		super();

		setUid((String) userlicense.getData().get(KEY_UID));
		
		setLicensee((String) userlicense.getData().get(KEY_NAME));

		setLicenseeEmail((String) userlicense.getData().get(KEY_EMAIL));

		setOrganization((String) userlicense.getData().get(KEY_ORGANIZATION));

		setType((String) userlicense.getData().get(KEY_TYPE));

		setOrderId((String) userlicense.getData().get(KEY_ORDER_ID));

		setUploadedAt(new Date());

		// Both flags come from the static classifiers below. For evaluation licenses, managed is
		// then forced to true just after.
		setEvaluation(isEvaluation(userlicense));

		setManaged(isManaged(userlicense));

		// The end date of an evaluation license comes from the first available of validDays,
		// validUntil and limitedUntil.
		if (this.getEvaluation()) {

			setManaged(true);
			
			// validDays counts from the moment of construction, not from validFrom. For example,
			// validDays 30 on a license built on the 1st gives an end on the 31st at the same
			// clock time.
			final Integer validDays = (Integer) userlicense.getData().get(KEY_VALID_DAYS);
			
			if (validDays != null) {
				
				final Calendar cal = Calendar.getInstance();
				
				cal.add(Calendar.DATE, validDays);
				
				setValidUntil(cal.getTime());
			}
			
			// Reached only when validDays is absent, because otherwise the date set just above is
			// non-null.
			if (getValidUntil() == null) {

				setValidUntil((Date) userlicense.getData().get(KEY_VALID_UNTIL));
				
				if (getValidUntil() == null) {

					setValidUntil((Date) userlicense.getData().get(KEY_LIMITED_UNTIL));
				}
			}
			
		} else {
			// Non-evaluation licenses ignore validDays. If both date keys are missing the end
			// stays null, which means no expiry.
			setValidUntil((Date) userlicense.getData().get(KEY_VALID_UNTIL));
			
			if (getValidUntil() == null) {

				setValidUntil((Date) userlicense.getData().get(KEY_LIMITED_UNTIL));
			}

		}

		// The fallback chain is validFrom, then limitedFrom, then the current time, so validFrom
		// is never left null.
		setValidFrom((Date) userlicense.getData().get(KEY_VALID_FROM));

		if (getValidFrom() == null) {

			setValidFrom((Date) userlicense.getData().get(KEY_LIMITED_FROM));
		}

		if (getValidFrom() == null) {

			setValidFrom(new Date());
		}
		
		// Integer.parseInt(null) throws NumberFormatException, so a missing Seats entry also
		// becomes 1. For example, "5" gives 5 and "abc" gives 1.
		try {
			setSeats(Integer.parseInt((String) userlicense.getData().get(KEY_SEATS))); 
		} catch (NumberFormatException e) {

			setSeats(1); 
		}


		// The raw bytes are kept so isValid can reverify the license from its source rather than
		// from these fields.
		setRawLicense(userlicense.toBytes());

		__licenseData = userlicense.getData();
		
	}
	
	/**
	 * Ebean finder keyed by the Long id. validateForUpload and the static existence and order
	 * queries use it.
	 */
	public static Model.Finder<Long, License> find = new Model.Finder<Long, License>(Long.class, License.class);
	
	/**
	 * Evaluation licenses count as active even before validFrom. Any license whose validUntil has
	 * passed is inactive. For example, a non-evaluation license starting tomorrow returns false,
	 * while an evaluation license with the same dates returns true.
	 */
	public boolean isActive() {

		final Date now = new Date();

		if (this.getValidFrom().after(now)) {

			if (!getEvaluation())	return false;
		}


		if (this.getValidUntil() != null) {

			if (this.getValidUntil().before(now)) {

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns null when the license may be stored, otherwise a message. The duplicate check runs
	 * first, so a known uid is reported even if the license is also invalid, and isValid runs only
	 * for new uids.
	 */
	public String validateForUpload() {

		final ExpressionList<License> query = License.find.where();

		query.eq("uid", this.getUid());
		
		if (query.findRowCount() > 0) {
			
			return "This license has already been uploaded.";
			
		}	else {
			
			if (!isValid()) {
				
				return invalidityErrorMessage;
			}
		}
		
		return null;
	}
	
	/**
	 * Before this row is written, every stored row with evaluation true is deleted. Uploading any
	 * license therefore removes existing evaluation licenses.
	 */
	@Override
	@Transactional
	public void save() {

		Ebean.createUpdate(License.class, "DELETE FROM License WHERE evaluation = ?")
			.setParameter(1, true)
			.execute();
		
		super.save();
	}

	/**
	 * The verdict depends only on rawLicense decoded with the public key, not on the current
	 * column values. Any exception while decoding makes the license invalid.
	 */
	public boolean isValid() {

		UserLicense lic = null;
		
		try {

			lic = UserLicense.loadInstance(this.getRawLicense(), JRebelPublicKey.getPublicKey());
			
		} catch (Exception e) {

			invalidityErrorMessage = "License seems to be invalid.";
			
			log.info("License not valid: failed loading from rawLicense.");
			
			return false;
		}
		
		final boolean enterprise = isEnterprise(lic);
		final boolean evaluation = isEvaluation(lic);
		final boolean perpetual = isPerpetual(lic);
		final boolean dedicated = isDedicated(lic);
		final boolean override = Boolean.valueOf((String) lic.getData().get(KEY_OVERRIDE));

		// Accepted are enterprise licenses, and evaluation licenses with override "true";
		// perpetual or dedicated ones are always rejected. For example, with enterprise false,
		// evaluation true and override false, the left part is true, so the license is rejected.
		// With override true, that part becomes false and the license passes unless it is
		// perpetual or dedicated.
		if ((!enterprise && (!evaluation || !override)) || perpetual || dedicated) {

			invalidityErrorMessage = "Only enterprise and evaluation licenses with fixed validity period can be managed by License Server.";
			
			log.info("Checked license was of invalid type (enterprise = {}, evaluation = {}, override = {}, perpetual = {}, uid = {})",
					new Object[]{enterprise, evaluation, override, perpetual, this.getUid()});
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * A missing end date never expires.
	 */
	public boolean isExpired() {
		
		if (this.getValidUntil() == null) return false;
		
		final Date now = new Date();

		return (this.getValidUntil().before(now));
	}
	
	/**
	 * The window is two weeks from now. An end 10 days away returns true and one 20 days away
	 * returns false; an already expired license also returns true.
	 */
	public boolean isExpireSoon() {
		
		if (this.getValidUntil() == null) return false;

		final Date monthFromNow = DateUtils.addWeeks(new Date(), 2);
		
		return (this.getValidUntil().before(monthFromNow));
	}
	
	/**
	 * Unlike isActive, this ignores the evaluation flag, so an evaluation license with a future
	 * start reports true here while isActive also reports true.
	 */
	public boolean isNotYetActive() {
		
		final Date now = new Date();
		
		return (this.getValidFrom().after(now));
	}
	
	
	/**
	 * A null type is presented as "floating", matching how getTotalSeatsCount treats null types.
	 */
	public String getTypeAsString() {
		
		if (this.getType() == null) {
			
			return "floating";
		}
		
		return this.getType();
	}
	
	
	/**
	 * The warning is logged only after the delete returns without throwing.
	 */
	@Override
	public void delete() {
		super.delete();

		log.warn(String.format("Deleted invalid license %s.", this.getUid()));
	}

	/**
	 * Compares this license with mirror. Start dates and, for non-evaluation licenses, end dates
	 * are compared by calendar day through DateUtil.equalByDay.
	 */
	public boolean checkIntegrityAgainst(final License mirror) {

		// Evaluation rule: same start day, same seats, and mirror's end not earlier than this
		// one's. For example, mirror ending on the 20th and this on the 15th gives true; the
		// reverse gives false.
		if (this.getEvaluation()) {

			log.debug("Checking integrity of an eval license ..");

			final Date validFrom = this.getValidFrom();

			if (DateUtil.equalByDay(validFrom, mirror.getValidFrom())) {

				if (mirror.getSeats() == this.getSeats()) {

					final Date validUntil = mirror.getValidUntil();

					if (!validUntil.before(this.getValidUntil())) {

						return true;

					} else {
						log.info("Eval license failing integrity check due validUntil");
						return false;
					}
				}
			}
			log.info("Eval license failing integrity check due to validFrom or seats");
			return false;

		} else {

			// Non-evaluation rule: same start day, same seats, and the same end day only when
			// mirror has an end date. A mirror with no end accepts any end on this license.
			final Date validFrom = this.getValidFrom();

			if (DateUtil.equalByDay(validFrom, mirror.getValidFrom())) {

				if (mirror.getValidUntil() != null) {

					Date validUntil = this.getValidUntil();

					if (!DateUtil.equalByDay(validUntil, mirror.getValidUntil()))	return false;
				}

				if (mirror.getSeats() == this.getSeats()) {

					return true;
				}
			}
		}

		return false;
	}
	
	@Transient
	public Map __getLicenseData() {
		return __licenseData;
	}
	
	/**
	 * Boolean.valueOf turns a missing or non-"true" entry into false. Commercial "true" without a
	 * limited key counts as enterprise. Once the limited key is present, only enterprise "true"
	 * makes it enterprise.
	 */
	public static boolean isEnterprise(final UserLicense lic) {
		
		final boolean commercial = Boolean.valueOf((String) lic.getData().get(KEY_COMMERCIAL));
		final boolean enterprise = Boolean.valueOf((String) lic.getData().get(KEY_ENTERPRISE));

		return (enterprise || (commercial && !lic.getData().containsKey(KEY_LIMITED)));
	}

	/**
	 * A data map with none of the Type, commercial and limited entries counts as evaluation. The
	 * classifiers are independent: enterprise "true" with no commercial and no limited key is both
	 * enterprise and evaluation.
	 */
	public static boolean isEvaluation(final UserLicense lic) {
		
		final boolean commercial = Boolean.valueOf((String) lic.getData().get(KEY_COMMERCIAL));
		final String type = (String) lic.getData().get(KEY_TYPE);
		
		return (VALUE_EVALUATION.equals(type) || (!commercial && !lic.getData().containsKey(KEY_LIMITED)));
	}
	
	/**
	 * Exact, case-sensitive match on the Type entry; a missing type is not managed.
	 */
	public static boolean isManaged(final UserLicense lic) {
		
		final String type = (String) lic.getData().get(KEY_TYPE);
		
		return (VALUE_MANAGED.equals(type));
	}
	
	/**
	 * Exact match as in isManaged; isValid rejects any license for which this is true.
	 */
	public static boolean isDedicated(final UserLicense lic) {
		
		final String type = (String) lic.getData().get(KEY_TYPE);
		
		return (VALUE_DEDICATED.equals(type));
	}
	
	/**
	 * Logs the full data map at info level on every call. The license is perpetual when commercial
	 * is "true", validFrom and validUntil are both absent or null, and the product name contains
	 * the checked text.
	 */
	public static boolean isPerpetual(final UserLicense lic) {
		
		log.info("License:" + lic.getData());
		
		final boolean commercial = Boolean.valueOf((String) lic.getData().get(KEY_COMMERCIAL));
		
		final String product = (String) lic.getData().get(KEY_PRODUCT);
		
		final Object validFrom = lic.getData().get(KEY_VALID_FROM);
		final Object validUntil = lic.getData().get(KEY_VALID_UNTIL);
		
		return (commercial && validFrom == null
				&& validUntil == null && product != null && product.contains("JavaRebel"));
	}
	
	/**
	 * Null email and organization are shown as "None", and dates use the dd.MM.yyyy pattern.
	 */
	@Override
	public String toString() {
		
		final Formats.DateFormatter formatter = new Formats.DateFormatter("dd.MM.yyyy");
		
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
		
		builder = builder.append("licenseeEmail", StringUtils.defaultString(this.getLicenseeEmail(), "None"));
		builder = builder.append("type", this.getType());
		builder = builder.append("seats", this.getSeats());
		builder = builder.append("isEvaluation", this.getEvaluation());
		builder = builder.append("isManaged", this.getManaged());
		builder = builder.append("organization", StringUtils.defaultString(this.getOrganization(), "None"));
		builder = builder.append("validFrom", StringUtils.defaultString(formatter.print(this.getValidFrom(), Locale.getDefault()), "None"));
		builder = builder.append("validUntil", StringUtils.defaultString(formatter.print(this.getValidUntil(), Locale.getDefault()), "None"));

		return builder.toString();
	}
	
	/**
	 * Managed plus floating totals. A row whose type fits neither SQL filter is counted in
	 * neither.
	 */
	public static Integer getTotalSeatsCount() {
		return getTotalSeatsCount(LicenseType.LS_MANAGED)+getTotalSeatsCount(LicenseType.LS_FLOATING);
	}
	
	public static Integer getTotalFloatingSeatsCount() {
		return getTotalSeatsCount(LicenseType.LS_FLOATING);
	}
	
	public static Integer getTotalManagedSeatsCount() {
		return getTotalSeatsCount(LicenseType.LS_MANAGED);
	}

	/**
	 * A row counts if it is an evaluation that has not ended, or if it has started and not ended,
	 * so evaluations count before their start, as in isActive. Managed takes the evaluation and
	 * managed types. Any other argument, null included, takes null, floating and enterprise types.
	 */
	public static Integer getTotalSeatsCount(final LicenseType type) {

		String sql = "SELECT SUM(seats) as seatsCount FROM License " +
				"  WHERE ((evaluation = 1 AND valid_until > NOW()) " +
				"  OR (valid_from < NOW() AND (valid_until IS NULL OR valid_until > NOW())))";

		// The type clause follows the closing parenthesis of the date condition, so it applies to
		// both branches of the OR.
		sql += (LicenseType.LS_MANAGED.equals(type)) ? 
				" AND (type = 'evaluation' OR type = 'managed')" :
				" AND (type is null OR type = 'floating' OR type = 'enterprise')";

		final SqlRow row = Ebean.createSqlQuery(sql).findUnique();

		// SUM over no matching rows returns NULL, which is reported as 0.
		if (row.get("seatsCount") == null) return 0;

		return row.getInteger("seatsCount");
	}
	
	/**
	 * Counts every non-evaluation row that has started and not ended, whatever its type, and
	 * returns 0 when there are none.
	 */
	public static Integer getTotalEnterpriseSeatsCount() {
		final String sql = "SELECT SUM(seats) as seatsCount FROM License " +
				"  WHERE evaluation = 0 " +
				"  AND (valid_from < NOW() AND (valid_until IS NULL OR valid_until > NOW()))";

		final SqlRow row = Ebean.createSqlQuery(sql).findUnique();

		if (row.get("seatsCount") == null) return 0;

		return row.getInteger("seatsCount");
	}
	
	/**
	 * Free seats are total minus used. Managed usage comes from seat reservations and any other
	 * type from active floating leases. For example, 10 total and 4 reserved gives 6. The result
	 * can be negative if usage exceeds the total, and it is 0 if either count is null.
	 */
	public static long getFreeSeatsCount(final LicenseType type) {

		final Integer totalSeats = getTotalSeatsCount(type);

		final Integer activeSeats = (LicenseType.LS_MANAGED.equals(type)) ? 
				SeatReservation.getReservedSeatCount() : Lease.getActiveFloatingLeasesCount();

		if (totalSeats != null && activeSeats != null) {

			return totalSeats.intValue() - activeSeats.intValue();
		}

		return 0;
	}
	
	/**
	 * In SQL a not-equal test is never true for NULL, so isNull is added to catch untyped rows.
	 * Evaluation-typed rows also match here.
	 */
	public static boolean isFloatingLicenseUploaded() {
		final ExpressionList<License> query = License.find.where().or(
				Expr.ne("type", VALUE_MANAGED), Expr.isNull("type"));
		return (query.findRowCount() > 0);
	}
	
	public static boolean isManagedLicenseUploaded() {
		final ExpressionList<License> query = License.find.where().eq("type", VALUE_MANAGED);
		return (query.findRowCount() > 0);
	}

	/**
	 * Sorting by uploadedAt ascending and taking the first row returns the order id of the
	 * earliest upload that has one. All matching rows are loaded to read one, and null is returned
	 * when there are none.
	 */
	public static String getLatestLicenseOrderID(){

		final List<License> licensesList = License.find.where().isNotNull("order_id").orderBy("uploadedAt").findList();

		log.debug("found {} licenses with OrderId", licensesList.size());
		if (licensesList.size() < 1) {
			return  null;
		}

		final License license = licensesList.get(0);

		return license.getOrderId();
	}
	
	/**
	 * Takes the first row sorted by valid_until descending, which is the furthest end date. It
	 * returns null when the table is empty or that row has no end; where NULLs sort depends on the
	 * database.
	 */
	public static String getOldestLicenseExpireDate() {

		final List<License> licensesList = License.find.where().orderBy("valid_until desc").findList();

		if (licensesList.size() < 1) {

			return  null;
		}

		final License license = licensesList.get(0);

		final Date validUntil = license.getValidUntil();

		return (validUntil == null)? null :  DateUtil.toString(validUntil);
	}
	
	/**
	 * The public accessors route through the _ebean_get_ and _ebean_set_ methods so persistence
	 * sees every read and write. Assigning the public fields directly bypasses that tracking.
	 */
	@PropertiesEnhancer.GeneratedAccessor
	public String getUid() {
		return _ebean_get_uid();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setUid(String param) {
		_ebean_set_uid(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public String getLicensee() {
		return _ebean_get_licensee();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setLicensee(String param) {
		_ebean_set_licensee(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public String getLicenseeEmail() {
		return _ebean_get_licenseeEmail();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setLicenseeEmail(String param) {
		_ebean_set_licenseeEmail(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public String getOrganization() {
		return _ebean_get_organization();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setOrganization(String param) {
		_ebean_set_organization(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public int getSeats() {
		return _ebean_get_seats();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setSeats(int param) {
		_ebean_set_seats(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Date getUploadedAt() {
		return _ebean_get_uploadedAt();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setUploadedAt(Date param) {
		_ebean_set_uploadedAt(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Date getValidFrom() {
		return _ebean_get_validFrom();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidFrom(Date param) {
		_ebean_set_validFrom(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Date getValidUntil() {
		return _ebean_get_validUntil();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidUntil(Date param) {
		_ebean_set_validUntil(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public String getType() {
		return _ebean_get_type();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setType(String param) {
		_ebean_set_type(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getEvaluation() {
		return _ebean_get_evaluation();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setEvaluation(boolean param) {
		_ebean_set_evaluation(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public byte[] getRawLicense() {
		return _ebean_get_rawLicense();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setRawLicense(byte[] param) {
		_ebean_set_rawLicense(param);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public String getOrderId() {
		return _ebean_get_orderId();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setOrderId(String param) {
		_ebean_set_orderId(param);
	}

	/**
	 * managed is not persisted, so these accessors read and write the field without the
	 * interceptor.
	 */
	@PropertiesEnhancer.GeneratedAccessor
	public boolean getManaged() {
		return this.managed;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setManaged(boolean param) {
		this.managed = param;
	}

	/**
	 * Name returned by _ebean_getMarker.
	 */
	private static String _EBEAN_MARKER = "models.License";

	/**
	 * preGetter lets the interceptor load the property first when the bean was only partly
	 * fetched.
	 */
	protected String _ebean_get_uid() {
		this._ebean_intercept.preGetter("uid");
		return this.uid;
	}

	/**
	 * preSetter receives the old and new values and returns an event that postSetter completes
	 * after assignment. Passing true marks uid as a persistent property, so the change is tracked.
	 */
	protected void _ebean_set_uid(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "uid", _ebean_get_uid(),
				_newValue);
		this.uid = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	/**
	 * The getni and setni variants skip the interceptor. The field-index methods and the copy
	 * routine use this kind of direct access.
	 */
	protected String _ebean_getni_uid() {
		return this.uid;
	}

	protected void _ebean_setni_uid(String _newValue) {
		this.uid = _newValue;
	}

	protected String _ebean_get_licensee() {
		this._ebean_intercept.preGetter("licensee");
		return this.licensee;
	}

	protected void _ebean_set_licensee(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "licensee", _ebean_get_licensee(),
				_newValue);
		this.licensee = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_licensee() {
		return this.licensee;
	}

	protected void _ebean_setni_licensee(String _newValue) {
		this.licensee = _newValue;
	}

	protected String _ebean_get_licenseeEmail() {
		this._ebean_intercept.preGetter("licenseeEmail");
		return this.licenseeEmail;
	}

	protected void _ebean_set_licenseeEmail(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "licenseeEmail", _ebean_get_licenseeEmail(),
				_newValue);
		this.licenseeEmail = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_licenseeEmail() {
		return this.licenseeEmail;
	}

	protected void _ebean_setni_licenseeEmail(String _newValue) {
		this.licenseeEmail = _newValue;
	}

	protected String _ebean_get_organization() {
		this._ebean_intercept.preGetter("organization");
		return this.organization;
	}

	protected void _ebean_set_organization(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "organization", _ebean_get_organization(),
				_newValue);
		this.organization = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_organization() {
		return this.organization;
	}

	protected void _ebean_setni_organization(String _newValue) {
		this.organization = _newValue;
	}

	protected int _ebean_get_seats() {
		this._ebean_intercept.preGetter("seats");
		return this.seats;
	}

	/**
	 * The int values are boxed because the change event carries Objects.
	 */
	protected void _ebean_set_seats(int _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "seats", (Object) _ebean_get_seats(),
				Integer.valueOf(_newValue));
		this.seats = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected int _ebean_getni_seats() {
		return this.seats;
	}

	protected void _ebean_setni_seats(int _newValue) {
		this.seats = _newValue;
	}

	protected Date _ebean_get_uploadedAt() {
		this._ebean_intercept.preGetter("uploadedAt");
		return this.uploadedAt;
	}

	protected void _ebean_set_uploadedAt(Date _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "uploadedAt", _ebean_get_uploadedAt(),
				_newValue);
		this.uploadedAt = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected Date _ebean_getni_uploadedAt() {
		return this.uploadedAt;
	}

	protected void _ebean_setni_uploadedAt(Date _newValue) {
		this.uploadedAt = _newValue;
	}

	protected Date _ebean_get_validFrom() {
		this._ebean_intercept.preGetter("validFrom");
		return this.validFrom;
	}

	protected void _ebean_set_validFrom(Date _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "validFrom", _ebean_get_validFrom(),
				_newValue);
		this.validFrom = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected Date _ebean_getni_validFrom() {
		return this.validFrom;
	}

	protected void _ebean_setni_validFrom(Date _newValue) {
		this.validFrom = _newValue;
	}

	protected Date _ebean_get_validUntil() {
		this._ebean_intercept.preGetter("validUntil");
		return this.validUntil;
	}

	protected void _ebean_set_validUntil(Date _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "validUntil", _ebean_get_validUntil(),
				_newValue);
		this.validUntil = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected Date _ebean_getni_validUntil() {
		return this.validUntil;
	}

	protected void _ebean_setni_validUntil(Date _newValue) {
		this.validUntil = _newValue;
	}

	protected String _ebean_get_type() {
		this._ebean_intercept.preGetter("type");
		return this.type;
	}

	protected void _ebean_set_type(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "type", _ebean_get_type(),
				_newValue);
		this.type = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_type() {
		return this.type;
	}

	protected void _ebean_setni_type(String _newValue) {
		this.type = _newValue;
	}

	protected boolean _ebean_get_evaluation() {
		this._ebean_intercept.preGetter("evaluation");
		return this.evaluation;
	}

	protected void _ebean_set_evaluation(boolean _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "evaluation", (Object) _ebean_get_evaluation(),
				Boolean.valueOf(_newValue));
		this.evaluation = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected boolean _ebean_getni_evaluation() {
		return this.evaluation;
	}

	protected void _ebean_setni_evaluation(boolean _newValue) {
		this.evaluation = _newValue;
	}

	protected byte[] _ebean_get_rawLicense() {
		this._ebean_intercept.preGetter("rawLicense");
		return this.rawLicense;
	}

	protected void _ebean_set_rawLicense(byte[] _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "rawLicense", _ebean_get_rawLicense(),
				_newValue);
		this.rawLicense = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected byte[] _ebean_getni_rawLicense() {
		return this.rawLicense;
	}

	protected void _ebean_setni_rawLicense(byte[] _newValue) {
		this.rawLicense = _newValue;
	}

	protected String _ebean_get_orderId() {
		this._ebean_intercept.preGetter("orderId");
		return this.orderId;
	}

	protected void _ebean_set_orderId(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(true, "orderId", _ebean_get_orderId(),
				_newValue);
		this.orderId = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_orderId() {
		return this.orderId;
	}

	protected void _ebean_setni_orderId(String _newValue) {
		this.orderId = _newValue;
	}

	/**
	 * Being transient, this getter has no preGetter call, and the setter passes false so the
	 * change is not handled as a persistent property.
	 */
	protected String _ebean_get_invalidityErrorMessage() {
		return this.invalidityErrorMessage;
	}

	protected void _ebean_set_invalidityErrorMessage(String _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(false, "invalidityErrorMessage",
				_ebean_get_invalidityErrorMessage(), _newValue);
		this.invalidityErrorMessage = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected String _ebean_getni_invalidityErrorMessage() {
		return this.invalidityErrorMessage;
	}

	protected void _ebean_setni_invalidityErrorMessage(String _newValue) {
		this.invalidityErrorMessage = _newValue;
	}

	/**
	 * Same transient pattern as invalidityErrorMessage.
	 */
	protected Map _ebean_get___licenseData() {
		return this.__licenseData;
	}

	protected void _ebean_set___licenseData(Map _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(false, "__licenseData", _ebean_get___licenseData(),
				_newValue);
		this.__licenseData = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected Map _ebean_getni___licenseData() {
		return this.__licenseData;
	}

	protected void _ebean_setni___licenseData(Map _newValue) {
		this.__licenseData = _newValue;
	}

	/**
	 * Same transient pattern; getManaged already reads the field directly.
	 */
	protected boolean _ebean_get_managed() {
		return this.managed;
	}

	protected void _ebean_set_managed(boolean _newValue) {
		PropertyChangeEvent event = this._ebean_intercept.preSetter(false, "managed", (Object) _ebean_get_managed(),
				Boolean.valueOf(_newValue));
		this.managed = _newValue;
		this._ebean_intercept.postSetter(event);
	}

	protected boolean _ebean_getni_managed() {
		return this.managed;
	}

	protected void _ebean_setni_managed(boolean _newValue) {
		this.managed = _newValue;
	}

	/**
	 * Copies the id and the persistent fields only, so the message, data map and managed flag keep
	 * their defaults in the copy. The Dates and the byte array are shared references, not
	 * duplicated.
	 */
	@Override
	public Object _ebean_createCopy() {
		License c = new License();
		c._ebean_setni_id(_ebean_getni_id());

		c.uid = this.uid;
		c.licensee = this.licensee;
		c.licenseeEmail = this.licenseeEmail;
		c.organization = this.organization;
		c.seats = this.seats;
		c.uploadedAt = this.uploadedAt;
		c.validFrom = this.validFrom;
		c.validUntil = this.validUntil;
		c.type = this.type;
		c.evaluation = this.evaluation;
		c.rawLicense = this.rawLicense;
		c.orderId = this.orderId;
		return c;
	}

	/**
	 * Indexes follow the order of _ebean_getFieldNames and read fields directly with no
	 * interception. Any index outside 0 to 16 throws RuntimeException.
	 */
	@Override
	public Object _ebean_getField(int id, Object o) {
		License p = (License) o;
		switch (id) {
		// Indexes 0 and 1 are served by accessors inherited from KeyedEntity.
		case 0:
			return p._ebean_getni__idGetSet();
		case 1:
			return p._ebean_getni_id();
		case 2:
			return p.uid;
		case 3:
			return p.licensee;
		case 4:
			return p.licenseeEmail;
		case 5:
			return p.organization;
		case 6:
			return Integer.valueOf(p.seats);
		case 7:
			return p.uploadedAt;
		case 8:
			return p.validFrom;
		case 9:
			return p.validUntil;
		case 10:
			return p.type;
		case 11:
			return Boolean.valueOf(p.evaluation);
		case 12:
			return p.rawLicense;
		case 13:
			return p.orderId;
		case 14:
			return p.invalidityErrorMessage;
		case 15:
			return p.__licenseData;
		case 16:
			return Boolean.valueOf(p.managed);
		}
		throw new RuntimeException(new StringBuilder().append("Invalid index ").append(id).toString());
	}

	/**
	 * Same index mapping, but each read goes through the intercepting getter, so loading may
	 * happen first.
	 */
	@Override
	public Object _ebean_getFieldIntercept(int id, Object o) {
		License p = (License) o;
		switch (id) {
		case 0:
			return p._ebean_get__idGetSet();
		case 1:
			return p._ebean_get_id();
		case 2:
			return p._ebean_get_uid();
		case 3:
			return p._ebean_get_licensee();
		case 4:
			return p._ebean_get_licenseeEmail();
		case 5:
			return p._ebean_get_organization();
		case 6:
			return Integer.valueOf(p._ebean_get_seats());
		case 7:
			return p._ebean_get_uploadedAt();
		case 8:
			return p._ebean_get_validFrom();
		case 9:
			return p._ebean_get_validUntil();
		case 10:
			return p._ebean_get_type();
		case 11:
			return Boolean.valueOf(p._ebean_get_evaluation());
		case 12:
			return p._ebean_get_rawLicense();
		case 13:
			return p._ebean_get_orderId();
		case 14:
			return p._ebean_get_invalidityErrorMessage();
		case 15:
			return p._ebean_get___licenseData();
		case 16:
			return Boolean.valueOf(p._ebean_get_managed());
		}
		throw new RuntimeException(new StringBuilder().append("Invalid index ").append(id).toString());
	}

	/**
	 * v is cast to the property's type. A null for seats, evaluation or managed throws
	 * NullPointerException when unboxed.
	 */
	@Override
	public void _ebean_setField(int id, Object o, Object v) {
		License p = (License) o;
		switch (id) {
		case 0:
			p._ebean_setni__idGetSet((F.Tuple) v);
			return;
		case 1:
			p._ebean_setni_id((Long) v);
			return;
		case 2:
			p.uid = ((String) v);
			return;
		case 3:
			p.licensee = ((String) v);
			return;
		case 4:
			p.licenseeEmail = ((String) v);
			return;
		case 5:
			p.organization = ((String) v);
			return;
		case 6:
			p.seats = ((Integer) v).intValue();
			return;
		case 7:
			p.uploadedAt = ((Date) v);
			return;
		case 8:
			p.validFrom = ((Date) v);
			return;
		case 9:
			p.validUntil = ((Date) v);
			return;
		case 10:
			p.type = ((String) v);
			return;
		case 11:
			p.evaluation = ((Boolean) v).booleanValue();
			return;
		case 12:
			p.rawLicense = ((byte[]) v);
			return;
		case 13:
			p.orderId = ((String) v);
			return;
		case 14:
			p.invalidityErrorMessage = ((String) v);
			return;
		case 15:
			p.__licenseData = ((Map) v);
			return;
		case 16:
			p.managed = ((Boolean) v).booleanValue();
			return;
		}
		throw new RuntimeException(new StringBuilder().append("Invalid index ").append(id).toString());
	}

	/**
	 * Writes go through the intercepting setters, so change tracking runs, unlike _ebean_setField.
	 */
	@Override
	public void _ebean_setFieldIntercept(int id, Object o, Object v) {
		License p = (License) o;
		switch (id) {
		case 0:
			p._ebean_set__idGetSet((F.Tuple) v);
			return;
		case 1:
			p._ebean_set_id((Long) v);
			return;
		case 2:
			p._ebean_set_uid((String) v);
			return;
		case 3:
			p._ebean_set_licensee((String) v);
			return;
		case 4:
			p._ebean_set_licenseeEmail((String) v);
			return;
		case 5:
			p._ebean_set_organization((String) v);
			return;
		case 6:
			p._ebean_set_seats(((Integer) v).intValue());
			return;
		case 7:
			p._ebean_set_uploadedAt((Date) v);
			return;
		case 8:
			p._ebean_set_validFrom((Date) v);
			return;
		case 9:
			p._ebean_set_validUntil((Date) v);
			return;
		case 10:
			p._ebean_set_type((String) v);
			return;
		case 11:
			p._ebean_set_evaluation(((Boolean) v).booleanValue());
			return;
		case 12:
			p._ebean_set_rawLicense((byte[]) v);
			return;
		case 13:
			p._ebean_set_orderId((String) v);
			return;
		case 14:
			p._ebean_set_invalidityErrorMessage((String) v);
			return;
		case 15:
			p._ebean_set___licenseData((Map) v);
			return;
		case 16:
			p._ebean_set_managed(((Boolean) v).booleanValue());
			return;
		}
		throw new RuntimeException(new StringBuilder().append("Invalid index ").append(id).toString());
	}

	/**
	 * This order defines the indexes in the four switch methods above. Adding or moving a property
	 * means updating all five places together.
	 */
	@Override
	public String[] _ebean_getFieldNames() {
		return new String[] { "_idGetSet", "id", "uid", "licensee", "licenseeEmail", "organization", "seats",
				"uploadedAt", "validFrom", "validUntil", "type", "evaluation", "rawLicense", "orderId",
				"invalidityErrorMessage", "__licenseData", "managed" };
	}

	/**
	 * License has no embedded properties, so there is nothing to mark and it never reports
	 * embedded changes.
	 */
	@Override
	public void _ebean_setEmbeddedLoaded() {
	}

	@Override
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	/**
	 * Returns an empty instance through the no-argument constructor.
	 */
	@Override
	public Object _ebean_newInstance() {
		return new License();
	}

	@Override
	public String _ebean_getMarker() {
		return _EBEAN_MARKER;
	}
}
