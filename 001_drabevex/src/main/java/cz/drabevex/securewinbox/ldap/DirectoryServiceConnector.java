package cz.drabevex.securewinbox.ldap;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.DirectoryException;
import cz.drabevex.securewinbox.ldap.model.AbstractLDAPObject;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.EventService;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A configured user directory: it lists and browses its objects, verifies passwords and hands its
 * users to the synchronization into the program's domain.
 */
public interface DirectoryServiceConnector {

    String getId();

    boolean isEnabled();

    /** Tests the connection; results go to the messages. */
    void diagnose(Messages messages);

    /** Task synchronizing the directory's users into the connector's domain. */
    Runnable createSyncTask(AdminNotificationService adminNotifications, UserService userService,
            UsertagService usertagService, DomainService domainService, UserManagementService userManagementService,
            EventService eventService, String logFilePath, AtomicBoolean synchronizing, AtomicBoolean stopping);

    /** Task testing the servers that are offline. */
    Runnable createTestTask(AtomicBoolean stopping);

    /** Whether the password is the user's directory password. */
    boolean verifyUserPassword(User user, String password);

    /** Objects below dn. */
    List<AbstractLDAPObject> list(String dn, Messages messages);

    /** Objects below dn matching the query. */
    List<AbstractLDAPObject> search(String dn, String query, Messages messages);

    /** Attributes of the object dn by name. */
    Map<String, Object> readAttributes(String dn, Messages messages);

    /** Passes every user to the action; returns how many were passed. */
    int listSyncUsers(UserSyncAction syncAction, AtomicBoolean stopping) throws DirectoryException, AppException;

    /** Whether a user of this DN may sign in through the connector. */
    boolean canAuthenticate(String userDN);

    Integer getDomain();

    String getUserIdAttribute();

    String getGUIDAttribute();

    String getUserFirstNameAttribute();

    String getUserMiddleNameAttribute();

    String getUserSurnameAttribute();

    String getUserDisplayNameAttribute();

    String getUserShortDisplayNameAttribute();

    AttributeMapping getMailAttributeMapping();

    UserStatusSyncMode getUserStatusSyncMode();
}
