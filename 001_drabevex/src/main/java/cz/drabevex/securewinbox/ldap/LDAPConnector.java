/*
 * Declares the contract for an LDAP source: lending out and taking back LDAPConnection objects,
 * lock and unlock calls keyed by the requestor's CN, search settings (base, filter, scope, user id
 * and GUID attributes, domain), a schema cache, a load-balancing switch, and diagnostics that
 * report into Messages.
 */
package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;

import java.util.concurrent.atomic.AtomicBoolean;

public interface LDAPConnector {

    String getID();

    /**
     * Declared to throw LDAPException, the only member here that declares a checked exception.
     */
    LDAPConnection getConnection() throws LDAPException;

    void releaseConnection(LDAPConnection connection);

    void accessLock(String requestorUserCN);

    void accessUnlock(String requestorUserCN);

    String getSearchBase();

    String getUserIdAttribute();

    String getGUIDAttribute();

    boolean isEnabled();

    void diagnose(Messages messages);

    void testOfflineServers(Messages messages, AtomicBoolean cancel);

    boolean canAuthenticate(String requestorUserCN);

    int getSearchScope();

    boolean isLoadBalancing();

    void setLoadBalancing(boolean loadBalancing);

    LDAPSchemaCache getSchema();

    String getDomain();

    String getSearchFilter();

}
