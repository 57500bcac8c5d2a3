package cz.drabevex.securewinbox.server.restlet;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringApp extends Application {

	/**
	 * Services are configured before the router exists, and resources are attached before the
	 * chain is built, so the chain always ends at a fully populated router.
	 */
	@Override
	public Restlet createInboundRoot() {
		configureServices();
		Router router = new SpringRouter(getContext(), getSpring());
		configureResources(router);
		return initFilterChain(router);
	}

	protected void configureServices() {
		// to be overridden
	}

	protected abstract void configureResources(Router router);

	protected abstract ApplicationContext getSpring();

	protected Restlet initFilterChain(Router router) {
		return router;
	}

	/**
	 * Creates filter chain ending with the router
	 * @param router router at the end of the chain
	 * @param filters filters to chain, null entries are skipped
	 * @return first filter if present, router otherwise
	 */
	protected Restlet createFilterChain(Router router, Filter... filters) {
		if (filters == null || filters.length == 0) {
			return router;
		}
		// Links each non-null filter to the next non-null one, and the last one to the router. For
		// (a, null, b) the chain is a → b → router and a is returned; all-null or empty input
		// returns the router itself.
		Filter last = null;
		for (Filter f : filters) {
			if (f == null) {
				continue;
			}
			if (last != null) {
				last.setNext(f);
			}
			last = f;
			// If a filter already has another Filter as its next, the following filter is hooked
			// after that one. This follows only one level.
			if (last.getNext() instanceof Filter) {
				last = (Filter) last.getNext();
			}
		}
		if (last != null) {
			last.setNext(router);
		}
		return firstNotNull(router, filters);
	}
	
	/**
	 * Find first non-null filter
	 * @param router fallback when no filter is present
	 * @param filters filters to search
	 * @return first non-null filter, router otherwise
	 */
	protected Restlet firstNotNull(Router router, Filter[] filters) {
		for (Filter f : filters) {
			if (f != null) {
				return f;
			}
		}
		return router;
	}

	protected TemplateRoute attach(Router router, String path, Class<? extends ServerResource> targetClass) {
		return router.attach(resourcePath(path), targetClass);
	}

	protected TemplateRoute attach(Router router, String path, Restlet target) {
		return router.attach(resourcePath(path), target);
	}

	/**
	 * The bean must exist and be a Restlet; Spring throws otherwise.
	 */
	protected TemplateRoute attach(Router router, String path, String beanName) {
		return attach(router, path, getSpring().getBean(beanName, Restlet.class));
	}

	/**
	 * Prepends a leading slash when missing: "api/x" becomes "/api/x". An empty path throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String resourcePath(String path) {
		return path.charAt(0) == '/' ? path : '/' + path;
	}
}
