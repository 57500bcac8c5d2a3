/*
 * Builds the Restlet application for the SecureWinbox web server: it registers media types,
 * attaches every JSON, page and file route to one Router, and wraps that router in a chain of
 * security filters. The route set depends on the edition and on the "webHTTPMode" setting. The
 * filter chain depends on "enableLDAPAuth" and on whether a first user exists. With LDAP active, a
 * request passes through cookie login (optionally preceded by WS-Trust), the session, the
 * secure-config check, ACL rules, menu marking and JSON caching before it reaches the router.
 * createInboundRoot drives all of this and returns the outermost filter rather than the router
 * itself.
 */
package cz.drabevex.securewinbox.server;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.ldap.ADGroupManager;
import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.ldap.EDirGroupManager;
import cz.drabevex.libs.ldap.GenericGroupManager;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.ldap.LDAPGroupManager;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.FreemarkerResource;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.auth.ACLFilter;
import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.CompositeURLMatcher;
import cz.drabevex.libs.restlet.auth.CookieAuthenticator;
import cz.drabevex.libs.restlet.auth.DenyURLACLRule;
import cz.drabevex.libs.restlet.auth.DenyUnauthenticatedACLRule;
import cz.drabevex.libs.restlet.auth.EqualsURLMatcher;
import cz.drabevex.libs.restlet.auth.GroupACLRule;
import cz.drabevex.libs.restlet.auth.GroupMemberLoginRedirector;
import cz.drabevex.libs.restlet.auth.LDAPGroup;
import cz.drabevex.libs.restlet.auth.LDAPGroupVerifier;
import cz.drabevex.libs.restlet.auth.LDAPGroupVerifierImpl;
import cz.drabevex.libs.restlet.auth.LDAPVerifier;
import cz.drabevex.libs.restlet.auth.LoginListener;
import cz.drabevex.libs.restlet.auth.LoginRedirectorList;
import cz.drabevex.libs.restlet.auth.OrURLMatcher;
import cz.drabevex.libs.restlet.auth.RedirectResource;
import cz.drabevex.libs.restlet.auth.SessionFilter;
import cz.drabevex.libs.restlet.auth.StartsWithURLMatcher;
import cz.drabevex.libs.restlet.auth.TargetURLLoginRedirecor;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.restlet.auth.WSTrustIntegrationFilter;
import cz.drabevex.libs.restlet.auth.WSTrustIntegrationPolicy;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.securewinbox.freemarker.AddFirstUserModelProvider;
import cz.drabevex.securewinbox.freemarker.AuditReportModelProvider;
import cz.drabevex.securewinbox.freemarker.ConfigModelProvider;
import cz.drabevex.securewinbox.freemarker.LogsModelProvider;
import cz.drabevex.securewinbox.freemarker.MaintenanceModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordsModelProvider;
import cz.drabevex.securewinbox.freemarker.RegModelProvider;
import cz.drabevex.securewinbox.freemarker.SafeModelProvider;
import cz.drabevex.securewinbox.freemarker.UserManagementModelProvider;
import cz.drabevex.securewinbox.server.acl.AddLoggedUserAclRule;
import cz.drabevex.securewinbox.server.acl.NewPasswordSafeAclRule;
import cz.drabevex.securewinbox.server.acl.PasswordSafeAclRule;
import cz.drabevex.securewinbox.server.acl.SecureConfigACLRule;
import cz.drabevex.securewinbox.server.filter.EmptyConfigurationFilter;
import cz.drabevex.securewinbox.server.filter.JSONResourceCacheFilter;
import cz.drabevex.securewinbox.server.filter.MenuSectionFilter;
import cz.drabevex.securewinbox.server.filter.SecureConfigFilter;
import cz.drabevex.securewinbox.server.filter.UnDeleteUserFilter;
import cz.drabevex.securewinbox.server.resources.AddFirstUserResource;
import cz.drabevex.securewinbox.server.resources.CertificateDownloadResource;
import cz.drabevex.securewinbox.server.resources.ConfigFormResource;
import cz.drabevex.securewinbox.server.resources.ConfigResource;
import cz.drabevex.securewinbox.server.resources.DbExportResource;
import cz.drabevex.securewinbox.server.resources.FileUploadResource;
import cz.drabevex.securewinbox.server.resources.GetTicketPasswordResource;
import cz.drabevex.securewinbox.server.resources.GetTicketRedirectorResource;
import cz.drabevex.securewinbox.server.resources.LicensesResource;
import cz.drabevex.securewinbox.server.resources.LogViewResource;
import cz.drabevex.securewinbox.server.resources.QRResource;
import cz.drabevex.securewinbox.server.resources.SafeAccountMoveResource;
import cz.drabevex.securewinbox.server.resources.SafeAccountPasswordChangeResource;
import cz.drabevex.securewinbox.server.resources.SafeAccountPasswordResource;
import cz.drabevex.securewinbox.server.resources.SafeAddLoggedUserResource;
import cz.drabevex.securewinbox.server.resources.SafeBoxUsersResource;
import cz.drabevex.securewinbox.server.resources.SafeDeletedResource;
import cz.drabevex.securewinbox.server.resources.SafeGroupAccountsResource;
import cz.drabevex.securewinbox.server.resources.SafePasswordGeneratorResource;
import cz.drabevex.securewinbox.server.resources.SafeResetUserAccountResource;
import cz.drabevex.securewinbox.server.resources.SafeRevertResource;
import cz.drabevex.securewinbox.server.resources.SafeSearchResource;
import cz.drabevex.securewinbox.server.resources.SafeTagsResource;
import cz.drabevex.securewinbox.server.resources.SafeUserPasswordResource;
import cz.drabevex.securewinbox.server.resources.SecureConfigAuthResource;
import cz.drabevex.securewinbox.server.resources.ServiceResource;
import cz.drabevex.securewinbox.server.resources.StationPasswordResource;
import cz.drabevex.securewinbox.server.resources.StatusResource;
import cz.drabevex.securewinbox.server.resources.TicketsResource;
import cz.drabevex.securewinbox.server.resources.TimezoneResource;
import cz.drabevex.securewinbox.server.resources.UserManagementLdapBrowserResource;
import cz.drabevex.securewinbox.server.resources.UserManagementResource;
import cz.drabevex.securewinbox.server.resources.safebox.SafeBoxBrowseResource;
import cz.drabevex.securewinbox.server.resources.safebox.SafeBoxModelResource;
import cz.drabevex.securewinbox.server.resources.safebox.SafeBoxMoveResource;
import cz.drabevex.wstrust.client.UserInfo;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.CookieSetting;
import org.restlet.data.MediaType;
import org.restlet.resource.Directory;
import org.restlet.routing.Filter;
import org.restlet.routing.Redirector;
import org.restlet.routing.Router;
import org.restlet.service.MetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor fixes the template model, the FreeMarker configuration and the menu entries. All
 * routing and security wiring happens later, when Restlet calls createInboundRoot.
 */
public class SecureWinboxRestletApplication extends Application {
    /**
     * Path of the login form that CookieAuthenticator shows. It is resolved under the "static/"
     * route, which is why createRules lists "static/login.page" as a public URL.
     */
    private static final String STATIC_LOGIN_PAGE = "login.page";
    private static final Logger log = LoggerFactory.getLogger(SecureWinboxRestletApplication.class);
    /**
     * This path is attached inside configureSecurity rather than with the other routes, so it
     * exists whichever security chain is built.
     */
    private static final String SECURECFG_AUTH_PATH = "securecfg-auth";
    /**
     * Attached first in createInboundRoot and listed as public in createRules, so it answers
     * without a login.
     */
    private static final String APP_STATUS_PATH = "status";
    /**
     * Maps logical names such as "keys", "log", "static", "down" and "configuration.properties" to
     * file system paths for the file-backed routes.
     */
    private final FilePathProvider pathProvider;
    private TemplateHashModel dataModel;
    private Configuration freemarkerConfig;
    private List<MenuEntry> menuEntries;
    /**
     * Read once in the constructor. configureSecurity uses it to choose between the LDAP login
     * chain and the plain secure-config chain.
     */
    private boolean enableLDAPAuth = false;
    public SecureWinboxRestletApplication(FilePathProvider pathProvider, TemplateHashModel dataModel, Configuration freemarkerConfig,
            List<MenuEntry> menuEntries) {
        this.pathProvider = pathProvider;
        this.dataModel = dataModel;
        this.freemarkerConfig = freemarkerConfig;
        this.menuEntries = menuEntries;
        // The config comes from the service locator, so it must already be available when this
        // application is constructed.
        final Config config = SecureWinboxServiceLocator.getInstance().getConfig();
        this.enableLDAPAuth = config.getBoolean("enableLDAPAuth");
    }

    /**
     * Builds the router and the filter chain once and returns the outermost Filter, which Restlet
     * uses as the entry point for every request. Routes are attached in a fixed order: shared JSON
     * routes, enterprise-only "safe/" routes, UI routes unless the mode is "api", then the
     * security chain, and finally the empty root path.
     */
    @Override
    public synchronized Restlet createInboundRoot() {
        Router router = new Router(getContext());
        Config config = SecureWinboxServiceLocator.getInstance().getConfig();
        // Any value other than "api" (compared without case) also mounts the HTML pages,
        // templates, downloads and logs. "api" leaves only the JSON and service endpoints.
        String mode = config.get("webHTTPMode");

        // MetadataService extensions and defaults are set before any resource is attached. This
        // makes them take effect for the Directory and FreeMarker routes created below.
        configureServer();

        router.attach(APP_STATUS_PATH, StatusResource.class);
        // This single instance stores uploaded keystores under the "keys" path. It is attached
        // before the "{section}" template, so "general/httpsKeystore" is explicitly routed to the
        // upload resource.
        final FileUploadResource keystoreFileUploadResource = new FileUploadResource(pathProvider.getPath("keys"));
        router.attach("private/json/config/general/httpsKeystore", keystoreFileUploadResource);
        // The "{section}" variable selects a configuration section. For example,
        // "private/json/config/general/form" yields section "general".
        router.attach("private/json/config/{section}/form", ConfigFormResource.class);
        router.attach("private/json/config/{section}", ConfigResource.class);

        router.attach("private/json/service/{cmd}", ServiceResource.class);
        router.attach("private/json/tickets", TicketsResource.class);
        router.attach("private/json/tickets/{id}", TicketsResource.class);
        router.attach("private/json/stationPassword", StationPasswordResource.class);
        router.attach("private/json/addFirstUser", AddFirstUserResource.class);
        router.attach("private/json/convertTZ", TimezoneResource.class);
        // The same UserManagementResource class serves the list, the import command and the
        // single-user paths. Only the reset path goes to a separate resource.
        router.attach("private/json/users/{id}/reset", SafeResetUserAccountResource.class);
        router.attach("private/json/users", UserManagementResource.class);
        router.attach("private/json/users/import/{cmd}", UserManagementResource.class);
        router.attach("private/json/users/{id}", UserManagementResource.class);
        router.attach("private/json/ldap", UserManagementLdapBrowserResource.class);
        router.attach("private/json/ldap/{fdn}", UserManagementLdapBrowserResource.class);
        router.attach("private/json/generate-password/{pattern}", SafePasswordGeneratorResource.class);
        router.attach("private/db/export", DbExportResource.class);
        router.attach("private/downloadCert", CertificateDownloadResource.class);
        router.attach("private/api/logview", LogViewResource.class);
        SecureWinboxServer securewinbox = SecureWinboxServiceLocator.getInstance().getServer();
        // Password-safe routes, the ticket password lookup and the QR endpoint exist only in the
        // enterprise edition. In other editions these paths have no route, and createRules also
        // denies "static/safe-" pages.
        if (securewinbox.isEnterpriseEdition()) {
            router.attach("safe/deleted", SafeDeletedResource.class);
            router.attach("safe/deleted/{type}/{id}", SafeDeletedResource.class);
            router.attach("safe/revert/{type}/{id}", SafeRevertResource.class);
            router.attach("safe/accounts/{accountId}/passwd/{cmd}", SafeAccountPasswordChangeResource.class);
            router.attach("safe/accounts/{accountId}/password", SafeAccountPasswordResource.class);
            router.attach("safe/accounts/password/{passwordId}", SafeAccountPasswordResource.class);
            router.attach("safe/tags", SafeTagsResource.class);
            router.attach("safe/tags/{cmd}", SafeTagsResource.class);
            router.attach("safe/search/", SafeSearchResource.class);
            router.attach("safe/search/{search}", SafeSearchResource.class);
            router.attach("safe/accounts/move/{skip}", SafeAccountMoveResource.class);
            router.attach("safe/accounts/move/{skip}/{parentId}", SafeAccountMoveResource.class);
            router.attach("safe/accounts/move", SafeAccountMoveResource.class);
            router.attach("safe/accounts", SafeGroupAccountsResource.class);
            router.attach("safe/accounts/{accountId}", SafeGroupAccountsResource.class);
            router.attach("safe/browse/{parentId}", SafeBoxBrowseResource.class);
            router.attach("safe/browse", SafeBoxBrowseResource.class);
            router.attach("safe/box/{safeBoxId}/move", SafeBoxMoveResource.class);
            router.attach("safe/box/{safeBoxId}/move/{destinationGroupId}", SafeBoxMoveResource.class);
            router.attach("safe/box/{id}/users", SafeBoxUsersResource.class);
            router.attach("safe/box/{id}/accounts", SafeGroupAccountsResource.class);
            router.attach("safe/box/{id}", SafeBoxModelResource.class);
            router.attach("safe/box", SafeBoxModelResource.class);
            router.attach("safe/password/{type}", SafeUserPasswordResource.class);
            router.attach("safe/generate-password/{pattern}", SafePasswordGeneratorResource.class);
            router.attach("safe/addloggeduser", SafeAddLoggedUserResource.class);
            router.attach("getPassword", GetTicketPasswordResource.class);
            router.attach("qr", QRResource.class);
        }

        // Everything in this block serves browser pages or files, so "api" mode skips it entirely.
        if (!"api".equalsIgnoreCase(mode)) {
            router.attach("static/ticket/", GetTicketRedirectorResource.class);
            configureFreemarker(router);
            configureLogAccess(router);
            // Serves the raw configuration.properties file as a binary download. It sits under
            // both secure-config matchers built in configureSecurity.
            router.attach("private/configuration",
                    new FileResource(pathProvider.getPath("configuration.properties"), "configuration.properties", MediaType.APPLICATION_OCTET_STREAM));
            // The "down" folder is converted to a file URI because Restlet's Directory expects a
            // root URI rather than a plain path.
            router.attach("down/", new Directory(getContext(), new File(pathProvider.getPath("down")).toURI().toString()));
            router.attach("private/licenses", LicensesResource.class);
            // "m", "m/" and "mobile" all send a client redirect to the mobile start page. All
            // three are also listed as public URLs in createRules.
            router.attach("m", new Redirector(getContext(), "static/mobile/index.html", Redirector.MODE_CLIENT_FOUND));
            router.attach("m/", new Redirector(getContext(), "static/mobile/index.html", Redirector.MODE_CLIENT_FOUND));
            router.attach("mobile", new Redirector(getContext(), "static/mobile/index.html", Redirector.MODE_CLIENT_FOUND));
            router.attach("favicon.ico", new FileResource(pathProvider.getPath("static/favicon.ico"), null, MediaType.IMAGE_ICON));
        }

        // Must run after all routes are attached, because each chain built there ends in this
        // router. It also attaches the secure-config auth path.
        Filter root = configureSecurity(router);

        // Without LDAP login there are no user groups, so the empty path always redirects to the
        // welcome page. With LDAP, the redirect depends on the logged-in user's group.
        if (! config.getBoolean("enableLDAPAuth")) {
            router.attach("", new Redirector(getContext(), "static/welcome.page", Redirector.MODE_CLIENT_FOUND));
        } else {
            router.attach("", new RedirectResource(createBaseGroupRedirector()));
        }

        return root;

    }

   /**
    * Asks the server each time rather than caching the answer. Routes, rules, filters and
    * redirectors all branch on this value.
    */
   private boolean isEnterpriseEdition() {
        SecureWinboxServer securewinbox = SecureWinboxServiceLocator.getInstance().getServer();
        return securewinbox.isEnterpriseEdition();
    }

   /**
    * Returns the first filter of the security chain, with the router as its final target. The LDAP
    * chain is built only when LDAP is enabled and a first user has been created. Otherwise a
    * shorter chain guards only the secure-config URLs.
    */
   private Filter configureSecurity(Router router) {
       router.attach(SECURECFG_AUTH_PATH, SecureConfigAuthResource.class);
       SecureConfigFilter configSecurity = new SecureConfigFilter(getContext());
       // URLs that belong to configuration and administration, matched by prefix. For example,
       // "private/json/config/general" starts with "private/json/config" and so matches.
       URLMatcher secureConfigUrls = new StartsWithURLMatcher("static/passwords.page", "static/download.page", "static/addFirstUser.page", "static/user-management.page", "static/maintenance.page", "static/config.page",
               "static/logs.page", "static/logview.page", "static/tickets.page", "static/safe-deleted.page", "safe/deleted",
               "private/json/stationPassword", "private/configuration", "private/json/config",
               "private/json/service", "private/json/tickets", "private/json/users", "private/json/addFirstUser", "private/json/ldap");
       // A subset of the URLs above that additionally requires the secure-config cookie. For
       // example, "static/passwords.page" and "static/logs.page" are in the first matcher but not
       // in this one.
       URLMatcher checkSecureConfigCookieUrls = new StartsWithURLMatcher( "static/user-management.page", "static/maintenance.page", "static/config.page",
               "static/tickets.page", "static/safe-deleted.page", "safe/deleted",
               "private/configuration", "private/json/config", "private/json/service", "private/json/tickets", "private/json/users", "private/json/addFirstUser", "private/json/ldap");

       // Holds whichever filter ends up first in the chain: the WS-Trust filter, the cookie
       // authenticator, or the secure-config filter.
       Object o;
       // Until the first user exists, LDAP login is not wired in, even when "enableLDAPAuth" is
       // true. The else branch then still prepares the LDAP connection and group manager.
       if (enableLDAPAuth && SafeServiceLocator.getInstance().getUserService().isFirstUserCreated()) {
           log.info("Enabling LDAP authentication");
           Config config = SecureWinboxServiceLocator.getInstance().getConfig();
           // The LDAP group names come from configuration keys supplied by the Group enum, so USER
           // and ADMIN map to directory groups chosen by the administrator.
           String secureWinBoxUserGroup = config.get(Group.USER.getCfgKey());
           String secureWinBoxAdminGroup =config.get(Group.ADMIN.getCfgKey());
           String searchBase = config.get("searchBase");
           String userIdAttribute = config.get("userIdAttribute");

           // The provider is published in the service locator so that other components can open
           // LDAP connections with the same manager credentials.
           LDAPConnectionProvider ldapConnectionProvider = createLDAPConnectionProvider(config);
           SecureWinboxServiceLocator.getInstance().setLdapConnectionProvider(ldapConnectionProvider);
           // Opens a temporary connection to detect the directory type and register a matching
           // group manager.
           initLDAPGroupManager(ldapConnectionProvider);

           // Maps the two configured LDAP groups to the role names "USER" and "ADMIN".
           // GroupACLRule and the login redirectors later check those role names.
           LDAPGroupVerifier ldapGroupVerifier = new LDAPGroupVerifierImpl(SecureWinboxServiceLocator.getInstance().getSessionSecurity(),
                   new LDAPGroup[] { new LDAPGroup(secureWinBoxUserGroup, Group.USER.name()), new LDAPGroup(secureWinBoxAdminGroup, Group.ADMIN.name()) });
           // The verifier checks credentials against LDAP, searching under searchBase by the
           // configured user id attribute. Group membership is resolved by the group verifier set
           // on the next line.
           final LDAPVerifier verifier = new LDAPVerifier(SecureWinboxServiceLocator.getInstance().getSessionSecurity(), ldapConnectionProvider);
           verifier.setLdapGroupVerifier(ldapGroupVerifier);
           verifier.setSearchBase(searchBase);
           verifier.setUidAttribute(userIdAttribute);
           // One rule list is shared by the cookie authenticator and the ACLFilter below, so both
           // evaluate the same rules.
           List<ACLRule> rules = createRules(secureConfigUrls, checkSecureConfigCookieUrls);
           // Signs or encrypts its cookies with the session security secret key, so cookies issued
           // by this server are tied to that key.
           CookieAuthenticator cookieAuthenticator = new CookieAuthenticator(getContext(), "SecureWinbox",
                   SecureWinboxServiceLocator.getInstance().getSessionSecurity().getSecretKey(), rules);
           cookieAuthenticator.setLoginPath("login");
           cookieAuthenticator.setLogoutPath("logout");
           // Runs after a successful login and makes sure a local user record exists for the LDAP
           // DN, creating one on first login.
           cookieAuthenticator.addLoginListener(new LoginListener() {
               @Override public void onLoggedIn(Request request, Response response) {
                   try {
                       // The authenticator has already placed a DN cookie on the response. Its
                       // value is encrypted with the session security, so it is decrypted here
                       // before use.
                       CookieSetting dnCookie = response.getCookieSettings().getFirst("DN");
                       String cryptedDN = dnCookie.getValue();
                       String dn = SecureWinboxServiceLocator.getInstance().getSessionSecurity().decrypt(cryptedDN);
                       SafeServiceLocator.getInstance().getUserService().getOrCreateByDn(dn);
                   } catch (GeneralSecurityException e) {
                       log.error("unable to decrypt dn", e);
                   }

               }
           });
           // Redirectors are registered in this order. The SecureWinbox-specific redirector comes
           // first. Next is the requested target URL, except for the root path, "static" itself,
           // and the login and logout paths. The group-based default page comes last.
           LoginRedirectorList loginRedirector = new LoginRedirectorList();
           loginRedirector
                   .add(new SecureWinBoxLoginRedirector())
                   .add(new TargetURLLoginRedirecor().except(new OrURLMatcher(new EqualsURLMatcher("", "static"), new StartsWithURLMatcher(cookieAuthenticator.getLoginPath(), cookieAuthenticator.getLogoutPath()))))
                   .add(createBaseGroupRedirector());


           // The setting must name a WSTrustAuthGroup constant, because valueOf throws for any
           // other string. NONE means WS-Trust is not used.
           WSTrustAuthGroup mode = WSTrustAuthGroup.valueOf(config.get("wstrustAuthenticationMode"));
           if (mode != WSTrustAuthGroup.NONE) {
               // The WS-Trust filter is placed in front of the cookie authenticator. It can sign
               // users in through the configured WS-Trust server and then pass requests on to
               // cookie authentication.
               WSTrustIntegrationFilter wsTrustIntegrationFilter = new WSTrustIntegrationFilter(cookieAuthenticator, ldapGroupVerifier,
                       ldapConnectionProvider, config.get("wstrustServerURL"),
                       SecureWinboxServiceLocator.getInstance().getSessionSecurity());
               // The trusted proxy addresses come from the "trustedProxies" configuration set.
               Set<String> trustedProxies = config.getValueSet("trustedProxies");
               wsTrustIntegrationFilter.setTrustedProxies(trustedProxies);
               wsTrustIntegrationFilter.setLoginRedirector(loginRedirector);
               // In USER mode, WS-Trust logins are accepted only for users who are not in the
               // ADMIN role. Admins must then log in through the form.
               if (WSTrustAuthGroup.valueOf(config.get("wstrustAuthenticationMode")) == WSTrustAuthGroup.USER) {
                   wsTrustIntegrationFilter.setWstrustIntegrationPolicy(new WSTrustIntegrationPolicy() {
                       @Override
                       public boolean acceptAuthentication(UserInfo userInfo, Request request, Response response) {
                           // Reads the role names that the group verifier stored in the request
                           // attributes. If the list contains "ADMIN", the method returns false
                           // and the authentication is rejected.
                           List<String> group = (List<String>) request.getAttributes().get("groupMembership");
                           return !group.contains(Group.ADMIN.name());
                       }
                   });
               }
               // The WS-Trust filter becomes the chain entry, and the cookie authenticator follows
               // it.
               o = wsTrustIntegrationFilter;
               wsTrustIntegrationFilter.setNext(cookieAuthenticator);
           } else {
               o = cookieAuthenticator;
           }
           // These settings apply whether or not WS-Trust is in front, so they come after the
           // branch.
           cookieAuthenticator.setLoginRedirector(loginRedirector);
           cookieAuthenticator.setVerifier(verifier);
           cookieAuthenticator.setLoginFormPath(STATIC_LOGIN_PAGE);
           // The LDAP chain is: cookie authenticator, session filter, secure-config filter, ACL
           // filter, menu section filter, then in the enterprise edition the undelete filter, then
           // the JSON cache filter, and finally the router.
           SessionFilter sessionFilter = new SessionFilter(getContext(),
                   SecureWinboxServiceLocator.getInstance().getSessionSecurity());
           cookieAuthenticator.setNext(sessionFilter);
           sessionFilter.setNext(configSecurity);
           // A request denied by the rules is sent to the unauthorized page.
           ACLFilter aclFilter = new ACLFilter(getContext(), "static/unauthorized.page", rules);
           configSecurity.setNext(aclFilter);
           MenuSectionFilter menuSectionFilter = new MenuSectionFilter(menuEntries);
           aclFilter.setNext(menuSectionFilter);
           Filter next;
           // Only the enterprise edition adds UnDeleteUserFilter. "next" tracks the last filter so
           // that the cache filter can be appended after either variant.
           if (isEnterpriseEdition()) {
               UnDeleteUserFilter userFilter = new UnDeleteUserFilter();
               menuSectionFilter.setNext(userFilter);
               next = userFilter;
           } else {
               next = menuSectionFilter;
           }
           JSONResourceCacheFilter jsonResourceCacheFilter = new JSONResourceCacheFilter(getContext());
           next.setNext(jsonResourceCacheFilter);
           jsonResourceCacheFilter.setNext(router);
       } else {
           // LDAP is enabled but no first user exists yet. The connection and group manager are
           // still set up, presumably so that the first user can be chosen from the directory,
           // while login stays off.
           if (enableLDAPAuth) {
               Config config = SecureWinboxServiceLocator.getInstance().getConfig();
               LDAPConnectionProvider ldapConnectionProvider = createLDAPConnectionProvider(config);
               SecureWinboxServiceLocator.getInstance().setLdapConnectionProvider(ldapConnectionProvider);
               initLDAPGroupManager(ldapConnectionProvider);
           }
           // With no login chain, a single SecureConfigACLRule guards the same two URL sets. It is
           // not combined with the group or unauthenticated rules.
           configSecurity.setRule(new SecureConfigACLRule(secureConfigUrls, checkSecureConfigCookieUrls));
           // Requests pass from the secure-config filter to the empty-configuration filter, then
           // the JSON cache filter, and finally the router.
           EmptyConfigurationFilter emptyConfigurationFilter = new EmptyConfigurationFilter();
           configSecurity.setNext(emptyConfigurationFilter);
           emptyConfigurationFilter.setNext(router);
           JSONResourceCacheFilter jsonResourceCacheFilter = new JSONResourceCacheFilter(getContext());
           emptyConfigurationFilter.setNext(jsonResourceCacheFilter);
           jsonResourceCacheFilter.setNext(router);
           o = configSecurity;
       }
        // Every branch assigns a Filter subtype to "o", so the cast holds.
        return (Filter)o;

    }

    /**
     * Reads host, port, SSL flag and manager credentials from configuration and builds a provider
     * from them. Both configureSecurity branches call it, and since it is public static, code
     * outside this class can build an equivalent provider.
     */
    public static LDAPConnectionProvider createLDAPConnectionProvider(Config config) {
        String ldapHost = config.get("ldapHost");
        int ldapPort = config.getInt("ldapPort");
        boolean ldapSSL = config.getBoolean("ldapSSL");
        String secureWinBoxMgrFDN = config.get("SecureWinBoxMgrFDN");
        String secureWinBoxMgrPassword = config.get("SecureWinBoxMgrPassword");
        LDAPConnectionProvider ldapConnectionProvider = new DefaultLDAPConnectionProvider(ldapHost, ldapPort, ldapSSL, secureWinBoxMgrFDN, secureWinBoxMgrPassword);
        return ldapConnectionProvider;
    }

    /**
     * Registers a group manager matching the detected directory type. If connecting or detecting
     * fails with an LDAPException, it registers GenericGroupManager instead. Either way, the
     * locator ends up with a group manager.
     */
    private static void initLDAPGroupManager(LDAPConnectionProvider ldapConnectionProvider) {
        LDAPConnection conn = null;
        LDAPGroupManager groupManager = null;
        try {
            // Each call opens a new connection, which the finally block always closes.
            conn = ldapConnectionProvider.connect();
            groupManager = createLDAPGroupmanager(conn);
            SecureWinboxServiceLocator.getInstance().setLdapGroupManager(groupManager);
        } catch (LDAPException e) {
            log.error("Error detecting LDAP server type -> fallback to generic ", e);
            SecureWinboxServiceLocator.getInstance().setLdapGroupManager(new GenericGroupManager());
        } finally {
            // Disconnect errors are ignored, because the group manager has already been chosen by
            // this point.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (LDAPException e) {

                }
            }
        }

    }

    /**
     * Maps the detected server type to a manager: EDIR to EDirGroupManager, AD to ADGroupManager,
     * and OTHER to GenericGroupManager. The caller owns the connection and must close it.
     */
    public static LDAPGroupManager createLDAPGroupmanager(LDAPConnection conn) throws LDAPException {
        Object o = null;
        // Detection uses the connection as provided and does not bind again.
        LDAP.ServerType ldapType = LDAP.detectServerType(conn);
        switch (ldapType) {
            case EDIR:
                o = new EDirGroupManager();
                break;
            case AD:
                o = new ADGroupManager();
                break;
            case OTHER:
                o = new GenericGroupManager();
                break;
        }
        return (LDAPGroupManager)o;
    }

    /**
     * Builds the group-based redirect after login. It also serves the empty root path when LDAP
     * login is on.
     */
    protected GroupMemberLoginRedirector<Group> createBaseGroupRedirector() {
        GroupMemberLoginRedirector<Group> groupMemberLoginRedirector;
        // In the enterprise edition, both roles land on the safe search page.
        if (isEnterpriseEdition()) {
            groupMemberLoginRedirector = new GroupMemberLoginRedirector()
                    .addRule(new GroupMemberLoginRedirector.RedirectRule(Group.ADMIN, "static/safe-search.page?s#search/"))
                    .addRule(new GroupMemberLoginRedirector.RedirectRule(Group.USER, "static/safe-search.page?s#search/"));
        } else {
            // Outside the enterprise edition, only ADMIN has a landing page, the passwords page.
            // USER gets no rule.
            groupMemberLoginRedirector = new GroupMemberLoginRedirector()
                    .addRule(new GroupMemberLoginRedirector.RedirectRule(Group.ADMIN, "static/passwords.page"));
        }
        return groupMemberLoginRedirector;
    }

    /**
     * Builds the ordered rule list used by the CookieAuthenticator and the ACLFilter. It requires
     * ADMIN for config URLs, applies the secure-config check, restricts "private/" and password
     * pages to ADMIN, allows both roles on the about page, adds the edition-specific safe rules,
     * and finally denies unauthenticated access to all except the public URLs.
     */
    private List<ACLRule> createRules(URLMatcher secureConfigUrls, URLMatcher checkSecureConfigCookieUrls) {
        List<ACLRule> rules = new ArrayList<ACLRule>();
        // Every secure-config URL also requires the ADMIN role, for example "static/config.page".
        rules.add(new GroupACLRule(secureConfigUrls, Group.ADMIN));
        rules.add(new SecureConfigACLRule(secureConfigUrls, checkSecureConfigCookieUrls));
        // Anything under "private/", including the JSON API and log downloads, is ADMIN-only. This
        // also covers the "private/" URLs that are not in the secure-config set.
        rules.add(new GroupACLRule(new StartsWithURLMatcher("private/", "static/passwords.page", "static/password.page"), Group.ADMIN));
        rules.add(new GroupACLRule(new StartsWithURLMatcher("static/about.page"), Group.USER, Group.ADMIN));

        // The enterprise edition adds the safe-specific rules. Other editions deny every
        // "static/safe-" page instead.
        if (isEnterpriseEdition()) {
            URLMatcher newPasswordSafe = new StartsWithURLMatcher("static/safe-new-password.page", "safe/password/new");
            rules.add(new GroupACLRule(newPasswordSafe, Group.ADMIN, Group.USER));
            rules.add(new NewPasswordSafeAclRule(newPasswordSafe));

            URLMatcher addLoggedUser = new StartsWithURLMatcher("static/safe-add-logged-user.page", "safe/addloggeduser");
            rules.add(new AddLoggedUserAclRule(addLoggedUser));

            // Applies the password-safe rule to "static/safe-" pages and the user-management page,
            // combined with the new-password and add-logged-user URLs.
            rules.add(new PasswordSafeAclRule(new CompositeURLMatcher(new OrURLMatcher(newPasswordSafe, addLoggedUser), new StartsWithURLMatcher("static/safe-", "static/user-management.page"))));
        } else {
            rules.add(new DenyURLACLRule(new StartsWithURLMatcher("static/safe-")));
        }

        // Prefixes that may be fetched without logging in: the login page and its assets, the
        // status check, ticket and mobile pages, the getPassword and QR endpoints, and the
        // favicon. For example, "static/css/app.css" matches "static/css/" and is exempt.
        StartsWithURLMatcher publicURLs = new StartsWithURLMatcher();
        publicURLs.add("static/login.page", "static/css/", "static/images/", "static/js/");
        publicURLs.add("getPassword");
        publicURLs.add(APP_STATUS_PATH);
        publicURLs.add("favicon.ico");
        publicURLs.add("static/getpass.page");
        publicURLs.add("static/mobile/");
        publicURLs.add("static/ticket/");
        publicURLs.add("m");
        publicURLs.add("m/");
        publicURLs.add("mobile");
        publicURLs.add("qr");
        // Added last so that the more specific rules above come first in the list.
        rules.add(new DenyUnauthenticatedACLRule().except(publicURLs));

        return rules;
    }

    /**
     * Exposes the log folder as a browsable directory under "private/logs/". That prefix falls
     * under the ADMIN-only "private/" rule when LDAP login is on.
     */
    private void configureLogAccess(Router router) {
        String logsPath = pathProvider.getPath("log");

        Directory logsDir = new Directory(getContext(), new File(logsPath).toURI().toString());
        router.attach("private/logs/", logsDir);
    }

    /**
     * Mounts "static/" either as a FreeMarker directory, which renders pages with registered model
     * providers, or as a plain file directory when no FreeMarker configuration was supplied.
     */
    private void configureFreemarker(Router router) {
        // A null configuration is the only case that falls back to plain files. Pages are then
        // served unrendered.
        if (freemarkerConfig != null) {
            String templatePath = pathProvider.getPath("static");
            log.debug("get freemarker templates from: " + templatePath);

            SecureWinboxConfigProvider configProvider = SecureWinboxServiceLocator.getInstance().getServer();
            ConfigModelProvider configModelProvider = new ConfigModelProvider(configProvider);

            LocaleProvider localeProvider = SecureWinboxServiceLocator.getInstance().getLocaleProvider();
            log.debug("locale: " + localeProvider.getCurrentLocale().getDisplayCountry());

            // Generates the agent registry file from a template and serves it as a binary download
            // under "down/".
            router.attach("down/securewinbox-agent.reg", new FreemarkerResource("securewinbox-agent.ftl",
                    MediaType.APPLICATION_OCTET_STREAM, localeProvider, freemarkerConfig, dataModel)
                    .register(new RegModelProvider()));

            // These two individual template routes are attached before the "static/" directory, so
            // the router dispatches these paths to them.
            router.attach("static/js/messages.js", new FreemarkerResource("messages.ftl", MediaType.TEXT_JAVASCRIPT, localeProvider, freemarkerConfig, dataModel));
            router.attach("static/auditReport.csv", new FreemarkerResource("auditReport_csv.ftl", MediaType.TEXT_CSV, localeProvider, freemarkerConfig, dataModel).register(new AuditReportModelProvider()));

            // Each page name registered below gets its own model provider, merged into the shared
            // data model when rendered. Names without a provider are rendered with the shared
            // model only.
            FreemarkerDirectory freemarker = new FreemarkerDirectory(getContext(), new File(templatePath).toURI().toString(), localeProvider, freemarkerConfig,  dataModel);
            freemarker.register("config.page", configModelProvider);
            freemarker.register("logs.page", new LogsModelProvider());
            freemarker.register("maintenance.page", new MaintenanceModelProvider());

            // One provider instance serves both the passwords page and the getpass page.
            PasswordsModelProvider passwordsProvider = new PasswordsModelProvider();
            freemarker.register("passwords.page", passwordsProvider);
            freemarker.register("getpass.page", passwordsProvider);
            freemarker.register("password.page", new PasswordModelProvider());

            freemarker.register("auditReport.page", new AuditReportModelProvider());
            freemarker.register("user-management.page", new UserManagementModelProvider());
            freemarker.register("addFirstUser.page", new AddFirstUserModelProvider());

            // The search and groups pages share one SafeModelProvider.
            SafeModelProvider safeModelProvider = new SafeModelProvider();
            freemarker.register("safe-search.page", safeModelProvider);
            freemarker.register("safe-groups.page", safeModelProvider);
            // Attached after the model providers are registered, so the directory is complete
            // before the router can dispatch to it.
            router.attach("static/", freemarker);
        } else {
            log.error("freemarker configuration error!");
            Directory staticDir = new Directory(getContext(), new File(pathProvider.getPath("static")).toURI().toString());
            router.attach("static/", staticDir);
        }

    }

    /**
     * Sets response metadata for the whole application: UTF-8 by default, binary by default for
     * unknown extensions, and explicit mappings for the file types this server delivers.
     */
    private void configureServer() {
        log.debug("configuring metadata service");

        MetadataService metadataService = getMetadataService();

        log.debug("default charset utf-8");
        // Text responses without an explicit charset are declared as UTF-8.
        metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);

        // Adds Restlet's common extensions first. The explicit additions below register their
        // mappings as preferred afterwards.
        metadataService.addCommonExtensions();

        log.debug("default media type: " + MediaType.APPLICATION_OCTET_STREAM.toString());
        // Files with an unrecognised extension are sent as application/octet-stream.
        metadataService.setDefaultMediaType(MediaType.APPLICATION_OCTET_STREAM);

        log.debug("registering common media types");
        // The third argument marks each mapping as the preferred extension for its media type.
        metadataService.addExtension("js", MediaType.APPLICATION_JAVASCRIPT, true);
        metadataService.addExtension("css", MediaType.TEXT_CSS, true);
        metadataService.addExtension("csv", MediaType.TEXT_CSV, true);
        metadataService.addExtension("txt", MediaType.TEXT_PLAIN, true);
        // Log and zip files are sent as binary, which prompts a download rather than inline
        // display.
        metadataService.addExtension("log", MediaType.APPLICATION_OCTET_STREAM, true);
        metadataService.addExtension("zip", MediaType.APPLICATION_OCTET_STREAM, true);
        metadataService.addExtension("png", MediaType.IMAGE_PNG, true);
        metadataService.addExtension("jpg", MediaType.IMAGE_JPEG, true);
        metadataService.addExtension("jpeg", MediaType.IMAGE_JPEG, true);
        // ".page" templates are served as HTML, which is how URLs such as "static/login.page"
        // render in the browser.
        metadataService.addExtension("page", MediaType.TEXT_HTML, true);
        // The media types for appcache and webapp manifests are built from their type strings.
        metadataService.addExtension("appcache", new MediaType("text/cache-manifest"), true);
        metadataService.addExtension("webapp", new MediaType("application/x-web-app-manifest+json"), true);

    }

}
