/*
 * Holds one settings record keyed by an agent config id and a platform code, carrying two integer
 * codes, two name strings and a Boolean flag. All seven fields are plain mutable values set by the
 * constructors or setters; nothing here validates them, maps the integer codes to meanings or
 * checks that agentConfigId refers to an existing AgentConfig.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AgentConfigPlatform implements Serializable {

	private static final long serialVersionUID = 455604274L;

	private Integer agentConfigId;
	private Integer platform;
	private Integer passwordTarget;
	private String  adminUser;
	private String  adminGroup;
	private Integer stationNameMethod;
	// A boxed Boolean may be null, so unboxing it directly in a condition throws
	// NullPointerException; compare with Boolean.TRUE.equals when null is possible.
	private Boolean updateDefaultPassword;

	public AgentConfigPlatform() {}

	// Field-by-field copy of another instance; a null argument throws NullPointerException.
	public AgentConfigPlatform(AgentConfigPlatform value) {
		this.agentConfigId = value.agentConfigId;
		this.platform = value.platform;
		this.passwordTarget = value.passwordTarget;
		this.adminUser = value.adminUser;
		this.adminGroup = value.adminGroup;
		this.stationNameMethod = value.stationNameMethod;
		this.updateDefaultPassword = value.updateDefaultPassword;
	}

	// Parameters follow the field order exactly, so swapping two Integer arguments such as
	// platform and passwordTarget compiles and silently stores them in the wrong fields.
	public AgentConfigPlatform(Integer agentConfigId, Integer platform, Integer passwordTarget, String adminUser, String adminGroup, Integer stationNameMethod, Boolean updateDefaultPassword) {
		this.agentConfigId = agentConfigId;
		this.platform = platform;
		this.passwordTarget = passwordTarget;
		this.adminUser = adminUser;
		this.adminGroup = adminGroup;
		this.stationNameMethod = stationNameMethod;
		this.updateDefaultPassword = updateDefaultPassword;
	}

	public Integer getAgentConfigId() {
		return this.agentConfigId;
	}

	public void setAgentConfigId(Integer agentConfigId) {
		this.agentConfigId = agentConfigId;
	}

	public Integer getPlatform() {
		return this.platform;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	public Integer getPasswordTarget() {
		return this.passwordTarget;
	}

	public void setPasswordTarget(Integer passwordTarget) {
		this.passwordTarget = passwordTarget;
	}

	public String getAdminUser() {
		return this.adminUser;
	}

	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	public String getAdminGroup() {
		return this.adminGroup;
	}

	public void setAdminGroup(String adminGroup) {
		this.adminGroup = adminGroup;
	}

	public Integer getStationNameMethod() {
		return this.stationNameMethod;
	}

	public void setStationNameMethod(Integer stationNameMethod) {
		this.stationNameMethod = stationNameMethod;
	}

	public Boolean getUpdateDefaultPassword() {
		return this.updateDefaultPassword;
	}

	public void setUpdateDefaultPassword(Boolean updateDefaultPassword) {
		this.updateDefaultPassword = updateDefaultPassword;
	}
}
