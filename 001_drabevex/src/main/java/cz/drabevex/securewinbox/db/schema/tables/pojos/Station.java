/*
 * Holds one station record: an identifier, a configuration name, an AgentPlatform value, user,
 * domain and station name strings, stationIp and stationIpEntered strings, a timezone string and
 * two timestamps, as a mutable serializable bean. Instances come from the no-argument, copy or
 * eleven-argument constructor and are then adjusted with setters, and toString reports only the
 * id.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "warnings" })
public class Station implements Serializable {

    private static final long serialVersionUID = -1425473558L;

    private Integer       id;
    private String        configName;
    // platform is typed as the AgentPlatform enum rather than an Integer code, so only constants
    // of that enum or null can be stored.
    private AgentPlatform platform;
    private String        userName;
    private String        defaultUser;
    private String        defaultDomain;
    private String        stationName;
    private String        stationIp;
    private String        stationIpEntered;
    // timezone is a free-form String that is neither parsed into a ZoneId nor checked here.
    private String        timezone;
    private Timestamp     registered;
    private Timestamp     lastAccess;

    public Station() {}

    // Copies all twelve fields including stationIpEntered; the registered and lastAccess
    // Timestamps are shared with value, so changing one of them in place affects both objects.
    public Station(Station value) {
        this.id = value.id;
        this.configName = value.configName;
        this.platform = value.platform;
        this.userName = value.userName;
        this.defaultUser = value.defaultUser;
        this.defaultDomain = value.defaultDomain;
        this.stationName = value.stationName;
        this.stationIp = value.stationIp;
        this.stationIpEntered = value.stationIpEntered;
        this.timezone = value.timezone;
        this.registered = value.registered;
        this.lastAccess = value.lastAccess;
    }

    // Takes eleven values and has no stationIpEntered parameter, so objects built here hold null
    // in that field until setStationIpEntered is called; adding that field to the argument list
    // would change this constructor's signature for every caller.
    public Station(
        Integer       id,
        String        configName,
        AgentPlatform platform,
        String        userName,
        String        defaultUser,
        String        defaultDomain,
        String        stationName,
        String        stationIp,
        String        timezone,
        Timestamp     registered,
        Timestamp     lastAccess
    ) {
        this.id = id;
        this.configName = configName;
        this.platform = platform;
        this.userName = userName;
        this.defaultUser = defaultUser;
        this.defaultDomain = defaultDomain;
        this.stationName = stationName;
        this.stationIp = stationIp;
        this.timezone = timezone;
        this.registered = registered;
        this.lastAccess = lastAccess;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getConfigName() {
        return this.configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public AgentPlatform getPlatform() {
        return this.platform;
    }

    public void setPlatform(AgentPlatform platform) {
        this.platform = platform;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDefaultUser() {
        return this.defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getDefaultDomain() {
        return this.defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public String getStationName() {
        return this.stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getStationIp() {
        return this.stationIp;
    }

    public void setStationIp(String stationIp) {
        this.stationIp = stationIp;
    }

    public String getStationIpEntered() {
        return this.stationIpEntered;
    }

    public void setStationIpEntered(String stationIpEntered) {
        this.stationIpEntered = stationIpEntered;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Timestamp getRegistered() {
        return this.registered;
    }

    public void setRegistered(Timestamp registered) {
        this.registered = registered;
    }

    public Timestamp getLastAccess() {
        return this.lastAccess;
    }

    public void setLastAccess(Timestamp lastAccess) {
        this.lastAccess = lastAccess;
    }

    @Override
    public String toString() {
        // Prints only id, so id 12 gives Station[id=12], and names, addresses and timestamps never
        // appear in this output.
        StringBuilder sb = new StringBuilder("Station[id=");

        sb.append(id);
        sb.append("]");

        return sb.toString();
    }
}
