/*
 * Holds one record made of an agentConfigId link, three integer codes (platform, passwordTarget,
 * stationNameMethod), the adminUser and adminGroup strings and one Boolean flag. It is a mutable
 * serializable bean with getters, setters, a seven-argument constructor and a copy constructor,
 * and it contains no checks, so any code value or null is accepted.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "warnings" })
public class AgentConfigPlatform implements Serializable {

    private static final long serialVersionUID = -1092522534L;

    private Integer agentConfigId;
    // platform, passwordTarget and stationNameMethod are raw Integer codes; this class gives their
    // values no meaning and does not restrict their range.
    private Integer platform;
    private Integer passwordTarget;
    private String  adminUser;
    private String  adminGroup;
    private Integer stationNameMethod;
    // The boxed Boolean allows three states, and unboxing a null value, as in if
    // (getUpdateDefaultPassword()), throws NullPointerException, so reading it safely needs a
    // null-tolerant form such as Boolean.TRUE.equals(getUpdateDefaultPassword()).
    private Boolean updateDefaultPassword;

    public AgentConfigPlatform() {}

    // Every field is an immutable Integer, String or Boolean, so this field-by-field copy can be
    // modified without changing value, while a null value throws NullPointerException.
    public AgentConfigPlatform(AgentConfigPlatform value) {
        this.agentConfigId = value.agentConfigId;
        this.platform = value.platform;
        this.passwordTarget = value.passwordTarget;
        this.adminUser = value.adminUser;
        this.adminGroup = value.adminGroup;
        this.stationNameMethod = value.stationNameMethod;
        this.updateDefaultPassword = value.updateDefaultPassword;
    }

    public AgentConfigPlatform(
        Integer agentConfigId,
        Integer platform,
        Integer passwordTarget,
        String  adminUser,
        String  adminGroup,
        Integer stationNameMethod,
        Boolean updateDefaultPassword
    ) {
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
