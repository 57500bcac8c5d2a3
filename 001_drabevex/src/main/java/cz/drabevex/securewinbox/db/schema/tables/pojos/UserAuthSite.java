/*
 * Holds one record linking a user identifier to a site key and name, a remote address string, a
 * device string and a last-login timestamp, as a mutable serializable bean. It has only
 * constructors, getters and setters, so lastLogin changes only through setLastLogin or
 * construction, and no field is checked for format or null.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "warnings" })
public class UserAuthSite implements Serializable {

    private static final long serialVersionUID = 493075998L;

    private Integer   userId;
    // siteKey is kept as a plain String, and with no toString override, Object.toString prints the
    // class name and hash code rather than this or any other field.
    private String    siteKey;
    private String    siteName;
    private String    remoteAddr;
    private String    device;
    private Timestamp lastLogin;

    public UserAuthSite() {}

    // Field-by-field copy in which the lastLogin Timestamp is shared, so an in-place change
    // through either object is seen by both.
    public UserAuthSite(UserAuthSite value) {
        this.userId = value.userId;
        this.siteKey = value.siteKey;
        this.siteName = value.siteName;
        this.remoteAddr = value.remoteAddr;
        this.device = value.device;
        this.lastLogin = value.lastLogin;
    }

    public UserAuthSite(
        Integer   userId,
        String    siteKey,
        String    siteName,
        String    remoteAddr,
        String    device,
        Timestamp lastLogin
    ) {
        this.userId = userId;
        this.siteKey = siteKey;
        this.siteName = siteName;
        this.remoteAddr = remoteAddr;
        this.device = device;
        this.lastLogin = lastLogin;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getSiteKey() {
        return this.siteKey;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getRemoteAddr() {
        return this.remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Timestamp getLastLogin() {
        return this.lastLogin;
    }

    public void setLastLogin(Timestamp lastLogin) {
        this.lastLogin = lastLogin;
    }
}
