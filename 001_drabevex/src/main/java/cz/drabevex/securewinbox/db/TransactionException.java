package cz.drabevex.securewinbox.db;

/**
 * Any DataAccessException or other RuntimeException thrown during a Transaction will be translated to this RuntimeException.
 */
public class TransactionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Keeps the original exception as cause; Transaction does not wrap an existing
     * TransactionException again.
     */
    public TransactionException(Throwable e) { super(e); }
}
