package cz.drabevex.securewinbox.beans;

/**
 * Password settings that apply at a place in the box tree: the password pattern and the id of the
 * password preset (null when no preset applies).
 */
public class PasswordSettings {

    private String passwordPattern;
    private Integer passwordPreset;

    public PasswordSettings() {
    }

    public PasswordSettings(String passwordPattern, Integer passwordPreset) {
        this.passwordPattern = passwordPattern;
        this.passwordPreset = passwordPreset;
    }

    public String getPasswordPattern() {
        return passwordPattern;
    }

    public void setPasswordPattern(String passwordPattern) {
        this.passwordPattern = passwordPattern;
    }

    public Integer getPasswordPreset() {
        return passwordPreset;
    }

    public void setPasswordPreset(Integer passwordPreset) {
        this.passwordPreset = passwordPreset;
    }
}
