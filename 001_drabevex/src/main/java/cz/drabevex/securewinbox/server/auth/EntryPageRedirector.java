/*
 * Decides where a browser goes after a successful login; SecureWinBoxCookieAuthenticator calls it
 * for non-JSON requests. A locationRef request attribute takes precedence and produces a 200 HTML
 * page whose script navigates to the root path plus that reference. Otherwise, a session holding
 * the configured role is redirected to the fixed url. In all other cases the response is left
 * unchanged.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.FilterUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

public class EntryPageRedirector implements LoginRedirector {
	private final SwbRole role;
	private final String url;
	
	public EntryPageRedirector(SwbRole role, String url) {
		this.role = role;
		this.url = url;
	}
	
	@Override
	public void redirectAfterLogin(Request request, Response response) {
		
		String locationRef = (String) request.getAttributes().get("locationRef");
		if (locationRef != null) {
			// The script target includes the root path, while the Location reference is set to the
			// bare locationRef.
			String targetUrl = RequestUtils.getRootPath(request) + locationRef;
	        response.setLocationRef(locationRef);
	        response.setStatus(Status.SUCCESS_OK);
	        response.setEntity(new StringRepresentation("<html><head><title>Redirect</title><script>"+
    				"window.location.href='"+escapeJsString(targetUrl)+"';</script></head><body></body></html>", 
    				MediaType.TEXT_HTML));
	        
		} else if (Session.getCurrent().hasRole(role.name())) {
			FilterUtil.redirect(request, response, url);
		}
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "/.-_:?=%#~,+".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
