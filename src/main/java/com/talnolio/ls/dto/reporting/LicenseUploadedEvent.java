/*
 * Track event for one uploaded license. It keeps the License given at construction and, after the
 * base values, records the license's UID, formatted expiry date, seat count and type, plus the
 * company from activation data read at fill time.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.util.DateUtil;

import models.License;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class LicenseUploadedEvent extends AbstractTrackEvent {

  private final License license;

  public LicenseUploadedEvent(License license) {
    this.license = license;
  }

  @Override
  public String getName() {
    return "License Uploaded";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    ActivationData ad = ActivationStore.loadAndValidate();

    addValue("License UID", license.getUid());
    addValue("License Expiry Date", DateUtil.toString(license.getValidUntil()));
    addValue("Company", ad.getCompany());
    addValue("Number of Seats", license.getSeats());
    // Any license not marked managed is reported as floating.
    addValue("License Type", license.getManaged() ? "managed" : "floating");
  }
}
