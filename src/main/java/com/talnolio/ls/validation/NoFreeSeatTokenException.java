package com.talnolio.ls.validation;

/**
 * The access token (group) has no free seat left.
 */
public class NoFreeSeatTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoFreeSeatTokenException() {
        super("No free seats left in the token");
    }
}
