package com.talnolio.ls.dto.reporting;

import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Tracked when this server is activated. The values come from the stored activation data.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class ActivationEvent extends AbstractTrackEvent {

  @Override
  public String getName() {
    return "License Server Activated";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    ActivationData ad = ActivationStore.loadAndValidate();
    // The event may be marshalled after a reset of the activation; then only the version goes.
    if (ad != null) {
      addValue("Company", ad.getCompany());
      addValue("Email", ad.getEmail());
    }
  }
}
