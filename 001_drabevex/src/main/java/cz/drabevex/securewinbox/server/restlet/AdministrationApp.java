package cz.drabevex.securewinbox.server.restlet;

import org.restlet.routing.Router;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The application the server attaches under "&lt;app path&gt;/admin" next to the main one. The
 * sources name no resource of its own, so its router has no routes and answers every call with
 * 404 (Not Found).
 */
public class AdministrationApp extends AbstractSpringApp {

	@Autowired
	private ApplicationContext spring;

	@Override
	protected ApplicationContext getSpring() {
		return spring;
	}

	@Override
	protected void configureResources(Router router) {
		// no resources of its own
	}
}
