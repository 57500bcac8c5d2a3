package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;

/**
 * Gives access to the cookie authenticator that keeps the sessions of an application.
 */
public interface SessionAuthenticatorService {

	/** The authenticator that creates and checks session cookies */
	SecureWinBoxCookieAuthenticator getCookieAuthenticator();
}
