package cz.drabevex.securewinbox.ldap;

/**
 * eDirectory access rights (ACL values "privileges#scope#trusteeDN#attribute") that a manager
 * account needs on its container. DEFAULT reads users for synchronization; AGENT also writes user
 * passwords. The first value of each profile is the search key used when rights are removed.
 */
public enum AclProfile {
    DEFAULT(false),
    AGENT(true);

    private final boolean passwordWrite;

    AclProfile(boolean passwordWrite) {
        this.passwordWrite = passwordWrite;
    }

    public String[] getACLValues(String userDN) {
        String[] values = new String[] {
            "1#subtree#" + userDN + "#[Entry Rights]",
            "1#entry#" + userDN + "#ACL",
            "3#subtree#" + userDN + "#cn",
            "3#subtree#" + userDN + "#uid",
            "3#subtree#" + userDN + "#loginDisabled",
            "3#subtree#" + userDN + "#GUID",
            "3#subtree#" + userDN + "#member",
            "2#subtree#" + userDN + "#givenName",
            "2#subtree#" + userDN + "#sn",
            "2#subtree#" + userDN + "#mail",
            "3#subtree#" + userDN + "#objectClass"
        };
        if (passwordWrite) {
            String[] withPassword = java.util.Arrays.copyOf(values, values.length + 1);
            withPassword[values.length] = "4#subtree#" + userDN + "#userPassword";
            return withPassword;
        }
        return values;
    }
}
