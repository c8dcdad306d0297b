/*
 * Track event for a revoked seat that adds only the given email after whatever the base class
 * records.
 */
package com.talnolio.ls.dto.reporting;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RebelUserRevokedEvent extends AbstractTrackEvent {

  private final String email;

  public RebelUserRevokedEvent(String email) {
    this.email = email;
  }

  @Override
  public String getName() {
    return "Seat is revoked";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Email", email);
  }
}
