package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.UserContext;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * GET /private/api/domains/{domainId}/form gives the form of a domain the user manages and the
 * blank form of a new one, and refuses the form of a domain the user does not manage.
 */
public class DomainFormResourceTest {

	@Test
	public void onlyAManagedDomainsFormIsGiven() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			User olga = TestHome.newUser(spring, "Ops", "olga", "Olga-Code-2024").getUser();
			User carol = TestHome.newUser(spring, "Sales", "carol", "Carol-Code-2024").getUser();

			Response own = call(spring, carol.getDomain());
			assertEquals(own.getStatus().toString(), 200, own.getStatus().getCode());
			assertTrue(own.getEntity().getText().contains("\"Sales\""));

			Response other = call(spring, olga.getDomain());
			assertEquals(other.getStatus().toString(), 403, other.getStatus().getCode());

			// the form of a new domain (no id) stays open
			Response blank = call(spring, 0);
			assertEquals(blank.getStatus().toString(), 200, blank.getStatus().getCode());
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}

	private static Response call(AnnotationConfigApplicationContext spring, Integer domainId) {
		Request request = new Request(Method.GET, "http://127.0.0.1/private/api/domains/" + domainId + "/form");
		request.getAttributes().put("domainId", domainId.toString());
		return TestHome.handle(spring.getBean(DomainFormResource.class), request);
	}
}
