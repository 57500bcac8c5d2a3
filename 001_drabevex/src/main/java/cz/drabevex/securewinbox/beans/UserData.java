/*
 * Holds a serialisable snapshot of one user for display. Identity fields are copied from the User
 * row. enabled and sync pass through ValueUtil.isTrue, and every role flag is worked out once by
 * SwbRole at construction. Three flags, access code, whitebox admin initialised and current user,
 * come from the caller because the User row does not supply them. Nothing is recomputed later, so
 * a changed role only shows in a new instance.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.io.Serializable;

public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer id;
	private final boolean enabled;
	private final boolean sync;
	private final String username;
	private final boolean currentUser;
	private final String fullName;
	private final String uuid;
	private final String mail;
	private final String domain;
	private final String connector;
	private final boolean hasAccessCode;
	private final boolean swbUser;
	private final boolean swbAdmin;
	private final boolean safeboxAdmin;
	private final boolean userMgr;
	private final boolean cfgAdmin;
	private final boolean whiteUser;
	private final boolean whiteAdmin;
	private final boolean whiteAdminInitialized;

	/**
	 * Sets access code, whitebox admin initialised and current user all to false.
	 */
	public UserData(ReadOnlyDomain domain, User user, String fullName) {
		this(domain, user, fullName, false, false, false);
	}

	public UserData(ReadOnlyDomain domain, User user, String fullName, boolean hasAccessCode, boolean whiteAdminInitialized, boolean currentUser) {

		// A null domain becomes an empty name, while user must not be null because its getters are
		// called directly.
		this.domain = domain != null ? domain.getName() : "";
		this.id = user.getId();
		this.connector = user.getConnector();
		this.username = user.getUsername();
		this.fullName = fullName;
		this.mail = user.getMail();
		this.uuid = user.getUuid();
		// The raw values go through ValueUtil.isTrue so the fields hold plain booleans.
		this.enabled = ValueUtil.isTrue(user.getEnabled());
		this.sync = ValueUtil.isTrue(user.getSync());
		// Each role flag asks SwbRole about the same user. The field userMgr holds the result of
		// isUserAdmin.
		this.safeboxAdmin = SwbRole.isSafeAdmin(user);
		this.swbUser = SwbRole.isSwbUser(user);
		this.swbAdmin = SwbRole.isSwbAdmin(user);
		this.userMgr = SwbRole.isUserAdmin(user);
		this.cfgAdmin = SwbRole.isCfgAdmin(user);
		this.whiteUser = SwbRole.isWhiteUser(user);
		this.whiteAdmin = SwbRole.isWhiteAdmin(user);
		// These three come only from the arguments.
		this.whiteAdminInitialized = whiteAdminInitialized;
		this.hasAccessCode = hasAccessCode;
		this.currentUser = currentUser;
	}

	public String getUsername() {
		return this.username;
	}

	public boolean isSwbAdmin() {
		return this.swbAdmin;
	}

	public boolean isSwbUser() {
		return this.swbUser;
	}

	public Integer getId() {
		return this.id;
	}

	public boolean isSafeboxAdmin() {
		return this.safeboxAdmin;
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public String getFullName() {
		return fullName;
	}

	public String getMail() {
		return mail;
	}

	public String getUuid() {
		return uuid;
	}

	public String getConnector() {
		return this.connector;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isSync() {
		return this.sync;
	}

	public boolean isHasAccessCode() {
		return this.hasAccessCode;
	}

	public String getDomain() {
		return this.domain;
	}

	public boolean isUserMgr() {
		return this.userMgr;
	}

	public boolean isCfgAdmin() {
		return this.cfgAdmin;
	}

	public boolean isWhiteUser() {
		return this.whiteUser;
	}

	public boolean isWhiteAdmin() {
		return this.whiteAdmin;
	}

	public boolean isWhiteAdminInitialized() {
		return this.whiteAdminInitialized;
	}
}
