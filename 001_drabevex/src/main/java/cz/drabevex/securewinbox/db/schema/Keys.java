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
import cz.drabevex.securewinbox.db.schema.tables.records.AccountsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigPlatformsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigRightsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AgentConfigsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AttachmentsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AttributesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AuditRecordsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxTagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.SchemaVersionRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.StationsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.TagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserAuthSitesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserPropertiesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UsersRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.VisibleDomainsRecord;

import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.AbstractKeys;

/**
 * A class modelling identities, unique keys and foreign key relationships between tables
 */
public class Keys {

	// -------------------------------------------------------------------------
	// IDENTITY definitions
	// -------------------------------------------------------------------------

	public static final Identity<AccountsRecord, Integer> IDENTITY_ACCOUNTS = Identities.IDENTITY_ACCOUNTS;
	/**
	 * Each identity names the ID column the database fills on insert; jOOQ uses it to copy the
	 * generated value back into an UpdatableRecord after store(), so a new row's ID is known
	 * without a second query.
	 */
	public static final Identity<AttachmentsRecord, Integer> IDENTITY_ATTACHMENTS = Identities.IDENTITY_ATTACHMENTS;
	public static final Identity<BoxesRecord, Integer> IDENTITY_BOXES = Identities.IDENTITY_BOXES;
	public static final Identity<StationsRecord, Integer> IDENTITY_STATIONS = Identities.IDENTITY_STATIONS;
	public static final Identity<TagsRecord, Integer> IDENTITY_TAGS = Identities.IDENTITY_TAGS;
	public static final Identity<PasswordsRecord, Integer> IDENTITY_PASSWORDS = Identities.IDENTITY_PASSWORDS;
	public static final Identity<UsersRecord, Integer> IDENTITY_USERS = Identities.IDENTITY_USERS;
	public static final Identity<AttributesRecord, Integer> IDENTITY_ATTRIBUTES = Identities.IDENTITY_ATTRIBUTES;
	/**
	 * Audit records are the only identity here typed Long rather than Integer, so their IDs use
	 * Java's 64-bit range while every other identity is limited to 32 bits.
	 */
	public static final Identity<AuditRecordsRecord, Long> IDENTITY_AUDIT_RECORDS = Identities.IDENTITY_AUDIT_RECORDS;
	public static final Identity<AgentConfigRightsRecord, Integer> IDENTITY_AGENT_CONFIG_RIGHTS = Identities.IDENTITY_AGENT_CONFIG_RIGHTS;
	public static final Identity<DomainsRecord, Integer> IDENTITY_DOMAINS = Identities.IDENTITY_DOMAINS;

	// -------------------------------------------------------------------------
	// UNIQUE and PRIMARY KEY definitions
	// -------------------------------------------------------------------------

	public static final UniqueKey<SchemaVersionRecord> SCHEMA_VERSION_PK = UniqueKeys.SCHEMA_VERSION_PK;
	/**
	 * Composite key on the (DOMAIN_ID, VISIBLE_DOMAIN_ID) pair: the pair (3, 7) can occur in only
	 * one row, while (7, 3) is a different pair and may exist alongside it.
	 */
	public static final UniqueKey<VisibleDomainsRecord> CONSTRAINT_E = UniqueKeys.CONSTRAINT_E;
	/**
	 * Composite key on (USER_ID, SITE_KEY), so each user has at most one row per site key, while
	 * the same site key may appear for many users.
	 */
	public static final UniqueKey<UserAuthSitesRecord> CONSTRAINT_DA = UniqueKeys.CONSTRAINT_DA;

	/**
	 * Single-column ID keys such as this one are the targets that the foreign-key section points
	 * at; the quoted string given to each factory call is the database constraint name, passed
	 * through unchanged.
	 */
	public static final UniqueKey<AccountsRecord> CONSTRAINT_8 = UniqueKeys.CONSTRAINT_8;
	public static final UniqueKey<AttachmentsRecord> CONSTRAINT_D = UniqueKeys.CONSTRAINT_D;
	/**
	 * Second key on attachments, over (BOX_ID, ATTRIBUTE_NAME, NAME): within one box and one
	 * attribute an attachment name may appear once, and a duplicate triple is rejected by the
	 * database.
	 */
	public static final UniqueKey<AttachmentsRecord> ATBOXNAME_KEY = UniqueKeys.ATBOXNAME_KEY;
	public static final UniqueKey<BoxesRecord> CONSTRAINT_5 = UniqueKeys.CONSTRAINT_5;
	/**
	 * Keyed by (BOX_ID, USER_ID), so at most one box-key row exists for each pairing of a box with
	 * a user.
	 */
	public static final UniqueKey<BoxKeysRecord> CONSTRAINT_86 = UniqueKeys.CONSTRAINT_86;
	public static final UniqueKey<BoxKeysRecord> CONSTRAINT_863 = UniqueKeys.CONSTRAINT_863;
	public static final UniqueKey<StationsRecord> CONSTRAINT_4 = UniqueKeys.CONSTRAINT_4;
	/**
	 * Agent configs carry a key on ID, which platform rows reference, and a second key on
	 * (CONFIG_NAME, DOMAIN_ID) for lookups by name.
	 */
	public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_22 = UniqueKeys.CONSTRAINT_22;
	/**
	 * With CONFIG_NAME and DOMAIN_ID together unique, a config name can repeat across domains but
	 * only once inside a single domain.
	 */
	public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_222 = UniqueKeys.CONSTRAINT_222;
	/**
	 * ACL rows are keyed by (BOX_ID, USER_ID), so a user has at most one ACL entry per box.
	 */
	public static final UniqueKey<AclsRecord> CONSTRAINT_2 = UniqueKeys.CONSTRAINT_2;
	public static final UniqueKey<AclsRecord> CONSTRAINT_2D = UniqueKeys.CONSTRAINT_2D;
	public static final UniqueKey<TagsRecord> CONSTRAINT_3 = UniqueKeys.CONSTRAINT_3;
	public static final UniqueKey<PasswordsRecord> CONSTRAINT_C = UniqueKeys.CONSTRAINT_C;
	public static final UniqueKey<UsersRecord> CONSTRAINT_CE = UniqueKeys.CONSTRAINT_CE;
	/**
	 * Box tags are a link table keyed by (BOX_ID, TAG_ID); attaching the same tag to the same box
	 * twice breaks this key.
	 */
	public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D = UniqueKeys.CONSTRAINT_863D;
	public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D5 = UniqueKeys.CONSTRAINT_863D5;
	public static final UniqueKey<AttributesRecord> CONSTRAINT_1 = UniqueKeys.CONSTRAINT_1;
	public static final UniqueKey<AuditRecordsRecord> CONSTRAINT_3B = UniqueKeys.CONSTRAINT_3B;
	/**
	 * Keyed by (USER_ID, PROPERTY), so each user holds at most one row per property name.
	 */
	public static final UniqueKey<UserPropertiesRecord> CONSTRAINT_18 = UniqueKeys.CONSTRAINT_18;
	/**
	 * Keyed by (AGENT_CONFIG_ID, PLATFORM): one row per platform for each agent config.
	 */
	public static final UniqueKey<AgentConfigPlatformsRecord> CONSTRAINT_53 = UniqueKeys.CONSTRAINT_53;
	/**
	 * Box metadata is keyed by (BOX_ID, USER_ID), one row for each box and user pairing.
	 */
	public static final UniqueKey<BoxMetaRecord> CONSTRAINT_863A = UniqueKeys.CONSTRAINT_863A;
	public static final UniqueKey<AgentConfigRightsRecord> CONSTRAINT_34 = UniqueKeys.CONSTRAINT_34;
	/**
	 * Lists DOMAIN_ID before CONFIG_NAME; field order inside a composite key is the order jOOQ
	 * reports and compares columns in.
	 */
	public static final UniqueKey<AgentConfigRightsRecord> AC_NAME_KEY = UniqueKeys.AC_NAME_KEY;
	public static final UniqueKey<DomainsRecord> CONSTRAINT_6D = UniqueKeys.CONSTRAINT_6D;

	// -------------------------------------------------------------------------
	// FOREIGN KEY definitions
	// -------------------------------------------------------------------------

	public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDID_FKEY = ForeignKeys.VDID_FKEY;
	/**
	 * Visible domains hold two foreign keys to the same domains table, so a key-based join between
	 * these two tables has two candidate keys and must name the one it means.
	 */
	public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDVISIBLE_FKEY = ForeignKeys.VDVISIBLE_FKEY;
	/**
	 * Points each auth-site row at its owning user through USER_ID.
	 */
	public static final ForeignKey<UserAuthSitesRecord, UsersRecord> USER_AUTH_SITES_USER_ID_FKEY = ForeignKeys.USER_AUTH_SITES_USER_ID_FKEY;

	/**
	 * Uses the account table's own ID column as the referencing column, so an account row's ID has
	 * to equal the ID of an existing box.
	 */
	public static final ForeignKey<AccountsRecord, BoxesRecord> AID_FKEY = ForeignKeys.AID_FKEY;
	public static final ForeignKey<AttachmentsRecord, BoxesRecord> ATBOX_FKEY = ForeignKeys.ATBOX_FKEY;
	/**
	 * Self-reference: PARENT_ID on a box points at another box's ID, so following this key from a
	 * box yields another row of the same table.
	 */
	public static final ForeignKey<BoxesRecord, BoxesRecord> BPARENT_FKEY = ForeignKeys.BPARENT_FKEY;
	/**
	 * Links a box to its owning user through OWNER_USER_ID, and BOXES_DOMAIN_FKEY below links it
	 * to a domain through DOMAIN_ID.
	 */
	public static final ForeignKey<BoxesRecord, UsersRecord> BOWNER_FKEY = ForeignKeys.BOWNER_FKEY;
	public static final ForeignKey<BoxesRecord, DomainsRecord> BOXES_DOMAIN_FKEY = ForeignKeys.BOXES_DOMAIN_FKEY;
	/**
	 * Box keys reference both a box and a user, the two columns of their composite key.
	 */
	public static final ForeignKey<BoxKeysRecord, BoxesRecord> BKBOX_FKEY = ForeignKeys.BKBOX_FKEY;
	public static final ForeignKey<BoxKeysRecord, UsersRecord> BKUSER_FKEY = ForeignKeys.BKUSER_FKEY;
	public static final ForeignKey<AgentConfigsRecord, BoxesRecord> AGENT_CONFIGS_BOX_ID_FKEY = ForeignKeys.AGENT_CONFIGS_BOX_ID_FKEY;
	public static final ForeignKey<AgentConfigsRecord, DomainsRecord> AGENT_CONFIGS_DOMAIN_ID_FKEY = ForeignKeys.AGENT_CONFIGS_DOMAIN_ID_FKEY;
	/**
	 * ACL rows reference a box and a user in the same way as box keys.
	 */
	public static final ForeignKey<AclsRecord, BoxesRecord> ACLBOX_FKEY = ForeignKeys.ACLBOX_FKEY;
	public static final ForeignKey<AclsRecord, UsersRecord> ACLUSER_FKEY = ForeignKeys.ACLUSER_FKEY;
	public static final ForeignKey<PasswordsRecord, BoxesRecord> PWDBOX_FKEY = ForeignKeys.PWDBOX_FKEY;
	/**
	 * Users point at domains through the DOMAIN column, while DADMIN_USER_FKEY points domains back
	 * at users, so the two tables reference each other.
	 */
	public static final ForeignKey<UsersRecord, DomainsRecord> UDOMAIN_FKEY = ForeignKeys.UDOMAIN_FKEY;
	public static final ForeignKey<BoxTagsRecord, BoxesRecord> BTBOX_FKEY = ForeignKeys.BTBOX_FKEY;
	public static final ForeignKey<BoxTagsRecord, TagsRecord> BTTAG_FKEY = ForeignKeys.BTTAG_FKEY;
	public static final ForeignKey<AttributesRecord, BoxesRecord> ATTRBOX_FKEY = ForeignKeys.ATTRBOX_FKEY;
	public static final ForeignKey<UserPropertiesRecord, UsersRecord> UPUSER_FKEY = ForeignKeys.UPUSER_FKEY;
	/**
	 * The only foreign key here whose target is agent configs; it uses the ID key CONSTRAINT_22
	 * rather than the name-based key.
	 */
	public static final ForeignKey<AgentConfigPlatformsRecord, AgentConfigsRecord> AGENT_CONFIG_PLATFORMS_ID_FKEY = ForeignKeys.AGENT_CONFIG_PLATFORMS_ID_FKEY;
	public static final ForeignKey<BoxMetaRecord, BoxesRecord> BOX_META_BOX_ID_FKEY = ForeignKeys.BOX_META_BOX_ID_FKEY;
	public static final ForeignKey<BoxMetaRecord, UsersRecord> BOX_META_USER_ID_FKEY = ForeignKeys.BOX_META_USER_ID_FKEY;
	public static final ForeignKey<AgentConfigRightsRecord, DomainsRecord> ACDID_FKEY = ForeignKeys.ACDID_FKEY;
	/**
	 * Domain admin link, DOMAIN_ADMIN_ID to a user ID, which closes the cycle with UDOMAIN_FKEY
	 * above.
	 */
	public static final ForeignKey<DomainsRecord, UsersRecord> DADMIN_USER_FKEY = ForeignKeys.DADMIN_USER_FKEY;

	/**
	 * Holder for identities; it is loaded when the first IDENTITY constant on Keys is assigned,
	 * and createIdentity pairs each table with the column the database generates.
	 */
	private static class Identities extends AbstractKeys {
		public static Identity<AccountsRecord, Integer> IDENTITY_ACCOUNTS = createIdentity(Accounts.ACCOUNTS, Accounts.ACCOUNTS.ID);
		public static Identity<AttachmentsRecord, Integer> IDENTITY_ATTACHMENTS = createIdentity(Attachments.ATTACHMENTS, Attachments.ATTACHMENTS.ID);
		public static Identity<BoxesRecord, Integer> IDENTITY_BOXES = createIdentity(Boxes.BOXES, Boxes.BOXES.ID);
		public static Identity<StationsRecord, Integer> IDENTITY_STATIONS = createIdentity(Stations.STATIONS, Stations.STATIONS.ID);
		public static Identity<TagsRecord, Integer> IDENTITY_TAGS = createIdentity(Tags.TAGS, Tags.TAGS.ID);
		public static Identity<PasswordsRecord, Integer> IDENTITY_PASSWORDS = createIdentity(Passwords.PASSWORDS, Passwords.PASSWORDS.ID);
		public static Identity<UsersRecord, Integer> IDENTITY_USERS = createIdentity(Users.USERS, Users.USERS.ID);
		public static Identity<AttributesRecord, Integer> IDENTITY_ATTRIBUTES = createIdentity(Attributes.ATTRIBUTES, Attributes.ATTRIBUTES.ID);
		/**
		 * Typed Long to match the audit table's ID field, and it must agree with the Long type of
		 * the Keys constant that re-exports it.
		 */
		public static Identity<AuditRecordsRecord, Long> IDENTITY_AUDIT_RECORDS = createIdentity(AuditRecords.AUDIT_RECORDS, AuditRecords.AUDIT_RECORDS.ID);
		public static Identity<AgentConfigRightsRecord, Integer> IDENTITY_AGENT_CONFIG_RIGHTS = createIdentity(AgentConfigRights.AGENT_CONFIG_RIGHTS, AgentConfigRights.AGENT_CONFIG_RIGHTS.ID);
		public static Identity<DomainsRecord, Integer> IDENTITY_DOMAINS = createIdentity(Domains.DOMAINS, Domains.DOMAINS.ID);
	}

	/**
	 * Holder for unique keys; each createUniqueKey call takes the table, the constraint name and a
	 * raw TableField array giving the key's columns in order. It reads no Keys constants, so it
	 * can load at any point.
	 */
	private static class UniqueKeys extends AbstractKeys {
		/**
		 * Schema version rows are keyed by their VERSION column alone.
		 */
		public static final UniqueKey<SchemaVersionRecord> SCHEMA_VERSION_PK = createUniqueKey(SchemaVersion.SCHEMA_VERSION, "schema_version_pk", new TableField[] { SchemaVersion.SCHEMA_VERSION.VERSION });
		public static final UniqueKey<VisibleDomainsRecord> CONSTRAINT_E = createUniqueKey(VisibleDomains.VISIBLE_DOMAINS, "CONSTRAINT_E", new TableField[] { VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID, VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID});
		public static final UniqueKey<UserAuthSitesRecord> CONSTRAINT_DA = createUniqueKey(UserAuthSites.USER_AUTH_SITES, "CONSTRAINT_DA", new TableField[] { UserAuthSites.USER_AUTH_SITES.USER_ID, UserAuthSites.USER_AUTH_SITES.SITE_KEY});
		public static final UniqueKey<AccountsRecord> CONSTRAINT_8 = createUniqueKey(Accounts.ACCOUNTS, "CONSTRAINT_8", new TableField[] { Accounts.ACCOUNTS.ID });
		public static final UniqueKey<AttachmentsRecord> CONSTRAINT_D = createUniqueKey(Attachments.ATTACHMENTS, "CONSTRAINT_D", new TableField[] { Attachments.ATTACHMENTS.ID });
		/**
		 * Three columns define this key; adding or removing one changes which attachment rows
		 * count as duplicates.
		 */
		public static final UniqueKey<AttachmentsRecord> ATBOXNAME_KEY = createUniqueKey(Attachments.ATTACHMENTS, "atboxname_key", new TableField[] { Attachments.ATTACHMENTS.BOX_ID, Attachments.ATTACHMENTS.ATTRIBUTE_NAME, Attachments.ATTACHMENTS.NAME });
		public static final UniqueKey<BoxesRecord> CONSTRAINT_5 = createUniqueKey(Boxes.BOXES, "CONSTRAINT_5", new TableField[] { Boxes.BOXES.ID });
		public static final UniqueKey<BoxKeysRecord> CONSTRAINT_86 = createUniqueKey(BoxKeys.BOX_KEYS, "CONSTRAINT_86", new TableField[] { BoxKeys.BOX_KEYS.BOX_ID, BoxKeys.BOX_KEYS.USER_ID });
		public static final UniqueKey<BoxKeysRecord> CONSTRAINT_863 = createUniqueKey(BoxKeys.BOX_KEYS, "CONSTRAINT_863", new TableField[] { BoxKeys.BOX_KEYS.BOX_ID, BoxKeys.BOX_KEYS.USER_ID });
		public static final UniqueKey<StationsRecord> CONSTRAINT_4 = createUniqueKey(Stations.STATIONS, "CONSTRAINT_4", new TableField[] { Stations.STATIONS.ID });
		public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_22 = createUniqueKey(AgentConfigs.AGENT_CONFIGS, "CONSTRAINT_22", new TableField[] { AgentConfigs.AGENT_CONFIGS.ID });
		/**
		 * Named key over the config name and its domain, matching the re-exported CONSTRAINT_222.
		 */
		public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_222 = createUniqueKey(AgentConfigs.AGENT_CONFIGS, "CONSTRAINT_222", new TableField[] { AgentConfigs.AGENT_CONFIGS.CONFIG_NAME, AgentConfigs.AGENT_CONFIGS.DOMAIN_ID });
		public static final UniqueKey<AclsRecord> CONSTRAINT_2 = createUniqueKey(Acls.ACLS, "CONSTRAINT_2", new TableField[] { Acls.ACLS.BOX_ID, Acls.ACLS.USER_ID });
		public static final UniqueKey<AclsRecord> CONSTRAINT_2D = createUniqueKey(Acls.ACLS, "CONSTRAINT_2D", new TableField[] { Acls.ACLS.BOX_ID, Acls.ACLS.USER_ID });
		public static final UniqueKey<TagsRecord> CONSTRAINT_3 = createUniqueKey(Tags.TAGS, "CONSTRAINT_3", new TableField[] { Tags.TAGS.ID });
		public static final UniqueKey<PasswordsRecord> CONSTRAINT_C = createUniqueKey(Passwords.PASSWORDS, "CONSTRAINT_C", new TableField[] { Passwords.PASSWORDS.ID });
		public static final UniqueKey<UsersRecord> CONSTRAINT_CE = createUniqueKey(Users.USERS, "CONSTRAINT_CE", new TableField[] { Users.USERS.ID });
		public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D = createUniqueKey(BoxTags.BOX_TAGS, "CONSTRAINT_863D", new TableField[] { BoxTags.BOX_TAGS.BOX_ID, BoxTags.BOX_TAGS.TAG_ID });
		public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D5 = createUniqueKey(BoxTags.BOX_TAGS, "CONSTRAINT_863D5", new TableField[] { BoxTags.BOX_TAGS.BOX_ID, BoxTags.BOX_TAGS.TAG_ID });
		public static final UniqueKey<AttributesRecord> CONSTRAINT_1 = createUniqueKey(Attributes.ATTRIBUTES, "CONSTRAINT_1", new TableField[] { Attributes.ATTRIBUTES.ID });
		public static final UniqueKey<AuditRecordsRecord> CONSTRAINT_3B = createUniqueKey(AuditRecords.AUDIT_RECORDS, "CONSTRAINT_3B", new TableField[] { AuditRecords.AUDIT_RECORDS.ID });
		public static final UniqueKey<UserPropertiesRecord> CONSTRAINT_18 = createUniqueKey(UserProperties.USER_PROPERTIES, "CONSTRAINT_18", new TableField[] { UserProperties.USER_PROPERTIES.USER_ID, UserProperties.USER_PROPERTIES.PROPERTY });
		public static final UniqueKey<AgentConfigPlatformsRecord> CONSTRAINT_53 = createUniqueKey(AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS, "CONSTRAINT_53", new TableField[] { AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.AGENT_CONFIG_ID, AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.PLATFORM });
		/**
		 * Same (BOX_ID, USER_ID) shape as the box-key and ACL keys, here for box metadata.
		 */
		public static final UniqueKey<BoxMetaRecord> CONSTRAINT_863A = createUniqueKey(BoxMeta.BOX_META, "CONSTRAINT_863A", new TableField[] { BoxMeta.BOX_META.BOX_ID, BoxMeta.BOX_META.USER_ID });
		public static final UniqueKey<AgentConfigRightsRecord> CONSTRAINT_34 = createUniqueKey(AgentConfigRights.AGENT_CONFIG_RIGHTS, "CONSTRAINT_34", new TableField[] { AgentConfigRights.AGENT_CONFIG_RIGHTS.ID });
		/**
		 * Note DOMAIN_ID comes first here, whereas the agent config key above puts CONFIG_NAME
		 * first.
		 */
		public static final UniqueKey<AgentConfigRightsRecord> AC_NAME_KEY = createUniqueKey(AgentConfigRights.AGENT_CONFIG_RIGHTS, "ac_name_key", new TableField[] { AgentConfigRights.AGENT_CONFIG_RIGHTS.DOMAIN_ID, AgentConfigRights.AGENT_CONFIG_RIGHTS.CONFIG_NAME });
		public static final UniqueKey<DomainsRecord> CONSTRAINT_6D = createUniqueKey(Domains.DOMAINS, "CONSTRAINT_6D", new TableField[] { Domains.DOMAINS.ID });
	}

	/**
	 * Holder for foreign keys; the first argument of each createForeignKey call is the referenced
	 * key, read from Keys rather than from UniqueKeys. This works because Keys assigns its
	 * unique-key constants before its foreign-key section loads this class; moving the foreign-key
	 * declarations in Keys above the unique-key ones would hand these calls null.
	 */
	private static class ForeignKeys extends AbstractKeys {
		/**
		 * Each referencing field list has one column, matching the one-column ID key it points at;
		 * a mismatch in column count would pair the wrong columns in key-based joins.
		 */
		public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDID_FKEY = createForeignKey(Keys.CONSTRAINT_6D, VisibleDomains.VISIBLE_DOMAINS, "vdid_fkey", new TableField[] { VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID});
		/**
		 * Same target key as VDID_FKEY, reached through VISIBLE_DOMAIN_ID instead of DOMAIN_ID.
		 */
		public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDVISIBLE_FKEY = createForeignKey(Keys.CONSTRAINT_6D, VisibleDomains.VISIBLE_DOMAINS, "vdvisible_fkey", new TableField[] { VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID});
		public static final ForeignKey<UserAuthSitesRecord, UsersRecord> USER_AUTH_SITES_USER_ID_FKEY = createForeignKey(Keys.CONSTRAINT_CE, UserAuthSites.USER_AUTH_SITES, "user_auth_sites_user_id_fkey", new TableField[] { UserAuthSites.USER_AUTH_SITES.USER_ID});

		/**
		 * The referencing column is Accounts.ID itself, tying each account's ID to a box ID.
		 */
		public static final ForeignKey<AccountsRecord, BoxesRecord> AID_FKEY = createForeignKey(Keys.CONSTRAINT_5, Accounts.ACCOUNTS, "aid_fkey", new TableField[] { Accounts.ACCOUNTS.ID });
		public static final ForeignKey<AttachmentsRecord, BoxesRecord> ATBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, Attachments.ATTACHMENTS, "atbox_fkey", new TableField[] { Attachments.ATTACHMENTS.BOX_ID });
		/**
		 * CONSTRAINT_5 is both the target and, through its table, the source of this key, since
		 * PARENT_ID lives on the boxes table.
		 */
		public static final ForeignKey<BoxesRecord, BoxesRecord> BPARENT_FKEY = createForeignKey(Keys.CONSTRAINT_5, Boxes.BOXES, "bparent_fkey", new TableField[] { Boxes.BOXES.PARENT_ID });
		/**
		 * CONSTRAINT_CE is the users ID key, used by every foreign key that points at a user.
		 */
		public static final ForeignKey<BoxesRecord, UsersRecord> BOWNER_FKEY = createForeignKey(Keys.CONSTRAINT_CE, Boxes.BOXES, "bowner_fkey", new TableField[] { Boxes.BOXES.OWNER_USER_ID });
		/**
		 * CONSTRAINT_6D is the domains ID key, shared by every foreign key that points at a
		 * domain.
		 */
		public static final ForeignKey<BoxesRecord, DomainsRecord> BOXES_DOMAIN_FKEY = createForeignKey(Keys.CONSTRAINT_6D, Boxes.BOXES, "boxes_domain_fkey", new TableField[] { Boxes.BOXES.DOMAIN_ID });
		public static final ForeignKey<BoxKeysRecord, BoxesRecord> BKBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, BoxKeys.BOX_KEYS, "bkbox_fkey", new TableField[] { BoxKeys.BOX_KEYS.BOX_ID });
		public static final ForeignKey<BoxKeysRecord, UsersRecord> BKUSER_FKEY = createForeignKey(Keys.CONSTRAINT_CE, BoxKeys.BOX_KEYS, "bkuser_fkey", new TableField[] { BoxKeys.BOX_KEYS.USER_ID });
		public static final ForeignKey<AgentConfigsRecord, BoxesRecord> AGENT_CONFIGS_BOX_ID_FKEY = createForeignKey(Keys.CONSTRAINT_5, AgentConfigs.AGENT_CONFIGS, "agent_configs_box_id_fkey", new TableField[] { AgentConfigs.AGENT_CONFIGS.ID });
		public static final ForeignKey<AgentConfigsRecord, DomainsRecord> AGENT_CONFIGS_DOMAIN_ID_FKEY = createForeignKey(Keys.CONSTRAINT_6D, AgentConfigs.AGENT_CONFIGS, "agent_configs_domain_id_fkey", new TableField[] { AgentConfigs.AGENT_CONFIGS.DOMAIN_ID });
		public static final ForeignKey<AclsRecord, BoxesRecord> ACLBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, Acls.ACLS, "aclbox_fkey", new TableField[] { Acls.ACLS.BOX_ID });
		public static final ForeignKey<AclsRecord, UsersRecord> ACLUSER_FKEY = createForeignKey(Keys.CONSTRAINT_CE, Acls.ACLS, "acluser_fkey", new TableField[] { Acls.ACLS.USER_ID });
		public static final ForeignKey<PasswordsRecord, BoxesRecord> PWDBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, Passwords.PASSWORDS, "pwdbox_fkey", new TableField[] { Passwords.PASSWORDS.BOX_ID });
		/**
		 * The referencing column here is USERS.DOMAIN, with no ID suffix, unlike the DOMAIN_ID
		 * columns on other tables.
		 */
		public static final ForeignKey<UsersRecord, DomainsRecord> UDOMAIN_FKEY = createForeignKey(Keys.CONSTRAINT_6D, Users.USERS, "udomain_fkey", new TableField[] { Users.USERS.DOMAIN });
		public static final ForeignKey<BoxTagsRecord, BoxesRecord> BTBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, BoxTags.BOX_TAGS, "btbox_fkey", new TableField[] { BoxTags.BOX_TAGS.BOX_ID });
		/**
		 * CONSTRAINT_3 is the tags ID key; together with BTBOX_FKEY it makes box tags a link
		 * between boxes and tags.
		 */
		public static final ForeignKey<BoxTagsRecord, TagsRecord> BTTAG_FKEY = createForeignKey(Keys.CONSTRAINT_3, BoxTags.BOX_TAGS, "bttag_fkey", new TableField[] { BoxTags.BOX_TAGS.TAG_ID });
		public static final ForeignKey<AttributesRecord, BoxesRecord> ATTRBOX_FKEY = createForeignKey(Keys.CONSTRAINT_5, Attributes.ATTRIBUTES, "attrbox_fkey", new TableField[] { Attributes.ATTRIBUTES.BOX_ID });
		public static final ForeignKey<UserPropertiesRecord, UsersRecord> UPUSER_FKEY = createForeignKey(Keys.CONSTRAINT_CE, UserProperties.USER_PROPERTIES, "upuser_fkey", new TableField[] { UserProperties.USER_PROPERTIES.USER_ID });
		/**
		 * Referenced key CONSTRAINT_22 lies on agent configs, whose own foreign keys point at
		 * boxes and domains, so platform rows reach a domain only through their config.
		 */
		public static final ForeignKey<AgentConfigPlatformsRecord, AgentConfigsRecord> AGENT_CONFIG_PLATFORMS_ID_FKEY = createForeignKey(Keys.CONSTRAINT_22, AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS, "agent_config_platforms_id_fkey", new TableField[] { AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.AGENT_CONFIG_ID });
		public static final ForeignKey<BoxMetaRecord, BoxesRecord> BOX_META_BOX_ID_FKEY = createForeignKey(Keys.CONSTRAINT_5, BoxMeta.BOX_META, "box_meta_box_id_fkey", new TableField[] { BoxMeta.BOX_META.BOX_ID });
		/**
		 * Box metadata references users through USER_ID, the second column of its composite key.
		 */
		public static final ForeignKey<BoxMetaRecord, UsersRecord> BOX_META_USER_ID_FKEY = createForeignKey(Keys.CONSTRAINT_CE, BoxMeta.BOX_META, "box_meta_user_id_fkey", new TableField[] { BoxMeta.BOX_META.USER_ID });
		public static final ForeignKey<AgentConfigRightsRecord, DomainsRecord> ACDID_FKEY = createForeignKey(Keys.CONSTRAINT_6D, AgentConfigRights.AGENT_CONFIG_RIGHTS, "acdid_fkey", new TableField[] { AgentConfigRights.AGENT_CONFIG_RIGHTS.DOMAIN_ID });
		/**
		 * Uses DOMAIN_ADMIN_ID on domains, pointing back at the users ID key.
		 */
		public static final ForeignKey<DomainsRecord, UsersRecord> DADMIN_USER_FKEY = createForeignKey(Keys.CONSTRAINT_CE, Domains.DOMAINS, "dadmin_user_fkey", new TableField[] { Domains.DOMAINS.DOMAIN_ADMIN_ID });
	}
}
