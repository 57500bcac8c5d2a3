/*
 * Phase numbers for Spring lifecycle ordering. Lower phases start first and stop last, so config
 * and logging start before license, menu and services, and LDAP and index start last.
 */
package cz.drabevex.securewinbox.api;

/**
 * Faze startu komponent.
 * 
 */
public final class StartUpPhases {

    public static final int CONFIG_PHASE = Integer.MIN_VALUE;

    public static final int LOGGER_PHASE = Integer.MIN_VALUE + 1;

    public static final int LICENSE_PHASE = Integer.MIN_VALUE + 10;

    public static final int MENU_PHASE = Integer.MIN_VALUE + 20;

    public static final int SERVICE_PHASE = Integer.MIN_VALUE + 30;

    public static final int LDAP_PHASE = Integer.MAX_VALUE - 10;

    public static final int INDEX_PHASE = Integer.MAX_VALUE;

    private StartUpPhases() {
        throw new AssertionError();
    }

}
