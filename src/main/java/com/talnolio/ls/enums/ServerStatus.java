package com.talnolio.ls.enums;

/**
 * Status of a peer server (the primary, seen from the failover, or the other way round).
 */
public enum ServerStatus {
  UP,
  DOWN,
  UNKNOWN;

  public boolean isUp() {
    return this == UP;
  }

  public boolean isDown() {
    return this == DOWN;
  }

  public boolean isUnknown() {
    return this == UNKNOWN;
  }
}
