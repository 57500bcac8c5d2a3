/*
 * Reads one LDAP connector's settings from a ConfigSection at construction and exposes them
 * through the LDAPProvider getters, deriving a search filter and a group attribute from the server
 * type. getConnection() walks the configured server list in order and delegates each attempt to
 * getConnection(ServerAddress). That helper sets each ServerAddress's enabled flag on success or
 * failure, so the server objects carry state between calls. A server that fails once is skipped by
 * later getConnection() calls until its flag is set back to true.
 */
package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.ValueUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default LDAP connection provider
 * See also: {@link LDAPAgentConnectionProvider}, {@link LDAPSyncConnector}
 * 
 */
public class LDAPConnectionProvider implements LDAPProvider {
    private static final Logger log = LoggerFactory.getLogger(LDAPConnectionProvider.class);

    protected final String id;
    /**
     * The only field that can change after construction, through setEnabled; it is the
     * connector-level switch, separate from each server's own flag.
     */
    protected boolean enabled;
    /** type of LDAP server */
    protected final LDAPServerType serverType;
    // parametry pro pripojeni k serverum a jejich vyhledavani
    protected final List<ServerAddress> servers;
    protected final String user;
    protected final String password;
    protected final String searchBase;
    protected final boolean searchSubtree;
    protected final String searchFilter;
    protected final String userIdAttribute;
    protected final String groupMembershipAttribute;
    protected final DerefAliases derefAliases;
    
    /**
     * serverType must be assigned before the filter and membership attribute, since both are
     * derived from it; an unknown ldapServerType or derefAliases name makes the enum valueOf throw
     * IllegalArgumentException and aborts construction.
     */
    public LDAPConnectionProvider(ConfigSection ldapInstance) {

        // parametry LDAPu
        id = ldapInstance.getInstanceID();
        enabled = ldapInstance.getBoolean("enabled");
        serverType = LDAPServerType.valueOf(ldapInstance.get("ldapServerType"));
        servers = ldapInstance.getObjects("ldapServers", ServerAddress.class);
        user = ldapInstance.get("mgrUser");
        password = ldapInstance.get("mgrPassword");
        searchBase = LDAPUtil.normalizedContainer(ldapInstance.get("searchBase"));
        searchSubtree = ldapInstance.getBoolean("searchSubtree");
        String filter = ldapInstance.get("searchFilter");
        // A configured filter is kept apart from trimming; otherwise the default for serverType is
        // used.
        if (ValueUtil.isBlank(filter)) {
            log.debug("no search filter provided in connector +connector configuration -> using default");
            searchFilter = createDefaultSearchFilter(serverType);
        } else {
            searchFilter = filter.trim();
        }
        userIdAttribute = ValueUtil.trimToEmpty(ldapInstance.get("userIdAttribute"));
        groupMembershipAttribute = memberOfAttr(serverType);
        String deref = ldapInstance.get("derefAliases");
        // A blank value selects NEVER; otherwise the text must match a DerefAliases constant name
        // exactly.
        derefAliases = ValueUtil.isBlank(deref) ? DerefAliases.NEVER : DerefAliases.valueOf(deref);
    }

    /**
     * Returns LDAP connection instance. If the connection could not be established to any server, a LDAP exception is thrown. 
     * @return
     * @throws LDAPException
     */
    @Override
    public LDAPConnectionExt getConnection() throws LDAPException {
        LDAPConnectionExt conn = null;
        LDAPException lastException = null;

        // Tries servers in list order and stops at the first success. Example: A enabled but
        // unreachable, B disabled, C enabled: A fails and is marked disabled, B is skipped without
        // an attempt, and C's connection is returned.
        for (ServerAddress server : servers) {
            
            if (!server.isEnabled()) {
                continue;
            }
            try {
                conn = getConnection(server);
            } catch (LDAPException e) {
                lastException = e;
                continue;
            }
            break;
        }

        // If at least one enabled server was tried, the last failure is rethrown; if the list is
        // empty or every server was already disabled, a new LDAPException with code 52 is thrown,
        // so null is never returned.
        if (conn == null) {
            if (lastException != null) {
                throw lastException;
            }
            throw new LDAPException("SERVER_CONNECT_ERROR", 52, "No LDAP servers available!");
        }
        return conn;
    }
    
    /**
     * Creates and returns a new connection to LDAP server 
     * @param server server address with port & ssl flag
     * @return
     * @throws LDAPException
     */
    protected LDAPConnectionExt getConnection(ServerAddress server) throws LDAPException {
        // Binds with the manager credentials and records the outcome on the server object: failure
        // disables it and rethrows the original exception, success enables it. A newly failing
        // server is logged as an error, a repeat failure only at debug.
        final LDAPConnectionExt conn;
        try {
            conn = LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), user, password);
            log.debug("{}: new LDAP connection: {}", conn, server);
        } catch (LDAPException e) {
            if (server.isEnabled()) {
                log.error("marking server '{}' as disabled (reason: {})", server, LDAP.errorMessage(e));
            } else if (log.isDebugEnabled()) {
                log.debug("server '{}' is already disabled (reason: {})", server, LDAP.errorMessage(e));
            }
            server.setEnabled(false);
            throw e;
        }
        if (!server.isEnabled()) {
            log.debug("marking server '{}' as enabled", server);
        }
        server.setEnabled(true);
        return conn;        
    }

    @Override
    public String getManagerDN() {
        return user;
    }
    
    public List<ServerAddress> getServers() {
        return servers;
    }
    
    @Override
    public String getSearchBase() {
        return searchBase;
    }

    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only the connector flag reported by isEnabled, not the server flags that
     * getConnection() checks.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getSearchScope() {
        // true searches the whole subtree below searchBase, false only its direct children.
        return searchSubtree ? LDAPConnection.SCOPE_SUB : LDAPConnection.SCOPE_ONE;
    }

    @Override
    public String getSearchFilter() {
        return searchFilter;
    }

    @Override
    public String getUserIdAttribute() {
        return userIdAttribute;
    }

    @Override
    public String getGroupMembershipAttribute() {
        return groupMembershipAttribute;
    }
    
    @Override
    public LDAPServerType getServerType() {
        return serverType;
    }

    @Override
    public DerefAliases getDerefAliases() {
        return derefAliases;
    }
    
    private String createDefaultSearchFilter(LDAPServerType type) {
        final String defaultFilter;
        // EDIR excludes entries with loginDisabled=true; AD requires objectCategory=person and
        // objectClass=user and excludes entries matched by the userAccountControl clause; any
        // other type gets the plain person filter.
        switch (type) {
        case EDIR:
            defaultFilter = "(&(objectClass=person)(!(loginDisabled=true)))";
            break;
        case AD:
            defaultFilter = "(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
            break;
        default:
            defaultFilter = "(objectClass=person)";
            break;
        }
        return defaultFilter;
    }
    
    private String memberOfAttr(LDAPServerType type) {
        String result;
        // Only AD uses memberOf; every other server type, EDIR included, gets groupMembership.
        if (type == LDAPServerType.AD) {
            result = "memberOf";
        } else {
            result = "groupMembership";
        }
        return result;
    }

}
