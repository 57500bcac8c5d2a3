/*
 * Offers agent configuration names as the choices for an enum-style field, read from the injected
 * SecureConfig on every getValues and hasValue call. There is no default, and the localized label
 * is the raw name.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.securewinbox.api.SecureConfig;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class AgentConfigInstances implements EnumSource {

    @Autowired
    private SecureConfig secureConfig;

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public String getLocalizedValue(String srcKey, String value) {
        return value;
    }

    @Override
    public String[] getValues() {
        Collection<String> onames = secureConfig.getAllAgentConfigNames();
        // The presized array receives the names in the collection's iteration order.
        return onames.toArray(new String[onames.size()]);
    }

    @Override
    public boolean hasDefaultValue() {
        return false;
    }

    @Override
    public boolean hasValue(String configName) {
        return secureConfig.getAllAgentConfigNames().contains(configName);
    }

}
