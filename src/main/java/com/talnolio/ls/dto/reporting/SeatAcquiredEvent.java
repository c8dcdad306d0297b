/*
 * Track event for an acquired seat. It records the lease holder's username and installation GUID
 * and the lease's license type.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;

import models.Lease;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class SeatAcquiredEvent extends AbstractTrackEvent {


  private final Lease lease;
  private final String email;

  public SeatAcquiredEvent(Lease lease, String email) {
    this.lease = lease;
    this.email = email;
  }

  @Override
  public String getName() {
    return "Seat Acquired";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Username", lease.getRebel().getUsername());
    addValue("Installation GUID", lease.getRebel().getInstallationGuid());

    // Calling equals on the constant sends a null license type into the floating branch without an
    // exception. The email is reported only for managed leases, so it is left out for floating
    // ones even when one was passed in.
    if (LicenseType.LS_MANAGED.equals(lease.getLicenseType())) {
      addValue("Email", email);
      addValue("License Type", "managed");
    } else {
      addValue("License Type", "floating");
    }
  }
}
