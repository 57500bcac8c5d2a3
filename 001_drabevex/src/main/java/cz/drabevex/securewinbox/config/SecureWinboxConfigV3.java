/*
 * Declares the full configuration schema: seven sections, each a set of keyed fields with
 * defaults, editor hints, display conditions and validators registered on the Config base class.
 * The constructor stores the file path provider, builds every section and then calls init. The
 * Properties overload also loads values, so the schema always exists before any value is parsed.
 * The path provider must be set before the sections are built, because the general section
 * resolves the keys directory through it for the HTTPS keystore field and its validator. Nested
 * enums supply the choice sets for language, HTTP mode, log level, syslog facility and
 * station-name method.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.KShieldURLValidator;
import cz.drabevex.libs.config.KeyStoreValidator;
import cz.drabevex.libs.config.LDAPValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.libs.config.ValidatorChain;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.validators.EDirACLValidator;
import cz.drabevex.securewinbox.config.validators.IntervalValueValidator;
import cz.drabevex.securewinbox.config.validators.LDAPSchemaValidator;
import cz.drabevex.securewinbox.ldap.LDAPServerType;

import java.util.Properties;

/**
 * SWB Configuration sections definition
 */
public class SecureWinboxConfigV3 extends Config {

    /**
     * Key names used both by a field declaration and by its validator, so one constant keeps the
     * two pointing at the same key.
     */
    private static final String SAFE_ACCESSCODE_MIN_DIGITS = "safeAccessCodeMinDigits";
    private static final String SAFE_ACCESSCODE_MIN_LOWER = "safeAccessCodeMinLower";
    private static final String SAFE_ACCESSCODE_MIN_UPPER = "safeAccessCodeMinUpper";
    private static final String SAFE_ACCESSCODE_MIN_LEN = "safeAccessCodeMinLen";
    private static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";
    private static final String LOGGING_SECTION_KEY = "logging";
    private static final String SYSLOG_SECTION_KEY = "syslog";

    /**
     * Read only in createGeneralSection, to locate the keys directory for the HTTPS keystore field
     * and its validator.
     */
    private final FilePathProvider filePathProvider;

    /**
     * Builds the whole schema through the other constructor first, then loads props into it; a
     * ConfigValueException from load is passed on to the caller.
     */
    public SecureWinboxConfigV3(FilePathProvider filePathProvider, Properties props) throws ConfigValueException {
        this(filePathProvider);
        load(props);
    }

    /**
     * The provider is assigned before createSections because the general section reads it; init
     * runs only after all seven sections are registered.
     */
    public SecureWinboxConfigV3(FilePathProvider filePathProvider) {
        this.filePathProvider = filePathProvider;
        createSections();
        init();
    }

    /**
     * Registers the sections in a fixed order, swb first and passwordsafe last.
     */
    private void createSections() {
        createSwbSection();
        createGeneralSection();
        createLoggingSection();
        createSyslogSection();
        createKShieldSection();
        createLDAPSection();
        createPasswordSafeSection();
    }

    private void createPasswordSafeSection() {
        ConfigSection cs = newSection("passwordsafe");
        cs.addFieldSet("m:cfg.accountMgmt.label").setDescription("m:cfg.accountMgmt.desc");
        // The pattern default doubles as its example and is checked by the
        // PasswordGeneratorPatternValidator added at the end of this method.
        cs.add(PASSWORD_SAFE_PATTERN, "CVCVdddCVCCVdC").setExample("CVCVdddCVCCVdC");

        cs.addFieldSet("m:cfg.accessCodePolicy.label").setDescription("m:cfg.accessCodePolicy.desc");
        cs.add(SAFE_ACCESSCODE_MIN_LEN, 8);
        cs.add(SAFE_ACCESSCODE_MIN_UPPER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_LOWER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 1);
        cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");

        // Minimum length must be within 5..100 and each character-class minimum within 0..100; the
        // defaults 8, 2, 2 and 1 all lie inside these bounds, while accessCodeTimeout gets no
        // range check here.
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
        cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));
    }

    private void createLDAPSection() {
        // Created as a template with ldapInstanceID as its instance key, unlike the sections built
        // with newSection.
        ConfigSection cs = newSectionTemplate("ldap");
        cs.setInstanceIDKey("ldapInstanceID");
        cs.add("enabled", true).setDescription("Uncheck (false) to disable this connector.");
        cs.addFieldSet("m:cfg.ldap.settings").setDescription("m:cfg.ldap.settings.desc");
        cs.add("ldapServerType", LDAPServerType.class, LDAPServerType.GENERIC);

        // Sub-schema for one server entry: host is required, port defaults to 636 and ssl to true;
        // ldapServers holds a required list of these, typed as ServerAddress.
        ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
        ldapServerSubschema.setNestedResourceKeys(true);
        ldapServerSubschema.add("host").setRequired();
        ldapServerSubschema.add("port", 636).setRequired();    //	636
        ldapServerSubschema.add("ssl", true);                //  true
        cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
        cs.add("loadBalancing", false);

        // The manager credentials, search base and search filter are displayed only while
        // ldapServerType is EDIR, AD or GENERIC.
        String[] settingDependency = new String[]{LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name()};
        cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example").displayIf("ldapServerType", settingDependency);
        cs.add("mgrPassword").setRequired().setSecret().displayIf("ldapServerType", settingDependency);
        cs.add("searchBase", "root").setExample(("m:cfg.searchBase.example")).displayIf("ldapServerType", settingDependency);
        cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
        cs.add("include").setOptional().setMultivalue().setSeparator(',');
        cs.add("exclude").setOptional().setMultivalue().setSeparator(',');
        cs.add("searchFilter", "").setExample("m:cfg.searchFilter.example").displayIf("ldapServerType", settingDependency);
        cs.add("userIdAttribute", "cn");
        cs.add("guidAttribute", "GUID");
        cs.add("ldapConnectionPoolSize", 0);

        cs.addFieldSet("m:cfg.ldap.synchronization").setDescription("m:cfg.ldap.synchronization.desc");
        cs.add("domain", "SYSTEM");
        cs.add("sync", true);
        // Displayed only when sync is true; its range is enforced by the IntervalValueValidator
        // below, which has its own out-of-range message key.
        cs.add("synchronizationInterval", 3600).setEditorType("TimeInterval").displayIf("sync", new String[]{"true"});

        cs.addValidator(new IntervalValueValidator("synchronizationInterval", 15, 10000, 60, "m:cfg.synchronizationInterval.outofrange"));
        // When enabled, a chain of live directory checks runs against ldapServers with mgrUser and
        // mgrPassword: a connection check that also requires the searchBase object to exist, a
        // schema check that also takes optionalAPIAttributes, and an ACL check applied only when
        // ldapServerType is EDIR.
        cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(new ConfigValidator[]{
                new LDAPValidator("ldapServers", "mgrUser", "mgrPassword").checkObjectExistence(new String[]{"searchBase"}),
                new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "optionalAPIAttributes"),
                new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(), new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase"))
        })));
        // For an enabled Active Directory connector searchBase must be non-empty, so a search from
        // the tree root is refused; for example, type AD with an empty searchBase fails with the
        // inline message.
        cs.addValidator(new ConditionalValidator("enabled", new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(), new NonEmptyStringValidator("searchBase", "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))));
        // Unlike the two checks above, this one is not wrapped in the enabled condition, so even a
        // disabled connector needs mgrPassword.
        cs.addValidator(new NonEmptyStringValidator("mgrPassword", "m:cfg.err.passwordmissing"));
    }

    private void createKShieldSection() {
        ConfigSection cs = newSection("kshield");
        cs.add("kshieldAuthenticationMode", KShieldAuthMode.class, KShieldAuthMode.NONE);
        cs.add("kshieldServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
        cs.add("kshieldAPIKey");
        cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
        cs.add("kshieldTimeout", 5).setExample("5");
        cs.add("kshieldPollEnabled", false);
        cs.add("kshieldPoll", 5000).setExample("5000").setHidden();
        cs.add("webSocketPort", 8025);
        // Hidden, with a null default, so no response level is set unless the loaded properties
        // supply one.
        cs.add("kshieldResponseLevel", ResponseLevel.class, null).setHidden();

        // The server URL is validated together with the authentication mode. The timeout must be
        // within 1..300 (default 5), and the hidden kshieldPoll is still range-checked at
        // 500..3600000 (default 5000).
        cs.addValidator(new KShieldURLValidator("kshieldServerURL", "kshieldAuthenticationMode"));
        cs.addValidator(new IntValueValidator("kshieldTimeout", 1, 300));
        cs.addValidator(new IntValueValidator("kshieldPoll", 500, 3600000));
    }

    private void createSyslogSection() {
        // Like the LDAP section, this is a template keyed by an instance ID; it adds no validators
        // of its own.
        final ConfigSection cs = newSectionTemplate(SYSLOG_SECTION_KEY);
        cs.setInstanceIDKey("syslogInstanceID");

        cs.add("syslogEnabled", true);
        cs.add("syslogHost", "localhost").setRequired();
        cs.add("syslogPort", 514).setRequired();
        cs.add("syslogFacility", SyslogFacility.class, SyslogFacility.USER).setRequired();
        cs.add("syslogLevelThreshold", LogLevel.class, LogLevel.WARN);
    }

    private void createLoggingSection() {
        final ConfigSection cs = newSection(LOGGING_SECTION_KEY, "Logging", "Diagnostic log configuration");
        cs.add("diagnosticLogMode", DiagnosticLogMode.class, DiagnosticLogMode.DEFAULT);
        // Defaults to 10000 and must stay within 10..1000000 per the validator below.
        cs.add("diagnosticLogDisplayLines", 10000).setRequired();
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
    }

    private void createGeneralSection() {
        final ConfigSection cs = newSection("general");
        cs.add("lang", AppLanguage.class, AppLanguage.en);
        cs.add("webAddress", "0.0.0.0").setRequired();
        cs.add("webPort", 8800).setRequired();
        cs.add("webHTTPMode", WebHTTPMode.class, WebHTTPMode.ENABLED);
        cs.add("httpsPort", 8843).setRequired();
        // The keystore is a file under the keys directory; the editor attributes are a JSON string
        // that links to a certificate download path for this keystore.
        cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "httpsKeystore", false))
                .setExample("provide PKCS #12 file").setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\",\"downloadTitle\": \"Download certificate.\", \"deferred\":false }");
        cs.add("httpsKeystorePassword", "").setSecret();
        cs.add("appPath", "/").setRequired();
        cs.add("loginDisclaimer", "").setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");

        cs.add("lastPageMode", LastPageMode.class, LastPageMode.NONE);

        // The keystore is opened as PKCS12 from the keys directory with httpsKeystorePassword. It
        // is wrapped in a ConditionalValidator keyed on httpsKeystore itself, the same single-key
        // form used for the LDAP enabled flag.
        cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
        // Both listener ports must fit the TCP range 1..65535; the defaults are 8800 and 8843.
        cs.addValidator(new IntValueValidator("webPort", 1, 65535));
        cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));

        cs.add("showHiddenOptions", false).setHidden();

        cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");

        // Hidden tuning values with no validators: HTTP connection and thread limits, config
        // access without a password, and the offline LDAP retest interval in seconds (default
        // 300).
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");
        cs.add("connectorTestIntervalSeconds", 300).setHidden().setDescription("Time between offline LDAP server tests.");
    }

    private void createSwbSection() {
        final ConfigSection cs = newSection("swb");
        // These values are stored encrypted, using the section password key set at the end of this
        // method.
        cs.addEncrypted("pattern", "CVCVdddCVCCVdC");
        cs.addEncrypted("seedBase", "changeit").setSecret();
        cs.add("passwordTarget", PasswordTarget.USER);
        // passwordTarget picks which admin name is shown and required: USER shows adminUser and
        // GROUP shows adminGroup, each enforced as non-empty by the matching conditional validator
        // below.
        cs.addEncrypted("adminUser", "Administrator").displayIf("passwordTarget", new String[]{PasswordTarget.USER.name()});
        cs.addEncrypted("adminGroup", "Administrators").displayIf("passwordTarget", new String[]{PasswordTarget.GROUP.name()});
        cs.addEncrypted("ticketsPass", "").setHidden().setOptional();
        cs.add("stationNameMethod", StationNameMethod.NETBIOS);

        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing")));
        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing")));
        // The pattern must parse as a generator pattern and be 6..100 characters long after
        // backslash escapes are removed, so the 14-character default passes.
        cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
        cs.addValidator(new StringLengthValidator("pattern", 6, 100).unescape('\\'));

        cs.setEncryptionPasswordKey("sectionPassword");
    }

    public enum AppLanguage {
        en, cs, de, fr
    }

    public enum WebHTTPMode {
        ENABLED, DISABLED, API
    }

    /**
     * Choice set for syslogLevelThreshold, which defaults to WARN.
     */
    public enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Choice set for syslogFacility, which defaults to USER.
     */
    public enum SyslogFacility {
        KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV, FTP, NTP, AUDIT, ALERT, CLOCK,
        LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4, LOCAL5, LOCAL6, LOCAL7
    }

    /**
     * Choice set for stationNameMethod in the swb section, which defaults to NETBIOS.
     */
    public enum StationNameMethod {
        NETBIOS, FQDN, SID
    }
}
