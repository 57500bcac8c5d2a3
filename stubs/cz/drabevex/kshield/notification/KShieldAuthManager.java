/*
 * Stand-in for the KShield client library's KShieldAuthManager (KShield is an outside
 * authentication server whose client library cannot be had here): the KShield login state of each
 * client address, as the poll and notify routes and the integration filter use it.
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;

public interface KShieldAuthManager {

	void addAuth(UserInfo userInfo);

	/** Forgets the address (all addresses for null) and tells the logout handlers. */
	void removeAuth(String ipAddress);

	/** Forgets the address (all addresses for null), so that the next poll asks the server again. */
	void resetAuth(String ipAddress);

	/** LOGIN, LOGOUT, AUTH or OFF for the address, given the session's KSHIELD_AUTH cookie. */
	String poll(String ipAddress, String kshieldAuth, boolean authenticated);

	void registerOnLoginHandler(AuthChangeHandler handler);

	void registerOnLogoutHandler(AuthChangeHandler handler);
}
