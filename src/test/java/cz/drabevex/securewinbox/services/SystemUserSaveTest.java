/*
 * Starts the full context, takes the system administrator created at first start and disables it,
 * checking both the call's result and the stored flag.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The system user, created at the first start, can be saved again. */
public class SystemUserSaveTest {

	@Test
	public void theStoredSystemUserCanBeDisabled() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			UserService users = spring.getBean(UserService.class);
			User system = users.getSystemAdmin();

			// enable with false must return true, and reloading the user must show the flag stored
			// as FALSE.
			assertTrue(users.enable(system.getId(), false));
			assertEquals(Boolean.FALSE, users.load(system.getId()).getEnabled());
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
