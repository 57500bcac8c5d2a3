package cz.drabevex.securewinbox.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.securewinbox.TestHome;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Starts the server as Main does, on a copy of home/ listening on a free loopback port.
 */
public class SecureWinboxControlTest {

    private Path home;

    @After
    public void stop() {
        SecureWinboxControl.get().stop();
        if (home != null) {
            FileUtils.deleteQuietly(home.toFile());
        }
    }

    @Test
    public void aStartThatFailsInTheContextLetsTheNextStartRun() throws Exception {
        int[] ports = TestHome.freePorts(2);
        int port = ports[0];
        int httpsPort = ports[1]; // no keystore: HTTPS stays off
        home = TestHome.copy("webPort=18080", "webPort=" + port, "httpsPort=18443", "httpsPort=" + httpsPort);
        // a file where the database folder belongs: the database cannot be opened
        Path db = Files.createFile(home.resolve("db"));
        try {
            SecureWinboxControl.get().start();
            fail("started without a database");
        } catch (Exception expected) {
            // the context failed to start
        }

        Files.delete(db);
        SecureWinboxControl.get().start();
        HttpResponse<String> status = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/public/api/status")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(status.body(), 200, status.statusCode());
    }
}
