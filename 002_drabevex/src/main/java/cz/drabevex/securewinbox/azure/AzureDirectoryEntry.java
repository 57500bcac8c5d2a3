/*
 * Wraps a Graph user as a directory entry for the synchronization: the constructor copies the
 * user's non-null properties into a map once, and the name getters look up in that map the
 * attribute names the connector is configured with. Mail is read through the connector's mapping,
 * usertags are requested from the connector with the Graph client on each call, and the DN comes
 * from the connector's static helper. A property Graph did not return, or an attribute name left
 * unset, gives null.
 */
package cz.drabevex.securewinbox.azure;

import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;

import cz.drabevex.securewinbox.ldap.DirectoryEntry;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * An Azure AD user as the synchronization sees it. Its values are read through the connector's
 * attribute settings from the user's properties (see {@link #getUserAttributes}).
 */
public class AzureDirectoryEntry implements DirectoryEntry {

    private final User user;
    private final GraphServiceClient<okhttp3.Request> client;
    private final AzureAdConnector connector;
    /**
     * Built once in the constructor; assigning fields of the User afterwards does not change it.
     */
    private final Map<String, Object> attributes;

    public AzureDirectoryEntry(User user, GraphServiceClient<okhttp3.Request> client, AzureAdConnector connector) {
        this.user = user;
        this.client = client;
        this.connector = connector;
        this.attributes = getUserAttributes(user);
    }

    /** The user's properties by their Graph names; properties Graph did not return are left out. */
    public static Map<String, Object> getUserAttributes(User user) {
        // The TreeMap keeps the property names sorted.
        Map<String, Object> a = new TreeMap<>();
        put(a, "id", user.id);
        put(a, "accountEnabled", user.accountEnabled);
        put(a, "displayName", user.displayName);
        put(a, "givenName", user.givenName);
        put(a, "surname", user.surname);
        put(a, "mail", user.mail);
        put(a, "otherMails", user.otherMails);
        put(a, "userPrincipalName", user.userPrincipalName);
        put(a, "officeLocation", user.officeLocation);
        put(a, "userType", user.userType);
        put(a, "city", user.city);
        put(a, "country", user.country);
        put(a, "department", user.department);
        put(a, "postalCode", user.postalCode);
        put(a, "employeeId", user.employeeId);
        put(a, "employeeType", user.employeeType);
        put(a, "mailNickname", user.mailNickname);
        put(a, "mobilePhone", user.mobilePhone);
        put(a, "preferredLanguage", user.preferredLanguage);
        return a;
    }

    /** The group's properties by their Graph names. */
    public static Map<String, Object> getGroupAttributes(Group group) {
        Map<String, Object> a = new TreeMap<>();
        put(a, "id", group.id);
        put(a, "displayName", group.displayName);
        put(a, "description", group.description);
        put(a, "mail", group.mail);
        put(a, "mailNickname", group.mailNickname);
        put(a, "mailEnabled", group.mailEnabled);
        put(a, "securityEnabled", group.securityEnabled);
        return a;
    }

    private static void put(Map<String, Object> attributes, String name, Object value) {
        if (value != null) {
            attributes.put(name, value);
        }
    }

    private String value(String attribute) {
        // An unset or empty attribute setting returns null without a lookup, so an unconfigured
        // field stays empty.
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        Object v = attributes.get(attribute);
        // Non-string values come back as their toString form, for example accountEnabled as
        // "true".
        return v == null ? null : v.toString();
    }

    @Override
    public String getDn() {
        return AzureAdConnector.toUserDn(user);
    }

    /** The object id, by which Graph addresses the user. */
    @Override
    public String getGuid() {
        return user.id;
    }

    /** The user principal name without "@domain"; the connector adds its domain when signing in. */
    @Override
    public String getUserId() {
        // The value read is that of the configured user id attribute, whatever it is.
        String upn = value(connector.getUserIdAttribute());
        if (upn == null) {
            return null;
        }
        int at = upn.lastIndexOf('@');
        return at < 0 ? upn : upn.substring(0, at);
    }

    @Override
    public String getFirstName() {
        return value(connector.getUserFirstNameAttribute());
    }

    @Override
    public String getMiddleName() {
        return value(connector.getUserMiddleNameAttribute());
    }

    @Override
    public String getSurname() {
        return value(connector.getUserSurnameAttribute());
    }

    @Override
    public String getDisplayName() {
        return value(connector.getUserDisplayNameAttribute());
    }

    @Override
    public String getShortDisplayName() {
        return value(connector.getUserShortDisplayNameAttribute());
    }

    @Override
    public String getMail() {
        return connector.getSingleValue(attributes, connector.getMailAttributeMapping());
    }

    @Override
    public boolean isEnabled() {
        // A null accountEnabled counts as disabled.
        return Boolean.TRUE.equals(user.accountEnabled);
    }

    @Override
    public Collection<String> getUsertags() {
        // Not cached: each call passes the client and this entry to the connector again.
        return connector.getUsertags(client, this);
    }
}
