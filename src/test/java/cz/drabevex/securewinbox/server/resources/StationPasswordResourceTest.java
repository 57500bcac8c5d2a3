/*
 * Creates user carol in domain Sales, adds two Windows agent configs, and initializes the secure
 * configuration. One config is tied to carol's domain and one to domain 1. It then asks
 * StationPasswordResource for a station password under each config. Carol's own config must answer
 * 200 with a password field, and the other must answer 403.
 */
package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.UserContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * GET /private/api/stationPassword gives the station password of an agent config the user may
 * use, and refuses one of another domain.
 */
public class StationPasswordResourceTest {

	@Test
	public void onlyThePermittedConfigsPasswordIsGiven() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			User carol = TestHome.newUser(spring, "Sales", "carol", "Carol-Code-2024").getUser();
			Config config = spring.getBean(Config.class);
			addAgentConfig(config, "sales", carol.getDomain());
			// Domain 1 stands for a domain other than carol's; the 403 below holds only while her
			// Sales domain has a different id.
			addAgentConfig(config, "system", 1);
			// Initialized after both sections are written; the test stops here if this returns
			// false.
			assertTrue(spring.getBean(SecureConfig.class).initializeWithDefaultPassword());

			Response own = call(spring, "sales");
			assertEquals(own.getStatus().toString(), 200, own.getStatus().getCode());
			assertTrue(own.getEntity().getText().contains("\"password\""));

			Response other = call(spring, "system");
			assertEquals(other.getStatus().toString(), 403, other.getStatus().getCode());
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}

	/**
	 * Writes a Windows agent section whose swbInstanceID is the name a request picks with
	 * configName. configDomains holds the one domain id as text, so 1 becomes "1". Each call hands
	 * Config.set a fresh map for the swb section.
	 */
	private static void addAgentConfig(Config config, String name, Integer domainId) throws Exception {
		Map<String, Object> cfg = new HashMap<>();
		cfg.put("swbInstanceID", name);
		cfg.put("sectionPassword", "");
		cfg.put("seedBase", "Seed-Of-" + name);
		cfg.put("pattern", "CVCVdddCVCV");
		cfg.put("windowsPlatform", "true");
		cfg.put("adminUser", "Administrator");
		cfg.put("configDomains", domainId.toString());
		config.set("swb", new ConfigValues(config, config.getSection("swb"), cfg), new Messages());
	}

	/**
	 * userName is sent empty; stationName ws01 and platform WINDOWS match the Windows sections
	 * added above.
	 */
	private static Response call(AnnotationConfigApplicationContext spring, String configName) {
		Request request = new Request(Method.GET, "http://127.0.0.1/private/api/stationPassword?stationName=ws01&userName="
				+ "&platform=WINDOWS&configName=" + configName);
		return TestHome.handle(spring.getBean(StationPasswordResource.class), request);
	}
}
