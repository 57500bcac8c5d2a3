package cz.drabevex.securewinbox.ldap.impl;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task for testing an LDAP connector.
 */
public class ConnectorTestTask implements Runnable {

    /** Tested connector instance. */
    private final LDAPSyncConnector connector;

    /** If set, stop synchronization. */
    private final AtomicBoolean stopping;

    /**
     * Constructor.
     * @param connector tested connector instance.
     * @param stopping  if set, stop synchronization
     */
    public ConnectorTestTask(LDAPSyncConnector connector, AtomicBoolean stopping) {
        this.connector = connector;
        this.stopping = stopping;
    }

    @Override
    public void run() {
        // A new Messages is created on every run, so results do not build up across runs; nothing
        // reads them after the call returns.
        Messages msgs = new Messages();
        // The stopping flag is shared with the service, so a test in progress can end when the
        // service stops.
        connector.testOfflineServers(msgs, stopping);
    }
}
