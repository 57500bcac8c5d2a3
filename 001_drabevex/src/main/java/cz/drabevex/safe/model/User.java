/*
 * Persistent user identified by a DN, holding public and private key strings and autogroup and
 * deleted flags. Both constructors that take a DN, and setDn, keep dnLower equal to the DN in
 * lower case. dnLower is a unique secondary key, so two DNs that differ only in case cannot both
 * be stored. Users compare, hash and test equal by numeric id only. toString serialises a copy
 * without the private key to JSON.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.safe.berkleydb.EntityFilter;

import java.io.IOException;

import org.apache.commons.io.output.StringBuilderWriter;
import com.fasterxml.jackson.core.JsonGenerator;

@Entity(version = 1)
public class User implements Comparable<User> {
	@PrimaryKey(sequence = "user_id")
	private long id;

	@SecondaryKey(relate = Relationship.ONE_TO_ONE)
	private String dnLower;

	private String dn;

	private String publicKey;

	private String privateKey;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private boolean autogroup;

	private boolean deleted;

	/**
	 * The DN must be non-null, since lower-casing it would throw.
	 */
	public User(String dn) {
		this.dn = dn;
		this.dnLower = dn.toLowerCase();
	}

	public User(long id, String dn) {
		this.id = id;
		this.dn = dn;
		this.dnLower = dn.toLowerCase();
	}

	public User() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDn() {
		return dn;
	}

	public String getDnLower() {
		return dnLower;
	}

	public void setDn(String dn) {
		this.dn = dn;
		this.dnLower = dn.toLowerCase();
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setAutogroup(boolean autogroup) {
		this.autogroup = autogroup;
	}

	public boolean isAutogroup() {
		return autogroup;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Ordering, hashing and equality all use the id alone. Two unsaved users that both have id 0
	 * are therefore equal even when their DNs differ.
	 */
	@Override
	public int compareTo(User o) {
		return Long.valueOf(id).compareTo(o.id);
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			if (compareTo((User) obj) == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * True only when both keys are non-null and non-empty.
	 */
	public boolean hasKeyPair() {
		if (privateKey != null && publicKey != null && !privateKey.isEmpty() && !publicKey.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the same test as hasKeyPair, in filter form, so only users with usable keys are
	 * kept.
	 */
	public static final EntityFilter<User> FILTER_VALID_USER_KEY = new EntityFilter<User>() {
		@Override
		public boolean accept(User user) {
			if (user.getPrivateKey() == null || user.getPublicKey() == null
					|| user.getPrivateKey().length() <= 0 || user.getPublicKey().length() <= 0) {
				return false;
			}

			return true;
		}
	};

	/**
	 * A fresh User gets every field except privateKey, so the JSON never contains it. On
	 * IOException the method falls back to the default Object text plus the error message.
	 */
	@Override
	public String toString() {
		StringBuilderWriter str = new StringBuilderWriter();
		try {
			JsonGenerator gen = JsonUtils.createGenerator(str);
			User shown = new User();
			shown.id = id;
			shown.dn = dn;
			shown.dnLower = dnLower;
			shown.publicKey = publicKey;
			shown.autogroup = autogroup;
			shown.deleted = deleted;
			gen.writeObject(shown);
			gen.close();
		} catch (IOException e) {
			return super.toString() + "(toJSON failed: " + e.getMessage() + ")";
		}
		return str.toString();
	}
}
