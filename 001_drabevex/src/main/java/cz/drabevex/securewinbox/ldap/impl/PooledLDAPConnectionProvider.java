/*
 * Keeps a bounded queue of idle LDAP connections so that a connection a caller closes can be
 * handed to the next caller instead of being dropped. getConnection takes an idle connection
 * without waiting, discards it if it is no longer alive, and rebinds it as the provider's user
 * when its bound DN differs; otherwise it falls back to the parent provider for a fresh
 * connection. Every connection handed out is wrapped in PooledLDAPConnection, which forwards each
 * LDAP operation to the wrapped connection. The wrapper's close puts that connection back into the
 * queue and disconnects it only when the queue is full. The queue caps how many idle connections
 * are kept, not how many are open at once.
 */
package cz.drabevex.securewinbox.ldap.impl;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPControl;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPExtendedOperation;
import com.novell.ldap.LDAPExtendedResponse;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPMessageQueue;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPResponseQueue;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchQueue;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.LDAPSocketFactory;
import com.novell.ldap.LDAPUnsolicitedNotificationListener;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.securewinbox.ldap.LDAPUtil;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooled LDAP connection provider implementation.
 */
public class PooledLDAPConnectionProvider extends SimpleLDAPConnectionProvider {

    /**
     * Shared by the provider and its inner wrapper class, so release and close messages from
     * wrappers go to the same logger as checkout messages.
     */
    protected static final Logger log = LoggerFactory.getLogger(PooledLDAPConnectionProvider.class);

    /**
     * Holds raw idle connections, never the wrappers; ArrayBlockingQueue makes poll and offer
     * atomic, so two concurrent checkouts cannot both take the same queued entry.
     */
    protected final BlockingQueue<LDAPConnectionExt> connectionPool;

    /**
     * maxPoolSize becomes the fixed queue capacity and must be at least 1, since
     * ArrayBlockingQueue rejects a capacity of zero or less with IllegalArgumentException. It
     * limits only the idle connections kept for reuse. With capacity 2 and five connections in
     * use, all five stay open; when they are closed, the first two closed go back to the queue and
     * the other three are disconnected.
     */
    public PooledLDAPConnectionProvider(ConfigSection ldapInstance, int maxPoolSize) {
        super(ldapInstance);
        connectionPool = new ArrayBlockingQueue<>(maxPoolSize);
    }

    /**
     * Returns a wrapper on every successful path, so callers always release through
     * PooledLDAPConnection.close rather than holding the raw connection.
     */
    @Override
    public LDAPConnectionExt getConnection() throws LDAPException {
        // poll does not block: on an empty queue it returns null at once, and a new connection is
        // obtained below instead of waiting for another caller to release one.
        LDAPConnectionExt conn = connectionPool.poll();
        if (conn != null) {
            // A queued connection may have died while idle, or been disconnected through the
            // wrapper before it was closed; the liveness check keeps such entries from reaching a
            // caller.
            if (conn.isConnectionAlive()) {
                String authenticationDN = conn.getAuthenticationDN();

                log.debug("auth: {}", authenticationDN);

                // Callers can rebind a borrowed connection as another DN through the wrapper's
                // bind methods, and that binding survives the return to the queue; comparing with
                // the provider's user restores the expected identity. The comparison ignores only
                // case. "CN=Service,O=Org" matches "cn=service,o=org" and skips the bind, while
                // the same DN written with extra spaces counts as different and triggers a rebind.
                if (!authenticationDN.equalsIgnoreCase(user)) {
                    log.debug("{}: reauthenticating {}", conn, user);
                    try {
                        // Uses the inherited user and password, so on success the caller receives
                        // the connection bound as the provider's user.
                        LDAP.bind(conn, user, password);
                    } catch (Throwable e) {
                        // A connection whose bind failed is in an unknown authentication state, so
                        // it is disconnected rather than handed out or queued again, and the
                        // failure is rethrown to the caller.
                        log.debug("{}: closing connection after failed bind", conn);
                        LDAPUtil.disconnect(conn);
                        throw e;
                    }
                }
            } else {
                log.debug("{}: closing dead connection", conn);
                LDAPUtil.disconnect(conn);
                // Clearing the reference routes control to the fresh-connection branch below, so a
                // dead entry is replaced rather than reported as an error.
                conn = null;
            }
        }
        // Reached when the queue was empty or its head was dead. Only one queued entry is examined
        // per call, so a second dead entry further back stays queued until a later checkout
        // reaches it.
        if (conn == null) {
            conn = super.getConnection();
        }
        // A new wrapper is created on each checkout, even when the underlying connection is
        // reused.
        return new PooledLDAPConnection(conn);
    }

    /**
     * Non-static so that close can reach the enclosing provider's queue; a wrapper returns its
     * connection to the provider that created it. Because methods forward to the wrapped
     * connection, state a caller changes persists on that connection after it is queued for the
     * next caller, including bind identity, constraints, socket timeout, TLS and notification
     * listeners. Of these, only the bind DN is checked and corrected at checkout.
     */
    protected class PooledLDAPConnection extends LDAPConnectionExt {

        /**
         * Every forwarded method acts on this reference, not on state inherited from
         * LDAPConnectionExt.
         */
        private final LDAPConnectionExt conn;

        /**
         * Takes the connection without checking it; getConnection has already checked liveness and
         * binding, or obtained the connection fresh.
         */
        PooledLDAPConnection(LDAPConnectionExt conn) {
            this.conn = conn;
        }

        /**
         * Abandon requests go to the wrapped connection, so they cancel operations that were
         * started on that same underlying connection.
         */
        public void abandon(int msgId, LDAPConstraints constraints) throws LDAPException {
            conn.abandon(msgId, constraints);
        }

        public void abandon(int msgId) throws LDAPException {
            conn.abandon(msgId);
        }

        public void abandon(LDAPMessageQueue queue, LDAPConstraints constraints) throws LDAPException {
            conn.abandon(queue, constraints);
        }

        public void abandon(LDAPMessageQueue queue) throws LDAPException {
            conn.abandon(queue);
        }

        public void abandon(LDAPSearchResults results, LDAPConstraints constraints) throws LDAPException {
            conn.abandon(results, constraints);
        }

        public void abandon(LDAPSearchResults results) throws LDAPException {
            conn.abandon(results);
        }

        /**
         * The response-queue variants return the queue from the wrapped connection, so results are
         * read from it rather than from the wrapper.
         */
        public void add(LDAPEntry entry, LDAPConstraints constraints) throws LDAPException {
            conn.add(entry, constraints);
        }

        public LDAPResponseQueue add(LDAPEntry entry, LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.add(entry, responseQueue, constraints);
        }

        public LDAPResponseQueue add(LDAPEntry entry, LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.add(entry, responseQueue);
        }

        public void add(LDAPEntry entry) throws LDAPException {
            conn.add(entry);
        }

        /**
         * A listener added here stays registered on the underlying connection after close and can
         * receive notifications while another caller holds it.
         */
        public void addUnsolicitedNotificationListener(LDAPUnsolicitedNotificationListener listener) {
            conn.addUnsolicitedNotificationListener(listener);
        }

        /**
         * A bind through the wrapper changes the identity of the underlying connection and
         * persists after close. The next getConnection that takes it sees the differing DN and
         * binds back as the provider's user.
         */
        public void bind(int version, String dn, byte[] password, LDAPConstraints constraints) throws LDAPException {
            conn.bind(version, dn, password, constraints);
        }

        public LDAPResponseQueue bind(int version, String dn, byte[] password,
                                      LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.bind(version, dn, password, responseQueue, constraints);
        }

        public LDAPResponseQueue bind(int version, String dn, byte[] password,
                                      LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.bind(version, dn, password, responseQueue);
        }

        public void bind(int version, String dn, byte[] password) throws LDAPException {
            conn.bind(version, dn, password);
        }

        public void bind(int version, String dn, String password, LDAPConstraints constraints) throws LDAPException {
            conn.bind(version, dn, password, constraints);
        }

        public void bind(int version, String dn, String password) throws LDAPException {
            conn.bind(version, dn, password);
        }

        public void bind(String dn, String password, LDAPConstraints constraints) throws LDAPException {
            conn.bind(dn, password, constraints);
        }

        /**
         * SASL binds forward the same way; the authentication DN they leave behind is what the
         * next checkout compares.
         */
        public void bind(String dn, String password, Map props, Object callbackHandler, LDAPConstraints constraints)
                throws LDAPException {
            conn.bind(dn, password, props, callbackHandler, constraints);
        }

        public void bind(String dn, String password, Map props, Object callbackHandler) throws LDAPException {
            conn.bind(dn, password, props, callbackHandler);
        }

        public void bind(String dn, String password, String[] mechanisms, Map props, Object callbackHandler,
                         LDAPConstraints constraints) throws LDAPException {
            conn.bind(dn, password, mechanisms, props, callbackHandler, constraints);
        }

        public void bind(String dn, String password, String[] mechanisms, Map props, Object callbackHandler)
                throws LDAPException {
            conn.bind(dn, password, mechanisms, props, callbackHandler);
        }

        public void bind(String dn, String password) throws LDAPException {
            conn.bind(dn, password);
        }

        /**
         * Unlike the other methods, cloning is not forwarded to the wrapped connection but handled
         * by the superclass on the wrapper itself.
         */
        public Object clone() {
            return (PooledLDAPConnection) super.clone();
        }

        public boolean compare(String dn, LDAPAttribute attr, LDAPConstraints constraints) throws LDAPException {
            return conn.compare(dn, attr, constraints);
        }

        public LDAPResponseQueue compare(String dn, LDAPAttribute attr,
                                         LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.compare(dn, attr, responseQueue, constraints);
        }

        public LDAPResponseQueue compare(String dn, LDAPAttribute attr, LDAPResponseQueue responseQueue)
                throws LDAPException {
            return conn.compare(dn, attr, responseQueue);
        }

        public boolean compare(String dn, LDAPAttribute attr) throws LDAPException {
            return conn.compare(dn, attr);
        }

        /**
         * Connecting to another host also carries into the queue, since close offers back this
         * same object.
         */
        public void connect(String host, int port) throws LDAPException {
            conn.connect(host, port);
        }

        public void delete(String dn, LDAPConstraints constraints) throws LDAPException {
            conn.delete(dn, constraints);
        }

        public LDAPResponseQueue delete(String dn, LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.delete(dn, responseQueue, constraints);
        }

        public LDAPResponseQueue delete(String dn, LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.delete(dn, responseQueue);
        }

        public void delete(String dn) throws LDAPException {
            conn.delete(dn);
        }

        /**
         * Disconnecting through the wrapper closes the underlying connection but does not detach
         * it from the provider. A later close still offers it to the queue, where the liveness
         * check at checkout discards it.
         */
        public void disconnect() throws LDAPException {
            conn.disconnect();
        }

        public void disconnect(LDAPConstraints constraints) throws LDAPException {
            conn.disconnect(constraints);
        }

        public LDAPResponseQueue extendedOperation(LDAPExtendedOperation op, LDAPConstraints constraints,
                                                   LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.extendedOperation(op, constraints, responseQueue);
        }

        public LDAPExtendedResponse extendedOperation(LDAPExtendedOperation op, LDAPConstraints constraints)
                throws LDAPException {
            return conn.extendedOperation(op, constraints);
        }

        public LDAPResponseQueue extendedOperation(LDAPExtendedOperation op, LDAPResponseQueue responseQueue)
                throws LDAPException {
            return conn.extendedOperation(op, responseQueue);
        }

        public LDAPExtendedResponse extendedOperation(LDAPExtendedOperation op) throws LDAPException {
            return conn.extendedOperation(op);
        }

        public LDAPSchema fetchSchema(String dn) throws LDAPException {
            return conn.fetchSchema(dn);
        }

        /**
         * getConnection reads this value on the raw connection, not through the wrapper, when
         * deciding whether to rebind.
         */
        public String getAuthenticationDN() {
            return conn.getAuthenticationDN();
        }

        public String getAuthenticationMethod() {
            return conn.getAuthenticationMethod();
        }

        public LDAPConstraints getConstraints() {
            return conn.getConstraints();
        }

        public String getHost() {
            return conn.getHost();
        }

        public int getPort() {
            return conn.getPort();
        }

        public Object getProperty(String name) {
            return conn.getProperty(name);
        }

        public int getProtocolVersion() {
            return conn.getProtocolVersion();
        }

        public LDAPControl[] getResponseControls() {
            return conn.getResponseControls();
        }

        public Object getSaslBindCallbackHandler() {
            return conn.getSaslBindCallbackHandler();
        }

        public Map getSaslBindProperties() {
            return conn.getSaslBindProperties();
        }

        public String getSchemaDN() throws LDAPException {
            return conn.getSchemaDN();
        }

        public String getSchemaDN(String dn) throws LDAPException {
            return conn.getSchemaDN(dn);
        }

        public LDAPSearchConstraints getSearchConstraints() {
            return conn.getSearchConstraints();
        }

        public LDAPSocketFactory getSocketFactory() {
            return conn.getSocketFactory();
        }

        public int getSocketTimeOut() {
            return conn.getSocketTimeOut();
        }

        public boolean isBound() {
            return conn.isBound();
        }

        public boolean isConnected() {
            return conn.isConnected();
        }

        /**
         * Forwards the same test that getConnection applies before reusing a queued connection.
         */
        public boolean isConnectionAlive() {
            return conn.isConnectionAlive();
        }

        public boolean isTLS() {
            return conn.isTLS();
        }

        public void modify(String dn, LDAPModification mod, LDAPConstraints constraints) throws LDAPException {
            conn.modify(dn, mod, constraints);
        }

        public LDAPResponseQueue modify(String dn, LDAPModification mod, LDAPResponseQueue responseQueue,
                                        LDAPConstraints constraints) throws LDAPException {
            return conn.modify(dn, mod, responseQueue, constraints);
        }

        public LDAPResponseQueue modify(String dn, LDAPModification mod, LDAPResponseQueue responseQueue)
                throws LDAPException {
            return conn.modify(dn, mod, responseQueue);
        }

        public void modify(String dn, LDAPModification mod) throws LDAPException {
            conn.modify(dn, mod);
        }

        public void modify(String dn, LDAPModification[] mods, LDAPConstraints constraints) throws LDAPException {
            conn.modify(dn, mods, constraints);
        }

        public LDAPResponseQueue modify(String dn, LDAPModification[] mods, LDAPResponseQueue responseQueue,
                                        LDAPConstraints constraints) throws LDAPException {
            return conn.modify(dn, mods, responseQueue, constraints);
        }

        public LDAPResponseQueue modify(String dn, LDAPModification[] mods, LDAPResponseQueue responseQueue)
                throws LDAPException {
            return conn.modify(dn, mods, responseQueue);
        }

        public void modify(String dn, LDAPModification[] mods) throws LDAPException {
            conn.modify(dn, mods);
        }

        public LDAPEntry read(String dn, LDAPSearchConstraints constraints) throws LDAPException {
            return conn.read(dn, constraints);
        }

        public LDAPEntry read(String dn, String[] attrs, LDAPSearchConstraints constraints) throws LDAPException {
            return conn.read(dn, attrs, constraints);
        }

        public LDAPEntry read(String dn, String[] attrs) throws LDAPException {
            return conn.read(dn, attrs);
        }

        public LDAPEntry read(String dn) throws LDAPException {
            return conn.read(dn);
        }

        public void removeUnsolicitedNotificationListener(LDAPUnsolicitedNotificationListener listener) {
            conn.removeUnsolicitedNotificationListener(listener);
        }

        public void rename(String dn, String newRdn, boolean deleteOldRdn, LDAPConstraints constraints)
                throws LDAPException {
            conn.rename(dn, newRdn, deleteOldRdn, constraints);
        }

        public LDAPResponseQueue rename(String dn, String newRdn, boolean deleteOldRdn,
                                        LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.rename(dn, newRdn, deleteOldRdn, responseQueue, constraints);
        }

        public LDAPResponseQueue rename(String dn, String newRdn, boolean deleteOldRdn,
                                        LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.rename(dn, newRdn, deleteOldRdn, responseQueue);
        }

        public void rename(String dn, String newRdn, boolean deleteOldRdn) throws LDAPException {
            conn.rename(dn, newRdn, deleteOldRdn);
        }

        public void rename(String dn, String newRdn, String newParentDN, boolean deleteOldRdn,
                           LDAPConstraints constraints) throws LDAPException {
            conn.rename(dn, newRdn, newParentDN, deleteOldRdn, constraints);
        }

        public LDAPResponseQueue rename(String dn, String newRdn, String newParentDN, boolean deleteOldRdn,
                                        LDAPResponseQueue responseQueue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.rename(dn, newRdn, newParentDN, deleteOldRdn, responseQueue, constraints);
        }

        public LDAPResponseQueue rename(String dn, String newRdn, String newParentDN, boolean deleteOldRdn,
                                        LDAPResponseQueue responseQueue) throws LDAPException {
            return conn.rename(dn, newRdn, newParentDN, deleteOldRdn, responseQueue);
        }

        public void rename(String dn, String newRdn, String newParentDN, boolean deleteOldRdn) throws LDAPException {
            conn.rename(dn, newRdn, newParentDN, deleteOldRdn);
        }

        /**
         * Search overloads forward unchanged, including any constraints and queue passed in.
         */
        public LDAPSearchResults search(String base, int scope, String filter, String[] attrs, boolean typesOnly,
                                        LDAPSearchConstraints constraints) throws LDAPException {
            return conn.search(base, scope, filter, attrs, typesOnly, constraints);
        }

        public LDAPSearchQueue search(String base, int scope, String filter, String[] attrs, boolean typesOnly,
                                      LDAPSearchQueue queue, LDAPSearchConstraints constraints)
                throws LDAPException {
            return conn.search(base, scope, filter, attrs, typesOnly, queue, constraints);
        }

        public LDAPSearchQueue search(String base, int scope, String filter, String[] attrs, boolean typesOnly,
                                      LDAPSearchQueue queue) throws LDAPException {
            return conn.search(base, scope, filter, attrs, typesOnly, queue);
        }

        public LDAPSearchResults search(String base, int scope, String filter, String[] attrs, boolean typesOnly)
                throws LDAPException {
            return conn.search(base, scope, filter, attrs, typesOnly);
        }

        /**
         * Raw requests bypass the typed operations and go straight to the wrapped connection's
         * message handling.
         */
        public LDAPMessageQueue sendRequest(LDAPMessage message, LDAPMessageQueue queue, LDAPConstraints constraints)
                throws LDAPException {
            return conn.sendRequest(message, queue, constraints);
        }

        public LDAPMessageQueue sendRequest(LDAPMessage message, LDAPMessageQueue queue) throws LDAPException {
            return conn.sendRequest(message, queue);
        }

        /**
         * Constraints and the socket timeout set here stay on the underlying connection after it
         * is returned to the queue. The next caller inherits them unless it sets its own.
         */
        public void setConstraints(LDAPConstraints constraints) {
            conn.setConstraints(constraints);
        }

        public void setSocketTimeOut(int timeout) {
            conn.setSocketTimeOut(timeout);
        }

        /**
         * TLS started or stopped here remains in effect on the queued connection for later
         * callers, because close does not reset it.
         */
        public void startTLS() throws LDAPException {
            conn.startTLS();
        }

        public void stopTLS() throws LDAPException {
            conn.stopTLS();
        }

        /**
         * offer does not block: it returns false when the queue is at capacity, and the surplus
         * connection is then disconnected instead of kept. With capacity 1 and one idle connection
         * already queued, closing a second wrapper disconnects its connection. The raw connection
         * is queued, not the wrapper, and close checks neither liveness nor binding; both are
         * checked at the next checkout.
         */
        @Override
        public void close() {
            log.debug("{}: releasing LDAP connection: ", conn);

            if (!connectionPool.offer(conn)) {
                log.debug("{}: closing LDAP connection: ", conn);
                LDAPUtil.disconnect(conn);
            }
        }

        /**
         * Delegating makes this wrapper print the same text as the raw connection that the log
         * lines in getConnection and close format, so one connection can be followed across
         * checkout and release.
         */
        @Override
        public String toString() {
            return conn.toString();
        }
    }
}
