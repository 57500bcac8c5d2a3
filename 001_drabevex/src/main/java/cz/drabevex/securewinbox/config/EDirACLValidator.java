package cz.drabevex.securewinbox.config;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ldap.LDAPUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator overujici eDirectory pristupova prava (ACL) uzivatele v LDAP kontejneru.
 */
public class EDirACLValidator extends ConfigValidatorBase {

	private static final Logger log = LoggerFactory.getLogger(EDirACLValidator.class);
	
	private final String serversKey;
	private final String usernameKey;
	private final String passwordKey;
	private final String containerKey;
		
	public EDirACLValidator(String serversKey, String usernameKey, String passwordKey, String containerKey) {
		this.serversKey = serversKey;
		this.usernameKey = usernameKey;
		this.passwordKey = passwordKey;
		this.containerKey = containerKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = false;
		LDAPConnection conn = null;
		
		try {		
			String username = values.get(usernameKey);
			String password = values.get(passwordKey);
			String containerDN = values.get(containerKey);
			
			// Matched ignoring case here, while getNormalizedDN only maps the exact lowercase
			// forms; mapping to "" lets "ROOT" or "[Root]" still resolve to the tree DN.
			if ("root".equalsIgnoreCase(containerDN) || "[root]".equalsIgnoreCase(containerDN)) {
				containerDN = "";
			}
			
			Messages connMessages = new Messages();
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			// Connection errors are gathered separately and attached to the servers key only when
			// no connection was made.
			conn = LDAPValidator.connect(servers, username, password, connMessages);
			if (conn == null) {
				msg.add(connMessages, serversKey);
			} else {				
				// The bind username is also used as the trustee DN inside the ACL values, so it is
				// expected in full DN form.
				ret = checkAccessRights(null, conn, containerDN, username, msg);
			}
		} catch (ConfigValueException e) {
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
			return ret;
		} finally {			
			LDAPUtil.disconnect(conn);
		}
		return ret;
	}
	
		
	
	/**
	 * Each value has the form number#scope#trusteeDN#attribute; for userDN "cn=mgr,o=org" the
	 * first is "1#subtree#cn=mgr,o=org#[Entry Rights]". The first entry is also the search key in
	 * removeAccessRights, so it must stay first.
	 */
	private static String[] getACLValues(String userDN) {
		
		return new String[] {
			"1#subtree#" + userDN + "#[Entry Rights]"
			, "1#entry#" + userDN + "#ACL"
			, "3#subtree#" + userDN + "#cn"
			, "3#subtree#" + userDN + "#uid"
			, "3#subtree#" + userDN + "#loginDisabled"
			, "3#subtree#" + userDN + "#GUID"	
			, "3#subtree#" + userDN + "#member"	
			, "2#subtree#" + userDN + "#givenName"
			, "2#subtree#" + userDN + "#sn"
			, "2#subtree#" + userDN + "#mail"
			, "3#subtree#" + userDN + "#objectClass"
		};
	}
	
	/**
	 * Overi pristupova prava uzivatele v danem kontejneru
	 * @param connectorID ID konektoru nebo null
	 * @param conn connection
	 * @param container DN kontejneru
	 * @param userDN DN uzivatele
	 * @param msg messages
	 * @return true pokud pracovni pristupova prava existuji, jinak false
	 */
	public static boolean checkAccessRights(String connectorID, LDAPConnection conn, String container, String userDN, Messages msg) {		
		String containerDn = container;
		boolean ret = true;		
		try {
			containerDn = EDirACLValidator.getNormalizedDN(conn, containerDn);			
			String[] values = getACLValues(userDN);
			for (String value : values) {
				//pouzivame boolean AND aby se projly vsechny dotazy
				ret &= conn.compare(containerDn, new LDAPAttribute("ACL", value));
			}
		} catch (LDAPException e) {
			if (connectorID != null) {
				msg.addError("connector/" + connectorID, "Failed to check access rights to '" + containerDn + "'  for user '" + userDN + "' - " + LDAP.errorMessage(e));
			} else {
				msg.addError("Failed to check access rights to '" + containerDn + "'  for user '" + userDN + "' - " + LDAP.errorMessage(e));
			}			
			ret = false;
		}
		
		// Also runs after an LDAPException, so that case reports both the failure and the
		// missing-rights message.
		if (!ret) {
			if (connectorID != null) {
				msg.addError("connector/" + connectorID ,"Insufficient eDirectory access rights (" + containerDn + ")! Access rights will be applied when you save Connector confiuration.");
			} else {
				msg.addError("acl", "Some LDAP access rights required by " + AppInfo.getDisplayName() + " are missing ('" + containerDn + "')! Access rights will be applied when you save Connector confiuration.");
			}			
		}
		return ret;
	}
	
	/**
	 * Nastavi pristupova prava uzivatele v danem kontejneru
	 * @param conn connection
	 * @param container DN kontejneru
	 * @param userDN DN uzivatele
	 * @param msg messages
	 * @throws AppException 
	 */
	public static void grantAccessRights(LDAPConnection conn, String container, String userDN, Messages msg) throws AppException {
		boolean ret = true;
		
		// Compared ignoring case with the DN this connection is bound as; the request is refused
		// before anything is changed.
		if (conn.getAuthenticationDN().equalsIgnoreCase(userDN)) {
			throw new AppValidationException("Can't use same user as LDAP admin and " + AppInfo.getDisplayName() + " manager! (manager access rights will be limited)");
		}
				
		String[] values = getACLValues(userDN);
		try {
			String containerDn = EDirACLValidator.getNormalizedDN(conn, container);	
			// Order matters: the user's values are first stripped from every other container and
			// every value naming the user is removed here; only then are the current values added,
			// so the container ends with exactly this set.
			removeAccessRights(conn, containerDn, userDN, msg);			
			ret &= removeLDAPValues(conn, containerDn, "ACL", values, msg);
			for (String value : values) {
				//pouzivame boolean AND aby se projly vsechny dotazy
				ret &= addLDAPValue(conn, containerDn,"ACL", aclProtectedAttribute(value), value, msg);				
			}
			if (!ret) {
				throw new AppException("Failed to grant access rights!");
			}
		} catch (LDAPException e) {
			throw new AppGenericException("Failed to grant access rights! - " + LDAP.errorMessage(e), e);
		}
	}
	
	/**
	 * A value that already exists counts as success, so granting twice is harmless. valueId only
	 * labels the error message.
	 */
	private static boolean addLDAPValue(LDAPConnection conn, String fdn, String attribute, String valueId, String value, Messages msg) {
		LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute(attribute, value));
		try {
			conn.modify(fdn, mod);
		} catch (LDAPException e) {
			if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
				msg.addError("Failed to add '" + attribute + "' value '" + valueId + "' '" + fdn + "' - " + LDAP.errorMessage(e));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Vymaze takova ACL prava ve vsech kontejnerech s danym prihlasenym uzivatelem krome <code>exceptContainer</code>
	 * <ul>
	 *   <li>ACL, 1#subtree#, ....</li>
	 *   <li>ACL, 1#entry#, ....</li>
	 *   <li>ACL, ..., #{userDN}#....</li>
	 * </ul>
	 * 
	 * @param conn connection
	 * @param exceptContainer kontetiner, pro vsechny ostatni se ACL prava odstrani
	 * @param userDN DN uzivatele, u ktereho se odstrani prava
	 * @param msg messages
	 * @return true pokud bylo uspesne odstraneni, jinak false
	 */
	public static boolean removeAccessRights(LDAPConnection conn, String exceptContainer, String userDN, Messages msg) {
		// Searches the whole tree (empty base) for entries holding the user's first ACL value and
		// strips all of the user's values from each of them except exceptContainer. DNs are
		// compared as plain strings, ignoring only case.
		boolean ret = true;
		String attrs[] = {"cn"};
		String[] values = getACLValues(userDN);		
		String searchFilter = "(ACL=" + LDAP.escapeSearchFilterValue(values[0]) + ")";
		
		try {			
			LDAPSearchResults res = LDAP.search(conn, "", searchFilter, attrs);
			while(res.hasMore()) {
			    LDAPEntry entry = res.next();
			    String entryDN = entry.getDN();
			    if (!entryDN.equalsIgnoreCase(exceptContainer)) {
			    	ret &= removeLDAPValues(conn, entry.getDN(), "ACL", values, msg);
			    }
			}
			
			//v kontejneru exceptContainer smaze vsechny zbyvajici ACL hodnoty obsahujici "#userDN#"
			removeMatchingValues(conn, exceptContainer, "ACL", "#" + userDN + "#", msg);
						
		} catch (LDAPException e) {
			msg.addError("Failed to remove previous access rights - " + LDAP.errorMessage(e));
		}
		return ret;
	}
	
	/**
	 * Each value is deleted in its own request, so one absent value does not stop the rest;
	 * failures go to msg and the result is always true.
	 */
	private static boolean removeLDAPValues(LDAPConnection conn, String inputFdn, String attribute, String[] values, Messages msg) {
		try {
			String fdn = EDirACLValidator.getNormalizedDN(conn, inputFdn);
			for (String val : values) {
				removeLDAPValue(conn, fdn, attribute, val, msg);				
			}
		} catch (LDAPException e) {
			msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
		}		
		return true;
	}
	
	private static void removeLDAPValue(LDAPConnection conn, String fdn, String attribute, String val, Messages msg) {		
		try {
			conn.modify(fdn, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(attribute, val)));
		} catch (LDAPException e) {
			// NO_SUCH_ATTRIBUTE means the value is already absent.
			if (e.getResultCode() != LDAPException.NO_SUCH_ATTRIBUTE) {
				msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
			}
		}
	}
	
	/**
	 * Returns the text after the last '#', e.g. "3#subtree#cn=mgr,o=org#GUID" gives "GUID".
	 */
	private static String aclProtectedAttribute(String value) {
		if (ValueUtil.isNotEmpty(value)) {
			return value.substring(value.lastIndexOf('#')+1);
		} else {
			return value;
		}		
	}
	
	/**
	 * Vymaze hodnoty atributu kontejneru, ktere obashuji dany vyraz.
	 * @param conn conn
	 * @param inputFdn dn kontejneru
	 * @param attribute jmeno atributu
	 * @param expr vyraz hledane hodnoty
	 * @param msg messages
	 * @return true pouze pokud uspesne vymazal vsechny hodnoty, jinak false
	 */
	private static boolean removeMatchingValues(LDAPConnection conn, String inputFdn, String attribute, String expr, Messages msg) {
		String fdn = inputFdn;
		
		try {			
			fdn = EDirACLValidator.getNormalizedDN(conn, fdn);
			
			if (log.isDebugEnabled()) {
				log.debug("Remove values of '" + attribute + "' matching '" + expr + "' in '" + fdn + "'");
			}
			String[] reqAttrs = {attribute};
			LDAPEntry obj = conn.read(fdn, reqAttrs);			
			LDAPAttribute attr = obj.getAttribute(attribute);
			if (attr != null) {
				List<LDAPModification> mods = createMatchinValuesModifications(attr, attribute, expr);								
				// All deletions go in one modify request, which LDAP applies to the entry as a
				// whole: every matching value is removed or none is.
				conn.modify(fdn, mods.toArray(new LDAPModification[mods.size()]));
			}
		} catch (LDAPException e) {
			if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
				msg.addError("Failed to remove values of '" + attribute + "' matching '" + expr + "' '" + fdn + "' - " + LDAP.errorMessage(e));
				return false;
			}
		}
		return true;
	}
	
	private static List<LDAPModification> createMatchinValuesModifications(LDAPAttribute attr, String attribute, String expr) {		
		List<LDAPModification> mods = new ArrayList<>(6);
		String[] vals = attr.getStringValueArray();

		if (log.isDebugEnabled()) {
			log.debug("found " + vals.length + " vals");
		}
		for (String val : vals) {
			// Case-sensitive substring test; "#cn=mgr,o=org#" matches any value naming that
			// trustee, whatever its rights or attribute.
			if (val.contains(expr)) {
				if (log.isDebugEnabled()) {
					log.debug("delete: " + val);
				}
				mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(attribute, val)));				
			} else {
				if (log.isDebugEnabled()) {
					log.debug("don't delete: " + val);
				}
			}						
		}
		return mods;
	}

	/**
	 * Vrati normalizovanou hodnotu DN kontejneru. Tzn. pokud je <code>fdn</code> rovno "root", "[root]" nebo "" tak vrati plne DN root kontejneru (napr. "t=TREE")
	 * @param conn connection
	 * @param fdn vstupni fdn
	 * @return normalizovane DN kontejneru
	 * @throws LDAPException
	 */
	public static String getNormalizedDN(LDAPConnection conn, String fdn) throws LDAPException {			
		// Exact, case-sensitive comparison; validate maps other spellings of root to "" first.
		if ("".equals(fdn) || "root".equals(fdn) || "[root]".equals(fdn)) {			
			return readTreeName(conn);
		} else {
			return fdn;
		}
	}
	
	private static String readTreeName(LDAPConnection conn) throws LDAPException {
		String treeNameAttrName = "directoryTreeName";
		String treeNameAttr[] = { treeNameAttrName };
		// Reads directoryTreeName from the root DSE (empty DN); the result is "t=" followed by
		// that name.
		LDAPEntry obj = conn.read("", treeNameAttr);
		LDAPAttribute nameAttr = obj.getAttribute(treeNameAttrName);
		return "t=" + nameAttr.getStringValue();
	}
}
