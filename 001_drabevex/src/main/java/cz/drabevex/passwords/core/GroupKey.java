package cz.drabevex.passwords.core;

/**
 * A group's (safe box's) key string for one user, as the older store keeps it.
 */
public class GroupKey<G, U> {
	private final G group;
	private final U user;
	private final String key;

	public GroupKey(G group, U user, String key) {
		this.group = group;
		this.user = user;
		this.key = key;
	}

	public G getGroup() {
		return group;
	}

	public U getUser() {
		return user;
	}

	public String getKey() {
		return key;
	}
}
