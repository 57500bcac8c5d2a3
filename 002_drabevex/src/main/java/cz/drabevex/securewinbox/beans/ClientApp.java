package cz.drabevex.securewinbox.beans;

/**
 * A known client application with its current version and build.
 */
public class ClientApp {

    /** Stands for a client that sent a name no known application has. */
    public static final ClientApp UNKNOWN_CLIENT_APP = new ClientApp("unknown", null, null);

    private final String id;
    private final String version;
    private final String build;

    public ClientApp(String id, String version, String build) {
        this.id = id;
        this.version = version;
        this.build = build;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }
}
