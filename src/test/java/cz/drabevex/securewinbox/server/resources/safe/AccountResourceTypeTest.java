/*
 * Builds a Spring context on a copied home, creates user carol with an access code, saves a box
 * she owns, and makes her the current user. It posts an account record with no template field to
 * AccountResource. The route attributes are set by hand, and her access code goes in a header. It
 * then reads the box's records back through AccountService and checks the saved name.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.UserContext;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * POST /safe/boxes/{safeBoxId}/records/{type} takes the record's template from the route's type,
 * with no "template" in the body.
 */
public class AccountResourceTypeTest {

	@Test
	public void recordTemplateComesFromTheRoutesType() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			AccessCode<User> code = TestHome.newUser(spring, "Ops", "carol", "Carol-Code-2024");
			SafeBox box = new SafeBox("Servers", null, code.getUser(), false);
			// Saving with carol's access code gives the box the id used in the URL and attributes
			// below.
			spring.getBean(BoxService.class).saveSafeBox(box, code);
			// UserContext.init takes a supplier of the user; the finally clears it so later tests
			// do not run as carol.
			UserContext.init(code::getUser);

			Request request = new Request(Method.POST, "http://127.0.0.1/safe/boxes/" + box.getId() + "/records/account",
					new StringRepresentation("{\"name\":\"root@db1\",\"password\":\"s3cret-Pw\",\"passwordRe\":\"s3cret-Pw\"}",
							MediaType.APPLICATION_JSON));
			// The resource is handled without a router, so the attributes a route would fill are
			// put in by hand; type account is where the template comes from.
			request.getAttributes().put("safeBoxId", box.getId().toString());
			request.getAttributes().put("type", "account");
			// The header carries the same access code the box was saved with.
			request.getHeaders().add("SAB-Access-Code", "Carol-Code-2024");
			Response response = TestHome.handle(spring.getBean(AccountResource.class), request);

			assertEquals(response.getStatus().toString(), 200, response.getStatus().getCode());
			// get(0) expects the new record first in a box that held none before; it is matched by
			// name.
			assertEquals("root@db1", spring.getBean(AccountService.class).listBySafeBox(box.getId()).get(0).getName());
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
