/*
 * Defines the application's configuration schema on top of the Config base class. It registers
 * plain sections (general, logging, kshield, notify, passwordsafe, swbHidden) and templated
 * sections (swb, ldap, ldapAgent, syslog), each with an instance ID key. Every field gets a
 * default value, editor hints, display conditions and validators. The constructor first binds
 * agentConfigInstances to the swb template, then builds every section and calls init. The
 * Properties-taking constructor then loads values into the finished schema, and a
 * ConfigValueException raised by load reaches its caller.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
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
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;
import cz.drabevex.securewinbox.config.validators.EDirACLValidator;
import cz.drabevex.securewinbox.config.validators.IntervalValueValidator;
import cz.drabevex.securewinbox.config.validators.LDAPSchemaValidator;
import cz.drabevex.securewinbox.ldap.AclProfile;
import cz.drabevex.securewinbox.ldap.LDAPServerType;

import java.util.Properties;

/**
 * Field and section key names are plain strings, and validators refer to fields by those same
 * strings. Renaming a field therefore means changing both its add call and every validator or
 * displayIf that names it, or the check targets a key that no longer exists.
 */
public class SecureWinboxConfigV4 extends Config {
    /**
     * These passwordsafe keys are shared between the add calls and the IntValueValidator calls
     * below, so each name stays identical in both places.
     */
    private static final String SAFE_ACCESSCODE_MIN_DIGITS = "safeAccessCodeMinDigits";
    private static final String SAFE_ACCESSCODE_MIN_LOWER = "safeAccessCodeMinLower";
    private static final String SAFE_ACCESSCODE_MIN_UPPER = "safeAccessCodeMinUpper";
    private static final String SAFE_ACCESSCODE_MIN_LEN = "safeAccessCodeMinLen";
    private static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";
    private static final String SC_PASSWORD_TOKEN_KEY = "passwordToken";
    private static final String GENERAL_SECTION_KEY = "general";
	private static final String LOGGING_SECTION_KEY = "logging";
    private static final String SYSLOG_SECTION_KEY = "syslog";
	private static final String NOTIFY_SECTION_KEY = "notify";
    private static final String SWB_SECTION_KEY = "swb";
	private static final String LDAP_SECTION_KEY = "ldap";
    private static final String KSHIELD_SECTION_KEY = "kshield";
    private static final String LDAP_AGENT_SECTION_KEY = "ldapAgent";

    private final EnumSource agentConfigInstances; // allowed agent configs. Injected using SectionInstances

    private final FilePathProvider filePathProvider;

	/**
	 * Chains to the schema-building constructor first, so all sections and validators exist before
	 * load sees the properties.
	 */
	public SecureWinboxConfigV4(FilePathProvider filePathProvider, Properties props) throws ConfigValueException {
		this(filePathProvider);
        load(props);
	}

	public SecureWinboxConfigV4(FilePathProvider filePathProvider){
        this.filePathProvider = filePathProvider;
        // This must run before createSections, because createLDAPAgentSection passes
        // agentConfigInstances as the value source of configName. Reordering would hand that field
        // a null source.
        agentConfigInstances = new SectionInstances(this, SWB_SECTION_KEY, false);

		createSections();
	}

    /**
     * The swb template is registered before ldapAgent, whose configName draws on swb instances.
     * init is called only after every section has been added.
     */
    private void createSections() {
        createSwbSection();
        createLDAPAgentSection();
        createGeneralSection();
		createLoggingSection();
        createSyslogSection();
        createKShieldSection();
		createLDAPSection();
		createNotificationSection();
        createPasswordSafeSection();
		init();
	}

    private void createPasswordSafeSection() {
        // The generator pattern default and its example are the same 14-character string.
        // PasswordGeneratorPatternValidator below checks whatever value ends up in the field.
        ConfigSection cs = newSection("passwordsafe");
        cs.addFieldSet("m:cfg.accountMgmt.label").setDescription("m:cfg.accountMgmt.desc");
        cs.add(PASSWORD_SAFE_PATTERN, "CVCVdddCVCCVdC").setExample("CVCVdddCVCCVdC");
        cs.addFieldSet("m:cfg.accessCodePolicy.label").setDescription("m:cfg.accessCodePolicy.desc");
        // Access-code policy defaults are a minimum length of 10 and no required character
        // classes. The validators below accept lengths 5..100 and class minimums 0..100, so the
        // default 10 passes.
        cs.add(SAFE_ACCESSCODE_MIN_LEN, 10);
        cs.add(SAFE_ACCESSCODE_MIN_UPPER, 0);
        cs.add(SAFE_ACCESSCODE_MIN_LOWER, 0);
        cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 0);
        // accessCodeTimeout defaults to 0, is edited as a time interval, and gets no range
        // validator here.
        cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
        cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));
    }

	private void createNotificationSection() {
		// SMTP settings come first, then the switches that decide which of them the validators
		// demand.
		ConfigSection cs = newSection(NOTIFY_SECTION_KEY);
		cs.add("smtpHost", "127.0.0.1" );
		cs.add("smtpPort", 25 );
		cs.add("smtpUsername", "" );
		cs.add("smtpPassword", "").setSecret();
		cs.add("fromAddress", "");
		cs.add("notifyEnabled", false);
		// The displayIf comparison value is the string "true", not a boolean. These options appear
		// in the editor only while notifyEnabled holds that value.
		cs.add("notifyOnlyEncrypted", true).displayIf("notifyEnabled", "true" );
        cs.add("notifyOnlyToOwner", true).setHidden();
		cs.add("notifySelf", false).displayIf("notifyEnabled", "true" );
        // notifyAggregation keeps its default of 5 and is marked required. It is displayed under
        // the same notifyEnabled condition as its neighbours.
        cs.add("notifyAggregation", 5).displayIf("notifyEnabled", "true" ).setRequired();

		// The condition compares smtpUsername with the empty string and is negated. The password
		// check is therefore tied to a non-empty username, not to an empty one.
		cs.addValidator(new ConditionalValidator("smtpUsername", "", new NonEmptyStringValidator("smtpPassword", "m:cfg.err.valuemissing")).negate());
		// smtpHost, smtpPort and fromAddress are each checked with NonEmptyStringValidator, each
		// wrapped in a condition on notifyEnabled being "true". smtpPort is checked this way even
		// though its default is an int.
		cs.addValidator(new ConditionalValidator("notifyEnabled", "true",  new NonEmptyStringValidator("smtpHost", "m:cfg.err.valuemissing") ));
        cs.addValidator(new ConditionalValidator("notifyEnabled", "true",  new NonEmptyStringValidator("smtpPort", "m:cfg.err.valuemissing") ));
        cs.addValidator(new ConditionalValidator("notifyEnabled", "true",  new NonEmptyStringValidator("fromAddress", "m:cfg.err.valuemissing") ));
	}

	private void createLDAPSection() {
		// Built as a template with ldapInstanceID as its instance key, so the same field set and
		// validators apply to each LDAP connector instance.
		ConfigSection cs = newSectionTemplate(LDAP_SECTION_KEY);
		cs.setInstanceIDKey("ldapInstanceID");

        cs.add("enabled", true).setDescription("Uncheck (false) to disable this connector.");
        cs.addFieldSet("m:cfg.ldap.settings").setDescription("m:cfg.ldap.settings.desc");

        cs.add("ldapServerType", LDAPServerType.GENERIC);
        // The @noescape prefix marks this value, which contains an HTML link. The field is
        // read-only display text and is shown only when ldapServerType equals AD.name().
        cs.add("ldapInfo", "@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"securewinbox_ad_setup.page\">detailed setup guide.</a>" )
                .displayIf("ldapServerType", LDAPServerType.AD.name())
                .setReadOnly()
                .setDescription("")
                .setEditorType("TextDisplay");

		// Sub-schema for one entry of the multivalue ldapServers list, whose entries map to
		// ServerAddress. A new entry defaults to port 636 with ssl true, and host has no default.
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);
		cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("loadBalancing", false);
        // displayIf lists all three server types (EDIR, AD, GENERIC), so mgrUser, mgrPassword,
        // searchBase and searchFilter are shown for each of them.
        cs.add("mgrUser").setRequired()
                .setExample("m:cfg.mgrUser.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

        cs.add("mgrPassword").setRequired().setSecret()
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

        cs.add("searchBase", "root")
                .setExample("m:cfg.searchBase.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
        // include and exclude are optional multivalue fields. A value such as "a,b" is split at
        // the comma separator.
        cs.add("include").setOptional().setMultivalue().setSeparator(',');
        cs.add("exclude").setOptional().setMultivalue().setSeparator(',');
        cs.add("searchFilter", "")
                .setExample("m:cfg.searchFilter.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

		cs.add("userIdAttribute", "cn");
		cs.add("guidAttribute", "GUID");
        cs.add("ldapConnectionPoolSize", 0);

		cs.addFieldSet("m:cfg.ldap.synchronization").setDescription("m:cfg.ldap.synchronization.desc");
		cs.add("domain", "SYSTEM");
		cs.add("sync", true);
		// The sync interval defaults to 3600 and is only shown while sync is "true". It is
		// range-checked by the IntervalValueValidator below, which reports errors under the
		// outofrange message key.
		cs.add("synchronizationInterval", 3600).setEditorType("TimeInterval").displayIf("sync", "true");

		cs.addValidator(new IntervalValueValidator("synchronizationInterval",15,10000, 60,"m:cfg.synchronizationInterval.outofrange"));
        // Server-contacting checks, gated on enabled. First LDAPValidator connects with
        // mgrUser/mgrPassword and checks that searchBase exists. Next comes the schema check,
        // given the optionalAPIAttributes key. The ACL check runs only when ldapServerType equals
        // EDIR.name().
        cs.addValidator(
                new ConditionalValidator("enabled",
                    new ValidatorChain(
                        new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
                                .checkObjectExistence("searchBase"),
                        new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword","optionalAPIAttributes"),
                        new ConditionalValidator("ldapServerType",LDAPServerType.EDIR.name(),
                            new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase"))
        )));

        // Under AD, searchBase must be non-empty. The default "root" is non-empty and so passes
        // this particular check.
        cs.addValidator(new ConditionalValidator("enabled",
                new ConditionalValidator("ldapServerType",LDAPServerType.AD.name(),
                    new NonEmptyStringValidator("searchBase",
                        "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local).")
        )));

        // This check is not wrapped in the enabled condition, so a disabled connector still needs
        // mgrPassword.
        cs.addValidator(new NonEmptyStringValidator("mgrPassword", "m:cfg.err.passwordmissing"));
	}

    private void createKShieldSection(){

        // KShield client settings; the default server URL points at the local host on port 8485.
        ConfigSection cs = newSection(KSHIELD_SECTION_KEY);
        cs.add("kshieldAuthenticationMode", KShieldAuthMode.NONE);
        cs.add("kshieldServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
        cs.add("kshieldAPIKey");
        // trustedProxies is multivalue and is split on commas through setMultiValueSeparator, not
        // setSeparator as used in the ldap sections.
        cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
        cs.add("kshieldTimeout", 5).setExample("5");
        cs.add("syncUsersAuthMode", SyncUsersKShieldMode.DEFAULT);
        cs.add("kshieldPollEnabled", false);
        // Read-only value built from template placeholders ({{baseUrl}},
        // {{copyableStart}}/{{copyableEnd}}) rather than a literal address.
        cs.add("swbNotificationUrl", "{{copyableStart}}{{baseUrl}}/public/api/kshield/notify{{copyableEnd}}").setReadOnly();
        cs.add("kshieldPoll", 5000).setExample("5000").setHidden();
        // This field is given the ResponseLevel enum class instead of a default constant, and is
        // hidden.
        cs.add("kshieldResponseLevel", ResponseLevel.class).setHidden();

        // The URL check is given the auth mode key as well as the URL. kshieldTimeout must lie in
        // 1..300, and its default of 5 fits. kshieldPoll must lie in 500..3600*1000 = 3,600,000,
        // and its default of 5000 fits.
        cs.addValidator(new KShieldURLValidator("kshieldServerURL", "kshieldAuthenticationMode"));
        cs.addValidator(new IntValueValidator("kshieldTimeout", 1, 300));
        cs.addValidator(new IntValueValidator("kshieldPoll", 500, 3600*1000));
    }

    private void createSyslogSection() {
        // Templated like ldap, so each syslog target is a separate instance keyed by
        // syslogInstanceID. Facility and threshold values come from the nested enums declared
        // below.
        ConfigSection cs = newSectionTemplate(SYSLOG_SECTION_KEY);
        cs.setInstanceIDKey("syslogInstanceID" );
        cs.add("syslogEnabled", true );
        cs.add("syslogHost", "localhost" ).setRequired();
        cs.add("syslogPort", 514 ).setRequired();
        cs.add("syslogFacility", SyslogFacility.USER ).setRequired();
        cs.add("syslogLevelThreshold", LogLevel.WARN);
    }

	private void createLoggingSection() {
		// Unlike the other sections, this one is created with an explicit title and description.
		ConfigSection cs = newSection(LOGGING_SECTION_KEY, "Logging", "Diagnostic log configuration");
		// The field is added with the enum's simple name as a second argument before the DEFAULT
		// value.
		cs.add("diagnosticLogMode", DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.DEFAULT);
        cs.add("diagnosticLogDisplayLines", 10000).setRequired();
        // The default of 10000 lies inside the accepted 10..1,000,000 range.
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
	}

	private void createGeneralSection() {
        ConfigSection cs = newSection(GENERAL_SECTION_KEY);
		cs.add("lang", AppLanguage.en);
		cs.add("webAddress", "0.0.0.0").setRequired();
		cs.add("webPort", 8800).setRequired();
        cs.add("webHTTPMode", WebHTTPMode.ENABLED);
        cs.add("redirectToHttps", false);
		cs.add("httpsPort", 8843).setRequired();
		// The keystore value is a DirFileProvider rooted at the provider's "keys" path. The editor
		// attributes JSON adds a link for downloading the certificate.
		cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "httpsKeystore", false)).setExample("provide PKCS #12 file").
                setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\",\"downloadTitle\": \"Download certificate.\", \"deferred\":false }");
		cs.add("httpsKeystorePassword", "").setSecret();
		cs.add("appPath", "/").setRequired();
		cs.add("appAddress", "");
		cs.add("loginDisclaimer", "").setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
		cs.add("lastPageMode", LastPageMode.NONE);
		// Two-argument ConditionalValidator keyed only on httpsKeystore. KeyStoreValidator checks
		// the file as PKCS12 using the keys path and httpsKeystorePassword.
		cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore","httpsKeystorePassword")));
		cs.addValidator(new IntValueValidator("webPort", 1, 65535));
		cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));

		// Hidden operational settings follow. The backup path comes from filePathProvider, and
		// backups default to 7 days.
		cs.add("backupFilePath", filePathProvider.getPath("backup")).setHidden();
		cs.add("backupFileName", "secureanybox-backup").setHidden();
		cs.add("backupDays", 7).setHidden();
		cs.add("showHiddenOptions", false).setHidden();
		// configVersion is 1 in this schema and is marked as not to be modified.
		cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");
		cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");
        // 5*60 gives 300 seconds between tests of offline LDAP servers.
        cs.add("connectorTestIntervalSeconds", 5*60).setHidden().setDescription("Time between offline LDAP server tests.");
	}

    private void createSwbSection() {
        // Agent configuration template; each instance is keyed by swbInstanceID and is what
        // agentConfigInstances enumerates for ldapAgent.configName.
        ConfigSection cs = newSectionTemplate(SWB_SECTION_KEY);
        cs.setInstanceIDKey("swbInstanceID");

        // pattern and seedBase are added through addEncrypted. The section's encryption password
        // is taken from the sectionPassword key set just below.
        cs.addEncrypted("pattern", "CVCVdddCVCCVdC").setRequired();
        cs.addEncrypted("seedBase", "changeit").setRequired().setSecret();
        cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
        // The pattern length is checked after unescaping backslashes and must be 6..100. The
        // default CVCVdddCVCCVdC has 14 characters and passes.
        cs.addValidator(new StringLengthValidator("pattern",6, 100).unescape('\\'));
        cs.setEncryptionPasswordKey("sectionPassword");


        // Platform switches: only Windows is on by default, and each switch controls its own
        // fieldset and validators below.
        cs.add("windowsPlatform", true);
        cs.add("linuxPlatform", false);
        cs.add("macPlatform", false);
        cs.add("ldapPlatform", false);

        // Each platform repeats one scheme. Its password target picks whether the admin user or
        // admin group field is shown. Its two validators, gated on the platform switch, require
        // whichever of the two the target selects.
        cs.addFieldSet("m:cfg.swb.windows.label").setDescription("m:cfg.swb.windows.desc").displayIf("windowsPlatform", "true");
        cs.add("passwordTarget", AgentConfig.DEFAULT_PASSWORD_TARGET);
        cs.addEncrypted("adminUser", "Administrator").displayIf("passwordTarget", PasswordTarget.USER.name());
        cs.addEncrypted("adminGroup", "Administrators").displayIf("passwordTarget", PasswordTarget.GROUP.name());

        cs.add("stationNameMethod", AgentConfig.DEFAULT_STATION_NAME_METHOD);
        cs.add("updateDefaultPassword", false);

        cs.addValidator(new ConditionalValidator("windowsPlatform","true",
            new ConditionalValidator("passwordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("adminUser","m:cfg.err.valuemissing"))));
        cs.addValidator(new ConditionalValidator("windowsPlatform","true",
                new ConditionalValidator("passwordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("adminGroup","m:cfg.err.valuemissing"))));

        cs.addFieldSet("m:cfg.swb.linux.label").setDescription("m:cfg.swb.linux.desc").displayIf("linuxPlatform", "true");
        cs.add("linuxPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET);
        cs.addEncrypted("linuxAdminUser", "root").displayIf("linuxPasswordTarget", PasswordTarget.USER.name());
        cs.addEncrypted("linuxAdminGroup", "users").displayIf("linuxPasswordTarget", PasswordTarget.GROUP.name());

        cs.addValidator(new ConditionalValidator("linuxPlatform","true",
                new ConditionalValidator("linuxPasswordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("linuxAdminUser","m:cfg.err.valuemissing"))));
        cs.addValidator(new ConditionalValidator("linuxPlatform","true",
                new ConditionalValidator("linuxPasswordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("linuxAdminGroup","m:cfg.err.valuemissing"))));

        cs.addFieldSet("m:cfg.swb.mac.label").setDescription("m:cfg.swb.mac.desc").displayIf("macPlatform", "true");
        cs.add("macPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET);
        // The mac and ldap admin user/group defaults are empty, unlike Windows and Linux. Once
        // their platform switch is on, the field chosen by the target has to be filled in to pass
        // validation.
        cs.addEncrypted("macAdminUser", "").displayIf("macPasswordTarget", PasswordTarget.USER.name());
        cs.addEncrypted("macAdminGroup", "").displayIf("macPasswordTarget", PasswordTarget.GROUP.name());

        cs.addValidator(new ConditionalValidator("macPlatform","true",
                new ConditionalValidator("macPasswordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("macAdminUser","m:cfg.err.valuemissing"))));
        cs.addValidator(new ConditionalValidator("macPlatform","true",
                new ConditionalValidator("macPasswordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("macAdminGroup","m:cfg.err.valuemissing"))));

        cs.addFieldSet("m:cfg.swb.ldap.label").setDescription("m:cfg.swb.ldap.desc").displayIf("ldapPlatform", "true");
        cs.add("ldapPasswordTarget",AgentConfig.DEFAULT_PASSWORD_TARGET);
        cs.addEncrypted("ldapAdminUser", "").setExample("m:cfg.adminUser.example").displayIf("ldapPasswordTarget", PasswordTarget.USER.name());
        cs.addEncrypted("ldapAdminGroup", "").setExample("m:cfg.adminGroup.example").displayIf("ldapPasswordTarget", PasswordTarget.GROUP.name());

        cs.addValidator(new ConditionalValidator("ldapPlatform","true",
                new ConditionalValidator("ldapPasswordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("ldapAdminUser","m:cfg.err.valuemissing"))));
        cs.addValidator(new ConditionalValidator("ldapPlatform","true",
                new ConditionalValidator("ldapPasswordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("ldapAdminGroup","m:cfg.err.valuemissing"))));

        // hidden section
        ConfigSection swbHidden = newSection("swbHidden");
        // A separate plain section, not part of the swb template, created here. It holds hidden
        // encrypted values; ticketsPass is optional.
        swbHidden.addEncrypted(SC_PASSWORD_TOKEN_KEY, "").setHidden();
        swbHidden.addEncrypted("ticketsPass", "").setHidden().setOptional();
    }

    private void createLDAPAgentSection() {
        // Agent-side LDAP template keyed by ldapAgentInstanceID. It follows the ldap template but
        // has no include/exclude, sync fields or schema validator, and adds configName.
        ConfigSection cs = newSectionTemplate(LDAP_AGENT_SECTION_KEY);
        cs.setInstanceIDKey("ldapAgentInstanceID");

        cs.add("enabled", true).setDescription("m:cfg.enabled.desc");
        cs.addFieldSet("m:cfg.ldap.settings").setDescription("m:cfg.ldap.settings.desc");

        cs.add("ldapServerType", LDAPServerType.GENERIC);
        cs.add("ldapInfo", "@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"securewinbox_agent_ad_setup.page\">detailed setup guide.</a>" )
                .setReadOnly()
                .setDescription("")
                .setEditorType("TextDisplay")
                .displayIf("ldapServerType", LDAPServerType.AD.name());

        // The same per-server sub-schema as in the ldap template: default port 636 with ssl on.
        ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
        ldapServerSubschema.setNestedResourceKeys(true);
        ldapServerSubschema.add("host").setRequired();
        ldapServerSubschema.add("port", 636).setRequired();
        ldapServerSubschema.add("ssl", true);
        cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();

        cs.add("mgrUser").setRequired()
                .setExample("m:cfg.mgrUser.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
        cs.add("mgrPassword").setRequired().setSecret()
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
        cs.add("searchBase", "root")
                .setExample("m:cfg.searchBase.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
        cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
        cs.add("searchFilter", "")
                .setExample("m:cfg.searchFilter.example")
                .displayIf("ldapServerType",LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());

        // Its value source is agentConfigInstances, so the choices are the swb instance names. The
        // list attributes give the editor an endpoint, a label property and a data property for
        // fetching that list.
        cs.add("configName", agentConfigInstances)
                .setRequired()
                .set("listUri", "../private/api/agentConfigs")
                .set("listLabel","name")
                .set("listData", "configs");

        // The same gated chain as in ldap minus the schema check. The EDIR ACL check is given
        // AclProfile.AGENT here.
        cs.addValidator(
                new ConditionalValidator("enabled",
                        new ValidatorChain(
                                new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
                                        .checkObjectExistence("searchBase"),
                                new ConditionalValidator("ldapServerType",LDAPServerType.EDIR.name(),
                                        new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase",
                                                AclProfile.AGENT))
                        )));

        cs.addValidator(new ConditionalValidator("enabled",
                new ConditionalValidator("ldapServerType",LDAPServerType.AD.name(),
                        new NonEmptyStringValidator("searchBase",
                                "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))
        ));

        // As in ldap, this password check is not gated on enabled.
        cs.addValidator(new NonEmptyStringValidator("mgrPassword", "m:cfg.err.passwordmissing"));
    }

    /**
     * Levels run from TRACE to ERROR; syslogLevelThreshold defaults to WARN.
     */
    public enum LogLevel {
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR
	}

    /**
     * Syslog facility names; syslogFacility defaults to USER.
     */
    public enum SyslogFacility {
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
        LOCAL7
    }

	/**
	 * Lower-case constants; the general lang field defaults to en.
	 */
	public enum AppLanguage {
		en,
		cs,
		de,
		fr
	}

}
