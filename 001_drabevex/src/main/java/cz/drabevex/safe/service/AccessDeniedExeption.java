/*
 * Unchecked access-denied error whose message is always the fixed MESSAGE key.
 */
package cz.drabevex.safe.service;

public class AccessDeniedExeption extends SecurityException {

    public static final String MESSAGE = "m:access.denied";

    private static final long serialVersionUID = 1L;

    public AccessDeniedExeption() {
        super(MESSAGE);
    }
}
