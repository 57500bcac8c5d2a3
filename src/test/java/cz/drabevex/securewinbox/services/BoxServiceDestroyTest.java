package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Emptying the trash: destroying a deleted safe box removes it with its record, the record's
 * password and the box's key and ACL.
 */
public class BoxServiceDestroyTest {

	@Test
	public void destroyingADeletedSafeBoxRemovesItsRecordAndPassword() throws Exception {
		Path home = Files.createTempDirectory("swb-home");
		FileUtils.copyDirectory(new File("home"), home.toFile());
		System.setProperty("securewinbox.home", home.toString());
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			DomainService domains = spring.getBean(DomainService.class);
			UserService users = spring.getBean(UserService.class);
			BoxService boxes = spring.getBean(BoxService.class);
			DSLContext db = DSL.using(spring.getBean("configuration", org.jooq.Configuration.class));

			Domain domain = domains.newDomain();
			domain.setName("Ops");
			domain.setMinimumOfficerCount(3);
			domain.setDesiredOfficerCount(5);
			domains.save(domain, null, null, null);
			User user = users.newUser(domains.getReadOnly(domain.getId()));
			user.setUsername("bob");
			user.setUuid("bob-uuid");
			users.save(user);
			users.setAccessCode(user, "Acc-Code-2024");
			UserContext.init(() -> user);
			UserContext.clear();
			AccessCode<User> code = new AccessCode<>(users.get(user.getId()), "Acc-Code-2024");

			SafeBox safeBox = new SafeBox("Old", null, user, false);
			boxes.saveSafeBox(safeBox, code);
			SafeAccount record = new SafeAccount("root@old", safeBox.getId(), user.getId());
			spring.getBean(AccountService.class).createAccount(record, "s3cret-Pw", code);
			assertEquals(1, db.fetchCount(Tables.PASSWORDS, Tables.PASSWORDS.BOX_ID.eq(record.getId())));

			boxes.delete(safeBox.getId(), user);
			boxes.destroy(safeBox.getId());

			assertNull(boxes.get(safeBox.getId()));
			assertNull(boxes.get(record.getId()));
			assertEquals(0, db.fetchCount(Tables.PASSWORDS, Tables.PASSWORDS.BOX_ID.eq(record.getId())));
			assertEquals(0, db.fetchCount(Tables.BOX_KEYS, Tables.BOX_KEYS.BOX_ID.eq(safeBox.getId())));
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
