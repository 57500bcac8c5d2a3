/*
 * Answers a status GET with a JSON body holding the application name and version, the API version,
 * the server time and the current GMT time, and logs the name and version at debug level. The body
 * is built on every call; only the HTTP status changes, to 503 with the reason "restart in
 * progress", when the server control provider reports it is not running.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.utils.DateUtil;

import javax.annotation.Resource;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource for retrieving status of the server
 */
@Component
@Scope("prototype")
public class StatusResource extends APIResourceBase {

	private static final Logger log = LoggerFactory.getLogger(StatusResource.class);
	
	@Resource
	private ServerControlProvider server;
	@Resource
	private Application app;
	@Resource
	private Config config;

	
	@Get
	public Representation serverStatus() {
		
		putResult("product", app.getName());
		putResult("version", app.getVersion());
		putResult("apiVersion", AppInfo.getApiVersion());
		putResult("serverTime", DateUtil.printServerTime());
		putResult("gmtTime", DateUtil.now());
		
		log.debug("returning status: product={}, version={}", app.getName(), app.getVersion());

		// The result fields are still returned with the 503, so a client polling during a restart
		// can still read the product and version.
		if (server.isNotRunning())
			getResponse().setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, "restart in progress");
		
		return jsonResult();
	}
	
}
