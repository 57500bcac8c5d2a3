/*
 * Parses an LDAP attribute syntax string of the form OID{length} into its type and an optional
 * maximum length, which defaults to 32767 when no length follows the brace.
 */
package cz.drabevex.securewinbox.ldap.syntax;

import java.text.NumberFormat;
import java.text.ParseException;

public class LDAPSyntaxString
{
    private final static int MAX_LDAP_STRING_LEN = 32767;
    private final String type;
    private int maxLen;

    public LDAPSyntaxString(final String syntaxString)
    {
        maxLen = MAX_LDAP_STRING_LEN;

        String[] vals = syntaxString.split("\\{");
        type = vals[0];
        //1.3.6.1.4.1.1466.115.121.1.15{32768}
        if (vals.length > 1)
           try {
                // For "...121.1.15{32768}" the split leaves "32768}", and parse reads the leading
                // digits, stops at the brace and gives 32768; a suffix that does not start with a
                // number keeps the default.
                maxLen = NumberFormat.getInstance().parse(vals[1]).intValue();
           } catch (ParseException e) {
                //do nothing
           }
    }

    public int getMaxLen()
    {
        return maxLen;
    }

    public void setMaxLen(final int maxLen)
    {
        this.maxLen = maxLen;
    }

    public String getType()
    {
        return type;
    }
}
