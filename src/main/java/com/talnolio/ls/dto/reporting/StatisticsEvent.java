/*
 * Track event named Statistics. After the base values it records seat totals, split by license
 * type, and the active access token count. It then records weekly and yearly usage and redeploy
 * figures, pairing each absolute count with its ratio to the total seat count. The keys and their
 * computation are the same as in IdentifyEvent's statistics block, so keeping the two reports
 * consistent means editing both.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;

import models.AccessToken;
import models.Lease;
import models.License;
import models.RedeploysSample;
import models.SeatsSample;
import models.Statistics;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class StatisticsEvent extends AbstractTrackEvent {

  @Override
  public String getName() {
    return "Statistics";
  }

  @Override
  protected void fillValues() {
    super.fillValues();

    Integer seats = License.getTotalSeatsCount();
    addValue("Seats", seats);
    addValue("Seats Floating", License.getTotalSeatsCount(LicenseType.LS_FLOATING));
    addValue("Seats Managed", License.getTotalSeatsCount(LicenseType.LS_MANAGED));
    addValue("Groups", AccessToken.getActiveAccessTokensCount());
    Integer offlineSeats = Lease.getActiveOfflineLeasesCount();
    addValue("Offline Seats", offlineSeats);
    // Float division: 10 offline of 40 seats gives 0.25. Zero seats yields Infinity or NaN instead
    // of throwing.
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
    // The Long is cast to float before dividing, so 50 redeploys over 40 seats gives 1.25.
    addValue("Redeploys Saved Weekly / Seats", (float) redeploysWeekly / seats);
    double timeSavedWeekly = Statistics.getTimeSavedLastWeek();
    addValue("Time Saved Total (h)", RedeploysSample.getTimeSavedTotal());
    addValue("Time Saved Weekly (h)", timeSavedWeekly);
    // A double divided by the unboxed seat count, so no cast is needed.
    addValue("Time Saved Weekly (h) / Seats", timeSavedWeekly / seats);
  }
}
