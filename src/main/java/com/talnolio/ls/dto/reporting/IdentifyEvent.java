/*
 * Builds the identify report for this server. Its id is the stored LS GUID setting and its method
 * is IDENTIFY. fillValues records, through addValue, contact fields from the validated activation
 * data, then configuration flags, license facts and usage statistics. Because the method is not
 * TRACK, EventMessengerJob.marshal sends these values under "traits" and adds no "event" name. The
 * statistics block uses the same keys and the same computation as StatisticsEvent.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;

import models.AccessToken;
import models.LdapDomain;
import models.Lease;
import models.License;
import models.RedeploysSample;
import models.SeatsSample;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.StringUtils;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class IdentifyEvent extends ReportMessage {

  @Override
  public String getId() {
    return Setting.getLsGuid();
  }

  @Override
  public String getName() {
    return "Identify Event";
  }

  @Override
  public METHOD getMethod() {
    return METHOD.IDENTIFY;
  }

  @Override
  protected void fillValues() {
    // Activation data is loaded and validated on every fill, so the values reflect the activation
    // at send time, not at construction.
    ActivationData ad = ActivationStore.loadAndValidate();

    addValue("$name", ad.getCompany());
    addValue("$email", ad.getEmail());
    // Both $email and $username carry the same activation email.
    addValue("$username", ad.getEmail());
    addValue("$first_name", ad.getFirstName());
    addValue("$last_name", ad.getLastName());

    addValue("Version", Version.getVersion());

    // False when the failover URL is null or empty.
    addValue("Uses Failover", StringUtils.isNotEmpty(Setting.getFailoverUrl()));
    // True when at least one LDAP domain row exists; all rows are loaded just to test for
    // emptiness.
    addValue("Uses LDAP", !LdapDomain.find.all().isEmpty());
    addValue("Latest OrderID", License.getLatestLicenseOrderID());
    addValue("License Expiry Date", License.getOldestLicenseExpireDate());

    Integer seats = License.getTotalSeatsCount();
    addValue("Seats", seats);
    addValue("Seats Floating", License.getTotalSeatsCount(LicenseType.LS_FLOATING));
    addValue("Seats Managed", License.getTotalSeatsCount(LicenseType.LS_MANAGED));
    addValue("Groups", AccessToken.getActiveAccessTokensCount());
    Integer offlineSeats = Lease.getActiveOfflineLeasesCount();
    addValue("Offline Seats", offlineSeats);
    // The cast makes this float division: 10 offline of 40 seats gives 0.25. With zero seats the
    // result is Infinity, or NaN when the numerator is also zero, rather than an exception.
    addValue("Offline Seats / Total Seats", (float) offlineSeats / seats);
    Integer weeklyActiveUsers = Lease.getUniqueActiveUsersLastWeek();
    addValue("Weekly Active Users", weeklyActiveUsers);
    addValue("WAU / Seats", (float) weeklyActiveUsers / seats);
    Integer weeklyMaxUsers = SeatsSample.getMaxSeatsUsedLastWeek();
    addValue("Weekly Max Users", weeklyMaxUsers);
    addValue("Weekly Max Users / Seats", (float) weeklyMaxUsers / seats);
    Integer yearlyActiveUsers = Lease.getUniqueActiveUsersLastYear();
    addValue("Yearly Active Users", yearlyActiveUsers);
    addValue("Yearly Active Users / Seats", (float) yearlyActiveUsers / seats);

    Long redeploysWeekly = Statistics.getRedeploysLastWeek();
    addValue("Redeploys Saved Weekly", redeploysWeekly);
    addValue("Redeploys Saved Weekly / Seats", (float) redeploysWeekly / seats);
    double timeSavedWeekly = Statistics.getTimeSavedLastWeek();
    addValue("Time Saved Total (h)", RedeploysSample.getTimeSavedTotal());
    addValue("Time Saved Weekly (h)", timeSavedWeekly);
    // timeSavedWeekly is already a double, so seats unboxes into double division and no cast is
    // needed.
    addValue("Time Saved Weekly (h) / Seats", timeSavedWeekly / seats);
  }
}
