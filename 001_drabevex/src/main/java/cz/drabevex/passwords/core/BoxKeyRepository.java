/*
 * Persistence contract for box keys stored per box and user. getBoxKey may fail with whitebox
 * exceptions, and other methods map an account to its box and list shared and unshared users.
 */
package cz.drabevex.passwords.core;

import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;

import java.util.List;

public interface BoxKeyRepository<S, A, U> {

	BoxKey<S, U> getBoxKey(S box, U user) throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException;
	
	void deleteBoxKey(S box, U user);
	
	void saveBoxKey(BoxKey<S, U> key);

	S getBoxIdByAccountId(A account);
	
	List<U> listSharedUsers(S box);
	
	List<U> listUnSharedUsers(S box);
	
	boolean hasAnyBoxKey(S box);
}
