package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Users;

import java.sql.Timestamp;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * One row of users with 43 columns at indices 0 to 42. Unlike the other records in this package it
 * implements no RecordN interface, because jOOQ's typed record and row interfaces stop at degree
 * 22. It therefore has no field1() or value1() accessors, and columns are reached through the
 * named accessors or the table's fields.
 */
public class UsersRecord extends UpdatableRecordImpl<UsersRecord> {

	/**
	 * Changing this value stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1980947566;

	/**
	 * Setter for <code>users.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>users.id</code>.
	 */
	public Integer getId() {
		// Null until set or loaded. Unboxing it into an int would throw.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>users.enabled</code>.
	 */
	public void setEnabled(Boolean value) {
		set(1, value);
	}

	/**
	 * Getter for <code>users.enabled</code>.
	 */
	public Boolean getEnabled() {
		// All flag columns here are Boolean wrappers. Each is null when unset or NULL, so unboxing
		// into a boolean throws NullPointerException rather than reading false.
		return (Boolean) get(1);
	}

	/**
	 * Setter for <code>users.connector</code>.
	 */
	public void setConnector(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>users.connector</code>.
	 */
	public String getConnector() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>users.username</code>.
	 */
	public void setUsername(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>users.username</code>.
	 */
	public String getUsername() {
		return (String) get(3);
	}

	/**
	 * Setter for <code>users.uuid</code>.
	 */
	public void setUuid(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>users.uuid</code>.
	 */
	public String getUuid() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>users.dn</code>.
	 */
	public void setDn(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>users.dn</code>.
	 */
	public String getDn() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>users.first_name</code>.
	 */
	public void setFirstName(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>users.first_name</code>.
	 */
	public String getFirstName() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>users.middle_name</code>.
	 */
	public void setMiddleName(String value) {
		set(7, value);
	}

	/**
	 * Getter for <code>users.middle_name</code>.
	 */
	public String getMiddleName() {
		return (String) get(7);
	}

	/**
	 * Setter for <code>users.last_name</code>.
	 */
	public void setLastName(String value) {
		set(8, value);
	}

	/**
	 * Getter for <code>users.last_name</code>.
	 */
	public String getLastName() {
		return (String) get(8);
	}

	/**
	 * Setter for <code>users.display_name</code>.
	 */
	public void setDisplayName(String value) {
		set(9, value);
	}

	/**
	 * Getter for <code>users.display_name</code>.
	 */
	public String getDisplayName() {
		return (String) get(9);
	}

	/**
	 * Setter for <code>users.short_display_name</code>.
	 */
	public void setShortDisplayName(String value) {
		set(10, value);
	}

	/**
	 * Getter for <code>users.short_display_name</code>.
	 */
	public String getShortDisplayName() {
		return (String) get(10);
	}

	/**
	 * Setter for <code>users.mail</code>.
	 */
	public void setMail(String value) {
		set(11, value);
	}

	/**
	 * Getter for <code>users.mail</code>.
	 */
	public String getMail() {
		return (String) get(11);
	}

	/**
	 * Setter for <code>users.locale</code>.
	 */
	public void setLocale(String value) {
		set(12, value);
	}

	/**
	 * Getter for <code>users.locale</code>.
	 */
	public String getLocale() {
		return (String) get(12);
	}

	/**
	 * Setter for <code>users.safebox_admin</code>.
	 */
	public void setSafeboxAdmin(Boolean value) {
		set(13, value);
	}

	/**
	 * Getter for <code>users.safebox_admin</code>.
	 */
	public Boolean getSafeboxAdmin() {
		return (Boolean) get(13);
	}

	/**
	 * Setter for <code>users.swb_admin</code>.
	 */
	public void setSwbAdmin(Boolean value) {
		set(14, value);
	}

	/**
	 * Getter for <code>users.swb_admin</code>.
	 */
	public Boolean getSwbAdmin() {
		return (Boolean) get(14);
	}

	/**
	 * Setter for <code>users.swb_user</code>.
	 */
	public void setSwbUser(Boolean value) {
		set(15, value);
	}

	/**
	 * Getter for <code>users.swb_user</code>.
	 */
	public Boolean getSwbUser() {
		return (Boolean) get(15);
	}

	/**
	 * Setter for <code>users.sync</code>.
	 */
	public void setSync(Boolean value) {
		set(16, value);
	}

	/**
	 * Getter for <code>users.sync</code>.
	 */
	public Boolean getSync() {
		return (Boolean) get(16);
	}

	/**
	 * Setter for <code>users.modified</code>.
	 */
	public void setModified(Timestamp value) {
		set(17, value);
	}

	/**
	 * Getter for <code>users.modified</code>.
	 */
	public Timestamp getModified() {
		// Setting other columns does not touch modified. This class never updates it on its own.
		return (Timestamp) get(17);
	}

	/**
	 * Setter for <code>users.created</code>.
	 */
	public void setCreated(Timestamp value) {
		set(18, value);
	}

	/**
	 * Getter for <code>users.created</code>.
	 */
	public Timestamp getCreated() {
		return (Timestamp) get(18);
	}

	/**
	 * Setter for <code>users.password</code>.
	 */
	public void setPassword(String value) {
		set(19, value);
	}

	/**
	 * Getter for <code>users.password</code>.
	 */
	public String getPassword() {
		// This record passes the string through unchanged; it does no hashing or encoding itself.
		// The same holds for salt, access_code_salt, private_key and auth_secret_key.
		return (String) get(19);
	}

	/**
	 * Setter for <code>users.salt</code>.
	 */
	public void setSalt(String value) {
		set(20, value);
	}

	/**
	 * Getter for <code>users.salt</code>.
	 */
	public String getSalt() {
		return (String) get(20);
	}

	/**
	 * Setter for <code>users.public_key</code>.
	 */
	public void setPublicKey(String value) {
		set(21, value);
	}

	/**
	 * Getter for <code>users.public_key</code>.
	 */
	public String getPublicKey() {
		return (String) get(21);
	}

	/**
	 * Setter for <code>users.private_key</code>.
	 */
	public void setPrivateKey(String value) {
		set(22, value);
	}

	/**
	 * Getter for <code>users.private_key</code>.
	 */
	public String getPrivateKey() {
		return (String) get(22);
	}

	/**
	 * Setter for <code>users.domain</code>.
	 */
	public void setDomain(Integer value) {
		set(23, value);
	}

	/**
	 * Getter for <code>users.domain</code>.
	 */
	public Integer getDomain() {
		// domain is a plain Integer column. This record neither loads nor checks any row it may
		// refer to.
		return (Integer) get(23);
	}

	/**
	 * Setter for <code>users.role_usermgr</code>.
	 */
	public void setRoleUsermgr(Boolean value) {
		set(24, value);
	}

	/**
	 * Getter for <code>users.role_usermgr</code>.
	 */
	public Boolean getRoleUsermgr() {
		return (Boolean) get(24);
	}

	/**
	 * Setter for <code>users.cfg_admin</code>.
	 */
	public void setCfgAdmin(Boolean value) {
		set(25, value);
	}

	/**
	 * Getter for <code>users.cfg_admin</code>.
	 */
	public Boolean getCfgAdmin() {
		return (Boolean) get(25);
	}

	/**
	 * Setter for <code>users.white_admin</code>.
	 */
	public void setWhiteAdmin(Boolean value) {
		set(26, value);
	}

	/**
	 * Getter for <code>users.white_admin</code>.
	 */
	public Boolean getWhiteAdmin() {
		return (Boolean) get(26);
	}

	/**
	 * Setter for <code>users.white_user</code>.
	 */
	public void setWhiteUser(Boolean value) {
		set(27, value);
	}

	/**
	 * Getter for <code>users.white_user</code>.
	 */
	public Boolean getWhiteUser() {
		return (Boolean) get(27);
	}

	/**
	 * Setter for <code>users.box_acl</code>.
	 */
	public void setBoxAcl(Integer value) {
		set(28, value);
	}

	/**
	 * Getter for <code>users.box_acl</code>.
	 */
	public Integer getBoxAcl() {
		return (Integer) get(28);
	}

	/**
	 * Setter for <code>users.deleted</code>.
	 */
	public void setDeleted(Boolean value) {
		set(29, value);
	}

	/**
	 * Getter for <code>users.deleted</code>.
	 */
	public Boolean getDeleted() {
		// deleted is an ordinary column. Calling delete() on this record removes the row from the
		// table and does not set this flag.
		return (Boolean) get(29);
	}

	/**
	 * Setter for <code>users.access_code_salt</code>.
	 */
	public void setAccessCodeSalt(String value) {
		set(30, value);
	}

	/**
	 * Getter for <code>users.access_code_salt</code>.
	 */
	public String getAccessCodeSalt() {
		return (String) get(30);
	}

	/**
	 * Setter for <code>users.auth_secret_key</code>.
	 */
	public void setAuthSecretKey(String value) {
		set(31, value);
	}

	/**
	 * Getter for <code>users.auth_secret_key</code>.
	 */
	public String getAuthSecretKey() {
		return (String) get(31);
	}

	/**
	 * Setter for <code>users.auditor</code>.
	 */
	public void setAuditor(Boolean value) {
		set(32, value);
	}

	/**
	 * Getter for <code>users.auditor</code>.
	 */
	public Boolean getAuditor() {
		return (Boolean) get(32);
	}

	/**
	 * Setter for <code>users.safebox_user</code>.
	 */
	public void setSafeboxUser(Boolean value) {
		set(33, value);
	}

	/**
	 * Getter for <code>users.safebox_user</code>.
	 */
	public Boolean getSafeboxUser() {
		return (Boolean) get(33);
	}

	/**
	 * Setter for <code>users.feature_cbt_client</code>.
	 */
	public void setFeatureCbtClient(Boolean value) {
		set(34, value);
	}

	/**
	 * Getter for <code>users.feature_cbt_client</code>.
	 */
	public Boolean getFeatureCbtClient() {
		return (Boolean) get(34);
	}

	/**
	 * Setter for <code>users.feature_file_manager</code>.
	 */
	public void setFeatureFileManager(Boolean value) {
		set(35, value);
	}

	/**
	 * Getter for <code>users.feature_file_manager</code>.
	 */
	public Boolean getFeatureFileManager() {
		return (Boolean) get(35);
	}

	/**
	 * Setter for <code>users.safebox_manager</code>.
	 */
	public void setSafeboxManager(Boolean value) {
		set(36, value);
	}

	/**
	 * Getter for <code>users.safebox_manager</code>.
	 */
	public Boolean getSafeboxManager() {
		return (Boolean) get(36);
	}

	/**
	 * Setter for <code>users.feature_importer</code>.
	 */
	public void setFeatureImporter(Boolean value) {
		set(37, value);
	}

	/**
	 * Getter for <code>users.feature_importer</code>.
	 */
	public Boolean getFeatureImporter() {
		return (Boolean) get(37);
	}

	/**
	 * Setter for <code>users.feature_exporter</code>.
	 */
	public void setFeatureExporter(Boolean value) {
		set(38, value);
	}

	/**
	 * Getter for <code>users.feature_exporter</code>.
	 */
	public Boolean getFeatureExporter() {
		return (Boolean) get(38);
	}

	/**
	 * Setter for <code>users.feature_hot_folder</code>.
	 */
	public void setFeatureHotFolder(Boolean value) {
		set(39, value);
	}

	/**
	 * Getter for <code>users.feature_hot_folder</code>.
	 */
	public Boolean getFeatureHotFolder() {
		return (Boolean) get(39);
	}

	/**
	 * Setter for <code>users.feature_utilization_report</code>.
	 */
	public void setFeatureUtilizationReport(Boolean value) {
		set(40, value);
	}

	/**
	 * Getter for <code>users.feature_utilization_report</code>.
	 */
	public Boolean getFeatureUtilizationReport() {
		return (Boolean) get(40);
	}

	/**
	 * Setter for <code>users.secpol_admin</code>.
	 */
	public void setSecpolAdmin(Boolean value) {
		set(41, value);
	}

	/**
	 * Getter for <code>users.secpol_admin</code>.
	 */
	public Boolean getSecpolAdmin() {
		return (Boolean) get(41);
	}

	/**
	 * Setter for <code>users.local_auth_only</code>.
	 */
	public void setLocalAuthOnly(Boolean value) {
		set(42, value);
	}

	/**
	 * Getter for <code>users.local_auth_only</code>.
	 */
	public Boolean getLocalAuthOnly() {
		// local_auth_only is the last column, at index 42. Indices must stay aligned with the
		// table's column order, so a column added to the table shifts nothing here only if it is
		// appended after this one.
		return (Boolean) get(42);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The key is a single Integer column. store() inserts a record that was not loaded from
		// the table and updates by this key otherwise.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached UsersRecord
	 */
	public UsersRecord() {
		// Detached record: attach it to a configuration before store(), refresh() or delete().
		super(Users.USERS);
	}

	/**
	 * Create a detached, initialised UsersRecord
	 */
	public UsersRecord(Integer id, Boolean enabled, String connector, String username, String uuid, String dn, String firstName, String middleName, String lastName, String displayName, String shortDisplayName, String mail, String locale, Boolean safeboxAdmin, Boolean swbAdmin, Boolean swbUser, Boolean sync, Timestamp modified, Timestamp created, String password, String salt, String publicKey, String privateKey, Integer domain, Boolean roleUsermgr, Boolean cfgAdmin, Boolean whiteAdmin, Boolean whiteUser, Integer boxAcl, Boolean deleted, String accessCodeSalt, String authSecretKey, Boolean auditor, Boolean safeboxUser, Boolean featureCbtClient, Boolean featureFileManager, Boolean safeboxManager, Boolean featureImporter, Boolean featureExporter, Boolean featureHotFolder, Boolean featureUtilizationReport, Boolean secpolAdmin, Boolean localAuthOnly) {
		// The 43 parameters map to columns by position, 0 to 42. There are 21 Boolean, 17 String,
		// 3 Integer and 2 Timestamp parameters, so swapping neighbours of the same type compiles
		// and silently writes values such as admin flags or key material to the wrong column.
		super(Users.USERS);

		set(0, id);
		set(1, enabled);
		set(2, connector);
		set(3, username);
		set(4, uuid);
		set(5, dn);
		set(6, firstName);
		set(7, middleName);
		set(8, lastName);
		set(9, displayName);
		set(10, shortDisplayName);
		set(11, mail);
		set(12, locale);
		set(13, safeboxAdmin);
		set(14, swbAdmin);
		set(15, swbUser);
		set(16, sync);
		set(17, modified);
		set(18, created);
		set(19, password);
		set(20, salt);
		set(21, publicKey);
		set(22, privateKey);
		set(23, domain);
		set(24, roleUsermgr);
		set(25, cfgAdmin);
		set(26, whiteAdmin);
		set(27, whiteUser);
		set(28, boxAcl);
		set(29, deleted);
		set(30, accessCodeSalt);
		set(31, authSecretKey);
		set(32, auditor);
		set(33, safeboxUser);
		set(34, featureCbtClient);
		set(35, featureFileManager);
		set(36, safeboxManager);
		set(37, featureImporter);
		set(38, featureExporter);
		set(39, featureHotFolder);
		set(40, featureUtilizationReport);
		set(41, secpolAdmin);
		set(42, localAuthOnly);
	}
}
