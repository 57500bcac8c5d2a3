package cz.drabevex.libs.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSearchResults;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers over the Novell LDAP client: connecting, binding, reading optional values, DN parsing.
 */
public final class LDAP {

    static final Logger log = LoggerFactory.getLogger(LDAP.class);

    /** Kind of directory server, told apart by the rootDSE. */
    public enum ServerType {
        EDIR, AD, OTHER
    }

    private LDAP() {
    }

    /**
     * Opens a connection (LDAPS when ssl is set) and binds it with LDAP v3 as the given user. A
     * connection whose bind fails is closed before the error is thrown.
     */
    public static LDAPConnectionExt connect(String host, int port, boolean ssl, String userDN, String password)
            throws LDAPException {
        return connect(host, port, ssl, userDN, password, 0);
    }

    /**
     * As connect above; a timeoutMillis above 0 bounds the TCP connect and each read on the
     * socket, the TLS handshake and the bind's answer included.
     */
    public static LDAPConnectionExt connect(String host, int port, boolean ssl, String userDN, String password,
            int timeoutMillis) throws LDAPException {
        LDAPConnectionExt conn = timeoutMillis > 0 ? new LDAPConnectionExt((h, p) -> openSocket(h, p, ssl, timeoutMillis))
                : ssl ? new LDAPConnectionExt(new LDAPJSSESecureSocketFactory()) : new LDAPConnectionExt();
        conn.connect(host, port);
        try {
            bind(conn, userDN, password);
        } catch (LDAPException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * A socket connected within timeoutMillis whose reads time out after it too. With ssl the TLS
     * handshake is made here, so a server that never answers it fails the connect.
     */
    private static Socket openSocket(String host, int port, boolean ssl, int timeoutMillis) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        socket.setSoTimeout(timeoutMillis);
        if (!ssl) {
            return socket;
        }
        SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
        try {
            sslSocket.startHandshake();
        } catch (IOException e) {
            sslSocket.close();
            throw e;
        }
        return sslSocket;
    }

    /** Binds the connection with LDAP v3; the password is sent UTF-8 encoded. */
    public static void bind(LDAPConnection conn, String userDN, String password) throws LDAPException {
        byte[] pwd = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        conn.bind(LDAPConnection.LDAP_V3, userDN, pwd);
    }

    /**
     * Readable text of an LDAP error: the result code name, plus the server's message when it
     * sent one.
     */
    public static String errorMessage(LDAPException e) {
        StringBuilder sb = new StringBuilder(e.resultCodeToString());
        sb.append(" (").append(e.getResultCode()).append(')');
        String serverMsg = e.getLDAPErrorMessage();
        if (serverMsg != null && !serverMsg.isEmpty()) {
            sb.append(": ").append(serverMsg);
        }
        return sb.toString();
    }

    /**
     * Reads the vendor attributes of the rootDSE: eDirectory names itself in vendorVersion, AD
     * publishes forestFunctionality; anything else is OTHER.
     */
    public static ServerType detectServerType(LDAPConnection conn) throws LDAPException {
        LDAPEntry rootDSE = conn.read("", new String[] { "vendorVersion", "forestFunctionality" });
        String vendorVersion = getOptional(rootDSE, "vendorVersion");
        if (vendorVersion != null) {
            String v = vendorVersion.toLowerCase();
            if (v.contains("edirectory") || v.contains("novell") || v.contains("netiq")) {
                return ServerType.EDIR;
            }
        }
        if (getOptional(rootDSE, "forestFunctionality") != null) {
            return ServerType.AD;
        }
        return ServerType.OTHER;
    }

    /** Subtree search from base. */
    public static LDAPSearchResults search(LDAPConnection conn, String base, String filter, String[] attrs)
            throws LDAPException {
        return conn.search(base, LDAPConnection.SCOPE_SUB, filter, attrs, false);
    }

    /** First value of the attribute as a string, or null when the entry has none. */
    public static String getOptional(LDAPEntry entry, String attribute) {
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        LDAPAttribute attr = entry.getAttribute(attribute);
        return attr == null ? null : attr.getStringValue();
    }

    /** True when some value of the attribute equals the given value, ignoring case. */
    public static boolean hasValueIgnoreCase(LDAPEntry entry, String attribute, String value) {
        if (attribute == null || attribute.isEmpty()) {
            return false;
        }
        LDAPAttribute attr = entry.getAttribute(attribute);
        if (attr == null) {
            return false;
        }
        String[] values = attr.getStringValueArray();
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes a value for use inside a search filter (RFC 4515): backslash, '*', '(', ')' and NUL.
     */
    public static String escapeSearchFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Index of the first comma at or after from that is not escaped by a backslash, or -1.
     */
    public static int findNonEscapedComa(String dn, int from) {
        for (int i = from; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ',') {
                return i;
            }
        }
        return -1;
    }

    /** DN of the parent entry ("cn=a,o=org" gives "o=org"), or null for a top-level DN. */
    public static String getParent(String dn) {
        int c = findNonEscapedComa(dn, 0);
        return c < 0 ? null : dn.substring(c + 1).trim();
    }

    /**
     * Value of the first RDN ("cn=John\, Jr.,o=org" gives "John, Jr."); a string that is no DN
     * is returned as it is.
     */
    public static String parseUsernameFromDN(String dn) {
        if (dn == null) {
            return null;
        }
        int c = findNonEscapedComa(dn, 0);
        String rdn = c < 0 ? dn : dn.substring(0, c);
        int eq = rdn.indexOf('=');
        if (eq < 0) {
            return rdn;
        }
        return unescape(rdn.substring(eq + 1).trim());
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
