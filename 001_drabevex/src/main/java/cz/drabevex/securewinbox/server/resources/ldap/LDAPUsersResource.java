/*
 * Serves a read-only REST GET endpoint that browses, searches and reads objects of a configured
 * directory for one connector id, replying with JSON. The cmd method reads the connector id, the
 * operation, a relative DN and a query from the request, then passes the work to a non-LDAP
 * directory connector if one exists, or otherwise to the LDAP path. The LDAP path builds a search
 * DN under the connector's search base and runs a one-level or subtree search. It turns each
 * returned entry into a user or container model and sorts the list by type and name. LDAP errors
 * become entries in messages rather than exceptions, so a reply can hold partial results plus
 * errors.
 */
package cz.drabevex.securewinbox.server.resources.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.LDAPSchemaCache;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.ldap.model.AbstractLDAPObject;
import cz.drabevex.securewinbox.ldap.model.LDAPContainer;
import cz.drabevex.securewinbox.ldap.model.LDAPUser;
import cz.drabevex.securewinbox.ldap.syntax.LDAPValueSyntax;
import cz.drabevex.securewinbox.server.resources.APIResourceBase;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring builds a new instance each time this bean is looked up, because of the prototype scope.
 */
@Component
@Scope("prototype")
public class LDAPUsersResource extends APIResourceBase {

    /**
     * Shared by every search. In JLDAP constructor order this sets no client or server time limit,
     * never dereferences aliases, allows at most 100000 results, does not follow referrals and
     * fetches results in batches of 100.
     */
    private static final LDAPSearchConstraints LDAP_SEARCH_CONSTRAINTS =
                    new LDAPSearchConstraints(0, 0, 0, 100000, false, 100, null, 0);

    private static final Logger log = LoggerFactory.getLogger(LDAPUsersResource.class);

    @Resource
    private LDAPService ldapService;

    /**
     * The connector id and dn come from request attributes, while op and query come from the URL
     * query. Any op other than read or search, including a missing one, falls back to list. When
     * both connector kinds exist for an id, the directory connector wins. Only an unknown id
     * throws; every other failure is reported through messages.
     */
    @Get
    public Representation cmd() throws AppException {
        String connectorId = ResourceUtil.stringAttr(getRequest(), "connector");
        String op = ResourceUtil.stringParam(getReference(), "op", "list");
        String dn = ResourceUtil.stringAttr(getRequest(), "dn", "");
        String query = ResourceUtil.stringParam(getReference(), "query", "");

        LDAPSyncConnector connector = ldapService.getConnector(connectorId);
        DirectoryServiceConnector directory = ldapService.getDirectoryConnector(connectorId);
        if (connector == null && directory == null) {
            throw new AppValidationException("Invalid connector id (" + connectorId + ")!");
        }
        // a directory connector other than LDAP lists, searches and reads its objects itself
        if (directory != null) {
            switch (op) {
                case "read":
                    putResult("obj", directory.readAttributes(dn, messages));
                    break;
                case "search":
                    putResult("users", directory.search(dn, query.trim(), messages));
                    break;
                default:
                    putResult("users", directory.list(dn, messages));
                    break;
            }
            return jsonResult();
        }

        switch (op) {
            case "read":
                read(connector, dn);
                break;
            case "search":
                search(connector, dn, query);
                break;
            default:
                list(connector, dn);
                break;
        }

        return jsonResult();
    }

    /**
     * Sorts the subtree matches, then stores a copy of the list under the same "users" key that
     * list uses.
     */
    private void search(LDAPSyncConnector connector, String dn, String query) {
        List<AbstractLDAPObject> objects = doSearch(connector, dn, query.trim());
        Collections.sort(objects, LDAP_OBJ_CMP);
        List<AbstractLDAPObject> all = new ArrayList<>(objects.size());
        all.addAll(objects);
        putResult("users", all);
    }

    /**
     * A query already wrapped in parentheses is used as a raw LDAP filter. Anything else becomes
     * an equality match on the connector's user-id attribute, limited to persons. For example,
     * query jdoe with attribute uid gives (&(objectClass=person)(uid=jdoe)), with the value passed
     * through LDAP.escapeSearchFilterValue first. Passing null for the attribute list asks for all
     * attributes.
     */
    private List<AbstractLDAPObject> doSearch(LDAPSyncConnector connector, String dn, String query) {
        String searchFilter;
        if (query.startsWith("(") && query.endsWith(")")) {
            searchFilter = query;
        } else {
            searchFilter = "(&(objectClass=person)(" +
                            connector.getUserIdAttribute() +
                            "=" + LDAP.escapeSearchFilterValue(query) + "))";
        }

        return searchObjects(connector, dn, searchFilter,
                        LDAPConnection.SCOPE_SUB, null);
    }

    /**
     * Reads one entry at the resolved DN and stores its attributes under "obj". On failure nothing
     * is stored and an error message is added instead.
     */
    private void read(LDAPSyncConnector connector, String dn) {
        String baseDn = connector.getSearchBase();
        String searchDn = toSearchDn(dn, baseDn);

        try (LDAPConnectionExt conn = connector.getConnection()) {
            // The "*" requests all user attributes. The GUID attribute is named as well, so it
            // comes back even if the server treats it as operational.
            String[] attrsToRead = new String[]{"*", connector.getGUIDAttribute()};
            LDAPEntry obj = conn.read(searchDn, attrsToRead);

            Map<String, Object> attrs = readAttributeMap(obj, conn, connector.getSchema());
            putResult("obj", attrs);

        } catch (LDAPException e) {
            String msg = "Error reading LDAP object " + baseDn + ": " + LDAP.errorMessage(e);
            log.debug(msg, e);
            messages.addError(msg);
        }
    }

    /**
     * A TreeMap keeps the attribute names in sorted order for the JSON output. The entry's DN is
     * stored under the "dn" key in the same map as the attributes. Each attribute is formatted
     * with the syntax that the schema cache reports for its base name.
     */
    private Map<String, Object> readAttributeMap(LDAPEntry obj, LDAPConnection conn,
                    LDAPSchemaCache ldapSchemaCache) {
        Map<String, Object> valueMap = new TreeMap<>();
        valueMap.put("dn", obj.getDN());

        for (Iterator<LDAPAttribute> it = obj.getAttributeSet().iterator(); it.hasNext();) {
            LDAPAttribute attr = it.next();
            LDAPValueSyntax syntax = ldapSchemaCache.getSyntax(conn, attr.getBaseName());
            readAttributeValues(valueMap, attr, syntax);
        }

        return valueMap;
    }

    /**
     * An attribute with no string values is left out of the map. One value is stored as a plain
     * string, and several values are stored as a string array. Each value is formatted from its
     * raw bytes, not from its string form.
     */
    private void readAttributeValues(Map<String, Object> valueMap, LDAPAttribute attr,
                    LDAPValueSyntax syntax) {
        if (attr == null) {
            return;
        }

        String[] vals = attr.getStringValueArray();
        byte[][] bvals = attr.getByteValueArray();
        if (vals != null) {
            Object formattedValue;
            if (vals.length == 1) {
                formattedValue = formatAttributeValue(bvals[0], syntax);
            } else {
                formattedValue = formatAttributeValues(vals, bvals, syntax);
            }
            valueMap.put(attr.getName(), formattedValue);
        }
    }

    /**
     * Overwrites the string array in place with the formatted values and returns that same array.
     */
    private Object formatAttributeValues(String[] vals, byte[][] bvals, LDAPValueSyntax syntax) {
        for (int i = 0; i < vals.length; i++) {
            vals[i] = formatAttributeValue(bvals[i], syntax);
        }
        return vals;
    }

    private String formatAttributeValue(byte[] bval, LDAPValueSyntax syntax) {
        return syntax.toString(bval);
    }

    /**
     * Lists only the direct children of the resolved DN and stores them, sorted, under "users".
     */
    private void list(LDAPSyncConnector connector, String dn) {
        List<AbstractLDAPObject> objects = doList(connector, dn);
        Collections.sort(objects, LDAP_OBJ_CMP);

        putResult("users", objects);
    }

    /**
     * Matches every child, but asks only for naming attributes, objectClass and the user-id
     * attribute, which keeps each entry small.
     */
    private List<AbstractLDAPObject> doList(LDAPSyncConnector connector, String dn) {
        String searchFilter = "(objectClass=*)";
        String[] attrs = new String[]{"cn", "uid", "o", "ou", "c", "dn", "objectClass",
            connector.getUserIdAttribute()};

        List<AbstractLDAPObject> objects = searchObjects(connector, dn,
                        searchFilter, LDAPConnection.SCOPE_ONE, attrs);

        return objects;
    }

    /**
     * When the search DN lies below the search base, a ".." container pointing to the parent DN is
     * added first so the client can go up a level; a missing parent becomes an empty string. If
     * opening the connection or starting the search fails, whatever was already collected is
     * returned and the error goes to messages.
     */
    private List<AbstractLDAPObject> searchObjects(LDAPSyncConnector connector, String dn,
                    String searchFilter, int scope, String[] attrs) {
        List<AbstractLDAPObject> objects = new ArrayList<>(100);

        String baseDn = connector.getSearchBase();
        String searchDn = toSearchDn(dn, baseDn);

        try (LDAPConnectionExt conn = connector.getConnection()) {
            // The lengths differ only when a non-empty dn was combined with the base, or when the
            // base is empty and the dn is not.
            if ((searchDn.length() - baseDn.length()) != 0) {
                String parentDn = LDAP.getParent(searchDn);
                if (parentDn == null) {
                    parentDn = "";
                }
                objects.add(new LDAPContainer(parentDn, "..", baseDn));
            }
            LDAPSearchResults res = conn.search(searchDn, scope, searchFilter, attrs, false,
                            LDAP_SEARCH_CONSTRAINTS);
            processSearchResults(objects, baseDn, connector, res);
        } catch (LDAPException e) {
            String msg = "Error listing LDAP (" + baseDn + "): " + LDAP.errorMessage(e);
            log.debug(msg, e);
            messages.addError(msg);
        }
        return objects;
    }

    /**
     * Joins the relative dn to the base with a comma. For example, ou=Sales with dc=ex,dc=com
     * gives ou=Sales,dc=ex,dc=com. If the dn is empty the base alone is used. If the base is empty
     * the dn alone is used, which may also be empty.
     */
    private String toSearchDn(String dn, String baseDn) {
        String searchDn;
        if (dn.isEmpty() || baseDn.isEmpty()) {
            if (!baseDn.isEmpty()) {
                searchDn = baseDn;
            } else {
                searchDn = dn;
            }
        } else {
            searchDn = dn + "," + baseDn;
        }
        return searchDn;
    }

    /**
     * Reads every remaining result even after one fails. Referrals are skipped and only logged at
     * debug level, while other per-entry LDAP errors become warnings.
     */
    private void processSearchResults(List<AbstractLDAPObject> objects, String baseDn,
                    LDAPSyncConnector connector, LDAPSearchResults res) {
        while (res.hasMore()) {
            try {
                LDAPEntry entry = res.next();
                processLdapEntry(objects, baseDn, connector, entry);
            } catch (LDAPReferralException e) {
                if (log.isDebugEnabled()) {
                    String[] refs = e.getReferrals();
                    if (refs != null) {
                        log.debug("ignoring referral(s) " + e.getLDAPErrorMessage() + ": [" +
                                        Arrays.toString(refs) + "]");
                    } else {
                        log.debug("ignoring referral", e);
                    }
                }
            } catch (LDAPException e) {
                messages.addWarning("Error: " + LDAP.errorMessage(e));
            }
        }
    }

    /**
     * Classifies entries by objectClass, ignoring case. The person checks come first, so an entry
     * that is both a person and a container is listed as a user. Entries matching none of these
     * classes are dropped.
     */
    private void processLdapEntry(List<AbstractLDAPObject> objects, String baseDn,
                    LDAPSyncConnector connector, LDAPEntry entry) {
        if (LDAP.hasValueIgnoreCase(entry, "objectClass", "Person") ||
                        LDAP.hasValueIgnoreCase(entry, "objectClass", "inetOrgPerson")) {
            addUser(objects, baseDn, entry, connector.getUserIdAttribute());
        } else if (LDAP.hasValueIgnoreCase(entry, "objectClass", "container")) {
            addContainer(objects, baseDn, entry);
        } else if (LDAP.hasValueIgnoreCase(entry, "objectClass", "organization")) {
            addContainer(objects, baseDn, entry);
        } else if (LDAP.hasValueIgnoreCase(entry, "objectClass", "organizationalUnit")) {
            addContainer(objects, baseDn, entry);
        }
    }

    /**
     * Entries whose model yields no name are skipped. This also keeps null names away from the
     * comparator, which calls getName().compareTo.
     */
    private static void addUser(List<AbstractLDAPObject> objects, String baseDn, LDAPEntry entry,
                    String userIdAttribute) {
        LDAPUser user = new LDAPUser(entry, baseDn, userIdAttribute);
        if (user.getName() != null) {
            objects.add(user);
        }
    }

    private static void addContainer(List<AbstractLDAPObject> objects, String baseDn,
                    LDAPEntry entry) {
        LDAPContainer container = new LDAPContainer(entry, baseDn);
        if (container.getName() != null) {
            objects.add(container);
        }
    }

    /**
     * Sorts first by object type, so each kind of object is grouped together, and then by name
     * within a type.
     */
    private static final Comparator<AbstractLDAPObject> LDAP_OBJ_CMP =
                    new Comparator<AbstractLDAPObject>() {

                        @Override
                        public int compare(AbstractLDAPObject o1, AbstractLDAPObject o2) {
                            int ret = o1.getObjectType().compareTo(o2.getObjectType());
                            if (ret == 0) {
                                return o1.getName().compareTo(o2.getName());
                            } else {
                                return ret;
                            }
                        }

                    };
}
