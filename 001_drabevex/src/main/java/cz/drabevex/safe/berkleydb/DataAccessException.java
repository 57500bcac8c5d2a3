/*
 * Unchecked wrapper thrown by TransactionRunner for failed work or exhausted retries.
 */
package cz.drabevex.safe.berkleydb;

public class DataAccessException extends RuntimeException {

	public DataAccessException(Exception ex) {
		super(ex);
	}

	public DataAccessException(String msg) {
		super(msg);
	}

}
