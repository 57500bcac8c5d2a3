/*
 * Checks that each attribute name in a configured list is defined in the LDAP server's schema, by
 * connecting with the configured servers and credentials and fetching the schema. validate gathers
 * everything into its own Messages, merges it into msg at the end and judges success from those
 * messages alone. The helper methods add one error per undefined attribute. Stored values skip the
 * check.
 */
package cz.drabevex.securewinbox.config.validators;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.securewinbox.ldap.LDAPUtil;

import java.util.List;

public class LDAPSchemaValidator extends ConfigValidatorBase {

	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String attributeListKey;

	public LDAPSchemaValidator(String serversKey, String usernameKey, String passwordKey, String attributeListKey) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.attributeListKey = attributeListKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		if (values.isStored()) {
			return true;
		}
		LDAPConnection conn = null;
		Messages ldapMessages = new Messages();
		try {
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			Messages tempMessages = new Messages();
			// Connection problems are gathered apart and reach the result only when no connection
			// is obtained.
			conn = LDAPValidator.connect(servers, username, password, tempMessages);
			if (conn != null) {
				Object val = values.getValue(attributeListKey);
				// The schema is fetched only when the attribute list value is a List; any other
				// value leaves nothing to check and passes.
				if (val instanceof List) {
					LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
					checkAttributeListSchema(schema, val, ldapMessages);
				}
			} else {
				// if connection fail add connection errors to the message
				ldapMessages.add(tempMessages, serversKey);
			}
		} catch (ConfigValueException e) {
			ldapMessages.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		} catch (LDAPException e) {
			// Errors are attached to the keys most likely at fault: credentials for
			// INVALID_CREDENTIALS, servers for CONNECT_ERROR, and all three keys for any other
			// code.
			switch (e.getResultCode()) {
			case LDAPException.INVALID_CREDENTIALS:
				ldapMessages.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
				break;
			case LDAPException.CONNECT_ERROR:
				ldapMessages.addError(LDAP.errorMessage(e)).addKey(serversKey);
				break;
			default:
				ldapMessages.addError(LDAP.errorMessage(e)).addKey(serversKey).addKey(usernameKey).addKey(passwordKey);
				break;
			}
		} finally {
			// Runs on every path, so a connection opened before an exception is still handed to
			// disconnect.
			LDAPUtil.disconnect(conn);
		}
		msg.add(ldapMessages);
		// Only errors from this check count; errors already in msg before the call do not affect
		// the result.
		return !ldapMessages.contains(Message.Severity.ERROR);
	}

	private void checkAttributeListSchema(LDAPSchema schema, Object val, Messages msg) {
		for (Object v : (List<?>) val) {
			String strVal = v.toString();
			// Each element is compared through its toString, and x-memberof in any letter case is
			// exempt from the schema lookup.
			if (!"x-memberof".equalsIgnoreCase(strVal))
				checkAttributeSchema(schema, strVal, msg);
		}
	}

	private boolean checkAttributeSchema(LDAPSchema schema, String attribute, Messages msg) {
		// An undefined attribute adds an error naming it under attributeListKey.
		if (schema.getAttributeSchema(attribute) == null) {
			msg.addError(attributeListKey, "Attribute '" + attribute + "' definition not found in LDAP schema!").addKey(attributeListKey);
			return false;
		}
		return true;
	}
}
