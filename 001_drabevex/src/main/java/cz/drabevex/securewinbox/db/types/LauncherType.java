/*
 * Launch methods for an account, each holding a short code string that code() returns.
 */
package cz.drabevex.securewinbox.db.types;

public enum LauncherType {
    NONE(""),
    REMOTE_DESKTOP("mstsc"),
    SSH("ssh"),
    SFTP("sftp"),
    SCP("scp");

    private final String code;

    private LauncherType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
