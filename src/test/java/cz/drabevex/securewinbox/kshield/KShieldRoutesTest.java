/*
 * Starts the whole server as Main does, through SecureWinboxControl, on a copied home whose
 * settings are rewritten to use free ports and to turn KShield and its polling on. It then calls
 * the poll and notify routes over plain HTTP and reads their JSON replies. The finally block stops
 * the server, clears the home property and deletes the copy even when an assertion fails.
 */
package cz.drabevex.securewinbox.kshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.server.SecureWinboxControl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The server started as Main starts it with KShield and its polling turned on in the settings:
 * the poll route reports the client's address and, with no one logged in, no user; the notify
 * route takes a start event.
 */
public class KShieldRoutesTest {

	@Test
	public void pollReportsTheClientAddressAndNotifyTakesAnEvent() throws Exception {
		// Three distinct free ports: the web port, the HTTPS port, and the port written into the
		// KShield server URL.
		int[] ports = TestHome.freePorts(3);
		int port = ports[0];
		int httpsPort = ports[1];
		int kshieldPort = ports[2];
		// After the first, the arguments come in pairs, each a setting as shipped followed by its
		// replacement; the last replacement also appends the authentication mode, polling flag and
		// server URL.
		Path home = TestHome.copy("webPort=18080", "webPort=" + port, "httpsPort=18443", "httpsPort=" + httpsPort,
				"kshieldEnabled=false", "kshieldEnabled=true\nkshieldAuthenticationMode=BOTH\nkshieldPollEnabled=true\n"
						+ "kshieldServerURL=http://127.0.0.1:" + kshieldPort);
		SecureWinboxControl.get().start();
		try {
			HttpClient http = HttpClient.newHttpClient();
			String base = "http://127.0.0.1:" + port + "/public/api/kshield/";
			HttpResponse<String> poll = http.send(HttpRequest.newBuilder(URI.create(base + "poll"))
					.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(poll.body(), 200, poll.statusCode());
			assertTrue(poll.body(), poll.body().contains("\"ipAddress\":\"127.0.0.1\""));
			// No session exists for this client, so the reply must not carry a user value.
			assertTrue(poll.body(), !poll.body().contains("\"user\":\""));
			HttpResponse<String> notify = http.send(HttpRequest.newBuilder(URI.create(base + "notify?event=start"))
					.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(notify.body(), 200, notify.statusCode());
			assertTrue(notify.body(), notify.body().contains("\"result\":\"OK\""));
		} finally {
			SecureWinboxControl.get().stop();
			System.clearProperty("securewinbox.home");
			FileUtils.deleteQuietly(home.toFile());
		}
	}
}
