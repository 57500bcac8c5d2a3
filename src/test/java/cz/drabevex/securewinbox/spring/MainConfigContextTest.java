/*
 * Builds the whole MainConfig context and forces every bean into being. It then stores a domain, a
 * user, a safe box and an account through the services the context wires, and reads each one back,
 * including the account's password through the box key. A second domain whose name differs only in
 * case must be refused. The finally block clears UserContext and the securewinbox.home property so
 * that nothing from this run carries into later tests in the same JVM.
 */
package cz.drabevex.securewinbox.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;


import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The whole Spring context of MainConfig over a copy of the repository's home folder: every bean it
 * names can be created, and the services as it wires them store and read back data.
 */
public class MainConfigContextTest {

	@Test
	@SuppressWarnings("unchecked")
	public void contextStoresAndReadsBackDomainUserSafeBoxAndRecord() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			// lazy and prototype beans (the resources) too
			for (String name : spring.getBeanDefinitionNames()) {
				// Creating each bean here makes any definition that cannot be built fail the test
				// at this point, rather than only when the bean is first used.
				spring.getBean(name);
			}
			DomainService domains = spring.getBean(DomainService.class);
			UserService users = spring.getBean(UserService.class);
			BoxService boxes = spring.getBean(BoxService.class);
			AccountService accounts = spring.getBean(AccountService.class);
			// getBean by type expects one matching PasswordManager bean; this raw class lookup is
			// why the method suppresses unchecked warnings.
			PasswordManager<Integer, Integer, User> passwords = spring.getBean(PasswordManager.class);

			AccessCode<User> code = TestHome.newUser(spring, "Sales", "alice", "Acc-Code-2024");
			User user = code.getUser();

			SafeBox safeBox = new SafeBox("Servers", null, user, false);
			boxes.saveSafeBox(safeBox, code);
			// Built after saveSafeBox because it takes safeBox.getId(), which the test expects
			// that call to have set.
			SafeAccount record = new SafeAccount("root@db1", safeBox.getId(), user.getId());
			accounts.createAccount(record, "s3cret-Pw", code);

			assertEquals(user.getDomain(), domains.get("Sales").getId());
			assertEquals(user.getId(), users.getByUsername(user.getDomain(), "alice").getId());
			assertEquals("Servers", boxes.loadSafeBox(safeBox.getId()).getName());
			assertEquals("root@db1", accounts.loadAccount(record.getId()).getName());
			assertEquals("s3cret-Pw", passwords.getDecryptedPassword(record.getId(),
					passwords.loadBoxKey(safeBox.getId(), code)));

			Domain duplicate = domains.newDomain();
			duplicate.setName("sales");
			try {
				// The name differs from "Sales" only in case. The catch then checks that just one
				// domain matching it, ignoring case, exists, so the refused domain was not stored.
				domains.save(duplicate, null, null, null);
				fail("a second domain of the same name was saved");
			} catch (AppValidationException e) {
				assertTrue(e.getMessage(), domains.list().stream().filter(d -> "sales".equalsIgnoreCase(d.getName())).count() == 1);
			}
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
