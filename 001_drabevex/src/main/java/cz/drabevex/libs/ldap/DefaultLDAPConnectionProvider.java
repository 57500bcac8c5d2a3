/*
 * Hands out connections to one server, each bound as the same fixed account, by passing the stored
 * settings to LDAP.connect; disconnect closes a connection and only logs a failure at debug level.
 */
package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

/**
 * Connection provider for a single server and a fixed bind account.
 */
public class DefaultLDAPConnectionProvider implements LDAPConnectionProvider {

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String userDN;
    private final String password;

    public DefaultLDAPConnectionProvider(String host, int port, boolean ssl, String userDN, String password) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.userDN = userDN;
        this.password = password;
    }

    @Override
    public LDAPConnection connect() throws LDAPException {
        // Uses the overload without a timeout, so the default plain or JSSE socket factory is
        // used, and a connection whose bind fails is closed before the exception propagates.
        return LDAP.connect(host, port, ssl, userDN, password);
    }

    @Override
    public void disconnect(LDAPConnection conn) {
        // A null connection is skipped, as the interface promises.
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (LDAPException e) {
                LDAP.log.debug("failed to disconnect: {}", LDAP.errorMessage(e));
            }
        }
    }
}
