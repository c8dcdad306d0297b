package com.talnolio.ls.enums;

/**
 * Outcome of the failover's connection test against the primary server, with the text shown on
 * the failover settings page.
 */
public enum PrimaryConnectionTestResult {
  SUCCESS("Connection to the primary server succeeded."),
  INVALID_URL("The primary server URL is not valid."),
  CONNECTION_FAILED("Unable to connect to the primary server."),
  INVALID_TOKEN("The primary server refused the token."),
  NOT_A_PRIMARY("The server at this URL is itself a failover server.");

  private final String message;

  private PrimaryConnectionTestResult(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
