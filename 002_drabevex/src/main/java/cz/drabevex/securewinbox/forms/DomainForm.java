/*
 * Builds the declarative definition of the domain edit form as one Config section, "edit.form",
 * under the prefix "domains.". The constructor adds fields in order and groups them into tabs by
 * adding field sets between them. It attaches validators and display conditions that refer to
 * fields by their string keys, and it pulls server-wide values from the passed Config. Those
 * server values serve as examples, as starting values for override fields, and as read-only
 * reference fields. The single helper getStrCfgVal reads optional string settings with a fallback,
 * and init() runs only after every field and validator has been registered.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.ConditionalValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.config.enums.AllowCreateTagsFromRecord;
import cz.drabevex.securewinbox.config.enums.ApplyTemplatesFrom;
import cz.drabevex.securewinbox.config.enums.CustomRecordColumn;
import cz.drabevex.securewinbox.config.enums.KShieldCertSecondFactorMode;
import cz.drabevex.securewinbox.config.enums.SafeBoxDeleteMode;
import cz.drabevex.securewinbox.config.enums.SecondFactorMode;
import cz.drabevex.securewinbox.config.enums.UserInviteMode;
import cz.drabevex.securewinbox.config.enums.WhiteEnvelopeMode;
import cz.drabevex.securewinbox.config.validators.ForbiddenCharsValidator;
import cz.drabevex.securewinbox.config.validators.StringConfigValuesTrimmer;
import cz.drabevex.securewinbox.utils.FormUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance is a complete form definition built in one pass by the constructor, so the fields
 * it offers depend on its two constructor arguments.
 */
public class DomainForm extends Config
{
	/**
	 * Field set type markers passed to setType: the header block, top-level tabs, and groups
	 * nested inside the current tab.
	 */
	private static final String FORM_TAB_INNER = "inner";
	private static final String FORM_TAB = "formTab";
	private static final String FORM_TAB_HEADER = "header";

	/**
	 * Field keys passed to sec.add. Validators and displayIf conditions name fields by these same
	 * strings, so a key must stay identical everywhere it appears in the constructor.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String DOMAIN_NAME = "domainName";
	public static final String LANG = "lang";
	public static final String ENABLE_SHARING = "enableSharing";
	public static final String VISIBLE_DOMAINS = "visibleDomains";
	public static final String AGENT_CONFIGS = "agentConfigs";
	public static final String PASSWORD_SETTINGS = "passwordSettings";
	public static final String PASSWORD_PATTERN = "passwordPattern";
	/**
	 * The _RO keys hold read-only copies of the server-wide password setting, shown while the
	 * domain inherits it.
	 */
	public static final String PASSWORD_PATTERN_RO = "passwordPatternRO";
	public static final String PASSWORD_PRESET = "passwordPreset";
	/**
	 * At most one of PASSWORD_PATTERN_RO and PASSWORD_PRESET_RO is added, depending on the
	 * server's passwordSafeSettings value.
	 */
	public static final String PASSWORD_PRESET_RO = "passwordPresetRO";
	public static final String ENABLED = "enabled";
	public static final String OFFICER_QUORUM = "officerQuorum";
	public static final String DESIRED_OFFICER_COUNT = "desiredOfficerCount";
	public static final String MINIMUM_OFFICER_COUNT = "minimumOfficerCount";
	public static final String WHITE_ENVELOPE_MODE = "whiteEnvelopeMode";
	public static final String CAN_RESET_ACCESS_CODE_KEY = "canResetAccessCode";
	public static final String READ_PERM = "readPerm";
	public static final String CREATE_PERM = "createPerm";
	public static final String WRITE_PERM = "writePerm";
	public static final String DELETE_PERM = "deletePerm";
	public static final String GRANT_PERM = "grantPerm";
	public static final String CREATE_PRIVATE_PERM = "createPrivatePerm";
	public static final String PRIVATE = "privateBox";
	public static final String SAFE_FILE_MAX_SIZE = "safeFileMaxSize";
	public static final String SAFE_FILE_MAX_SIZE_OVERRIDE = "safeFileMaxSizeOverride";
	public static final String SAFE_EXTERNAL_FILES_PATH = "safeExternalFilesPath";
	public static final String COMPLIANCE_PROFILE = "complianceProfile";
	public static final String SAFE_BOX_DELETE_MODE = "safeBoxDeleteMode";
	public static final String SAFE_BOX_DELETE_MODE_OVERRIDE = "safeBoxDeleteModeOverride";
	public static final String USERTAGS = "usertags";
	public static final String APPLY_TEMPLATES_FROM = "applyTemplatesFrom";
	public static final String FORBID_REMEMBER_ACCESS_CODE = "forbidRememberAccessCode";
	public static final String INITIALIZED_USERS_LIMIT = "initializedUsersLimit";
	public static final String SECONDFACTOR_MODE = "secondFactorMode";
	public static final String KSHIELD_CERT_SECOND_FACTOR_MODE = "kShieldCertSecondFactorMode";
	public static final String KSHIELD_CERT_SECOND_FACTOR_MODE_OVERRIDE = "kShieldCertSecondFactorModeOverride";

	public static final String OVERRIDE_ACCESSCODE_REQUIREMENTS = "overrideAccesscodeRequirements";
	public static final String OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS = "overrideLoginPasswordRequirements";

	public static final String DEFAULT_BOX_WATCHING = "defaultBoxWatching";
	public static final String DEFAULT_BOX_ACCESSES_WATCHING = "defaultBoxAccessesWatching";

	public static final String DEFAULT_USER_FEATURE_CBT_CLIENT = "defaultUserFeatureCbtClient";
	public static final String DEFAULT_USER_FEATURE_FILE_MANAGER = "defaultUserFeatureFileManager";
	public static final String DEFAULT_USER_FEATURE_IMPORTER = "defaultUserFeatureImporter";
	public static final String DEFAULT_USER_FEATURE_EXPORTER = "defaultUserFeatureExporter";
	public static final String DEFAULT_USER_FEATURE_HOT_FOLDER = "defaultUserFeatureHotFolder";
	public static final String DEFAULT_USER_FEATURE_UTILIZATION_REPORT = "defaultUserFeatureUtilizationReport";

	/* read-only server values taken from configuration */
	public static final String LOGIN_PASSWORD_MIN_DIGITS_CFG	= "loginPasswordMinDigitsCFG";
	public static final String LOGIN_PASSWORD_MIN_LOWER_CFG 	= "loginPasswordMinLowerCFG";
	public static final String LOGIN_PASSWORD_MIN_UPPER_CFG 	= "loginPasswordMinUpperCFG";
	public static final String LOGIN_PASSWORD_MIN_LEN_CFG 		= "loginPasswordMinLenCFG";
	public static final String LOGIN_PASSWORD_MIN_SPECIAL_CFG 	= "loginPasswordMinSpecialCFG";
	public static final String LOGIN_PASSWORD_MIN_ENTROPY_CFG 	= "loginPasswordMinEntropyCFG";

	public static final String SAFE_ACCESSCODE_MIN_DIGITS_CFG	= "safeAccessCodeMinDigitsCFG";
	public static final String SAFE_ACCESSCODE_MIN_LOWER_CFG	= "safeAccessCodeMinLowerCFG";
	public static final String SAFE_ACCESSCODE_MIN_UPPER_CFG	= "safeAccessCodeMinUpperCFG";
	public static final String SAFE_ACCESSCODE_MIN_LEN_CFG		= "safeAccessCodeMinLenCFG";
	public static final String SAFE_ACCESSCODE_MIN_SPECIAL_CFG	= "safeAccessCodeMinSpecialCFG";
	public static final String SAFE_ACCESSCODE_MIN_ENTROPY_CFG	= "safeAccessCodeMinEntropyCFG";

	/**
	 * newDomain only decides whether the USERTAGS field is added. config is read during
	 * construction for server-wide defaults and is not stored by this class.
	 */
	public DomainForm(boolean newDomain, Config config)
	{

		super("domains.");

		// Every field goes into this one section. Each addFieldSet call is followed by the fields
		// meant to sit under it, so moving an add call places the field after a different field
		// set.
		ConfigSection sec = newSection("edit.form");

		// ID starts at 0 and carries the "stealth" field class instead of being marked hidden like
		// DOMAIN_NAME.
		sec.add(ID, 0).setFieldClass("stealth");
		sec.addFieldSet("headerFieldSet").setType(FORM_TAB_HEADER);
		sec.add(ENABLED, true);
		// NAME is required and has no default value.
		sec.add(NAME).setRequired();
		sec.addValidator(new StringLengthValidator(NAME, 1, 255));
		// The forbidden sequences are a single backslash, an asterisk and a run of three dashes; a
		// name such as "a---b" is rejected with the given message key.
		sec.addValidator(new ForbiddenCharsValidator(NAME, new String[] {"\\","*","---"}, "cfg.domain.name.forbiddenSeqence"));
		// Registered through addBeforeValidateCallback rather than addValidator, alongside the two
		// NAME validators above.
		sec.addBeforeValidateCallback(new StringConfigValuesTrimmer( NAME ));

		// DESCRIPTION defaults to empty, and its length range starts at 0 so an empty description
		// passes.
		sec.add(DESCRIPTION, "");
		sec.addValidator(new StringLengthValidator(DESCRIPTION, 0, 255));

		sec.addFieldSet("m:domains.attributes").setType(FORM_TAB);

		// The limit is added with a string default "" rather than an int, so an unset value is an
		// empty string.
		sec.add(INITIALIZED_USERS_LIMIT, "").setLabel("m:domains.initializedUsersLimit.label").setDescription("m:domains.initializedUsersLimit.desc").setFieldClass("longLabelText_de longLabelText_fr longLabelText_cs");
		// Unlike the password-policy checks below, the ConditionalValidator here is keyed on the
		// limit field itself, not on an override flag. The inner range runs from 0 to
		// Integer.MAX_VALUE.
		sec.addValidator(new ConditionalValidator(INITIALIZED_USERS_LIMIT, new IntValueValidator(INITIALIZED_USERS_LIMIT, 0, Integer.MAX_VALUE)));

		// Hidden from the form but still checked for a length of at most 255.
		sec.add(DOMAIN_NAME, "").setHidden();
		sec.addValidator(new StringLengthValidator(DOMAIN_NAME, 0, 255));

		sec.add(LANG, SecureWinboxConfig.AppLanguage.class);

		// This key is passed as a literal string rather than through a constant.
		sec.add("userInviteMode", UserInviteMode.class ).setLabel("m:cfg.userInviteMode.label").setDescription("m:cfg.userInviteMode.desc").setFieldClass("longLabelText_de longLabelText_cs longLabelText_fr");

		// AGENT_CONFIGS is hidden and multivalued. Its choices come from the
		// "agentConfig.instances" item class.
		sec.add(AGENT_CONFIGS).setHidden().setMultivalue().setItemClass("agentConfig.instances");

		sec.addFieldSet("m:cfg.userSecurity.label").setDescription("m:cfg.userSecurity.desc").setType(FORM_TAB_INNER);

		sec.add(SECONDFACTOR_MODE, SecondFactorMode.class).setFieldClass("secondfactor longLabelText_de longLabelText_fr");

		// The override flag comes first and defaults to false. The mode below it is shown only
		// when the flag equals FormUtil.TRUE.
		sec.add(KSHIELD_CERT_SECOND_FACTOR_MODE_OVERRIDE, false).setFieldClass("longLabelText");
		// When shown, the per-domain mode starts at KShieldCertSecondFactorMode.REQUIRED.
		sec.add(KSHIELD_CERT_SECOND_FACTOR_MODE, KShieldCertSecondFactorMode.REQUIRED).displayIf(KSHIELD_CERT_SECOND_FACTOR_MODE_OVERRIDE, FormUtil.TRUE).setFieldClass("longLabelText");

		/* visible domains */
		sec.addFieldSet("m:domains.visibleDomains").setType(FORM_TAB);
		// Multivalue list whose items come from "domain.instances", holding the domains this one
		// can see.
		sec.add(VISIBLE_DOMAINS).setMultivalue().setItemClass("domain.instances");

		sec.addFieldSet("m:cfg.accountMgmt.desc").setType(FORM_TAB);
		// customRecordColumn is the only enum field in this tab marked optional.
		sec.add("customRecordColumn", CustomRecordColumn.class ).setFieldClass("longLabelText").setOptional();
		sec.add("allowCreateTagsFromRecord", AllowCreateTagsFromRecord.class ).setFieldClass("longLabelText");

		// PRIVATE is edited with the "Radio" editor and defaults to false.
		sec.add(PRIVATE, false).setEditorType("Radio");

		// Same flag-then-value pattern: SAFE_FILE_MAX_SIZE is displayed only while this override
		// is true.
		sec.add(SAFE_FILE_MAX_SIZE_OVERRIDE, false).setLabel("m:domains.safeFileMaxSizeOverride.label").setNote("m:domains.safeFileMaxSizeOverride.desc");
		// The size defaults to 0, is entered with the "ByteSizeUnits" editor and is marked
		// required.
		sec.add(SAFE_FILE_MAX_SIZE, 0).setEditorType("ByteSizeUnits").setLabel("m:domains.safeFileMaxSize.label").setDescription("m:domains.safeFileMaxSize.desc").displayIf(SAFE_FILE_MAX_SIZE_OVERRIDE, FormUtil.TRUE).setRequired();
		// The range runs from 0 to SecureWinboxConfig.SAFE_FILE_MAX_SIZE_LIMIT. The check is not
		// wrapped in a ConditionalValidator, so it is registered regardless of the override flag.
		sec.addValidator(new IntValueValidator(SAFE_FILE_MAX_SIZE, 0, SecureWinboxConfig.SAFE_FILE_MAX_SIZE_LIMIT));

		// The field starts empty. Its example text is the server-wide value of the same key, or ""
		// when the server has none set.
		sec.add(SAFE_EXTERNAL_FILES_PATH, "").setExample(getStrCfgVal(config, SAFE_EXTERNAL_FILES_PATH, ""));

		// The delete mode below defaults to SafeBoxDeleteMode.UNRESTRICTED and shows only when
		// this override is true.
		sec.add(SAFE_BOX_DELETE_MODE_OVERRIDE, false);
		sec.add(SAFE_BOX_DELETE_MODE, SafeBoxDeleteMode.UNRESTRICTED).displayIf(SAFE_BOX_DELETE_MODE_OVERRIDE, FormUtil.TRUE);

		/* by default sharing is enabled */
		sec.add(ENABLE_SHARING, true);

		// A domain-level flag that defaults to false and has its own label and note keys.
		sec.add(FORBID_REMEMBER_ACCESS_CODE, false).setLabel("m:domains.forbidRememberAccessCode.label").setNote("m:domains.forbidRememberAccessCode.desc").setFieldClass("longLabelText_de");

		sec.addFieldSet("m:domains.boxes.watching").setType(FORM_TAB_INNER);

		// The default for watching boxes starts off, as does the default for watching accesses
		// below it.
		sec.add(DEFAULT_BOX_WATCHING, false).setDescription("m:domains.boxes.watching.default.desc").setFieldClass("watching").setFieldClass("longLabelText");
		sec.add(DEFAULT_BOX_ACCESSES_WATCHING, false).setDescription("m:domains.boxes.watching.accesses.default.desc").setFieldClass("watching");

		sec.addFieldSet("m:domain.usertags.label").setDescription("m:cfg.usertags.desc").setType(FORM_TAB);
		// Template source choice added with only the enum class, the same way as LANG.
		sec.add(APPLY_TEMPLATES_FROM, ApplyTemplatesFrom.class).setLabel("m:cfg.applyTemplatesFrom.label").setDescription("m:cfg.applyTemplatesFrom.desc").setFieldClass("longLabelText");
		// The user tags list is added only when editing an existing domain; a new domain's form
		// has no USERTAGS field.
		if (!newDomain) {
			// The tags come from "usertag.instances", and setDisableOnHide(true) is applied to the
			// field.
			sec.add(USERTAGS).setMultivalue().setDisableOnHide(true).setItemClass("usertag.instances").setDescription("m:domains.usertags.valueDesc");
		}

		/* password pattern */
		sec.addFieldSet( "m:domains.secpol" ).setType(FORM_TAB);

		// The server pattern, or the literal fallback when the setting is absent or empty. It is
		// used both as the example for PASSWORD_PATTERN and as the value of PASSWORD_PATTERN_RO.
		String cfgPasswordPattern = getStrCfgVal(config, "passwordSafePattern", "CVCVdddCVCCVdC");

		// The default INHERITED shows neither editable password field; only the read-only server
		// value added below is displayed.
		sec.add(PASSWORD_SETTINGS, PasswordSettings.INHERITED);
		// The pattern is shown only when PASSWORD_SETTINGS equals "PATTERN". The enum's name() is
		// compared as a string, so renaming a constant changes the condition.
		sec.add(PASSWORD_PATTERN, "").setExample(cfgPasswordPattern).setEditorAttrs(FormUtil.maxLengthEditorAttrs(255)).displayIf(PASSWORD_SETTINGS, PasswordSettings.PATTERN.name());
		// The preset picker is shown only for "PRESET" and offers items from "passwordPresets".
		sec.add(PASSWORD_PRESET).setEditorType("TreeSelect").setItemClass("passwordPresets").displayIf(PASSWORD_SETTINGS, PasswordSettings.PRESET.name());

		// The server-wide password mode, read as an enum and falling back to PATTERN.
		SecureWinboxConfig.PasswordSettingsSwbConfig settingsInConfig = config.getEnum("passwordSafeSettings", SecureWinboxConfig.PasswordSettingsSwbConfig.PATTERN);

		// Chooses which read-only server value to show under INHERITED. Any other constant of the
		// server enum adds no read-only field.
		switch(settingsInConfig) {
			case PATTERN:
				// The read-only pattern reuses the PASSWORD_PATTERN label key, so it reads as the
				// inherited value of that same setting.
				sec.add(PASSWORD_PATTERN_RO, cfgPasswordPattern).setReadOnly().setLabel("m:domains.passwordPattern.label").displayIf(PASSWORD_SETTINGS, PasswordSettings.INHERITED.name());
				break;
			case PRESET:
				try {
					// getIntValue can throw ConfigValueException. In that case the stack trace is
					// printed, PASSWORD_PRESET_RO is not added, and the rest of the form is still
					// built.
					Integer cfgPreset = config.getIntValue("passwordSafePreset");
					// The preset is shown read-only with the same "passwordPresets" item class as
					// the editable picker.
					sec.add(PASSWORD_PRESET_RO, cfgPreset)
						.setReadOnly()
						.setLabel("m:domains.passwordPreset.label")
						.setItemClass("passwordPresets")
						.displayIf(PASSWORD_SETTINGS, PasswordSettings.INHERITED.name());
				} catch (ConfigValueException e) {
					e.printStackTrace();
				}
				break;
		}

		// The pattern is checked as a generator pattern, and then for length.
		sec.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_PATTERN));
		// The 0 to 255 length check uses unescape(), and its 255 matches the maxLength editor
		// attribute set on PASSWORD_PATTERN.
		sec.addValidator(new StringLengthValidator(PASSWORD_PATTERN, 0, 255).unescape());

		/* compliance profile */
		sec.add(COMPLIANCE_PROFILE).setEditorType("TreeSelect").setItemClass("complianceProfiles");

		/* user login password policy */
		sec.addFieldSet("m:cfg.userLoginPasswordRequirements.label").setDescription("m:cfg.userLoginPasswordRequirements.desc").setType(FORM_TAB);

		// The login password override defaults to false, which hides the six editable minimum
		// fields that follow.
		sec.add( OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, false).setFieldClass("policy longLabelText_cs");
		// Each editable minimum starts at the server's current value from config.getInt. Turning
		// the override on therefore begins from the server policy; for example, a server minimum
		// length of 8 shows 8.
		sec.add( "loginPasswordMinLen", config.getInt("loginPasswordMinLen")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinLen.label").setDescription("m:cfg.loginPasswordMinLen.desc").setFieldClass("policy");
		sec.add( "loginPasswordMinUpper", config.getInt("loginPasswordMinUpper")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinUpper.label").setDescription("m:cfg.loginPasswordMinUpper.desc").setFieldClass("policy");
		sec.add( "loginPasswordMinLower", config.getInt("loginPasswordMinLower")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinLower.label").setDescription("m:cfg.loginPasswordMinLower.desc").setFieldClass("policy");
		sec.add( "loginPasswordMinDigits", config.getInt("loginPasswordMinDigits")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinDigits.label").setDescription("m:cfg.loginPasswordMinDigits.desc").setFieldClass("policy");
		sec.add( "loginPasswordMinSpecial", config.getInt("loginPasswordMinSpecial")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinSpecial.label").setDescription("m:cfg.loginPasswordMinSpecial.desc").setFieldClass("policy");
		sec.add( "loginPasswordMinEntropy", config.getInt("loginPasswordMinEntropy")).displayIf(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.loginPasswordMinEntropy.label").setDescription("m:cfg.loginPasswordMinEntropy.desc").setFieldClass("policy");

		sec.addFieldSet("m:domain.serverLoginPassPolicy").setType(FORM_TAB_INNER);
		// Read-only copies of the same six server values, added to the inner
		// "serverLoginPassPolicy" group. They give the server baseline next to the domain's
		// overrides.
		sec.add( LOGIN_PASSWORD_MIN_LEN_CFG, config.getInt("loginPasswordMinLen")).setReadOnly().setLabel("m:cfg.loginPasswordMinLen.label").setFieldClass("policyCFG");
		sec.add( LOGIN_PASSWORD_MIN_UPPER_CFG, config.getInt("loginPasswordMinUpper")).setReadOnly().setLabel("m:cfg.loginPasswordMinUpper.label").setFieldClass("policyCFG");
		sec.add( LOGIN_PASSWORD_MIN_LOWER_CFG, config.getInt("loginPasswordMinLower")).setReadOnly().setLabel("m:cfg.loginPasswordMinLower.label").setFieldClass("policyCFG");
		sec.add( LOGIN_PASSWORD_MIN_DIGITS_CFG, config.getInt("loginPasswordMinDigits")).setReadOnly().setLabel("m:cfg.loginPasswordMinDigits.label").setFieldClass("policyCFG");
		sec.add( LOGIN_PASSWORD_MIN_SPECIAL_CFG, config.getInt("loginPasswordMinSpecial")).setReadOnly().setLabel("m:cfg.loginPasswordMinSpecial.label").setFieldClass("policyCFG");
		sec.add( LOGIN_PASSWORD_MIN_ENTROPY_CFG, config.getInt("loginPasswordMinEntropy")).setReadOnly().setLabel("m:cfg.loginPasswordMinEntropy.label").setFieldClass("policyCFG");

		// Each range check is tied to the override flag by ConditionalValidator, the same key the
		// fields' displayIf uses. The minimum length must be from 5 to 100, so a value of 4 fails.
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinLen", 5, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinUpper", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinLower", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinDigits", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinSpecial", 0, 100)));
		// Entropy uses a wider range, 0 to 256, than the character counts, which use 0 to 100.
		sec.addValidator(new ConditionalValidator(OVERRIDE_LOGIN_PASSWORD_REQUIREMENTS, new IntValueValidator("loginPasswordMinEntropy", 0, 256)));

		/* accessCode policy */
		sec.addFieldSet("m:cfg.accessCodePolicy.label").setDescription("m:cfg.accessCodePolicy.desc").setType(FORM_TAB);

		// Access-code overrides mirror the login-password block: a flag that defaults to false and
		// six minimums prefilled from server values.
		sec.add(OVERRIDE_ACCESSCODE_REQUIREMENTS, false).setFieldClass("policy longLabelText_de");

		sec.add( "safeAccessCodeMinLen", config.getInt("safeAccessCodeMinLen")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinLen.label").setDescription("m:cfg.safeAccessCodeMinLen.desc").setFieldClass("policy");
		sec.add( "safeAccessCodeMinUpper", config.getInt("safeAccessCodeMinUpper")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinUpper.label").setDescription("m:cfg.safeAccessCodeMinUpper.desc").setFieldClass("policy");
		sec.add( "safeAccessCodeMinLower", config.getInt("safeAccessCodeMinLower")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinLower.label").setDescription("m:cfg.safeAccessCodeMinLower.desc").setFieldClass("policy");
		sec.add( "safeAccessCodeMinDigits", config.getInt("safeAccessCodeMinDigits")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinDigits.label").setDescription("m:cfg.safeAccessCodeMinDigits.desc").setFieldClass("policy");
		sec.add( "safeAccessCodeMinSpecial", config.getInt("safeAccessCodeMinSpecial")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinSpecial.label").setDescription("m:cfg.safeAccessCodeMinSpecial.desc").setFieldClass("policy");
		sec.add( "safeAccessCodeMinEntropy", config.getInt("safeAccessCodeMinEntropy")).displayIf(OVERRIDE_ACCESSCODE_REQUIREMENTS, FormUtil.TRUE).setLabel("m:cfg.safeAccessCodeMinEntropy.label").setDescription("m:cfg.safeAccessCodeMinEntropy.desc").setFieldClass("policy");

		// The same ranges as for login passwords: length from 5 to 100, counts from 0 to 100, and
		// entropy from 0 to 256, each tied to OVERRIDE_ACCESSCODE_REQUIREMENTS.
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinLen", 5, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinUpper", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinLower", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinDigits", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinSpecial", 0, 100)));
		sec.addValidator(new ConditionalValidator(OVERRIDE_ACCESSCODE_REQUIREMENTS, new IntValueValidator("safeAccessCodeMinEntropy", 0, 256)));

		// Read-only server access-code values, kept in separate _CFG keys so they never share a
		// key with the editable fields.
		sec.addFieldSet("m:domain.serverAccessCodePolicy").setType(FORM_TAB_INNER);
		sec.add( SAFE_ACCESSCODE_MIN_LEN_CFG, config.getInt("safeAccessCodeMinLen")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinLen.label").setFieldClass("policyCFG");
		sec.add( SAFE_ACCESSCODE_MIN_UPPER_CFG, config.getInt("safeAccessCodeMinUpper")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinUpper.label").setFieldClass("policyCFG");
		sec.add( SAFE_ACCESSCODE_MIN_LOWER_CFG, config.getInt("safeAccessCodeMinLower")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinLower.label").setFieldClass("policyCFG");
		sec.add( SAFE_ACCESSCODE_MIN_DIGITS_CFG, config.getInt("safeAccessCodeMinDigits")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinDigits.label").setFieldClass("policyCFG");
		sec.add( SAFE_ACCESSCODE_MIN_SPECIAL_CFG, config.getInt("safeAccessCodeMinSpecial")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinSpecial.label").setFieldClass("policyCFG");
		sec.add( SAFE_ACCESSCODE_MIN_ENTROPY_CFG, config.getInt("safeAccessCodeMinEntropy")).setReadOnly().setLabel("m:cfg.safeAccessCodeMinEntropy.label").setFieldClass("policyCFG");

		/* WhiteBox */

		sec.addFieldSet("m:domains.white.envelopes").setType(FORM_TAB);

		// The white envelope mode is added with only its enum class.
		sec.add(WHITE_ENVELOPE_MODE, WhiteEnvelopeMode.class);
		// Shown only when the mode equals the literal "MANDATORY_WITH_KEY_BACKUP". This is
		// compared as a string and does not refer to an enum constant, so renaming that constant
		// leaves this condition unmatched.
		sec.add(CAN_RESET_ACCESS_CODE_KEY, false).displayIf(WHITE_ENVELOPE_MODE, "MANDATORY_WITH_KEY_BACKUP");

		sec.addFieldSet("m:whitebox.admins.withKeys").setType(FORM_TAB_INNER);

		// The quorum defaults to 2 and must be from 2 to 8.
		sec.add(OFFICER_QUORUM, 2).setFieldClass("longLabelText_de");
		sec.addValidator(new IntValueValidator(OFFICER_QUORUM, 2, 8));
		// The default minimum count is 3 and the default desired count is 5, which fit the dynamic
		// bounds below when the quorum is 2.
		sec.add(MINIMUM_OFFICER_COUNT, 3).setFieldClass("longLabelText_de longLabelText_cs");
		sec.add(DESIRED_OFFICER_COUNT, 5).setFieldClass("longLabelText_de longLabelText_cs");

		// Bounds are derived from the quorum's value, reading the first lambda as the lower bound
		// and the second as the upper, as the toolow/toohigh keys pair them. The minimum must be
		// from quorum+1 to 15: a quorum of 2 allows 3 to 15, and a quorum of 8 allows 9 to 15.
		sec.addValidator(new DynamicIntValueValidator(MINIMUM_OFFICER_COUNT, OFFICER_QUORUM, x -> x + 1, x -> 15, "m:err.minOfficers.toolow", "m:err.minOfficers.toohigh" ));
		// The desired count must be from the minimum up to 2*minimum-1. A minimum of 3 allows 3 to
		// 5, so the default 5 sits at the top; a minimum of 9 allows 9 to 17.
		sec.addValidator(new DynamicIntValueValidator(DESIRED_OFFICER_COUNT, MINIMUM_OFFICER_COUNT, x -> x, x -> 2 * x - 1, "m:err.desiredOfficers.toolow", "m:err.desiredOfficers.toohigh"));

		sec.addFieldSet("m:users.safe.permissions").setType(FORM_TAB);

		// Safe permission flags for the domain, each defaulting to false and each with a note key.
		sec.add(READ_PERM, false).setNote("m:users.readPerm.note");
		sec.add(CREATE_PERM, false).setNote("m:users.createPerm.note");
		sec.add(WRITE_PERM, false).setNote("m:users.writePerm.note");
		sec.add(DELETE_PERM, false).setNote("m:users.deletePerm.note");
		sec.add(GRANT_PERM, false).setNote("m:users.grantPerm.note");
		sec.add(CREATE_PRIVATE_PERM, false).setNote("m:domains.createPrivatePerm.note");

		sec.addFieldSet("m:users.licensedFeatures.default").setDescription("m:users.licensedFeatures.default.desc").setType(FORM_TAB);
		// Licensed features granted by default to users, all starting off. They reuse the users.*
		// label and description keys.
		sec.add(DEFAULT_USER_FEATURE_CBT_CLIENT, false).setLabel("m:users.featureCbtClient.label").setDescription("m:users.featureCbtClient.desc");
		sec.add(DEFAULT_USER_FEATURE_FILE_MANAGER, false).setLabel("m:users.featureFileManager.label").setDescription("m:users.featureFileManager.desc");
		sec.add(DEFAULT_USER_FEATURE_IMPORTER, false).setLabel("m:users.featureImporter.label").setDescription("m:users.featureImporter.desc");
		sec.add(DEFAULT_USER_FEATURE_EXPORTER, false).setLabel("m:users.featureExporter.label").setDescription("m:users.featureExporter.desc");
		sec.add(DEFAULT_USER_FEATURE_HOT_FOLDER, false).setLabel("m:users.featureHotFolder.label").setDescription("m:users.featureHotFolder.desc");
		sec.add(DEFAULT_USER_FEATURE_UTILIZATION_REPORT, false).setLabel("m:users.featureUtilizationReport.label").setDescription("m:users.featureUtilizationReport.desc");

		/* LAST !!! */
		init();
	}

	/**
	 * Returns the server value of key when it exists and is a non-empty string, and defaultVal
	 * otherwise. For example, an absent "passwordSafePattern" or one set to "" both yield the
	 * given fallback.
	 */
	private String getStrCfgVal(Config config, String key, String defaultVal) {
		ConfigValue configValue = config.getValue(key);
		if(configValue != null) {
			// The value is cast to String, so a setting stored under another type throws
			// ClassCastException here instead of falling back.
			String val = (String)configValue.getType().getValue();
			if(StringUtils.isNotEmpty(val)) {
				return val;
			}
		}
		return defaultVal;
	}

	/**
	 * The three password modes for a domain. displayIf conditions compare against name(), so these
	 * constant names act as stored strings.
	 */
	public enum PasswordSettings {
		INHERITED,
		PRESET,
		PATTERN;
	}
}
