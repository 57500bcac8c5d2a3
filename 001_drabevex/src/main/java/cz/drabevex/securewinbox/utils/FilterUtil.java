/*
 * Builds Restlet redirects under the application's root path, with an optional query string made
 * from Parameter objects.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.restlet.RequestUtils;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.routing.Filter;

public final class FilterUtil {
	public static final String TARGET_URL_PARAM = "targetURL";
	
	public static Parameter targetURL(String uri) {
		return targetURL(TARGET_URL_PARAM, uri);
	}
	
	public static Parameter targetURL(String paramName, String uri) {
		// A null result is skipped by formatParams, so a logout or missing target adds no
		// targetURL to the redirect.
		if (uri == null || uri.contains("/logout")) return null;
		return Parameter.create(paramName, uri);
	}
	
	public static Parameter param(String name) {
		return Parameter.create(name, null);
	}
	
	public static Parameter param(String name, String value) {
		return Parameter.create(name, value);
	}
	
	/**
	 * Returns Filter.STOP so a filter can return this result directly; target must be non-empty or
	 * charAt throws.
	 */
	public static int redirect(Request request, Response response, String target, Parameter... params) {
		StringBuilder uri = new StringBuilder(50);
		
		uri.append(RequestUtils.getRootPath(request));
		if (target.charAt(0) != '/') uri.append('/');
		uri.append(target).append(formatParams(params));
		
		response.redirectSeeOther(uri.toString());
		return Filter.STOP;
	}
	
	/**
	 * The first non-null parameter gets '?' and later ones '&'. A valueless one emits its name
	 * only, and an empty or all-null array yields "".
	 */
	private static String formatParams(Parameter... params) {
		if (params.length > 0) {
			StringBuilder buf = new StringBuilder(params.length * 40);
			for (Parameter param : params) {
				if (param != null) {
					if (buf.length() > 0) {
						buf.append('&');
					} else {
						buf.append('?');
					}
					buf.append(param.getName());
					if (param.getValue() != null) {
						buf.append('=');
						// '#' is replaced after encoding so a value cannot start a URL fragment.
						buf.append(Reference.encode(param.getValue()).replace("#", "%23"));
					}
				}
			}
			return buf.toString();
		}
		return "";
	}
	
	private FilterUtil() { throw new AssertionError(); }
}
