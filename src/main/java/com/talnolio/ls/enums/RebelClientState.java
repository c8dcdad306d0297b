package com.talnolio.ls.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Life cycle of a rebel client (one installation). A new device of a user whose managed seat is
 * reserved elsewhere goes NEW, then PENDING (confirmation mail sent), then ACTIVATED (mail link
 * followed), then CONFIRMED (lease taken); PENDING or ACTIVATED turn TIMED_OUT when not completed
 * in time. Stored as its code.
 */
public enum RebelClientState {
  NEW(0),
  PENDING(1),
  ACTIVATED(2),
  CONFIRMED(3),
  TIMED_OUT(4);

  private static final Map<Integer, RebelClientState> map = new HashMap<Integer, RebelClientState>();

  static {
    for (RebelClientState s : RebelClientState.values()) {
      map.put(s.code, s);
    }
  }

  private final Integer code;

  private RebelClientState(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  /**
   * @return the state with this code, null for null or an unknown code
   */
  public static RebelClientState fromCode(Integer code) {
    return map.get(code);
  }
}
