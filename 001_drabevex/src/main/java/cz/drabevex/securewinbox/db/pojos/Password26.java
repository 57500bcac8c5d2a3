package cz.drabevex.securewinbox.db.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A password history entry as the JSON export writes it: the author's user id (of the exporting
 * database), the creation time and the password.
 */
public class Password26 implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer userId;
	private Timestamp created;
	private String password;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
