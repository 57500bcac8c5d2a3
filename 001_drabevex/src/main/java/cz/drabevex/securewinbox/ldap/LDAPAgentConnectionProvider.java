/*
 * Extends the base LDAP provider with one extra setting, the default user domain. It is read once
 * at construction, normalised by ValueUtil.trimToEmpty, and returned unchanged by the getter.
 */
package cz.drabevex.securewinbox.ldap;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.ValueUtil;

/**
 * Provider LDAP connection pro Agenta - obsahuje default uzivatelskou domenu
 * @see LDAPConnectionProvider
 *
 */
public class LDAPAgentConnectionProvider extends LDAPConnectionProvider {

    private final String defaultUserDomain;
    
    public LDAPAgentConnectionProvider(ConfigSection cs) {
        super(cs);
        defaultUserDomain = ValueUtil.trimToEmpty(cs.get("defaultUserDomain"));
    }
    
    public String getDefaultUserDomain() {
        return defaultUserDomain;
    }

}
