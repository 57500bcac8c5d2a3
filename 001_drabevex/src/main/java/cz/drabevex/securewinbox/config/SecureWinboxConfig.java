/*
 * Declares the application's configuration schema on top of the Config base class: named sections
 * of keys with defaults, editor hints, display conditions and validators. Spring injects the
 * application context, and start() uses it to look up the domain and user enum sources, build an
 * instance source over the swb template, install English messages and then run every section
 * builder. The builders share those sources and the FilePathProvider, so they can only run after
 * start() has set them. String constants give other code the key names, defaults and configuration
 * file names, and the nested enums supply choices for language, log level and syslog facility.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.KShieldURLValidator;
import cz.drabevex.libs.config.KeyStoreValidator;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.SectionInstances;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.libs.config.StringRegexValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.logging.AuditLogFormat;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.StationNameMethod;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;
import cz.drabevex.securewinbox.config.validators.EDirACLValidator;
import cz.drabevex.securewinbox.config.validators.IntervalValueValidator;
import cz.drabevex.securewinbox.config.validators.LDAPSchemaValidator;
import cz.drabevex.securewinbox.ldap.AclProfile;
import cz.drabevex.securewinbox.ldap.LDAPServerType;

import java.util.Locale;

import org.jooq.SQLDialect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Besides building sections, the class exposes key names and defaults as constants, so callers
 * read values under the same keys that the schema registers.
 */
public class SecureWinboxConfig extends Config{
    
	/** minimum number of digits in access code */
    public static final String SAFE_ACCESSCODE_MIN_DIGITS="safeAccessCodeMinDigits";
    
    /** minimum number of lower case characters in access code */
    public static final String SAFE_ACCESSCODE_MIN_LOWER="safeAccessCodeMinLower";
    
    /** minimum number of upper case characters in access code */
    public static final String SAFE_ACCESSCODE_MIN_UPPER="safeAccessCodeMinUpper";
    
    /** minimum length of the access code */
    public static final String SAFE_ACCESSCODE_MIN_LEN="safeAccessCodeMinLen";
    
    /** password generator pattern of the password safe */
    public static final String PASSWORD_SAFE_PATTERN="passwordSafePattern";
    
    /** default configuration password */
    public static final String DEFAULT_CONFIG_PASSWORD="";
    
    /** key of the password token in the hidden swb section */
    public static final String SC_PASSWORD_TOKEN_KEY="passwordToken";
    /** value of the password token */
    public static final String SC_PASSWORD_TOKEN_VALUE="SC_TOKEN";
    
	/**
	 * Name of the separate section that createSwbSection creates next to the swb template; it
	 * holds the encrypted, hidden password token and the optional tickets password.
	 */
	static final String HIDDEN_SECTION_KEY = "swbHidden";
	
    //diagnostic log modes
    public static final String DIAGNOSTIC_LOG_MODE_KEY = "diagnosticLogMode";
    /**
     * Per-area log mode keys; createLoggingSection registers each one with only the
     * DiagnosticLogMode type and no default value.
     */
    public static final String ENGINE_LOG_MODE_KEY = "engineLogMode";
    public static final String SERVICES_LOG_MODE_KEY = "servicesLogMode";
    public static final String RESOURCES_LOG_MODE_KEY = "resourcesLogMode";
    public static final String AUTH_LOG_MODE_KEY = "authLogMode";
    public static final String KSHIELD_LOG_MODE_KEY = "kshieldLogMode";
    
    // Backup service
    public static final String BACKUP_FILE_PATH_KEY = "backupFilePath";
    /**
     * The backup keys are registered as hidden fields of the general section; DEFAULT_BACKUP_PATH
     * is a relative name that is resolved through filePathProvider.getPath before it becomes the
     * default.
     */
    public static final String BACKUP_FILE_NAME_KEY = "backupFileName";
    public static final String BACKUP_DAYS_KEY = "backupDays";
    public static final String DEFAULT_BACKUP_FILE_NAME = "secureanybox-backup";
    final public static String DEFAULT_BACKUP_PATH = "backup";
    public static final int DEFAULT_BACKUP_DAYS = 7;
    
    // Notifications
    public static final String SMTP_HOST_KEY = "smtpHost";
    /**
     * Two alternatives: a dotted name whose labels may not start with a digit or hyphen and may
     * not end with a hyphen, or four dot-separated digit groups of at most three digits without
     * leading zeros, such as 10.0.0.25. The host validator in createNotificationSection uses this
     * pattern.
     */
    public static final String HOST_PATTERN = "^[^\\s/$.?#0-9-]([^\\s/$.?#]*[^\\s/$.?#-])?([.][^\\s/$.?#0-9-]([^\\s/$.?#]*[^\\s/$.?#-])?)*|[1-9][0-9]{0,2}([.](0|[1-9][0-9]{0,2})){3}$";
    public static final String SMTP_PORT_KEY = "smtpPort";
    
    // Database
    public static final String SQL_DIALECT_KEY = "sqlDialect";
    public static final String JDBC_DRIVER_KEY = "jdbcDriverName";
    public static final String JDBC_HOST_KEY = "jdbcHost";
    public static final String JDBC_SCHEMA_KEY = "jdbcSchema";
    public static final String JDBC_USERNAME_KEY = "jdbcUsername";
    public static final String JDBC_PASSWORD_KEY = "jdbcPassword";
    public static final String DEFAULT_JDBC_DRIVER = "org.h2.Driver";
    public static final String DEFAULT_JDBC_HOST = "127.0.0.1";
    public static final String DEFAULT_JDBC_SCHEMA = "secureanybox";
    
    // Config version
    public static final String CONFIG_VERSION_KEY = "configVersion";
    
    /**
     * Each configuration file name is this base plus a suffix. For example, "configuration." +
     * "good" gives configuration.good; the four public names differ only in that suffix.
     */
    private static final String CONFIGURATION_FILE_BASE = "configuration.";
	public static final String CONFIGURATION_PROPERTIES = CONFIGURATION_FILE_BASE + "properties";
    public static final String CONFIGURATION_NEW = CONFIGURATION_FILE_BASE + "new";
    public static final String CONFIGURATION_GOOD = CONFIGURATION_FILE_BASE + "good";
    public static final String CONFIGURATION_PREV = CONFIGURATION_FILE_BASE + "prev";

	/**
	 * Field-injected, so it is still null inside the constructor; every lookup through it is
	 * deferred to start().
	 */
	@Autowired
	private ApplicationContext spring;
    /**
     * Stays null until the first start(); its null check there also marks whether the sections
     * have been created yet.
     */
    private EnumSource domainInstances;
    private EnumSource userInstances;
	/**
	 * Built over this config's own swb template, so the ldapAgent section's configName can offer
	 * the agent configurations defined here.
	 */
	private EnumSource agentConfigInstances;
	private final FilePathProvider filePathProvider;
	
	/**
	 * The provider is kept for section creation, where it resolves the keys directory for the
	 * keystore fields and the default backup path.
	 */
	public SecureWinboxConfig(FilePathProvider filePathProvider){
		this.filePathProvider = filePathProvider;
	}
	
	/**
	 * Must be called after Spring has injected the context. Repeated calls reset values but do not
	 * rebuild the schema.
	 */
	public void start() {
        // clear() and setModified(false) run on every call, so each start begins unmodified,
        // whatever was edited before.
        clear();
        setModified(false);
		// Only the first call reaches this block. Afterwards domainInstances is non-null, so beans
		// are not looked up again and sections are not created twice.
		if(domainInstances == null){
			domainInstances = (EnumSource)spring.getBean("domainInstances", EnumSource.class);
			userInstances = (EnumSource)spring.getBean("userInstances", EnumSource.class);
			// The boolean argument is passed as false. This source reads instances of the swb
			// template created later in createSections.
			agentConfigInstances = new SectionInstances(this, "swb", false);
			// Messages are installed from the English bundle before any section is created, so
			// every builder runs with a bundle already set.
			setMessages(spring.getBean(ResourceBundleProvider.class).getBundle(Locale.ENGLISH));
			createSections();
		}
	}
	
	/**
	 * The ordering is fixed: the swb-specific sections come first, then the shared ones.
	 * createSwbSection runs before createLDAPAgentSection, whose configName field lists instances
	 * of the swb template.
	 */
	private void createSections(){
		createSwbGeneralSection();
		createSwbSection();
		createLDAPAgentSection();
		
		createGeneralSection();
		createDatabaseSection();
		createLoggingSection();
		createSyslogSection();
		createKShieldSection();
		createLDAPSection();
		createNotificationSection();
		createPasswordSafeSection();
	}
	
	/**
	 * A single section with two field sets: the generator pattern for account passwords, and the
	 * access code policy with its length, character counts, timeout and attempt limits.
	 */
	private void createPasswordSafeSection() {
		ConfigSection cs = newSection("passwordsafe");
		cs.addFieldSet("m:cfg.accountMgmt.label")
			.setDescription("m:cfg.accountMgmt.desc");
		// The default is fourteen pattern characters, and the same string is shown as the example.
		// PasswordGeneratorPatternValidator checks the configured value for this key.
		cs.add(PASSWORD_SAFE_PATTERN, "CVCVdddCVCCVdC")		
		  .setExample("CVCVdddCVCCVdC");
		
		cs.addFieldSet("m:cfg.accessCodePolicy.label")
			.setDescription("m:cfg.accessCodePolicy.desc");
		// The defaults ask for at least 2 upper, 2 lower and 1 digit, which is 5 characters inside
		// a minimum length of 8.
		cs.add(SAFE_ACCESSCODE_MIN_LEN, 8);
		cs.add(SAFE_ACCESSCODE_MIN_UPPER, 2);
		cs.add(SAFE_ACCESSCODE_MIN_LOWER, 2);
		cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 1);
		
		// Default 0, edited through the TimeInterval editor type; unlike the length and count
		// keys, it gets no range validator in this section.
		cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");
		cs.add("maxAccessCodeAttempts", 5);
		cs.add("accessCodeBanMinutes", 10);
		
		// Each bound is checked on its own. The length must stay between 5 and 100, and each
		// character count must stay between 0 and 100, with no check on their sum.
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
		cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));		
	}

	/**
	 * Holds the SMTP connection settings and the notification switches. Its validators tie the
	 * required fields to whether notifications are enabled or a username is set.
	 */
	private void createNotificationSection() {
		ConfigSection cs = newSection("notify");
		cs.add(SMTP_HOST_KEY, "");
		cs.add(SMTP_PORT_KEY, 25);
		
		cs.add("smtpUsername", "");
		// setSecret is applied only to the password; the username and from address are plain
		// strings defaulting to empty.
		cs.add("smtpPassword", "").setSecret();
		cs.add("fromAddress", "");
		cs.add("notifyEnabled", false);
		// These options are displayed only while notifyEnabled is "true". notifyOnlyToOwner is
		// hidden instead and keeps its default true.
		cs.add("notifyOnlyEncrypted", true).displayIf("notifyEnabled", "true");
		cs.add("notifyOnlyToOwner", true).setHidden();
		cs.add("notifyOnlyToWatchers", true).displayIf("notifyEnabled", "true");
		cs.add("notifySelf", false).displayIf("notifyEnabled", "true");
		// Marked required, default 5. It is still shown only when notifications are enabled.
		cs.add("notifyAggregation", 5).displayIf("notifyEnabled", "true").setRequired();
		
		// As written, the host regex check is conditioned on smtpHost equalling the empty string,
		// and the condition is then negated. An empty host is therefore not run through
		// HOST_PATTERN, while a non-empty one such as "mail.example" is.
		cs.addValidator(new ConditionalValidator(SMTP_HOST_KEY,"", 
									new StringRegexValidator(SMTP_HOST_KEY, HOST_PATTERN, "m:cfg.err.host.invalid")).negate());
		// Same negated pattern: once smtpUsername is non-empty, smtpPassword must also be
		// non-empty.
		cs.addValidator(new ConditionalValidator("smtpUsername","", 
									new NonEmptyStringValidator("smtpPassword", "m:cfg.err.valuemissing")).negate());
		// Host and port each get their own conditional check, active when notifyEnabled is "true",
		// so enabling notifications with either one blank is rejected.
		cs.addValidator(new ConditionalValidator("notifyEnabled","true",
										new NonEmptyStringValidator(SMTP_HOST_KEY, "m:cfg.err.valuemissing")));
		cs.addValidator(new ConditionalValidator("notifyEnabled","true",
				new NonEmptyStringValidator(SMTP_PORT_KEY, "m:cfg.err.valuemissing")));
	}

	/**
	 * A template section keyed by ldapInstanceID, so each configured directory gets its own set of
	 * these fields.
	 */
	private void createLDAPSection() {
		ConfigSection cs = newSectionTemplate("ldap");
		cs.setInstanceIDKey("ldapInstanceID");
		
		cs.add("enabled", true)
			.setLabel("m:cfg.ldap.enabled.label")
			.setDescription("m:cfg.ldap.enabled.desc");
		
		cs.addFieldSet("m:cfg.ldap.settings")
			.setDescription("m:cfg.ldap.settings.desc");
		cs.add("ldapServerType",LDAPServerType.GENERIC);
		// A read-only text block that is displayed only when the server type is AD and links to
		// the setup page.
		cs.add("ldapInfo","@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"secureanybox_ad_setup.page\">detailed setup guide.</a>")
				.displayIf("ldapServerType",LDAPServerType.AD.name())
				.setReadOnly()
				.setDescription("")
				.setEditorType("TextDisplay");
		
		// A nested schema for one server entry: a required host, a port defaulting to 636 and ssl
		// defaulting to true, with nested resource keys turned on.
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);
		
		// Multivalue and required, with each entry bound to ServerAddress through the nested
		// schema, so at least one server entry is expected.
		cs.add("ldapServers",ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("loadBalancing",false);
				
		// displayIf lists all three server type names (EDIR, AD and GENERIC), so these fields show
		// for each of those types.
		cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example")
				.displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("mgrPassword").setRequired().setSecret()
							.displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example")
									.displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		// Optional lists that are entered as one comma-separated string.
		cs.add("include").setOptional().setMultivalue().setSeparator(',');
		cs.add("exclude").setOptional().setMultivalue().setSeparator(',');
		cs.add("searchFilter", "").setExample("m:cfg.searchFilter.example")
								.displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		// Default attribute names. userMiddleNameAttribute defaults to empty, unlike the others.
		cs.add("userIdAttribute","cn");		
		cs.add("guidAttribute","GUID");		
		cs.add("userFirstNameAttribute","givenName");
		cs.add("userMiddleNameAttribute","");
		cs.add("userSurnameAttribute","sn");
		
		cs.add("ldapConnectionPoolSize",0);
		
		cs.addFieldSet("m:cfg.ldap.synchronization")
			.setDescription("m:cfg.ldap.synchronization.desc");
	    // The domain is picked through an ExtendedEnumType backed by domainInstances, which is why
	    // start() must fetch that bean first. The list attributes point the editor at the domains
	    // API and its id and name fields.
	    cs.add("domain", new ExtendedEnumType("domain", domainInstances))
	    	.set("listUri", "../private/api/domains")
	    	.set("listValue", "id")
	    	.set("listLabel", "name")
	    	.set("listData", "domains")
	    	.set("objectValue", true); 
	    cs.add("sync", true);	    
	    // The default is 60*60 = 3600, and the field is shown only while sync is "true".
	    cs.add("synchronizationInterval", 60*60).setEditorType("TimeInterval").displayIf("sync","true");
	    // The interval validator receives the bounds 15 and 10000 plus a further argument of 60;
	    // the 3600 default is checked against them.
	    cs.addValidator(new IntervalValueValidator("synchronizationInterval", 15, 10000, 60, "m:cfg.synchronizationInterval.outofrange"));
	    // When enabled, the chain checks connection and searchBase existence with the manager
	    // credentials, then the schema check, and runs the eDirectory ACL check only when
	    // ldapServerType is EDIR.
	    cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(
	    		new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
    			.checkObjectExistence("searchBase"),
    			new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "optionalAPIAttributes"),
				new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(), 
							new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase")))));
	
	    // For an enabled AD directory, an empty searchBase is rejected with the literal message
	    // below instead of a message key.
	    cs.addValidator(new ConditionalValidator("enabled", 
				new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(), 
						new NonEmptyStringValidator("searchBase", "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local).")
	    				)));
		// Added outside the enabled condition, so a missing manager password fails validation even
		// for a directory that is disabled.
		cs.addValidator(new NonEmptyStringValidator("mgrPassword","m:cfg.err.passwordmissing"));
	}

	/**
	 * Holds the server URL, API key, timeouts and polling. Two keys are hidden and the
	 * notification URL is read-only.
	 */
	private void createKShieldSection() {
        ConfigSection cs = newSection("kshield");
        
        cs.add("kshieldAuthenticationMode", KShieldAuthMode.NONE);
      
        cs.add("kshieldServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
        cs.add("kshieldAPIKey");
        // Multivalue, with entries separated by commas.
        cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');        
        cs.add("kshieldTimeout", 5).setExample("5");
        cs.add("syncUsersAuthMode", SyncUsersKShieldMode.DEFAULT);
        cs.add("kshieldPollEnabled", false);
        // notification url is built from the web base url
        cs.add("swbNotificationUrl","{{copyableStart}}{{baseUrl}}/public/api/kshield/notify{{copyableEnd}}").setReadOnly();
        
        // Hidden with a default of 5000. The validator below keeps it between 500 and 3600000.
        cs.add("kshieldPoll",5000).setExample("5000").setHidden(); 
        // Registered by enum class with a null default and hidden, so no response level is set
        // until one is stored.
        cs.add("kshieldResponseLevel", ResponseLevel.class, null).setHidden();                
        
        // The URL validator receives both the URL and the authentication mode key. The timeout
        // must lie in 1..300, where the default 5 fits.
        cs.addValidator(new KShieldURLValidator("kshieldServerURL","kshieldAuthenticationMode"));
        cs.addValidator(new IntValueValidator("kshieldTimeout", 1, 300));        
        cs.addValidator(new IntValueValidator("kshieldPoll", 500, 3600000));	
	}

	/**
	 * A template keyed by syslogInstanceID, so several syslog targets can be configured, each with
	 * its own host, port, facility and threshold.
	 */
	private void createSyslogSection() {
		ConfigSection cs = newSectionTemplate("syslog");
		cs.setInstanceIDKey("syslogInstanceID");
		
		cs.add("syslogEnabled", true);
		cs.add("syslogHost", "localhost").setRequired();
		cs.add("syslogPort", 514).setRequired();
		cs.add("syslogFacility", SyslogFacility.USER).setRequired();
		// Shown as a radio choice. The audit log format below is displayed only while this is
		// "true" and defaults to CSV.
		cs.add("syslogAuditLog", false).setEditorType("Radio");
		cs.add("syslogAuditLogFormat", AuditLogFormat.CSV).displayIf("syslogAuditLog", "true");
		
		// The threshold defaults to WARN from the nested LogLevel enum.
		cs.add("syslogLevelThreshold", LogLevel.WARN);
	}

	/**
	 * Created with an explicit title and description rather than message keys.
	 */
	private void createLoggingSection() {
		ConfigSection cs = newSection("logging", "Logging", "Diagnostic log configuration");
		
        // The overall mode has a DEFAULT value. The per-area modes below are registered by enum
        // class only and have no default.
        cs.add(DIAGNOSTIC_LOG_MODE_KEY, DiagnosticLogMode.DEFAULT);
        
        cs.add(ENGINE_LOG_MODE_KEY, DiagnosticLogMode.class);
        cs.add(SERVICES_LOG_MODE_KEY, DiagnosticLogMode.class);
        cs.add(RESOURCES_LOG_MODE_KEY, DiagnosticLogMode.class);
        cs.add(AUTH_LOG_MODE_KEY, DiagnosticLogMode.class);
        cs.add(KSHIELD_LOG_MODE_KEY, DiagnosticLogMode.class);
        
        // Required, default 10000, and bounded to 10..1000000 by the validator that follows.
        cs.add("diagnosticLogDisplayLines", 10000).setRequired();
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
      }

	/**
	 * Every key here is hidden, and the dialect and driver are required. The defaults give an H2
	 * setup built from the constants above.
	 */
	private void createDatabaseSection() {
		ConfigSection cs = newSection("db", "DataSource", "DataSource configuration");

		cs.add(SQL_DIALECT_KEY, SQLDialect.H2).setRequired().setHidden();
        cs.add(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER).setRequired().setHidden();
        cs.add(JDBC_HOST_KEY, DEFAULT_JDBC_HOST).setHidden();
        cs.add(JDBC_SCHEMA_KEY, DEFAULT_JDBC_SCHEMA).setHidden();
        cs.add(JDBC_USERNAME_KEY,"").setHidden();
        cs.add(JDBC_PASSWORD_KEY,"").setHidden();

    }

	/**
	 * Web listener, HTTPS keystore, login security, backup and hidden runtime options, all in one
	 * non-template section.
	 */
	private void createGeneralSection() {
		ConfigSection cs = newSection("general");
				
		cs.add("lang", AppLanguage.en);
		cs.add("webAddress", "0.0.0.0").setRequired();
		cs.add("webPort", 8800).setRequired();
		cs.add("webHTTPMode",WebHTTPMode.ENABLED);
		// Displayed only when webHTTPMode is DISABLED.
		cs.add("redirectToHttps",false).displayIf("webHTTPMode", WebHTTPMode.DISABLED.name());
		
		cs.add("httpsPort", 8843).setRequired();
        // The keystore file lives under the keys directory resolved by filePathProvider. The
        // editor attributes are a JSON object carrying a certificate download link for this
        // keystore.
        cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"),"httpsKeystore", false)).setExample("provide PKCS #12 file")
        	.setEditorAttrs(JsonUtils.object().add("downloadURI","../private/downloadCert?keystore=httpsKeystore")
        							.add("downloadTitle","Download certificate.").add("deferred",false).toString());
        cs.add("httpsKeystorePassword","").setSecret();
        
        cs.addValidator(new StringRegexValidator("webAddress", "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])", "m:errors.address.is.not.valid.ip"));
        // Conditioned on httpsKeystore alone. The keystore is checked as PKCS12 together with
        // httpsKeystorePassword from the keys directory.
        cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore","httpsKeystorePassword")));
        cs.addValidator(new IntValueValidator("webPort", 1, 65535));
        cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));
        cs.add("webHostnames").setMultivalue();
        cs.add("appPath","/").setRequired();        
        cs.add("appAddress","");        
        cs.add("lastPageMode",LastPageMode.NONE);
        
        // The disclaimer editor is limited to 2000 characters through the JSON maxlength
        // attribute.
        cs.addFieldSet("m:cfg.userSecurity.label").setDescription("m:cfg.userSecurity.desc");
        cs.add("loginDisclaimer","").setEditorType("TextArea").setEditorAttrs(JsonUtils.object().add("maxlength",2000).add("title","").toString());
        cs.add("maxLoginAttempts",5);
        cs.add("loginBanMinutes",10);
		// maxLoginAttempts may be 0..255, while loginBanMinutes must be at least 1 and at most
		// 65535.
		cs.addValidator(new IntValueValidator("maxLoginAttempts", 0, 255));
        cs.addValidator(new IntValueValidator("loginBanMinutes", 1, 65535));
        
        // Hidden options for device registration and the authenticator issuer name; the issuer
        // defaults to the application's display name.
        cs.add("userAuthDeviceRegistration",false).setHidden();
        cs.add("googleAuthIssuer", AppInfo.getDisplayName()).setHidden();
        cs.add("userAuthCodeMailTimeout", 10).setHidden();
        cs.addValidator(new IntValueValidator("userAuthCodeMailTimeout", 1, 65535));
        
        // The default is the backup directory resolved through filePathProvider, and
        // BACKUP_DAYS_KEY is kept between 1 and 65535.
        cs.add(BACKUP_FILE_PATH_KEY,filePathProvider.getPath(DEFAULT_BACKUP_PATH)).setHidden();
        cs.add(BACKUP_FILE_NAME_KEY, DEFAULT_BACKUP_FILE_NAME).setHidden();
        cs.add(BACKUP_DAYS_KEY, DEFAULT_BACKUP_DAYS).setHidden();
        cs.addValidator(new IntValueValidator(BACKUP_DAYS_KEY, 1, 65535));
        
        cs.add("showHiddenOptions", false).setHidden();
        // Hidden and starting at 1; the description warns against editing it by hand.
        cs.add(CONFIG_VERSION_KEY, 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");
        
        // web container options
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        
        // Connector testing
        cs.add("connectorTestIntervalSeconds", 300).setHidden().setDescription("Time between offline LDAP server tests.");
	}

	/**
	 * Settings shared by all agent configurations: which station details are recorded, and an
	 * optional separate registration listener.
	 */
	private void createSwbGeneralSection() {
		ConfigSection cs = newSection("generalSwb");	
		

		cs.addFieldSet("m:cfg.swb.stations.label")
			.setDescription("m:cfg.swb.stations.desc");
		
		// Each station flag uses the same message key for its description and its note.
		cs.add("stationsStationIp", false)
			.setLabel("m:cfg.stations.stationIp.label")
			.setDescription("m:cfg.stations.stationIp.desc")
			.setNote("m:cfg.stations.stationIp.desc");
		cs.add("stationsTimezone", false)
			.setLabel("m:cfg.stations.timezone.label")
			.setDescription("m:cfg.stations.timezone.desc")
			.setNote("m:cfg.stations.timezone.desc");
		cs.add("stationsDefaultUser", false)
			.setLabel("m:cfg.stations.defaultUser.label")
			.setDescription("m:cfg.stations.defaultUser.desc")
			.setNote("m:cfg.stations.defaultUser.desc");
		cs.add("stationsRegistered", false)
			.setLabel("m:cfg.stations.registered.label")
			.setDescription("m:cfg.stations.registered.desc")
			.setNote("m:cfg.stations.registered.desc");
        
		cs.addFieldSet("m:cfg.swb.altAddress.label")
			.setDescription("m:cfg.swb.altAddress.desc");
        // When this flag is "true", the registration address, port, keystore, password and host
        // names are shown, and their validators take effect.
        cs.add("altRegAddress", false);
		cs.add("regAddress", "0.0.0.0").setRequired().displayIf("altRegAddress", "true");
		cs.add("regHttpsPort", 8853).setRequired().displayIf("altRegAddress", "true");
        // Marked required, but displayed only with altRegAddress. It lives in the same keys
        // directory as the main HTTPS keystore and has its own download link.
        cs.add("regHttpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"),"regHttpsKeystore", false)).setRequired().displayIf("altRegAddress", "true").setExample("provide PKCS #12 file")
			.setEditorAttrs(JsonUtils.object().add("downloadURI","../private/downloadCert?keystore=regHttpsKeystore")
									.add("downloadTitle","Download certificate.").add("deferred",false).toString());
        cs.add("regHttpsKeystorePassword","").setSecret().displayIf("altRegAddress", "true");
        cs.add("regHostnames").setMultivalue().displayIf("altRegAddress", "true");

		// All three checks (IP format, PKCS12 keystore and port range) apply only while
		// altRegAddress is "true".
		cs.addValidator(new ConditionalValidator("altRegAddress","true",
									new StringRegexValidator("regAddress", "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])", 
											"m:errors.address.is.not.valid.ip")));
		cs.addValidator(new ConditionalValidator("altRegAddress","true", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "regHttpsKeystore","regHttpsKeystorePassword")));
		cs.addValidator(new ConditionalValidator("altRegAddress","true",new IntValueValidator("regHttpsPort", 1, 65535)));
	}

	/**
	 * A template keyed by swbInstanceID. Each instance is one agent configuration, with encrypted
	 * fields, a platform per field set and lists of domains and users.
	 */
	private void createSwbSection() {
		ConfigSection cs = newSectionTemplate("swb");
		cs.setInstanceIDKey("swbInstanceID");
		
		// The pattern is stored encrypted. It is required and uses the same default as the
		// password safe pattern.
		cs.addEncrypted("pattern", "CVCVdddCVCCVdC").setRequired().setDescription("m:cfg.sabAgentPattern.desc").setLabel("m:cfg.sabAgentPattern.label");
		cs.addEncrypted("patternChars1","");
		cs.addEncrypted("patternChars2","");
		cs.addEncrypted("patternChars3","");
		
		// Required and secret, and typed by SeedBaseType. seedBaseVersion is stored next to it as
		// a hidden value of 2.
		cs.add("seedBase",new SeedBaseType()).setRequired().setSecret();

		cs.add("appAddress","");
		
		cs.add("seedBaseVersion", 2).setHidden();
		cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
		// The pattern length must be 6..100 after backslash unescaping; the 14-character default
		// is inside that range.
		cs.addValidator(new StringLengthValidator("pattern", 6, 100).unescape('\\'));

		//encryption
		cs.setEncryptionPasswordKey("sectionPassword");
		
		// Only Windows is enabled by default. Each flag controls the display of its own field set
		// and gates that platform's validators.
		cs.add("windowsPlatform",true);
		cs.add("linuxPlatform",false);
		cs.add("macPlatform",false);
		cs.add("ldapPlatform",false);
		
		cs.addFieldSet("m:cfg.swb.windows.label")
			.setDescription("m:cfg.swb.windows.desc")
			.displayIf("windowsPlatform", "true");
		
		// The target offers PasswordTarget.DEFAULT_TARGETS, and the admin user or group field is
		// displayed according to the chosen target.
		cs.add("passwordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		cs.addEncrypted("adminUser","Administrator").displayIf("passwordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("adminGroup","Administrators").displayIf("passwordTarget", PasswordTarget.GROUP.name());
		cs.add("stationNameMethod", StationNameMethod.class, AgentConfig.DEFAULT_STATION_NAME_METHOD);
		cs.add("updateDefaultPassword", false);
		cs.add("onlineConfig", false);
	    // Both conditions must hold: with Windows enabled and the target set to USER, adminUser
	    // must be non-empty; the next validator does the same for GROUP and adminGroup.
	    cs.addValidator(new ConditionalValidator("windowsPlatform","true",
							new ConditionalValidator("passwordTarget",PasswordTarget.USER.name(),
										new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing"))));
	    
	    cs.addValidator(new ConditionalValidator("windowsPlatform","true",
							new ConditionalValidator("passwordTarget",PasswordTarget.GROUP.name(),
										new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing"))));
	    
		cs.addFieldSet("m:cfg.swb.linux.label")
			.setDescription("m:cfg.swb.linux.desc")
			.displayIf("linuxPlatform", "true");
		
		cs.add("linuxPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		// Linux defaults to root and users, so its validators pass until an administrator clears
		// one of them.
		cs.addEncrypted("linuxAdminUser","root").displayIf("linuxPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("linuxAdminGroup","users").displayIf("linuxPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("linuxPlatform","true",
				new ConditionalValidator("linuxPasswordTarget",PasswordTarget.USER.name(),
							new NonEmptyStringValidator("linuxAdminUser", "m:cfg.err.valuemissing"))));

		cs.addValidator(new ConditionalValidator("linuxPlatform","true",
				new ConditionalValidator("linuxPasswordTarget",PasswordTarget.GROUP.name(),
						new NonEmptyStringValidator("linuxAdminGroup", "m:cfg.err.valuemissing"))));
		
		cs.addFieldSet("m:cfg.swb.mac.label")
			.setDescription("m:cfg.swb.mac.desc")
			.displayIf("macPlatform", "true");
		cs.add("macPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		// Mac defaults are empty, so enabling macPlatform with either target requires typing a
		// user or group name.
		cs.addEncrypted("macAdminUser","").displayIf("macPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("macAdminGroup","").displayIf("macPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("macPlatform","true",
									new ConditionalValidator("macPasswordTarget",PasswordTarget.USER.name(),
												new NonEmptyStringValidator("macAdminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("macPlatform","true",
				new ConditionalValidator("macPasswordTarget",PasswordTarget.GROUP.name(),
							new NonEmptyStringValidator("macAdminGroup", "m:cfg.err.valuemissing"))));
		
		cs.addFieldSet("m:cfg.swb.ldap.label")
			.setDescription("m:cfg.swb.ldap.desc")
			.displayIf("ldapPlatform", "true");
		// Unlike the other platforms, no DEFAULT_TARGETS list is passed here. It still uses the
		// same USER and GROUP conditions below.
		cs.add("ldapPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET);
		cs.addEncrypted("ldapAdminUser","").setExample("m:cfg.adminUser.example").displayIf("ldapPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("ldapAdminGroup","").setExample("m:cfg.adminGroup.example").displayIf("ldapPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("ldapPlatform","true",
				new ConditionalValidator("ldapPasswordTarget",PasswordTarget.USER.name(),
							new NonEmptyStringValidator("ldapAdminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("ldapPlatform","true",
				new ConditionalValidator("ldapPasswordTarget",PasswordTarget.GROUP.name(),
						new NonEmptyStringValidator("ldapAdminGroup", "m:cfg.err.valuemissing"))));
		
		cs.addFieldSet("m:cfg.swb.users.label")
			.setDescription("m:cfg.swb.users.desc");
        // Enum lists backed by the domain and user instance sources that start() fetched before
        // createSections.
        cs.add("configDomains", new ExtendedEnumType("configDomains", domainInstances)).setEnumList().setItemClass("configDomain.instances");
        cs.add("configUsers", new ExtendedEnumType("configUsers", userInstances)).setEnumList().setItemClass("configUser.instances");
    	
		// Created with newSection rather than as part of the template, so one hidden section
		// exists apart from the swb instances.
		ConfigSection hiddenSection = newSection(HIDDEN_SECTION_KEY);
		hiddenSection.addEncrypted(SC_PASSWORD_TOKEN_KEY,"")
			.setHidden();
		
		//ticket password
		hiddenSection.addEncrypted("ticketsPass", "")
			.setHidden()
			.setOptional();
	}	
	
	
	/**
	 * A template keyed by ldapAgentInstanceID that links a directory to an agent configuration
	 * chosen by name.
	 */
	private void createLDAPAgentSection() {
		ConfigSection cs = newSectionTemplate("ldapAgent");
		cs.setInstanceIDKey("ldapAgentInstanceID");

		cs.add("enabled", true)
			.setDescription("m:cfg.enabled.desc");
		
		cs.addFieldSet("m:cfg.ldap.settings")
			.setDescription("m:cfg.ldap.settings.desc");
		cs.add("ldapServerType",LDAPServerType.GENERIC);
		// Displayed only for AD; it points to the agent-specific setup page instead of the server
		// one.
		cs.add("ldapInfo","@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"secureanybox_agent_ad_setup.page\">detailed setup guide.</a>")
							.setReadOnly()
							.setDescription("")
							.setEditorType("TextDisplay")
							.displayIf("ldapServerType", LDAPServerType.AD.name());
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);

		cs.add("ldapServers",ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();

		cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example")
						.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("mgrPassword").setRequired().setSecret()
									.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example")
									.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		cs.add("searchFilter", "").setExample("m:cfg.searchFilter.example")
									.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		// Required, and its choices come from agentConfigInstances, listing swb instances by name
		// from the agentConfigs API.
		cs.add("configName", agentConfigInstances).setRequired()
								.set("listUri", "../private/api/agentConfigs")
						    	.set("listLabel", "name")
						    	.set("listValue", "name")
						    	.set("listData", "configs");
	    // Both fields are displayed only for AD, where userIdAttribute defaults to sAMAccountName.
	    cs.add("defaultUserDomain", "").displayIf("ldapServerType", LDAPServerType.AD.name());
		cs.add("userIdAttribute","sAMAccountName").displayIf("ldapServerType", LDAPServerType.AD.name());
		// Like the server LDAP section, but with no schema check, and the eDirectory ACL check
		// uses the AGENT profile.
		cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(
	    		new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
    			.checkObjectExistence("searchBase"),
				new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(),
							new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase", AclProfile.AGENT) ))));
		
		cs.addValidator(new ConditionalValidator("enabled",
				new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(),
						new NonEmptyStringValidator("searchBase", "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))));
		cs.addValidator(new NonEmptyStringValidator("mgrPassword","m:cfg.err.passwordmissing"));
		
		// Negated empty-value condition: when enabled and defaultUserDomain is non-empty,
		// userIdAttribute must also be non-empty.
		cs.addValidator(new ConditionalValidator("enabled",
				new ConditionalValidator("defaultUserDomain","", 
						new NonEmptyStringValidator("userIdAttribute", "Missing userIdAttribute value!"))
						.negate()));	
	}
	
    /**
     * The choices for the general section's lang key, which defaults to en.
     */
    public static enum AppLanguage{
		en,cs,de,fr;
	}            
	
    /**
     * Ordered from the most verbose level to the least. Syslog uses it as a threshold that
     * defaults to WARN.
     */
    public static enum LogLevel{
		TRACE,DEBUG,INFO,WARN,ERROR;
	}   

    /**
     * The declaration order follows the syslog facility numbers, KERN at 0 through LOCAL7 at 23,
     * so USER has ordinal 1 and LOCAL0 has ordinal 16.
     */
    public static enum SyslogFacility{
		KERN,
		USER,
		MAIL,
		DAEMON,
		AUTH,
		SYSLOG,
		LPR,
		NEWS,
		UUCP,
		CRON,
		AUTHPRIV,
		FTP,
		NTP,
		AUDIT,
		ALERT,
		CLOCK,
		LOCAL0,
		LOCAL1,
		LOCAL2,
		LOCAL3,
		LOCAL4,
		LOCAL5,
		LOCAL6,
		LOCAL7;
	}   
    


}
