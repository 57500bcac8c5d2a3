package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.SessionSecurity;

/**
 * The session security of one kind of session (user or admin) together with the configuration.
 */
public class SessionSecurityService {

	private final SessionSecurity sessionSecurity;
	private final Config config;

	public SessionSecurityService(SessionSecurity sessionSecurity, Config config) {
		this.sessionSecurity = sessionSecurity;
		this.config = config;
	}
}
