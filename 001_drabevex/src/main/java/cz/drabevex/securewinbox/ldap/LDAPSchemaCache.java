/*
 * Decides whether each LDAP attribute's values are handled as text or as bytes, using the
 * attribute's syntax from the server schema. getSyntax asks getSchema for the attribute's
 * definition, takes its syntax OID and checks it against a fixed set of OIDs treated as
 * human-readable. It then returns one of three shared syntax instances. getSchema memoises
 * definitions in a per-instance concurrent map and fetches the server's whole schema only on a
 * miss.
 */
package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;

import cz.drabevex.securewinbox.ldap.syntax.BinaryValueSyntax;
import cz.drabevex.securewinbox.ldap.syntax.LDAPSyntaxString;
import cz.drabevex.securewinbox.ldap.syntax.LDAPValueSyntax;
import cz.drabevex.securewinbox.ldap.syntax.StringValueSyntax;
import cz.drabevex.securewinbox.ldap.syntax.X509CertificateSyntax;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schema cache, pozbiera a ulozi informace o schema LDAPu
 */
public class LDAPSchemaCache {

    // algoritmus pro uchovavani atributu, pokud neni znamo jejich syntax
    public final static LDAPValueSyntax DEFAULT_SYNTAX = new BinaryValueSyntax();
    // algoritmus pro atributy s certifikaty (userCertificate)
    public final static LDAPValueSyntax CERT_SYNTAX = new X509CertificateSyntax();
    /**
     * The three constants are single shared instances, so every caller gets the same object for
     * the same outcome.
     */
    public final static LDAPValueSyntax STRING_SYNTAX = new StringValueSyntax();
    
    /**
     * Keyed by the attribute name exactly as passed, so names differing only in case are cached
     * separately; holds only found definitions.
     */
    private final Map<String, LDAPAttributeSchema> schemaByName;
    /**
     * Filled once by the static block and afterwards only read through contains in getSyntax, so a
     * plain HashSet suffices.
     */
    private static final Set<String> humanReadableOIDs = new HashSet<String>();
    
    static {
        // cn, sn
        humanReadableOIDs.add("2.5.4.3");
        humanReadableOIDs.add("2.5.4.4");
        // from rfc4517.txt (ldapsyntaxes)
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.2");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.3");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.6");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.7");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.11");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.12");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.13");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.14");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.15");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.16");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.17");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.18");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.19");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.20");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.21");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.22");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.24");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.25");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.26");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.27");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.54");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.56");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.57");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.29");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.30");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.31");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.32");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.33");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.55");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.34");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.35");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.36");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.37");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.38");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.39");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.41");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.42");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.43");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.44");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.58");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.45");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.46");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.47");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.48");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.50");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.51");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.52");
        humanReadableOIDs.add("1.3.6.1.4.1.1466.115.121.1.53");
        // Novell eDirectory
        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.6");
        humanReadableOIDs.add("2.16.840.1.113719.1.1.5.1.17");
    }
    
    public LDAPSchemaCache() {
        schemaByName = new ConcurrentHashMap<String, LDAPAttributeSchema>();
    }
    
    /**
     * On a miss, fetches the full schema through the connection and looks up the attribute. Only a
     * found definition is stored, since ConcurrentHashMap rejects null values, so an attribute
     * absent from the schema triggers a new fetch on every call. A fetch failure propagates and
     * caches nothing. Two threads missing at once may both fetch; the later put overwrites the
     * earlier.
     */
    public LDAPAttributeSchema getSchema(LDAPConnection conn, String attributeName) throws LDAPException {
        LDAPAttributeSchema attrSchema = schemaByName.get(attributeName);
        if (attrSchema == null) {
            LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
            attrSchema = schema.getAttributeSchema(attributeName);
            if (attrSchema != null) {
                schemaByName.put(attributeName, attrSchema);
            }
        }
        return attrSchema;
    }
    
    /**
     * Vrati zpus, jak data identifikovanych atributu mohou byt ulozena jako string
     * @param conn LDAP connection
     * @param attributeName
     * @return
     */
    public LDAPValueSyntax getSyntax(LDAPConnection conn, String attributeName) {
        LDAPValueSyntax result;
        
        // specialni pripad
        if ("userCertificate".equals(attributeName)) {
            // Checked before any schema lookup, so userCertificate never queries the server; the
            // match is exact and case-sensitive.
            return CERT_SYNTAX;
        }
        
        // otestovat, jestli je syntax clovekem citelna
        // pokud se nepodari zjistit schema, nebo syntax neni mezi citelnymi, ulozi se jako octet-string/binary
        try {
            // getSyntax never throws LDAPException: a failed fetch, a missing definition and an
            // unlisted OID all fall back to DEFAULT_SYNTAX.
            LDAPAttributeSchema attrSchema = getSchema(conn, attributeName);
            if (attrSchema != null) {
                String syntax = attrSchema.getSyntaxString();
                String oid;
                // The OID is the type that LDAPSyntaxString parses from the syntax string; without
                // a syntax string the attribute's own ID is used, so attribute OIDs in the set can
                // match too.
                if (syntax != null) {
                    oid = new LDAPSyntaxString(syntax).getType();
                } else {
                    oid = attrSchema.getID();
                }
                // Example: an attribute whose parsed syntax type is in the set gets STRING_SYNTAX;
                // one whose type is not listed gets DEFAULT_SYNTAX.
                if (humanReadableOIDs.contains(oid)) {
                    result = STRING_SYNTAX;
                } else {
                    // ostatni syntaxe se ukladaji binarne
                    result = DEFAULT_SYNTAX;
                }
            } else {
                // atribut bez schematu se ulozi jako binarni data
                result = DEFAULT_SYNTAX;
            }
        } catch (LDAPException e) {
            // neni potreba osetrovat, pouzije se binarni ulozeni
            result = DEFAULT_SYNTAX;
        }
        
        return result;
    }
}
