/*
 * Stores passwords per account and returns integer ids that are used for later lookup.
 */
package cz.drabevex.passwords.core;

public interface PasswordRepository<A> {

	Integer getLastPasswordId(A account);

	String getPassword(Integer passwordId);
	
	Integer savePassword(A account, String password);
}
