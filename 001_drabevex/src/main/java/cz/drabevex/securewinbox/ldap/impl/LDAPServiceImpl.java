package cz.drabevex.securewinbox.ldap.impl;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.azure.AzureAdConnector;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.EventService;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the LDAP service.
 */
public class LDAPServiceImpl implements LDAPService, ServerLifeCycle {

    /** Logging. */
    private final static Logger log = LoggerFactory.getLogger(LDAPServiceImpl.class);

    /** List of connectors. */
    private final List<LDAPSyncConnector> connectors = new ArrayList<>(1);

    /** Map from connector ID to connector. */
    private final Map<String, LDAPSyncConnector> connectorMap = new TreeMap<>();

    /** Map from connector ID to the directory connectors other than LDAP (Azure AD). */
    private final Map<String, DirectoryServiceConnector> directoryMap = new TreeMap<>();

    /** Map of synchronization statuses for each connector ID. */
    private final Map<String, AtomicBoolean> syncStatus = new TreeMap<>();

    /** Scheduler for LDAP synchronization tasks. */
    private ScheduledExecutorService scheduler;

    /** Interval in seconds in which the connectors are tested. */
    private int connectorTestIntervalSeconds;

    /** Access to domain users. */
    private final UserService userService;

    /** Access to domains. */
    private final DomainService domainService;

    /** If set, stop synchronization. */
    private final AtomicBoolean stopping = new AtomicBoolean(false);

    /** Base path of logs. */
    private final String logPathBase;

    /** True if the service is started and running. */
    private boolean started = false;

    /** Access to administrator notifications. */
    @Resource
    private AdminNotificationService adminNotifications;

    /** Services the synchronization of a directory connector takes. */
    @Resource
    private UsertagService usertagService;

    @Resource
    private UserManagementService userManagementService;

    @Resource
    private EventService eventService;

    /** Application configuration. */
    private final Config config;

    /**
     * Constructor.
     * @param config            server configuration
     * @param userService       access to domain users
     * @param domainService     access to domains
     * @param logPathBase       base path of logs
     */
    public LDAPServiceImpl(Config config, UserService userService, DomainService domainService, String logPathBase) {
        this.config = config;
        this.userService = userService;
        this.domainService = domainService;
        this.logPathBase = logPathBase;
    }

    /**
     * If the LDAP servers are defined, init the LDAP connection provider.
     * @param ldapInstance  LDAP config ${ldapInstance}
     * @return              LDAP connection provider
     */
    private LDAPSyncConnector initLDAPConnectionProvider(ConfigSection ldapInstance) {
        List<ServerAddress> servers = ldapInstance.getObjects("ldapServers", ServerAddress.class);
        LDAPSyncConnector lc;
        // A null server list makes this return null, and start() then skips the instance.
        if (servers != null) {
            int ldapConnectionPoolSize = ldapInstance.getInt("ldapConnectionPoolSize");
            // A pool size of 0 selects the unpooled provider; any other value is passed to the
            // pooled provider as its size.
            if (ldapConnectionPoolSize == 0) {
                lc = new SimpleLDAPConnectionProvider(ldapInstance);
            } else {
                lc = new PooledLDAPConnectionProvider(ldapInstance, ldapConnectionPoolSize);
            }
        } else {
            log.debug("no LDAP servers defined -> skipping LDAP connection provider setup");
            lc = null;
        }
        return lc;
    }

    /**
     * Clear all data.
     */
    public void clear() {
        // The same flag instance is reset rather than replaced, so tasks created after a restart
        // are not told to stop at once.
        stopping.set(false);
        connectors.clear();
        connectorMap.clear();
        directoryMap.clear();
        syncStatus.clear();
    }

    /**
     * Add LDAP connector.
     * @param lcp         connection provider
     * @param ldapInstance  LDAP config ${ldapInstance}
     */
    @Override
    public void addLDAPConnector(LDAPSyncConnector lcp, ConfigSection ldapInstance) {
        connectors.add(lcp);
        // IDs are lowercased so that getConnector, getSyncStatus and isSynchronizing match
        // regardless of case. A second connector whose ID differs only in case replaces the map
        // entries, but both stay in the list.
        connectorMap.put(lcp.getId().toLowerCase(), lcp);
        // One flag per connector, shared by the periodic and on-demand sync tasks and read by
        // isSynchronizing.
        AtomicBoolean synchronizing = new AtomicBoolean(false);
        syncStatus.put(lcp.getId().toLowerCase(), synchronizing);

        boolean syncEnabled = ldapInstance.getBoolean("sync");
        if (lcp.isEnabled() && syncEnabled) {
            int interval = ldapInstance.getInt("synchronizationInterval");
            String connector = lcp.getId();
            String logFilePath = getSyncLogFile(connector).getAbsolutePath();
            // NOTE: The scheduled tasks should handle all exceptions.
            // Otherwise they are cancelled.
            scheduler.scheduleWithFixedDelay(new UserSyncTask(
                    lcp, adminNotifications, userService, domainService, logFilePath, synchronizing, stopping),
                    5, interval, TimeUnit.SECONDS);
            // The test interval is used as both the initial delay and the period, so it must also
            // be positive.
            scheduler.scheduleWithFixedDelay(new ConnectorTestTask(lcp, stopping),
                    connectorTestIntervalSeconds, connectorTestIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Add a directory connector other than LDAP; its tasks are scheduled as an LDAP connector's.
     * @param connector   directory connector
     * @param instance    its config section
     */
    private void addDirectoryConnector(DirectoryServiceConnector connector, ConfigSection instance) {
        directoryMap.put(connector.getId().toLowerCase(), connector);
        AtomicBoolean synchronizing = new AtomicBoolean(false);
        syncStatus.put(connector.getId().toLowerCase(), synchronizing);
        if (connector.isEnabled() && instance.getBoolean("sync")) {
            scheduler.scheduleWithFixedDelay(createSyncTask(connector, synchronizing),
                    5, instance.getInt("synchronizationInterval"), TimeUnit.SECONDS);
            scheduler.scheduleWithFixedDelay(connector.createTestTask(stopping),
                    connectorTestIntervalSeconds, connectorTestIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    private Runnable createSyncTask(DirectoryServiceConnector connector, AtomicBoolean synchronizing) {
        return connector.createSyncTask(adminNotifications, userService, usertagService, domainService,
                userManagementService, eventService, getSyncLogFile(connector.getId()).getAbsolutePath(),
                synchronizing, stopping);
    }

    /**
     * Start synchronization of the specified connector NOW.
     * @param connectorID connector ID
     */
    @Override
    public void synchronizeNow(String connectorID) {
        LDAPSyncConnector conn = getConnector(connectorID);
        DirectoryServiceConnector directory = getDirectoryConnector(connectorID);
        if (conn != null) {
            AtomicBoolean synchronizing = getSyncStatus(connectorID);
            String logFilePath = getSyncLogFile(conn.getId()).getAbsolutePath();
            scheduler.schedule(new UserSyncTask(
                    conn, adminNotifications, userService, domainService, logFilePath, synchronizing, stopping),
                    0, TimeUnit.SECONDS);
        } else if (directory != null) {
            scheduler.schedule(createSyncTask(directory, getSyncStatus(connectorID)), 0, TimeUnit.SECONDS);
        } else {
            // An unknown ID is only logged; the caller gets no error.
            log.warn("Invalid connector ID '" + connectorID + "' -> sync failed");
        }
    }

    /**
     * Get synchronization status for the specified connector ID.
     * @param connectorID connector ID
     * @return synchronization status
     */
    private AtomicBoolean getSyncStatus(String connectorID) {
        // Returns null for an unknown ID.
        return syncStatus.get(connectorID.toLowerCase());
    }

    /**
     * Get log file for the specified synchronization connector.
     * @param connector connector ID
     * @return log file
     */
    @Override
    public File getSyncLogFile(String connector) {
        return new File(logPathBase, "sync-" + connector + ".log");
    }

    @Override
    public LDAPSyncConnector getConnector(String connectorID) {
        return connectorMap.get(connectorID.toLowerCase());
    }

    @Override
    public DirectoryServiceConnector getDirectoryConnector(String connectorID) {
        return directoryMap.get(connectorID.toLowerCase());
    }

    @Override
    public void diagnose(String target, Messages msgs) {
        log.debug("running connector diagnostics for '{}'", target);
        for (LDAPSyncConnector connector : this.connectors) {
            diagnose(target, connector.getId(), connector.isEnabled(), connector::diagnose, msgs);
        }
        for (DirectoryServiceConnector connector : this.directoryMap.values()) {
            diagnose(target, connector.getId(), connector.isEnabled(), connector::diagnose, msgs);
        }
    }

    private static void diagnose(String target, String id, boolean enabled, Consumer<Messages> diagnose, Messages msgs) {
        // A null target diagnoses every connector. Otherwise the match is exact and
        // case-sensitive, unlike getConnector.
        if (target != null && !target.equals("connector/" + id)) {
            return;
        }
        if (enabled) {
            diagnose.accept(msgs);
        } else {
            msgs.addInfo("connector/" + id, "Connector '" + id + "' is disabled.");
        }
    }

    // ### ServerLifeCycle methods ###

    public void start() {
        // Clearing first keeps a restart from adding every connector twice.
        clear();
        // Three threads are shared by the sync and test tasks of all connectors, so with more
        // connectors tasks wait their turn.
        scheduler = Executors.newScheduledThreadPool(3);
        connectorTestIntervalSeconds = config.getInt("connectorTestIntervalSeconds");
        for (ConfigSection ldapInstance : config.getInstances("ldap")) {
            LDAPSyncConnector lcp = initLDAPConnectionProvider(ldapInstance);
            if (lcp != null) {
                addLDAPConnector(lcp, ldapInstance);
            }
        }
        for (ConfigSection azureAdInstance : config.getInstances("azureAd")) {
            addDirectoryConnector(new AzureAdConnector(azureAdInstance), azureAdInstance);
        }
        // The directory is created only after tasks are scheduled; the 5 second initial delay
        // comes before the first periodic sync.
        File logPath = new File(this.logPathBase);
        if (!logPath.exists() && !logPath.mkdirs()) {
            log.warn("Failed to create LDAP sync log directory: " + logPathBase);
        }
        this.started = true;
    }

    public boolean isRunning() {
        return this.started;
    }

    public int getPhase() {
        return Integer.MAX_VALUE - 10;
    }

    @Override
    public void stop() {
        // The flag is set before shutdown so running tasks can see it and end within the grace
        // period.
        this.stopping.set(true);
        if (this.scheduler != null) {
            stopScheduler();
            // Clearing the reference makes a second stop() skip shutdown; start() creates a new
            // scheduler.
            this.scheduler = null;
        }
        this.started = false;
    }

    /**
     * Stop the scheduler used to run synchronization tasks.
     * This is done in a graceful manner so that each task gets some time
     * to finish, but if they do not, they are cancelled.
     */
    private void stopScheduler() {
        this.scheduler.shutdown();
        try {
            log.debug("stopping LDAP scheduler: awaiting termination");
            // Running tasks get 60 seconds, then shutdownNow interrupts them and waits 10 more
            // seconds.
            if (!this.scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                log.warn("stopping LDAP scheduler: not terminated after 60 seconds -> cancel jobs");
                this.scheduler.shutdownNow();
                log.debug("Shutdown LDAP scheduler: awaiting termination of jobs");
                if (!this.scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                    log.warn("stopping LDAP scheduler: not terminated after 10 seconds");
                } else {
                    log.debug("stopping LDAP scheduler: terminated");
                }
            } else {
                log.debug("stopping LDAP scheduler: terminated");
            }
        } catch (InterruptedException ie) {
            log.warn("stopping LDAP scheduler: interrupted -> re-cancelling jobs");
            this.scheduler.shutdownNow();
            // Restores the interrupt status so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public List<LDAPSyncConnector> getConnectors() {
        // This is the live internal list, not a copy.
        return connectors;
    }

    @Override
    public List<LDAPSyncConnector> getLDAPConnectors() {
        return connectors;
    }

    @Override
    public boolean isSynchronizing(String connectorID) {
        AtomicBoolean status = getSyncStatus(connectorID);
        if (log.isDebugEnabled()) {
            log.debug(connectorID + " status: " + status);
        }
        // An unknown ID reports false.
        return status != null && status.get();
    }
}
