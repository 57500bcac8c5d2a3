/*
 * Fills a FreeMarker model for a configuration page. On each request it reads the current server
 * Config from the provider given to the constructor. It then publishes that config's sections, the
 * config itself, and the permitted configs and domains from SecureConfig. It also adds the values
 * decrypted with the request's password, a few flags and the resolved app path. Because
 * secureConfig is injected into a field, provide must only run after injection.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerConfigProvider;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.SimpleHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigModelProvider implements FreemarkerModelProvider {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigModelProvider.class);
	
	private final ServerConfigProvider configProvider;

	@Resource
	private SecureConfig secureConfig;
	
	public ConfigModelProvider(ServerConfigProvider configProvider) {
		this.configProvider = configProvider;
	}
	
	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		Config config = configProvider.getServerConfig();
		
		// Copies the sections into a new list, so the model holds its own list rather than the
		// config's collection.
		List<ConfigSection> sections = new ArrayList<>(config.getSections().size() + 1);
		sections.addAll(config.getSections());
		
		model.put("configSections", sections);
		
		if (log.isTraceEnabled()) {
			log.trace("@provide config : " + Integer.toHexString(System.identityHashCode(config)));
		}
		
		model.put("config", config);
		model.put("permittedConfigs", secureConfig.getPermittedConfigs());
		model.put("configDomains", secureConfig.getConfigDomains());
		
		// A missing password becomes an empty string so toCharArray never sees null; getValues
		// then receives an empty char array.
		String scPassword = secureConfig.getSCPassword(request);
		if (scPassword == null) {
			scPassword = "";
		}
		
		Map<String, String> decryptedValues = config.getValues(scPassword.toCharArray());
		model.put("decryptedValues", decryptedValues);
		
		model.put("secure", true);
		
		// The key is added only when the flag is true, so templates must test whether it is
		// present rather than read a false value.
		if (config.getBoolean("showHiddenOptions")) {
			model.put("showHiddenOptions", true);
		}
		
		model.put("configModified", config.isModified());
		
		model.put("appPath", ResourceUtil.resolveAppPath(config));
	}

}
