package cz.drabevex.securewinbox;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.resource.ServerResource;
import org.springframework.context.ApplicationContext;

/** The repository's home folder copied for a test, and the data the tests set up in it. */
public final class TestHome {

	private TestHome() {
	}

	/**
	 * Copies home/ to a temporary folder, replaces in its configuration.properties each text of
	 * the pairs (text, replacement) given, and makes the copy securewinbox.home.
	 */
	public static Path copy(String... replacements) throws IOException {
		Path home = Files.createTempDirectory("swb-home");
		FileUtils.copyDirectory(new File("home"), home.toFile());
		Path cfg = home.resolve("configuration.properties");
		String props = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			props = props.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(cfg, props.getBytes(StandardCharsets.UTF_8));
		System.setProperty("securewinbox.home", home.toString());
		return home;
	}

	/**
	 * A new domain and in it a user with the access code set, through the services of the context;
	 * the user is made the current one.
	 */
	public static AccessCode<User> newUser(ApplicationContext spring, String domainName, String username,
			String accessCode) throws Exception {
		DomainService domains = spring.getBean(DomainService.class);
		UserService users = spring.getBean(UserService.class);
		Domain domain = domains.newDomain();
		domain.setName(domainName);
		domains.save(domain, null, null, null);
		User user = users.newUser(domains.getReadOnly(domain.getId()));
		user.setUsername(username);
		user.setUuid(username + "-uuid");
		users.save(user);
		users.setAccessCode(user, accessCode);
		UserContext.init(() -> user);
		UserContext.clear(); // drops a user cached on this thread, so currentUser() asks the supplier above
		return new AccessCode<>(users.get(user.getId()), accessCode);
	}

	/** As many loopback ports, all different, that nothing listens on at the time of the call. */
	public static int[] freePorts(int count) throws IOException {
		ServerSocket[] sockets = new ServerSocket[count];
		int[] ports = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				sockets[i] = new ServerSocket(0);
				ports[i] = sockets[i].getLocalPort();
			}
		} finally {
			for (ServerSocket s : sockets) {
				if (s != null) {
					s.close();
				}
			}
		}
		return ports;
	}

	/**
	 * Hands the request to the resource as the server's chain does: from the loopback address,
	 * with its response made the current one (the audit reads the client from it).
	 */
	public static Response handle(ServerResource resource, Request request) {
		request.getClientInfo().setAddress("127.0.0.1");
		Response response = new Response(request);
		Response.setCurrent(response);
		resource.init(new Context(), request, response);
		resource.handle();
		return response;
	}
}
