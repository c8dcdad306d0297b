package com.talnolio.licensing;

/**
 * A licence file (or licence bytes) could not be read or parsed.
 */
public class LicenseFileException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
