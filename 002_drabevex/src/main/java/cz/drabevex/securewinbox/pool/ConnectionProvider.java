package cz.drabevex.securewinbox.pool;

/**
 * Makes, checks, renews and closes the connections of a {@link ConnectionPool}.
 */
public interface ConnectionProvider<T> {

    /** A new connection. */
    T provide() throws ConnectionException;

    /** Whether the connection can still be used. */
    boolean isAlive(T connection);

    /** The connection signed in again (or a new one replacing it) before it is handed out again. */
    T reauthenticate(T connection) throws ConnectionException;

    /** Ends the connection. */
    void close(T connection);
}
