package com.talnolio.ls.validation;

/**
 * The licences have no free managed seat left.
 */
public class NoFreeSeatLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoFreeSeatLicenseException() {
        super("No free seats left in the licenses");
    }
}
