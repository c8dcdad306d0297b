package com.talnolio.ls.enums;

/**
 * Chart data series and the sample table that holds each.
 */
public enum ChartType {
  REDEPLOYS_CHART("redeploys_sample"),
  SEATS_CHART("seats_sample");

  private final String tableName;

  private ChartType(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }
}
