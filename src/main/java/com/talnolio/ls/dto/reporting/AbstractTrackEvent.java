package com.talnolio.ls.dto.reporting;

import com.talnolio.ls.commons.Version;

import models.Setting;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Base of the tracked (TRACK) events. All of them are sent under the server GUID and carry the
 * server version.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public abstract class AbstractTrackEvent extends ReportMessage {

  @Override
  public String getId() {
    return Setting.getLsGuid();
  }

  @Override
  public METHOD getMethod() {
    return METHOD.TRACK;
  }

  @Override
  protected void fillValues() {
    addValue("Version", Version.getVersion());
  }
}
