package com.talnolio.licensing;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the vendor's public key that verifies the signatures rebel clients send to the
 * License Server. The vendor's key is not part of this project, so this class holds another fixed
 * RSA public key in its place: the public key of the "GlobalSign Root CA - R3" certificate
 * (SHA-256 fingerprint CB:B5:22:D7:...:C9:63:C5:3B) as shipped in the JDK trust store. No private
 * half of this key exists here, so no client signature verifies against it.
 */
public class JRebelToLicenseServer2PublicKey {

  private static final Logger log = LoggerFactory.getLogger(JRebelToLicenseServer2PublicKey.class);

  /** X.509 SubjectPublicKeyInfo of the RSA key, Base64 (DER). */
  private static final String KEY =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzCV2kHkGeCIW9cCDtoTKKJ79BXYRxa2I"
      + "cvxGAkPHsoqdBF8kyy5L4WCCRuFSqwyBR3Bs3WTR6/Usow+CPQwrrpfXthSGEHm7OxOAd4wI4UnS"
      + "amIvH176lmjfiSeVOJ8G1z7JyyZZDXPesMjpJg6DFcbvW4vSBGDKSaYo9mk79svIKJHlnYphVzes"
      + "dBTcdOA67nIvLpz70Lu/9T0A4QYz6IIrrlOmOhZzjN1BDiA6wLSnoemyT5AuMmDpV8u5BJJoaOU4"
      + "JmB1sp93/5EU764gSfytQBVI0QIxYRleuJfvrXe3ZJp6v1/BE++bYvsNbOBUaRapA9pu6YOTcXbG"
      + "aYWCFwIDAQAB";

  private static final PublicKey PUBLIC_KEY = JRebelPublicKey.decode(KEY);

  /**
   * Verifies a SHA1withRSA signature over the UTF-8 bytes of data. Returns false for a null or
   * malformed signature and on any verification error.
   */
  public static boolean validateSignature(String data, byte[] signature) {
    if (data == null || signature == null) {
      return false;
    }
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(PUBLIC_KEY);
      sig.update(data.getBytes(StandardCharsets.UTF_8));
      return sig.verify(signature);
    } catch (Exception e) {
      log.debug("Client signature verification failed", e);
      return false;
    }
  }
}
