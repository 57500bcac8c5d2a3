/*
 * Ascending integer phase constants, with config and logger at the lowest end and LDAP and index
 * at the highest.
 */
package cz.drabevex.securewinbox.utils;

public final class StartUpPhases {

    public final static int CONFIG_PHASE = Integer.MIN_VALUE;

    public final static int LOGGER_PHASE = CONFIG_PHASE + 1;

    /**
     * Steps of ten leave gaps between phases, so service ends at Integer.MIN_VALUE + 30.
     */
    public final static int LICENSE_PHASE = LOGGER_PHASE + 9;

    public final static int MENU_PHASE = LICENSE_PHASE + 10;

    public final static int SERVICE_PHASE = MENU_PHASE + 10;

    public final static int LDAP_PHASE = Integer.MAX_VALUE - 10;

    public final static int INDEX_PHASE = Integer.MAX_VALUE;

    private StartUpPhases() {
        throw new AssertionError();
    }

}
