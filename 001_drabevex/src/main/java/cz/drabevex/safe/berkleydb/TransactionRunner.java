/*
 * Keeps the current Transaction and a nesting depth in thread locals. begin starts a
 * read-uncommitted transaction or, when one exists, only raises the depth; commit and rollback
 * finish the transaction at depth zero and otherwise only lower it. Both run methods retry the
 * outermost work on lock conflicts up to ten times and wrap other failures in DataAccessException.
 * Trace: outer run begins a transaction at depth 0, an inner run raises depth to 1, the inner
 * commit lowers it to 0, and the outer commit commits.
 */
package cz.drabevex.safe.berkleydb;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs workers in a per-thread transaction; nested runs join the outer transaction.
 */
public class TransactionRunner {
	private static final Logger log = LoggerFactory.getLogger(TransactionRunner.class);

	private static final int MAX_DEADLOCK_RETRIES = 10;

	Environment env;

	ThreadLocal<Transaction> holder = new ThreadLocal<Transaction>();
	
	/**
	 * Counts begins beyond the first on this thread; null reads as 0.
	 */
	ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

	public TransactionRunner(Environment env) {
		this.env = env;
	}

	public Transaction getCurrent() {
		return holder.get();
	}

	private Transaction begin() {
		// A transaction already exists on this thread, so the caller joins it.
		if (holder.get() != null) {
			incDepth();
			return holder.get();
		}

		TransactionConfig config = new TransactionConfig();
		
		// Reads in this transaction may see changes other transactions have not yet committed.
		config.setReadUncommitted(true);
		
		holder.set(env.beginTransaction(null, config));

		return holder.get();
	}

	private void rollback() {
		// Depth 0 means the outermost level, which actually aborts and clears the thread's
		// transaction.
		if (getDepth() == 0) {
			Transaction tx = holder.get();
			if (tx != null) {
				tx.abort();
			}

			holder.set(null);
		} else {
			decDepth();
		}
	}

	private void commit() {
		if (getDepth() == 0) {
			Transaction tx = holder.get();
			if (tx != null) {
				tx.commit();
			}

			holder.set(null);
		} else {
			decDepth();
		}
	}

	public void run(TransactionAwareWorker worker) throws DataAccessException {
		int retry = 0;

		while (retry < MAX_DEADLOCK_RETRIES) {
			Transaction tx = this.begin();

			try {
				worker.run(tx);
				commit();
				break;
			} catch (LockConflictException e) {
				// only the outermost transaction is retried
				if (getDepth() == 0) {
					retry++;
					rollback();
				} else {
					// The inner level lowers the depth and rethrows the raw conflict, so the outer
					// run catches it at depth 0, aborts and retries the whole work.
					rollback();
					throw e;
				}
			} catch (Exception e) {
				// Also reached when commit itself throws, so the transaction is still aborted and
				// cleared.
				rollback();
				throw new DataAccessException(e);
			}
		}

		// The loop exits either through break on success or when retry reaches 10.
		if (retry == MAX_DEADLOCK_RETRIES) {
			log.error("giving up the transaction :/");
			throw new DataAccessException("m:db.deadlock");
		}
	}

	/**
	 * Same control flow for TransactionWorker, whose doWork gets no transaction argument;
	 * getCurrent exposes the thread's transaction.
	 */
	public void run(TransactionWorker worker) throws DataAccessException {
		int retry = 0;

		while (retry < MAX_DEADLOCK_RETRIES) {
			this.begin();

			try {
				worker.doWork();
				commit();
				break;
			} catch (LockConflictException e) {
				// only the outermost transaction is retried
				if (getDepth() == 0) {
					retry++;
					rollback();
				} else {
					rollback();
					throw e;
				}
			} catch (Exception e) {
				rollback();
				throw new DataAccessException(e);
			}
		}

		if (retry == MAX_DEADLOCK_RETRIES) {
			log.error("giving up the transaction :/");
			throw new DataAccessException("m:db.deadlock");
		}
	}
	
	public int getDepth() {
		// Threads that never nested have no value set yet.
		Integer level = depth.get();
		return level == null ? 0 : level;
	}
	
	private void incDepth() {
		depth.set(getDepth()+1);
	}
	
	private void decDepth() {
		depth.set(getDepth()-1);
	}
	
}
