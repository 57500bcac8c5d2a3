package cz.drabevex.securewinbox.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server the way Main does, on a copy of home/ listening on a free loopback port, and
 * calls a public route, a private route without and then with the first administrator's login.
 */
public class ServerStartTest {

    private static Path home;
    private static String base;
    private static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("swb-home");
        FileUtils.copyDirectory(new File("home"), home.toFile());
        int port;
        int httpsPort; // no keystore: HTTPS stays off
        try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) {
            port = s.getLocalPort();
            httpsPort = t.getLocalPort();
        }
        Path cfg = home.resolve("configuration.properties");
        String props = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8)
                .replace("webPort=18080", "webPort=" + port).replace("httpsPort=18443", "httpsPort=" + httpsPort);
        Files.write(cfg, props.getBytes(StandardCharsets.UTF_8));
        System.setProperty("securewinbox.home", home.toString());
        base = "http://127.0.0.1:" + port;
        SecureWinboxControl.get().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        SecureWinboxControl.get().stop();
        FileUtils.deleteQuietly(home.toFile());
    }

    private static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        return call(method, path, type, body, "application/json");
    }

    private static HttpResponse<String> call(String method, String path, String type, String body, String accept) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", accept);
        if (body != null) {
            b.header("Content-Type", type);
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void publicRouteAnswersPrivateRouteNeedsTheAdministratorsLogin() throws Exception {
        HttpResponse<String> status = call("GET", "/public/api/status", null, null);
        assertEquals(status.body(), 200, status.statusCode());

        // no administrator password yet: a private route leads a browser to the init page
        HttpResponse<String> refused = call("GET", "/private/api/domains", null, null, "text/html");
        assertEquals(303, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").orElse("").contains("/static/initadmin.page"));

        String instId = Files.readAllLines(home.resolve("inst.id")).get(0);
        HttpResponse<String> init = call("POST", "/public/api/initadmin", "application/json",
                "{\"seccode\":\"" + instId + "\",\"password_new\":\"Adm1n-pass!\",\"password_repeat\":\"Adm1n-pass!\"}");
        assertEquals(init.body(), 200, init.statusCode());

        // the server restarts with the authenticator in the chain: a private route asks for a login
        int code = 0;
        for (int i = 0; i < 100 && code != 401; i++) {
            Thread.sleep(200);
            try {
                code = call("GET", "/private/api/domains", null, null).statusCode();
            } catch (java.io.IOException e) {
                code = 0; // listener down during the restart
            }
        }
        assertEquals(401, code);

        HttpResponse<String> login = call("POST", "/api/login", "application/x-www-form-urlencoded", "login=admin&password=Adm1n-pass!");
        assertEquals(login.body(), 200, login.statusCode());
        String roles = call("GET", "/public/api/loginStatus", null, null).body();
        assertTrue(roles, roles.contains("\"CFG_ADMIN\":true"));
        HttpResponse<String> allowed = call("GET", "/private/api/domains", null, null);
        assertEquals(allowed.body(), 200, allowed.statusCode());
        assertTrue(allowed.body(), allowed.body().contains("\"name\":\"System\""));
    }
}
