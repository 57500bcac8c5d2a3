package cz.drabevex.securewinbox.beans;

/**
 * One right of the current user: a part of the application and the access to it ("*" full, "R"
 * read only).
 */
public class UserRightInfo {

    private final String name;
    private final String access;

    public UserRightInfo(String name, String access) {
        this.name = name;
        this.access = access;
    }

    public String getName() {
        return name;
    }

    public String getAccess() {
        return access;
    }
}
