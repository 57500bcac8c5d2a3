/*
 * Two roles, checked by constant name; each also carries a configuration key string.
 */
package cz.drabevex.securewinbox.server;

public enum Group {
	USER("SecureWinBoxUserGroup"), ADMIN("SecureWinBoxAdminGroup");

	private final String cfgKey;

	private Group(String cfgKey) {
		this.cfgKey = cfgKey;
	}

	public String getCfgKey() {
		return cfgKey;
	}

}
