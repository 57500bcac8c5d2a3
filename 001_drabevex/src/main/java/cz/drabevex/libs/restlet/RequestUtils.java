package cz.drabevex.libs.restlet;

import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.Reference;

/**
 * Helpers for reading the request: the application's root path, the target URL of a redirect,
 * the page name of a URL and a short description of the caller for logs.
 */
public final class RequestUtils {

	/** Query parameter holding the URL to go to after a redirect (login, startup auth). */
	public static final String TARGET_URL_PARAM = "targetURL";

	private RequestUtils() {
	}

	/**
	 * The path the application is attached under, without a trailing slash ("" at the root), so
	 * that root path + "/static/x.page" is a full path.
	 */
	public static String getRootPath(Request request) {
		Reference root = request.getRootRef();
		String path = root != null ? root.getPath() : null;
		if (path == null) {
			return "";
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/** The "targetURL" query parameter of the request, or null. */
	public static String getTargetURL(Request request) {
		Reference ref = request.getResourceRef();
		if (ref == null || ref.getQuery() == null) {
			return null;
		}
		return ref.getQueryAsForm().getFirstValue(TARGET_URL_PARAM);
	}

	/**
	 * The page name of a URL: the last path segment without query and fragment, for example
	 * "config.page" for "/static/config.page?x#y". Null for a null URL.
	 */
	public static String parsePage(String url) {
		if (url == null) {
			return null;
		}
		String page = url;
		int cut = indexOfAny(page, '?', '#');
		if (cut != -1) {
			page = page.substring(0, cut);
		}
		int slash = page.lastIndexOf('/');
		return slash != -1 ? page.substring(slash + 1) : page;
	}

	/** "user@address" of the caller, for log lines. */
	public static String getUserInfo(Request request) {
		ClientInfo ci = request.getClientInfo();
		String user = ci != null && ci.getUser() != null ? ci.getUser().getIdentifier() : "anonymous";
		String address = ci != null ? ci.getUpstreamAddress() : null;
		return user + "@" + address;
	}

	private static int indexOfAny(String s, char a, char b) {
		int i = s.indexOf(a);
		int j = s.indexOf(b);
		if (i == -1) return j;
		if (j == -1) return i;
		return Math.min(i, j);
	}
}
