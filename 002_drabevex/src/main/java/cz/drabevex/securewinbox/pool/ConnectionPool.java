package cz.drabevex.securewinbox.pool;

/**
 * Pool of connections made by a {@link ConnectionProvider}, keeping at most maxIdle of them.
 */
public class ConnectionPool<T> {

    private final ConnectionProvider<T> provider;
    private final int maxIdle;

    public ConnectionPool(ConnectionProvider<T> provider, int maxIdle) {
        this.provider = provider;
        this.maxIdle = maxIdle;
    }
}
