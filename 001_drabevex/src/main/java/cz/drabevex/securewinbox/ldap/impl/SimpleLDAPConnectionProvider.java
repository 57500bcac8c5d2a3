/*
 * Supplies LDAP connections from the configured server list, either through the base class or by
 * rotating over the enabled servers, starting after the one used last. Rotation is tracked in
 * lastServer, which only getLoadBalancingConnection reads and updates. Alongside connections it
 * exposes the configured user attribute names, a domain id, a schema cache and per-string locking
 * for sync callers. It also decides which DNs may authenticate by matching lowercase
 * include/exclude suffixes. diagnose and testOfflineServers probe the servers directly and report
 * failures into a Messages collector.
 */
package cz.drabevex.securewinbox.ldap.impl;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.concurrent.SyncOnString;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.ldap.LDAPConnectionProvider;
import cz.drabevex.securewinbox.ldap.LDAPSchemaCache;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLDAPConnectionProvider extends LDAPConnectionProvider implements LDAPSyncConnector {

	private static final Logger log = LoggerFactory.getLogger(SimpleLDAPConnectionProvider.class);

	protected final String guidAttribute;
	protected final String userFirstNameAttribute;
	protected final String userMiddleNameAttribute;
	protected final String userSurnameAttribute;
	protected final Integer domain;
	protected final boolean loadBalancing;

	/**
	 * Index of the server that last gave a load-balanced connection; starting at 0 means the first
	 * rotation tries index 1 first when there are several servers.
	 */
	protected int lastServer;
	private final SyncOnString accessGuard = new SyncOnString();
	private final List<String> include, exclude;
	private final LDAPSchemaCache schema = new LDAPSchemaCache();

	public SimpleLDAPConnectionProvider(ConfigSection ldapInstance) {
		super(ldapInstance);

		// Lists are lowercased here because canAuthenticate lowercases the DN before matching
		// suffixes, so the matching is case-insensitive.
		this.include = StringList.toLowercaseList(ldapInstance.getValues("include"));
		this.exclude = StringList.toLowercaseList(ldapInstance.getValues("exclude"));

		Integer domainId;
		try {
			// A value that Integer.valueOf rejects does not fail construction: it is logged and
			// the domain falls back to 0.
			domainId = Integer.valueOf(ldapInstance.get("domain"));
		} catch (NumberFormatException e) {
			log.warn("Invalid domain ID specified in LDAPProvider: " + getId());
			domainId = 0;
		}
		this.domain = domainId;

		// Names are trimmed to empty strings, so a missing middle-name attribute becomes "" and
		// the sync task's isNotBlank checks leave it out.
		this.guidAttribute = ValueUtil.trimToEmpty(ldapInstance.get("guidAttribute"));
		this.userFirstNameAttribute = ValueUtil.trimToEmpty(ldapInstance.get("userFirstNameAttribute"));
		this.userMiddleNameAttribute = ValueUtil.trimToEmpty(ldapInstance.get("userMiddleNameAttribute"));
		this.userSurnameAttribute = ValueUtil.trimToEmpty(ldapInstance.get("userSurnameAttribute"));
		this.loadBalancing = ldapInstance.getBoolean("loadBalancing");
	}

	@Override
	public LDAPConnectionExt getConnection() throws LDAPException {
		if (loadBalancing) {
			return getLoadBalancingConnection();
		} else {
			return getFirstAvailableConnection();
		}
	}

	protected LDAPConnectionExt getFirstAvailableConnection() throws LDAPException {
		return super.getConnection();
	}

	/**
	 * Round robin: with 3 servers and lastServer=1, the order tried is 2, 0, 1. Disabled servers
	 * are passed over and a failed connect moves on to the next one.
	 */
	protected LDAPConnectionExt getLoadBalancingConnection() throws LDAPException {
		LDAPConnectionExt conn = null;
		LDAPException lastException = null;

		for (int i = 0; i < servers.size(); i++) {
			int serverIdx = (lastServer + i + 1) % servers.size();
			ServerAddress server = servers.get(serverIdx);
			if (server.isEnabled()) {
				try {
					conn = getConnection(server);
					// Only a successful connect moves the rotation point, so the next call starts
					// after the server that worked.
					lastServer = serverIdx;
					break;
				} catch (LDAPException e) {
					lastException = e;
				}
			}
		}

		// When every try failed, the last failure is rethrown; when no server was enabled, or the
		// list is empty, an LDAPException with result code 52 is built instead.
		if (conn == null) {
			if (lastException != null) {
				throw lastException;
			} else {
				throw new LDAPException("SERVER_CONNECT_ERROR", 52, "No LDAP servers available!");
			}
		} else {
			return conn;
		}
	}

	@Override
	public void accessLock(String lockId) {
		log.trace("acquire {}", lockId);
		accessGuard.acquire(lockId);
		log.trace("acquired {}", lockId);
	}

	@Override
	public void accessUnlock(String lockId) {
		log.trace("release {}", lockId);
		accessGuard.release(lockId);
		log.trace("released {}", lockId);
	}

	@Override
	public String getGUIDAttribute() {
		return guidAttribute;
	}

	@Override
	public String getUserFirstNameAttribute() {
		return userFirstNameAttribute;
	}

	@Override
	public String getUserMiddleNameAttribute() {
		return userMiddleNameAttribute;
	}

	@Override
	public String getUserSurnameAttribute() {
		return userSurnameAttribute;
	}

	@Override
	public void diagnose(Messages msgs) {
		// Every server is tried whether enabled or not, and each connection is closed right away
		// by try-with-resources.
		for (ServerAddress server : servers) {
			try (LDAPConnectionExt conn = getConnection(server)) {
				msgs.addSuccess(server + " - Connection test successfull.").addKey("connector/" + id);
			} catch (LDAPException e) {
				msgs.addError("connector/" + id, server + " - LDAP error: " + LDAP.errorMessage(e));
			}
		}
	}

	@Override
	public void testOfflineServers(Messages msgs, AtomicBoolean stopping) {
		// The debug line is only written when the first server in the list is disabled.
		if (log.isDebugEnabled() && !servers.isEmpty() && !servers.get(0).isEnabled()) {
			log.debug("Connector '{}': testing offline servers...", getId());
		}
		// Only disabled servers are probed. The stop flag is checked before each server and after
		// a successful connect.
		for (ServerAddress server : servers) {
			if (stopping.get()) {
				break;
			}
			if (!server.isEnabled()) {
				try (LDAPConnectionExt conn = getConnection(server)) {
					if (stopping.get()) {
						break;
					}
				} catch (LDAPException e) {
					msgs.addError("connector/" + id, server + " - LDAP error: " + LDAP.errorMessage(e));
				}
			}
		}
	}

	@Override
	public boolean canAuthenticate(String userDN) {
		// A DN passes when it ends with some include suffix (or none are configured) and with no
		// exclude suffix; e.g. "CN=Ann,OU=Staff,DC=corp" matches include "ou=staff,dc=corp".
		String userDNLower = userDN.toLowerCase();
		return match(userDNLower, include, true) && !match(userDNLower, exclude, false);
	}

	/**
	 * defaultVal applies only to a null or empty list: callers pass true for include (all allowed)
	 * and false for exclude (nothing excluded).
	 */
	private boolean match(String lowercaseDN, List<String> suffixes, boolean defaultVal) {
		if (suffixes == null || suffixes.isEmpty()) {
			return defaultVal;
		} else {
			return suffixes.stream().anyMatch(lowercaseDN::endsWith);
		}
	}

	@Override
	public boolean isLoadBalancing() {
		return loadBalancing;
	}

	@Override
	public LDAPSchemaCache getSchema() {
		return schema;
	}

	@Override
	public Integer getDomain() {
		return domain;
	}
}
