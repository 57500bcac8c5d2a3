package cz.drabevex.securewinbox.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.TestHome;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server the way Main does, on a copy of home/ listening on a free loopback port, and
 * calls a public route, a private route without and then with the first administrator's login,
 * through the application's own filter chain (session, cookie authenticator, ACL, pages).
 * Each test has its own cookie jar.
 */
public class ServerStartTest {

    private static Path home;
    private static String base;
    private static boolean adminSet;
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

    @BeforeClass
    public static void start() throws Exception {
        int[] ports = TestHome.freePorts(2);
        int port = ports[0];
        int httpsPort = ports[1]; // no keystore: HTTPS stays off
        home = TestHome.copy("webPort=18080", "webPort=" + port, "httpsPort=18443", "httpsPort=" + httpsPort);
        base = "http://127.0.0.1:" + port;
        SecureWinboxControl.get().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        SecureWinboxControl.get().stop();
        FileUtils.deleteQuietly(home.toFile());
    }

    private HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        return call(method, path, type, body, "application/json");
    }

    private HttpResponse<String> call(String method, String path, String type, String body, String accept) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", accept);
        if (body != null) {
            b.header("Content-Type", type);
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sets the first administrator's password once, as the init page does, and waits for the restart. */
    private void initAdmin() throws Exception {
        if (adminSet) {
            return;
        }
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
        adminSet = true;
    }

    private boolean hasCookie(String name) {
        return cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals(name));
    }

    @Test
    public void publicRouteAnswersPrivateRouteNeedsTheAdministratorsLogin() throws Exception {
        HttpResponse<String> status = call("GET", "/public/api/status", null, null);
        assertEquals(status.body(), 200, status.statusCode());
        initAdmin();

        HttpResponse<String> login = call("POST", "/api/login", "application/x-www-form-urlencoded", "login=admin&password=Adm1n-pass!");
        assertEquals(login.body(), 200, login.statusCode());
        String roles = call("GET", "/public/api/loginStatus", null, null).body();
        assertTrue(roles, roles.contains("\"CFG_ADMIN\":true"));
        HttpResponse<String> allowed = call("GET", "/private/api/domains", null, null);
        assertEquals(allowed.body(), 200, allowed.statusCode());
        assertTrue(allowed.body(), allowed.body().contains("\"name\":\"System\""));
    }

    @Test
    public void browserIsSentToTheLoginPageAndBackAndLogoutEndsTheSession() throws Exception {
        initAdmin();
        // a browser (no JSON asked for) is sent to the login page with the route as its target
        HttpResponse<String> refused = call("GET", "/private/api/domains", null, null, "text/html");
        assertEquals(303, refused.statusCode());
        URI to = URI.create(refused.headers().firstValue("Location").orElse(""));
        assertEquals("/static/login.page", to.getPath());
        assertEquals("targetURL=/private/api/domains", to.getQuery());

        // the login form sets the session cookie and returns the browser to its target
        HttpResponse<String> login = call("POST", "/login?targetURL=%2Fprivate%2Fapi%2Fdomains", "application/x-www-form-urlencoded",
                "login=admin&password=Adm1n-pass!", "text/html");
        assertEquals(303, login.statusCode());
        assertEquals("/private/api/domains", URI.create(login.headers().firstValue("Location").orElse("")).getPath());
        assertTrue(hasCookie("Credentials"));
        assertEquals(200, call("GET", "/private/api/domains", null, null).statusCode());

        // logout drops the cookies and leads to the login page; the route asks for a login again
        HttpResponse<String> logout = call("GET", "/logout", null, null, "text/html");
        assertEquals(303, logout.statusCode());
        assertEquals("/static/login.page", URI.create(logout.headers().firstValue("Location").orElse("")).getPath());
        assertFalse(hasCookie("Credentials"));
        assertEquals(401, call("GET", "/private/api/domains", null, null).statusCode());
    }

    @Test
    public void pageRendersItsModelInTheRequestedLocale() throws Exception {
        initAdmin();
        call("POST", "/api/login", "application/x-www-form-urlencoded", "login=admin&password=Adm1n-pass!");
        String cs = page("/static/about.page", "cs");
        assertTrue(cs, cs.contains("<h1>O aplikaci</h1>") && cs.contains("lang=\"cs\"") && cs.contains("SecureAnyBox 4.3.7"));
        String en = page("/static/about.page", "en");
        assertTrue(en, en.contains("<h1>About</h1>") && en.contains("lang=\"en\""));
    }

    @Test
    public void qrCodeIsDrawnInTheAskedSizeUpToTheLimit() throws Exception {
        HttpResponse<String> qr = call("GET", "/public/api/qr?url=http%3A%2F%2Fexample.org&size=200", null, null, "image/png");
        assertEquals(qr.body(), 200, qr.statusCode());
        assertEquals("image/png", qr.headers().firstValue("Content-Type").orElse(""));
        assertEquals(400, call("GET", "/public/api/qr?url=http%3A%2F%2Fexample.org&size=3000", null, null).statusCode());
    }

    private String page(String path, String language) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "text/html").header("Accept-Language", language).build();
        HttpResponse<String> page = http.send(r, HttpResponse.BodyHandlers.ofString());
        assertEquals(page.body(), 200, page.statusCode());
        return page.body();
    }
}
