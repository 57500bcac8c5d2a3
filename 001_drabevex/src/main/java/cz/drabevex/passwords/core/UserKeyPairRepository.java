package cz.drabevex.passwords.core;

public interface UserKeyPairRepository<U> {
	
	/**
	 * The result can be passed to UserKeyPair.isValid, which also accepts null.
	 */
	UserKeyPair<U> getKeyPair(U user);
	
	void saveKeyPair(UserKeyPair<U> keyPair);
}
