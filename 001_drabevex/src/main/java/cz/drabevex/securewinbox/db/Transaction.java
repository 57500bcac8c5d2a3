package cz.drabevex.securewinbox.db;

import cz.drabevex.securewinbox.ex.AppException;

import java.sql.Connection;
import java.sql.SQLException;

import org.jooq.Configuration;
import org.jooq.exception.DataAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one task inside a JDBC transaction bound to the current thread. A call to execute() on the
 * same thread while another transaction is open joins that outer transaction instead of opening
 * its own. Each instance is meant for a single execute(), because exception and result are never
 * reset.
 */
public final class Transaction<V> {

	public static abstract class ThrowingTask implements ThrowingCall<Boolean> {

		@Override
		public Boolean call() throws AppException {
			run();
			return Boolean.TRUE;
		}

		public abstract void run() throws AppException;
	}

	public static abstract class Task extends ThrowingTask {
		@Override
		public abstract void run();
	}

	@FunctionalInterface
	public interface ThrowingCall<V> {
		public V call() throws AppException;
	}

	public interface Call<V> extends ThrowingCall<V> {
		@Override
		public V call();
	}

	private static final Logger log = LoggerFactory.getLogger(Transaction.class);

	private Connection conn;
	private boolean rollbackOnly = false;
	private RuntimeException exception;

	private V result;

	/** Run once after a successful commit (see onCommit) */
	private final java.util.List<java.util.function.Consumer<Void>> commitListeners = new java.util.ArrayList<>();

	/** Run once after the transaction ends, by commit or rollback (see onFinalize) */
	private final java.util.List<java.util.function.Consumer<Void>> finalizeListeners = new java.util.ArrayList<>();

	private final Configuration config;
	private final ThrowingCall<V> task;

	/**
	 * Only the outermost transaction sets this, in beginTransaction, and cleanup always clears it.
	 * Nested calls and the connection provider use it to find the open transaction.
	 */
	private static final ThreadLocal<Transaction<?>> holder = new ThreadLocal<>();

	/**
	 * Creates instance of new transaction, does NOT run the code yet
	 * 
	 * @param configuration
	 *            DB configuration
	 * @param task
	 *            Code which should be runt in transaction.
	 */
	public Transaction(final Configuration configuration, final ThrowingCall<V> task) {
		this.config = configuration;
		this.task = task;
	}

	/**
	 * Run the code in transaction.
	 * 
	 * @return MUST be executed! transaction does not run until execute() is called!
	 * @throws AppException
	 */
	public V execute() throws AppException {

		final Transaction<?> currentTx = getCurrent();
		// A nested task runs on the outer connection without commit or rollback here. Its failure
		// reaches the outer run() only by being rethrown below, which is how the outer transaction
		// becomes rollback-only.
		if (currentTx != null) {
			/* There is already one opened transaction -> run code 
			 * and return the value to the parent */
			run();

		} else {
			/* open new transaction and run code in it */
			runInTransaction();
		}

		// run() stores failures instead of throwing them. They are rethrown only here, after any
		// commit or rollback has already happened.
		if (exception != null) {

			/* check if the exception should be rethrown (user exception */
			if (exception instanceof TransactionCallException) {
				try {
					// Gives the caller back the original checked AppException from the task, not
					// the unchecked wrapper.
					throw (((TransactionCallException) exception).getCause());
				} catch (ClassCastException e) {
					log.warn("unexpected transaction call exception type: " + e.getMessage());
					throw new TransactionException(exception.getCause());
				}
			}

			throw exception;
		}
		return result;
	}

	private void runInTransaction() {
		// The connection is closed by this try block. The connection provider's release does
		// nothing while holder is set, so closing here is what returns it.
		try (final Connection connection = config.connectionProvider().acquire()) {
			beginTransaction(connection);
			try {
				run();
				endTransaction();
			} catch (Throwable e) {
				tryRollback();
				throw e;
			}
		} catch (DataAccessException | SQLException e) {
			log.error("Unexpected transaction exception", e);
			if (exception == null) {
				exception = new TransactionException(e);
			}
		} finally {
			cleanup();
			finalizeListeners.forEach(l -> l.accept(null));
		}
	}

	private void endTransaction() {
		/* Commit (or rollback if something is wrong) */
		if (rollbackOnly) {
			rollback();

		} else {

			/* Log non-runtime exception, these could indicate data integrity problem */
			if (exception != null) {
				log.error("Unexpected non-runtime exception during transaction, transaction will be commited!", exception);
			}

			commit();
		}
	}

	private void beginTransaction(Connection connection) {
		conn = connection;
		try {
			// Autocommit is turned off so every statement on this connection stays pending until
			// commit or rollback.
			conn.setAutoCommit(false);
			// holder is set only after autocommit is off, so nothing ever joins a transaction that
			// failed to start.
			holder.set(this);
		} catch (SQLException e) {
			log.error("cannot start transaction", e);
			throw new DataAccessException("cannot start transaction", e);
		}
	}

	/**
	 * This runs in finally, so a pooled thread never carries a stale transaction into its next
	 * task.
	 */
	private void cleanup() {
		holder.remove();
		conn = null;
		rollbackOnly = false;
	}

	private void commit() {
		try {
			conn.commit();
			log.trace("JDBC Transaction commited successfully");
			commitListeners.forEach(l -> l.accept(null));
		} catch (SQLException e) {
			log.error("exception during commit", e);
			// A failed commit falls back to rollback. The failure is logged and reported to the
			// caller.
			rollback();
			exception = new TransactionException(e);
		}
	}

	private void rollback() {
		try {
			conn.rollback();
			log.trace("JDBC Transaction rolled back successfully");
		} catch (SQLException e) {
			log.error("SQLException in rollback", e);
		}
	}

	/**
	 * This catches Throwable so that a failing rollback or logger cannot replace the error being
	 * propagated.
	 */
	private void tryRollback() {
		try {
			conn.rollback();
		} catch (Throwable e) {
			try {
				log.error("JDBC Transaction rollback failed", e);
			} catch (Throwable e2) {
				/* Other error handler failed. */
			}
		}
	}

	/**
	 * Every failure marks the transaction rollback-only and is kept in exception. AppException is
	 * wrapped so it fits the field, and execute() unwraps it. A TransactionException from a nested
	 * call is kept as-is, so it is not wrapped twice.
	 */
	private void run() {
		try {
			result = task.call();
		} catch (AppException e) {
			/* User code exception */
			rollbackOnly = true;
			exception = new TransactionCallException(e);
		} catch (TransactionException e) {
			/* If transaction exception is thrown from inner transaction */
			rollbackOnly = true;
			exception = e;
		} catch (DataAccessException e) {
			/* DB problem during transaction code execution */
			rollbackOnly = true;
			exception = new TransactionException(e);
			log.debug("DataAccessException during transaction, transaction will be rolled back!");
			log.debug("exception", e);
		} catch (RuntimeException e) {
			/* Unexpected exception during transaction execution */
			rollbackOnly = true;
			exception = new TransactionException(e);
			log.debug("RuntimeException during transaction, transaction will be rolled back!");
			log.debug("exception", e);
		}
	}

	/**
	 * Registers an action to run after this transaction commits; it does not run on rollback.
	 */
	public void onCommit(java.util.function.Consumer<Void> listener) {
		commitListeners.add(listener);
	}

	/**
	 * Registers an action to run once this transaction has ended, after commit or rollback alike.
	 */
	public void onFinalize(java.util.function.Consumer<Void> listener) {
		finalizeListeners.add(listener);
	}

	/**
	 * Returns null outside execute() and after cleanup.
	 */
	public Connection getConnection() {
		return conn;
	}

	public static Transaction<?> getCurrent() {
		return holder.get();
	}

	/*
	 * Static quick ways to run transaction from lambdas
	 */

	public static void transaction(final Configuration configuration, final Task task) {
		try {
			new Transaction<>(configuration, task).execute();
		} catch (AppException e) {
			/* Task can not throw any checked exception -> wrap it */
			throw new RuntimeException(e);
		}
	}

	public static <V> V transaction(final Configuration configuration, final Call<V> call) {
		try {
			return new Transaction<>(configuration, call).execute();
		} catch (AppException e) {
			/* Call can not throw any checked exception -> wrap it */
			throw new RuntimeException(e);
		}
	}

	public static <V> V transaction(final Configuration configuration, final ThrowingCall<V> task)
			throws AppException {
		return new Transaction<>(configuration, task).execute();
	}
}
