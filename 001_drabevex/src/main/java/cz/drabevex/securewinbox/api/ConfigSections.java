/*
 * String keys naming the configuration sections, kept as constants so every lookup uses the same
 * spelling.
 */
package cz.drabevex.securewinbox.api;

public final class ConfigSections {

    public static final String GENERAL_SECTION_KEY = "general";
    public static final String GENERAL_SAB_SECTION_KEY = "generalSwb";
    public static final String LOGGING_SECTION_KEY = "logging";
    public static final String SYSLOG_SECTION_KEY = "syslog";
    public static final String DATABASE_SECTION_KEY = "db";
    public static final String NOTIFY_SECTION_KEY= "notify";
    public static final String SAFE_SECTION_KEY= "passwordsafe";  
    public static final String SWB_SECTION_KEY= "swb";    
    public static final String LDAP_SECTION_KEY= "ldap";
    public static final String KSHIELD_SECTION_KEY="kshield";
    public static final String LDAP_AGENT_SECTION_KEY= "ldapAgent";

    /**
     * Throwing here means that even a reflective call to this constructor cannot produce an
     * instance.
     */
    private ConfigSections() {
        throw new AssertionError();
    }
}
