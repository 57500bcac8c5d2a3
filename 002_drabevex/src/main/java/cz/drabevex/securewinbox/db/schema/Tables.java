package cz.drabevex.securewinbox.db.schema;

import cz.drabevex.securewinbox.db.schema.tables.Accounts;
import cz.drabevex.securewinbox.db.schema.tables.Acls;
import cz.drabevex.securewinbox.db.schema.tables.AgentConfigPlatforms;
import cz.drabevex.securewinbox.db.schema.tables.AgentConfigRights;
import cz.drabevex.securewinbox.db.schema.tables.AgentConfigs;
import cz.drabevex.securewinbox.db.schema.tables.Attachments;
import cz.drabevex.securewinbox.db.schema.tables.Attributes;
import cz.drabevex.securewinbox.db.schema.tables.AuditRecords;
import cz.drabevex.securewinbox.db.schema.tables.BoxKeys;
import cz.drabevex.securewinbox.db.schema.tables.BoxMeta;
import cz.drabevex.securewinbox.db.schema.tables.BoxTags;
import cz.drabevex.securewinbox.db.schema.tables.Boxes;
import cz.drabevex.securewinbox.db.schema.tables.ClientLogins;
import cz.drabevex.securewinbox.db.schema.tables.ComplianceProfiles;
import cz.drabevex.securewinbox.db.schema.tables.DomainProperties;
import cz.drabevex.securewinbox.db.schema.tables.DomainUsertags;
import cz.drabevex.securewinbox.db.schema.tables.Domains;
import cz.drabevex.securewinbox.db.schema.tables.ExtApps;
import cz.drabevex.securewinbox.db.schema.tables.Messages;
import cz.drabevex.securewinbox.db.schema.tables.PasswordPresets;
import cz.drabevex.securewinbox.db.schema.tables.Passwords;
import cz.drabevex.securewinbox.db.schema.tables.PermissionBlacklist;
import cz.drabevex.securewinbox.db.schema.tables.PermissionTemplates;
import cz.drabevex.securewinbox.db.schema.tables.ReportSettings;
import cz.drabevex.securewinbox.db.schema.tables.SchemaVersion;
import cz.drabevex.securewinbox.db.schema.tables.Stations;
import cz.drabevex.securewinbox.db.schema.tables.Tags;
import cz.drabevex.securewinbox.db.schema.tables.UserAuthSites;
import cz.drabevex.securewinbox.db.schema.tables.UserBoxPrefs;
import cz.drabevex.securewinbox.db.schema.tables.UserExtApps;
import cz.drabevex.securewinbox.db.schema.tables.UserProperties;
import cz.drabevex.securewinbox.db.schema.tables.UserUsertags;
import cz.drabevex.securewinbox.db.schema.tables.Users;
import cz.drabevex.securewinbox.db.schema.tables.Usertags;
import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;


/**
 * Convenience access to all tables in PUBLIC
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Tables {

    /**
     * The table <code>PUBLIC.accounts</code>.
     */
    public static final Accounts ACCOUNTS = Accounts.ACCOUNTS;

    /**
     * The table <code>PUBLIC.acls</code>.
     */
    public static final Acls ACLS = Acls.ACLS;

    /**
     * The table <code>PUBLIC.agent_config_platforms</code>.
     */
    public static final AgentConfigPlatforms AGENT_CONFIG_PLATFORMS = AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS;

    /**
     * The table <code>PUBLIC.agent_config_rights</code>.
     */
    public static final AgentConfigRights AGENT_CONFIG_RIGHTS = AgentConfigRights.AGENT_CONFIG_RIGHTS;

    /**
     * The table <code>PUBLIC.agent_configs</code>.
     */
    public static final AgentConfigs AGENT_CONFIGS = AgentConfigs.AGENT_CONFIGS;

    /**
     * The table <code>PUBLIC.attachments</code>.
     */
    public static final Attachments ATTACHMENTS = Attachments.ATTACHMENTS;

    /**
     * The table <code>PUBLIC.attributes</code>.
     */
    public static final Attributes ATTRIBUTES = Attributes.ATTRIBUTES;

    /**
     * The table <code>PUBLIC.audit_records</code>.
     */
    public static final AuditRecords AUDIT_RECORDS = AuditRecords.AUDIT_RECORDS;

    /**
     * The table <code>PUBLIC.box_keys</code>.
     */
    public static final BoxKeys BOX_KEYS = BoxKeys.BOX_KEYS;

    /**
     * The table <code>PUBLIC.box_meta</code>.
     */
    public static final BoxMeta BOX_META = BoxMeta.BOX_META;

    /**
     * The table <code>PUBLIC.box_tags</code>.
     */
    public static final BoxTags BOX_TAGS = BoxTags.BOX_TAGS;

    /**
     * The table <code>PUBLIC.boxes</code>.
     */
    public static final Boxes BOXES = Boxes.BOXES;

    /**
     * The table <code>PUBLIC.client_logins</code>.
     */
    public static final ClientLogins CLIENT_LOGINS = ClientLogins.CLIENT_LOGINS;

    /**
     * The table <code>PUBLIC.compliance_profiles</code>.
     */
    public static final ComplianceProfiles COMPLIANCE_PROFILES = ComplianceProfiles.COMPLIANCE_PROFILES;

    /**
     * The table <code>PUBLIC.domain_properties</code>.
     */
    public static final DomainProperties DOMAIN_PROPERTIES = DomainProperties.DOMAIN_PROPERTIES;

    /**
     * The table <code>PUBLIC.domain_usertags</code>.
     */
    public static final DomainUsertags DOMAIN_USERTAGS = DomainUsertags.DOMAIN_USERTAGS;

    /**
     * The table <code>PUBLIC.domains</code>.
     */
    public static final Domains DOMAINS = Domains.DOMAINS;

    /**
     * The table <code>PUBLIC.ext_apps</code>.
     */
    public static final ExtApps EXT_APPS = ExtApps.EXT_APPS;

    /**
     * The table <code>PUBLIC.messages</code>.
     */
    public static final Messages MESSAGES = Messages.MESSAGES;

    /**
     * The table <code>PUBLIC.password_presets</code>.
     */
    public static final PasswordPresets PASSWORD_PRESETS = PasswordPresets.PASSWORD_PRESETS;

    /**
     * The table <code>PUBLIC.passwords</code>.
     */
    public static final Passwords PASSWORDS = Passwords.PASSWORDS;

    /**
     * The table <code>PUBLIC.permission_blacklist</code>.
     */
    public static final PermissionBlacklist PERMISSION_BLACKLIST = PermissionBlacklist.PERMISSION_BLACKLIST;

    /**
     * The table <code>PUBLIC.permission_templates</code>.
     */
    public static final PermissionTemplates PERMISSION_TEMPLATES = PermissionTemplates.PERMISSION_TEMPLATES;

    /**
     * The table <code>PUBLIC.report_settings</code>.
     */
    public static final ReportSettings REPORT_SETTINGS = ReportSettings.REPORT_SETTINGS;

    /**
     * The table <code>PUBLIC.schema_version</code>.
     */
    public static final SchemaVersion SCHEMA_VERSION = SchemaVersion.SCHEMA_VERSION;

    /**
     * The table <code>PUBLIC.stations</code>.
     */
    public static final Stations STATIONS = Stations.STATIONS;

    /**
     * The table <code>PUBLIC.tags</code>.
     */
    public static final Tags TAGS = Tags.TAGS;

    /**
     * The table <code>PUBLIC.user_auth_sites</code>.
     */
    public static final UserAuthSites USER_AUTH_SITES = UserAuthSites.USER_AUTH_SITES;

    /**
     * The table <code>PUBLIC.user_box_prefs</code>.
     */
    public static final UserBoxPrefs USER_BOX_PREFS = UserBoxPrefs.USER_BOX_PREFS;

    /**
     * The table <code>PUBLIC.user_ext_apps</code>.
     */
    public static final UserExtApps USER_EXT_APPS = UserExtApps.USER_EXT_APPS;

    /**
     * The table <code>PUBLIC.user_properties</code>.
     */
    public static final UserProperties USER_PROPERTIES = UserProperties.USER_PROPERTIES;

    /**
     * The table <code>PUBLIC.user_usertags</code>.
     */
    public static final UserUsertags USER_USERTAGS = UserUsertags.USER_USERTAGS;

    /**
     * The table <code>PUBLIC.users</code>.
     */
    public static final Users USERS = Users.USERS;

    /**
     * The table <code>PUBLIC.usertags</code>.
     */
    public static final Usertags USERTAGS = Usertags.USERTAGS;

    /**
     * The table <code>PUBLIC.visible_domains</code>.
     */
    public static final VisibleDomains VISIBLE_DOMAINS = VisibleDomains.VISIBLE_DOMAINS;
}
