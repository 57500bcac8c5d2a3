package cz.drabevex.securewinbox.tickets;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;

/**
 * A ticket: a random id that grants something from validFrom to validUntil. A plain ticket gives
 * a station's password (for the agent configuration, platform and station it names); an
 * invitation or a reset-password token lets the named user set a password.
 * Stored as JSON in the tickets file.
 */
public class Ticket {

    private final String id;
    private String description;
    private Date validFrom;
    private Date validUntil;
    private String configName;
    private AgentPlatform platform;
    private String stationName;
    private String userName;
    private boolean invitation;
    private boolean resetPasswordToken;

    @JsonCreator
    public Ticket(@JsonProperty("id") String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public AgentPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(AgentPlatform platform) {
        this.platform = platform;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isInvitation() {
        return invitation;
    }

    public void setInvitation(boolean invitation) {
        this.invitation = invitation;
    }

    public boolean isResetPasswordToken() {
        return resetPasswordToken;
    }

    public void setResetPasswordToken(boolean resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }
}
