package cz.drabevex.securewinbox.ldap;

import cz.drabevex.libs.app.Messages;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The getConnection contract from LDAPProvider still applies: it returns a connection or throws,
 * never null. Each accessLock(id) should be paired with accessUnlock for the same id.
 */
public interface LDAPSyncConnector extends LDAPProvider {

    /**
     * Zamek pro schedulery aby nebezely najednou, pokud mohou obe synchronizovat stejna data
     */
    void accessLock(String id);

    /**
     * Odemknuti zamku
     */
    void accessUnlock(String id);

    /**
     * GUID (immutableID/objectGUID/entryGUID)
     */
    String getGUIDAttribute();

    /**
     * This returns an attribute name, like getUserIdAttribute, not a value read from an entry.
     */
    String getUserFirstNameAttribute();

    String getUserMiddleNameAttribute();

    String getUserSurnameAttribute();

    /**
     * Test servers, user, searchbase, searchfilter
     * @param messages list of test messages
     */
    void diagnose(Messages messages);

    /**
     * Test offline ldap servers
     * @param messages list of test messages
     * @param cancelled cancellation flag
     */
    void testOfflineServers(Messages messages, AtomicBoolean cancelled);

    /**
     * Vrati priznak, jestli se dany uzivatel muze autentizovat
     */
    boolean canAuthenticate(String userName);

    /**
     * Vrati priznak, jestli dany LDAP pouziva zatezovaci rezim
     */
    boolean isLoadBalancing();

    /**
     * Vrati cache schema LDAPu
     */
    LDAPSchemaCache getSchema();

    Integer getDomain();

}
