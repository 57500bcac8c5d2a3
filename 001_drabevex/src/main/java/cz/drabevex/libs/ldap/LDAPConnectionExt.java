package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSocketFactory;

/**
 * LDAP connection that can be used in try-with-resources: close() ends the session.
 */
public class LDAPConnectionExt extends LDAPConnection implements AutoCloseable {

    public LDAPConnectionExt() {
        super();
    }

    public LDAPConnectionExt(LDAPSocketFactory factory) {
        super(factory);
    }

    /**
     * Disconnects from the server; errors are not thrown (a closed connection stays closed).
     */
    @Override
    public void close() {
        try {
            if (isConnected()) {
                disconnect();
            }
        } catch (LDAPException e) {
            LDAP.log.debug("failed to disconnect: {}", LDAP.errorMessage(e));
        }
    }

    @Override
    public String toString() {
        return "LDAP@" + Integer.toHexString(System.identityHashCode(this)) + "[" + getHost() + ":" + getPort() + "]";
    }
}
