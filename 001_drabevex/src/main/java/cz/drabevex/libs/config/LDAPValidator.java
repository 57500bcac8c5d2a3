/*
 * Checks LDAP settings by binding to the listed servers in order and, once one accepts, reading
 * each configured object DN to prove it exists. Server errors are collected in a separate Messages
 * and added under serversKey only when no server accepts. Object errors go to the object's own
 * key. Any connection that was opened is disconnected in finally, and values that are already
 * stored skip the whole check.
 */
package cz.drabevex.libs.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The LDAP servers listed under serversKey must take a bind with the manager name and password;
 * with checkObjectExistence() the objects named by those values must exist.
 */
public class LDAPValidator implements ConfigValidator {

	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	/**
	 * Empty unless checkObjectExistence is called; each call replaces the list.
	 */
	private List<String> objectKeys = Arrays.asList();
	/**
	 * Zero until setTimeout is called; the public connect also passes zero.
	 */
	private int timeoutMillis;

	public LDAPValidator(String serversKey, String usernameKey, String passwordKey) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
	}

	public LDAPValidator checkObjectExistence(String... keys) {
		this.objectKeys = Arrays.asList(keys);
		return this;
	}

	public LDAPValidator setTimeout(long timeout, TimeUnit unit) {
		this.timeoutMillis = (int) unit.toMillis(timeout);
		return this;
	}

	/**
	 * A connection bound to the first server that takes the bind, or null; the errors of the
	 * servers tried go to msg.
	 */
	public static LDAPConnection connect(List<ServerAddress> servers, String username, String password, Messages msg) {
		return connect(servers, username, password, msg, 0);
	}

	private static LDAPConnection connect(List<ServerAddress> servers, String username, String password, Messages msg, int timeoutMillis) {
		for (ServerAddress server : servers) {
			try {
				// Returns on the first successful bind, so a later server is tried only after
				// every earlier one has failed. An empty list returns null and adds no messages.
				return LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), username, password, timeoutMillis);
			} catch (LDAPException e) {
				msg.addError(server.getHost() + ":" + server.getPort() + " - " + LDAP.errorMessage(e));
			}
		}
		return null;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Stored values skip the network check and pass.
		if (values.isStored()) {
			return true;
		}
		LDAPConnection conn = null;
		try {
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			Messages connMsg = new Messages();
			conn = connect(servers, values.getOptional(usernameKey, ""), values.getOptional(passwordKey, ""), connMsg, timeoutMillis);
			if (conn == null) {
				msg.add(connMsg, serversKey);
				return false;
			}
			boolean ret = true;
			for (String key : objectKeys) {
				String dn = values.getOptional(key, "");
				// Empty DNs and "root" in any case are not looked up.
				if (dn.isEmpty() || "root".equalsIgnoreCase(dn)) {
					continue;
				}
				try {
					// Only whether the read succeeds matters; its result is discarded.
					conn.read(dn, new String[] { "1.1" });
				} catch (LDAPException e) {
					msg.addError(key, "Object '" + dn + "' not found: " + LDAP.errorMessage(e)).t("cfg.err.ldapobject", dn);
					ret = false;
				}
			}
			return ret;
		} catch (ConfigValueException e) {
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (LDAPException e) {
					// closing only
				}
			}
		}
	}
}
