/*
 * Defines the layout, defaults and validation rules of the application configuration by building
 * every section in the constructor: "swb" for password generation, "general" for the web server,
 * "logging", a "syslog" section template whose instances are told apart by syslogInstanceID,
 * "ldap" for directory login, and "passwordsafe" for account and access-code rules. Each section
 * receives its keys with defaults and display flags first, then validators that refer to those
 * keys by name. The file path provider is used only to resolve the "keys" directory, once for the
 * keystore picker and once for the keystore validator.
 */
package cz.drabevex.securewinbox.config.ver;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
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

public class SecureWinboxConfigV2 extends Config
{
	/**
	 * These nested enums are types of their own. StationNameMethod and PasswordTarget here are not
	 * the ones in cz.drabevex.securewinbox.config.enums.
	 */
	public static enum WebHTTPMode {ENABLED, DISABLED, API};
	/**
	 * Choices for syslogLevelThreshold, whose default is WARN.
	 */
	public static enum LogLevel {TRACE, DEBUG, INFO, WARN, ERROR};
	/**
	 * Choices for syslogFacility; its USER constant is unrelated to PasswordTarget.USER.
	 */
	public static enum SyslogFacility
	{
		KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV,
		FTP, NTP, AUDIT, ALERT, CLOCK, LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4,
		LOCAL5, LOCAL6, LOCAL7
	}
	public static enum StationNameMethod {NETBIOS, FQDN, SID};
	
	public static enum AppLanguage {en,cs,de,fr};
	/**
	 * The name() strings of these constants are the values that displayIf and ConditionalValidator
	 * compare passwordTarget against, so renaming a constant changes what those checks match.
	 */
	public static enum PasswordTarget {USER, GROUP};
	/**
	 * Key names shared by the add calls and the IntValueValidator calls in "passwordsafe", so each
	 * validator checks the same key that was declared.
	 */
	private static final String SAFE_ACCESSCODE_MIN_DIGITS = "safeAccessCodeMinDigits";
	private static final String SAFE_ACCESSCODE_MIN_LOWER = "safeAccessCodeMinLower";
	private static final String SAFE_ACCESSCODE_MIN_UPPER = "safeAccessCodeMinUpper";
	private static final String SAFE_ACCESSCODE_MIN_LEN = "safeAccessCodeMinLen";
	private static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";
	/**
	 * Passed as the third argument to the string entries of "swb"; every entry shares this one
	 * array instance.
	 */
	private static final char[] DEFAULT_CONFIG_PASSWORD = "".toCharArray();
	private static final String LOGGING_SECTION_KEY = "logging";
	private static final String SYSLOG_SECTION_KEY = "syslog";

	public SecureWinboxConfigV2(FilePathProvider filePathProvider)
	{
		ConfigSection cs = newSection("swb");
		cs.add("pattern", "cvcvdddcvccvdc", DEFAULT_CONFIG_PASSWORD);
		cs.add("seedBase", "changeit", DEFAULT_CONFIG_PASSWORD).setSecret();
		cs.add("passwordTarget", PasswordTarget.class, PasswordTarget.USER);
		// Only one of adminUser and adminGroup is displayed, depending on passwordTarget; the
		// other keeps its default but is hidden.
		cs.add("adminUser", "Administrator", DEFAULT_CONFIG_PASSWORD).
			displayIf("passwordTarget", new String[]{PasswordTarget.USER.name()});
		cs.add("adminGroup", "Administrators", DEFAULT_CONFIG_PASSWORD).
			displayIf("passwordTarget", new String[]{PasswordTarget.GROUP.name()});
		cs.add("ticketsPass", "", DEFAULT_CONFIG_PASSWORD).setHidden().setOptional();
		cs.add("stationNameMethod", StationNameMethod.class, StationNameMethod.NETBIOS);
		// Each NonEmptyStringValidator is wrapped in a ConditionalValidator keyed on the same
		// passwordTarget value as the matching displayIf, so the displayed name field is the one
		// required to be non-empty.
		cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.USER.name(),
			new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing")));
		cs.addValidator(new ConditionalValidator("passwordTarget", PasswordTarget.GROUP.name(),
			new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing")));
		cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
		// Pattern length is limited to 6 through 100, with backslash set as the unescape character
		// for this check.
		cs.addValidator(new StringLengthValidator("pattern", 6, 100).unescape('\\'));
		// Sets "sectionPassword" as this section's encryption password key; seedBase is
		// additionally flagged secret.
		cs.setEncryptionPasswordKey("sectionPassword");
		
		cs = newSection("general");
		cs.add("lang", AppLanguage.class, AppLanguage.en);
		cs.add("webAddress", "0.0.0.0");
		cs.add("webPort", 8800);
		cs.add("webHTTPMode", WebHTTPMode.class, WebHTTPMode.ENABLED);
		cs.add("httpsPort", 8843);
		// The editor attributes give the keystore field a link that downloads the certificate of
		// the keystore named by httpsKeystore.
		cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys")))
			.setEditorAttrs("{ \"downloadURI\": \"../private/downloadCert?keystore=httpsKeystore\",\"downloadTitle\": \"Download certificate.\" }");
		cs.add("httpsKeystorePassword", "").setSecret();
		cs.add("appPath", "/");
		// The keystore in the keys directory is checked as PKCS12 using the file named by
		// httpsKeystore and the password in httpsKeystorePassword.
		cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
		// Both ports must lie in 1 to 65535, the range of TCP port numbers.
		cs.addValidator(new IntValueValidator("webPort", 1, 65535));
		cs.addValidator(new IntValueValidator("httpsPort", 1, 65535));
		cs.add("showHiddenOptions", false).setHidden();
		cs.add("configVersion", 1).setHidden()
			.setDescription("Configuration file version. DO NOT MODIFY!");
		cs.add("httpMaxTotalConnections", 5000).setHidden()
			.setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden()
			.setDescription("Default number of HTTP threads started.");
		cs.add("unsecureConfigAccess", false).setHidden()
			.setDescription("Allow access to configuration file from web interface even if not secured by password.");
		
		cs = newSection(LOGGING_SECTION_KEY, "Logging", "Diagnostic log configuration");
		DiagnosticLogMode diagnosticLogModeDefault = DiagnosticLogMode.DEFAULT;
		cs.add("diagnosticLogMode", DiagnosticLogMode.class, diagnosticLogModeDefault)
			.setLabel("Diagnostic log").setDescription("Diagnostic log type.");
		cs.add ("diagnosticLogDisplayLines", 10000).setRequired();
		// Lines shown from the diagnostic log must be between 10 and 1000000; the default 10000
		// lies inside that range.
		cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
		
		

		cs = newSectionTemplate(SYSLOG_SECTION_KEY);
		cs.setInstanceIDKey("syslogInstanceID");
		cs.add("syslogEnabled", true);
		cs.add("syslogHost", "localhost").setRequired();
		// 514 is the standard syslog port.
		cs.add("syslogPort", 514).setRequired();
		cs.add("syslogFacility", SyslogFacility.class, SyslogFacility.USER).setRequired();
		
		cs.add("syslogLevelThreshold", LogLevel.class, LogLevel.WARN);
		
		cs = newSection("ldap");
		// LDAP authentication is always enabled when the section is saved
		cs.addBeforeSetCallback(new ConfigValuesProcessor() {
				@Override
				public void process(ConfigValues newVals, Messages msg) {
					newVals.set("enableLDAPAuth", true);
				}
			});
		cs.add("enableLDAPAuth", false).setLabel("Enabled")
				.setDescription("Set to true (checked) to enable LDAP authentication method.").setHidden();
		cs.add("ldapHost", "localhost").setRequired();
		// 636 is the usual port for LDAP over TLS, while ldapSSL defaults to false.
		cs.add("ldapPort", 636).setRequired().setExample("m:cfg.ldapPort.example");
		cs.add("ldapSSL", false);
		
		cs.add("SecureWinBoxMgrFDN").setRequired().setOptional().setExample("e.g. cn=securewinboxmgr,o=org or cn=securewinboxmgr,cn=Users,dc=DOMAIN,dc=local");
		cs.add("SecureWinBoxMgrPassword").setRequired().setOptional().setSecret();
		cs.add("SecureWinBoxUserGroup", "cn=securewinboxuser,o=org").setRequired();
		cs.add("SecureWinBoxAdminGroup", "cn=securewinboxadmin,o=org").setRequired();
		cs.add("userIdAttribute", "cn").setExample("cn, uid, or another unique identifier");
		cs.add("searchBase", "");
		cs.add("ldapConnectionPoolSize", 0);
		
		cs.add("wstrustAuthenticationMode", KShieldAuthMode.class, KShieldAuthMode.NONE);
		cs.add("wstrustServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
		// Multi-value key split on commas, so a stored value "a,b" yields two entries.
		cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');

		// Receives the host, port, SSL and manager credential keys, and is also told to check that
		// both group DNs exist.
		cs.addValidator(new SingleServerLDAPValidator("ldapHost","ldapPort","ldapSSL","SecureWinBoxMgrFDN", "SecureWinBoxMgrPassword")
				.checkObjectExistence(new String[]{"SecureWinBoxUserGroup", "SecureWinBoxAdminGroup"})
		);
		cs.addValidator(new NonEmptyStringValidator("SecureWinBoxMgrPassword", "Missing password value!")
		);
		
		cs = newSection("passwordsafe");
		cs.addFieldSet("m:cfg.accountMgmt.label").setDescription("m:cfg.accountMgmt.desc");
		// The default and the example are the same string.
		cs.add(PASSWORD_SAFE_PATTERN, "cvcvdddcvccvdc").setExample("cvcvdddcvccvdc");
		
		cs.addFieldSet("m:cfg.accessCodePolicy.label").setDescription("m:cfg.accessCodePolicy.desc");
		// With defaults 8, 2, 2 and 1, the three minimum counts add up to 5, which equals the
		// lowest minimum length allowed at 636.
		cs.add(SAFE_ACCESSCODE_MIN_LEN, 8);
		cs.add(SAFE_ACCESSCODE_MIN_UPPER, 2);
		cs.add(SAFE_ACCESSCODE_MIN_LOWER, 2);
		cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 1);
		// Default 0, edited through a TimeInterval editor.
		cs.add("accessCodeTimeout", 0).setEditorType("TimeInterval");
		
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
		
		// Only the generator-pattern check applies here; unlike the "swb" pattern, no
		// StringLengthValidator limits its length.
		cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));				
	}
	
}
