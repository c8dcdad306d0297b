package com.talnolio.licensing;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * STAND-IN for the vendor's licence-signing public key. The vendor's key is not part of this
 * project, so this class holds another fixed RSA public key in its place: the public key of the
 * "DigiCert Global Root CA" certificate (SHA-256 fingerprint 43:48:A0:E9:...:C7:01:61) as shipped
 * in the JDK trust store. No private half of this key exists here, so no licence file or
 * activation code verifies against it.
 * <p/>
 * Verifies {@link UserLicense} signatures (SHA1withRSA).
 */
public class JRebelPublicKey {

  /** X.509 SubjectPublicKeyInfo of the RSA key, Base64 (DER). */
  private static final String KEY =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLO"
      + "llsBCSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97nh6Vfe63"
      + "SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt43C/dxC//AH2hdmoRBBY"
      + "Mql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7PT19sdl6gSzeRntwi5m3OFBqOasv+zbMU"
      + "ZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+j"
      + "kMOvJwIDAQAB";

  private static final PublicKey PUBLIC_KEY = decode(KEY);

  public static PublicKey getPublicKey() {
    return PUBLIC_KEY;
  }

  /**
   * Decodes a Base64 X.509 RSA public key. The constants are fixed, so a failure is a programming
   * error and is thrown unchecked.
   */
  static PublicKey decode(String base64) {
    try {
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Embedded public key cannot be decoded", e);
    }
  }
}
