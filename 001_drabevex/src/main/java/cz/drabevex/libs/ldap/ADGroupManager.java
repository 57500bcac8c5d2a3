package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Group manager for Active Directory: the group's "member" value is written, and AD keeps the
 * user's memberOf back-link itself.
 */
public class ADGroupManager extends GenericGroupManager {

    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        addValue(conn, groupDN, "member", userDN);
    }
}
