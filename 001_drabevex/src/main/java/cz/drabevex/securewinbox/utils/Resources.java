/*
 * Holds the web application's URL paths as string constants. These cover bare page names, their
 * "/static/" forms, hash-fragment links into safe-search.page and safe-reports.page, and REST
 * paths under "/public/api", "/private/api", "/api", "/safe" and "/whitebox". Many values are
 * built by joining shorter constants, so changing a base such as STATIC_PAGES or SAFE_SEARCH_BASE
 * moves every path derived from it. SafeUtil assembles per-box and per-record links from the same
 * pieces, so they stay in step with the constants here.
 */
package cz.drabevex.securewinbox.utils;

/**
 * Every field is a static final String set from literals or other such constants, so javac inlines
 * the values into the classes that use them; after changing one, recompile every user or it keeps
 * the old text.
 */
public final class Resources {

	/* RESOURCE CONSTANTS */
	
	public static final String PUBLIC_RESOURCES = "/public/";
	
	/**
	 * Ends in a slash so PRIVATE_API can append "api" directly, giving "/private/api";
	 * PRIVATE_CONFIGURATION and PRIVATE_LICENSES spell "/private/" out literally and do not follow
	 * a change made here.
	 */
	public static final String PRIVATE_RESOURCES = "/private/";
	
	/**
	 * The trailing slash lets page names join by plain concatenation: "/static/" + LOGIN_PAGE
	 * gives "/static/login.page", which is STATIC_LOGIN_PAGE; every STATIC_* page below depends on
	 * this slash.
	 */
	public static final String STATIC_PAGES = "/static/";
	
	public static final String DOWNLOADS = "/down/";
	
	/**
	 * Page names carry no leading slash, so each is relative on its own and becomes its absolute
	 * STATIC_* counterpart once prefixed with STATIC_PAGES.
	 */
	public static final String LOGIN_PAGE = "login.page";
	
	public static final String STARTUP_AUTH_PAGE = "startupAuth.page";
	
	public static final String STATIONS_PAGE = "stations.page";
	
	public static final String PASSWORDS_PAGE = "passwords.page";
	
	public static final String PASSWORD_PAGE = "password.page";
	
	public static final String DOWNLOAD_PAGE = "download.page";
	
	public static final String SAFE_DOWNLOAD_PAGE = "safe-download.page";
	
	public static final String UNAUTHORIZED_PAGE = "unauthorized.page";

	public static final String CONFIG_PAGE = "config.page";
	
	public static final String CONFIG_SWB_PAGE = "config-swb.page";
	
	public static final String TICKETS_PAGE = "tickets.page";
	
	public static final String USER_MANAGEMENT_PAGE = "user-management.page";
	
	public static final String DOMAINS_PAGE = "domains.page";

	public static final String LOGVIEW_PAGE = "logview.page";
	
	public static final String INITADMIN_PAGE = "initadmin.page";

	public static final String INITUSER_PAGE = "inituser.page";

	public static final String INIT_USER_SITE_PAGE = "init-user-site.page";
	
	public static final String AUDIT_SAFE_PAGE = "audit-safe.page";
	
	public static final String AUDIT_SWB_PAGE = "audit-swb.page";

	public static final String ABOUT_PAGE = "about.page";

	public static final String LDAPCONN_PAGE = "ldapconn.page";

	public static final String LDAPVIEW_PAGE = "ldapviewer.page";
	
	public static final String LOGS_PAGE = "logs.page";

	public static final String WELCOME_PAGE = "welcome.page";
	
	public static final String REDIRECT_PAGE = "redirect.page";

	public static final String ADSETUP_PAGE = "secureanybox_ad_setup.page";
	
	public static final String AGENT_ADSETUP_PAGE = "secureanybox_agent_ad_setup.page";
	
	public static final String NOT_FOUND_PAGE = "not-found.page";
	
	public static final String ERROR_PAGE = "error.page";
	
	/**
	 * Unlike the other names this one ends in .html, so STATIC_FATAL_ERROR_PAGE is
	 * "/static/error.html" while STATIC_ERROR_PAGE is "/static/error.page".
	 */
	public static final String FATAL_ERROR_PAGE = "error.html";

	/**
	 * These $-wrapped tokens go right after the '#' of safe-search.page links, both in the
	 * *_PREFIX constants below and in SafeUtil.safeBoxUri; the closing $ keeps "$whitebox$" from
	 * being a prefix of "$whiteboxes$".
	 */
	public static final String SAFE_BROWSE_PARAM = "$groupbrowse$";

	public static final String SAFE_WHITEBOX_PARAM = "$whitebox$";

	public static final String SAFE_WHITEBOXES_PARAM = "$whiteboxes$";
	
	/**
	 * Path prefixes open and close with a slash so an id can be appended directly, as
	 * SafeUtil.accountUri does to end a link in "/record/15" for id 15.
	 */
	public static final String RECORD_PATH_PREFIX = "/record/";
	
	public static final String ACCOUNT_PATH_PREFIX = "/account/";
	
	/**
	 * Boxes use the singular "/group/" and groups the plural "/groups/"; that one letter is all
	 * that separates SAFEBOX_PAGE from SAFEGROUP_PAGE.
	 */
	public static final String SAFEBOX_PATH_PREFIX = "/group/";
	
	public static final String SAFEGROUP_PATH_PREFIX = "/groups/";
	
	/**
	 * A name prefix rather than a page: it begins NEW_ACCESS_CODE_PAGE, SAFE_THRASH_PAGE,
	 * SAFE_SEARCH_BASE, SAFE_REPORTS_BASE and SAFE_DOWNLOAD_PAGE, and STATIC_SAFE_PAGES turns it
	 * into "/static/safe-".
	 */
	public static final String SAFE_PAGES = "safe-";
	
	public static final String NEW_ACCESS_CODE_PAGE = "safe-new-password.page";
	
	public static final String SAFE_THRASH_PAGE = "safe-deleted.page";

	public static final String SAFE_SEARCH_BASE = "safe-search.page";

	public static final String SAFE_REPORTS_BASE = "safe-reports.page";

	/**
	 * Fragment links are relative, with no leading slash: this one is
	 * "safe-search.page#dashboard/", and per the URL standard the part after '#' is not sent to
	 * the server, so only safe-search.page is requested.
	 */
	public static final String SAFE_DASHBOARD_PAGE = SAFE_SEARCH_BASE + "#dashboard/";
	
	public static final String SAFE_BROWSE_PAGE = SAFE_SEARCH_BASE + "#groups/";
	
	public static final String SAFE_SEARCH_PAGE = SAFE_SEARCH_BASE + "#search/";

	/**
	 * Report views share safe-reports.page and differ only in the fragment, e.g.
	 * "safe-reports.page#access-report/"; the word "access-report" also ends the fixed part of
	 * API_SAFE_USER_ACCESS_REPORT_PATH.
	 */
	public static final String SAFE_USER_ACCESS_REPORT_PAGE = SAFE_REPORTS_BASE + "#access-report/";

	public static final String SAFE_BOX_ACCESS_REPORT_PAGE = SAFE_REPORTS_BASE + "#safebox-access-report/";

	public static final String SAFE_USER_PERMISSIONS_REPORT_PAGE = SAFE_REPORTS_BASE + "#user-permissions-report/";

	public static final String SAFE_PASSWORDS_REPORT_PAGE = SAFE_REPORTS_BASE + "#passwords-report/";
	
	/**
	 * No trailing slash here; the path prefix supplies it, so SAFEBOX_PAGE is
	 * "safe-search.page#$groupbrowse$/group/" and a box id goes after that.
	 */
	public static final String SAFE_BROWSE_PREFIX = SAFE_SEARCH_BASE + "#" + SAFE_BROWSE_PARAM;
	
	public static final String SAFEBOX_PAGE = SAFE_BROWSE_PREFIX + SAFEBOX_PATH_PREFIX;
	
	public static final String SAFEGROUP_PAGE = SAFE_BROWSE_PREFIX + SAFEGROUP_PATH_PREFIX;

	public static final String SAFE_WHITEBOX_PREFIX = SAFE_SEARCH_BASE + "#" + SAFE_WHITEBOX_PARAM;

	public static final String SAFE_WHITEBOX_PAGE = SAFE_WHITEBOX_PREFIX + SAFEBOX_PATH_PREFIX;

	public static final String SAFE_WHITEBOX_ACCOUNT_PAGE = SAFE_WHITEBOX_PREFIX + ACCOUNT_PATH_PREFIX;

	public static final String SAFE_WHITEBOX_RECORD_PAGE = SAFE_WHITEBOX_PREFIX + RECORD_PATH_PREFIX;

	/**
	 * Same layout with the third token, e.g. SAFE_WHITEBOXES_PAGE is
	 * "safe-search.page#$whiteboxes$/groups/" and SAFE_WHITEBOXES_WHITEBOX_PAGE is
	 * "safe-search.page#$whiteboxes$/group/".
	 */
	public static final String SAFE_WHITEBOXES_PREFIX = SAFE_SEARCH_BASE + "#" + SAFE_WHITEBOXES_PARAM;

	public static final String SAFE_WHITEBOXES_PAGE = SAFE_WHITEBOXES_PREFIX + SAFEGROUP_PATH_PREFIX;

	public static final String SAFE_WHITEBOXES_WHITEBOX_PAGE = SAFE_WHITEBOXES_PREFIX + SAFEBOX_PATH_PREFIX;

	public static final String SAFE_WHITEBOXES_ACCOUNT_PAGE = SAFE_WHITEBOXES_PREFIX + ACCOUNT_PATH_PREFIX;

	public static final String SAFE_WHITEBOXES_RECORD_PAGE = SAFE_WHITEBOXES_PREFIX + RECORD_PATH_PREFIX;

	public static final String SAFE_CREATE_FIRST_PAGE = SAFE_SEARCH_BASE + "#newgroupfromsearch/";

	public static final String STATIC_LOGIN_PAGE = STATIC_PAGES + LOGIN_PAGE;
	
	/**
	 * Adds a bare query flag with no value: "/static/login.page?failed".
	 */
	public static final String STATIC_LOGIN_FAILED_PAGE = STATIC_LOGIN_PAGE + "?failed";
	
	public static final String STATIC_STARTUP_AUTH_PAGE = STATIC_PAGES + STARTUP_AUTH_PAGE;

	public static final String STATIC_STATIONS_PAGE = STATIC_PAGES + STATIONS_PAGE;
	
	public static final String STATIC_PASSWORDS_PAGE = STATIC_PAGES + PASSWORDS_PAGE;

	public static final String STATIC_PASSWORD_PAGE = STATIC_PAGES + PASSWORD_PAGE;

	public static final String STATIC_DOWNLOAD_PAGE = STATIC_PAGES + DOWNLOAD_PAGE;

	public static final String STATIC_SAFE_DOWNLOAD_PAGE = STATIC_PAGES + SAFE_DOWNLOAD_PAGE;
	
	public static final String STATIC_UNAUTHORIZED_PAGE = STATIC_PAGES + UNAUTHORIZED_PAGE;

	public static final String STATIC_CONFIG_PAGE = STATIC_PAGES + CONFIG_PAGE;
	
	public static final String STATIC_CONFIG_SWB_PAGE = STATIC_PAGES + CONFIG_SWB_PAGE;

	public static final String STATIC_TICKETS_PAGE = STATIC_PAGES + TICKETS_PAGE;
	
	public static final String STATIC_USER_MANAGEMENT_PAGE = STATIC_PAGES + USER_MANAGEMENT_PAGE;
	
	public static final String STATIC_DOMAINS_PAGE = STATIC_PAGES + DOMAINS_PAGE;

	public static final String STATIC_LOGVIEW_PAGE = STATIC_PAGES + LOGVIEW_PAGE;

	public static final String STATIC_INITADMIN_PAGE = STATIC_PAGES + INITADMIN_PAGE;
	
	public static final String STATIC_INITUSER_PAGE = STATIC_PAGES + INITUSER_PAGE;
	
	public static final String STATIC_INIT_USER_SITE_PAGE = STATIC_PAGES + INIT_USER_SITE_PAGE;

	public static final String STATIC_AUDIT_SAFE_PAGE = STATIC_PAGES + AUDIT_SAFE_PAGE;
	
	public static final String STATIC_AUDIT_SWB_PAGE = STATIC_PAGES + AUDIT_SWB_PAGE;

	public static final String STATIC_ABOUT_PAGE = STATIC_PAGES + ABOUT_PAGE;

	public static final String STATIC_LDAPCONN_PAGE = STATIC_PAGES + LDAPCONN_PAGE;

	public static final String STATIC_LDAPVIEW_PAGE = STATIC_PAGES + LDAPVIEW_PAGE;

	public static final String STATIC_LOGS_PAGE = STATIC_PAGES + LOGS_PAGE;

	public static final String STATIC_WELCOME_PAGE = STATIC_PAGES + WELCOME_PAGE;

	public static final String STATIC_REDIRECT_PAGE = STATIC_PAGES + REDIRECT_PAGE;

	public static final String STATIC_ADSETUP_PAGE = STATIC_PAGES + ADSETUP_PAGE;
	
	public static final String STATIC_AGENT_ADSETUP_PAGE = STATIC_PAGES + AGENT_ADSETUP_PAGE;
	
	public static final String STATIC_NOT_FOUND_PAGE = STATIC_PAGES + NOT_FOUND_PAGE;

	public static final String STATIC_ERROR_PAGE = STATIC_PAGES + ERROR_PAGE;

	public static final String STATIC_FATAL_ERROR_PAGE = STATIC_PAGES + FATAL_ERROR_PAGE;
	
	public static final String STATIC_SAFE_PAGES = STATIC_PAGES + SAFE_PAGES;
	
	public static final String STATIC_NEW_ACCESS_CODE_PAGE = STATIC_PAGES + NEW_ACCESS_CODE_PAGE;
	
	public static final String STATIC_SAFE_THRASH_PAGE = STATIC_PAGES + SAFE_THRASH_PAGE;
	
	public static final String STATIC_SAFE_SEARCH_PAGE = STATIC_PAGES + SAFE_SEARCH_BASE;
	
	public static final String STATIC_SAFE_REPORTS_PAGE = STATIC_PAGES + SAFE_REPORTS_BASE;
	
	/**
	 * Unlike SAFE_BROWSE_PAGE this is absolute and carries an "s" query before the fragment:
	 * "/static/safe-search.page?s#groups/".
	 */
	public static final String STATIC_SAFE_BOXES_BROWSE_PAGE = STATIC_SAFE_SEARCH_PAGE + "?s#groups/";
	
	/**
	 * Resolves to "/static/safe-search.page#$groupbrowse$/group/"; SafeUtil.safeBoxUri builds the
	 * same text from the same bases plus its own '#', so the two agree only while
	 * SAFE_BROWSE_PREFIX keeps its "#".
	 */
	public static final String STATIC_SAFEBOX_PAGE = STATIC_PAGES + SAFEBOX_PAGE;
	
	public static final String STATIC_SAFEGROUP_PAGE = STATIC_PAGES + SAFEGROUP_PAGE;
	
	/**
	 * Built straight from SAFE_BROWSE_PREFIX: "/static/safe-search.page#$groupbrowse$/account/"
	 * here and ".../record/" next, the same prefixes SafeUtil.accountUri writes before a record
	 * id.
	 */
	public static final String STATIC_ACCOUNT_PAGE = STATIC_PAGES + SAFE_BROWSE_PREFIX + ACCOUNT_PATH_PREFIX;
	
	public static final String STATIC_RECORD_PAGE = STATIC_PAGES + SAFE_BROWSE_PREFIX + RECORD_PATH_PREFIX;
	
	public static final String STATIC_WHITEBOX_PAGE = STATIC_PAGES + SAFE_WHITEBOX_PAGE;

	public static final String STATIC_WHITEBOX_ACCOUNT_PAGE = STATIC_PAGES + SAFE_WHITEBOX_ACCOUNT_PAGE;

	public static final String STATIC_WHITEBOX_RECORD_PAGE = STATIC_PAGES + SAFE_WHITEBOX_RECORD_PAGE;

	public static final String STATIC_WHITEBOXES_PAGE = STATIC_PAGES + SAFE_WHITEBOXES_PAGE;

	public static final String STATIC_WHITEBOXES_WHITEBOX_PAGE = STATIC_PAGES + SAFE_WHITEBOXES_WHITEBOX_PAGE;

	public static final String STATIC_WHITEBOXES_ACCOUNT_PAGE = STATIC_PAGES + SAFE_WHITEBOXES_ACCOUNT_PAGE;

	public static final String STATIC_WHITEBOXES_RECORD_PAGE = STATIC_PAGES + SAFE_WHITEBOXES_RECORD_PAGE;
	
	/**
	 * An alias rather than a separate page: it equals "/static/stations.page" and follows any
	 * change to STATIONS_PAGE or STATIC_PAGES.
	 */
	public static final String DEFAULT_TARGET_PAGE = STATIC_STATIONS_PAGE;
	
	public static final String STATIC_MOBILE_APP_PAGE = STATIC_PAGES + "mobile/";
	
	public static final String STATIC_TICKET_APP_PAGE	= STATIC_PAGES + "ticket/";
	
	public static final String PRIVATE_CONFIGURATION = "/private/configuration";
	
	public static final String PRIVATE_LICENSES = "/private/licenses";

	/**
	 * These three sit at the server root, outside both "/public/" and "/private/".
	 */
	public static final String SECURECFG_AUTH_PATH = "/securecfg-auth";
	
	public static final String LOGIN_PATH = "/login";
	
	public static final String LOGOUT_PATH = "/logout";
	
	/**
	 * PUBLIC_RESOURCES ends in a slash, so this is "/public/api" and PRIVATE_API is
	 * "/private/api"; the sub-paths below add their own leading slash.
	 */
	public static final String PUBLIC_API = PUBLIC_RESOURCES + "api";
	
	public static final String PRIVATE_API = PRIVATE_RESOURCES + "api";

	/**
	 * Common part of Safe Web Box API path
	 */
	public static final String SAFE_API = "/safe";

	/**
	 * Common part of the whitebox API path.
	 */
	public static final String WHITE_API = "/whitebox";

	/**
	 * Common part of the basic API path.
	 */
	public static final String BASE_API = "/api";
	
	/**
	 * Private API paths append a slash-led segment to PRIVATE_API, e.g. "/private/api/config"; the
	 * SAFE_API and BASE_API paths further down do not include "/private/api".
	 */
	public static final String PRIVATE_API_CONFIG_PATH = PRIVATE_API + "/config";

	public static final String PRIVATE_API_TICKETS_PATH = PRIVATE_API + "/tickets";
	
	public static final String PRIVATE_API_SERVICE_PATH = PRIVATE_API + "/service";
	
	public static final String PRIVATE_API_DOMAINS_PATH = PRIVATE_API + "/domains";
	
	public static final String PRIVATE_API_USERS_PATH = PRIVATE_API + "/users";
	
	public static final String PRIVATE_API_LDAP_PATH = PRIVATE_API + "/ldap";

	/**
	 * Its value is "/private/api/connector", a sibling of PRIVATE_API_LDAP_PATH rather than a path
	 * beneath it.
	 */
	public static final String PRIVATE_API_LDAP_CONNECTOR_PATH = PRIVATE_API + "/connector";
	
	public static final String PRIVATE_API_CONVERT_TIMEZONE_PATH = PRIVATE_API + "/convertTZ";

	public static final String PRIVATE_API_STATION_PASSWORD_PATH = PRIVATE_API + "/stationPassword";

	public static final String PRIVATE_API_GENERATE_PASSWORD_PATH = PRIVATE_API + "/generate-password";

	public static final String PRIVATE_API_LOG_PATH = PRIVATE_API + "/logview";
	public static final String PRIVATE_API_AUDITLOG_PATH = PRIVATE_API + "/auditlog";

	public static final String PRIVATE_API_AGENT_CONFIGS_PATH = PRIVATE_API + "/agentConfigs";	
	/**
	 * Braces mark a template placeholder inside the path, here
	 * "/private/api/ldapAgent/{agentName}"; {safeBoxId}, {accountId} and the other ids below use
	 * the same style.
	 */
	public static final String PRIVATE_API_LDAP_AGENT_PATH = PRIVATE_API + "/ldapAgent/{agentName}";	
	public static final String PRIVATE_API_STATIONS_PATH = PRIVATE_API + "/stations";
	
	/**
	 * SAFE_API has no "/public" or "/private" part, so this is just "/safe/boxes".
	 */
	public static final String API_SAFE_BOXES_PATH = SAFE_API + "/boxes";
	
	/**
	 * Every box sub-resource chains from this path, so renaming {safeBoxId} here renames it in
	 * API_SAFEBOX_BOXES_PATH through API_SAFEBOX_MOVE_PATH too, e.g.
	 * "/safe/boxes/{safeBoxId}/perms".
	 */
	public static final String API_SAFEBOX_PATH = API_SAFE_BOXES_PATH + "/{safeBoxId}";
	
	public static final String API_SAFEBOX_BOXES_PATH = API_SAFEBOX_PATH + "/boxes";
	
	public static final String API_SAFEBOX_RECORDS_PATH = API_SAFEBOX_PATH + "/records";
	
	public static final String API_SAFEBOX_ACL_PATH = API_SAFEBOX_PATH + "/perms";
	
	public static final String API_SAFEBOX_EXPORT_PATH = API_SAFEBOX_PATH + "/export";
	
	public static final String API_SAFEBOX_MOVE_PATH = API_SAFEBOX_PATH + "/move";
	
	public static final String API_RECORDS_PATH = SAFE_API + "/records";
	
	/**
	 * Records are addressed by {accountId}: API_RECORD_FORM_PATH is
	 * "/safe/records/{accountId}/form", and the passwords, move and store paths extend the same
	 * base.
	 */
	public static final String API_RECORD_PATH = API_RECORDS_PATH + "/{accountId}";
	
	public static final String API_RECORD_FORM_PATH = API_RECORD_PATH + "/form";
	
	public static final String API_RECORD_PASSWORDS_PATH = API_RECORD_PATH + "/passwords";
	
	public static final String API_RECORD_MOVE_PATH = API_RECORD_PATH + "/move";
	
	public static final String API_RECORD_STORE_PATH = API_RECORD_PATH + "/store";
	
	/**
	 * A single password is addressed directly under SAFE_API, not beneath API_RECORD_PATH.
	 */
	public static final String API_PASSWORD_PATH = SAFE_API + "/passwords/{passwordId}";
	
	public static final String API_SAFE_TAGS_PATH = SAFE_API + "/tags";
	
	public static final String API_SAFE_WATCH_PATH = SAFE_API + "/watch/{boxId}";
	
	public static final String API_SAFE_THRASH_PATH = SAFE_API + "/deleted";
	
	public static final String API_SAFE_SEARCH_PATH = SAFE_API + "/search/{search}";

	public static final String API_SAFE_ACTIVATE_ADMINS_PATH = SAFE_API + "/activateAdmins";

	/**
	 * Report paths hang off "/safe/reports": users and boxes have fixed endings, while the four
	 * per-item reports end in a placeholder, e.g. "/safe/reports/password-report/{safeBoxId}".
	 */
	public static final String API_SAFE_REPORTS_PATH = SAFE_API + "/reports";

	public static final String API_SAFE_REPORTS_USERS_PATH = API_SAFE_REPORTS_PATH + "/users";

	public static final String API_SAFE_REPORTS_BOXES_PATH = API_SAFE_REPORTS_PATH + "/boxes";

	public static final String API_SAFE_USER_ACCESS_REPORT_PATH = API_SAFE_REPORTS_PATH + "/access-report/{userId}";

	public static final String API_SAFE_BOX_ACCESS_REPORT_PATH = API_SAFE_REPORTS_PATH + "/safebox-access-report/{boxId}";

	public static final String API_SAFE_USER_PERMISSIONS_REPORT_PATH = API_SAFE_REPORTS_PATH + "/user-permissions-report/{userId}";

	public static final String API_SAFE_PASSWORD_REPORT_PATH = API_SAFE_REPORTS_PATH + "/password-report/{safeBoxId}";
	
	
	/**
	 * BASE_API gives root-level paths such as "/api/login" and "/api/user/usersecret", distinct
	 * from "/public/api" and "/private/api".
	 */
	public static final String API_LOGIN_PATH = BASE_API + "/login";
	
	public static final String API_USER_PATH = BASE_API + "/user";

	public static final String API_USER_AUTH_SECRET_PATH = API_USER_PATH + "/usersecret";
	
	public static final String API_INIT_USER_SITE_PATH = API_USER_PATH + "/initusersite";

	// Legacy API paths
	public static final String API_STATUS_PATH_OLD = "/status";
	public static final String API_LOGIN_STATUS_PATH_OLD = "/loginStatus";
	public static final String API_GET_PASSWORD_PATH_OLD = "/getPassword";
	public static final String API_QR_CODE_PATH_OLD = "/qr";
	public static final String API_REGISTER_STATION_PATH_OLD = "/registerStation";
	// end of old api paths

	public static final String API_INITADMIN_PATH = PUBLIC_API + "/initadmin";

	/**
	 * Gives "/public/api/inituser", which differs from API_INIT_USER_SITE_PATH at
	 * "/api/user/initusersite".
	 */
	public static final String API_INITUSER_PATH = PUBLIC_API + "/inituser";

	public static final String API_KSHIELD_NOTIFY_PATH = PUBLIC_API + "/kshield/notify";

	public static final String API_KSHIELD_POLL_PATH = PUBLIC_API + "/kshield/poll";
	
	public static final String API_TICKET_INFO_PATH = PUBLIC_API + "/tickets/{ticketId}";
	
	// Public variants of the legacy API paths
	public static final String API_STATUS_PATH = PUBLIC_API + API_STATUS_PATH_OLD;

	/**
	 * Each of these is the matching root path behind PUBLIC_API, so "/loginStatus" becomes
	 * "/public/api/loginStatus"; the two forms differ only by that prefix.
	 */
	public static final String API_LOGIN_STATUS_PATH = PUBLIC_API + API_LOGIN_STATUS_PATH_OLD;

	public static final String API_GET_PASSWORD_PATH = PUBLIC_API + API_GET_PASSWORD_PATH_OLD;

	public static final String API_QR_CODE_PATH = PUBLIC_API + API_QR_CODE_PATH_OLD;

	public static final String API_REGISTER_STATION_PATH = PUBLIC_API + API_REGISTER_STATION_PATH_OLD;

	public static final String API_STORED_RECORD_PATH = PUBLIC_API + "/storedRecords/{storageID}";
	
	/**
	 * Throwing here means even a reflective call to the private constructor fails, so the class
	 * stays a pure holder of constants.
	 */
	private Resources() {
		throw new AssertionError();
	}
}
