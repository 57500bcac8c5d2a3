package cz.drabevex.securewinbox.ldap;

import java.util.Collection;

/**
 * One user as a directory connector hands it to the synchronization, with the values already
 * picked by the connector's attribute mapping (null when the directory has none).
 */
public interface DirectoryEntry {

    /** Address of the entry in the directory. */
    String getDn();

    /** Immutable id of the user in the directory; the program's users are keyed by it. */
    String getGuid();

    /** Login name. */
    String getUserId();

    String getFirstName();

    String getMiddleName();

    String getSurname();

    String getDisplayName();

    String getShortDisplayName();

    String getMail();

    /** Whether the account may sign in to the directory. */
    boolean isEnabled();

    /** Usertags the user gets from the connector and from its groups. */
    Collection<String> getUsertags();
}
