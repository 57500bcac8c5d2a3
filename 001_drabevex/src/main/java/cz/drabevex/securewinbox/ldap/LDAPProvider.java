package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.ldap.LDAPConnectionExt;

/**
 * LDAP connection provider interface.
 * See also {@link LDAPConnectionProvider}, {@link LDAPAgentConnectionProvider} and {@link LDAPSyncConnector}
 * 
 */
public interface LDAPProvider {

    /**
     * Unique ID (instance name) of LDAP connector
     * @return
     */
    String getId();

    /**
     * Returns new LDAP connection or throws exception (does not return null)
     */
    LDAPConnectionExt getConnection() throws LDAPException;

    /**
     * Search base
     * @return
     */
    String getSearchBase();

    /**
     * LDAP connection enabled?
     * @return
     */
    boolean isEnabled();

    /**
     * Search scope from configuration
     * @return
     */
    int getSearchScope();

    /**
     * LDAP search filter
     * @return
     */
    String getSearchFilter();

    /**
     * User identificator attribute (sAMAccountName, cn, uid,...)
     */
    String getUserIdAttribute();

    /**
     * Attribute contains user groups
     */
    String getGroupMembershipAttribute();
    
    /**
     * Returns cannonical manager dn (username)
     */
    String getManagerDN();
    
    /**
     * Returns server type 
     */
    LDAPServerType getServerType();

    /**
     * When searches dereference aliases
     */
    DerefAliases getDerefAliases();
}
