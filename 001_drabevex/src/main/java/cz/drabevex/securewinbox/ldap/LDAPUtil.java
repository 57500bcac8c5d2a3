/*
 * Wraps Novell JLDAP calls for the connector: connecting with failover across a server list,
 * creating users, resetting or changing passwords, scanning search results through pluggable
 * tasks, and checking, granting and revoking ACL values on a container. Searches go through
 * forEachEntry, which takes base, scope and filter from an LDAPProvider and hands each entry to an
 * LDAPTask. FindUserTask and FindUsersTask build on AbstractUsersTask, which lowercases each DN
 * and applies the exclude set before the subclass's own match. Container names pass through
 * normalizedTreeRoot, so blank or root names become a DN built from the tree name read from the
 * server. Several write helpers report failures into a Messages object instead of throwing, and
 * grantAccessRights clears old rights before adding new ones.
 */
package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LDAPUtil {
	/**
	 * Creates a new connection to LDAP server.
	 * 
	 * @param servers
	 *            the list of LDAP servers to connect.
	 * @param userDN
	 *            the authentication user
	 * @param userPassword
	 *            the authentication password
	 * @param connMessages
	 *            receives the per-server errors when no server could be connected
	 * @return the created connection
	 * @throws LDAPException
	 *             if there was an error during connection
	 */
	public static LDAPConnectionExt connect(final List<ServerAddress> servers, final String userDN, final String userPassword, final Messages connMessages) throws LDAPException {
		// Keeps only the most recent failure, so with two servers that both fail, the exception
		// thrown is the second server's while msgs holds one error line per server.
		LDAPException lastError = null;
		final Messages msgs = new Messages();
		for (final ServerAddress server : servers) {
			try {
				// Servers are tried in list order and the first successful bind is returned at
				// once, so later servers are never contacted.
				return LDAP.connect(server.getHost(), server.getPort(), server.isSsl(), userDN, userPassword);
			} catch (final LDAPException e) {
				lastError = e;
				msgs.addError(server.toString() + " - " + LDAP.errorMessage(lastError));
			}
		}

		// lastError stays null only when the loop never ran, meaning the server list was empty, so
		// no LDAP error exists to rethrow.
		if (lastError != null) {
			if (connMessages != null) {
				// Per-server errors reach the caller only on total failure; if a later server
				// succeeds, errors from earlier servers are dropped.
				connMessages.add(msgs);
			}
			throw lastError;
		} else
			throw new AppRuntimeException("");
	}

	/** Disconnects from LDAP (when the connection is not null). */
	public static void disconnect(final LDAPConnection conn) {
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (final LDAPException e) {
			// Disconnect failures are logged and swallowed, so this can be called from cleanup
			// code without masking an earlier exception.
			log.error("unable to disconnect from LDAP server: " + LDAP.errorMessage(e), e);
		}
	}

	/**
	 * Creates new LDAP user if the user doesn't exist, otherwise resets its password.
	 * 
	 * @return true on success; errors are written to the messages
	 */
	public static boolean createUser(final LDAPConnection conn, final String cn, final String sn, final String fdn, final String userPassword, final Messages msg) {
		boolean ret = false;
		LDAPEntry user;
		try {
			// Any LDAPException from the read, not only a missing entry, sends the method down the
			// create path.
			user = conn.read(fdn);
		} catch (final LDAPException e) {
			// user not found -> create it
			user = null;
		}

		if (user != null) {
			// zkusit nastavit heslo
			final LDAPModification mod = new LDAPModification(LDAPModification.REPLACE, new LDAPAttribute("userPassword", userPassword));
			try {
				conn.modify(fdn, mod);
				ret = true;
			} catch (final LDAPException e) {
				msg.addError("Failed to reset password for '" + fdn + "' - " + LDAP.errorMessage(e));
			}
		} else {
			// vytvorit uzivatele
			user = new LDAPEntry(fdn);

			try {
				// Create user attribute set
				final LDAPAttributeSet attributeSet = user.getAttributeSet();

				// Set attributes to the user's attribute set so
				// it becomes a full-featured User.
				attributeSet.add(new LDAPAttribute("objectclass", new String[] { "inetOrgPerson", "top", "organizationalPerson", "person" }));
				attributeSet.add(new LDAPAttribute("cn", cn));
				attributeSet.add(new LDAPAttribute("sn", sn));
				attributeSet.add(new LDAPAttribute("userPassword", userPassword));

				// Add the new User to the directory
				conn.add(user);

				// Only reached when conn.add did not throw, so true means the directory accepted
				// the new entry.
				ret = true;
			} catch (final LDAPException e) {
				msg.addError("Failed to create user '" + fdn + "' - " + LDAP.errorMessage(e));
			}
		}
		return ret;
	}

	private LDAPUtil() {
		// Throwing here also blocks instantiation through reflection, keeping the class a pure
		// holder of static methods.
		throw new AssertionError();
	}

	/**
	 * The JLDAP constructor arguments here mean no client or server time limit, no alias
	 * dereferencing, at most 100000 results, referrals not followed, batches of 100, no referral
	 * handler and no hop limit; unfollowed referrals then surface as LDAPReferralException in
	 * forEach.
	 */
	private static final LDAPSearchConstraints LDAP_SEARCH_CONSTRAINTS = new LDAPSearchConstraints(0,
	        0,
            0,
            100000,
            false,
            100,
            null,
            0);

	/**
	 * Package-private so the nested task classes can log through the same logger.
	 */
	static final Logger log = LoggerFactory.getLogger(LDAPUtil.class);

	/**
	 * process returns whether the entry counted toward the total that forEach returns; attrs names
	 * the attributes the search must fetch for process to inspect.
	 */
	public static interface LDAPTask {
		boolean process(final LDAPEntry entry);
		String[] attrs();
	}

	public static String findUser(final LDAPConnection conn, final LDAPProvider provider, final String userGUID, final Set<String> exclude) throws LDAPException {
		final String userIdAttr = provider.getUserIdAttribute();
		final FindUserTask task = new FindUserTask(userIdAttr, userGUID, exclude);
		log.debug("LDAP: findUser '{}' by attribute '{}'", userGUID, userIdAttr);
		// The search runs over the provider's base and filter, and the task narrows matches by the
		// user-id attribute; the result is a lowercased DN, or null when nothing matched.
		forEachEntry(conn, provider, task);
		return task.getResult();
	}

	public static List<String> findUsers(final LDAPConnection conn, final LDAPProvider provider, final String groupDN, final Set<String> exclude) throws LDAPException {
		final String groupMembershipAttr = provider.getGroupMembershipAttribute();
		final FindUsersTask task = new FindUsersTask(groupMembershipAttr, groupDN, exclude);
		log.debug("LDAP: findUsers in group '{}' by attribute '{}'", groupDN, groupMembershipAttr);
		forEachEntry(conn, provider, task);
		return task.getResult();
	}

	public static List<String> findUsers(final LDAPConnection conn, final LDAPProvider provider, final Set<String> exclude) throws LDAPException {
		// Passes no group DN, so when the provider has no membership attribute every non-excluded
		// entry in the search is returned.
		return findUsers(conn, provider, null, exclude);
	}

	/**
	 * The members (the "member" values) of the group, lowercased like the other user lookups, without
	 * the excluded ones.
	 */
	public static List<String> resolveGroupMembers(final LDAPConnection conn, final String groupDN, final Set<String> exclude) throws LDAPException {
		final List<String> members = new ArrayList<>();
		// Only the member attribute is requested; conn.read throws if the group entry itself can't
		// be read, while a group without members yields an empty list.
		final LDAPAttribute attr = conn.read(groupDN, new String[] { "member" }).getAttribute("member");
		if (attr != null) {
			for (final String member : attr.getStringValueArray()) {
				// Lowercasing with a fixed locale matches AbstractUsersTask, so the exclude set
				// must hold lowercased DNs for exclusions to take effect.
				final String dn = member.toLowerCase(Locale.ENGLISH);
				if (exclude != null && exclude.contains(dn)) {
					log.debug("LDAP: skipping excluded ldap user: '{}'", dn);
				} else {
					members.add(dn);
				}
			}
		}
		return members;
	}

	public static int forEachEntry(final LDAPConnection conn, final LDAPProvider provider, final LDAPTask task) throws LDAPException {
		final String searchBase = provider.getSearchBase();
		final int searchScope = provider.getSearchScope();
		final String searchFilter = provider.getSearchFilter();

		// The task decides which attributes come back, so acceptUser can only test attributes
		// listed in task.attrs().
		final LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, task.attrs(), false/*typesOnly*/, LDAP_SEARCH_CONSTRAINTS);

	    return forEach(results, task);
	}

    public static int forEach(final LDAPSearchResults results, final LDAPTask task) throws LDAPException {
        int total = 0;

        // A referral is raised by next() for that one result; catching it inside the loop skips
        // just that result and keeps reading, while any other LDAPException ends the loop and
        // propagates.
        while (results.hasMore()) {
			try {
				final LDAPEntry entry = results.next();
				if (task.process(entry)) {
					// Counts only entries the task accepted, so excluded or non-matching entries
					// do not add to the total.
					total ++;
				}
			} catch (final LDAPReferralException e) {
				if (log.isDebugEnabled()) {
					final String[] refs = e.getReferrals();
					if (refs != null) {
						log.debug("LDAP: ignoring referral(s) {}: [{}]", e.getMatchedDN(), Arrays.toString(refs));
					} else {
						log.debug("LDAP: ignoring referral", e);
					}
				}
			}
		}

	    return total;
    }

	public static void checkAccessRights(final LDAPConnection conn, final String container, final String userDN, final AclProfile aclProfile, final Messages msg) {
		String containerDn = container;
		try {
			containerDn = normalizedTreeRoot(conn, containerDn);
			final String[] values = aclProfile.getACLValues(userDN);
			boolean ret = true;
			// All compared values must be present for ret to stay true, because each compare
			// result is ANDed in; one missing value is enough to report the problem.
			for (final String value : values) {
				if (value.endsWith("userPassword")) {
					//overovat pouze ACL zaznamy
				} else {
					// compare asks the server whether the container's ACL attribute holds this
					// exact value, so a value differing in any character counts as missing.
					ret &= conn.compare(containerDn, new LDAPAttribute("ACL", value));
				}
			}

			if (!ret) {
				msg.addError("acl", "Some LDAP access rights required by " + AppInfo.getDisplayName() + " are missing ('" + containerDn + "')! " + "Access rights will be applied when you save Connector confiuration.");
			}
		} catch (final LDAPException e) {
			// containerDn still holds the raw container when normalizedTreeRoot itself failed, so
			// the message names what the caller passed.
			msg.addError("Failed to check access rights to '" + containerDn + "'  for user '" + userDN + "' - " + LDAP.errorMessage(e));
		}
	}

	/**
	 * Maps the root spellings to an empty DN without contacting the server, and otherwise trims,
	 * so " ou=a " becomes "ou=a".
	 */
	public static String normalizedContainer(final String dn) {
	    if (isRootContainer(dn)) {
	        return "";
        } else {
            return ValueUtil.trimToEmpty(dn);
        }
	}

    public static String normalizedTreeRoot(final LDAPConnection conn, final String dn) throws LDAPException {
        if (isRootContainer(dn)) {
            // Root spellings need a real DN for modify and compare calls, so the tree name is read
            // from the server and turned into a DN.
            return readTreeName(conn);
        } else {
            return ValueUtil.trimToEmpty(dn);
        }
    }

    private static boolean isRootContainer(final String dn) {
        // Blank input, "root" and "[root]" in any letter case all count as the tree root.
        return (ValueUtil.isBlank(dn) || "root".equalsIgnoreCase(dn) || "[root]".equalsIgnoreCase(dn));
    }

    private static String readTreeName(final LDAPConnection conn) throws LDAPException {
        final String treeNameAttrName = "directoryTreeName";
        final String[] treeNameAttr = { treeNameAttrName };
        // Reads the entry with the empty DN and asks only for the tree-name attribute.
        final LDAPEntry obj = conn.read("", treeNameAttr);
        final LDAPAttribute nameAttr = obj.getAttribute(treeNameAttrName);
        return "t=" + nameAttr.getStringValue();
    }

	public static void changeUserPassword(final LDAPConnection conn, final String userDN, final String newPass, final LDAPServerType type) throws LDAPException {
		LDAPAttribute passwordAttr;
		if (type == LDAPServerType.AD) {
			// The unicodePWD attribute takes binary data, so the AD branch builds the value from
			// bytes rather than a string.
			passwordAttr = new LDAPAttribute("unicodePWD", toADPassword(newPass));
		} else {
			passwordAttr = new LDAPAttribute("userPassword", newPass);
		}

		// A single REPLACE modification swaps the whole password attribute in one request; server
		// errors propagate to the caller.
		final LDAPModification[] mod = { new LDAPModification(LDAPModification.REPLACE, passwordAttr) };

		conn.modify(userDN, mod);
	}

	private static byte[] toADPassword(final String passwordStr) {
		// The password is wrapped in double quotes and encoded as UTF-16LE, the form Active
		// Directory expects for unicodePwd.
		return ("\"" + passwordStr + "\"").getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * Grants the access rights to the user container (as defined in the container
	 * property).
	 * 
	 * @param userDN
	 *            user's distributed name
	 * @param aclProfile
	 *            the profile providing the ACL values
	 * @param msg
	 *            the messages to write the warnings
	 * @throws AppException
	 *             if there was a error during granting the rights
	 */
	public static void grantAccessRights(final LDAPConnection conn, final String container, final String userDN, final AclProfile aclProfile, final Messages msg) throws AppException {
		// The bound admin's own DN is refused as the manager user, since the steps below would
		// strip and reset ACL values tied to that DN.
		if (conn.getAuthenticationDN().equalsIgnoreCase(userDN))
			throw new AppValidationException("Can't use same user as LDAP admin and "
					+ AppInfo.getDisplayName() + " manager! (manager access rights will"
					+ " be limited)");

		final String[] values = aclProfile.getACLValues(userDN);

		try {
			String containerDn = normalizedTreeRoot(conn, container);
			// Clears this user's rights from every other container and removes values in this
			// container that mention the user, before the fresh values are added.
			removeAccessRights(conn, containerDn, userDN, aclProfile, msg);

			// remove first to prevent error when values exists
			removeLDAPValues(conn, containerDn, "ACL", values, msg);

			// Every value is attempted even after a failure, so all failures reach msg before the
			// single AppException is thrown.
			boolean ret = true;
			for (final String value : values) {
				// aclProtectedAttribute supplies only the short label used in error messages; the
				// full value is what gets written.
				ret &= addLDAPValue(conn, containerDn, "ACL", aclProtectedAttribute(value), value, msg);
			}

			if (!ret) {
				throw new AppException("Failed to grant access rights!");
			}
		} catch (final LDAPException e) {
			throw new AppGenericException("Failed to grant access rights! - " + LDAP.errorMessage(e), e);
		}
	}

	private static boolean addLDAPValue(final LDAPConnection conn, final String fdn, final String attribute, final String valueId, final String value, final Messages msg) {
		final LDAPModification mod = new LDAPModification(LDAPModification.ADD, new LDAPAttribute(attribute, value));
		try {
			conn.modify(fdn, mod);
		} catch (final LDAPException e) {
			// A value that already exists counts as success, so adding is idempotent.
			if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
				msg.addError("Failed to add '" + attribute + "' value '" + valueId + "' '" + fdn + "' - " + LDAP.errorMessage(e));
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the access rights from other users.
	 * 
	 * @param exceptContainer
	 *            access rights for this container should be kept
	 * @param userDN
	 *            user's distributed name
	 * @param msg
	 *            the messages to write the warnings
	 */
	public static void removeAccessRights(final LDAPConnection conn, final String exceptContainer, final String userDN, final AclProfile aclProfile, final Messages msg) {
		final String[] attrs = { "cn" };
		// Precondition: the profile must return at least one value, since the first one builds the
		// search filter.
		final String[] values = aclProfile.getACLValues(userDN);

		final String searchFilter = "(ACL=" + values[0] + ")";
		try {
			// Finds every entry whose ACL attribute holds the profile's first value for this user.
			final LDAPSearchResults res = LDAP.search(conn, "", searchFilter, attrs);
			while (res.hasMore()) {
				final LDAPEntry entry = res.next();
				final String entryDN = entry.getDN();
				// The DN comparison ignores case, and the excepted container is handled separately
				// below.
				if (!entryDN.equalsIgnoreCase(exceptContainer)) {
					removeLDAPValues(conn, entry.getDN(), "ACL", values, msg);
				}
			}

			// In the kept container, any ACL value containing the user DN between '#' marks is
			// removed, catching values that don't exactly equal the current profile's.
			removeMatchingValues(conn, exceptContainer, "ACL", '#' + userDN + '#', msg);
		} catch (final LDAPException e) {
			msg.addError("Failed to remove previous access rights - " + LDAP.errorMessage(e));
		}
	}

	private static void removeLDAPValues(final LDAPConnection conn, final String inputFdn, final String attribute, final String[] values, final Messages msg) {
        try {
			// Normalized again here because callers may pass a root spelling, which must become a
			// real DN before modify.
			final String fdn = normalizedTreeRoot(conn, inputFdn);
        	for (final String val : values) {
        		// Each value is deleted in its own request, so one failure does not stop the
        		// others.
        		removeLDAPValue(conn, fdn, attribute, val, msg);
        	}
        } catch (final LDAPException e) {
			msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
        }
	}

	private static void removeLDAPValue(final LDAPConnection conn, final String fdn, final String attribute, final String val, final Messages msg) {
		try {
			conn.modify(fdn, new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(attribute, val)));
		} catch (final LDAPException e) {
			// A value that is already absent is not an error, so removing is idempotent.
			if (e.getResultCode() != LDAPException.NO_SUCH_ATTRIBUTE) {
				msg.addError("Failed to remove values of '" + attribute + "' - " + LDAP.errorMessage(e));
			}
		}
	}


	public static String aclProtectedAttribute(final String value) {
		// Returns the text after the last '#': "a#b#c" gives "c", a value with no '#' comes back
		// whole because lastIndexOf yields -1, and null or empty is returned unchanged.
		return ValueUtil.isNotEmpty(value) ? value.substring(value.lastIndexOf('#') + 1) : value;
	}

	private static boolean removeMatchingValues(final LDAPConnection conn, final String inputFdn, final String attribute, final String expr, final Messages msg) {
		String fdn = inputFdn;
		try {
			fdn = normalizedTreeRoot(conn, fdn);
			log.debug("Remove values of '{}' matching '{}' in '{}'", attribute, expr, fdn);

			final String[] reqAttrs = { attribute };
			final LDAPEntry obj = conn.read(fdn, reqAttrs);
			final LDAPAttribute attr = obj.getAttribute(attribute);
			if (attr != null) {
				// All matching deletions go into a single modify request.
				final List<LDAPModification> mods = createMatchinValuesModifications(attr, attribute, expr);
				conn.modify(fdn, mods.toArray(new LDAPModification[mods.size()]));
			}
		} catch (final LDAPException e) {
			if (e.getResultCode() != LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
				msg.addError("Failed to remove values of '" + attribute + "' matching '" + expr + "' '" + fdn + "' - " +  LDAP.errorMessage(e));
				return false;
			}
		}
		return true;
	}

	private static List<LDAPModification> createMatchinValuesModifications(final LDAPAttribute attr, final String attribute, final String expr) {
		final List<LDAPModification> mods = new ArrayList<>(6);
		final String[] vals = attr.getStringValueArray();
		log.debug("found {} vals", vals.length);
		for (final String val : vals) {
			// Matching is a plain substring test, so a value matches wherever expr occurs inside
			// it.
			if (val.contains(expr)) {
				log.debug("delete: {}", val);
				mods.add(new LDAPModification(LDAPModification.DELETE, new LDAPAttribute(attribute, val)));
			} else {
				log.debug("don't delete: {}", val);
			}
		}
		return mods;
	}

    public static class FindUserTask extends AbstractUsersTask {
        /**
         * Stays null until the first match.
         */
        private String user = null;

        private final String userIdAttr;
        private final String userId;

        public FindUserTask(final String userIdAttr, final String userId, final Set<String> exclude) {
            super(new String [] { userIdAttr}, exclude);
            this.userIdAttr = userIdAttr;
            this.userId = userId;
        }

        @Override
        protected boolean acceptUser(final LDAPEntry entry) {
            if (userIdAttr != null) {
                // Requires the entry's id attribute to hold userId, ignoring case; with no id
                // attribute configured, every non-excluded entry is accepted.
                return LDAP.hasValueIgnoreCase(entry, userIdAttr, userId);
            } else {
                return true;
            }
        }

        @Override
        protected void updateResult(final String dn) {
            // A second match overwrites the first DN, so callers never receive either DN when the
            // id is ambiguous; further matches keep it overwritten.
            if (user != null) {
                log.debug("duplicate ldap user: '{}'", dn);
                user = "";
            } else {
                user = dn;
            }
        }

        public String getResult() {
            return user;
        }
    }

	public static class FindUsersTask extends AbstractUsersTask {
		private final List<String> users = new ArrayList<>();

		private final String groupMembershipAttr;
		private final String groupDN;

		public FindUsersTask(final String groupMembershipAttr, final String groupDN, final Set<String> exclude) {
			super(new String [] { groupMembershipAttr }, exclude);
			this.groupMembershipAttr = groupMembershipAttr;
			this.groupDN = groupDN;
		}

		@Override
        protected boolean acceptUser(final LDAPEntry entry) {
		    if (groupMembershipAttr != null) {
		        // With no membership attribute configured, every non-excluded entry counts as a
		        // member.
		        return LDAP.hasValueIgnoreCase(entry, groupMembershipAttr, groupDN);
		    } else {
                return true;
		    }
		}

		@Override
        protected void updateResult(final String dn) {
		    // DNs are appended in search-result order and are already lowercased by process.
		    users.add(dn);
		}

		public List<String> getResult() {
			return users;
		}
	}

	static abstract class AbstractUsersTask implements LDAPTask {
		private final String[] attrs;
		protected final Set<String> exclude;

		public AbstractUsersTask(final String[] attrs, final Set<String> exclude) {
			this.attrs = attrs;
			this.exclude = exclude;
		}

		@Override
		public boolean process(final LDAPEntry entry) {
			// DNs are lowercased before the exclude check and before being stored, so excluded DNs
			// and results compare in lowercase.
			final String userDN = entry.getDN().toLowerCase(Locale.ENGLISH);

			// Exclusion is checked first, so an excluded entry is skipped even when it would
			// match.
			if (exclude != null && exclude.contains(userDN)) {
				log.debug("LDAP: skipping excluded ldap user: '{}'", userDN);
			} else if (acceptUser(entry)) {
			    updateResult(userDN);
			    // Returning true only here keeps the total from forEach equal to the number of
			    // results recorded.
			    return true;
			} else {
				log.trace("LDAP: skipping ldap user: '{}'", userDN);
			}

			return false;
		}

		@Override
		public String[] attrs() {
			return attrs;
		}

		protected abstract boolean acceptUser(LDAPEntry entry);

		/**
		 * Updates results.
		 * @param userDN The DN of new user.
		 */
        protected abstract void updateResult(String userDN);
	}
}
