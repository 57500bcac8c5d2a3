/*
 * Base class for database services that wraps one jOOQ DSLContext and lets subclasses run work in
 * the ambient Transaction. connection() prefers the current transaction's JDBC connection and
 * wraps it so that close() leaves it open; with no transaction it acquires a fresh one from the
 * configured provider. The four transaction overloads pass the context's configuration on to
 * Transaction. DbQueryLogger is a jOOQ execute listener that logs each statement with its bind
 * values inlined.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.ex.AppException;

import java.sql.Connection;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.ExecuteContext;
import org.jooq.conf.Settings;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultExecuteListener;
import org.jooq.tools.jdbc.DefaultConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceBaseProZobrazeniVsechDbRequestu {
	
	private final DSLContext dslContext;

	protected ServiceBaseProZobrazeniVsechDbRequestu(DSLContext dslContext) {
		this.dslContext = dslContext;
	}
	
	protected ServiceBaseProZobrazeniVsechDbRequestu(Configuration configuration) {
		this.dslContext = DSL.using(configuration);
	}

	protected DSLContext db() {
		return dslContext;
	}

	/** Returns the connection of the current transaction, or acquires a new one */
	protected Connection connection() {
		final Transaction<?> tx = Transaction.getCurrent();
		final Connection conn;
		if (tx != null) {
			// The wrapper makes close() do nothing, so a caller can close what it got without
			// ending the shared transaction connection.
			conn = new TransactionConnection(tx.getConnection());
		} else {
			// Outside a transaction the connection comes straight from the provider, not wrapped.
			conn = dslContext.configuration().connectionProvider().acquire();
		}
		return conn;
	}
	
	/**
	 * @see Transaction#transaction(Configuration, Task)
	 */
	protected void transaction(Transaction.Task task) {
		Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * @see Transaction#transaction(Configuration, ThrowingTask)
	 */
	protected void transaction(Transaction.ThrowingTask task) throws AppException {
		Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * @see Transaction#transaction(Configuration, Call)
	 */
	protected <V> V transaction(Transaction.Call<V> task) {
		return Transaction.transaction(dslContext.configuration(), task);
	}
	
	/**
	 * @see Transaction#transaction(Configuration, ThrowingCall)
	 */
	protected <V> V transaction(Transaction.ThrowingCall<V> task) throws AppException {
		return Transaction.transaction(dslContext.configuration(), task);
	}
	
	static final class TransactionConnection extends DefaultConnection {

		TransactionConnection(Connection delegate) {
			super(delegate);
		}

		@Override
		public void close() {
			// NOOP
		}
		
	}
	
	/** Listener for debug logging */
	public static class DbQueryLogger extends DefaultExecuteListener {

		/** Before execution */
		@Override
		public void executeStart(ExecuteContext ctx) {
			// A fresh context per statement, built with the statement's own dialect and formatted
			// rendering, so the logged SQL matches the database and spans several lines.
			DSLContext create= DSL.using(ctx.dialect(), new Settings().withRenderFormatted(true));

			// Log SQL query
			if (ctx.query() != null) {
				// renderInlined substitutes the bind values into the text, so logged queries show
				// actual parameter values and can be run by hand.
				log.debug(create.renderInlined(ctx.query()));
			}

			// Log PROCEDURE call
			else if (ctx.routine() != null) {
				log.debug(create.renderInlined(ctx.routine()));
			}
		}

		private static final Logger log = LoggerFactory.getLogger(DbQueryLogger.class);
	}
}
