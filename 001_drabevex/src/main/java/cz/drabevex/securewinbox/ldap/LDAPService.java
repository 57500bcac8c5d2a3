package cz.drabevex.securewinbox.ldap;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.securewinbox.api.StatusService;

import java.io.File;
import java.util.List;

public interface LDAPService extends StatusService {

    /**
     * A connector is registered together with its configuration section. The other methods look
     * connectors up by id.
     */
    void addLDAPConnector(LDAPSyncConnector connector, ConfigSection config);

    List<LDAPSyncConnector> getConnectors();

    /** The LDAP connectors (the same list as getConnectors). */
    List<LDAPSyncConnector> getLDAPConnectors();

    void stop();

    LDAPSyncConnector getConnector(String id);

    /** The directory connector other than LDAP (Azure AD) of the id, or null. */
    DirectoryServiceConnector getDirectoryConnector(String id);

    File getSyncLogFile(String id);

    void synchronizeNow(String id);

    boolean isSynchronizing(String id);
    
}
