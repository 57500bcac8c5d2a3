/*
 * Contract exposing a Config object plus two separate save operations for it.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.config.Config;

public interface ServerConfigProvider {
    Config getServerConfig();
    void saveNewConfig();
    void saveConfig();
}
