package cz.drabevex.securewinbox.ldap;

/**
 * How a synchronization carries the directory account status over to the program's user:
 * not at all, only disabling (an account disabled in the directory disables the user), or both
 * disabling and enabling again.
 */
public enum UserStatusSyncMode {
    NONE, ENABLE_TO_DISABLE, ENABLE_AND_DISABLE;

    /** The mode named by the setting; ENABLE_TO_DISABLE (the configured default) when unset or unknown. */
    public static UserStatusSyncMode valueOfWithDefault(String name) {
        if (name != null) {
            for (UserStatusSyncMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name.trim())) {
                    return mode;
                }
            }
        }
        return ENABLE_TO_DISABLE;
    }
}
