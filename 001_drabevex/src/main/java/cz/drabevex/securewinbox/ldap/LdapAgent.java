package cz.drabevex.securewinbox.ldap;

import cz.drabevex.securewinbox.beans.AgentConfig;

/**
 * Wrapper for an agent with its configuration and connection provider.
 */
public class LdapAgent {

	/** Agent name. */
	private final String name;

	/** Configuration information about agent. */
	private final AgentConfig config;

	private final LDAPAgentConnectionProvider connProvider;

	/**
	 * Stores the references it is given as they are; getters return the same config and provider
	 * objects, and this class never opens or closes connections itself.
	 */
	public LdapAgent(final String name, final AgentConfig config, final LDAPAgentConnectionProvider provider) {
		this.name = name;
		this.config = config;
		connProvider = provider;
	}

	/** Returns the agent name. */
	public String getName() {
		return name;
	}

	/** Returns the configuration information about agent. */
	public AgentConfig getConfig() {
		return config;
	}

	/**
	 * Returns the connection provider.
	 */
	public LDAPAgentConnectionProvider getProvider() {
		return connProvider;
	}
}
