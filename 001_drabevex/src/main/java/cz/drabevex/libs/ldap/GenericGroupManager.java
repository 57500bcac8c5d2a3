package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

/**
 * Group manager for a standard LDAP directory: the membership is the group's "member" value.
 */
public class GenericGroupManager implements LDAPGroupManager {

    @Override
    public void addUserToGroup(LDAPConnection conn, String userDN, String groupDN) throws LDAPException {
        addValue(conn, groupDN, "member", userDN);
    }

    /**
     * Adds one value to an attribute; a value already present counts as added.
     */
    protected static void addValue(LDAPConnection conn, String dn, String attribute, String value) throws LDAPException {
        try {
            conn.modify(dn, new LDAPModification(LDAPModification.ADD, new LDAPAttribute(attribute, value)));
        } catch (LDAPException e) {
            if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
                throw e;
            }
        }
    }
}
