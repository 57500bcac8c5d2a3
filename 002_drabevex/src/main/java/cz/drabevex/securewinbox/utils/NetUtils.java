package cz.drabevex.securewinbox.utils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Network address helpers.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * True for the loopback forms of an address: "localhost", 127.x.x.x and ::1.
     */
    public static boolean isLocalhost(String address) {
        if (address == null) {
            return false;
        }
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (a.startsWith("[") && a.endsWith("]")) {
            a = a.substring(1, a.length() - 1);
        }
        return a.equals("localhost") || a.startsWith("127.") || a.equals("::1") || a.equals("0:0:0:0:0:0:0:1");
    }

    /**
     * Builds the regular expression that a Restlet virtual host matches against a request's host
     * (or port): the given value or any of the alternatives. A wildcard address (0.0.0.0, ::, or
     * empty) matches anything.
     */
    public static String buildDomainHost(String host, List<String> alternatives) {
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "::".equals(host)) {
            return ".*";
        }
        StringBuilder sb = new StringBuilder(Pattern.quote(host));
        if (alternatives != null) {
            for (String alt : alternatives) {
                if (alt != null && !alt.trim().isEmpty()) {
                    sb.append('|').append(Pattern.quote(alt.trim()));
                }
            }
        }
        return sb.toString();
    }
}
