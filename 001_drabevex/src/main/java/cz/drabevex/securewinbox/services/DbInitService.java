/*
 * Seeds initial data after Spring injection: when the root box id is zero, it creates a system
 * user, a root box given that user, then an admin user.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public final class DbInitService {

	public static final Logger log = LoggerFactory.getLogger(DbInitService.class);

	@Autowired
	private ApplicationContext spring;

	@PostConstruct
	public void init() throws Exception {
		BoxService boxService = spring.getBean(BoxService.class);
		UserService userService = spring.getBean(UserService.class);

		// Seeding runs only while this id is zero.
		if (ValueUtil.isZero(boxService.getRootBoxId())) {
			User systemUser = userService.createSystemUser();
			// Needs the system user created just above.
			boxService.createRootBox(systemUser);
			userService.createAdminUser();
		}
	}

}
