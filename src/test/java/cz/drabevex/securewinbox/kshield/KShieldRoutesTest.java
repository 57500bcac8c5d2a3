package cz.drabevex.securewinbox.kshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.server.SecureWinboxControl;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The server started as Main starts it with KShield turned on in the settings, its server URL
 * pointing at a small HTTP server of the test: the poll route asks that server for the user at
 * the client's address once and keeps the answer until the notify route resets the address.
 */
public class KShieldRoutesTest {

	@Test
	public void pollAsksTheKShieldServerOnceUntilNotifyResetsTheAddress() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpServer kshield = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		kshield.createContext("/user", ex -> {
			asked.add(ex.getRequestURI().getQuery() + " key=" + ex.getRequestHeaders().getFirst("X-Api-Key"));
			byte[] body = "{\"userID\":\"ks-7\",\"x-guid\":\"no-such-guid\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		kshield.start();
		int port;
		int httpsPort;
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) {
			port = s.getLocalPort();
			httpsPort = t.getLocalPort();
		}
		Path home = TestHome.copy("webPort=18080", "webPort=" + port, "httpsPort=18443", "httpsPort=" + httpsPort,
				"kshieldEnabled=false", "kshieldEnabled=true\nkshieldAuthenticationMode=BOTH\nkshieldPollEnabled=true\n"
						+ "kshieldAPIKey=k1\nkshieldServerURL=http://127.0.0.1:" + kshield.getAddress().getPort());
		SecureWinboxControl.get().start();
		try {
			HttpClient http = HttpClient.newHttpClient();
			String base = "http://127.0.0.1:" + port + "/public/api/kshield/";
			String[] calls = {"poll", "poll", "notify?event=change&ip=127.0.0.9", "poll", "notify?event=change&ip=127.0.0.1", "poll",
					"notify?event=start", "poll"};
			int[] askedAfter = {1, 1, 1, 1, 1, 2, 2, 3};
			for (int i = 0; i < calls.length; i++) {
				HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + calls[i]))
						.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(r.body(), 200, r.statusCode());
				assertTrue(r.body(), r.body().contains(calls[i].startsWith("poll") ? "\"result\":\"OFF\"" : "\"result\":\"OK\""));
				assertEquals(calls[i], askedAfter[i], asked.size());
			}
			assertEquals("ip=127.0.0.1 key=k1", asked.get(0));
		} finally {
			SecureWinboxControl.get().stop();
			kshield.stop(0);
			System.clearProperty("securewinbox.home");
			FileUtils.deleteQuietly(home.toFile());
		}
	}
}
