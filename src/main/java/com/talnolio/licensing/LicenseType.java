/*
 * Maps each license kind to a fixed integer code and back, using a static HashMap filled once from
 * values() when the enum initializes.
 */
package com.talnolio.licensing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer . RewrittenAccessor
@PropertiesEnhancer . GeneratedAccessor
public enum LicenseType {
  LS_FLOATING( 0 ),
  LS_MANAGED( 1 );

  private static final Map<Integer, LicenseType> map = new HashMap<Integer, LicenseType>();

  static {
    for ( LicenseType t : LicenseType.values() ) {
      map.put( t.code, t );
    }
  }

  private Integer code;

  private LicenseType( Integer code ) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  public static Set<Integer> getCodes() {
    return map.keySet();
  }

  // Returns null for any code with no constant, for example 2 or null.
  public static LicenseType fromCode( Integer code ) {
    return map.get( code );
  }
}
