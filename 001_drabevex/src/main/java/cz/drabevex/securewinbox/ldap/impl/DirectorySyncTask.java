/*
 * Runs one synchronization of a connector into its domain. run checks the domain and the
 * connector, resets the counters and lets the connector call syncUser for each listed entry.
 * syncUser skips an entry without guid or uid, one named "admin", one whose uid belongs to a
 * different user of the domain, and one whose user has synchronization off. Otherwise it finds or
 * creates the user by guid, applies the status through syncStatus, and copies the directory fields
 * only for a new or enabled user. It then saves the user and its usertags. The three counters are
 * the run's state shared between run and the callback.
 */
package cz.drabevex.securewinbox.ldap.impl;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ldap.DirectoryEntry;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.UserStatusSyncMode;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.utils.ErrorUtil;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One synchronization run of a {@link DirectoryServiceConnector}: the users it lists are copied
 * into the connector's domain by the same rules as the LDAP synchronization ({@link UserSyncTask}),
 * their account status as the connector's status mode says, and their synced usertags.
 */
class DirectorySyncTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DirectorySyncTask.class);

    private final DirectoryServiceConnector connector;
    private final AdminNotificationService adminNotifications;
    private final UserService userService;
    private final UsertagService usertagService;
    private final ReadOnlyDomain domain;
    private final AtomicBoolean stopping;

    /**
     * Only syncUser changes these, and only the final log line reads them. An entry adds to at
     * most one of them. An existing disabled user whose status does not change adds to none, so
     * the found total can exceed their sum.
     */
    private int imported;
    private int updated;
    private int skipped;

    DirectorySyncTask(DirectoryServiceConnector connector, AdminNotificationService adminNotifications,
            UserService userService, UsertagService usertagService, ReadOnlyDomain domain, AtomicBoolean stopping) {
        this.connector = connector;
        this.adminNotifications = adminNotifications;
        this.userService = userService;
        this.usertagService = usertagService;
        this.domain = domain;
        this.stopping = stopping;
    }

    /** The caller ({@link UserSyncTask}) has claimed the run. */
    @Override
    public void run() {
        try {
            // Without a domain nothing is listed; the error is logged and also sent to the admins.
            if (domain == null) {
                logError("Domain '" + connector.getDomain() + "' not found -> user synchronization for connector '"
                        + connector.getId() + "' failed! Edit connector configuration to fix this.");
                return;
            }
            if (!connector.isEnabled()) {
                log.warn("Connector '" + connector.getId() + "' is disabled.");
                return;
            }
            // Reset here so that running the same task again does not add to the previous counts.
            imported = 0;
            updated = 0;
            skipped = 0;
            log.info("starting user synchronization of '{}' into domain '{}'", connector.getId(), domain.getName());
            // syncUser becomes the connector's per-entry callback. The returned total is the
            // number of entries the connector passed, including skipped ones.
            int total = connector.listSyncUsers(this::syncUser, stopping);
            log.info("finished user synchronization: users found: {} skipped: {} imported: {} updated: {}",
                    total, skipped, imported, updated);
        } catch (Exception | Error e) {
            // Whatever ErrorUtil does not rethrow is logged and reported to the admins under this
            // connector's notification key.
            ErrorUtil.rethrowIfNeeded(e);
            log.error("failed user synchronization!", e);
            logError("failed user synchronization! " + e.getMessage());
        }
    }

    private void syncUser(DirectoryEntry entry) throws AppException {
        String uuid = entry.getGuid();
        String uid = entry.getUserId();
        // Both values are needed: the guid is the key the user is found by, and the uid becomes
        // its username.
        if (ValueUtil.isBlank(uuid) || ValueUtil.isBlank(uid)) {
            log.warn("user " + entry.getDn() + " has no id or user name -> skipping");
            skipped++;
            return;
        }
        // The match is exact, so a different case such as "Admin" is not caught here.
        if ("admin".equals(uid)) {
            log.warn("user " + entry.getDn() + " uid='admin' -> skipping (admin user synchronization is not allowed)");
            skipped++;
            return;
        }
        // The guid lookup is not limited to a domain, while the username lookup is. For example,
        // if "jdoe" in this domain belongs to guid A and the entry carries guid B, the entry is
        // skipped and A's user is left as it is.
        User user = userService.getByUuid(uuid);
        User uidUser = userService.getByUsername(domain.getId(), uid);
        if (uidUser != null && !uuid.equals(uidUser.getUuid())) {
            log.warn("existing user with uid='" + uid + "' (but different UUID) found in database -> skipping " + entry.getDn());
            skipped++;
            return;
        }
        if (user == null) {
            user = userService.newUser(domain);
            user.setUuid(uuid);
        } else if (!user.getSync()) {
            log.warn("user " + user.getUsername() + " has disabled synchronization -> skipping " + entry.getDn());
            skipped++;
            return;
        }
        // Taken before save, so a user saved for the first time in this call still counts as
        // imported.
        boolean newUser = ValueUtil.isZero(user.getId());
        // The status goes first so that its result decides the next branch. A user just enabled by
        // the directory gets its fields copied in this same call. A user just disabled keeps its
        // old fields but is still saved.
        boolean statusChanged = syncStatus(entry, user);
        // as in the LDAP synchronization, a disabled user is left unchanged (only its status follows the directory)
        if (newUser || user.getEnabled()) {
            user.setDomain(domain.getId());
            user.setConnector(connector.getId());
            user.setUsername(uid);
            user.setDn(entry.getDn());
            user.setFirstName(entry.getFirstName());
            // When no middle-name attribute is mapped, an existing middle name is kept rather than
            // overwritten.
            if (ValueUtil.isNotBlank(connector.getUserMiddleNameAttribute())) {
                user.setMiddleName(entry.getMiddleName());
            }
            user.setLastName(entry.getSurname());
            user.setMail(entry.getMail());
            user.setSync(Boolean.TRUE);
        } else if (!statusChanged) {
            // A disabled user whose status is unchanged: nothing is saved and no counter moves.
            return;
        }
        userService.save(user);
        // Runs after save, so a new user's id is the one given to saveUsertags. A disabled user
        // keeps the usertags it had.
        if (user.getEnabled()) {
            Set<Integer> tagIds = usertagService.readUsertagIds(domain.getId(), entry.getUsertags());
            usertagService.saveUsertags(user.getId(), tagIds, false);
        }
        if (newUser) {
            log.info("imported '{}'", user.getUsername());
            imported++;
        } else {
            log.info("updated '{}'", user.getUsername());
            updated++;
        }
    }

    /** Applies the directory account status as the mode says; true when it changed the user. */
    private boolean syncStatus(DirectoryEntry entry, User user) {
        // Example: with ENABLE_TO_DISABLE, an enabled user whose directory account is disabled
        // becomes disabled, but a disabled user is never enabled again. With NONE the target stays
        // equal to the current status, so nothing changes.
        UserStatusSyncMode mode = connector.getUserStatusSyncMode();
        boolean enabled = ValueUtil.isTrue(user.getEnabled());
        boolean target = enabled;
        if (mode == UserStatusSyncMode.ENABLE_TO_DISABLE && !entry.isEnabled()) {
            target = false;
        } else if (mode == UserStatusSyncMode.ENABLE_AND_DISABLE) {
            target = entry.isEnabled();
        }
        if (target != enabled) {
            log.info("user '{}' {} as in the directory", user.getUsername(), target ? "enabled" : "disabled");
            user.setEnabled(target);
            return true;
        }
        return false;
    }

    private void logError(String message) {
        log.error(message);
        // Each connector has its own notification key, "sync." followed by its id.
        adminNotifications.sendAdminNotification("sync." + connector.getId(), "synchronization error", message);
    }
}
