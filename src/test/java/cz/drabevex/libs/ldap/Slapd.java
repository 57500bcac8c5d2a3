/*
 * Starts a throwaway OpenLDAP server through a shell script, in a new temporary directory and on a
 * free port, and reads the port from the last line of the script's output. close() stops it by
 * killing the process id found in slapd.pid in that directory. Callers construct it, use host and
 * port, then close it.
 */
package cz.drabevex.libs.ldap;

import cz.drabevex.securewinbox.TestHome;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A local OpenLDAP started by src/test/resources/ldap/start-slapd.sh with the directory of
 * directory.ldif (base dc=example,dc=test, manager cn=admin,dc=example,dc=test / secret).
 */
public final class Slapd implements AutoCloseable {

    public static final String BASE = "dc=example,dc=test";
    public static final String ADMIN = "cn=admin," + BASE;
    public static final String ADMIN_PASSWORD = "secret";

    public final String host = "127.0.0.1";
    public final int port;
    private final File dir;

    public Slapd() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("slapd").toFile();
        // The script gets the directory and the chosen port as its arguments.
        int free = TestHome.freePorts(1)[0];
        Process p = new ProcessBuilder("bash", new File("src/test/resources/ldap/start-slapd.sh").getAbsolutePath(),
                dir.getAbsolutePath(), String.valueOf(free)).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the script cannot block on a full pipe;
        // error output is merged in, so a failure message shows everything.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (p.waitFor() != 0) {
            throw new IOException("slapd did not start: " + out);
        }
        // The script must print the port on its last line; with no newline the whole output is
        // parsed.
        port = Integer.parseInt(out.substring(out.lastIndexOf('\n') + 1).trim());
    }

    @Override
    public void close() throws IOException, InterruptedException {
        File pid = new File(dir, "slapd.pid");
        // Without a pid file nothing is killed.
        if (pid.exists()) {
            String id = new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim();
            new ProcessBuilder("kill", id).inheritIO().start().waitFor();
        }
    }
}
