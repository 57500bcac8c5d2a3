/*
 * Builds a Spring context on a copied home whose secure configuration is not yet initialized. It
 * posts the startup authentication form straight to the SecureConfigAuthResource bean and then
 * checks the stored password against the exact typed value.
 */
package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.server.MainConfig;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The form of the startup authentication page (/securecfg-auth) sets the secure configuration
 * password: the password is the one typed, a plus sign in it included.
 */
public class SecureConfigAuthResourceTest {

	@Test
	public void aPasswordWithAPlusSignIsTakenAsTyped() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			SecureConfig secureConfig = spring.getBean(SecureConfig.class);
			// Starting uninitialized means the password checked below can only have come from this
			// form.
			assertFalse(secureConfig.isInitialized());

			Form form = new Form();
			// In a URL-encoded body a bare plus reads as a space. Form encodes the plus, so a
			// resource that decodes correctly keeps Cfg+Pass-2024 as typed.
			form.add("cfgPassword", "Cfg+Pass-2024");
			form.add("targetURL", "/static/stations.page");
			Request request = new Request(Method.POST, "http://127.0.0.1/securecfg-auth", form.getWebRepresentation());
			TestHome.handle(spring.getBean(SecureConfigAuthResource.class), request);

			// If the password were stored with the plus turned into a space, as Cfg Pass-2024,
			// this check would return false.
			assertTrue(secureConfig.checkPassword("Cfg+Pass-2024".toCharArray()));
		} finally {
			System.clearProperty("securewinbox.home");
		}
	}
}
