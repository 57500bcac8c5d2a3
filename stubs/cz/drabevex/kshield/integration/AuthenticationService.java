/*
 * Stand-in for the KShield client library's AuthenticationService (KShield is an outside
 * authentication server whose client library cannot be had here).
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

public interface AuthenticationService {

	/** The user logged in at the address, or null. */
	UserInfo createUserInfo(String ipAddress);
}
