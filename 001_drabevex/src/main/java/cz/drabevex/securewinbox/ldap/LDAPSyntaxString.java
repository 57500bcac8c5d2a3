/*
 * Splits an LDAP syntax string at "{" into its type and an optional maximum length, which defaults
 * to Short.MAX_VALUE.
 */
package cz.drabevex.securewinbox.ldap;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Holder class for LDAP syntax string values with possible max length eg.:
 * "1.3.6.1.4.1.1466.115.121.1.15{256}"
 */
public class LDAPSyntaxString {
    private static final int MAX_LDAP_STRING_LEN = Short.MAX_VALUE;
    private String type = null;
    private int maxLen = MAX_LDAP_STRING_LEN;

    public LDAPSyntaxString(String syntaxString) {
        String[] vals = syntaxString.split("\\{");
        this.type = vals[0];
        if (vals.length > 1) {
            this.type = vals[0];
            try {
                // For "…121.1.15{256}", vals[1] is "256}"; parse reads the leading 256 and stops
                // at the brace; if parsing fails, maxLen keeps its default.
                this.maxLen = NumberFormat.getInstance().parse(vals[1]).intValue();
            } catch (ParseException e) {
            }
        }
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public String getType() {
        return type;
    }
}
