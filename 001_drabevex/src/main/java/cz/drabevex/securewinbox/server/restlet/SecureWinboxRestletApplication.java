/*
 * Builds the Restlet web application for the password server. It maps URL templates to resource
 * classes, Spring beans and static directories. It then wraps the router in an ordered filter
 * chain covering HTTPS redirection, sessions, login, ACL authorization and per-request setup, and
 * tunes the metadata service that picks response media types. Which routes, pages, filters and
 * rules exist depends on the license service (safeboxes, station licenses) and on configuration
 * (KShield, HTTPS redirect), all read while the router and chain are built. PUBLIC_URLS is shared
 * by every authenticator variant and by the first ACL rule.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.restlet.FileResource;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.auth.ACLFilter;
import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.AllowURLACLRule;
import cz.drabevex.libs.restlet.auth.DenyURLACLRule;
import cz.drabevex.libs.restlet.auth.EqualsURLMatcher;
import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.libs.restlet.auth.LoginRedirectorList;
import cz.drabevex.libs.restlet.auth.OrURLMatcher;
import cz.drabevex.libs.restlet.auth.RedirectResource;
import cz.drabevex.libs.restlet.auth.SessionFilter;
import cz.drabevex.libs.restlet.auth.StartsWithURLMatcher;
import cz.drabevex.libs.restlet.auth.TargetURLLoginRedirecor;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.restlet.auth.UserRoleACLRule;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.freemarker.AboutModelProvider;
import cz.drabevex.securewinbox.freemarker.ConfigModelProvider;
import cz.drabevex.securewinbox.freemarker.ConnectorsModelProvider;
import cz.drabevex.securewinbox.freemarker.LogsModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordModelProvider;
import cz.drabevex.securewinbox.freemarker.PasswordsModelProvider;
import cz.drabevex.securewinbox.freemarker.UserManagementModelProvider;
import cz.drabevex.securewinbox.kshield.KShieldIntegrationFilter;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.server.auth.AuthEnroler;
import cz.drabevex.securewinbox.server.auth.AuthVerifier;
import cz.drabevex.securewinbox.server.auth.EntryPageRedirector;
import cz.drabevex.securewinbox.server.auth.NewPasswordSafeAclRule;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxLoginRedirector;
import cz.drabevex.securewinbox.server.filter.AccessCodeRedirectFilter;
import cz.drabevex.securewinbox.server.filter.InitAdminRedirectFilter;
import cz.drabevex.securewinbox.server.filter.JSONResourceCacheFilter;
import cz.drabevex.securewinbox.server.filter.MenuSectionFilter;
import cz.drabevex.securewinbox.server.filter.RedirectToHttpsFilter;
import cz.drabevex.securewinbox.server.filter.ResetSessionFilter;
import cz.drabevex.securewinbox.server.filter.SecureConfigFilter;
import cz.drabevex.securewinbox.server.filter.SecureConfigInitFilter;
import cz.drabevex.securewinbox.server.filter.StaticContentCacheFilter;
import cz.drabevex.securewinbox.server.filter.UserPropertiesFilter;
import cz.drabevex.securewinbox.server.resources.AccountLauncherResource;
import cz.drabevex.securewinbox.server.resources.AgentConfigsResource;
import cz.drabevex.securewinbox.server.resources.ApiLoginResource;
import cz.drabevex.securewinbox.server.resources.AuditLogResource;
import cz.drabevex.securewinbox.server.resources.CertificateDownloadResource;
import cz.drabevex.securewinbox.server.resources.ConfigFormResource;
import cz.drabevex.securewinbox.server.resources.ConfigResource;
import cz.drabevex.securewinbox.server.resources.DomainFormResource;
import cz.drabevex.securewinbox.server.resources.DomainsResource;
import cz.drabevex.securewinbox.server.resources.GetTicketPasswordResource;
import cz.drabevex.securewinbox.server.resources.InitAdminResource;
import cz.drabevex.securewinbox.server.resources.InitUserResource;
import cz.drabevex.securewinbox.server.resources.KShieldNotifyResource;
import cz.drabevex.securewinbox.server.resources.KShieldPollResource;
import cz.drabevex.securewinbox.server.resources.LicensesResource;
import cz.drabevex.securewinbox.server.resources.LogViewResource;
import cz.drabevex.securewinbox.server.resources.LoginStatusResource;
import cz.drabevex.securewinbox.server.resources.NotFoundResource;
import cz.drabevex.securewinbox.server.resources.QRResource;
import cz.drabevex.securewinbox.server.resources.RegisterGoogleAuthQRResource;
import cz.drabevex.securewinbox.server.resources.RegisterStationResource;
import cz.drabevex.securewinbox.server.resources.RunLdapAgentResource;
import cz.drabevex.securewinbox.server.resources.SecureConfigAuthResource;
import cz.drabevex.securewinbox.server.resources.SelfSignedCertificateGeneratorResource;
import cz.drabevex.securewinbox.server.resources.ServiceResource;
import cz.drabevex.securewinbox.server.resources.StationPasswordResource;
import cz.drabevex.securewinbox.server.resources.StationsResource;
import cz.drabevex.securewinbox.server.resources.StatusResource;
import cz.drabevex.securewinbox.server.resources.TicketInfoResource;
import cz.drabevex.securewinbox.server.resources.TicketsResource;
import cz.drabevex.securewinbox.server.resources.TimezoneResource;
import cz.drabevex.securewinbox.server.resources.UserDeletePreview;
import cz.drabevex.securewinbox.server.resources.UserFormResource;
import cz.drabevex.securewinbox.server.resources.UserLocaleResource;
import cz.drabevex.securewinbox.server.resources.UserManagementLdapBrowserResource;
import cz.drabevex.securewinbox.server.resources.UserManagementResource;
import cz.drabevex.securewinbox.server.resources.UserPasswordResource;
import cz.drabevex.securewinbox.server.resources.UserPreferencesResource;
import cz.drabevex.securewinbox.server.resources.UserRightsResource;
import cz.drabevex.securewinbox.server.resources.ldap.LDAPUsersResource;
import cz.drabevex.securewinbox.server.resources.safe.AccessCodeResource;
import cz.drabevex.securewinbox.server.resources.safe.AccountMoveResource;
import cz.drabevex.securewinbox.server.resources.safe.AccountPasswordResource;
import cz.drabevex.securewinbox.server.resources.safe.AccountResource;
import cz.drabevex.securewinbox.server.resources.safe.ActivateWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.AddWhiteAdminsResource;
import cz.drabevex.securewinbox.server.resources.safe.BoxRecordFileDownloadResource;
import cz.drabevex.securewinbox.server.resources.safe.BoxRecordFormResource;
import cz.drabevex.securewinbox.server.resources.safe.CloseWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.MoveToWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.OpenWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.PasswordGeneratorResource;
import cz.drabevex.securewinbox.server.resources.safe.ReactivateWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.RecoverWhiteBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeAdminActivateResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeBoxAccessReportResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeBoxExportResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeBoxMoveResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeBoxResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeBoxUsersResource;
import cz.drabevex.securewinbox.server.resources.safe.SafePasswordsReportResource;
import cz.drabevex.securewinbox.server.resources.safe.SafePermissionsReportResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeRecordAccessReportResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeReportBoxesResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeReportUsersResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeSearchResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeTagsResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeThrashResource;
import cz.drabevex.securewinbox.server.resources.safe.SafeWatchResource;
import cz.drabevex.securewinbox.server.resources.safe.StoreAccountResource;
import cz.drabevex.securewinbox.server.resources.safe.WhiteBoxAccountsResource;
import cz.drabevex.securewinbox.server.resources.safe.WhiteBoxesResource;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Directory;
import org.restlet.routing.Filter;
import org.restlet.routing.Redirector;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.Enroler;
import org.restlet.security.Verifier;
import org.restlet.service.MetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Secure AnyBox restlet application
 *
 */
public class SecureWinboxRestletApplication extends AbstractSpringApp {
	
	private static final Logger log = LoggerFactory.getLogger(SecureWinboxRestletApplication.class);

	/**
	 * Read for the KShield check, the HTTPS redirect switch, trusted proxies and the two-factor
	 * mode, and handed to AuthVerifier and RedirectToHttpsFilter.
	 */
	@Resource
	private Config config;
	
	/**
	 * Used only by the two secure-config filters, which are built only when station licenses
	 * exist.
	 */
	@Resource
	private SecureConfig secureConfig;
	
	/**
	 * Reaches only AuthVerifier, so it matters only for password checks made through the cookie
	 * authenticator.
	 */
	@Resource
	private LDAPService ldapService;
	
	/**
	 * Used only by AuthEnroler when roles are assigned to a logged-in user.
	 */
	@Resource
	private DomainService domainService;
	
	/**
	 * Shared by the admin lookup, the session reset filter, the verifier, the enroler, the access
	 * code filter, the KShield filter and the new-password safe rule.
	 */
	@Resource
	private UserService userService;
	
	/**
	 * Queried separately by the route, page, filter and rule builders. If its answers changed
	 * between these calls, routes and the ACL rules guarding them could disagree, for example a
	 * /safe route attached while the /safe deny rule is also added.
	 */
	@Resource
	private LicenseService licenseService;
	
	/**
	 * Supplies the secret key for the cookie authenticator and is shared with the session and
	 * reset-session filters, so all three work from the same session state.
	 */
	@Resource
	private SessionSecurity sessionSecurity;
	
	/**
	 * Handed only to the FreeMarker directory that renders the .page templates.
	 */
	@Resource
	private LocaleProvider localeProvider;
	
	/**
	 * Source of filter, redirector, model-provider and virtual-page beans looked up during setup.
	 * It is also what getSpring returns to the base class.
	 */
	@Autowired
	private ApplicationContext spring;
	
	/**
	 * Resolves the relative names used here ("configuration.properties", "down", "log", "static",
	 * "static/favicon.ico") to filesystem paths.
	 */
	private final FilePathProvider pathProvider;
	
	/**
	 * Passed unchanged, together with freemarkerConfig, to the FreemarkerDirectory built in
	 * configureFreemarker.
	 */
	private final TemplateHashModel dataModel;
	
	private final Configuration freemarkerConfig;
	
	/**
	 * Only the three constructor values are set here. The annotated fields are filled by Spring
	 * injection, and the configure methods read them, so injection must happen before the base
	 * class calls those methods.
	 */
	public SecureWinboxRestletApplication(FilePathProvider pathProvider, TemplateHashModel dataModel, Configuration freemarkerConfig) {
		this.pathProvider = pathProvider;
		this.dataModel = dataModel;
		this.freemarkerConfig = freemarkerConfig;
	}

	@Override
	protected ApplicationContext getSpring() {
		return spring;
	}
	
	/**
	 * Route table. Several endpoints get both a /public/api path and a short alias so both URL
	 * forms reach one resource class. KShield endpoints are added only when KShield is installed.
	 * Safebox routes are added only when safeboxes are licensed. Static content is added near the
	 * end, followed by the exact-match root redirect and the default 404 resource.
	 */
	@Override
	protected void configureResources(Router router) {
		// status (public)
		attach(router, "/public/api/status", StatusResource.class);
		// The short alias "/status" is listed in PUBLIC_URLS, as is the "/public/" prefix, so both
		// forms are exempt from login.
		attach(router, "/status", StatusResource.class);
		attach(router, "/public/api/loginStatus", LoginStatusResource.class);
		attach(router, "/loginStatus", LoginStatusResource.class);
		// Neither under /public/ nor in PUBLIC_URLS; in createRules the "/api" prefix rule names
		// the USER role for it.
		attach(router, "/api/login", ApiLoginResource.class);
		// admin init (public)
		attach(router, "/public/api/initadmin", InitAdminResource.class);
		// user init (public)
		attach(router, "/public/api/inituser", InitUserResource.class);
		// external login API
		if (AuthUtil.isKShieldInstalled(config)) {
			// Guarded by the same AuthUtil.isKShieldInstalled check that makes createAuthenticator
			// wrap the cookie authenticator in the KShield integration filter.
			attach(router, "/public/api/kshield/poll", KShieldPollResource.class);
			attach(router, "/public/api/kshield/notify", KShieldNotifyResource.class);
		}
		// config
		attach(router, "/private/api/config/general/httpsKeystore",  "configHttpsKeyStoreResource");
		attach(router, "/private/api/config/generalSwb/regHttpsKeystore",  "configRegHttpsKeyStoreResource");
		attach(router, "/private/api/config/general/proxyHttpsKeystore",  "configProxyHttpsKeyStoreResource");
		attach(router, "/private/api/config/kshield/apiCert",  "configKShieldApiCertResource");
		// {section} takes the section name, e.g. /private/api/config/ldap/form reaches
		// ConfigFormResource with section "ldap". The form route is listed before the bare section
		// route.
		attach(router, "/private/api/config/{section}/form", ConfigFormResource.class);
		attach(router, "/private/api/config/{section}", ConfigResource.class);
		// service
		attach(router, "/private/api/service/{cmd}", ServiceResource.class);
		// tickets
		attach(router, "/private/api/tickets", TicketsResource.class);
		// The collection and the single ticket share one resource; ticketId is absent on the
		// collection path. The public ticket route uses a different resource class.
		attach(router, "/private/api/tickets/{ticketId}", TicketsResource.class);
		attach(router, "/public/api/tickets/{ticketId}", TicketInfoResource.class);
		// agent configs
		attach(router, "/private/api/agentConfigs", AgentConfigsResource.class);	
		attach(router, "/private/api/agentConfigs/{configName}", AgentConfigsResource.class);
		// The station routes nested under an agent config reuse StationsResource, which also
		// serves the top-level /private/api/stations paths below.
		attach(router, "/private/api/agentConfigs/{configName}/stations", StationsResource.class);
		attach(router, "/private/api/agentConfigs/{configName}/stations/{stationId}", StationsResource.class);
		// stations
		attach(router, "/private/api/stations", StationsResource.class);
		attach(router, "/private/api/stations/{stationId}", StationsResource.class);
		// Three-variable form that addresses a station by config name, platform and station name
		// instead of by id.
		attach(router, "/private/api/stations/{configName}/{platform}/{stationName}", StationsResource.class);
		// Both the /public/api path and the bare "/registerStation" alias are covered by
		// PUBLIC_URLS.
		attach(router, "/public/api/registerStation", RegisterStationResource.class);
		attach(router, "/registerStation", RegisterStationResource.class);
		// The ACL matcher for ticket/agent pages lists this path with its template braces
		// literally.
		attach(router, "/private/api/ldapAgent/{agentName}", RunLdapAgentResource.class);
		// station password lookup API
		attach(router, "/private/api/stationPassword", StationPasswordResource.class);
		// timezone API
		attach(router, "/private/api/convertTZ", TimezoneResource.class);
		// ticketing password query API
		attach(router, "/public/api/getPassword", GetTicketPasswordResource.class);
		// Short alias; "/getPassword" is in PUBLIC_URLS, so the ticket password query works
		// without a session.
		attach(router, "/getPassword", GetTicketPasswordResource.class);
		// QR API
		attach(router, "/public/api/qr", QRResource.class);
		// "/qr" is also in PUBLIC_URLS, like its /public/api twin.
		attach(router, "/qr", QRResource.class);
		// domains
		attach(router, "/private/api/domains", DomainsResource.class);
		// The form route for one domain is listed ahead of the plain {domainId} route.
		attach(router, "/private/api/domains/{domainId}/form", DomainFormResource.class);
		attach(router, "/private/api/domains/{domainId}", DomainsResource.class);
		// users
		attach(router, "/private/api/users", UserManagementResource.class);
		// Action, import and per-user routes all reach UserManagementResource, distinguished by
		// the action, cmd or userId variable.
		attach(router, "/private/api/users/action/{action}", UserManagementResource.class);
		attach(router, "/private/api/users/import/{cmd}", UserManagementResource.class);
		attach(router, "/private/api/users/{userId}/form", UserFormResource.class);
		attach(router, "/private/api/users/{userId}", UserManagementResource.class);
		// These /api/user paths fall under the "/api" rule for the USER role. The
		// /private/api/users paths above need USER_MANAGER or CFG_ADMIN.
		attach(router, "/api/user/delete/preview", UserDeletePreview.class);
		attach(router, "/api/user/locale", UserLocaleResource.class);
		attach(router, "/api/user/preferences", UserPreferencesResource.class);
		attach(router, "/api/user/password", UserPasswordResource.class);
		attach(router, "/api/user/password/{type}", UserPasswordResource.class);
		attach(router, "/api/user/rights", UserRightsResource.class);
		attach(router, "/api/user/usersecret", RegisterGoogleAuthQRResource.class);
		// Shares UserRightsResource with "/api/user/rights".
		attach(router, "/api/user/initusersite", UserRightsResource.class);
		// LDAP
		attach(router, "/private/api/ldap", UserManagementLdapBrowserResource.class);
		// {fdn} carries the LDAP entry to browse; the bare path has no fdn.
		attach(router, "/private/api/ldap/{fdn}", UserManagementLdapBrowserResource.class);
		// generate password
		attach(router, "/private/api/generate-password/{pattern}", PasswordGeneratorResource.class);
		// LDAP connectors API
		attach(router, "/private/api/connector/{connector}/", LDAPUsersResource.class);
		// The variant with a trailing slash has no {dn}; the second adds the LDAP DN as a
		// variable.
		attach(router, "/private/api/connector/{connector}/{dn}", LDAPUsersResource.class);
		// certficate download
		attach(router, "/private/downloadCert", CertificateDownloadResource.class);		
		// self-sigend certificate creation
		attach(router, "/private/createSelfSignedCert/{certId}", SelfSignedCertificateGeneratorResource.class);
		// log view
		attach(router, "/private/api/logview", LogViewResource.class);
		// audit log
		attach(router, "/private/api/auditlog", AuditLogResource.class);
		// safeboxes
		if (licenseService.areSafeboxesAccessible())
			initSafeBoxesResources(router);
		// static resources
		initStaticResources(router);
		// secure config auth resource
		attach(router, "/securecfg-auth", SecureConfigAuthResource.class);
		// root redirect resources
		RedirectResource rootResource = new RedirectResource(createEntryPageRedirector());
		// MODE_EQUALS makes the template match only the whole path, so only exact "/" or the empty
		// path reaches the redirect, not every path beginning with "/". The redirect target comes
		// from createEntryPageRedirector. Anything unmatched by all routes goes to
		// NotFoundResource via attachDefault.
		router.attach("/", rootResource, Template.MODE_EQUALS);
		router.attach("", rootResource, Template.MODE_EQUALS);
		// 404
		router.attachDefault(NotFoundResource.class);
	}
	
	/**
	 * Calls configureFreemarker first, so its virtual pages and the /static/ directory are
	 * attached before the log directory, configuration download, /down/ directory, licenses,
	 * mobile redirects and favicon. The configuration download and logs sit under /private/, which
	 * needs CFG_ADMIN.
	 */
	private void initStaticResources(Router router) {
		// freemarker models
		configureFreemarker(router);
        // log access 
        configureLogAccess(router);
        // configuration download
		attach(router, "/private/configuration", new FileResource(pathProvider.getPath("configuration.properties"), "configuration.properties", MediaType.APPLICATION_OCTET_STREAM));
		// shared files
        attach(router, "/down/", new Directory(getContext(), new File(pathProvider.getPath("down")).toURI().toString()));
        // licenses
        attach(router, "/private/licenses", LicensesResource.class);
        // redirects
        attach(router, "/static/ticket/", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        // Like its neighbours, this alias answers with 302 Found (MODE_CLIENT_FOUND) pointing the
        // client at the static/mobile/ page.
        attach(router, "/static/ticket/index.html", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        attach(router, "/m", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        attach(router, "/m/", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        attach(router, "/mobile", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        attach(router, "/static/mobile/index.html", new Redirector(getContext(), "static/mobile/", Redirector.MODE_CLIENT_FOUND));
        // favicon
        attach(router, "/favicon.ico", new FileResource(pathProvider.getPath("static/favicon.ico"), null, MediaType.IMAGE_ICON));
	}
	
	/**
	 * Called only when the license allows safeboxes. In that case createRules grants /safe and
	 * /whitebox to USER; otherwise it adds a deny rule for /safe and safe pages.
	 */
	private void initSafeBoxesResources(Router router) {
		// safebox
		attach(router, "/safe/deleted", SafeThrashResource.class);
		// Deleted boxes and records are addressed by box type and id.
		attach(router, "/safe/deleted/{boxType}/{boxId}", SafeThrashResource.class);
		attach(router, "/safe/tags", SafeTagsResource.class);
		attach(router, "/safe/activateAdmins", SafeAdminActivateResource.class);
		// safebox watcher
		attach(router, "/safe/watch/{boxId}", SafeWatchResource.class);
		// safebox search
		attach(router, "/safe/search/{search}", SafeSearchResource.class);
		// root box
		attach(router, "/safe/boxes", SafeBoxResource.class);
		// file box
		attach(router, "/safe/boxes/{safeBoxId}", SafeBoxResource.class);
		// sub-boxes, move and user permissions
		attach(router, "/safe/boxes/{safeBoxId}/boxes", SafeBoxResource.class);
		// Moving a box and editing its user permissions use separate resources under the same box
		// id.
		attach(router, "/safe/boxes/{safeBoxId}/move", SafeBoxMoveResource.class);
		attach(router, "/safe/boxes/{safeBoxId}/perms", SafeBoxUsersResource.class);
		// safebox export
		attach(router, "/safe/boxes/{safeBoxId}/export", SafeBoxExportResource.class);
		// account records of file box
		attach(router, "/safe/boxes/{safeBoxId}/records", AccountResource.class);
		// {type} selects the record type, both for creation and for the form that describes it.
		attach(router, "/safe/boxes/{safeBoxId}/records/{type}", AccountResource.class);
		attach(router, "/safe/boxes/{safeBoxId}/records/{type}/form", BoxRecordFormResource.class);
		// account record
		attach(router, "/safe/records/{accountId}", AccountResource.class);
		// Comma-separated variant carrying the account id and type in one segment.
		attach(router, "/safe/records/{accountId},{type}", AccountResource.class);
		attach(router, "/safe/records/{accountId}/form", BoxRecordFormResource.class);
		// Account moves have their own resource; moving into a whitebox is attached at the end of
		// this method.
		attach(router, "/safe/records/{accountId}/move", AccountMoveResource.class);
		// account passwords
		attach(router, "/safe/records/{accountId}/passwords", AccountPasswordResource.class);
		// Passwords are reachable nested under their account or directly by passwordId on the next
		// line.
		attach(router, "/safe/records/{accountId}/passwords/{passwordId}", AccountPasswordResource.class);
		// Direct password route for callers that know only the password id.
		attach(router, "/safe/passwords/{passwordId}", AccountPasswordResource.class);
		// file upload
		attach(router, "/safe/records/{accountId}/upload/{fileAttr}", "boxRecordFileUploadResource");
		// file download
		attach(router, "/safe/records/{accountId}/download/{fileAttr}", BoxRecordFileDownloadResource.class);
		// store account
		attach(router, "/safe/records/{accountId}/store", StoreAccountResource.class);
		// public storage API
		attach(router, "/public/api/storedRecords/{storageID}", AccountLauncherResource.class);
		// generate password
		attach(router, "/safe/generate-password/{pattern}", PasswordGeneratorResource.class);
		// reports
		attach(router, "/safe/reports/users", SafeReportUsersResource.class);
		// Report endpoints, each keyed by the user, box or safebox id its variable names.
		attach(router, "/safe/reports/boxes", SafeReportBoxesResource.class);
		attach(router, "/safe/reports/access-report/{userId}", SafeRecordAccessReportResource.class);
		attach(router, "/safe/reports/safebox-access-report/{boxId}", SafeBoxAccessReportResource.class);
		attach(router, "/safe/reports/password-report/{safeBoxId}", SafePasswordsReportResource.class);
		attach(router, "/safe/reports/user-permissions-report/{userId}", SafePermissionsReportResource.class);
		// Under "/api", so the USER rule applies, but the route exists only while safeboxes are
		// licensed.
		attach(router, "/api/user/accesscode/{op}", AccessCodeResource.class);
		
		// whitebox
		attach(router, "/whitebox/boxes", WhiteBoxesResource.class);
		// "accounts" and "records" are aliases for the same resource, with and without a {userId}.
		attach(router, "/whitebox/accounts", WhiteBoxAccountsResource.class);
		attach(router, "/whitebox/records", WhiteBoxAccountsResource.class);
		attach(router, "/whitebox/{userId}/accounts", WhiteBoxAccountsResource.class);
		attach(router, "/whitebox/{userId}/records", WhiteBoxAccountsResource.class);
		attach(router, "/whitebox/activate", ActivateWhiteBoxResource.class);
		attach(router, "/whitebox/reactivate", ReactivateWhiteBoxResource.class);
		attach(router, "/whitebox/{userId}/open", OpenWhiteBoxResource.class);
		// Three checkAdmin forms (no trailing slash, trailing slash, with username) all reach
		// OpenWhiteBoxResource.
		attach(router, "/whitebox/checkAdmin/{index}", OpenWhiteBoxResource.class);
		attach(router, "/whitebox/checkAdmin/{index}/", OpenWhiteBoxResource.class);
		attach(router, "/whitebox/checkAdmin/{index}/{username}", OpenWhiteBoxResource.class);
		attach(router, "/whitebox/{userId}/close", CloseWhiteBoxResource.class);
		attach(router, "/whitebox/{userId}/recover", RecoverWhiteBoxResource.class);
		attach(router, "/whitebox/addAdmins", AddWhiteAdminsResource.class);
		// Lives under /safe/records but operates on whiteboxes; it is covered by the /safe USER
		// rule.
		attach(router, "/safe/records/{accountId}/moveToWhitebox", MoveToWhiteBoxResource.class);
	}

	/**
	 * Filter order matters. The HTTPS redirect comes first, the session filters precede the
	 * authenticator, and the ACL filter follows it so role-based rules see the roles the enroler
	 * assigned. The secure-config, access-code, menu, user-property and JSON cache filters only
	 * run for requests that got past authorization. Builders that do not apply return null in
	 * their place.
	 */
	@Override
	protected Restlet initFilterChain(Router router) {
		return createFilterChain(router,
				// redirect to https
				createRedirectToHttpsFilter(),
				// status
				getStatusService().createInboundFilter(getContext()),
				// reset session
				new ResetSessionFilter(getContext(), sessionSecurity, userService),
				// session
				new SessionFilter(getContext(), sessionSecurity),
				// authenticator
				createAuthenticator(),
				// authorization
				new SABAuthorizationFilter(getContext(), createRules()),
				// secure config init
				createSecureConfigInitFilter(),
				// secure config
				createSecureConfigFilter(),
				// access code
				createAccessCodeFilter(),
				// menu section
				(Filter) spring.getBean(MenuSectionFilter.class),
				// user preferences
				(Filter) spring.getBean(UserPropertiesFilter.class),
				// json caching fix
				new JSONResourceCacheFilter(getContext()));
	}

	/**
	 * The choice is made once, when the chain is built. While an admin exists with a null
	 * password, every non-public request goes to the init-admin redirect filter instead of any
	 * authenticator. With no admin, or an admin who has a password, the cookie authenticator is
	 * used.
	 */
	private Filter createAuthenticator() {
		User admin =  userService.getAdmin();
		if (admin!=null && admin.getPassword()==null) {
			// redirect to init admin page
			return new InitAdminRedirectFilter(PUBLIC_URLS);
		}
		else {
			// create authenticator
			SecureWinBoxCookieAuthenticator cookieAuthenticator = createCookieAuthenticator();
			// With KShield installed, the KShield filter is returned as the chain entry; it
			// forwards to the cookie authenticator as its next step.
			Restlet restlet = AuthUtil.isKShieldInstalled(config) ? createKShieldIntegrationFilter(cookieAuthenticator) : cookieAuthenticator;
			// The cast holds because both candidates are built as Filter subclasses.
			return (Filter) restlet;
		}
	}
	
	/**
	 * Applies the access-code redirect to /safe paths and to the listed safe, audit and
	 * user-management pages.
	 */
	private Filter createAccessCodeFilter() {
		return new AccessCodeRedirectFilter(userService, licenseService, new StartsWithURLMatcher("/safe",
				"/static/safe-search.page", "/static/safe-reports.page", "/static/safe-deleted.page", "/static/audit-safe.page", "/static/user-management.page"));
	}

	/**
	 * Configures login, logout and failure URLs and a chained login redirector. It sets the
	 * LDAP-aware verifier and enroler, plus an optional logout listener.
	 */
	private SecureWinBoxCookieAuthenticator createCookieAuthenticator() {
		// The secret key comes from the shared SessionSecurity. PUBLIC_URLS are passed so those
		// paths skip authentication.
		SecureWinBoxCookieAuthenticator cookieAuthenticator = new SecureWinBoxCookieAuthenticator(getContext(), "SecureWinbox", sessionSecurity.getSecretKey(), PUBLIC_URLS);
		cookieAuthenticator.setLoginPath("/login");
		cookieAuthenticator.setLogoutPath("/logout");
		cookieAuthenticator.setLoginURL("/static/login.page");
		// A failed login returns to the login page with the "failed" query flag.
		cookieAuthenticator.setLoginFailedURL("/static/login.page?failed");
		// login redirector based on user roles
		LoginRedirectorList loginRedirector = new LoginRedirectorList();
		// Redirectors are tried in list order: the role-based Spring bean, then back to the
		// requested URL, then the entry page. The requested URL is skipped when it is "/" or
		// "/static", or starts with the login or logout path, so a user is never sent back to
		// those.
		loginRedirector.add((LoginRedirector) spring.getBean(SecureWinBoxLoginRedirector.class))
				.add(new TargetURLLoginRedirecor().except(new OrURLMatcher(
						new EqualsURLMatcher("/", "/static"),
						new StartsWithURLMatcher(cookieAuthenticator.getLoginPath(), cookieAuthenticator.getLogoutPath()))))
				.add(createEntryPageRedirector());
		cookieAuthenticator.setLoginRedirector(loginRedirector);

		// LDAP auth/enroler
		log.info("Enabling LDAP authentication");
		// Credentials are checked by AuthVerifier using the user service, LDAP service and config;
		// roles come from AuthEnroler.
		Verifier verifier = new AuthVerifier(userService, ldapService, config);
		Enroler enroler = new AuthEnroler(domainService, userService);
		cookieAuthenticator.setVerifier(verifier);
		cookieAuthenticator.setEnroler(enroler);
		// logout listener
		if (spring.getBeanNamesForType(SecureWinBoxCookieAuthenticator.LogoutListener.class).length==1)
			cookieAuthenticator.setLogoutListener(spring.getBean(SecureWinBoxCookieAuthenticator.LogoutListener.class));
		// login page
		cookieAuthenticator.setLoginFormPath("/static/login.page");

		return cookieAuthenticator;
	}
	
	/**
	 * Returns null without station licenses. Otherwise guards the station, ticket, domain,
	 * password, log and config pages and the configuration download.
	 */
	private Filter createSecureConfigInitFilter() {
		if (!licenseService.hasStationLicenses())
			return null;
		// Wider set than createSecureConfigFilter uses: it also covers domains, stations,
		// passwords and logview pages.
		URLMatcher urls = new StartsWithURLMatcher("/static/tickets.page", "/static/domains.page", "/static/stations.page", "/static/passwords.page", "/static/password.page", "/static/logview.page", "/static/config.page", "/static/config-swb.page", "/private/configuration");
		return new SecureConfigInitFilter(getContext(), secureConfig, urls);
	}
	
	private Filter createSecureConfigFilter() {
		if (!licenseService.hasStationLicenses())
			return null;
		// Narrower list: only config pages, tickets and the configuration download.
		URLMatcher urls = new StartsWithURLMatcher("/static/config.page", "/static/config-swb.page", "/static/tickets.page", "/private/configuration");
		return new SecureConfigFilter(getContext(), secureConfig, urls);
	}
	
	private Filter createRedirectToHttpsFilter() {
		// The redirect is off unless the "redirectToHttps" option is set; false is passed as the
		// default.
		boolean redirectToHttps = config.getOptionalBoolean("redirectToHttps", false);
		if (redirectToHttps) {
			return new RedirectToHttpsFilter(getContext(), config);
		}
		return null;
	}

	/**
	 * Builds the KShield filter around the same cookie authenticator. It gets the trusted proxy
	 * list and whether two-factor login is required.
	 */
	private Filter createKShieldIntegrationFilter(SecureWinBoxCookieAuthenticator cookieAuthenticator) {
		// filter
		KShieldIntegrationFilter kshieldIntegrationFilter = new KShieldIntegrationFilter(
				spring.getBean(KShieldAuthManager.class),
				spring.getBean(AuthenticationService.class),
				cookieAuthenticator,
				userService,
				PUBLIC_URLS
		);
		// Proxy names from the "trustedProxies" values are compared without regard to case.
		Set<String> trustedProxies = StringList.toCaseInsensitiveSet(config.getValues("trustedProxies"));
		kshieldIntegrationFilter.setTrustedProxies(trustedProxies);
		// next
		kshieldIntegrationFilter.setNext(cookieAuthenticator);
		// two factor
		SyncUsersKShieldMode syncUsersMode = config.getEnum("syncUsersAuthMode", SyncUsersKShieldMode.class);
		// The two-factor flag is derived from the configured "syncUsersAuthMode" enum value.
		kshieldIntegrationFilter.setRequireTwoFactor(SyncUsersKShieldMode.twoFactor(syncUsersMode));
		return kshieldIntegrationFilter;	
	}
	
	/**
	 * With safeboxes, USER holders are sent to the safe search page's groups view. Otherwise
	 * SWB_USER holders go to the stations page. The same choice serves both the root redirect and
	 * the last login redirector.
	 */
	private LoginRedirector createEntryPageRedirector() {
		// safebox access
		if (licenseService.areSafeboxesAccessible())
			return new EntryPageRedirector(SwbRole.USER, "/static/safe-search.page?s#groups/");
		// no safebox access
		return new EntryPageRedirector(SwbRole.SWB_USER, "/static/stations.page");
	}

	/**
	 * Path prefixes exempt from login and allowed by the first ACL rule. Entries cover assets,
	 * mobile and ticket pages, the login, error and init pages, everything under /public/, and the
	 * short public aliases.
	 */
	private static final URLMatcher PUBLIC_URLS = new StartsWithURLMatcher(
		"/static/css/",
		"/static/images/",
		"/static/js/",
		"/favicon.ico",
		"/static/mobile/",
		"/m/",
		"/mobile",
		"/static/ticket/",
		"/static/doc/",
		"/static/login.page",
		"/static/unauthorized.page",
		"/static/not-found.page",
		"/static/error.page",
		"/static/error.html",
		"/static/initadmin.page",
		"/static/inituser.page",
		"/public/",
		"/getPassword",
		"/status",
		"/loginStatus",
		"/qr",
		"/registerStation");
	
	/**
	 * Builds the ACL rules in a fixed order: public URLs, safebox rules chosen by license, station
	 * rules chosen by license, USER resources, user-manager, SWB admin and finally CFG_ADMIN
	 * resources under "/private/".
	 */
	private List<ACLRule> createRules() {
		// The list is new per call and handed to SABAuthorizationFilter in the order built here.
		List<ACLRule> aclRules = new ArrayList<ACLRule>();
		// all public urls
		aclRules.add(new AllowURLACLRule(PUBLIC_URLS));
		// safebox licenses
		if (licenseService.areSafeboxesAccessible()) {
			// set new password
			aclRules.add(new NewPasswordSafeAclRule(userService, new EqualsURLMatcher("/static/safe-new-password.page")));
			// file box resources
			aclRules.add(new UserRoleACLRule(new StartsWithURLMatcher("/static/safe-download.page", "/static/safe-deleted.page", "/static/safe-search.page", "/static/safe-reports.page", "/static/audit-safe.page",
							"/static/init-user-site.page", "/whitebox", "/safe"), SwbRole.USER));
		}
		else
			aclRules.add(new DenyURLACLRule(new StartsWithURLMatcher("/static/safe-", "/static/audit-safe.page", "/safe")));
		// swb licenses
		StartsWithURLMatcher passwordsAccessUrls = new StartsWithURLMatcher("/static/stations.page", "/static/passwords.page", "/static/password.page", "/static/download.page", "/private/api/stations", "/private/api/stationPassword", "/private/api/agentConfigs", "/private/api/convertTZ");
		// Ticket and audit pages and ticket APIs need SWB_ADMIN or CFG_ADMIN, while the access
		// URLs above also admit SWB_USER.
		StartsWithURLMatcher passwordsConfigUrls = new StartsWithURLMatcher("/static/tickets.page", "/static/audit-swb.page", "/private/api/tickets", "/private/api/ldapAgent/{agentName}");
		// Without station licenses, both URL groups get deny rules instead of role rules, matching
		// configureFreemarker, which then skips the station pages.
		if (licenseService.hasStationLicenses()) {
			aclRules.add(new UserRoleACLRule(passwordsAccessUrls, SwbRole.SWB_USER, SwbRole.SWB_ADMIN, SwbRole.CFG_ADMIN));
			aclRules.add(new UserRoleACLRule(passwordsConfigUrls, SwbRole.SWB_ADMIN, SwbRole.CFG_ADMIN));
		} else {
			aclRules.add(new DenyURLACLRule(passwordsAccessUrls));
			aclRules.add(new DenyURLACLRule(passwordsConfigUrls));
		}
		// user role resources
		aclRules.add(new UserRoleACLRule(new EqualsURLMatcher("", "/", "/static"), SwbRole.USER));
		// "/api" grants USER everything under it, including the /api/user routes and, with
		// safeboxes, the access code route.
		aclRules.add(new UserRoleACLRule(new StartsWithURLMatcher("/api", "/down/", "/static/about.page", "/static/redirect.page", "/private/api/auditlog"), SwbRole.USER));
		// user manager resources
		aclRules.add(new UserRoleACLRule(new StartsWithURLMatcher("/private/api/users", "/private/api/domains", "/static/domains.page", "/static/user-management.page"), SwbRole.USER_MANAGER, SwbRole.CFG_ADMIN));
		// swb admin resources
		aclRules.add(new UserRoleACLRule(new StartsWithURLMatcher("/securecfg-auth", "/static/startupAuth.page"), SwbRole.SWB_ADMIN, SwbRole.CFG_ADMIN));
		// admin resources
		aclRules.add(new UserRoleACLRule(new StartsWithURLMatcher("/private/", "/static/welcome.page", "/static/secureanybox_ad_setup.page", "/static/secureanybox_agent_ad_setup.page", "/static/ldapconn.page", "/static/ldapviewer.page", "/static/config.page", "/static/config-swb.page", "/static/logs.page"), SwbRole.CFG_ADMIN));
		// Returned with the "/private/" CFG_ADMIN rule last, after the narrower /private/api/users
		// and /private/api/auditlog rules that admit other roles.
		return aclRules;
	}
	
	/**
	 * Serves the log directory under /private/logs/, so the "/private/" rule limits it to
	 * CFG_ADMIN.
	 */
	private void configureLogAccess(Router router) {
		String logsPath = pathProvider.getPath("log");
		Directory logsDir = new Directory(getContext(), new File(logsPath).toURI().toString());
		attach(router, "/private/logs/", logsDir);
	}

	/**
	 * Builds one FreemarkerDirectory over the "static" path and registers plain pages and pages
	 * with model providers. It attaches virtual pages served by Spring beans and finally mounts
	 * the directory at /static/ behind the static-content cache filter.
	 */
	private void configureFreemarker(Router router) {
		// configure freemarker
        String templatePath = pathProvider.getPath("static");
        log.debug("get freemarker templates from: {}", templatePath);
        FreemarkerDirectory freemarker = new FreemarkerDirectory(
        		getContext(),
        		new File(templatePath).toURI().toString(),
        		localeProvider,
        		freemarkerConfig,
        		dataModel,
        		true);
        
        // custom pages
        freemarker.register("login.page");
        // Plain registrations get no model provider; they render with the shared data model only.
        freemarker.register("startupAuth.page");
        freemarker.register("unauthorized.page");
        freemarker.register("welcome.page");
        freemarker.register("redirect.page");
        freemarker.register("not-found.page");
        freemarker.register("error.page");
        freemarker.register("error.html");
        
        // custom models
        ConfigModelProvider configModelProvider = spring.getBean(ConfigModelProvider.class);
        // One ConfigModelProvider instance serves both config pages.
        freemarker.register("config.page", configModelProvider);
        freemarker.register("config-swb.page", configModelProvider);
        freemarker.register("about.page", (FreemarkerModelProvider) spring.getBean(AboutModelProvider.class));
        freemarker.register("logs.page", (FreemarkerModelProvider) spring.getBean(LogsModelProvider.class));
        // LDAP
        freemarker.register("ldapconn.page", (FreemarkerModelProvider) spring.getBean(ConnectorsModelProvider.class));
        // Only the connector page has a model provider; the viewer and setup pages are plain.
        freemarker.register("ldapviewer.page");
        freemarker.register("secureanybox_ad_setup.page");
        freemarker.register("secureanybox_agent_ad_setup.page");
        // log viewer
        freemarker.register("logview.page");
        
        // Station, password, download, ticket and SWB audit pages are registered only with station
        // licenses, mirroring the deny rules in createRules.
        if (licenseService.hasStationLicenses()) {
        	PasswordsModelProvider passwordsModelProvider = spring.getBean(PasswordsModelProvider.class);
        	freemarker.register("stations.page", passwordsModelProvider);
        	freemarker.register("passwords.page", passwordsModelProvider);
        	freemarker.register("password.page", (FreemarkerModelProvider) spring.getBean(PasswordModelProvider.class));
        	freemarker.register("download.page");
        	// ticketing
        	freemarker.register("tickets.page");
        	// audit swb
        	freemarker.register("audit-swb.page");
        }
        
        // domains
		freemarker.register("domains.page");
		// user management
		freemarker.register("user-management.page", (FreemarkerModelProvider) spring.getBean(UserManagementModelProvider.class));

		// Safe pages are registered regardless of the safebox license; without it the ACL deny
		// rule on "/static/safe-" and the safe audit page blocks them.
		freemarker.register("safe-new-password.page");
        freemarker.register("safe-download.page");
        freemarker.register("safe-deleted.page");
        freemarker.register("safe-search.page");
        freemarker.register("safe-reports.page");
        freemarker.register("audit-safe.page");
        
        // virtual pages
        attach(router, "/static/initadmin.page", spring.getBean("initAdminPageResource", Restlet.class));
        // Virtual pages are Spring beans looked up by name and typed as Restlet; a missing bean
        // makes setup fail here.
        attach(router, "/static/inituser.page", spring.getBean("initUserPageResource", Restlet.class));
        attach(router, "/static/init-user-site.page", spring.getBean("initUserSitePageResource", Restlet.class));
        attach(router, "/static/mobile/", spring.getBean("mobilePageResource", Restlet.class));
        attach(router, "/static/ticket/", spring.getBean("ticketPageResource", Restlet.class));
        attach(router, "/down/secureanybox-agent.reg", spring.getBean("secureWinboxAgentRegResource", Restlet.class));
        attach(router, "/down/linux/secureanybox-agent.properties", spring.getBean("secureWinboxAgentLinuxResource", Restlet.class));
        attach(router, "/down/mac/secureanybox-agent.properties", spring.getBean("secureWinboxAgentMacResource", Restlet.class));
        // Both message resources go through the cache filter with no extension; the /static/
        // directory below is passed its page extension instead.
        attach(router, "/static/js/messages_{id}.js", cacheStaticContent(spring.getBean("messagesJavaScriptResource", Restlet.class)));
        attach(router, "/public/api/messages/{locale}", cacheStaticContent(spring.getBean("messagesJSONResource", Restlet.class)));
        
        // freemarker directory
        attach(router, "/static/", cacheStaticContent(freemarker, freemarker.getPageExtension()));
	}
	
	/**
	 * Wraps a restlet in the static-content cache filter with a null extension.
	 */
	private Filter cacheStaticContent(Restlet dir) {
		return new StaticContentCacheFilter(getContext(), dir, null);
	}
	
	/**
	 * Same as above, but passes the given extension to the cache filter.
	 */
	private Filter cacheStaticContent(Restlet dir, String ext) {
		return new StaticContentCacheFilter(getContext(), dir, ext);
	}
	
	/**
	 * Sets UTF-8 as the default character set and octet-stream as the default media type. It then
	 * maps file extensions to media types so static files and .page templates are served with the
	 * right content type.
	 */
	@Override
	protected void configureServices() {
		// metadata service
        log.debug("configuring metadata service");
        MetadataService metadataService = getMetadataService();
        // set character set
        log.debug("default charset utf-8");
        // Text responses without their own character set get UTF-8.
        metadataService.setDefaultCharacterSet(CharacterSet.UTF_8);
        // add common extensions
        metadataService.addCommonExtensions();
        // set default media type const
        log.debug("default media type: {}", MediaType.APPLICATION_OCTET_STREAM);
        // Files with an unmapped extension are sent as octet-stream, which browsers download
        // rather than display.
        metadataService.setDefaultMediaType(MediaType.APPLICATION_OCTET_STREAM);
        // add manually static resources and extensions
        log.debug("registering common media types");
        // The third argument marks each extension as preferred for its media type, so that
        // extension is chosen when the media type has several.
        metadataService.addExtension("js", MediaType.APPLICATION_JAVASCRIPT, true);
        metadataService.addExtension("css", MediaType.TEXT_CSS, true);
        metadataService.addExtension("csv", MediaType.TEXT_CSV, true);
        metadataService.addExtension("txt", MediaType.TEXT_PLAIN, true);
        // Log and zip files are mapped to octet-stream so they are sent as downloads.
        metadataService.addExtension("log", MediaType.APPLICATION_OCTET_STREAM, true);
        metadataService.addExtension("zip", MediaType.APPLICATION_OCTET_STREAM, true);
        metadataService.addExtension("png", MediaType.IMAGE_PNG, true);
        metadataService.addExtension("jpg", MediaType.IMAGE_JPEG, true);
        metadataService.addExtension("jpeg", MediaType.IMAGE_JPEG, true);
        // Maps .page to HTML so rendered FreeMarker pages are sent as text/html.
        metadataService.addExtension("page", MediaType.TEXT_HTML, true);

        // appcache files and manifest files
        metadataService.addExtension("appcache", new MediaType("text/cache-manifest"), true);
        // Media types for app cache manifests and web-app manifests, which have no built-in
        // constants here.
        metadataService.addExtension("webapp", new MediaType("application/x-web-app-manifest+json"), true);
	}
	
	/**
	 * ACL filter whose unauthorized target is /static/unauthorized.page. It answers JSON requests
	 * with a bare status instead.
	 */
	private static class SABAuthorizationFilter extends ACLFilter {
		
		public SABAuthorizationFilter(Context context, List<ACLRule> rules) {
			super(context, "/static/unauthorized.page", rules);
		}
		
		/**
		 * JSON requests are answered with 403 Forbidden so API clients get a status code rather
		 * than an HTML redirect. All others take the base class redirect.
		 */
		@Override
		protected void redirectToUnauthorized(String path, Request request, Response response) {
			// The media type is taken from the request through ResourceUtil; isCompatible also
			// accepts wildcard types that include JSON.
			MediaType mediaType = ResourceUtil.getMediaType(request);
			if (MediaType.APPLICATION_JSON.isCompatible(mediaType))
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			else
				super.redirectToUnauthorized(path, request, response);
		}
	}
}
