package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Directory-specific way of making a user a member of a group.
 */
public interface LDAPGroupManager {

    /**
     * Adds the user to the group. A user that is already a member is not an error.
     */
    void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException;
}
