/*
 * Holds a signed license: the license bytes contain a Java-serialized Map, and signature holds an
 * RSA signature over exactly those bytes. The loadInstance overloads deserialize a whole
 * UserLicense from a file or byte array. They then check it with selfVerify against the caller's
 * public key, so any instance they return has passed verification. toBytes and writeToDisk
 * serialize the whole object, signature included, in the form loadInstance reads back. getData
 * decodes the payload Map again on every call.
 */
package com.talnolio.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer . RewrittenAccessor
@PropertiesEnhancer . GeneratedAccessor
public class UserLicense implements Serializable {

  private static final Logger log = LoggerFactory.getLogger( UserLicense . class );

  // Serialized licenses only load while this value matches. Changing it makes existing files fail
  // with an IOException, which loadInstance reports as a LicenseFileException.
  static final long serialVersionUID = 0x1L;

  private byte[] signature;
  // These bytes are both the signed content that selfVerify checks and the source getData decodes.
  private byte[] license;

  private Map dataMap;

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature( byte[] signature ) {
    this . signature = signature;
  }

  public byte[] getLicense() {
    return license;
  }

  public void setLicense( byte[] license ) {
    this . license = license;
  }

  @SuppressWarnings("unchecked")
  public Map getData() {
    // Builds a new Map from the license bytes on each call. It returns null after a debug log when
    // the bytes cannot be read or name a class that is not available.
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream( license );
      ObjectInputStream ois = new ObjectInputStream( bais );
      return ( Map ) ois . readObject();
    } catch ( IOException e ) {
      log . debug( "License bytes not available", e );
    } catch ( ClassNotFoundException e ) {
      log . debug( "License bytes are corrupted?", e );
    }
    return null;
  }

  // Returns true only when signature is a valid SHA1withRSA signature over license for pubKey. Any
  // security exception, such as an unusable key or a badly encoded signature, yields false instead
  // of propagating.
  public boolean selfVerify( PublicKey pubKey ) {
    try {
      // The provider instance is passed directly to getInstance, so verification does not depend
      // on BouncyCastle being registered with Security.
      BouncyCastleProvider bcp = new BouncyCastleProvider();
      Signature sig = Signature.getInstance( "SHA1withRSA", bcp );
      sig . initVerify( pubKey );
      sig . update( license );
      return sig . verify( signature );
    } catch ( GeneralSecurityException e ) {
      log . debug( "Something is wrong and the verification is indeterminate", e );
      return false;
    }
  }

  public byte[] toBytes() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The stream is closed before toByteArray so that buffered object data has reached baos. If
      // an IOException occurs, the message is logged and whatever baos holds is still returned.
      ObjectOutputStream oos = new ObjectOutputStream( baos );
      oos . writeObject( this );
      oos . close();
    } catch ( IOException e ) {
      log . debug( "Unable to return serialized UserLicense, what?" );
    }
    return baos . toByteArray();
  }

  // Writes the same serialized form that loadInstance(File, PublicKey) expects. Failures propagate
  // as IOException, and closing in finally flushes the stream.
  public void writeToDisk( File dstFile ) throws IOException {
    ObjectOutputStream oos = null;
    try {
      OutputStream out = new FileOutputStream( dstFile );
      oos = new ObjectOutputStream( out );
      oos . writeObject( this );
    } finally {
      IOUtils.closeQuietly( oos );
    }
  }

  public static UserLicense loadInstance( File srcLicenseFile, PublicKey pubKey ) throws LicenseFileException {
    try {
      // A missing or unreadable file raises an IOException, which becomes a LicenseFileException.
      return loadInstance( new FileInputStream( srcLicenseFile ), pubKey );
    } catch ( IOException e ) {
      throw new LicenseFileException( "Problem accessing license file", e );
    }
  }

  public static UserLicense loadInstance( byte[] licenseBytes, PublicKey pubKey ) throws LicenseFileException {
    return loadInstance( new ByteArrayInputStream( licenseBytes ), pubKey );
  }

  @SuppressWarnings("unchecked")
  private static UserLicense loadInstance( InputStream license, PublicKey pubKey ) throws LicenseFileException {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream( license );
      UserLicense ul = ( UserLicense ) ois . readObject();

      // Verification runs on the deserialized object's own fields, so an object whose bytes or
      // signature do not match the key is rejected rather than returned.
      boolean verificationResult = ul . selfVerify( pubKey );
      if ( !verificationResult )
        throw new LicenseFileException( "Unable to load license. License verification failed.", null );

      return ul;


    } catch ( IOException e ) {
      throw new LicenseFileException( "Problem accessing license file", e );
    } catch ( ClassNotFoundException e ) {
      throw new LicenseFileException( "Problem parsing license file", e );
    } finally {
      IOUtils.closeQuietly( ois );
    }
  }

}
