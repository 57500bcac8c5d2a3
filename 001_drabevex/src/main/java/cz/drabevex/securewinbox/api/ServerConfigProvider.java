/*
 * Access to the server Config plus two ways of saving it.
 */
package cz.drabevex.securewinbox.api;

import cz.drabevex.libs.config.Config;

public interface ServerConfigProvider {

	public Config getServerConfig();

	public void saveNewConfig();

	public void saveConfig();
}
