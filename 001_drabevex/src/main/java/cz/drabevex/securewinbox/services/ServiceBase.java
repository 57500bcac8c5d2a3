package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.ex.AppException;

import java.sql.Connection;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.jooq.tools.jdbc.DefaultConnection;

/**
 * The base for service classes with currently acquired connection
 * or associated with provided configuration  
 */
public class ServiceBase {

	private final DSLContext dslContext;

	/** Context for long-running work (diagnostics, backups), or the main one when none is given */
	private final DSLContext longTransactionDslContext;

	/**
	 * Create instance using a given DSLContext
	 * @param dslContext DSLContext object
	 */
	protected ServiceBase(DSLContext dslContext) {
		this.dslContext = dslContext;
		this.longTransactionDslContext = dslContext;
	}
	
	/**
	 * Create instance using a given Configuration for DSLContext 
	 * @param configuration the Configuration object
	 */
	protected ServiceBase(Configuration configuration) {
		// One DSLContext is built here and reused by every query and transaction started from this
		// service.
		this.dslContext = DSL.using(configuration);
		this.longTransactionDslContext = this.dslContext;
	}

	/**
	 * Create instance using a given Configuration and a second one for long transactions
	 * @param configuration the Configuration object
	 * @param longTransactionConfiguration the Configuration backing {@link #longTransactionDb()}
	 */
	protected ServiceBase(Configuration configuration, Configuration longTransactionConfiguration) {
		this.dslContext = DSL.using(configuration);
		this.longTransactionDslContext = DSL.using(longTransactionConfiguration);
	}

	/**
	 * Create instance using a given DSLContext (such as a DAO) and a configuration for long transactions
	 * @param dslContext DSLContext object
	 * @param longTransactionConfiguration the Configuration backing {@link #longTransactionDb()}
	 */
	protected ServiceBase(DSLContext dslContext, Configuration longTransactionConfiguration) {
		this.dslContext = dslContext;
		this.longTransactionDslContext = DSL.using(longTransactionConfiguration);
	}
	
	
	/**
	 * Get DSLContext instance
	 * @return the DSLContext
	 */
	protected DSLContext db() {
		return dslContext;
	}

	/**
	 * Get DSLContext instance for long-running transactions
	 * @return the DSLContext
	 */
	protected DSLContext longTransactionDb() {
		return longTransactionDslContext;
	}
	
	/**
	 * Get either database connection associated with current transaction, if exists,
	 * or acquire a new one from DSLContext
	 * 
	 * @return the connection acquired
	 */
	protected Connection connection() {
		Transaction<?> tx = Transaction.getCurrent();
		
		// Inside a transaction the shared connection is wrapped so that a caller closing it, as in
		// try-with-resources, leaves it open for the rest of the transaction. Outside a
		// transaction each call acquires a new connection from the provider.
		return (tx != null) ? new TransactionConnection(tx.getConnection()) : dslContext.configuration().connectionProvider().acquire();
	}
	
	/**
	 * Run a task within a transaction
	 * @param task the Task instance
	 */
	protected void transaction(Transaction.Task task) {
		// All transaction overloads pass the same configuration, so every task runs against the
		// connection provider this service was created with.
		Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * Run a task within a transaction
	 * @param task the ThrowingTask instance
	 * @throws AppException if thrown from task
	 */
	protected void transaction(Transaction.ThrowingTask task) throws AppException {
		Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * Run a call within a transaction
	 * @param task the Call instance
	 * @param <V> return parameter's type
	 * @return result of the call, if any
	 */
	protected <V> V transaction(Transaction.Call<V> task) {
		return Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * Run a call within a transaction
	 * @param task the ThrowingCall instance
	 * @param <V> return parameter's type
	 * @return result of the call, if any
	 * @throws AppException if thrown from task
	 */
	protected <V> V transaction(Transaction.ThrowingCall<V> task) throws AppException {
		return Transaction.transaction(dslContext.configuration(), task);
	}
	
	
	/**
	 * The connection wrapper intended for transaction use.
	 * Calling <code>connection.close()</code> in any case doesn't close underlying connection 
	 */
	static final class TransactionConnection extends DefaultConnection {

		TransactionConnection(Connection delegate) {
			super(delegate);
		}
		
		/**
		 * Deliberately empty, because the connection belongs to the transaction and must stay
		 * usable by the statements that follow.
		 */
		@Override
		public void close() {
		}
	}
}
