package com.talnolio.ls.dto.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import play.core.enhancers.PropertiesEnhancer;

/**
 * A usage report message. Subclasses add their values in fillValues(), which runs once, on the
 * first getProperties() call.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public abstract class ReportMessage {

  /**
   * The reporting call a message is sent with; toString() gives the last part of its URL.
   */
  public enum METHOD {
    TRACK,
    IDENTIFY;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }

  private Map<String, Object> properties;

  public ReportMessage() {
  }

  public abstract String getId();

  public abstract String getName();

  public abstract METHOD getMethod();

  protected void fillValues() {
  }

  protected void addValue(String name, Object value) {
    properties.put(name, value);
  }

  /**
   * The values are collected once and kept, so repeated calls (one per key while marshalling)
   * run the queries behind them only once.
   */
  public synchronized Map<String, Object> getProperties() {
    if (properties == null) {
      properties = new LinkedHashMap<String, Object>();
      fillValues();
    }
    return properties;
  }
}
