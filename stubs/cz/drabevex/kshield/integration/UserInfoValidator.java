/*
 * Stand-in for the KShield client library's UserInfoValidator (KShield is an outside
 * authentication server whose client library cannot be had here).
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

public interface UserInfoValidator {

	boolean validate(UserInfo userInfo);
}
