package cz.drabevex.libs.restlet.auth;

/**
 * A directory group (its DN) and the name the application knows it by.
 */
public class LDAPGroup {

    private final String dn;
    private final String name;

    public LDAPGroup(String dn, String name) {
        this.dn = dn;
        this.name = name;
    }

    public String getDn() {
        return dn;
    }

    public String getName() {
        return name;
    }
}
