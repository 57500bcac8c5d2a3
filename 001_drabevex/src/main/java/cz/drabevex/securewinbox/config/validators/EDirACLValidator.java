/*
 * Validates LDAP access settings by connecting with the configured servers and credentials and
 * checking the rights held on a container against an ACL profile. validate reads the four keyed
 * values, normalizes the container DN and hands them to doValidate, which opens the connection and
 * runs the rights check. Both LDAPUtil calls report problems into the shared Messages. The result
 * is decided only by whether that Messages holds an error afterward.
 */
package cz.drabevex.securewinbox.config.validators;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.securewinbox.ldap.AclProfile;
import cz.drabevex.securewinbox.ldap.LDAPUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDirACLValidator extends ConfigValidatorBase {

	private static final Logger log = LoggerFactory.getLogger(EDirACLValidator.class);

	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String containerKey;
	/**
	 * Profile the rights are checked against; the four-argument constructor uses
	 * AclProfile.DEFAULT.
	 */
	private final AclProfile aclProfile;

	public EDirACLValidator(String serversKey, String usernameKey, String passwordKey, String containerKey) {
		this(serversKey, usernameKey, passwordKey, containerKey, AclProfile.DEFAULT);
	}

	public EDirACLValidator(String serversKey, String usernameKey, String passwordKey, String containerKey, AclProfile aclProfile) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.containerKey = containerKey;
		this.aclProfile = aclProfile;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Values marked as stored skip the live LDAP check and pass.
		if (values.isStored()) {
			return true;
		}
		try {
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			String containerDN = LDAPUtil.normalizedContainer(values.get(containerKey));
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			doValidate(servers, containerDN, username, password, msg);
		} catch (ConfigValueException e) {
			// A bad or missing value becomes an error under its own key, and no connection is
			// attempted.
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		// Looks at all of msg, so errors added before this validator ran also make it fail.
		return !msg.contains(Message.Severity.ERROR);
	}

	private void doValidate(List<ServerAddress> servers, String containerDN, String username, String password, Messages msg) {
		// try-with-resources closes the connection after the rights check, including when the
		// check throws.
		try (LDAPConnectionExt conn = LDAPUtil.connect(servers, username, password, msg)) {
			LDAPUtil.checkAccessRights(conn, containerDN, username, aclProfile, msg);
		} catch (LDAPException e) {
			// An LDAPException is only logged at debug level; it fails validation only through
			// errors the LDAPUtil calls already put into msg.
			log.debug("LDAP Connection error - {}", LDAP.errorMessage(e));
		}
	}
}
