package cz.drabevex.securewinbox.server.restlet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.springframework.context.ApplicationContext;

/**
 * Router whose resources, created per request by the Spring context, get their {@code @Resource}
 * and {@code @Autowired} fields and constructor arguments from it.
 */
public class SpringRouter extends Router {

	private final ApplicationContext spring;

	public SpringRouter(Context context, ApplicationContext spring) {
		super(context);
		this.spring = spring;
	}

	@Override
	public Finder createFinder(Class<? extends ServerResource> targetClass) {
		return new Finder(getContext(), targetClass) {
			@Override
			public ServerResource create(Class<? extends ServerResource> targetClass, Request request, Response response) {
				if (spring == null) {
					return super.create(targetClass, request, response);
				}
				// Spring builds it, so a resource with an @Autowired constructor gets its arguments too.
				return spring.getAutowireCapableBeanFactory().createBean(targetClass);
			}
		};
	}
}
