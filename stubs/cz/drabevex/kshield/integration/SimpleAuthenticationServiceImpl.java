/*
 * Stand-in for the KShield client library's SimpleAuthenticationServiceImpl (KShield is an outside
 * authentication server whose client library cannot be had here). It asks the server named by the
 * setting kshieldServerURL with a plain GET {url}/user?ip={address}, sending the API key as the
 * header X-Api-Key, and reads a JSON object of the user's attributes ("userID", "stationKey",
 * "hwToken" and the username attribute). Any other answer means no user at that address.
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.kshield.client.UserInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SimpleAuthenticationServiceImpl implements AuthenticationService {

	private final String serverURL;
	private UserInfoValidator userInfoValidator;
	private String usernameAttribute = "username";
	private String apiKey;
	private int connectionTimeout;
	private int soTimeout;

	public SimpleAuthenticationServiceImpl(String serverURL) {
		this.serverURL = serverURL;
	}

	@Override
	public UserInfo createUserInfo(String ipAddress) {
		try {
			URL url = new URL(serverURL + "/user?ip=" + URLEncoder.encode(ipAddress, StandardCharsets.UTF_8.name()));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(soTimeout);
			if (apiKey != null) {
				conn.setRequestProperty("X-Api-Key", apiKey);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			JsonNode attrs;
			try (InputStream in = conn.getInputStream()) {
				attrs = new ObjectMapper().readTree(in);
			}
			if (attrs == null || !attrs.hasNonNull("userID")) {
				return null;
			}
			UserInfo userInfo = new UserInfo(ipAddress, attrs.get("userID").asText(), attrs.path(usernameAttribute).asText(null),
					attrs.path("hwToken").asBoolean(false), attrs.path("stationKey").asText(null));
			return userInfoValidator == null || userInfoValidator.validate(userInfo) ? userInfo : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void setUserInfoValidator(UserInfoValidator userInfoValidator) {
		this.userInfoValidator = userInfoValidator;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setResponseLevel(ResponseLevel responseLevel) {
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
}
