/*
 * Checks that every attribute named in a configured list is defined in the LDAP server's schema.
 * validate connects with the configured servers and credentials. It fetches the schema only when
 * the list value is a List, and then checks each entry. All problems, including connection and
 * LDAP errors, are collected in a local Messages and copied into the caller's Messages at the end.
 * The result is true only when that collection holds no error.
 */
package cz.drabevex.securewinbox.config;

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

/**
 * Validator kontrulujici existenci LDAP atributu v serverem schematu.
 */
public class LDAPSchemaValidator extends ConfigValidatorBase {

	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String attributeListKey; //jmeno atributu ktere se maji zkontroluj
	
	/**
	 * Vytvori schema validator
	 * @param serversKey klic serveroveho config klice
	 * @param usernameKey klic usernamu
	 * @param passwordKey klic passwordu
	 * @param attributeListKey klic seznamu kontrolovanych atributu
	 */
	public LDAPSchemaValidator(String serversKey, String usernameKey, String passwordKey, String attributeListKey) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.attributeListKey = attributeListKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		LDAPConnection conn = null;		
		Messages ldapMessages = new Messages();
	
		try {
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			Messages connMessages = new Messages();
			conn = LDAPValidator.connect(servers, username, password, connMessages);
			// A null connection means connect failed, and its messages are reattached under the
			// servers key.
			if (conn != null) {
				Object val = values.getValue(attributeListKey);
				// A value that is not a List skips the schema lookup entirely, so validation
				// passes unless another error was recorded.
				if (val instanceof List) {
					LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
					checkAttributeListSchema(schema, val, ldapMessages);
				}
			} else {
				ldapMessages.add(connMessages, serversKey);
			}
		} catch (ConfigValueException e) {
			ldapMessages.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		} catch (LDAPException e) {
			// The result code decides which fields the error is attached to: the credentials for a
			// rejected login, the server list for a connect failure, and all three otherwise.
			switch (e.getResultCode()) {
				case LDAPException.INVALID_CREDENTIALS:
					ldapMessages.addError(LDAP.errorMessage(e)).addKey(usernameKey).addKey(passwordKey);
					break;
				case LDAPException.CONNECT_ERROR:
					ldapMessages.addError(LDAP.errorMessage(e)).addKey(serversKey);
					break;
				default:
					ldapMessages.addError(LDAP.errorMessage(e)).addKey(serversKey).addKey(usernameKey).addKey(passwordKey);
			}
		} finally {	
			LDAPUtil.disconnect(conn);
		}
		msg.add(ldapMessages);		
		// The result is false when any error was recorded, whether from reading config values,
		// connecting, LDAP or a missing attribute.
		return !ldapMessages.contains(Message.Severity.ERROR);
	}
	

	private void checkAttributeListSchema(LDAPSchema schema, Object val, Messages msg) {
		for (Object v : (List<?>) val) {
			String strVal = v.toString();
			// The x-memberof entry, in any letter case, is never looked up in the schema.
			if (!"x-memberof".equalsIgnoreCase(strVal)) {
				checkAttributeSchema(schema, strVal, msg);
			}
		}
	}
	
	private boolean checkAttributeSchema(LDAPSchema schema, String attribute, Messages msg) {
		// A null definition means the server schema has no attribute by that name.
		if (schema.getAttributeSchema(attribute) == null) {
			msg.addError(attributeListKey, "Attribute '" + attribute + "' definition not found in LDAP schema!").addKey(attributeListKey);
			return false;
		}
		return true;
	}
}
