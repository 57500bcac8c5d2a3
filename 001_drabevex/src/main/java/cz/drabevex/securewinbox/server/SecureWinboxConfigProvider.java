/*
 * Contract for components that can hand out the server's configuration object.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.config.Config;

public interface SecureWinboxConfigProvider {
	/**
	 * returns server config
	 */
	public Config getServerConfig();
}
