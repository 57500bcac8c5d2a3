/*
 * Declares the application's whole configuration schema: sections of typed keys with defaults,
 * form hints (field sets, display conditions, editor types, examples) and validators. start()
 * resets the configuration, and on its first run it fetches the dynamic enum sources from the
 * Spring context, installs English messages and calls createSections, which runs each section
 * builder once. Builders use newSection for single sections and newSectionTemplate plus an
 * instance ID key for repeatable ones (swb, ldapAgent, ldap, azureAd, syslog). The ldap and
 * azureAd templates share two helpers for attribute mapping and synchronization fields. The public
 * key constants let other code read values under the same strings these builders register.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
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
import cz.drabevex.securewinbox.config.enums.AllowCreateTagsFromRecord;
import cz.drabevex.securewinbox.config.enums.ApplyTemplatesFrom;
import cz.drabevex.securewinbox.config.enums.ArchivingFrequency;
import cz.drabevex.securewinbox.config.enums.CustomRecordColumn;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.config.enums.FullNamePriority;
import cz.drabevex.securewinbox.config.enums.HttpsPublicKeyApiMode;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.config.enums.KShieldCertSecondFactorMode;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.SafeBoxDeleteMode;
import cz.drabevex.securewinbox.config.enums.SecondFactorMode;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.config.enums.UserInviteMode;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;
import cz.drabevex.securewinbox.config.enums.WhiteEnvelopeMode;
import cz.drabevex.securewinbox.config.validators.EDirACLValidator;
import cz.drabevex.securewinbox.config.validators.FilePathValidator;
import cz.drabevex.securewinbox.config.validators.ForbiddenCharsValidator;
import cz.drabevex.securewinbox.config.validators.IntervalValueValidator;
import cz.drabevex.securewinbox.config.validators.LDAPSchemaValidator;
import cz.drabevex.securewinbox.config.validators.PosixPermsValidator;
import cz.drabevex.securewinbox.config.validators.RegexValidator;
import cz.drabevex.securewinbox.ldap.AclProfile;
import cz.drabevex.securewinbox.ldap.DerefAliases;
import cz.drabevex.securewinbox.ldap.GroupUsertag;
import cz.drabevex.securewinbox.ldap.LDAPServerType;
import cz.drabevex.securewinbox.ldap.SingleValueMapping;
import cz.drabevex.securewinbox.ldap.UserStatusSyncMode;
import cz.drabevex.securewinbox.utils.FormUtil;

import java.nio.file.FileSystems;
import java.time.DayOfWeek;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jooq.SQLDialect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * SecureAnyBox configuration
 * 
 */
public class SecureWinboxConfig extends Config {

	/**
	 * Keys of the accessCodePolicy section. Each string is both the key a field is registered
	 * under and the key used to read it, so changing one changes where that value is stored and
	 * looked up.
	 */
	public static final String SAFE_ACCESSCODE_MIN_DIGITS = "safeAccessCodeMinDigits";
	public static final String SAFE_ACCESSCODE_MIN_LOWER = "safeAccessCodeMinLower";
	public static final String SAFE_ACCESSCODE_MIN_UPPER = "safeAccessCodeMinUpper";
	public static final String SAFE_ACCESSCODE_MIN_LEN = "safeAccessCodeMinLen";
	public static final String SAFE_ACCESSCODE_MIN_SPECIAL = "safeAccessCodeMinSpecial";
	public static final String SAFE_ACCESSCODE_MIN_ENTROPY = "safeAccessCodeMinEntropy";
	public static final String ACCESSCODE_TIMEOUT_KEY = "accessCodeTimeout";

	/**
	 * Password safe keys. PASSWORD_SAFE_SETTINGS holds a PasswordSettingsSwbConfig name, and that
	 * name decides whether the pattern field or the preset field is shown and validated.
	 */
	public static final String PASSWORD_SAFE_PATTERN = "passwordSafePattern";
	public static final String PASSWORD_SAFE_PRESET = "passwordSafePreset";
	public static final String PASSWORD_SAFE_SETTINGS = "passwordSafeSettings";
	/**
	 * Default generator pattern for the password safe. The same literal is the default of the
	 * encrypted "pattern" field in the swb template, so changing this constant does not change
	 * that one.
	 */
	public static final String DEFAULT_PASSWORD_SAFE_PATTERN = "CVCVdddCVCCVdC";
	public static final String SAFE_EXTERNAL_FILES_PATH = "safeExternalFilesPath";
	public static final String CUSTOM_RECORD_COLUMN = "customRecordColumn";
	public static final String SAFE_NOT_OFFER_PREV_TAGS = "safeNotOfferPrevTags";
	public static final String ALLOW_CREATE_TAGS_FROM_RECORD = "allowCreateTagsFromRecord";
	public static final String SAFE_FILE_MAX_SIZE = "safeFileMaxSize";
	public static final String SAFE_BOX_DELETE_MODE = "safeBoxDeleteMode";
	public static final String WHITE_ENVELOPE_MODE = "whiteEnvelopeMode";

	

	/**
	 * Keys of the userSecurity section: domain management, invite mode, and the login password
	 * policy flag with its minimum counts.
	 */
	public static final String ALLOW_VISIBLE_DOMAIN_MGMT = "allowVisibleDomainMgmt";
	public static final String USER_INVITE_MODE = "userInviteMode";
	public static final String LOGIN_PASSWORD_POLICY = "loginPasswordPolicy";
	public static final String LOGIN_PASSWORD_MIN_DIGITS = "loginPasswordMinDigits";
	public static final String LOGIN_PASSWORD_MIN_LOWER = "loginPasswordMinLower";
	public static final String LOGIN_PASSWORD_MIN_UPPER = "loginPasswordMinUpper";
	public static final String LOGIN_PASSWORD_MIN_LEN = "loginPasswordMinLen";
	public static final String LOGIN_PASSWORD_MIN_SPECIAL = "loginPasswordMinSpecial";
	public static final String LOGIN_PASSWORD_MIN_ENTROPY = "loginPasswordMinEntropy";
	public static final String KSHIELD_ENABLED_KEY = "kshieldEnabled";
	public static final String SESSION_TIMEOUT = "sessionTimeout";
	public static final String KSHIELD_CERT_SECOND_FACTOR_MODE = "kShieldCertSecondFactorMode";

	/**
	 * The first two priority keys are choices of the FullNamePriority type. The third is a
	 * read-only field whose value is a message key, so it acts as a fixed final step.
	 */
	public static final String USER_FULL_NAME_PRIORITY_1 = "userFullNamePriority1";
	public static final String USER_FULL_NAME_PRIORITY_2 = "userFullNamePriority2";
	public static final String USER_FULL_NAME_PRIORITY_3 = "userFullNamePriority3";

	public static final String USER_REDUCED_NAME_PRIORITY_1 = "userReducedNamePriority1";
	public static final String USER_REDUCED_NAME_PRIORITY_2 = "userReducedNamePriority2";
	public static final String USER_REDUCED_NAME_PRIORITY_3 = "userReducedNamePriority3";
	/**
	 * Shared default for the JDBC password, every keystore password and the encrypted values in
	 * the hidden section. Editing this constant changes all of those defaults at once.
	 */
	public static final String DEFAULT_CONFIG_PASSWORD = "";
	// Security content token password key
	public static final String SC_PASSWORD_TOKEN_KEY = "passwordToken";
	/**
	 * Value counterpart of SC_PASSWORD_TOKEN_KEY. The key itself is registered as an encrypted
	 * hidden field in createSwbSection.
	 */
	public static final String SC_PASSWORD_TOKEN_VALUE = "SC_TOKEN";
	/**
	 * Keys of the auditLogArchiving section. The auto-archive keys are shown only while
	 * AUDIT_LOG_ARCHIVE is true.
	 */
	public static final String AUDIT_LOG_ARCHIVE = "auditLogArchive";
	public static final String AUDIT_LOG_ARCHIVE_AGE_MONTHS = "auditLogArchiveAgeMonths";
	public static final String AUDIT_LOG_AUTO_ARCHIVE = "auditLogAutoArchive";
	public static final String AUDIT_LOG_AUTO_ARCHIVE_FREQUENCY = "auditLogAutoArchiveFrequency";
	public static final String AUDIT_LOG_AUTO_ARCHIVE_DAY_OF_WEEK = "auditLogAutoArchiveDayOfWeek";
	public static final String AUDIT_LOG_AUTO_ARCHIVE_TIME_HOUR = "auditLogAutoArchiveTimeHour";
	public static final String AUDIT_LOG_ARCHIVE_DB_DELETE_BATCH = "auditLogArchiveDbDeleteBatch";
	public static final String AUDIT_LOG_ARCHIVE_DB_LOAD_LIMIT = "auditLogArchiveDbLoadLimit";
	
	/**
	 * Notification keys for the notify section. DOMAIN, GROUP_USERTAGS and USER_STATUS_SYNC are
	 * registered in addSynchronizationFieldset, so they appear in both the ldap and azureAd
	 * templates.
	 */
	public static final String NOTIFY_ENABLED = "notifyEnabled";
	public static final String NOTIFY_ONLY_ENCRYPTED = "notifyOnlyEncrypted";
	public static final String NOTIFY_AGGREGATION = "notifyAggregation";
	public static final String NOTIFY_SELF = "notifySelf";
	public static final String DOMAIN = "domain";
	public static final String GROUP_USERTAGS = "groupUsertags";
	public static final String USER_STATUS_SYNC = "userStatusSync";
	// Hidden configuration section
	static final String HIDDEN_SECTION_KEY = "swbHidden";
	// Logging
	public static final String DIAGNOSTIC_LOG_MODE_KEY = "diagnosticLogMode";
	/**
	 * Per-component log mode keys. Each is registered with the DiagnosticLogMode type name, so all
	 * of them offer the same choices as diagnosticLogMode.
	 */
	public static final String ENGINE_LOG_MODE_KEY = "engineLogMode";
	public static final String SERVICES_LOG_MODE_KEY = "servicesLogMode";
	public static final String RESOURCES_LOG_MODE_KEY = "resourcesLogMode";
	public static final String AUTH_LOG_MODE_KEY = "authLogMode";
	public static final String KSHIELD_LOG_MODE_KEY = "kshieldLogMode";
	/**
	 * License logging flags. The stations and users flags are displayed only while
	 * LOG_LICENSES_ALL is false.
	 */
	public static final String LOG_LICENSES_STATIONS= "logLicensesStations";
	public static final String LOG_LICENSES_USERS= "logLicensesUsers";
	public static final String LOG_LICENSES_ALL= "logLicensesAll";
	
	// Backup
	public static final String BACKUP_ENABLED = "backupEnabled";
	/**
	 * Keys of the backup section. The owner, group and permission keys are displayed only when
	 * both BACKUP_ENABLED and BACKUP_FILE_OVERWRITE_PERMS_KEY are true.
	 */
	public static final String BACKUP_FILE_PATH_KEY = "backupFilePath";
	public static final String BACKUP_FILE_NAME_KEY = "backupFileName";
	public static final String BACKUP_DAYS_KEY = "backupDays";
	public static final String BACKUP_START_TIME_KEY = "backupStartTime";
	public static final String BACKUP_END_TIME_KEY = "backupEndTime";
	public static final String BACKUP_FILE_OVERWRITE_PERMS_KEY = "backupFileOverwritePerms";
	public static final String BACKUP_FILE_OWNER_KEY = "backupFileOwner";
	public static final String BACKUP_FILE_POSIX_GROUP_KEY = "backupFilePosixGroup";
	public static final String BACKUP_FILE_POSIX_PERMS_KEY = "backupFilePosixPerms";
	public static final String APPLY_TEMPLATES_FROM_KEY = "applyTemplatesFrom";
	
	/**
	 * DEFAULT_BACKUP_PATH is a relative name: createBackupSection passes it through
	 * filePathProvider.getPath, and the resolved path becomes the field default.
	 */
	public static final String DEFAULT_BACKUP_FILE_NAME = "secureanybox-backup";
	public static final String DEFAULT_BACKUP_PATH = "backup";
	public static final int DEFAULT_BACKUP_DAYS = 7;
  	public static final String DEFAULT_BACKUP_START_TIME = "00:00";
	public static final String DEFAULT_BACKUP_END_TIME = "00:00";	
	/**
	 * Accepts hours 00 to 23 and minutes 00 or 30 only. "23:30" matches. "24:00" fails on the hour
	 * and "07:15" fails on the minutes.
	 */
	public static final String BACKUP_TIME_PATTERN = "^(0[0-9]|1[0-9]|2[0-3]):[03]0$";
	
	// SMTP
	public static final String SMTP_ENABLED_KEY = "smtpEnabled";
	public static final String SMTP_HOST_KEY = "smtpHost";
	public static final String HOST_PATTERN = "^[^\\s/$.?#0-9-]([^\\s/$.?#]*[^\\s/$.?#-])?([.][^\\s/$.?#0-9-]([^\\s/$.?#]*[^\\s/$.?#-])?)*|[1-9][0-9]{0,2}([.](0|[1-9][0-9]{0,2})){3}$";
	public static final String SMTP_PORT_KEY = "smtpPort";
	public static final String SMTP_USER_NAME_KEY = "smtpUsername";
	public static final String SMTP_PASSWORD_KEY = "smtpPassword";
	public static final String FROM_ADDRESS_KEY = "fromAddress";
	public static final String SMTP_CUSTOM_TIMEOUTS = "smtpCustomTimeouts";
	public static final String SMTP_CONNECTIONTIMEOUT = "smtpConnectiontimeout";
	public static final String SMTP_TIMEOUT = "smtpTimeout";
	public static final String SMTP_WRITETIMEOUT = "smtpWritetimeout";
	public static final String SMTP_SECURITY = "smtpSecurity";
	
	// SQL
	public static final String SQL_DIALECT_KEY = "sqlDialect";
	/**
	 * Keys of the db section. All of them are hidden fields, so they stay off the form and are set
	 * in the file. The defaults select the H2 driver.
	 */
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
	
	// Reset access code
	public static final String CAN_RESET_ACCESS_CODE_KEY = "canResetAccessCode";

	// Config file names
	private static final String CONFIGURATION_FILE_BASE = "configuration.";
	/**
	 * The four file names share the base, giving "configuration.properties", "configuration.new",
	 * "configuration.good" and "configuration.prev".
	 */
	public static final String CONFIGURATION_PROPERTIES = CONFIGURATION_FILE_BASE + "properties";
	public static final String CONFIGURATION_NEW = CONFIGURATION_FILE_BASE + "new";
	public static final String CONFIGURATION_GOOD = CONFIGURATION_FILE_BASE + "good";
	public static final String CONFIGURATION_PREV = CONFIGURATION_FILE_BASE + "prev";
	
	/**
	 * This is the default of SAFE_FILE_MAX_SIZE and also the upper bound of its validator, so the
	 * out-of-the-box value is already the largest one allowed.
	 */
	public static final int SAFE_FILE_MAX_SIZE_LIMIT = 15000000;

	/**
	 * Registered as a hidden field with no default in the logging section.
	 */
	public static final String JS_CLIENT_LOG_KEY = "jsClientLog";
	
	/**
	 * Pool db leaks time warning threshold
	 */
	public static final String DBLEAKDETECTIONTHRESHOLD_KEY = "dbLeakDetectionThreshold";
	
	/**
	 * Pool db leaks time warning threshold for long running operations
	 */
	public static final String DBLEAKDETECTIONTHRESHOLD_LONG_KEY = "dbLeakDetectionThresholdLong";
	
	/**
	 * Hidden db pool size, defaults to 20
	 */
	public static final String HIKARI_POOL_SIZE = "hikariPoolSize";
	

	/**
	 * Hidden db long run pool size, defaults to 20 connections
	 */
	public static final String HIKARI_POOL_LONG_SIZE = "hikariPoolLongSize";

	/**
	 * Injected Spring context, read only inside start() to fetch the enum sources and the resource
	 * bundle provider.
	 */
	@Autowired
	private ApplicationContext spring;
	
	// Dynamic config sections for EnumSourceTypes referencing dynamic config sections...
	private EnumSource domainInstances;
	/**
	 * Enum sources captured by ExtendedEnumType and by the configName field when sections are
	 * built. They must be assigned before createSections runs, or those fields would be built with
	 * null sources.
	 */
	private EnumSource userInstances;
	private EnumSource usertagInstances;
	private EnumSource agentConfigInstances;

	/**
	 * Resolves the relative directories "keys", "files/kshield/" and "backup" into the paths used
	 * by file fields, keystore validators and the backup default.
	 */
	private final FilePathProvider filePathProvider;

	/**
	 * Only stores the path provider. No sections exist until start() is called.
	 */
	public SecureWinboxConfig(FilePathProvider filePathProvider) {
		this.filePathProvider = filePathProvider;
	}

	/**
	 * Resets the configuration on each call, but builds the schema only while domainInstances is
	 * still null, which means only on the first call.
	 */
	public void start() {
		// Clears the configuration and marks it unmodified before any schema work, so a restart
		// begins without pending changes.
		clear();
		setModified(false);
		// domainInstances doubles as the "already built" marker, because it is assigned in the
		// same block that calls createSections.
		if (domainInstances == null) {
			// Get dynamic config sections for EnumSourceTypes referencing dynamic config sections...
            domainInstances = spring.getBean("domainInstances", EnumSource.class);
            userInstances = spring.getBean("userInstances", EnumSource.class);
            usertagInstances = spring.getBean("usertagInstances", EnumSource.class);
        	// Unlike the three sources above, this one is created here over the "swb" section
        	// template. The ldapAgent configName field lists its instances.
        	agentConfigInstances = new SectionInstances(this, "swb", false);
        	
			// English messages are installed before createSections, so the messages are already
			// set while sections are being built.
			setMessages(spring.getBean(ResourceBundleProvider.class).getBundle(Locale.ENGLISH));
			// Runs after the enum sources are assigned, because the sync fieldsets and the swb and
			// ldapAgent templates pass those sources to their fields.
			createSections();
		}
	}
	
	/**
	 * Calls each builder once, in this order. createSwbSection also registers the hidden section,
	 * so that section exists only through this call.
	 */
	private void createSections() {
		// Sections
		createSwbGeneralSection();
		createSwbSection();
		createLDAPAgentSection();
		createGeneralSection();
		createUserSecuritySection();
		createUserDisplayNameSection();
		createBackupSection();
		createDatabaseSection();
		createLoggingSection();
		createAuditLogArchivingSection();
		createSyslogSection();
		createKShieldSection();
		createLDAPSection();
		createAzureAdSection();
		createNotificationSection();
		createPasswordSafeSection();
		createClientEncryptionSection();
		createAccessCodePolicySection();
		createExtFilesSection();
	}

	/**
	 * Builds the passwordsafe section in three field sets: account management options, the
	 * generator policy (pattern or preset), and usertag template scope.
	 */
	private void createPasswordSafeSection() {
		ConfigSection cs = newSection("passwordsafe");
		cs.addFieldSet("m:cfg.accountMgmt.label").setDescription("m:cfg.accountMgmt.desc");
		cs.add(CUSTOM_RECORD_COLUMN, CustomRecordColumn.DESCRIPTION);
		// Hidden flag that defaults to false. The field class only adjusts label width in the
		// form.
		cs.add(SAFE_NOT_OFFER_PREV_TAGS, false).setFieldClass("longLabelText_de").setHidden();
		cs.add(ALLOW_CREATE_TAGS_FROM_RECORD, AllowCreateTagsFromRecord.BY_SAFEBOX_MANAGER).setFieldClass("longLabelText_de longLabelText_fr");
		// Defaults to SAFE_FILE_MAX_SIZE_LIMIT and is edited with a byte-size editor. The
		// validator added further down bounds it from 0 to that same limit.
		cs.add(SAFE_FILE_MAX_SIZE, SAFE_FILE_MAX_SIZE_LIMIT).setEditorType("ByteSizeUnits");
		cs.add(SAFE_BOX_DELETE_MODE, SafeBoxDeleteMode.UNRESTRICTED);
		cs.add(WHITE_ENVELOPE_MODE, WhiteEnvelopeMode.OPTIONAL);
		// The displayIf value is compared as a string with the enum constant name, so it must
		// match a WhiteEnvelopeMode name exactly for the field to appear.
		cs.add(CAN_RESET_ACCESS_CODE_KEY, false).displayIf(WHITE_ENVELOPE_MODE, "MANDATORY_WITH_KEY_BACKUP");

		cs.addFieldSet("m:cfg.safe.security.policy.label").setDescription("m:cfg.safe.security.policy.desc");
		cs.add(PASSWORD_SAFE_SETTINGS, PasswordSettingsSwbConfig.PATTERN);
		// Shown only when the settings value is PATTERN. The editor limits input to 255
		// characters, and the default is also given as the example.
		cs.add(PASSWORD_SAFE_PATTERN, DEFAULT_PASSWORD_SAFE_PATTERN)
			.setExample(DEFAULT_PASSWORD_SAFE_PATTERN)
			.setEditorAttrs(FormUtil.maxLengthEditorAttrs(255))
			.displayIf(PASSWORD_SAFE_SETTINGS, PasswordSettingsSwbConfig.PATTERN.name());
		// Has no default value. It is shown for PRESET and filled from the "passwordPresets" tree
		// list.
		cs.add(PASSWORD_SAFE_PRESET)
			.setEditorType("TreeSelect")
			.setItemClass("passwordPresets")
			.displayIf(PASSWORD_SAFE_SETTINGS, PasswordSettingsSwbConfig.PRESET.name());

		// Applies only while PASSWORD_SAFE_SETTINGS is PRESET, with bounds 1 to Integer.MAX_VALUE,
		// a factor of 1 and the valuemissing message, so the preset is checked only in that mode.
		cs.addValidator(new ConditionalValidator(PASSWORD_SAFE_SETTINGS, PasswordSettingsSwbConfig.PRESET.name(), 
									new IntervalValueValidator(PASSWORD_SAFE_PRESET, 1, Integer.MAX_VALUE, 1, "m:cfg.err.valuemissing")	));
		
		cs.addFieldSet("m:cfg.usertags.label").setDescription("m:cfg.usertags.desc");
		cs.add(APPLY_TEMPLATES_FROM_KEY, ApplyTemplatesFrom.ALL_DOMAINS).setFieldClass("longLabelText_fr longLabelText_de longLabelText_en longLabelText_cs");
		// Bounds the file size from 0 to 15000000. A value of 20000000 is rejected, while the
		// default 15000000 passes.
		cs.addValidator(new IntValueValidator(SAFE_FILE_MAX_SIZE, 0, SAFE_FILE_MAX_SIZE_LIMIT));
		// This validator is added without a condition, so the pattern value is validated whichever
		// settings mode is selected.
		cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_SAFE_PATTERN));
	}
	
	/**
	 * Single-field section. The mode defaults to DISABLED and is edited as radio buttons.
	 */
	private void createClientEncryptionSection() {
		ConfigSection cs = newSection("clientEncryption");
		cs.add("clientEncryptionMode", ClientEncryptionMode.DISABLED).setEditorType("Radio");
	}
	
	
	/**
	 * Builds the access code policy: minimum length and character-class counts, minimum entropy,
	 * timeout, and attempt and ban limits.
	 */
	private void createAccessCodePolicySection() {
		ConfigSection cs = newSection("accessCodePolicy");
		cs.addFieldSet("m:cfg.accessCodePolicy.label").setDescription("m:cfg.accessCodePolicy.desc");
		cs.add(SAFE_ACCESSCODE_MIN_LEN, 10);
		cs.add(SAFE_ACCESSCODE_MIN_UPPER, 0);
		cs.add(SAFE_ACCESSCODE_MIN_LOWER, 0);
		cs.add(SAFE_ACCESSCODE_MIN_DIGITS, 0);
		cs.add(SAFE_ACCESSCODE_MIN_SPECIAL, 0);
		cs.add(SAFE_ACCESSCODE_MIN_ENTROPY, 32);
		// The default length of 10 lies within 5 to 100, and the default entropy of 32 lies within
		// 0 to 512. Class counts accept 0 to 100, so their zero defaults disable those checks.
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LEN, 5, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_UPPER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_LOWER, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_DIGITS, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_SPECIAL, 0, 100));
		cs.addValidator(new IntValueValidator(SAFE_ACCESSCODE_MIN_ENTROPY, 0, 512));
		// 0 is the default of a TimeInterval editor. The attempt and ban fields after it get no
		// validator in this section.
		cs.add(ACCESSCODE_TIMEOUT_KEY, 0).setEditorType("TimeInterval");
		cs.add("maxAccessCodeAttempts", 5);
		cs.add("accessCodeBanMinutes", 10);
	}
	
	/**
	 * Builds the notify section: SMTP connection, optional custom timeouts, authentication, sender
	 * address and notification switches, followed by the validators that tie them together.
	 */
	private void createNotificationSection() {
		ConfigSection cs = newSection("notify");
		cs.addFieldSet("m:cfg.smtpserver.label");
		cs.add(SMTP_ENABLED_KEY, true);
		// Marked required even though it defaults to empty. The negated conditional validator
		// below runs the host regex only once a host is entered.
		cs.add(SMTP_HOST_KEY, "").setRequired();
		cs.add(SMTP_PORT_KEY, 25).setRequired();
		cs.add(SMTP_SECURITY, SMTPSecurity.NONE);		
		cs.add(SMTP_CUSTOM_TIMEOUTS, false);		
		// The three timeouts appear only when SMTP_CUSTOM_TIMEOUTS is "true". Defaults are 5000,
		// 3000 and 5000.
		cs.add(SMTP_CONNECTIONTIMEOUT, 5000).displayIf(SMTP_CUSTOM_TIMEOUTS, "true");		
		cs.add(SMTP_TIMEOUT, 3000).displayIf(SMTP_CUSTOM_TIMEOUTS, "true");		
		cs.add(SMTP_WRITETIMEOUT, 5000).displayIf(SMTP_CUSTOM_TIMEOUTS, "true");		
		cs.addFieldSet("m:cfg.smtpserver.auth.label");
		cs.add(SMTP_USER_NAME_KEY, "");
		// Marked secret. The validator below requires it only when a user name is present.
		cs.add(SMTP_PASSWORD_KEY, "").setSecret();
		cs.add(FROM_ADDRESS_KEY, "").setRequired();
		
		cs.addFieldSet("m:cfg.smtpserver.notification.settings.label");
		cs.add(NOTIFY_ENABLED, false).setFieldClass("longLabelText_de longLabelText_cs");
		cs.add(NOTIFY_ONLY_ENCRYPTED, true).displayIf(NOTIFY_ENABLED, "true");
		// Two hidden flags that default to true and are not bound to any display condition.
		cs.add("notifyOnlyToOwner", true).setHidden();
		cs.add("notifyOnlyToWatchers", true).setHidden();
		cs.add(NOTIFY_SELF, false).displayIf(NOTIFY_ENABLED, "true");
		// Aggregation defaults to 5 and is required, but it is displayed only while notifications
		// are enabled.
		cs.add(NOTIFY_AGGREGATION, 5).displayIf(NOTIFY_ENABLED, "true").setRequired();
		
		// The condition is "host equals empty", negated, so the regex runs only for a non-empty
		// host. An empty host passes this check, and "bad host" fails because whitespace is
		// excluded.
		cs.addValidator(new ConditionalValidator(SMTP_HOST_KEY, "", new StringRegexValidator(SMTP_HOST_KEY, HOST_PATTERN, "m:cfg.err.host.invalid")).negate());
		// Same negated empty-check on the user name: a password becomes mandatory only once a user
		// name is entered.
		cs.addValidator(new ConditionalValidator(SMTP_USER_NAME_KEY, "", new NonEmptyStringValidator(SMTP_PASSWORD_KEY, "m:cfg.err.valuemissing")).negate());
		// The next three validators make host, port and sender address mandatory only while
		// notifications are enabled. With notifications off, those fields may stay empty.
		cs.addValidator(new ConditionalValidator(NOTIFY_ENABLED, "true", 
			  new NonEmptyStringValidator(SMTP_HOST_KEY, "m:cfg.err.valuemissing")));
		cs.addValidator(new ConditionalValidator(NOTIFY_ENABLED, "true", 
			  new NonEmptyStringValidator(SMTP_PORT_KEY, "m:cfg.err.valuemissing")));
		cs.addValidator(new ConditionalValidator(NOTIFY_ENABLED, "true", 
			  new NonEmptyStringValidator(FROM_ADDRESS_KEY, "m:cfg.err.valuemissing")));
	}
	
	/**
	 * Single key with no default, holding the external files path.
	 */
	private void createExtFilesSection() {
		ConfigSection cs = newSection("extFiles");
		cs.add(SAFE_EXTERNAL_FILES_PATH);
	}
	
	
	/**
	 * Repeatable azureAd template. Each instance is identified by azureAdInstanceID and reuses the
	 * ldap labels for its enabled flag.
	 */
	private void createAzureAdSection() {
		ConfigSection cs = newSectionTemplate("azureAd");
		cs.setInstanceIDKey("azureAdInstanceID");
		cs.add("enabled", true).setLabel("m:cfg.ldap.enabled.label").setDescription("m:cfg.ldap.enabled.desc");
		cs.addFieldSet("m:cfg.azureAd.settings").setDescription("m:cfg.azureAd.settings.desc");
		cs.add("tenantId").setRequired();
		cs.add("azureAdDomain").setRequired().setExample("mycompany.onmicrosoft.com");
		cs.add("clientId").setRequired();
		// The client secret is both required and secret, like the other three tenant credentials
		// that are required.
		cs.add("clientSecret").setRequired().setSecret();
		// Attribute mapping
		addAttributeMappingFieldset(cs);
		// Both helpers run after the tenant fields. The mapping helper picks the azure defaults
		// because this section's key is "azureAd".
		addSynchronizationFieldset(cs);
		}

	
	/**
	 * Repeatable ldap template: server list and credentials, search options, validators that
	 * contact the directory, and then the shared mapping and sync fieldsets.
	 */
	private void createLDAPSection() {
		ConfigSection cs = newSectionTemplate("ldap");
		cs.setInstanceIDKey("ldapInstanceID");
		cs.add("enabled", true).setLabel("m:cfg.ldap.enabled.label").setDescription("m:cfg.ldap.enabled.desc");
		cs.addFieldSet("m:cfg.ldap.settings").setDescription("m:cfg.ldap.settings.desc");
		cs.add("ldapServerType", LDAPServerType.GENERIC);
		// A read-only HTML note that skips escaping. It is displayed only for the AD server type
		// and carries an empty description.
		cs.add("ldapInfo", "@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"secureanybox_ad_setup.page\">detailed setup guide.</a>")
			.displayIf("ldapServerType", LDAPServerType.AD.name())
			.setReadOnly()
			.setDescription("")
			.setEditorType("TextDisplay");
		// Nested schema for one server entry: host is required, and port 636 with ssl true are the
		// defaults. The multivalue field below binds a list of these to ServerAddress.
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true);
		cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("loadBalancing", false);
		// The displayIf lists EDIR, AD and GENERIC, so the field shows for exactly those server
		// types.
		cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("mgrPassword").setRequired().setSecret()
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		// Runs only for enabled instances. In order, it checks the connection and the existence of
		// the searchBase object with a 60-second timeout, then the schema including
		// optionalAPIAttributes, and on eDirectory also the ACLs.
		cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(
			new LDAPValidator("ldapServers", "mgrUser", "mgrPassword")
				.checkObjectExistence("searchBase")
				.setTimeout(60, TimeUnit.SECONDS),
			new LDAPSchemaValidator("ldapServers", "mgrUser", "mgrPassword", "optionalAPIAttributes"),
			new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(),
				new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase")))));
		// Only for enabled AD instances, searchBase must be non-empty. This error text is literal,
		// not a message key.
		cs.addValidator(new ConditionalValidator("enabled",
				new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(),
					new NonEmptyStringValidator("searchBase", 
						"Search from the root of the directory tree is not supported with Active Directory. "
						+ "Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))));
		// Added without a condition, so the password must be present even when the instance is
		// disabled.
		cs.addValidator(new NonEmptyStringValidator("mgrPassword", "m:cfg.err.passwordmissing"));
		// Defaults to "root". The shown example comes from a message key.
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		cs.add("derefAliases", DerefAliases.NEVER);
		// 0 is the default. The validator accepts 0 to 1000000000.
		cs.add("searchPageSize", 0).setLabel("m:cfg.searchPageSize.label").setDescription("m:cfg.searchPageSize.desc");
		cs.addValidator(new IntValueValidator("searchPageSize", 0, 1000000000));	
		
		// Both lists are optional, multivalued and separated by commas.
		cs.add("include").setOptional().setMultivalue().setSeparator(',');
		cs.add("exclude").setOptional().setMultivalue().setSeparator(',');
		cs.add("searchFilter", "").setExample("m:cfg.searchFilter.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		// Defaults to 0, with no validator in this section.
		cs.add("ldapConnectionPoolSize", 0);

		addAttributeMappingFieldset(cs);
		addSynchronizationFieldset(cs);
	}

	/**
	 * Shared by the ldap and azureAd templates: target domain, usertag assignments, user status
	 * sync and the periodic sync interval.
	 */
	private void addSynchronizationFieldset(ConfigSection cs) {
		cs.addFieldSet("m:cfg.ldap.synchronization").setDescription("m:cfg.ldap.synchronization.desc");
		// The domain value comes from the domainInstances source. The set() attributes tell the
		// form to load choices from the domains API, using "id" as value and "name" as label from
		// the "domains" array, and to keep the whole object.
		cs.add(DOMAIN, new ExtendedEnumType(DOMAIN, domainInstances))
		 .set("listUri", "../private/api/domains")
		 .set("listValue", "id")
		 .set("listLabel", "name")
		 .set("listData", "domains")
		 .set("objectValue",true);
		cs.add("connectorUsertags").setMultivalue().setItemClass("usertag.instances").setFieldClass("usertags");
		
		// Nested entries pair a groupDN with a usertag, both picked from tree lists. Each entry
		// binds to GroupUsertag, and resource keys are nested under this subschema.
		ConfigSection groupUsetagSubschema = new ConfigSection("groupUsertag");
		groupUsetagSubschema.setNestedResourceKeys(true);
		groupUsetagSubschema.add("groupDN").setRequired().setFieldClass("required").setEditorType("TreeSelect").setItemClass("group.dn");
		groupUsetagSubschema.add("usertag").setEditorType("TreeSelect").setItemClass("usertag.instances").setFieldClass("required");
		cs.add(GROUP_USERTAGS, groupUsetagSubschema, GroupUsertag.class).setMultivalue().setFieldClass("usertags");
		cs.add(USER_STATUS_SYNC, UserStatusSyncMode.ENABLE_TO_DISABLE).setFieldClass("longLabelText_fr");
		cs.add("sync", true);
		// The interval is shown only when sync is on. The validator receives bounds 15 to 10000
		// with factor 60, and the default 3600 gives 3600 / 60 = 60, which lies within those
		// bounds.
		cs.add("synchronizationInterval", 3600).setEditorType("TimeInterval").displayIf("sync", "true").setFieldClass("longLabelText_fr");
		cs.addValidator(new IntervalValueValidator("synchronizationInterval", 
				15, 10000, 60, 
				"m:cfg.synchronizationInterval.outofrange"));
	}

	/**
	 * Adds the user attribute mapping fields. The section key decides between the Graph-style
	 * defaults for azureAd and the directory-style defaults for every other key.
	 */
	private void addAttributeMappingFieldset(ConfigSection cs) {
		// Any key other than "azureAd" gets the directory defaults. For the ldap section this
		// means userIdAttribute "cn", guidAttribute "GUID" and surname "sn".
		final boolean azure = cs.getKey().equals("azureAd");
		cs.addFieldSet("m:cfg.ldap.mapping").setDescription("m:cfg.ldap.mapping.desc");
		// In azureAd the id attribute is fixed to userPrincipalName and hidden. Elsewhere it is an
		// editable field that defaults to "cn".
		if (azure) cs.add("userIdAttribute", "userPrincipalName").setHidden();
		else cs.add("userIdAttribute", "cn"); 
		cs.add("guidAttribute", azure ? "id" : "GUID");
		cs.add("userFirstNameAttribute", "givenName");
		cs.add("userMiddleNameAttribute", "");
		cs.add("userSurnameAttribute", azure ? "surname" : "sn");
		// Display name mapping is on by default only for azureAd, where the attribute defaults to
		// "displayName". For ldap it is off, with an empty attribute.
		cs.add("userDisplayNameMapping", azure);
		cs.add("userDisplayNameAttribute", azure ? "displayName" : "")
			.displayIf("userDisplayNameMapping", "true").setRequired();
		// The attribute is marked required but shown only while mapping is on, so this validator
		// enforces it only in that case.
		cs.addValidator(new ConditionalValidator("userDisplayNameMapping",
				new NonEmptyStringValidator("userDisplayNameAttribute", "m:cfg.err.valuemissing")));			
		cs.add("userShortDisplayNameMapping", false);
		cs.add("userShortDisplayNameAttribute", "").displayIf("userShortDisplayNameMapping", "true").setRequired();
		cs.addValidator(new ConditionalValidator("userShortDisplayNameMapping",
				new NonEmptyStringValidator("userShortDisplayNameAttribute", "m:cfg.err.valuemissing")));			
		// When customMailAttribute is true, the mail attribute, its multi-value mapping mode and,
		// for MATCHED modes, a regex are shown.
		cs.add("customMailAttribute", false).setNote("m:cfg.customMailAttribute.note");
		cs.add("mailAttribute", "mail").setFieldClass("required").displayIf("customMailAttribute", "true");
		cs.add("mailAttributeMapping", SingleValueMapping.FIRST).displayIf("customMailAttribute", "true");
		// Two chained displayIf calls: the regex is shown for a custom mail attribute whose
		// mapping is MATCHED or MATCHED_OR_FIRST.
		cs.add("mailAttributeMappingRegex").setFieldClass("required").displayIf("customMailAttribute", "true")
			.displayIf("mailAttributeMapping", SingleValueMapping.MATCHED.name(), SingleValueMapping.MATCHED_OR_FIRST.name());		
		// One validator instance is shared by both MATCHED branches of the chain below.
		final ConfigValidator regexValidator = new RegexValidator("mailAttributeMappingRegex", "m:cfg.err.regexinvalid");
		// Only with a custom mail attribute: the attribute must be non-empty, and the regex is
		// checked when the mapping is MATCHED or MATCHED_OR_FIRST. The FIRST mapping skips the
		// regex.
		cs.addValidator(new ConditionalValidator("customMailAttribute", new ValidatorChain(
			new NonEmptyStringValidator("mailAttribute", "m:cfg.err.valuemissing"),
			new ConditionalValidator("mailAttributeMapping", SingleValueMapping.MATCHED.name(), regexValidator),
			new ConditionalValidator("mailAttributeMapping", SingleValueMapping.MATCHED_OR_FIRST.name(), regexValidator)
		)));
	}
	
	
	/**
	 * Builds the kshield section: connection settings and polling, then an optional API
	 * certificate with its second-factor mode. Its validators run only while the section is
	 * enabled.
	 */
	private void createKShieldSection() {
		ConfigSection cs = newSection("kshield");
		cs.add(KSHIELD_ENABLED_KEY, true);
		// The field set is displayed only while KSHIELD_ENABLED_KEY is "true".
		cs.addFieldSet("m:kshield.ipFieldset").setDescription("m:kshield.ipFieldset.description").displayIf(KSHIELD_ENABLED_KEY, "true");
		cs.add("kshieldAuthenticationMode", KShieldAuthMode.NONE);
		cs.add("kshieldServerURL", "http://127.0.0.1:8485").setExample("http://127.0.0.1:8485");
		cs.add("kshieldAPIKey");
		// Timeout defaults to 5 and is edited as a time interval. The conditional validator below
		// bounds it from 1 to 300.
		cs.add("kshieldTimeout", 5).setExample("5").setEditorType("TimeInterval");
		cs.add("syncUsersAuthMode", SyncUsersKShieldMode.DEFAULT).setFieldClass("longLabelText_en longLabelText_cs longLabelText_fr");
		cs.add("kshieldPollEnabled", false).setFieldClass("longLabelText_fr");
		// A read-only value rendered through the "template" editor class.
		cs.add("swbNotificationUrl", "t:kshield-notification-url").setReadOnly().setEditorClass("template");
		// Hidden poll interval that defaults to 5000. The validator allows 500 to 3600000 when the
		// section is enabled.
		cs.add("kshieldPoll", 5000).setExample("5000").setHidden();
		// Registered by enum class with no constant, and hidden.
		cs.add("kshieldResponseLevel", ResponseLevel.class).setHidden();
		// These three validators are skipped when KSHIELD_ENABLED_KEY is false, so a disabled
		// section accepts any URL, timeout or poll value.
		cs.addValidator(new ConditionalValidator(KSHIELD_ENABLED_KEY, new KShieldURLValidator("kshieldServerURL", "kshieldAuthenticationMode")));
		cs.addValidator(new ConditionalValidator(KSHIELD_ENABLED_KEY, new IntValueValidator("kshieldTimeout", 1, 300)));
		cs.addValidator(new ConditionalValidator(KSHIELD_ENABLED_KEY, new IntValueValidator("kshieldPoll", 500, 3600000)));
		cs.addFieldSet("m:kshield.certFieldset").setDescription("m:kshield.certFieldset.description").displayIf(KSHIELD_ENABLED_KEY, "true");
		cs.add("apiCertAuthEnabled", false).setNote("m:cfg.apiCertAuthEnabled.note");
		// A file stored under the "files/kshield/" path from filePathProvider. It is shown with a
		// download link only when certificate authentication is enabled.
		cs.add("apiCert", new DirFileProvider(filePathProvider.getPath("files/kshield/"), "apiCert", false))
			.setExample("provide KeyShield SSO API certificate file")
			.setFieldClass("required")
			.set("downloadUri", "t:apicert-download")
			.displayIf("apiCertAuthEnabled", "true");
		// Defaults to REQUIRED and is shown only with apiCertAuthEnabled.
		cs.add(KSHIELD_CERT_SECOND_FACTOR_MODE, KShieldCertSecondFactorMode.REQUIRED)
			.displayIf("apiCertAuthEnabled", "true");
		
		
	}
	/**
	 * Repeatable syslog target. syslogAuditLog switches it between forwarding audit log records
	 * and forwarding diagnostic messages above a level threshold.
	 */
	private void createSyslogSection() {
		ConfigSection cs = newSectionTemplate("syslog");
		cs.setInstanceIDKey("syslogInstanceID");
		cs.add("syslogEnabled", true).setNote("m:cfg.syslogEnabled.desc");
		cs.add("syslogHost", "localhost").setRequired();
		cs.add("syslogPort", 514).setRequired();
		cs.add("syslogFacility", SyslogFacility.USER).setRequired();
		cs.add("syslogAuditLog", false).setEditorType("Radio");
		// With syslogAuditLog true, format and source selection are shown. With it false, only the
		// level threshold is shown.
		cs.add("syslogAuditLogFormat", AuditLogFormat.CSV).displayIf("syslogAuditLog", "true");
		cs.add("syslogLevelThreshold", LogLevel.WARN).displayIf("syslogAuditLog", "false");
		cs.add("syslogAuditLogSrcAll", true).displayIf("syslogAuditLog", "true").setNote("m:cfg.syslogAuditLogSrcAll.desc");
		// The per-source field set needs two conditions: audit log forwarding is on and "all
		// sources" is off.
		cs.addFieldSet("m:cfg.syslogAuditLogSrc.fieldset").setDescription("m:cfg.syslogAuditLogSrc.fieldset.desc")
								.displayIf("syslogAuditLogSrcAll", "false").displayIf("syslogAuditLog", "true");
		// Per-source audit flags that all default to false. They are visible only inside the field
		// set above.
		cs.add("syslogAuditLogSrcSWB", false).setNote("m:cfg.syslogAuditLogSrcSWB.desc");
		cs.add("syslogAuditLogSrcTICKET", false).setNote("m:cfg.syslogAuditLogSrcTICKET.desc");
		cs.add("syslogAuditLogSrcSAFE", false).setNote("m:cfg.syslogAuditLogSrcSAFE.desc");
		cs.add("syslogAuditLogSrcAUTH", false).setNote("m:cfg.syslogAuditLogSrcAUTH.desc");
		cs.add("syslogAuditLogSrcUSER_MANAGEMENT", false).setNote("m:cfg.syslogAuditLogSrcUSER_MANAGEMENT.desc");
		
	}
	
	/**
	 * Syslog facility names, offered as choices for syslogFacility with USER as the default.
	 */
	public enum SyslogFacility {
		KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV, FTP, NTP, AUDIT, ALERT, CLOCK, LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4, LOCAL5, LOCAL6, LOCAL7;
	}
	
	/**
	 * Constants are lowercase because their names are the stored values of "lang", whose default
	 * is AppLanguage.en.
	 */
	public enum AppLanguage {
		en, cs, de, fr
	}
	
	/**
	 * Choices for syslogLevelThreshold, which defaults to WARN.
	 */
	public enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR
	}
	
	/**
	 * Choices for userHelpMode, which defaults to VISIBLE.
	 */
	public enum HelpMode {
		VISIBLE, DISABLE_INTRO_AUTORUN, HIDE_INTROS, HIDDEN
	}
	
	/**
	 * Selects the password safe mode. displayIf and ConditionalValidator compare against name(),
	 * so renaming a constant changes which stored value matches.
	 */
	public enum PasswordSettingsSwbConfig {
		PRESET, PATTERN
	}
	
	private void createLoggingSection() {
		// The title is given as a message key and the description as literal text.
		ConfigSection cs = newSection("logging", "m:cfg.logging.title", "Diagnostic log configuration");
		// Only diagnosticLogMode gets a constant default, DEFAULT. The five component modes are
		// registered with the enum class instead of a constant.
		cs.add(DIAGNOSTIC_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.DEFAULT);
		cs.add(ENGINE_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.class);
		cs.add(SERVICES_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.class);
		cs.add(RESOURCES_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.class);
		cs.add(AUTH_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.class);
		cs.add(KSHIELD_LOG_MODE_KEY, DiagnosticLogMode.class.getSimpleName(), DiagnosticLogMode.class);
		cs.add(JS_CLIENT_LOG_KEY).setHidden();
		// Required. The default 10000 lies within the validator's range of 10 to 1000000.
		cs.add("diagnosticLogDisplayLines", 10000).setRequired();
		cs.addValidator(new IntValueValidator("diagnosticLogDisplayLines", 10, 1000000));
		cs.addFieldSet("m:cfg.logLicenses.fieldset.label").setDescription("m:cfg.logLicenses.fieldset.desc");
		cs.add(LOG_LICENSES_ALL, false);
		// Stations and users can each be selected only while LOG_LICENSES_ALL is false.
		cs.add(LOG_LICENSES_STATIONS, false).displayIf(LOG_LICENSES_ALL,"false");
		cs.add(LOG_LICENSES_USERS, false).displayIf(LOG_LICENSES_ALL,"false");
	}
	/**
	 * Builds audit log archiving: the age threshold, an optional automatic schedule (frequency,
	 * weekday, hour), and hidden database batch sizes.
	 */
	private void createAuditLogArchivingSection() {
		ConfigSection cs = newSection("auditLogArchiving");
		cs.add(AUDIT_LOG_ARCHIVE, false).setNote("m:cfg.auditLogArchive.note");
		// Defaults to 36 months, validated to lie between 1 and 240.
		cs.add(AUDIT_LOG_ARCHIVE_AGE_MONTHS, 36).setRequired().displayIf(AUDIT_LOG_ARCHIVE, "true").setFieldClass("longLabelText_fr");
		cs.addValidator(new IntValueValidator(AUDIT_LOG_ARCHIVE_AGE_MONTHS, 1, 240));
		cs.add(AUDIT_LOG_AUTO_ARCHIVE, false).setNote("m:cfg.auditLogAutoArchive.note").displayIf(AUDIT_LOG_ARCHIVE, "true");
		// Two chained displayIf calls: the frequency appears only when both archiving and
		// automatic archiving are enabled.
		cs.add(AUDIT_LOG_AUTO_ARCHIVE_FREQUENCY, ArchivingFrequency.MONTHLY).displayIf(AUDIT_LOG_ARCHIVE, "true").setRequired()
			.displayIf(AUDIT_LOG_AUTO_ARCHIVE, "true");
		// The weekday is shown only for the listed frequencies, and only when archiving and
		// auto-archiving are both on. Its default is SATURDAY.
		cs.add(AUDIT_LOG_AUTO_ARCHIVE_DAY_OF_WEEK, DayOfWeek.SATURDAY).setRequired().displayIf(AUDIT_LOG_ARCHIVE, "true")
			.displayIf(AUDIT_LOG_AUTO_ARCHIVE, "true")
			.displayIf(AUDIT_LOG_AUTO_ARCHIVE_FREQUENCY, 
					ArchivingFrequency.WEEKLY.name(), 
					ArchivingFrequency.MONTHLY.name(), 
					ArchivingFrequency.QUARTERLY.name(), 
					ArchivingFrequency.SEMIANNUALLY.name(),
					ArchivingFrequency.YEARLY.name()
					);
		// Hour of day. The default 0 lies within the validator's range of 0 to 23.
		cs.add(AUDIT_LOG_AUTO_ARCHIVE_TIME_HOUR, 0).displayIf(AUDIT_LOG_ARCHIVE, "true").displayIf(AUDIT_LOG_AUTO_ARCHIVE, "true").setRequired();
		cs.addValidator(new IntValueValidator(AUDIT_LOG_AUTO_ARCHIVE_TIME_HOUR, 0, 23));
		// Hidden tuning values for the database steps of archiving. Batch defaults to 100 and load
		// limit to 10000, and both must be at least 1.
		cs.add(AUDIT_LOG_ARCHIVE_DB_DELETE_BATCH, 100).setLabel("Audit log archive db delete batch").setHidden();
		cs.addValidator(new IntValueValidator(AUDIT_LOG_ARCHIVE_DB_DELETE_BATCH, 1, Integer.MAX_VALUE));
		cs.add(AUDIT_LOG_ARCHIVE_DB_LOAD_LIMIT, 10000).setLabel("Audit log archive load records limit").setHidden();
		cs.addValidator(new IntValueValidator(AUDIT_LOG_ARCHIVE_DB_LOAD_LIMIT, 1, Integer.MAX_VALUE));
	}
	/**
	 * Every field of the db section is hidden, so these values come only from the configuration
	 * file. The dialect is a jOOQ SQLDialect that defaults to H2.
	 */
	private void createDatabaseSection() {
		ConfigSection cs = newSection("db", "DataSource", "DataSource configuration");
		cs.add(SQL_DIALECT_KEY, SQLDialect.H2).setRequired().setHidden();
		cs.add(JDBC_DRIVER_KEY, DEFAULT_JDBC_DRIVER).setRequired().setHidden();
		cs.add(JDBC_HOST_KEY, DEFAULT_JDBC_HOST).setHidden();
		cs.add(JDBC_SCHEMA_KEY, DEFAULT_JDBC_SCHEMA).setHidden();
		cs.add(JDBC_USERNAME_KEY, "").setHidden();
		cs.add(JDBC_PASSWORD_KEY, DEFAULT_CONFIG_PASSWORD).setHidden();
		// Leak detection thresholds for the normal and long-running pools, both defaulting to 0.
		cs.add(DBLEAKDETECTIONTHRESHOLD_KEY, 0).setHidden();
		cs.add(DBLEAKDETECTIONTHRESHOLD_LONG_KEY, 0).setHidden();
		// Pool sizes for the normal and long-running pools, both 20.
		cs.add(HIKARI_POOL_SIZE, 20).setHidden();
		cs.add(HIKARI_POOL_LONG_SIZE, 20).setHidden();
	}
	
	/**
	 * Builds the general section: listening addresses and ports, HTTPS keystores, app path, proxy
	 * and public-key API settings, the UI preferences and hidden HTTP tuning.
	 */
	private void createGeneralSection() {
		ConfigSection cs = newSection("general");
		cs.add("webAddress", "0.0.0.0").setRequired();
		cs.add("webPort", 8800).setRequired();
		cs.add("webHTTPMode", WebHTTPMode.ENABLED);
		cs.add("redirectToHttps", false);
		cs.add("httpsPort", 8843).setRequired();
		// The keystore file is stored under the "keys" path. The editor attributes JSON adds a
		// link to download the certificate from this keystore.
		cs.add("httpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "httpsKeystore", false))
			.setExample("provide PKCS #12 file")
			.setEditorAttrs(JsonUtils.object().add("downloadURI", "../private/downloadCert?keystore=httpsKeystore").add("downloadTitle", "Download certificate.").add("deferred", false).toString());
		cs.add("httpsKeystorePassword", DEFAULT_CONFIG_PASSWORD).setSecret()
					.setFieldClass("longLabelText_fr");
		cs.addValidator(new StringRegexValidator("webAddress", "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])", "m:errors.address.is.not.valid.ip")); 
		// Applies only in ENABLED HTTP mode. Combining that mode with redirectToHttps is rejected.
		cs.addValidator(new ConditionalValidator("webHTTPMode", WebHTTPMode.ENABLED.name(), new ConfigValidatorBase() {			
			@Override
			protected void setKeys() {
				// Declares redirectToHttps as the key this validator works with.
				addKey("redirectToHttps");				
			}
			
			@Override
			public boolean doValidate(Config config, ConfigSection section,	ConfigValues values, Messages msg) {
				try {
					// If redirect is off, there is no conflict and validation passes.
					if(!values.getBoolean("redirectToHttps")) {
						return true;
					} else {
						// The error is attached to webHTTPMode rather than to redirectToHttps.
						msg.addError("webHTTPMode", "m:errors.webHTTPMode.incompatible.redirectToHttps");
						return false;
					}
				} catch (ConfigValueFormatException e) {
					return true;
				} catch (ConfigValueMissingException e) {
					return true;
				}
			}
		}));		
		// With plain HTTP disabled, an HTTPS keystore must be supplied.
		cs.addValidator(new ConditionalValidator("webHTTPMode", WebHTTPMode.DISABLED.name(), new NonEmptyStringValidator("httpsKeystore", "m:errors.httpsKeystore.mustBeSet.webHTTPMode.false")));
		// Opens the keystore as PKCS12 from the "keys" directory with its password. The first
		// argument is the key that guards the check.
		cs.addValidator(new ConditionalValidator("httpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "httpsKeystore", "httpsKeystorePassword")));
		// Both ports must lie between 1 and 65535. The defaults are 8800 and 8843.
		cs.addValidator(new IntValueValidator("webPort", 1, 65535)); 
		cs.addValidator(new IntValueValidator("httpsPort", 1, 65535)); 
		cs.add("webHostnames").setMultivalue(); 
		cs.add("appPath", "/").setRequired();
		cs.add("appAddress", "");
		// Only warns when appAddress is changed while any swb template instance defines its own
		// appAddress. It never blocks saving.
		cs.addValidator(new ConfigValidatorBase() {	
			@Override
			protected void setKeys() {
				addKey("appAddress");				
			}
			
			@Override
			public boolean doValidate(Config config, ConfigSection section,	ConfigValues values, Messages msg) {
				try {
					// val1 is the value currently in the configuration, and val2 is the value
					// being submitted.
					String val1 = config.get("appAddress");
					String val2 = values.get("appAddress");
					List<ConfigSection> agentConfigs = config.getInstances("swb");
					// No warning when the address is unchanged, when there are no swb instances,
					// or when the alternative registration address is enabled.
					if (StringUtils.equals(val1, val2)
							|| agentConfigs.size() <= 0
							|| config.getOptionalBoolean("altRegAddress", false)) {
						return true;
					} else {
						// Stops at the first instance with a non-blank appAddress, so at most one
						// warning is added. For example, if the second of three instances has an
						// address, the loop warns and returns.
						for(ConfigSection ac : agentConfigs) {
							if (!StringUtils.isBlank(ac.get("appAddress"))) {
								msg.addWarning("appAddress", "m:cfg.appAddress.change.warning");
								return true;
							}
						}
					}
					// Every path, including both exception handlers, returns true. The only effect
					// is the optional warning.
					return true;
				} catch (ConfigValueFormatException e) {
					return true;
				} catch (ConfigValueMissingException e) {
					return true;
				}
			}
		});
		cs.add("lastPageMode", LastPageMode.NONE);
		// Multivalued list separated by commas.
		cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
		cs.add("disableLoginPageCSP", false).setNote("m:cfg.disableLoginPageCSP.note");
		cs.add("httpsPublicKeyApiMode", HttpsPublicKeyApiMode.DISABLED).setFieldClass("longLabelText_de");
		cs.add("proxyHttpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "proxyHttpsKeystore", false))
			.setExample("provide PKCS #12 file")
			.setEditorAttrs(JsonUtils.object().add("downloadURI", "../private/downloadCert?keystore=proxyHttpsKeystore").add("downloadTitle", "Download certificate.").add("deferred", false).toString());
		cs.add("proxyHttpsKeystorePassword", DEFAULT_CONFIG_PASSWORD).setSecret()
						.setFieldClass("longLabelText_de longLabelText_fr");
		// The public key API mode chooses which keystore must exist: LOCAL_HTTPS_KEY requires
		// httpsKeystore, and PROXY_HTTPS_KEY requires proxyHttpsKeystore.
		cs.addValidator(new ConditionalValidator("httpsPublicKeyApiMode", 
				HttpsPublicKeyApiMode.LOCAL_HTTPS_KEY.name(), new NonEmptyStringValidator("httpsKeystore", "m:errors.httpsKeystore.mustBeSet.httpsPublicKeyApiMode.local")));
		cs.addValidator(new ConditionalValidator("httpsPublicKeyApiMode", 
				HttpsPublicKeyApiMode.PROXY_HTTPS_KEY.name(), new NonEmptyStringValidator("proxyHttpsKeystore", "m:errors.proxyHttpsKeystore.mustBeSet.httpsPublicKeyApiMode.proxy")));
		// Same PKCS12 check as for httpsKeystore, applied to the proxy keystore and its own
		// password.
		cs.addValidator(new ConditionalValidator("proxyHttpsKeystore", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "proxyHttpsKeystore", "proxyHttpsKeystorePassword")));
		
		cs.addFieldSet("m:cfg.ui.label").setDescription("m:cfg.ui.desc");
		cs.add("lang", AppLanguage.en);
		cs.add("userHelpMode", HelpMode.VISIBLE);
		cs.add("userAuthDeviceRegistration", false).setHidden();
		// Hidden issuer name that defaults to the application display name from AppInfo.
		cs.add("googleAuthIssuer", AppInfo.getDisplayName()).setHidden();
		cs.add("userAuthCodeMailTimeout", 10).setHidden();
		// The hidden timeout, default 10, must lie between 1 and 65535.
		cs.addValidator(new IntValueValidator("userAuthCodeMailTimeout", 1, 65535));
		cs.add("showHiddenOptions", false).setHidden();
		// Hidden version number that defaults to 1. Its description warns against manual edits.
		cs.add(CONFIG_VERSION_KEY, 1).setHidden().setDescription("Configuration file version. DO NOT MODIFY!");
		
		// Hidden HTTP and connector tuning values that carry literal descriptions, not message
		// keys.
		cs.add("httpMaxTotalConnections", 5000).setHidden().setDescription("Maximum number of concurrent HTTP connections allowed.");
		cs.add("httpDefaultThreads", 20).setHidden().setDescription("Default number of HTTP threads started.");
		cs.add("connectorTestIntervalSeconds", 300).setHidden().setDescription("Time between offline LDAP server tests.");
	}
	
	/**
	 * Builds the userSecurity section: login disclaimer, lockout and session limits, second factor
	 * mode, optional login password rules, and user and domain management options.
	 */
	private void createUserSecuritySection() {
		// User Security
		ConfigSection cs = newSection("userSecurity");
		cs.addFieldSet("m:cfg.userSecurity.label").setDescription("m:cfg.userSecurity.desc");
		// The text area limits input to 2000 characters through its editor attributes.
		cs.add("loginDisclaimer","").setEditorType("TextArea")
				.setEditorAttrs(
						JsonUtils
								.object()
								.add("maxlength", 2000)
								.add("title",
										"").toString());
		cs.add("maxLoginAttempts", 5);
		cs.add("loginBanMinutes", 10);
		cs.add(SESSION_TIMEOUT, 86400).setEditorType("TimeInterval");
		cs.add("secondFactorMode", SecondFactorMode.OPTIONAL).setFieldClass("secondfactor");
		// Bounds 10 to 2880 with factor 60. The default 86400 gives 86400 / 60 = 1440, which lies
		// within those bounds.
		cs.addValidator(new IntervalValueValidator(
				SESSION_TIMEOUT, 10, 2880, 60,								
				"m:cfg.sessionTimeout.outofrange"
				));
		// 0 is allowed for maxLoginAttempts, up to 255. The ban must be at least one minute.
		cs.addValidator(new IntValueValidator("maxLoginAttempts", 0, 255));
		cs.addValidator(new IntValueValidator("loginBanMinutes", 1, 65535));
		
		// When true, the requirements field set below is shown.
		cs.add(LOGIN_PASSWORD_POLICY, false).setFieldClass("longLabelText_fr");
		cs.addFieldSet("m:cfg.userLoginPasswordRequirements.label").setDescription("m:cfg.userLoginPasswordRequirements.desc")
			.displayIf(LOGIN_PASSWORD_POLICY, "true");
		cs.add(LOGIN_PASSWORD_MIN_LEN, 8);
		cs.add(LOGIN_PASSWORD_MIN_UPPER, 2);
		cs.add(LOGIN_PASSWORD_MIN_LOWER, 2);
		cs.add(LOGIN_PASSWORD_MIN_DIGITS, 1);
		cs.add(LOGIN_PASSWORD_MIN_SPECIAL, 0);
		cs.add(LOGIN_PASSWORD_MIN_ENTROPY, 20);
		// The defaults fit their bounds: a length of 8 within 5 to 100, and class minimums 2 + 2 +
		// 1 + 0 = 5, which does not exceed that length. No validator relates the sum to the
		// length.
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_LEN, 5, 100));
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_UPPER, 0, 100));
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_LOWER, 0, 100));
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_DIGITS, 0, 100));
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_SPECIAL, 0, 100));
		cs.addValidator(new IntValueValidator(LOGIN_PASSWORD_MIN_ENTROPY, 0, 512));
		
		cs.addFieldSet("m:cfg.userAndDomainManagement.label").setDescription("m:cfg.userAndDomainManagement.desc");
		cs.add(ALLOW_VISIBLE_DOMAIN_MGMT, true);
		cs.add(USER_INVITE_MODE, UserInviteMode.ASK).setFieldClass("longLabelText_de longLabelText_fr");
	}

	/**
	 * Builds the priority chains for the full and reduced user names. Two selectable steps draw
	 * from the FullNamePriority type, and a read-only third step holds a message key value.
	 */
	private void createUserDisplayNameSection() {
		ConfigSection cs = newSection("userDisplayName");
		cs.addFieldSet("m:cfg.userFullNamePriority.label").setDescription("m:cfg.userFullNamePriority.desc");	
		cs.add(USER_FULL_NAME_PRIORITY_1, "FullNamePriority", FullNamePriority.DISPLAY_NAME);
		cs.add(USER_FULL_NAME_PRIORITY_2, "FullNamePriority", FullNamePriority.COMPOSED_LAST_NAME_FIRST_NAME)
		          .setFieldClass("longLabelText_de longLabelText_fr");
		cs.add(USER_FULL_NAME_PRIORITY_3, "m:users.username").setReadOnly().setFieldClass("longLabelText_de longLabelText_fr");
		
		cs.addFieldSet("m:cfg.userReducedNamePriority.label").setDescription("m:cfg.userReducedNamePriority.desc");	
		// The reduced chain reuses the full name labels. Only its defaults differ:
		// SHORT_DISPLAY_NAME comes first.
		cs.add(USER_REDUCED_NAME_PRIORITY_1, "FullNamePriority", FullNamePriority.SHORT_DISPLAY_NAME)
	      .setLabel("m:cfg.userFullNamePriority1.label");
		cs.add(USER_REDUCED_NAME_PRIORITY_2, "FullNamePriority", FullNamePriority.COMPOSED_LAST_NAME_FIRST_NAME)
	      .setLabel("m:cfg.userFullNamePriority2.label").setFieldClass("longLabelText_de longLabelText_fr");
		cs.add(USER_REDUCED_NAME_PRIORITY_3, "m:users.username").setReadOnly()
	      .setLabel("m:cfg.userFullNamePriority3.label").setFieldClass("longLabelText_de longLabelText_fr");
		
	}
	
	
	/**
	 * Builds the backup section. Fields and validators apply only while backups are enabled, and
	 * the permission fields are adapted to the file system of the running machine.
	 */
	private void createBackupSection() {
		ConfigSection cs = newSection("backup");
		cs.add(BACKUP_ENABLED, true);
		// The default is the "backup" path resolved by filePathProvider, not the bare relative
		// name.
		cs.add(BACKUP_FILE_PATH_KEY, filePathProvider.getPath(DEFAULT_BACKUP_PATH)).setRequired().displayIf(BACKUP_ENABLED, "true");
		cs.add(BACKUP_FILE_NAME_KEY, DEFAULT_BACKUP_FILE_NAME).setRequired().setRequired().displayIf(BACKUP_ENABLED, "true");
		cs.add(BACKUP_DAYS_KEY, DEFAULT_BACKUP_DAYS).displayIf(BACKUP_ENABLED, "true").setFieldClass("longLabelText_fr");
		cs.add(BACKUP_START_TIME_KEY, DEFAULT_BACKUP_START_TIME).displayIf(BACKUP_ENABLED, "true");
		cs.add(BACKUP_END_TIME_KEY, DEFAULT_BACKUP_END_TIME).displayIf(BACKUP_ENABLED, "true").setFieldClass("longLabelText_fr");
		
		// Every backup validator is wrapped in the BACKUP_ENABLED condition, so a disabled backup
		// accepts any stored values.
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, new FilePathValidator(BACKUP_FILE_PATH_KEY, true)));
		// The name must start with a letter and continue with letters, digits, underscores or
		// hyphens. "backup-01" passes, while "1backup" and "my backup" fail.
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, 
				new StringRegexValidator(BACKUP_FILE_NAME_KEY, "^[a-zA-Z][a-zA-Z0-9_-]*$", "m:cfg.err.file.name.invalid")));
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, 
				new IntValueValidator(BACKUP_DAYS_KEY, 1, 65535)));
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, 
				new StringRegexValidator(BACKUP_START_TIME_KEY, BACKUP_TIME_PATTERN, "m:cfg.backup.time.invalid")));
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, 
				new StringRegexValidator(BACKUP_END_TIME_KEY, BACKUP_TIME_PATTERN, "m:cfg.backup.time.invalid")));
		
		// Checks whether the default file system supports the "posix" attribute view. That decides
		// the examples, the visibility of group and permissions, and the backslash check.
		final boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
		cs.add(BACKUP_FILE_OVERWRITE_PERMS_KEY, 	false).displayIf(BACKUP_ENABLED, "true");
		
		// The three ConfigValue references are kept so their examples and visibility can be set
		// after the file system check.
		final ConfigValue owner = cs.add(BACKUP_FILE_OWNER_KEY, "" )
				.displayIf(BACKUP_FILE_OVERWRITE_PERMS_KEY, "true").displayIf(BACKUP_ENABLED, "true");
		final ConfigValue fileGroup =  cs.add(BACKUP_FILE_POSIX_GROUP_KEY, "" )
				.displayIf(BACKUP_FILE_OVERWRITE_PERMS_KEY, "true").displayIf(BACKUP_ENABLED, "true");
		final ConfigValue filePerms = cs.add(BACKUP_FILE_POSIX_PERMS_KEY, "" )
				.displayIf(BACKUP_FILE_OVERWRITE_PERMS_KEY, "true").displayIf(BACKUP_ENABLED, "true");
		
		if (isPosix) {
			owner.setExample("root");
			fileGroup.setExample("root");
			filePerms.setExample("rw-------");
			
			// The backslash check is added only on POSIX file systems whose os.name does not start
			// with "Windows".
			final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
			if (!isWindows) {
				cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, 
						new ForbiddenCharsValidator(BACKUP_FILE_PATH_KEY, "\\", "m:cfg.backupFilePath.forbiddenSeqence")));
			}
			
		} else {
			// Without POSIX support, only the owner stays visible, with a Windows-style example.
			// Group and permissions are hidden.
			owner.setExample("Administrators");
			fileGroup.setHidden();
			filePerms.setHidden();
		}

		// Added on both branches. The permissions validator runs whenever backup is enabled, even
		// when the field is hidden.
		cs.addValidator(new ConditionalValidator(BACKUP_ENABLED, new PosixPermsValidator(BACKUP_FILE_POSIX_PERMS_KEY)));
	}

	/**
	 * Builds the generalSwb section: station display flags and an optional separate registration
	 * endpoint with its own address, port, keystore and host names.
	 */
	private void createSwbGeneralSection() {
		ConfigSection cs = newSection("generalSwb");
		cs.addFieldSet("m:cfg.swb.stations.label").setDescription("m:cfg.swb.stations.desc");
		// Each station flag shows its description key both as description and as note.
		cs.add("stationsStationIp", false).setLabel("m:cfg.stations.stationIp.label").setDescription("m:cfg.stations.stationIp.desc")
												.setNote("m:cfg.stations.stationIp.desc");
		cs.add("stationsTimezone", false).setLabel("m:cfg.stations.timezone.label").setDescription("m:cfg.stations.timezone.desc")
												.setNote("m:cfg.stations.timezone.desc");		
		cs.add("stationsDefaultUser", false).setLabel("m:cfg.stations.defaultUser.label").setDescription("m:cfg.stations.defaultUser.desc")
												.setNote("m:cfg.stations.defaultUser.desc");
		cs.add("stationsRegistered", false).setLabel("m:cfg.stations.registered.label").setDescription("m:cfg.stations.registered.desc")
												.setNote("m:cfg.stations.registered.desc");
		cs.addFieldSet("m:cfg.swb.altAddress.label").setDescription("m:cfg.swb.altAddress.desc");
		// When altRegAddress is false, every registration field is hidden and the three validators
		// below are skipped.
		cs.add("altRegAddress", false);
		cs.add("regAddress", "0.0.0.0").setRequired().displayIf("altRegAddress", "true");
		cs.add("regHttpsPort", 8853).setRequired().displayIf("altRegAddress", "true");
		// The registration keystore lives under the "keys" path, with a certificate download link
		// in the editor attributes.
		cs.add("regHttpsKeystore", new DirFileProvider(filePathProvider.getPath("keys"), "regHttpsKeystore", false))
			.setRequired().displayIf("altRegAddress", "true")
			.setExample("provide PKCS #12 file")
			.setEditorAttrs(JsonUtils.object().add("downloadURI", "../private/downloadCert?keystore=regHttpsKeystore").add("downloadTitle", "Download certificate.").add("deferred", false).toString());
		cs.add("regHttpsKeystorePassword", DEFAULT_CONFIG_PASSWORD).setSecret().displayIf("altRegAddress", "true");
		cs.add("regHostnames").setMultivalue().displayIf("altRegAddress", "true"); 
		// The registration address must pass the same IPv4 regex as webAddress. The keystore must
		// open as PKCS12, and the port must lie between 1 and 65535.
		cs.addValidator(new ConditionalValidator("altRegAddress","true", new StringRegexValidator("regAddress", "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])", "m:errors.address.is.not.valid.ip"))); 
		cs.addValidator(new ConditionalValidator("altRegAddress", "true", new KeyStoreValidator(filePathProvider.getPath("keys"), "PKCS12", "regHttpsKeystore", "regHttpsKeystorePassword")));
		cs.addValidator(new ConditionalValidator("altRegAddress", "true", new IntValueValidator("regHttpsPort", 1, 65535))); 
	}
	
	/**
	 * Builds the repeatable swb template of agent settings, then the hidden section. Most
	 * credential fields use addEncrypted, and setEncryptionPasswordKey names "sectionPassword" as
	 * the section's encryption password key.
	 */
	private void createSwbSection() {
		ConfigSection cs = newSectionTemplate("swb");
		cs.setInstanceIDKey("swbInstanceID");
		cs.add("manageableFromAllDomains", true);
		// The pattern is encrypted and required. It is checked by the generator-pattern validator
		// and by a length validator bounded 6 to 100, with backslash given to unescape.
		cs.addEncrypted("pattern", "CVCVdddCVCCVdC").setRequired()
			.setDescription("m:cfg.sabAgentPattern.desc").setLabel("m:cfg.sabAgentPattern.label");
		
		// Three encrypted fields for character sets that default to empty.
		cs.addEncrypted("patternChars1", "");
		cs.addEncrypted("patternChars2", "");
		cs.addEncrypted("patternChars3", "");

		// The seed base is required and secret. seedBaseVersion is hidden and defaults to 2.
		cs.add("seedBase", new SeedBaseType()).setRequired().setSecret();
		cs.add("appAddress", "").setDescription("m:cfg.agentAppAddress.desc").setLabel("m:cfg.agentAppAddress.label");
		cs.add("seedBaseVersion", 2).setHidden();

		cs.addValidator(new PasswordGeneratorPatternValidator("pattern"));
		cs.addValidator(new StringLengthValidator("pattern", 6, 100).unescape('\\'));
		
		cs.setEncryptionPasswordKey("sectionPassword");
		// Platforms
		cs.add("windowsPlatform", true);
		// Windows is on by default; Linux, Mac and LDAP are off. Each platform's field set below
		// is shown only while its flag is true.
		cs.add("linuxPlatform", false);
		cs.add("macPlatform", false);
		cs.add("ldapPlatform", false);
		cs.addFieldSet("m:cfg.swb.windows.label").setDescription("m:cfg.swb.windows.desc").displayIf("windowsPlatform","true");
		// The target decides whether the admin user or the admin group is shown. Both are
		// encrypted, with the defaults "Administrator" and "Administrators".
		cs.add("passwordTarget", AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		cs.addEncrypted("adminUser", "Administrator").displayIf("passwordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("adminGroup", "Administrators").displayIf("passwordTarget", PasswordTarget.GROUP.name());
		cs.add("stationNameMethod", AgentConfig.DEFAULT_STATION_NAME_METHOD);
		cs.add("updateDefaultPassword", false);
		cs.add("onlineConfig", false);
		// Re-registration is shown only when online configuration is enabled.
		cs.add("reRegisterable", false).displayIf("onlineConfig", "true");
		// Two nested conditions: only on an enabled platform, and only for the matching target, is
		// the admin user or group required. The same layout repeats for Linux, Mac and LDAP.
		cs.addValidator(new ConditionalValidator("windowsPlatform","true",
					new ConditionalValidator("passwordTarget",PasswordTarget.USER.name(),
						new NonEmptyStringValidator("adminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("windowsPlatform","true",
				new ConditionalValidator("passwordTarget",PasswordTarget.GROUP.name(),
						new NonEmptyStringValidator("adminGroup", "m:cfg.err.valuemissing"))));
		
		cs.addFieldSet("m:cfg.swb.linux.label").setDescription("m:cfg.swb.linux.desc").displayIf("linuxPlatform","true");
		cs.add("linuxPasswordTarget", AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		cs.addEncrypted("linuxAdminUser", "root").displayIf("linuxPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("linuxAdminGroup", "users").displayIf("linuxPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("linuxPlatform","true",
				new ConditionalValidator("linuxPasswordTarget",PasswordTarget.USER.name(),
						new NonEmptyStringValidator("linuxAdminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("linuxPlatform","true",
				new ConditionalValidator("linuxPasswordTarget",PasswordTarget.GROUP.name(),
						new NonEmptyStringValidator("linuxAdminGroup", "m:cfg.err.valuemissing"))));

		cs.addFieldSet("m:cfg.swb.mac.label").setDescription("m:cfg.swb.mac.desc").displayIf("macPlatform","true");
		cs.add("macPasswordTarget", AgentConfig.DEFAULT_PASSWORD_TARGET, PasswordTarget.DEFAULT_TARGETS);
		cs.addEncrypted("macAdminUser", "").displayIf("macPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("macAdminGroup", "").displayIf("macPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("macPlatform","true",
					new ConditionalValidator("macPasswordTarget",PasswordTarget.USER.name(),
						new NonEmptyStringValidator("macAdminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("macPlatform","true",
				new ConditionalValidator("macPasswordTarget",PasswordTarget.GROUP.name(),
						new NonEmptyStringValidator("macAdminGroup", "m:cfg.err.valuemissing"))));
		
		cs.addFieldSet("m:cfg.swb.ldap.label").setDescription("m:cfg.swb.ldap.desc").displayIf("ldapPlatform","true");
		// Unlike the other three targets, this field is registered without the
		// PasswordTarget.DEFAULT_TARGETS argument.
		cs.add("ldapPasswordTarget", AgentConfig.DEFAULT_PASSWORD_TARGET);
		cs.addEncrypted("ldapAdminUser", "").setExample("m:cfg.adminUser.example").displayIf("ldapPasswordTarget", PasswordTarget.USER.name());
		cs.addEncrypted("ldapAdminGroup", "").setExample("m:cfg.adminGroup.example").displayIf("ldapPasswordTarget", PasswordTarget.GROUP.name());
		cs.addValidator(new ConditionalValidator("ldapPlatform","true",
					new ConditionalValidator("ldapPasswordTarget",PasswordTarget.USER.name(),
							new NonEmptyStringValidator("ldapAdminUser", "m:cfg.err.valuemissing"))));
		cs.addValidator(new ConditionalValidator("ldapPlatform","true",
						new ConditionalValidator("ldapPasswordTarget",PasswordTarget.GROUP.name(),
								new NonEmptyStringValidator("ldapAdminGroup", "m:cfg.err.valuemissing"))));

		cs.addFieldSet("m:cfg.swb.users.label").setDescription("m:cfg.swb.users.desc");
		// These three lists draw their items from the domain, user and usertag enum sources
		// assigned in start(), and setEnumList makes each one a list of those values.
		cs.add("configDomains", new ExtendedEnumType("configDomains", domainInstances)).setEnumList()
			.setItemClass("configDomain.instances");
		cs.add("configUsers", new ExtendedEnumType("configUsers", userInstances)).setEnumList()
			.setItemClass("configUser.instances");
		cs.add("configUsertags", new ExtendedEnumType("configUsertags", usertagInstances)).setEnumList()
			.setItemClass("configUsertag.instances");
		
		// Hidden section
		ConfigSection cs2 = newSection(HIDDEN_SECTION_KEY);
		// The hidden section is created here rather than in createSections, so it exists only
		// because createSwbSection runs. Both values are encrypted and hidden, and ticketsPass is
		// optional.
		cs2.addEncrypted(SC_PASSWORD_TOKEN_KEY, DEFAULT_CONFIG_PASSWORD).setHidden();
		cs2.addEncrypted("ticketsPass", DEFAULT_CONFIG_PASSWORD).setHidden().setOptional();
	}
	
	
	/**
	 * Builds the repeatable ldapAgent template. It has its own server list, search options and
	 * AD-only user settings, and configName links each instance to an swb template instance by
	 * name.
	 */
	private void createLDAPAgentSection() {
		ConfigSection cs = newSectionTemplate("ldapAgent");
		cs.setInstanceIDKey("ldapAgentInstanceID");
		cs.add("enabled", true).setDescription("m:cfg.enabled.desc");
		cs.addFieldSet("m:cfg.ldap.settings").setDescription("m:cfg.ldap.settings.desc");
		cs.add("ldapServerType", LDAPServerType.GENERIC);
		cs.add("ldapInfo", "@noescape:To prepare your Active Directory, please follow the provided <a target=\"_blank\"  href=\"secureanybox_agent_ad_setup.page\">detailed setup guide.</a>")
			.setReadOnly()
			.setDescription("")
			.setEditorType("TextDisplay")
			.displayIf("ldapServerType", LDAPServerType.AD.name());
		ConfigSection ldapServerSubschema = new ConfigSection("ldapServer");
		// Unlike the ldap section's server subschema, this one nests its resource keys and adds a
		// note to ssl.
		ldapServerSubschema.setNestedResourceKeys(true);
		ldapServerSubschema.add("host").setRequired();
		ldapServerSubschema.add("port", 636).setRequired();
		ldapServerSubschema.add("ssl", true).setNote("m:cfg.ldapServer.ssl.note");
		cs.add("ldapServers", ldapServerSubschema, ServerAddress.class).setMultivalue().setRequired();
		cs.add("mgrUser").setRequired().setExample("m:cfg.mgrUser.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("mgrPassword").setRequired().setSecret()
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchBase", "root").setExample("m:cfg.searchBase.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchSubtree", true).setNote("m:cfg.searchSubtree.note");
		cs.add("derefAliases", DerefAliases.NEVER);
		cs.add("searchFilter", "").setLabel("m:cfg.searchFilter.LDAPagent.label").setDescription("m:cfg.searchFilter.LDAPagent.desc").setExample("m:cfg.searchFilter.example")
			.displayIf("ldapServerType", LDAPServerType.EDIR.name(), LDAPServerType.AD.name(), LDAPServerType.GENERIC.name());
		cs.add("searchPageSize", 0).setLabel("m:cfg.searchPageSizeLDAP.label").setDescription("m:cfg.searchPageSizeLDAP.desc");
		
		// Choices come from agentConfigInstances (instances of the swb template), loaded from the
		// agentConfigs API with "name" as both label and value.
		cs.add("configName", agentConfigInstances).setRequired()
			.set("listUri", "../private/api/agentConfigs")
			.set("listLabel", "name")
			.set("listValue", "name")
			.set("listData", "configs");
		// Both fields are shown only for AD. The id attribute defaults to "sAMAccountName".
		cs.add("defaultUserDomain", "").displayIf("ldapServerType", LDAPServerType.AD.name());
		cs.add("userIdAttribute", "sAMAccountName").displayIf("ldapServerType", LDAPServerType.AD.name());
		// Runs only for enabled instances. It checks the connection and the searchBase, then
		// eDirectory ACLs with the AGENT profile. Unlike the ldap section, it sets no explicit
		// timeout and has no schema validator.
		cs.addValidator(new ConditionalValidator("enabled", new ValidatorChain(
				new LDAPValidator("ldapServers", "mgrUser", "mgrPassword").checkObjectExistence("searchBase"),
				new ConditionalValidator("ldapServerType", LDAPServerType.EDIR.name(),
					new EDirACLValidator("ldapServers", "mgrUser", "mgrPassword", "searchBase", AclProfile.AGENT)))));
		// AD instances must name a searchBase, enforced with the same literal message as in the
		// ldap section.
		cs.addValidator(new ConditionalValidator("enabled",
				new ConditionalValidator("ldapServerType", LDAPServerType.AD.name(),
					new NonEmptyStringValidator("searchBase", 
						"Search from the root of the directory tree is not supported with Active Directory. "
						+ "Please specify search base at least at the domain level (e.g dc=domain,dc=local)."))));
		cs.addValidator(new NonEmptyStringValidator("mgrPassword", "m:cfg.err.passwordmissing"));
		// A negated empty-check: for an enabled instance with a non-empty defaultUserDomain,
		// userIdAttribute must be non-empty. With an empty domain, the attribute may be blank.
		cs.addValidator(new ConditionalValidator("enabled",
					new ConditionalValidator("defaultUserDomain", "",
						new NonEmptyStringValidator("userIdAttribute", "Missing userIdAttribute value!")).negate()));
		// Same bounds as the ldap section's page size: 0 to 1000000000, with 0 as the default.
		cs.addValidator(new IntValueValidator("searchPageSize", 0, 1000000000));
			
	}
	
	
	

	
	
}
