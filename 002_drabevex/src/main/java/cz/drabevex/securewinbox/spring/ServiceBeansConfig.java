/*
 * Builds the application's service layer as Spring beans, each method constructing one service
 * from its collaborators. Database-backed services receive jOOQ configurations, either the
 * unqualified one alone or together with the one qualified as longTransactionConfiguration.
 * File-backed services get locations resolved through the autowired FilePathProvider. Services
 * that need other services take them as bean method parameters, which Spring resolves from the
 * context. The direct calls to cacheManager() and userInfoValidator() inside this class return the
 * container's singletons because @Configuration classes are proxied. The KShield, certificate
 * login, session security and HTTPS public key beans are lazy, so their construction, and any
 * failure in it, waits until first use.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.db.dao.AclDAO;
import cz.drabevex.securewinbox.db.dao.BoxMetaDAO;
import cz.drabevex.securewinbox.db.dao.PermissionTemplateDAO;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.kshield.SecureWinBoxUserInfoValidator;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.AttachmentService;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.BackupService;
import cz.drabevex.securewinbox.services.BanService;
import cz.drabevex.securewinbox.services.BoxLicenseService;
import cz.drabevex.securewinbox.services.BoxMetaService;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.BuiltinRecordTemplateService;
import cz.drabevex.securewinbox.services.ClientAppsService;
import cz.drabevex.securewinbox.services.ClientEncryptionService;
import cz.drabevex.securewinbox.services.ClientLoginsService;
import cz.drabevex.securewinbox.services.ComplianceProfileService;
import cz.drabevex.securewinbox.services.DictionaryConfigurationService;
import cz.drabevex.securewinbox.services.DomainInstances;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.EventService;
import cz.drabevex.securewinbox.services.ExtAppService;
import cz.drabevex.securewinbox.services.HttpsPublicKeyService;
import cz.drabevex.securewinbox.services.IndexService;
import cz.drabevex.securewinbox.services.IntroService;
import cz.drabevex.securewinbox.services.IntroServiceImpl;
import cz.drabevex.securewinbox.services.KShieldCertLoginService;
import cz.drabevex.securewinbox.services.KShieldCertLoginServiceImpl;
import cz.drabevex.securewinbox.services.NbvcxzPasswordEntropyService;
import cz.drabevex.securewinbox.services.NotificationService;
import cz.drabevex.securewinbox.services.PasswordPresetService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.PermissionTemplateService;
import cz.drabevex.securewinbox.services.PermissionTemplateStatusService;
import cz.drabevex.securewinbox.services.RecordTemplateService;
import cz.drabevex.securewinbox.services.ReportSettingsService;
import cz.drabevex.securewinbox.services.Sab5PfcService;
import cz.drabevex.securewinbox.services.SaltyClientEncryptionService;
import cz.drabevex.securewinbox.services.SecondFactorService;
import cz.drabevex.securewinbox.services.SecondFactorServiceImpl;
import cz.drabevex.securewinbox.services.SecureLauncherService;
import cz.drabevex.securewinbox.services.SecureWinBoxService;
import cz.drabevex.securewinbox.services.SessionSecurityService;
import cz.drabevex.securewinbox.services.ShareBoxKeysToInheritedStatusService;
import cz.drabevex.securewinbox.services.StationService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserInstances;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagInstances;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.services.WhiteBoxService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Besides the beans declared below, components in the DAO package are registered by the scan; the
 * AclDAO and BoxMetaDAO parameters further down are resolved from the context by type.
 */
@Configuration
@ComponentScan(basePackages = "cz.drabevex.securewinbox.db.dao")
public class ServiceBeansConfig {

	/**
	 * Resolves relative names into file system locations for the index, dictionary, intro and
	 * client apps beans; certLoginService and httpsPublicKeyService take their own injected
	 * FilePathProvider parameter instead.
	 */
	@Autowired
	FilePathProvider filePathProvider;
	
	/**
	 * Only the cache named domains exists, because passing names to ConcurrentMapCacheManager
	 * fixes its set of caches, and asking for any other name yields no cache. The caches live in
	 * in-memory maps.
	 */
	@Bean
	CacheManager cacheManager() {
		return new ConcurrentMapCacheManager("domains");
	}		
	
	@Bean
	IndexService indexService() throws IOException {
		// getPath with an empty name gives the base directory; for a base of /srv/app the index
		// location becomes /srv/app/db/passwords.lucene, since the suffix is appended to the
		// path's string form rather than resolved as a child.
		Path basePath = Paths.get(filePathProvider.getPath(""));
		Path dbPath = basePath.resolve("db/passwords");
		return new IndexService(dbPath + ".lucene");
	}
	
	@Bean
	DictionaryConfigurationService dictionaryConfigService() throws IOException {
		// The same files/dictionaries directory also holds the ranked and unranked word lists read
		// by passwordEntropyService, which receives this bean as its dictionary configuration.
		Path cfgPath = Paths.get(filePathProvider.getPath("files/dictionaries/dictionaries.json"));
		return new DictionaryConfigurationService(cfgPath);
	}
	
	//SVC
	@Bean
	DomainService domainService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		// cacheManager() is not a plain method call here: the proxied configuration returns the
		// registered bean, so DomainService shares the domains cache with anything else using the
		// CacheManager bean.
		return new DomainService(configuration, longTransactionConfiguration, cacheManager());
	}	

	/**
	 * Two jOOQ configurations are injected: the unqualified one is matched by type and the second
	 * by the longTransactionConfiguration qualifier. The constructor argument order, default
	 * first, must be kept because both have the same type.
	 */
	@Bean
	ReportSettingsService reportSettingsService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new ReportSettingsService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	IntroService introService(UserPropertiesService userProperties, Config config) {
		// The intro definitions are read from a dot-prefixed file under static/intros, resolved
		// relative to the provider's base like the other paths.
		return new IntroServiceImpl(userProperties, filePathProvider.getPath("static/intros/.intros.json"), config); 
	}
	
	/**
	 * The PasswordManager parameter is matched with its generic arguments, so the context needs a
	 * PasswordManager bean declared with Integer, Integer and User type arguments.
	 */
	@Bean
	SecondFactorService secondFactorService(UserService userService, UserPropertiesService userProperties, DomainService domainService, PasswordManager<Integer, Integer,User> passwordManager) {
		return new SecondFactorServiceImpl(userService, userProperties, domainService, passwordManager);
	}	
	
	@Bean
	EventService eventService() {
		return new EventService();
	}	

	@Bean
	UsertagService usertagService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new UsertagService(configuration, longTransactionConfiguration);
	}

	@Bean
	TagService tagService(org.jooq.Configuration configuration) {
		// Unlike most services here, TagService, UserPropertiesService, StationService,
		// AccountService, AttributeService and BoxRecordService get only the default
		// configuration.
		return new TagService(configuration);
	}


	@Bean
	BoxService boxService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new BoxService(configuration, longTransactionConfiguration);
	}

	@Bean
	BoxLicenseService boxLicenseService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new BoxLicenseService(configuration, longTransactionConfiguration);
	}

	@Bean
	UserService userService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new UserService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	UserPropertiesService userPropertiesService(org.jooq.Configuration configuration) {
		return new UserPropertiesService(configuration);
	}

	@Bean
	AuditService auditService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new AuditService(configuration, longTransactionConfiguration);
	}

	@Bean
	StationService stationService(org.jooq.Configuration configuration) {
		return new StationService(configuration);
	}
	
	@Bean
	PermissionService permissionService(AclDAO aclDAO) {
		// AclDAO is not created in this class; it has to come from the package scan or from
		// another configuration.
		return new PermissionService(aclDAO);
	}
	
	@Bean
	PermissionTemplateDAO templateDAO(org.jooq.Configuration configuration) {
		// The bean is named templateDAO after this method, and the permission template service
		// below receives it through the matching parameter.
		return new PermissionTemplateDAO(configuration);
	}
	
	@Bean
	PermissionTemplateService permissionTempalteService(PermissionTemplateDAO templateDAO, @Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		// This service gets its DAO plus only the long transaction configuration, with no default
		// configuration.
		return new PermissionTemplateService(templateDAO, longTransactionConfiguration);
	}
	
	@Bean
	PermissionTemplateStatusService permissionTempalteStatusService() {
		// These status services and the other no-argument beans below, such as EventService,
		// BanService and the Instances holders, are singletons built without any injected
		// dependency.
		return new PermissionTemplateStatusService();
	}

	@Bean
	ShareBoxKeysToInheritedStatusService shareBoxKeysToInheritedStatusService() {
		return new ShareBoxKeysToInheritedStatusService();
	}	
	
	@Bean
	PasswordEntropyService passwordEntropyService(DictionaryConfigurationService configService) {
		// Ranked and unranked dictionaries are separate directories; both are resolved through the
		// provider and passed as Path values along with the dictionary configuration bean.
		return new NbvcxzPasswordEntropyService(Paths.get(filePathProvider.getPath("files/dictionaries/ranked")), 
				Paths.get(filePathProvider.getPath("files/dictionaries/unranked")), configService);
	}
	
	@Bean
	BoxMetaService boxMetaService(BoxMetaDAO boxMetaDAO) {
		return new BoxMetaService(boxMetaDAO);
	}
	
	@Bean
	AccountService accountService(org.jooq.Configuration configuration) {
		return new AccountService(configuration);
	}
	
	@Bean
	SecureLauncherService secureLauncherService() {
		return new SecureLauncherService();
	}
	
	@Bean
	RecordTemplateService recordTemplateService() {
		// Callers asking for RecordTemplateService receive the built-in implementation, which
		// takes no database or file input here.
		return new BuiltinRecordTemplateService();
	}
	
	@Bean
	AttributeService attributeService(org.jooq.Configuration configuration) {
		return new AttributeService(configuration);
	}
	
	@Bean
	AttachmentService attachmentService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new AttachmentService(configuration, longTransactionConfiguration);
	}
	
	
	@Bean
	BoxRecordService boxRecordService(org.jooq.Configuration configuration) {
		return new BoxRecordService(configuration);
	}
	
	@Bean
	WhiteBoxService whiteBoxService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return  new WhiteBoxService(configuration, longTransactionConfiguration);
	}

	@Bean
	ExtAppService extAppService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return  new ExtAppService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	NotificationService notificationService() {
		return new NotificationService();
	}
	
	@Bean
	DomainInstances domainInstances() {
		return new DomainInstances();
	}

	@Bean
	UsertagInstances usertagInstances() {
		return new UsertagInstances();
	}

	@Bean
	UserInstances userInstances() {
		return new UserInstances();
	}

	@Bean
	Sab5PfcService sab5PfcService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new Sab5PfcService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	SecureWinBoxService swbService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration,
			UserService userService, UsertagService usertagService, 
			BoxService boxService) {
		// The user, usertag and box services are the same singletons defined above, handed over by
		// Spring rather than created again.
		return new SecureWinBoxService(configuration, longTransactionConfiguration, userService, usertagService, boxService);
	}

	@Bean
	@Lazy 
	AuthenticationService kshieldAuthService(Config config, UserService userService) {
		SimpleAuthenticationServiceImpl authService = 
				new SimpleAuthenticationServiceImpl(config.get("kshieldServerURL"));
		// Calling the lazy userInfoValidator bean method through the proxy returns the shared
		// validator bean rather than a second instance.
		authService.setUserInfoValidator(userInfoValidator(config, userService));
		// The attribute named x-guid is used as the username.
		authService.setUsernameAttribute("x-guid");
		String apiKey = config.get("kshieldAPIKey");
		// A missing key leaves the client's default in place; an empty string is still applied.
		if (apiKey != null)
			authService.setApiKey(apiKey);
		String responseLevel = config.get("kshieldResponseLevel");
		// A blank value keeps the client's default; otherwise the text must match a ResponseLevel
		// constant name exactly, case included, or valueOf throws IllegalArgumentException and
		// bean creation fails.
		if (ValueUtil.isNotBlank(responseLevel))
			authService.setResponseLevel(ResponseLevel.valueOf(responseLevel));
		// The configured number is multiplied by 1000 and used for both the connect and the socket
		// timeout, so 30 gives 30000; values above 2147483 overflow int and wrap.
		int timeout = config.getInt("kshieldTimeout")*1000;
		authService.setConnectionTimeout(timeout);
		authService.setSoTimeout(timeout);
		
		return authService;
	}
	
	@Bean
	@Lazy
	KShieldCertLoginService certLoginService(Config config, FilePathProvider pathProvider, UserService userService) throws AppGenericException {
		// The constructor may throw AppGenericException; because the bean is lazy, that failure
		// appears when the bean is first requested, not at startup.
		return new KShieldCertLoginServiceImpl(userService, config, pathProvider);
	}
	
	@Bean
	@Lazy
	SecureWinBoxUserInfoValidator userInfoValidator(Config config, UserService userService) {
		return new SecureWinBoxUserInfoValidator(config, userService);	
	}
	
	@Bean
	@Lazy
	SessionSecurityService userSessionSecurityService(@Qualifier("userSessionSecurity") SessionSecurity ss, Config config) {
		return new SessionSecurityService(ss, config);
	}
	
	@Bean
	@Lazy
	SessionSecurityService adminSessionSecurityService(@Qualifier("adminSessionSecurity") SessionSecurity ss, Config config) {
		return new SessionSecurityService(ss, config);
	}
	
	@Bean
	ClientEncryptionService clientEncryptionService(Config config) {
		// Code depending on ClientEncryptionService receives SaltyClientEncryptionService built
		// from Config.
		return new SaltyClientEncryptionService(config);
	}
	
	@Bean
	UserManagementService userManagementService(SecureWinBoxService swbService) {
		// No new object is made: the SecureWinBoxService bean is registered a second time under
		// the UserManagementService type, so both names point to one instance and share its state.
		return swbService;
	}

	@Bean
	BanService banService() {
		return new BanService();
	}
	
	@Bean
	@Lazy 
	HttpsPublicKeyService httpsPublicKeyService(Config config, FilePathProvider pathProvider) 
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		return new HttpsPublicKeyService(config, pathProvider);
	}
	
	@Bean
	BackupService backupService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new BackupService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	ComplianceProfileService complianceProfileService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new ComplianceProfileService(configuration, longTransactionConfiguration);
	}
	
	@Bean
	PasswordPresetService passwordPresetService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new PasswordPresetService(configuration, longTransactionConfiguration);
	}	
	
	@Bean
	ClientAppsService clientAppsService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) throws IOException {
		// client_apps.json is resolved at the provider's base level, not under files like the
		// dictionaries.
		Path cfgPath = Paths.get(filePathProvider.getPath("client_apps.json"));
		return  new ClientAppsService(cfgPath, configuration, longTransactionConfiguration);
	}

	@Bean
	ClientLoginsService clientLoginsService(org.jooq.Configuration configuration,
			@Qualifier("longTransactionConfiguration") org.jooq.Configuration longTransactionConfiguration) {
		return new ClientLoginsService(configuration, longTransactionConfiguration);
	}
}
