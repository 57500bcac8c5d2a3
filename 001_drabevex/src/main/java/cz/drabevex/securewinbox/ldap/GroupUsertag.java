package cz.drabevex.securewinbox.ldap;

/**
 * Configuration row giving the members of a directory group (groupDN) a usertag.
 */
public class GroupUsertag {

    private String groupDN;
    private String usertag;

    public String getGroupDN() {
        return groupDN;
    }

    public void setGroupDN(String groupDN) {
        this.groupDN = groupDN;
    }

    public String getUsertag() {
        return usertag;
    }

    public void setUsertag(String usertag) {
        this.usertag = usertag;
    }
}
