-- Schema of the password vault as the jOOQ classes in cz.drabevex.securewinbox.db.schema describe it.

CREATE TABLE "accounts" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "template" VARCHAR(64),
    "login" VARCHAR(255) NOT NULL,
    "note" VARCHAR(32000),
    "server_address" VARCHAR(1000),
    "launcher" INTEGER DEFAULT 0 NOT NULL,
    "site" VARCHAR(255),
    CONSTRAINT "CONSTRAINT_8" PRIMARY KEY ("id")
);

CREATE TABLE "acls" (
    "box_id" INTEGER NOT NULL,
    "user_id" INTEGER NOT NULL,
    "rights" INTEGER DEFAULT 0,
    "inherited_rights" INTEGER DEFAULT 0,
    "effective_rights" INTEGER DEFAULT 0,
    "created" TIMESTAMP NOT NULL,
    "modified" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_2" PRIMARY KEY ("box_id", "user_id")
);

CREATE TABLE "agent_config_platforms" (
    "agent_config_id" INTEGER NOT NULL,
    "platform" INTEGER NOT NULL,
    "password_target" INTEGER NOT NULL,
    "admin_user" VARCHAR(255),
    "admin_group" VARCHAR(255),
    "station_name_method" INTEGER,
    "update_default_password" BOOLEAN DEFAULT FALSE NOT NULL,
    CONSTRAINT "CONSTRAINT_53" PRIMARY KEY ("agent_config_id", "platform")
);

CREATE TABLE "agent_config_rights" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "domain_id" INTEGER NOT NULL,
    "config_name" VARCHAR(255) NOT NULL,
    CONSTRAINT "CONSTRAINT_34" PRIMARY KEY ("id"),
    CONSTRAINT "AC_NAME_KEY" UNIQUE ("domain_id", "config_name")
);

CREATE TABLE "agent_configs" (
    "id" INTEGER NOT NULL,
    "domain_id" INTEGER NOT NULL,
    "config_name" VARCHAR(200),
    "pattern" VARCHAR(100),
    "seed_base" VARCHAR(100),
    CONSTRAINT "CONSTRAINT_22" PRIMARY KEY ("id"),
    CONSTRAINT "CONSTRAINT_222" UNIQUE ("config_name", "domain_id")
);

CREATE TABLE "attachments" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "box_id" INTEGER NOT NULL,
    "data" BLOB,
    "created" TIMESTAMP NOT NULL,
    "name" VARCHAR(255) NOT NULL,
    "attribute_name" VARCHAR(64) NOT NULL,
    "iv" VARBINARY,
    "checksum" VARBINARY,
    CONSTRAINT "CONSTRAINT_D" PRIMARY KEY ("id"),
    CONSTRAINT "ATBOXNAME_KEY" UNIQUE ("box_id", "attribute_name", "name")
);

CREATE TABLE "attributes" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "box_id" INTEGER NOT NULL,
    "name" VARCHAR(64) NOT NULL,
    "data" VARBINARY NOT NULL,
    "iv" VARBINARY,
    "encrypted" BOOLEAN DEFAULT FALSE NOT NULL,
    "value" VARCHAR(16000),
    CONSTRAINT "CONSTRAINT_1" PRIMARY KEY ("id")
);

CREATE TABLE "audit_records" (
    "id" BIGINT AUTO_INCREMENT NOT NULL,
    "timestamp" TIMESTAMP NOT NULL,
    "source" VARCHAR(20) NOT NULL,
    "client" VARCHAR(20) NOT NULL,
    "username" VARCHAR(255) NOT NULL,
    "action" VARCHAR(50) NOT NULL,
    "description" VARCHAR(4000) NOT NULL,
    "owner_id" INTEGER,
    "box_id" INTEGER,
    "record_id" INTEGER,
    "agent_config" VARCHAR(200) DEFAULT '',
    CONSTRAINT "CONSTRAINT_3B" PRIMARY KEY ("id")
);

CREATE TABLE "box_keys" (
    "box_id" INTEGER NOT NULL,
    "user_id" INTEGER NOT NULL,
    "key" VARCHAR(32000),
    "created" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_86" PRIMARY KEY ("box_id", "user_id")
);

CREATE TABLE "box_meta" (
    "box_id" INTEGER NOT NULL,
    "user_id" INTEGER NOT NULL,
    "accessed" BOOLEAN DEFAULT FALSE NOT NULL,
    "last_visit" TIMESTAMP NOT NULL,
    "visit_count" INTEGER DEFAULT 0 NOT NULL,
    "watched" BOOLEAN DEFAULT FALSE NOT NULL,
    "watched_accesses" BOOLEAN DEFAULT FALSE NOT NULL,
    CONSTRAINT "CONSTRAINT_863A" PRIMARY KEY ("box_id", "user_id")
);

CREATE TABLE "box_tags" (
    "box_id" INTEGER NOT NULL,
    "tag_id" INTEGER NOT NULL,
    "order" INTEGER,
    CONSTRAINT "CONSTRAINT_863D" PRIMARY KEY ("box_id", "tag_id")
);

CREATE TABLE "boxes" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "parent_id" INTEGER,
    "owner_user_id" INTEGER NOT NULL,
    "domain_id" INTEGER,
    "name" VARCHAR(255) NOT NULL,
    "description" VARCHAR(32000),
    "deleted" BOOLEAN DEFAULT FALSE NOT NULL,
    "deleted_by_user_id" INTEGER,
    "private_box" BOOLEAN DEFAULT FALSE NOT NULL,
    "password_pattern" VARCHAR(255),
    "modified" TIMESTAMP NOT NULL,
    "created" TIMESTAMP NOT NULL,
    "type" INTEGER,
    "ext_app_id" INTEGER,
    "external_files_path" VARCHAR(255),
    "compliance_profile_id" INTEGER,
    "password_preset_id" INTEGER,
    CONSTRAINT "CONSTRAINT_5" PRIMARY KEY ("id")
);

CREATE TABLE "client_logins" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "user_id" INTEGER,
    "ip_address" VARCHAR(255),
    "client_appid" VARCHAR(255),
    "domain_id" INTEGER,
    "username" VARCHAR(255),
    "client_name" VARCHAR(255),
    "client_version" VARCHAR(255),
    "client_build" VARCHAR(255),
    "current_client_version" VARCHAR(255),
    "current_client_build" VARCHAR(255),
    "latest_timestamp" TIMESTAMP,
    "computer_name" VARCHAR(255),
    "computer_ident" VARCHAR(255),
    "api_login" BOOLEAN DEFAULT FALSE,
    CONSTRAINT "CONSTRAINT_15" PRIMARY KEY ("id"),
    CONSTRAINT "CLIENT_LOGINS_USER_COMPUTER_CLIENT" UNIQUE ("user_id", "computer_ident", "client_appid")
);

CREATE TABLE "compliance_profiles" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "name" VARCHAR(255) NOT NULL,
    "description" VARCHAR(255) NOT NULL,
    "complexity_rules" INTEGER DEFAULT 0 NOT NULL,
    "check_min_len" BOOLEAN NOT NULL,
    "min_len" INTEGER NOT NULL,
    "check_min_upper" BOOLEAN NOT NULL,
    "min_upper" INTEGER NOT NULL,
    "check_min_lower" BOOLEAN NOT NULL,
    "min_lower" INTEGER NOT NULL,
    "check_min_digits" BOOLEAN NOT NULL,
    "min_digits" INTEGER NOT NULL,
    "check_min_special" BOOLEAN NOT NULL,
    "min_special" INTEGER NOT NULL,
    "check_min_entropy" BOOLEAN NOT NULL,
    "min_entropy" INTEGER NOT NULL,
    "check_max_age" BOOLEAN NOT NULL,
    "max_age" INTEGER NOT NULL,
    "check_enforce_password_history" BOOLEAN NOT NULL,
    "enforce_password_history" INTEGER NOT NULL,
    CONSTRAINT "CONSTRAINT_C5" PRIMARY KEY ("id"),
    CONSTRAINT "CONSTRAINT_C5D" UNIQUE ("name")
);

CREATE TABLE "domain_properties" (
    "domain_id" INTEGER NOT NULL,
    "property" VARCHAR(255) NOT NULL,
    "value" VARCHAR(255),
    CONSTRAINT "CONSTRAINT_53C" PRIMARY KEY ("domain_id", "property")
);

CREATE TABLE "domain_usertags" (
    "domain_id" INTEGER NOT NULL,
    "usertag_id" INTEGER NOT NULL,
    "created" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_7" PRIMARY KEY ("domain_id", "usertag_id")
);

CREATE TABLE "domains" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "enabled" BOOLEAN DEFAULT TRUE NOT NULL,
    "enable_sharing" BOOLEAN DEFAULT FALSE,
    "name" VARCHAR(255),
    "description" VARCHAR(255),
    "domain_name" VARCHAR(255),
    "officer_quorum" INTEGER DEFAULT 2,
    "officer_quorum_target" INTEGER DEFAULT 2,
    "minimum_officer_count" INTEGER DEFAULT 3,
    "desired_officer_count" INTEGER DEFAULT 5,
    "officer_count" INTEGER,
    "password_pattern" VARCHAR(255),
    "whitebox_modulus" VARCHAR(255),
    "box_acl" INTEGER,
    "private_box" BOOLEAN DEFAULT FALSE,
    "domain_admin_id" INTEGER,
    "deleted" BOOLEAN DEFAULT FALSE,
    "locale" VARCHAR(255),
    "safe_file_max_size" BIGINT,
    "safe_file_max_size_override" BOOLEAN DEFAULT FALSE,
    "compliance_profile_id" INTEGER,
    "password_preset_id" INTEGER,
    CONSTRAINT "CONSTRAINT_6D" PRIMARY KEY ("id")
);

CREATE TABLE "ext_apps" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "application_id" VARCHAR(255) NOT NULL,
    "name" VARCHAR(255) NOT NULL,
    CONSTRAINT "CONSTRAINT_93" PRIMARY KEY ("id"),
    CONSTRAINT "CONSTRAINT_931" UNIQUE ("application_id")
);

CREATE TABLE "messages" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "user_id" INTEGER NOT NULL,
    "type" INTEGER NOT NULL,
    "created" TIMESTAMP NOT NULL,
    "subject" VARCHAR(255),
    "body" VARCHAR(1000000),
    CONSTRAINT "CONSTRAINT_E4" PRIMARY KEY ("id")
);

CREATE TABLE "password_presets" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "name" VARCHAR(255),
    "priority" INTEGER,
    "description" VARCHAR(255),
    "readonly" BOOLEAN DEFAULT FALSE,
    "visible" BOOLEAN DEFAULT FALSE,
    "use_pattern" BOOLEAN DEFAULT FALSE,
    "pattern" VARCHAR(255),
    "use_min_len" BOOLEAN DEFAULT FALSE,
    "min_len" INTEGER,
    "use_min_upper" BOOLEAN DEFAULT FALSE,
    "min_upper" INTEGER,
    "use_min_lower" BOOLEAN DEFAULT FALSE,
    "min_lower" INTEGER,
    "use_min_digits" BOOLEAN DEFAULT FALSE,
    "min_digits" INTEGER,
    "use_min_special" BOOLEAN DEFAULT FALSE,
    "min_special" INTEGER,
    "use_min_entropy" BOOLEAN DEFAULT FALSE,
    "min_entropy" INTEGER,
    "include_chars" VARCHAR(255),
    "exclude_chars" VARCHAR(255),
    CONSTRAINT "CONSTRAINT_A" PRIMARY KEY ("id"),
    CONSTRAINT "CONSTRAINT_A7" UNIQUE ("name")
);

CREATE TABLE "passwords" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "box_id" INTEGER NOT NULL,
    "created" TIMESTAMP NOT NULL,
    "username" VARCHAR(255) NOT NULL,
    "password" VARCHAR(8000) NOT NULL,
    CONSTRAINT "CONSTRAINT_C" PRIMARY KEY ("id")
);

CREATE TABLE "permission_blacklist" (
    "box_id" INTEGER,
    "user_id" INTEGER,
    "created" TIMESTAMP,
    CONSTRAINT "CONSTRAINT_D0" PRIMARY KEY ("box_id", "user_id")
);

CREATE TABLE "permission_templates" (
    "box_id" INTEGER NOT NULL,
    "usertag_id" INTEGER NOT NULL,
    "rights" INTEGER DEFAULT 0,
    "inherited_rights" INTEGER DEFAULT 0,
    "effective_rights" INTEGER DEFAULT 0,
    "created" TIMESTAMP,
    "modified" TIMESTAMP,
    CONSTRAINT "CONSTRAINT_F6" PRIMARY KEY ("box_id", "usertag_id")
);

CREATE TABLE "report_settings" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "user_id" INTEGER NOT NULL,
    CONSTRAINT "CONSTRAINT_29" PRIMARY KEY ("id")
);

CREATE TABLE "stations" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "config_name" VARCHAR(255) NOT NULL,
    "platform" VARCHAR(20) NOT NULL,
    "user_name" VARCHAR(255),
    "default_user" VARCHAR(255),
    "default_domain" VARCHAR(255),
    "station_name" VARCHAR(255),
    "station_ip" VARCHAR(30),
    "station_ip_entered" VARCHAR(30),
    "timezone" VARCHAR(30),
    "registered" TIMESTAMP NOT NULL,
    "last_access" TIMESTAMP,
    CONSTRAINT "CONSTRAINT_4" PRIMARY KEY ("id")
);

CREATE TABLE "tags" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "name" VARCHAR(255) NOT NULL,
    "description" VARCHAR(4000),
    "domain_id" INTEGER,
    "compliance_profile_id" INTEGER,
    "password_preset_id" INTEGER,
    CONSTRAINT "CONSTRAINT_3" PRIMARY KEY ("id"),
    CONSTRAINT "UNIQUE_TAG_NAME_AND_DOMAIN" UNIQUE ("name", "domain_id")
);

CREATE TABLE "user_auth_sites" (
    "user_id" INTEGER NOT NULL,
    "site_key" VARCHAR(255) NOT NULL,
    "site_name" VARCHAR(255),
    "remote_addr" VARCHAR(255),
    "device" VARCHAR(255),
    "last_login" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_DA" PRIMARY KEY ("user_id", "site_key")
);

CREATE TABLE "user_box_prefs" (
    "user_id" INTEGER NOT NULL,
    "parent_box_id" INTEGER NOT NULL,
    "box_id" INTEGER NOT NULL,
    "order" INTEGER NOT NULL,
    CONSTRAINT "CONSTRAINT_9" PRIMARY KEY ("user_id", "box_id"),
    CONSTRAINT "CONSTRAINT_9E" UNIQUE ("user_id", "parent_box_id", "order")
);

CREATE TABLE "user_ext_apps" (
    "user_id" INTEGER NOT NULL,
    "ext_app_id" INTEGER NOT NULL,
    CONSTRAINT "CONSTRAINT_96" PRIMARY KEY ("user_id", "ext_app_id")
);

CREATE TABLE "user_properties" (
    "user_id" INTEGER NOT NULL,
    "property" VARCHAR(255) NOT NULL,
    "value" VARCHAR(255),
    CONSTRAINT "CONSTRAINT_18" PRIMARY KEY ("user_id", "property")
);

CREATE TABLE "user_usertags" (
    "user_id" INTEGER NOT NULL,
    "usertag_id" INTEGER NOT NULL,
    "manual" BOOLEAN DEFAULT FALSE NOT NULL,
    "created" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_F3" PRIMARY KEY ("user_id", "usertag_id")
);

CREATE TABLE "users" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "enabled" BOOLEAN DEFAULT TRUE NOT NULL,
    "connector" VARCHAR(255),
    "username" VARCHAR(255),
    "uuid" VARCHAR(255),
    "dn" VARCHAR(512),
    "first_name" VARCHAR(255),
    "middle_name" VARCHAR(255),
    "last_name" VARCHAR(255),
    "display_name" VARCHAR(255),
    "short_display_name" VARCHAR(255),
    "mail" VARCHAR(255),
    "locale" VARCHAR(32),
    "safebox_admin" BOOLEAN DEFAULT FALSE NOT NULL,
    "swb_admin" BOOLEAN DEFAULT FALSE NOT NULL,
    "swb_user" BOOLEAN DEFAULT FALSE,
    "sync" BOOLEAN DEFAULT FALSE NOT NULL,
    "modified" TIMESTAMP NOT NULL,
    "created" TIMESTAMP NOT NULL,
    "password" VARCHAR(255),
    "salt" VARCHAR(255),
    "public_key" VARCHAR(100000),
    "private_key" VARCHAR(100000),
    "domain" INTEGER,
    "role_usermgr" BOOLEAN DEFAULT FALSE NOT NULL,
    "cfg_admin" BOOLEAN DEFAULT FALSE NOT NULL,
    "white_admin" BOOLEAN DEFAULT FALSE,
    "white_user" BOOLEAN DEFAULT FALSE,
    "box_acl" INTEGER,
    "deleted" BOOLEAN DEFAULT FALSE,
    "access_code_salt" VARCHAR(255),
    "auth_secret_key" VARCHAR(255),
    "auditor" BOOLEAN DEFAULT FALSE,
    "safebox_user" BOOLEAN DEFAULT FALSE,
    "feature_cbt_client" BOOLEAN DEFAULT FALSE,
    "feature_file_manager" BOOLEAN DEFAULT FALSE,
    "safebox_manager" BOOLEAN DEFAULT FALSE,
    "feature_importer" BOOLEAN DEFAULT FALSE,
    "feature_exporter" BOOLEAN DEFAULT FALSE,
    "feature_hot_folder" BOOLEAN DEFAULT FALSE,
    "feature_utilization_report" BOOLEAN DEFAULT FALSE,
    "secpol_admin" BOOLEAN DEFAULT FALSE,
    "local_auth_only" BOOLEAN DEFAULT FALSE,
    CONSTRAINT "CONSTRAINT_CE2" PRIMARY KEY ("id")
);

CREATE TABLE "usertags" (
    "id" INTEGER AUTO_INCREMENT NOT NULL,
    "name" VARCHAR(255) NOT NULL,
    "description" VARCHAR(4000) NOT NULL,
    "note" VARCHAR(32000),
    "domain" INTEGER NOT NULL,
    "color" INTEGER NOT NULL,
    "created" TIMESTAMP NOT NULL,
    "modified" TIMESTAMP NOT NULL,
    CONSTRAINT "CONSTRAINT_F" PRIMARY KEY ("id")
);

CREATE TABLE "visible_domains" (
    "domain_id" INTEGER NOT NULL,
    "visible_domain_id" INTEGER NOT NULL,
    CONSTRAINT "CONSTRAINT_E" PRIMARY KEY ("domain_id", "visible_domain_id")
);

ALTER TABLE "accounts" ADD CONSTRAINT "aid_fkey" FOREIGN KEY ("id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "acls" ADD CONSTRAINT "aclbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "acls" ADD CONSTRAINT "acluser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "agent_config_platforms" ADD CONSTRAINT "agent_config_platforms_id_fkey" FOREIGN KEY ("agent_config_id") REFERENCES "agent_configs" ("id");
ALTER TABLE "agent_config_rights" ADD CONSTRAINT "acdid_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "agent_configs" ADD CONSTRAINT "agent_configs_box_id_fkey" FOREIGN KEY ("id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "agent_configs" ADD CONSTRAINT "agent_configs_domain_id_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "attachments" ADD CONSTRAINT "atbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "attributes" ADD CONSTRAINT "attrbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "box_keys" ADD CONSTRAINT "bkbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "box_keys" ADD CONSTRAINT "bkuser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "box_meta" ADD CONSTRAINT "box_meta_box_id_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "box_meta" ADD CONSTRAINT "box_meta_user_id_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "box_tags" ADD CONSTRAINT "btbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "box_tags" ADD CONSTRAINT "bttag_fkey" FOREIGN KEY ("tag_id") REFERENCES "tags" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "bparent_fkey" FOREIGN KEY ("parent_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "boxes" ADD CONSTRAINT "bowner_fkey" FOREIGN KEY ("owner_user_id") REFERENCES "users" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "boxes_domain_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "bdeletedby_fkey" FOREIGN KEY ("deleted_by_user_id") REFERENCES "users" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "boxextappid_fkey" FOREIGN KEY ("ext_app_id") REFERENCES "ext_apps" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "boxcompliance_fkey" FOREIGN KEY ("compliance_profile_id") REFERENCES "compliance_profiles" ("id");
ALTER TABLE "boxes" ADD CONSTRAINT "boxpasswdpreset_fkey" FOREIGN KEY ("password_preset_id") REFERENCES "password_presets" ("id");
ALTER TABLE "domain_properties" ADD CONSTRAINT "dpdomain_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "domain_usertags" ADD CONSTRAINT "dudomain_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "domain_usertags" ADD CONSTRAINT "duusertag_fkey" FOREIGN KEY ("usertag_id") REFERENCES "usertags" ("id");
ALTER TABLE "domains" ADD CONSTRAINT "dadmin_user_fkey" FOREIGN KEY ("domain_admin_id") REFERENCES "users" ("id");
ALTER TABLE "domains" ADD CONSTRAINT "domaincompliance_fkey" FOREIGN KEY ("compliance_profile_id") REFERENCES "compliance_profiles" ("id");
ALTER TABLE "domains" ADD CONSTRAINT "domainpasswdpreset_fkey" FOREIGN KEY ("password_preset_id") REFERENCES "password_presets" ("id");
ALTER TABLE "messages" ADD CONSTRAINT "messages_user_id_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "passwords" ADD CONSTRAINT "pwdbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "permission_blacklist" ADD CONSTRAINT "pbbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "permission_blacklist" ADD CONSTRAINT "pbuser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "permission_templates" ADD CONSTRAINT "ptbox_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "permission_templates" ADD CONSTRAINT "ptusertag_fkey" FOREIGN KEY ("usertag_id") REFERENCES "usertags" ("id");
ALTER TABLE "report_settings" ADD CONSTRAINT "ruser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "tags" ADD CONSTRAINT "tagsdomain_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "tags" ADD CONSTRAINT "tagcompliance_fkey" FOREIGN KEY ("compliance_profile_id") REFERENCES "compliance_profiles" ("id");
ALTER TABLE "tags" ADD CONSTRAINT "tagpasswdpreset_fkey" FOREIGN KEY ("password_preset_id") REFERENCES "password_presets" ("id");
ALTER TABLE "user_auth_sites" ADD CONSTRAINT "user_auth_sites_user_id_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "user_box_prefs" ADD CONSTRAINT "ubp_user_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "user_box_prefs" ADD CONSTRAINT "ubp_parent_box_fkey" FOREIGN KEY ("parent_box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "user_box_prefs" ADD CONSTRAINT "ubp_box_fkey" FOREIGN KEY ("box_id") REFERENCES "boxes" ("id") ON DELETE CASCADE;
ALTER TABLE "user_ext_apps" ADD CONSTRAINT "userappuid_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "user_ext_apps" ADD CONSTRAINT "userappappid_fkey" FOREIGN KEY ("ext_app_id") REFERENCES "ext_apps" ("id");
ALTER TABLE "user_properties" ADD CONSTRAINT "upuser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "user_usertags" ADD CONSTRAINT "uuuser_fkey" FOREIGN KEY ("user_id") REFERENCES "users" ("id");
ALTER TABLE "user_usertags" ADD CONSTRAINT "uuusertag_fkey" FOREIGN KEY ("usertag_id") REFERENCES "usertags" ("id");
ALTER TABLE "users" ADD CONSTRAINT "udomain_fkey" FOREIGN KEY ("domain") REFERENCES "domains" ("id");
ALTER TABLE "usertags" ADD CONSTRAINT "utdomain_fkey" FOREIGN KEY ("domain") REFERENCES "domains" ("id");
ALTER TABLE "visible_domains" ADD CONSTRAINT "vdid_fkey" FOREIGN KEY ("domain_id") REFERENCES "domains" ("id");
ALTER TABLE "visible_domains" ADD CONSTRAINT "vdvisible_fkey" FOREIGN KEY ("visible_domain_id") REFERENCES "domains" ("id");

CREATE INDEX "ATNAME_KEY" ON "attributes" ("box_id", "name");
CREATE INDEX "BKUSER_ID_KEY" ON "box_keys" ("user_id");
CREATE INDEX "DUSERTAG_KEY" ON "domain_usertags" ("usertag_id");
CREATE INDEX "IDX_AUDIT_RECORDS_ID_DESC" ON "audit_records" ("id" DESC);
CREATE INDEX "INDEX_4" ON "stations" ("station_name");
CREATE INDEX "MUSERID_TYPE_SUBJECT_KEY" ON "messages" ("user_id", "type", "subject");
CREATE INDEX "USER_AUTH_SITES_TIMESTAMP_KEY" ON "user_auth_sites" ("last_login");
CREATE INDEX "UUSERTAG_KEY" ON "user_usertags" ("usertag_id");

