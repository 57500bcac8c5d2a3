package cz.drabevex.securewinbox.db;

import cz.drabevex.securewinbox.ex.AppException;

import org.jetbrains.annotations.NotNull;

/**
 * Unchecked carrier for an AppException thrown by a transaction task. It is stored in a
 * RuntimeException field and unwrapped again by execute().
 */
public class TransactionCallException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransactionCallException(@NotNull AppException t) {
		super(t);
	}

	/**
	 * Get cause is overridden because we want to be sure our cause is AppException.
	 */
	@Override
	@NotNull
	public synchronized AppException getCause() {
		// This cast cannot fail, because the constructor only accepts an AppException as the
		// cause.
		return (AppException) super.getCause();
	}

}
