/*
 * Stand-in for the KShield client library's KShieldAuthManagerImpl (KShield is an outside
 * authentication server whose client library cannot be had here).
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class KShieldAuthManagerImpl implements KShieldAuthManager {

	private static final UserInfo NO_USER = new UserInfo(null, null, null, false, null);

	private final AuthenticationService authService;
	private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
	private final List<AuthChangeHandler> onLogin = new CopyOnWriteArrayList<>();
	private final List<AuthChangeHandler> onLogout = new CopyOnWriteArrayList<>();

	public KShieldAuthManagerImpl(AuthenticationService authService) {
		this.authService = authService;
	}

	@Override
	public void addAuth(UserInfo userInfo) {
		users.put(userInfo.getIpAddress(), userInfo);
		onLogin.forEach(handler -> handler.handle(userInfo));
	}

	@Override
	public void removeAuth(String ipAddress) {
		if (ipAddress == null) {
			users.values().forEach(this::loggedOut);
			users.clear();
		} else {
			loggedOut(users.remove(ipAddress));
		}
	}

	private void loggedOut(UserInfo userInfo) {
		if (userInfo != null && userInfo != NO_USER) {
			onLogout.forEach(handler -> handler.handle(userInfo));
		}
	}

	@Override
	public void resetAuth(String ipAddress) {
		if (ipAddress == null) {
			users.clear();
		} else {
			users.remove(ipAddress);
		}
	}

	@Override
	public String poll(String ipAddress, String kshieldAuth, boolean authenticated) {
		UserInfo userInfo = users.get(ipAddress);
		if (userInfo == null) {
			UserInfo found = authService.createUserInfo(ipAddress);
			if (found != null && found.getUserID() != null) {
				addAuth(found);
				userInfo = found;
			} else {
				users.put(ipAddress, NO_USER);
				userInfo = NO_USER;
			}
		}
		String userID = userInfo.getUserID();
		if (authenticated) {
			if (kshieldAuth == null || kshieldAuth.isEmpty()) {
				return "AUTH";
			}
			return kshieldAuth.equals(userID) ? "LOGIN" : "LOGOUT";
		}
		return userID != null ? "LOGIN" : "OFF";
	}

	@Override
	public void registerOnLoginHandler(AuthChangeHandler handler) {
		onLogin.add(handler);
	}

	@Override
	public void registerOnLogoutHandler(AuthChangeHandler handler) {
		onLogout.add(handler);
	}
}
