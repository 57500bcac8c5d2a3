/*
 * Checks each configured LDAPGroup in turn with an LDAP compare of the group's member attribute
 * against the user's DN, collecting the application names of the matching groups in order. It
 * stores the list as a request attribute and also writes it, joined with commas, to the encrypted
 * groupMembership cookie that Session reads its roles from.
 */
package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.restlet.SessionSecurity;

import java.util.ArrayList;
import java.security.GeneralSecurityException;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Tells the membership by the group's "member" values, which eDirectory, Active Directory and
 * standard LDAP groups all carry.
 */
public class LDAPGroupVerifierImpl implements LDAPGroupVerifier {

    private final SessionSecurity sessionSecurity;
    private final LDAPGroup[] groups;

    public LDAPGroupVerifierImpl(SessionSecurity sessionSecurity, LDAPGroup[] groups) {
        this.sessionSecurity = sessionSecurity;
        this.groups = groups;
    }

    @Override
    public List<String> verifyGroups(Request request, Response response, LDAPConnection conn, String userDN)
            throws LDAPException, GeneralSecurityException {
        List<String> names = new ArrayList<>(groups.length);
        for (LDAPGroup group : groups) {
            if (group.getDn() == null || group.getDn().isEmpty()) {
                continue;
            }
            try {
                // The compare asks the server whether userDN is among the group's member values,
                // so the whole member list is never fetched.
                if (conn.compare(group.getDn(), new LDAPAttribute("member", userDN))) {
                    names.add(group.getName());
                }
            } catch (LDAPException e) {
                // a group that does not exist has no members
                if (e.getResultCode() != LDAPException.NO_SUCH_OBJECT) {
                    throw e;
                }
            }
        }
        if (request != null) {
            request.getAttributes().put(GROUP_MEMBERSHIP, names);
        }
        if (response != null && sessionSecurity != null) {
            // When the user is in no group the joined string is empty, which writes an encrypted
            // empty cookie rather than removing it, because only a null value removes the cookie.
            sessionSecurity.setSecureCookie(response, GROUP_MEMBERSHIP, String.join(",", names));
        }
        return names;
    }
}
