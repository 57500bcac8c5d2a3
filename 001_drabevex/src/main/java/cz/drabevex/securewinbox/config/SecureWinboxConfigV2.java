/*
 * Defines the application's main configuration: enum types for choice settings, and a constructor
 * that registers the swb, general, logging, ldap and passwordsafe sections plus a syslog template,
 * with defaults, display rules and validators, and then calls init. The Properties constructor
 * chains to it, so every default exists before load applies values from the file. Several
 * validators compare keys with each other, such as the admin user or group chosen by
 * passwordTarget, the keystore and its password, and the LDAP connection settings.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ConfigValuesProcessor;
import cz.drabevex.libs.config.DirFileProvider;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.KeyStoreValidator;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.SingleServerLDAPValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;

import java.util.Properties;

public class SecureWinboxConfigV2 extends Config {
    /**
     * Stored by name; the swb section compares passwordTarget against these names to decide which
     * admin field is shown and checked.
     */
    public enum PasswordTarget { USER, GROUP }

     /**
      * Constants are lowercase, so stored values read as language codes such as "en".
      */
     public enum AppLanguage {
        en, cs, de, fr
    }

    public enum StationNameMethod { NETBIOS, FQDN, SID }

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
        LOCAL7,
    }

    public enum LogLevel {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public enum WebHTTPMode { ENABLED, DISABLED, API }

    // keys of properties defined in passwordsafe section

    private static final String SAFE_ACCESSCODE_MIN_DIGITS =
            "safeAccessCodeMinDigits";
    private static final String SAFE_ACCESSCODE_MIN_LOWER =
            "safeAccessCodeMinLower";
    private static final String SAFE_ACCESSCODE_MIN_UPPER =
            "safeAccessCodeMinUpper";
    private static final String SAFE_ACCESSCODE_MIN_LEN =
            "safeAccessCodeMinLen";
    private static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";

    private static final String LOGGING_SECTION_KEY = "logging";
    private static final String SYSLOG_SECTION_KEY = "syslog";

    /**
     * Initialize configuration with default values and then
     * load values from provided properties.
     * @param filePathProvider provider of application file paths.
     * @param props Properties to use for initialization.
     * @throws ConfigValueException if a value cannot be loaded.
     */
    public SecureWinboxConfigV2(FilePathProvider filePathProvider,
            Properties props) throws ConfigValueException {
        // Defaults are registered first, so load(props) only overrides keys already defined; a
        // failing value raises ConfigValueException.
        this(filePathProvider);
        load(props);
    }

    /**
     * Creates new configuration with defined default values.
     * @param filePathProvider provider of application file paths.
     */
    public SecureWinboxConfigV2(FilePathProvider filePathProvider) {
        //
        // SecureWinbox service configuration
        //
        ConfigSection cs;
        cs = newSection("swb");
        cs.addEncrypted("pattern", "cvcvdddcvccvdc");
        // Both the generator pattern and the seed are stored encrypted; the seed is also marked
        // secret.
        cs.addEncrypted("seedBase", "changeit").setSecret();
        cs.add("passwordTarget", PasswordTarget.USER);
        // Only one of adminUser and adminGroup is displayed, depending on whether passwordTarget
        // is USER or GROUP.
        cs.addEncrypted("adminUser", "Administrator").displayIf("passwordTarget", new String[] { PasswordTarget.USER.name() });
        cs.addEncrypted("adminGroup", "Administrators").displayIf("passwordTarget", new String[] { PasswordTarget.GROUP.name() });
        cs.addEncrypted("ticketsPass", "").setHidden().setOptional();
        cs.add("stationNameMethod", StationNameMethod.NETBIOS);
        // These two validators mirror the displayIf rules: only the field for the chosen target
        // must be non-empty; the other may stay blank.
        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.USER.name(),
                new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing")));
        cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.GROUP.name(),
                new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing")));
        cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
        // The default pattern "cvcvdddcvccvdc" has 14 characters, inside the allowed range of 6 to
        // 100; the check uses backslash as its unescape character.
        cs.addValidator(new StringLengthValidator("pattern", 6, 100)
                .unescape('\\'));
        cs.setEncryptionPasswordKey("sectionPassword");
        //
        // General configuration
        //
        cs = newSection("general");
        cs.add("lang", AppLanguage.class, AppLanguage.en);
        cs.add("webAddress", "0.0.0.0");
        cs.add("webPort", 8800);
        cs.add("webHTTPMode", WebHTTPMode.class, WebHTTPMode.ENABLED);
        cs.add("httpsPort", 8843);
        // The keystore is picked from files in the "keys" directory, and the editor gets a
        // download link for its certificate.
        cs.add("httpsKeystore", new DirFileProvider(
                filePathProvider.getPath("keys")))
                .setEditorAttrs(
                "{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\","
                + "\"downloadTitle\": \"Download certificate.\" }");
        cs.add("httpsKeystorePassword", "").setSecret();
        cs.add("appPath", "/");
        // The keystore is validated as PKCS12 from the same "keys" directory, using the password
        // stored under httpsKeystorePassword.
        cs.addValidator(new ConditionalValidator("httpsKeystore",
                new KeyStoreValidator(filePathProvider.getPath("keys"),
                "PKCS12", "httpsKeystore",
                "httpsKeystorePassword")));
        // Both port defaults, 8800 and 8843, fall within the allowed range of 1 to 65535.
        cs.addValidator(new IntValueValidator("webPort", 1, 65535));
        cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));
        // hidden options
        cs.add("showHiddenOptions", false).setHidden();
        cs.add("configVersion", 1).setHidden().setDescription(
                "Configuration file version. DO NOT MODIFY!");
        cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription(
                "Maximum number of concurrent HTTP connections allowed.");
        cs.add("httpDefaultThreads", 20).setHidden().setDescription(
                "Default number of HTTP threads started.");
        cs.add("unsecureConfigAccess", false).setHidden().setDescription(
                "Allow access to configuration file from web interface even if "
                + "not secured by password.");
        //
        // Diagnostic log configuration
        //
        cs = newSection(LOGGING_SECTION_KEY,
                "Logging", "Diagnostic log configuration");
        cs.add("diagnosticLogMode", DiagnosticLogMode.class,
                DiagnosticLogMode.DEFAULT).setLabel("Diagnostic log").setDescription("Diagnostic log type.");
        // The default of 10000 lines lies within the validated range of 10 to 1000000.
        cs.add("diagnosticLogDisplayLines", 10000).setRequired();
        cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines",
                10, 1000000));
        // A template rather than a plain section; syslogInstanceID is named as the key that
        // identifies each instance.
        cs = newSectionTemplate(SYSLOG_SECTION_KEY);
        cs.setInstanceIDKey("syslogInstanceID");
        cs.add("syslogEnabled", true);
        cs.add("syslogHost", "localhost").setRequired();
        cs.add("syslogPort", 514).setRequired();
        cs.add("syslogFacility", SyslogFacility.class,
                SyslogFacility.USER).setRequired();
        cs.add("syslogLevelThreshold", LogLevel.class, LogLevel.WARN);
        //
        // Secure Winbox LDAP authentication configuration
        //
        cs = newSection("ldap");
        // always enable LDAP authentication when the section values are set
        cs.addBeforeSetCallback(new ConfigValuesProcessor() {
            @Override
            public void process(ConfigValues newVals, Messages msg) {
                newVals.set("enableLDAPAuth", true);
            }
        });
        // Hidden, so it is normally switched on by the callback above rather than edited directly.
        cs.add("enableLDAPAuth", false).setLabel("Enabled")
        .setDescription("Set to true (checked) to enable LDAP authentication method.")
        .setHidden();
        cs.add("ldapHost", "localhost").setRequired();
        cs.add("ldapPort", 636).setRequired()
                .setExample("m:cfg.ldapPort.example");
        cs.add("ldapSSL", false);
        cs.add("SecureWinBoxMgrFDN").setRequired().setOptional()
        .setExample("e.g. cn=securewinboxmgr,o=org or "
                + "cn=securewinboxmgr,cn=Users,dc=DOMAIN,dc=local");
        cs.add("SecureWinBoxMgrPassword").setRequired().setOptional()
        .setSecret();
        cs.add("SecureWinBoxUserGroup", "cn=securewinboxuser,o=org")
        .setRequired();
        cs.add("SecureWinBoxAdminGroup", "cn=securewinboxadmin,o=org")
        .setRequired();
        cs.add("userIdAttribute", "cn").setExample(
                "cn, uid, or another unique identifier");
        cs.add("searchBase", "");
        // The pool size defaults to 0.
        cs.add("ldapConnectionPoolSize", 0);
        cs.add("wstrustAuthenticationMode", KShieldAuthMode.class,
                KShieldAuthMode.NONE);
        cs.add("wstrustServerURL", "http://127.0.0.1:8485")
                .setExample("http://127.0.0.1:8485");
        // A multi-value key split on commas, so "a,b" yields two entries.
        cs.add("trustedProxies").setMultivalue()
        .setMultiValueSeparator(',');
        // The LDAP check uses the host, port, SSL flag and manager credentials, and also requires
        // that both configured group entries exist.
        cs.addValidator(new SingleServerLDAPValidator(
                "ldapHost", "ldapPort", "ldapSSL", "SecureWinBoxMgrFDN",
                "SecureWinBoxMgrPassword")
                .checkObjectExistence(new String[] { "SecureWinBoxUserGroup",
                        "SecureWinBoxAdminGroup" }));
        // The manager password must be non-empty; a failure reports the message key
        // cfg.err.passwordmissing.
        cs.addValidator(new NonEmptyStringValidator(
                "SecureWinBoxMgrPassword", "m:cfg.err.passwordmissing"));
        //
        // Passwordsafe
        //
        cs = newSection("passwordsafe");
        // account options
        cs.addFieldSet("m:cfg.accountMgmt.label")
                .setDescription("m:cfg.accountMgmt.desc");
        // The default generator pattern is the same as the swb section's pattern.
        cs.add(PASSWORD_SAFE_PATTERN, "cvcvdddcvccvdc").setExample("cvcvdddcvccvdc");
        // access code options
        cs.addFieldSet("m:cfg.accessCodePolicy.label")
                .setDescription("m:cfg.accessCodePolicy.desc");
        // The default minimums of 2 uppercase, 2 lowercase and 1 digit add up to 5, which fits the
        // default length of 8 and equals the lowest length the validator below allows.
        cs.add(SAFE_ACCESSCODE_MIN_LEN, 8);
        cs.add(SAFE_ACCESSCODE_MIN_UPPER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_LOWER, 2);
        cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 1);
        // Defaults to 0 and is edited as a time interval.
        cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");
        cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
        cs.addValidator(new IntValueValidator(
                SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
        cs.addValidator(new IntValueValidator(
                SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
        cs.addValidator(new IntValueValidator(
                SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
        // The safe's pattern goes through the same generator-pattern check as the swb pattern, but
        // gets no length limit.
        cs.addValidator(new PasswordGeneratorPatternValidator(
                PASSWORD_SAFE_PATTERN));
        // init is called once, after every section, template and validator is registered.
        init();
    }

}
