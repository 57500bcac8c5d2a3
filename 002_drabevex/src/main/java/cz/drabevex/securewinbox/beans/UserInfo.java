/*
 * Holds a small serializable snapshot of a user: id, username, full name, mail and domain name.
 * The values are set once in the constructor and read back through getters.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.io.Serializable;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private final Integer id;
	private final String username;
	private final String fullName;
	private final String mail;
	private final String domain;

	/**
	 * `user` must be non-null. The full name comes from the argument, not the row, and a null
	 * domain gives an empty domain string.
	 */
	public UserInfo(ReadOnlyDomain domain, User user, String _fullName) {
		this.id = user.getId();
		this.username = user.getUsername();
		this.fullName = _fullName;
		this.mail = user.getMail();
		this.domain = domain != null ? domain.getName() : "";
	}

	public String getUsername() {
		return username;
	}

	public Integer getId() {
		return id;
	}

	public String getFullName() {
		return fullName;
	}

	public String getMail() {
		return mail;
	}


	public String getDomain() {
		return domain;
	}

}
