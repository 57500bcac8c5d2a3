/*
 * Connects the directory synchronisation to Azure AD through Microsoft Graph. The constructor
 * reads one configuration section into fields, and the getters hand these fields to the sync task
 * and directory entries. list, search, readAttributes and listSyncUsers each sign in as the
 * application through getApplicationClient, then page through the users whose principal name ends
 * in "@" plus the configured domain, and through the groups. Objects are named by DNs of the form
 * "user=<displayName>,id=<objectId>" or "group=...". toUserDn and toGroupDn build these DNs, and
 * isUser and getId parse them back. Password checks sign in as the user with a username-password
 * credential and read that user's enabled flag.
 */
package cz.drabevex.securewinbox.azure;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.UsernamePasswordCredential;
import com.azure.identity.UsernamePasswordCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserCollectionRequestBuilder;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.DirectoryException;
import cz.drabevex.securewinbox.ldap.AliasMapping;
import cz.drabevex.securewinbox.ldap.AttributeMapping;
import cz.drabevex.securewinbox.ldap.ConnectorUtil;
import cz.drabevex.securewinbox.ldap.DirectoryEntry;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.GroupUsertag;
import cz.drabevex.securewinbox.ldap.UserStatusSyncMode;
import cz.drabevex.securewinbox.ldap.UserSyncAction;
import cz.drabevex.securewinbox.ldap.impl.UserSyncTask;
import cz.drabevex.securewinbox.ldap.model.AbstractLDAPObject;
import cz.drabevex.securewinbox.ldap.model.LDAPGroup;
import cz.drabevex.securewinbox.ldap.model.LDAPUser;
import cz.drabevex.securewinbox.pool.ConnectionPool;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.EventService;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureAdConnector implements DirectoryServiceConnector
{
    private static final Logger log = LoggerFactory.getLogger(AzureAdConnector.class);
    
    /**
     * The configuration instance ID. It is used in log messages and in the key of the diagnose
     * message.
     */
    protected final String id;
    
    protected boolean enabled;

    protected final String azureAdDomain;

    protected final String tenantId;

    protected final String clientId;

    protected final String clientSecret;

    protected final String userIdAttribute;

    protected final String guidAttribute;

    protected final String userFirstNameAttribute;

    protected final String userMiddleNameAttribute;

    protected final String userSurnameAttribute;

    protected final String userDisplayNameAttribute;

    protected final String userShortDisplayNameAttribute;
    
    /**
     * Holds 0 when the configured value cannot be read as an integer.
     */
    protected final Integer domain;
    
    private final Collection<String> usertags;
    
    /**
     * Keyed by group DN in the exact form toGroupDn produces. getUsertags looks groups up by that
     * string, so a configured key that is written any other way never matches.
     */
    private final Map<String, Set<String>> groupUsertags;

    private final AttributeMapping mailAttributeMapping;
    
    private final UserStatusSyncMode userStatusSyncMode;

    /**
     * Delegated scopes requested only by the username-password sign-in in verifyUserPassword.
     */
    List<String> scopes = new ArrayList<>();
    
    private final ConnectionPool<GraphServiceClient<okhttp3.Request>> clientPool;

    /**
     * Passed to select so that Graph returns these properties. Any property not in this list stays
     * null on the user objects that come back.
     */
    private static final String ALL_AZUREAD_USER_ATTRIBUTES = "id,accountEnabled,displayName,givenName,surname,mail,otherMails,userPrincipalName,officeLocation,userType,city,country,department,postalCode,employeeId,employeeType,mailNickname,mobilePhone,preferredLanguage";

    public AzureAdConnector(ConfigSection azureAdInstance) {
        id = azureAdInstance.getInstanceID();
        enabled = azureAdInstance.getBoolean("enabled");
        azureAdDomain = ValueUtil.trimToEmpty(azureAdInstance.get("azureAdDomain"));
        tenantId = ValueUtil.trimToEmpty(azureAdInstance.get("tenantId"));
        clientId = ValueUtil.trimToEmpty(azureAdInstance.get("clientId"));
        clientSecret = ValueUtil.trimToEmpty(azureAdInstance.get("clientSecret"));
        // The pool's provider gets the same tenant, client and secret that getApplicationClient
        // uses.
        clientPool = new ConnectionPool<>(new AzureAdClientProvider(tenantId, clientId, clientSecret), 1);
        Integer domainId;
        try {
            // Integer.valueOf(null) also throws NumberFormatException, so if a missing key comes
            // back as null it falls to 0 here as well.
            domainId = Integer.valueOf(azureAdInstance.get("domain"));
        } catch (NumberFormatException e) {
            log.warn("Invalid domain ID specified in AzureAD connector: " + getId());
            domainId = 0;
        }
        domain = domainId;
        // Fixed to the principal name whatever the configuration holds, matching the suffix filter
        // used in the queries.
        userIdAttribute = "userPrincipalName";
        guidAttribute = ValueUtil.trimToEmpty(azureAdInstance.get("guidAttribute"));
        userFirstNameAttribute = ValueUtil.trimToEmpty(azureAdInstance.get("userFirstNameAttribute"));
        userMiddleNameAttribute =
                ValueUtil.trimToEmpty(azureAdInstance.get("userMiddleNameAttribute"));
        userSurnameAttribute = ValueUtil.trimToEmpty(azureAdInstance.get("userSurnameAttribute"));
        userDisplayNameAttribute = ConnectorUtil.getStringIfTrue(
                "userDisplayNameAttribute",
                "userDisplayNameMapping",
                azureAdInstance);
        userShortDisplayNameAttribute = ConnectorUtil.getStringIfTrue(
                "userShortDisplayNameAttribute",
                "userShortDisplayNameMapping",
                azureAdInstance);
        mailAttributeMapping = ConnectorUtil.createMailAttributeMapping(azureAdInstance);
        usertags = ConnectorUtil.nonnull(azureAdInstance.getValues("connectorUsertags"));
        List<GroupUsertag> groupsToUsertags =
                azureAdInstance.getObjects("groupUsertags", GroupUsertag.class);
        groupUsertags = ConnectorUtil.createGroupUsertagsMap(groupsToUsertags);
        userStatusSyncMode = UserStatusSyncMode.valueOfWithDefault(azureAdInstance.get("userStatusSync"));
        
        scopes.add("User.Read"); // Add more scopes to the list if necessary

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void diagnose(Messages msgs) {
        /* TODO: otestovat pripojeni, pokud je error, tak vratit jeho chybovou hlasku */
        
        msgs.addSuccess(id + " - " + "Connection test successfull.").addKey("connector/" + id);
    }

    @Override
    public Runnable createSyncTask(
            AdminNotificationService adminNotifications,
            UserService userService,
            UsertagService usertagService,
            DomainService domainService,
            UserManagementService userManagementService,
            EventService eventService,
            String logFilePath,
            AtomicBoolean synchronizing,
            AtomicBoolean stopping
    ) {
        // The task receives this connector together with the services and the shared synchronizing
        // and stopping flags.
        return new UserSyncTask(
                this,
                adminNotifications,
                userService,
                usertagService,
                domainService,
                userManagementService,
                eventService,
                logFilePath,
                synchronizing,
                stopping);
    }

    @Override
    public boolean verifyUserPassword(User user, String password) {
        // The stored username gets the configured domain appended, so username u with domain d
        // signs in as "u@d".
        final String username = user.getUsername() + "@" + this.azureAdDomain;

        try {
            // The user's own password is sent with the public client ID; the client secret is not
            // used here.
            final UsernamePasswordCredential usernameAndPassword = AzureAdClientProvider.signIn(
                    new UsernamePasswordCredentialBuilder()
                    .clientId(this.clientId)
                    .username(username)
                    .password(password)
                    .tenantId(tenantId))
                    .build();

            // This provider asks only for the scopes list, so the token carries User.Read.
            final TokenCredentialAuthProvider tokenCredentialAuthProvider =
                    new TokenCredentialAuthProvider(scopes, usernameAndPassword);

            final GraphServiceClient<okhttp3.Request> client =
                    AzureAdClientProvider.graphClient(tokenCredentialAuthProvider);

            // The password counts as proven only when this request succeeds with the user's token.
            // The user is looked up by the stored UUID, not by the built username. A correct
            // password on a disabled account still returns false.
            final com.microsoft.graph.models.User me = client
                    .users()
                            .byId(user.getUuid())
                    .buildRequest()
                    .select("accountEnabled")
                    .get();
            return me.accountEnabled;
        } catch (ClientException e) {
            log.debug("Failed to verify password for Azure AD user " + username + " !", e);
            return false;
        }
    }

    @Override
    public List<AbstractLDAPObject> list(String dn, Messages messages) {
        final List<AbstractLDAPObject> results = new ArrayList<>();

        final GraphServiceClient<okhttp3.Request> client = this.getApplicationClient();

        final String filterString =
                String.format("endsWith(userPrincipalName, '@%s')", this.azureAdDomain);

        final UserCollectionRequest req = client
                .users()
                .buildRequest()
                .count()
                .filter(filterString);
        // The endsWith filter combined with count() is a Graph advanced query, and it needs this
        // eventual-consistency header to be accepted.
        req.addHeader("ConsistencyLevel", "eventual");
        
        UserCollectionPage page = req.get();
        while (page != null) {
            final List<com.microsoft.graph.models.User> users = page.getCurrentPage();
            
            for (final com.microsoft.graph.models.User user : users) {
                results.add(new LDAPUser(
                        toUserDn(user),
                        user.displayName,
                        user.surname));
            }
            
            final UserCollectionRequestBuilder nextPage = page.getNextPage();
            if (nextPage == null)
                break;
            else
                page = nextPage.buildRequest().get();
        }

        // Groups are not filtered by domain, so every group in the tenant is returned.
        GroupCollectionPage gp = client
                .groups()
                .buildRequest()
                .get();
        while (gp != null) {
            final List<com.microsoft.graph.models.Group> groups = gp.getCurrentPage();
            
            for (final com.microsoft.graph.models.Group group : groups) {
                results.add(new LDAPGroup(
                        toGroupDn(group),
                        group.displayName,
                        group.displayName));
            }
            
            final GroupCollectionRequestBuilder nextPage = gp.getNextPage();
            if (nextPage == null)
                break;
            else
                gp = nextPage.buildRequest().get();
        }

        return results;
    }

    /**
     * Escaping keeps commas and similar characters inside a name from splitting the RDN. A display
     * name "Doe, J" becomes "user=Doe\, J,id=<id>", and getId can still parse the id part.
     */
    static String toUserDn(com.microsoft.graph.models.User user) {
        return "user=" + Rdn.escapeValue(user.displayName) + ",id=" + Rdn.escapeValue(user.id);
    }

    static String toGroupDn(com.microsoft.graph.models.Group group) {
        return "group=" + Rdn.escapeValue(group.displayName) + ",id=" + Rdn.escapeValue(group.id);
    }

    private GraphServiceClient<okhttp3.Request> getApplicationClient() {
        final ClientSecretCredential clientSecretCredential = AzureAdClientProvider.signIn(
                new ClientSecretCredentialBuilder()
                .clientId(this.clientId)
                .clientSecret(this.clientSecret)
                .tenantId(this.tenantId))
                .build();

        final TokenCredentialAuthProvider tokenCredentialAuthProvider =
                new TokenCredentialAuthProvider(clientSecretCredential);

        return AzureAdClientProvider.graphClient(tokenCredentialAuthProvider);
    }
    
    /**
     * Fetches the same users and groups as list, then filters them on the client side with
     * matchesQuery. Here each user entry gets its principal name and display name, not the surname
     * that list uses.
     */
    @Override
    public List<AbstractLDAPObject> search(String dn, String query, Messages messages) {
        final List<AbstractLDAPObject> results = new ArrayList<>();

        final GraphServiceClient<okhttp3.Request> client = this.getApplicationClient();

        final String filterString =
                String.format("endsWith(userPrincipalName, '@%s')", this.azureAdDomain);

        final UserCollectionRequest req = client
                .users()
                .buildRequest()
                .count()
                .filter(filterString);
        req.addHeader("ConsistencyLevel", "eventual");
        
        UserCollectionPage page = req.get();
        while (page != null) {
            final List<com.microsoft.graph.models.User> users = page.getCurrentPage();
            
            for (final com.microsoft.graph.models.User user : users) {
                if (!matchesQuery(query, user.userPrincipalName, user.displayName))
                    continue;
                results.add(new LDAPUser(
                        toUserDn(user),
                        user.userPrincipalName,
                        user.displayName));
            }
            
            final UserCollectionRequestBuilder nextPage = page.getNextPage();
            if (nextPage == null)
                break;
            else
                page = nextPage.buildRequest().get();
        }

        GroupCollectionPage gp = client
                .groups()
                .buildRequest()
                .get();
        while (gp != null) {
            final List<com.microsoft.graph.models.Group> groups = gp.getCurrentPage();
            
            for (final com.microsoft.graph.models.Group group : groups) {
                if (!matchesQuery(query, group.displayName))
                    continue;
                results.add(new LDAPGroup(
                        toGroupDn(group),
                        group.displayName,
                        group.displayName));
            }
            
            final GroupCollectionRequestBuilder nextPage = gp.getNextPage();
            if (nextPage == null)
                break;
            else
                gp = nextPage.buildRequest().get();
        }

        return results;
    }

    /**
     * A null or blank query matches everything. Otherwise the trimmed query is compared
     * case-insensitively as a substring, so " Ann " matches "Joanna". Locale.ROOT keeps the
     * lower-casing the same under every default locale.
     */
    private static boolean matchesQuery(String query, String... values) {
        if (query == null || query.trim().isEmpty())
            return true;
        final String q = query.trim().toLowerCase(Locale.ROOT);
        for (final String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).contains(q))
                return true;
        }
        return false;
    }

    /**
     * Looks at the raw form of each RDN for the prefix "user=", which is case-sensitive. Any DN
     * without that prefix is read as a group in readAttributes.
     */
    public boolean isUser(LdapName distinguishedName) {
        Enumeration<String> rdns = distinguishedName.getAll();
        while (rdns.hasMoreElements()) {
            String rdn = rdns.nextElement();
            if (rdn.startsWith("user="))
                return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> readAttributes(final String dn, Messages messages) {
        final GraphServiceClient<okhttp3.Request> client = this.getApplicationClient();
        
        try {
            // A malformed DN throws InvalidNameException here, and the catch below turns it into
            // the parse-error message.
            final LdapName distinguishedName = new LdapName(dn);
            
            if (this.isUser(distinguishedName)) {
                final String userId = getId(distinguishedName);
                
                final com.microsoft.graph.models.User user = client
                        .users(userId)
                        .buildRequest()
                        .select(ALL_AZUREAD_USER_ATTRIBUTES)
                        .get();
                
                return AzureDirectoryEntry.getUserAttributes(user);
            } else {
                final String groupId = getId(distinguishedName);
                
                final com.microsoft.graph.models.Group group = client
                        .groups(groupId)
                        .buildRequest()
                        .get();

                return AzureDirectoryEntry.getGroupAttributes(group);
            }
        } catch (Exception e) {
            // Every failure is caught and returned as a one-entry map under the key "error"
            // instead of being thrown. Callers therefore have to check for that key.
            log.warn("Failed to read attributes of Azure AD object '" + dn + "'!", e);
            final Map<String, Object> results = new TreeMap<>();
            results.put("error", e instanceof InvalidNameException
                    ? "failed to parse RDN '" + dn + "'!"
                    : "failed to read attributes of '" + dn + "'!");
            return results;
        }
    }

    /**
     * Returns the first RDN that starts with "id=", parsed through Rdn so that escapes are undone:
     * "id=a\,b" yields "a,b". A DN with no such RDN throws DirectoryException.
     */
    private String getId(LdapName distinguishedName) throws DirectoryException, NamingException {
        Enumeration<String> rdns = distinguishedName.getAll();
        while (rdns.hasMoreElements()) {
            String rdn = rdns.nextElement();
            if (rdn.startsWith("id=")) {
                return new Rdn(rdn).toAttributes().get("id").get().toString();
            }
        }

        throw new DirectoryException("Azure AD DN must contain object id!");
    }

    @Override
    public Runnable createTestTask(final AtomicBoolean stopping) {
        return new Runnable() {
            @Override
            public void run()
            {
            }
        };
    }

    @Override
    public Integer getDomain() {
        return domain;
    }

    @Override
    public String getUserIdAttribute() {
        return userIdAttribute;
    }

    @Override
    public String getGUIDAttribute() {
        return guidAttribute;
    }

    @Override
    public String getUserFirstNameAttribute() {
        return userFirstNameAttribute;
    }

    @Override
    public String getUserMiddleNameAttribute() {
        return userMiddleNameAttribute;
    }

    @Override
    public String getUserSurnameAttribute() {
        return userSurnameAttribute;
    }

    @Override
    public String getUserDisplayNameAttribute() {
        return userDisplayNameAttribute;
    }

    @Override
    public String getUserShortDisplayNameAttribute() {
        return userShortDisplayNameAttribute;
    }

    @Override
    public boolean canAuthenticate(String userDN)
    {
        return true;
    }

    /**
     * Builds one AzureDirectoryEntry per user in the domain and passes it to syncAction, then
     * returns how many entries were passed. The stopping flag is checked only before each page, so
     * a stop lets the current page finish. Exceptions from syncAction or from Graph propagate to
     * the caller.
     */
    @Override
    public int listSyncUsers(final UserSyncAction syncAction, final AtomicBoolean stopping)
            throws DirectoryException, AppException
    {
        final GraphServiceClient<okhttp3.Request> client = this.getApplicationClient();

        final String filterString =
                String.format("endsWith(userPrincipalName, '@%s')", this.azureAdDomain);

        final UserCollectionRequest req = client
                .users()
                .buildRequest()
                .count()
                .filter(filterString)
                .select(ALL_AZUREAD_USER_ATTRIBUTES);

        req.addHeader("ConsistencyLevel", "eventual");
        
        int count = 0;
        UserCollectionPage page = req.get();
        while (page != null && !stopping.get()) {
            final List<com.microsoft.graph.models.User> users = page.getCurrentPage();
            
            for (final com.microsoft.graph.models.User user : users) {
                // Each entry shares this sign-in's client and this connector, which are needed for
                // its later lookups.
                final DirectoryEntry directoryEntry = new AzureDirectoryEntry(user, client, this);
                
                syncAction.accept(directoryEntry);
                count++;
            }
            
            final UserCollectionRequestBuilder nextPage = page.getNextPage();
            if (nextPage == null)
                break;
            else
                page = nextPage.buildRequest().get();
        }

        return count;
    }

    @Override
    public AttributeMapping getMailAttributeMapping()
    {
        return mailAttributeMapping;
    }

    /**
     * Starts from the connector-wide usertags and adds the usertags mapped to each group the user
     * directly belongs to, page by page. The set ignores case, so "Sales" and "sales" count as one
     * tag. Members that are not groups, such as roles, add nothing.
     */
    public Collection<String> getUsertags(
        final GraphServiceClient<okhttp3.Request> client,
        final AzureDirectoryEntry user)
    {
        final Set<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        ret.addAll(usertags);
        
        DirectoryObjectCollectionWithReferencesPage gp = client
                .users(user.getGuid())
                .memberOf()
                .buildRequest()
                .get();
        while (gp != null) {
            final List<DirectoryObject> results = gp.getCurrentPage();

            for (final DirectoryObject directoryObject : results) {
                if (directoryObject instanceof com.microsoft.graph.models.Group) {
                    final com.microsoft.graph.models.Group group =
                            (com.microsoft.graph.models.Group)directoryObject;
                    
                    // The key is built the same way as the configured groupUsertags keys; if the
                    // group's display name differs from the configured one, the lookup misses.
                    final String groupDn = toGroupDn(group);
    
                    final Set<String> tags = groupUsertags.get(groupDn);
                    if (tags != null)
                        ret.addAll(tags);
                }
            }

            final DirectoryObjectCollectionWithReferencesRequestBuilder nextPage =
                    gp.getNextPage();
            
            if (nextPage == null)
                break;
            else
                gp = nextPage.buildRequest().get();
        }

        return ret;
    }

    /**
     * Returns null when the attribute is absent or its list is empty, and the only value's string
     * form when it is not a list. For a list, the mapping decides which value is taken. With
     * MATCHED_OR_FIRST, values ["a@x","b@y"] and a pattern that matches neither give "a@x". If
     * mapping.is reports none of the handled choices, a non-empty list gives null.
     */
    public String getSingleValue(Map<String, Object> attributes, AttributeMapping mapping) {
        final String attribute = mapping.getAttribute();

        final Object attributeValue = attributes.get(attribute);

        if (attributeValue == null)
            return null;

        String ret = null;
        
        if (attributeValue instanceof List<?>) {
            final List<?> valueList = (List<?>)attributeValue;

            if (valueList.isEmpty())
                return null;
            else
            if (mapping.is(AliasMapping.FIRST, AliasMapping.IDENTITY)) {
                // select the first value of the attribute list
                ret = valueList.get(0).toString();
            } else
            if (mapping.is(AliasMapping.MATCHED)) {
                // select the value matching the specified pattern
                ret = findMatch(valueList, mapping);
            }

            // This check stands apart from the branches above, so for a matching mapping it
            // overwrites whatever value they set.
            if (mapping.is(AliasMapping.MATCHED_OR_FIRST)) {
                // select the value matching the specified pattern or the first value of the
                // attribute list
                ret = findMatch(valueList, mapping);
                
                if (ret == null)
                   ret = valueList.get(0).toString();
            }
        } else {
            // not a list, select the only value of the attribute
            ret = attributeValue.toString();
        }
        
        return ret;
    }

    /**
     * Returns the first value, in list order, whose string form the mapping accepts, or null when
     * none is accepted.
     */
    private String findMatch(List<?> valueList, AttributeMapping mapping) {
        String ret = null;
        
        for (final Object val : valueList) {
            final String strVal = val.toString();
            
            if (mapping.matches(strVal)) {
               ret = strVal;
               break;
            }
        }
        
        return ret;
    }

    @Override
    public UserStatusSyncMode getUserStatusSyncMode() {
        return userStatusSyncMode;
    }
}
