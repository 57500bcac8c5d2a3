/*
 * Builds a one-element server list from separate host, port and SSL values, puts it into a copy of
 * the values under the key "servers", and runs LDAPValidator on that copy. LDAPValidator's
 * messages are collected on their own and then added to msg with hostKey.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.ServerAddress;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LDAPValidator for one server given by separate host, port and SSL values.
 */
public class SingleServerLDAPValidator implements ConfigValidator {

	private static final String SERVERS = "servers";

	private final String hostKey;
	private final String portKey;
	private final String sslKey;
	private final String usernameKey;
	private final String passwordKey;
	private String[] objectKeys = new String[0];

	public SingleServerLDAPValidator(String hostKey, String portKey, String sslKey, String usernameKey, String passwordKey) {
		this.hostKey = hostKey;
		this.portKey = portKey;
		this.sslKey = sslKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
	}

	public SingleServerLDAPValidator checkObjectExistence(String[] keys) {
		this.objectKeys = keys;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Working on a copy means that adding the server list leaves the caller's map unchanged.
		Map<String, Object> vals = new LinkedHashMap<>(values.getValues());
		try {
			ServerAddress server = new ServerAddress(values.get(hostKey), values.getInt(portKey),
					Boolean.parseBoolean(values.getOptional(sslKey, "false")));
			vals.put(SERVERS, Collections.singletonList(server));
		} catch (ConfigValueException e) {
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
			return false;
		}
		Messages ldapMsg = new Messages();
		boolean ret = new LDAPValidator(SERVERS, usernameKey, passwordKey).checkObjectExistence(objectKeys)
				.validate(config, section, new ConfigValues(values.getConfig(), section, vals), ldapMsg);
		msg.add(ldapMsg, hostKey);
		return ret;
	}
}
