/*
 * Stand-in for the KShield client library's UserInfo (KShield is an outside authentication server
 * whose client library cannot be had here): what the server reports of the user at an address.
 */
package cz.drabevex.kshield.client;

public class UserInfo {

	public static class ClientInfo {
		private final String stationKey;

		public ClientInfo(String stationKey) {
			this.stationKey = stationKey;
		}

		public String getStationKey() {
			return stationKey;
		}
	}

	private final String ipAddress;
	private final String userID;
	private final String username;
	private final boolean hwTokenPresent;
	private final ClientInfo clientInfo;

	public UserInfo(String ipAddress, String userID, String username, boolean hwTokenPresent, String stationKey) {
		this.ipAddress = ipAddress;
		this.userID = userID;
		this.username = username;
		this.hwTokenPresent = hwTokenPresent;
		this.clientInfo = new ClientInfo(stationKey);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public boolean isHwTokenPresent() {
		return hwTokenPresent;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}
}
