/*
 * Contract for counting failed and successful attempts per user and reporting ban state.
 */
package cz.drabevex.passwords.core;

import java.util.Date;

public interface UserBan<U> {

	boolean isBanned(U user);
	
	void attemptFailed(U user);
	
	void attemptSuccess(U user);
	
	int getMaxAttempts();
	
	Date getBannedUntil();
	
	boolean notified(U user);
}
