/*
 * Collects one shared reference instance for each table of the public schema, so that queries can
 * import a single class and write, for example, Tables.ACCOUNTS.ID. Each constant is copied from
 * the static field of the same name on its table class, so both paths give the identical object
 * and comparison by reference holds. The first read of any constant initializes Tables, which in
 * turn forces the static initializer of every table class listed here.
 */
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
import cz.drabevex.securewinbox.db.schema.tables.Domains;
import cz.drabevex.securewinbox.db.schema.tables.Passwords;
import cz.drabevex.securewinbox.db.schema.tables.SchemaVersion;
import cz.drabevex.securewinbox.db.schema.tables.Stations;
import cz.drabevex.securewinbox.db.schema.tables.Tags;
import cz.drabevex.securewinbox.db.schema.tables.UserAuthSites;
import cz.drabevex.securewinbox.db.schema.tables.UserProperties;
import cz.drabevex.securewinbox.db.schema.tables.Users;
import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;

/**
 * Reference instances of all tables in the schema.
 */
public class Tables {

	/**
	 * Aliased or renamed copies are built from these instances with as or rename. The constants
	 * themselves are final and never reassigned.
	 */
	public static final SchemaVersion SCHEMA_VERSION = SchemaVersion.SCHEMA_VERSION;
	public static final VisibleDomains VISIBLE_DOMAINS = VisibleDomains.VISIBLE_DOMAINS;
	public static final UserAuthSites USER_AUTH_SITES = UserAuthSites.USER_AUTH_SITES;
	/**
	 * The order of these declarations has no effect on the values. Each right-hand side only
	 * triggers its own class's initializer, which builds the instance before returning it.
	 */
	public static final Accounts ACCOUNTS = Accounts.ACCOUNTS;
	public static final Attachments ATTACHMENTS = Attachments.ATTACHMENTS;
	public static final Boxes BOXES = Boxes.BOXES;
	public static final BoxKeys BOX_KEYS = BoxKeys.BOX_KEYS;
	public static final Stations STATIONS = Stations.STATIONS;
	public static final AgentConfigs AGENT_CONFIGS = AgentConfigs.AGENT_CONFIGS;
	public static final Acls ACLS = Acls.ACLS;
	public static final Tags TAGS = Tags.TAGS;
	public static final Passwords PASSWORDS = Passwords.PASSWORDS;
	public static final Users USERS = Users.USERS;
	public static final BoxTags BOX_TAGS = BoxTags.BOX_TAGS;
	public static final Attributes ATTRIBUTES = Attributes.ATTRIBUTES;
	public static final AuditRecords AUDIT_RECORDS = AuditRecords.AUDIT_RECORDS;
	public static final UserProperties USER_PROPERTIES = UserProperties.USER_PROPERTIES;
	public static final AgentConfigPlatforms AGENT_CONFIG_PLATFORMS = AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS;
	public static final BoxMeta BOX_META = BoxMeta.BOX_META;
	public static final AgentConfigRights AGENT_CONFIG_RIGHTS = AgentConfigRights.AGENT_CONFIG_RIGHTS;
	/**
	 * Adding a table means adding its import and one constant here; nothing else in this class
	 * enumerates the tables.
	 */
	public static final Domains DOMAINS = Domains.DOMAINS;
}
