/*
 * Exposes application-wide values to FreeMarker templates as a hash whose entries are computed on
 * every lookup. get maps each known key to a freshly built template model. These cover license
 * counts and status, config flags and ports, application and OS details, and the menu data from
 * the current Restlet request. Many keys describe the user taken from UserContext. Unknown keys,
 * and a kshieldPoll that is disabled or not positive, yield null. Services arrive by field
 * injection, so get must only run after injection; only the static-content stamp is computed once,
 * in the constructor.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.DirUtils;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.menu.MenuEntry.MenuEntryData;
import cz.drabevex.securewinbox.server.menu.RootMenuEntry;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.SecureWinboxAdminNotificationService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.WhiteBoxService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import freemarker.ext.beans.BeanModel;
import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.ext.beans.BooleanModel;
import freemarker.template.Configuration;
import freemarker.template.DefaultListAdapter;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Resource;

import org.restlet.Request;
import org.springframework.beans.factory.annotation.Autowired;

public class SecureWinboxDataModel implements TemplateHashModel {
	
	@Resource
	private SecureWinboxConfig config;
	
	@Resource
	private RootMenuEntry rootMenu;
	
	@Resource
	private UserService userService;
	
	@Resource
	private UserPropertiesService userPropertiesService;
	
	@Resource
	private DomainService domainService;
	
	@Resource
	private BoxService boxService;
	
	@Resource
	private WhiteBoxService whiteBoxService;

	@Resource
	private LicenseService licenseService;
	
	@Resource
	private SecureConfig secureConfig;
	
	@Autowired
	private ServerControlProvider server;
	
	@Autowired
	private SecureWinboxAdminNotificationService adminNotifications;
	
	@Autowired
	private Application app;
	
	/**
	 * The one wrapper used to turn beans, lists and booleans into template models for every key.
	 */
	private final BeansWrapper beansWrapper = new BeansWrapperBuilder(Configuration.VERSION_2_3_23).build();
	
	/**
	 * Hex string of a modification time in milliseconds, returned for the "stms" key.
	 */
	private final String lastModifiedStaticContent;
	
	public SecureWinboxDataModel(FilePathProvider filePathProvider) {
		// Finds the newest modification time across the static directory and the four message
		// bundles.
		long lastChangedFile = DirUtils.findLastChangeInDir(
				Paths.get(filePathProvider.getPath("/static")),
				Paths.get(filePathProvider.getPath("/messages_en.properties")),
				Paths.get(filePathProvider.getPath("/messages_cs.properties")),
				Paths.get(filePathProvider.getPath("/messages_fr.properties")),
				Paths.get(filePathProvider.getPath("/messages_de.properties"))
		);
		long lastBuild = LocalDateTime.parse("2018-01-04 16:04:14".replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
		// Taking the maximum keeps the stamp from falling below the fixed instant; the result is
		// written in hex, so a value of 1000 ms becomes "3e8".
		lastModifiedStaticContent = Long.toHexString(Math.max(lastChangedFile, lastBuild));
	}
	
	@Override
	public boolean isEmpty() throws TemplateModelException {
		// Always reports non-empty, since keys are resolved on demand and never enumerated.
		return false;
	}
	
	@Override
	public TemplateModel get(String property) throws TemplateModelException {
		// Every call builds a new model, so a value reflects the services' state at the moment the
		// template reads it.
		switch (property) {
		case "stms":
			return new SimpleScalar(lastModifiedStaticContent);
		case "userLicenseCount":
			return new SimpleScalar(licenseService.formatLicenseCount("users"));
		case "domainLicenseCount":
			return new SimpleScalar(licenseService.formatLicenseCount("domains"));
		case "stationLicenseCount":
			return new SimpleScalar(licenseService.formatLicenseCount("stations"));
		case "accessCodeUserCount":
			return new SimpleNumber(userService.getUsersWithAccessCodeCount());
		case "trialModeDaysRemaining":
			// Outside trial mode the result is 0, whatever the service would report as remaining
			// days.
			return new SimpleNumber(licenseService.isTrial() ? licenseService.trialDaysRemaining() : 0);
		case "licenseCustomer":
			return new SimpleScalar(licenseService.getLicenseCustomer());
		case "licenses":
			return new SimpleSequence(licenseService.getLicenses(), beansWrapper);
		case "loginDisclaimer":
			return new SimpleScalar(config.get("loginDisclaimer"));
		case "enabledLDAPAuth":
			return new BooleanModel(config.getBoolean("enableLDAPAuth"), beansWrapper);
		case "appversion":
			return new SimpleScalar(app.getVersion());
		case "appbuild":
			return new SimpleScalar("2018-01-04 16:04:14");
		case "appname":
			return new SimpleScalar(app.getName());
		case "appdevel":
			return new BooleanModel(false, beansWrapper);
		case "osname":
			return new SimpleScalar(System.getProperty("os.name"));
		case "apiversion":
			return new SimpleScalar(AppInfo.getApiVersion());
		case "isExternalUser":
			// A user counts as external when their sync flag is false; with no current user the
			// result is false.
			return currentUserBool(cu -> !cu.getSync());
		case "isWhiteUser":
			return currentUserBool(User::getWhiteUser);
		case "whiteBoxId":
			// Both users who are not white users and the case of no current user give 0.
			return currentUserNumber(cu ->
				cu.getWhiteUser() ? whiteBoxService.getWhiteBox(cu.getId()).getId() : 0
			);
		case "currentUserUsername":
			return currentUserString(User::getUsername);
		case "currentUserId":
			return currentUserNumber(User::getId);
		case "currentUserLang":
			return currentUserString(userService::getUserLocale);
		case "currentUserFullName":
			return currentUserString(cu -> userService.makeFullName(cu, UserUtil.FullNameVariant.FULL));
		case "currentUserDomain":
			return currentUserString(cu -> userService.getUserDomain(cu).getName());
		case "hasAccessCode":
			return currentUserBool(userService::hasValidKeyPair);
		case "safeAdmin":
			// The role comes from the current Session, not from UserContext.
			return new BooleanModel(Session.getCurrent().hasRole(SwbRole.SAFEBOX_ADMIN.name()), beansWrapper);
		case "hasEnabledDomains":
			return new BooleanModel(domainService.hasMultipleDomains(), beansWrapper);
		case "osversion":
			return new SimpleScalar(System.getProperty("os.version"));
		case "appliance":
			return new SimpleScalar("XEN");
		case "adminNotifications":
			return new SimpleCollection(adminNotifications.getMessages(), beansWrapper);
		case "appMenu":
			return new SimpleCollection(menuEntries(), beansWrapper);
		case "menuSection":
			// Wraps whatever earlier request handling stored under "menuSection"; that attribute
			// may be absent.
			return new BeanModel(Request.getCurrent().getAttributes().get("menuSection"), beansWrapper);
		case "restartReason":
			return new SimpleScalar(reasonText(server.getRestartReason()));
		case "contextID":
			return new SimpleScalar(server.getContextID());
		case "enterpriseEdition":
			return new BooleanModel(licenseService.isEnterpriseEdition(), beansWrapper);
		case "accessCodeTimeout":
			return new SimpleNumber(getAccessCodeTimeout());
		case "appPath":
			return new SimpleScalar(resolveAppPath());
		case "webSocketPort":
			return new SimpleScalar(config.get("webPort"));
		case "webSocketSecurePort":
			return new SimpleScalar(config.get("httpsPort"));
		case "kshieldPoll":
			// A number is returned only when KShield is installed, polling is enabled and the
			// configured value is positive; otherwise control breaks out to return null, so
			// kshieldPoll = 0 gives null.
			if (AuthUtil.isKShieldInstalled(config) && AuthUtil.isKShieldPollingEnabled(config)) {
				int pollTimeout = config.getInt("kshieldPoll");
				if (pollTimeout > 0) return new SimpleNumber(pollTimeout);
			}
			break;
		case "secureconfigConfigured":
			return new BooleanModel(secureConfig.isInitialized(), beansWrapper);
		case "agentConfigs":
			// DefaultListAdapter wraps the list instead of copying it into a sequence.
			return DefaultListAdapter.adapt(secureConfig.getAgentConfigs(), beansWrapper);
		case "validWhiteAdmin":
			return currentUserBool(userService::isOfficerInitialized);
		case "validWhiteAdmins":
			return currentUserBool(userService::hasValidWhiteAdmins);
		case "insufficientWhiteAdmins":
			return currentUserBool(userService::isOfficerCountBelowQuorum);
		case "newWhiteAdmins":
			return currentUserBool(userService::shouldReinitializeOfficers);
		case "needNewWhiteAdmins":
			return currentUserBool(userService::isOfficerCountBelowMinimum);
		case "reactivateWhiteBoxes":
			return currentUserBool(userService::whiteBoxesNeedReactivation);
		case "recoverUserWhiteBox":
			return currentUserBool(userService::whiteBoxRecoveryRequired);
		case "reactivateUserWhiteBox":
			return currentUserBool(userService::shouldReactivateWhiteBox);
		case "whiteboxAdminThreshold":
			return currentUserNumber(cu ->
				userService.getUserDomain(cu).getOfficerQuorum()
			);
		case "activateSafeAdmins":
			return currentUserBool(cu -> boxService.loadHasWaitingAutoShareUsers(cu.getId()));
		case "hasSafeAdmins":
			return currentUserBool(boxService::hasSafeAdmins);
		case "stationIpCol":
			return new BooleanModel(config.getBoolean("stationsStationIp", false), beansWrapper);
		case "timezoneCol":
			return new BooleanModel(config.getBoolean("stationsTimezone", false), beansWrapper);
		case "defaultUserCol":
			return new BooleanModel(config.getBoolean("stationsDefaultUser", false), beansWrapper);
		case "registeredCol":
			return new BooleanModel(config.getBoolean("stationsRegistered", false), beansWrapper);
		}
		return null;
	}

	/**
	 * Gives null when there is no current user, so templates see the key as missing; the boolean
	 * and number helpers give false or 0 instead.
	 */
	private SimpleScalar currentUserString(Function<User, String> cb) {
		User cu = UserContext.currentUser();
		return cu != null ? new SimpleScalar(cb.apply(cu)) : null;
	}

	/**
	 * With no current user the callback is skipped and the result is false.
	 */
	private BooleanModel currentUserBool(Function<User, Boolean> cb) {
		User cu = UserContext.currentUser();
		return new BooleanModel(cu != null && cb.apply(cu), beansWrapper);
	}

	/**
	 * With no current user the result is 0; otherwise the callback's Integer is wrapped as is.
	 */
	private SimpleNumber currentUserNumber(Function<User, Integer> cb) {
		User cu = UserContext.currentUser();
		return new SimpleNumber(cu != null ? cb.apply(cu) : Integer.valueOf(0));
	}
	
	@SuppressWarnings("unchecked")
	private List<MenuEntryData> menuEntries() {
		// Menu entries stored on the request take precedence; only when that attribute is absent
		// are the root menu's entries frozen, with a null argument.
		List<MenuEntryData> entries = (List<MenuEntryData>) Request.getCurrent().getAttributes().get("menuEntries");
		return entries != null ? entries : rootMenu.freezeEntries(null);
	}
	
	private int getAccessCodeTimeout() {
		// The user property defaults to true, so the configured timeout applies unless the user
		// turned remembering off, in which case the timeout is 0.
		boolean rememberAccessCode = userPropertiesService.getBooleanProperty("rememberAccessCode", true);
		return rememberAccessCode ? config.getInt("accessCodeTimeout") : 0;
	}
	
	private String resolveAppPath() {
		// Normalises the path to one leading slash and no trailing slash; "app/" becomes "/app",
		// and "/" becomes the empty string.
		String appPath = config.get("appPath");
		if (!appPath.startsWith("/")) appPath = '/' + appPath;
		if (appPath.endsWith("/"))
			appPath = appPath.substring(0, appPath.length() - 1);
		return appPath;
	}
	
	private String reasonText(Exception restartReason) {
		// Passes on only the exception's message, or null when no restart reason was recorded.
		return restartReason != null ? restartReason.getMessage() : null;
	}

}
