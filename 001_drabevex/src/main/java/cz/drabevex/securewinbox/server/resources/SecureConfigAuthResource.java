/*
 * Handles the form POST that unlocks the secure config. The cfgPassword field either initialises
 * the secure config on first use or is checked against it. On success the password is set on the
 * response and the browser is redirected to the requested page. Every failure, including
 * exceptions reaching doCatch, redirects to the startup authentication page with a failed flag.
 * The target is taken from the form but falls back to the stations page unless it is a plain local
 * path.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.utils.FilterUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SSConfig authentication resource.
 */
@Component
@Scope("prototype")
public class SecureConfigAuthResource extends ServerResourceBase
{
	/**
	 * Name of the form field that carries the secure config password.
	 */
	private static final String CFG_PASSWORD_PARAM = "cfgPassword";

	@Resource
	private SecureConfig secureConfig;
	@Resource
	private RequestStatusService requestStatusService;

	@Post
	public Representation auth(Representation entity)
	{
		Request request = getRequest();
		// The form is parsed from the request entity; the entity argument is not used.
		Form form = new Form(request.getEntity());
		String password = ResourceUtil.stringParam((Series) form, CFG_PASSWORD_PARAM, null);
		String targetURL = ResourceUtil.stringParam((Series) form, "targetURL", null);

		if (ValueUtil.isBlank(targetURL) || !isLocalPath(targetURL)) {
			targetURL = "/static/stations.page";
		}

		// A missing password field is handled like a wrong password.
		if (password != null) {
			if (initSecureConfig(password)) {
				secureConfig.setSCPassword(getResponse(), password);
				redirectToSuccess(request, targetURL);
			} else {
				redirectToFailed(request, targetURL);
			}

		} else {
			redirectToFailed(request, targetURL);
		}

		// The outcome travels in the redirect set on the response, so the body is empty.
		return new StringRepresentation("");
	}

	protected boolean initSecureConfig(String password) {
		// The first password supplied initialises the secure config; after that, passwords are
		// only verified.
		if (secureConfig.isInitialized()) {
			// SC is already initialized -> simply verify password
			return secureConfig.checkPassword(password.toCharArray());
		} else {
			// SC is not initialized -> initialize
			return secureConfig.initialize(password.toCharArray());
		}
	}

	/**
	 * Logs the failed authentication and redirects to the authentication page.
	 *
	 * @param throwable
	 *            thrown error
	 */
	@Override
	protected void doCatch(Throwable throwable)
	{
		// Running through the status service unwraps wrapper exceptions, so the logged throwable
		// and reason come from the innermost cause.
		Status status = requestStatusService.toStatus(throwable, this);

		if (log.isDebugEnabled()) {
			log.warn("secure config auth failed", status.getThrowable());
		} else {
			log.warn("secure config auth failed: " + status.getReasonPhrase());
		}

		// After an exception the form's target is not used, and the failure redirect always points
		// back to the stations page.
		redirectToFailed(getRequest(), "/static/stations.page");
	}

	private static boolean isLocalPath(String url)
	{
		// For example, "/static/x.page" passes, while "//host/x" and "x.page" fail.
		return url.startsWith("/") && !url.startsWith("//") && url.indexOf('\\') < 0;
	}

	private void redirectToSuccess(Request request, String targetURL)
	{
		FilterUtil.redirect(request, getResponse(), targetURL);
	}

	private void redirectToFailed(Request request, String targetURL)
	{
		FilterUtil.redirect(request, getResponse(), "/static/startupAuth.page",
				FilterUtil.targetURL(targetURL), FilterUtil.param("failed"));
	}

	private static final Logger log = LoggerFactory.getLogger(SecureConfigAuthResource.class);
}
