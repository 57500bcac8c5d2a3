/*
 * Keeps one current user per thread, produced lazily by a supplier shared by all threads and set
 * through init(). A thread's first currentUser() call asks the supplier, and the answer stays
 * cached for that thread until clear() removes it.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class UserContext {

	private static AtomicReference<Supplier<User>> userSupplier = new AtomicReference<>();

	public static void init(Supplier<User> supplier) {
		userSupplier.set(supplier);
	}

	/**
	 * Retrieve the current user
	 * @return the user, or null if init() has not been called previously
	 */
	public static User currentUser() {
		return Internal.CURRENT_USER.get();
	}
	
	public static void clear() {
		Internal.CURRENT_USER.remove();
	}
		
	
	private UserContext() {
		throw new AssertionError();
	}

	private static class Internal {
		/**
		 * The answer is cached even when it is null, for example when init() has not run yet.
		 */
		private static final ThreadLocal<User> CURRENT_USER = ThreadLocal.withInitial(() -> {
			Supplier<User> supplier = userSupplier.get();
			return (supplier != null) ? supplier.get() : null;
		});
	}

}
