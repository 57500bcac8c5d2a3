package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Group manager for eDirectory, where a membership is stored on both sides: the group gets
 * member and equivalentToMe, the user gets groupMembership and securityEquals.
 */
public class EDirGroupManager extends GenericGroupManager {

    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        addValue(conn, groupDN, "member", userDN);
        addValue(conn, groupDN, "equivalentToMe", userDN);
        addValue(conn, userDN, "groupMembership", groupDN);
        addValue(conn, userDN, "securityEquals", groupDN);
    }
}
