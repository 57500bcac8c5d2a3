/*
 * Builds the application's configuration schema by registering seven sections (swb, general,
 * logging, syslog, kshield, ldap and passwordsafe), each with fields, defaults, editor hints and
 * validators attached. The constructor stores the two collaborators and then calls createSections,
 * which runs one builder per section in a fixed order. The general builder reads filePathProvider
 * and the ldap builder reads domainInstances, so both fields must be set before any section is
 * built. Display rules (displayIf) and ConditionalValidator wrappers tie fields and checks to the
 * value of another field in the same section, such as enabled, ldapServerType or passwordTarget.
 */
package cz.drabevex.securewinbox.config.ver;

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

public class SecureWinboxConfigV3 extends Config {

    public enum AppLanguage {en, cs, de, fr}

    public enum LogLevel {TRACE, DEBUG, INFO, WARN, ERROR}
    public enum StationNameMethod {NETBIOS, FQDN, SID}
    public enum SyslogFacility {
        KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV, FTP, NTP, AUDIT, ALERT, CLOCK, LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4,        LOCAL5, LOCAL6, LOCAL7
    }

    public enum WebHTTPMode {ENABLED, DISABLED, API}

    private static final String SAFE_ACCESSCODE_MIN_DIGITS = "safeAccessCodeMinDigits";

    private static final String SAFE_ACCESSCODE_MIN_LOWER = "safeAccessCodeMinLower";

    private static final String SAFE_ACCESSCODE_MIN_UPPER = "safeAccessCodeMinUpper";

    private static final String SAFE_ACCESSCODE_MIN_LEN = "safeAccessCodeMinLen";

    private static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";

    private static final String DEFAULT_CONFIG_PASSWORD = "";

    private static final String LOGGING_SECTION_KEY = "logging";

    private static final String SYSLOG_SECTION_KEY = "syslog";

    /**
     * Field source for the ldap section's domain field; createLDAPSection reads it while the
     * constructor is still running.
     */
    private final EnumSource domainInstances;

    /**
     * Resolves the "keys" directory for the https keystore field and its validator in the general
     * section.
     */
    private final FilePathProvider filePathProvider;

    public SecureWinboxConfigV3(FilePathProvider filePathProvider, EnumSource domainInstances) {
        this.filePathProvider = filePathProvider;
        this.domainInstances = domainInstances;
        // Must stay after both assignments, because the section builders read these fields and
        // would see null if called earlier.
        createSections();
    }

    /**
     * Sections are created with newSection or newSectionTemplate in exactly this call order.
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
        cs.addFieldSet("m:cfg.accountMgmt.label")
                .setDescription("m:cfg.accountMgmt.desc");
        // The default pattern is the same string as the swb section's pattern default, and the
        // PasswordGeneratorPatternValidator added below checks it.
        cs.add(PASSWORD_SAFE_PATTERN, "CVCVdddCVCCVdC")
                .setExample("CVCVdddCVCCVdC");
        cs.addFieldSet("m:cfg.accessCodePolicy.label")
                .setDescription("m:cfg.accessCodePolicy.desc");
        // Access-code policy defaults: with a minimum length of 8 and minimums of 2 upper, 2 lower
        // and 1 digit, 5 characters are fixed by class and 3 are free.
        cs.add(SAFE_ACCESSCODE_MIN_LEN, 8);
        cs.add(SAFE_ACCESSCODE_MIN_UPPER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_LOWER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 1);
        // Default 0; no validator limits this value, and it is edited with the TimeInterval
        // editor.
        cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");

        // Each validator checks one key against its own range (length 5 to 100, counts 0 to 100);
        // none of them compares the counts with the length.
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
        cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));
    }

    private void createLDAPSection() {
        // Built as a template rather than a plain section, with ldapInstanceID set as its instance
        // ID key, the same way the syslog section is built.
        ConfigSection cs = newSectionTemplate("ldap");
        cs.setInstanceIDKey("ldapInstanceID");
        cs.add("enabled", true)
                .setDescription("Uncheck (false) to disable this connector.");

        cs.addFieldSet("m:cfg.ldap.settings")
                .setDescription("m:cfg.ldap.settings.desc");
        cs.add("ldapServerType", LDAPServerType.class, LDAPServerType.GENERIC);
        // Subschema for a single server entry: host is required and has no default, port defaults
        // to 636 and ssl defaults to true.
        ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
        ldapServerSubschema.setNestedResourceKeys(true);
        ldapServerSubschema.add("host").setRequired();
        ldapServerSubschema.add("port", 636).setRequired();
        ldapServerSubschema.add("ssl", true);
        // Multivalue list of ldapServer entries mapped to ServerAddress; the LDAP validators below
        // take this key to reach the servers.
        cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
        cs.add("loadBalancing", false);
        // The manager credentials, search base and filter are displayed only when ldapServerType
        // is one of these three names.
        cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("mgrPassword").setRequired().setSecret().displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("searchBase", "root").setExample("m:cfg.searchBase.example").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
        // include and exclude may be left empty; a value is split into several entries at each
        // comma.
        cs.add("include").setOptional().setMultivalue().setSeparator(',');
        cs.add("exclude").setOptional().setMultivalue().setSeparator(',');
        cs.add("searchFilter", "").setExample("m:cfg.searchFilter.example").displayIf("ldapServerType", new String[] { LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name() });
        cs.add("userIdAttribute", "cn");
        cs.add("guidAttribute", "GUID");
        cs.add("ldapConnectionPoolSize", 0);
        cs.addFieldSet("m:cfg.ldap.synchronization")
                .setDescription("m:cfg.ldap.synchronization.desc");
        // Values come from domainInstances; the list attributes direct the editor to the relative
        // URI ../private/api/domains, which supplies a "domains" collection labelled by "name".
        cs.add("domain", domainInstances).set("listUri", "../private/api/domains").set("listLabel", "name").set("listData", "domains");
        cs.add("sync", true);
        // Displayed only while sync is "true"; the default 3600 falls within the 15 to 10000
        // bounds given to the IntervalValueValidator below.
        cs.add("synchronizationInterval", 3600)
                .setEditorType("TimeInterval")
                .displayIf("sync", new String[] { "true" });
        cs.addValidator(
                new IntervalValueValidator("synchronizationInterval", 15, 10000, 60, "m:cfg.synchronizationInterval.outofrange"));
        // Runs only when enabled holds. The chain connects with ldapServers, mgrUser and
        // mgrPassword and requires the searchBase object to exist, then checks the schema
        // (including optionalAPIAttributes), and applies the ACL check only when ldapServerType is
        // EDIR.
        cs.addValidator(new ConditionalValidator("enabled",
                new ValidatorChain(new ConfigValidator[] { new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
                        .checkObjectExistence(new String[] { "searchBase" }),
                        new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "optionalAPIAttributes"),
                        new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(),
                        new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase")) })));

        // For AD the search base must not be empty, so a blank searchBase fails when enabled is
        // true even though LDAPValidator could reach the server.
        cs.addValidator(new ConditionalValidator("enabled",
                new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(),
                        new NonEmptyStringValidator("searchBase", "Search from the root of the directory tree is not supported with Active Directory. Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))));

        // Not wrapped in the enabled condition, so it also applies to instances that have enabled
        // set to false.
        cs.addValidator(new NonEmptyStringValidator("mgrPassword", "Missing password value!"));
    }

    private void createKShieldSection() {
        ConfigSection cs = newSection("kshield");
        // kshieldAuthenticationMode is also passed to KShieldURLValidator, so the URL is checked
        // against the chosen mode.
        cs.add("kshieldAuthenticationMode", KShieldAuthMode.class, KShieldAuthMode.NONE);
        cs.add("kshieldServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
        cs.add("kshieldAPIKey");
        cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
        cs.add("kshieldTimeout", 5).setExample("5");
        cs.add("kshieldPollEnabled", false);
        // Hidden, and its default of 5000 lies within the 500 to 3600000 range enforced below; the
        // visible kshieldTimeout default of 5 lies within 1 to 300.
        cs.add("kshieldPoll", 5000).setExample("5000").setHidden();
        cs.add("webSocketPort", 8025);
        // Hidden enum field with a null default, so it stays unset until a value is given.
        cs.add("kshieldResponseLevel", ResponseLevel.class, null).setHidden();
        cs.addValidator(new KShieldURLValidator("kshieldServerURL", "kshieldAuthenticationMode"));
        cs.addValidator(new IntValueValidator("kshieldTimeout", 1, 300));
        cs.addValidator(new IntValueValidator("kshieldPoll", 500, 3600000));
    }

    private void createSyslogSection() {
        // Template section keyed by syslogInstanceID; host, port and facility are required, and
        // only warnings and above pass the default threshold.
        ConfigSection cs = newSectionTemplate("syslog");
        cs.setInstanceIDKey("syslogInstanceID");
        cs.add("syslogEnabled", true);
        cs.add("syslogHost", "localhost").setRequired();
        cs.add("syslogPort", 514).setRequired();
        cs.add("syslogFacility", SyslogFacility.class, SyslogFacility.USER).setRequired();
        cs.add("syslogLevelThreshold", LogLevel.class, LogLevel.WARN);
    }

    private void createLoggingSection() {
        // The only section created with an explicit title and description;
        // diagnosticLogDisplayLines defaults to 10000 and must stay within 10 to 1000000.
        ConfigSection cs = newSection(LOGGING_SECTION_KEY, "Logging", "Diagnostic log configuration");
        cs.add("diagnosticLogMode", DiagnosticLogMode.class, DiagnosticLogMode.DEFAULT);
        cs.add("diagnosticLogDisplayLines", 10000).setRequired();
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
    }

    private void createGeneralSection() {
        ConfigSection cs = newSection("general");
        cs.add("lang", AppLanguage.class, AppLanguage.en);
        cs.add("webAddress", "0.0.0.0").setRequired();
        cs.add("webPort", 8800).setRequired();
        cs.add("webHTTPMode", WebHTTPMode.class, WebHTTPMode.ENABLED);
        cs.add("httpsPort", 8843).setRequired();
        // The keystore file is resolved under the "keys" directory; the editor attributes add a
        // download link for the certificate at ../private/downloadCert.
        cs.add("httpsKeystore", new DirFileProvider(this.filePathProvider.getPath("keys"), "httpsKeystore", false)).setExample("provide PKCS #12 file")
                .setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\",\"downloadTitle\": \"Download certificate.\", \"deferred\":false }");
        cs.add("httpsKeystorePassword", "").setSecret();
        cs.add("appPath", "/").setRequired();
        cs.add("loginDisclaimer", "").setEditorType("TextArea").setEditorAttrs("{ \"maxlength\": 2000, \"title\": \"\" }");
        cs.add("lastPageMode", LastPageMode.class, LastPageMode.NONE);
        // The PKCS12 keystore is opened with httpsKeystorePassword from the same "keys" directory,
        // under the condition on httpsKeystore.
        cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(this.filePathProvider
                .getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
        // Both ports are limited to 1 to 65535, the valid TCP port range; the defaults are 8800
        // and 8843.
        cs.addValidator(new IntValueValidator("webPort", 1, 65535));
        cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));
        // The remaining fields are hidden, so they carry descriptions instead of editor hints.
        cs.add("showHiddenOptions", false).setHidden();
        cs.add("configVersion", 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
        cs.add("unsecureConfigAccess", false).setHidden().setDescription("Allow access to configuration file from web interface even if not secured by password.");
        cs.add("connectorTestIntervalSeconds", 300).setHidden().setDescription("Time between offline LDAP server tests.");
    }

    private void createSwbSection() {
        ConfigSection cs = newSection("swb");
        // The same char array is passed to every field added with the three-argument add in this
        // section.
        char[] passwordChars = DEFAULT_CONFIG_PASSWORD.toCharArray();
        cs.add("pattern", "CVCVdddCVCCVdC", passwordChars);
        cs.add("seedBase", "changeit", passwordChars).setSecret();
        cs.add("passwordTarget", PasswordTarget.class, PasswordTarget.USER);
        // adminUser is displayed only for passwordTarget USER and adminGroup only for GROUP; the
        // two validators below require the same field to be non-empty.
        cs.add("adminUser", "Administrator", passwordChars).displayIf("passwordTarget", new String[] { PasswordTarget.USER.name() });
        cs.add("adminGroup", "Administrators", passwordChars).displayIf("passwordTarget", new String[] { PasswordTarget.GROUP.name() });
        cs.add("ticketsPass", "", passwordChars).setHidden().setOptional();
        cs.add("stationNameMethod", StationNameMethod.class, StationNameMethod.NETBIOS);
        // Only the field for the selected target is required; with passwordTarget GROUP, an empty
        // adminUser still passes.
        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.USER.name(), new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing")));
        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.GROUP.name(), new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing")));
        cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
        // The default pattern has 14 characters, within 6 to 100; the length is checked after
        // unescaping with backslash as the escape character.
        cs.addValidator(new StringLengthValidator("pattern", 6, 100).unescape('\\'));
        // The section's encryption password key is set last, after every field and validator has
        // been added.
        cs.setEncryptionPasswordKey("sectionPassword");
    }
}
