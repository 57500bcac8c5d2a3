package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RunLdapAgentResource extends APIResourceBase
{
	@Resource
	private SecureConfig secureConfig;

	/**
	 * Runs the LDAP agent given by the request attribute.
	 * 
	 * @return info message
	 * @throws AppException
	 *             if the agent fails to run
	 */
	@Post
	public Representation run() throws AppException
	{
		// The agent name comes from the request attribute of the route, not from a query
		// parameter.
		String agentName = ResourceUtil.stringAttr(getRequest(), "agentName");

		secureConfig.runLdapAgent(agentName);

		// The message contains HTML markup, and the client displays it as a link to the log view.
		messages.addInfo("Executed. Please look into the <a href=\"logview.page\">log</a> for details.");

		return jsonResult();
	}
}
