package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Opens bound connections to one LDAP server and closes them.
 */
public interface LDAPConnectionProvider {

    /** Returns a new connection bound as the provider's user, or throws. */
    LDAPConnection connect() throws LDAPException;

    /** Closes the connection; null is ignored and errors are not thrown. */
    void disconnect(LDAPConnection conn);
}
