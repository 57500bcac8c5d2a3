package cz.drabevex.securewinbox.ldap;

import cz.drabevex.securewinbox.ex.AppException;

/**
 * What a synchronization does with each user a connector lists.
 */
@FunctionalInterface
public interface UserSyncAction {

    void accept(DirectoryEntry entry) throws AppException;
}
