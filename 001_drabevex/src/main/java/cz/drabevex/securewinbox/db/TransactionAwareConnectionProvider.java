package cz.drabevex.securewinbox.db;

import java.sql.Connection;

import javax.sql.DataSource;

import org.jooq.impl.DataSourceConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets jOOQ queries run while a Transaction is open reuse that transaction's connection, so they
 * commit or roll back together with it.
 */
public class TransactionAwareConnectionProvider extends DataSourceConnectionProvider {

	private static final Logger log = LoggerFactory.getLogger(TransactionAwareConnectionProvider.class);

	public TransactionAwareConnectionProvider(DataSource ds) {
		super(ds);
	}

	/**
	 * Acquire the connection of the current thread's transaction if present (or a new one from the data source if no tx is present)
	 */
	@Override
	public Connection acquire() {

		Transaction<?> tx = Transaction.getCurrent();
		if (tx != null) {
			return tx.getConnection();
		}

		return super.acquire();
	}

	/**
	 * Release a connection only if the current thread has no active transaction
	 */
	@Override
	public void release(Connection conn) {

		// While a transaction is active, the connection is left open. The outermost Transaction
		// closes it itself when it finishes.
		Transaction<?> tx = Transaction.getCurrent();
		if (tx != null) {
			log.trace("TACP >> TX active -> NOT releasing connection");

		} else {
			super.release(conn);

		}
	}
}
