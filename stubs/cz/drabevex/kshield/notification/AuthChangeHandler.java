/*
 * Stand-in for the KShield client library's AuthChangeHandler (KShield is an outside
 * authentication server whose client library cannot be had here).
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;

public interface AuthChangeHandler {

	void handle(UserInfo userInfo);
}
