/*
 * Track event for an extra machine registered to a user. After the base values it records the
 * given email together with the client's username and installation GUID.
 */
package com.talnolio.ls.dto.reporting;

import models.RebelClient;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class NewRebelClientConfirmedEvent extends AbstractTrackEvent {

  private final RebelClient rebelClient;
  private final String email;

  /**
   * The email argument comes first, then the client.
   */
  public NewRebelClientConfirmedEvent(String email, RebelClient client) {
    this.rebelClient = client;
    this.email = email;
  }

  @Override
  public String getName() {
    return "Extra machine is registered for a user";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Email", email);
    addValue("Username", rebelClient.getUsername());
    addValue("Installation GUID", rebelClient.getInstallationGuid());
  }
}
