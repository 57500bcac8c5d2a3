/*
 * Serves a JSON listing of one level of an LDAP directory so a client can browse it step by step.
 * The GET handler picks the folder (a DN from the request, or the configured search base), opens a
 * connection from the chosen connector and asks listContainer for the direct children that are
 * organizations, organizational units or persons. Each child becomes an LDAPResult of DN, display
 * text and type, and the list is sorted by type group (TYPE_ORDER) and then by text. Everything
 * below the search base also gets a leading ".." entry that points to the parent DN.
 */
package cz.drabevex.securewinbox.server.resources;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ldap.DerefAliases;
import cz.drabevex.securewinbox.ldap.LDAPProvider;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * LDAP directory browser
 */
@Component
@Scope("prototype")
public class UserManagementLdapBrowserResource extends AbstractSafeResource {

	private static final Logger log = LoggerFactory.getLogger(UserManagementLdapBrowserResource.class);

	private static final String PERSON = "person";
	private static final String ORGANIZATIONAL_UNIT = "organizationalUnit";
	private static final String ORGANIZATION = "Organization";

	/**
	 * Sort order for list presentation
	 */
	private static final String[] TYPE_ORDER = new String[] { ORGANIZATION, ORGANIZATIONAL_UNIT, PERSON };

	/**
	 * Returns a type index for sort order
	 */
	protected static Integer typeIndex(String type) {
		// ValueUtil.isEqual does the match, so "organization" in lower case does not match the
		// upper-case "Organization" here; a type not in TYPE_ORDER gets -1 and sorts before the
		// known types.
		for (int i = 0; i < TYPE_ORDER.length; i++) {
			if (ValueUtil.isEqual(TYPE_ORDER[i], type)) {
				return i;
			}
		}
		return -1;
	}

	@Resource
	private LDAPService ldapService;

	@Resource
	private Config config;

	@Get
	public Representation readPath() throws AppException {
		String connectorId = ResourceUtil.stringAttr(getRequest(), "connector");
		String fdn = ResourceUtil.stringAttr(getRequest(), "fdn", null);
		
		// With no "fdn" attribute or an empty one, browsing starts at the configured search base.
		if (ValueUtil.isEmpty(fdn)) {
			fdn = config.get("searchBase");
		}

		String uidAttribue = config.get("userIdAttribute");

		LDAPProvider connector = ldapService.getConnector(connectorId);

		// try-with-resources closes the connection even when listContainer throws.
		try (LDAPConnectionExt conn = connector.getConnection()) {
			List<LDAPResult> data = listContainer(conn, fdn, uidAttribue, connector.getDerefAliases());
			// The ".." entry is inserted after listContainer has already sorted, so it always
			// stays at index 0; at the search base itself no parent link is offered, so a user
			// cannot browse above it.
			if (!fdn.equals(config.get("searchBase"))) {
				data.add(0, new LDAPResult(LDAP.getParent(fdn), "..", "parent"));
			}
			putResult("content", data);
		} catch (LDAPException e) {
			log.error("ldap connection error", e);
			messages.addError(LDAP.errorMessage(e));
		}

		return jsonResult();
	}
	
	private List<LDAPResult> listContainer(LDAPConnection conn, String fdn, String uidAttr, DerefAliases derefAliases)
			throws LDAPException {
		// SCOPE_ONE returns only direct children, not fdn itself; the attribute list asks only for
		// what the three add methods read.
		LDAPSearchResults ldapResult = conn.search(fdn, LDAPConnectionExt.SCOPE_ONE,
				"(|(objectClass=Organization)(objectClass=organizationalUnit)(objectClass=person))",
				new String[] { uidAttr, "o", "ou", "objectClass" }, false,
				new LDAPSearchConstraints(60 * 1000, 60, derefAliases.getValue(), 20 * 1000, false, 1, null, 10));

		// getCount is only used as the starting capacity.
		List<LDAPResult> list = new ArrayList<>(ldapResult.getCount());
		LDAPEntry entry;
		LDAPAttribute objectClass;
		while (ldapResult.hasMore()) {
			try {
				entry = ldapResult.next();
			} catch (LDAPReferralException e1) {
				entry = null;
			} catch (LDAPException e2) {
				entry = null;
				messages.addWarning("Error: " + LDAP.errorMessage(e2));
			}
			if (entry == null) {
				continue;
			}

			objectClass = entry.getAttribute("objectClass");
			if (objectClass == null) {
				continue;
			}

			// The order of checks decides entries with several matching classes: an entry that is
			// both person and organizationalUnit is listed as a person.
			if (isClass(objectClass, PERSON)) {
				addUserEntry(entry, uidAttr, list);
			} else if (isClass(objectClass, ORGANIZATION)) {
				addOrganisationEntry(entry, list);
			} else if (isClass(objectClass, ORGANIZATIONAL_UNIT)) {
				addContainerEntry(entry, list);
			}
		}
		Collections.sort(list, LDAP_RESULT_CMP);
		return list;
	}

	private void addContainerEntry(LDAPEntry entry, List<LDAPResult> list) {
		// The "ou" value read here only gates the entry; the shown text is read again from the
		// attribute.
		String name = LDAP.getOptional(entry, "ou");
		if (name != null) {
			list.add(new LDAPResult(entry.getDN(), entry.getAttribute("ou").getStringValue(), ORGANIZATIONAL_UNIT));
		} else {
			log.debug("skipping container '{}' failed to read attribute 'ou' => probably insufficient permissions",
					entry.getDN());
		}
	}

	private void addOrganisationEntry(LDAPEntry entry, List<LDAPResult> list) {
		String name = LDAP.getOptional(entry, "o");
		if (name != null) {
			list.add(new LDAPResult(entry.getDN(), name, ORGANIZATION));
		} else {
			log.debug("skipping container '{}' failed to read attribute 'o' => probably insufficient permissions",
					entry.getDN());
		}
	}

	private void addUserEntry(LDAPEntry entry, String uidAttr, List<LDAPResult> list) {
		String username = LDAP.getOptional(entry, uidAttr);
		if (username != null) {
			list.add(new LDAPResult(entry.getDN(), username, PERSON));
		} else {
			log.debug("skipping user '{}' failed to read attribute '{}' => probably insufficient permissions",
					entry.getDN(), uidAttr);
		}
	}
	
	/**
	 * Matching ignores case, so an objectClass value "organization" still matches ORGANIZATION.
	 */
	private boolean isClass(LDAPAttribute attr, String className) {
		String[] values = attr.getStringValueArray();
		if (values != null) {
			for (String value : values) {
				if (className.equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}

	private static final LDAPResultComparator LDAP_RESULT_CMP = new LDAPResultComparator();

	static final class LDAPResultComparator implements Comparator<LDAPResult> {
		@Override
		public int compare(LDAPResult o1, LDAPResult o2) {
			// Within one type, entries are ordered by plain String.compareTo, which is
			// case-sensitive, so "Zeta" comes before "alpha".
			if (ValueUtil.isEqual(o1.getType(), o2.getType())) {
				return o1.getText().compareTo(o2.getText());
			} else {
				return typeIndex(o1.getType()).compareTo(typeIndex(o2.getType()));
			}
		}
	}

	public static class LDAPResult {
		String dn;
		String text;
		String type;

		public LDAPResult(String dn, String text, String type) {
			super();
			this.dn = dn;
			this.text = text;
			this.type = type;
		}

		public String getDn() {
			return dn;
		}

		public String getText() {
			return text;
		}

		public String getType() {
			return type;
		}
	}

}
