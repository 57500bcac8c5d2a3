/*
 * Holds one client login record: ids for the row, user and domain, the connecting address, client
 * identity and version strings, a latest timestamp, computer identity and an API-login flag, all
 * in mutable fields. Instances are created empty, as a copy, or from fourteen values; the
 * fourteen-value constructor leaves apiLogin null until a later setApiLogin call fills it. Nothing
 * here compares clientVersion with currentClientVersion or validates ipAddress, and toString shows
 * only id and username.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ClientLogin implements Serializable {

	// Fixed value for serialization; changing it makes earlier serialized ClientLogin objects
	// unreadable.
	private static final long serialVersionUID = -289218094L;

	private Integer   id;
	private Integer   userId;
	// Kept as text with no format check, so any string, including null or empty, is accepted.
	private String    ipAddress;
	private String    clientAppid;
	private Integer   domainId;
	private String    username;
	private String    clientName;
	private String    clientVersion;
	private String    clientBuild;
	private String    currentClientVersion;
	private String    currentClientBuild;
	// A java.sql.Timestamp is mutable, and neither the getter nor the setter copies it, so
	// changing the returned object changes this record's value.
	private Timestamp latestTimestamp;
	private String    computerName;
	private String    computerIdent;
	// A boxed flag that may be null; the fourteen-argument constructor never sets it, so test it
	// with Boolean.TRUE.equals to avoid an unboxing NullPointerException.
	private Boolean   apiLogin;

	public ClientLogin() {}

	// Copies all fifteen fields, apiLogin included, by reference; a null source throws
	// NullPointerException.
	public ClientLogin(ClientLogin value) {
		this.id = value.id;
		this.userId = value.userId;
		this.ipAddress = value.ipAddress;
		this.clientAppid = value.clientAppid;
		this.domainId = value.domainId;
		this.username = value.username;
		this.clientName = value.clientName;
		this.clientVersion = value.clientVersion;
		this.clientBuild = value.clientBuild;
		this.currentClientVersion = value.currentClientVersion;
		this.currentClientBuild = value.currentClientBuild;
		this.latestTimestamp = value.latestTimestamp;
		this.computerName = value.computerName;
		this.computerIdent = value.computerIdent;
		this.apiLogin = value.apiLogin;
	}

	// Takes fourteen values in field order, without apiLogin; the many adjacent String parameters
	// mean a swapped pair such as clientVersion and clientBuild compiles and is stored as given.
	public ClientLogin(Integer id, Integer userId, String ipAddress, String clientAppid, Integer domainId, String username, String clientName, String clientVersion, String clientBuild, String currentClientVersion, String currentClientBuild, Timestamp latestTimestamp, String computerName, String computerIdent) {
		this.id = id;
		this.userId = userId;
		this.ipAddress = ipAddress;
		this.clientAppid = clientAppid;
		this.domainId = domainId;
		this.username = username;
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.clientBuild = clientBuild;
		this.currentClientVersion = currentClientVersion;
		this.currentClientBuild = currentClientBuild;
		this.latestTimestamp = latestTimestamp;
		this.computerName = computerName;
		this.computerIdent = computerIdent;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getClientAppid() {
		return this.clientAppid;
	}

	public void setClientAppid(String clientAppid) {
		this.clientAppid = clientAppid;
	}

	public Integer getDomainId() {
		return this.domainId;
	}

	public void setDomainId(Integer domainId) {
		this.domainId = domainId;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getClientName() {
		return this.clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientVersion() {
		return this.clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientBuild() {
		return this.clientBuild;
	}

	public void setClientBuild(String clientBuild) {
		this.clientBuild = clientBuild;
	}

	public String getCurrentClientVersion() {
		return this.currentClientVersion;
	}

	public void setCurrentClientVersion(String currentClientVersion) {
		this.currentClientVersion = currentClientVersion;
	}

	public String getCurrentClientBuild() {
		return this.currentClientBuild;
	}

	public void setCurrentClientBuild(String currentClientBuild) {
		this.currentClientBuild = currentClientBuild;
	}

	public Timestamp getLatestTimestamp() {
		return this.latestTimestamp;
	}

	public void setLatestTimestamp(Timestamp latestTimestamp) {
		this.latestTimestamp = latestTimestamp;
	}

	public String getComputerName() {
		return this.computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getComputerIdent() {
		return this.computerIdent;
	}

	public void setComputerIdent(String computerIdent) {
		this.computerIdent = computerIdent;
	}

	public Boolean getApiLogin() {
		return this.apiLogin;
	}

	public void setApiLogin(Boolean apiLogin) {
		this.apiLogin = apiLogin;
	}

	@Override
	public String toString() {
		// Prints id and username only: id 12 and username ops give
		// ClientLogin[id=12,username=ops], and ipAddress and computer details never appear.
		StringBuilder sb = new StringBuilder("ClientLogin[");

		sb.append("id=").append(id);
		sb.append(",username=").append(username);

		sb.append("]");
		return sb.toString();
	}
}
