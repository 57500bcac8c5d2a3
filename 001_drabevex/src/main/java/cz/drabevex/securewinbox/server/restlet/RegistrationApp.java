/*
 * Restlet application that exposes only the station registration endpoint. Requests pass through a
 * JsonApiFilter, then the router sends the registration path to its resource and every other path
 * to a not-found resource.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.securewinbox.server.filter.JsonApiFilter;
import cz.drabevex.securewinbox.server.resources.NotFoundResource;
import cz.drabevex.securewinbox.server.resources.RegisterStationResource;

import org.restlet.Restlet;
import org.restlet.routing.Router;
import org.springframework.context.ApplicationContext;

public class RegistrationApp extends AbstractSpringApp {

	private final ApplicationContext spring;

	public RegistrationApp(ApplicationContext spring) {
		this.spring = spring;
	}
	
	@Override
	protected void configureResources(Router router) {
		attach(router, "/public/api/registerStation", RegisterStationResource.class);
		// Catches every path not matched by the route above.
		router.attachDefault(NotFoundResource.class);
	}

	@Override
	protected Restlet initFilterChain(Router router) {
		return createFilterChain(router, new JsonApiFilter(getContext()));
	}
	
	@Override
	protected ApplicationContext getSpring() {
		return spring;
	}
}
