/*
 * Returns agent configurations as JSON, either the single configuration named by the "configName"
 * attribute or a list of them.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Agent config list.
 */
@Component
@Scope("prototype")
public class AgentConfigsResource extends APIResourceBase {
	
	@Resource
	private SecureConfig secureConfig;
	
	@Get
	@Options
	public Representation config() {
		String configName = ResourceUtil.stringAttr(getRequest(), "configName", null);
		// A named config is put under "config"; without one, "all=true" selects every agent config
		// and otherwise the default set, both under "configs".
		if (ValueUtil.isNotEmpty(configName)) {
			putResult("config", secureConfig.getAgentConfig(configName));
		} else {
			if (ResourceUtil.boolParam(getReference(), "all", false)) {
				putResult("configs", secureConfig.getAllAgentConfigs());
			} else {
				putResult("configs", secureConfig.getAgentConfigs());
			}
		}
		return jsonResult();
	}

}
