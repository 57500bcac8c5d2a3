package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.security.GeneralSecurityException;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Finds which of the application's groups a directory user belongs to.
 */
public interface LDAPGroupVerifier {

    /** Request attribute holding the names of the user's groups (a List of String). */
    String GROUP_MEMBERSHIP = "groupMembership";

    /**
     * Names of the configured groups the user is a member of, looked up over conn. They are put
     * into the request attribute {@link #GROUP_MEMBERSHIP} and kept in the secure cookie of the
     * same name for the following requests.
     */
    List<String> verifyGroups(Request request, Response response, LDAPConnection conn, String userDN)
            throws LDAPException, GeneralSecurityException;
}
