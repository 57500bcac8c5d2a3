package cz.drabevex.safe.berkleydb;

import com.sleepycat.je.Transaction;

/**
 * Worker given the current transaction; nested runs receive the outer one.
 */
public interface TransactionAwareWorker {

	/**
	 * Performs the work of the transaction.
	 * 
	 * @throws Exception
	 *             an arbitrary exception that should cause the transaction to
	 *             be aborted.
	 */
	public void run(Transaction txn) throws Exception;

}
