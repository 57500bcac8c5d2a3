package cz.drabevex.libs.ldap;

/**
 * Address of one LDAP server (host, port, SSL flag), bound from a configuration entry with the
 * keys "host", "port" and "ssl". The enabled flag is runtime state of the connection providers.
 */
public class ServerAddress {

    private String host;
    private int port;
    private boolean ssl;
    private volatile boolean enabled = true;

    public ServerAddress() {
    }

    public ServerAddress(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return (ssl ? "ldaps://" : "ldap://") + host + ":" + port;
    }
}
