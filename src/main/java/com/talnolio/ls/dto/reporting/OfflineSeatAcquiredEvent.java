package com.talnolio.ls.dto.reporting;

import models.Lease;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Tracked when an offline lease is given out: the seat values plus the number of offline days.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class OfflineSeatAcquiredEvent extends SeatAcquiredEvent {

  private final int days;

  public OfflineSeatAcquiredEvent(Lease lease, int days, String email) {
    super(lease, email);
    this.days = days;
  }

  @Override
  public String getName() {
    return "Offline Seat Acquired";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Offline Days", days);
  }
}
