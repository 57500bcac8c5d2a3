/*
 * Holds jOOQ metadata for the schema as shared static constants: which ID columns the database
 * fills on insert, which column sets are unique, and which columns reference another table's key.
 * Query and record code can then name a constraint through a Java field. Each public constant in
 * Keys forwards to a field of one of three private holder classes, which build the objects with
 * jOOQ's Internal factories. Foreign keys are built from unique keys read back through Keys, so
 * the unique-key constants must be initialized before the foreign-key constants. Their textual
 * order in Keys ensures this.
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
import cz.drabevex.securewinbox.db.schema.tables.records.ClientLoginsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.ComplianceProfilesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainPropertiesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainUsertagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.ExtAppsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.MessagesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordPresetsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PermissionBlacklistRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PermissionTemplatesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.ReportSettingsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.SchemaVersionRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.StationsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.TagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserAuthSitesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserBoxPrefsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserExtAppsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserPropertiesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserUsertagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UsersRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UsertagsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.VisibleDomainsRecord;

import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.Internal;

/**
 * A class modelling identities, unique keys and foreign key relationships
 * between tables of the schema
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

	// IDENTITY definitions
	public static final Identity<AccountsRecord, Integer> IDENTITY_ACCOUNTS = Identities0.IDENTITY_ACCOUNTS;
	// Identity constants let jOOQ read back the value the database assigns to ID on insert, so a
	// stored record holds its new ID afterwards. agent_config_rights has an identity here.
	// agent_configs has none, although CONSTRAINT_22 keys it on ID, so code inserting an
	// agent_configs row must supply that ID itself.
	public static final Identity<AgentConfigRightsRecord, Integer> IDENTITY_AGENT_CONFIG_RIGHTS = Identities0.IDENTITY_AGENT_CONFIG_RIGHTS;
	public static final Identity<AttachmentsRecord, Integer> IDENTITY_ATTACHMENTS = Identities0.IDENTITY_ATTACHMENTS;
	public static final Identity<AttributesRecord, Integer> IDENTITY_ATTRIBUTES = Identities0.IDENTITY_ATTRIBUTES;
	// audit_records is the only table here whose generated ID is a Long. Code that keeps these IDs
	// in an int would overflow once values pass 2147483647, the Integer limit that applies to
	// every other identity in this list.
	public static final Identity<AuditRecordsRecord, Long> IDENTITY_AUDIT_RECORDS = Identities0.IDENTITY_AUDIT_RECORDS;
	// The boxes ID returned through this identity is the value the box foreign keys below point
	// at. A box must therefore be inserted, and its ID read back, before attachments, acls,
	// passwords or other child rows can name it.
	public static final Identity<BoxesRecord, Integer> IDENTITY_BOXES = Identities0.IDENTITY_BOXES;
	public static final Identity<ClientLoginsRecord, Integer> IDENTITY_CLIENT_LOGINS = Identities0.IDENTITY_CLIENT_LOGINS;
	public static final Identity<ComplianceProfilesRecord, Integer> IDENTITY_COMPLIANCE_PROFILES = Identities0.IDENTITY_COMPLIANCE_PROFILES;
	// A domain's generated ID feeds the DOMAIN_ID or DOMAIN columns of users, usertags, tags,
	// boxes and several settings tables, all of which are checked against CONSTRAINT_6D.
	public static final Identity<DomainsRecord, Integer> IDENTITY_DOMAINS = Identities0.IDENTITY_DOMAINS;
	public static final Identity<ExtAppsRecord, Integer> IDENTITY_EXT_APPS = Identities0.IDENTITY_EXT_APPS;
	public static final Identity<MessagesRecord, Integer> IDENTITY_MESSAGES = Identities0.IDENTITY_MESSAGES;
	public static final Identity<PasswordPresetsRecord, Integer> IDENTITY_PASSWORD_PRESETS = Identities0.IDENTITY_PASSWORD_PRESETS;
	public static final Identity<PasswordsRecord, Integer> IDENTITY_PASSWORDS = Identities0.IDENTITY_PASSWORDS;
	public static final Identity<ReportSettingsRecord, Integer> IDENTITY_REPORT_SETTINGS = Identities0.IDENTITY_REPORT_SETTINGS;
	public static final Identity<StationsRecord, Integer> IDENTITY_STATIONS = Identities0.IDENTITY_STATIONS;
	public static final Identity<TagsRecord, Integer> IDENTITY_TAGS = Identities0.IDENTITY_TAGS;
	// Users IDs are the target of CONSTRAINT_CE2, which the per-user tables below reference,
	// including acls, box_keys, messages and user_properties.
	public static final Identity<UsersRecord, Integer> IDENTITY_USERS = Identities0.IDENTITY_USERS;
	// usertags get their own generated ID, separate from tags. domain_usertags, user_usertags and
	// permission_templates link to it through CONSTRAINT_F.
	public static final Identity<UsertagsRecord, Integer> IDENTITY_USERTAGS = Identities0.IDENTITY_USERTAGS;

	// UNIQUE and PRIMARY KEY definitions
	public static final UniqueKey<AccountsRecord> CONSTRAINT_8 = UniqueKeys0.CONSTRAINT_8;
	// Each unique or primary key lists columns whose combined values no two rows may share. Here
	// an ACL row is unique per (BOX_ID, USER_ID), so a user holds at most one ACL entry per box.
	// Granting access again must update that row instead of inserting a second one.
	public static final UniqueKey<AclsRecord> CONSTRAINT_2 = UniqueKeys0.CONSTRAINT_2;
	public static final UniqueKey<AclsRecord> CONSTRAINT_2D = UniqueKeys0.CONSTRAINT_2D;
	// Each agent config can list a platform only once. Config 7 may have one row for each platform
	// value, but not two rows for the same value.
	public static final UniqueKey<AgentConfigPlatformsRecord> CONSTRAINT_53 = UniqueKeys0.CONSTRAINT_53;
	public static final UniqueKey<AgentConfigRightsRecord> CONSTRAINT_34 = UniqueKeys0.CONSTRAINT_34;
	// Config names in agent_config_rights are unique only within a domain. The name "default" may
	// appear for both domain 1 and domain 2, but a second "default" for domain 1 is rejected.
	public static final UniqueKey<AgentConfigRightsRecord> AC_NAME_KEY = UniqueKeys0.AC_NAME_KEY;
	public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_22 = UniqueKeys0.CONSTRAINT_22;
	// Applies the same uniqueness rule as AC_NAME_KEY, but to agent_configs, with the columns
	// listed as CONFIG_NAME then DOMAIN_ID. Listing the columns in this order does not change
	// which rows collide.
	public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_222 = UniqueKeys0.CONSTRAINT_222;
	public static final UniqueKey<AttachmentsRecord> CONSTRAINT_D = UniqueKeys0.CONSTRAINT_D;
	// Within its box, an attachment is identified by the attribute name it is stored under plus
	// its own name. Box 5 may hold a.txt under two different attribute names, but not twice under
	// one.
	public static final UniqueKey<AttachmentsRecord> ATBOXNAME_KEY = UniqueKeys0.ATBOXNAME_KEY;
	public static final UniqueKey<AttributesRecord> CONSTRAINT_1 = UniqueKeys0.CONSTRAINT_1;
	public static final UniqueKey<AuditRecordsRecord> CONSTRAINT_3B = UniqueKeys0.CONSTRAINT_3B;
	// Each (box, user) pair has at most one box_keys row. Writing a key for a pair that already
	// has one must therefore update the existing row.
	public static final UniqueKey<BoxKeysRecord> CONSTRAINT_86 = UniqueKeys0.CONSTRAINT_86;
	public static final UniqueKey<BoxKeysRecord> CONSTRAINT_863 = UniqueKeys0.CONSTRAINT_863;
	// box_meta allows at most one row per box and user, the same pairing rule as box_keys.
	public static final UniqueKey<BoxMetaRecord> CONSTRAINT_863A = UniqueKeys0.CONSTRAINT_863A;
	// A given tag can be attached to a given box only once.
	public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D = UniqueKeys0.CONSTRAINT_863D;
	public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D5 = UniqueKeys0.CONSTRAINT_863D5;
	// CONSTRAINT_5 is the single-column key on boxes ID. Every foreign key below that points at
	// boxes is built on it, including the self-reference BPARENT_FKEY.
	public static final UniqueKey<BoxesRecord> CONSTRAINT_5 = UniqueKeys0.CONSTRAINT_5;
	public static final UniqueKey<ClientLoginsRecord> CONSTRAINT_15 = UniqueKeys0.CONSTRAINT_15;
	// A client login row is unique per user, computer identifier and client application ID. The
	// same user on a second computer, or with a second client app on the same computer, gets a
	// separate row.
	public static final UniqueKey<ClientLoginsRecord> CLIENT_LOGINS_USER_COMPUTER_CLIENT = UniqueKeys0.CLIENT_LOGINS_USER_COMPUTER_CLIENT;
	public static final UniqueKey<ComplianceProfilesRecord> CONSTRAINT_C5 = UniqueKeys0.CONSTRAINT_C5;
	// Compliance profile names are unique across the whole table, not per domain as tag names are.
	public static final UniqueKey<ComplianceProfilesRecord> CONSTRAINT_C5D = UniqueKeys0.CONSTRAINT_C5D;
	// A domain may hold each property once, so saving a property that already exists for that
	// domain must update the existing row rather than insert another.
	public static final UniqueKey<DomainPropertiesRecord> CONSTRAINT_53C = UniqueKeys0.CONSTRAINT_53C;
	public static final UniqueKey<DomainUsertagsRecord> CONSTRAINT_7 = UniqueKeys0.CONSTRAINT_7;
	// CONSTRAINT_6D, the key on domains ID, is what every foreign key below that points at domains
	// refers to.
	public static final UniqueKey<DomainsRecord> CONSTRAINT_6D = UniqueKeys0.CONSTRAINT_6D;
	public static final UniqueKey<ExtAppsRecord> CONSTRAINT_93 = UniqueKeys0.CONSTRAINT_93;
	// Besides its numeric ID, each external app has a unique APPLICATION_ID, so two rows cannot
	// register the same application identifier.
	public static final UniqueKey<ExtAppsRecord> CONSTRAINT_931 = UniqueKeys0.CONSTRAINT_931;
	public static final UniqueKey<MessagesRecord> CONSTRAINT_E4 = UniqueKeys0.CONSTRAINT_E4;
	public static final UniqueKey<PasswordPresetsRecord> CONSTRAINT_A = UniqueKeys0.CONSTRAINT_A;
	// Password preset names are unique table-wide, like compliance profile names.
	public static final UniqueKey<PasswordPresetsRecord> CONSTRAINT_A7 = UniqueKeys0.CONSTRAINT_A7;
	public static final UniqueKey<PasswordsRecord> CONSTRAINT_C = UniqueKeys0.CONSTRAINT_C;
	// permission_blacklist holds at most one row per box and user, mirroring the ACL key on the
	// same pair.
	public static final UniqueKey<PermissionBlacklistRecord> CONSTRAINT_D0 = UniqueKeys0.CONSTRAINT_D0;
	// A permission template exists at most once per box and usertag.
	public static final UniqueKey<PermissionTemplatesRecord> CONSTRAINT_F6 = UniqueKeys0.CONSTRAINT_F6;
	public static final UniqueKey<ReportSettingsRecord> CONSTRAINT_29 = UniqueKeys0.CONSTRAINT_29;
	// schema_version is keyed on VERSION alone, so each version value can be recorded only once.
	public static final UniqueKey<SchemaVersionRecord> SCHEMA_VERSION_PK = UniqueKeys0.SCHEMA_VERSION_PK;
	public static final UniqueKey<StationsRecord> CONSTRAINT_4 = UniqueKeys0.CONSTRAINT_4;
	public static final UniqueKey<TagsRecord> CONSTRAINT_3 = UniqueKeys0.CONSTRAINT_3;
	// Tag names need only be unique inside a domain: "finance" may exist in domains 1 and 2, but
	// inserting it twice for domain 1 fails. This key is separate from CONSTRAINT_3, the ID key
	// that BTTAG_FKEY references.
	public static final UniqueKey<TagsRecord> UNIQUE_TAG_NAME_AND_DOMAIN = UniqueKeys0.UNIQUE_TAG_NAME_AND_DOMAIN;
	// A user may have at most one user_auth_sites row per SITE_KEY.
	public static final UniqueKey<UserAuthSitesRecord> CONSTRAINT_DA = UniqueKeys0.CONSTRAINT_DA;
	// A user has at most one preference row per box.
	public static final UniqueKey<UserBoxPrefsRecord> CONSTRAINT_9 = UniqueKeys0.CONSTRAINT_9;
	// Within one user and one parent box, each ORDER value may be used only once, so two sibling
	// boxes cannot share a position. Moving a box to position 1 while a sibling already holds 1
	// violates this key unless the sibling is moved to a free value first.
	public static final UniqueKey<UserBoxPrefsRecord> CONSTRAINT_9E = UniqueKeys0.CONSTRAINT_9E;
	// A user is linked to a given external app at most once.
	public static final UniqueKey<UserExtAppsRecord> CONSTRAINT_96 = UniqueKeys0.CONSTRAINT_96;
	// A user holds each property once, matching the domain-level rule on domain_properties.
	public static final UniqueKey<UserPropertiesRecord> CONSTRAINT_18 = UniqueKeys0.CONSTRAINT_18;
	// A user carries each usertag at most once.
	public static final UniqueKey<UserUsertagsRecord> CONSTRAINT_F3 = UniqueKeys0.CONSTRAINT_F3;
	// CONSTRAINT_CE2 is the key on users ID. Every foreign key below that points at users is built
	// on it.
	public static final UniqueKey<UsersRecord> CONSTRAINT_CE2 = UniqueKeys0.CONSTRAINT_CE2;
	public static final UniqueKey<UsertagsRecord> CONSTRAINT_F = UniqueKeys0.CONSTRAINT_F;
	// A domain can list another domain as visible at most once. The pair is ordered, so (1, 2) and
	// (2, 1) are two separate rows that do not collide.
	public static final UniqueKey<VisibleDomainsRecord> CONSTRAINT_E = UniqueKeys0.CONSTRAINT_E;

	// FOREIGN KEY definitions
	public static final ForeignKey<AccountsRecord, BoxesRecord> AID_FKEY = ForeignKeys0.AID_FKEY;
	// Foreign keys are typed with the child record first and the parent record second. Passing one
	// to jOOQ's onKey joins acls to boxes on exactly this column, instead of a hand-written
	// condition.
	public static final ForeignKey<AclsRecord, BoxesRecord> ACLBOX_FKEY = ForeignKeys0.ACLBOX_FKEY;
	// acls references both boxes and users, so an ACL row can exist only for a box and a user that
	// are already stored.
	public static final ForeignKey<AclsRecord, UsersRecord> ACLUSER_FKEY = ForeignKeys0.ACLUSER_FKEY;
	// agent_config_platforms rows attach to an agent_configs row through AGENT_CONFIG_ID, which is
	// also the first column of their unique key CONSTRAINT_53.
	public static final ForeignKey<AgentConfigPlatformsRecord, AgentConfigsRecord> AGENT_CONFIG_PLATFORMS_ID_FKEY = ForeignKeys0.AGENT_CONFIG_PLATFORMS_ID_FKEY;
	public static final ForeignKey<AgentConfigRightsRecord, DomainsRecord> ACDID_FKEY = ForeignKeys0.ACDID_FKEY;
	// The child column of this key is agent_configs ID itself, not a separate column. Each agent
	// config's ID must therefore equal the ID of a stored box, and since agent_configs has no
	// identity, that value has to be set on insert.
	public static final ForeignKey<AgentConfigsRecord, BoxesRecord> AGENT_CONFIGS_BOX_ID_FKEY = ForeignKeys0.AGENT_CONFIGS_BOX_ID_FKEY;
	// An agent config also belongs to a domain through DOMAIN_ID, a column that is part of
	// CONSTRAINT_222.
	public static final ForeignKey<AgentConfigsRecord, DomainsRecord> AGENT_CONFIGS_DOMAIN_ID_FKEY = ForeignKeys0.AGENT_CONFIGS_DOMAIN_ID_FKEY;
	// attachments, attributes, box_keys, box_meta and box_tags each tie their BOX_ID to boxes ID,
	// so every such row requires a stored box.
	public static final ForeignKey<AttachmentsRecord, BoxesRecord> ATBOX_FKEY = ForeignKeys0.ATBOX_FKEY;
	public static final ForeignKey<AttributesRecord, BoxesRecord> ATTRBOX_FKEY = ForeignKeys0.ATTRBOX_FKEY;
	// Like acls, box_keys needs both its box and its user to exist.
	public static final ForeignKey<BoxKeysRecord, BoxesRecord> BKBOX_FKEY = ForeignKeys0.BKBOX_FKEY;
	public static final ForeignKey<BoxKeysRecord, UsersRecord> BKUSER_FKEY = ForeignKeys0.BKUSER_FKEY;
	public static final ForeignKey<BoxMetaRecord, BoxesRecord> BOX_META_BOX_ID_FKEY = ForeignKeys0.BOX_META_BOX_ID_FKEY;
	public static final ForeignKey<BoxMetaRecord, UsersRecord> BOX_META_USER_ID_FKEY = ForeignKeys0.BOX_META_USER_ID_FKEY;
	// box_tags joins boxes to tags. Its TAG_ID refers to tags ID through CONSTRAINT_3, not to the
	// name-and-domain key.
	public static final ForeignKey<BoxTagsRecord, BoxesRecord> BTBOX_FKEY = ForeignKeys0.BTBOX_FKEY;
	public static final ForeignKey<BoxTagsRecord, TagsRecord> BTTAG_FKEY = ForeignKeys0.BTTAG_FKEY;
	// Boxes form a tree: PARENT_ID refers back to boxes ID in the same table. A parent must be
	// stored before its children, and a self-join on this key needs an alias for one side, because
	// both sides are BOXES.
	public static final ForeignKey<BoxesRecord, BoxesRecord> BPARENT_FKEY = ForeignKeys0.BPARENT_FKEY;
	// boxes points at users twice, through OWNER_USER_ID here and DELETED_BY_USER_ID below. A join
	// from boxes to users must name the key it wants, because onKey with no argument cannot choose
	// between the two.
	public static final ForeignKey<BoxesRecord, UsersRecord> BOWNER_FKEY = ForeignKeys0.BOWNER_FKEY;
	public static final ForeignKey<BoxesRecord, DomainsRecord> BOXES_DOMAIN_FKEY = ForeignKeys0.BOXES_DOMAIN_FKEY;
	public static final ForeignKey<BoxesRecord, UsersRecord> BDELETEDBY_FKEY = ForeignKeys0.BDELETEDBY_FKEY;
	// EXT_APP_ID on boxes and on user_ext_apps both refer to ext_apps ID through CONSTRAINT_93.
	public static final ForeignKey<BoxesRecord, ExtAppsRecord> BOXEXTAPPID_FKEY = ForeignKeys0.BOXEXTAPPID_FKEY;
	// The compliance profile and password preset references on boxes use the same parent keys,
	// CONSTRAINT_C5 and CONSTRAINT_A, as the matching columns on domains and tags. One profile or
	// preset row can therefore be referenced from all three tables.
	public static final ForeignKey<BoxesRecord, ComplianceProfilesRecord> BOXCOMPLIANCE_FKEY = ForeignKeys0.BOXCOMPLIANCE_FKEY;
	public static final ForeignKey<BoxesRecord, PasswordPresetsRecord> BOXPASSWDPRESET_FKEY = ForeignKeys0.BOXPASSWDPRESET_FKEY;
	public static final ForeignKey<DomainPropertiesRecord, DomainsRecord> DPDOMAIN_FKEY = ForeignKeys0.DPDOMAIN_FKEY;
	public static final ForeignKey<DomainUsertagsRecord, DomainsRecord> DUDOMAIN_FKEY = ForeignKeys0.DUDOMAIN_FKEY;
	public static final ForeignKey<DomainUsertagsRecord, UsertagsRecord> DUUSERTAG_FKEY = ForeignKeys0.DUUSERTAG_FKEY;
	// domains and users refer to each other: DOMAIN_ADMIN_ID here points at users, while users'
	// DOMAIN points back at domains through UDOMAIN_FKEY. When a domain and its admin are created
	// together, the row inserted first cannot yet point at the other, which has no ID yet. That
	// reference can only be set once the other row exists.
	public static final ForeignKey<DomainsRecord, UsersRecord> DADMIN_USER_FKEY = ForeignKeys0.DADMIN_USER_FKEY;
	public static final ForeignKey<DomainsRecord, ComplianceProfilesRecord> DOMAINCOMPLIANCE_FKEY = ForeignKeys0.DOMAINCOMPLIANCE_FKEY;
	public static final ForeignKey<DomainsRecord, PasswordPresetsRecord> DOMAINPASSWDPRESET_FKEY = ForeignKeys0.DOMAINPASSWDPRESET_FKEY;
	// Messages are tied to users only; no key in this class links a message to a box or a domain.
	public static final ForeignKey<MessagesRecord, UsersRecord> MESSAGES_USER_ID_FKEY = ForeignKeys0.MESSAGES_USER_ID_FKEY;
	// passwords, permission_blacklist and permission_templates each attach to a box through
	// BOX_ID, all checked against CONSTRAINT_5.
	public static final ForeignKey<PasswordsRecord, BoxesRecord> PWDBOX_FKEY = ForeignKeys0.PWDBOX_FKEY;
	public static final ForeignKey<PermissionBlacklistRecord, BoxesRecord> PBBOX_FKEY = ForeignKeys0.PBBOX_FKEY;
	public static final ForeignKey<PermissionBlacklistRecord, UsersRecord> PBUSER_FKEY = ForeignKeys0.PBUSER_FKEY;
	public static final ForeignKey<PermissionTemplatesRecord, BoxesRecord> PTBOX_FKEY = ForeignKeys0.PTBOX_FKEY;
	// Permission templates point at usertags, while the blacklist points at individual users.
	public static final ForeignKey<PermissionTemplatesRecord, UsertagsRecord> PTUSERTAG_FKEY = ForeignKeys0.PTUSERTAG_FKEY;
	// Each report_settings row is tied to a user through USER_ID.
	public static final ForeignKey<ReportSettingsRecord, UsersRecord> RUSER_FKEY = ForeignKeys0.RUSER_FKEY;
	// Tags belong to a domain through DOMAIN_ID, the same column that scopes their name uniqueness
	// in UNIQUE_TAG_NAME_AND_DOMAIN.
	public static final ForeignKey<TagsRecord, DomainsRecord> TAGSDOMAIN_FKEY = ForeignKeys0.TAGSDOMAIN_FKEY;
	public static final ForeignKey<TagsRecord, ComplianceProfilesRecord> TAGCOMPLIANCE_FKEY = ForeignKeys0.TAGCOMPLIANCE_FKEY;
	public static final ForeignKey<TagsRecord, PasswordPresetsRecord> TAGPASSWDPRESET_FKEY = ForeignKeys0.TAGPASSWDPRESET_FKEY;
	public static final ForeignKey<UserAuthSitesRecord, UsersRecord> USER_AUTH_SITES_USER_ID_FKEY = ForeignKeys0.USER_AUTH_SITES_USER_ID_FKEY;
	// user_box_prefs points at boxes twice, through BOX_ID and PARENT_BOX_ID. Joins must pick
	// UBP_BOX_FKEY or UBP_PARENT_BOX_FKEY explicitly; both rest on the boxes ID key.
	public static final ForeignKey<UserBoxPrefsRecord, UsersRecord> UBP_USER_FKEY = ForeignKeys0.UBP_USER_FKEY;
	public static final ForeignKey<UserBoxPrefsRecord, BoxesRecord> UBP_PARENT_BOX_FKEY = ForeignKeys0.UBP_PARENT_BOX_FKEY;
	public static final ForeignKey<UserBoxPrefsRecord, BoxesRecord> UBP_BOX_FKEY = ForeignKeys0.UBP_BOX_FKEY;
	// user_ext_apps links users to ext_apps, and CONSTRAINT_96 keeps each user-app pair unique.
	public static final ForeignKey<UserExtAppsRecord, UsersRecord> USERAPPUID_FKEY = ForeignKeys0.USERAPPUID_FKEY;
	public static final ForeignKey<UserExtAppsRecord, ExtAppsRecord> USERAPPAPPID_FKEY = ForeignKeys0.USERAPPAPPID_FKEY;
	public static final ForeignKey<UserPropertiesRecord, UsersRecord> UPUSER_FKEY = ForeignKeys0.UPUSER_FKEY;
	// user_usertags links users and usertags in the same shape that domain_usertags links domains
	// and usertags.
	public static final ForeignKey<UserUsertagsRecord, UsersRecord> UUUSER_FKEY = ForeignKeys0.UUUSER_FKEY;
	public static final ForeignKey<UserUsertagsRecord, UsertagsRecord> UUUSERTAG_FKEY = ForeignKeys0.UUUSERTAG_FKEY;
	// On users and usertags, the domain column is named DOMAIN rather than DOMAIN_ID. This matters
	// when writing join conditions by hand instead of through these keys.
	public static final ForeignKey<UsersRecord, DomainsRecord> UDOMAIN_FKEY = ForeignKeys0.UDOMAIN_FKEY;
	public static final ForeignKey<UsertagsRecord, DomainsRecord> UTDOMAIN_FKEY = ForeignKeys0.UTDOMAIN_FKEY;
	// visible_domains refers to domains twice, through DOMAIN_ID and through VISIBLE_DOMAIN_ID, so
	// a join must name VDID_FKEY or VDVISIBLE_FKEY.
	public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDID_FKEY = ForeignKeys0.VDID_FKEY;
	public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDVISIBLE_FKEY = ForeignKeys0.VDVISIBLE_FKEY;

	// Builds each Identity from a table singleton and its ID field. The field's Java type becomes
	// the Identity's value type, so the Long field on AuditRecords.ID yields a Long identity. Keys
	// copies these objects into its own fields, so a reference from either place points to the
	// same instance.
	private static class Identities0 {
		public static Identity<AccountsRecord, Integer> IDENTITY_ACCOUNTS = Internal.createIdentity(Accounts.ACCOUNTS, Accounts.ACCOUNTS.ID);
		public static Identity<AgentConfigRightsRecord, Integer> IDENTITY_AGENT_CONFIG_RIGHTS = Internal.createIdentity(AgentConfigRights.AGENT_CONFIG_RIGHTS, AgentConfigRights.AGENT_CONFIG_RIGHTS.ID);
		public static Identity<AttachmentsRecord, Integer> IDENTITY_ATTACHMENTS = Internal.createIdentity(Attachments.ATTACHMENTS, Attachments.ATTACHMENTS.ID);
		public static Identity<AttributesRecord, Integer> IDENTITY_ATTRIBUTES = Internal.createIdentity(Attributes.ATTRIBUTES, Attributes.ATTRIBUTES.ID);
		public static Identity<AuditRecordsRecord, Long> IDENTITY_AUDIT_RECORDS = Internal.createIdentity(AuditRecords.AUDIT_RECORDS, AuditRecords.AUDIT_RECORDS.ID);
		public static Identity<BoxesRecord, Integer> IDENTITY_BOXES = Internal.createIdentity(Boxes.BOXES, Boxes.BOXES.ID);
		public static Identity<ClientLoginsRecord, Integer> IDENTITY_CLIENT_LOGINS = Internal.createIdentity(ClientLogins.CLIENT_LOGINS, ClientLogins.CLIENT_LOGINS.ID);
		public static Identity<ComplianceProfilesRecord, Integer> IDENTITY_COMPLIANCE_PROFILES = Internal.createIdentity(ComplianceProfiles.COMPLIANCE_PROFILES, ComplianceProfiles.COMPLIANCE_PROFILES.ID);
		public static Identity<DomainsRecord, Integer> IDENTITY_DOMAINS = Internal.createIdentity(Domains.DOMAINS, Domains.DOMAINS.ID);
		public static Identity<ExtAppsRecord, Integer> IDENTITY_EXT_APPS = Internal.createIdentity(ExtApps.EXT_APPS, ExtApps.EXT_APPS.ID);
		public static Identity<MessagesRecord, Integer> IDENTITY_MESSAGES = Internal.createIdentity(Messages.MESSAGES, Messages.MESSAGES.ID);
		public static Identity<PasswordPresetsRecord, Integer> IDENTITY_PASSWORD_PRESETS = Internal.createIdentity(PasswordPresets.PASSWORD_PRESETS, PasswordPresets.PASSWORD_PRESETS.ID);
		public static Identity<PasswordsRecord, Integer> IDENTITY_PASSWORDS = Internal.createIdentity(Passwords.PASSWORDS, Passwords.PASSWORDS.ID);
		public static Identity<ReportSettingsRecord, Integer> IDENTITY_REPORT_SETTINGS = Internal.createIdentity(ReportSettings.REPORT_SETTINGS, ReportSettings.REPORT_SETTINGS.ID);
		public static Identity<StationsRecord, Integer> IDENTITY_STATIONS = Internal.createIdentity(Stations.STATIONS, Stations.STATIONS.ID);
		public static Identity<TagsRecord, Integer> IDENTITY_TAGS = Internal.createIdentity(Tags.TAGS, Tags.TAGS.ID);
		public static Identity<UsersRecord, Integer> IDENTITY_USERS = Internal.createIdentity(Users.USERS, Users.USERS.ID);
		public static Identity<UsertagsRecord, Integer> IDENTITY_USERTAGS = Internal.createIdentity(Usertags.USERTAGS, Usertags.USERTAGS.ID);
	}

	// Builds each unique key from its table, its constraint name and its columns. The columns
	// arrive in a raw TableField array, so the compiler does not check that they belong to the
	// table passed. A field copied from another table would compile and produce a wrong key.
	private static class UniqueKeys0 {
		/**
		 * The string is the constraint name jOOQ attaches to the key. Single-column ID keys like
		 * this one are the keys that ForeignKeys0 refers to.
		 */
		public static final UniqueKey<AccountsRecord> CONSTRAINT_8 = Internal.createUniqueKey(Accounts.ACCOUNTS, "CONSTRAINT_8", new TableField[]{Accounts.ACCOUNTS.ID});
		public static final UniqueKey<AclsRecord> CONSTRAINT_2 = Internal.createUniqueKey(Acls.ACLS, "CONSTRAINT_2", new TableField[]{Acls.ACLS.BOX_ID, Acls.ACLS.USER_ID});
		public static final UniqueKey<AclsRecord> CONSTRAINT_2D = Internal.createUniqueKey(Acls.ACLS, "CONSTRAINT_2D", new TableField[]{Acls.ACLS.BOX_ID, Acls.ACLS.USER_ID});
		public static final UniqueKey<AgentConfigPlatformsRecord> CONSTRAINT_53 = Internal.createUniqueKey(AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS, "CONSTRAINT_53", new TableField[]{AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.AGENT_CONFIG_ID, AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.PLATFORM});
		public static final UniqueKey<AgentConfigRightsRecord> CONSTRAINT_34 = Internal.createUniqueKey(AgentConfigRights.AGENT_CONFIG_RIGHTS, "CONSTRAINT_34", new TableField[]{AgentConfigRights.AGENT_CONFIG_RIGHTS.ID});
		/**
		 * Some names are upper case, like CONSTRAINT_8, and some lower case, like ac_name_key;
		 * each is passed exactly as written.
		 */
		public static final UniqueKey<AgentConfigRightsRecord> AC_NAME_KEY = Internal.createUniqueKey(AgentConfigRights.AGENT_CONFIG_RIGHTS, "ac_name_key", new TableField[]{AgentConfigRights.AGENT_CONFIG_RIGHTS.DOMAIN_ID, AgentConfigRights.AGENT_CONFIG_RIGHTS.CONFIG_NAME});
		public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_22 = Internal.createUniqueKey(AgentConfigs.AGENT_CONFIGS, "CONSTRAINT_22", new TableField[]{AgentConfigs.AGENT_CONFIGS.ID});
		public static final UniqueKey<AgentConfigsRecord> CONSTRAINT_222 = Internal.createUniqueKey(AgentConfigs.AGENT_CONFIGS, "CONSTRAINT_222", new TableField[]{AgentConfigs.AGENT_CONFIGS.CONFIG_NAME, AgentConfigs.AGENT_CONFIGS.DOMAIN_ID});
		public static final UniqueKey<AttachmentsRecord> CONSTRAINT_D = Internal.createUniqueKey(Attachments.ATTACHMENTS, "CONSTRAINT_D", new TableField[]{Attachments.ATTACHMENTS.ID});
		public static final UniqueKey<AttachmentsRecord> ATBOXNAME_KEY = Internal.createUniqueKey(Attachments.ATTACHMENTS, "atboxname_key", new TableField[]{Attachments.ATTACHMENTS.BOX_ID, Attachments.ATTACHMENTS.ATTRIBUTE_NAME, Attachments.ATTACHMENTS.NAME});
		public static final UniqueKey<AttributesRecord> CONSTRAINT_1 = Internal.createUniqueKey(Attributes.ATTRIBUTES, "CONSTRAINT_1", new TableField[]{Attributes.ATTRIBUTES.ID});
		public static final UniqueKey<AuditRecordsRecord> CONSTRAINT_3B = Internal.createUniqueKey(AuditRecords.AUDIT_RECORDS, "CONSTRAINT_3B", new TableField[]{AuditRecords.AUDIT_RECORDS.ID});
		public static final UniqueKey<BoxKeysRecord> CONSTRAINT_86 = Internal.createUniqueKey(BoxKeys.BOX_KEYS, "CONSTRAINT_86", new TableField[]{BoxKeys.BOX_KEYS.BOX_ID, BoxKeys.BOX_KEYS.USER_ID});
		public static final UniqueKey<BoxKeysRecord> CONSTRAINT_863 = Internal.createUniqueKey(BoxKeys.BOX_KEYS, "CONSTRAINT_863", new TableField[]{BoxKeys.BOX_KEYS.BOX_ID, BoxKeys.BOX_KEYS.USER_ID});
		public static final UniqueKey<BoxMetaRecord> CONSTRAINT_863A = Internal.createUniqueKey(BoxMeta.BOX_META, "CONSTRAINT_863A", new TableField[]{BoxMeta.BOX_META.BOX_ID, BoxMeta.BOX_META.USER_ID});
		public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D = Internal.createUniqueKey(BoxTags.BOX_TAGS, "CONSTRAINT_863D", new TableField[]{BoxTags.BOX_TAGS.BOX_ID, BoxTags.BOX_TAGS.TAG_ID});
		public static final UniqueKey<BoxTagsRecord> CONSTRAINT_863D5 = Internal.createUniqueKey(BoxTags.BOX_TAGS, "CONSTRAINT_863D5", new TableField[]{BoxTags.BOX_TAGS.BOX_ID, BoxTags.BOX_TAGS.TAG_ID});
		/**
		 * The boxes key built here is read back through Keys.CONSTRAINT_5 by every box foreign key
		 * in ForeignKeys0.
		 */
		public static final UniqueKey<BoxesRecord> CONSTRAINT_5 = Internal.createUniqueKey(Boxes.BOXES, "CONSTRAINT_5", new TableField[]{Boxes.BOXES.ID});
		public static final UniqueKey<ClientLoginsRecord> CONSTRAINT_15 = Internal.createUniqueKey(ClientLogins.CLIENT_LOGINS, "CONSTRAINT_15", new TableField[]{ClientLogins.CLIENT_LOGINS.ID});
		public static final UniqueKey<ClientLoginsRecord> CLIENT_LOGINS_USER_COMPUTER_CLIENT = Internal.createUniqueKey(ClientLogins.CLIENT_LOGINS, "client_logins_user_computer_client", new TableField[]{ClientLogins.CLIENT_LOGINS.USER_ID, ClientLogins.CLIENT_LOGINS.COMPUTER_IDENT, ClientLogins.CLIENT_LOGINS.CLIENT_APPID});
		public static final UniqueKey<ComplianceProfilesRecord> CONSTRAINT_C5 = Internal.createUniqueKey(ComplianceProfiles.COMPLIANCE_PROFILES, "CONSTRAINT_C5", new TableField[]{ComplianceProfiles.COMPLIANCE_PROFILES.ID});
		public static final UniqueKey<ComplianceProfilesRecord> CONSTRAINT_C5D = Internal.createUniqueKey(ComplianceProfiles.COMPLIANCE_PROFILES, "CONSTRAINT_C5D", new TableField[]{ComplianceProfiles.COMPLIANCE_PROFILES.NAME});
		public static final UniqueKey<DomainPropertiesRecord> CONSTRAINT_53C = Internal.createUniqueKey(DomainProperties.DOMAIN_PROPERTIES, "CONSTRAINT_53C", new TableField[]{DomainProperties.DOMAIN_PROPERTIES.DOMAIN_ID, DomainProperties.DOMAIN_PROPERTIES.PROPERTY});
		public static final UniqueKey<DomainUsertagsRecord> CONSTRAINT_7 = Internal.createUniqueKey(DomainUsertags.DOMAIN_USERTAGS, "CONSTRAINT_7", new TableField[]{DomainUsertags.DOMAIN_USERTAGS.DOMAIN_ID, DomainUsertags.DOMAIN_USERTAGS.USERTAG_ID});
		public static final UniqueKey<DomainsRecord> CONSTRAINT_6D = Internal.createUniqueKey(Domains.DOMAINS, "CONSTRAINT_6D", new TableField[]{Domains.DOMAINS.ID});
		public static final UniqueKey<ExtAppsRecord> CONSTRAINT_93 = Internal.createUniqueKey(ExtApps.EXT_APPS, "CONSTRAINT_93", new TableField[]{ExtApps.EXT_APPS.ID});
		public static final UniqueKey<ExtAppsRecord> CONSTRAINT_931 = Internal.createUniqueKey(ExtApps.EXT_APPS, "CONSTRAINT_931", new TableField[]{ExtApps.EXT_APPS.APPLICATION_ID});
		public static final UniqueKey<MessagesRecord> CONSTRAINT_E4 = Internal.createUniqueKey(Messages.MESSAGES, "CONSTRAINT_E4", new TableField[]{Messages.MESSAGES.ID});
		public static final UniqueKey<PasswordPresetsRecord> CONSTRAINT_A = Internal.createUniqueKey(PasswordPresets.PASSWORD_PRESETS, "CONSTRAINT_A", new TableField[]{PasswordPresets.PASSWORD_PRESETS.ID});
		public static final UniqueKey<PasswordPresetsRecord> CONSTRAINT_A7 = Internal.createUniqueKey(PasswordPresets.PASSWORD_PRESETS, "CONSTRAINT_A7", new TableField[]{PasswordPresets.PASSWORD_PRESETS.NAME});
		public static final UniqueKey<PasswordsRecord> CONSTRAINT_C = Internal.createUniqueKey(Passwords.PASSWORDS, "CONSTRAINT_C", new TableField[]{Passwords.PASSWORDS.ID});
		public static final UniqueKey<PermissionBlacklistRecord> CONSTRAINT_D0 = Internal.createUniqueKey(PermissionBlacklist.PERMISSION_BLACKLIST, "CONSTRAINT_D0", new TableField[]{PermissionBlacklist.PERMISSION_BLACKLIST.BOX_ID, PermissionBlacklist.PERMISSION_BLACKLIST.USER_ID});
		public static final UniqueKey<PermissionTemplatesRecord> CONSTRAINT_F6 = Internal.createUniqueKey(PermissionTemplates.PERMISSION_TEMPLATES, "CONSTRAINT_F6", new TableField[]{PermissionTemplates.PERMISSION_TEMPLATES.BOX_ID, PermissionTemplates.PERMISSION_TEMPLATES.USERTAG_ID});
		public static final UniqueKey<ReportSettingsRecord> CONSTRAINT_29 = Internal.createUniqueKey(ReportSettings.REPORT_SETTINGS, "CONSTRAINT_29", new TableField[]{ReportSettings.REPORT_SETTINGS.ID});
		public static final UniqueKey<SchemaVersionRecord> SCHEMA_VERSION_PK = Internal.createUniqueKey(SchemaVersion.SCHEMA_VERSION, "schema_version_pk", new TableField[]{SchemaVersion.SCHEMA_VERSION.VERSION});
		public static final UniqueKey<StationsRecord> CONSTRAINT_4 = Internal.createUniqueKey(Stations.STATIONS, "CONSTRAINT_4", new TableField[]{Stations.STATIONS.ID});
		public static final UniqueKey<TagsRecord> CONSTRAINT_3 = Internal.createUniqueKey(Tags.TAGS, "CONSTRAINT_3", new TableField[]{Tags.TAGS.ID});
		public static final UniqueKey<TagsRecord> UNIQUE_TAG_NAME_AND_DOMAIN = Internal.createUniqueKey(Tags.TAGS, "unique_tag_name_and_domain", new TableField[]{Tags.TAGS.NAME, Tags.TAGS.DOMAIN_ID});
		public static final UniqueKey<UserAuthSitesRecord> CONSTRAINT_DA = Internal.createUniqueKey(UserAuthSites.USER_AUTH_SITES, "CONSTRAINT_DA", new TableField[]{UserAuthSites.USER_AUTH_SITES.USER_ID, UserAuthSites.USER_AUTH_SITES.SITE_KEY});
		public static final UniqueKey<UserBoxPrefsRecord> CONSTRAINT_9 = Internal.createUniqueKey(UserBoxPrefs.USER_BOX_PREFS, "CONSTRAINT_9", new TableField[]{UserBoxPrefs.USER_BOX_PREFS.USER_ID, UserBoxPrefs.USER_BOX_PREFS.BOX_ID});
		public static final UniqueKey<UserBoxPrefsRecord> CONSTRAINT_9E = Internal.createUniqueKey(UserBoxPrefs.USER_BOX_PREFS, "CONSTRAINT_9E", new TableField[]{UserBoxPrefs.USER_BOX_PREFS.USER_ID, UserBoxPrefs.USER_BOX_PREFS.PARENT_BOX_ID, UserBoxPrefs.USER_BOX_PREFS.ORDER});
		public static final UniqueKey<UserExtAppsRecord> CONSTRAINT_96 = Internal.createUniqueKey(UserExtApps.USER_EXT_APPS, "CONSTRAINT_96", new TableField[]{UserExtApps.USER_EXT_APPS.USER_ID, UserExtApps.USER_EXT_APPS.EXT_APP_ID});
		public static final UniqueKey<UserPropertiesRecord> CONSTRAINT_18 = Internal.createUniqueKey(UserProperties.USER_PROPERTIES, "CONSTRAINT_18", new TableField[]{UserProperties.USER_PROPERTIES.USER_ID, UserProperties.USER_PROPERTIES.PROPERTY});
		public static final UniqueKey<UserUsertagsRecord> CONSTRAINT_F3 = Internal.createUniqueKey(UserUsertags.USER_USERTAGS, "CONSTRAINT_F3", new TableField[]{UserUsertags.USER_USERTAGS.USER_ID, UserUsertags.USER_USERTAGS.USERTAG_ID});
		public static final UniqueKey<UsersRecord> CONSTRAINT_CE2 = Internal.createUniqueKey(Users.USERS, "CONSTRAINT_CE2", new TableField[]{Users.USERS.ID});
		public static final UniqueKey<UsertagsRecord> CONSTRAINT_F = Internal.createUniqueKey(Usertags.USERTAGS, "CONSTRAINT_F", new TableField[]{Usertags.USERTAGS.ID});
		public static final UniqueKey<VisibleDomainsRecord> CONSTRAINT_E = Internal.createUniqueKey(VisibleDomains.VISIBLE_DOMAINS, "CONSTRAINT_E", new TableField[]{VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID, VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID});
	}

	// Builds each foreign key from the unique key it references, read through Keys rather than
	// UniqueKeys0. Keys initializes its unique-key constants, and with them UniqueKeys0, before
	// its foreign-key section first touches this class. Moving the foreign-key section above the
	// unique-key section in Keys would make these reads return null.
	private static class ForeignKeys0 {
		/**
		 * The arguments are the referenced key, the child table, the constraint name and the child
		 * columns, matched by position to the referenced key's columns. Every referenced key in
		 * this class is a one-column ID key, so each column array here holds exactly one field.
		 */
		public static final ForeignKey<AccountsRecord, BoxesRecord> AID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Accounts.ACCOUNTS, "aid_fkey", new TableField[]{Accounts.ACCOUNTS.ID});
		public static final ForeignKey<AclsRecord, BoxesRecord> ACLBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Acls.ACLS, "aclbox_fkey", new TableField[]{Acls.ACLS.BOX_ID});
		public static final ForeignKey<AclsRecord, UsersRecord> ACLUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, Acls.ACLS, "acluser_fkey", new TableField[]{Acls.ACLS.USER_ID});
		public static final ForeignKey<AgentConfigPlatformsRecord, AgentConfigsRecord> AGENT_CONFIG_PLATFORMS_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_22, AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS, "agent_config_platforms_id_fkey", new TableField[]{AgentConfigPlatforms.AGENT_CONFIG_PLATFORMS.AGENT_CONFIG_ID});
		public static final ForeignKey<AgentConfigRightsRecord, DomainsRecord> ACDID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, AgentConfigRights.AGENT_CONFIG_RIGHTS, "acdid_fkey", new TableField[]{AgentConfigRights.AGENT_CONFIG_RIGHTS.DOMAIN_ID});
		public static final ForeignKey<AgentConfigsRecord, BoxesRecord> AGENT_CONFIGS_BOX_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, AgentConfigs.AGENT_CONFIGS, "agent_configs_box_id_fkey", new TableField[]{AgentConfigs.AGENT_CONFIGS.ID});
		public static final ForeignKey<AgentConfigsRecord, DomainsRecord> AGENT_CONFIGS_DOMAIN_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, AgentConfigs.AGENT_CONFIGS, "agent_configs_domain_id_fkey", new TableField[]{AgentConfigs.AGENT_CONFIGS.DOMAIN_ID});
		public static final ForeignKey<AttachmentsRecord, BoxesRecord> ATBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Attachments.ATTACHMENTS, "atbox_fkey", new TableField[]{Attachments.ATTACHMENTS.BOX_ID});
		/**
		 * attributes and attachments both refer to boxes directly. No key in this class checks an
		 * attachment's ATTRIBUTE_NAME against attributes.
		 */
		public static final ForeignKey<AttributesRecord, BoxesRecord> ATTRBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Attributes.ATTRIBUTES, "attrbox_fkey", new TableField[]{Attributes.ATTRIBUTES.BOX_ID});
		public static final ForeignKey<BoxKeysRecord, BoxesRecord> BKBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, BoxKeys.BOX_KEYS, "bkbox_fkey", new TableField[]{BoxKeys.BOX_KEYS.BOX_ID});
		public static final ForeignKey<BoxKeysRecord, UsersRecord> BKUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, BoxKeys.BOX_KEYS, "bkuser_fkey", new TableField[]{BoxKeys.BOX_KEYS.USER_ID});
		public static final ForeignKey<BoxMetaRecord, BoxesRecord> BOX_META_BOX_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, BoxMeta.BOX_META, "box_meta_box_id_fkey", new TableField[]{BoxMeta.BOX_META.BOX_ID});
		public static final ForeignKey<BoxMetaRecord, UsersRecord> BOX_META_USER_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, BoxMeta.BOX_META, "box_meta_user_id_fkey", new TableField[]{BoxMeta.BOX_META.USER_ID});
		public static final ForeignKey<BoxTagsRecord, BoxesRecord> BTBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, BoxTags.BOX_TAGS, "btbox_fkey", new TableField[]{BoxTags.BOX_TAGS.BOX_ID});
		public static final ForeignKey<BoxTagsRecord, TagsRecord> BTTAG_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_3, BoxTags.BOX_TAGS, "bttag_fkey", new TableField[]{BoxTags.BOX_TAGS.TAG_ID});
		public static final ForeignKey<BoxesRecord, BoxesRecord> BPARENT_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Boxes.BOXES, "bparent_fkey", new TableField[]{Boxes.BOXES.PARENT_ID});
		public static final ForeignKey<BoxesRecord, UsersRecord> BOWNER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, Boxes.BOXES, "bowner_fkey", new TableField[]{Boxes.BOXES.OWNER_USER_ID});
		public static final ForeignKey<BoxesRecord, DomainsRecord> BOXES_DOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, Boxes.BOXES, "boxes_domain_fkey", new TableField[]{Boxes.BOXES.DOMAIN_ID});
		public static final ForeignKey<BoxesRecord, UsersRecord> BDELETEDBY_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, Boxes.BOXES, "bdeletedby_fkey", new TableField[]{Boxes.BOXES.DELETED_BY_USER_ID});
		public static final ForeignKey<BoxesRecord, ExtAppsRecord> BOXEXTAPPID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_93, Boxes.BOXES, "boxextappid_fkey", new TableField[]{Boxes.BOXES.EXT_APP_ID});
		public static final ForeignKey<BoxesRecord, ComplianceProfilesRecord> BOXCOMPLIANCE_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_C5, Boxes.BOXES, "boxcompliance_fkey", new TableField[]{Boxes.BOXES.COMPLIANCE_PROFILE_ID});
		public static final ForeignKey<BoxesRecord, PasswordPresetsRecord> BOXPASSWDPRESET_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_A, Boxes.BOXES, "boxpasswdpreset_fkey", new TableField[]{Boxes.BOXES.PASSWORD_PRESET_ID});
		public static final ForeignKey<DomainPropertiesRecord, DomainsRecord> DPDOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, DomainProperties.DOMAIN_PROPERTIES, "dpdomain_fkey", new TableField[]{DomainProperties.DOMAIN_PROPERTIES.DOMAIN_ID});
		public static final ForeignKey<DomainUsertagsRecord, DomainsRecord> DUDOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, DomainUsertags.DOMAIN_USERTAGS, "dudomain_fkey", new TableField[]{DomainUsertags.DOMAIN_USERTAGS.DOMAIN_ID});
		public static final ForeignKey<DomainUsertagsRecord, UsertagsRecord> DUUSERTAG_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_F, DomainUsertags.DOMAIN_USERTAGS, "duusertag_fkey", new TableField[]{DomainUsertags.DOMAIN_USERTAGS.USERTAG_ID});
		public static final ForeignKey<DomainsRecord, UsersRecord> DADMIN_USER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, Domains.DOMAINS, "dadmin_user_fkey", new TableField[]{Domains.DOMAINS.DOMAIN_ADMIN_ID});
		public static final ForeignKey<DomainsRecord, ComplianceProfilesRecord> DOMAINCOMPLIANCE_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_C5, Domains.DOMAINS, "domaincompliance_fkey", new TableField[]{Domains.DOMAINS.COMPLIANCE_PROFILE_ID});
		public static final ForeignKey<DomainsRecord, PasswordPresetsRecord> DOMAINPASSWDPRESET_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_A, Domains.DOMAINS, "domainpasswdpreset_fkey", new TableField[]{Domains.DOMAINS.PASSWORD_PRESET_ID});
		public static final ForeignKey<MessagesRecord, UsersRecord> MESSAGES_USER_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, Messages.MESSAGES, "messages_user_id_fkey", new TableField[]{Messages.MESSAGES.USER_ID});
		public static final ForeignKey<PasswordsRecord, BoxesRecord> PWDBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, Passwords.PASSWORDS, "pwdbox_fkey", new TableField[]{Passwords.PASSWORDS.BOX_ID});
		public static final ForeignKey<PermissionBlacklistRecord, BoxesRecord> PBBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, PermissionBlacklist.PERMISSION_BLACKLIST, "pbbox_fkey", new TableField[]{PermissionBlacklist.PERMISSION_BLACKLIST.BOX_ID});
		/**
		 * The blacklist's two references cover the same columns as its unique key CONSTRAINT_D0,
		 * so each blacklisted pair names a stored box and a stored user.
		 */
		public static final ForeignKey<PermissionBlacklistRecord, UsersRecord> PBUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, PermissionBlacklist.PERMISSION_BLACKLIST, "pbuser_fkey", new TableField[]{PermissionBlacklist.PERMISSION_BLACKLIST.USER_ID});
		public static final ForeignKey<PermissionTemplatesRecord, BoxesRecord> PTBOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, PermissionTemplates.PERMISSION_TEMPLATES, "ptbox_fkey", new TableField[]{PermissionTemplates.PERMISSION_TEMPLATES.BOX_ID});
		public static final ForeignKey<PermissionTemplatesRecord, UsertagsRecord> PTUSERTAG_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_F, PermissionTemplates.PERMISSION_TEMPLATES, "ptusertag_fkey", new TableField[]{PermissionTemplates.PERMISSION_TEMPLATES.USERTAG_ID});
		public static final ForeignKey<ReportSettingsRecord, UsersRecord> RUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, ReportSettings.REPORT_SETTINGS, "ruser_fkey", new TableField[]{ReportSettings.REPORT_SETTINGS.USER_ID});
		public static final ForeignKey<TagsRecord, DomainsRecord> TAGSDOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, Tags.TAGS, "tagsdomain_fkey", new TableField[]{Tags.TAGS.DOMAIN_ID});
		public static final ForeignKey<TagsRecord, ComplianceProfilesRecord> TAGCOMPLIANCE_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_C5, Tags.TAGS, "tagcompliance_fkey", new TableField[]{Tags.TAGS.COMPLIANCE_PROFILE_ID});
		public static final ForeignKey<TagsRecord, PasswordPresetsRecord> TAGPASSWDPRESET_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_A, Tags.TAGS, "tagpasswdpreset_fkey", new TableField[]{Tags.TAGS.PASSWORD_PRESET_ID});
		public static final ForeignKey<UserAuthSitesRecord, UsersRecord> USER_AUTH_SITES_USER_ID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, UserAuthSites.USER_AUTH_SITES, "user_auth_sites_user_id_fkey", new TableField[]{UserAuthSites.USER_AUTH_SITES.USER_ID});
		public static final ForeignKey<UserBoxPrefsRecord, UsersRecord> UBP_USER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, UserBoxPrefs.USER_BOX_PREFS, "ubp_user_fkey", new TableField[]{UserBoxPrefs.USER_BOX_PREFS.USER_ID});
		/**
		 * PARENT_BOX_ID is also part of CONSTRAINT_9E. The ordering key therefore groups
		 * preferences by parent values that must be stored boxes.
		 */
		public static final ForeignKey<UserBoxPrefsRecord, BoxesRecord> UBP_PARENT_BOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, UserBoxPrefs.USER_BOX_PREFS, "ubp_parent_box_fkey", new TableField[]{UserBoxPrefs.USER_BOX_PREFS.PARENT_BOX_ID});
		public static final ForeignKey<UserBoxPrefsRecord, BoxesRecord> UBP_BOX_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_5, UserBoxPrefs.USER_BOX_PREFS, "ubp_box_fkey", new TableField[]{UserBoxPrefs.USER_BOX_PREFS.BOX_ID});
		public static final ForeignKey<UserExtAppsRecord, UsersRecord> USERAPPUID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, UserExtApps.USER_EXT_APPS, "userappuid_fkey", new TableField[]{UserExtApps.USER_EXT_APPS.USER_ID});
		/**
		 * EXT_APP_ID refers to ext_apps through CONSTRAINT_93, the numeric ID key. No foreign key
		 * here points at the APPLICATION_ID key CONSTRAINT_931.
		 */
		public static final ForeignKey<UserExtAppsRecord, ExtAppsRecord> USERAPPAPPID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_93, UserExtApps.USER_EXT_APPS, "userappappid_fkey", new TableField[]{UserExtApps.USER_EXT_APPS.EXT_APP_ID});
		public static final ForeignKey<UserPropertiesRecord, UsersRecord> UPUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, UserProperties.USER_PROPERTIES, "upuser_fkey", new TableField[]{UserProperties.USER_PROPERTIES.USER_ID});
		public static final ForeignKey<UserUsertagsRecord, UsersRecord> UUUSER_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_CE2, UserUsertags.USER_USERTAGS, "uuuser_fkey", new TableField[]{UserUsertags.USER_USERTAGS.USER_ID});
		public static final ForeignKey<UserUsertagsRecord, UsertagsRecord> UUUSERTAG_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_F, UserUsertags.USER_USERTAGS, "uuusertag_fkey", new TableField[]{UserUsertags.USER_USERTAGS.USERTAG_ID});
		public static final ForeignKey<UsersRecord, DomainsRecord> UDOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, Users.USERS, "udomain_fkey", new TableField[]{Users.USERS.DOMAIN});
		public static final ForeignKey<UsertagsRecord, DomainsRecord> UTDOMAIN_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, Usertags.USERTAGS, "utdomain_fkey", new TableField[]{Usertags.USERTAGS.DOMAIN});
		public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDID_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, VisibleDomains.VISIBLE_DOMAINS, "vdid_fkey", new TableField[]{VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID});
		/**
		 * VISIBLE_DOMAIN_ID is checked against the same domains key as DOMAIN_ID in VDID_FKEY, so
		 * both ends of a visibility pair must be stored domains.
		 */
		public static final ForeignKey<VisibleDomainsRecord, DomainsRecord> VDVISIBLE_FKEY = Internal.createForeignKey(cz.drabevex.securewinbox.db.schema.Keys.CONSTRAINT_6D, VisibleDomains.VISIBLE_DOMAINS, "vdvisible_fkey", new TableField[]{VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID});
	}
}
