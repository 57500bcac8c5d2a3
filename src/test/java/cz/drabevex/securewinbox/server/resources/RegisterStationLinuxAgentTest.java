/*
 * Builds a Spring context on a copied home, adds a Linux agent config section named lin with its
 * own seedBase, and initializes the secure configuration with its default password. It fetches the
 * agent properties file through a restlet bean looked up by name. It then makes the agent's digest
 * from the seedBase read back out of that file and sends it to RegisterStationResource. That call
 * must answer 200 with a numeric body, and the same digest reversed must give a client error. The
 * helper call serves both routes by running either a restlet or a resource.
 */
package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.crypto.Hex;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.server.MainConfig;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A Linux agent registers with the values of the agent properties the server hands out
 * (/down/linux/secureanybox-agent.properties): its digest of the station name and nonce, made
 * with the file's seedBase, is the one /public/api/registerStation expects.
 */
public class RegisterStationLinuxAgentTest {

	@Test
	public void linuxAgentFileValuesRegisterAStation() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			Config config = spring.getBean(Config.class);
			Map<String, Object> cfg = new HashMap<>();
			cfg.put("swbInstanceID", "lin");
			cfg.put("sectionPassword", "");
			cfg.put("seedBase", "Seed-Of-Lin");
			cfg.put("pattern", "CVCVdddCVCV");
			cfg.put("linuxPlatform", "true");
			cfg.put("adminUser", "Administrator");
			cfg.put("linuxAdminUser", "root");
			cfg.put("macAdminUser", "admin");
			config.set("swb", new ConfigValues(config, config.getSection("swb"), cfg), new Messages());
			// Fails here, before any route is called, if initialization with the default password
			// returns false.
			assertTrue(spring.getBean(SecureConfig.class).initializeWithDefaultPassword());

			// configName=lin chooses the section added above by its swbInstanceID.
			Response file = call(spring.getBean("secureWinboxAgentLinuxResource", Restlet.class), null,
					"/down/linux/secureanybox-agent.properties?configName=lin");
			Properties agent = new Properties();
			// The served entity is parsed as Java properties, so seedBase and onlineConfig are
			// read exactly as an agent would read them.
			agent.load(new StringReader(file.getEntity().getText()));
			assertEquals("0", agent.getProperty("onlineConfig"));

			// the agent's digest: the station name, then the nonce, over the file's seedBase
			String digest = Hex.encode(spring.getBean(AdminPasswordGeneratorService.class).getDigestBytesFor(
					"lin-ws01", "n0nce", agent.getProperty("seedBase").getBytes(StandardCharsets.UTF_8)));
			// The query carries the same station name and nonce the digest was made from; only the
			// appended digest differs between the two calls.
			String query = "/public/api/registerStation?configName=lin&platform=LINUX&stationName=lin-ws01&nonce=n0nce&digest=";
			Response registered = call(null, spring.getBean(RegisterStationResource.class), query + digest);
			assertEquals(registered.getStatus().toString(), 200, registered.getStatus().getCode());
			// A successful registration answers with digits only, for example 42.
			assertTrue(registered.getEntity().getText().matches("\\d+"));

			// Reversing the hex digest keeps its length and characters but changes their order,
			// and the answer must be a 4xx status.
			Response refused = call(null, spring.getBean(RegisterStationResource.class), query + new StringBuilder(digest).reverse());
			assertTrue(refused.getStatus().isClientError());
		} finally {
			System.clearProperty("securewinbox.home");
		}
	}

	/**
	 * Exactly one of restlet and resource is expected to be non-null. A restlet gets
	 * handle(request, response). A resource is first bound with init to a new Context and the same
	 * request and response, then handled. Each request gets the loopback client address.
	 */
	private static Response call(Restlet restlet, RegisterStationResource resource, String path) {
		Request request = new Request(Method.GET, "http://127.0.0.1" + path);
		request.getClientInfo().setAddress("127.0.0.1");
		Response response = new Response(request);
		Response.setCurrent(response); // as the server's chain does: the audit reads the client from it
		if (restlet != null) {
			restlet.handle(request, response);
		} else {
			resource.init(new Context(), request, response);
			resource.handle();
		}
		return response;
	}
}
